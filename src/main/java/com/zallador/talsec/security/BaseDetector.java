/*
 * Base for detectors that keep a shared BitField flag and a ThreatSink, and turn each CheckResult
 * into flag updates, timed-result records, evidence flushes and code reports. applyUpdate is the
 * main path: it writes the FLAG bit from the result, passes the result to recordTimedResult, and,
 * depending on hasIssue and isDetected, passes the sink's code tamper count to
 * flushEvidenceIfChanged and reportCode. Every label string here, LOG_TAG included, is made by
 * running a byte array through transformBytes, decoding it as UTF-8 and interning it. isBlocking
 * and isTriggered return false unless a subclass overrides them.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class BaseDetector extends AbstractEventReporter {
    public static final int BLOCK_SIZE = 8;
    /**
     * Assigned once in the static initializer below, so it is set before any instance exists.
     */
    public static final String LOG_TAG;
    /**
     * Shared bit set: setEnabled and applyUpdate both write its FLAG position, so whichever runs
     * last decides the bit.
     */
    public final BitField flags;
    public final ThreatSink sink;

    static {
        // The tag bytes are transformed before decoding, and intern() makes equal tags share one
        // String instance.
        byte[] tag = {};
        transformBytes(tag, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        LOG_TAG = new String(tag, charset).intern();
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public boolean isTriggered() {
        return false;
    }

    /**
     * Both flags and sink must be non-null before setEnabled or applyUpdate runs, since those
     * methods dereference them directly.
     */
    public BaseDetector(ThreatReporter reporter, BitField flags, ThreatSink sink) {
        super(reporter);
        this.flags = flags;
        this.sink = sink;
    }

    /**
     * Writes the same FLAG bit that applyUpdate later overwrites with each result's isDetected
     * value.
     */
    public final void setEnabled(boolean enable) {
        this.flags.updateFlag(FlagTable.BitPosition.FLAG, enable);
    }

    /**
     * The flag is written first, so it already holds the new value when the reporting calls below
     * run.
     */
    public void applyUpdate(CheckResult checkResult) {
        this.sink.getCounts().getCodeTamperCount();
        boolean detected = checkResult.isDetected();
        // A result that is not detected clears the bit, so an earlier detection does not stay set.
        this.flags.updateFlag(FlagTable.BitPosition.FLAG, detected);
        byte[] resultLabel = {};
        transformBytes(resultLabel, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        recordTimedResult(new String(resultLabel, charset).intern(), checkResult);
        // hasIssue and isDetected are checked separately, so one result can cause the flush, the
        // code report, both or neither.
        if (checkResult.hasIssue()) {
            byte[] issueLabel = {};
            transformBytes(issueLabel, new byte[]{});
            flushEvidenceIfChanged(new String(issueLabel, charset).intern(), this.sink.getCounts().getCodeTamperCount(), false);
        }
        if (checkResult.isDetected()) {
            ThreatSink sink = this.sink;
            // The sink's count is read again here and boxed to Integer as the level passed to
            // reportCode.
            Integer level = sink.getCounts().getCodeTamperCount();
            byte[] codeLabel = {};
            transformBytes(codeLabel, new byte[]{});
            sink.reportCode(level, new String(codeLabel, charset).intern());
        }
    }

    // Transforms the data bytes in place using the key bytes, driven by a state machine.
    private static void transformBytes(byte[] data, byte[] key) {
        // After setup, output aliases data and keyBytes aliases key, so both caller arrays are
        // changed in place.
        byte[] input = data;
        byte[] output = null;
        int state = -585497720;
        int tailCursor = 0;
        int offset = 0;
        int tail = 0;
        byte[] keyBytes = null;
        while (true) {
            // highBits equals state shifted left 24 and lowBits is state shifted right 8 unsigned,
            // so the two mix a byte rotation of state before the constant folding picks a case.
            int highBits = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int lowBits = state >>> 8;
            int folded = ~((~lowBits | 0xf1cb17fb | highBits) - (lowBits & 0xf1cb17fb | highBits));
            int adjusted = -1081514022 - (folded & 2 | -10362931 - folded);
            int selector = OpaqueSelector.select(adjusted | 0xe67a7917, 2, adjusted, -428181225);
            // state is reset before the switch: cases that continue keep the value they set, while
            // cases that break reach the assignment after the switch.
            state = 2100390411;
            int flag = 1;
            switch (selector) {
                // Tail step with cursor c: both index expressions reduce to length - c, and
                // 2*(k|d) - k - d equals k ^ d, so that byte becomes data XOR key. Example with
                // length 7: cursors 3, 2, 1 touch indexes 4, 5, 6.
                case -1819084085:
                    {
                        int length = output.length;
                        int negCursor = 0 - tailCursor;
                        int dataLength = output.length;
                        int cursor = 0 - negCursor;
                        byte dataByte = output[(dataLength & ~cursor) - (~dataLength & cursor)];
                        int bufferLength = output.length;
                        byte keyByte = keyBytes[(bufferLength | negCursor) - (~negCursor & 0x9bfb9859 & bufferLength) + ((0x9bfb9859 | negCursor) & bufferLength)];
                        output[(length | negCursor) * 2 - (length ^ negCursor)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (keyByte | dataByte))
                                - (byte) keyByte) - (byte) dataByte);
                        // tail steps down by one (3 gives 2, 2 gives 1); done is 1 when the cursor
                        // just used was below 2, that is, the last leftover byte.
                        tail = 4 - (5 - tailCursor | tailCursor & 2);
                        long cursorLong = tailCursor;
                        long two = 2;
                        int done = (cursorLong < two ? -1 : cursorLong == two ? 0 : 1) >>> 31 & 1;
                        if (done != 0) {
                            state = 2100390411;
                        } else {
                            state = -897645243;
                        }
                        if (done != 0) {
                            continue;
                        }
                        break;
                    }
                // Setup: the test reduces to length - length % 4, the bytes covered by whole
                // 4-byte words; flag drops to 0 when that is zero or less, as for a 3-byte array.
                // It also binds output and keyBytes and starts offset at 0.
                case -1350640889:
                    {
                        int length = data.length;
                        int negTail = 0 - data.length % 4;
                        if ((length | negTail) - (~negTail & 0x3831aa16 & length) + ((0x3831aa16 | negTail) & length) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -897645243 : 1251644638;
                        if (flag != 0) {
                            state = -1469476344;
                        }
                        keyBytes = key;
                        output = input;
                        offset = 0;
                        continue;
                    }
                // Both index expressions reduce to length - tailCursor, so one key byte is
                // rewritten from its own value, changing the caller's key array.
                case -477594107:
                    {
                        int length = output.length;
                        int negCursor = 0 - tailCursor;
                        int targetIndex = (length | negCursor) - (~negCursor & 0xe14783f0 & length) + ((0xe14783f0 | negCursor) & length);
                        byte target = keyBytes[targetIndex];
                        int dataLength = output.length;
                        byte source = keyBytes[(negCursor | dataLength) * 2 - (dataLength ^ negCursor)];
                        int negated = (byte) 0 - (byte) target;
                        int combined = negated | source;
                        keyBytes[targetIndex] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negated))
                                + (byte) (source ^ negated ^ combined));
                        state = -1057239115;
                        continue;
                    }
                // The only return in this method, ending the loop.
                case 769572960:
                    return;
                // Word step: with offset a multiple of 4, index1, index2 and index3 are offset+1,
                // +2, +3; the four key bytes and four data bytes are each packed into an int with
                // offset as the lowest byte (keyHigh equals keyTop shifted left 24) and the result
                // is written back low byte first.
                case 783648904:
                    {
                        int index3 = offset + 4 + (-1 - offset | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[index3];
                        int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int offsetBit = offset & 2;
                        int index2 = offset + 2 - offsetBit;
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((keyHigh | (~keyMid | 0x1bdaa809)) - (keyMid & 0x1bdaa809 | keyHigh));
                        int index1 = offset + 1 - (offset & 1);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyLow = keyByte1 * (~keyByte1 & 0x100);
                        int keyPartial = ~((keyUpper | (~keyLow | 0x4f34c9ef)) - (keyLow & 0x4f34c9ef | keyUpper));
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = OpaqueSum.sum(keyPartial, keyByte0, 1, -1 - keyPartial | -1 - keyByte0);
                        byte dataTop = (byte) output[index3];
                        int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                        int dataByte2 = output[index2] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = OpaqueDifference.difference(~dataHigh & 0x622bed86 & dataMid, dataMid, dataHigh, (0x622bed86 | dataHigh) & dataMid);
                        int dataByte1 = output[index1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataPartial = ~((dataUpper | (~dataLow | 0x853f6546)) - (0x853f6546 & dataLow | dataUpper));
                        int dataByte0 = output[offset] & 0xff;
                        int dataWord = OpaqueSum.sum(dataPartial, dataByte0, 1, -1 - dataPartial | -1 - dataByte0);
                        double keyValue = keyWord;
                        // Any comparison with NaN is false, so the ternary yields 1, 1 >>> 31 is
                        // 0, and the key word is shifted by zero.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2*(a & b) equals a ^ b, so the data word is XORed with the key
                        // word.
                        int mixedWord = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        output[offset] = (byte) mixedWord;
                        output[index1] = (byte) (mixedWord >>> 8);
                        output[index2] = (byte) (mixedWord >>> 16);
                        output[index3] = (byte) (mixedWord >>> 24);
                        // With offsetBit 0 this is offset + 4, and limit reduces to length minus
                        // the OpaqueRemainder result; words repeat while offset stays below it.
                        offset = -11 - (-15 - offset | offsetBit);
                        int length = output.length;
                        int remainder = OpaqueRemainder.remainder(output.length, 4, 0, 0);
                        long position = offset;
                        long limit = (length & ~remainder) * 2 - (length ^ remainder);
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
                // Reads the key byte at length - tail; its NaN comparison yields 1, never <= -1,
                // so flag stays 1. tailCursor then takes the leftover byte count.
                case 1758587480:
                    {
                        int length = output.length;
                        int negTail = 0 - tail;
                        double keyByte = (byte) keyBytes[(length | negTail) - (0x310b7971 & ~negTail & length)
                                + ((negTail | 0x310b7971) & length)];
                        if ((keyByte < Double.NaN ? -1 : keyByte == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1057239115;
                        } else {
                            state = -897645243;
                        }
                        tailCursor = tail;
                        continue;
                    }
                case 2013813686:
                    {
                        // Leftover bytes after whole words, 0 to 3; noTail is 1 only when that is
                        // 0, e.g. 8 bytes give 0 and 7 give 3.
                        tail = output.length % 4;
                        long tailLong = tail;
                        long one = 1;
                        int noTail = (tailLong < one ? -1 : tailLong == one ? 0 : 1) >>> 31 & 1;
                        if (noTail == 0) {
                            state = -897645243;
                        }
                        if (noTail != 0) {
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
