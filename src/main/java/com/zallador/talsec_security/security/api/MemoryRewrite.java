/*
 * Overwrites arrays with filler from one shared, time-seeded Random, and decodes byte arrays in
 * place against a key. The two rewriteWithRandomness overloads fill bytes with arbitrary values
 * and chars with lowercase letters; both draw from the same static generator, so every call
 * advances one sequence. decode runs a loop in which each switch case does one step and picks the
 * next state value. Its cases cover a length check, a step over each full 4-byte block that XORs
 * the data word with a value derived from the key word at the same offset, and steps over the
 * trailing bytes, one of which writes into the key array.
 */
package com.zallador.talsec_security.security.api;

import com.zallador.talsec.security.IntCombine;
import com.zallador.talsec.security.AddSubMath;
import com.zallador.talsec.security.IntMerge;
import com.zallador.talsec.security.MathUtils;
import com.zallador.talsec.security.MixMath;
import com.zallador.talsec.security.MulAddMath;

import java.util.Date;
import java.util.Random;

public final class MemoryRewrite {

    public static final Random random;

    public static final char FIRST_LETTER = 'a';
    /**
     * 26, that is 'z' - 'a' + 1, the size of the range nextInt draws from below.
     */
    public static final int LETTER_COUNT = 'z' - FIRST_LETTER + 1;

    public static final MemoryRewrite INSTANCE;

    static {

        // Seeded once, when the class loads, with the current time in milliseconds; every later
        // call shares this generator and its sequence.
        random = new Random(new Date().getTime());

        INSTANCE = new MemoryRewrite();

    }

    public static final void rewriteWithRandomness(final byte[] bytes) {

        // A null array is skipped; any other array, including an empty one, goes to nextBytes,
        // which fills every element.
        if(bytes != null) {
            random.nextBytes(bytes);
        }

    }

    public static final void rewriteWithRandomness(final char[] chars) {

        // Unlike the byte overload there is no null check, so chars.length throws on null.
        // nextInt(26) yields 0 to 25, so adding 'a' gives a letter from 'a' to 'z'; a draw of 2
        // writes 'c'.
        for(int i = 0; i < chars.length; i++) {
            chars[i] = (char) (random.nextInt(LETTER_COUNT) + FIRST_LETTER);
        }

    }

