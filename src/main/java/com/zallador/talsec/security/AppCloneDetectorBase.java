/*
 * Defines the shared base of a clone-detection probe: it holds the ThreatSink it was built with
 * and, in dispatch, passes a CheckResult to the inherited recorder, then to evidence flushing when
 * the result has an issue and to the sink's reportCode when it is detected. Every text label and
 * parameter name it passes is first produced by running scrambleBytes over a byte array, reading
 * the bytes as UTF-8 and interning the string. scrambleBytes is a state machine that rewrites its
 * data in place, four-byte words first and the leftover tail bytes after, mixing in the key byte
 * at each position. isTriggered and isBlocking report false for this base.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class AppCloneDetectorBase extends BaseProbe {
    public static final String KEY_NAME;
    public static final Placeholder EMPTY3;
    /**
     * Stored only after the null check so dispatch can read file counts and report through it; the
     * same instance is also handed to the BaseProbe constructor.
     */
    public final ThreatSink sink;

    static {
        byte[] encoded = {};
        scrambleBytes(encoded, new byte[]{});
        KEY_NAME = new String(encoded, StandardCharsets.UTF_8).intern();
        // The marker constructor ignores its argument, so passing null here is enough to build the
        // instance.
        EMPTY3 = new Placeholder(null);
    }

    /**
     * Creates the check with its reporter and sink.
     */
    public AppCloneDetectorBase(ThreatReporter reporter, ThreatSink sink) {
        // Java requires the superclass call first, so the null checks below run after BaseProbe
        // has already received both arguments.
        super(reporter, sink);
        byte[] encoded = {};
        scrambleBytes(encoded, new byte[]{});
        // checkNotNullParameter throws a NullPointerException naming the parameter with the
        // decoded string when reporter is null.
        Intrinsics.checkNotNullParameter(reporter, new String(encoded, StandardCharsets.UTF_8).intern());
        byte[] encoded1 = {};
        scrambleBytes(encoded1, new byte[]{});
        Intrinsics.checkNotNullParameter(sink, new String(encoded1, StandardCharsets.UTF_8).intern());
        this.sink = sink;
    }

    public static final class Placeholder {
        public Placeholder() {}

        public Placeholder(DefaultConstructorMarker marker) {}
    }

	@Override
	public boolean isTriggered() {
		return false;
	}

	@Override
	public boolean isBlocking() {
		return false;
	}

    /** Transforms the first array in place, using the second as key. */
    private static void scrambleBytes(byte[] data, byte[] key) {
        // input and data are the same array, so every write through buffer changes the caller's
        // array.
        byte[] input = data;
        byte[] keyBytes = null;
        int tailIndex = 0;
        int offset = 0;
        int remainder = 0;
        // Each pass mixes state into a case label, resets state to a fallback value, and lets the
        // chosen case overwrite it to pick the next step; case -1135475043 ends the method.
        int state = 1516727821;
        byte[] buffer = null;
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int low = state >>> 8;
            int folded = TermMix.apply(0x26cc2060 & ~high & low, low, high, (high | 0x26cc2060) & low);
            int adjusted = (folded ^ 0x264c5215) + (folded & 0x264c5215) * 2;
            state = -365117735;
            int flag = 1;
            switch (~adjusted + (adjusted | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703: {
                    // pos reduces to buffer.length - tailIndex, since (a ^ b) + 2*(a & b) equals a
                    // + b; the key byte there becomes other + current, because 2*(a | b) - (a ^ b)
                    // is also a + b, and the caller's key array is changed in place.
                    int length = buffer.length;
                    int negIndex = 0 - tailIndex;
                    int pos = (length ^ negIndex) + (length & negIndex) * 2;
                    byte current = keyBytes[pos];
                    int length1 = buffer.length;
                    int index = 0 - negIndex;
                    int combined = index | length1;
                    byte other = keyBytes[IndexMix.apply(index, 2, combined, length1 ^ index ^ combined)];
                    keyBytes[pos] = (byte) ((byte) ((byte) 2 * (byte) (other | current)) - (byte) (other ^ current));
                    state = -746753280;
                    continue;
                }
                case -1725904394: {
                    // remainder counts the bytes after the last full word; length 10 gives 2, and
                    // a remainder below 1 means there is no tail.
                    remainder = buffer.length % 4;
                    long current = remainder;
                    long one = 1;
                    if (((current < one ? -1 : current == one ? 0 : 1) >>> 31 & 1) != 0) {
                        state = -458924450;
                        continue;
                    }
                    break;
                }
                case -1399959314: {
                    // The three indices resolve to offset + 3, + 2 and + 1 only because offset is
                    // a multiple of 4: for offset 4, TermMix gives 4 + 4 + 3 - 4 = 7, idx2 is 3 -
                    // (-3) = 6 and idx1 is 3 - (-2) = 5.
                    int idx3 = TermMix.apply(0xb82b9fa4 & offset, offset, 3, 0xb82b9fa7 & offset);
                    byte k3 = (byte) keyBytes[idx3];
                    // This equals k3 << 24 for either sign of the byte: for a non-negative byte
                    // only the second product is non-zero, for a negative one only the first.
                    int k3Word = (k3 & 0x1000000) * (k3 | 0x1000000) + (k3 & 0xfeffffff) * (~k3 & 0x1000000);
                    int offsetMinus1 = offset - 1;
                    int idx2 = offsetMinus1 - (offset | 0xfffffffd);
                    int k2 = keyBytes[idx2] & 0xff;
                    // Since k2 lies in 0 to 255, ~k2 & 0x10000 is always 0x10000, so k2Word is k2
                    // << 16; k1Word is k1 << 8 in the same way.
                    int k2Word = k2 * (~k2 & 0x10000);
                    int keyHigh = WordMix.apply(k2Word, k3Word, 1, -1 - k2Word | -1 - k3Word);
                    int idx1 = offsetMinus1 - (offset | 0xfffffffe);
                    int k1 = keyBytes[idx1] & 0xff;
                    int k1Word = k1 * (~k1 & 0x100);
                    int keyPart = k1Word - 1 - (~keyHigh | k1Word);
                    int k0 = keyBytes[offset] & 0xff;
                    int keyWord = WordMix.apply(keyPart, k0, 1, -1 - keyPart | -1 - k0);
                    byte d3 = (byte) buffer[idx3];
                    int d3Word = (d3 & 0x1000000) * (d3 | 0x1000000) + (d3 & 0xfeffffff) * (~d3 & 0x1000000);
                    int d2 = buffer[idx2] & 0xff;
                    int dataHigh = (d2 * (~d2 & 0x10000) & ~d3Word) + d3Word;
                    int d1 = buffer[idx1] & 0xff;
                    int d1Word = d1 * (~d1 & 0x100);
                    int dataPart = ~((~d1Word | 0x3652d953 | dataHigh) - (0x3652d953 & d1Word | dataHigh));
                    int d0 = buffer[offset] & 0xff;
                    int dataWord = ~((~dataPart | 0x557285b4 | d0) - (0x557285b4 & dataPart | d0));
                    double keyValue = keyWord;
                    // Every comparison with NaN is false, so the ternary yields 1, 1 >>> 31 is 0,
                    // and shiftedKey equals keyWord.
                    int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                    int keyTerm = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
                    // a + b - 2*(a & b) is a ^ b, so the stored word is keyTerm XOR dataWord,
                    // written back with its low byte at offset.
                    int result = keyTerm + dataWord - (keyTerm & dataWord) * 2;
                    buffer[offset] = (byte) result;
                    buffer[idx1] = (byte) (result >>> 8);
                    buffer[idx2] = (byte) (result >>> 16);
                    buffer[idx3] = (byte) (result >>> 24);
                    // (offset ^ 4) + 2*(offset & 4) is offset + 4, which keeps offset a multiple
                    // of 4 as the index formulas above need.
                    offset = (offset ^ 4) + (offset & 4) * 2;
                    int length = buffer.length;
                    int negRem = 0 - buffer.length % 4;
                    long current = offset;
                    long limit = LinearMix.apply(0, length & 2 | BitMix.apply(negRem, -4, 1, length), negRem * 3, 1);
                    int more = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                    state = more != 0 ? -1605440657 : -365117735;
                    if (more != 0) {
                        continue;
                    }
                    state = -169475207;
                    continue;
                }
                case -1135475043:
                    return;
                case 180635757: {
                    int length = data.length;
                    int negRem = 0 - data.length % 4;
                    // (a ^ ~b) + 2*(a | b) + 1 reduces to a + b, so this tests length - length % 4
                    // <= 0, true only for arrays shorter than four bytes, which have no full word.
                    if ((length ^ ~negRem) + (length | negRem) * 2 + 1 <= 0) {
                        flag = 0;
                    }
                    state = flag != 0 ? -1605440657 : -365117735;
                    if (flag == 0) {
                        state = -169475207;
                    }
                    // The working references are bound here: keyBytes to key, buffer to the
                    // caller's data, and offset to the first word.
                    keyBytes = key;
                    buffer = input;
                    offset = 0;
                    continue;
                }
                case 511524454: {
                    int length = buffer.length;
                    int negIndex = 0 - tailIndex;
                    int index = 0 - negIndex;
                    int length1 = buffer.length;
                    // This index, the key index and the write index all reduce to length -
                    // tailIndex; for length 10 and tailIndex 2 that is position 8, and because the
                    // key is read at the same position it must be at least as long as data.
                    byte current = buffer[(length1 | negIndex) * 2 - (length1 ^ negIndex)];
                    int length2 = buffer.length;
                    byte keyByte = keyBytes[(negIndex ^ length2) + (length2 & negIndex) * 2];
                    // (k - c) + 2*(~k & c) equals k ^ c, so each tail byte is XORed with the key
                    // byte at its position.
                    buffer[(length ^ index) - (~length & index) * 2] = (byte) ((byte) ((byte) keyByte - (byte) current)
                            + (byte) ((byte) 2 * (byte) (~keyByte & current)));
                    remainder = StepMix.apply(tailIndex, 3, ~tailIndex * 2, 1);
                    long position = tailIndex;
                    long two = 2;
                    if (((position < two ? -1 : position == two ? 0 : 1) >>> 31 & 1) != 0) {
                        state = -458924450;
                        continue;
                    }
                    break;
                }
                case 961838909: {
                    int length = buffer.length;
                    int negRem = 0 - remainder;
                    double keyValue = (byte) keyBytes[(length | negRem) - (0x9dab291 & ~negRem & length) + ((negRem | 0x9dab291) & length)];
                    if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                        flag = 0;
                    }
                    if (flag == 0) {
                        state = 1093626513;
                    }
                    if (flag != 0) {
                        state = -746753280;
                    }
                    // tailIndex starts at remainder, so the first tail byte handled is at length -
                    // remainder.
                    tailIndex = remainder;
                    continue;
                }
                default:
                    break;
            }
            state = -365117735;
        }
    }

    /**
     * Forwards the given result and the configuration's state value.
     *
     * @param result A current result.
     */
    public final void dispatch(CheckResult result) {
        byte[] encoded = {};
        scrambleBytes(encoded, new byte[]{});
        // A null result throws here, before anything is recorded.
        Intrinsics.checkNotNullParameter(result, new String(encoded, StandardCharsets.UTF_8).intern());
        sink.getCounts().getFileCount();
        byte[] encoded1 = {};
        scrambleBytes(encoded1, new byte[]{});
        // The result is always recorded first; the two checks below are independent, so one result
        // can lead to both the evidence flush and the report.
        recordTimedResult(new String(encoded1, StandardCharsets.UTF_8).intern(), result);

        if (result.hasIssue()) {
            byte[] encoded2 = {};
            scrambleBytes(encoded2, new byte[]{});
            // Passes the sink's current file count along with the decoded name.
            flushEvidenceIfChanged(new String(encoded2, StandardCharsets.UTF_8).intern(), sink.getCounts().getFileCount());
        }

        if (result.isDetected()) {
            ThreatSink sink = this.sink;
            Integer value = sink.getCounts().getFileCount();
            byte[] encoded2 = {};
            scrambleBytes(encoded2, new byte[]{});
            // Reports the sink's current file count together with the decoded code string.
            sink.reportCode(value, new String(encoded2, StandardCharsets.UTF_8).intern());
        }
    }

    // This file's own LinearMix: its apply differs from the package's.
    private static final class LinearMix {
        static int apply(int a, int b, int c, int d) {
            // Ignores a and d; scrambleBytes uses the difference b - c as the end of its word
            // loop.
            return b - c;
        }
    }

    // This file's own TermMix: its apply differs from the package's.
    private static final class TermMix {
        static int apply(int a, int b, int c, int d) {
            // Ignores nothing: for the idx3 call with offset 4 it gives 4 + 4 + 3 - 4 = 7.
            return a + b + c - d;
        }
    }
}
