/*
 * Reporter base that keeps a BitField of detection flags and a ThreatSink, and turns a CheckResult
 * into reporting calls. reportEvent always records the result under a decoded label, flushes
 * evidence with the sink's signature count when the result has an issue, and sends that count as a
 * code when the result is detected. setHookDetected and setRootDetected write the HOOK and ROOT
 * bits straight into the shared flags. Every string it uses, including the two public constants
 * filled at class load, is decoded from bytes by its private unscramble. isTriggered always
 * reports true and isBlocking always reports false.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

public abstract class SignatureVerifierBase extends AbstractEventReporter {
    public static final int BLOCK_SIZE = 16;

    /**
     * Filled once by the static block below, when the class is initialized.
     */
    public static final String DECODED_KEY;

    static
    {
        byte[] data1 = new byte[]{};
        unscramble(data1, new byte[]{});
        // intern makes every use share one pooled String instance.
        DECODED_KEY = new String(data1, StandardCharsets.UTF_8).intern();
    }

    /**
     * Decoded after DECODED_KEY, because static blocks run in source order.
     */
    public static final String DECODED_VALUE;

    static
    {
        byte[] data2 = new byte[]{};
        unscramble(data2, new byte[]{});
        DECODED_VALUE = new String(data2, StandardCharsets.UTF_8).intern();
    }

    /**
     * Shared with the caller; the flag setters below change it in place, so the caller sees the
     * updates.
     */
    public final BitField flags;
    public final ThreatSink sink;

    /**
     * Built through the Kotlin default-constructor marker overload; Marker ignores the argument,
     * so null is accepted.
     */
    public static final Marker DEFAULTS = new Marker(null);

    /**
     * @param reporter {@link ThreatReporter} passed to the base class
     * @param flags {@link BitField} holding the detection flags
     * @param sink {@link ThreatSink} used for reporting codes
     */
    public SignatureVerifierBase(ThreatReporter reporter, BitField flags, ThreatSink sink) {
        // Java requires super first, so the base class receives reporter before the null check
        // below runs.
        super(reporter);

        {
            byte[] data3 = new byte[]{};
            unscramble(data3, new byte[0]);
            // Each argument is checked in turn; the first null one throws, carrying the decoded
            // name.
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(reporter, new String(data3, StandardCharsets.UTF_8).intern());
        }

        {
            byte[] data4 = new byte[]{};
            unscramble(data4, new byte[0]);
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(flags, new String(data4, StandardCharsets.UTF_8).intern());
        }

        {
            byte[] data5 = new byte[]{};
            unscramble(data5, new byte[0]);
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sink, new String(data5, StandardCharsets.UTF_8).intern());
        }

        // The fields are set only after all three checks pass, so a null argument leaves no partly
        // built object in use.
        this.flags = flags;
        this.sink = sink;
    }

    /**
     * @return always true
     */
    @Override
    public boolean isTriggered() {
        return true;
    }

    /**
     * @return always false
     */
    @Override
    public boolean isBlocking() {
        // The result is false whatever the sink's count holds.
        sink.getCounts().getSignatureCount();
        return false;
    }

    /**
     * Updates {@link FlagTable.BitPosition#HOOK} with the given value.
     * @param found the new flag value
     */
    public final void setHookDetected(boolean found) {
        // Sets or clears only the HOOK bit; the other bits depend on BitField.updateFlag.
        flags.updateFlag(FlagTable.BitPosition.HOOK, found);
    }

    /**
     * Updates {@link FlagTable.BitPosition#ROOT} with the given value.
     * @param found the new flag value
     */
    public final void setRootDetected(boolean found)
    {
        // Same as setHookDetected, but for the ROOT bit.
        flags.updateFlag(FlagTable.BitPosition.ROOT, found);
    }

    // Decodes the data in place with the given key.
    private static void unscramble(byte[] data, byte[] key) {
        // Decodes in place with the same state-machine layout as CipherInitRetry.unscramble, but
        // with its own state constants and byte mixing. Whole 4-byte words are processed first,
        // then the leftover tail bytes; the key array is also rewritten at tail positions.
        byte[] target = data;
        byte[] source = null;
        int tail = 0;
        int offset = 0;
        int nextTail = 0;
        int state = 1516727821;
        byte[] buffer = null;
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int merged = MixMath.combine(0x26cc2060 & ~high & shifted, shifted, high, (high | 0x26cc2060) & shifted);
            int folded = (merged ^ 0x264c5215) + (merged & 0x264c5215) * 2;
            state = -365117735;
            int flag = 1;
            // The selector is recomputed from state on every pass; unmatched values break to the
            // bottom, which resets state.
            switch (~folded + (folded | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tail;
                        // index and the index used for other both reduce to length - tail, using
                        // SumMinusProduct for the second.
                        int index = (length ^ negTail) + (length & negTail) * 2;
                        byte current = source[index];
                        int length1 = buffer.length;
                        int posTail = 0 - negTail;
                        int either = posTail | length1;
                        byte other = source[SumMinusProduct.combine(posTail, 2, either, length1 ^ posTail ^ either)];
                        source[index] = (byte) ((byte) ((byte) 2 * (byte) (other | current)) - (byte) (other ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        // Tail byte count, from 0 to 3, after the whole words.
                        nextTail = buffer.length % 4;
                        long remainder = nextTail;
                        long threshold = 1;
                        if (((remainder < threshold ? -1 : remainder == threshold ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        // For an offset that is a multiple of 4, top is offset + 3 (the 3 survives
                        // the a + b + c - d sum), second is offset + 2 and first is offset + 1.
                        int top = MixMath.combine(0xb82b9fa4 & offset, offset, 3, 0xb82b9fa7 & offset);
                        byte keyTop = (byte) source[top];
                        int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int previous = offset - 1;
                        int second = previous - (offset | 0xfffffffd);
                        int keyByte2 = source[second] & 0xff;
                        int keyShift2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyPart = OrMath.combine(keyShift2, keyHigh, 1, -1 - keyShift2 | -1 - keyHigh);
                        int first = previous - (offset | 0xfffffffe);
                        int keyByte1 = source[first] & 0xff;
                        int keyShift1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyPart2 = keyShift1 - 1 - (~keyPart | keyShift1);
                        int keyByte0 = source[offset] & 0xff;
                        int keyWord = OrMath.combine(keyPart2, keyByte0, 1, -1 - keyPart2 | -1 - keyByte0);
                        byte dataTop = (byte) buffer[top];
                        int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                        int dataByte2 = buffer[second] & 0xff;
                        int dataPart = (dataByte2 * (~dataByte2 & 0x10000) & ~dataHigh) + dataHigh;
                        int dataByte1 = buffer[first] & 0xff;
                        int dataShift1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataPart2 = ~((~dataShift1 | 0x3652d953 | dataPart) - (0x3652d953 & dataShift1 | dataPart));
                        int dataByte0 = buffer[offset] & 0xff;
                        int dataWord = ~((~dataPart2 | 0x557285b4 | dataByte0) - (0x557285b4 & dataPart2 | dataByte0));
                        double keyValue = keyWord;
                        int keyShifted = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int adjusted = -1254002618 - (keyShifted & 2 | -1672003491 - keyShifted);
                        int word = adjusted + dataWord - (adjusted & dataWord) * 2;
                        // The word is written back little-endian over the four bytes it was read
                        // from.
                        buffer[offset] = (byte) word;
                        buffer[first] = (byte) (word >>> 8);
                        buffer[second] = (byte) (word >>> 16);
                        buffer[top] = (byte) (word >>> 24);
                        // Advances offset by exactly 4 for any offset that is a multiple of 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int negRemainder = 0 - buffer.length % 4;
                        long position = offset;
                        long limit = BoundMath.combine(0, length & 2 | LengthMath.combine(negRemainder, -4, 1, length), negRemainder * 3, 1);
                        // The word loop repeats while offset is below limit; otherwise the next
                        // state begins the tail handling.
                        int more = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = more != 0 ? -1605440657 : -365117735;
                        if (more != 0) {
                            continue;
                        }
                        state = -169475207;
                        continue;
                    }
                case -1135475043:
                    // The only exit; data now holds the decoded bytes.
                    return;
                case 180635757:
                    {
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        // The left side reduces to length - length % 4, so arrays shorter than 4
                        // bytes skip the word loop entirely.
                        if ((length ^ ~negRemainder) + (length | negRemainder) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        // From here on, source aliases key and buffer aliases data, so the key
                        // array is changed in place as well.
                        source = key;
                        buffer = target;
                        offset = 0;
                        continue;
                    }
                case 511524454:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tail;
                        int posTail = 0 - negTail;
                        int length1 = buffer.length;
                        // All three indices reduce to length - tail: one tail byte is combined
                        // with the key byte at the same position.
                        byte current = buffer[(length1 | negTail) * 2 - (length1 ^ negTail)];
                        int length2 = buffer.length;
                        byte keyByte = source[(negTail ^ length2) + (length2 & negTail) * 2];
                        buffer[(length ^ posTail) - (~length & posTail) * 2] = (byte) ((byte) ((byte) keyByte - (byte) current)
                                + (byte) ((byte) 2 * (byte) (~keyByte & current)));
                        nextTail = StepMath.combine(tail, 3, ~tail * 2, 1);
                        long position = tail;
                        long threshold = 2;
                        if (((position < threshold ? -1 : position == threshold ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = buffer.length;
                        int negTail = 0 - nextTail;
                        // Reads the key byte for the next tail position before tail advances to
                        // nextTail.
                        double value = (byte) source[(length | negTail) - (0x9dab291 & ~negTail & length) + ((negTail | 0x9dab291) & length)];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 1093626513;
                        }
                        if (flag != 0) {
                            state = -746753280;
                        }
                        tail = nextTail;
                        continue;
                    }
                default:
                    break;
            }
            state = -365117735;
        }
    }

    /**
     * Records the given result, then stores and reports the sink's current code
     * as the result requires.
     *
     * @param result the {@link CheckResult} to handle
     */
    public final void reportEvent(CheckResult result)
    {
        {
            // A null result throws here, before anything is recorded or reported.
            byte[] data7 = new byte[]{};
            unscramble(data7, new byte[0]);
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(result, new String(data7, StandardCharsets.UTF_8).intern());
        }

        sink.getCounts().getSignatureCount();

        {
            byte[] data8 = new byte[]{};
            unscramble(data8, new byte[0]);
            // Recording happens on every call, before either condition below is checked.
            recordTimedResult(new String(data8, StandardCharsets.UTF_8).intern(), result);
        }

        // hasIssue and isDetected are checked separately, so one result can trigger both the flush
        // and the code report, in that order.
        if (result.hasIssue())
        {
            byte[] data6 = new byte[]{};
            unscramble(data6, new byte[0]);
            // The count is read again at this point, so the flush carries the sink's current
            // value.
            flushEvidence(new String(data6, StandardCharsets.UTF_8).intern(), sink.getCounts().getSignatureCount(), false);
        }

        if (result.isDetected())
        {
            // Read again, so the reported code is the value after the flush.
            Integer code = sink.getCounts().getSignatureCount();
            byte[] data9 = new byte[]{};
            unscramble(data9, new byte[0]);
            sink.reportCode(code, new String(data9, StandardCharsets.UTF_8).intern());
        }
    }

    /**
     * Carries no state; both constructors ignore their argument.
     */
    public static final class Marker {
        public Marker() {}

        public Marker(kotlin.jvm.internal.DefaultConstructorMarker constructorMarker) {}
    }

    // This file's own MixMath: its combine differs from the package's.
    private static final class MixMath {
        /**
         * Returns a + b + c - d with int wraparound, e.g. combine(1, 2, 3, 4) gives 2.
         */
        static int combine(int a, int b, int c, int d) {
            return a + b + c - d;
        }
    }
}
