/*
 * Holds fixed boolean flags and int levels, six strings and eighteen Integer fields. The static
 * initializer builds each string by passing an array and a key to decode, which rewrites the array
 * in place, and then interning the UTF-8 text; every Integer field is set to null. decode is a
 * loop over one int state: each pass rotates and mixes the state to choose a switch case, that
 * case does one step and sets the next state, and a return case ends the loop. Its steps either
 * work on whole 4-byte words or on the last length % 4 bytes, and it changes both the data array
 * and the key array.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class AppConstants {
    public static final boolean FLAG_ONE = false;
    public static final boolean FLAG_TWO = true;
    public static final boolean FLAG_THREE = true;
    public static final boolean FLAG_FOUR = true;
    public static final int LEVEL_ONE = 1;
    public static final int LEVEL_TWO = 2;
    public static final int LEVEL_ZERO = 0;
    public static final int LEVEL_THREE = 3;
    public static final boolean FLAG_FIVE = false;
    public static final boolean FLAG_SIX = false;
    public static final String TEXT_ONE;
    public static final String TEXT_TWO;
    public static final String TEXT_THREE;
    public static final String TEXT_FOUR;
    public static final String TEXT_FIVE;
    public static final String TEXT_SIX;
    public static final Integer NUMBER_ONE;
    public static final Integer NUMBER_TWO;
    public static final Integer NUMBER_THREE;
    public static final Integer NUMBER_FOUR;
    public static final Integer NUMBER_FIVE;
    public static final Integer NUMBER_SIX;
    public static final Integer NUMBER_SEVEN;
    public static final Integer NUMBER_EIGHT;
    public static final Integer NUMBER_NINE;
    public static final Integer NUMBER_TEN;
    public static final Integer NUMBER_ELEVEN;
    public static final Integer NUMBER_TWELVE;
    public static final Integer NUMBER_THIRTEEN;
    public static final Integer NUMBER_FOURTEEN;
    public static final Integer NUMBER_FIFTEEN;
    public static final Integer NUMBER_SIXTEEN;
    public static final Integer NUMBER_SEVENTEEN;
    public static final Integer NUMBER_EIGHTEEN;

    static {
        // Each text field goes through the same three steps: build an array, run decode over it
        // with its own key, then read it as UTF-8 and intern it, so equal texts share one String
        // instance.
        byte[] firstText = {};
        decode(firstText, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        TEXT_ONE = new String(firstText, charset).intern();
        byte[] secondText = {};
        decode(secondText, new byte[]{});
        TEXT_TWO = new String(secondText, charset).intern();
        byte[] thirdText = {};
        decode(thirdText, new byte[]{});
        TEXT_THREE = new String(thirdText, charset).intern();
        byte[] fourthText = {};
        decode(fourthText, new byte[]{});
        TEXT_FOUR = new String(fourthText, charset).intern();
        byte[] fifthText = {};
        decode(fifthText, new byte[]{});
        TEXT_FIVE = new String(fifthText, charset).intern();
        byte[] sixthText = {};
        decode(sixthText, new byte[]{});
        TEXT_SIX = new String(sixthText, charset).intern();
        // These Integer constants are all null, so unboxing any of them into an int throws
        // NullPointerException.
        NUMBER_ONE = null;
        NUMBER_TWO = null;
        NUMBER_THREE = null;
        NUMBER_FOUR = null;
        NUMBER_FIVE = null;
        NUMBER_SIX = null;
        NUMBER_SEVEN = null;
        NUMBER_EIGHT = null;
        NUMBER_NINE = null;
        NUMBER_TEN = null;
        NUMBER_ELEVEN = null;
        NUMBER_TWELVE = null;
        NUMBER_THIRTEEN = null;
        NUMBER_FOURTEEN = null;
        NUMBER_FIFTEEN = null;
        NUMBER_SIXTEEN = null;
        NUMBER_SEVENTEEN = null;
        NUMBER_EIGHTEEN = null;
    }

    // Transforms data in place with the given key.
    public static void decode(byte[] data, byte[] key) {
        // source refers to the caller's array, not a copy, and target is later pointed at it, so
        // every write lands in the caller's data.
        byte[] source = data;
        byte[] keyBytes = null;
        int tailStart = 0;
        int wordIndex = 0;
        int tailIndex = 0;
        int state = -894652659;
        byte[] target = null;
        while (true) {
            // lowPart works out to state << 24 whether bit 24 is set or not, and highPart is state
            // >>> 8; their bits never overlap, so mixed is state rotated right by 8, e.g.
            // 0x12345678 becomes 0x78123456.
            int lowPart = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int highPart = state >>> 8;
            int mixed = highPart + lowPart - (highPart & lowPart);
            // XOR plus twice the AND is addition, so folded is mixed + 0x56e7650f with int
            // wraparound.
            int folded = (mixed ^ 0x56e7650f) + (mixed & 0x56e7650f) * 2;
            // fallback, flag and a default state are reset on every pass, and a case normally
            // replaces the state before it continues.
            int fallback = 145880015;
            state = 1298988808;
            int flag = 1;
            switch (folded - 1434379843 + (~folded & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        int length = target.length;
                        int negTail = 0 - tailStart;
                        int notNegTail = ~negTail;
                        // The masked terms cancel, so keyPos is length - tailStart; with length 10
                        // and tailStart 2 it is 8.
                        int keyPos = (length | negTail) - (0x23ed3929 & notNegTail & length) + ((0x23ed3929 | negTail) & length);
                        byte keyByte = keyBytes[keyPos];
                        int otherLength = target.length;
                        // This index also works out to length - tailStart, so otherByte is the
                        // same key byte as keyByte.
                        byte otherByte = keyBytes[(notNegTail ^ otherLength) + (negTail | otherLength) * 2 + 1];
                        int negated = (byte) 0 - (byte) keyByte;
                        // 2 * (a & ~b) - (a ^ b) equals a - b, and b is -keyByte, so the key byte
                        // is doubled modulo 256: 0x50 becomes 0xA0 and 0x90 becomes 0x20.
                        keyBytes[keyPos] = (byte) ((byte) ((byte) 2 * (byte) (otherByte & ~negated)) - (byte) (otherByte ^ negated));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // thirdPos is wordIndex + (~wordIndex & 3), which is wordIndex + 3
                        // whenever wordIndex is a multiple of 4.
                        int thirdPos = wordIndex - 1 - (wordIndex | 0xfffffffc);
                        byte keyTopByte = (byte) keyBytes[thirdPos];
                        // keyTop equals the signed key byte shifted left 24, by the same identity
                        // used for the state.
                        int keyTop = (keyTopByte & 0x1000000) * (keyTopByte | 0x1000000) + (keyTopByte & 0xfeffffff) * (~keyTopByte & 0x1000000);
                        // For wordIndex a multiple of 4 the OR gives -1, so secondPos is wordIndex
                        // + 2.
                        int secondPos = wordIndex + 3 + (-1 - wordIndex | 0xfffffffd);
                        int keyMid = keyBytes[secondPos] & 0xff;
                        int keyMidShifted = keyMid * (~keyMid & 0x10000);
                        // The bits of keyTop and keyMidShifted are disjoint, and the expression
                        // reduces to keyTop | keyMidShifted.
                        int keyUpper = ~((keyTop | (~keyMidShifted | 0x45bca602)) - (0x45bca602 & keyMidShifted | keyTop));
                        int firstPos = BlendMath.compute(0x29123d34 & wordIndex, wordIndex, 1, 0x29123d35 & wordIndex);
                        int keyLow = keyBytes[firstPos] & 0xff;
                        int keyUpperThree = (~keyUpper & keyLow * (~keyLow & 0x100)) + keyUpper;
                        // Adding the low byte shifted by 8 and then the byte at wordIndex gives a
                        // little-endian word: key bytes 01 02 03 04 form 0x04030201.
                        int keyWord = keyUpperThree - 1 - (~(keyBytes[wordIndex] & 0xff) | keyUpperThree);
                        byte dataTopByte = (byte) target[thirdPos];
                        int dataTop = (dataTopByte & 0x1000000) * (dataTopByte | 0x1000000) + (dataTopByte & 0xfeffffff) * (~dataTopByte & 0x1000000);
                        int dataMid = target[secondPos] & 0xff;
                        int dataMidShifted = dataMid * (~dataMid & 0x10000);
                        int dataUpper = ~((dataTop | (~dataMidShifted | 0xe56f6087)) - (0xe56f6087 & dataMidShifted | dataTop));
                        int dataLow = target[firstPos] & 0xff;
                        int dataLowShifted = dataLow * (~dataLow & 0x100);
                        int dataBase = target[wordIndex] & 0xff;
                        // dataWord is put together from target in the same little-endian layout as
                        // keyWord.
                        int dataWord = (dataLowShifted + dataUpper - (dataLowShifted & dataUpper) & ~dataBase) + dataBase;
                        double keyWordValue = keyWord;
                        // Every comparison with NaN is false, so the ternary gives 1, and 1 >>> 31
                        // is 0; the shift is zero and shiftedKey equals keyWord.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        // Sum minus twice the AND is XOR, so xored is shiftedKey ^ dataWord.
                        int xored = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        int result = 659933421 - (xored & 2 | -1983400303 - xored);
                        // The result goes back lowest byte first, the same order in which dataWord
                        // was read.
                        target[wordIndex] = (byte) result;
                        target[firstPos] = (byte) (result >>> 8);
                        target[secondPos] = (byte) (result >>> 16);
                        target[thirdPos] = (byte) (result >>> 24);
                        // wordIndex advances by exactly 4.
                        wordIndex = (wordIndex ^ 4) + (wordIndex & 4) * 2;
                        int length = target.length;
                        int negRemainder = 0 - target.length % 4;
                        long current = wordIndex;
                        // limit is length - length % 4, the end of the last whole word; for length
                        // 10 it is 8, so the words at 0 and 4 are handled here and bytes 8 and 9
                        // are left for the tail steps.
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        // -1 >>> 31 is 1 while 0 and 1 shift to 0, so below is 1 only when current
                        // < limit.
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            fallback = 196573321;
                        }
                        if (below != 0) {
                            state = -826922365;
                            continue;
                        }
                        state = fallback;
                        continue;
                    }
                case -625567707:
                    // This case is the loop's only exit.
                    return;
                case 172635213:
                    {
                        int length = target.length;
                        int negTail = 0 - tailIndex;
                        double probe = (byte) keyBytes[(length ^ negTail) + (length & negTail) * 2];
                        // As with the shift above, the NaN comparison is never true, so flag stays
                        // 1 and the next state is always -34715366.
                        if ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        // tailStart takes tailIndex, which marks the tail byte at length -
                        // tailStart.
                        tailStart = tailIndex;
                        continue;
                    }
                case 614184219:
                    {
                        int length = target.length;
                        int negTail = 0 - tailStart;
                        int offset = OffsetMath.compute(negTail, -4, 1, length);
                        int dataLength = target.length;
                        // dataByte is target[length - tailStart]; the index is length + negTail
                        // written as XOR plus twice AND.
                        byte dataByte = target[(dataLength ^ negTail) + (dataLength & negTail) * 2];
                        int keyLength = target.length;
                        int tailOffset = 0 - negTail;
                        // (~t & L) * 2 - (L ^ t) equals L - t, so the key byte comes from the same
                        // position as dataByte.
                        byte keyByte = keyBytes[(~tailOffset & keyLength) * 2 - (keyLength ^ tailOffset)];
                        // The stored byte is keyByte ^ dataByte; with this file's IndexMath the
                        // index is (length & 2 | offset) + 3 * tailStart.
                        target[IndexMath.compute(0, length & 2 | offset, negTail * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // The two masks are bitwise complements, so the sum is tailStart - 1;
                        // tailStart 3 gives 2.
                        tailIndex = (0xebda5001 | tailStart) + (0x1425affe | tailStart);
                        long current = tailStart;
                        long limit = 2;
                        // The tail steps stop once tailStart drops below 2, that is after the byte
                        // at length - 1.
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = 196573321;
                        }
                        if (below != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        int length = data.length;
                        // The double negation leaves remainder equal to data.length % 4.
                        int remainder = 0 - (0 - data.length % 4);
                        // The expression is length - remainder, the number of bytes in whole
                        // words; for arrays shorter than 4 it is 0, so the fallback state is
                        // taken.
                        if ((length ^ remainder) - (~length & remainder) * 2 <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            fallback = 196573321;
                        }
                        if (flag != 0) {
                            state = -826922365;
                        } else {
                            state = fallback;
                        }
                        keyBytes = key;
                        target = source;
                        wordIndex = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // tailIndex is the count of bytes after the last whole word; below is set
                        // when it is 0.
                        tailIndex = target.length % 4;
                        long current = tailIndex;
                        long limit = 1;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = 196573321;
                        }
                        if (below != 0) {
                            break;
                        }
                        continue;
                    }
                default:
                    // Any state value with no matching case moves to 196573321.
                    state = 196573321;
                    continue;
            }
            // Cases that leave the switch with break reach this line, which overrides the state
            // they set.
            state = -518432968;
        }
    }

    // This file's own IndexMath: its compute differs from the package's.
    private static final class IndexMath {
        /**
         * Only b and c are used: the result is b - c, and a and d are ignored.
         */
        static int compute(int a, int b, int c, int d) {
            return b - c;
        }
    }
}
