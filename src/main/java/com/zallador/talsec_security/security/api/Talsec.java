/*
 * Static entry point that manages one shared SecurityRunner. start builds the runner from the
 * application context, config and mode, stores it in a static field and registers activity hooks.
 * stop cancels the runner's scope and clears the field and the hooks. Each outer static method
 * forwards to the Companion, which reads and writes the class's static fields: the runner, a
 * screen-capture flag, and two incident flags that record screenshot or recording events seen
 * while no runner is stored. Strings used as null-check messages, error text and the external-id
 * pattern are first passed through an in-place byte transform run by a state-machine loop.
 */
package com.zallador.talsec_security.security.api;

import android.app.Activity;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.zallador.talsec.security.ActivityHooks;
import com.zallador.talsec.security.MulAddMath;
import com.zallador.talsec.security.SecurityRunner;
import com.zallador.talsec.security.AddSubMath;
import com.zallador.talsec.security.MathUtils;
import com.zallador.talsec.security.FourSum;
import com.zallador.talsec.security.MixMath;
import com.zallador.talsec.security.ProductMinusMath;
import com.zallador.talsec.security.SecureStoreManager;
import com.zallador.talsec.security.SumMinusProduct;
import com.zallador.talsec.security.TalsecTimer;
import com.zallador.talsec.security.SecurePreferences;

import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Regex;

public abstract class Talsec {

    public static final class Companion {

        public Companion() {
        }

        /**
         * The overload with the marker argument is the one the static Companion field uses; it
         * does the same as the no-argument constructor.
         */
        public Companion(DefaultConstructorMarker constructorMarker) {
        }

        /**
         * Returns the shared static runner. This is null before start and after stop, and the
         * detection and flag methods below check for that.
         */
        public final SecurityRunner getInstance$TalsecSecurity_v18_3_0_basicRelease() {
            return Talsec.instance;
        }

        /**
         * Starts the library in the foreground mode.
         */
        public final void start(Context context, TalsecConfig config) {
            // Uses TalsecMode.FOREGROUND as the default mode.
            start(context, config, TalsecMode.FOREGROUND);
        }

        /**
         * Starts the library: makes the runner for the app the current instance and hooks it to the app's activities.
         */
        public final void start(Context context, TalsecConfig config, TalsecMode mode) {
            // start does not cancel a runner that is already stored; only stop calls cancelScope.
            // Calling start twice overwrites the field with whatever
            // SecurityRunner.Companion.getInstance returns.
            Context appContext = context.getApplicationContext();
            setInstance$TalsecSecurity_v18_3_0_basicRelease(SecurityRunner.Companion.getInstance(appContext, config, mode));
            ActivityHooks.INSTANCE.register(appContext);
        }

        /**
         * Stops the running instance, if any, and clears it.
         */
        public final void stop() {
            // The scope is cancelled before the reference is cleared. Once it is cleared,
            // onScreenshotDetected and onScreenRecordingDetected fall back to the static cached
            // flags.
            SecurityRunner runner = getInstance$TalsecSecurity_v18_3_0_basicRelease();
            if (runner != null) {
                runner.cancelScope();
            }
            setInstance$TalsecSecurity_v18_3_0_basicRelease(null);
            // Clears the instance held on SecurityRunner's side as well as the one in this class,
            // so neither keeps the stopped runner.
            SecurityRunner.access$setInstance$cp(null);
            ActivityHooks.INSTANCE.unregister();
        }

        /**
         * Adds a package name to the whitelist, which the suspicious-app scan skips.
         */
        public final void addToWhitelist(Context context, String message) {
            // Each buffer goes through decrypt in place and then becomes the message for Kotlin's
            // null check. That check throws NullPointerException when the parameter is null, so
            // nothing after it runs on null input.
            byte[] encoded = {};
            decrypt(encoded, new byte[]{});
            Intrinsics.checkNotNullParameter(context, new String(encoded, StandardCharsets.UTF_8).intern());
            byte[] encodedNext = {};
            decrypt(encodedNext, new byte[]{});
            Intrinsics.checkNotNullParameter(message, new String(encodedNext, StandardCharsets.UTF_8).intern());
            // init is called with the given context on every call, before the package name is
            // added.
            SecureStoreManager secureStoreManager = SecureStoreManager.INSTANCE;
            secureStoreManager.init(context);
            secureStoreManager.addToWhitelist(message);
        }

