/*
 * Looks for signs that the Android device is rooted. It runs many separate checks over files,
 * writable paths, system and Java properties, environment paths, installed, running and recently
 * used packages, content providers, URI handlers, APK contents and native-library calls.
 * runFullScan and runQuickScan join the checks with the non-short-circuiting `|`, so every check
 * in a group runs and records its own finding before the group's outcome is known. Each scan's
 * negated outcomes are packed into a CheckResult. startScan and startQuickScan run the scans
 * through runTimed with a RootScanTask and hand the result to applyResult. The full result is kept
 * so a later quick scan can be skipped, and SecureStorage carries one suspicious package name from
 * one hidden-app search to the next.
 */
package com.zallador.talsec.security;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.system.Os;
import android.system.StructStat;
import android.text.TextUtils;

import androidx.security.BNatives;

import tasks.RootScanTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.collections.ArraysKt;
import kotlin.random.Random;

/**
 * Every string these checks use is produced by decrypt right before use, not held in a field. Each
 * check that returns true has first recorded its finding through the inherited addCheck, addResult
 * or addIntArray, or through a helper check that does so. The boolean only says whether something
 * was recorded.
 */
public class RootDetector extends RootDetectorBase {
    /**
     * Result of the latest full scan, null until startScan has run; startQuickScan reads it and
     * does nothing once it reports detection.
     */
    public CheckResult fullScanResult;
    /**
     * Read from the sink's counts once, in the constructor, so later changes to the sink are not
     * seen; runFullScan adds one extra property check when it is 2 or 3.
     */
    public final Integer rootLevel;
    /**
     * Copied from the reporter's isReportingEnabled at construction. Where it is false, several
     * checks replace a found package or process name with a masked string before reporting it;
     * checkPropertyPackages instead uses true to add the matched package to the detail.
     */
    public final boolean plainStrings;
    /**
     * Holds the single package name that findHiddenApp last judged suspicious, so checkHiddenApp
     * can recheck that one package before querying every matching activity again.
     */
    public final SecureStorage store;

    /**
     * The sink must already return counts here, because getRoot is read during construction.
     */
    public RootDetector(ThreatReporter reporter, BitField flags, ThreatSink sink,
                         SecureStorage store) {
        super(reporter, flags, sink);
        this.rootLevel = sink.getCounts().getRoot();
        this.plainStrings = reporter.isReportingEnabled();
        this.store = store;
    }

    // Decrypts data in place with the given key bytes.
    private static void decrypt(byte[] data, byte[] keyData) {
        if (keyData.length == 0) return; // no key: the data stays as it is
        // The blockEnd derived from the class seed is only a starting value; the setup state
        // replaces it with the block boundary before any block is read.
        int seed = ClassSeed.of(RootDetector.class, -1);
        int blockEnd = (seed | 0x954fecc5) - ((0x14decc5 | seed) ^ 0x9402a001) + 537399298 ^ 0xb40ab003;
        short[] key = null;
        // state picks the next step of a switch-driven loop; this start value leads to allocating
        // the key. In order, the steps build four key words from keyData, set the block range, run
        // 32 rounds on each 4-byte block, and XOR the bytes left over when the length is not a
        // multiple of 4.
        int state = -1740520186;
        int index = 0;
        short left = 0;
        short right = 0;
        short sum = 0;
        // The block-load step jumps back to this label with continue block, which resets round to
        // 0, so each 4-byte block gets its own 32 rounds.
        block: while (true) {
            int round = 0;
            while (true) {
                int stateMask;
                int stateBase;
                switch (state) {
                    case -2143294076:
                        // Whole-block loop: while index is below blockEnd another block is loaded,
                        // then control moves on to the leftover bytes.
                        state = index < blockEnd ? -1809249287 : 974072829;
                        continue;
                    case -2038999444:
                        {
                            // One round: right is mixed from left, key words 2 and 3 and sum, then
                            // left is mixed from the new right, key words 0 and 1 and sum, and sum
                            // moves on by a fixed step through AddMix before the round test runs
                            // again.
                            int mixed = (short) ((left << ShiftMix.compute(-1985986387, 2, -1985986391, -1985986387)) + key[2]) ^ left + sum;
                            short keyWord = key[3];
                            int shifted = -(left >>> 5);
                            int combined = shifted | keyWord;
                            int total = combined - shifted * 2 + (shifted ^ keyWord ^ combined);
                            int delta = -NegateMix.compute(total | ~mixed, 2, total - mixed, 2);
                            right = (short) SubtractMix.compute(right, 3, -(OrMix.compute(right, -4, 1, delta) | delta & 2), 1);
                            left -= (short) ((right << 4) + key[0]) ^ (sum | right) - (~right & 0x20 & sum) + ((0x20 | right) & sum)
                                    ^ (right >>> 5) + key[1];
                            sum = (short) AddMix.compute(5638, 2, 29227, sum);
                            round++;
                            state = 2093236949;
                            continue;
                        }
                    case -1809249287:
                        {
                            Class<RootDetector> owner = RootDetector.class;
                            // Loads the block at index. left takes data[index] through ClassSeed
                            // as its low part and data[(1 & index) * 2 + (1 ^ index)], which is
                            // index + 1 for odd and even index alike, as its high byte. sum is
                            // reset to its fixed start for this block.
                            byte current = data[index];
                            int low = 255 - (current | 0xff) + (ClassSeed.of(owner, current) + 32);
                            left = (short) ((data[(1 & index) * 2 + (1 ^ index)]
                                    & (ClassSeed.of(RootDetector.class, -1) - 1954201198 ^ 0x8b85418e)) << 8 | low);
                            int negIndex = -index;
                            int combined = negIndex | 2;
                            // The index expression reduces to index + 2: (a | 2) - 2a + (a ^ 2 ^
                            // (a | 2)) with a = -index gives 2 - a. So right is data[index + 2] as
                            // low byte and data[index + 3] as high byte.
                            right = (short) (data[combined - negIndex * 2 + (negIndex ^ 2 ^ combined)] & 0xff | (data[index + 3] & 0xff) << 8);
                            sum = -14624;
                            state = 2093236949;
                            continue block;
                        }
                    case -1740520186:
                        // Four 16-bit key words; index restarts at 0 so the next state fills them
                        // one per pass.
                        key = new short[4];
                        state = 766056152;
                        index = 0;
                        continue;
                    case -1489518479:
                        {
                            // The index expression gives 0, 2, 4, 6 for index 0 to 3, so the low
                            // byte is keyData[2 * index]. (high ^ low) + (low & high) equals high
                            // | low, so the shifted high byte and the low byte end up side by side
                            // in one word. keyData must be long enough for every offset read here.
                            int low = keyData[(~index & 2) * (~2 & index) + (2 & index) * (2 | index)] & 0xff;
                            int high = (keyData[index * 2 + ((ClassSeed.of(RootDetector.class, -1) | 0xfff7dfff) - -67642971 ^ 0x408265b)]
                                    & 0xff) << ((ClassSeed.of(RootDetector.class, -1) | 0xfdfffffe) - 1040108734 ^ 0xc2013349);
                            key[index] = (short) ((high ^ low) + (low & high));
                            index++;
                            stateMask = ((ClassSeed.of(RootDetector.class, -1) | 0xf60b90ce) & 0x4505ac40) - 2004872944;
                            stateBase = -533943416;
                            break;
                        }
                    case -473033593:
                        {
                            int length = data.length;
                            int negIndex = -index;
                            int negLength = -length;
                            int combined = negLength | negIndex;
                            // Both sides index the same byte: with a = -length and b = -index the
                            // expression reduces to b - a = length - index. So the byte is XORed
                            // in place with keyData[index % 8]. Example: 10 bytes leave 2, so
                            // index 2 XORs byte 8 with keyData[2], then index 1 XORs byte 9 with
                            // keyData[1].
                            data[combined - negLength * 2 + (negLength ^ negIndex ^ combined)] = (byte) (data[data.length - index] ^ keyData[index % 8]);
                            index--;
                            stateMask = ModMix.compute(0, -1, 268567684, (ClassSeed.of(RootDetector.class, -1) | 0x6d1bd13) & 0x468d5000);
                            stateBase = 836032333;
                            break;
                        }
                    case 766056152:
                        // Stays in the key-building step until all four words are filled.
                        if (index < 4) {
                            stateMask = BranchMix.compute(1913346235, 2, -1913346236, 1);
                            stateBase = -717449014;
                            break;
                        }
                        state = 998066383;
                        continue;
                    case 974072829:
                        // Number of trailing bytes outside whole blocks, counted down by the
                        // leftover step; e.g. a 10-byte array gives 2.
                        index = data.length % 4;
                        state = 1734050766;
                        continue;
                    case 998066383:
                        // index gets a seed-derived start for the block loop, and blockEnd becomes
                        // the largest multiple of 4 not above the length (10 bytes give 8).
                        index = ((ClassSeed.of(RootDetector.class, -1) | 0x12b95885) & 0x16208a48) - 1996488432 ^ 0x9f208b58;
                        blockEnd = data.length - data.length % 4;
                        state = -2143294076;
                        continue;
                    case 1314339506:
                        return;
                    case 1734050766:
                        // The leftover loop ends when index reaches 0 and decrypt returns; a
                        // length that is a multiple of 4 leaves nothing to XOR.
                        state = index > 0 ? -473033593 : 1314339506;
                        continue;
                    case 1771480224:
                        // Writes the block back: left goes low byte first into data[index] and
                        // data[index + 1], and right goes into the two bytes after them. Then
                        // index advances by one block.
                        data[index] = (byte) (left & 0xff);
                        data[index + 1] = (byte) (left >> 8 & 0xff);
                        data[OffsetMix.compute(-1, 2, 2, 2, index)] = (byte) ((MaskMix.compute(678986011, -276825602, 2, -955811613) ^ 0x38f887e2)
                                & right);
                        data[index + 3] = (byte) (right >> (ClassSeed.of(RootDetector.class, -1) + 2092810515 ^ 0x7cbdc0fa) & 0xff);
                        index += 4;
                        state = -2143294076;
                        continue;
                    case 2093236949:
                        // Exactly 32 rounds per block before the block is written back.
                        state = round < 32 ? -2038999444 : 1771480224;
                        continue;
                    default:
                        stateMask = SubtractMix.compute(45165696, 3, -OrMix.compute(45165696, -4, 1, -1811807712), 1);
                        stateBase = -361272203;
                        break;
                }
                // Cases that break instead of continue get their next state here as stateBase XOR
                // stateMask; default does the same.
                state = stateBase ^ stateMask;
            }
        }
    }