    /**
     * Decodes {@code data} in place using {@code key}. Written as a state machine:
     * each pass derives the next step from the current state value.
     */
    public static void decode(byte[] data, byte[] key) {
        // keyBytes and buffer stay null until the length-check case assigns them from key and
        // source, so the cases that index them rely on that case having run first.
        byte[] source = data;
        byte[] keyBytes = null;
        int tailIndex = 0;
        int offset = 0;
        int nextTail = 0;
        int state = 1516727821;
        byte[] buffer = null;
        while (true) {
            // stateHigh equals state << 24: if bit 24 is set the first product is the shift and
            // the second is zero, otherwise the reverse. It and state >>> 8 feed the key that
            // selects the case.
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int stateMixed = AddSubMath.compute(0x26cc2060 & ~stateHigh & stateShifted, stateShifted, stateHigh,
                    (stateHigh | 0x26cc2060) & stateShifted);
            // (m ^ C) + 2*(m & C) is plain addition, so stateFolded is stateMixed + 0x264c5215
            // with int wraparound.
            int stateFolded = (stateMixed ^ 0x264c5215) + (stateMixed & 0x264c5215) * 2;
            // Default next state for this pass; cases that continue set their own, and a break
            // resets to this value again after the switch.
            state = -365117735;
            int flag = 1;
            // ~f + 2*(f | 1) flips the low bit of f (7 gives 6, 6 gives 7) before the XOR with the
            // constant picks the case.
            switch (~stateFolded + (stateFolded | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        // target and the index read into other both reduce to buffer.length -
                        // tailIndex ((a ^ b) + 2*(a & b) is a + b; the MixMath call gives (i | n)
                        // + (n & i) - 2i, which is n - i). Both reads hit one key byte, and 2*(a |
                        // b) - (a ^ b) is a + b, so that byte becomes twice its value, truncated
                        // to a byte. With length 7 and tailIndex 2 this is keyBytes[5].
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        int target = (length ^ negIndex) + (length & negIndex) * 2;
                        byte current = keyBytes[target];
                        int lengthAgain = buffer.length;
                        int index = 0 - negIndex;
                        int merged = index | lengthAgain;
                        byte other = keyBytes[MixMath.compute(index, 2, merged, lengthAgain ^ index ^ merged)];
                        keyBytes[target] = (byte) ((byte) ((byte) 2 * (byte) (other | current)) - (byte) (other ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        // nextTail is the count of bytes past the last full block, 0 to 3; a
                        // length of 10 gives 2. A count below 1 picks its next state here instead
                        // of breaking.
                        nextTail = buffer.length % 4;
                        long value = nextTail;
                        long bound = 1;
                        if (((value < bound ? -1 : value == bound ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        int pos3 = AddSubMath.compute(0xb82b9fa4 & offset, offset, 3, 0xb82b9fa7 & offset);
                        byte keyTop = (byte) keyBytes[pos3];
                        // Same identity as stateHigh: keyHigh is the pos3 key byte shifted left
                        // 24. keyPart2 and keyPart1 below are the pos2 and pos1 bytes shifted left
                        // 16 and 8, since ~b & 0x10000 is 0x10000 for any b from 0 to 255.
                        int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        // Because offset starts at 0 and steps by 4, its low two bits are 0, so
                        // prev - (offset | ~2) is offset + 2 and prev - (offset | ~1) is offset +
                        // 1.
                        int prev = offset - 1;
                        int pos2 = prev - (offset | 0xfffffffd);
                        int keyByte2 = keyBytes[pos2] & 0xff;
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = IntCombine.compute(keyPart2, keyHigh, 1, -1 - keyPart2 | -1 - keyHigh);
                        int pos1 = prev - (offset | 0xfffffffe);
                        int keyByte1 = keyBytes[pos1] & 0xff;
                        int keyPart1 = keyByte1 * (~keyByte1 & 0x100);
                        // -1 - (~u | p) is u & ~p, so keyPartial = p + (u & ~p), which is u | p.
                        int keyPartial = keyPart1 - 1 - (~keyUpper | keyPart1);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = IntCombine.compute(keyPartial, keyByte0, 1, -1 - keyPartial | -1 - keyByte0);
                        byte dataTop = (byte) buffer[pos3];
                        int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                        int dataByte2 = buffer[pos2] & 0xff;
                        // (x & ~h) + h is x | h, so dataUpper is dataByte2 << 16 with the high
                        // byte ORed in.
                        int dataUpper = (dataByte2 * (~dataByte2 & 0x10000) & ~dataHigh) + dataHigh;
                        int dataByte1 = buffer[pos1] & 0xff;
                        int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataPartial = ~((~dataPart1 | 0x3652d953 | dataUpper) - (0x3652d953 & dataPart1 | dataUpper));
                        int dataByte0 = buffer[offset] & 0xff;
                        int dataWord = ~((~dataPartial | 0x557285b4 | dataByte0) - (0x557285b4 & dataPartial | dataByte0));
                        double keyAsDouble = keyWord;
                        // Any comparison with NaN is false, so the ternary yields 1, 1 >>> 31 is
                        // 0, and shiftedKey is keyWord unshifted.
                        int shiftedKey = keyWord << ((keyAsDouble < Double.NaN ? -1 : keyAsDouble == Double.NaN ? 0 : 1) >>> 31);
                        int adjustedKey = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
                        // a + b - 2*(a & b) is a ^ b, so the block's new value is adjustedKey XOR
                        // dataWord, written back low byte first over the same four bytes.
                        int result = adjustedKey + dataWord - (adjustedKey & dataWord) * 2;
                        buffer[offset] = (byte) result;
                        buffer[pos1] = (byte) (result >>> 8);
                        buffer[pos2] = (byte) (result >>> 16);
                        buffer[pos3] = (byte) (result >>> 24);
                        // (x ^ 4) + 2*(x & 4) is x + 4, moving to the next block: 0 becomes 4, 8
                        // becomes 12.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int negRemainder = 0 - buffer.length % 4;
                        long value = offset;
                        long bound = MulAddMath.compute(0, length & 2 | IntMerge.compute(negRemainder, -4, 1, length),
                                negRemainder * 3, 1);
                        // Only a compare result of -1 keeps a set bit after >>> 31, so more is 1
                        // only when offset < bound. The state kept then, -1605440657, is the value
                        // the length check sets when a full block exists.
                        int more = (value < bound ? -1 : value == bound ? 0 : 1) >>> 31 & 1;
                        state = more != 0 ? -1605440657 : -365117735;
                        if (more != 0) {
                            continue;
                        }
                        state = -169475207;
                        continue;
                    }
                case -1135475043:
                    return;
                case 180635757:
                    {
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        // (a ^ ~b) + 2*(a | b) + 1 reduces to a + b, here data.length minus its
                        // remainder mod 4, the byte count in full blocks. For a length of 3 that
                        // is 0, so flag clears and -169475207 is chosen instead of -1605440657.
                        if ((length ^ ~negRemainder) + (length | negRemainder) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        // key and data are used directly, not copied, so decoding rewrites the
                        // caller's data array and, through the tail step, its key array.
                        keyBytes = key;
                        buffer = source;
                        offset = 0;
                        continue;
                    }
                case 511524454:
                    {
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        int index = 0 - negIndex;
                        int lengthAgain = buffer.length;
                        // All three indices here reduce to buffer.length - tailIndex, and (o - c)
                        // + 2*(~o & c) equals o ^ c, so one trailing data byte is XORed with the
                        // key byte at the same position.
                        byte current = buffer[(lengthAgain | negIndex) * 2 - (lengthAgain ^ negIndex)];
                        int lengthThird = buffer.length;
                        byte other = keyBytes[(negIndex ^ lengthThird) + (lengthThird & negIndex) * 2];
                        buffer[(length ^ index) - (~length & index) * 2] = (byte) ((byte) ((byte) other - (byte) current)
                                + (byte) ((byte) 2 * (byte) (~other & current)));
                        nextTail = MathUtils.compute(tailIndex, 3, ~tailIndex * 2, 1);
                        long value = tailIndex;
                        long bound = 2;
                        // A tailIndex below 2 picks its next state here; 2 or 3 breaks to the
                        // default state after the switch.
                        if (((value < bound ? -1 : value == bound ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = buffer.length;
                        int negNext = 0 - nextTail;
                        double keyValue = (byte) keyBytes[(length | negNext) - (0x9dab291 & ~negNext & length)
                                + ((negNext | 0x9dab291) & length)];
                        // keyValue < NaN and keyValue == NaN are both false, so the comparison
                        // yields 1, flag stays 1 and state becomes -746753280. tailIndex then
                        // takes the value prepared in nextTail.
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 1093626513;
                        }
                        if (flag != 0) {
                            state = -746753280;
                        }
                        tailIndex = nextTail;
                        continue;
                    }
                default:
                    break;
            }
            state = -365117735;
        }
    }

    // This file's own MixMath: its compute differs from the package's.
    private static final class MixMath {
        /**
         * Returns c + d - a * b; decode passes b = 2, so it returns c + d - 2a.
         */
        static int compute(int a, int b, int c, int d) {
            return c + d - a * b;
        }
    }
}
