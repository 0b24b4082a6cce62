package com.zallador.talsec.security;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Logger {
    public static final Logger INSTANCE = new Logger();

    // Decrypts data in place with the given key
    public static void decryptBytes(byte[] data, byte[] key) {
        if (key.length == 0) return; // no key: the data stays as it is
        int seed = ClassNames.keyFor(Logger.class, -1);
        int blockEnd = (seed | 0x954fecc5) - ((0x14decc5 | seed) ^ 0x9402a001) + 537399298 ^ 0xb40ab003;
        short[] keyWords = null;
        int state = -1740520186;
        int index = 0;
        short first = 0;
        short second = 0;
        short sum = 0;
        int round = 0;
        while (true) {
            int offset;
            int base;
            switch (state) {
                case -2143294076:
                    state = index < blockEnd ? -1809249287 : 974072829;
                    continue;
                case -2038999444:
                    {
                        int left = (short) ((first << ShiftMath.compute(-1985986387, 2, -1985986391, -1985986387))
                                + keyWords[2]) ^ first + sum;
                        short word = keyWords[3];
                        int shifted = -(first >>> 5);
                        int combined = shifted | word;
                        int right = combined - shifted * 2 + (shifted ^ word ^ combined);
                        int delta = -MixMath.compute(right | ~left, 2, right - left, 2);
                        second = (short) CombineMath.compute(second, 3,
                                -(MergeMath.compute(second, -4, 1, delta) | delta & 2), 1);
                        first -= (short) ((second << 4) + keyWords[0]) ^ (sum | second) - (~second & 0x20 & sum)
                                + ((0x20 | second) & sum) ^ (second >>> 5) + keyWords[1];
                        sum = (short) StepMath.compute(5638, 2, 29227, sum);
                        round++;
                        break;
                    }
                case -1809249287:
                    {
                        Class<Logger> owner = Logger.class;
                        byte current = data[index];
                        int low = 255 - (current | 0xff) + (ClassNames.keyFor(owner, current) + 32);
                        first = (short) ((data[(1 & index) * 2 + (1 ^ index)]
                                & (ClassNames.keyFor(Logger.class, -1) - 1954201198 ^ 0x8b85418e)) << 8 | low);
                        int negIndex = -index;
                        int mixed = negIndex | 2;
                        second = (short) (data[mixed - negIndex * 2 + (negIndex ^ 2 ^ mixed)] & 0xff
                                | (data[index + 3] & 0xff) << 8);
                        sum = -14624;
                        round = 0;
                        break;
                    }
                case -1740520186:
                    keyWords = new short[4];
                    state = 766056152;
                    index = 0;
                    continue;
                case -1489518479:
                    {
                        int low = key[(~index & 2) * (~2 & index) + (2 & index) * (2 | index)] & 0xff;
                        int high = (key[index * 2
                                + ((ClassNames.keyFor(Logger.class, -1) | 0xfff7dfff) - -67642971 ^ 0x408265b)]
                                & 0xff) << ((ClassNames.keyFor(Logger.class, -1) | 0xfdfffffe) - 1040108734
                                ^ 0xc2013349);
                        keyWords[index] = (short) ((high ^ low) + (low & high));
                        index++;
                        offset = ((ClassNames.keyFor(Logger.class, -1) | 0xf60b90ce) & 0x4505ac40) - 2004872944;
                        base = -533943416;
                        state = base ^ offset;
                        continue;
                    }
                case -473033593:
                    {
                        int length = data.length;
                        int negIndex = -index;
                        int negLength = -length;
                        int mixed = negLength | negIndex;
                        data[mixed - negLength * 2 + (negLength ^ negIndex ^ mixed)] =
                                (byte) (data[data.length - index] ^ key[index % 8]);
                        index--;
                        offset = MaskMath.compute(0, -1, 268567684,
                                (ClassNames.keyFor(Logger.class, -1) | 0x6d1bd13) & 0x468d5000);
                        base = 836032333;
                        state = base ^ offset;
                        continue;
                    }
                case 766056152:
                    if (index < 4) {
                        offset = SelectMath.compute(1913346235, 2, -1913346236, 1);
                        base = -717449014;
                        state = base ^ offset;
                        continue;
                    }
                    state = 998066383;
                    continue;
                case 974072829:
                    index = data.length % 4;
                    state = 1734050766;
                    continue;
                case 998066383:
                    index = ((ClassNames.keyFor(Logger.class, -1) | 0x12b95885) & 0x16208a48) - 1996488432
                            ^ 0x9f208b58;
                    blockEnd = data.length - data.length % 4;
                    state = -2143294076;
                    continue;
                case 1314339506:
                    return;
                case 1734050766:
                    state = index > 0 ? -473033593 : 1314339506;
                    continue;
                case 1771480224:
                    data[index] = (byte) (first & 0xff);
                    data[index + 1] = (byte) (first >> 8 & 0xff);
                    data[LinearMath.linearCombine(-1, 2, 2, 2, index)] =
                            (byte) ((XorMath.compute(678986011, -276825602, 2, -955811613) ^ 0x38f887e2) & second);
                    data[index + 3] = (byte) (second >> (ClassNames.keyFor(Logger.class, -1) + 2092810515
                            ^ 0x7cbdc0fa) & 0xff);
                    index += 4;
                    state = -2143294076;
                    continue;
                case 2093236949:
                    state = round < 32 ? -2038999444 : 1771480224;
                    continue;
                default:
                    offset = CombineMath.compute(45165696, 3, -MergeMath.compute(45165696, -4, 1, -1811807712), 1);
                    base = -361272203;
                    state = base ^ offset;
                    continue;
            }
            state = 2093236949;
        }
    }

    public static final void debug(String tag, String msg) {
        byte[] firstBytes = {};
        decryptBytes(firstBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNull(tag, new String(firstBytes, charset).intern());
        byte[] secondBytes = {};
        decryptBytes(secondBytes, new byte[]{});
        Intrinsics.checkNotNull(msg, new String(secondBytes, charset).intern());
        Log.d(tag, msg);
    }

    public static final void error(String tag, String msg) {
        byte[] firstBytes = {};
        decryptBytes(firstBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNull(tag, new String(firstBytes, charset).intern());
        byte[] secondBytes = {};
        decryptBytes(secondBytes, new byte[]{});
        Intrinsics.checkNotNull(msg, new String(secondBytes, charset).intern());
        Log.e(tag, msg);
    }

    public static final void info(String tag, String msg) {
        byte[] firstBytes = {};
        decryptBytes(firstBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNull(tag, new String(firstBytes, charset).intern());
        byte[] secondBytes = {};
        decryptBytes(secondBytes, new byte[]{});
        Intrinsics.checkNotNull(msg, new String(secondBytes, charset).intern());
        Log.i(tag, msg);
    }

    public static final void logThrowable(Throwable t) {
        byte[] encoded = {-118};
        decryptBytes(encoded, new byte[]{});
        Intrinsics.checkNotNull(t, new String(encoded, StandardCharsets.UTF_8).intern());
    }

    public static final void verbose(String tag, String msg) {
        byte[] firstBytes = {};
        decryptBytes(firstBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNull(tag, new String(firstBytes, charset).intern());
        byte[] secondBytes = {};
        decryptBytes(secondBytes, new byte[]{});
        Intrinsics.checkNotNull(msg, new String(secondBytes, charset).intern());
        Log.v(tag, msg);
    }

    public static final void warning(String tag, String msg) {
        byte[] firstBytes = {};
        decryptBytes(firstBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNull(tag, new String(firstBytes, charset).intern());
        byte[] secondBytes = {};
        decryptBytes(secondBytes, new byte[]{});
        Intrinsics.checkNotNull(msg, new String(secondBytes, charset).intern());
        Log.w(tag, msg);
    }

    // This file's own MixMath: its compute differs from the package's.
    private static final class MixMath {
        static int compute(int a, int b, int c, int d) {
            return a * b - c + d;
        }
    }
}
