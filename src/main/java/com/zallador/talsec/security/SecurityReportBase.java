/*
 * Assembles a device security report as a JSON object. `toJson` pairs each key name, decoded at
 * run time from a byte array by `decryptString`, with a value taken from `AppContext`,
 * `DeviceInfo.instance`, `ReportJsonBuilder.INSTANCE`, a fresh random UUID or the current time
 * from the shared `DateFormatter`. The static initializer decodes the public key-name constants
 * and creates `dateFormatter` once, when the class loads, so both exist before any report is
 * built. The class is abstract, so reports come from subclass instances sharing this
 * serialization.
 */
package com.zallador.talsec.security;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SecurityReportBase {
    /**
     * Shared by every report and created last in the static block, after all key constants are
     * decoded.
     */
    public static final DateFormatter dateFormatter;
    /**
     * Each of these key names is assigned exactly once in the static block, from its decoded bytes
     * interned as a `String`.
     */
    public static final String keyDate;
    public static final String keyDevice;
    public static final String keyFlag;
    public static final String keyInfo;
    public static final String keyOrigin;
    public static final String keyPlatform;
    public static final String keySession;
    public static final String keyState;
    public static final String keyTime;
    public static final String keyUuid;

    /**
     * Written into the report as a boolean value, so the `JSONObject` holds `true` or `false`
     * rather than a string.
     */
    public final boolean enabled;
    public final AppContext appContext;

    public SecurityReportBase(AppContext appContext, boolean enabled) {
        // Initialize properties
        this.appContext = appContext;
        this.enabled = enabled;
    }

    /**
     * Builds a new object on every call, so two calls differ at least in the random request id and
     * possibly the timestamp. `JSONObject.put` replaces an earlier value under the same name, so
     * if two decoded names matched, only the later entry would remain.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        byte[] identifierName = {};
        decryptString(identifierName, new byte[]{});
        json.put(new String(identifierName, StandardCharsets.UTF_8).intern(), appContext.getSignatureHash());
        byte[] firstConstantName = {};
        decryptString(firstConstantName, new byte[]{});
        String firstName = new String(firstConstantName, StandardCharsets.UTF_8).intern();
        byte[] firstConstantValue = {};
        decryptString(firstConstantValue, new byte[]{});
        json.put(firstName, new String(firstConstantValue, StandardCharsets.UTF_8).intern());
        byte[] secondConstantName = {};
        decryptString(secondConstantName, new byte[]{});
        String secondName = new String(secondConstantName, StandardCharsets.UTF_8).intern();
        byte[] secondConstantValue = {};
        decryptString(secondConstantValue, new byte[]{});
        json.put(secondName, new String(secondConstantValue, StandardCharsets.UTF_8).intern());
        byte[] runtimeName = {};
        decryptString(runtimeName, new byte[]{});
        // Embeds the device singleton's own JSON as a nested object, not as a string.
        json.put(new String(runtimeName, StandardCharsets.UTF_8).intern(), DeviceInfo.instance.toJson());
        byte[] environmentName = {};
        decryptString(environmentName, new byte[]{});
        String environmentKey = new String(environmentName, StandardCharsets.UTF_8).intern();
        // The metadata object is converted to JSON by the shared builder before it is stored.
        ReportJsonBuilder serializer = ReportJsonBuilder.INSTANCE;
        Metadata environment = appContext.getDeviceMetadata();
        json.put(environmentKey, serializer.toJson(environment));
        byte[] enabledName = {};
        decryptString(enabledName, new byte[]{});
        json.put(new String(enabledName, StandardCharsets.UTF_8).intern(), enabled);
        byte[] requestIdName = {};
        decryptString(requestIdName, new byte[]{});
        // A new UUID is drawn on each call, so every report carries a distinct identifier.
        json.put(new String(requestIdName, StandardCharsets.UTF_8).intern(), UUID.randomUUID().toString());
        String optionalId = appContext.getExternalId();
        // When the external id is null, the entry is left out entirely rather than stored as a
        // JSON null.
        if (optionalId != null) {
            byte[] optionalIdName = {};
            decryptString(optionalIdName, new byte[]{});
            json.put(new String(optionalIdName, StandardCharsets.UTF_8).intern(), optionalId);
        }
        byte[] timestampName = {};
        decryptString(timestampName, new byte[]{});
        // The time is read when `toJson` runs, not when the report object is constructed.
        json.put(new String(timestampName, StandardCharsets.UTF_8).intern(), dateFormatter.formatDate());
        return json;
    }

    // Deobfuscates the bytes of a string in place with the given key:
    // whole little-endian 32-bit words first, then the remaining bytes one by one
    public static void decryptString(byte[] data, byte[] key) {
        // The key must be at least as long as the data, or indexing fails. For a length of 10,
        // `remainder` is 2 and `fullLength` is 8: two words are handled, then indexes 8 and 9.
        int length = data.length;
        int remainder = length % 4;
        int fullLength = length - remainder;
        for (int offset = 0; offset < fullLength; offset += 4) {
            // The top byte needs no `0xff` mask because shifting it by 24 pushes its
            // sign-extension bits out of the int.
            int keyWord = (key[offset] & 0xff) | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
            int dataWord = (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8
                    | (data[offset + 2] & 0xff) << 16 | data[offset + 3] << 24;
            // XOR, then a wrapping 32-bit addition. Carries cross byte boundaries, so bytes can't
            // be decoded one at a time.
            int word = (keyWord ^ dataWord) + 0x9D8E125C;
            // The result overwrites the caller's array in place, low byte first.
            data[offset] = (byte) word;
            data[offset + 1] = (byte) (word >>> 8);
            data[offset + 2] = (byte) (word >>> 16);
            data[offset + 3] = (byte) (word >>> 24);
        }
        // The trailing bytes are only XORed with the key, with no added constant.
        for (int i = remainder; i >= 1; i--) {
            int index = length - i;
            data[index] = (byte) (data[index] ^ key[index]);
        }
    }

    // Constants
    static {
        // Each constant is decoded and interned in order. A failure here would leave the class
        // unusable.
        byte[] deviceBytes = {};
        decryptString(deviceBytes, new byte[]{});
        keyDevice = new String(deviceBytes, StandardCharsets.UTF_8).intern();
        byte[] platformBytes = {};
        decryptString(platformBytes, new byte[]{});
        keyPlatform = new String(platformBytes, StandardCharsets.UTF_8).intern();
        byte[] infoBytes = {};
        decryptString(infoBytes, new byte[]{});
        keyInfo = new String(infoBytes, StandardCharsets.UTF_8).intern();
        byte[] sessionBytes = {};
        decryptString(sessionBytes, new byte[]{});
        keySession = new String(sessionBytes, StandardCharsets.UTF_8).intern();
        byte[] flagBytes = {};
        decryptString(flagBytes, new byte[]{});
        keyFlag = new String(flagBytes, StandardCharsets.UTF_8).intern();
        byte[] uuidBytes = {};
        decryptString(uuidBytes, new byte[]{});
        keyUuid = new String(uuidBytes, StandardCharsets.UTF_8).intern();
        byte[] timeBytes = {};
        decryptString(timeBytes, new byte[]{});
        keyTime = new String(timeBytes, StandardCharsets.UTF_8).intern();
        byte[] stateBytes = {};
        decryptString(stateBytes, new byte[]{});
        keyState = new String(stateBytes, StandardCharsets.UTF_8).intern();
        byte[] originBytes = {};
        decryptString(originBytes, new byte[]{});
        keyOrigin = new String(originBytes, StandardCharsets.UTF_8).intern();
        byte[] dateBytes = {};
        decryptString(dateBytes, new byte[]{});
        keyDate = new String(dateBytes, StandardCharsets.UTF_8).intern();

        dateFormatter = new DateFormatter();
    }

    // Nested DateFormatter class
    public static final class DateFormatter {
        public DateFormatter() {
        }

        /**
         * Chooses between the two formatters at run time by API level. Both decode their pattern
         * again on every call.
         */
        public final String formatDate() {
            // java.time is only available from API 26
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return formatIsoDate();
            }
            return formatLegacyDate();
        }

        public final String formatIsoDate() {
            byte[] pattern = {};
            decryptString(pattern, new byte[]{});
            // Uses the device's default zone and an English locale, so month and day names don't
            // change with the user's language.
            return DateTimeFormatter.ofPattern(new String(pattern, StandardCharsets.UTF_8).intern()).withLocale(Locale.ENGLISH).withZone(ZoneId.systemDefault()).format(Instant.now());
        }

        public final String formatLegacyDate() {
            // `Calendar.getInstance()` uses the default time zone and locale. A new
            // `SimpleDateFormat` is created per call, so no formatter instance is shared between
            // threads.
            Calendar calendar = Calendar.getInstance();
            byte[] pattern = {};
            decryptString(pattern, new byte[]{});
            return new SimpleDateFormat(new String(pattern, StandardCharsets.UTF_8).intern(), Locale.ENGLISH).format(calendar.getTime());
        }

        // Deobfuscates the bytes of a string in place with the given key:
        // whole little-endian 32-bit words first, then the remaining bytes one by one
        public static void decryptString(byte[] data, byte[] key) {
            int length = data.length;
            int remainder = length % 4;
            int fullLength = length - remainder;
            for (int offset = 0; offset < fullLength; offset += 4) {
                int keyWord = (key[offset] & 0xff) | (key[offset + 1] & 0xff) << 8
                        | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                int dataWord = (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8
                        | (data[offset + 2] & 0xff) << 16 | data[offset + 3] << 24;
                // Adds the constant to the key word before the XOR, the reverse of the outer
                // decoder's order. The two methods are therefore not interchangeable: bytes
                // prepared for one decode differently with the other.
                int word = (keyWord + 0xE715D017) ^ dataWord;
                data[offset] = (byte) word;
                data[offset + 1] = (byte) (word >>> 8);
                data[offset + 2] = (byte) (word >>> 16);
                data[offset + 3] = (byte) (word >>> 24);
            }
            for (int i = remainder; i >= 1; i--) {
                int index = length - i;
                data[index] = (byte) (data[index] ^ key[index]);
            }
        }
    }
}
