/*
 * Serializes a list of package snapshots into a JSON array and stores it in a payload passed to
 * accept. The constructor fixes the snapshot list and a report format. For each snapshot, accept
 * calls either eventToJson or eventWithAppInfoToJson, and the second one builds on the first.
 * Every JSON key and every null-check label comes from decode, which rewrites a byte array in
 * place before the array is turned into a UTF-8 string and interned.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.NoWhenBranchMatchedException;

/**
 * Implements ResultListener. The work happens in accept, which fills the payload it is given from
 * the fields set here.
 */
public final class JsonReportSerializer implements ResultListener {

    /**
     * Holds the list reference itself, not a copy. Changes made to that list between construction
     * and accept show up in the output.
     */
    public final List<PackageSnapshot> events;
    /**
     * Checked once per snapshot inside accept. NoEntries puts an empty events array into the
     * payload.
     */
    public final SuspiciousAppReportFormat format;

    public JsonReportSerializer(List<PackageSnapshot> events, SuspiciousAppReportFormat format) {
        byte[] eventsName = {};
        // decode must run before the array is read by new String, because it rewrites the array in
        // place.
        decode(eventsName, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // checkNotNull throws on a null list, so events is never null once construction succeeds.
        Intrinsics.checkNotNull(events, new String(eventsName, charset).intern());
        byte[] formatName = {};
        decode(formatName, new byte[]{});
        Intrinsics.checkNotNull(format, new String(formatName, charset).intern());
        this.events = events;
        this.format = format;
    }

    public final JSONObject eventToJson(PackageSnapshot packageSnapshot) throws JSONException {

        JSONObject result = new JSONObject();

        // Keeps the iteration order of reasons. A reason that appears twice is listed twice here.
        JSONArray reasonsJson = new JSONArray();
        for (SuspiciousAppReason reason : packageSnapshot.reasons) {
            reasonsJson.put(reason.value);
        }
        byte[] reasonsKey = {};
        decode(reasonsKey, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        result.put(new String(reasonsKey, charset).intern(), reasonsJson);

        // A second pass over the same reasons adds one detail field per reason. JSONObject.put
        // replaces an earlier value under the same key, so a repeated reason overwrites its field
        // instead of adding another.
        for (SuspiciousAppReason reason : packageSnapshot.reasons) {
            if (Intrinsics.areEqual(reason, SuspiciousAppReason.BlacklistedPackage.INSTANCE)) {
                String packageName = packageSnapshot.packageName;
                if (packageName != null) {
                    byte[] packageNameKey = {};
                    decode(packageNameKey, new byte[]{});
                    result.put(new String(packageNameKey, charset).intern(), packageName);
                }
                Number versionCode = packageSnapshot.versionCode;
                if (versionCode != null) {
                    // intValue narrows wider numbers to int. The value is stored as a decimal
                    // string, so 42 is written as "42", not as a JSON number.
                    final int versionCodeInt = versionCode.intValue();
                    byte[] versionCodeKey = {};
                    decode(versionCodeKey, new byte[]{});
                    result.put(new String(versionCodeKey, charset).intern(), String.valueOf(versionCodeInt));

                }
            } else if (Intrinsics.areEqual(reason, SuspiciousAppReason.UntrustedInstaller.INSTANCE)) {
                String installingPackageName = packageSnapshot.installer;
                if (installingPackageName != null) {
                    byte[] installerKey = {};
                    decode(installerKey, new byte[]{});
                    result.put(new String(installerKey, charset).intern(), installingPackageName);
                }
            } else if (Intrinsics.areEqual(reason, SuspiciousAppReason.BlacklistedHash.INSTANCE)) {
                // Writes a fixed key and value that do not depend on the snapshot.
                byte[] fixedKey = {};
                decode(fixedKey, new byte[]{});
                String fixedKeyName = new String(fixedKey, charset).intern();
                byte[] fixedValue = {};
                decode(fixedValue, new byte[]{});
                result.put(fixedKeyName, new String(fixedValue, charset).intern());
            } else if (Intrinsics.areEqual(reason, SuspiciousAppReason.SuspiciousPermissions.INSTANCE)) {
                Iterable<String> permissions = packageSnapshot.permissions;
                // A null permissions field leaves this key out. An empty iterable still writes an
                // empty array.
                if (permissions != null) {
                    JSONArray permissionsJson = new JSONArray();
                    for (String permission : permissions) {
                        permissionsJson.put(permission);
                    }
                    byte[] permissionsKey = {};
                    decode(permissionsKey, new byte[]{});
                    result.put(new String(permissionsKey, charset).intern(), permissionsJson);
                }
            } else {
                // An unknown reason stops the whole event with an exception, after the reasons
                // array has already been put. The exception propagates out of accept as well.
                throw new NoWhenBranchMatchedException();
            }
        }

        String packageName = packageSnapshot.packageName;
        // When packageName is null, the name entry falls back to whatever
        // MalwareScanner.hasher.hash returns for packageInfo.
        if (packageName == null) {
            packageName = MalwareScanner.hasher.hash(packageSnapshot.packageInfo);
        }
        byte[] nameKey = {};
        decode(nameKey, new byte[]{});
        result.put(new String(nameKey, charset).intern(), packageName);

        return result;

    }

    public final JSONObject eventWithAppInfoToJson(PackageSnapshot packageSnapshot) throws JSONException {

        // Begins with the basic event object and adds to it. Because put replaces values, any key
        // shared with eventToJson ends up holding the value written here.
        final JSONObject result = eventToJson(packageSnapshot);

        byte[] packageNameKey = {};
        decode(packageNameKey, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // Reads the name from packageInfo, not from packageSnapshot.packageName. A null
        // packageInfo would throw a NullPointerException here.
        result.put(new String(packageNameKey, charset).intern(), packageSnapshot.packageInfo.packageName);

        byte[] installTimeKey = {};
        decode(installTimeKey, new byte[]{});
        // firstInstallTime is put as a number, not as a string.
        result.put(new String(installTimeKey, charset).intern(), packageSnapshot.packageInfo.firstInstallTime);

        // The installer is added whenever it is non-null, whatever the reasons are.
        String installingPackageName = packageSnapshot.installer;
        if (installingPackageName != null) {
            byte[] installerKey = {};
            decode(installerKey, new byte[]{});
            result.put(new String(installerKey, charset).intern(), installingPackageName);
        }

        return result;

    }

    @Override
    public void accept(final JSONObject jsonPayload) throws JSONException {

        byte[] payloadName = {};
        decode(payloadName, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // A null payload throws before anything is built.
        Intrinsics.checkNotNull(jsonPayload, new String(payloadName, charset).intern());

        JSONArray eventsArray = new JSONArray();
        // The format test sits inside the loop. With an empty events list no branch runs, so even
        // an unknown format never throws and an empty array is still put.
        for (PackageSnapshot event : events) {
            if (Intrinsics.areEqual(format, SuspiciousAppReportFormat.Basic.INSTANCE)) {
                eventsArray.put(eventToJson(event));
            } else if (Intrinsics.areEqual(format, SuspiciousAppReportFormat.WithAppInfo.INSTANCE)) {
                eventsArray.put(eventWithAppInfoToJson(event));
            } else if (!Intrinsics.areEqual(format, SuspiciousAppReportFormat.NoEntries.INSTANCE)) {
                throw new NoWhenBranchMatchedException();
            }
        }
        byte[] eventsKey = {};
        decode(eventsKey, new byte[]{});
        jsonPayload.put(new String(eventsKey, charset).intern(), eventsArray);

    }

    // Decodes the given bytes in place with the key bytes.
    public static void decode(byte[] data, byte[] key) {
        byte[] input = data;
        byte[] keyBytes = null;
        // Runs as a state machine. Each pass derives a selector from state, the switch performs
        // one step, and that step picks the next state. The loop ends only when the return case is
        // reached.
        int state = -1003175592;
        int remainder = 0;
        int tailIndex = 0;
        int offset = 0;
        byte[] buffer = null;
        while (true) {
            int masked = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = ~((~shifted | 0xbeb383ec | masked) - (shifted & 0xbeb383ec | masked));
            int selector = -1171264002 - (mixed & 2 | -130029571 - mixed);
            // Each case that needs a different next state overwrites this value. Cases that break
            // reach the assignment at the bottom of the loop.
            state = -1216566512;
            int flag = 1;
            switch (0xbdd888e4 ^ ~selector + (selector | 1) * 2) {
                case -1922532006:
                    {
                        int length = buffer.length;
                        int negIndex = 0 - remainder;
                        double value = (byte) keyBytes[OffsetMath.combine(0, length & 2 | IndexMath.combine(negIndex, -4, 1, length), negIndex * 3, 1)];
                        // Every comparison with NaN is false, so this expression yields 1, flag
                        // stays 1, and the next state is 935800592.
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 935800592;
                        } else {
                            state = -1671996003;
                        }
                        tailIndex = remainder;
                        continue;
                    }
                case -1486048729:
                    {
                        int length = data.length;
                        int tail = 0 - (0 - data.length % 4);
                        // (a & ~b) - (~a & b) equals a - b, so this tests whether length minus
                        // length % 4 is positive, that is, whether there is at least one full
                        // 4-byte word. Length 3 gives 0 and skips the words. Length 9 gives 8.
                        if ((length & ~tail) - (~length & tail) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1515449616 : 935800592;
                        if (flag == 0) {
                            state = -10521562;
                        }
                        keyBytes = key;
                        // buffer is the same array as data, so every write below changes the
                        // caller's array.
                        buffer = input;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        // Reduces to length minus tailIndex. The read on the line after next works
                        // out to the same index, so both reads get the same byte. The stored
                        // result is that byte doubled and wrapped to a byte: 0x50 becomes 0xA0.
                        int index = (length | negIndex) * 2 - (length ^ negIndex);
                        byte current = keyBytes[index];
                        int length1 = buffer.length;
                        byte other = keyBytes[(negIndex | length1) - (~negIndex & 0x45569591 & length1) + ((0x45569591 | negIndex) & length1)];
                        keyBytes[index] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        state = 935800592;
                        continue;
                    }
                case 256719606:
                    {
                        // When offset is a multiple of 4, index3, index2 and index1 work out to
                        // offset+3, offset+2 and offset+1. For offset 8 they are 11, 10 and 9.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[index3];
                        int keyWord3 = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int offsetPlus2 = offset + 2;
                        int index2 = offsetPlus2 - (offset & 2);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyWord2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = FourSum.sum(keyWord2, keyWord3, 1, -1 - keyWord2 | -1 - keyWord3);
                        int index1 = offsetPlus2 + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyWord1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyHigh = keyWord1 - 1 - (~keyUpper | keyWord1);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyHigh | 0xd2faa664)) - (keyHigh & 0xd2faa664 | keyByte0));
                        byte dataByte3 = (byte) buffer[index3];
                        int dataWord3 = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = buffer[index2] & 0xff;
                        int dataWord2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataByte1 = buffer[index1] & 0xff;
                        int dataWord1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = buffer[offset] & 0xff;
                        double keyWordValue = keyWord;
                        // The shift count is 1 >>> 31, which is 0, so shiftedKey equals keyWord.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataPart = -659933419 - (1983400305 - dataWord3 | dataWord3 & 2);
                        int dataUpper = (dataPart ^ ~dataWord2) + (dataPart | dataWord2) * 2 + 1;
                        int dataLow = (dataUpper ^ dataByte0) + (dataUpper & dataByte0) * 2;
                        int dataWord = (dataLow | dataWord1) - (0x8249843b & ~dataWord1 & dataLow) + ((dataWord1 | 0x8249843b) & dataLow);
                        int decoded = WordMath.merge(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        // Writes the result back over the same four bytes, lowest byte first.
                        buffer[offset] = (byte) decoded;
                        buffer[index1] = (byte) (decoded >>> 8);
                        buffer[index2] = (byte) (decoded >>> 16);
                        buffer[index3] = (byte) (decoded >>> 24);
                        // XOR plus twice the AND equals the sum, so this adds 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int negRemainder = 0 - buffer.length % 4;
                        long position = offset;
                        // The limit is length minus length % 4. For length 10 it is 8, so the
                        // words start at 0 and 4, and bytes 8 and 9 are left for the tail steps.
                        long limit = (length | negRemainder) * 2 - (length ^ negRemainder);
                        int hasMore = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (hasMore != 0) {
                            state = -1515449616;
                        } else {
                            state = 935800592;
                        }
                        if (hasMore != 0) {
                            continue;
                        }
                        state = -10521562;
                        continue;
                    }
                case 1429728656:
                    {
                        // A remainder of 0 means the length is a multiple of 4 and there are no
                        // tail bytes.
                        remainder = buffer.length % 4;
                        long position = remainder;
                        long limit = 1;
                        int lessThan = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (lessThan == 0) {
                            state = 935800592;
                        }
                        if (lessThan != 0) {
                            continue;
                        }
                        break;
                    }
                case 1870596681:
                    return;
                case 1879000533:
                    {
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        int index = 0 - negIndex;
                        int combined = index | length;
                        int length1 = buffer.length;
                        // All three indices reduce to length minus tailIndex. Also, ~k + 2*(k|1)
                        // equals k ^ 1, so the trailing ^ 1 cancels and the byte becomes data XOR
                        // key at that position. For length 10 and tailIndex 2 this is position 8.
                        byte dataByte = buffer[(index ^ length1) - (~length1 & index) * 2];
                        int length2 = buffer.length;
                        byte keyByte = keyBytes[(negIndex | length2) * 2 - (length2 ^ negIndex)];
                        buffer[combined - index * 2 + (length ^ index ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                        // ~t + 2t equals t - 1, so remainder becomes one less than tailIndex.
                        remainder = ~tailIndex + tailIndex * 2;
                        long position = tailIndex;
                        long limit = 2;
                        int lessThan = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (lessThan == 0) {
                            state = 935800592;
                        }
                        if (lessThan != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    // Any selector value not listed sends the machine to state 935800592.
                    state = 935800592;
                    continue;
            }
            // Cases that break, rather than continue, set this state before the next pass.
            state = -1058029970;
        }
    }

    // This file's own IndexMath: its combine differs from the package's.
    private static final class IndexMath {
        /**
         * Returns d - a*b and ignores c. In decode, combine(-r, -4, 1, len) gives len - 4r, so
         * length 10 with remainder 2 gives 2.
         */
        static int combine(int a, int b, int c, int d) {
            return d - a * b;
        }
    }
}
