/*
 * Serializes installed-app records into JSON. accept adds one array to a caller-supplied root
 * object, and packageToJson builds one object per InstalledAppRecord. packageToJson relies on
 * computeApkChecksum for the APK hash and permissionsToJson for requested permissions. JSON keys,
 * null-check names and the default reason are held as bytes and decoded by the public decrypt
 * routine before interning. Failures in packageToJson escape unchanged through rethrow, so a
 * checked JSONException can surface from a method that declares none.
 */
package com.zallador.talsec.security;

import android.content.pm.PackageInfo;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InstalledPackagesJsonWriter implements ResultListener {

    /**
     * Stored by reference, so changes made to the list after construction appear in the next
     * accept.
     */
    public final List<InstalledAppRecord> entries;

    /**
     * checkNotNullParameter throws a NullPointerException with the decoded name when entries is
     * null.
     */
    public InstalledPackagesJsonWriter(List<InstalledAppRecord> entries) {
        byte[] entriesMessage = {};
        decrypt(entriesMessage, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(entries, new String(entriesMessage, charset).intern());
        this.entries = entries;
    }

    @Override
    public void accept(JSONObject root) throws JSONException {
        byte[] rootMessage = {};
        decrypt(rootMessage, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(root, new String(rootMessage, charset).intern());

        // write an array of records
        final JSONArray installed = new JSONArray();

        // Records appear in the list's iteration order, one JSON object each.
        for (final InstalledAppRecord entry : entries)
            installed.put(packageToJson(entry));

        byte[] installedKey = {};
        decrypt(installedKey, new byte[]{});
        // JSONObject.put replaces any value already stored under this key.
        root.put(new String(installedKey, charset).intern(), installed);
    }

    public final JSONObject packageToJson(InstalledAppRecord entry) {
        try {
            // Fields are added in this order: reason, package name, first install time, installer
            // and permissions, then an optional signature hash and an optional checksum.
            final PackageInfo packageInfo = entry.info.getPackageInfo();

            final JSONObject object = new JSONObject();

            byte[] reasonKey = {};
            decrypt(reasonKey, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String reasonName = new String(reasonKey, charset).intern();
            // firstOrNull gives null for an empty reasons list; a decoded default then takes its
            // place, so the reason field is written with a non-null string.
            String reason = kotlin.collections.CollectionsKt.firstOrNull(entry.info.getReasons());
            if (reason == null) {
                byte[] defaultReason = {};
                decrypt(defaultReason, new byte[]{});
                reason = new String(defaultReason, charset).intern();
            }
            object.put(reasonName, reason);
            byte[] packageNameKey = {};
            decrypt(packageNameKey, new byte[]{});
            object.put(new String(packageNameKey, charset).intern(), packageInfo.packageName);
            byte[] installTimeKey = {};
            decrypt(installTimeKey, new byte[]{});
            // firstInstallTime is a long and is stored as a JSON number.
            object.put(new String(installTimeKey, charset).intern(), packageInfo.firstInstallTime);
            byte[] installerKey = {};
            decrypt(installerKey, new byte[]{});
            // org.json removes the mapping when put receives null, so a null installer leaves this
            // field out.
            object.put(new String(installerKey, charset).intern(), entry.installer);
            byte[] permissionsKey = {};
            decrypt(permissionsKey, new byte[]{});
            object.put(new String(permissionsKey, charset).intern(), permissionsToJson(packageInfo));
            // The signature hash is written only when present; null leaves the key absent.
            if (entry.signatureHash != null) {
                byte[] extraKey = {};
                decrypt(extraKey, new byte[]{});
                object.put(new String(extraKey, charset).intern(), entry.signatureHash);
            }

            // Computed per entry through MalwareScanner.hasher; the checksum key is omitted when
            // this returns null.
            final String checksum = computeApkChecksum(packageInfo);
            if (checksum != null) {
                byte[] checksumKey = {};
                decrypt(checksumKey, new byte[]{});
                object.put(new String(checksumKey, charset).intern(), checksum);
            }

            return object;
        } catch (Throwable thrown) {
            // Any Throwable, JSONException included, is thrown as-is rather than wrapped. The
            // throw keyword only satisfies the compiler, since rethrow never returns.
            throw rethrow(thrown);
        }
    }

    public final String computeApkChecksum(PackageInfo packageInfo) {
        // Both applicationInfo and publicSourceDir must be non-null. Otherwise null tells
        // packageToJson to omit the checksum.
        if (packageInfo.applicationInfo != null && packageInfo.applicationInfo.publicSourceDir != null) {
            File apkFile = new File(packageInfo.applicationInfo.publicSourceDir);
            //file to string
            return MalwareScanner.hasher.hash(apkFile);
        }
        return null;
    }

    public final JSONArray permissionsToJson(PackageInfo packageInfo) {
        // A null requestedPermissions yields an empty array; otherwise names are added in array
        // order, duplicates included.
        JSONArray permissions = new JSONArray();
        String[] requestedPermissions = packageInfo.requestedPermissions;
        if (requestedPermissions != null) {
            for(String permission : requestedPermissions){
                permissions.put(permission);
            }
        }

        return permissions;
    }

    // Decodes the given bytes in place with the given key
    public static void decrypt(byte[] data, byte[] key) {
        // The layout matches AbstractSecurityCheck's routine: setup, word pass, tail pass. The
        // setup case must bind keyBytes and dataBytes before any other case indexes them.
        byte[] input = data;
        byte[] keyBytes = null;
        int position = 0;
        int offset = 0;
        int remaining = 0;
        int state = -894652659;
        byte[] dataBytes = null;
        while (true) {
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int stateMixed = stateShifted + stateHigh - (stateShifted & stateHigh);
            int selector = (stateMixed ^ 0x56e7650f) + (stateMixed & 0x56e7650f) * 2;
            // fallback holds the state used when a case's condition is not met; cases may replace
            // it before assigning state.
            int fallback = 145880015;
            state = 1298988808;
            int flag = 1;
            switch (selector - 1434379843 + (~selector & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        // Both index expressions reduce to length - position, so the key byte
                        // there is rewritten from its own value.
                        int length = dataBytes.length;
                        int negPosition = 0 - position;
                        int notNegPosition = ~negPosition;
                        int index = (length | negPosition) - (0x23ed3929 & notNegPosition & length) + ((0x23ed3929 | negPosition) & length);
                        byte current = keyBytes[index];
                        int dataLength = dataBytes.length;
                        byte other = keyBytes[(notNegPosition ^ dataLength) + (negPosition | dataLength) * 2 + 1];
                        int negCurrent = (byte) 0 - (byte) current;
                        keyBytes[index] = (byte) ((byte) ((byte) 2 * (byte) (other & ~negCurrent)) - (byte) (other ^ negCurrent));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // Same word step as before: bytes at offset to offset + 3 are packed with
                        // offset lowest, transformed, and written back in place.
                        int idx3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[idx3];
                        int keyTopShifted = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int idx2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[idx2] & 0xff;
                        int keyByte2Shifted = keyByte2 * (~keyByte2 & 0x10000);
                        int keyWithByte2 = ~((keyTopShifted | (~keyByte2Shifted | 0x45bca602)) - (0x45bca602 & keyByte2Shifted | keyTopShifted));
                        // With offset 4: (0x29123d34 & 4) + 4 + 1 - (0x29123d35 & 4) = 4 + 4 + 1 -
                        // 4 = 5, which is offset + 1.
                        int idx1 = StepMixer.mix(0x29123d34 & offset, offset, 1, 0x29123d35 & offset);
                        int keyByte1 = keyBytes[idx1] & 0xff;
                        int keyWithByte1 = (~keyWithByte2 & keyByte1 * (~keyByte1 & 0x100)) + keyWithByte2;
                        int keyWord = keyWithByte1 - 1 - (~(keyBytes[offset] & 0xff) | keyWithByte1);
                        byte dataTop = (byte) dataBytes[idx3];
                        int dataTopShifted = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                        int dataByte2 = dataBytes[idx2] & 0xff;
                        int dataByte2Shifted = dataByte2 * (~dataByte2 & 0x10000);
                        int dataWithByte2 = ~((dataTopShifted | (~dataByte2Shifted | 0xe56f6087)) - (0xe56f6087 & dataByte2Shifted | dataTopShifted));
                        int dataByte1 = dataBytes[idx1] & 0xff;
                        int dataByte1Shifted = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = dataBytes[offset] & 0xff;
                        int dataWord = (dataByte1Shifted + dataWithByte2 - (dataByte1Shifted & dataWithByte2) & ~dataByte0) + dataByte0;
                        double probe = keyWord;
                        // The NaN comparison yields 1 and 1 >>> 31 is 0, so keyShifted equals
                        // keyWord.
                        int keyShifted = keyWord << ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2(a & b) equals a ^ b, so the key word is xored with the data
                        // word before the final arithmetic step.
                        int xored = keyShifted + dataWord - (keyShifted & dataWord) * 2;
                        int mixedWord = 659933421 - (xored & 2 | -1983400303 - xored);
                        dataBytes[offset] = (byte) mixedWord;
                        dataBytes[idx1] = (byte) (mixedWord >>> 8);
                        dataBytes[idx2] = (byte) (mixedWord >>> 16);
                        dataBytes[idx3] = (byte) (mixedWord >>> 24);
                        // Equals offset + 4, moving to the next whole word.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = dataBytes.length;
                        int negRemainder = 0 - dataBytes.length % 4;
                        long current = offset;
                        // limit is length - length % 4. For length 7 it is 4, leaving one word and
                        // three tail bytes.
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        int isLess = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (isLess != 0) {
                            fallback = 196573321;
                        }
                        if (isLess != 0) {
                            state = -826922365;
                            continue;
                        }
                        state = fallback;
                        continue;
                    }
                // This case is the loop's only exit.
                case -625567707:
                    return;
                case 172635213:
                    {
                        // The key byte at length - remaining only feeds a NaN comparison, which is
                        // false. flag therefore stays 1 and state becomes -34715366, and position
                        // takes the tail length.
                        int length = dataBytes.length;
                        int negRemaining = 0 - remaining;
                        double probe = (byte) keyBytes[(length ^ negRemaining) + (length & negRemaining) * 2];
                        if ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        position = remaining;
                        continue;
                    }
                case 614184219:
                    {
                        // The data byte and key byte are both read at length - position. (k + d) -
                        // 2(k & d) equals k ^ d, so the pair is xored and stored at the index
                        // IndexMixer returns. remaining then works out to position - 1; position 1
                        // gives 0.
                        int length = dataBytes.length;
                        int negPosition = 0 - position;
                        int offsetPart = OffsetMixer.mix(negPosition, -4, 1, length);
                        int dataLength = dataBytes.length;
                        byte dataByte = dataBytes[(dataLength ^ negPosition) + (dataLength & negPosition) * 2];
                        int keyIndexBase = dataBytes.length;
                        int tailPos = 0 - negPosition;
                        byte keyByte = keyBytes[(~tailPos & keyIndexBase) * 2 - (keyIndexBase ^ tailPos)];
                        dataBytes[IndexMixer.mix(0, length & 2 | offsetPart, negPosition * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        remaining = (0xebda5001 | position) + (0x1425affe | position);
                        long current = position;
                        long bound = 2;
                        int isLess = (current < bound ? -1 : current == bound ? 0 : 1) >>> 31 & 1;
                        // When position is below 2 the case breaks, so the state after the switch
                        // applies; otherwise it continues with the preset state.
                        if (isLess != 0) {
                            state = 196573321;
                        }
                        if (isLess != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        // (length ^ rem) - (~length & rem) * 2 equals length - rem. For length 8
                        // this is 8, so flag stays 1 and state -826922365 is chosen; for length 2
                        // it is 0, so fallback is used.
                        int length = data.length;
                        int rem = 0 - (0 - data.length % 4);
                        if ((length ^ rem) - (~length & rem) * 2 <= 0) {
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
                        keyBytes = key;
                        dataBytes = input;
                        offset = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // A zero remainder breaks out of the switch, so the state set after the
                        // switch applies.
                        remaining = dataBytes.length % 4;
                        long current = remaining;
                        long bound = 1;
                        int isLess = (current < bound ? -1 : current == bound ? 0 : 1) >>> 31 & 1;
                        if (isLess != 0) {
                            state = 196573321;
                        }
                        if (isLess != 0) {
                            break;
                        }
                        continue;
                    }
                default:
                    // An unmatched selector resets state and loops again.
                    state = 196573321;
                    continue;
            }
            // Reached only from cases that break out of the switch.
            state = -518432968;
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred at the call site as an unchecked type and the cast is erased, so the
        // original throwable is thrown unchanged. The RuntimeException return type only lets
        // callers write throw rethrow(...).
        throw (T) thrown;
    }

    // This file's own StepMixer: its mix differs from the package's.
    private static final class StepMixer {
        /**
         * The ands passed as a and d differ only in bit 0, which is 0 for a multiple-of-4 offset.
         * The sum therefore reduces to offset + 1.
         */
        static int mix(int a, int b, int c, int d) {
            return a + b + c - d;
        }
    }
}
