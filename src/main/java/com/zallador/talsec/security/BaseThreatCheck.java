/*
 * Base for threat checks whose isBlocking and isTriggered answers are fixed at false, routing each
 * CheckResult to a ThreatSink. A private in-place decoder works through the data as 4-byte words
 * and then trailing bytes, and it produces the strings used by the static initializer and by
 * handleResult. handleResult always records a timed result. It then flushes evidence when the
 * result has an issue and reports a code to the sink when the result is detected, and both of
 * those read the sink's thread count.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

public abstract class BaseThreatCheck extends BaseProbe {

    /**
     * Created once in the static initializer; the nested class holds no state.
     */
    public static final Companion Companion;
    /**
     * Set once from decoded bytes and interned, so equal labels share one String instance.
     */
    public static final String LABEL;

    /**
     * Kept here as well as being handed to the superclass, so handleResult can read counts and
     * report codes through this reference.
     */
    public final ThreatSink sink;

    static {
        // The array is decoded in place before it is read as UTF-8, so the decode call must come
        // before the String is built.
        byte[] encoded = {};
        decode(encoded, new byte[]{});
        LABEL = new String(encoded, StandardCharsets.UTF_8).intern();
        Companion = new Companion();
    }

    public BaseThreatCheck(ThreatReporter reporter, ThreatSink sink) {
        super(reporter, sink);
        this.sink = sink;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public boolean isTriggered() {
        return false;
    }

    // Decodes data in place with key.
    private static void decode(byte[] data, byte[] key) {
        // Working state shared by the switch cases: target and keyBytes stay null until the setup
        // case assigns them, offset walks the full words, and tail and remainder count the bytes
        // left after the last full word.
        byte[] source = data;
        byte[] keyBytes = null;
        int tail = 0;
        int offset = 0;
        int remainder = 0;
        // Starting state; each pass turns state into a case label through the arithmetic below, so
        // any new state value must be one that lands on an intended case.
        int state = -894652659;
        byte[] target = null;
        while (true) {
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShift = state >>> 8;
            int stateMix = stateShift + stateHigh - (stateShift & stateHigh);
            int stateSum = (stateMix ^ 0x56e7650f) + (stateMix & 0x56e7650f) * 2;
            int nextState = 145880015;
            // Reset on every pass, along with nextState and flag, so a case that continues without
            // assigning state moves on to this default.
            state = 1298988808;
            int flag = 1;
            switch (stateSum - 1434379843 + (~stateSum & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        // Adds a second key byte into the key byte at keyIndex (2*(o & ~n) - (o ^
                        // n) equals o - n, and n is the negated key byte), so the caller's key
                        // array is changed as well as data.
                        int length = target.length;
                        int negTail = 0 - tail;
                        int notNegTail = ~negTail;
                        int keyIndex = (length | negTail) - (0x23ed3929 & notNegTail & length) + ((0x23ed3929 | negTail) & length);
                        byte keyByte = keyBytes[keyIndex];
                        int otherLength = target.length;
                        byte otherByte = keyBytes[(notNegTail ^ otherLength) + (negTail | otherLength) * 2 + 1];
                        int negKeyByte = (byte) 0 - (byte) keyByte;
                        keyBytes[keyIndex] = (byte) ((byte) ((byte) 2 * (byte) (otherByte & ~negKeyByte)) - (byte) (otherByte ^ negKeyByte));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // When offset is a multiple of 4, index3 comes out as offset+3 and index2
                        // as offset+2: with offset 8, 8 | 0xfffffffc is -4, giving 8 - 1 + 4 = 11.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[index3];
                        int keyTopBits = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyThird = keyBytes[index2] & 0xff;
                        int keyThirdBits = keyThird * (~keyThird & 0x10000);
                        int keyUpper = ~((keyTopBits | (~keyThirdBits | 0x45bca602)) - (0x45bca602 & keyThirdBits | keyTopBits));
                        int index1 = BitMixer.mix(0x29123d34 & offset, offset, 1, 0x29123d35 & offset);
                        int keySecond = keyBytes[index1] & 0xff;
                        int keyPartial = (~keyUpper & keySecond * (~keySecond & 0x100)) + keyUpper;
                        // keyWord gathers the four key bytes at offset, index1, index2 and index3,
                        // and sourceWord below gathers the four data bytes at the same positions.
                        int keyWord = keyPartial - 1 - (~(keyBytes[offset] & 0xff) | keyPartial);
                        byte sourceTop = (byte) target[index3];
                        int sourceTopBits = (sourceTop & 0x1000000) * (sourceTop | 0x1000000) + (sourceTop & 0xfeffffff) * (~sourceTop & 0x1000000);
                        int sourceThird = target[index2] & 0xff;
                        int sourceThirdBits = sourceThird * (~sourceThird & 0x10000);
                        int sourceUpper = ~((sourceTopBits | (~sourceThirdBits | 0xe56f6087)) - (0xe56f6087 & sourceThirdBits | sourceTopBits));
                        int sourceSecond = target[index1] & 0xff;
                        int sourceSecondBits = sourceSecond * (~sourceSecond & 0x100);
                        int sourceFirst = target[offset] & 0xff;
                        int sourceWord = (sourceSecondBits + sourceUpper - (sourceSecondBits & sourceUpper) & ~sourceFirst) + sourceFirst;
                        double keyWordValue = keyWord;
                        int keyShifted = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2*(a & b) is the XOR of keyShifted and sourceWord.
                        int mixed = keyShifted + sourceWord - (keyShifted & sourceWord) * 2;
                        int word = 659933421 - (mixed & 2 | -1983400303 - mixed);
                        // Stored back in little-endian order: the low byte goes at offset and the
                        // top byte at index3.
                        target[offset] = (byte) word;
                        target[index1] = (byte) (word >>> 8);
                        target[index2] = (byte) (word >>> 16);
                        target[index3] = (byte) (word >>> 24);
                        // (a ^ b) + 2*(a & b) equals a + b, so offset advances by 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int negRemainder = 0 - target.length % 4;
                        long position = offset;
                        // limit is length minus length % 4, the end of the last full word. For
                        // length 10 it is 8, so words start at 0 and 4 and two bytes are left for
                        // the tail cases.
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            nextState = 196573321;
                        }
                        if (below != 0) {
                            state = -826922365;
                            continue;
                        }
                        // Once the next word would start at or past limit, the loop moves to the
                        // default nextState instead of repeating this case.
                        state = nextState;
                        continue;
                    }
                case -625567707:
                    // The only exit from the loop; every other case either continues or breaks to
                    // the state set after the switch.
                    return;
                case 172635213:
                    {
                        int length = target.length;
                        int negRemainder = 0 - remainder;
                        // (length ^ n) + 2*(length & n) is length - remainder, so this reads the
                        // key byte at the first trailing position; tail then takes remainder for
                        // the byte cases.
                        double keyValue = (byte) keyBytes[(length ^ negRemainder) + (length & negRemainder) * 2];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        tail = remainder;
                        continue;
                    }
                case 614184219:
                    {
                        int length = target.length;
                        int negTail = 0 - tail;
                        int folded = BitFolder.fold(negTail, -4, 1, length);
                        int sourceLength = target.length;
                        // Both indexes reduce to length - tail, so data and key are read at the
                        // same position, and (k + s) - 2*(k & s) is their XOR.
                        byte sourceByte = target[(sourceLength ^ negTail) + (sourceLength & negTail) * 2];
                        int indexLength = target.length;
                        int tailPos = 0 - negTail;
                        byte keyByte = keyBytes[(~tailPos & indexLength) * 2 - (indexLength ^ tailPos)];
                        target[BitBlender.blend(0, length & 2 | folded, negTail * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) sourceByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & sourceByte)));
                        // The two constants sum to -1, so remainder becomes tail - 1; a tail of 3
                        // gives 2.
                        remainder = (0xebda5001 | tail) + (0x1425affe | tail);
                        long position = tail;
                        long limit = 2;
                        // Breaks when tail is 0 or 1. A break reaches the assignment after the
                        // switch, which replaces the state set just above.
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
                        // (length ^ r) - 2*(~length & r) is length - length % 4. When that is 0 or
                        // less, as for a 3-byte array, there is no full word, and the default
                        // nextState is taken in place of the word case.
                        int length = data.length;
                        int rest = 0 - (0 - data.length % 4);
                        if ((length ^ rest) - (~length & rest) * 2 <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            nextState = 196573321;
                        }
                        if (flag != 0) {
                            state = -826922365;
                        } else {
                            state = nextState;
                        }
                        // target and keyBytes alias the caller's arrays, so every write lands
                        // directly in data and key.
                        keyBytes = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // With no trailing bytes, because length is a multiple of 4, the break
                        // sends the pass to the state set after the switch.
                        remainder = target.length % 4;
                        long position = remainder;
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
                    // Any label not listed sends the loop to a fixed state rather than failing.
                    state = 196573321;
                    continue;
            }
            // Reached only through a break inside a case, and it overrides whatever state that
            // case assigned.
            state = -518432968;
        }
    }

    public final void handleResult(CheckResult result) {
        sink.getCounts().getThreadCount();
        byte[] encoded = {};
        decode(encoded, new byte[]{});
        // Every result is recorded under a decoded label before the two conditional reports, so
        // the timed record happens even when neither flag is set.
        recordTimedResult(new String(encoded, StandardCharsets.UTF_8).intern(), result);
        if (result.hasIssue()) {
            byte[] encodedIssue = {};
            decode(encodedIssue, new byte[]{});
            // Reads the sink's thread count again at call time; the code report below reads it
            // separately.
            flushEvidence(new String(encodedIssue, StandardCharsets.UTF_8).intern(), sink.getCounts().getThreadCount());
        }
        if (result.isDetected()) {
            // This local shadows the field but refers to the same sink.
            ThreatSink sink = this.sink;
            Integer code = sink.getCounts().getThreadCount();
            byte[] encodedClean = {};
            decode(encodedClean, new byte[]{});
            sink.reportCode(code, new String(encodedClean, StandardCharsets.UTF_8).intern());
        }
    }

    /**
     * Empty nested class with only a constructor; the shared instance lives in the static
     * Companion field.
     */
    public static final class Companion {
        public Companion() {
        }
    }
}
