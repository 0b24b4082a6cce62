/*
 * Base for a debugger check that records each CheckResult. report sets the SECURITY_CHECK bit in
 * the shared BitField from hasIssue and passes the result to helpers inherited from
 * AbstractEventReporter. On a detection it also sends the ThreatSink's debug count to reportCode
 * with a label. isTriggered always answers true and isBlocking always answers false. The labels
 * and null-check messages are built by the private decodeBytes, which changes both arrays it is
 * given in place.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class DebuggerCheckBase extends AbstractEventReporter {
    public static final int level = 2;
    public static final String tag;
    /**
     * Single instance made at class load through the marker constructor, which does nothing.
     */
    public static final Placeholder placeholder;
    /**
     * Supplied by the caller and shared with it; report writes the SECURITY_CHECK bit here.
     */
    public final BitField flags;
    /**
     * Source of the debug count read by isBlocking and report, and the receiver of reportCode
     * calls.
     */
    public final ThreatSink sink;

    static {
        // tag is computed once at class load by decodeBytes and interned.
        byte[] encoded = {};
        decodeBytes(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        tag = new String(encoded, charset).intern();
        placeholder = new Placeholder(null);
    }

    public DebuggerCheckBase(ThreatReporter reporter, BitField flags, ThreatSink sink) {
        // Java requires the super call first, so the superclass receives reporter before the null
        // check. Intrinsics.checkNotNull then throws NullPointerException with the given message
        // for any null argument.
        super(reporter);
        byte[] encoded = {};
        decodeBytes(encoded, new byte[]{});
        Intrinsics.checkNotNull(reporter, new String(encoded, StandardCharsets.UTF_8).intern());
        byte[] encoded1 = {};
        decodeBytes(encoded1, new byte[]{});
        Intrinsics.checkNotNull(flags, new String(encoded1, StandardCharsets.UTF_8).intern());
        byte[] encoded2 = {};
        decodeBytes(encoded2, new byte[]{});
        Intrinsics.checkNotNull(sink, new String(encoded2, StandardCharsets.UTF_8).intern());
        this.flags = flags;
        this.sink = sink;
    }

    @Override
    public boolean isTriggered() {
        // Unconditional: every call reports the check as triggered.
        return true;
    }

    @Override
    public boolean isBlocking() {
        // The count is fetched and dropped; the result is false whatever the count is.
        sink.getCounts().getDebugCount();
        return false;
    }

    // Decodes data in place with the given key; the key array is modified as well.
    private static void decodeBytes(byte[] data, byte[] key) {
        // Same state loop as in CertificateJson, with its own constants and no early return for an
        // empty key. It runs setup, then a pass over whole 4-byte words, then the 0 to 3 leftover
        // bytes, each XORed with the key byte at the same index.
        byte[] input = data;
        byte[] keyBytes = null;
        int position = 0;
        int wordIndex = 0;
        int nextPosition = 0;
        int state = -894652659;
        byte[] output = null;
        while (true) {
            int highBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shiftedState = state >>> 8;
            // x + y - (x & y) equals x | y.
            int merged = shiftedState + highBit - (shiftedState & highBit);
            // (x ^ k) + 2 * (x & k) equals x + k.
            int mixed = (merged ^ 0x56e7650f) + (merged & 0x56e7650f) * 2;
            // Default next state, used by branches that assign state = nextState.
            int nextState = 145880015;
            state = 1298988808;
            int flag = 1;
            switch (mixed - 1434379843 + (~mixed & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        // Both key indexes reduce to length - position, through (L | n) + (L & n)
                        // = L + n and 2 * (n | L) - (n ^ L) = n + L. Since 2 * (p & ~m) - (p ^ m)
                        // equals p - m with m = -current, that key byte is doubled, wrapping at 8
                        // bits: 0x41 becomes 0x82 and 0x90 becomes 0x20.
                        int length = output.length;
                        int negated = 0 - position;
                        int inverted = ~negated;
                        int index = (length | negated) - (0x23ed3929 & inverted & length) + ((0x23ed3929 | negated) & length);
                        byte current = keyBytes[index];
                        int otherLength = output.length;
                        byte previous = keyBytes[(inverted ^ otherLength) + (negated | otherLength) * 2 + 1];
                        int negatedCurrent = (byte) 0 - (byte) current;
                        keyBytes[index] = (byte) ((byte) ((byte) 2 * (byte) (previous & ~negatedCurrent)) - (byte) (previous ^ negatedCurrent));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // Word step: for an aligned wordIndex, top, second and third are wordIndex
                        // + 3, + 2 and + 1 (8 gives 11, 10, 9). Key and data bytes are packed from
                        // high to low, XORed, transformed by constants, and written back.
                        int top = wordIndex - 1 - (wordIndex | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[top];
                        int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int second = wordIndex + 3 + (-1 - wordIndex | 0xfffffffd);
                        int keySecond = keyBytes[second] & 0xff;
                        int keySecondShifted = keySecond * (~keySecond & 0x10000);
                        int keyUpper = ~((keyHigh | (~keySecondShifted | 0x45bca602)) - (0x45bca602 & keySecondShifted | keyHigh));
                        int third = BitMath.combine(0x29123d34 & wordIndex, wordIndex, 1, 0x29123d35 & wordIndex);
                        int keyThird = keyBytes[third] & 0xff;
                        int keyPartial = (~keyUpper & keyThird * (~keyThird & 0x100)) + keyUpper;
                        int keyWord = keyPartial - 1 - (~(keyBytes[wordIndex] & 0xff) | keyPartial);
                        byte dataTop = (byte) output[top];
                        int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                        int dataSecond = output[second] & 0xff;
                        int dataSecondShifted = dataSecond * (~dataSecond & 0x10000);
                        int dataUpper = ~((dataHigh | (~dataSecondShifted | 0xe56f6087)) - (0xe56f6087 & dataSecondShifted | dataHigh));
                        int dataThird = output[third] & 0xff;
                        int dataThirdShifted = dataThird * (~dataThird & 0x100);
                        int dataLow = output[wordIndex] & 0xff;
                        int dataWord = (dataThirdShifted + dataUpper - (dataThirdShifted & dataUpper) & ~dataLow) + dataLow;
                        double keyAsDouble = keyWord;
                        // Comparisons with NaN are false, so the shift amount is 1 >>> 31, which
                        // is 0.
                        int shiftedKey = keyWord << ((keyAsDouble < Double.NaN ? -1 : keyAsDouble == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2 * (a & b) equals a ^ b.
                        int combinedWord = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        int word = 659933421 - (combinedWord & 2 | -1983400303 - combinedWord);
                        output[wordIndex] = (byte) word;
                        output[third] = (byte) (word >>> 8);
                        output[second] = (byte) (word >>> 16);
                        output[top] = (byte) (word >>> 24);
                        // (w ^ 4) + 2 * (w & 4) equals w + 4.
                        wordIndex = (wordIndex ^ 4) + (wordIndex & 4) * 2;
                        int length = output.length;
                        int negatedTail = 0 - output.length % 4;
                        long left = wordIndex;
                        // The bound is length + (-(length % 4)), the aligned prefix: with length
                        // 10, words start at 0 and 4, and the loop stops at 8.
                        long right = (length ^ negatedTail) + (length & negatedTail) * 2;
                        int more = (left < right ? -1 : left == right ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            nextState = 196573321;
                        }
                        if (more != 0) {
                            state = -826922365;
                            continue;
                        }
                        state = nextState;
                        continue;
                    }
                case -625567707:
                    return;
                case 172635213:
                    {
                        // The key byte at length - nextPosition is only read; the NaN comparison
                        // yields 1, so flag stays 1 and state -34715366 is chosen.
                        int length = output.length;
                        int negated = 0 - nextPosition;
                        double keyValue = (byte) keyBytes[(length ^ negated) + (length & negated) * 2];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        position = nextPosition;
                        continue;
                    }
                case 614184219:
                    {
                        // current and keyByte both come from index length - position, and k + c -
                        // 2 * (k & c) equals k ^ c; the write index comes from OffsetMath and
                        // LengthMath.
                        int length = output.length;
                        int negated = 0 - position;
                        int offset = LengthMath.combine(negated, -4, 1, length);
                        int otherLength = output.length;
                        byte current = output[(otherLength ^ negated) + (otherLength & negated) * 2];
                        int keyLength = output.length;
                        int restored = 0 - negated;
                        byte keyByte = keyBytes[(~restored & keyLength) * 2 - (keyLength ^ restored)];
                        output[OffsetMath.combine(0, length & 2 | offset, negated * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) current)
                                - (byte) ((byte) 2 * (byte) (keyByte & current)));
                        // The two constants are bitwise complements, and (x | p) + (~x | p) = p -
                        // 1, so position steps down by one.
                        nextPosition = (0xebda5001 | position) + (0x1425affe | position);
                        long left = position;
                        long right = 2;
                        int more = (left < right ? -1 : left == right ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = 196573321;
                        }
                        if (more != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        // (a ^ b) - 2 * (~a & b) equals a - b, so the test is length - length % 4
                        // <= 0, true for length 3 and false for 4. output aliases data, so results
                        // land in the caller's array.
                        int length = data.length;
                        int tail = 0 - (0 - data.length % 4);
                        if ((length ^ tail) - (~length & tail) * 2 <= 0) {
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
                        keyBytes = key;
                        output = input;
                        wordIndex = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // Leftover count, e.g. 2 for length 10; (cmp >>> 31) & 1 is 1 only when
                        // left < right, here when there is no leftover byte.
                        nextPosition = output.length % 4;
                        long left = nextPosition;
                        long right = 1;
                        int more = (left < right ? -1 : left == right ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = 196573321;
                        }
                        if (more != 0) {
                            break;
                        }
                        continue;
                    }
                default:
                    // A case number with no matching case moves straight to state 196573321.
                    state = 196573321;
                    continue;
            }
            // Reached only after a case breaks out of the switch.
            state = -518432968;
        }
    }

    /**
     * hasIssue drives the flag bit and the flush call, while isDetected alone decides whether
     * reportCode runs, so a result can trigger one without the other.
     */
    public final void report(CheckResult result) {
        byte[] encoded = {};
        decodeBytes(encoded, new byte[]{});
        Intrinsics.checkNotNull(result, new String(encoded, StandardCharsets.UTF_8).intern());
        // The count is fetched here and dropped; each later use fetches it again.
        this.sink.getCounts().getDebugCount();
        this.flags.updateFlag(FlagTable.BitPosition.SECURITY_CHECK, result.hasIssue());

        byte[] encoded2 = {};
        decodeBytes(encoded2, new byte[]{});
        recordTimedResult(new String(encoded2, StandardCharsets.UTF_8).intern(), result);
        if (result.hasIssue()) {
            byte[] encoded3 = {};
            decodeBytes(encoded3, new byte[]{});
            flushEvidenceIfChanged(new String(encoded3, StandardCharsets.UTF_8).intern(), this.sink.getCounts().getDebugCount(), false);
        }
        if (result.isDetected()) {
            ThreatSink sink = this.sink;
            // The count is boxed to Integer for reportCode.
            Integer code = sink.getCounts().getDebugCount();
            byte[] encoded4 = {};
            decodeBytes(encoded4, new byte[]{});
            sink.reportCode(code, new String(encoded4, StandardCharsets.UTF_8).intern());
        }
    }

    /**
     * Holds no state. The DefaultConstructorMarker constructor ignores its argument, and the
     * static instance passes it null.
     */
    public static final class Placeholder {
        public Placeholder() {}

        public Placeholder(DefaultConstructorMarker marker) {}
    }
}
