/*
 * Provides a base detector that hands a reporter to the superclass, keeps a ThreatSink in a field,
 * and reports itself as neither triggered nor blocking. Every string it uses (the static label,
 * the null-check parameter names and the result keys) is rebuilt at run time: a byte array and a
 * key array go through the private decode, and the result is read as UTF-8 and interned.
 * recordResult is the single entry point for a finished CheckResult. It records the result under a
 * decoded key, then, depending on the result's flags, passes the sink's time count to
 * flushEvidenceIfChanged and to sink.reportCode.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Subclasses inherit the two false overrides and the sink; the constructor rejects a null reporter
 * or sink before the field is set.
 */
public abstract class BaseSecurityDetector extends AbstractEventReporter {

    /**
     * Set once during class initialization from decoded bytes; interning makes equal decoded
     * labels share one String instance.
     */
    public static final String label;
    public static final Companion Companion;
    /**
     * Final and public, so subclasses and other callers read the same sink that recordResult
     * reports to.
     */
    public final ThreatSink sink;

    static {
        // decode works in place, so the array literal holds the decoded bytes only after the call
        // returns.
        byte[] labelBytes = {};
        decode(labelBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        label = new String(labelBytes, charset).intern();
        // Passing null selects the marker constructor, which does the same as the no-argument one.
        Companion = new Companion(null);
    }

    public BaseSecurityDetector(ThreatReporter reporter, ThreatSink sink) {
        super(reporter);
        byte[] firstBytes = {};
        decode(firstBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // checkNotNullParameter throws a NullPointerException naming the parameter when reporter
        // is null; super(reporter) has already run by then, so the superclass constructor receives
        // the value before it is checked.
        Intrinsics.checkNotNullParameter(reporter, new String(firstBytes, charset).intern());
        byte[] secondBytes = {};
        decode(secondBytes, new byte[]{});
        Intrinsics.checkNotNullParameter(sink, new String(secondBytes, charset).intern());
        // Assigned only after both checks pass, so a constructed detector never holds a null sink.
        this.sink = sink;
    }

    /**
     * Fixed answer; a subclass wanting another value has to override it again.
     */
    @Override
    public boolean isTriggered() {
        return false;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    // Decodes the data bytes in place with the given key bytes.
    private static void decode(byte[] data, byte[] key) {
        // Runs as a state machine: each pass folds state into a case value, and each case sets the
        // next state. Setup binds the buffers. Whole 4-byte words are then rewritten from offset 0
        // while offset is below the length rounded down to a multiple of 4, and the one to three
        // trailing bytes are handled one at a time. Both data and key are changed in place, so a
        // key array passed once no longer holds its original bytes.
        byte[] input = data;
        byte[] keyBuf = null;
        int tail = 0;
        int offset = 0;
        int tailIndex = 0;
        int state = -894652659;
        byte[] dataBuf = null;
        while (true) {
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int merged = stateShifted + stateHigh - (stateShifted & stateHigh);
            int selector = (merged ^ 0x56e7650f) + (merged & 0x56e7650f) * 2;
            int fallback = 145880015;
            // Default next state for every case that does not assign its own.
            state = 1298988808;
            int flag = 1;
            switch (selector - 1434379843 + (~selector & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        // Replaces a key byte with the sum of itself and another key byte, since 2
                        // * (a & ~b) - (a ^ b) equals a - b and b here is the negated key byte.
                        int length = dataBuf.length;
                        int negIndex = 0 - tail;
                        int inverted = ~negIndex;
                        int keyIndex = (length | negIndex) - (0x23ed3929 & inverted & length) + ((0x23ed3929 | negIndex) & length);
                        byte keyByte = keyBuf[keyIndex];
                        int size = dataBuf.length;
                        byte otherByte = keyBuf[(inverted ^ size) + (negIndex | size) * 2 + 1];
                        int negated = (byte) 0 - (byte) keyByte;
                        keyBuf[keyIndex] = (byte) ((byte) ((byte) 2 * (byte) (otherByte & ~negated)) - (byte) (otherByte ^ negated));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // For an offset that is a multiple of 4, index3, index2, index1 and offset
                        // address bytes offset+3, offset+2, offset+1 and offset; the word is built
                        // with offset as its lowest byte and written back in the same order.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBuf[index3];
                        int keyPart3 = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBuf[index2] & 0xff;
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyHigh = ~((keyPart3 | (~keyPart2 | 0x45bca602)) - (0x45bca602 & keyPart2 | keyPart3));
                        int index1 = IncrementMix.compute(0x29123d34 & offset, offset, 1, 0x29123d35 & offset);
                        int keyByte1 = keyBuf[index1] & 0xff;
                        int keyUpper = (~keyHigh & keyByte1 * (~keyByte1 & 0x100)) + keyHigh;
                        int keyWord = keyUpper - 1 - (~(keyBuf[offset] & 0xff) | keyUpper);
                        byte dataByte3 = (byte) dataBuf[index3];
                        int dataPart3 = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = dataBuf[index2] & 0xff;
                        int dataPart2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataHigh = ~((dataPart3 | (~dataPart2 | 0xe56f6087)) - (0xe56f6087 & dataPart2 | dataPart3));
                        int dataByte1 = dataBuf[index1] & 0xff;
                        int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = dataBuf[offset] & 0xff;
                        int dataWord = (dataPart1 + dataHigh - (dataPart1 & dataHigh) & ~dataByte0) + dataByte0;
                        double keyValue = keyWord;
                        // Both comparisons with NaN are false, so the expression yields 1, 1 >>>
                        // 31 is 0, and keyWord is used unshifted.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2 * (a & b) equals a ^ b, so mixed is the key word XOR the data
                        // word.
                        int mixed = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        int word = 659933421 - (mixed & 2 | -1983400303 - mixed);
                        dataBuf[offset] = (byte) word;
                        dataBuf[index1] = (byte) (word >>> 8);
                        dataBuf[index2] = (byte) (word >>> 16);
                        dataBuf[index3] = (byte) (word >>> 24);
                        // (a ^ 4) + (a & 4) * 2 equals a + 4, moving to the next word.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = dataBuf.length;
                        int negRemainder = 0 - dataBuf.length % 4;
                        long position = offset;
                        // Evaluates to length plus negRemainder, the last whole-word boundary; for
                        // a 10-byte array the remainder is 2, limit is 8, and words start at 0 and
                        // 4.
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        int less = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (less != 0) {
                            fallback = 196573321;
                        }
                        if (less != 0) {
                            state = -826922365;
                            continue;
                        }
                        state = fallback;
                        continue;
                    }
                case -625567707:
                    return;
                case 172635213:
                    {
                        int length = dataBuf.length;
                        int negIndex = 0 - tailIndex;
                        double value = (byte) keyBuf[(length ^ negIndex) + (length & negIndex) * 2];
                        // The NaN comparison yields 1, which is not at most -1, so flag stays set.
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        tail = tailIndex;
                        continue;
                    }
                case 614184219:
                    {
                        int length = dataBuf.length;
                        int negIndex = 0 - tail;
                        int offsetTerm = OffsetMix.compute(negIndex, -4, 1, length);
                        int size = dataBuf.length;
                        // size + negIndex is length minus tail, so with 3 trailing bytes the first
                        // pass reads the byte three from the end, and later passes move toward the
                        // last byte.
                        byte dataByte = dataBuf[(size ^ negIndex) + (size & negIndex) * 2];
                        int total = dataBuf.length;
                        int index = 0 - negIndex;
                        byte keyByte = keyBuf[(~index & total) * 2 - (total ^ index)];
                        // k + d - 2 * (k & d) equals k ^ d, so the stored byte is the data byte
                        // XOR the key byte at the same distance from the end.
                        dataBuf[IndexMix.compute(0, length & 2 | offsetTerm, negIndex * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // The two constants are bitwise complements, which makes this sum tail -
                        // 1; for tail 3 it gives 2.
                        tailIndex = (0xebda5001 | tail) + (0x1425affe | tail);
                        long current = tail;
                        long bound = 2;
                        // Once tail is below 2 the last trailing byte has been handled and the
                        // switch is left.
                        int less = (current < bound ? -1 : current == bound ? 0 : 1) >>> 31 & 1;
                        if (less != 0) {
                            state = 196573321;
                        }
                        if (less != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        // length minus length % 4 is the part covered by whole words; for 3 bytes
                        // that is 0 and the word loop is skipped, for 7 it is 4 and one word is
                        // processed.
                        int length = data.length;
                        int tailLength = 0 - (0 - data.length % 4);
                        if ((length ^ tailLength) - (~length & tailLength) * 2 <= 0) {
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
                        keyBuf = key;
                        dataBuf = input;
                        offset = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // A remainder of 0 means there are no trailing bytes, and the switch is
                        // left.
                        tailIndex = dataBuf.length % 4;
                        long current = tailIndex;
                        long bound = 1;
                        int less = (current < bound ? -1 : current == bound ? 0 : 1) >>> 31 & 1;
                        if (less != 0) {
                            state = 196573321;
                        }
                        if (less != 0) {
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

    /**
     * The parameter is checked before anything else, so a null result throws without touching the
     * sink.
     */
    public final void recordResult(CheckResult checkResult) {
        byte[] paramBytes = {};
        decode(paramBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullParameter(checkResult, new String(paramBytes, charset).intern());
        // The returned count is discarded here; the later branches fetch it again where they use
        // it.
        this.sink.getCounts().getTimeCount();
        byte[] resultBytes = {};
        decode(resultBytes, new byte[]{});
        // Runs for every result, before either flag is inspected, so the timed record is made even
        // when no issue or detection follows.
        recordTimedResult(new String(resultBytes, charset).intern(), checkResult);
        if (checkResult.hasIssue()) {
            byte[] issueBytes = {};
            decode(issueBytes, new byte[]{});
            // hasIssue and isDetected are tested independently, so a result with both flags set
            // triggers the flush and then the sink report.
            flushEvidenceIfChanged(new String(issueBytes, charset).intern(), this.sink.getCounts().getTimeCount());
        }
        if (checkResult.isDetected()) {
            ThreatSink sink = this.sink;
            Integer value = sink.getCounts().getTimeCount();
            byte[] cleanBytes = {};
            decode(cleanBytes, new byte[]{});
            // Sends the time count of the same sink it reports to, read after any flush above.
            sink.reportCode(value, new String(cleanBytes, charset).intern());
        }
    }

    /**
     * Holds no members; it exists so the static Companion field has an instance.
     */
    public static final class Companion {
        public Companion() {}

        public Companion(DefaultConstructorMarker marker) {}
    }
}
