package com.zallador.talsec.security;

import com.zallador.talsec_security.security.api.SuspiciousAppInfo;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class BaseSecurityCheck2 extends AbstractEventReporter {
    public static final String EMPTY_TEXT_E_l;
    public static final Sentinel SENTINEL_SEN;
    public final CheckConfig reporter;

    static {
        byte[] text = {};
        decode(text, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        EMPTY_TEXT_E_l = new String(text, charset).intern();
        SENTINEL_SEN = new Sentinel(null);
    }

    public static final class Sentinel {
        public Sentinel() {
        }

        public Sentinel(DefaultConstructorMarker marker) {
        }
    }

    public BaseSecurityCheck2(ThreatReporter threatReporter, CheckConfig reporter) {
        super(threatReporter);
        byte[] reporterName = {};
        decode(reporterName, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNull(threatReporter, new String(reporterName, charset).intern());
        byte[] secondReporterName = {};
        decode(secondReporterName, new byte[]{});
        Intrinsics.checkNotNull(reporter, new String(secondReporterName, charset).intern());
        this.reporter = reporter;
    }

    @Override // com.zallador.talsec.security.AbstractEventReporter
    public boolean isTriggered() {
        return false;
    }

    @Override // com.zallador.talsec.security.AbstractEventReporter
    public boolean isBlocking() {
        return false;
    }

    // Transforms data in place with the given key.
    private static void decode(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] target = null;
        int state = -585497720;
        int tailStart = 0;
        int wordIndex = 0;
        int tailIndex = 0;
        byte[] keyBytes = null;
        while (true) {
            int lowPart = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int highPart = state >>> 8;
            int mixed = ~((~highPart | 0xf1cb17fb | lowPart) - (highPart & 0xf1cb17fb | lowPart));
            int folded = -1081514022 - (mixed & 2 | -10362931 - mixed);
            int branch = IntMath3.mulSub(folded | 0xe67a7917, 2, folded, -428181225);
            state = 2100390411;
            int flag = 1;
            switch (branch) {
                case -1819084085:
                    {
                        int length = target.length;
                        int negTail = 0 - tailStart;
                        int dataLength = target.length;
                        int tailOffset = 0 - negTail;
                        byte dataByte = target[(dataLength & ~tailOffset) - (~dataLength & tailOffset)];
                        int keyLength = target.length;
                        byte keyByte = keyBytes[(keyLength | negTail) - (~negTail & 0x9bfb9859 & keyLength) + ((0x9bfb9859 | negTail) & keyLength)];
                        target[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (keyByte | dataByte))
                                - (byte) keyByte) - (byte) dataByte);
                        tailIndex = 4 - (5 - tailStart | tailStart & 2);
                        long current = tailStart;
                        long limit = 2;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = 2100390411;
                        } else {
                            state = -897645243;
                        }
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                case -1350640889:
                    {
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        if ((length | negRemainder) - (~negRemainder & 0x3831aa16 & length) + ((0x3831aa16 | negRemainder) & length) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -897645243 : 1251644638;
                        if (flag != 0) {
                            state = -1469476344;
                        }
                        keyBytes = key;
                        target = source;
                        wordIndex = 0;
                        continue;
                    }
                case -477594107:
                    {
                        int length = target.length;
                        int negTail = 0 - tailStart;
                        int keyPos = (length | negTail) - (~negTail & 0xe14783f0 & length) + ((0xe14783f0 | negTail) & length);
                        byte keyByte = keyBytes[keyPos];
                        int otherLength = target.length;
                        byte otherByte = keyBytes[(negTail | otherLength) * 2 - (otherLength ^ negTail)];
                        int negated = (byte) 0 - (byte) keyByte;
                        int combined = negated | otherByte;
                        keyBytes[keyPos] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negated))
                                + (byte) (otherByte ^ negated ^ combined));
                        state = -1057239115;
                        continue;
                    }
                case 769572960:
                    return;
                case 783648904:
                    {
                        int thirdPos = wordIndex + 4 + (-1 - wordIndex | 0xfffffffc);
                        byte keyTopByte = (byte) keyBytes[thirdPos];
                        int keyTop = (keyTopByte & 0x1000000) * (keyTopByte | 0x1000000) + (keyTopByte & 0xfeffffff) * (~keyTopByte & 0x1000000);
                        int evenBit = wordIndex & 2;
                        int secondPos = wordIndex + 2 - evenBit;
                        int keyMid = keyBytes[secondPos] & 0xff;
                        int keyMidShifted = keyMid * (~keyMid & 0x10000);
                        int keyUpper = ~((keyTop | (~keyMidShifted | 0x1bdaa809)) - (keyMidShifted & 0x1bdaa809 | keyTop));
                        int firstPos = wordIndex + 1 - (wordIndex & 1);
                        int keyLow = keyBytes[firstPos] & 0xff;
                        int keyLowShifted = keyLow * (~keyLow & 0x100);
                        int keyUpperThree = ~((keyUpper | (~keyLowShifted | 0x4f34c9ef)) - (keyLowShifted & 0x4f34c9ef | keyUpper));
                        int keyBase = keyBytes[wordIndex] & 0xff;
                        int keyWord = IntMath2.sum(keyUpperThree, keyBase, 1, -1 - keyUpperThree | -1 - keyBase);
                        byte dataTopByte = (byte) target[thirdPos];
                        int dataTop = (dataTopByte & 0x1000000) * (dataTopByte | 0x1000000) + (dataTopByte & 0xfeffffff) * (~dataTopByte & 0x1000000);
                        int dataMid = target[secondPos] & 0xff;
                        int dataMidShifted = dataMid * (~dataMid & 0x10000);
                        int dataUpper = BlendMath.compute(~dataTop & 0x622bed86 & dataMidShifted, dataMidShifted, dataTop, (0x622bed86 | dataTop) & dataMidShifted);
                        int dataLow = target[firstPos] & 0xff;
                        int dataLowShifted = dataLow * (~dataLow & 0x100);
                        int dataUpperThree = ~((dataUpper | (~dataLowShifted | 0x853f6546)) - (0x853f6546 & dataLowShifted | dataUpper));
                        int dataBase = target[wordIndex] & 0xff;
                        int dataWord = IntMath2.sum(dataUpperThree, dataBase, 1, -1 - dataUpperThree | -1 - dataBase);
                        double keyWordValue = keyWord;
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int result = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        target[wordIndex] = (byte) result;
                        target[firstPos] = (byte) (result >>> 8);
                        target[secondPos] = (byte) (result >>> 16);
                        target[thirdPos] = (byte) (result >>> 24);
                        wordIndex = -11 - (-15 - wordIndex | evenBit);
                        int length = target.length;
                        int lengthPart = RemainderMath.compute(target.length, 4, 0, 0);
                        long current = wordIndex;
                        long limit = (length & ~lengthPart) * 2 - (length ^ lengthPart);
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = -897645243;
                        } else {
                            state = 1251644638;
                        }
                        if (below != 0) {
                            state = -1469476344;
                        }
                        continue;
                    }
                case 1758587480:
                    {
                        int length = target.length;
                        int negTail = 0 - tailIndex;
                        double probe = (byte) keyBytes[(length | negTail) - (0x310b7971 & ~negTail & length) + ((negTail | 0x310b7971) & length)];
                        if ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1057239115;
                        } else {
                            state = -897645243;
                        }
                        tailStart = tailIndex;
                        continue;
                    }
                case 2013813686:
                    {
                        tailIndex = target.length % 4;
                        long current = tailIndex;
                        long limit = 1;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (below == 0) {
                            state = -897645243;
                        }
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    state = -897645243;
                    continue;
            }
            state = -2079636786;
        }
    }

    public final void report(CheckResult result, ArrayList<SuspiciousAppInfo> suspiciousApps) {
        byte[] resultName = {};
        decode(resultName, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNull(result, new String(resultName, charset).intern());
        byte[] appsName = {};
        decode(appsName, new byte[]{});
        Intrinsics.checkNotNull(suspiciousApps, new String(appsName, charset).intern());
        byte[] resultKey = {};
        decode(resultKey, new byte[]{});
        recordTimedResult(new String(resultKey, charset).intern(), result);
        if (result.hasIssue()) {
            byte[] issueKey = {};
            decode(issueKey, new byte[]{});
            setInteger(new String(issueKey, charset).intern(), 1);
        }
        if (result.isDetected()) {
            CheckConfig threatReporter2 = this.reporter;
            byte[] appsKey = {};
            decode(appsKey, new byte[]{});
            threatReporter2.reportSuspiciousApps(new String(appsKey, charset).intern(), suspiciousApps);
        }
    }
}
