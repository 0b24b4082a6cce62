/*
 * Builds a JSONObject from a Metadata object, adding name, identifier and version entries only for
 * values that are non-null. The entry keys, the null-check label and the three static string
 * constants each start as byte arrays that go through decrypt before becoming interned UTF-8
 * strings. decrypt rewrites data in place, using the key byte at each matching index. It treats
 * whole four-byte words with an offset that steps by four, and it treats the one to three leftover
 * bytes separately.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class ReportJsonBuilder {
    /**
     * The three constants are set once in the static initializer, before INSTANCE is created.
     */
    public static final String keyAlpha;
    public static final String keyBeta;
    public static final String keyGamma;
    public static final ReportJsonBuilder INSTANCE;

    static {
        byte[] input = {};
        decrypt(input, new byte[0]);
        keyAlpha = new String(input, StandardCharsets.UTF_8).intern();
        byte[] input2 = {};
        decrypt(input2, new byte[0]);
        keyBeta = new String(input2, StandardCharsets.UTF_8).intern();
        byte[] input3 = {};
        decrypt(input3, new byte[0]);
        keyGamma = new String(input3, StandardCharsets.UTF_8).intern();
        INSTANCE = new ReportJsonBuilder();
    }

    public final JSONObject toJson(Metadata textProvider) throws JSONException {
        byte[] input = {};
        decrypt(input, new byte[0]);
        // Throws a NullPointerException when textProvider is null.
        Intrinsics.checkNotNull(textProvider, new String(input, StandardCharsets.UTF_8).intern());
        JSONObject result = new JSONObject();
        // Each getter is checked before its value is stored, so a null value leaves its key out
        // instead of storing a JSON null. With all three null, the returned object is empty.
        if (textProvider.getName() != null) {
            byte[] input2 = {};
            decrypt(input2, new byte[0]);
            result.put(new String(input2, StandardCharsets.UTF_8).intern(), textProvider.getName());
        }
        if (textProvider.getIdentifier() != null) {
            byte[] input3 = {};
            decrypt(input3, new byte[0]);
            result.put(new String(input3, StandardCharsets.UTF_8).intern(), textProvider.getIdentifier());
        }
        if (textProvider.getVersion() != null) {
            byte[] input4 = {};
            decrypt(input4, new byte[0]);
            result.put(new String(input4, StandardCharsets.UTF_8).intern(), textProvider.getVersion());
        }
        return result;
    }

    // Transforms data in place with the given key; the steps are driven by a flattened state machine.
    public static void decrypt(byte[] data, byte[] key) {
        // Unlike the version in PropertyRule, this one has no early return for an empty key. The
        // key must be at least as long as data, because the word and tail steps index both arrays
        // alike and the tail steps write into key.
        byte[] source = data;
        byte[] keyBytes = null;
        int state = -1003175592;
        int remainder = 0;
        int tailIndex = 0;
        int offset = 0;
        byte[] target = null;
        while (true) {
            // The switch key is computed here from state using only shifts and masks. state is
            // then overwritten, so only the assignments inside a case, or the one after the
            // switch, steer the next pass.
            int spread = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int high = state >>> 8;
            int folded = ~((~high | 0xbeb383ec | spread) - (high & 0xbeb383ec | spread));
            int mixed = -1171264002 - (folded & 2 | -130029571 - folded);
            state = -1216566512;
            int flag = 1;
            switch (0xbdd888e4 ^ ~mixed + (mixed | 1) * 2) {
                case -1922532006:
                    {
                        int length = target.length;
                        int negRemainder = 0 - remainder;
                        // Reads a key byte at an index built by IndexArithmetic and
                        // OffsetArithmetic from length and remainder. It then keeps remainder as
                        // tailIndex for the trailing-byte steps.
                        double value = (byte) keyBytes[IndexArithmetic.compute(0, length & 2 | OffsetArithmetic.compute(negRemainder, -4, 1, length), negRemainder * 3, 1)];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 935800592;
                        } else {
                            state = -1671996003;
                        }
                        tailIndex = remainder;
                        continue;
                    }
                case -1486048729:
                    {
                        // This is the setup step: it points target at data and keyBytes at key and
                        // resets offset. The test value is length - length % 4, the span of whole
                        // words; for example, length 7 gives 4, so one word is handled.
                        int length = data.length;
                        int rem = 0 - (0 - data.length % 4);
                        if ((length & ~rem) - (~length & rem) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1515449616 : 935800592;
                        if (flag == 0) {
                            state = -10521562;
                        }
                        keyBytes = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        // Both reads hit index length - tailIndex, and (x ^ ~x) + 2x + 1 reduces
                        // to 2x. The key byte there is therefore doubled mod 256 in the caller's
                        // array; for example, 0x30 becomes 0x60.
                        int length = target.length;
                        int negTail = 0 - tailIndex;
                        int index = (length | negTail) * 2 - (length ^ negTail);
                        byte current = keyBytes[index];
                        int length1 = target.length;
                        byte other = keyBytes[(negTail | length1) - (~negTail & 0x45569591 & length1) + ((0x45569591 | negTail) & length1)];
                        keyBytes[index] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        state = 935800592;
                        continue;
                    }
                case 256719606:
                    {
                        // For an offset that is a multiple of four, index3, index2 and index1 come
                        // out as offset + 3, + 2 and + 1. For example, offset 8 gives 11, 10 and
                        // 9.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyHigh = (byte) keyBytes[index3];
                        int keyWord3 = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int index2 = offsetPlusTwo - (offset & 2);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyWord2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyPartial = OrArithmetic.compute(keyWord2, keyWord3, 1, -1 - keyWord2 | -1 - keyWord3);
                        int index1 = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyWord1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyPartial2 = keyWord1 - 1 - (~keyPartial | keyWord1);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyPartial2 | 0xd2faa664)) - (keyPartial2 & 0xd2faa664 | keyByte0));
                        byte dataHigh = (byte) target[index3];
                        int dataWord3 = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (dataHigh & 0xfeffffff) * (~dataHigh & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataWord2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataByte1 = target[index1] & 0xff;
                        int dataWord1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = target[offset] & 0xff;
                        // A comparison with NaN is always false, so the shift amount is 0 and
                        // shiftedKey equals keyWord.
                        double keyValue = keyWord;
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataPartial = -659933419 - (1983400305 - dataWord3 | dataWord3 & 2);
                        int dataPartial2 = (dataPartial ^ ~dataWord2) + (dataPartial | dataWord2) * 2 + 1;
                        int dataPartial3 = (dataPartial2 ^ dataByte0) + (dataPartial2 & dataByte0) * 2;
                        int dataWord = (dataPartial3 | dataWord1) - (0x8249843b & ~dataWord1 & dataPartial3) + ((dataWord1 | 0x8249843b) & dataPartial3);
                        int result = XorArithmetic.compute(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        // The combined word is split back low byte first over the four positions
                        // it was read from.
                        target[offset] = (byte) result;
                        target[index1] = (byte) (result >>> 8);
                        target[index2] = (byte) (result >>> 16);
                        target[index3] = (byte) (result >>> 24);
                        // (offset ^ 4) + (offset & 4) * 2 equals offset + 4, for example 4 to 8.
                        // Word steps go on while offset is below length - length % 4, so a 10-byte
                        // array stops at 8.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int negRemainder = 0 - target.length % 4;
                        long position = offset;
                        long limit = (length | negRemainder) * 2 - (length ^ negRemainder);
                        int more = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = -1515449616;
                        } else {
                            state = 935800592;
                        }
                        if (more != 0) {
                            continue;
                        }
                        state = -10521562;
                        continue;
                    }
                case 1429728656:
                    {
                        // This counts the bytes left after the last whole word, 0 to 3.
                        remainder = target.length % 4;
                        long position = remainder;
                        long limit = 1;
                        int none = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (none == 0) {
                            state = 935800592;
                        }
                        if (none != 0) {
                            continue;
                        }
                        break;
                    }
                case 1870596681:
                    // This is the only exit from the loop. The result is the in-place change to
                    // data and key.
                    return;
                case 1879000533:
                    {
                        // This is the trailing-byte step. Data and key are read at length -
                        // tailIndex, and the store goes to that same index. ~k + 2*(k|1) equals k
                        // ^ 1, so the stored byte is k ^ c. remainder then becomes tailIndex - 1,
                        // for example 3 to 2.
                        int length = target.length;
                        int negTail = 0 - tailIndex;
                        int tail = 0 - negTail;
                        int merged = tail | length;
                        int length1 = target.length;
                        byte current = target[(tail ^ length1) - (~length1 & tail) * 2];
                        int length2 = target.length;
                        byte keyByte = keyBytes[(negTail | length2) * 2 - (length2 ^ negTail)];
                        target[merged - tail * 2 + (length ^ tail ^ merged)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ current ^ 1);
                        remainder = ~tailIndex + tailIndex * 2;
                        long position = tailIndex;
                        long limit = 2;
                        int last = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (last == 0) {
                            state = 935800592;
                        }
                        if (last != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    state = 935800592;
                    continue;
            }
            state = -1058029970;
        }
    }
}
