/*
 * Abstract probe that records each CheckResult under decoded keys, mirrors detection into the
 * ROOT_CHECK bit of a shared BitField and reports a code to the ThreatSink on detection.
 * applyResult is the entry point: it calls setCheckEnabled, then recordTimedResult, and depending
 * on the result it also calls flushEvidenceIfChanged and reportCode. Those last two receive the
 * root value read from the sink's counts. isTriggered always answers true and isBlocking always
 * answers false. Every string key comes from a byte array run through the private in-place
 * decodeBytes.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class RootDetectorBase extends BaseProbe {
    public static final int DEFAULT_LEVEL = 1;
    public static final String adminPrefKey;
    public static final String adminIntPrefKey;
    /**
     * Shared flag set; this class writes only its ROOT_CHECK bit, and only through
     * setCheckEnabled.
     */
    public final BitField flags;
    /**
     * Kept in its own field as well as passed to the BaseProbe constructor; applyResult and
     * isBlocking read counts from it.
     */
    public final ThreatSink sink;

    static {
        // Decoded and interned once at class load, in the same way applyResult builds its per-call
        // keys.
        byte[] prefKeyBytes = {};
        decodeBytes(prefKeyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        adminPrefKey = new String(prefKeyBytes, charset).intern();
        byte[] intPrefKeyBytes = {};
        decodeBytes(intPrefKeyBytes, new byte[]{});
        adminIntPrefKey = new String(intPrefKeyBytes, charset).intern();
    }

    public RootDetectorBase(ThreatReporter reporter, BitField flags, ThreatSink sink) {
        super(reporter, sink);
        this.flags = flags;
        this.sink = sink;
    }

    @Override
    public boolean isTriggered() {
        return true;
    }

    @Override
    public boolean isBlocking() {
        // The getRoot() value is discarded, and the method returns false whatever it is.
        sink.getCounts().getRoot();
        return false;
    }

    // Decodes the data bytes in place with the given key.
    private static void decodeBytes(byte[] data, byte[] key) {
        // Unlike CheckStateStore.decodeBytes, there is no early return for an empty key. Writes
        // still reach data itself through target.
        byte[] source = data;
        byte[] keyBytes = null;
        int tail = 0;
        int offset = 0;
        int tailIndex = 0;
        // Each pass mixes state through PairMixer into a case value, and that case sets the next
        // state. Case 373627814 holds the only return.
        int state = 1180709023;
        byte[] target = null;
        while (true) {
            int highBits = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int flag = 1;
            int mixed = PairMixer.mix(shifted, highBits, 1, -1 - shifted | -1 - highBits);
            int stateKey = (mixed ^ 0xf3f8baed) + (mixed & 0xf3f8baed) * 2;
            state = 1621215041;
            switch (stateKey - 814310662 - (stateKey & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        int length = target.length;
                        int tailPos = 0 - (0 - tail);
                        // The index reduces to length - tail. The NaN comparison is false and
                        // yields 1, so flag stays 1 and state becomes 1565752577.
                        double keyValue = (byte) keyBytes[(length & ~tailPos) * 2 - (length ^ tailPos)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        tailIndex = tail;
                        continue;
                    }
                case -870579640:
                    {
                        // When offset is a multiple of 4, index3 is offset + 3 and index2 is
                        // offset + 2; offset 4 gives 7 and 6.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[index3];
                        int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyShifted2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((keyHigh | (~keyShifted2 | 0xb46b5cf6)) - (keyShifted2 & 0xb46b5cf6 | keyHigh));
                        int index1 = MaskMixer.mix(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyShifted1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = (keyShifted1 + keyUpper - (keyShifted1 & keyUpper) & ~keyByte0) + keyByte0;
                        byte dataTop = (byte) target[index3];
                        int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataShifted2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataHigh | (~dataShifted2 | 0xaf2f3113)) - (0xaf2f3113 & dataShifted2 | dataHigh));
                        int dataByte1 = target[index1] & 0xff;
                        int dataShifted1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataPartial = PairMixer.mix(dataShifted1, dataUpper, 1, -1 - dataShifted1 | -1 - dataUpper);
                        int dataWord = dataPartial - 1 - (~(target[offset] & 0xff) | dataPartial);
                        double keyWordValue = keyWord;
                        // The NaN comparison is false, so the shift amount is 1 >>> 31, which is
                        // 0.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        // (x ^ c) + 2*(x & c) equals x + c, so addend is shiftedKey + 0xe715d017
                        // modulo 2^32. word is addend XORed with the data word.
                        int addend = (shiftedKey ^ 0xe715d017) + (0xe715d017 & shiftedKey) * 2;
                        int word = addend + dataWord - (addend & dataWord) * 2;
                        target[offset] = (byte) word;
                        target[index1] = (byte) (word >>> 8);
                        target[index2] = (byte) (word >>> 16);
                        target[index3] = (byte) (word >>> 24);
                        // (x ^ 4) + 2*(x & 4) equals x + 4, which steps to the next four-byte
                        // group.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int tailSize = LengthMixer.mix(target.length, 4, 0, 0);
                        long current = offset;
                        // limit is length - tailSize, and the word state is set again only while
                        // offset is below it.
                        long limit = (length & ~tailSize) * 2 - (length ^ tailSize);
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                        }
                        continue;
                    }
                case -97532338:
                    {
                        tail = target.length % 4;
                        long current = tail;
                        long limit = 1;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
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
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int keyIndex = IndexMixer.mix(0, length & 2 | OffsetMixer.mix(negIndex, -4, 1, length), negIndex * 3, 1);
                        byte keyByte = keyBytes[keyIndex];
                        int lengthForOther = target.length;
                        int posIndex = 0 - negIndex;
                        int combined = posIndex | lengthForOther;
                        byte otherKeyByte = keyBytes[PositionMixer.mix(posIndex, 2, combined, lengthForOther ^ posIndex ^ combined)];
                        // (o ^ k) + 2*(o & k) equals o + k, so the key byte becomes otherKeyByte +
                        // keyByte modulo 256 in the caller's key array.
                        keyBytes[keyIndex] = (byte) ((byte) (otherKeyByte ^ keyByte) + (byte) ((byte) 2 * (byte) (otherKeyByte & keyByte)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    return;
                case 975213712:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int lengthForData = target.length;
                        int inverted = ~negIndex;
                        // The data index reduces to length - tailIndex, and the write below goes
                        // to that same byte.
                        byte dataByte = target[(lengthForData | negIndex) - (inverted & 0xd8e528c6 & lengthForData) + ((negIndex | 0xd8e528c6) & lengthForData)];
                        int lengthForKey = target.length;
                        byte keyByte = keyBytes[(inverted ^ lengthForKey) + (lengthForKey | negIndex) * 2 + 1];
                        // (k - d) + 2*(~k & d) equals k ^ d, so this tail byte is XORed with a key
                        // byte.
                        target[(length | negIndex) * 2 - (length ^ negIndex)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // ~x + 2x equals x - 1, so tail steps down by one; tailIndex 3 gives 2.
                        tail = ~tailIndex + tailIndex * 2;
                        long current = tailIndex;
                        long limit = 2;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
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
                        int length = data.length;
                        int remainder = 0 - (0 - data.length % 4);
                        // remainder is length % 4, and the test is length - remainder <= 0, so
                        // data shorter than four bytes gets flag 0.
                        if ((length & ~remainder) - (~length & remainder) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        // keyBytes is the caller's array, so key bytes rewritten during decoding
                        // stay changed after the call.
                        keyBytes = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                default:
                    continue;
            }
            state = -1138188205;
        }
    }

    public void applyResult(CheckResult result) {
        // The getRoot() result is discarded. isDetected sets the ROOT_CHECK flag before anything
        // is recorded.
        this.sink.getCounts().getRoot();
        setCheckEnabled(result.isDetected());
        byte[] resultKeyBytes = {};
        decodeBytes(resultKeyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        recordTimedResult(new String(resultKeyBytes, charset).intern(), result);
        // The evidence flush depends only on hasIssue, separate from isDetected, so both blocks
        // can run for one result.
        if (result.hasIssue()) {
            byte[] levelKeyBytes = {};
            decodeBytes(levelKeyBytes, new byte[]{});
            flushEvidenceIfChanged(new String(levelKeyBytes, charset).intern(), this.sink.getCounts().getRoot());
        }
        if (result.isDetected()) {
            ThreatSink sink = this.sink;
            // The root value read here goes to reportCode together with the decoded code string.
            Integer currentLevel = sink.getCounts().getRoot();
            byte[] codeBytes = {};
            decodeBytes(codeBytes, new byte[]{});
            sink.reportCode(currentLevel, new String(codeBytes, charset).intern());
        }
    }

    /**
     * Passes enabled to updateFlag as the value for the ROOT_CHECK bit; applyResult supplies
     * result.isDetected().
     */
    public final void setCheckEnabled(boolean enabled) {
        flags.updateFlag(FlagTable.BitPosition.ROOT_CHECK, enabled);
    }
}
