/*
 * Defines an abstract check that validates its collaborators, keeps a shared flag set and a threat
 * sink, and turns a CheckResult into a flag update, a timed record, optional evidence and an
 * optional reported code. The constructor null-checks its arguments before any field is set.
 * reportResult reads the sink's emulator count, writes the detection bit into flags, records the
 * result, flushes evidence when the result has an issue, and reports a code when it is detected.
 * The static initializer builds two interned tag strings and a shared Marker, each string coming
 * from a byte array first passed through the in-place decoder at the bottom of the class.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class BaseSecurityCheck extends AbstractEventReporter {
    /**
     * Matches the four-byte block width that decryptString works in, though that method uses its
     * own literal 4.
     */
    public static final int BLOCK_SIZE = 4;
    public static final String tagPrimary;
    public static final String tagSecondary;
    public static final Marker marker;
    /**
     * Shared bit set: reportResult and setEnabled both write the APPLICATION_LEVEL_CHECK bit, so
     * whichever runs last decides its value.
     */
    public final BitField flags;
    public final ThreatSink sink;

    /**
     * Each argument goes to Kotlin's checkNotNull, which throws with the given message on null, so
     * a null reporter, flags or sink fails before either field is assigned.
     */
    public BaseSecurityCheck(ThreatReporter reporter, BitField flags, ThreatSink sink) {
        super(reporter);
        byte[] bs = {};
        // The decoder rewrites the array in place, so the String on the following line is built
        // from the decoded bytes.
        decryptString(bs, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        kotlin.jvm.internal.Intrinsics.checkNotNull(reporter, new String(bs, charset).intern());
        byte[] bs1 = {};
        decryptString(bs1, new byte[]{});
        kotlin.jvm.internal.Intrinsics.checkNotNull(flags, new String(bs1, charset).intern());
        byte[] bs2 = {};
        decryptString(bs2, new byte[]{});
        kotlin.jvm.internal.Intrinsics.checkNotNull(sink, new String(bs2, charset).intern());
        this.flags = flags;
        this.sink = sink;
    }

    /**
     * Reports not triggered regardless of state; subclasses can override.
     */
    @Override
    public boolean isTriggered() {
        return false;
    }

    /**
     * Reads the sink's emulator count but returns false whatever that count is.
     */
    @Override
    public boolean isBlocking() {
        sink.getCounts().getEmulatorCount();
        return false;
    }

    /**
     * Steps run in a fixed order: flag, record, evidence, code. A result that has an issue and is
     * detected gets both the flush and the report, while one with neither only updates the flag
     * and is recorded.
     */
    public final void reportResult(CheckResult result) {
        byte[] bs = {};
        decryptString(bs, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        kotlin.jvm.internal.Intrinsics.checkNotNull(result, new String(bs, charset).intern());
        this.sink.getCounts().getEmulatorCount();
        boolean detected = result.isDetected();
        // The bit mirrors isDetected, so a clean result clears a bit left set by an earlier
        // detection.
        flags.updateFlag(FlagTable.BitPosition.APPLICATION_LEVEL_CHECK, detected);
        byte[] bs1 = {};
        decryptString(bs1, new byte[]{});
        recordTimedResult(new String(bs1, charset).intern(), result);
        if (result.hasIssue()) {
            byte[] bs2 = {};
            decryptString(bs2, new byte[]{});
            this.flushEvidence(new String(bs2, charset).intern(), this.sink.getCounts().getEmulatorCount());
        }
        if (result.isDetected()) {
            ThreatSink sink = this.sink;
            // The emulator count, boxed as Integer, is what the sink receives as the code.
            Integer code = sink.getCounts().getEmulatorCount();
            byte[] bs2 = {};
            decryptString(bs2, new byte[]{});
            sink.reportCode(code, new String(bs2, charset).intern());
        }
    }

    /**
     * Writes the same bit as reportResult, so it overrides the last detection state until the next
     * report.
     */
    public final void setEnabled(boolean check) {
        flags.updateFlag(FlagTable.BitPosition.APPLICATION_LEVEL_CHECK, check);
    }

    static {
        // Runs once at class load; both tags are interned, so equal strings share one instance.
        byte[] bs = {};
        decryptString(bs, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        tagPrimary = new String(bs, charset).intern();
        byte[] bs1 = {};
        decryptString(bs1, new byte[]{});
        tagSecondary = new String(bs1, charset).intern();
        // Built through the overload that takes a DefaultConstructorMarker, passing null.
        marker = new Marker(null);
    }

    /**
     * Holds no state; both constructors have empty bodies.
     */
    public static final class Marker {
        public Marker() {}

        public Marker(kotlin.jvm.internal.DefaultConstructorMarker constructorMarker) {}
    }

    // Decodes the buffer in place, block by block, using the key bytes.
    private static void decryptString(byte[] buffer, byte[] extraParam) {
        byte[] data = buffer;
        byte[] keyBytes = null;
        int tailIndex = 0;
        int blockIndex = 0;
        int tailCount = 0;
        // The state value chooses the next step: each pass derives a case label from it by bit
        // arithmetic, so the cases run in the order these constants dictate, not in their written
        // order.
        int state = -894652659;
        byte[] work = null;
        // Only case -625567707 returns; every other path sets a new state and loops again.
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int combined = shifted + high - (shifted & high);
            int mixed = (combined ^ 0x56e7650f) + (combined & 0x56e7650f) * 2;
            int fallbackState = 145880015;
            // Next state used when a case continues without assigning one of its own.
            state = 1298988808;
            int flag = 1;
            switch (mixed - 1434379843 + (~mixed & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        int length = work.length;
                        int negIndex = 0 - tailIndex;
                        int notNegIndex = ~negIndex;
                        int target = (length | negIndex) - (0x23ed3929 & notNegIndex & length) + ((0x23ed3929 | negIndex) & length);
                        byte current = keyBytes[target];
                        int length1 = work.length;
                        byte next = keyBytes[(notNegIndex ^ length1) + (negIndex | length1) * 2 + 1];
                        int negated = (byte) 0 - (byte) current;
                        // Works out to next + current in byte arithmetic, because 2*(a & ~b) - (a
                        // ^ b) equals a - b, and b here is -current.
                        keyBytes[target] = (byte) ((byte) ((byte) 2 * (byte) (next & ~negated)) - (byte) (next ^ negated));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // Four positions derived from blockIndex are read from both keyBytes and
                        // work and packed into int words, and the combined word is written back to
                        // work at those same positions.
                        int index3 = blockIndex - 1 - (blockIndex | 0xfffffffc);
                        byte keyByte3 = keyBytes[index3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int index2 = blockIndex + 3 + (-1 - blockIndex | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((keyHigh | (~keyMid | 0x45bca602)) - (0x45bca602 & keyMid | keyHigh));
                        int index1 = ByteIndex.compute(0x29123d34 & blockIndex, blockIndex, 1, 0x29123d35 & blockIndex);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyPartial = (~keyUpper & keyByte1 * (~keyByte1 & 0x100)) + keyUpper;
                        int keyWord = keyPartial - 1 - (~(keyBytes[blockIndex] & 0xff) | keyPartial);
                        byte dataByte3 = work[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = work[index2] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataHigh | (~dataMid | 0xe56f6087)) - (0xe56f6087 & dataMid | dataHigh));
                        int dataByte1 = work[index1] & 0xff;
                        int dataShifted = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = work[blockIndex] & 0xff;
                        int dataWord = (dataShifted + dataUpper - (dataShifted & dataUpper) & ~dataByte0) + dataByte0;
                        double keyAsDouble = keyWord;
                        // Every comparison with NaN is false, so the ternary yields 1, 1 >>> 31 is
                        // 0, and keyShifted equals keyWord.
                        int keyShifted = keyWord << ((keyAsDouble < Double.NaN ? -1 : keyAsDouble == Double.NaN ? 0 : 1) >>> 31);
                        // k + d - 2*(k & d) equals k ^ d, so xored is keyShifted ^ dataWord.
                        int xored = keyShifted + dataWord - (keyShifted & dataWord) * 2;
                        int result = 659933421 - (xored & 2 | -1983400303 - xored);
                        // Little-endian store: low byte at blockIndex, high byte at index3.
                        work[blockIndex] = (byte) result;
                        work[index1] = (byte) (result >>> 8);
                        work[index2] = (byte) (result >>> 16);
                        work[index3] = (byte) (result >>> 24);
                        // (x ^ 4) + (x & 4) * 2 equals x + 4; for example, 4 becomes 0 + 8 = 8.
                        blockIndex = (blockIndex ^ 4) + (blockIndex & 4) * 2;
                        int length = work.length;
                        int negRemainder = 0 - work.length % 4;
                        long position = blockIndex;
                        // Equals length minus length % 4, the end of the last full block: a length
                        // of 10 gives 8, so blocks start at 0 and 4.
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        // more is 1 only when position < limit, taken from the sign bit of the
                        // -1/0/1 comparison.
                        int more = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            fallbackState = 196573321;
                        }
                        if (more != 0) {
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
                        int length = work.length;
                        int negCount = 0 - tailCount;
                        double last = keyBytes[(length ^ negCount) + (length & negCount) * 2];
                        // A NaN comparison is never true, so the ternary gives 1, flag stays 1 and
                        // the next state is -34715366.
                        if ((last < Double.NaN ? -1 : last == Double.NaN ? 0 : 1) <= -1) {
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
                        int length = work.length;
                        int negIndex = 0 - tailIndex;
                        int offset = TailOffset.compute(negIndex, -4, 1, length);
                        int length1 = work.length;
                        byte dataByte = work[(length1 ^ negIndex) + (length1 & negIndex) * 2];
                        int length2 = work.length;
                        int posIndex = 0 - negIndex;
                        byte keyByte = keyBytes[(~posIndex & length2) * 2 - (length2 ^ posIndex)];
                        // (k + d) - 2*(k & d) equals k ^ d, so the tail byte is XORed with a key
                        // byte; for example, 6 and 3 give 9 - 4 = 5.
                        work[TailIndex.compute(0, length & 2 | offset, negIndex * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // The two constants are bitwise complements, so this sum works out to
                        // tailIndex - 1.
                        tailCount = (0xebda5001 | tailIndex) + (0x1425affe | tailIndex);
                        long current = tailIndex;
                        long two = 2;
                        // below is 1 only when tailIndex < 2, taken from the sign bit of the
                        // comparison.
                        int below = (current < two ? -1 : current == two ? 0 : 1) >>> 31 & 1;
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
                        int length = buffer.length;
                        int remainder = 0 - (0 - buffer.length % 4);
                        // (a ^ b) - (~a & b) * 2 equals a - b, so this tests length minus length %
                        // 4: 3 bytes give 0 and skip block work, while 6 bytes give 4 and start
                        // it.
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
                        // Binds keyBytes and work, which the other cases read, and resets
                        // blockIndex.
                        keyBytes = extraParam;
                        work = data;
                        blockIndex = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // Number of bytes past the last full block: a length of 10 leaves 2, and a
                        // length of 8 leaves none, which the check below routes away from tail
                        // handling.
                        tailCount = work.length % 4;
                        long count = tailCount;
                        long one = 1;
                        int none = (count < one ? -1 : count == one ? 0 : 1) >>> 31 & 1;
                        if (none != 0) {
                            state = 196573321;
                        }
                        if (none != 0) {
                            break;
                        }
                        continue;
                    }
                default:
                    state = 196573321;
                    continue;
            }
            // Reached only through the break statements in the tail and tail-count cases.
            state = -518432968;
        }
    }
}