        /**
         * Save externalId which can be verified in generated report.
         *
         * @param externalId String representing externalId
         * @return Success when the externalId matches the expected format and was saved, Error otherwise
         */
        public final ExternalIdResult storeExternalId(Context context, String externalId) {
            byte[] encoded = {};
            decrypt(encoded, new byte[]{});
            Intrinsics.checkNotNullParameter(context, new String(encoded, StandardCharsets.UTF_8).intern());
            byte[] encodedNext = {};
            decrypt(encodedNext, new byte[]{});
            Intrinsics.checkNotNullParameter(externalId, new String(encodedNext, StandardCharsets.UTF_8).intern());
            // Kotlin's Regex.matches succeeds only when the whole string matches the pattern, not
            // just a part of it.
            if (Talsec.externalIdValidator.matches(externalId)) {
                // Storage is written only on a match. A rejected id leaves any value stored
                // earlier untouched.
                new SecurePreferences(context).putValue(externalId);
                return new ExternalIdResult.Success();
            }
            // The error text is the rejected id placed between a decoded prefix and a decoded
            // suffix.
            byte[] encodedPrefix = {};
            decrypt(encodedPrefix, new byte[]{});
            String prefix = new String(encodedPrefix, StandardCharsets.UTF_8).intern();
            byte[] encodedSuffix = {};
            decrypt(encodedSuffix, new byte[]{});
            return new ExternalIdResult.Error(prefix + externalId + new String(encodedSuffix, StandardCharsets.UTF_8).intern());
        }

        /**
         * Removes externalId that has been previously saved
         */
        public final void removeExternalId(Context context) {
            byte[] encoded = {};
            decrypt(encoded, new byte[]{});
            Intrinsics.checkNotNullParameter(context, new String(encoded, StandardCharsets.UTF_8).intern());
            // Works even when nothing was stored and needs no running instance, only a context.
            new SecurePreferences(context).removeValue();
        }

        /**
         * Returns the flags of the running instance, or an empty buffer when there is none.
         */
        public final ByteBuffer getTalsecFlags() {
            // The runner's buffer is used only when both the runner and its buffer are non-null.
            SecurityRunner runner = getInstance$TalsecSecurity_v18_3_0_basicRelease();
            if (runner != null) {
                ByteBuffer byteBuffer = runner.getByteBuffer();
                if (byteBuffer != null) {
                    return byteBuffer;
                }
            }
            // The fallback is a zero-length buffer, so callers never get null. The check after it
            // is a Kotlin assertion on the wrapped value.
            ByteBuffer wrap = ByteBuffer.wrap(new byte[0]);
            byte[] encoded = {};
            decrypt(encoded, new byte[]{});
            Intrinsics.checkNotNullExpressionValue(wrap, new String(encoded, StandardCharsets.UTF_8).intern());
            return wrap;
        }

        /**
         * Reflects the last successful blockScreenCapture call; it starts as false.
         */
        public final boolean isScreenCaptureBlocked() {
            return Talsec.screenCaptureBlocked;
        }

        /**
         * Set to true by setIsScreenRecordingIncidentCached. No method in this class sets it back
         * to false.
         */
        public final boolean isScreenRecordingIncidentCached() {
            return Talsec.screenRecordingIncidentCached;
        }

        /**
         * Set to true by setIsScreenshotIncidentCached. No method in this class sets it back to
         * false.
         */
        public final boolean isScreenshotIncidentCached() {
            return Talsec.screenshotIncidentCached;
        }

