/*
 * Extends a security report's JSON with a details object built from two lists of ResultListener
 * callbacks and the section's own key string. toJson starts from the parent's output, throws when
 * both lists are empty, and otherwise nests buildJson's result under a decoded name. buildJson
 * gives each non-empty list its own fresh JSONObject, which every non-null listener in that list
 * receives, and then records key. All JSON names and the error message are decoded in place by
 * decodeBytes just before use, and four further public names are decoded once in the static
 * initializer.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportSection extends SecurityReport {
    /**
     * Decoded once during class loading from separate arrays and interned.
     */
    public static final String FIRST_KEY;
    public static final String SECOND_KEY;
    public static final String THIRD_KEY;
    public static final String FOURTH_KEY;
    /**
     * Written as a value by buildJson; because put removes a mapping for a null value, a null key
     * leaves that name out.
     */
    public final String key;
    /**
     * Both lists are stored as given, not copied, so later changes to them show up in the next
     * toJson call; neither may be null, since isEmpty is called on each.
     */
    public final List<ResultListener> entries;
    public final List<ResultListener> extraEntries;

    static {
        byte[] firstKey = {};
        decodeBytes(firstKey, new byte[]{});
        Charset utf8 = StandardCharsets.UTF_8;
        FIRST_KEY = new String(firstKey, utf8).intern();
        byte[] secondKey = {};
        decodeBytes(secondKey, new byte[]{});
        SECOND_KEY = new String(secondKey, utf8).intern();
        byte[] thirdKey = {};
        decodeBytes(thirdKey, new byte[]{});
        THIRD_KEY = new String(thirdKey, utf8).intern();
        byte[] fourthKey = {};
        decodeBytes(fourthKey, new byte[]{});
        FOURTH_KEY = new String(fourthKey, utf8).intern();
    }

    public ReportSection(AppContext appContext, SettingsHolder settings, String key, List<ResultListener> entries, List<ResultListener> extraEntries, CheckStatusMap statusMap, String label, boolean hasAppId) {
        // statusMap, label and hasAppId go only to the parent report.
        super(appContext, settings, statusMap, label, hasAppId);
        this.key = key;
        this.entries = entries;
        this.extraEntries = extraEntries;
    }

    @Override // com.zallador.talsec.security.SecurityReport
    public JSONObject toJson() throws JSONException {
        JSONObject result = super.toJson();
        // Throws a JSONException when neither list has entries. A list holding only null listeners
        // still passes and yields an empty section object.
        if (this.entries.isEmpty() && this.extraEntries.isEmpty()) {
            byte[] message = {};
            decodeBytes(message, new byte[]{});
            Charset utf8 = StandardCharsets.UTF_8;
            throw new JSONException(new String(message, utf8).intern());
        }
        // The details object goes into the parent's JSON under one decoded name, so result holds
        // the parent's fields plus this nested entry.
        JSONObject details = buildJson();
        byte[] detailsKey = {};
        decodeBytes(detailsKey, new byte[]{});
        Charset utf8 = StandardCharsets.UTF_8;
        result.put(new String(detailsKey, utf8).intern(), details);
        return result;
    }

    public final JSONObject buildJson() throws JSONException {
        JSONObject json = new JSONObject();
        // An empty list adds no section at all, while a list of only null listeners still adds an
        // empty object under its name.
        if (!this.entries.isEmpty()) {
            JSONObject section = new JSONObject();
            for (ResultListener resultListener : this.entries) {
                if (resultListener != null) {
                    resultListener.accept(section);
                }
            }
            byte[] sectionKey = {};
            decodeBytes(sectionKey, new byte[]{});
            Charset utf8 = StandardCharsets.UTF_8;
            json.put(new String(sectionKey, utf8).intern(), section);
        }
        if (!this.extraEntries.isEmpty()) {
            // Built like the first section but filled by extraEntries and stored under its own
            // decoded name.
            JSONObject section = new JSONObject();
            for (ResultListener resultListener : this.extraEntries) {
                if (resultListener != null) {
                    resultListener.accept(section);
                }
            }
            byte[] sectionKey = {};
            decodeBytes(sectionKey, new byte[]{});
            Charset utf8 = StandardCharsets.UTF_8;
            json.put(new String(sectionKey, utf8).intern(), section);
        }
        byte[] valueKey = {};
        decodeBytes(valueKey, new byte[]{});
        Charset utf8 = StandardCharsets.UTF_8;
        json.put(new String(valueKey, utf8).intern(), this.key);
        return json;
    }

    // Decodes data in place with the key.
    public static void decodeBytes(byte[] data, byte[] key) {
        // Both arrays are changed in place. The key is read at the data's own indices, so it needs
        // at least data.length bytes.
        byte[] source = data;
        byte[] keyBuffer = null;
        int remainder = 0;
        int index = 0;
        int tailCount = 0;
        int state = 1180709023;
        byte[] target = null;
        while (true) {
            // stateLow is state << 24 and sum equals stateHigh | stateLow, a rotate right by 8
            // (0xAABBCCDD becomes 0xDDAABBCC); mixed adds 0xf3f8baed before the switch folds it
            // into a case label.
            int stateLow = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateHigh = state >>> 8;
            int flag = 1;
            int sum = FourSum.sum(stateHigh, stateLow, 1, -1 - stateHigh | -1 - stateLow);
            int mixed = (sum ^ 0xf3f8baed) + (sum & 0xf3f8baed) * 2;
            // Fallback next state, kept by the default case.
            state = 1621215041;
            switch (mixed - 814310662 - (mixed & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        // Starts tail handling: the key byte read is at length - remainder (length
                        // 6, remainder 2 gives 4), and remainder is copied into tailCount.
                        int length = target.length;
                        int offset = 0 - (0 - remainder);
                        double keyValue = (byte) keyBuffer[(length & ~offset) * 2 - (length ^ offset)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        tailCount = remainder;
                        continue;
                    }
                case -870579640:
                    {
                        // Handles one 4-byte group: for an index that is a multiple of 4,
                        // byte3Index is index + 3 and byte2Index is index + 2. keyWord and
                        // dataWord are the key and data bytes read little-endian, their high parts
                        // joined by expressions equal to adding non-overlapping bits.
                        int byte3Index = index - 1 - (index | 0xfffffffc);
                        byte keyTop = (byte) keyBuffer[byte3Index];
                        int keyPart3 = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int byte2Index = index + 3 + (-1 - index | 0xfffffffd);
                        int keyByte2 = keyBuffer[byte2Index] & 0xff;
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyHigh = ~((keyPart3 | (~keyPart2 | 0xb46b5cf6)) - (keyPart2 & 0xb46b5cf6 | keyPart3));
                        int byte1Index = OffsetMath.add(0xf821c5cc & index, index, 1, 0xf821c5cd & index);
                        int keyByte1 = keyBuffer[byte1Index] & 0xff;
                        int keyPart1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = keyBuffer[index] & 0xff;
                        int keyWord = (keyPart1 + keyHigh - (keyPart1 & keyHigh) & ~keyByte0) + keyByte0;
                        byte dataTop = (byte) target[byte3Index];
                        int dataPart3 = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                        int dataByte2 = target[byte2Index] & 0xff;
                        int dataPart2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataHigh = ~((dataPart3 | (~dataPart2 | 0xaf2f3113)) - (0xaf2f3113 & dataPart2 | dataPart3));
                        int dataByte1 = target[byte1Index] & 0xff;
                        int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataSum = FourSum.sum(dataPart1, dataHigh, 1, -1 - dataPart1 | -1 - dataHigh);
                        int dataWord = dataSum - 1 - (~(target[index] & 0xff) | dataSum);
                        double keyValue = keyWord;
                        // The NaN comparison yields 1, and 1 >>> 31 is 0, so there is no shift.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int maskedKey = (shiftedKey ^ 0xe715d017) + (0xe715d017 & shiftedKey) * 2;
                        // word = (keyWord + 0xe715d017) ^ dataWord with int wraparound, stored
                        // back little-endian in the same four places.
                        int word = maskedKey + dataWord - (maskedKey & dataWord) * 2;
                        target[index] = (byte) word;
                        target[byte1Index] = (byte) (word >>> 8);
                        target[byte2Index] = (byte) (word >>> 16);
                        target[byte3Index] = (byte) (word >>> 24);
                        // index grows by 4; limit is length - tail, and the group loop repeats via
                        // 1910359311 while index is below it.
                        index = (index ^ 4) + (index & 4) * 2;
                        int length = target.length;
                        int tail = ModMath.modulo(target.length, 4, 0, 0);
                        long position = index;
                        long limit = (length & ~tail) * 2 - (length ^ tail);
                        if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                        }
                        continue;
                    }
                case -97532338:
                    {
                        // A tail of 0 skips byte handling via 986083301.
                        remainder = target.length % 4;
                        long count = remainder;
                        long one = 1;
                        int below = (count < one ? -1 : count == one ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = 986083301;
                        }
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                case 298177592:
                    {
                        int length = target.length;
                        int negatedTail = 0 - tailCount;
                        // For length 7 and tailCount 1: MixMath.combine(-1, -4, 1, 7) is -2, 2 |
                        // -2 is -2, and MathUtils.combine(0, -2, -3, 1) is 6, the last byte. The
                        // key byte there gets the key byte at IndexMath's index added to it.
                        int keyIndex = MathUtils.combine(0, length & 2 | MixMath.combine(negatedTail, -4, 1, length), negatedTail * 3, 1);
                        byte keyByte = keyBuffer[keyIndex];
                        int length1 = target.length;
                        int tail = 0 - negatedTail;
                        int mask = tail | length1;
                        byte otherKeyByte = keyBuffer[IndexMath.combine(tail, 2, mask, length1 ^ tail ^ mask)];
                        keyBuffer[keyIndex] = (byte) ((byte) (otherKeyByte ^ keyByte) + (byte) ((byte) 2 * (byte) (otherKeyByte & keyByte)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    return;
                case 975213712:
                    {
                        int length = target.length;
                        int negatedTail = 0 - tailCount;
                        int length1 = target.length;
                        int inverted = ~negatedTail;
                        // The read and write indices reduce to length - tailCount; the data byte
                        // there becomes keyByte ^ dataByte, since (k - d) + 2*(~k & d) equals k ^
                        // d.
                        byte dataByte = target[(length1 | negatedTail) - (inverted & 0xd8e528c6 & length1) + ((negatedTail | 0xd8e528c6) & length1)];
                        int length2 = target.length;
                        byte keyByte = keyBuffer[(inverted ^ length2) + (length2 | negatedTail) * 2 + 1];
                        target[(length | negatedTail) * 2 - (length ^ negatedTail)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // remainder becomes tailCount - 1; a tailCount below 2 ends the tail bytes
                        // via 986083301.
                        remainder = ~tailCount + tailCount * 2;
                        long count = tailCount;
                        long two = 2;
                        int below = (count < two ? -1 : count == two ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = 986083301;
                        }
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                case 1548321255:
                    {
                        int length = data.length;
                        int tail = 0 - (0 - data.length % 4);
                        // length - tail is at most 0 when the data has fewer than 4 bytes, empty
                        // included, so the group loop at 1910359311 runs only when a full group
                        // exists.
                        if ((length & ~tail) - (~length & tail) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        keyBuffer = key;
                        target = source;
                        index = 0;
                        continue;
                    }
                default:
                    continue;
            }
            // Reached only from the breaks in the two cases that count remaining tail bytes.
            state = -1138188205;
        }
    }

    // This file's own MathUtils: its combine differs from the package's.
    private static final class MathUtils {
        /**
         * Ignores a and returns d - b - c.
         */
        static int combine(int a, int b, int c, int d) {
            return d - b - c;
        }
    }
}