    @Override
    public boolean isTriggered() {
        // Returns true whatever the scans found.
        return true;
    }

    /**
     * A fresh random byte pair per call goes to the native call and to every encode and decode in
     * the same exchange, so all of them must use the same pair. The native side returns package
     * names; getSourceDirs turns them into APK paths, dropping packages it can't resolve, and the
     * native side gives a verdict on those paths. A null decode at either step counts as no
     * finding.
     */
    public final boolean checkNativePackages(Context context) {
        Random random = Random.Default;
        byte first = ArraysKt.first(random.nextBytes(1));
        byte second = ArraysKt.first(random.nextBytes(1));
        BNatives natives = BNatives.a;
        byte[] encoded = natives.b(first, second);
        byte[] labelBytes = {};
        decrypt(labelBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String[] packages = decodeStringArray(encoded, first, second, new String(labelBytes, charset).intern());
        if (packages != null) {
            byte[] response = natives.c(encodeStringArray(getSourceDirs(context, packages), first, second), first, second);
            byte[] flagLabelBytes = {};
            decrypt(flagLabelBytes, new byte[]{});
            Boolean flagged = decodeBoolean(response, first, second, new String(flagLabelBytes, charset).intern());
            if (flagged != null && flagged) {
                byte[] tagBytes = {};
                decrypt(tagBytes, new byte[]{});
                String tag = new String(tagBytes, charset).intern();
                byte[] detailBytes = {};
                decrypt(detailBytes, new byte[]{});
                addCheck(tag, new String(detailBytes, charset).intern());
                return true;
            }
        }
        return false;
    }

    /**
     * Each binary name is tried in every directory through checkBinary, which records the hit; the
     * loop stops at the first hit, so at most one binary is recorded per call.
     */
    public final boolean checkSuBinaries() {
        String[] names = RootIndicators.BINARY_NAMES;
        for (String name : names) {
            if (checkBinary(name)) {
                return true;
            }
        }
        return false;
    }

    public final boolean checkRootFiles() {
        // Stops at the first existing path, which becomes the detail; later paths are not checked.
        for (String path : RootIndicators.ROOT_FILES) {
            if (new File(path).exists()) {
                byte[] tagBytes = {};
                decrypt(tagBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                addCheck(new String(tagBytes, charset).intern(), path);
                return true;
            }
        }
        return false;
    }

    public final boolean checkWritablePaths() {
        for (String path : RootIndicators.WRITABLE_PATHS) {
            // canWrite is judged for this app's own process, so a hit means this app could write
            // that path; only the first such path is recorded.
            if (new File(path).canWrite()) {
                byte[] tagBytes = {};
                decrypt(tagBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                addCheck(new String(tagBytes, charset).intern(), path);
                return true;
            }
        }
        return false;
    }

    public final boolean checkDangerousProps() {
        byte[] firstNameBytes = {};
        decrypt(firstNameBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String firstName = new String(firstNameBytes, charset).intern();
        byte[] firstValueBytes = {};
        decrypt(firstValueBytes, new byte[]{});
        // The four name and value pairs are tried in order and evaluation stops at the first
        // match. checkPropertyEquals records that match, so at most one pair is recorded per call.
        if (!checkPropertyEquals(firstName, new String(firstValueBytes, charset).intern())) {
            byte[] secondNameBytes = {};
            decrypt(secondNameBytes, new byte[]{});
            String secondName = new String(secondNameBytes, charset).intern();
            byte[] secondValueBytes = {};
            decrypt(secondValueBytes, new byte[]{});
            if (!checkPropertyEquals(secondName, new String(secondValueBytes, charset).intern())) {
                byte[] thirdNameBytes = {};
                decrypt(thirdNameBytes, new byte[]{});
                String thirdName = new String(thirdNameBytes, charset).intern();
                byte[] thirdValueBytes = {};
                decrypt(thirdValueBytes, new byte[]{});
                if (!checkPropertyEquals(thirdName, new String(thirdValueBytes, charset).intern())) {
                    byte[] fourthNameBytes = {};
                    decrypt(fourthNameBytes, new byte[]{});
                    String fourthName = new String(fourthNameBytes, charset).intern();
                    byte[] fourthValueBytes = {86};
                    decrypt(fourthValueBytes, new byte[]{});
                    if (!checkPropertyEquals(fourthName, new String(fourthValueBytes, charset).intern())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public final boolean checkBuildProperty() {
        byte[] nameBytes = {};
        decrypt(nameBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // A missing property gives null and no finding. Otherwise a match against any of three
        // values records the property's actual value through addResult rather than addCheck.
        String value = SystemProperties.get(new String(nameBytes, charset).intern());
        if (value != null) {
            byte[] firstValueBytes = {};
            decrypt(firstValueBytes, new byte[]{});
            if (!value.equals(new String(firstValueBytes, charset).intern())) {
                byte[] secondValueBytes = {};
                decrypt(secondValueBytes, new byte[]{});
                if (!value.equals(new String(secondValueBytes, charset).intern())) {
                    byte[] thirdValueBytes = {};
                    decrypt(thirdValueBytes, new byte[]{});
                    if (!value.equals(new String(thirdValueBytes, charset).intern())) {
                        return false;
                    }
                }
            }
            byte[] tagBytes = {};
            decrypt(tagBytes, new byte[]{});
            addResult(new String(tagBytes, charset).intern(), value);
            return true;
        }
        return false;
    }

    public final boolean checkInodeRatio() {
        // Each stat that fails, returns null or throws leaves its inode at 0.
        long secondInode = 0L;
        long firstInode;
        try {
            byte[] pathBytes = {};
            decrypt(pathBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            StructStat stat = Os.stat(new String(pathBytes, charset).intern());
            if (stat != null) {
                firstInode = stat.st_ino;
            } else {
                firstInode = 0L;
            }
        } catch (Exception e) {
            firstInode = 0L;
        }
        try {
            byte[] pathBytes = {};
            decrypt(pathBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            StructStat stat = Os.stat(new String(pathBytes, charset).intern());
            if (stat != null) {
                secondInode = stat.st_ino;
            }
        } catch (Exception e) {}
        // Integer division with a divisor of at least 1, so a failed first stat cannot divide by
        // zero. Example: inodes 100 and 2,000,000 give 20,000, above 10,000, so the check fires;
        // 100 and 1,000,099 give exactly 10,000 and do not. With the first stat failed, the ratio
        // is the second inode itself.
        long ratio = secondInode / Math.max(firstInode, 1L);
        if (ratio > 10000L) {
            byte[] tagBytes = {};
            decrypt(tagBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            addResult(new String(tagBytes, charset).intern(), String.valueOf(ratio));
            return true;
        }
        return false;
    }

    /**
     * One Java system property is lower-cased with Locale.ROOT before the marker search, so only a
     * lower-case marker can ever match. The detail is the name, a separator and the value in its
     * original case. Any exception, such as a SecurityException from System.getProperty, is
     * swallowed and gives false.
     */
    public final boolean checkJavaPropertyRoot() {
        try {
            byte[] nameBytes = {};
            decrypt(nameBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String name = new String(nameBytes, charset).intern();
            String property = System.getProperty(name);
            if (!TextUtils.isEmpty(property)) {
                String lowerCase = property.toLowerCase(Locale.ROOT);
                byte[] markerBytes = {};
                decrypt(markerBytes, new byte[]{});
                if (lowerCase.contains(new String(markerBytes, charset).intern())) {
                    byte[] tagBytes = {};
                    decrypt(tagBytes, new byte[]{});
                    String tag = new String(tagBytes, charset).intern();
                    byte[] separatorBytes = {};
                    decrypt(separatorBytes, new byte[]{});
                    addCheck(tag, name + new String(separatorBytes, charset).intern() + property);
                    return true;
                }
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Same test as checkJavaPropertyRoot on its own property and marker, but the finding goes
     * through addResult instead of addCheck, and runFullScan counts it in its third group rather
     * than the first.
     */
    public final boolean checkJavaPropertySuspicious() {
        try {
            byte[] nameBytes = {};
            decrypt(nameBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String name = new String(nameBytes, charset).intern();
            String property = System.getProperty(name);
            if (!TextUtils.isEmpty(property)) {
                String lowerCase = property.toLowerCase(Locale.ROOT);
                byte[] markerBytes = {};
                decrypt(markerBytes, new byte[]{});
                if (lowerCase.contains(new String(markerBytes, charset).intern())) {
                    byte[] tagBytes = {};
                    decrypt(tagBytes, new byte[]{});
                    String tag = new String(tagBytes, charset).intern();
                    byte[] separatorBytes = {};
                    decrypt(separatorBytes, new byte[]{});
                    addResult(tag, name + new String(separatorBytes, charset).intern() + property);
                    return true;
                }
            }
        } catch (Exception e) {}
        return false;
    }

    public final boolean checkIntPropertyWithValue() {
        byte[] nameBytes = {};
        decrypt(nameBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String name = new String(nameBytes, charset).intern();
        Integer value = SystemProperties.getInt(name);
        // Only a value of exactly 1 fires; the detail joins the name, a separator and the value,
        // e.g. name, separator and "1".
        if (value.equals(1)) {
            byte[] tagBytes = {};
            decrypt(tagBytes, new byte[]{});
            String tag = new String(tagBytes, charset).intern();
            StringBuilder builder = new StringBuilder().append(name);
            byte[] separatorBytes = {};
            decrypt(separatorBytes, new byte[]{});
            addCheck(tag, builder.append(new String(separatorBytes, charset).intern()).append(value).toString());
            return true;
        }
        return false;
    }

    /**
     * Same random-pair exchange as checkNativePackages, but the native side answers with int
     * codes. A null or empty array is no finding; otherwise every code is passed to addIntArray.
     */
    public final boolean checkNativeList() {
        Random random = Random.Default;
        byte first = ArraysKt.first(random.nextBytes(1));
        byte second = ArraysKt.first(random.nextBytes(1));
        byte[] encoded = BNatives.a.l(first, second);
        byte[] labelBytes = {};
        decrypt(labelBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        int[] codes = decodeIntArray(encoded, first, second, new String(labelBytes, charset).intern());
        if (codes != null && codes.length > 0) {
            addIntArray(codes);
            return true;
        }
        return false;
    }

    /**
     * Inverted test: the finding is recorded when the path is absent, and the method returns true
     * in exactly that case.
     */
    public final boolean checkMissingFile() {
        byte[] pathBytes = {};
        decrypt(pathBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String path = new String(pathBytes, charset).intern();
        boolean exists = new File(path).exists();
        boolean missing = !exists;
        if (!exists) {
            byte[] tagBytes = {};
            decrypt(tagBytes, new byte[]{});
            String tag = new String(tagBytes, charset).intern();
            byte[] detailBytes = {};
            decrypt(detailBytes, new byte[]{});
            addCheck(tag, new String(detailBytes, charset).intern());
        }
        return missing;
    }

    public final boolean checkIntPropertyEnabled() {
        byte[] nameBytes = {};
        decrypt(nameBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // Like checkIntPropertyWithValue, only a value of 1 fires, but the detail is a fixed
        // string instead of the value.
        if (Integer.valueOf(SystemProperties.getInt(new String(nameBytes, charset).intern())).equals(1)) {
            byte[] tagBytes = {};
            decrypt(tagBytes, new byte[]{});
            String tag = new String(tagBytes, charset).intern();
            byte[] detailBytes = {};
            decrypt(detailBytes, new byte[]{});
            addCheck(tag, new String(detailBytes, charset).intern());
            return true;
        }
        return false;
    }

    public final boolean checkPathEntries() {
        byte[] variableBytes = {};
        decrypt(variableBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // System.getenv returns null for an unset variable, which ends the check with false.
        String path = System.getenv(new String(variableBytes, charset).intern());
        if (path != null) {
            byte[] separatorBytes = {-21};
            decrypt(separatorBytes, new byte[]{});
            // String.split reads its argument as a regular expression. Each listed directory is
            // checked for one file name, and the first directory holding it becomes the detail.
            for (String dir : path.split(new String(separatorBytes, charset).intern())) {
                byte[] fileNameBytes = {-4, -49};
                decrypt(fileNameBytes, new byte[]{});
                Charset nameCharset = StandardCharsets.UTF_8;
                String fileName = new String(fileNameBytes, nameCharset).intern();
                if (new File(dir, fileName).exists()) {
                    byte[] tagBytes = {};
                    decrypt(tagBytes, new byte[]{});
                    addCheck(new String(tagBytes, nameCharset).intern(), dir);
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean scanFileLines() {
        StringBuilder builder = new StringBuilder();
        try {
            byte[] pathBytes = {};
            decrypt(pathBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String path = new String(pathBytes, charset).intern();
            FileReader reader = new FileReader(path);
            // try-with-resources closes the reader on every exit, including a failed readLine.
            try (BufferedReader bufferedReader = new BufferedReader(reader)) {
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    byte[] firstMarkerBytes = {};
                    decrypt(firstMarkerBytes, new byte[]{});
                    Charset lineCharset = StandardCharsets.UTF_8;
                    // A line matches on the first marker, on the second and third together,
                    // or on the fourth and fifth together.
                    matching: {
                        if (!line.contains(new String(firstMarkerBytes, lineCharset).intern())) {
                            byte[] secondMarkerBytes = {};
                            decrypt(secondMarkerBytes, new byte[]{});
                            if (line.contains(new String(secondMarkerBytes, lineCharset).intern())) {
                                byte[] thirdMarkerBytes = {};
                                decrypt(thirdMarkerBytes, new byte[]{});
                                if (line.contains(new String(thirdMarkerBytes, lineCharset).intern())) {
                                    break matching;
                                }
                            }
                            byte[] fourthMarkerBytes = {};
                            decrypt(fourthMarkerBytes, new byte[]{});
                            if (!line.contains(new String(fourthMarkerBytes, lineCharset).intern())) {
                                continue;
                            }
                            byte[] fifthMarkerBytes = {};
                            decrypt(fifthMarkerBytes, new byte[]{});
                            if (!line.contains(new String(fifthMarkerBytes, lineCharset).intern())) {
                                continue;
                            }
                        }
                    }
                    // Matching lines are joined with commas; lines "a" then "b" give "a,b".
                    if (builder.length() > 0) {
                        builder.append(',');
                    }
                    builder.append(line);
                }
            }
        } catch (Exception e) {}
        if (builder.length() > 0) {
            byte[] tagBytes = {};
            decrypt(tagBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            addResult(new String(tagBytes, charset).intern(), builder.toString());
            return true;
        }
        return false;
    }

    public final boolean checkBuildTags() {
        String str = Build.TAGS;
        boolean contains;
        // Build.TAGS can be null, which gives false; on a match the whole tag string is the
        // detail.
        if (str != null) {
            byte[] markerBytes = {};
            decrypt(markerBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            contains = str.contains(new String(markerBytes, charset).intern());
        } else {
            contains = false;
        }
        if (contains) {
            byte[] tagBytes = {};
            decrypt(tagBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            addCheck(new String(tagBytes, charset).intern(), str);
        }
        return contains;
    }

    /**
     * Same exchange as checkNativeList through the native q entry point; a non-empty code array
     * goes to addIntArray.
     */
    public final boolean checkNativeListExtra() {
        Random random = Random.Default;
        byte first = ArraysKt.first(random.nextBytes(1));
        byte second = ArraysKt.first(random.nextBytes(1));
        byte[] encoded = BNatives.a.q(first, second);
        byte[] labelBytes = {};
        decrypt(labelBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        int[] codes = decodeIntArray(encoded, first, second, new String(labelBytes, charset).intern());
        if (codes != null && codes.length > 0) {
            addIntArray(codes);
            return true;
        }
        return false;
    }

    /**
     * One native boolean, decoded with the call's random pair; only a non-null true counts, and it
     * is recorded with a fixed tag and detail.
     */
    public final boolean checkNativeFlag() {
        Random random = Random.Default;
        byte first = ArraysKt.first(random.nextBytes(1));
        byte second = ArraysKt.first(random.nextBytes(1));
        byte[] encoded = BNatives.a.a(first, second);
        byte[] labelBytes = {};
        decrypt(labelBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Boolean flagged = decodeBoolean(encoded, first, second, new String(labelBytes, charset).intern());
        if (flagged != null && flagged) {
            byte[] tagBytes = {};
            decrypt(tagBytes, new byte[]{});
            String tag = new String(tagBytes, charset).intern();
            byte[] detailBytes = {};
            decrypt(detailBytes, new byte[]{});
            addCheck(tag, new String(detailBytes, charset).intern());
            return true;
        }
        return false;
    }

    /**
     * Identical to checkNativeFlag except that the native m entry point supplies the boolean.
     */
    public final boolean checkNativeFlagExtra() {
        Random random = Random.Default;
        byte first = ArraysKt.first(random.nextBytes(1));
        byte second = ArraysKt.first(random.nextBytes(1));
        byte[] encoded = BNatives.a.m(first, second);
        byte[] labelBytes = {};
        decrypt(labelBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Boolean flagged = decodeBoolean(encoded, first, second, new String(labelBytes, charset).intern());
        if (flagged != null && flagged) {
            byte[] tagBytes = {};
            decrypt(tagBytes, new byte[]{});
            String tag = new String(tagBytes, charset).intern();
            byte[] detailBytes = {};
            decrypt(detailBytes, new byte[]{});
            addCheck(tag, new String(detailBytes, charset).intern());
            return true;
        }
        return false;
    }

    /**
     * Scores one installed package against a fixed profile: not a system app, a set number of
     * components of each kind, enough requested permissions, one of three permission sets, and an
     * APK size in one of two windows. On a match it records which permission set matched and the
     * package name, masked unless plainStrings is set.
     */
    public final boolean isSuspiciousPackage(PackageManager manager, String packageName) {
        String reported = packageName;
        try {
            PackageInfo packageInfo = manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS
                    | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
            if (packageInfo == null) {
                return false;
            }
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            if (applicationInfo == null) {
                return false;
            }
            // System apps are skipped.
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return false;
            }
            ActivityInfo[] activities = packageInfo.activities;
            if (activities != null) {
                ServiceInfo[] services = packageInfo.services;
                if (services != null) {
                    ActivityInfo[] receivers = packageInfo.receivers;
                    if (receivers != null) {
                        ProviderInfo[] providers = packageInfo.providers;
                        // Component shape: exactly 2 activities, 1 or 2 services, 1 receiver and 1
                        // provider. A null array for any kind fails, e.g. 2/2/1/1 passes and
                        // 3/1/1/1 does not.
                        if (providers != null && (activities.length == 2
                                && (services.length == 2 || services.length == 1) && receivers.length == 1)
                                && providers.length == 1) {
                            String[] requestedPermissions = packageInfo.requestedPermissions;
                            // At least 8 requested permissions are needed before any set is built;
                            // a null array fails.
                            if (requestedPermissions != null && requestedPermissions.length >= 8) {
                                byte[] firstPermissionBytes = {};
                                decrypt(firstPermissionBytes, new byte[]{});
                                Charset charset = StandardCharsets.UTF_8;
                                String firstPermission = new String(firstPermissionBytes, charset).intern();
                                byte[] secondPermissionBytes = {};
                                decrypt(secondPermissionBytes, new byte[]{});
                                String secondPermission = new String(secondPermissionBytes, charset).intern();
                                byte[] thirdPermissionBytes = {};
                                decrypt(thirdPermissionBytes, new byte[]{});
                                String thirdPermission = new String(thirdPermissionBytes, charset).intern();
                                byte[] fourthPermissionBytes = {};
                                decrypt(fourthPermissionBytes, new byte[]{});
                                String fourthPermission = new String(fourthPermissionBytes, charset).intern();
                                byte[] fifthPermissionBytes = {};
                                decrypt(fifthPermissionBytes, new byte[]{});
                                String fifthPermission = new String(fifthPermissionBytes, charset).intern();
                                byte[] sixthPermissionBytes = {};
                                decrypt(sixthPermissionBytes, new byte[]{});
                                String sixthPermission = new String(sixthPermissionBytes, charset).intern();
                                byte[] seventhPermissionBytes = {};
                                decrypt(seventhPermissionBytes, new byte[]{});
                                String seventhPermission = new String(seventhPermissionBytes, charset).intern();
                                byte[] eighthPermissionBytes = {};
                                decrypt(eighthPermissionBytes, new byte[]{});
                                String eighthPermission = new String(eighthPermissionBytes, charset).intern();
                                // The first two sets share seven entries and differ in two slots
                                // each. The third set has eight entries and leaves out the second
                                // permission. Each set goes into a HashSet, so duplicates collapse
                                // and containsAll tests membership only.
                                String[] firstSet = new String[9];
                                firstSet[0] = firstPermission;
                                firstSet[1] = secondPermission;
                                byte[] firstSetThirdBytes = {};
                                decrypt(firstSetThirdBytes, new byte[]{});
                                firstSet[2] = new String(firstSetThirdBytes, charset).intern();
                                firstSet[3] = thirdPermission;
                                firstSet[4] = fourthPermission;
                                firstSet[5] = fifthPermission;
                                byte[] firstSetSeventhBytes = {};
                                decrypt(firstSetSeventhBytes, new byte[]{});
                                firstSet[6] = new String(firstSetSeventhBytes, charset).intern();
                                firstSet[7] = seventhPermission;
                                firstSet[8] = eighthPermission;
                                List<String> firstList = Arrays.asList(firstSet);
                                HashSet<String> firstRequired = new HashSet<>(firstList);
                                String[] secondSet = new String[9];
                                secondSet[0] = firstPermission;
                                secondSet[1] = secondPermission;
                                byte[] secondSetThirdBytes = {};
                                decrypt(secondSetThirdBytes, new byte[]{});
                                secondSet[2] = new String(secondSetThirdBytes, charset).intern();
                                secondSet[3] = thirdPermission;
                                secondSet[4] = fourthPermission;
                                secondSet[5] = fifthPermission;
                                secondSet[6] = sixthPermission;
                                secondSet[7] = seventhPermission;
                                secondSet[8] = eighthPermission;
                                List<String> secondList = Arrays.asList(secondSet);
                                HashSet<String> secondRequired = new HashSet<>(secondList);
                                String[] thirdSet = new String[8];
                                thirdSet[0] = firstPermission;
                                byte[] thirdSetExtraBytes = {};
                                decrypt(thirdSetExtraBytes, new byte[]{});
                                String thirdSetExtra = new String(thirdSetExtraBytes, charset).intern();
                                thirdSet[1] = fourthPermission;
                                thirdSet[2] = eighthPermission;
                                thirdSet[3] = fifthPermission;
                                thirdSet[4] = seventhPermission;
                                thirdSet[5] = sixthPermission;
                                thirdSet[6] = thirdSetExtra;
                                thirdSet[7] = thirdPermission;
                                List<String> thirdList = Arrays.asList(thirdSet);
                                HashSet<String> thirdRequired = new HashSet<>(thirdList);
                                List<String> requestedList = Arrays.asList(packageInfo.requestedPermissions);
                                Set<String> requested = new HashSet<>(requestedList);
                                // All three sets are tested; the reported variant is the first set
                                // that matched, in the order 1, 2, 3.
                                boolean hasFirst = requested.containsAll(firstRequired);
                                boolean hasSecond = requested.containsAll(secondRequired);
                                boolean hasThird = requested.containsAll(thirdRequired);
                                if (!hasFirst && !hasSecond && !hasThird) {
                                    return false;
                                }
                                String sourceDir = applicationInfo.sourceDir;
                                // File.length is 0 for a missing file, and 0 KiB fails both
                                // windows. The bounds are inclusive, 20 to 40 KiB or 9216 to 20480
                                // KiB. Because of integer division, 41,983 bytes is still 40 KiB
                                // and passes, 30 KiB passes, and 100 KiB fails.
                                long sizeKb = new File(sourceDir).length() / 1024L;
                                if (sizeKb >= 20L && sizeKb <= 40L || sizeKb >= 9216L && sizeKb <= 20480L) {
                                    String variant = hasFirst ? String.valueOf(1)
                                            : hasSecond ? String.valueOf(2) : String.valueOf(3);
                                    byte[] variantTagBytes = {};
                                    decrypt(variantTagBytes, new byte[]{});
                                    addCheck(new String(variantTagBytes, charset).intern(), variant);
                                    byte[] packageTagBytes = {};
                                    decrypt(packageTagBytes, new byte[]{});
                                    String packageTag = new String(packageTagBytes, charset).intern();
                                    if (!plainStrings) {
                                        byte[] maskBytes = {};
                                        decrypt(maskBytes, new byte[]{});
                                        reported = new String(maskBytes, charset).intern();
                                    }
                                    addCheck(packageTag, reported);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {}
        return false;
    }

    public final boolean checkPropertyPrefixes(String suffix) {
        for (String prefix : RootIndicators.PROPERTY_PREFIXES) {
            StringBuilder builder = new StringBuilder().append(prefix);
            byte[] separatorBytes = {-11};
            decrypt(separatorBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            // Checks whether a property named prefix, separator and suffix exists, i.e. is
            // non-null. It stops at the first prefix that hits, and the detail joins prefix, a
            // separator and the suffix.
            if (SystemProperties.get(builder.append(new String(separatorBytes, charset).intern()).append(suffix).toString()) != null) {
                byte[] tagBytes = {};
                decrypt(tagBytes, new byte[]{});
                String tag = new String(tagBytes, charset).intern();
                StringBuilder detailBuilder = new StringBuilder().append(prefix);
                byte[] detailSeparatorBytes = {123};
                decrypt(detailSeparatorBytes, new byte[]{});
                addCheck(tag, detailBuilder.append(new String(detailSeparatorBytes, charset).intern()).append(suffix).toString());
                return true;
            }
        }
        return false;
    }

    /**
     * Explicitly starts one named activity; a successful start is the finding, so on success the
     * activity really launches. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it. Any
     * failure, such as ActivityNotFoundException or SecurityException, gives false.
     */
    public final boolean checkLaunchableActivity(Context context) {
        Intent intent = new Intent();
        byte[] packageBytes = {};
        decrypt(packageBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String packageName = new String(packageBytes, charset).intern();
        byte[] classBytes = {};
        decrypt(classBytes, new byte[]{});
        intent.setClassName(packageName, new String(classBytes, charset).intern());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            byte[] tagBytes = {};
            decrypt(tagBytes, new byte[]{});
            String tag = new String(tagBytes, charset).intern();
            byte[] detailBytes = {};
            decrypt(detailBytes, new byte[]{});
            addCheck(tag, new String(detailBytes, charset).intern());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Finds apps that handle one intent action and fires when one of them ships both named native
     * libraries. It first looks in each app's extracted library directory. Apps whose directory is
     * missing, not a directory or empty are kept aside, and their APKs are then read as zip files.
     */
    public final boolean checkNativeLibraries(Context context) {
        try {
            byte[] actionBytes = {};
            decrypt(actionBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String action = new String(actionBytes, charset).intern();
            Intent intent = new Intent(action);
            // MATCH_ALL returns every resolving activity, not only the default one.
            List<ResolveInfo> resolved = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
            ArrayList<ResolveInfo> unchecked = new ArrayList<>();
            byte[] firstLibraryBytes = {};
            decrypt(firstLibraryBytes, new byte[]{});
            String firstLibraryName = new String(firstLibraryBytes, charset).intern();
            byte[] secondLibraryBytes = {};
            decrypt(secondLibraryBytes, new byte[]{});
            String secondLibraryName = new String(secondLibraryBytes, charset).intern();
            boolean found = false;
            for (ResolveInfo info : resolved) {
                if (info == null) {
                    continue;
                }
                ActivityInfo activityInfo = info.activityInfo;
                if (activityInfo == null) {
                    continue;
                }
                ApplicationInfo applicationInfo = activityInfo.applicationInfo;
                if (applicationInfo == null) {
                    continue;
                }
                String nativeLibraryDir = applicationInfo.nativeLibraryDir;
                if (nativeLibraryDir == null) {
                    continue;
                }
                File libraryDir = new File(nativeLibraryDir);
                File[] files;
                if (!libraryDir.exists() || !libraryDir.isDirectory() || (files = libraryDir.listFiles()) == null
                        || files.length <= 0) {
                    // No extracted libraries: the APK itself is searched below.
                    unchecked.add(info);
                    continue;
                }
                File firstLibrary = new File(libraryDir, firstLibraryName);
                File secondLibrary = new File(libraryDir, secondLibraryName);
                // Both library files must exist in the same extracted directory for a hit.
                if (!firstLibrary.exists() || !secondLibrary.exists()) {
                    continue;
                }
                found = true;
                break;
            }
            if (!found) {
                for (ResolveInfo info : unchecked) {
                    String sourceDir = getSourceDir(info);
                    if (sourceDir == null) {
                        continue;
                    }
                    File apk = new File(sourceDir);
                    if (!apk.exists() || !apk.isFile()) {
                        continue;
                    }
                    try (ZipFile zip = new ZipFile(apk)) {
                        Enumeration<? extends ZipEntry> entries = zip.entries();
                        boolean hasFirst = false;
                        boolean hasSecond = false;
                        while (entries.hasMoreElements()) {
                            String name = entries.nextElement().getName();
                            byte[] prefixBytes = {};
                            decrypt(prefixBytes, new byte[]{});
                            // Only entries with the decrypted prefix and suffix are looked at.
                            if (!name.startsWith(new String(prefixBytes, charset).intern())) {
                                continue;
                            }
                            byte[] suffixBytes = {};
                            decrypt(suffixBytes, new byte[]{});
                            if (!name.endsWith(new String(suffixBytes, charset).intern())) {
                                continue;
                            }
                            int lastSlash = name.lastIndexOf('/');
                            // Names with no slash or ending in a slash are skipped;
                            // "lib/arm64-v8a/libfoo.so" yields "libfoo.so".
                            if (lastSlash < 0 || lastSlash >= name.length() - 1) {
                                continue;
                            }
                            lastSlash++;
                            String fileName = name.substring(lastSlash);
                            if (fileName.equals(firstLibraryName)) {
                                hasFirst = true;
                            } else if (fileName.equals(secondLibraryName)) {
                                hasSecond = true;
                            }
                            // The two flags persist across all entries of one APK, so the two
                            // libraries may come from different folders inside it.
                            if (hasFirst && hasSecond) {
                                found = true;
                                break;
                            }
                        }
                    } catch (Exception e) {}
                    if (found) {
                        break;
                    }
                }
            }
            if (found) {
                byte[] tagBytes = {};
                decrypt(tagBytes, new byte[]{});
                String tag = new String(tagBytes, charset).intern();
                byte[] detailBytes = {};
                decrypt(detailBytes, new byte[]{});
                addCheck(tag, new String(detailBytes, charset).intern());
                return true;
            }
        } catch (Throwable e) {}
        return false;
    }

    public void startScan(Context context) {
        // The full result is stored in fullScanResult before it is applied, so startQuickScan can
        // see it.
        super.applyResult(fullScanResult = runTimed(new RootScanTask(this, context, 0)));
    }

    public void startQuickScan(Context context) {
        CheckResult current = this.fullScanResult;
        // Once a full scan has reported detection, quick scans do nothing.
        if (current != null && current.isDetected()) {
            return;
        }
        // Same task type as startScan, with 1 in place of 0; the quick result is applied but not
        // stored.
        super.applyResult(runTimed(new RootScanTask(this, context, 1)));
    }

    public final CheckResult runFullScan(Context context) {
        // `|` instead of `||` makes every check run and record its finding, even after an earlier
        // check has fired.
        boolean tagsOrNative = checkBuildTags() | checkNativePackages(context);
        byte[] propertyNameBytes = {};
        decrypt(propertyNameBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String propertyName = new String(propertyNameBytes, charset).intern();
        byte[] propertyValueBytes = {124};
        decrypt(propertyValueBytes, new byte[]{});
        boolean fileChecks = tagsOrNative | checkPropertyEquals(propertyName, new String(propertyValueBytes, charset).intern())
                | checkRootFiles() | checkSuBinaries() | checkPathEntries();
        Integer level = this.rootLevel;
        // At root level 2 or 3 one more property check joins the first group.
        if (level != null && (level.intValue() == 2 || this.rootLevel.intValue() == 3)) {
            byte[] levelPropertyBytes = {-32, -34};
            decrypt(levelPropertyBytes, new byte[]{});
            fileChecks |= checkProperty(new String(levelPropertyBytes, charset).intern());
        }
        // runFullScan passes false for includeExtra, so the extra-package tiers of these checks
        // are not used here.
        boolean rootChecks = fileChecks | checkMissingFile() | checkWritablePaths() | checkRunningProcesses(context, false)
                | checkPropertyPackages(false) | checkInstalledPackages(context, false) | checkUsageStats(context, false)
                | checkNativeFlagExtra() | checkIntPropertyWithValue() | checkContentProviders(context)
                | checkUriHandlers(context) | checkJavaPropertyRoot();
        boolean nativeFlag = checkNativeFlag();
        byte[] prefixSuffixBytes = {76, 0};
        decrypt(prefixSuffixBytes, new byte[]{});
        boolean propertyChecks = nativeFlag | checkPropertyPrefixes(new String(prefixSuffixBytes, charset).intern())
                | checkDangerousProps();
        byte[] binaryBytes = {};
        decrypt(binaryBytes, new byte[]{});
        boolean binaryFound = checkBinary(new String(binaryBytes, charset).intern());
        byte[] secondPropertyBytes = {};
        decrypt(secondPropertyBytes, new byte[]{});
        boolean binaryOrProperty = binaryFound | checkProperty(new String(secondPropertyBytes, charset).intern());
        byte[] secondSuffixBytes = {};
        decrypt(secondSuffixBytes, new byte[]{});
        boolean prefixChecks = checkPropertyPrefixes(new String(secondSuffixBytes, charset).intern()) | binaryOrProperty
                | checkIntPropertyEnabled();
        // checkLaunchableActivity runs only when neither the root group nor the property group
        // fired. When only the property group fired, the root outcome stays false.
        boolean rootResult = !rootChecks && !propertyChecks ? checkLaunchableActivity(context) : rootChecks;
        boolean otherChecks = checkJavaPropertySuspicious() | prefixChecks | checkInodeRatio() | scanFileLines()
                | checkNativeList() | checkNativeListExtra() | checkBuildProperty();
        // Each flag is true when its group found nothing. Example: if only a property check hit,
        // the result is (true, false, and the negation of the third group).
        return new CheckResult(!rootResult, !propertyChecks, !otherChecks);
    }

    public final CheckResult runQuickScan(Context context) {
        // Run on its own line and then combined with `|`, so both quick checks always run; only
        // the first flag of the result can be false.
        boolean hiddenApp = checkHiddenApp(context.getPackageManager());
        boolean found = checkNativeLibraries(context) | hiddenApp;
        return new CheckResult(!found, true, true);
    }

    /**
     * Packages that can't be resolved or have no sourceDir are dropped, so the output can be
     * shorter than the input and indexes need not line up.
     */
    public final String[] getSourceDirs(Context context, String[] packageNames) {
        ArrayList<String> list = new ArrayList<>();
        for (String packageName : packageNames) {
            ApplicationInfo info = findApplicationInfo(context, packageName);
            if (info != null) {
                String sourceDir = info.sourceDir;
                if (sourceDir != null) {
                    list.add(sourceDir);
                }
            }
        }
        return list.toArray(new String[list.size()]);
    }

    public final boolean checkHiddenApp(PackageManager manager) {
        if (manager == null) {
            return false;
        }
        // A remembered package is rechecked first. If it no longer fits the profile, it is
        // forgotten and a full search runs, which may save a new one.
        String cached = this.store.load();
        if (cached != null) {
            if (isSuspiciousPackage(manager, cached)) {
                return true;
            }
            this.store.clear();
        }
        return findHiddenApp(manager);
    }

    public final boolean checkBinary(String name) {
        for (String dir : RootIndicators.BINARY_DIRECTORIES) {
            // Plain concatenation, so each directory entry must end with a path separator for the
            // path to be valid.
            String path = dir + name;
            if (new File(path).exists()) {
                byte[] tagBytes = {};
                decrypt(tagBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                addCheck(new String(tagBytes, charset).intern(), dir + name);
                return true;
            }
        }
        return false;
    }

    public final boolean hasProperty(String name) {
        try {
            // Any non-null value counts as present; an exception gives false.
            if (SystemProperties.get(name) != null) {
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    public final ApplicationInfo findApplicationInfo(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                // From API 33 the ApplicationInfoFlags overload is used; earlier versions take an
                // int flag. An unknown package or a null manager gives null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return packageManager.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0L));
                }
                return packageManager.getApplicationInfo(packageName, 0);
            }
        } catch (PackageManager.NameNotFoundException e) {}
        return null;
    }

    @Override
    public boolean isBlocking() {
        sink.getCounts().getRoot();
        // Always reports non-blocking.
        return false;
    }

    public static String getSourceDir(ResolveInfo resolveInfo) {
        // Walks the ResolveInfo, activityInfo, applicationInfo chain, with null at any step giving
        // null.
        if (resolveInfo != null) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (activityInfo != null) {
                ApplicationInfo applicationInfo = activityInfo.applicationInfo;
                if (applicationInfo != null) {
                    return applicationInfo.sourceDir;
                }
            }
        }
        return null;
    }

    /**
     * Scans running process names in three tiers, each returning at the first hit. First the extra
     * list, only with includeExtra, recorded through addResult. Then the root package list and a
     * single marker, both recorded through addCheck. A name is masked unless plainStrings is set.
     */
    public final boolean checkRunningProcesses(Context context, boolean includeExtra) {
        byte[] tagBytes = {};
        decrypt(tagBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String tag = new String(tagBytes, charset).intern();
        byte[] serviceBytes = {};
        decrypt(serviceBytes, new byte[]{});
        ActivityManager activityManager = (ActivityManager) context.getSystemService(new String(serviceBytes, charset).intern());
        if (activityManager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
            String processName = runningAppProcessInfo.processName;
            if (processName != null) {
                if (includeExtra) {
                    String[] extraPackages = RootIndicators.EXTRA_PACKAGES;
                    for (String extraPackage : extraPackages) {
                        if (processName.contains(extraPackage)) {
                            if (!plainStrings) {
                                byte[] maskBytes = {};
                                decrypt(maskBytes, new byte[]{});
                                Charset maskCharset = StandardCharsets.UTF_8;
                                processName = new String(maskBytes, maskCharset).intern();
                            }
                            addResult(tag, processName);
                            return true;
                        }
                    }
                }
                String[] rootPackages = RootIndicators.ROOT_PACKAGES;
                for (String rootPackage : rootPackages) {
                    if (processName.contains(rootPackage)) {
                        if (!plainStrings) {
                            byte[] maskBytes = {};
                            decrypt(maskBytes, new byte[]{});
                            Charset maskCharset = StandardCharsets.UTF_8;
                            processName = new String(maskBytes, maskCharset).intern();
                        }
                        addCheck(tag, processName);
                        return true;
                    }
                }
                byte[] markerBytes = {};
                decrypt(markerBytes, new byte[]{});
                Charset markerCharset = StandardCharsets.UTF_8;
                if (processName.contains(new String(markerBytes, markerCharset).intern())) {
                    if (!plainStrings) {
                        byte[] maskBytes = {};
                        decrypt(maskBytes, new byte[]{});
                        processName = new String(maskBytes, markerCharset).intern();
                    }
                    addCheck(tag, processName);
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean findHiddenApp(PackageManager manager) {
        try {
            byte[] actionBytes = {};
            decrypt(actionBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String action = new String(actionBytes, charset).intern();
            // The first package handling the action that fits the isSuspiciousPackage profile is
            // saved to store for the next checkHiddenApp; any exception gives false.
            for (ResolveInfo info : manager.queryIntentActivities(new Intent(action), PackageManager.MATCH_ALL)) {
                ActivityInfo activityInfo = info.activityInfo;
                if (activityInfo != null) {
                    String packageName = activityInfo.packageName;
                    if (packageName == null || !isSuspiciousPackage(manager, packageName)) {
                        continue;
                    }
                    this.store.save(packageName);
                    return true;
                }
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Reads three system properties and searches each value with the same tiers as
     * checkRunningProcesses: extra packages only with includeExtra, then root packages, then one
     * marker. Here plainStrings adds a separator and the matched name to the property name, which
     * is the detail; otherwise only the property name is reported.
     */
    public final boolean checkPropertyPackages(boolean includeExtra) {
        byte[] tagBytes = {};
        decrypt(tagBytes, new byte[]{});
        String[] propertyNames = new String[3];
        Charset charset = StandardCharsets.UTF_8;
        String tag = new String(tagBytes, charset).intern();
        byte[] firstNameBytes = {11, -62};
        decrypt(firstNameBytes, new byte[]{});
        propertyNames[0] = new String(firstNameBytes, charset).intern();
        byte[] secondNameBytes = {};
        decrypt(secondNameBytes, new byte[]{});
        propertyNames[1] = new String(secondNameBytes, charset).intern();
        byte[] thirdNameBytes = {};
        decrypt(thirdNameBytes, new byte[]{});
        propertyNames[2] = new String(thirdNameBytes, charset).intern();
        for (int i = 0; i < 3; i++) {
            String propertyName = propertyNames[i];
            String value = SystemProperties.get(propertyName);
            if (value != null) {
                if (includeExtra) {
                    for (String extraPackage : RootIndicators.EXTRA_PACKAGES) {
                        if (value.contains(extraPackage)) {
                            if (plainStrings) {
                                StringBuilder builder = new StringBuilder().append(propertyName);
                                byte[] separatorBytes = {-4};
                                decrypt(separatorBytes, new byte[]{});
                                Charset separatorCharset = StandardCharsets.UTF_8;
                                propertyName = builder.append(new String(separatorBytes, separatorCharset).intern()).append(extraPackage).toString();
                            }
                            addResult(tag, propertyName);
                            return true;
                        }
                    }
                }
                for (String rootPackage : RootIndicators.ROOT_PACKAGES) {
                    if (value.contains(rootPackage)) {
                        if (plainStrings) {
                            StringBuilder builder = new StringBuilder().append(propertyName);
                            byte[] separatorBytes = {94};
                            decrypt(separatorBytes, new byte[]{});
                            Charset separatorCharset = StandardCharsets.UTF_8;
                            propertyName = builder.append(new String(separatorBytes, separatorCharset).intern()).append(rootPackage).toString();
                        }
                        addCheck(tag, propertyName);
                        return true;
                    }
                }
                byte[] markerBytes = {};
                decrypt(markerBytes, new byte[]{});
                Charset markerCharset = StandardCharsets.UTF_8;
                if (value.contains(new String(markerBytes, markerCharset).intern())) {
                    if (plainStrings) {
                        StringBuilder builder = new StringBuilder().append(propertyName);
                        byte[] separatorBytes = {40};
                        decrypt(separatorBytes, new byte[]{});
                        StringBuilder detailBuilder = builder.append(new String(separatorBytes, markerCharset).intern());
                        byte[] markerNameBytes = {};
                        decrypt(markerNameBytes, new byte[]{});
                        propertyName = detailBuilder.append(new String(markerNameBytes, markerCharset).intern()).toString();
                    }
                    addCheck(tag, propertyName);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks whether any listed package is installed, using the extra list only with includeExtra
     * and recording those through addResult, then the root list through addCheck. Only the first
     * installed package is reported, masked unless plainStrings is set.
     */
    public final boolean checkInstalledPackages(Context context, boolean includeExtra) {
        byte[] tagBytes = {};
        decrypt(tagBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String tag = new String(tagBytes, charset).intern();
        if (includeExtra) {
            for (String packageName : RootIndicators.EXTRA_PACKAGES) {
                if (findApplicationInfo(context, packageName) != null) {
                    if (!plainStrings) {
                        byte[] maskBytes = {};
                        decrypt(maskBytes, new byte[]{});
                        Charset maskCharset = StandardCharsets.UTF_8;
                        packageName = new String(maskBytes, maskCharset).intern();
                    }
                    addResult(tag, packageName);
                    return true;
                }
            }
        }
        for (String packageName : RootIndicators.ROOT_PACKAGES) {
            if (findApplicationInfo(context, packageName) != null) {
                if (!plainStrings) {
                    byte[] maskBytes = {};
                    decrypt(maskBytes, new byte[]{});
                    Charset maskCharset = StandardCharsets.UTF_8;
                    packageName = new String(maskBytes, maskCharset).intern();
                }
                addCheck(tag, packageName);
                return true;
            }
        }
        return false;
    }

    @Override
    public void initialize(Context context) {
        // Initialization runs the full scan through startScan.
        startScan(context);
    }

    /**
     * Builds a URI from scheme, host and path and an intent with an action and a category. It
     * fires when any resolving activity's filter declares that host, compared without regard to
     * case.
     */
    public final boolean checkUriHandlers(Context context) {
        try {
            byte[] hostBytes = {};
            decrypt(hostBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String host = new String(hostBytes, charset).intern();
            Uri.Builder builder = new Uri.Builder();
            byte[] schemeBytes = {};
            decrypt(schemeBytes, new byte[]{});
            Uri.Builder hostBuilder = builder.scheme(new String(schemeBytes, charset).intern()).authority(host);
            byte[] pathBytes = {};
            decrypt(pathBytes, new byte[]{});
            Uri uri = hostBuilder.path(new String(pathBytes, charset).intern()).build();
            byte[] actionBytes = {};
            decrypt(actionBytes, new byte[]{});
            String action = new String(actionBytes, charset).intern();
            Intent intent = new Intent(action, uri);
            byte[] categoryBytes = {};
            decrypt(categoryBytes, new byte[]{});
            intent.addCategory(new String(categoryBytes, charset).intern());
            // GET_RESOLVED_FILTER makes the query fill in info.filter; entries without one are
            // skipped.
            for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL | PackageManager.GET_RESOLVED_FILTER)) {
                IntentFilter filter = info.filter;
                if (filter == null) {
                    continue;
                }
                Iterator<IntentFilter.AuthorityEntry> authoritiesIterator = filter.authoritiesIterator();
                if (authoritiesIterator != null) {
                    while (authoritiesIterator.hasNext()) {
                        if (host.equalsIgnoreCase(authoritiesIterator.next().getHost())) {
                            byte[] tagBytes = {};
                            decrypt(tagBytes, new byte[]{});
                            Charset tagCharset = StandardCharsets.UTF_8;
                            String tag = new String(tagBytes, tagCharset).intern();
                            byte[] detailBytes = {};
                            decrypt(detailBytes, new byte[]{});
                            addCheck(tag, new String(detailBytes, tagCharset).intern());
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {}
        return false;
    }

    public final boolean checkPropertyEquals(String name, String expected) {
        byte[] prefixBytes = {};
        decrypt(prefixBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // The checked property name is a fixed prefix plus name. Only an exact, case-sensitive
        // match fires, and a missing property never does; the detail joins the name, a separator
        // and the expected value.
        String value = SystemProperties.get(new String(prefixBytes, charset).intern() + name);
        boolean matches;
        if (value != null && value.equals(expected)) {
            matches = true;
        } else {
            matches = false;
        }
        if (matches) {
            byte[] tagBytes = {};
            decrypt(tagBytes, new byte[]{});
            String tag = new String(tagBytes, charset).intern();
            StringBuilder builder = new StringBuilder().append(name);
            byte[] separatorBytes = {};
            decrypt(separatorBytes, new byte[]{});
            addCheck(tag, builder.append(new String(separatorBytes, charset).intern()).append(expected).toString());
        }
        return matches;
    }

    public final boolean checkProperty(String name) {
        // A present property is recorded with its name as the detail.
        boolean exists = hasProperty(name);
        if (exists) {
            byte[] tagBytes = {};
            decrypt(tagBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            addCheck(new String(tagBytes, charset).intern(), name);
        }
        return exists;
    }

    /**
     * Asks the package manager to resolve two content provider authorities. Either one resolving
     * is enough, and any exception gives false.
     */
    public final boolean checkContentProviders(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            byte[] firstAuthorityBytes = {};
            decrypt(firstAuthorityBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            ProviderInfo firstProvider = packageManager.resolveContentProvider(new String(firstAuthorityBytes, charset).intern(), 0);
            PackageManager secondManager = context.getPackageManager();
            byte[] secondAuthorityBytes = {};
            decrypt(secondAuthorityBytes, new byte[]{});
            ProviderInfo secondProvider = secondManager.resolveContentProvider(new String(secondAuthorityBytes, charset).intern(), 0);
            if (firstProvider != null || secondProvider != null) {
                byte[] tagBytes = {};
                decrypt(tagBytes, new byte[]{});
                String tag = new String(tagBytes, charset).intern();
                byte[] detailBytes = {};
                decrypt(detailBytes, new byte[]{});
                addCheck(tag, new String(detailBytes, charset).intern());
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    public final boolean checkUsageStats(Context context, boolean includeExtra) {
        byte[] tagBytes = {};
        decrypt(tagBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String tag = new String(tagBytes, charset).intern();
        byte[] serviceBytes = {};
        decrypt(serviceBytes, new byte[]{});
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(new String(serviceBytes, charset).intern());
        if (usageStatsManager == null) {
            return false;
        }
        long currentTimeMillis = System.currentTimeMillis();
        // The window is the last 100,000,000 ms, about 27.8 hours, queried in daily buckets.
        long since = currentTimeMillis - 100000000L;
        List<UsageStats> queryUsageStats;
        try {
            queryUsageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, since, currentTimeMillis);
            if (queryUsageStats == null) {
                return false;
            }
        } catch (SecurityException e) {
            return false;
        }
        // Uses the same tiers as checkRunningProcesses on each package name: the extra list only
        // with includeExtra through addResult, then root packages and one marker through addCheck.
        // The first hit returns, masked unless plainStrings is set.
        for (UsageStats usageStats : queryUsageStats) {
            String packageName = usageStats.getPackageName();
            if (packageName != null) {
                if (includeExtra) {
                    String[] extraPackages = RootIndicators.EXTRA_PACKAGES;
                    for (String extraPackage : extraPackages) {
                        if (packageName.contains(extraPackage)) {
                            if (!plainStrings) {
                                byte[] maskBytes = {};
                                decrypt(maskBytes, new byte[]{});
                                Charset maskCharset = StandardCharsets.UTF_8;
                                packageName = new String(maskBytes, maskCharset).intern();
                            }
                            addResult(tag, packageName);
                            return true;
                        }
                    }
                }
                String[] rootPackages = RootIndicators.ROOT_PACKAGES;
                for (String rootPackage : rootPackages) {
                    if (packageName.contains(rootPackage)) {
                        if (!plainStrings) {
                            byte[] maskBytes = {};
                            decrypt(maskBytes, new byte[]{});
                            Charset maskCharset = StandardCharsets.UTF_8;
                            packageName = new String(maskBytes, maskCharset).intern();
                        }
                        addCheck(tag, packageName);
                        return true;
                    }
                }
                byte[] markerBytes = {};
                decrypt(markerBytes, new byte[]{});
                Charset markerCharset = StandardCharsets.UTF_8;
                if (packageName.contains(new String(markerBytes, markerCharset).intern())) {
                    if (!plainStrings) {
                        byte[] maskBytes = {};
                        decrypt(maskBytes, new byte[]{});
                        packageName = new String(maskBytes, markerCharset).intern();
                    }
                    addCheck(tag, packageName);
                    return true;
                }
            }
        }
        return false;
    }
}
