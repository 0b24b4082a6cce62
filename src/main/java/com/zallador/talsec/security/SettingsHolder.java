/*
 * Collects a snapshot of device and build settings as short text labels and flags. The constructor
 * runs each probe once and stores the result in a final field; the probes read global settings,
 * system properties and one file, make reflective static calls, look up a package and check Play
 * services. Most getters return these cached values. Only getBiometricStatus,
 * getHardwareKeyStoreState and getDeviceSecureState query the system again on each call. Each text
 * constant is passed through decrypt before it becomes a UTF-8 string and is interned.
 */
package com.zallador.talsec.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class SettingsHolder {
    /**
     * Set once in the static initializer when the class loads, before any instance exists.
     */
    public static final String DECODED_CONSTANT;
    public final String adbEnabled;
    public final String buildTags;
    public final String buildType;
    public final String debuggable;
    public final String developmentEnabled;
    public final EnvironmentProbe environmentProbe;
    public final boolean googlePlayAvailable;
    /**
     * Null when neither permission check in the constructor passed; getBiometricStatus then
     * returns null instead of a label.
     */
    public final BiometricManager biometricManager;
    public final String installUnknownEnabled;
    public final boolean packageDetected;
    public final String reflectiveCheckOne;
    public final String reflectiveCheckTwo;
    public final String releaseKeysState;
    public final String securityPatch;
    /**
     * Queried again on every getHardwareKeyStoreState call, so that value can change during the
     * object's life.
     */
    public final FeatureChecker keyStoreChecker;

    static {
        // decrypt rewrites the array in place, so the String must be built only after the call
        // returns.
        byte[] bytes = {};
        decrypt(bytes, new byte[]{});
        DECODED_CONSTANT = new String(bytes, StandardCharsets.UTF_8).intern();
    }

    /**
     * Each probe runs on the calling thread, in this order, so every stored value reflects the
     * moment of construction.
     */
    public SettingsHolder(Context context) {
        // The client is only created when one of the two permissions is granted
        boolean permitted = false;
        // The first permission is checked only from API level P upward; on older levels only the
        // second one is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            byte[] bytes = {};
            decrypt(bytes, new byte[]{});
            permitted = context.checkSelfPermission(new String(bytes, StandardCharsets.UTF_8).intern()) == PackageManager.PERMISSION_GRANTED;
        }
        // Reached when the first permission was denied or never checked, so either permission is
        // enough to create the manager.
        if (!permitted) {
            byte[] bytes = {};
            decrypt(bytes, new byte[]{});
            permitted = context.checkSelfPermission(new String(bytes, StandardCharsets.UTF_8).intern()) == PackageManager.PERMISSION_GRANTED;
        }
        if (permitted) {
            this.biometricManager = context.getSystemService(BiometricManager.class);
        } else {
            this.biometricManager = null;
        }
        // The factory result may be null; getDeviceSecureState has its own label for that case.
        this.environmentProbe = EnvironmentProbe.FACTORY.create(context);
        this.keyStoreChecker = new FeatureChecker(context);
        this.adbEnabled = readAdbSetting(context);
        this.googlePlayAvailable = checkGooglePlayServices(context);
        this.packageDetected = hasPackageInstalled(context);
        this.developmentEnabled = readDevelopmentSetting(context);
        this.installUnknownEnabled = readInstallUnknownSetting(context);
        this.securityPatch = Build.VERSION.SECURITY_PATCH;
        this.buildTags = readBuildTagsProperty();
        this.buildType = readBuildTypeProperty();
        this.debuggable = readDebuggableProperty();
        this.releaseKeysState = readBuildProp();
        byte[] firstName = {};
        decrypt(firstName, new byte[]{});
        // Each decoded method name is passed to invokeBooleanCheck, which yields "true", "false"
        // or a fixed failure label, never an exception.
        this.reflectiveCheckOne = invokeBooleanCheck(new String(firstName, StandardCharsets.UTF_8).intern());
        byte[] secondName = {};
        decrypt(secondName, new byte[]{});
        this.reflectiveCheckTwo = invokeBooleanCheck(new String(secondName, StandardCharsets.UTF_8).intern());
    }

    public String getInstallUnknownEnabled() {
        return this.installUnknownEnabled;
    }

    /**
     * Maps canAuthenticate to labels. Success gets one label, NONE_ENROLLED gets another, and
     * HW_UNAVAILABLE and NO_HARDWARE share a third. Any other code gets a fourth. For example,
     * NO_HARDWARE passes the first three tests, skips the other-code branch, and ends at the
     * shared label.
     */
    public String getBiometricStatus() {
        BiometricManager biometricManager = this.biometricManager;
        if (biometricManager != null) {
            try {
                int status = biometricManager.canAuthenticate();
                if (status != BiometricManager.BIOMETRIC_SUCCESS) {
                    if (status != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {
                        if (status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                            byte[] bytes = {};
                            decrypt(bytes, new byte[]{});
                            return new String(bytes, StandardCharsets.UTF_8).intern();
                        }
                        if (status != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
                            byte[] bytes = {};
                            decrypt(bytes, new byte[]{});
                            return new String(bytes, StandardCharsets.UTF_8).intern();
                        }
                    }
                    // Reached only for HW_UNAVAILABLE and NO_HARDWARE.
                    byte[] bytes = {};
                    decrypt(bytes, new byte[]{});
                    return new String(bytes, StandardCharsets.UTF_8).intern();
                }
                byte[] bytes = {};
                decrypt(bytes, new byte[]{});
                return new String(bytes, StandardCharsets.UTF_8).intern();
            } catch (SecurityException unused) {
            }
        }
        // Also returned when canAuthenticate throws SecurityException, because the catch falls
        // through to this line.
        return null;
    }

    public String getDebuggable() {
        return this.debuggable;
    }

    /**
     * Delegates to readSystemProperty. The property's value, or one of its two fallback labels, is
     * stored as the debuggable state.
     */
    public final String readDebuggableProperty() {
        byte[] bytes = {};
        decrypt(bytes, new byte[]{});
        return readSystemProperty(new String(bytes, StandardCharsets.UTF_8).intern());
    }

    public String getBuildTags() {
        return this.buildTags;
    }

    public final String readBuildTagsProperty() {
        byte[] bytes = {};
        decrypt(bytes, new byte[]{});
        return readSystemProperty(new String(bytes, StandardCharsets.UTF_8).intern());
    }

    public boolean getGooglePlayAvailable() {
        return this.googlePlayAvailable;
    }

    public boolean getPackageDetected() {
        return this.packageDetected;
    }

    public String getAdbEnabled() {
        return this.adbEnabled;
    }

    /**
     * The result of evaluate is turned into text with toString on each call. Nothing is cached
     * here.
     */
    public String getHardwareKeyStoreState() {
        return this.keyStoreChecker.evaluate().toString();
    }

    /**
     * Three outcomes: no probe was created, the probe reports a secure device, or it reports an
     * insecure one.
     */
    public String getDeviceSecureState() {
        EnvironmentProbe environmentProbe = this.environmentProbe;
        if (environmentProbe == null) {
            byte[] bytes = {};
            decrypt(bytes, new byte[]{});
            return new String(bytes, StandardCharsets.UTF_8).intern();
        } else if (environmentProbe.isDeviceSecure()) {
            byte[] bytes = {};
            decrypt(bytes, new byte[]{});
            return new String(bytes, StandardCharsets.UTF_8).intern();
        } else {
            byte[] bytes = {};
            decrypt(bytes, new byte[]{});
            return new String(bytes, StandardCharsets.UTF_8).intern();
        }
    }

    public final String readBuildTypeProperty() {
        byte[] bytes = {};
        decrypt(bytes, new byte[]{});
        return readSystemProperty(new String(bytes, StandardCharsets.UTF_8).intern());
    }

    /**
     * Reads the same build constant the constructor stores in securityPatch, so both give the same
     * value.
     */
    public final String readSecurityPatch() {
        return Build.VERSION.SECURITY_PATCH;
    }

    public String getSecurityPatch() {
        return this.securityPatch;
    }

    public String getReflectiveCheckOne() {
        return this.reflectiveCheckOne;
    }

    public String getReflectiveCheckTwo() {
        return this.reflectiveCheckTwo;
    }

    public String getReleaseKeysState() {
        return this.releaseKeysState;
    }

    public String getBuildType() {
        return this.buildType;
    }

    /**
     * Only the first line of the decoded file is examined. There are five outcomes: a null first
     * line (empty file), the first marker found, the second marker found, neither found, or an
     * IOException, which includes a missing file.
     */
    public final String readBuildProp() {
        byte[] pathBytes = {};
        decrypt(pathBytes, new byte[]{});
        File file = new File(new String(pathBytes, StandardCharsets.UTF_8).intern());
        try {
            FileReader fileReader = new FileReader(file);
            // try-with-resources closes the BufferedReader and, through it, the FileReader it
            // wraps.
            try (BufferedReader bufferedReader = new BufferedReader(fileReader)) {
                String readLine = bufferedReader.readLine();
                String result;
                if (readLine == null) {
                    byte[] bytes = {};
                    decrypt(bytes, new byte[]{});
                    result = new String(bytes, StandardCharsets.UTF_8);
                } else {
                    // The first marker is tested before the second, so a line containing both gets
                    // the first marker's label.
                    byte[] firstMarker = {118};
                    decrypt(firstMarker, new byte[]{});
                    if (readLine.contains(new String(firstMarker, StandardCharsets.UTF_8).intern())) {
                        byte[] bytes = {};
                        decrypt(bytes, new byte[]{});
                        result = new String(bytes, StandardCharsets.UTF_8);
                    } else {
                        byte[] secondMarker = {64};
                        decrypt(secondMarker, new byte[]{});
                        if (readLine.contains(new String(secondMarker, StandardCharsets.UTF_8).intern())) {
                            byte[] bytes = {};
                            decrypt(bytes, new byte[]{});
                            result = new String(bytes, StandardCharsets.UTF_8);
                        } else {
                            byte[] bytes = {};
                            decrypt(bytes, new byte[]{});
                            result = new String(bytes, StandardCharsets.UTF_8);
                        }
                    }
                }
                return result.intern();
            }
        } catch (IOException unused) {
            // Any read failure, including FileNotFoundException, ends here instead of propagating
            // to the constructor.
            byte[] bytes = {};
            decrypt(bytes, new byte[]{});
            return new String(bytes, StandardCharsets.UTF_8).intern();
        }
    }

    public String getDevelopmentEnabled() {
        return this.developmentEnabled;
    }

    /**
     * Loads a decoded class and calls its public no-argument method named str. The call passes a
     * null receiver, so only a static method works. The returned Boolean becomes "true" or
     * "false".
     */
    @SuppressLint({"PrivateApi"})
    public final String invokeBooleanCheck(String str) {
        try {
            byte[] bytes = {};
            decrypt(bytes, new byte[]{});
            // The catch also covers a missing class or method, a non-Boolean return
            // (ClassCastException) and a null return (NullPointerException on unboxing).
            return String.valueOf(((Boolean) Class.forName(new String(bytes, StandardCharsets.UTF_8).intern()).getMethod(str, new Class[0]).invoke(null, new Object[0])).booleanValue());
        } catch (Error | Exception unused) {
            // Linkage errors are caught too, because the catch includes Error, so a failed probe
            // becomes a label.
            byte[] bytes = {};
            decrypt(bytes, new byte[]{});
            return new String(bytes, StandardCharsets.UTF_8).intern();
        }
    }

    /**
     * Returns true when package info for the decoded package name is found. A missing package
     * throws NameNotFoundException, which is turned into false.
     */
    public final boolean hasPackageInstalled(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // Checked before the lookup so that a context without a package manager gives false
            // instead of a NullPointerException.
            if (packageManager == null) {
                return false;
            }
            byte[] bytes = {};
            decrypt(bytes, new byte[]{});
            return packageManager.getPackageInfo(new String(bytes, StandardCharsets.UTF_8).intern(), PackageManager.GET_META_DATA) != null;
        } catch (PackageManager.NameNotFoundException unused) {
            return false;
        }
    }

    /**
     * Reads an integer global setting with default -1, and any exception also gives -1. The value
     * 0 gets one label and 1 gets another. Every other value, including an absent setting, gets a
     * third. For example, an unset key makes getInt return -1, which fails both tests and lands at
     * the middle return.
     */
    public final String readDevelopmentSetting(Context context) {
        int i;
        try {
            byte[] bytes = {};
            decrypt(bytes, new byte[]{});
            i = Settings.Global.getInt(context.getContentResolver(), new String(bytes, StandardCharsets.UTF_8).intern(), -1);
        } catch (Exception unused) {
            i = -1;
        }
        if (i == 0) {
            byte[] bytes = {};
            decrypt(bytes, new byte[]{});
            return new String(bytes, StandardCharsets.UTF_8).intern();
        }
        // Catches -1 from an absent setting or a failed read, along with any value other than 0 or
        // 1.
        if (i != 1) {
            byte[] bytes = {};
            decrypt(bytes, new byte[]{});
            return new String(bytes, StandardCharsets.UTF_8).intern();
        }
        byte[] bytes = {};
        decrypt(bytes, new byte[]{});
        return new String(bytes, StandardCharsets.UTF_8).intern();
    }

    /**
     * Uses the same three-way scheme as readDevelopmentSetting, with a different decoded setting
     * name. 0, 1 and everything else each map to their own label.
     */
    public final String readInstallUnknownSetting(Context context) {
        int i;
        try {
            byte[] bytes = {};
            decrypt(bytes, new byte[]{});
            i = Settings.Global.getInt(context.getContentResolver(), new String(bytes, StandardCharsets.UTF_8).intern(), -1);
        } catch (Exception unused) {
            i = -1;
        }
        if (i == 0) {
            byte[] bytes = {};
            decrypt(bytes, new byte[]{});
            return new String(bytes, StandardCharsets.UTF_8).intern();
        }
        if (i != 1) {
            byte[] bytes = {};
            decrypt(bytes, new byte[]{});
            return new String(bytes, StandardCharsets.UTF_8).intern();
        }
        byte[] bytes = {};
        decrypt(bytes, new byte[]{});
        return new String(bytes, StandardCharsets.UTF_8).intern();
    }

    /**
     * Passes the decoded property name to SystemProperties.runCommand. A non-empty answer is
     * returned as it is. An exception gives one label, and a null or empty answer gives a separate
     * one.
     */
    public final String readSystemProperty(String str) {
        try {
            String runCommand = SystemProperties.runCommand(str);
            // An empty result is treated like null and falls through to the label below.
            if (runCommand != null && !runCommand.isEmpty()) {
                return runCommand;
            }
        } catch (Exception unused) {
            byte[] bytes = {};
            decrypt(bytes, new byte[]{});
            return new String(bytes, StandardCharsets.UTF_8).intern();
        }
        byte[] bytes = {};
        decrypt(bytes, new byte[]{});
        return new String(bytes, StandardCharsets.UTF_8).intern();
    }

    /**
     * True only for ConnectionResult.SUCCESS. Any other status, such as missing, disabled or
     * needing an update, gives false.
     */
    public final boolean checkGooglePlayServices(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Uses the same three-way scheme as the other setting readers: 0, 1, and anything else
     * including the -1 default.
     */
    public final String readAdbSetting(Context context) {
        int i;
        try {
            byte[] bytes = {};
            decrypt(bytes, new byte[]{});
            i = Settings.Global.getInt(context.getContentResolver(), new String(bytes, StandardCharsets.UTF_8).intern(), -1);
        } catch (Exception unused) {
            i = -1;
        }
        if (i == 0) {
            byte[] bytes = {};
            decrypt(bytes, new byte[]{});
            return new String(bytes, StandardCharsets.UTF_8).intern();
        }
        if (i != 1) {
            byte[] bytes = {};
            decrypt(bytes, new byte[]{});
            return new String(bytes, StandardCharsets.UTF_8).intern();
        }
        byte[] bytes = {};
        decrypt(bytes, new byte[]{});
        return new String(bytes, StandardCharsets.UTF_8).intern();
    }

    // Transforms the data array in place, mixing it with the key array.
    public static void decrypt(byte[] data, byte[] key) {
        if (key.length == 0) return; // no key: the data stays as it is
        byte[] source = data;
        byte[] keyBytes = null;
        int tailIndex = 0;
        int offset = 0;
        int remaining = 0;
        // Starting value of the state that chooses which case runs first. Each case sets the state
        // for the next pass.
        int state = -894652659;
        byte[] dataBytes = null;
        // Runs as a dispatch loop. The state is mixed into a selector, the selector picks a case,
        // and the loop ends only at the case that returns.
        while (true) {
            // Bit mixing derives the selector from the current state. Changing any state constant
            // changes which case runs next.
            int mixed = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int combined = shifted + mixed - (shifted & mixed);
            int selector = (combined ^ 0x56e7650f) + (combined & 0x56e7650f) * 2;
            // Reset on every pass. A case uses this value when its condition does not pick another
            // state.
            int fallback = 145880015;
            state = 1298988808;
            int flag = 1;
            // The switch value is computed from the selector. Unknown values go to the default
            // case.
            switch (selector - 1434379843 + (~selector & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        // This case writes into the key array, so the caller's key array can
                        // change as well as the data.
                        int length = dataBytes.length;
                        int negIndex = 0 - tailIndex;
                        int notNegIndex = ~negIndex;
                        int position = (length | negIndex) - (0x23ed3929 & notNegIndex & length) + ((0x23ed3929 | negIndex) & length);
                        byte current = keyBytes[position];
                        int sameLength = dataBytes.length;
                        byte previous = keyBytes[(notNegIndex ^ sameLength) + (negIndex | sameLength) * 2 + 1];
                        int negCurrent = (byte) 0 - (byte) current;
                        // Using 2(a&~b) - (a^b) = a - b with b = -current, the stored value is
                        // previous + current as a byte.
                        keyBytes[position] = (byte) ((byte) ((byte) 2 * (byte) (previous & ~negCurrent)) - (byte) (previous ^ negCurrent));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // For an offset that is a multiple of 4, offset | 0xfffffffc is -4, so
                        // pos3 = offset + 3. For example, offset 8 gives 11.
                        int pos3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[pos3];
                        int keyBits3 = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        // ~offset | 0xfffffffd is -1 when bit 1 of offset is clear, so pos2 =
                        // offset + 2.
                        int pos2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[pos2] & 0xff;
                        int keyBits2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((keyBits3 | (~keyBits2 | 0x45bca602)) - (0x45bca602 & keyBits2 | keyBits3));
                        // pos1 is the position that receives bits 8 to 15 of the result below,
                        // between offset and pos2.
                        int pos1 = IndexMath.compute(0x29123d34 & offset, offset, 1, 0x29123d35 & offset);
                        int keyByte1 = keyBytes[pos1] & 0xff;
                        int keyPartial = (~keyUpper & keyByte1 * (~keyByte1 & 0x100)) + keyUpper;
                        // The key word is assembled from the four key bytes at offset, pos1, pos2
                        // and pos3. The data word is built from the same positions in the data
                        // array.
                        int keyWord = keyPartial - 1 - (~(keyBytes[offset] & 0xff) | keyPartial);
                        byte dataByte3 = (byte) dataBytes[pos3];
                        int dataBits3 = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = dataBytes[pos2] & 0xff;
                        int dataBits2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataBits3 | (~dataBits2 | 0xe56f6087)) - (0xe56f6087 & dataBits2 | dataBits3));
                        int dataByte1 = dataBytes[pos1] & 0xff;
                        int dataBits1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = dataBytes[offset] & 0xff;
                        int dataWord = (dataBits1 + dataUpper - (dataBits1 & dataUpper) & ~dataByte0) + dataByte0;
                        // Comparisons with NaN are always false, so the ternary gives 1. 1 >>> 31
                        // is 0, so the key word is used unshifted.
                        double keyValue = keyWord;
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2(a&b) equals a ^ b, so this is the key word XOR the data word.
                        int xored = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        int result = 659933421 - (xored & 2 | -1983400303 - xored);
                        // The result is written back little-endian, with the low byte at offset
                        // and the top byte at pos3.
                        dataBytes[offset] = (byte) result;
                        dataBytes[pos1] = (byte) (result >>> 8);
                        dataBytes[pos2] = (byte) (result >>> 16);
                        dataBytes[pos3] = (byte) (result >>> 24);
                        // (x ^ 4) + 2(x & 4) equals x + 4, so the loop advances one word. For
                        // example, 4 becomes 8.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = dataBytes.length;
                        // limit works out to length - length % 4, the end of the last full word.
                        // For a length of 10 the limit is 8, so words start at 0 and 4 and two
                        // tail bytes remain.
                        int negTail = 0 - dataBytes.length % 4;
                        long current = offset;
                        long limit = (length ^ negTail) + (length & negTail) * 2;
                        // 1 while offset < limit, so another word is processed; 0 once the full
                        // words are done.
                        int more = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            fallback = 196573321;
                        }
                        if (more != 0) {
                            state = -826922365;
                            continue;
                        }
                        state = fallback;
                        continue;
                    }
                case -625567707:
                    return;
                case 172635213:
                    {
                        int length = dataBytes.length;
                        int negRemaining = 0 - remaining;
                        // Indexes length - remaining, the first byte after the full words. The NaN
                        // comparison below is false, so flag stays 1.
                        double value = (byte) keyBytes[(length ^ negRemaining) + (length & negRemaining) * 2];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        // tailIndex counts down over the trailing bytes, measured back from the
                        // end of the array.
                        tailIndex = remaining;
                        continue;
                    }
                case 614184219:
                    {
                        int length = dataBytes.length;
                        int negIndex = 0 - tailIndex;
                        int base = TailMath.compute(negIndex, -4, 1, length);
                        int sameLength = dataBytes.length;
                        // Reads data[length - tailIndex]. The key index below works out to the
                        // same position, because 2(a&~b) - (a^b) = a - b.
                        byte dataByte = dataBytes[(sameLength ^ negIndex) + (sameLength & negIndex) * 2];
                        int otherLength = dataBytes.length;
                        int index = 0 - negIndex;
                        byte keyByte = keyBytes[(~index & otherLength) * 2 - (otherLength ^ index)];
                        // keyByte + dataByte - 2(keyByte & dataByte) is the XOR of the two bytes.
                        dataBytes[PositionMath.compute(0, length & 2 | base, negIndex * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // The two masks are bitwise complements, so (C | t) + (~C | t) equals t -
                        // 1. For example, tailIndex 2 gives remaining 1.
                        remaining = (0xebda5001 | tailIndex) + (0x1425affe | tailIndex);
                        long current = tailIndex;
                        long two = 2;
                        // Stops after tailIndex 1 has been handled. For 2 trailing bytes, the
                        // bytes at length - 2 and length - 1 are transformed in that order.
                        int belowTwo = (current < two ? -1 : current == two ? 0 : 1) >>> 31 & 1;
                        if (belowTwo != 0) {
                            state = 196573321;
                        }
                        if (belowTwo != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        // The flag is cleared when length - length % 4 is not positive. For
                        // example, a 3-byte array gives 3 - 3 = 0, so there is no full 4-byte
                        // word.
                        int length = data.length;
                        int tail = 0 - (0 - data.length % 4);
                        if ((length ^ tail) - (~length & tail) * 2 <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            fallback = 196573321;
                        }
                        if (flag != 0) {
                            state = -826922365;
                        } else {
                            state = fallback;
                        }
                        // The working references point at the caller's arrays, so every write
                        // later in the loop changes them in place.
                        keyBytes = key;
                        dataBytes = source;
                        offset = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // Bytes left after the full words, from 0 to 3. For example, a length of
                        // 10 gives 2.
                        remaining = dataBytes.length % 4;
                        long current = remaining;
                        long one = 1;
                        // 1 when no trailing bytes remain, which leaves the switch through the
                        // break below.
                        int belowOne = (current < one ? -1 : current == one ? 0 : 1) >>> 31 & 1;
                        if (belowOne != 0) {
                            state = 196573321;
                        }
                        if (belowOne != 0) {
                            break;
                        }
                        continue;
                    }
                default:
                    // Any unrecognized selector is redirected to a fixed state instead of leaving
                    // the loop.
                    state = 196573321;
                    continue;
            }
            // Only the two break statements reach this line. Every other case continues or
            // returns.
            state = -518432968;
        }
    }
}
