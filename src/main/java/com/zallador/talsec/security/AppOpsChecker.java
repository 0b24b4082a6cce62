/*
 * Wraps three Android package checks: whether an app-op is allowed for a given app, whether the
 * calling app holds a permission, and whether an app is a preinstalled system app that has not
 * been updated. Each public method first null-checks its arguments with Kotlin intrinsics. The
 * failure messages, the system-service name and the op name are all produced at run time: a byte
 * array is rewritten in place by decodeBytes and then turned into an interned UTF-8 string.
 * decodeBytes is a state machine that XORs whole 4-byte words of the data with the key, then XORs
 * the leftover tail bytes one at a time.
 */
package com.zallador.talsec.security;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import kotlin.jvm.internal.Intrinsics;

public final class AppOpsChecker {
    /**
     * Returns true only when AppOpsManager reports MODE_ALLOWED for the decoded op name, the app's
     * uid and its package. Any other mode, a missing manager or any thrown error gives false.
     */
    public static final boolean isOpAllowed(ApplicationInfo applicationInfo, Context context) {
        byte[] infoMessage = {};
        decodeBytes(infoMessage, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // The message text is decoded at call time. decodeBytes must finish before the String is
        // built, because it rewrites the array in place.
        Intrinsics.checkNotNullParameter(applicationInfo, new String(infoMessage, charset).intern());
        byte[] contextMessage = {};
        decodeBytes(contextMessage, new byte[]{});
        Intrinsics.checkNotNullParameter(context, new String(contextMessage, charset).intern());
        try {
            byte[] serviceName = {};
            decodeBytes(serviceName, new byte[]{});
            Object systemService = context.getSystemService(new String(serviceName, charset).intern());
            // If the service is absent or is not an AppOpsManager, the result is false rather than
            // an exception.
            AppOpsManager appOpsManager = systemService instanceof AppOpsManager ? (AppOpsManager) systemService : null;
            if (appOpsManager == null) {
                return false;
            }
            byte[] opName = {};
            decodeBytes(opName, new byte[]{});
            // checkOpNoThrow reports a denied op as a mode rather than throwing. The uid and
            // packageName must belong to the same app for the check to be meaningful.
            return appOpsManager.checkOpNoThrow(new String(opName, charset).intern(), applicationInfo.uid, applicationInfo.packageName) == AppOpsManager.MODE_ALLOWED;
        } catch (Throwable unused) {
            return false;
        }
    }

    /**
     * checkSelfPermission checks the calling app's own process, not some other package. The
     * permission string is passed through unchanged, and only its nullness is checked.
     */
    public static final boolean isPermissionGranted(Context context, String permission) {
        byte[] contextMessage = {};
        decodeBytes(contextMessage, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullParameter(context, new String(contextMessage, charset).intern());
        byte[] permissionMessage = {};
        decodeBytes(permissionMessage, new byte[]{});
        Intrinsics.checkNotNullParameter(permission, new String(permissionMessage, charset).intern());
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static final boolean isSystemApp(ApplicationInfo applicationInfo) {
        byte[] infoMessage = {};
        decodeBytes(infoMessage, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullParameter(applicationInfo, new String(infoMessage, charset).intern());
        int i = applicationInfo.flags;
        // Both flags are needed. A preinstalled app that has been updated has
        // FLAG_UPDATED_SYSTEM_APP set and so yields false, as does any app installed by the user.
        return (i & ApplicationInfo.FLAG_SYSTEM) != 0 && (i & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
    }

    /**
     * Decodes {@code data} in place using {@code key}, driven by an obfuscated state machine.
     */
    public static void decodeBytes(byte[] data, byte[] key) {
        // Each loop turn derives a selector from state, and the selected case sets the next state.
        // The cases share target, keyBytes, wordIndex, tailIndex and tailCount, so those values
        // carry over from one case to the next. Only the case that returns ends the loop.
        byte[] source = data;
        byte[] target = null;
        int state = -585497720;
        int tailIndex = 0;
        int wordIndex = 0;
        int tailCount = 0;
        byte[] keyBytes = null;
        while (true) {
            // Whichever way bit 24 falls, one term is zero and the other is state times 0x1000000,
            // so high equals state << 24.
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int merged = ~((~shifted | 0xf1cb17fb | high) - (shifted & 0xf1cb17fb | high));
            int mixed = -1081514022 - (merged & 2 | -10362931 - merged);
            int selector = StateMath.compute(mixed | 0xe67a7917, 2, mixed, -428181225);
            // Every case either overwrites this value or leaves it as the default next state for
            // the turn.
            state = 2100390411;
            int flag = 1;
            switch (selector) {
                case -1819084085:
                    {
                        // The tail step XORs one byte. The write index (length | n) * 2 - (length
                        // ^ n) equals length + n, and the read index length1 - index gives the
                        // same position, length - tailIndex. For example, with length 7 and
                        // tailIndex 3, byte 4 is changed.
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int length1 = target.length;
                        int index = 0 - negIndex;
                        byte dataByte = target[(length1 & ~index) - (~length1 & index)];
                        int length2 = target.length;
                        byte keyByte = keyBytes[(length2 | negIndex) - (~negIndex & 0x9bfb9859 & length2) + ((0x9bfb9859 | negIndex) & length2)];
                        // 2 * (k | d) - k - d equals k ^ d, so the tail byte is XORed with a key
                        // byte.
                        target[(length | negIndex) * 2 - (length ^ negIndex)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (keyByte | dataByte))
                                - (byte) keyByte) - (byte) dataByte);
                        // This reduces tailIndex by one: 3 gives 2, 2 gives 1 and 1 gives 0.
                        tailCount = 4 - (5 - tailIndex | tailIndex & 2);
                        long position = tailIndex;
                        long limit = 2;
                        int isBelow = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (isBelow != 0) {
                            state = 2100390411;
                        } else {
                            state = -897645243;
                        }
                        if (isBelow != 0) {
                            continue;
                        }
                        break;
                    }
                case -1350640889:
                    {
                        // Checks whether the data has any whole 4-byte words before the word loop
                        // starts.
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        if ((length | negRemainder) - (~negRemainder & 0x3831aa16 & length) + ((0x3831aa16 | negRemainder) & length) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -897645243 : 1251644638;
                        if (flag != 0) {
                            state = -1469476344;
                        }
                        // keyBytes and target alias the caller's arrays. Every write below
                        // therefore changes the caller's data, and the key case also changes the
                        // caller's key.
                        keyBytes = key;
                        target = source;
                        wordIndex = 0;
                        continue;
                    }
                case -477594107:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int position = (length | negIndex) - (~negIndex & 0xe14783f0 & length) + ((0xe14783f0 | negIndex) & length);
                        byte current = keyBytes[position];
                        int length1 = target.length;
                        // The read index (n | length1) * 2 - (length1 ^ n) equals length -
                        // tailIndex.
                        byte previous = keyBytes[(negIndex | length1) * 2 - (length1 ^ negIndex)];
                        int negated = (byte) 0 - (byte) current;
                        int combined = negated | previous;
                        // Since previous ^ negated ^ (previous | negated) equals previous &
                        // negated, the sum reduces to previous - negated. The key byte becomes
                        // previous + current, with byte wraparound.
                        keyBytes[position] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negated))
                                + (byte) (previous ^ negated ^ combined));
                        state = -1057239115;
                        continue;
                    }
                case 769572960:
                    // This is the only exit. Every other case returns to the loop.
                    return;
                case 783648904:
                    {
                        // For a word index w that is a multiple of 4, this equals w + 3: w = 0
                        // gives 3, and w = 4 gives 7. The lines below give index2 = w + 2 and
                        // index1 = w + 1.
                        int index3 = wordIndex + 4 + (-1 - wordIndex | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[index3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int twoBit = wordIndex & 2;
                        int index2 = wordIndex + 2 - twoBit;
                        int keyByte2 = keyBytes[index2] & 0xff;
                        // For a value from 0 to 255, bit 16 of ~keyByte2 is always set, so this is
                        // keyByte2 * 0x10000. The same reasoning makes keyShifted1 equal to
                        // keyByte1 * 0x100.
                        int keyShifted2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyPartial = ~((keyHigh | (~keyShifted2 | 0x1bdaa809)) - (keyShifted2 & 0x1bdaa809 | keyHigh));
                        int index1 = wordIndex + 1 - (wordIndex & 1);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyShifted1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyPartial2 = ~((keyPartial | (~keyShifted1 | 0x4f34c9ef)) - (keyShifted1 & 0x4f34c9ef | keyPartial));
                        int keyByte0 = keyBytes[wordIndex] & 0xff;
                        int keyWord = WordMath.compute(keyPartial2, keyByte0, 1, -1 - keyPartial2 | -1 - keyByte0);
                        byte dataByte3 = (byte) target[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataShifted2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataPartial = IndexMath.compute(~dataHigh & 0x622bed86 & dataShifted2, dataShifted2, dataHigh, (0x622bed86 | dataHigh) & dataShifted2);
                        int dataByte1 = target[index1] & 0xff;
                        int dataShifted1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataPartial2 = ~((dataPartial | (~dataShifted1 | 0x853f6546)) - (0x853f6546 & dataShifted1 | dataPartial));
                        int dataByte0 = target[wordIndex] & 0xff;
                        int dataWord = WordMath.compute(dataPartial2, dataByte0, 1, -1 - dataPartial2 | -1 - dataByte0);
                        double value = keyWord;
                        // Every comparison with NaN is false, so the ternary yields 1 and 1 >>> 31
                        // is 0. shiftedKey is therefore always keyWord.
                        int shiftedKey = keyWord << ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2 * (a & b) equals a ^ b, so the result is keyWord XOR dataWord.
                        int result = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        // The result is stored back low byte first into positions w through w + 3.
                        target[wordIndex] = (byte) result;
                        target[index1] = (byte) (result >>> 8);
                        target[index2] = (byte) (result >>> 16);
                        target[index3] = (byte) (result >>> 24);
                        // For w a multiple of 4, w & 2 is 0, so this gives -11 - (-15 - w), which
                        // is w + 4.
                        wordIndex = -11 - (-15 - wordIndex | twoBit);
                        int length = target.length;
                        int limitPart = RemainderMath.compute(target.length, 4, 0, 0);
                        long position = wordIndex;
                        // (a & ~b) * 2 - (a ^ b) equals a - b, so the limit is length minus
                        // limitPart.
                        long limit = (length & ~limitPart) * 2 - (length ^ limitPart);
                        int isBelow = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (isBelow != 0) {
                            state = -897645243;
                        } else {
                            state = 1251644638;
                        }
                        if (isBelow != 0) {
                            state = -1469476344;
                        }
                        continue;
                    }
                case 1758587480:
                    {
                        int length = target.length;
                        int negCount = 0 - tailCount;
                        double value = (byte) keyBytes[(length | negCount) - (0x310b7971 & ~negCount & length) + ((negCount | 0x310b7971) & length)];
                        // A comparison with NaN always falls through to 1, so flag stays 1 and the
                        // next state is always -1057239115.
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1057239115;
                        } else {
                            state = -897645243;
                        }
                        tailIndex = tailCount;
                        continue;
                    }
                case 2013813686:
                    {
                        // The number of bytes left after the whole words, from 0 to 3. A count
                        // below 1 means there is no tail to process.
                        tailCount = target.length % 4;
                        long count = tailCount;
                        long one = 1;
                        int isBelow = (count < one ? -1 : count == one ? 0 : 1) >>> 31 & 1;
                        if (isBelow == 0) {
                            state = -897645243;
                        }
                        if (isBelow != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    // An unmatched selector moves to a fixed state rather than failing.
                    state = -897645243;
                    continue;
            }
            state = -2079636786;
        }
    }
}
