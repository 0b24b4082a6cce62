/*
 * Provides a base for a check that reports its outcome through an event reporter and a threat
 * sink. Each string it needs is made by passing a byte array and a key to transformInPlace, then
 * decoding the result as UTF-8 and interning it. reportResult validates a CheckResult, records it
 * with timing under a label, flushes evidence tied to the sink's privilege count when the result
 * has an issue, and hands that count to the sink as a code when the result is detected.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Subclasses inherit fixed false answers for isBlocking and isTriggered, and reportResult is
 * final, so the order of recording, flushing and reporting cannot be changed by a subclass.
 */
public abstract class DebugSettingsCheckBase extends AbstractEventReporter {
    /**
     * Assigned once in the constructor after its null check; reportResult reads its counts both
     * for the evidence flush and for the reported code.
     */
    public final ThreatSink sink;
    /**
     * Built once in the static initializer; interning makes every equal string share this
     * instance.
     */
    public static final String LABEL;
    public static final Placeholder PLACEHOLDER;

    static {
        byte[] encoded = {};
        // The array is changed in place, so the String must be built after this call, not before.
        transformInPlace(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        LABEL = new String(encoded, charset).intern();
        PLACEHOLDER = new Placeholder(null);
    }

    public DebugSettingsCheckBase(ThreatReporter reporter,
                             ThreatSink sink) {
        // Java requires super first, so the reporter reaches the base constructor before the null
        // checks below run.
        super(reporter);
        byte[] firstEncoded = {};
        transformInPlace(firstEncoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // Intrinsics.checkNotNull throws a NullPointerException carrying the decoded message when
        // reporter is null.
        Intrinsics.checkNotNull(reporter, new String(firstEncoded, charset).intern());
        byte[] secondEncoded = {};
        transformInPlace(secondEncoded, new byte[]{});
        Intrinsics.checkNotNull(sink, new String(secondEncoded, charset).intern());
        // Reached only when both reporter and sink passed their checks.
        this.sink = sink;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    public final void reportResult(CheckResult result) {
        byte[] firstEncoded = {};
        transformInPlace(firstEncoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // A null result throws here, before anything is recorded.
        Intrinsics.checkNotNull(result, new String(firstEncoded, charset).intern());
        this.sink.getCounts().getPrivilegeCount();
        byte[] secondEncoded = {};
        transformInPlace(secondEncoded, new byte[]{});
        // Every non-null result is recorded, whatever its issue or detected state.
        this.recordTimedResult(new String(secondEncoded, charset).intern(), result);
        // The two conditions are independent: a result that has an issue and is detected triggers
        // both the flush and the report, flush first.
        if (result.hasIssue()) {
            byte[] thirdEncoded = {};
            transformInPlace(thirdEncoded, new byte[]{});
            // The count is read again here rather than reused from an earlier read.
            this.flushEvidenceIfChanged(new String(thirdEncoded, charset).intern(), this.sink.getCounts().getPrivilegeCount());
        }

        if (result.isDetected()) {
            ThreatSink sink = this.sink;
            Integer code = sink.getCounts().getPrivilegeCount();
            byte[] thirdEncoded = {};
            transformInPlace(thirdEncoded, new byte[]{});
            // The sink receives the privilege count as the code, together with a decoded label.
            sink.reportCode(code, new String(thirdEncoded, charset).intern());
        }
    }

    /**
     * Transforms {@code data} in place using {@code key}.
     */
    public static void transformInPlace(byte[] data, byte[] key) {
        // Works as a loop where each pass turns state into a selector, runs one block, and that
        // block sets state for the next pass. Full 4-byte words are combined with key words at the
        // same offsets, then trailing bytes are handled one by one; the key array is also
        // modified, so callers must not expect it unchanged afterwards.
        byte[] input = data;
        byte[] keyBytes = null;
        int state = -1003175592;
        int remainder = 0;
        int tailIndex = 0;
        int offset = 0;
        byte[] target = null;
        while (true) {
            int stateMix = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int stateFolded = ~((~stateShifted | 0xbeb383ec | stateMix) - (stateShifted & 0xbeb383ec | stateMix));
            int selector = -1171264002 - (stateFolded & 2 | -130029571 - stateFolded);
            // Reset before dispatch, so a block that sets no state of its own continues with this
            // value.
            state = -1216566512;
            int flag = 1;
            switch (0xbdd888e4 ^ ~selector + (selector | 1) * 2) {
                case -1922532006:
                    {
                        int length = target.length;
                        int negRemainder = 0 - remainder;
                        double keyValue = (byte) keyBytes[IndexArithmetic.compute(0, length & 2 | OffsetArithmetic.compute(negRemainder, -4, 1, length), negRemainder * 3, 1)];
                        // Every comparison with NaN is false, so the ternary gives 1, the test
                        // fails and flag stays 1.
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 935800592;
                        } else {
                            state = -1671996003;
                        }
                        // Tail handling starts from the remainder; for length 10 the remainder is
                        // 2 and the first tail index used is 10 - 2 = 8.
                        tailIndex = remainder;
                        continue;
                    }
                case -1486048729:
                    {
                        int length = data.length;
                        // This is data.length % 4; the next test computes length - remainder and,
                        // when no full word exists (data shorter than 4 bytes), takes the other
                        // state.
                        int lengthRemainder = 0 - (0 - data.length % 4);
                        if ((length & ~lengthRemainder) - (~length & lengthRemainder) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1515449616 : 935800592;
                        if (flag == 0) {
                            state = -10521562;
                        }
                        // Sets the working references and starts word processing at offset 0.
                        keyBytes = key;
                        target = input;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        int length = target.length;
                        int negTail = 0 - tailIndex;
                        // Equals length - tailIndex, counting back from the end of the data.
                        int keyIndex = (length | negTail) * 2 - (length ^ negTail);
                        byte keyValue = keyBytes[keyIndex];
                        int targetLength = target.length;
                        byte otherKeyValue = keyBytes[(negTail | targetLength) - (~negTail & 0x45569591 & targetLength) + ((0x45569591 | negTail) & targetLength)];
                        // The expression reduces to the 8-bit sum of the two key bytes, stored
                        // back into the key.
                        keyBytes[keyIndex] = (byte) ((byte) ((byte) (otherKeyValue ^ ~keyValue) + (byte) ((byte) 2 * (byte) (otherKeyValue | keyValue))) + (byte) 1);
                        state = 935800592;
                        continue;
                    }
                case 256719606:
                    {
                        // With offset a multiple of 4 this gives offset + 3; the two index lines
                        // below give offset + 2 and offset + 1.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[index3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int index2 = offsetPlusTwo - (offset & 2);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ByteArithmetic.compute(keyMid, keyHigh, 1, -1 - keyMid | -1 - keyHigh);
                        int index1 = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyLow = keyByte1 * (~keyByte1 & 0x100);
                        int keyUpperLow = keyLow - 1 - (~keyUpper | keyLow);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        // Packs the four key bytes little-endian into one int, matching the data
                        // word built below.
                        int keyWord = ~((keyByte0 | (~keyUpperLow | 0xd2faa664)) - (keyUpperLow & 0xd2faa664 | keyByte0));
                        byte dataByte3 = (byte) target[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        int dataByte1 = target[index1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = target[offset] & 0xff;
                        double keyWordValue = keyWord;
                        // The shift amount is always 0: the NaN comparison yields 1 and 1 >>> 31
                        // is 0.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataPart = -659933419 - (1983400305 - dataHigh | dataHigh & 2);
                        int dataPartMid = (dataPart ^ ~dataMid) + (dataPart | dataMid) * 2 + 1;
                        int dataPartLow = (dataPartMid ^ dataByte0) + (dataPartMid & dataByte0) * 2;
                        int dataWord = (dataPartLow | dataLow) - (0x8249843b & ~dataLow & dataPartLow) + ((dataLow | 0x8249843b) & dataPartLow);
                        int resultWord = WordArithmetic.compute(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        // The result is written back little-endian over the same four positions it
                        // was read from.
                        target[offset] = (byte) resultWord;
                        target[index1] = (byte) (resultWord >>> 8);
                        target[index2] = (byte) (resultWord >>> 16);
                        target[index3] = (byte) (resultWord >>> 24);
                        // Equals offset + 4 because x ^ y plus twice x & y is x + y.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int negLengthRemainder = 0 - target.length % 4;
                        long position = offset;
                        // Reduces to length - length % 4; for length 10 the limit is 8, so words
                        // at offsets 0 and 4 are processed and bytes 8 and 9 are left for the
                        // tail.
                        long limit = (length | negLengthRemainder) * 2 - (length ^ negLengthRemainder);
                        int more = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = -1515449616;
                        } else {
                            state = 935800592;
                        }
                        if (more != 0) {
                            continue;
                        }
                        state = -10521562;
                        continue;
                    }
                case 1429728656:
                    {
                        remainder = target.length % 4;
                        long remainderValue = remainder;
                        long one = 1;
                        // Set when the remainder is below 1, meaning there are no tail bytes.
                        int less = (remainderValue < one ? -1 : remainderValue == one ? 0 : 1) >>> 31 & 1;
                        if (less == 0) {
                            state = 935800592;
                        }
                        if (less != 0) {
                            continue;
                        }
                        break;
                    }
                // The only return from the loop.
                case 1870596681:
                    return;
                case 1879000533:
                    {
                        int length = target.length;
                        int negTail = 0 - tailIndex;
                        int tail = 0 - negTail;
                        int combined = tail | length;
                        int targetLength = target.length;
                        byte dataValue = target[(tail ^ targetLength) - (~targetLength & tail) * 2];
                        int sameLength = target.length;
                        byte keyValue = keyBytes[(negTail | sameLength) * 2 - (sameLength ^ negTail)];
                        // Both indexes above and the one written here reduce to length -
                        // tailIndex, so each tail byte is combined with the key byte at the same
                        // position.
                        target[combined - tail * 2 + (length ^ tail ^ combined)] = (byte) ((byte) ~keyValue
                                + (byte) ((byte) 2 * (byte) (keyValue | 1)) ^ dataValue ^ 1);
                        // Equals tailIndex - 1.
                        remainder = ~tailIndex + tailIndex * 2;
                        long tailValue = tailIndex;
                        long two = 2;
                        int less = (tailValue < two ? -1 : tailValue == two ? 0 : 1) >>> 31 & 1;
                        if (less == 0) {
                            state = 935800592;
                        }
                        if (less != 0) {
                            continue;
                        }
                        break;
                    }
                // Any selector not matched above resets state and loops again.
                default:
                    state = 935800592;
                    continue;
            }
            state = -1058029970;
        }
    }

    @Override
    public boolean isTriggered() {
        return false;
    }

    /**
     * Both constructors have empty bodies and keep no state.
     */
    public static final class Placeholder {
        public Placeholder() {
        }

        /**
         * The marker argument is ignored; the static PLACEHOLDER is built through this constructor
         * with null.
         */
        public Placeholder(DefaultConstructorMarker callback) {
        }
    }
}
