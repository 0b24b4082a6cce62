/*
 * Rewrites a byte array in place against a key array using three interchangeable singleton
 * decoders. The key is read at the same positions as the data, so it needs at least as many bytes.
 * Each static decode runs a loop that turns its state integer into a case selector and jumps to a
 * case. A case either sets up the arrays, transforms one unit, checks progress or returns, and it
 * sets the next state before looping. The first two decoders handle four-byte little-endian words
 * up to the last multiple of four and then the trailing bytes one at a time; the third handles
 * single bytes. Equality and hash codes depend only on the decoder class.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

/**
 * Declares no methods, so each nested class supplies only its static decode and its Object
 * overrides.
 */
public interface StringDecoders {
    final class FirstStringDecoder implements StringDecoders {
        /**
         * Shared instance; equals treats any FirstStringDecoder as equal to it anyway.
         */
        public static final FirstStringDecoder INSTANCE = new FirstStringDecoder();

        // Rewrites data in place using key, four bytes at a time and then the trailing bytes;
        // the control flow is flattened into a state machine driven by state.
        public static void decode(byte[] data, byte[] key) {
            byte[] source = data;
            byte[] keyBytes = null;
            // Initial state. keyBytes and target stay null until the set-up case assigns them, so
            // that case must run before any case that reads them.
            int state = -1003175592;
            int tailIndex = 0;
            int tailCursor = 0;
            int blockIndex = 0;
            byte[] target = null;
            while (true) {
                // (s & bit24) * (s | bit24) + (s & ~bit24) * (~s & bit24) equals state << 24
                // either way. If bit 24 is set, the first product is state * 2^24 and the second
                // is zero; if it is clear, the first is zero and the second is state * 2^24.
                int stateLowBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
                int stateShifted = state >>> 8;
                int folded = ~((~stateShifted | 0xbeb383ec | stateLowBit) - (stateShifted & 0xbeb383ec | stateLowBit));
                int scrambled = -1171264002 - (folded & 2 | -130029571 - folded);
                // Fallback next state for any case that continues without assigning one; the break
                // path at the bottom of the loop replaces it.
                state = -1216566512;
                int flag = 1;
                switch (0xbdd888e4 ^ ~scrambled + (scrambled | 1) * 2) {
                    case -1922532006:
                        {
                            int length = target.length;
                            int negTail = 0 - tailIndex;
                            double keyValue = (byte) keyBytes[IndexMixer.compute(0, length & 2 | IndexTermMixer.compute(negTail, -4, 1, length), negTail * 3, 1)];
                            // Every comparison with NaN is false, so the ternary yields 1, the
                            // test is never true and flag stays 1.
                            if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                                flag = 0;
                            }
                            if (flag != 0) {
                                state = 935800592;
                            } else {
                                state = -1671996003;
                            }
                            // Hands the pending tail count to the cases that index with length -
                            // tailCursor.
                            tailCursor = tailIndex;
                            continue;
                        }
                    case -1486048729:
                        {
                            int length = data.length;
                            // 0 - (0 - r) is just r, the number of bytes past the last multiple of
                            // four.
                            int remainder = 0 - (0 - data.length % 4);
                            // (a & ~b) - (~a & b) equals a - b, so this tests length - length % 4
                            // <= 0, meaning fewer than four bytes. For length 3 it gives 3 - 3 =
                            // 0, so flag becomes 0.
                            if ((length & ~remainder) - (~length & remainder) <= 0) {
                                flag = 0;
                            }
                            state = flag != 0 ? -1515449616 : 935800592;
                            if (flag == 0) {
                                // For input shorter than four bytes, the first choice is replaced
                                // so that the word loop is skipped.
                                state = -10521562;
                            }
                            keyBytes = key;
                            target = source;
                            blockIndex = 0;
                            continue;
                        }
                    case -497756741:
                        {
                            int length = target.length;
                            int negCursor = 0 - tailCursor;
                            // (a | b) * 2 - (a ^ b) equals a + b, giving position length -
                            // tailCursor.
                            int tailPos = (length | negCursor) * 2 - (length ^ negCursor);
                            byte current = keyBytes[tailPos];
                            int targetLength = target.length;
                            // The same a + b identity, written as (a | b) - (C & ~a & b) + ((a |
                            // C) & b), again gives length - tailCursor, so other and current are
                            // the same key byte.
                            byte other = keyBytes[(negCursor | targetLength) - (~negCursor & 0x45569591 & targetLength) + ((0x45569591 | negCursor) & targetLength)];
                            // (o ^ ~c) + 2 * (o | c) + 1 equals o + c, so this stores twice the
                            // key byte, truncated to eight bits, back into the caller's key array.
                            keyBytes[tailPos] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current)))
                                    + (byte) 1);
                            state = 935800592;
                            continue;
                        }
                    case 256719606:
                        {
                            // For a blockIndex that is a multiple of four, b - 1 - (b | ~3) gives
                            // b + 3. With b = 4 this is 3 - (-4) = 7; the next lines give 6 for
                            // byte2Index and 5 for byte1Index.
                            int byte3Index = blockIndex - 1 - (blockIndex | 0xfffffffc);
                            byte keyTop = (byte) keyBytes[byte3Index];
                            // The same product trick shifts the byte left by 24, so its
                            // sign-extended upper bits fall off.
                            int keyTopShifted = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                            int secondOffset = blockIndex + 2;
                            int byte2Index = secondOffset - (blockIndex & 2);
                            int keyByte2 = keyBytes[byte2Index] & 0xff;
                            // The byte is 0..255, so bit 16 of its complement is always set and
                            // the product is keyByte2 << 16. The line at 85 gives << 8 the same
                            // way.
                            int keyByte2Shifted = keyByte2 * (~keyByte2 & 0x10000);
                            int keyUpper = FourWaySum.compute(keyByte2Shifted, keyTopShifted, 1, -1 - keyByte2Shifted | -1 - keyTopShifted);
                            int byte1Index = secondOffset + (-1 - blockIndex | 0xfffffffe);
                            int keyByte1 = keyBytes[byte1Index] & 0xff;
                            int keyByte1Shifted = keyByte1 * (~keyByte1 & 0x100);
                            int keyUpperThree = keyByte1Shifted - 1 - (~keyUpper | keyByte1Shifted);
                            int keyByte0 = keyBytes[blockIndex] & 0xff;
                            int keyWord = ~((keyByte0 | (~keyUpperThree | 0xd2faa664)) - (keyUpperThree & 0xd2faa664 | keyByte0));
                            byte dataTop = (byte) target[byte3Index];
                            int dataTopShifted = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                            int dataByte2 = target[byte2Index] & 0xff;
                            int dataByte2Shifted = dataByte2 * (~dataByte2 & 0x10000);
                            int dataByte1 = target[byte1Index] & 0xff;
                            int dataByte1Shifted = dataByte1 * (~dataByte1 & 0x100);
                            int dataByte0 = target[blockIndex] & 0xff;
                            double keyWordValue = keyWord;
                            // The NaN comparison makes the ternary 1, and 1 >>> 31 is 0, so the
                            // shift is by zero and shiftedKeyWord equals keyWord.
                            int shiftedKeyWord = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                            int dataPartial = -659933419 - (1983400305 - dataTopShifted | dataTopShifted & 2);
                            int dataUpper = (dataPartial ^ ~dataByte2Shifted) + (dataPartial | dataByte2Shifted) * 2 + 1;
                            int dataLower = (dataUpper ^ dataByte0) + (dataUpper & dataByte0) * 2;
                            int dataWord = (dataLower | dataByte1Shifted) - (0x8249843b & ~dataByte1Shifted & dataLower) + ((dataByte1Shifted | 0x8249843b) & dataLower);
                            int mixed = ScaledDifference.compute(shiftedKeyWord | dataWord, 2, shiftedKeyWord, dataWord);
                            // Stores the result little-endian, with the lowest eight bits at
                            // blockIndex, into the same four positions it was read from.
                            target[blockIndex] = (byte) mixed;
                            target[byte1Index] = (byte) (mixed >>> 8);
                            target[byte2Index] = (byte) (mixed >>> 16);
                            target[byte3Index] = (byte) (mixed >>> 24);
                            // (b ^ 4) + (b & 4) * 2 equals b + 4, which moves on to the next word.
                            blockIndex = (blockIndex ^ 4) + (blockIndex & 4) * 2;
                            int length = target.length;
                            int negRemainder = 0 - target.length % 4;
                            long position = blockIndex;
                            // Gives length - length % 4. For length 10, blockEnd is 8, so words
                            // start at 0 and 4 and bytes 8 and 9 are left for the tail.
                            long blockEnd = (length | negRemainder) * 2 - (length ^ negRemainder);
                            // A comparison of -1 shifted right by 31 without sign gives 1; a
                            // comparison of 0 or 1 gives 0. So hasMore is 1 only while position <
                            // blockEnd.
                            int hasMore = (position < blockEnd ? -1 : position == blockEnd ? 0 : 1) >>> 31 & 1;
                            if (hasMore != 0) {
                                state = -1515449616;
                            } else {
                                state = 935800592;
                            }
                            if (hasMore != 0) {
                                continue;
                            }
                            // Once the last whole word is done, a different state is chosen for
                            // the tail step.
                            state = -10521562;
                            continue;
                        }
                    case 1429728656:
                        {
                            // tailIndex is the count of trailing bytes. If it is below 1, the
                            // fallback state is kept; otherwise the break path chooses the next
                            // state.
                            tailIndex = target.length % 4;
                            long tail = tailIndex;
                            long one = 1;
                            int noTail = (tail < one ? -1 : tail == one ? 0 : 1) >>> 31 & 1;
                            if (noTail == 0) {
                                state = 935800592;
                            }
                            if (noTail != 0) {
                                continue;
                            }
                            break;
                        }
                    case 1870596681:
                        // The only exit from the loop.
                        return;
                    case 1879000533:
                        {
                            int length = target.length;
                            int negCursor = 0 - tailCursor;
                            int cursor = 0 - negCursor;
                            int combined = cursor | length;
                            int targetLength = target.length;
                            // (c ^ L) - (~L & c) * 2 reduces to L - c, the tail byte counted back
                            // from the end.
                            byte current = target[(cursor ^ targetLength) - (~targetLength & cursor) * 2];
                            int currentLength = target.length;
                            byte keyByte = keyBytes[(negCursor | currentLength) * 2 - (currentLength ^ negCursor)];
                            // (c | L) - 2c + (L ^ c ^ (c | L)) equals (c | L) - 2c + (c & L),
                            // which is L - c. The value ~k + 2 * (k | 1) is k ^ 1: for k = 6 it
                            // gives -7 + 14 = 7. XOR-ing that with current and 1 leaves k ^
                            // current.
                            target[combined - cursor * 2 + (length ^ cursor ^ combined)] = (byte) ((byte) ~keyByte
                                    + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ current ^ 1);
                            // ~c + 2c equals c - 1, so the cursor counts down. With length 10 and
                            // two tail bytes, cursor 2 reaches index 8 and cursor 1 reaches index
                            // 9.
                            tailIndex = ~tailCursor + tailCursor * 2;
                            long cursorValue = tailCursor;
                            long two = 2;
                            // Keeps looping through the fallback state only while the cursor just
                            // used is below 2.
                            int done = (cursorValue < two ? -1 : cursorValue == two ? 0 : 1) >>> 31 & 1;
                            if (done == 0) {
                                state = 935800592;
                            }
                            if (done != 0) {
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

        @Override
        public boolean equals(Object obj) {
            // Every instance counts as equal, which matches the fixed hash code below.
            return this == obj || obj instanceof FirstStringDecoder;
        }

        @Override
        public int hashCode() {
            return 1349173744;
        }

        @Override
        public String toString() {
            // Runs decode on zero-length data and key, so no bytes are rewritten, and returns the
            // interned UTF-8 string of that array.
            byte[] bArr = new byte[0];
            decode(bArr, new byte[0]);
            return new String(bArr, StandardCharsets.UTF_8).intern();
        }
    }

    final class SecondStringDecoder implements StringDecoders {
        public static final SecondStringDecoder INSTANCE = new SecondStringDecoder();

        // Rewrites data in place using key, four bytes at a time and then the trailing bytes;
        // the control flow is flattened into a state machine driven by state.
        public static void decode(byte[] data, byte[] key) {
            byte[] source = data;
            byte[] keyBytes = null;
            int tailCursor = 0;
            int blockIndex = 0;
            int tailIndex = 0;
            // Initial state; as in the first decoder, keyBytes and target are assigned only by the
            // set-up case.
            int state = 1516727821;
            byte[] target = null;
            while (true) {
                int stateLowBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
                int stateShifted = state >>> 8;
                int folded = MaskedSum.compute(0x26cc2060 & ~stateLowBit & stateShifted, stateShifted, stateLowBit, (stateLowBit | 0x26cc2060) & stateShifted);
                int scrambled = (folded ^ 0x264c5215) + (folded & 0x264c5215) * 2;
                // Fallback next state for cases that continue without setting one.
                state = -365117735;
                int flag = 1;
                switch (~scrambled + (scrambled | 1) * 2 ^ 0x3962f1ef) {
                    case -1896910703:
                        {
                            int length = target.length;
                            int negCursor = 0 - tailCursor;
                            // (a ^ b) + (a & b) * 2 equals a + b, giving length - tailCursor.
                            int tailPos = (length ^ negCursor) + (length & negCursor) * 2;
                            byte current = keyBytes[tailPos];
                            int targetLength = target.length;
                            int cursor = 0 - negCursor;
                            int combined = cursor | targetLength;
                            byte other = keyBytes[ScaledOffset.compute(cursor, 2, combined, targetLength ^ cursor ^ combined)];
                            // 2 * (o | c) - (o ^ c) equals o + c, and the sum is written into the
                            // caller's key array.
                            keyBytes[tailPos] = (byte) ((byte) ((byte) 2 * (byte) (other | current)) - (byte) (other ^ current));
                            state = -746753280;
                            continue;
                        }
                    case -1725904394:
                        {
                            // Same tail count as in the first decoder; below 1, a separate state
                            // is chosen.
                            tailIndex = target.length % 4;
                            long tail = tailIndex;
                            long one = 1;
                            if (((tail < one ? -1 : tail == one ? 0 : 1) >>> 31 & 1) != 0) {
                                state = -458924450;
                                continue;
                            }
                            break;
                        }
                    case -1399959314:
                        {
                            int byte3Index = MaskedSum.compute(0xb82b9fa4 & blockIndex, blockIndex, 3, 0xb82b9fa7 & blockIndex);
                            byte keyTop = (byte) keyBytes[byte3Index];
                            int keyTopShifted = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                            int previous = blockIndex - 1;
                            // b - 1 - (b | ~2) equals b + (~b & 2), which is b + 2 when b is a
                            // multiple of four. For b = 8 it gives 7 - (-3) = 10, and the next
                            // index line gives 7 - (-2) = 9.
                            int byte2Index = previous - (blockIndex | 0xfffffffd);
                            int keyByte2 = keyBytes[byte2Index] & 0xff;
                            int keyByte2Shifted = keyByte2 * (~keyByte2 & 0x10000);
                            int keyUpper = FourWaySum.compute(keyByte2Shifted, keyTopShifted, 1, -1 - keyByte2Shifted | -1 - keyTopShifted);
                            int byte1Index = previous - (blockIndex | 0xfffffffe);
                            int keyByte1 = keyBytes[byte1Index] & 0xff;
                            int keyByte1Shifted = keyByte1 * (~keyByte1 & 0x100);
                            int keyUpperThree = keyByte1Shifted - 1 - (~keyUpper | keyByte1Shifted);
                            int keyByte0 = keyBytes[blockIndex] & 0xff;
                            int keyWord = FourWaySum.compute(keyUpperThree, keyByte0, 1, -1 - keyUpperThree | -1 - keyByte0);
                            byte dataTop = (byte) target[byte3Index];
                            int dataTopShifted = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                            int dataByte2 = target[byte2Index] & 0xff;
                            // The two terms share no set bits, so adding them acts as OR, joining
                            // byte 2 and byte 3 of the data word.
                            int dataUpper = (dataByte2 * (~dataByte2 & 0x10000) & ~dataTopShifted) + dataTopShifted;
                            int dataByte1 = target[byte1Index] & 0xff;
                            int dataByte1Shifted = dataByte1 * (~dataByte1 & 0x100);
                            int dataUpperThree = ~((~dataByte1Shifted | 0x3652d953 | dataUpper) - (0x3652d953 & dataByte1Shifted | dataUpper));
                            int dataByte0 = target[blockIndex] & 0xff;
                            int dataWord = ~((~dataUpperThree | 0x557285b4 | dataByte0) - (0x557285b4 & dataUpperThree | dataByte0));
                            double keyWordValue = keyWord;
                            // As before, the shift amount is zero, so shiftedKeyWord equals
                            // keyWord.
                            int shiftedKeyWord = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                            int adjustedKeyWord = -1254002618 - (shiftedKeyWord & 2 | -1672003491 - shiftedKeyWord);
                            // a + d - 2 * (a & d) equals a ^ d, so the stored word is the adjusted
                            // key word XOR the data word.
                            int mixed = adjustedKeyWord + dataWord - (adjustedKeyWord & dataWord) * 2;
                            target[blockIndex] = (byte) mixed;
                            target[byte1Index] = (byte) (mixed >>> 8);
                            target[byte2Index] = (byte) (mixed >>> 16);
                            target[byte3Index] = (byte) (mixed >>> 24);
                            // Advances by four, as (b ^ 4) + (b & 4) * 2 equals b + 4.
                            blockIndex = (blockIndex ^ 4) + (blockIndex & 4) * 2;
                            int length = target.length;
                            int negRemainder = 0 - target.length % 4;
                            long position = blockIndex;
                            long blockEnd = IndexMixer.compute(0, length & 2 | IndexTermMixer.compute(negRemainder, -4, 1, length), negRemainder * 3, 1);
                            // 1 only while position < blockEnd, as in the first decoder.
                            int hasMore = (position < blockEnd ? -1 : position == blockEnd ? 0 : 1) >>> 31 & 1;
                            state = hasMore != 0 ? -1605440657 : -365117735;
                            if (hasMore != 0) {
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
                            // (a ^ ~b) + (a | b) * 2 + 1 equals a + b, so this tests length -
                            // length % 4 <= 0.
                            if ((length ^ ~negRemainder) + (length | negRemainder) * 2 + 1 <= 0) {
                                flag = 0;
                            }
                            state = flag != 0 ? -1605440657 : -365117735;
                            if (flag == 0) {
                                state = -169475207;
                            }
                            keyBytes = key;
                            target = source;
                            blockIndex = 0;
                            continue;
                        }
                    case 511524454:
                        {
                            int length = target.length;
                            int negCursor = 0 - tailCursor;
                            int cursor = 0 - negCursor;
                            int targetLength = target.length;
                            // The three index expressions in this case each reduce to length -
                            // tailCursor, so one tail byte is both read and written.
                            byte current = target[(targetLength | negCursor) * 2 - (targetLength ^ negCursor)];
                            int currentLength = target.length;
                            byte keyByte = keyBytes[(negCursor ^ currentLength) + (currentLength & negCursor) * 2];
                            // (k - c) + 2 * (~k & c) equals k + c - 2 * (k & c), which is k ^ c.
                            // For k = 5 and c = 3 it gives 2 + 4 = 6.
                            target[(length ^ cursor) - (~length & cursor) * 2] = (byte) ((byte) ((byte) keyByte - (byte) current)
                                    + (byte) ((byte) 2 * (byte) (~keyByte & current)));
                            tailIndex = LinearCombination.compute(tailCursor, 3, ~tailCursor * 2, 1);
                            long cursorValue = tailCursor;
                            long two = 2;
                            // Loops through another state only while the cursor just used is below
                            // 2; otherwise the break path sets the next state.
                            if (((cursorValue < two ? -1 : cursorValue == two ? 0 : 1) >>> 31 & 1) != 0) {
                                state = -458924450;
                                continue;
                            }
                            break;
                        }
                    case 961838909:
                        {
                            int length = target.length;
                            int negTail = 0 - tailIndex;
                            // (a | b) - (C & ~a & b) + ((a | C) & b) equals a + b, because (a | C)
                            // & b splits into (a & b) plus (C & ~a & b). This gives length -
                            // tailIndex.
                            double keyValue = (byte) keyBytes[(length | negTail) - (0x9dab291 & ~negTail & length)
                                    + ((negTail | 0x9dab291) & length)];
                            // The NaN comparison never reaches -1, so flag stays 1.
                            if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                                flag = 0;
                            }
                            if (flag == 0) {
                                state = 1093626513;
                            }
                            if (flag != 0) {
                                state = -746753280;
                            }
                            tailCursor = tailIndex;
                            continue;
                        }
                    default:
                        break;
                }
                // Fallback state when a case breaks instead of continuing.
                state = -365117735;
            }
        }

        @Override
        public boolean equals(Object obj) {
            return this == obj || obj instanceof SecondStringDecoder;
        }

        @Override
        public int hashCode() {
            return 194496333;
        }

        @Override
        public String toString() {
            byte[] bArr = new byte[0];
            decode(bArr, new byte[0]);
            return new String(bArr, StandardCharsets.UTF_8).intern();
        }
    }

    final class ThirdStringDecoder implements StringDecoders {
        public static final ThirdStringDecoder INSTANCE = new ThirdStringDecoder();

        // Rewrites data in place byte by byte using key; the control flow is flattened
        // into a state machine driven by state.
        public static void decode(byte[] data, byte[] key) {
            byte[] keyBytes = null;
            int cursor = 0;
            int nextIndex = 0;
            // Initial state; target and keyBytes are null until the set-up case runs.
            int state = -1850458006;
            byte[] target = null;
            while (true) {
                int stateShifted = state >>> 8;
                int flag = 1;
                // Combines state >>> 8 with state << 24, built by the same product trick as the
                // other decoders, before the selector is derived.
                int folded = stateShifted - 1 - (~((0x1000000 & state) * (state | 0x1000000) + (0xfeffffff & state) * (~state & 0x1000000)) | stateShifted);
                int scrambled = -1700147435 - (folded & 2 | 2028104049 - folded);
                state = -1396193641;
                switch (0xaebb822b ^ ~scrambled + (scrambled | 1) * 2) {
                    case -1940167324:
                        {
                            byte current = keyBytes[cursor];
                            int negated = (byte) 0 - (byte) current;
                            // (a & ~b) - (~a & b) equals a - b. With b = -a this is 2a, so a key
                            // byte of 3 is stored back into the caller's key as 6.
                            keyBytes[cursor] = (byte) ((byte) (current & ~negated) - (byte) (~current & negated));
                            state = 614229416;
                            continue;
                        }
                    case -360299937:
                        {
                            double keyValue = (byte) keyBytes[nextIndex];
                            // Comparisons with NaN are false, so this test never sets flag to 0.
                            if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                                flag = 0;
                            }
                            if (flag == 0) {
                                state = 427928065;
                            }
                            if (flag != 0) {
                                state = 614229416;
                            }
                            // The byte to process next becomes the current one.
                            cursor = nextIndex;
                            continue;
                        }
                    case 399486784:
                        return;
                    case 585276366:
                        // Empty data clears the flag, so the per-byte step is not chosen.
                        if (data.length <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1985663266;
                        } else {
                            state = -1396193641;
                        }
                        target = data;
                        keyBytes = key;
                        nextIndex = 0;
                        continue;
                    case 1733787683:
                        {
                            byte current = target[cursor];
                            byte keyByte = keyBytes[cursor];
                            // (k + c) - 2 * (k & c) equals k ^ c. For k = 12 and c = 10 it gives
                            // 22 - 16 = 6.
                            target[cursor] = (byte) ((byte) ((byte) keyByte + (byte) current) - (byte) ((byte) 2 * (byte) (keyByte & current)));
                            // (c ^ 1) + (c & 1) * 2 equals c + 1.
                            nextIndex = (cursor ^ 1) + (cursor & 1) * 2;
                            long position = nextIndex;
                            long end = target.length;
                            // Repeats while the next index is inside the array, so for length 3
                            // the indices 0, 1 and 2 are each handled once.
                            if (((position < end ? -1 : position == end ? 0 : 1) >>> 31 & 1) != 0) {
                                state = 1985663266;
                                continue;
                            }
                            break;
                        }
                    default:
                        break;
                }
                // Fallback state after any case that breaks.
                state = -1396193641;
            }
        }

        @Override
        public boolean equals(Object obj) {
            return this == obj || obj instanceof ThirdStringDecoder;
        }

        @Override
        public int hashCode() {
            return 1085770830;
        }

        @Override
        public String toString() {
            // Decodes zero-length arrays, so no bytes are rewritten before the interned UTF-8
            // string is built.
            byte[] bArr = new byte[0];
            decode(bArr, new byte[0]);
            return new String(bArr, StandardCharsets.UTF_8).intern();
        }
    }
}
