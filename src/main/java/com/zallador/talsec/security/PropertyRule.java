/*
 * Holds a rule made of a name and an optional array of values, with getters, componentN accessors,
 * copy, and value-based equals, hashCode and toString. Each string it needs, such as null-check
 * labels and the pieces of toString, starts as a byte array. That array is passed through decrypt
 * and then turned into an interned UTF-8 String. Every call in this file passes an empty key to
 * decrypt, so those arrays reach the String constructor as written.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class PropertyRule {
    public final String name;
    public final String[] values;

    public PropertyRule(String name, String[] values) {
        byte[] input = {};
        decrypt(input, new byte[0]);
        // Intrinsics.checkNotNull throws a NullPointerException carrying the label when name is
        // null. values is not checked and may be null; equals, hashCode and toString all allow for
        // that.
        Intrinsics.checkNotNull(name, new String(input, StandardCharsets.UTF_8).intern());
        this.name = name;
        this.values = values;
    }

    public final String getName() {
        return name;
    }

    public final String[] getValues() {
        return values;
    }

    public final String component1() {
        return name;
    }

    public final String[] component2() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A null argument gives a null class, so the exact-class test returns false before any
        // cast.
        Class<?> otherClass = o != null ? o.getClass() : null;
        if (!PropertyRule.class.equals(otherClass)) {
            return false;
        }
        byte[] input = {};
        decrypt(input, new byte[0]);
        Intrinsics.checkNotNull(o, new String(input, StandardCharsets.UTF_8).intern());
        PropertyRule other = (PropertyRule) o;
        // Intrinsics.areEqual compares names with equals and also treats two nulls as equal.
        if (!Intrinsics.areEqual(name, other.name)) {
            return false;
        }
        String[] values = this.values;
        String[] otherValues = other.values;
        // Values match when both arrays are null, or when Arrays.equals finds the same length and
        // equal elements in order. A null array never matches a non-null one.
        if (values != null) {
            if (otherValues == null) {
                return false;
            }
            if (!Arrays.equals(values, otherValues)) {
                return false;
            }
        } else if (otherValues != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The hash is the name's hash times 31 plus the array's content hash, or 0 for a null
        // array. For example, name "a" (hash 97) with null values gives 97 * 31 + 0 = 3007. Equal
        // arrays give equal Arrays.hashCode values, which keeps this consistent with equals.
        int result = name.hashCode() * 31;
        String[] values = this.values;
        return result + (values != null ? Arrays.hashCode(values) : 0);
    }

    @Override
    public String toString() {
        String name = this.name;
        // Arrays.toString lists the elements in brackets, or gives the text null when values is
        // null.
        String valuesText = Arrays.toString(values);
        byte[] input = {};
        decrypt(input, new byte[0]);
        String prefix = new String(input, StandardCharsets.UTF_8).intern();
        byte[] input2 = {};
        decrypt(input2, new byte[0]);
        String separator = new String(input2, StandardCharsets.UTF_8).intern();
        // The closing piece comes from a one-byte array and the other pieces from empty arrays.
        // They are joined in the order prefix, name, separator, values text, closing piece.
        byte[] input3 = {16};
        decrypt(input3, new byte[0]);
        return prefix + name + separator + valuesText + new String(input3, StandardCharsets.UTF_8).intern();
    }

    public final PropertyRule copy(String name, String[] values) {
        byte[] input = {};
        decrypt(input, new byte[0]);
        // name follows the same non-null rule as in the constructor. The new rule holds the very
        // array passed in, because the constructor stores the reference.
        Intrinsics.checkNotNull(name, new String(input, StandardCharsets.UTF_8).intern());
        return new PropertyRule(name, values);
    }

    // Bit 0 of mask keeps the source name, bit 1 keeps the source values.
    public static PropertyRule copyWithDefaults(PropertyRule source, String name, String[] values, int mask, Object marker) {
        // With mask 1, the copy keeps source.name but takes the given values. Mask 3 reproduces
        // both of the source's fields, and mask 0 uses both arguments.
        return source.copy((mask & 1) != 0 ? source.name : name, (mask & 2) != 0 ? source.values : values);
    }

    // Transforms data in place with the given key; the steps are driven by a flattened state machine.
    public static void decrypt(byte[] data, byte[] key) {
        if (key.length == 0) return; // no key: the data stays as it is
        // With a non-empty key, the key must be at least as long as data. The word and tail steps
        // read key bytes at the same indices they write in data, and the tail steps also write
        // into the key array.
        byte[] source = data;
        byte[] target = null;
        int state = -585497720;
        int tailIndex = 0;
        int offset = 0;
        int remainder = 0;
        byte[] keyBytes = null;
        while (true) {
            // Each pass folds state through bit mixing and XorArithmetic into the switch key.
            // state is then overwritten before the switch, so only the assignments made inside a
            // case, or the one after the switch, steer the next pass.
            int spread = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int high = state >>> 8;
            int folded = ~((~high | 0xf1cb17fb | spread) - (high & 0xf1cb17fb | spread));
            int mixed = -1081514022 - (folded & 2 | -10362931 - folded);
            int next = XorArithmetic.compute(mixed | 0xe67a7917, 2, mixed, -428181225);
            state = 2100390411;
            int flag = 1;
            switch (next) {
                case -1819084085:
                    {
                        // This is the trailing-byte step. It reads data and key at index length -
                        // tailIndex and stores their XOR there, because 2*(k|c) - k - c equals k ^
                        // c. For example, k 0x0F with c 0x05 gives 0x0A. remainder then becomes
                        // tailIndex - 1 (3 gives 2, 2 gives 1, 1 gives 0).
                        int length = target.length;
                        int negTail = 0 - tailIndex;
                        int length1 = target.length;
                        int tail = 0 - negTail;
                        byte current = target[(length1 & ~tail) - (~length1 & tail)];
                        int length2 = target.length;
                        byte keyByte = keyBytes[(length2 | negTail) - (~negTail & 0x9bfb9859 & length2) + ((0x9bfb9859 | negTail) & length2)];
                        target[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (keyByte | current))
                                - (byte) keyByte) - (byte) current);
                        remainder = 4 - (5 - tailIndex | tailIndex & 2);
                        long position = tailIndex;
                        long limit = 2;
                        int last = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (last != 0) {
                            state = 2100390411;
                        } else {
                            state = -897645243;
                        }
                        if (last != 0) {
                            continue;
                        }
                        break;
                    }
                case -1350640889:
                    {
                        // This is the setup step: it points target at data and keyBytes at key and
                        // starts offset at 0. The test value reduces to length - length % 4, the
                        // span covered by whole four-byte words. For example, length 3 gives 0, so
                        // there are no words.
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        if ((length | negRemainder) - (~negRemainder & 0x3831aa16 & length) + ((0x3831aa16 | negRemainder) & length) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -897645243 : 1251644638;
                        if (flag != 0) {
                            state = -1469476344;
                        }
                        keyBytes = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                case -477594107:
                    {
                        // current and other both read the key byte at index length - tailIndex.
                        // The expression reduces to twice that byte mod 256, so 0x41 becomes 0x82,
                        // written back into the caller's key array.
                        int length = target.length;
                        int negTail = 0 - tailIndex;
                        int index = (length | negTail) - (~negTail & 0xe14783f0 & length) + ((0xe14783f0 | negTail) & length);
                        byte current = keyBytes[index];
                        int length1 = target.length;
                        byte other = keyBytes[(negTail | length1) * 2 - (length1 ^ negTail)];
                        int negated = (byte) 0 - (byte) current;
                        int combined = negated | other;
                        keyBytes[index] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negated))
                                + (byte) (other ^ negated ^ combined));
                        state = -1057239115;
                        continue;
                    }
                // This is the only exit from the loop. The method's whole effect is the in-place
                // change to data and key.
                case 769572960:
                    return;
                case 783648904:
                    {
                        // For an offset that is a multiple of four, index3, index2 and index1
                        // reduce to offset + 3, + 2 and + 1. For example, offset 4 gives 7, 6 and
                        // 5.
                        int index3 = offset + 4 + (-1 - offset | 0xfffffffc);
                        byte keyHigh = (byte) keyBytes[index3];
                        int keyWord3 = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int offsetBit = offset & 2;
                        int index2 = offset + 2 - offsetBit;
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyWord2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyPartial = ~((keyWord3 | (~keyWord2 | 0x1bdaa809)) - (keyWord2 & 0x1bdaa809 | keyWord3));
                        int index1 = offset + 1 - (offset & 1);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyWord1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyPartial2 = ~((keyPartial | (~keyWord1 | 0x4f34c9ef)) - (keyWord1 & 0x4f34c9ef | keyPartial));
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = OrArithmetic.compute(keyPartial2, keyByte0, 1, -1 - keyPartial2 | -1 - keyByte0);
                        byte dataHigh = (byte) target[index3];
                        int dataWord3 = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (dataHigh & 0xfeffffff) * (~dataHigh & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataWord2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataPartial = AddArithmetic.compute(~dataWord3 & 0x622bed86 & dataWord2, dataWord2, dataWord3, (0x622bed86 | dataWord3) & dataWord2);
                        int dataByte1 = target[index1] & 0xff;
                        int dataWord1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataPartial2 = ~((dataPartial | (~dataWord1 | 0x853f6546)) - (0x853f6546 & dataWord1 | dataPartial));
                        int dataByte0 = target[offset] & 0xff;
                        int dataWord = OrArithmetic.compute(dataPartial2, dataByte0, 1, -1 - dataPartial2 | -1 - dataByte0);
                        // A comparison with NaN is always false, so the shift amount is 0 and
                        // shiftedKey equals keyWord.
                        double keyValue = keyWord;
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // s + d - 2*(s & d) equals s ^ d, so the data word is XORed with the key
                        // word. The result is written back low byte first over the four positions
                        // it came from.
                        int result = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        target[offset] = (byte) result;
                        target[index1] = (byte) (result >>> 8);
                        target[index2] = (byte) (result >>> 16);
                        target[index3] = (byte) (result >>> 24);
                        // With offsetBit 0 this gives offset + 4, for example 0 to 4. The loop
                        // then compares offset against a limit built from length and the
                        // ModArithmetic value.
                        offset = -11 - (-15 - offset | offsetBit);
                        int length = target.length;
                        int negRemainder = ModArithmetic.compute(target.length, 4, 0, 0);
                        long position = offset;
                        long limit = (length & ~negRemainder) * 2 - (length ^ negRemainder);
                        int more = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = -897645243;
                        } else {
                            state = 1251644638;
                        }
                        if (more != 0) {
                            state = -1469476344;
                        }
                        continue;
                    }
                case 1758587480:
                    {
                        int length = target.length;
                        int negRemainder = 0 - remainder;
                        // The index reduces to length - remainder, the first trailing position;
                        // for example, length 10 with remainder 2 gives 8. remainder is then kept
                        // as tailIndex for the trailing-byte step.
                        double value = (byte) keyBytes[(length | negRemainder) - (0x310b7971 & ~negRemainder & length) + ((negRemainder | 0x310b7971) & length)];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1057239115;
                        } else {
                            state = -897645243;
                        }
                        tailIndex = remainder;
                        continue;
                    }
                case 2013813686:
                    {
                        // This counts the bytes after the last whole word, 0 to 3; for example,
                        // length 10 leaves 2. A remainder below 1 continues with the state set at
                        // the top of the pass. Any other remainder ends the pass through the
                        // assignment after the switch.
                        remainder = target.length % 4;
                        long position = remainder;
                        long limit = 1;
                        int none = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (none == 0) {
                            state = -897645243;
                        }
                        if (none != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    state = -897645243;
                    continue;
            }
            state = -2079636786;
        }
    }
}
