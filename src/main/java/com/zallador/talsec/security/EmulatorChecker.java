/*
 * Detects signs that the app runs on an emulator rather than a physical device, by matching Build
 * fields, system property command output, file contents, directories, installed-profile data and
 * telephony identifiers against indicator lists from Indicators and DeviceProfileCatalog. Each
 * literal it needs (titles, markers, paths, commands) is held as a byte array and turned into text
 * by decrypt just before use. A check that finds a match records it through addCheck or addResult
 * from the base class and returns true. runAllChecks runs every check, groups the outcomes into
 * three flags for a CheckResult, and initialize reaches it through runCheck.
 */
package com.zallador.talsec.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

public class EmulatorChecker extends BaseSecurityCheck {

    public EmulatorChecker(ThreatReporter reporter, BitField flags, ThreatSink sink) {
        super(reporter, flags, sink);
    }

    // Decodes the buffer in place using the given key bytes.
    private static void decrypt(byte[] data, byte[] keyBytes) {
        // An empty key leaves the method before the key array is read.
        if (keyBytes.length == 0) return; // no key: the data stays as it is
        int salt = ClassNames.nameLengthDiff(EmulatorChecker.class, -1);
        int limit = (salt | 0x954fecc5) - ((0x14decc5 | salt) ^ 0x9402a001) + 537399298 ^ 0xb40ab003;
        short[] key = null;
        int state = -1740520186;
        int index = 0;
        short v0 = 0;
        short v1 = 0;
        short sum = 0;
        outer:
        while (true) {
            int round = 0;
            while (true) {
                int nextA;
                int nextB;
                switch (state) {
                    case -2143294076:
                        // Block loop: blocks are handled while index is below limit; after that,
                        // control moves to the trailing-byte pass.
                        state = index < limit ? -1809249287 : 974072829;
                        continue;
                    case -2038999444:
                        {
                            // One round: v1 is changed from v0, key[2], key[3] and sum, then v0
                            // from the new v1, key[0], key[1] and sum, so each half depends on the
                            // other. sum then moves by one step, and round counts up to 32.
                            int mixed = (short) ((v0 << MixArithmetic.mix(-1985986387, 2, -1985986391, -1985986387)) + key[2]) ^ v0 + sum;
                            short key3 = key[3];
                            int negShift = -(v0 >>> 5);
                            int combined = negShift | key3;
                            int term = combined - negShift * 2 + (negShift ^ key3 ^ combined);
                            int folded = -FoldArithmetic.fold(term | ~mixed, 2, term - mixed, 2);
                            v1 = (short) CombineArithmetic.combine(v1, 3, -(BlendArithmetic.blend(v1, -4, 1, folded) | folded & 2), 1);
                            v0 -= (short) ((v1 << 4) + key[0]) ^ (sum | v1) - (~v1 & 0x20 & sum) + ((0x20 | v1) & sum)
                                    ^ (v1 >>> 5) + key[1];
                            sum = (short) StepArithmetic.step(5638, 2, 29227, sum);
                            round++;
                            state = 2093236949;
                            continue;
                        }
                    // Loads one block as two little-endian 16-bit halves, v0 from the first two
                    // bytes and v1 from the last two. For an even index the expression (1&index)*2
                    // + (1^index) is index+1, e.g. index 4 gives 5, so the high byte of v0 comes
                    // from the second byte.
                    case -1809249287:
                        {
                            Class<EmulatorChecker> type = EmulatorChecker.class;
                            byte first = data[index];
                            int lowByte = 255 - (first | 0xff) + (ClassNames.nameLengthDiff(type, first) + 32);
                            v0 = (short) ((data[(1 & index) * 2 + (1 ^ index)]
                                    & (ClassNames.nameLengthDiff(EmulatorChecker.class, -1) - 1954201198 ^ 0x8b85418e)) << 8 | lowByte);
                            // The negIndex expression works out to index+2, e.g. index 4 gives
                            // (-4|2) + 8 + 0 = -2 + 8 = 6. v1 is therefore data[index+2] low and
                            // data[index+3] high.
                            int negIndex = -index;
                            int combined = negIndex | 2;
                            v1 = (short) (data[combined - negIndex * 2 + (negIndex ^ 2 ^ combined)] & 0xff | (data[index + 3] & 0xff) << 8);
                            // sum restarts at the same value for every block, so each block is
                            // decoded on its own without carrying state from the one before.
                            sum = -14624;
                            state = 2093236949;
                            continue outer;
                        }
                    // Allocates the four key words and starts the key-building loop at index 0.
                    case -1740520186:
                        key = new short[4];
                        state = 766056152;
                        index = 0;
                        continue;
                    case -1489518479:
                        {
                            // (~index & 2)*(~2 & index) + (2 & index)*(2 | index) is twice the
                            // index for 0..3, e.g. index 3 gives 0 + 2*3 = 6, so key word i takes
                            // its low byte from keyBytes[2*i].
                            int low = keyBytes[(~index & 2) * (~2 & index) + (2 & index) * (2 | index)] & 0xff;
                            int high = (keyBytes[index * 2 + ((ClassNames.nameLengthDiff(EmulatorChecker.class, -1) | 0xfff7dfff) - -67642971 ^ 0x408265b)]
                                    & 0xff) << ((ClassNames.nameLengthDiff(EmulatorChecker.class, -1) | 0xfdfffffe) - 1040108734 ^ 0xc2013349);
                            // (high ^ low) + (low & high) equals high | low, so the two key bytes
                            // join into one 16-bit word without overlap.
                            key[index] = (short) ((high ^ low) + (low & high));
                            index++;
                            nextA = ((ClassNames.nameLengthDiff(EmulatorChecker.class, -1) | 0xf60b90ce) & 0x4505ac40) - 2004872944;
                            nextB = -533943416;
                            break;
                        }
                    case -473033593:
                        {
                            // Trailing pass: with a = -length and b = -index, (a|b) - 2a +
                            // (a^b^(a|b)) equals length - index. For length 10 the remainder is 2,
                            // so byte 8 is XORed with keyBytes[2] and byte 9 with keyBytes[1].
                            int length = data.length;
                            int negIndex = -index;
                            int negLength = -length;
                            int combined = negLength | negIndex;
                            // keyBytes[index % 8] reads up to keyBytes[3] here, because index
                            // stays below 4 in this pass.
                            data[combined - negLength * 2 + (negLength ^ negIndex ^ combined)] = (byte) (data[data.length - index] ^ keyBytes[index % 8]);
                            index--;
                            nextA = SelectArithmetic.select(0, -1, 268567684, (ClassNames.nameLengthDiff(EmulatorChecker.class, -1) | 0x6d1bd13) & 0x468d5000);
                            nextB = 836032333;
                            break;
                        }
                    case 766056152:
                        // Four key words are built before any block is touched.
                        if (index < 4) {
                            nextA = OffsetArithmetic.offset(1913346235, 2, -1913346236, 1);
                            nextB = -717449014;
                            break;
                        }
                        state = 998066383;
                        continue;
                    case 974072829:
                        // The trailing count is the length modulo 4, e.g. 3 for a length of 11;
                        // zero skips straight to the return.
                        index = data.length % 4;
                        state = 1734050766;
                        continue;
                    case 998066383:
                        index = ((ClassNames.nameLengthDiff(EmulatorChecker.class, -1) | 0x12b95885) & 0x16208a48) - 1996488432 ^ 0x9f208b58;
                        // Rounds the length down to a multiple of 4, e.g. 10 becomes 8, so a block
                        // never reads past the end of the array.
                        limit = data.length - data.length % 4;
                        state = -2143294076;
                        continue;
                    case 1314339506:
                        return;
                    case 1734050766:
                        state = index > 0 ? -473033593 : 1314339506;
                        continue;
                    // Writes the decoded halves back to the same four bytes, in the same
                    // little-endian order used to load them.
                    case 1771480224:
                        data[index] = (byte) (v0 & 0xff);
                        data[index + 1] = (byte) (v0 >> 8 & 0xff);
                        data[IndexArithmetic.index(-1, 2, 2, 2, index)] = (byte) ((MaskArithmetic.mask(678986011, -276825602, 2, -955811613) ^ 0x38f887e2)
                                & v1);
                        data[index + 3] = (byte) (v1 >> (ClassNames.nameLengthDiff(EmulatorChecker.class, -1) + 2092810515 ^ 0x7cbdc0fa) & 0xff);
                        index += 4;
                        state = -2143294076;
                        continue;
                    case 2093236949:
                        // After 32 rounds the block is stored; before that, another round runs.
                        state = round < 32 ? -2038999444 : 1771480224;
                        continue;
                    default:
                        nextA = CombineArithmetic.combine(45165696, 3, -BlendArithmetic.blend(45165696, -4, 1, -1811807712), 1);
                        nextB = -361272203;
                        break;
                }
                state = nextB ^ nextA;
            }
        }
    }

