/*
 * Defines report-format variants as singleton nested classes, plus a factory that maps a name
 * string to one of them. Each variant's toString text, and each name the factory compares against,
 * is produced at run time: a byte array is decoded in place with a key and read as UTF-8. The
 * factory's forName hashes the input, confirms a candidate with equals against a decoded string,
 * and falls back to Basic.INSTANCE for null or unmatched names. Basic, WithAppInfo and NoEntries
 * each carry their own decoder, treat all of their instances as equal, and return a fixed hash
 * code.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public interface SuspiciousAppReportFormat {
    /**
     * Interface fields are implicitly public static final, so every implementation shares this one
     * factory instance.
     */
    StringSourceFactory factory = StringSourceFactory.INSTANCE;

    final class Basic implements SuspiciousAppReportFormat {
        /**
         * Shared singleton that forName returns as its default; because equals accepts any Basic,
         * another instance would compare equal to it.
         */
        public static final SuspiciousAppReportFormat.Basic INSTANCE = new SuspiciousAppReportFormat.Basic();

        // Flattened state machine that decodes the encoded bytes in place using the key bytes.
        public static void decode(byte[] data, byte[] key) {
            byte[] dataRef = data;
            byte[] keyBuf = null;
            int tailIndex = 0;
            int offset = 0;
            int tailCount = 0;
            // Starting state. Each loop pass turns state into a switch key through the bit
            // arithmetic below, so the case labels are not the state values themselves.
            int state = -894652659;
            byte[] dataBuf = null;
            while (true) {
                // The switch key is recomputed from the current state at the top of every pass,
                // before any case runs.
                int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
                int stateShifted = state >>> 8;
                int merged = stateShifted + stateHigh - (stateShifted & stateHigh);
                int mixed = (merged ^ 0x56e7650f) + (merged & 0x56e7650f) * 2;
                // These values are reset on every pass. A case that continues without assigning
                // state moves on to 1298988808, and fallbackState and flag start at 145880015 and
                // 1 before each case may change them.
                int fallbackState = 145880015;
                state = 1298988808;
                int flag = 1;
                switch (mixed - 1434379843 + (~mixed & 0x557ee643) * 2) {
                    case -1970406716:
                        {
                            int length = dataBuf.length;
                            // target works out to length - tailIndex through (a | b) + (a & b) = a
                            // + b. The second index reduces to the same position through 2(a | b)
                            // - (a ^ b) = a + b, so previous and current read one and the same
                            // byte.
                            int negTail = 0 - tailIndex;
                            int notNegTail = ~negTail;
                            int target = (length | negTail) - (0x23ed3929 & notNegTail & length) + ((0x23ed3929 | negTail) & length);
                            byte current = keyBuf[target];
                            int lengthAgain = dataBuf.length;
                            byte previous = keyBuf[(notNegTail ^ lengthAgain) + (negTail | lengthAgain) * 2 + 1];
                            int negCurrent = (byte) 0 - (byte) current;
                            // 2(p & ~n) - (p ^ n) equals p - n, so the byte becomes previous +
                            // current, that is twice itself modulo 256. It is written into the
                            // caller's key array, which therefore changes.
                            keyBuf[target] = (byte) ((byte) ((byte) 2 * (byte) (previous & ~negCurrent)) - (byte) (previous ^ negCurrent));
                            state = -34715366;
                            continue;
                        }
                    case -1882653318:
                        {
                            // Handles one 4-byte word at offset, which stays a multiple of 4. For
                            // such offsets index3 is offset + 3: offset 8 gives 8 | -4 = -4, so 8
                            // - 1 + 4 = 11. index2 is likewise offset + 2, while index1 comes from
                            // LinearMix.
                            int index3 = offset - 1 - (offset | 0xfffffffc);
                            byte keyByte3 = (byte) keyBuf[index3];
                            int keyHigh3 = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                            int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                            int keyByte2 = keyBuf[index2] & 0xff;
                            // keyByte2 is at most 255, so bit 16 of its complement is always set
                            // and the product equals keyByte2 << 16. The same holds for the 0x100
                            // factors below, which give a shift by 8.
                            int keyMid2 = keyByte2 * (~keyByte2 & 0x10000);
                            int keyHigh = ~((keyHigh3 | (~keyMid2 | 0x45bca602)) - (0x45bca602 & keyMid2 | keyHigh3));
                            int index1 = LinearMix.apply(0x29123d34 & offset, offset, 1, 0x29123d35 & offset);
                            int keyByte1 = keyBuf[index1] & 0xff;
                            int keyUpper = (~keyHigh & keyByte1 * (~keyByte1 & 0x100)) + keyHigh;
                            int keyWord = keyUpper - 1 - (~(keyBuf[offset] & 0xff) | keyUpper);
                            byte dataByte3 = (byte) dataBuf[index3];
                            int dataHigh3 = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                            int dataByte2 = dataBuf[index2] & 0xff;
                            int dataMid2 = dataByte2 * (~dataByte2 & 0x10000);
                            int dataHigh = ~((dataHigh3 | (~dataMid2 | 0xe56f6087)) - (0xe56f6087 & dataMid2 | dataHigh3));
                            int dataByte1 = dataBuf[index1] & 0xff;
                            int dataMid1 = dataByte1 * (~dataByte1 & 0x100);
                            int dataByte0 = dataBuf[offset] & 0xff;
                            // The data word is assembled little-endian, with dataByte0 from offset
                            // as its lowest byte, the same layout used for the key word.
                            int dataWord = (dataMid1 + dataHigh - (dataMid1 & dataHigh) & ~dataByte0) + dataByte0;
                            double keyWordAsDouble = keyWord;
                            // Every comparison with NaN is false, so the ternary yields 1 and 1
                            // >>> 31 is 0. keyWord is therefore shifted by zero, and shiftedKey
                            // equals keyWord.
                            int shiftedKey = keyWord << ((keyWordAsDouble < Double.NaN ? -1 : keyWordAsDouble == Double.NaN ? 0 : 1) >>> 31);
                            // a + b - 2(a & b) equals a ^ b, so the key word is XORed into the
                            // data word before the final adjustment.
                            int mixedWord = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                            int word = 659933421 - (mixedWord & 2 | -1983400303 - mixedWord);
                            // The result goes back little-endian: the lowest byte at offset, the
                            // highest at index3.
                            dataBuf[offset] = (byte) word;
                            dataBuf[index1] = (byte) (word >>> 8);
                            dataBuf[index2] = (byte) (word >>> 16);
                            dataBuf[index3] = (byte) (word >>> 24);
                            // (a ^ b) + 2(a & b) = a + b, so this is offset + 4 for any offset.
                            offset = (offset ^ 4) + (offset & 4) * 2;
                            int length = dataBuf.length;
                            int negRemainder = 0 - dataBuf.length % 4;
                            long position = offset;
                            // limit equals length - length % 4, the end of the last whole word.
                            // For a 10-byte array it is 8, so words at 0 and 4 are decoded and 2
                            // bytes remain for the tail.
                            long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                            // The compare gives -1 only when offset < limit, and only that value
                            // keeps a set top bit after >>> 31, so below is 1 exactly then.
                            int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                            if (below != 0) {
                                fallbackState = 196573321;
                            }
                            if (below != 0) {
                                state = -826922365;
                                continue;
                            }
                            state = fallbackState;
                            continue;
                        }
                    case -625567707:
                        // The only return in this method.
                        return;
                    case 172635213:
                        {
                            // Reads the key byte at length - tailCount, through (a ^ b) + 2(a & b)
                            // = a + b. The NaN comparison always yields 1, so flag stays 1 and the
                            // next state is -34715366.
                            int length = dataBuf.length;
                            int negCount = 0 - tailCount;
                            double value = (byte) keyBuf[(length ^ negCount) + (length & negCount) * 2];
                            if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                                flag = 0;
                            }
                            if (flag != 0) {
                                state = -34715366;
                            } else {
                                state = 196573321;
                            }
                            // The next tail step works on the position that tailCount selected.
                            tailIndex = tailCount;
                            continue;
                        }
                    case 614184219:
                        {
                            int length = dataBuf.length;
                            int negTail = 0 - tailIndex;
                            // The read positions reduce to length - tailIndex for both arrays,
                            // while the store position comes from WeightedMix and SumMix. For a
                            // 10-byte array with tailIndex 2, both bytes are read from position 8.
                            int sumIndex = SumMix.apply(negTail, -4, 1, length);
                            int lengthAgain = dataBuf.length;
                            byte dataByte = dataBuf[(lengthAgain ^ negTail) + (lengthAgain & negTail) * 2];
                            int lengthOnceMore = dataBuf.length;
                            int tail = 0 - negTail;
                            byte keyByte = keyBuf[(~tail & lengthOnceMore) * 2 - (lengthOnceMore ^ tail)];
                            // (k + d) - 2(k & d) equals k ^ d, so the tail byte is the XOR of the
                            // key byte and the data byte.
                            dataBuf[WeightedMix.apply(0, length & 2 | sumIndex, negTail * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                    - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                            // The two constants are bitwise complements, so (c | t) + (~c | t)
                            // reduces to t - 1. tailCount becomes tailIndex - 1, which moves the
                            // next position one byte toward the end.
                            tailCount = (0xebda5001 | tailIndex) + (0x1425affe | tailIndex);
                            long position = tailIndex;
                            long limit = 2;
                            // Once tailIndex is below 2, the last tail byte is done and break
                            // hands control to the post-switch state. Otherwise the preset state
                            // continues.
                            int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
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
                            // Setup pass. It binds the working references to the caller's arrays
                            // and resets offset, so decoding happens in place.
                            int length = data.length;
                            int remainder = 0 - (0 - data.length % 4);
                            // (a ^ b) - 2(~a & b) equals a - b, so this tests length - length % 4
                            // <= 0: the array holds no whole 4-byte word. For example, length 3
                            // gives 3 - 3 = 0.
                            if ((length ^ remainder) - (~length & remainder) * 2 <= 0) {
                                flag = 0;
                            }
                            // flag chooses between the state used after each word and the fallback
                            // state.
                            if (flag != 0) {
                                fallbackState = 196573321;
                            }
                            if (flag != 0) {
                                state = -826922365;
                            } else {
                                state = fallbackState;
                            }
                            keyBuf = key;
                            dataBuf = dataRef;
                            offset = 0;
                            continue;
                        }
                    case 1888416065:
                        {
                            // Counts the bytes left after the whole words. With none (0 < 1),
                            // break hands over to the post-switch state; otherwise the preset
                            // state continues.
                            tailCount = dataBuf.length % 4;
                            long position = tailCount;
                            long limit = 1;
                            int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                            if (below != 0) {
                                state = 196573321;
                            }
                            if (below != 0) {
                                break;
                            }
                            continue;
                        }
                    default:
                        // Any switch key without its own case moves to state 196573321.
                        state = 196573321;
                        continue;
                }
                // Reached only through break, and it replaces any state the case assigned just
                // before breaking.
                state = -518432968;
            }
        }

        @Override
        public boolean equals(Object other) {
            // Every Basic instance equals every other, which matches the constant hashCode.
            if (this == other) {
                return true;
            }
            if (!(other instanceof SuspiciousAppReportFormat.Basic)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            // The array is decoded in place and the UTF-8 result is interned, so repeated calls
            // return the same String instance.
            byte[] result = {};
            decode(result, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            return new String(result, charset).intern();
        }

        @Override
        public int hashCode() {
            // Constant, consistent with equals treating all Basic instances as equal.
            return 504535288;
        }
    }

    final class StringSourceFactory {
        /**
         * Singleton exposed to implementations through the interface's factory field.
         */
        public static final StringSourceFactory INSTANCE = new StringSourceFactory();

        // Flattened state machine: block-wise decoding of the data with key words built from the key bytes.
        public static void decode(byte[] data, byte[] key) {
            if (key.length == 0) return; // no key: the data stays as it is
            int classSeed = ClassNames.nameLengthDiff(StringSourceFactory.class, -1);
            // blockEnd is reassigned to length - length % 4 before the block loop first compares
            // against it.
            int blockEnd = (classSeed | 0x954fecc5) - ((0x14decc5 | classSeed) ^ 0x9402a001) + 537399298 ^ 0xb40ab003;
            // keyWords holds four 16-bit words built from key bytes. left and right are the two
            // halves of the current block, sum is the running round value, and round counts the
            // rounds within a block.
            short[] keyWords = null;
            int state = -1740520186;
            int index = 0;
            short left = 0;
            short right = 0;
            short sum = 0;
            int round = 0;
            // Dispatch uses state directly. The cases read key words, run rounds on each whole
            // 4-byte block and write it back, then XOR the trailing bytes with key bytes.
            while (true) {
                int stateMask;
                int stateBase;
                switch (state) {
                    case -2143294076:
                        // Loops while a whole block starts before blockEnd; after the last block
                        // it moves to tail handling.
                        state = index < blockEnd ? -1809249287 : 974072829;
                        continue;
                    case -2038999444:
                        {
                            // ^ binds more loosely than +, so this is ((left << shift) +
                            // keyWords[2]) ^ (left + sum), with the shift count supplied by
                            // ShiftMix.
                            int leftMix = (short) ((left << ShiftMix.apply(-1985986387, 2, -1985986391, -1985986387)) + keyWords[2]) ^ left + sum;
                            short keyWord3 = keyWords[3];
                            int negShifted = -(left >>> 5);
                            int orred = negShifted | keyWord3;
                            // orred - 2x + (x ^ y ^ orred) reduces to y - x, so rightMix is
                            // keyWord3 + (left >>> 5). left is sign-extended to int first, so a
                            // negative left yields a large positive value here.
                            int rightMix = orred - negShifted * 2 + (negShifted ^ keyWord3 ^ orred);
                            int delta = -ProductMix.apply(rightMix | ~leftMix, 2, rightMix - leftMix, 2);
                            // right is updated first, from left, keyWords[2], keyWords[3] and sum,
                            // with the mixing helpers combining these terms.
                            right = (short) TermMix.apply(right, 3, -(SumMix.apply(right, -4, 1, delta) | delta & 2), 1);
                            // The middle term reduces to sum + right. left therefore drops by
                            // ((right << 4) + keyWords[0]) ^ (sum + right) ^ ((right >>> 5) +
                            // keyWords[1]), using the new right; compound -= narrows the result
                            // back to short.
                            left -= (short) ((right << 4) + keyWords[0]) ^ (sum | right) - (0x22 & ~right & sum) + ((0x22 | right) & sum)
                                    ^ (right >>> 5) + keyWords[1];
                            // This class's OffsetMix returns d - a*b - c, so sum drops by 5638*2 +
                            // 29227 = 40503 each round, wrapped to 16 bits. From -14624 it reaches
                            // -55127, which is stored as 10409.
                            sum = (short) OffsetMix.apply(5638, 2, 29227, sum);
                            round++;
                            // break leads to state 2093236949, which repeats the rounds until 32
                            // have run.
                            break;
                        }
                    case -1809249287:
                        {
                            Class<StringSourceFactory> factoryClass = StringSourceFactory.class;
                            byte first = data[index];
                            // The low byte of left comes from data[index], combined through
                            // ClassNames.nameLengthDiff.
                            int low = 255 - (first | 0xff) + (ClassNames.nameLengthDiff(factoryClass, first) + 34);
                            // (1 & i)*2 + (1 ^ i) equals i + 1, so the high byte of left comes
                            // from data[index + 1], under a mask derived from
                            // ClassNames.nameLengthDiff.
                            byte second = data[(1 & index) * 2 + (1 ^ index)];
                            left = (short) (((ClassNames.nameLengthDiff(StringSourceFactory.class, -3) - 1954201194 ^ 0x8b85418e) & second) << 8 | low);
                            int negIndex = -index;
                            int orred = negIndex | 2;
                            // The index reduces to index + 2 by the y - x identity, so right is
                            // the little-endian short at index + 2 and index + 3.
                            right = (short) (data[orred - negIndex * 2 + (negIndex ^ 2 ^ orred)] & 0xff | (data[index + 3] & 0xff) << 8);
                            // Every block starts its rounds from the same sum and a zero round
                            // count.
                            sum = -14624;
                            round = 0;
                            break;
                        }
                    case -1740520186:
                        // Four key words are read, two key bytes each.
                        keyWords = new short[4];
                        state = 766056152;
                        index = 0;
                        continue;
                    case -1489518479:
                        {
                            // The products pick key[2 * index]: index 0, 1, 2 and 3 give 0, 2, 4
                            // and 6. At index 3 a key shorter than seven bytes raises
                            // ArrayIndexOutOfBoundsException.
                            int lowByte = key[(~index & 2) * (~2 & index) + (2 & index) * (2 | index)] & 0xff;
                            // The high byte's offset past 2 * index and its shift width both come
                            // from ClassNames.nameLengthDiff.
                            int highByte = (key[index * 2 + ((ClassNames.nameLengthDiff(StringSourceFactory.class, -1) | 0xfff7dfff) - -67642971 ^ 0x408265b)]
                                    & 0xff) << ((ClassNames.nameLengthDiff(StringSourceFactory.class, -1) | 0xfdfffffe) - 1040108734 ^ 0xc2013349);
                            // (h ^ l) + (h & l) equals h | l, so the word is the two bytes
                            // combined bitwise.
                            keyWords[index] = (short) ((highByte ^ lowByte) + (lowByte & highByte));
                            index++;
                            // The next state is derived from ClassNames.nameLengthDiff rather than
                            // written as a constant.
                            stateMask = ((ClassNames.nameLengthDiff(StringSourceFactory.class, -1) | 0xf60b90ce) & 0x4505ac40) - 2004872944;
                            stateBase = -533943416;
                            state = stateBase ^ stateMask;
                            continue;
                        }
                    case -473033593:
                        {
                            int length = data.length;
                            int negIndex = -index;
                            int negLength = -length;
                            int orred = negLength | negIndex;
                            // The position reduces to length - index through orred - 2x + (x ^ y ^
                            // orred) = y - x, and the byte there is XORed with key[index % 8]. For
                            // length 10 with index 2, data[8] is XORed with key[2].
                            data[orred - negLength * 2 + (negLength ^ negIndex ^ orred)] = (byte) (data[data.length - index] ^ key[index % 8]);
                            index--;
                            stateMask = MaskMix.apply(2, -3, 268567684, (ClassNames.nameLengthDiff(StringSourceFactory.class, -1) | 0x6d1bd13) & 0x468d5000);
                            stateBase = 836032333;
                            state = stateBase ^ stateMask;
                            continue;
                        }
                    case 766056152:
                        // Key-word loop for index 0 to 3.
                        if (index < 4) {
                            stateMask = ScaleMix.apply(1913346235, 2, -1913346236, 1);
                            stateBase = -717449014;
                            state = stateBase ^ stateMask;
                            continue;
                        }
                        state = 998066383;
                        continue;
                    case 974072829:
                        // Number of trailing bytes after the whole blocks: 2 for a 10-byte array.
                        index = data.length % 4;
                        state = 1734050766;
                        continue;
                    case 998066383:
                        // The block loop's start index comes from ClassNames.nameLengthDiff.
                        index = ((ClassNames.nameLengthDiff(StringSourceFactory.class, -1) | 0x12b95885) & 0x16208a48) - 1996488432 ^ 0x9f208b58;
                        // End of the last whole block, 8 for a 10-byte array.
                        blockEnd = data.length - data.length % 4;
                        state = -2143294076;
                        continue;
                    case 1314339506:
                        // Normal exit, reached once no trailing byte remains.
                        return;
                    case 1734050766:
                        // index counts the remaining trailing bytes down, and zero ends decoding.
                        state = index > 0 ? -473033593 : 1314339506;
                        continue;
                    case 1771480224:
                        // Writes the block back in the layout it was read from. The third byte's
                        // position comes from IndexMix and its mask from ConstantMix; the fourth
                        // byte's shift comes from ClassNames.nameLengthDiff.
                        data[index] = (byte) (left & 0xff);
                        data[index + 1] = (byte) (left >> 8 & 0xff);
                        data[IndexMix.apply(-1, 2, 2, 2, index)] = (byte) ((ConstantMix.apply(678986011, -276825602, 2, -955811613) ^ 0x38f887e2)
                                & right);
                        data[index + 3] = (byte) (right >> (ClassNames.nameLengthDiff(StringSourceFactory.class, -3) + 2092810519 ^ 0x7cbdc0fa) & 0xff);
                        // Moves to the next 4-byte block.
                        index += 4;
                        state = -2143294076;
                        continue;
                    case 2093236949:
                        // Each block gets exactly 32 rounds before it is stored.
                        state = round < 32 ? -2038999444 : 1771480224;
                        continue;
                    default:
                        // Unlisted states compute their next state through the mix helpers.
                        stateMask = TermMix.apply(45165696, 3, -SumMix.apply(45165696, -4, 1, -1811807712), 1);
                        stateBase = -361272203;
                        state = stateBase ^ stateMask;
                        continue;
                }
                state = 2093236949;
            }
        }

        // Picks the source whose decoded name matches; falls back to Basic.
        public final SuspiciousAppReportFormat forName(String name) {
            // A null name goes straight to the Basic fallback.
            if (name != null) {
                // The hash picks a candidate cheaply, and equals against the decoded name confirms
                // it, since different strings can share a hash.
                int hashCode = name.hashCode();
                SuspiciousAppReportFormat source;
                if (hashCode != -609643969) {
                    if (hashCode != -79644991) {
                        // A name with this hash that matches selects WithAppInfo; any other name
                        // with this hash gets Basic.
                        if (hashCode == 1138834526) {
                            byte[] result = {};
                            decode(result, new byte[]{});
                            Charset charset = StandardCharsets.UTF_8;
                            if (name.equals(new String(result, charset).intern())) {
                                source = WithAppInfo.INSTANCE;
                            } else {
                                source = Basic.INSTANCE;
                            }
                        } else {
                            source = Basic.INSTANCE;
                        }
                    } else {
                        // A name with this hash that matches its decoded name selects NoEntries.
                        byte[] result = {};
                        decode(result, new byte[]{});
                        Charset charset = StandardCharsets.UTF_8;
                        if (name.equals(new String(result, charset).intern())) {
                            source = NoEntries.INSTANCE;
                        } else {
                            source = Basic.INSTANCE;
                        }
                    }
                } else {
                    byte[] result = {};
                    decode(result, new byte[]{});
                    Charset charset = StandardCharsets.UTF_8;
                    name.equals(new String(result, charset).intern());
                    source = Basic.INSTANCE;
                }
                if (source != null) {
                    return source;
                }
            }
            // Fallback for a null name.
            return Basic.INSTANCE;
        }

        // This class's own OffsetMix: its apply differs from the package's.
        private static final class OffsetMix {
            /**
             * Subtracts a*b and c from d in int arithmetic; the caller narrows the result to
             * short.
             */
            static int apply(int a, int b, int c, int d) {
                return d - a * b - c;
            }
        }
    }

    final class WithAppInfo implements SuspiciousAppReportFormat {
        /**
         * Singleton that forName returns when the name matches its decoded form.
         */
        public static final SuspiciousAppReportFormat.WithAppInfo INSTANCE = new SuspiciousAppReportFormat.WithAppInfo();

        // Flattened state machine that decodes the encoded bytes in place using the key bytes.
        private static void decode(byte[] data, byte[] key) {
            // Same steps and constants as Basic.decode. The method is private, and here it is
            // called from toString.
            byte[] dataRef = data;
            byte[] keyBuf = null;
            int tailIndex = 0;
            int offset = 0;
            int tailCount = 0;
            int state = -894652659;
            byte[] dataBuf = null;
            while (true) {
                // The switch-key derivation matches Basic's, so the same state values reach the
                // same cases.
                int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
                int stateShifted = state >>> 8;
                int merged = stateShifted + stateHigh - (stateShifted & stateHigh);
                int mixed = (merged ^ 0x56e7650f) + (merged & 0x56e7650f) * 2;
                int fallbackState = 145880015;
                state = 1298988808;
                int flag = 1;
                switch (mixed - 1434379843 + (~mixed & 0x557ee643) * 2) {
                    case -1970406716:
                        {
                            int length = dataBuf.length;
                            int negTail = 0 - tailIndex;
                            int notNegTail = ~negTail;
                            // target is length - tailIndex, and the second index names the same
                            // byte, so that key byte is doubled in place in the caller's array.
                            int target = (length | negTail) - (0x23ed3929 & notNegTail & length) + ((0x23ed3929 | negTail) & length);
                            byte current = keyBuf[target];
                            int lengthAgain = dataBuf.length;
                            byte previous = keyBuf[(notNegTail ^ lengthAgain) + (negTail | lengthAgain) * 2 + 1];
                            int negCurrent = (byte) 0 - (byte) current;
                            keyBuf[target] = (byte) ((byte) ((byte) 2 * (byte) (previous & ~negCurrent)) - (byte) (previous ^ negCurrent));
                            state = -34715366;
                            continue;
                        }
                    case -1882653318:
                        {
                            // Same word step as Basic: for word-aligned offsets index3 and index2
                            // are offset + 3 and offset + 2, and index1 comes from LinearMix.
                            int index3 = offset - 1 - (offset | 0xfffffffc);
                            byte keyByte3 = (byte) keyBuf[index3];
                            int keyHigh3 = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                            int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                            int keyByte2 = keyBuf[index2] & 0xff;
                            int keyMid2 = keyByte2 * (~keyByte2 & 0x10000);
                            int keyHigh = ~((keyHigh3 | (~keyMid2 | 0x45bca602)) - (0x45bca602 & keyMid2 | keyHigh3));
                            int index1 = LinearMix.apply(0x29123d34 & offset, offset, 1, 0x29123d35 & offset);
                            int keyByte1 = keyBuf[index1] & 0xff;
                            int keyUpper = (~keyHigh & keyByte1 * (~keyByte1 & 0x100)) + keyHigh;
                            int keyWord = keyUpper - 1 - (~(keyBuf[offset] & 0xff) | keyUpper);
                            byte dataByte3 = (byte) dataBuf[index3];
                            int dataHigh3 = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                            int dataByte2 = dataBuf[index2] & 0xff;
                            int dataMid2 = dataByte2 * (~dataByte2 & 0x10000);
                            int dataHigh = ~((dataHigh3 | (~dataMid2 | 0xe56f6087)) - (0xe56f6087 & dataMid2 | dataHigh3));
                            int dataByte1 = dataBuf[index1] & 0xff;
                            int dataMid1 = dataByte1 * (~dataByte1 & 0x100);
                            int dataByte0 = dataBuf[offset] & 0xff;
                            int dataWord = (dataMid1 + dataHigh - (dataMid1 & dataHigh) & ~dataByte0) + dataByte0;
                            double keyWordAsDouble = keyWord;
                            // The NaN comparison makes the shift count zero here as well.
                            int shiftedKey = keyWord << ((keyWordAsDouble < Double.NaN ? -1 : keyWordAsDouble == Double.NaN ? 0 : 1) >>> 31);
                            // Equals shiftedKey ^ dataWord.
                            int mixedWord = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                            int word = 659933421 - (mixedWord & 2 | -1983400303 - mixedWord);
                            dataBuf[offset] = (byte) word;
                            dataBuf[index1] = (byte) (word >>> 8);
                            dataBuf[index2] = (byte) (word >>> 16);
                            dataBuf[index3] = (byte) (word >>> 24);
                            // Always offset + 4.
                            offset = (offset ^ 4) + (offset & 4) * 2;
                            int length = dataBuf.length;
                            int negRemainder = 0 - dataBuf.length % 4;
                            long position = offset;
                            // Word decoding continues while offset < length - length % 4.
                            long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                            int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                            if (below != 0) {
                                fallbackState = 196573321;
                            }
                            if (below != 0) {
                                state = -826922365;
                                continue;
                            }
                            state = fallbackState;
                            continue;
                        }
                    case -625567707:
                        return;
                    case 172635213:
                        {
                            int length = dataBuf.length;
                            int negCount = 0 - tailCount;
                            double value = (byte) keyBuf[(length ^ negCount) + (length & negCount) * 2];
                            if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                                flag = 0;
                            }
                            if (flag != 0) {
                                state = -34715366;
                            } else {
                                state = 196573321;
                            }
                            tailIndex = tailCount;
                            continue;
                        }
                    case 614184219:
                        {
                            int length = dataBuf.length;
                            int negTail = 0 - tailIndex;
                            int sumIndex = SumMix.apply(negTail, -4, 1, length);
                            int lengthAgain = dataBuf.length;
                            byte dataByte = dataBuf[(lengthAgain ^ negTail) + (lengthAgain & negTail) * 2];
                            int lengthOnceMore = dataBuf.length;
                            int tail = 0 - negTail;
                            byte keyByte = keyBuf[(~tail & lengthOnceMore) * 2 - (lengthOnceMore ^ tail)];
                            // XOR of the key and data tail bytes, both read from length -
                            // tailIndex.
                            dataBuf[WeightedMix.apply(0, length & 2 | sumIndex, negTail * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                    - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                            // The complementary constants make this tailIndex - 1.
                            tailCount = (0xebda5001 | tailIndex) + (0x1425affe | tailIndex);
                            long position = tailIndex;
                            long limit = 2;
                            int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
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
                            int remainder = 0 - (0 - data.length % 4);
                            // Tests length - length % 4 <= 0, meaning the array holds no whole
                            // word.
                            if ((length ^ remainder) - (~length & remainder) * 2 <= 0) {
                                flag = 0;
                            }
                            if (flag != 0) {
                                fallbackState = 196573321;
                            }
                            if (flag != 0) {
                                state = -826922365;
                            } else {
                                state = fallbackState;
                            }
                            // Decoding works directly on the caller's arrays.
                            keyBuf = key;
                            dataBuf = dataRef;
                            offset = 0;
                            continue;
                        }
                    case 1888416065:
                        {
                            // Leftover byte count after the whole words.
                            tailCount = dataBuf.length % 4;
                            long position = tailCount;
                            long limit = 1;
                            int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                            if (below != 0) {
                                state = 196573321;
                            }
                            if (below != 0) {
                                break;
                            }
                            continue;
                        }
                    default:
                        state = 196573321;
                        continue;
                }
                state = -518432968;
            }
        }

        @Override
        public boolean equals(Object other) {
            // Every WithAppInfo instance equals every other, matching the constant hashCode.
            if (this == other) {
                return true;
            }
            if (!(other instanceof SuspiciousAppReportFormat.WithAppInfo)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            // Decoded in place, read as UTF-8 and interned; forName compares names against a
            // string produced the same way.
            byte[] result = {};
            decode(result, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            return new String(result, charset).intern();
        }

        @Override
        public int hashCode() {
            // Constant, consistent with equals.
            return 1678907745;
        }
    }

    final class NoEntries implements SuspiciousAppReportFormat {
        /**
         * Singleton that forName returns when the name matches its decoded form.
         */
        public static final SuspiciousAppReportFormat.NoEntries INSTANCE = new SuspiciousAppReportFormat.NoEntries();

        // Flattened state machine that decodes the encoded bytes in place using the key bytes.
        public static void decode(byte[] data, byte[] key) {
            byte[] dataRef = data;
            byte[] keyBuf = null;
            int tailIndex = 0;
            int offset = 0;
            int tailCount = 0;
            // The start state and the switch-key mixing differ from Basic's, so the case labels
            // and presets differ too.
            int state = 1516727821;
            byte[] dataBuf = null;
            while (true) {
                int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
                int stateShifted = state >>> 8;
                int merged = LinearMix.apply(0x26cc2060 & ~stateHigh & stateShifted, stateShifted, stateHigh, (stateHigh | 0x26cc2060) & stateShifted);
                int mixed = (merged ^ 0x264c5215) + (merged & 0x264c5215) * 2;
                // Preset next state for cases that continue without assigning one; break also
                // lands on this value.
                state = -365117735;
                int flag = 1;
                switch (~mixed + (mixed | 1) * 2 ^ 0x3962f1ef) {
                    case -1896910703:
                        {
                            int length = dataBuf.length;
                            int negTail = 0 - tailIndex;
                            // target is length - tailIndex, and the previous index reduces to the
                            // same byte through this class's TermMix.
                            int target = (length ^ negTail) + (length & negTail) * 2;
                            byte current = keyBuf[target];
                            int lengthAgain = dataBuf.length;
                            int tail = 0 - negTail;
                            int orred = tail | lengthAgain;
                            byte previous = keyBuf[TermMix.apply(tail, 2, orred, lengthAgain ^ tail ^ orred)];
                            // 2(p | c) - (p ^ c) equals p + c, so the key byte becomes twice
                            // itself modulo 256, in the caller's array.
                            keyBuf[target] = (byte) ((byte) ((byte) 2 * (byte) (previous | current)) - (byte) (previous ^ current));
                            state = -746753280;
                            continue;
                        }
                    case -1725904394:
                        {
                            // Leftover byte count after the whole words. Below 1, state -458924450
                            // follows; otherwise break uses the preset.
                            tailCount = dataBuf.length % 4;
                            long position = tailCount;
                            long limit = 1;
                            if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                                state = -458924450;
                                continue;
                            }
                            break;
                        }
                    case -1399959314:
                        {
                            // index3 comes from LinearMix, while index2 and index1 reduce to
                            // offset + 2 and offset + 1 for word-aligned offsets. Offset 4 gives 4
                            // | -3 = -3, so 3 + 3 = 6.
                            int index3 = LinearMix.apply(0xb82b9fa4 & offset, offset, 3, 0xb82b9fa7 & offset);
                            byte keyByte3 = (byte) keyBuf[index3];
                            int keyHigh3 = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                            int offsetMinusOne = offset - 1;
                            int index2 = offsetMinusOne - (offset | 0xfffffffd);
                            int keyByte2 = keyBuf[index2] & 0xff;
                            // keyByte2 fits in 8 bits, so the product is keyByte2 << 16; the 0x100
                            // product below is likewise a shift by 8.
                            int keyMid2 = keyByte2 * (~keyByte2 & 0x10000);
                            int keyHigh = MaskMix.apply(keyMid2, keyHigh3, 1, -1 - keyMid2 | -1 - keyHigh3);
                            int index1 = offsetMinusOne - (offset | 0xfffffffe);
                            int keyByte1 = keyBuf[index1] & 0xff;
                            int keyMid1 = keyByte1 * (~keyByte1 & 0x100);
                            int keyUpper = keyMid1 - 1 - (~keyHigh | keyMid1);
                            int keyByte0 = keyBuf[offset] & 0xff;
                            int keyWord = MaskMix.apply(keyUpper, keyByte0, 1, -1 - keyUpper | -1 - keyByte0);
                            byte dataByte3 = (byte) dataBuf[index3];
                            int dataHigh3 = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                            int dataByte2 = dataBuf[index2] & 0xff;
                            int dataHigh = (dataByte2 * (~dataByte2 & 0x10000) & ~dataHigh3) + dataHigh3;
                            int dataByte1 = dataBuf[index1] & 0xff;
                            int dataMid1 = dataByte1 * (~dataByte1 & 0x100);
                            int dataUpper = ~((~dataMid1 | 0x3652d953 | dataHigh) - (0x3652d953 & dataMid1 | dataHigh));
                            int dataByte0 = dataBuf[offset] & 0xff;
                            int dataWord = ~((~dataUpper | 0x557285b4 | dataByte0) - (0x557285b4 & dataUpper | dataByte0));
                            double keyWordAsDouble = keyWord;
                            // NaN comparisons are false, so the shift count is 0 and shiftedKey
                            // equals keyWord.
                            int shiftedKey = keyWord << ((keyWordAsDouble < Double.NaN ? -1 : keyWordAsDouble == Double.NaN ? 0 : 1) >>> 31);
                            int adjustedKey = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
                            // a + b - 2(a & b) is a ^ b, so the adjusted key word is XORed with
                            // the data word.
                            int word = adjustedKey + dataWord - (adjustedKey & dataWord) * 2;
                            dataBuf[offset] = (byte) word;
                            dataBuf[index1] = (byte) (word >>> 8);
                            dataBuf[index2] = (byte) (word >>> 16);
                            dataBuf[index3] = (byte) (word >>> 24);
                            // Always offset + 4.
                            offset = (offset ^ 4) + (offset & 4) * 2;
                            int length = dataBuf.length;
                            int negRemainder = 0 - dataBuf.length % 4;
                            long position = offset;
                            // limit comes from WeightedMix and SumMix over length and the negated
                            // remainder.
                            long limit = WeightedMix.apply(0, length & 2 | SumMix.apply(negRemainder, -4, 1, length), negRemainder * 3, 1);
                            int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                            // While offset < limit the next state is -1605440657; otherwise it is
                            // -169475207.
                            state = below != 0 ? -1605440657 : -365117735;
                            if (below != 0) {
                                continue;
                            }
                            state = -169475207;
                            continue;
                        }
                    case -1135475043:
                        // The only return in this method.
                        return;
                    case 180635757:
                        {
                            int length = data.length;
                            int negRemainder = 0 - data.length % 4;
                            // (a ^ ~b) + 2(a | b) + 1 equals a + b, so this tests length - length
                            // % 4 <= 0: no whole word.
                            if ((length ^ ~negRemainder) + (length | negRemainder) * 2 + 1 <= 0) {
                                flag = 0;
                            }
                            // A set flag leads to -1605440657, as after a word; a cleared flag
                            // leads to -169475207.
                            state = flag != 0 ? -1605440657 : -365117735;
                            if (flag == 0) {
                                state = -169475207;
                            }
                            // Decoding works directly on the caller's arrays.
                            keyBuf = key;
                            dataBuf = dataRef;
                            offset = 0;
                            continue;
                        }
                    case 511524454:
                        {
                            int length = dataBuf.length;
                            int negTail = 0 - tailIndex;
                            int tail = 0 - negTail;
                            int lengthAgain = dataBuf.length;
                            // The data read, the key read and the write all reduce to position
                            // length - tailIndex.
                            byte dataByte = dataBuf[(lengthAgain | negTail) * 2 - (lengthAgain ^ negTail)];
                            int lengthOnceMore = dataBuf.length;
                            byte keyByte = keyBuf[(negTail ^ lengthOnceMore) + (lengthOnceMore & negTail) * 2];
                            // (k - d) + 2(~k & d) equals k ^ d, so the tail byte is XORed in place
                            // with the key byte at the same position.
                            dataBuf[(length ^ tail) - (~length & tail) * 2] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                    + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                            // The next tail count comes from ScaleMix.
                            tailCount = ScaleMix.apply(tailIndex, 3, ~tailIndex * 2, 1);
                            long position = tailIndex;
                            long limit = 2;
                            // When tailIndex is below 2 the next state is -458924450; otherwise
                            // break uses the preset.
                            if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                                state = -458924450;
                                continue;
                            }
                            break;
                        }
                    case 961838909:
                        {
                            int length = dataBuf.length;
                            int negCount = 0 - tailCount;
                            // Key byte at length - tailCount. The NaN comparison yields 1, so flag
                            // stays 1 and the next state is -746753280.
                            double value = (byte) keyBuf[(length | negCount) - (0x9dab291 & ~negCount & length)
                                    + ((negCount | 0x9dab291) & length)];
                            if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                                flag = 0;
                            }
                            if (flag == 0) {
                                state = 1093626513;
                            }
                            if (flag != 0) {
                                state = -746753280;
                            }
                            tailIndex = tailCount;
                            continue;
                        }
                    default:
                        // Unmatched keys fall through to the preset state.
                        break;
                }
                state = -365117735;
            }
        }

        @Override
        public boolean equals(Object other) {
            // Every NoEntries instance equals every other, matching the constant hashCode.
            if (this == other) {
                return true;
            }
            if (!(other instanceof SuspiciousAppReportFormat.NoEntries)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            // Decoded in place, read as UTF-8 and interned.
            byte[] result = {};
            decode(result, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            return new String(result, charset).intern();
        }

        @Override
        public int hashCode() {
            // Constant, consistent with equals.
            return -1157087910;
        }

        // This class's own TermMix: its apply differs from the package's.
        private static final class TermMix {
            /**
             * Returns c + d - a*b. With a = tail, b = 2, c = tail | L and d = L ^ tail ^ (tail |
             * L), which is L & tail, the result is (L | tail) + (L & tail) - 2*tail = L - tail.
             */
            static int apply(int a, int b, int c, int d) {
                return c + d - a * b;
            }
        }
    }
}
