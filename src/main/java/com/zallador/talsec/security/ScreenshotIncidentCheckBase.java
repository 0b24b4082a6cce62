/*
 * Base for a check that reports through a ThreatSink and never triggers or blocks by itself.
 * reportResult turns a CheckResult into up to three outputs: a timed record for every result, an
 * evidence flush when the result has an issue, and a coded report to the sink when it is detected.
 * The sink is fixed at construction. Its CheckCounts supply the storage count, which is used both
 * for the flush and as the status passed to ThreatSink.reportCode. Every string the class hands
 * on, CHECK_NAME included, is built at run time: decodeString rewrites a byte array with a key,
 * and the bytes are then read as UTF-8 and interned.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

public abstract class ScreenshotIncidentCheckBase extends AbstractEventReporter {
    /**
     * Assigned in the static initializer rather than as a constant expression, so it is not
     * inlined into other classes, and reading it runs that initializer first.
     */
    public static final String CHECK_NAME;
    public static final Companion Companion;
    /**
     * Shared by every report from this check. Its counts are fetched again on each use, so a
     * change to them between calls is seen.
     */
    public final ThreatSink sink;

    /**
     * The reporter is passed to AbstractEventReporter. The sink is stored with no null check, so a
     * null sink fails only when reportResult first calls getCounts on it.
     */
    public ScreenshotIncidentCheckBase(ThreatReporter reporter, ThreatSink sink) {
        super(reporter);
        this.sink = sink;
    }

    @Override
    public boolean isTriggered() {
        return false;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    /**
     * The steps run in a fixed order. The timed record is written for every result, then the issue
     * branch and the detection branch run independently, so a result that both has an issue and is
     * detected gives both a flush and a sink report.
     */
    public final void reportResult(CheckResult result) {
        sink.getCounts().getStorageCount();
        byte[] eventBytes = {};
        decodeString(eventBytes, new byte[]{});
        // The string is built anew on each call. intern makes repeated calls share one String
        // instance.
        recordTimedResult(new String(eventBytes, StandardCharsets.UTF_8).intern(), result);
        if (result.hasIssue()) {
            byte[] keyBytes = {};
            decodeString(keyBytes, new byte[]{});
            flushEvidence(new String(keyBytes, StandardCharsets.UTF_8).intern(), sink.getCounts().getStorageCount());
        }
        if (result.isDetected()) {
            ThreatSink sink = this.sink;
            // The boxed count is passed unchanged as the status, so a null count reaches
            // reportCode as null. With SuspiciousAppReporter as the sink, null or 1 broadcasts the
            // reason and 0 sends nothing.
            Integer threshold = sink.getCounts().getStorageCount();
            byte[] reasonBytes = {};
            decodeString(reasonBytes, new byte[]{});
            sink.reportCode(threshold, new String(reasonBytes, StandardCharsets.UTF_8).intern());
        }

    }
    static {
        byte[] nameBytes = {};
        decodeString(nameBytes, new byte[]{});
        CHECK_NAME = (new String(nameBytes, StandardCharsets.UTF_8)).intern();

        Companion = new Companion();
    }

    // Decodes data in place using key.
    private static void decodeString(byte[] data, byte[] key) {
        // Runs as a state machine: each pass maps state to a case, and that case does one step and
        // sets the next state. data is rewritten in place, first in whole four-byte blocks from
        // the front, then in leftover bytes indexed back from the end. Each position in data is
        // paired with the same position in key, so key must be at least as long as data or an
        // ArrayIndexOutOfBoundsException is thrown.
        byte[] input = data;
        byte[] buffer = null;
        int state = -585497720;
        int tailPos = 0;
        int blockOffset = 0;
        int tailNext = 0;
        byte[] keyBuffer = null;
        while (true) {
            // Each pass derives the case selector from state through fixed bit arithmetic and
            // StateTransform.apply. state is then given a default value, which the chosen case may
            // overwrite.
            int stateBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int stateMixed = ~((~stateShifted | 0xf1cb17fb | stateBit) - (stateShifted & 0xf1cb17fb | stateBit));
            int stateFolded = -1081514022 - (stateMixed & 2 | -10362931 - stateMixed);
            int branch = StateTransform.apply(stateFolded | 0xe67a7917, 2, stateFolded, -428181225);
            state = 2100390411;
            int flag = 1;
            switch (branch) {
                case -1819084085:
                    {
                        // Tail step. Every index expression here reduces to buffer.length -
                        // tailPos, because (a & ~b) - (~a & b) equals a - b and (a | b) * 2 - (a ^
                        // b) equals a + b. For example, length 6 with tailPos 2 touches index 4.
                        int targetLength = buffer.length;
                        int negPos = 0 - tailPos;
                        int sourceLength = buffer.length;
                        int pos = 0 - negPos;
                        byte current = buffer[(sourceLength & ~pos) - (~sourceLength & pos)];
                        int keyLength = buffer.length;
                        byte keyByte = keyBuffer[(keyLength | negPos) - (~negPos & 0x9bfb9859 & keyLength) + ((0x9bfb9859 | negPos) & keyLength)];
                        // 2 * (k | c) - k - c equals k ^ c, so the data byte is XORed with the key
                        // byte at the same index. For example, k = 0x0F and c = 0x3C give 0x7E -
                        // 0x4B = 0x33, which is 0x0F ^ 0x3C.
                        buffer[(targetLength | negPos) * 2 - (targetLength ^ negPos)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (keyByte | current))
                                - (byte) keyByte) - (byte) current);
                        tailNext = 4 - (5 - tailPos | tailPos & 2);
                        long lhs = tailPos;
                        long rhs = 2;
                        // The sign of the three-way compare is moved into bit 0: -1 >>> 31 is 1,
                        // while 0 and 1 give 0. So isLess is 1 exactly when tailPos < 2.
                        int isLess = (lhs < rhs ? -1 : lhs == rhs ? 0 : 1) >>> 31 & 1;
                        if (isLess != 0) {
                            state = 2100390411;
                        } else {
                            state = -897645243;
                        }
                        if (isLess != 0) {
                            continue;
                        }
                        break;
                    }
                case -1350640889:
                    {
                        // Setup step. length plus negRemainder reduces to data.length -
                        // data.length % 4, the span covered by whole blocks. When that span is
                        // zero or less, flag is cleared and the block step is skipped. For
                        // example, 7 bytes give 4, so one block runs, while 3 bytes give 0.
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        if ((length | negRemainder) - (~negRemainder & 0x3831aa16 & length) + ((0x3831aa16 | negRemainder) & length) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -897645243 : 1251644638;
                        if (flag != 0) {
                            state = -1469476344;
                        }
                        // buffer and keyBuffer alias the caller's arrays, so every write below
                        // lands directly in data and key.
                        keyBuffer = key;
                        buffer = input;
                        blockOffset = 0;
                        continue;
                    }
                case -477594107:
                    {
                        // Key rewrite step. keyIndex and the second index both reduce to
                        // buffer.length - tailPos, so keyByte and otherByte are the same byte. The
                        // caller's key array is changed at that index.
                        int length = buffer.length;
                        int negPos = 0 - tailPos;
                        int keyIndex = (length | negPos) - (~negPos & 0xe14783f0 & length) + ((0xe14783f0 | negPos) & length);
                        byte keyByte = keyBuffer[keyIndex];
                        int sourceLength = buffer.length;
                        byte otherByte = keyBuffer[(negPos | sourceLength) * 2 - (sourceLength ^ negPos)];
                        int negated = (byte) 0 - (byte) keyByte;
                        int combined = negated | otherByte;
                        keyBuffer[keyIndex] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negated))
                                + (byte) (otherByte ^ negated ^ combined));
                        state = -1057239115;
                        continue;
                    }
                case 769572960:
                    // The only exit. The method returns nothing; its result is the rewritten data
                    // array.
                    return;
                case 783648904:
                    {
                        // Block step. For a blockOffset that is a multiple of four, highIndex,
                        // thirdIndex and secondIndex reduce to blockOffset + 3, + 2 and + 1, so
                        // each word is read low byte first from both arrays.
                        int highIndex = blockOffset + 4 + (-1 - blockOffset | 0xfffffffc);
                        byte keyHigh = (byte) keyBuffer[highIndex];
                        int keyHighBits = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int offsetBit = blockOffset & 2;
                        int thirdIndex = blockOffset + 2 - offsetBit;
                        int keyThird = keyBuffer[thirdIndex] & 0xff;
                        int keyThirdBits = keyThird * (~keyThird & 0x10000);
                        int keyUpper = ~((keyHighBits | (~keyThirdBits | 0x1bdaa809)) - (keyThirdBits & 0x1bdaa809 | keyHighBits));
                        int secondIndex = blockOffset + 1 - (blockOffset & 1);
                        int keySecond = keyBuffer[secondIndex] & 0xff;
                        int keySecondBits = keySecond * (~keySecond & 0x100);
                        int keyUpperThree = ~((keyUpper | (~keySecondBits | 0x4f34c9ef)) - (keySecondBits & 0x4f34c9ef | keyUpper));
                        int keyLow = keyBuffer[blockOffset] & 0xff;
                        int keyWord = BitCombine.apply(keyUpperThree, keyLow, 1, -1 - keyUpperThree | -1 - keyLow);
                        byte dataHigh = (byte) buffer[highIndex];
                        int dataHighBits = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (dataHigh & 0xfeffffff) * (~dataHigh & 0x1000000);
                        int dataThird = buffer[thirdIndex] & 0xff;
                        int dataThirdBits = dataThird * (~dataThird & 0x10000);
                        int dataUpper = BitMerge.apply(~dataHighBits & 0x622bed86 & dataThirdBits, dataThirdBits, dataHighBits, (0x622bed86 | dataHighBits) & dataThirdBits);
                        int dataSecond = buffer[secondIndex] & 0xff;
                        int dataSecondBits = dataSecond * (~dataSecond & 0x100);
                        int dataUpperThree = ~((dataUpper | (~dataSecondBits | 0x853f6546)) - (0x853f6546 & dataSecondBits | dataUpper));
                        int dataLow = buffer[blockOffset] & 0xff;
                        int dataWord = BitCombine.apply(dataUpperThree, dataLow, 1, -1 - dataUpperThree | -1 - dataLow);
                        // Any comparison with NaN is false, so the ternary yields 1, and 1 >>> 31
                        // is 0: the key word is shifted by zero. a + b - 2 * (a & b) equals a ^ b,
                        // so word is the data word XORed with the key word.
                        double keyWordValue = keyWord;
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int word = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        // Writing the word back low byte first keeps the byte order it was read
                        // in.
                        buffer[blockOffset] = (byte) word;
                        buffer[secondIndex] = (byte) (word >>> 8);
                        buffer[thirdIndex] = (byte) (word >>> 16);
                        buffer[highIndex] = (byte) (word >>> 24);
                        // With offsetBit 0 this is blockOffset + 4. For example, 8 becomes -11 -
                        // (-23) = 12.
                        blockOffset = -11 - (-15 - blockOffset | offsetBit);
                        int length = buffer.length;
                        int remainder = AlignHelper.apply(buffer.length, 4, 0, 0);
                        long lhs = blockOffset;
                        // (a & ~b) * 2 - (a ^ b) equals a - b, so blocks continue while
                        // blockOffset is below buffer.length minus the value AlignHelper.apply
                        // returns.
                        long rhs = (length & ~remainder) * 2 - (length ^ remainder);
                        int isLess = (lhs < rhs ? -1 : lhs == rhs ? 0 : 1) >>> 31 & 1;
                        if (isLess != 0) {
                            state = -897645243;
                        } else {
                            state = 1251644638;
                        }
                        if (isLess != 0) {
                            state = -1469476344;
                        }
                        continue;
                    }
                case 1758587480:
                    {
                        // The key byte at buffer.length - tailNext is read, but its comparison
                        // with NaN always gives 1. So flag stays set and the key rewrite step
                        // always follows. tailPos then takes tailNext.
                        int length = buffer.length;
                        int negTail = 0 - tailNext;
                        double tailByte = (byte) keyBuffer[(length | negTail) - (0x310b7971 & ~negTail & length) + ((negTail | 0x310b7971) & length)];
                        if ((tailByte < Double.NaN ? -1 : tailByte == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1057239115;
                        } else {
                            state = -897645243;
                        }
                        tailPos = tailNext;
                        continue;
                    }
                case 2013813686:
                    {
                        // tailNext takes buffer.length % 4. A zero remainder continues with the
                        // default state; any other remainder falls through to the shared state set
                        // after the switch.
                        tailNext = buffer.length % 4;
                        long lhs = tailNext;
                        long rhs = 1;
                        int isLess = (lhs < rhs ? -1 : lhs == rhs ? 0 : 1) >>> 31 & 1;
                        if (isLess == 0) {
                            state = -897645243;
                        }
                        if (isLess != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    // An unknown selector moves to a fixed state instead of throwing, so the loop
                    // keeps running until a selector reaches the return case.
                    state = -897645243;
                    continue;
            }
            // Every case that breaks rather than continues lands here and takes this shared next
            // state.
            state = -2079636786;
        }
    }

    public static final class Companion {
        public Companion() {
        }
    }
}
