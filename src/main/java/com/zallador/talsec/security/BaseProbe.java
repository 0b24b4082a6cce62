/*
 * Base class for threat probes built on AbstractEventReporter, holding the ThreatSink that
 * outcomes go to. A subclass produces a CheckResult and passes it to report, which records it with
 * timing under a label, flushes evidence when the result has an issue, and sends a code to the
 * sink when it is detected. Each of those strings is rebuilt at run time by decodeBytes and
 * interned. By default isTriggered and isBlocking both answer false, so a subclass must override
 * them to change that.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class BaseProbe extends AbstractEventReporter {

    /**
     * Shared instance built once in the static initializer; Placeholder has no state and an empty
     * init method.
     */
    public static final BaseProbe.Placeholder DEFAULT_INSTANCE;
    public static final int MAX_LENGTH = 128;
    /**
     * Destination for hook counts and reported codes; report and subclasses read its counts
     * through getCounts().
     */
    public final ThreatSink sink;

    /**
     * Set once in the static initializer from the transformed bytes, read as UTF-8 and interned.
     */
    public static final String DECODED_NAME;

    static {
        // decodeBytes rewrites the array in place, so the String built below comes from the bytes
        // after the transformation.
        byte[] bytes = {};
        decodeBytes(bytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        DECODED_NAME = new String(bytes, charset).intern();
        DEFAULT_INSTANCE = new BaseProbe.Placeholder();
    }

    public BaseProbe(ThreatReporter reporter, ThreatSink sink) {
        super(reporter);
        this.sink = sink;
    }

    public static final class Placeholder {
        public Placeholder() {
        }

        public static void init() {
        }
    }

    /**
     * Default answer; a probe that does not override this never reports itself as triggered.
     */
    @Override
    public boolean isTriggered() {
        return false;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    // Decodes data in place using key.
    private static void decodeBytes(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBytes = null;
        int position = 0;
        int offset = 0;
        int remainder = 0;
        // Starting state; the switch does not test state directly but a selector folded from it at
        // the top of every pass.
        int state = -894652659;
        byte[] target = null;
        // The phases are setup (case 835516413), whole four-byte words (case -1882653318), and the
        // one to three trailing bytes (cases 1888416065, 172635213, 614184219 and -1970406716);
        // the only return is in case -625567707.
        while (true) {
            // These lines turn state into the switch selector, so changing any constant here or
            // any state value set in a case changes which case runs next.
            int highBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int merged = shifted + highBit - (shifted & highBit);
            int mixed = (merged ^ 0x56e7650f) + (merged & 0x56e7650f) * 2;
            int fallbackState = 145880015;
            state = 1298988808;
            int flag = 1;
            switch (mixed - 1434379843 + (~mixed & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        // Writes into keyBytes, which is the caller's key array, so the key passed
                        // in is modified by the tail step.
                        int length = target.length;
                        int negPosition = 0 - position;
                        int inverted = ~negPosition;
                        int at = (length | negPosition) - (0x23ed3929 & inverted & length) + ((0x23ed3929 | negPosition) & length);
                        byte first = keyBytes[at];
                        int targetLength = target.length;
                        byte second = keyBytes[(inverted ^ targetLength) + (negPosition | targetLength) * 2 + 1];
                        int negFirst = (byte) 0 - (byte) first;
                        keyBytes[at] = (byte) ((byte) ((byte) 2 * (byte) (second & ~negFirst)) - (byte) (second ^ negFirst));
                        state = -34715366;
                        continue;
                    }
                // Handles one whole word at offset; for offsets that are multiples of 4, index3 is
                // offset + 3 and index2 is offset + 2. Key and data words are each packed with the
                // byte at offset as the low byte, and the result is written back in the same
                // order, so the key must be at least as long as the whole-word part of data or
                // indexing throws.
                case -1882653318:
                    {
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[index3];
                        int key3Word = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int key2 = keyBytes[index2] & 0xff;
                        int key2Word = key2 * (~key2 & 0x10000);
                        int keyHigh = ~((key3Word | (~key2Word | 0x45bca602)) - (0x45bca602 & key2Word | key3Word));
                        int index1 = IndexMath.index(0x29123d34 & offset, offset, 1, 0x29123d35 & offset);
                        int key1 = keyBytes[index1] & 0xff;
                        int keyMid = (~keyHigh & key1 * (~key1 & 0x100)) + keyHigh;
                        int keyWord = keyMid - 1 - (~(keyBytes[offset] & 0xff) | keyMid);
                        byte dataByte3 = (byte) target[index3];
                        int data3Word = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int data2 = target[index2] & 0xff;
                        int data2Word = data2 * (~data2 & 0x10000);
                        int dataHigh = ~((data3Word | (~data2Word | 0xe56f6087)) - (0xe56f6087 & data2Word | data3Word));
                        int data1 = target[index1] & 0xff;
                        int data1Word = data1 * (~data1 & 0x100);
                        int data0 = target[offset] & 0xff;
                        int dataWord = (data1Word + dataHigh - (data1Word & dataHigh) & ~data0) + data0;
                        double keyAsDouble = keyWord;
                        // Every comparison with Double.NaN is false, so the ternary yields 1 and 1
                        // >>> 31 is 0; the key word is shifted by zero.
                        int shiftedKey = keyWord << ((keyAsDouble < Double.NaN ? -1 : keyAsDouble == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2(a & b) equals a ^ b, so xored is the key word XORed with the
                        // data word.
                        int xored = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        int result = 659933421 - (xored & 2 | -1983400303 - xored);
                        target[offset] = (byte) result;
                        target[index1] = (byte) (result >>> 8);
                        target[index2] = (byte) (result >>> 16);
                        target[index3] = (byte) (result >>> 24);
                        // (offset ^ 4) + (offset & 4) * 2 equals offset + 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int negRemainder = 0 - target.length % 4;
                        long value = offset;
                        // bound is length minus length % 4; for a length of 10 the words start at
                        // offsets 0 and 4, and the word loop ends when offset reaches 8.
                        long bound = (length ^ negRemainder) + (length & negRemainder) * 2;
                        int below = (value < bound ? -1 : value == bound ? 0 : 1) >>> 31 & 1;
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
                // The only return.
                case -625567707:
                    return;
                case 172635213:
                    {
                        // The key index reduces to target.length - remainder; the NaN test is
                        // always false, so flag stays 1, state always becomes -34715366, and
                        // position takes the tail count.
                        int length = target.length;
                        int negRemainder = 0 - remainder;
                        double value = (byte) keyBytes[(length ^ negRemainder) + (length & negRemainder) * 2];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        position = remainder;
                        continue;
                    }
                case 614184219:
                    {
                        // Both array indices reduce to length - position, and the byte written is
                        // second XOR first. remainder becomes position - 1, since the two
                        // constants are bitwise complements and (A | p) + (B | p) equals p - 1;
                        // the tail stops once position is below 2.
                        int length = target.length;
                        int negPosition = 0 - position;
                        int adjusted = OffsetMath.offset(negPosition, -4, 1, length);
                        int targetLength = target.length;
                        byte first = target[(targetLength ^ negPosition) + (targetLength & negPosition) * 2];
                        int keyLength = target.length;
                        int restored = 0 - negPosition;
                        byte second = keyBytes[(~restored & keyLength) * 2 - (keyLength ^ restored)];
                        target[PositionMath.position(0, length & 2 | adjusted, negPosition * 3, 1)] = (byte) ((byte) ((byte) second + (byte) first)
                                - (byte) ((byte) 2 * (byte) (second & first)));
                        remainder = (0xebda5001 | position) + (0x1425affe | position);
                        long value = position;
                        long bound = 2;
                        int below = (value < bound ? -1 : value == bound ? 0 : 1) >>> 31 & 1;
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
                        // Binds keyBytes and target to the caller's arrays, so every write lands
                        // in data itself. The test is length minus length % 4: a length of 3 gives
                        // 0, flag clears, and the word phase is skipped through fallbackState.
                        int length = data.length;
                        int dataRemainder = 0 - (0 - data.length % 4);
                        if ((length ^ dataRemainder) - (~length & dataRemainder) * 2 <= 0) {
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
                        offset = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // remainder is the number of trailing bytes, 0 to 3; with none, the loop
                        // breaks and carries on from state -518432968.
                        remainder = target.length % 4;
                        long value = remainder;
                        long bound = 1;
                        int below = (value < bound ? -1 : value == bound ? 0 : 1) >>> 31 & 1;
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
            // Reached only through a break in the tail cases, which overrides the state they set.
            state = -518432968;
        }
    }

    /**
     * The timed record is written for every result, evidence only when hasIssue is true, and a
     * code only when isDetected is true; the last two each read the current hook count from the
     * sink, while the first getHookCount call discards its value.
     */
    public void report(CheckResult result) {
        this.sink.getCounts().getHookCount();
        byte[] bytes = {};
        decodeBytes(bytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        recordTimedResult(new String(bytes, charset).intern(), result);
        if (result.hasIssue()) {
            byte[] bytes2 = {};
            decodeBytes(bytes2, new byte[]{});
            flushEvidence(new String(bytes2, charset).intern(), this.sink.getCounts().getHookCount());
        }
        if (result.isDetected()) {
            ThreatSink sink = this.sink;
            Integer num = sink.getCounts().getHookCount();
            byte[] bytes3 = {};
            decodeBytes(bytes3, new byte[]{});
            sink.reportCode(num, new String(bytes3, charset).intern());
        }
    }
}
