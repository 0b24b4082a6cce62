package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class GlobalSettingCheckBase extends AbstractEventReporter {

    public static final Sentinel SENTINEL;

    public static final String CONSTANT;
    public final ThreatSink sink;

    static {
        byte[] encoded = {};
        transformInPlace(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        CONSTANT = new String(encoded, charset).intern();
        SENTINEL = new Sentinel(null);
    }

    public GlobalSettingCheckBase(ThreatReporter reporter, final ThreatSink sink) {
        super(reporter);
        byte[] encodedFirst = {};
        transformInPlace(encodedFirst, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(reporter, new String(encodedFirst, charset).intern());
        byte[] encodedSecond = {};
        transformInPlace(encodedSecond, new byte[]{});
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sink, new String(encodedSecond, charset).intern());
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

    public final void reportResult(final CheckResult result) {
        byte[] encodedFirst = {};
        transformInPlace(encodedFirst, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(result, new String(encodedFirst, charset).intern());
        sink.getCounts().getSensorCount();
        byte[] encodedSecond = {};
        transformInPlace(encodedSecond, new byte[]{});
        recordTimedResult(new String(encodedSecond, charset).intern(), result);
        if (result.hasIssue()) {
            byte[] encodedThird = {};
            transformInPlace(encodedThird, new byte[]{});
            flushEvidenceIfChanged(new String(encodedThird, charset).intern(), sink.getCounts().getSensorCount());
        }
        if (result.isDetected()) {
            ThreatSink sink = this.sink;
            Integer counter = sink.getCounts().getSensorCount();
            byte[] encodedThird = {};
            transformInPlace(encodedThird, new byte[]{});
            sink.reportCode(counter, new String(encodedThird, charset).intern());
        }
    }

    public static final class Sentinel {
        public Sentinel() {
        }

        public Sentinel(kotlin.jvm.internal.DefaultConstructorMarker marker) {
        }
    }

    // Decodes the data array in place with the given key; the key array is modified as well.
    private static void transformInPlace(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBytes = null;
        int state = -1003175592;
        int remainder = 0;
        int tailIndex = 0;
        int offset = 0;
        byte[] target = null;
        while (true) {
            int highBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = ~((~shifted | 0xbeb383ec | highBit) - (shifted & 0xbeb383ec | highBit));
            int folded = -1171264002 - (mixed & 2 | -130029571 - mixed);
            state = -1216566512;
            int flag = 1;
            switch (0xbdd888e4 ^ ~folded + (folded | 1) * 2) {
                case -1922532006:
                    {
                        int length = target.length;
                        int negRemainder = 0 - remainder;
                        double keyValue = (byte) keyBytes[IndexSum.compute(0, length & 2 | IndexTerm.compute(negRemainder, -4, 1, length), negRemainder * 3, 1)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 935800592;
                        } else {
                            state = -1671996003;
                        }
                        tailIndex = remainder;
                        continue;
                    }
                case -1486048729:
                    {
                        int length = data.length;
                        int tailLength = 0 - (0 - data.length % 4);
                        if ((length & ~tailLength) - (~length & tailLength) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1515449616 : 935800592;
                        if (flag == 0) {
                            state = -10521562;
                        }
                        keyBytes = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int position = (length | negIndex) * 2 - (length ^ negIndex);
                        byte current = keyBytes[position];
                        int targetLength = target.length;
                        byte previous = keyBytes[(negIndex | targetLength) - (~negIndex & 0x45569591 & targetLength) + ((0x45569591 | negIndex) & targetLength)];
                        keyBytes[position] = (byte) ((byte) ((byte) (previous ^ ~current) + (byte) ((byte) 2 * (byte) (previous | current))) + (byte) 1);
                        state = 935800592;
                        continue;
                    }
                case 256719606:
                    {
                        int byte3Index = offset - 1 - (offset | 0xfffffffc);
                        byte keyHigh = (byte) keyBytes[byte3Index];
                        int keyHighBits = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int byte2Index = offsetPlusTwo - (offset & 2);
                        int keyByte2 = keyBytes[byte2Index] & 0xff;
                        int keyBits2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyPartial = BitMerge.compute(keyBits2, keyHighBits, 1, -1 - keyBits2 | -1 - keyHighBits);
                        int byte1Index = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBytes[byte1Index] & 0xff;
                        int keyBits1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyPartial2 = keyBits1 - 1 - (~keyPartial | keyBits1);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyPartial2 | 0xd2faa664)) - (keyPartial2 & 0xd2faa664 | keyByte0));
                        byte dataHigh = (byte) target[byte3Index];
                        int dataHighBits = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (dataHigh & 0xfeffffff) * (~dataHigh & 0x1000000);
                        int dataByte2 = target[byte2Index] & 0xff;
                        int dataBits2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataByte1 = target[byte1Index] & 0xff;
                        int dataBits1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = target[offset] & 0xff;
                        double keyWordValue = keyWord;
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataPartial = -659933419 - (1983400305 - dataHighBits | dataHighBits & 2);
                        int dataPartial2 = (dataPartial ^ ~dataBits2) + (dataPartial | dataBits2) * 2 + 1;
                        int dataPartial3 = (dataPartial2 ^ dataByte0) + (dataPartial2 & dataByte0) * 2;
                        int dataWord = (dataPartial3 | dataBits1) - (0x8249843b & ~dataBits1 & dataPartial3) + ((dataBits1 | 0x8249843b) & dataPartial3);
                        int result = BitCombine.compute(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        target[offset] = (byte) result;
                        target[byte1Index] = (byte) (result >>> 8);
                        target[byte2Index] = (byte) (result >>> 16);
                        target[byte3Index] = (byte) (result >>> 24);
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int negTail = 0 - target.length % 4;
                        long position = offset;
                        long limit = (length | negTail) * 2 - (length ^ negTail);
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
                        long count = remainder;
                        long one = 1;
                        int below = (count < one ? -1 : count == one ? 0 : 1) >>> 31 & 1;
                        if (below == 0) {
                            state = 935800592;
                        }
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                case 1870596681:
                    return;
                case 1879000533:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int index = 0 - negIndex;
                        int combined = index | length;
                        int targetLength = target.length;
                        byte dataByte = target[(index ^ targetLength) - (~targetLength & index) * 2];
                        int keyLength = target.length;
                        byte keyByte = keyBytes[(negIndex | keyLength) * 2 - (keyLength ^ negIndex)];
                        target[combined - index * 2 + (length ^ index ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                        remainder = ~tailIndex + tailIndex * 2;
                        long position = tailIndex;
                        long two = 2;
                        int below = (position < two ? -1 : position == two ? 0 : 1) >>> 31 & 1;
                        if (below == 0) {
                            state = 935800592;
                        }
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    state = 935800592;
                    continue;
            }
            state = -1058029970;
        }
    }
}
