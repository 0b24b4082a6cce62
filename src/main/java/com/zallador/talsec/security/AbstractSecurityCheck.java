/*
 * Turns a CheckResult into calls on a ThreatSink: the constructor keeps the sink, and recordResult
 * records a timed result under a decoded key, flushes evidence when the result has an issue, and
 * reports a code to the sink when it is detected. Every string it needs is held as bytes and
 * decoded at runtime by the private decrypt routine, then interned. This covers the null-check
 * parameter names as well as the keys. That routine is a loop whose switch value is recomputed
 * each pass from one int; it transforms the data in place in 4-byte words and then byte by byte
 * for any tail.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Abstract base class for a security check
 */
public abstract class AbstractSecurityCheck extends AbstractEventReporter {

    /**
     * Decoded once during class initialization; interning makes it the same instance as any equal
     * interned string.
     */
    public static final String CONSTANT_VALUE;

    static {
        // The bytes are decoded in place, so decrypt must run before the String is built from them
        // as UTF-8.
        byte[] encoded = {};
        decrypt(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        CONSTANT_VALUE = new String(encoded, charset).intern();
    }

    public final ThreatSink sink;

    /**
     * Java requires super(reporter) to run first, so the superclass receives the reporter before
     * the null checks below. Each checkNotNullParameter throws a NullPointerException carrying the
     * decoded parameter name when its argument is null.
     */
    public AbstractSecurityCheck(ThreatReporter reporter, ThreatSink sink) {
        super(reporter);
        byte[] listenerMessage = {};
        decrypt(listenerMessage, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(reporter, new String(listenerMessage, charset).intern());
        byte[] storeMessage = {};
        decrypt(storeMessage, new byte[]{});
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sink, new String(storeMessage, charset).intern());
        // Final, so the one sink given at construction serves every later recordResult call.
        this.sink = sink;
    }

    /**
     * Both flags are fixed to false here; a subclass that needs other values must override them.
     */
    @Override
    public boolean isBlocking() { return false; }

    @Override
    public boolean isTriggered() {
        return false;
    }

    /**
     * The steps run in a fixed order: null check, timed record, then the issue branch and the
     * detection branch. The two branches are separate ifs, so a result that has an issue and is
     * also detected causes a flush and then a report. Each branch reads the network count again
     * from sink.getCounts().
     */
    public final void recordResult(CheckResult result) {
        byte[] resultMessage = {};
        decrypt(resultMessage, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(result, new String(resultMessage, charset).intern());
        sink.getCounts().getNetworkCount();

        byte[] resultKey = {};
        decrypt(resultKey, new byte[]{});
        // Runs for every non-null result, whatever its flags, and before either branch below.
        recordTimedResult(new String(resultKey, charset).intern(), result);

        if (result.hasIssue()) {
            byte[] codeKey = {};
            decrypt(codeKey, new byte[]{});
            // Reached only when hasIssue() is true; the decoded key and the sink's current network
            // count go to the inherited flushEvidenceIfChanged.
            flushEvidenceIfChanged(new String(codeKey, charset).intern(), sink.getCounts().getNetworkCount());
        }

        if (result.isDetected()) {
            Integer code = sink.getCounts().getNetworkCount();
            byte[] reportMessage = {};
            decrypt(reportMessage, new byte[]{});
            // The count is read fresh rather than reused from the flush above and is passed as an
            // Integer with a decoded message.
            sink.reportCode(code, new String(reportMessage, charset).intern());
        }
    }

    // Decodes the given bytes in place with the given key
    private static void decrypt(byte[] data, byte[] key) {
        // keyBytes and dataBytes stay null until the setup case assigns them, so that case must
        // run before any case that indexes them.
        byte[] input = data;
        byte[] keyBytes = null;
        int state = -1003175592;
        int remaining = 0;
        int position = 0;
        int offset = 0;
        byte[] dataBytes = null;
        // Each pass derives a selector from state, and the matching case sets the next state. A
        // case that continues skips the assignment after the switch, while one that breaks reaches
        // it.
        while (true) {
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int stateMixed = ~((~stateShifted | 0xbeb383ec | stateHigh) - (stateShifted & 0xbeb383ec | stateHigh));
            int selector = -1171264002 - (stateMixed & 2 | -130029571 - stateMixed);
            // Preset next state: a case that continues without assigning state proceeds with this
            // value.
            state = -1216566512;
            int flag = 1;
            switch (0xbdd888e4 ^ ~selector + (selector | 1) * 2) {
                case -1922532006:
                    {
                        // The key byte read here only feeds a comparison. Any comparison with NaN
                        // is false, so the ternary yields 1, 1 <= -1 fails, flag stays 1 and state
                        // becomes 935800592. position then takes the tail length.
                        int length = dataBytes.length;
                        int negRemaining = 0 - remaining;
                        double probe = (byte) keyBytes[IndexMixer.mix(0, length & 2 | OffsetMixer.mix(negRemaining, -4, 1, length), negRemaining * 3, 1)];
                        if ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 935800592;
                        } else {
                            state = -1671996003;
                        }
                        position = remaining;
                        continue;
                    }
                case -1486048729:
                    {
                        // Setup case: (length & ~rem) - (~length & rem) equals length - rem, the
                        // bytes in whole 4-byte words. For length 3 this gives 3 - 3 = 0, so flag
                        // drops to 0. The case also binds the key and data arrays and resets
                        // offset to 0.
                        int length = data.length;
                        int rem = 0 - (0 - data.length % 4);
                        if ((length & ~rem) - (~length & rem) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1515449616 : 935800592;
                        if (flag == 0) {
                            state = -10521562;
                        }
                        keyBytes = key;
                        dataBytes = input;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        // (length | -position) * 2 - (length ^ -position) equals length -
                        // position. The second index reduces to the same slot, so the key byte
                        // there is rewritten from its own value.
                        int length = dataBytes.length;
                        int negPosition = 0 - position;
                        int index = (length | negPosition) * 2 - (length ^ negPosition);
                        byte current = keyBytes[index];
                        int dataLength = dataBytes.length;
                        byte other = keyBytes[(negPosition | dataLength) - (~negPosition & 0x45569591 & dataLength) + ((0x45569591 | negPosition) & dataLength)];
                        keyBytes[index] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        state = 935800592;
                        continue;
                    }
                case 256719606:
                    {
                        // For a multiple-of-4 offset, offset - 1 - (offset | -4) is offset + 3;
                        // offset 4 gives 4 - 1 + 4 = 7. idx2 and idx1 likewise come out as offset
                        // + 2 and offset + 1. Key and data bytes are each packed into an int with
                        // the byte at offset lowest.
                        int idx3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[idx3];
                        int keyTopShifted = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int idx2 = offsetPlusTwo - (offset & 2);
                        int keyByte2 = keyBytes[idx2] & 0xff;
                        // For b in 0..255, ~b & 0x10000 is 0x10000, so this product is b << 16;
                        // the 0x100 form below gives b << 8.
                        int keyByte2Shifted = keyByte2 * (~keyByte2 & 0x10000);
                        int keyWithByte2 = ByteLaneMixer.mix(keyByte2Shifted, keyTopShifted, 1, -1 - keyByte2Shifted | -1 - keyTopShifted);
                        int idx1 = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBytes[idx1] & 0xff;
                        int keyByte1Shifted = keyByte1 * (~keyByte1 & 0x100);
                        int keyWithByte1 = keyByte1Shifted - 1 - (~keyWithByte2 | keyByte1Shifted);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyWithByte1 | 0xd2faa664)) - (keyWithByte1 & 0xd2faa664 | keyByte0));
                        byte dataTop = (byte) dataBytes[idx3];
                        int dataTopShifted = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                        int dataByte2 = dataBytes[idx2] & 0xff;
                        int dataByte2Shifted = dataByte2 * (~dataByte2 & 0x10000);
                        int dataByte1 = dataBytes[idx1] & 0xff;
                        int dataByte1Shifted = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = dataBytes[offset] & 0xff;
                        double probe = keyWord;
                        // The NaN comparison yields 1 and 1 >>> 31 is 0, so keyShifted equals
                        // keyWord.
                        int keyShifted = keyWord << ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) >>> 31);
                        int dataWithTop = -659933419 - (1983400305 - dataTopShifted | dataTopShifted & 2);
                        int dataWithByte2 = (dataWithTop ^ ~dataByte2Shifted) + (dataWithTop | dataByte2Shifted) * 2 + 1;
                        int dataWithByte0 = (dataWithByte2 ^ dataByte0) + (dataWithByte2 & dataByte0) * 2;
                        int dataWord = (dataWithByte0 | dataByte1Shifted) - (0x8249843b & ~dataByte1Shifted & dataWithByte0) + ((dataByte1Shifted | 0x8249843b) & dataWithByte0);
                        // With this file's WordMixer, mix(k | d, 2, k, d) is 2(k | d) - k - d,
                        // which equals k ^ d.
                        int mixedWord = WordMixer.mix(keyShifted | dataWord, 2, keyShifted, dataWord);
                        // The result is written back little-endian over the same four bytes, so
                        // the caller's array holds the output.
                        dataBytes[offset] = (byte) mixedWord;
                        dataBytes[idx1] = (byte) (mixedWord >>> 8);
                        dataBytes[idx2] = (byte) (mixedWord >>> 16);
                        dataBytes[idx3] = (byte) (mixedWord >>> 24);
                        // Xor plus twice the and is addition, so this is offset + 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = dataBytes.length;
                        int negRemainder = 0 - dataBytes.length % 4;
                        long current = offset;
                        // limit is length - length % 4. For length 10 it is 8, so the words at
                        // offsets 0 and 4 are transformed and two bytes remain for the tail.
                        long limit = (length | negRemainder) * 2 - (length ^ negRemainder);
                        int isLess = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (isLess != 0) {
                            state = -1515449616;
                        } else {
                            state = 935800592;
                        }
                        if (isLess != 0) {
                            continue;
                        }
                        state = -10521562;
                        continue;
                    }
                case 1429728656:
                    {
                        // With no leftover bytes the case breaks, so the state after the switch
                        // applies; otherwise it continues with the preset state.
                        remaining = dataBytes.length % 4;
                        long current = remaining;
                        long bound = 1;
                        int isLess = (current < bound ? -1 : current == bound ? 0 : 1) >>> 31 & 1;
                        if (isLess == 0) {
                            state = 935800592;
                        }
                        if (isLess != 0) {
                            continue;
                        }
                        break;
                    }
                // This case is the loop's only exit.
                case 1870596681:
                    return;
                case 1879000533:
                    {
                        // Both read indices and the write index reduce to length - position, so
                        // each leftover byte is combined with the key byte at the same index. For
                        // length 10, position 2 addresses index 8 and position 1 addresses index
                        // 9. remaining becomes ~position + 2 * position, that is position - 1.
                        int length = dataBytes.length;
                        int negPosition = 0 - position;
                        int tailPos = 0 - negPosition;
                        int combined = tailPos | length;
                        int dataLength = dataBytes.length;
                        byte dataByte = dataBytes[(tailPos ^ dataLength) - (~dataLength & tailPos) * 2];
                        int keyIndexBase = dataBytes.length;
                        byte keyByte = keyBytes[(negPosition | keyIndexBase) * 2 - (keyIndexBase ^ negPosition)];
                        dataBytes[combined - tailPos * 2 + (length ^ tailPos ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                        remaining = ~position + position * 2;
                        long current = position;
                        long bound = 2;
                        int isLess = (current < bound ? -1 : current == bound ? 0 : 1) >>> 31 & 1;
                        if (isLess == 0) {
                            state = 935800592;
                        }
                        if (isLess != 0) {
                            continue;
                        }
                        break;
                    }
                // An unmatched selector resets state to 935800592 and loops again.
                default:
                    state = 935800592;
                    continue;
            }
            // Reached only from cases that break out of the switch.
            state = -1058029970;
        }
    }

    /**
     * Both constructors have empty bodies; the marker argument is never read.
     */
    public static final class Sentinel {
        public Sentinel() {}

        public Sentinel(kotlin.jvm.internal.DefaultConstructorMarker marker) {}
    }

    /**
     * Built once at class initialization through the marker constructor, which ignores the null
     * passed to it.
     */
    public static final Sentinel sentinel = new Sentinel(null);

    // This file's own WordMixer: its mix differs from the package's.
    private static final class WordMixer {
        /**
         * For example, a = 6 | 3 = 7, b = 2, c = 6, d = 3 gives 14 - 6 - 3 = 5, which is 6 ^ 3.
         */
        static int mix(int a, int b, int c, int d) {
            return a * b - c - d;
        }
    }
}