        public final void blockScreenCapture(Activity activity, boolean block) {
            byte[] encoded = {};
            decrypt(encoded, new byte[]{});
            Intrinsics.checkNotNullParameter(activity, new String(encoded, StandardCharsets.UTF_8).intern());
            // The flag is updated only when the activity has a window. Otherwise an
            // IllegalStateException with a decoded message is thrown and screenCaptureBlocked
            // keeps its old value.
            if (activity.getWindow() != null) {
                Window window = activity.getWindow();
                if (block) {
                    // Android's FLAG_SECURE keeps the window's content out of screenshots and
                    // non-secure displays. Passing the same value as the mask changes only that
                    // bit.
                    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
                Talsec.screenCaptureBlocked = block;
                return;
            }
            byte[] encodedMessage = {};
            decrypt(encodedMessage, new byte[]{});
            throw new IllegalStateException(new String(encodedMessage, StandardCharsets.UTF_8).intern().toString());
        }

        /**
         * Used by start and stop; it replaces the reference without touching the old runner.
         */
        public final void setInstance$TalsecSecurity_v18_3_0_basicRelease(SecurityRunner instance) {
            Talsec.instance = instance;
        }

        /**
         * Only sets the flag to true.
         */
        public final void setIsScreenRecordingIncidentCached() {
            Talsec.screenRecordingIncidentCached = true;
        }

        public final void setIsScreenshotIncidentCached() {
            Talsec.screenshotIncidentCached = true;
        }

        public final void setLogging(TalsecLoggable talsecLoggable) {
            byte[] encoded = {};
            decrypt(encoded, new byte[]{});
            Intrinsics.checkNotNullParameter(talsecLoggable, new String(encoded, StandardCharsets.UTF_8).intern());
            // The logger is handed to TalsecTimer.INSTANCE; this class keeps no copy of it.
            TalsecTimer.INSTANCE.setLogger(talsecLoggable);
        }

        public final void onScreenshotDetected() {
            SecurityRunner runner = getInstance$TalsecSecurity_v18_3_0_basicRelease();
            // With a runner present, the incident goes to the runner. Without one it is stored in
            // the static flag, which isScreenshotIncidentCached can read later.
            if (runner != null) {
                runner.cacheScreenshotIncident();
            } else {
                setIsScreenshotIncidentCached();
            }
        }

        public final void onScreenRecordingDetected() {
            SecurityRunner runner = getInstance$TalsecSecurity_v18_3_0_basicRelease();
            // Same split as onScreenshotDetected, but for screen recording and its own flag.
            if (runner != null) {
                runner.cacheScreenRecordingIncident();
            } else {
                setIsScreenRecordingIncidentCached();
            }
        }

        /**
         * Transforms {@code encrypted} in place using {@code sessionKey}; the key array is modified as well.
         */
        public static void decrypt(byte[] encrypted, byte[] sessionKey) {
            // A switch loop in which each pass derives a case selector from state. The entry case
            // sets key, target and offset. A word case XORs each whole 4-byte word with a word
            // built from the key. The tail cases handle the last length % 4 bytes and modify key
            // bytes. The loop returns from its exit case.
            byte[] source = encrypted;
            byte[] key = null;
            int tailIndex = 0;
            int offset = 0;
            int tail = 0;
            int state = 1516727821;
            byte[] target = null;
            while (true) {
                // This is state << 24 written as an identity. If bit 24 of state is set, only the
                // first product is non-zero and it equals 0x1000000 * state. If the bit is clear,
                // only the second product is non-zero and gives the same value.
                int spread = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
                int high = state >>> 8;
                int mixed = AddSubMath.combine(0x26cc2060 & ~spread & high, high, spread, (spread | 0x26cc2060) & high);
                int step = (mixed ^ 0x264c5215) + (mixed & 0x264c5215) * 2;
                state = -365117735;
                int flag = 1;
                // ~step + (step | 1) * 2 equals step ^ 1. For example, step 6 gives -7 + 14 = 7,
                // and step 7 gives -8 + 14 = 6. The result is then XORed with a constant to choose
                // the case.
                switch (~step + (step | 1) * 2 ^ 0x3962f1ef) {
                    case -1896910703:
                        {
                            int length = target.length;
                            int negIndex = 0 - tailIndex;
                            // (a ^ b) + (a & b) * 2 equals a + b, so keyIndex is length -
                            // tailIndex.
                            int keyIndex = (length ^ negIndex) + (length & negIndex) * 2;
                            byte keyByte = key[keyIndex];
                            int lengthAgain = target.length;
                            int index = 0 - negIndex;
                            int indexOrLength = index | lengthAgain;
                            byte otherKeyByte = key[SumMinusProduct.combine(index, 2, indexOrLength, lengthAgain ^ index ^ indexOrLength)];
                            // 2 * (o | k) - (o ^ k) equals o + k, so the key byte becomes the byte
                            // sum modulo 256. For example, k = 200 and o = 100 give 300, which is
                            // stored as 44.
                            key[keyIndex] = (byte) ((byte) ((byte) 2 * (byte) (otherKeyByte | keyByte)) - (byte) (otherKeyByte ^ keyByte));
                            state = -746753280;
                            continue;
                        }
                    case -1725904394:
                        {
                            // tail counts the bytes after the last whole word. Length 10 gives 2.
                            // When tail is 0, there are no trailing bytes to process.
                            tail = target.length % 4;
                            long current = tail;
                            long limit = 1;
                            // A compare value of -1 is the only one with bit 31 set, so this test
                            // is true only when current < limit.
                            if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                                state = -458924450;
                                continue;
                            }
                            break;
                        }
                    case -1399959314:
                        {
                            // Assembles a little-endian 32-bit word from key[offset..offset+3] and
                            // the same word from target. For offsets that are multiples of four,
                            // index2 works out as offset + 2. For example, offset 4 gives 4 |
                            // 0xfffffffd = -3, so 3 - (-3) = 6.
                            int index3 = AddSubMath.combine(0xb82b9fa4 & offset, offset, 3, 0xb82b9fa7 & offset);
                            byte keyByte3 = (byte) key[index3];
                            // This is the byte shifted left by 24, using the same identity as
                            // spread. Sign extension of the byte is lost in the shift.
                            int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                            int offsetMinusOne = offset - 1;
                            int index2 = offsetMinusOne - (offset | 0xfffffffd);
                            int key2 = key[index2] & 0xff;
                            // key2 is at most 255, so ~key2 & 0x10000 is always 0x10000 and the
                            // product is key2 << 16. key1 is shifted by 8 the same way.
                            int key2Shifted = key2 * (~key2 & 0x10000);
                            int keyPart = FourSum.sum(key2Shifted, keyHigh, 1, -1 - key2Shifted | -1 - keyHigh);
                            int index1 = offsetMinusOne - (offset | 0xfffffffe);
                            int key1 = key[index1] & 0xff;
                            int key1Shifted = key1 * (~key1 & 0x100);
                            int keyPartNext = key1Shifted - 1 - (~keyPart | key1Shifted);
                            int key0 = key[offset] & 0xff;
                            int keyWord = FourSum.sum(keyPartNext, key0, 1, -1 - keyPartNext | -1 - key0);
                            byte dataByte3 = (byte) target[index3];
                            int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                            int data2 = target[index2] & 0xff;
                            int dataPart = (data2 * (~data2 & 0x10000) & ~dataHigh) + dataHigh;
                            int data1 = target[index1] & 0xff;
                            int data1Shifted = data1 * (~data1 & 0x100);
                            int dataPartNext = ~((~data1Shifted | 0x3652d953 | dataPart) - (0x3652d953 & data1Shifted | dataPart));
                            int data0 = target[offset] & 0xff;
                            int dataWord = ~((~dataPartNext | 0x557285b4 | data0) - (0x557285b4 & dataPartNext | data0));
                            double keyValue = keyWord;
                            // Any comparison with NaN is false, so the ternary yields 1. Then 1
                            // >>> 31 is 0, so keyWordShifted equals keyWord.
                            int keyWordShifted = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                            int keyMixed = -1254002618 - (keyWordShifted & 2 | -1672003491 - keyWordShifted);
                            // a + b - 2 * (a & b) equals a ^ b. For example, 5 and 3 give 8 - 2 =
                            // 6, which is 5 ^ 3.
                            int word = keyMixed + dataWord - (keyMixed & dataWord) * 2;
                            // The result is written back low byte first, at the same four
                            // positions it was read from.
                            target[offset] = (byte) word;
                            target[index1] = (byte) (word >>> 8);
                            target[index2] = (byte) (word >>> 16);
                            target[index3] = (byte) (word >>> 24);
                            // This advances offset by 4 using the (a ^ b) + 2 * (a & b) sum
                            // identity.
                            offset = (offset ^ 4) + (offset & 4) * 2;
                            int length = target.length;
                            int negRemainder = 0 - target.length % 4;
                            long current = offset;
                            // The nested MixMath declared in this class shadows the imported one
                            // here, so mix returns length + 4 * negRemainder. For length 10 that
                            // is 10 - 8 = 2. That value then goes into MathUtils.blend to give the
                            // loop limit.
                            long limit = MathUtils.blend(0, length & 2 | MixMath.mix(negRemainder, -4, 1, length), negRemainder * 3, 1);
                            int more = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                            state = more != 0 ? -1605440657 : -365117735;
                            if (more != 0) {
                                continue;
                            }
                            state = -169475207;
                            continue;
                        }
                    case -1135475043:
                        return;
                    case 180635757:
                        {
                            int length = encrypted.length;
                            int negRemainder = 0 - encrypted.length % 4;
                            // (a ^ ~b) + (a | b) * 2 + 1 equals a + b, here length - length % 4. A
                            // result of 0 or less means there are fewer than four bytes, so the
                            // word loop is skipped. For example, length 3 gives 0.
                            if ((length ^ ~negRemainder) + (length | negRemainder) * 2 + 1 <= 0) {
                                flag = 0;
                            }
                            state = flag != 0 ? -1605440657 : -365117735;
                            if (flag == 0) {
                                state = -169475207;
                            }
                            // Binds the buffers and resets offset to 0, so the word loop starts at
                            // the first byte.
                            key = sessionKey;
                            target = source;
                            offset = 0;
                            continue;
                        }
                    case 511524454:
                        {
                            int length = target.length;
                            int negIndex = 0 - tailIndex;
                            int index = 0 - negIndex;
                            int lengthAgain = target.length;
                            // The data byte, the key byte and the write position all work out to
                            // index length - tailIndex.
                            byte dataByte = target[(lengthAgain | negIndex) * 2 - (lengthAgain ^ negIndex)];
                            int lengthOnceMore = target.length;
                            byte keyByte = key[(negIndex ^ lengthOnceMore) + (lengthOnceMore & negIndex) * 2];
                            // (k - d) + 2 * (~k & d) equals k ^ d. For example, 12 and 10 give 2 +
                            // 2 * 2 = 6, which is 12 ^ 10.
                            target[(length ^ index) - (~length & index) * 2] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                    + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                            tail = MulAddMath.multiplyAdd(tailIndex, 3, ~tailIndex * 2, 1);
                            long current = tailIndex;
                            long limit = 2;
                            // More tail bytes follow only while tailIndex is below 2.
                            if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                                state = -458924450;
                                continue;
                            }
                            break;
                        }
                    case 961838909:
                        {
                            int length = target.length;
                            int negTail = 0 - tail;
                            // The index simplifies to length - tail through the OR/AND sum
                            // identity.
                            double value = (byte) key[(length | negTail) - (0x9dab291 & ~negTail & length)
                                    + ((negTail | 0x9dab291) & length)];
                            // A comparison with NaN always yields 1, so this test is never true
                            // and flag stays 1, which sets state to -746753280.
                            if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                                flag = 0;
                            }
                            if (flag == 0) {
                                state = 1093626513;
                            }
                            if (flag != 0) {
                                state = -746753280;
                            }
                            // tailIndex counts back from the end of the buffer for the tail cases.
                            tailIndex = tail;
                            continue;
                        }
                    default:
                        break;
                }
                state = -365117735;
            }
        }
    }

    /**
     * Transforms {@code encrypted} in place using {@code sessionKey}; the key array is modified as well.
     */
    private static void $decrypt(byte[] encrypted, byte[] sessionKey) {
        // Has the same structure as decrypt, with different selector constants and mixing
        // expressions. Within this class it is called only from the static initializer.
        byte[] source = encrypted;
        byte[] key = null;
        int state = -1003175592;
        int tail = 0;
        int tailIndex = 0;
        int offset = 0;
        byte[] target = null;
        while (true) {
            int spread = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int high = state >>> 8;
            int mixed = ~((~high | 0xbeb383ec | spread) - (high & 0xbeb383ec | spread));
            int step = -1171264002 - (mixed & 2 | -130029571 - mixed);
            state = -1216566512;
            int flag = 1;
            // ~step + (step | 1) * 2 is step ^ 1 here too; that value is then XORed with this
            // method's own constant.
            switch (0xbdd888e4 ^ ~step + (step | 1) * 2) {
                case -1922532006:
                    {
                        int length = target.length;
                        int negTail = 0 - tail;
                        // The nested MixMath gives length + 4 * negTail. That value goes through
                        // MathUtils.blend to pick the key byte, and the NaN comparison leaves flag
                        // at 1.
                        double value = (byte) key[MathUtils.blend(0, length & 2 | MixMath.mix(negTail, -4, 1, length), negTail * 3, 1)];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 935800592;
                        } else {
                            state = -1671996003;
                        }
                        tailIndex = tail;
                        continue;
                    }
                case -1486048729:
                    {
                        int length = encrypted.length;
                        // remainder is length % 4. (a & ~b) - (~a & b) equals a - b, so the test
                        // checks length - length % 4 <= 0, meaning no whole word.
                        int remainder = 0 - (0 - encrypted.length % 4);
                        if ((length & ~remainder) - (~length & remainder) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1515449616 : 935800592;
                        if (flag == 0) {
                            state = -10521562;
                        }
                        key = sessionKey;
                        target = source;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        // Both key indexes simplify to length - tailIndex, so the same byte is
                        // read twice.
                        int keyIndex = (length | negIndex) * 2 - (length ^ negIndex);
                        byte keyByte = key[keyIndex];
                        int lengthAgain = target.length;
                        byte otherKeyByte = key[(negIndex | lengthAgain) - (~negIndex & 0x45569591 & lengthAgain) + ((0x45569591 | negIndex) & lengthAgain)];
                        // (o ^ ~k) + 2 * (o | k) + 1 equals o + k. Since o and k are the same
                        // byte, the byte is doubled modulo 256; for example, 0x90 becomes 0x20.
                        key[keyIndex] = (byte) ((byte) ((byte) (otherKeyByte ^ ~keyByte) + (byte) ((byte) 2 * (byte) (otherKeyByte | keyByte))) + (byte) 1);
                        state = 935800592;
                        continue;
                    }
                case 256719606:
                    {
                        // For offsets that are multiples of four, index3 is offset + 3 (offset 8
                        // gives 7 - (-4) = 11), index2 is offset + 2 and index1 is offset + 1.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) key[index3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int index2 = offsetPlusTwo - (offset & 2);
                        int key2 = key[index2] & 0xff;
                        int key2Shifted = key2 * (~key2 & 0x10000);
                        int keyPart = FourSum.sum(key2Shifted, keyHigh, 1, -1 - key2Shifted | -1 - keyHigh);
                        int index1 = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int key1 = key[index1] & 0xff;
                        int key1Shifted = key1 * (~key1 & 0x100);
                        int keyPartNext = key1Shifted - 1 - (~keyPart | key1Shifted);
                        int key0 = key[offset] & 0xff;
                        int keyWord = ~((key0 | (~keyPartNext | 0xd2faa664)) - (keyPartNext & 0xd2faa664 | key0));
                        byte dataByte3 = (byte) target[index3];
                        // The four data bytes are shifted into place as in the key word: the byte
                        // at index3 by 24, at index2 by 16, at index1 by 8.
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int data2 = target[index2] & 0xff;
                        int data2Shifted = data2 * (~data2 & 0x10000);
                        int data1 = target[index1] & 0xff;
                        int data1Shifted = data1 * (~data1 & 0x100);
                        int data0 = target[offset] & 0xff;
                        double keyValue = keyWord;
                        int keyWordShifted = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataPart = -659933419 - (1983400305 - dataHigh | dataHigh & 2);
                        int dataPartNext = (dataPart ^ ~data2Shifted) + (dataPart | data2Shifted) * 2 + 1;
                        int dataPartLow = (dataPartNext ^ data0) + (dataPartNext & data0) * 2;
                        int dataWord = (dataPartLow | data1Shifted) - (0x8249843b & ~data1Shifted & dataPartLow) + ((data1Shifted | 0x8249843b) & dataPartLow);
                        // The key word and the data word are merged by ProductMinusMath.mulSub,
                        // and the result is stored back low byte first.
                        int word = ProductMinusMath.mulSub(keyWordShifted | dataWord, 2, keyWordShifted, dataWord);
                        target[offset] = (byte) word;
                        target[index1] = (byte) (word >>> 8);
                        target[index2] = (byte) (word >>> 16);
                        target[index3] = (byte) (word >>> 24);
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int negRemainder = 0 - target.length % 4;
                        long current = offset;
                        // (a | b) * 2 - (a ^ b) equals a + b, so the limit is length - length % 4.
                        // Length 10 gives 8, so offsets 0 and 4 are processed and 8 stops the
                        // loop.
                        long limit = (length | negRemainder) * 2 - (length ^ negRemainder);
                        int more = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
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
                        // tail is the number of trailing bytes past the last whole word; 0 means
                        // there are none.
                        tail = target.length % 4;
                        long current = tail;
                        long limit = 1;
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (less == 0) {
                            state = 935800592;
                        }
                        if (less != 0) {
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
                        int indexOrLength = index | length;
                        int lengthAgain = target.length;
                        // The data read, the key read and the write all use index length -
                        // tailIndex, by the subtraction identities.
                        byte dataByte = target[(index ^ lengthAgain) - (~lengthAgain & index) * 2];
                        int lengthOnceMore = target.length;
                        byte keyByte = key[(negIndex | lengthOnceMore) * 2 - (lengthOnceMore ^ negIndex)];
                        // ~k + 2 * (k | 1) equals k ^ 1, so the stored value is (k ^ 1) ^ d ^ 1,
                        // which is k ^ d.
                        target[indexOrLength - index * 2 + (length ^ index ^ indexOrLength)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                        // ~t + 2 * t equals t - 1; for example, tailIndex 3 gives tail 2.
                        tail = ~tailIndex + tailIndex * 2;
                        long current = tailIndex;
                        long limit = 2;
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (less == 0) {
                            state = 935800592;
                        }
                        if (less != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    // Any selector that matches no case moves to state 935800592.
                    state = 935800592;
                    continue;
            }
            state = -1058029970;
        }
    }

    /**
     * Each static method from here down only forwards to the Companion, which holds the logic and
     * shared state.
     */
    public static final void addToWhitelist(Context context, String message) {
        Companion.addToWhitelist(context, message);
    }

    public static final void blockScreenCapture(Activity activity, boolean block) {
        Companion.blockScreenCapture(activity, block);
    }

    public static final ByteBuffer getTalsecFlags() {
        return Companion.getTalsecFlags();
    }

    public static final boolean isScreenCaptureBlocked() {
        return Companion.isScreenCaptureBlocked();
    }

    public static final boolean isScreenRecordingIncidentCached() {
        return Companion.isScreenRecordingIncidentCached();
    }

    public static final boolean isScreenshotIncidentCached() {
        return Companion.isScreenshotIncidentCached();
    }

    public static final void onScreenRecordingDetected() {
        Companion.onScreenRecordingDetected();
    }

    public static final void onScreenshotDetected() {
        Companion.onScreenshotDetected();
    }

    public static final void removeExternalId(Context context) {
        Companion.removeExternalId(context);
    }

    public static final void setIsScreenRecordingIncidentCached() {
        Companion.setIsScreenRecordingIncidentCached();
    }

    public static final void setIsScreenshotIncidentCached() {
        Companion.setIsScreenshotIncidentCached();
    }

    public static final void setLogging(TalsecLoggable talsecLoggable) {
        Companion.setLogging(talsecLoggable);
    }

    public static final void start(Context context, TalsecConfig config) {
        Companion.start(context, config);
    }

    public static final void start(Context context, TalsecConfig config, TalsecMode mode) {
        Companion.start(context, config, mode);
    }

    public static final void stop() {
        Companion.stop();
    }

    public static final ExternalIdResult storeExternalId(Context context, String externalId) {
        return Companion.storeExternalId(context, externalId);
    }

    /**
     * The incident flags start false, are set only to true, and are read through the Companion
     * accessors.
     */
    public static boolean screenshotIncidentCached;
    public static boolean screenRecordingIncidentCached;
    public static boolean screenCaptureBlocked;
    /**
     * The runner written by start and cleared by stop.
     */
    public static SecurityRunner instance;
    public static final Companion Companion = new Companion(null);
    /**
     * Built once when the class is initialized and used by storeExternalId for every check.
     */
    public static final Regex externalIdValidator;

    static {
        byte[] encoded = {};
        // The pattern bytes are transformed in place before the String is built. Because this runs
        // during class initialization, it happens before any static method can use the validator.
        $decrypt(encoded, new byte[]{});
        externalIdValidator = new Regex(new String(encoded, StandardCharsets.UTF_8).intern());
    }

    // This file's own MixMath: its mix differs from the package's.
    private static final class MixMath {
        /**
         * Returns d - a * b. For example, a = -2, b = -4, d = 10 gives 2.
         */
        static int mix(int a, int b, int c, int d) {
            return d - a * b;
        }
    }
}