    /**
     * Runs a decoded command prefix followed by the property name and compares the output,
     * ignoring case, with each expected value. Only the first match is recorded and returned.
     * reportAsResult chooses between addResult and addCheck, and a null output means no detection.
     */
    public final boolean checkMatch(String property, String[] expectedValues, String title, boolean reportAsResult) {
        byte[] commandBytes = {};
        decrypt(commandBytes, new byte[]{});
        String output = SystemProperties.runCommandSafely(new String(commandBytes, StandardCharsets.UTF_8).intern() + property);
        if (output == null) {
            return false;
        }
        for (String expectedValue : expectedValues) {
            if (output.equalsIgnoreCase(expectedValue)) {
                if (reportAsResult) {
                    addResult(title, expectedValue);
                } else {
                    addCheck(title, expectedValue);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Used by checkRules for rules that have no value list: any non-empty output counts as a
     * detection and records the rule name. An empty output returns false.
     */
    public final boolean checkRule(PropertyRule rule, String str) {
        if (str.isEmpty()) {
            return false;
        }
        byte[] titleBytes = {};
        decrypt(titleBytes, new byte[]{});
        addCheck(new String(titleBytes, StandardCharsets.UTF_8).intern(), rule.name);
        return true;
    }

    /**
     * Reads only the first line of a decoded path and reports it through addResult if that line
     * holds the decoded marker. A missing file, an empty file or any read error returns false.
     */
    public final boolean checkProcFile() {
        byte[] pathBytes = {};
        decrypt(pathBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String path = new String(pathBytes, charset).intern();
        try {
            FileReader fileReader = new FileReader(path);
            // The reader is closed before the method returns true, so the file handle is released
            // on both outcomes.
            try (BufferedReader bufferedReader = new BufferedReader(fileReader)) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    return false;
                }
                byte[] markerBytes = {};
                decrypt(markerBytes, new byte[]{});
                if (!readLine.contains(new String(markerBytes, charset).intern())) {
                    return false;
                }
                byte[] titleBytes = {};
                decrypt(titleBytes, new byte[]{});
                String intern = new String(titleBytes, charset).intern();
                byte[] detailBytes = {};
                decrypt(detailBytes, new byte[]{});
                addResult(intern, new String(detailBytes, charset).intern());
            }
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Decodes a path, a title and a search text, then hands the line scan to checkFileLine.
     */
    public final boolean checkFileDetails() {
        String intern;
        String str;
        byte[] pathBytes = {};
        decrypt(pathBytes, new byte[]{});
        String intern2 = new String(pathBytes, StandardCharsets.UTF_8).intern();
        byte[] titleBytes = {};
        decrypt(titleBytes, new byte[]{});
        intern = new String(titleBytes, StandardCharsets.UTF_8).intern();
        byte[] searchTextBytes = {};
        decrypt(searchTextBytes, new byte[]{});
        str = new String(searchTextBytes, StandardCharsets.UTF_8).intern();
        return checkFileLine(intern2, intern, str);
    }

    /**
     * Matches one property against the whole SECONDARY_PROPERTY_VALUES list and reports the match
     * as a result rather than a check.
     */
    public final boolean checkTagsExact() {
        byte[] propertyBytes = {};
        decrypt(propertyBytes, new byte[]{});
        String intern = new String(propertyBytes, StandardCharsets.UTF_8).intern();
        String[] expectedValues = Indicators.SECONDARY_PROPERTY_VALUES;
        byte[] titleBytes = {};
        decrypt(titleBytes, new byte[]{});
        return checkMatch(intern, expectedValues, new String(titleBytes, StandardCharsets.UTF_8).intern(), true);
    }

    /**
     * Same shape as checkTagsAlt: one property is compared against a single decoded value and
     * reported as a result. Each byte array is decoded on its own, so the order of the decrypt
     * calls does not matter.
     */
    public final boolean checkTagsSingle() {
        String intern;
        String str;
        byte[] propertyBytes = {};
        decrypt(propertyBytes, new byte[]{});
        byte[] valueBytes = {};
        decrypt(valueBytes, new byte[]{});
        intern = new String(valueBytes, StandardCharsets.UTF_8).intern();
        byte[] titleBytes = {};
        decrypt(titleBytes, new byte[]{});
        str = new String(titleBytes, StandardCharsets.UTF_8).intern();
        return checkMatch(new String(propertyBytes, StandardCharsets.UTF_8).intern(), new String[] { intern }, str, true);
    }

    public final boolean checkTagsAlt() {
        String intern;
        String str;
        byte[] propertyBytes = {};
        decrypt(propertyBytes, new byte[]{});
        byte[] valueBytes = {};
        decrypt(valueBytes, new byte[]{});
        intern = new String(valueBytes, StandardCharsets.UTF_8).intern();
        byte[] titleBytes = {};
        decrypt(titleBytes, new byte[]{});
        str = new String(titleBytes, StandardCharsets.UTF_8).intern();
        return checkMatch(new String(propertyBytes, StandardCharsets.UTF_8).intern(), new String[] { intern }, str, true);
    }

    /**
     * A null board is treated as no detection. Lowercasing with Locale.ENGLISH keeps the match
     * from depending on the device locale, e.g. on how a Turkish locale lowercases I.
     */
    public final boolean checkBoard() {
        if (Build.BOARD == null) {
            return false;
        }
        byte[] markerBytes = {};
        decrypt(markerBytes, new byte[]{});
        if (!Build.BOARD.toLowerCase(Locale.ENGLISH).contains(new String(markerBytes, StandardCharsets.UTF_8).intern())) {
            return false;
        }
        byte[] titleBytes = {};
        decrypt(titleBytes, new byte[]{});
        String intern = new String(titleBytes, StandardCharsets.UTF_8).intern();
        byte[] detailBytes = {};
        decrypt(detailBytes, new byte[]{});
        addCheck(intern, new String(detailBytes, StandardCharsets.UTF_8).intern());
        return true;
    }

    public final boolean checkBootloader() {
        if (Build.BOOTLOADER == null) {
            return false;
        }
        byte[] markerBytes = {};
        decrypt(markerBytes, new byte[]{});
        if (!Build.BOOTLOADER.toLowerCase(Locale.ENGLISH).contains(new String(markerBytes, StandardCharsets.UTF_8).intern())) {
            return false;
        }
        byte[] titleBytes = {};
        decrypt(titleBytes, new byte[]{});
        String intern = new String(titleBytes, StandardCharsets.UTF_8).intern();
        byte[] detailBytes = {};
        decrypt(detailBytes, new byte[]{});
        addCheck(intern, new String(detailBytes, StandardCharsets.UTF_8).intern());
        return true;
    }

    /**
     * The first brand indicator that appears as a case-sensitive substring is recorded, and the
     * loop stops there. Later indicators are not checked.
     */
    public final boolean checkBrand() {
        for (String str : Indicators.BRANDS) {
            if (Build.BRAND.contains(str)) {
                byte[] titleBytes = {};
                decrypt(titleBytes, new byte[]{});
                addCheck(new String(titleBytes, StandardCharsets.UTF_8).intern(), str);
                return true;
            }
        }
        return false;
    }

    public final boolean checkDevice() {
        for (String str : Indicators.DEVICES) {
            if (Build.DEVICE.contains(str)) {
                byte[] titleBytes = {};
                decrypt(titleBytes, new byte[]{});
                addCheck(new String(titleBytes, StandardCharsets.UTF_8).intern(), str);
                return true;
            }
        }
        return false;
    }

    public final boolean checkFingerprint() {
        for (String str : Indicators.FINGERPRINTS) {
            if (Build.FINGERPRINT.contains(str)) {
                byte[] titleBytes = {};
                decrypt(titleBytes, new byte[]{});
                addCheck(new String(titleBytes, StandardCharsets.UTF_8).intern(), str);
                return true;
            }
        }
        return false;
    }

    /**
     * Compares one property with every entry of PROPERTY_VALUES. A match is recorded with addCheck
     * because reportAsResult is false.
     */
    public final boolean checkFileLines() {
        byte[] propertyBytes = {};
        decrypt(propertyBytes, new byte[]{});
        String intern = new String(propertyBytes, StandardCharsets.UTF_8).intern();
        String[] expectedValues = Indicators.PROPERTY_VALUES;
        byte[] titleBytes = {};
        decrypt(titleBytes, new byte[]{});
        return checkMatch(intern, expectedValues, new String(titleBytes, StandardCharsets.UTF_8).intern(), false);
    }

    public final boolean checkHardware() {
        for (String str : Indicators.HARDWARE_NAMES) {
            if (Build.HARDWARE.contains(str)) {
                byte[] titleBytes = {};
                decrypt(titleBytes, new byte[]{});
                addCheck(new String(titleBytes, StandardCharsets.UTF_8).intern(), str);
                return true;
            }
        }
        return false;
    }

    public final boolean checkManufacturer() {
        for (String str : Indicators.MANUFACTURERS) {
            if (Build.MANUFACTURER.contains(str)) {
                byte[] titleBytes = {};
                decrypt(titleBytes, new byte[]{});
                addCheck(new String(titleBytes, StandardCharsets.UTF_8).intern(), str);
                return true;
            }
        }
        return false;
    }

    public final boolean checkModel() {
        for (String str : Indicators.MODELS) {
            if (Build.MODEL.contains(str)) {
                byte[] titleBytes = {};
                decrypt(titleBytes, new byte[]{});
                addCheck(new String(titleBytes, StandardCharsets.UTF_8).intern(), str);
                return true;
            }
        }
        return false;
    }

    public final boolean checkFileSingle() {
        byte[] propertyBytes = {};
        decrypt(propertyBytes, new byte[]{});
        String intern = new String(propertyBytes, StandardCharsets.UTF_8).intern();
        byte[] valueBytes = {};
        decrypt(valueBytes, new byte[]{});
        String[] expectedValues = { new String(valueBytes, StandardCharsets.UTF_8).intern() };
        byte[] titleBytes = {};
        decrypt(titleBytes, new byte[]{});
        return checkMatch(intern, expectedValues, new String(titleBytes, StandardCharsets.UTF_8).intern(), false);
    }

    /**
     * Unlike the other Build field loops, this one guards against a null PRODUCT on each pass.
     */
    public final boolean checkProduct() {
        for (String str : Indicators.PRODUCTS) {
            if (Build.PRODUCT != null && Build.PRODUCT.contains(str)) {
                byte[] titleBytes = {};
                decrypt(titleBytes, new byte[]{});
                addCheck(new String(titleBytes, StandardCharsets.UTF_8).intern(), str);
                return true;
            }
        }
        return false;
    }

    /**
     * Each rule runs its own property command. Using |= instead of an early return evaluates every
     * rule, so every match is recorded, not just the first. Rules without values go to checkRule
     * and the rest go to matchRule.
     */
    public final boolean checkRules() {
        boolean detected = false;
        for (PropertyRule rule : Indicators.PROPERTY_RULES) {
            byte[] commandBytes = {};
            decrypt(commandBytes, new byte[]{});
            String output = SystemProperties.runCommandSafely(new String(commandBytes, StandardCharsets.UTF_8).intern() + rule.name);
            if (output != null) {
                detected |= rule.values == null ? checkRule(rule, output) : matchRule(rule, output);
            }
        }
        return detected;
    }

    /**
     * The radio version must equal the decoded value as a whole, ignoring case; a substring is not
     * enough. A match is reported through addResult.
     */
    public final boolean checkRadioVersion() {
        if (Build.getRadioVersion() == null) {
            return false;
        }
        String radioVersion = Build.getRadioVersion();
        byte[] versionBytes = {};
        decrypt(versionBytes, new byte[]{});
        if (!radioVersion.equalsIgnoreCase(new String(versionBytes, StandardCharsets.UTF_8).intern())) {
            return false;
        }
        byte[] titleBytes = {};
        decrypt(titleBytes, new byte[]{});
        String intern = new String(titleBytes, StandardCharsets.UTF_8).intern();
        byte[] detailBytes = {};
        decrypt(detailBytes, new byte[]{});
        addResult(intern, new String(detailBytes, StandardCharsets.UTF_8).intern());
        return true;
    }

    /**
     * Same null guard and English lowercasing as checkBoard, applied to the serial.
     */
    @SuppressLint("HardwareIds")
    public final boolean checkSerial() {
        if (Build.SERIAL == null) {
            return false;
        }
        byte[] markerBytes = {};
        decrypt(markerBytes, new byte[]{});
        if (!Build.SERIAL.toLowerCase(Locale.ENGLISH).contains(new String(markerBytes, StandardCharsets.UTF_8).intern())) {
            return false;
        }
        byte[] titleBytes = {};
        decrypt(titleBytes, new byte[]{});
        String intern = new String(titleBytes, StandardCharsets.UTF_8).intern();
        byte[] detailBytes = {};
        decrypt(detailBytes, new byte[]{});
        addCheck(intern, new String(detailBytes, StandardCharsets.UTF_8).intern());
        return true;
    }

    /**
     * A non-empty list of profiles from DeviceProfileCatalog counts as a detection. Only the first
     * profile is recorded, as its tag through addCheck and as its full JSON through addJsonObject.
     */
    public final boolean checkPackages() {
        ArrayList<DeviceProfileCatalog.DeviceProfile> matchingProfiles = (ArrayList<DeviceProfileCatalog.DeviceProfile>) new DeviceProfileCatalog().getMatchingProfiles();
        if (matchingProfiles.isEmpty()) {
            return false;
        }
        byte[] titleBytes = {};
        decrypt(titleBytes, new byte[]{});
        addCheck(new String(titleBytes, StandardCharsets.UTF_8).intern(), matchingProfiles.get(0).tag);
        byte[] jsonKeyBytes = {};
        decrypt(jsonKeyBytes, new byte[]{});
        addJsonObject(new String(jsonKeyBytes, StandardCharsets.UTF_8).intern(), matchingProfiles.get(0).toJson());
        return true;
    }

    public final boolean checkFileNamed() {
        byte[] pathBytes = {};
        decrypt(pathBytes, new byte[]{});
        String intern = new String(pathBytes, StandardCharsets.UTF_8).intern();
        byte[] titleBytes = {};
        decrypt(titleBytes, new byte[]{});
        String intern2 = new String(titleBytes, StandardCharsets.UTF_8).intern();
        byte[] searchTextBytes = {};
        decrypt(searchTextBytes, new byte[]{});
        String intern3 = new String(searchTextBytes, StandardCharsets.UTF_8).intern();
        return checkFileLine(intern, intern2, intern3);
    }

    /**
     * Stops at the first indicator path that exists as a directory. A SecurityException on one
     * path is swallowed so the remaining paths are still tried.
     */
    public final boolean checkDirectories() {
        for (String str : Indicators.DIRECTORIES) {
            File file = new File(str);
            try {
                if (file.exists() && file.isDirectory()) {
                    byte[] titleBytes = {};
                    decrypt(titleBytes, new byte[]{});
                    String intern = new String(titleBytes, StandardCharsets.UTF_8).intern();
                    byte[] detailBytes = {};
                    decrypt(detailBytes, new byte[]{});
                    addCheck(intern, new String(detailBytes, StandardCharsets.UTF_8).intern());
                    return true;
                }
            } catch (SecurityException unused) {
            }
        }
        return false;
    }

    /**
     * Compares exactly and case-sensitively. Unlike checkMatch it keeps looping after a hit, so
     * every equal value is recorded, and a duplicate in rule.values would be recorded twice. The
     * detail string is the rule name, a decoded separator and the value.
     */
    public final boolean matchRule(PropertyRule rule, String str) {
        String[] expectedValues = rule.values;
        if (expectedValues == null) {
            return false;
        }
        boolean matched = false;
        for (String expectedValue : expectedValues) {
            if (str.equals(expectedValue)) {
                byte[] titleBytes = {};
                decrypt(titleBytes, new byte[]{});
                String intern = new String(titleBytes, StandardCharsets.UTF_8).intern();
                String propertyName = rule.name;
                byte[] separatorBytes = {};
                decrypt(separatorBytes, new byte[]{});
                addCheck(intern, propertyName + new String(separatorBytes, StandardCharsets.UTF_8).intern() + str);
                matched = true;
            }
        }
        return matched;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public final boolean checkVoiceMail(TelephonyManager telephonyManager) {
        String voiceMailNumber = telephonyManager.getVoiceMailNumber();
        byte[] markerBytes = {};
        decrypt(markerBytes, new byte[]{});
        if (!containsText(voiceMailNumber, new String(markerBytes, StandardCharsets.UTF_8).intern())) {
            return false;
        }
        byte[] titleBytes = {};
        decrypt(titleBytes, new byte[]{});
        addCheck(new String(titleBytes, StandardCharsets.UTF_8).intern(), telephonyManager.getVoiceMailNumber());
        return true;
    }

    /**
     * Null-tolerant substring test that lets the telephony checks treat an unavailable identifier
     * as no match.
     */
    public final boolean containsText(String str, String fragment) {
        if (str == null) {
            return false;
        }
        return str.contains(fragment);
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public final boolean checkSimSerial(TelephonyManager telephonyManager) {
        String simSerialNumber = telephonyManager.getSimSerialNumber();
        byte[] markerBytes = {};
        decrypt(markerBytes, new byte[]{});
        if (!containsText(simSerialNumber, new String(markerBytes, StandardCharsets.UTF_8).intern())) {
            return false;
        }
        byte[] titleBytes = {};
        decrypt(titleBytes, new byte[]{});
        addCheck(new String(titleBytes, StandardCharsets.UTF_8).intern(), telephonyManager.getSimSerialNumber());
        return true;
    }

    /**
     * Non-short-circuit | runs and records every check in a group even after one has matched. Each
     * CheckResult flag is negated, so true means the group found nothing.
     */
    public final CheckResult runAllChecks(Context context) {
        boolean checkProduct = checkProduct() | checkManufacturer() | checkBrand() | checkDevice() | checkModel() | checkHardware() | checkFingerprint() | checkDirectories() | checkPackages() | checkBoard() | checkBootloader() | checkSerial() | checkFileLines() | checkFileSingle() | checkFileNamed() | checkFileDetails();
        boolean checkTelephony = checkTelephony(context);
        boolean checkRadioVersion = checkRules() | checkRadioVersion() | checkTagsExact() | checkTagsSingle() | checkTagsAlt() | checkProcFile();
        return new CheckResult(!checkProduct, !checkTelephony, !checkRadioVersion);
    }

    public void runCheck(Context context) {
        // The combined result is produced inside runTimedAction and then passed to reportResult.
        reportResult(runTimedAction(() -> runAllChecks(context)));
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public final boolean checkTelephony(Context context) {
        TelephonyManager telephonyManager = getTelephonyManager(context);
        if (telephonyManager == null) {
            return false;
        }
        return checkLine1Number(telephonyManager) || checkSubscriberId(telephonyManager) || checkSimSerial(telephonyManager) || checkVoiceMail(telephonyManager);
    }

    /**
     * Lowercases each line with Locale.ENGLISH before the substring test, so a searchText with any
     * uppercase character can never match. The first matching line records searchText. End of file
     * or any I/O error returns false.
     */
    public final boolean checkFileLine(String str, String title, String searchText) {
        try {
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(str))) {
                String line;
                do {
                    line = bufferedReader.readLine();
                    if (line == null) {
                        return false;
                    }
                } while (!line.toLowerCase(Locale.ENGLISH).contains(searchText));
                addCheck(title, searchText);
            }
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    @Override
    public void initialize(Context context) {
        runCheck(context);
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public final boolean checkLine1Number(TelephonyManager telephonyManager) {
        String line1Number = telephonyManager.getLine1Number();
        byte[] markerBytes = {};
        decrypt(markerBytes, new byte[]{});
        if (!containsText(line1Number, new String(markerBytes, StandardCharsets.UTF_8).intern())) {
            return false;
        }
        byte[] titleBytes = {};
        decrypt(titleBytes, new byte[]{});
        addCheck(new String(titleBytes, StandardCharsets.UTF_8).intern(), telephonyManager.getLine1Number());
        return true;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public final boolean checkSubscriberId(TelephonyManager telephonyManager) {
        String subscriberId = telephonyManager.getSubscriberId();
        byte[] markerBytes = {};
        decrypt(markerBytes, new byte[]{});
        if (!containsText(subscriberId, new String(markerBytes, StandardCharsets.UTF_8).intern())) {
            return false;
        }
        byte[] titleBytes = {};
        decrypt(titleBytes, new byte[]{});
        addCheck(new String(titleBytes, StandardCharsets.UTF_8).intern(), telephonyManager.getSubscriberId());
        return true;
    }

    /**
     * Returns a manager only below Android Q, and only when the decoded permission is granted.
     * From Q onward it always returns null, so checkTelephony never reports anything there.
     */
    public final TelephonyManager getTelephonyManager(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            byte[] permissionBytes = {};
            decrypt(permissionBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            if (context.checkSelfPermission(new String(permissionBytes, charset).intern()) == PackageManager.PERMISSION_GRANTED) {
                byte[] serviceNameBytes = {};
                decrypt(serviceNameBytes, new byte[]{});
                return (TelephonyManager) context.getSystemService(new String(serviceNameBytes, charset).intern());
            }
        }
        return null;
    }
}
