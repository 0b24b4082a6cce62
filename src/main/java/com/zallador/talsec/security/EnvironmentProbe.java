/*
 * Reports whether the device has a secure lock screen by asking the platform KeyguardManager.
 * Instances come from the nested Factory, reached through the shared FACTORY. Its create method
 * fetches the KeyguardManager from a Context and returns null when the system supplies none, so
 * callers must null-check the result before calling isDeviceSecure. The decode helper rewrites a
 * byte array in place with a key, and its output supplies the argument-name text for the null
 * check on the context.
 */
package com.zallador.talsec.security;

import android.app.KeyguardManager;
import android.content.Context;

import java.nio.charset.StandardCharsets;

public final class EnvironmentProbe {

    /**
     * Built through the marker constructor, which ignores its argument and so behaves like the
     * no-argument one.
     */
    public static final EnvironmentProbe.Factory FACTORY = new EnvironmentProbe.Factory((kotlin.jvm.internal.DefaultConstructorMarker)null);
    /**
     * Set by either constructor, and never null when the probe comes from Factory.create, because
     * create returns null instead of building a probe around a missing manager.
     */
    public final KeyguardManager keyguardManager;

    public EnvironmentProbe(KeyguardManager keyguardManager) {
        this.keyguardManager = keyguardManager;
    }

    /**
     * Asks KeyguardManager.isDeviceSecure on every call, which is true when a PIN, pattern or
     * password protects the device; no answer is cached, so a lock-screen change shows up on the
     * next call.
     */
    public final boolean isDeviceSecure() {
        return this.keyguardManager.isDeviceSecure();
    }

    /**
     * The marker argument is ignored, so this does the same as the one-argument constructor;
     * create uses this form.
     */
    public EnvironmentProbe(KeyguardManager keyguardManager, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this.keyguardManager = keyguardManager;
    }

    public static final class Factory {

        public Factory() {
        }

        /**
         * Throws through checkNotNullParameter when context is null, then looks up the
         * KeyguardManager service by class; a null service gives a null result instead of a probe.
         */
        public final EnvironmentProbe create(Context context) {
            byte[] bytes = {};
            byte[] key = {};
            decode(bytes, key);
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, new String(bytes, StandardCharsets.UTF_8).intern());
            KeyguardManager manager = (KeyguardManager)context.getSystemService(KeyguardManager.class);
            if(manager != null) {
                return new EnvironmentProbe(manager, null);
            }
            else return null;
        }

        public Factory(kotlin.jvm.internal.DefaultConstructorMarker marker) {
        }

        // Decodes the obfuscated string bytes in place using the key bytes.
        public static void decode(byte[] data, byte[] key) {
            byte[] keyBytes = null;
            int index = 0;
            int nextIndex = 0;
            int state = -1850458006;
            byte[] target = null;
            // Each pass derives a case value from state, and the switch runs one step that sets
            // state for the next pass; the loop ends only through the case that returns.
            while (true) {
                int shifted = state >>> 8;
                int flag = 1;
                int mixed = shifted - 1 - (~((0x1000000 & state) * (state | 0x1000000) + (0xfeffffff & state) * (~state & 0x1000000)) | shifted);
                int folded = -1700147435 - (mixed & 2 | 2028104049 - mixed);
                state = -1396193641;
                switch (0xaebb822b ^ ~folded + (folded | 1) * 2) {
                    case -1940167324:
                        {
                            byte value = keyBytes[index];
                            int negated = (byte) 0 - (byte) value;
                            // (value & ~negated) - (~value & negated) equals value minus negated,
                            // that is value - (-value), so a key byte of 3 becomes 6 and the
                            // caller's key array is changed too.
                            keyBytes[index] = (byte) ((byte) (value & ~negated) - (byte) (~value & negated));
                            state = 614229416;
                            continue;
                        }
                    case -360299937:
                        {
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
                        // The target and keyBytes locals point at the caller's arrays rather than
                        // copies, so the work below rewrites them in place, starting again from
                        // index zero.
                        target = data;
                        keyBytes = key;
                        nextIndex = 0;
                        continue;
                    case 1733787683:
                        {
                            byte dataByte = target[index];
                            byte keyByte = keyBytes[index];
                            // keyByte + dataByte - 2 * (keyByte & dataByte) equals keyByte XOR
                            // dataByte; for 5 and 3 that is 8 - 2 = 6, which is 5 ^ 3.
                            target[index] = (byte) ((byte) ((byte) keyByte + (byte) dataByte) - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                            // (index ^ 1) + (index & 1) * 2 is index + 1: index 0 gives 1 + 0,
                            // index 1 gives 0 + 2, index 3 gives 2 + 2 = 4.
                            nextIndex = (index ^ 1) + (index & 1) * 2;
                            long next = nextIndex;
                            long length = target.length;
                            // The combine step repeats while nextIndex is below the data length;
                            // the key is read at the same index, so it must be at least as long as
                            // the data or the read goes out of bounds.
                            if (((next < length ? -1 : next == length ? 0 : 1) >>> 31 & 1) != 0) {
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

}
