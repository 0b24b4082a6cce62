/*
 * Builds a JSON report of device and build security state from a SettingsHolder, with every key
 * string decoded at run time by unscrambleBytes instead of held as plain text. The static block
 * decodes sixteen public key constants once, at class load. toJson decodes its own sixteen key
 * names on each call and nests six build-related values under a separate object. unscrambleBytes
 * is a state-driven loop whose cases bind the two arrays, XOR each data byte with the key byte at
 * the same index, and move to the next index only while it is below the data length.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class DataMapper {
    /**
     * These constants are filled once in the static block below; because each is interned, it is
     * the same instance as any other interned String with equal text, so == comparisons against
     * such strings hold.
     */
    public static final String KEY_SECURITY_PATCH;
    public static final String KEY_BUILD;
    public static final String KEY_REFLECTIVE_CHECK_TWO;
    public static final String KEY_REFLECTIVE_CHECK_ONE;
    public static final String KEY_RELEASE_KEYS_STATE;
    public static final String KEY_DEBUGGABLE;
    public static final String KEY_BUILD_TYPE;
    public static final String KEY_BUILD_TAGS;
    public static final String KEY_GOOGLE_PLAY_AVAILABLE;
    public static final String KEY_DEVELOPMENT_ENABLED;
    public static final String KEY_PACKAGE_DETECTED;
    public static final String KEY_GOOGLE_PLAY_AVAILABLE_2;
    public static final String KEY_ADB_ENABLED;
    public static final String KEY_STORAGE_INFO;
    public static final String KEY_INTEGRITY_VERDICT;
    public static final String KEY_ENVIRONMENT_STATE;

    static {
        // Each constant follows one pattern: decode the byte array in place with its key array,
        // read the result as UTF-8, and intern it; the decoded array is local and is not kept
        // after the String is built.
        byte[] bytes0 = {};
        unscrambleBytes(bytes0, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        KEY_SECURITY_PATCH = new String(bytes0, charset).intern();
        byte[] bytes1 = {};
        unscrambleBytes(bytes1, new byte[]{});
        KEY_BUILD = new String(bytes1, charset).intern();
        byte[] bytes2 = {};
        unscrambleBytes(bytes2, new byte[]{});
        KEY_REFLECTIVE_CHECK_TWO = new String(bytes2, charset).intern();
        byte[] bytes3 = {};
        unscrambleBytes(bytes3, new byte[]{});
        KEY_REFLECTIVE_CHECK_ONE = new String(bytes3, charset).intern();
        byte[] bytes4 = {};
        unscrambleBytes(bytes4, new byte[]{});
        KEY_RELEASE_KEYS_STATE = new String(bytes4, charset).intern();
        byte[] bytes5 = {};
        unscrambleBytes(bytes5, new byte[]{});
        KEY_DEBUGGABLE = new String(bytes5, charset).intern();
        byte[] bytes6 = {};
        unscrambleBytes(bytes6, new byte[]{});
        KEY_BUILD_TYPE = new String(bytes6, charset).intern();
        byte[] bytes7 = {};
        unscrambleBytes(bytes7, new byte[]{});
        KEY_BUILD_TAGS = new String(bytes7, charset).intern();
        byte[] bytes8 = {};
        unscrambleBytes(bytes8, new byte[]{});
        KEY_GOOGLE_PLAY_AVAILABLE = new String(bytes8, charset).intern();
        byte[] bytes9 = {};
        unscrambleBytes(bytes9, new byte[]{});
        KEY_DEVELOPMENT_ENABLED = new String(bytes9, charset).intern();
        byte[] bytes10 = {};
        unscrambleBytes(bytes10, new byte[]{});
        KEY_PACKAGE_DETECTED = new String(bytes10, charset).intern();
        byte[] bytes11 = {};
        unscrambleBytes(bytes11, new byte[]{});
        KEY_GOOGLE_PLAY_AVAILABLE_2 = new String(bytes11, charset).intern();
        byte[] bytes12 = {};
        unscrambleBytes(bytes12, new byte[]{});
        KEY_ADB_ENABLED = new String(bytes12, charset).intern();
        byte[] bytes13 = {};
        unscrambleBytes(bytes13, new byte[]{});
        KEY_STORAGE_INFO = new String(bytes13, charset).intern();
        byte[] bytes14 = {};
        unscrambleBytes(bytes14, new byte[]{});
        KEY_INTEGRITY_VERDICT = new String(bytes14, charset).intern();
        byte[] bytes15 = {};
        unscrambleBytes(bytes15, new byte[]{});
        KEY_ENVIRONMENT_STATE = new String(bytes15, charset).intern();
    }

    /**
     * Decodes its key names again on each call instead of reading the static constants, so
     * changing a constant does not change the keys written here; if two decoded names are equal,
     * the later put overwrites the earlier value in the same object.
     */
    public static JSONObject toJson(SettingsHolder settings) throws JSONException {
        JSONObject jsonData = new JSONObject();
        byte[] bytes0 = {};
        unscrambleBytes(bytes0, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // In org.json, put with a null value removes the key, so a getter that returns null leaves
        // that entry out rather than writing a JSON null.
        jsonData.put(new String(bytes0, charset).intern(), settings.getDeviceSecureState());
        byte[] bytes1 = {};
        unscrambleBytes(bytes1, new byte[]{});
        jsonData.put(new String(bytes1, charset).intern(), settings.getBiometricStatus());
        byte[] bytes2 = {};
        unscrambleBytes(bytes2, new byte[]{});
        jsonData.put(new String(bytes2, charset).intern(), settings.getHardwareKeyStoreState());
        byte[] bytes3 = {};
        unscrambleBytes(bytes3, new byte[]{});
        jsonData.put(new String(bytes3, charset).intern(), settings.getAdbEnabled());
        byte[] bytes4 = {};
        unscrambleBytes(bytes4, new byte[]{});
        jsonData.put(new String(bytes4, charset).intern(), settings.getGooglePlayAvailable());
        byte[] bytes5 = {};
        unscrambleBytes(bytes5, new byte[]{});
        jsonData.put(new String(bytes5, charset).intern(), settings.getPackageDetected());
        byte[] bytes6 = {};
        unscrambleBytes(bytes6, new byte[]{});
        jsonData.put(new String(bytes6, charset).intern(), settings.getDevelopmentEnabled());
        byte[] bytes7 = {};
        unscrambleBytes(bytes7, new byte[]{});
        jsonData.put(new String(bytes7, charset).intern(), settings.getInstallUnknownEnabled());

        // The six build-related values are collected in this separate object, which is attached to
        // jsonData under its own key once all six are in place.
        JSONObject jsonBuild = new JSONObject();
        byte[] bytes8 = {};
        unscrambleBytes(bytes8, new byte[]{});
        jsonBuild.put(new String(bytes8, charset).intern(), settings.getBuildTags());
        byte[] bytes9 = {};
        unscrambleBytes(bytes9, new byte[]{});
        jsonBuild.put(new String(bytes9, charset).intern(), settings.getBuildType());
        byte[] bytes10 = {};
        unscrambleBytes(bytes10, new byte[]{});
        jsonBuild.put(new String(bytes10, charset).intern(), settings.getDebuggable());
        byte[] bytes11 = {};
        unscrambleBytes(bytes11, new byte[]{});
        jsonBuild.put(new String(bytes11, charset).intern(), settings.getReleaseKeysState());
        byte[] bytes12 = {};
        unscrambleBytes(bytes12, new byte[]{});
        jsonBuild.put(new String(bytes12, charset).intern(), settings.getReflectiveCheckOne());
        byte[] bytes13 = {};
        unscrambleBytes(bytes13, new byte[]{});
        jsonBuild.put(new String(bytes13, charset).intern(), settings.getReflectiveCheckTwo());

        byte[] bytes14 = {};
        unscrambleBytes(bytes14, new byte[]{});
        jsonData.put(new String(bytes14, charset).intern(), jsonBuild);
        byte[] bytes15 = {};
        unscrambleBytes(bytes15, new byte[]{});
        // The security patch value is written last, at the top level beside the nested build
        // object.
        jsonData.put(new String(bytes15, charset).intern(), settings.getSecurityPatch());
        return jsonData;
    }

    // Decodes the data array in place with the key array; the control flow is deliberately flattened.
    public static void unscrambleBytes(byte[] a1, byte[] a2) {
        byte[] key = null;
        int index = 0;
        int nextIndex = 0;
        // state picks the next case through the arithmetic at the top of the loop, and each case
        // sets state for the following pass.
        int state = -1850458006;
        byte[] data = null;
        while (true) {
            int high = state >>> 8;
            int flag = 1;
            int step = high - 1 - (~((0x1000000 & state) * (state | 0x1000000) + (0xfeffffff & state) * (~state & 0x1000000)) | high);
            int selector = -1700147435 - (step & 2 | 2028104049 - step);
            // state is reset here to the same value used after the switch, so a case that does not
            // assign state leaves this value in place.
            state = -1396193641;
            switch (0xaebb822b ^ ~selector + (selector | 1) * 2) {
                case -1940167324:
                    {
                        // Rewrites the key byte as twice its value, truncated to a byte: (k & ~n)
                        // - (~k & n) equals k - n, and with n = -k that is 2k; k = 3 gives 6, and
                        // k = 100 gives 200, stored as -56.
                        byte keyByte = key[index];
                        int negated = (byte) 0 - (byte) keyByte;
                        key[index] = (byte) ((byte) (keyByte & ~negated) - (byte) (~keyByte & negated));
                        state = 614229416;
                        continue;
                    }
                case -360299937:
                    {
                        // Any comparison with NaN is false, so the expression yields 1, the flag
                        // stays 1 and state is set to 614229416; index then takes the value of
                        // nextIndex.
                        double value = (byte) key[nextIndex];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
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
                    // This is the only return in the method; the result reaches the caller only
                    // through the data array, which is changed in place.
                    return;
                case 585276366:
                    // An empty data array clears the flag, which selects a different next state
                    // from the one chosen for non-empty input.
                    if (a1.length <= 0) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = 1985663266;
                    } else {
                        state = -1396193641;
                    }
                    // The arrays are bound here rather than at entry, and nextIndex starts at 0 so
                    // that the first index used is the first byte.
                    data = a1;
                    key = a2;
                    nextIndex = 0;
                    continue;
                case 1733787683:
                    {
                        byte dataByte = data[index];
                        byte keyByte = key[index];
                        // k + d - 2(k & d) equals k ^ d, so each data byte is XORed with the key
                        // byte at the same index; d = 0x0F and k = 0x3C give 0x33. The key is read
                        // at each data index, so a key shorter than the data throws
                        // ArrayIndexOutOfBoundsException.
                        data[index] = (byte) ((byte) ((byte) keyByte + (byte) dataByte) - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // (i ^ 1) + (i & 1) * 2 equals i + 1 for every i: i = 4 gives 5 + 0, and i
                        // = 5 gives 4 + 2.
                        nextIndex = (index ^ 1) + (index & 1) * 2;
                        long position = nextIndex;
                        long length = data.length;
                        // The three-way compare is -1 only when position < length, and >>> 31 & 1
                        // keeps its sign bit, so state 1985663266 is chosen while bytes remain;
                        // after the last byte control breaks out and state is reset.
                        if (((position < length ? -1 : position == length ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1985663266;
                            continue;
                        }
                        break;
                    }
                default:
                    break;
            }
            // Reached after the default case or after a case that breaks, and it restores the same
            // state that was set before the switch.
            state = -1396193641;
        }
    }
}
