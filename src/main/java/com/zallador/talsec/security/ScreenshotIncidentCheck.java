/*
 * Records screenshot incidents against a CheckStateStore and reports a fixed CheckResult each time
 * reportIncident runs. Construction passes reporter and sink to ScreenshotIncidentCheckBase, then
 * null-checks all three arguments and keeps the store. reportIncident first calls setMarker once
 * more than a day has passed since the store's stored value. It then adds a check entry while the
 * stored count is below MAX_COUNT, and finally reports the result. Strings such as the label and
 * parameter names come from this file's own decode, which rewrites byte arrays in place with a key
 * and uses the nested OrMix.
 */
package com.zallador.talsec.security;

import android.content.Context;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ScreenshotIncidentCheck extends ScreenshotIncidentCheckBase {
    public static final String label;
    public static final Companion Companion;
    /**
     * Cap on the stored count: a count of 9 still adds a check and increments the total, a count
     * of 10 or more does not.
     */
    public static final int MAX_COUNT = 10;
    /**
     * 24 * 60 * 60 * 1000 milliseconds, the gap beyond which reportIncident calls setMarker.
     */
    public static final long MILLIS_PER_DAY = 86400000L;
    /**
     * Read and written by reportIncident; final and set once in the constructor.
     */
    public final CheckStateStore store;

    static {
        byte[] labelBytes = {};
        decode(labelBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        label = new String(labelBytes, charset).intern();
        Companion = new Companion(null);
    }

    public ScreenshotIncidentCheck(ThreatReporter reporter, ThreatSink sink, CheckStateStore store) {
        // super runs before the checks, so the base receives reporter and sink before either is
        // checked here.
        super(reporter, sink);
        byte[] firstBytes = {};
        decode(firstBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullParameter(reporter, new String(firstBytes, charset).intern());
        byte[] secondBytes = {};
        decode(secondBytes, new byte[]{});
        Intrinsics.checkNotNullParameter(sink, new String(secondBytes, charset).intern());
        byte[] thirdBytes = {};
        decode(thirdBytes, new byte[]{});
        // store is checked last, after reporter and sink have passed their checks.
        Intrinsics.checkNotNullParameter(store, new String(thirdBytes, charset).intern());
        this.store = store;
    }

    // Decodes the data bytes in place with the given key bytes.
    private static void decode(byte[] data, byte[] key) {
        // Same layout as the base detector's routine with its own state values: setup, whole
        // 4-byte words, then trailing bytes one at a time. Key bytes for the trailing part are
        // rewritten as sums of two key bytes, so both arrays change in place.
        byte[] input = data;
        byte[] keyBuf = null;
        int tail = 0;
        int offset = 0;
        int tailIndex = 0;
        int state = 1180709023;
        byte[] dataBuf = null;
        while (true) {
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int flag = 1;
            // With these arguments OrMix returns stateShifted | stateHigh: (~a | ~b) is -1 - (a &
            // b), and a + b + 1 - 1 - (a & b) equals a | b; for 5 and 3 the sum is 5 + 3 + 1 +
            // (-2) = 7.
            int merged = OrMix.compute(stateShifted, stateHigh, 1, -1 - stateShifted | -1 - stateHigh);
            int selector = (merged ^ 0xf3f8baed) + (merged & 0xf3f8baed) * 2;
            // Default next state for cases that do not set one.
            state = 1621215041;
            switch (selector - 814310662 - (selector & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        int length = dataBuf.length;
                        int tailCopy = 0 - (0 - tail);
                        double value = (byte) keyBuf[(length & ~tailCopy) * 2 - (length ^ tailCopy)];
                        // Comparisons with NaN are false, so the expression is 1 and flag stays
                        // set.
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        // Carries the current trailing count into tailIndex for the key update and
                        // the byte rewrite.
                        tailIndex = tail;
                        continue;
                    }
                case -870579640:
                    {
                        // For an aligned offset these indices name bytes offset+3, offset+2 and
                        // offset+1, and the word is written back lowest byte first.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBuf[index3];
                        int keyPart3 = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBuf[index2] & 0xff;
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyHigh = ~((keyPart3 | (~keyPart2 | 0xb46b5cf6)) - (keyPart2 & 0xb46b5cf6 | keyPart3));
                        int index1 = IncrementMix.compute(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                        int keyByte1 = keyBuf[index1] & 0xff;
                        int keyPart1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = keyBuf[offset] & 0xff;
                        int keyWord = (keyPart1 + keyHigh - (keyPart1 & keyHigh) & ~keyByte0) + keyByte0;
                        byte dataByte3 = (byte) dataBuf[index3];
                        int dataPart3 = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = dataBuf[index2] & 0xff;
                        int dataPart2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataHigh = ~((dataPart3 | (~dataPart2 | 0xaf2f3113)) - (0xaf2f3113 & dataPart2 | dataPart3));
                        int dataByte1 = dataBuf[index1] & 0xff;
                        int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataMerged = OrMix.compute(dataPart1, dataHigh, 1, -1 - dataPart1 | -1 - dataHigh);
                        int dataWord = dataMerged - 1 - (~(dataBuf[offset] & 0xff) | dataMerged);
                        double keyValue = keyWord;
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // (a ^ c) + (a & c) * 2 equals a + c, so the constant is added to the key
                        // word; the following sum minus twice the AND is an XOR with the data
                        // word.
                        int maskedKey = (shiftedKey ^ 0xe715d017) + (0xe715d017 & shiftedKey) * 2;
                        int word = maskedKey + dataWord - (maskedKey & dataWord) * 2;
                        dataBuf[offset] = (byte) word;
                        dataBuf[index1] = (byte) (word >>> 8);
                        dataBuf[index2] = (byte) (word >>> 16);
                        dataBuf[index3] = (byte) (word >>> 24);
                        // Advances offset by 4, since (a ^ 4) + (a & 4) * 2 is a + 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = dataBuf.length;
                        int remainder = RemainderMix.compute(dataBuf.length, 4, 0, 0);
                        long position = offset;
                        // Equals length minus the RemainderMix result; the word loop continues
                        // while offset is below it.
                        long limit = (length & ~remainder) * 2 - (length ^ remainder);
                        if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                        }
                        continue;
                    }
                case -97532338:
                    {
                        // A remainder of 0 selects a different next state from a remainder of 1 to
                        // 3.
                        tail = dataBuf.length % 4;
                        long current = tail;
                        long bound = 1;
                        int less = (current < bound ? -1 : current == bound ? 0 : 1) >>> 31 & 1;
                        if (less != 0) {
                            state = 986083301;
                        }
                        if (less != 0) {
                            continue;
                        }
                        break;
                    }
                case 298177592:
                    {
                        int length = dataBuf.length;
                        int negIndex = 0 - tailIndex;
                        int keyIndex = IndexMix.compute(0, length & 2 | OffsetMix.compute(negIndex, -4, 1, length), negIndex * 3, 1);
                        byte keyByte = keyBuf[keyIndex];
                        int size = dataBuf.length;
                        int index = 0 - negIndex;
                        int either = index | size;
                        byte otherByte = keyBuf[SumMix.compute(index, 2, either, size ^ index ^ either)];
                        // (o ^ k) + 2 * (o & k) equals o + k, so the key byte becomes the sum of
                        // two key bytes.
                        keyBuf[keyIndex] = (byte) ((byte) (otherByte ^ keyByte) + (byte) ((byte) 2 * (byte) (otherByte & keyByte)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    return;
                case 975213712:
                    {
                        int length = dataBuf.length;
                        int negIndex = 0 - tailIndex;
                        int size = dataBuf.length;
                        int inverted = ~negIndex;
                        byte dataByte = dataBuf[(size | negIndex) - (inverted & 0xd8e528c6 & size) + ((negIndex | 0xd8e528c6) & size)];
                        int total = dataBuf.length;
                        byte keyByte = keyBuf[(inverted ^ total) + (total | negIndex) * 2 + 1];
                        // k - d + 2 * (~k & d) equals k ^ d, and the target index length +
                        // negIndex is length minus tailIndex, so the byte at that distance from
                        // the end is XORed with a key byte.
                        dataBuf[(length | negIndex) * 2 - (length ^ negIndex)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // ~x + 2x equals x - 1, so the trailing count drops by one per pass; for
                        // tailIndex 3 it becomes 2.
                        tail = ~tailIndex + tailIndex * 2;
                        long current = tailIndex;
                        long bound = 2;
                        // Below 2, the final trailing byte has been done.
                        int less = (current < bound ? -1 : current == bound ? 0 : 1) >>> 31 & 1;
                        if (less != 0) {
                            state = 986083301;
                        }
                        if (less != 0) {
                            continue;
                        }
                        break;
                    }
                case 1548321255:
                    {
                        // length - length % 4 is the whole-word part: 0 for a 3-byte array skips
                        // the word loop, 8 for 11 bytes enters it.
                        int length = data.length;
                        int tailLength = 0 - (0 - data.length % 4);
                        if ((length & ~tailLength) - (~length & tailLength) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        keyBuf = key;
                        dataBuf = input;
                        offset = 0;
                        continue;
                    }
                default:
                    continue;
            }
            state = -1138188205;
        }
    }

    /**
     * Only checks that context is non-null and keeps nothing from it.
     */
    @Override
    public void initialize(Context context) {
        byte[] contextBytes = {};
        decode(contextBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullParameter(context, new String(contextBytes, charset).intern());
    }

    public final void reportIncident() {
        // Read once, so the day comparison in this call uses a single time.
        long currentTimeMillis = System.currentTimeMillis();
        Long storeValue = store.getStoredLongValue();
        // Strictly greater: with a stored value of 0, a time of 86400000 does not call setMarker
        // but 86400001 does; a null stored value skips the check.
        if (storeValue != null && currentTimeMillis - storeValue > MILLIS_PER_DAY) {
            store.setMarker();
        }
        // Read after the possible setMarker call; the check and the increment are two separate
        // store calls.
        if (store.getStoredCount() < MAX_COUNT) {
            store.incrementTotal();
            byte[] nameBytes = {};
            decode(nameBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String name = new String(nameBytes, charset).intern();
            byte[] valueBytes = {};
            decode(valueBytes, new byte[]{});
            // The name and value strings are decoded fresh on each call.
            addCheck(name, new String(valueBytes, charset).intern());
        }
        // Reported whether or not the cap was reached, always with the flags false, true, true.
        reportResult(new CheckResult(false, true, true));
    }

    /**
     * Empty holder for the static Companion field; the marker constructor does the same as the
     * no-argument one.
     */
    public static final class Companion {
        public Companion() {}

        public Companion(DefaultConstructorMarker marker) {}
    }

    // This file's own OrMix: its compute differs from the package's.
    private static final class OrMix {
        /**
         * Plain sum of four ints; overflow wraps as Java int arithmetic does, which the bit
         * identities at its call sites rely on.
         */
        static int compute(int a, int b, int c, int d) {
            return a + b + c + d;
        }
    }
}
