/*
 * Provides a process-wide session identifier that is created lazily and then reused, plus a helper
 * that returns a fresh random UUID string. sessionId is built by a Kotlin lazy holder whose
 * initializer is a ValueFactory. The first getSessionId call runs it, and every later call returns
 * the same cached object. decodeBytes, a state machine, rewrites a byte array in place with a key:
 * it XOR-combines 4-byte words and then XORs the remaining tail bytes. Its output forms the
 * null-check message.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import factories.ValueFactory;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

public final class SecurityUtils {

    /**
     * A singleton holder. getSessionId is an instance method, so callers reach it through
     * INSTANCE.
     */
    public static final SecurityUtils INSTANCE = new SecurityUtils();
    public static final Lazy sessionId;

    static {
        // LazyKt.lazy with an initializer uses synchronized initialization, so concurrent first
        // calls still produce a single value.
        sessionId = LazyKt.lazy(new ValueFactory(13));
    }

    public final String getSessionId() {
        Object value = sessionId.getValue();
        byte[] messageBytes = {};
        decodeBytes(messageBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // A null from the factory fails here with the decoded message. A non-String value would
        // instead fail at the cast below with ClassCastException.
        Intrinsics.checkNotNull(value, new String(messageBytes, charset).intern());
        return (String) value;
    }

    /**
     * Each call returns a new random UUID string, independent of the cached session value.
     */
    public static final String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Decodes {@code data} in place using {@code key}, driven by an obfuscated state machine.
     */
    public static void decodeBytes(byte[] data, byte[] key) {
        // source and key alias the caller's arrays. Every change below is visible to the caller,
        // including changes to the key.
        byte[] source = data;
        byte[] keyBytes = null;
        int tailIndex = 0;
        int wordIndex = 0;
        int tailCount = 0;
        int state = -894652659;
        byte[] target = null;
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            // high is state << 24. Since shifted and high share no bits, merged = shifted | high,
            // which is state rotated right by 8.
            int merged = shifted + high - (shifted & high);
            // (x ^ C) + 2 * (x & C) equals x + C.
            int mixed = (merged ^ 0x56e7650f) + (merged & 0x56e7650f) * 2;
            int fallbackState = 145880015;
            state = 1298988808;
            int flag = 1;
            switch (mixed - 1434379843 + (~mixed & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int notNegIndex = ~negIndex;
                        int position = (length | negIndex) - (0x23ed3929 & notNegIndex & length) + ((0x23ed3929 | negIndex) & length);
                        byte current = keyBytes[position];
                        int length1 = target.length;
                        // (~n ^ l) + 2 * (n | l) + 1 simplifies to l + n, which is position length
                        // - tailIndex.
                        byte previous = keyBytes[(notNegIndex ^ length1) + (negIndex | length1) * 2 + 1];
                        int negated = (byte) 0 - (byte) current;
                        // 2 * (p & ~n) - (p ^ n) equals p - n. With n = -current, the key byte
                        // becomes previous + current, with byte wraparound.
                        keyBytes[position] = (byte) ((byte) ((byte) 2 * (byte) (previous & ~negated)) - (byte) (previous ^ negated));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // For w a multiple of 4, this is w + 3. For example, w = 0 gives 0 - 1 + 4
                        // = 3. index2 on the line after next is w + 2.
                        int index3 = wordIndex - 1 - (wordIndex | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[index3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int index2 = wordIndex + 3 + (-1 - wordIndex | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyShifted2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyPartial = ~((keyHigh | (~keyShifted2 | 0x45bca602)) - (0x45bca602 & keyShifted2 | keyHigh));
                        int index1 = IndexMath.compute(0x29123d34 & wordIndex, wordIndex, 1, 0x29123d35 & wordIndex);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyPartial2 = (~keyPartial & keyByte1 * (~keyByte1 & 0x100)) + keyPartial;
                        int keyWord = keyPartial2 - 1 - (~(keyBytes[wordIndex] & 0xff) | keyPartial2);
                        byte dataByte3 = (byte) target[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataShifted2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataPartial = ~((dataHigh | (~dataShifted2 | 0xe56f6087)) - (0xe56f6087 & dataShifted2 | dataHigh));
                        int dataByte1 = target[index1] & 0xff;
                        int dataShifted1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = target[wordIndex] & 0xff;
                        int dataWord = (dataShifted1 + dataPartial - (dataShifted1 & dataPartial) & ~dataByte0) + dataByte0;
                        double value = keyWord;
                        // Every NaN comparison is false, so the shift amount is 0 and shiftedKey
                        // equals keyWord.
                        int shiftedKey = keyWord << ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2 * (a & b) equals a ^ b.
                        int combined = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        int result = 659933421 - (combined & 2 | -1983400303 - combined);
                        // The four stores write the result low byte first at w, index1, index2 and
                        // index3.
                        target[wordIndex] = (byte) result;
                        target[index1] = (byte) (result >>> 8);
                        target[index2] = (byte) (result >>> 16);
                        target[index3] = (byte) (result >>> 24);
                        // When bit 2 of w is clear, (w ^ 4) + (w & 4) * 2 equals w + 4. For w = 4,
                        // it is 0 + 8 = 8.
                        wordIndex = (wordIndex ^ 4) + (wordIndex & 4) * 2;
                        int length = target.length;
                        int negRemainder = 0 - target.length % 4;
                        long position = wordIndex;
                        // (a ^ b) + 2 * (a & b) equals a + b, so the limit is length - length % 4.
                        // For length 10, words are processed while w < 8.
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        int isBelow = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (isBelow != 0) {
                            fallbackState = 196573321;
                        }
                        if (isBelow != 0) {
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
                        int length = target.length;
                        int negCount = 0 - tailCount;
                        double value = (byte) keyBytes[(length ^ negCount) + (length & negCount) * 2];
                        // NaN comparisons always give 1, so flag stays 1 and the next state is
                        // always -34715366.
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
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int offset = OffsetMath.compute(negIndex, -4, 1, length);
                        int length1 = target.length;
                        // The read index is length + n, so byte length - tailIndex is XORed with
                        // the key byte at the same position, since (l & ~i) * 2 - (l ^ i) equals l
                        // - i.
                        byte dataByte = target[(length1 ^ negIndex) + (length1 & negIndex) * 2];
                        int length2 = target.length;
                        int index = 0 - negIndex;
                        byte keyByte = keyBytes[(~index & length2) * 2 - (length2 ^ index)];
                        target[PositionMath.compute(0, length & 2 | offset, negIndex * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // The two constants are bitwise complements, and (C | t) + (~C | t) equals
                        // t - 1. tailCount therefore counts down: 2 gives 1, and 1 gives 0.
                        tailCount = (0xebda5001 | tailIndex) + (0x1425affe | tailIndex);
                        long position = tailIndex;
                        long limit = 2;
                        int isBelow = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (isBelow != 0) {
                            state = 196573321;
                        }
                        if (isBelow != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        int length = data.length;
                        int remainder = 0 - (0 - data.length % 4);
                        // (a ^ b) - 2 * (~a & b) equals a - b, so this tests length - length % 4
                        // <= 0. That is true whenever the data holds no whole 4-byte word, such as
                        // a length of 3.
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
                        keyBytes = key;
                        target = source;
                        wordIndex = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // A remainder of 0 skips the tail step, because the count is below 1.
                        tailCount = target.length % 4;
                        long count = tailCount;
                        long one = 1;
                        int isBelow = (count < one ? -1 : count == one ? 0 : 1) >>> 31 & 1;
                        if (isBelow != 0) {
                            state = 196573321;
                        }
                        if (isBelow != 0) {
                            break;
                        }
                        continue;
                    }
                default:
                    // An unmatched selector moves to a fixed state rather than failing.
                    state = 196573321;
                    continue;
            }
            state = -518432968;
        }
    }
}
