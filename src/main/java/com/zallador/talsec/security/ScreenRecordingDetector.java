/*
 * Detects whether the app's window is being screen-recorded and reports it to a security hook.
 * Companion.create allows construction only when the platform API level and a runtime permission
 * allow it, and otherwise logs and returns null. An instance lazily builds one Consumer. Both
 * register and unregister pass that Consumer to the activity's WindowManager, so the object added
 * is the same one later removed. Register also passes the initial state straight to it. Each state
 * change reaches onScreenRecordingStateChanged, which acts only on the visible state. The
 * null-check names, log text and permission name are built at run time by the decodeBytes
 * routines.
 */
package com.zallador.talsec.security;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import com.zallador.talsec_security.security.api.Talsec;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class ScreenRecordingDetector {
    public static final Companion Companion = new Companion(null);
    /**
     * Set once in the static block from the running SDK level. Companion.create reads it before
     * any instance exists.
     */
    private static final boolean apiSupported;
    /**
     * Decoded in the static block. create checks it with checkSelfPermission and also puts it into
     * the denial log message.
     */
    private static final String permission;

    /**
     * Holds the single listener instance. Kotlin's lazy returns the same object on every getValue,
     * so the Consumer registered with WindowManager is the one removeScreenRecordingCallback later
     * receives.
     */
    public final Lazy callbackProvider;

    public ScreenRecordingDetector() {
        // The method reference gives the lazy its initializer. The callback is created only on
        // first access and is cached after that.
        callbackProvider = LazyKt.lazy(ScreenRecordingDetector::createCallback);
    }

    public ScreenRecordingDetector(DefaultConstructorMarker marker) {
        this();
    }

    public final Consumer<Integer> getCallback() {
        return (Consumer) callbackProvider.getValue();
    }

    public static final boolean isApiSupported() {
        return apiSupported;
    }

    public static final String getPermission() {
        return permission;
    }

    /**
     * Each call returns a new Consumer that forwards to onScreenRecordingStateChanged. Only the
     * lazy calls it, which keeps one instance per detector.
     */
    public static final Consumer<Integer> createCallback() {
        return ScreenRecordingDetector::onScreenRecordingStateChanged;
    }

    @SuppressLint({"MissingPermission", "NewApi"})
    public final void registerScreenRecordingCallback(Activity activity) {
        byte[] encoded = new byte[0];
        byte[] key = new byte[0];
        // Decodes the parameter name that checkNotNullParameter puts into its exception message
        // when activity is null.
        decodeBytes(encoded, key);
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullParameter(activity, new String(encoded, charset).intern());
        Object callback = callbackProvider.getValue();
        WindowManager manager = activity.getWindowManager();
        Executor executor = activity.getMainExecutor();
        Consumer listener = (Consumer) callbackProvider.getValue();
        // addScreenRecordingCallback returns the current recording state. That value is passed to
        // the callback right away, so a recording already running at registration is reported
        // without waiting for a change.
        Object initialState = manager.addScreenRecordingCallback(executor, listener);
        ((Consumer) callback).accept(initialState);
    }

    @SuppressLint({"MissingPermission", "NewApi"})
    public final void unregisterScreenRecordingCallback(Activity activity) {
        byte[] encoded = new byte[0];
        byte[] key = new byte[0];
        decodeBytes(encoded, key);
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullParameter(activity, new String(encoded, charset).intern());
        WindowManager manager = activity.getWindowManager();
        // This must be the same lazily cached Consumer that was registered, or the removal would
        // not match the listener WindowManager holds.
        Consumer listener = (Consumer) callbackProvider.getValue();
        manager.removeScreenRecordingCallback(listener);
    }

    public static final void onScreenRecordingStateChanged(Integer state) {
        byte[] encoded = new byte[0];
        byte[] key = new byte[0];
        decodeBytes(encoded, key);
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullParameter(state, new String(encoded, charset).intern());
        // Only SCREEN_RECORDING_STATE_VISIBLE triggers the hook. Any other state is ignored, so
        // nothing signals when recording stops.
        if (state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE) {
            Talsec.onScreenRecordingDetected();
        }
    }

    // Decodes the given bytes in place, four bytes at a time, then the remaining tail.
    public static void decodeBytes(byte[] data, byte[] key) {
        // A state machine transforms data in place. Each pass hashes state into a case label.
        // Whole 4-byte words are combined with the key as little-endian ints, then the leftover
        // length % 4 tail bytes are handled one at a time. Any pass that does not pick a new state
        // falls back to -365117735.
        byte[] source = data;
        byte[] keyBytes = null;
        int tailIndex = 0;
        int wordIndex = 0;
        int tailCount = 0;
        int state = 1516727821;
        byte[] dataBytes = null;
        while (true) {
            // Derives a case label from the current state. The constant reassigned below is the
            // default next state whenever a case does not override it.
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int mixed = BitMixer.mix(0x26cc2060 & ~stateHigh & stateShifted, stateShifted, stateHigh, (stateHigh | 0x26cc2060) & stateShifted);
            int next = (mixed ^ 0x264c5215) + (mixed & 0x264c5215) * 2;
            state = -365117735;
            int flag = 1;
            switch (~next + (next | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        int length = dataBytes.length;
                        // Tail positions count back from the end. target = length + (-tailIndex)
                        // by the identity (a ^ b) + 2(a & b) = a + b, e.g. length 10, tailIndex 2
                        // gives 8.
                        int negIndex = 0 - tailIndex;
                        int target = (length ^ negIndex) + (length & negIndex) * 2;
                        byte current = keyBytes[target];
                        int otherLength = dataBytes.length;
                        int index = 0 - negIndex;
                        int combined = index | otherLength;
                        // In this file IndexMixer yields len - i, the same slot as target, so
                        // other equals current.
                        byte other = keyBytes[IndexMixer.mix(index, 2, combined, otherLength ^ index ^ combined)];
                        // 2(o | c) - (o ^ c) equals o + c. With other equal to current this
                        // doubles the key byte modulo 256, e.g. 0x21 becomes 0x42.
                        keyBytes[target] = (byte) ((byte) ((byte) 2 * (byte) (other | current)) - (byte) (other ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        // Counts the bytes left after the whole words, e.g. length 10 leaves 2.
                        // The signed compare sends a zero count to -458924450.
                        tailCount = dataBytes.length % 4;
                        long count = tailCount;
                        long one = 1;
                        if (((count < one ? -1 : count == one ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        // Assembles four key bytes little-endian into one int. When wordIndex is a
                        // multiple of 4, offsets 1 and 2 come out as wordIndex+1 and +2. For
                        // wordIndex 4, (4 | 0xfffffffe) is -2, so offset1 = 3 + 2 = 5.
                        int offset3 = BitMixer.mix(0xb82b9fa4 & wordIndex, wordIndex, 3, 0xb82b9fa7 & wordIndex);
                        byte key3 = (byte) keyBytes[offset3];
                        int keyHigh = (key3 & 0x1000000) * (key3 | 0x1000000) + (key3 & 0xfeffffff) * (~key3 & 0x1000000);
                        int prevIndex = wordIndex - 1;
                        int offset2 = prevIndex - (wordIndex | 0xfffffffd);
                        int key2 = keyBytes[offset2] & 0xff;
                        int key2Shifted = key2 * (~key2 & 0x10000);
                        int keyUpper = WordMixer.mix(key2Shifted, keyHigh, 1, -1 - key2Shifted | -1 - keyHigh);
                        int offset1 = prevIndex - (wordIndex | 0xfffffffe);
                        int key1 = keyBytes[offset1] & 0xff;
                        int key1Shifted = key1 * (~key1 & 0x100);
                        int keyPartial = key1Shifted - 1 - (~keyUpper | key1Shifted);
                        int key0 = keyBytes[wordIndex] & 0xff;
                        int keyWord = WordMixer.mix(keyPartial, key0, 1, -1 - keyPartial | -1 - key0);
                        byte data3 = (byte) dataBytes[offset3];
                        int dataHigh = (data3 & 0x1000000) * (data3 | 0x1000000) + (data3 & 0xfeffffff) * (~data3 & 0x1000000);
                        int data2 = dataBytes[offset2] & 0xff;
                        int dataUpper = (data2 * (~data2 & 0x10000) & ~dataHigh) + dataHigh;
                        int data1 = dataBytes[offset1] & 0xff;
                        int data1Shifted = data1 * (~data1 & 0x100);
                        int dataPartial = ~((~data1Shifted | 0x3652d953 | dataUpper) - (0x3652d953 & data1Shifted | dataUpper));
                        int data0 = dataBytes[wordIndex] & 0xff;
                        int dataWord = ~((~dataPartial | 0x557285b4 | data0) - (0x557285b4 & dataPartial | data0));
                        double keyValue = keyWord;
                        // Every comparison with NaN is false, so the ternary yields 1, 1 >>> 31 is
                        // 0, and keyShifted equals keyWord.
                        int keyShifted = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int keyAdjusted = -1254002618 - (keyShifted & 2 | -1672003491 - keyShifted);
                        // a + b - 2(a & b) is a ^ b, so the word is XORed with the adjusted key
                        // before being written back.
                        int result = keyAdjusted + dataWord - (keyAdjusted & dataWord) * 2;
                        // Writes the result back in the same little-endian order it was read,
                        // lowest byte at wordIndex.
                        dataBytes[wordIndex] = (byte) result;
                        dataBytes[offset1] = (byte) (result >>> 8);
                        dataBytes[offset2] = (byte) (result >>> 16);
                        dataBytes[offset3] = (byte) (result >>> 24);
                        // (w ^ 4) + 2(w & 4) equals w + 4, which moves to the next word.
                        wordIndex = (wordIndex ^ 4) + (wordIndex & 4) * 2;
                        int length = dataBytes.length;
                        int negTail = 0 - dataBytes.length % 4;
                        long position = wordIndex;
                        // MaskMixer here gives length - 4·(length % 4), e.g. 10 - 8 = 2.
                        // BoundMixer then turns that into the word-loop limit.
                        long limit = BoundMixer.mix(0, length & 2 | MaskMixer.mix(negTail, -4, 1, length), negTail * 3, 1);
                        int more = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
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
                        // (length ^ ~negTail) + 2(length | negTail) + 1 equals length - length %
                        // 4, the bytes covered by whole words. If that is 0, as for length 3, the
                        // word loop is skipped and tail handling starts.
                        int length = data.length;
                        int negTail = 0 - data.length % 4;
                        if ((length ^ ~negTail) + (length | negTail) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        // These assignments run on both branches, so the word and tail cases
                        // always see the caller's arrays and start at word 0.
                        keyBytes = key;
                        dataBytes = source;
                        wordIndex = 0;
                        continue;
                    }
                case 511524454:
                    {
                        int length = dataBytes.length;
                        int negIndex = 0 - tailIndex;
                        int index = 0 - negIndex;
                        int readLength = dataBytes.length;
                        // Both the read index and the write index below reduce to length -
                        // tailIndex, so the tail byte is replaced in place.
                        byte dataByte = dataBytes[(readLength | negIndex) * 2 - (readLength ^ negIndex)];
                        int keyLength = dataBytes.length;
                        byte keyByte = keyBytes[(negIndex ^ keyLength) + (keyLength & negIndex) * 2];
                        // (k - d) + 2(~k & d) equals k ^ d, so each tail byte is XORed with the
                        // key byte at the same position.
                        dataBytes[(length ^ index) - (~length & index) * 2] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        tailCount = StepMixer.mix(tailIndex, 3, ~tailIndex * 2, 1);
                        long position = tailIndex;
                        long two = 2;
                        if (((position < two ? -1 : position == two ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = dataBytes.length;
                        int negTail = 0 - tailCount;
                        // keyValue is compared with NaN, so flag stays 1 and the branch that sets
                        // -746753280 is taken.
                        double keyValue = (byte) keyBytes[(length | negTail) - (0x9dab291 & ~negTail & length) + ((negTail | 0x9dab291) & length)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 1093626513;
                        }
                        if (flag != 0) {
                            state = -746753280;
                        }
                        tailIndex = tailCount;
                        continue;
                    }
                default:
                    break;
            }
            state = -365117735;
        }
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * Returns null in both refusal cases: an SDK level below VANILLA_ICE_CREAM, or the
         * permission not granted. Callers must check the result before registering.
         */
        public final ScreenRecordingDetector create(Context context, String isolatedTag) {
            byte[] encoded = new byte[0];
            byte[] key = new byte[0];
            decodeBytes(encoded, key);
            Charset charset = StandardCharsets.UTF_8;
            Intrinsics.checkNotNullParameter(context, new String(encoded, charset).intern());
            encoded = new byte[0];
            key = new byte[0];
            decodeBytes(encoded, key);
            Intrinsics.checkNotNullParameter(isolatedTag, new String(encoded, charset).intern());
            if (!apiSupported) {
                byte[] message = new byte[0];
                byte[] messageKey = new byte[0];
                decodeBytes(message, messageKey);
                // Logs under the caller's tag and stops before any permission check, since the
                // callback API is absent on older levels.
                Log.e(isolatedTag, new String(message, StandardCharsets.UTF_8).intern());
                return null;
            }

            ScreenRecordingDetector detector = context.checkSelfPermission(ScreenRecordingDetector.permission) == PackageManager.PERMISSION_GRANTED ? new ScreenRecordingDetector() : null;
            if (detector == null) {
                byte[] message = new byte[0];
                byte[] messageKey = new byte[0];
                decodeBytes(message, messageKey);
                String prefix = new String(message, charset).intern();
                message = new byte[0];
                messageKey = new byte[0];
                decodeBytes(message, messageKey);
                // The message places the permission name between two decoded fragments, so the log
                // shows which permission is missing.
                Log.e(isolatedTag, prefix + ScreenRecordingDetector.permission + new String(message, charset).intern());
            }

            return detector;
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        // Decodes the given bytes in place against the key, byte by byte.
        public static void decodeBytes(byte[] data, byte[] key) {
            // Same state-hash dispatch as the outer routine, but byte by byte. An empty data array
            // is routed away from the per-byte case. Otherwise each byte is XORed with the key
            // byte at the same index.
            byte[] keyBytes = null;
            int index = 0;
            int nextIndex = 0;
            int state = -1850458006;
            byte[] dataBytes = null;
            while (true) {
                int shifted = state >>> 8;
                int flag = 1;
                int mixed = shifted - 1 - (~((0x1000000 & state) * (state | 0x1000000) + (0xfeffffff & state) * (~state & 0x1000000)) | shifted);
                int next = -1700147435 - (mixed & 2 | 2028104049 - mixed);
                state = -1396193641;
                switch (0xaebb822b ^ ~next + (next | 1) * 2) {
                    case -1940167324:
                        {
                            byte keyByte = keyBytes[index];
                            int negated = (byte) 0 - (byte) keyByte;
                            // With n = -k, (k & ~n) - (~k & n) equals k - n = 2k, so the key byte
                            // is doubled modulo 256.
                            keyBytes[index] = (byte) ((byte) (keyByte & ~negated) - (byte) (~keyByte & negated));
                            state = 614229416;
                            continue;
                        }
                    case -360299937:
                        {
                            // Every comparison with NaN is false, so flag stays 1, state becomes
                            // 614229416, and index takes nextIndex.
                            double keyValue = (byte) keyBytes[nextIndex];
                            if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                                flag = 0;
                            }
                            if (flag == 0) {
                                state = 427928065;
                            }
                            if (flag != 0) {
                                state = 614229416;
                            }
                            index = nextIndex;
                            continue;
                        }
                    case 399486784:
                        return;
                    case 585276366:
                        if (data.length <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1985663266;
                        } else {
                            state = -1396193641;
                        }
                        dataBytes = data;
                        keyBytes = key;
                        nextIndex = 0;
                        continue;
                    case 1733787683:
                        {
                            byte dataByte = dataBytes[index];
                            byte keyByte = keyBytes[index];
                            // k + d - 2(k & d) is k ^ d. The key must be at least as long as data,
                            // since the same index reads both.
                            dataBytes[index] = (byte) ((byte) ((byte) keyByte + (byte) dataByte) - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                            // (i ^ 1) + 2(i & 1) equals i + 1. The loop repeats while that stays
                            // below data.length, so length 3 processes indices 0, 1 and 2.
                            nextIndex = (index ^ 1) + (index & 1) * 2;
                            long position = nextIndex;
                            long limit = dataBytes.length;
                            if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                                state = 1985663266;
                                continue;
                            }
                            break;
                        }
                    default:
                        break;
                }
                state = -1396193641;
            }
        }
    }

    static {
        // VANILLA_ICE_CREAM is the first level with WindowManager's screen-recording callbacks,
        // which register and unregister call.
        apiSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM;
        byte[] encoded = new byte[0];
        byte[] key = new byte[0];
        decodeBytes(encoded, key);
        Charset charset = StandardCharsets.UTF_8;
        permission = new String(encoded, charset).intern();
    }

    // This file's own IndexMixer: its mix differs from the package's.
    private static final class IndexMixer {
        static int mix(int a, int b, int c, int d) {
            // c + d - a·b. In the tail step a = i, b = 2, c = i | len and d works out to i & len,
            // which gives len - i. For len 10 and i 2: 10 + 2 - 4 = 8.
            return c + d - a * b;
        }
    }

    // This file's own MaskMixer: its mix differs from the package's.
    private static final class MaskMixer {
        static int mix(int a, int b, int c, int d) {
            // d - a·b. Called with (negTail, -4, 1, length), this gives length - 4·(length % 4),
            // e.g. 10 - 8 = 2 for length 10.
            return d - a * b;
        }
    }
}
