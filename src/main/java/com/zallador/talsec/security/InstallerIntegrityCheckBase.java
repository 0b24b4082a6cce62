/*
 * An abstract check that reports a CheckResult through a reporter handed to AbstractEventReporter
 * and through a ThreatSink. reportResult records a timed result, flushes evidence when the result
 * has an issue, and reports a code to the sink when it is detected; the two tests are independent,
 * so one call can do both. Every message and key string is built at run time by decoding a byte
 * array in place with decodeBytes, then turning it into interned UTF-8 text. setEnabled writes the
 * ENABLED bit of the shared flag set, while isTriggered and isBlocking return constants.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class InstallerIntegrityCheckBase extends AbstractEventReporter {

    /**
     * Final and assigned once in the constructor, after its null check; setEnabled is the only
     * code here that writes to it.
     */
    public final BitField flags;
    /**
     * Final and assigned once in the constructor; reportResult reads the tamper count from it and
     * also sends codes to it.
     */
    public final ThreatSink sink;
    public static final InstallerIntegrityCheckBase.Sentinel SENTINEL;
    public static final String EMPTY_SUFFIX;
    public static final int HASH_LENGTH = 32;
    public static final String EMPTY_PREFIX;

    static {
        // decodeBytes works on the array it is given, so it must run before new String reads that
        // array; the decoded text is then interned.
        byte[] suffixBytes = {};
        decodeBytes(suffixBytes, new byte[] {});
        Charset charset = StandardCharsets.UTF_8;
        EMPTY_SUFFIX = new String(suffixBytes, charset).intern();
        byte[] prefixBytes = {};
        decodeBytes(prefixBytes, new byte[] {});
        EMPTY_PREFIX = new String(prefixBytes, charset).intern();
        // Passes a null DefaultConstructorMarker to the Sentinel constructor built for that
        // marker, which ignores it.
        SENTINEL = new InstallerIntegrityCheckBase.Sentinel(null);
    }

    public InstallerIntegrityCheckBase(ThreatReporter reporter, BitField flags, ThreatSink sink) {
        // Java requires the super call first, so the reporter reaches AbstractEventReporter before
        // the null check below.
        super(reporter);
        byte[] reporterName = {};
        decodeBytes(reporterName, new byte[] {});
        Charset charset = StandardCharsets.UTF_8;
        // Intrinsics.checkNotNull throws NullPointerException with the decoded message when its
        // argument is null, so construction stops at the first null argument.
        Intrinsics.checkNotNull(reporter, new String(reporterName, charset).intern());
        byte[] flagsName = {};
        decodeBytes(flagsName, new byte[] {});
        Intrinsics.checkNotNull(flags, new String(flagsName, charset).intern());
        byte[] sinkName = {};
        decodeBytes(sinkName, new byte[] {});
        Intrinsics.checkNotNull(sink, new String(sinkName, charset).intern());
        // Reached only after all three checks pass, so a built instance never has a null flags or
        // sink.
        this.flags = flags;
        this.sink = sink;
    }

    @Override
    public boolean isTriggered() {
        return true;
    }

    @Override
    public boolean isBlocking() {
        // The result is false in every case. The getter chain still runs, so a null counts object
        // would throw NullPointerException here.
        sink.getCounts().getTamperCount();
        return false;
    }

    // Decodes data in place with key; the steps run as an obfuscated state machine.
    private static void decodeBytes(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBuf = null;
        int remainder = 0;
        int offset = 0;
        int tailIndex = 0;
        int state = 1180709023;
        byte[] dataBuf = null;
        while (true) {
            int lowState = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int highState = state >>> 8;
            int flag = 1;
            int rotated = BitCombiner.combine(highState, lowState, 1, -1 - highState | -1 - lowState);
            int mixedState = (rotated ^ 0xf3f8baed) + (rotated & 0xf3f8baed) * 2;
            state = 1621215041;
            switch (mixedState - 814310662 - (mixedState & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        // tail is remainder, since 0 - (0 - x) equals x. (length & ~tail) * 2 -
                        // (length ^ tail) equals length - tail.
                        int length = dataBuf.length;
                        int tail = 0 - (0 - remainder);
                        double keyValue = (byte) keyBuf[(length & ~tail) * 2 - (length ^ tail)];
                        // Every comparison with NaN is false, so the ternary yields 1, the test 1
                        // <= -1 fails, and flag stays 1.
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        tailIndex = remainder;
                        continue;
                    }
                case -870579640:
                    {
                        // Because offset starts at 0 and grows by 4, these indexes resolve to
                        // offset+3, offset+2 and offset+1. For example, offset 8 gives 8 - 1 - (8
                        // | 0xfffffffc) = 7 - (-4) = 11.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyTop = (byte) keyBuf[index3];
                        int keyWord3 = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBuf[index2] & 0xff;
                        int keyWord2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((keyWord3 | (~keyWord2 | 0xb46b5cf6)) - (keyWord2 & 0xb46b5cf6 | keyWord3));
                        int index1 = IndexMath.combine(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                        int keyByte1 = keyBuf[index1] & 0xff;
                        int keyWord1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = keyBuf[offset] & 0xff;
                        int keyWord = (keyWord1 + keyUpper - (keyWord1 & keyUpper) & ~keyByte0) + keyByte0;
                        byte dataTop = (byte) dataBuf[index3];
                        int dataWord3 = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                        int dataByte2 = dataBuf[index2] & 0xff;
                        int dataWord2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataWord3 | (~dataWord2 | 0xaf2f3113)) - (0xaf2f3113 & dataWord2 | dataWord3));
                        int dataByte1 = dataBuf[index1] & 0xff;
                        int dataWord1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataPartial = BitCombiner.combine(dataWord1, dataUpper, 1, -1 - dataWord1 | -1 - dataUpper);
                        int dataWord = dataPartial - 1 - (~(dataBuf[offset] & 0xff) | dataPartial);
                        double keyValue = keyWord;
                        // The NaN comparison yields 1 and 1 >>> 31 is 0, so shiftedKey equals
                        // keyWord. saltedKey is shiftedKey + 0xe715d017, using the identity a + b
                        // = (a ^ b) + 2(a & b).
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int saltedKey = (shiftedKey ^ 0xe715d017) + (0xe715d017 & shiftedKey) * 2;
                        // a + b - 2(a & b) equals a ^ b, so mixedWord is saltedKey XOR dataWord.
                        // The four writes below store it little-endian over the same four
                        // positions.
                        int mixedWord = saltedKey + dataWord - (saltedKey & dataWord) * 2;
                        dataBuf[offset] = (byte) mixedWord;
                        dataBuf[index1] = (byte) (mixedWord >>> 8);
                        dataBuf[index2] = (byte) (mixedWord >>> 16);
                        dataBuf[index3] = (byte) (mixedWord >>> 24);
                        // Equals offset + 4; for example, 4 becomes (4 ^ 4) + (4 & 4) * 2 = 8.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = dataBuf.length;
                        // LengthMath gives length % 4, and limit works out to length - length % 4,
                        // the end of the last full 4-byte word. For length 10, limit is 8, so
                        // words start at 0 and 4, and the loop stops when offset reaches 8.
                        int tail = LengthMath.combine(dataBuf.length, 4, 0, 0);
                        long position = offset;
                        long limit = (length & ~tail) * 2 - (length ^ tail);
                        if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                        }
                        continue;
                    }
                case -97532338:
                    {
                        remainder = dataBuf.length % 4;
                        long position = remainder;
                        long limit = 1;
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = 986083301;
                        }
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                case 298177592:
                    {
                        int length = dataBuf.length;
                        int negTail = 0 - tailIndex;
                        int keyIndex = OffsetMath.combine(0, length & 2 | MaskMath.combine(negTail, -4, 1, length), negTail * 3, 1);
                        byte keyByte = keyBuf[keyIndex];
                        int otherLength = dataBuf.length;
                        int tail = 0 - negTail;
                        int tailMask = tail | otherLength;
                        byte otherByte = keyBuf[ArithmeticHelper.combine(tail, 2, tailMask, otherLength ^ tail ^ tailMask)];
                        // (a ^ b) + 2(a & b) equals a + b, so this key byte becomes the byte sum
                        // of the two key bytes, truncated to 8 bits. The key array is changed in
                        // place as well as the data.
                        keyBuf[keyIndex] = (byte) ((byte) (otherByte ^ keyByte) + (byte) ((byte) 2 * (byte) (otherByte & keyByte)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    return;
                case 975213712:
                    {
                        int length = dataBuf.length;
                        int negTail = 0 - tailIndex;
                        int sourceLength = dataBuf.length;
                        int notTail = ~negTail;
                        byte dataByte = dataBuf[(sourceLength | negTail) - (notTail & 0xd8e528c6 & sourceLength) + ((negTail | 0xd8e528c6) & sourceLength)];
                        int keyLength = dataBuf.length;
                        byte keyByte = keyBuf[(notTail ^ keyLength) + (keyLength | negTail) * 2 + 1];
                        // (length | negTail) * 2 - (length ^ negTail) equals length - tailIndex.
                        // The stored byte is keyByte ^ dataByte, because a - b + 2(~a & b) equals
                        // a ^ b.
                        dataBuf[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // ~x + 2x equals x - 1, so tailIndex 3 gives remainder 2. The loop leaves
                        // the tail path once tailIndex is below 2.
                        remainder = ~tailIndex + tailIndex * 2;
                        long position = tailIndex;
                        long limit = 2;
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = 986083301;
                        }
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                case 1548321255:
                    {
                        // (length & ~tail) - (~length & tail) equals length - tail. Inputs shorter
                        // than 4 bytes, empty ones included, have no full word, so flag becomes 0
                        // and the word step is skipped.
                        int length = data.length;
                        int tail = 0 - (0 - data.length % 4);
                        if ((length & ~tail) - (~length & tail) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        keyBuf = key;
                        dataBuf = source;
                        offset = 0;
                        continue;
                    }
                default:
                    continue;
            }
            // Reached only through the break statements in the two remainder checks above.
            state = -1138188205;
        }
    }

    /**
     * The tamper count is read again each time it is used, so the value passed to flushEvidence
     * and the value passed to reportCode come from separate calls.
     */
    public final void reportResult(CheckResult result) {
        byte[] resultName = {};
        decodeBytes(resultName, new byte[] {});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNull(result, new String(resultName, charset).intern());
        this.sink.getCounts().getTamperCount();
        byte[] timedKey = {};
        decodeBytes(timedKey, new byte[] {});
        this.recordTimedResult(new String(timedKey, charset).intern(), result);
        // hasIssue and isDetected are tested separately, so one result can flush evidence and also
        // report a code.
        if (result.hasIssue()) {
            byte[] issueKey = {};
            decodeBytes(issueKey, new byte[] {});
            this.flushEvidence(new String(issueKey, charset).intern(), this.sink.getCounts().getTamperCount());
        }

        if (result.isDetected()) {
            ThreatSink sink = this.sink;
            Integer value = sink.getCounts().getTamperCount();
            byte[] codeBytes = {};
            decodeBytes(codeBytes, new byte[] {});
            sink.reportCode(value, new String(codeBytes, charset).intern());
        }
    }

    public final void setEnabled(boolean enabled) {
        // Only the ENABLED position of the shared bit field changes; the other flags keep their
        // values.
        this.flags.updateFlag(FlagTable.BitPosition.ENABLED, enabled);
    }

    /**
     * A marker type with no state. Its second constructor takes the DefaultConstructorMarker that
     * the static initializer passes as null.
     */
    public static final class Sentinel {
        public Sentinel() {
        }

        public Sentinel(DefaultConstructorMarker marker) {
        }
    }

    // This file's own IndexMath: its combine differs from the package's.
    private static final class IndexMath {
        static int combine(int a, int b, int c, int d) {
            return a + b + c - d;
        }
    }

    // This file's own LengthMath: its combine differs from the package's.
    private static final class LengthMath {
        static int combine(int a, int b, int c, int d) {
            // c and d are ignored. Java's % takes the sign of a, and a here is an array length, so
            // the result runs from 0 to b - 1.
            return a % b;
        }
    }
}
