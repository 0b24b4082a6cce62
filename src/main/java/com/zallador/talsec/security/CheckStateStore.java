/*
 * Keeps check bookkeeping as strings in a StringStore: two time values, two counters and a marker
 * value. Each value sits under a key built from a byte array that is run through decodeBytes and
 * then interned. Readers turn the stored text back into numbers and return null or 0 when nothing
 * is saved. incrementCount calls recordFirstSeen and incrementTotal calls recordLastSeen before
 * their read-add-save step, so every increment also saves the current time. getInstance hands out
 * one shared object, and every method reads and writes through its storage field.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class CheckStateStore {
    /**
     * volatile lets a thread that sees a non-null value in getInstance's unlocked check also see a
     * fully built object, which double-checked locking needs.
     */
    public static volatile CheckStateStore instance;

    /**
     * The four key constants are filled once in the static block, using the same
     * decode-then-intern steps as the instance methods.
     */
    public static final String KEY_FIRST_SEEN;
    public static final String KEY_LAST_SEEN;
    public static final String KEY_COUNT;
    public static final String KEY_TOTAL;

    /**
     * Set once in the constructor; every load and save in this class goes through it.
     */
    public final StringStore storage;

    static {
        // Each constant is decoded in place and then read as UTF-8 and interned, so equal keys
        // share one String instance.
        byte[] firstSeenBytes = {};
        decodeBytes(firstSeenBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        KEY_FIRST_SEEN = new String(firstSeenBytes, charset).intern();
        byte[] lastSeenBytes = {};
        decodeBytes(lastSeenBytes, new byte[]{});
        KEY_LAST_SEEN = new String(lastSeenBytes, charset).intern();
        byte[] countBytes = {};
        decodeBytes(countBytes, new byte[]{});
        KEY_COUNT = new String(countBytes, charset).intern();
        byte[] totalBytes = {};
        decodeBytes(totalBytes, new byte[]{});
        KEY_TOTAL = new String(totalBytes, charset).intern();
    }

    public CheckStateStore(StringStore storage) {
        this.storage = storage;
    }

    /**
     * Only the first call builds the instance, and later calls return it and ignore their storage
     * argument. The second null check inside the lock stops two threads that both passed the first
     * check from each building an instance.
     */
    public static CheckStateStore getInstance(StringStore storage) {
        if (instance == null) {
            synchronized (CheckStateStore.class) {
                if (instance == null) {
                    instance = new CheckStateStore(storage);
                }
            }
        }

        return instance;
    }

    /**
     * Returns null rather than 0 when the key has no saved value, so callers can tell a missing
     * value from a stored zero. Text that is not a valid long makes Long.parseLong throw
     * NumberFormatException.
     */
    public Long getStoredLongValue() {
        byte[] keyBytes = {};
        decodeBytes(keyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // The key is rebuilt on every call: its bytes are decoded in place, read as UTF-8, then
        // interned.
        String result = storage.load(new String(keyBytes, charset).intern());

        if (result != null) {
            return Long.parseLong(result);
        }

        return null;
    }

    /**
     * A missing value reads as 0, so the first incrementCount saves 1. Non-numeric text makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int getStoredInt() {
        byte[] keyBytes = {};
        decodeBytes(keyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String result = storage.load(new String(keyBytes, charset).intern());

        if (result != null) {
            return Integer.parseInt(result);
        }

        return 0;
    }

    /**
     * Uses the same missing-means-0 rule as getStoredInt, and incrementTotal takes its starting
     * value from here.
     */
    public int getStoredCount() {
        byte[] keyBytes = {};
        decodeBytes(keyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String current = storage.load(new String(keyBytes, charset).intern());

        if (current != null) {
            return Integer.parseInt(current);
        }

        return 0;
    }

    /**
     * recordFirstSeen runs first and saves the current time on every call, not only the first.
     */
    public int incrementCount() {
        recordFirstSeen();
        int current = getStoredInt();
        // Example: a stored "4" becomes 5, which is saved as "5" and returned. At
        // Integer.MAX_VALUE the increment wraps to Integer.MIN_VALUE, and that value is saved.
        current++;
        byte[] keyBytes = {};
        decodeBytes(keyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        storage.save(new String(keyBytes, charset).intern(), String.valueOf(current));
        return current;
    }

    /**
     * Works like incrementCount, but it saves the time through recordLastSeen and starts from
     * getStoredCount. With nothing stored it saves "1" and returns 1.
     */
    public int incrementTotal() {
        recordLastSeen();
        int current = getStoredCount();
        current++;
        byte[] keyBytes = {};
        decodeBytes(keyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        storage.save(new String(keyBytes, charset).intern(), String.valueOf(current));
        return current;
    }

    /**
     * Saves a value decoded from a one-byte array under a decoded key. setMarker builds its key
     * the same way and differs only in the single value byte it decodes.
     */
    public void resetMarker() {
        byte[] keyBytes = {};
        decodeBytes(keyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String key = new String(keyBytes, charset).intern();
        byte[] valueBytes = {-81};
        decodeBytes(valueBytes, new byte[]{});
        storage.save(key, new String(valueBytes, charset).intern());
    }

    public void setMarker() {
        byte[] keyBytes = {};
        decodeBytes(keyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String key = new String(keyBytes, charset).intern();
        byte[] valueBytes = {-126};
        decodeBytes(valueBytes, new byte[]{});
        storage.save(key, new String(valueBytes, charset).intern());
    }

    /**
     * Saves System.currentTimeMillis() as decimal text and returns the same number, so the caller
     * and the store hold one value.
     */
    public long recordFirstSeen() {
        long currentTime = System.currentTimeMillis();
        byte[] keyBytes = {};
        decodeBytes(keyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        storage.save(new String(keyBytes, charset).intern(), String.valueOf(currentTime));
        return currentTime;
    }

    public long recordLastSeen() {
        long currentTime = System.currentTimeMillis();
        byte[] keyBytes = {};
        decodeBytes(keyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        storage.save(new String(keyBytes, charset).intern(), String.valueOf(currentTime));
        return currentTime;
    }

    /**
     * Follows the same rules as getStoredLongValue: null when nothing is saved, and
     * NumberFormatException on text that is not numeric.
     */
    public Long getStoredLong() {
        byte[] keyBytes = {};
        decodeBytes(keyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String result = storage.load(new String(keyBytes, charset).intern());

        if (result != null) {
            return Long.parseLong(result);
        }

        return null;
    }

    // Decodes the data bytes in place with the given key.
    public static void decodeBytes(byte[] data, byte[] key) {
        if (key.length == 0) return; // no key: the data stays as it is
        // Writes go to target, which the setup case binds to this array, so decoding changes the
        // caller's data itself.
        byte[] source = data;
        byte[] target = null;
        // state drives a dispatcher: each pass mixes state into branch, runs one case, and that
        // case picks the next state. Case 769572960 holds the only return.
        int state = -585497720;
        int tailIndex = 0;
        int offset = 0;
        int tail = 0;
        byte[] keyBytes = null;
        while (true) {
            int highBits = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int folded = ~((~shifted | 0xf1cb17fb | highBits) - (shifted & 0xf1cb17fb | highBits));
            int stateKey = -1081514022 - (folded & 2 | -10362931 - folded);
            int branch = StateMixer.mix(stateKey | 0xe67a7917, 2, stateKey, -428181225);
            // This preset is the next state for cases that continue without assigning one. Cases
            // that break get the state set at the bottom of the loop instead.
            state = 2100390411;
            int flag = 1;
            switch (branch) {
                case -1819084085:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int lengthForData = target.length;
                        int posIndex = 0 - negIndex;
                        // The index expression equals lengthForData - posIndex, which is
                        // target.length - tailIndex. The key byte is read at that same index, so
                        // the key must be at least as long as the data.
                        byte dataByte = target[(lengthForData & ~posIndex) - (~lengthForData & posIndex)];
                        int lengthForKey = target.length;
                        byte keyByte = keyBytes[(lengthForKey | negIndex) - (~negIndex & 0x9bfb9859 & lengthForKey) + ((0x9bfb9859 | negIndex) & lengthForKey)];
                        // The write index is length + negIndex, the byte just read. 2*(k|d) - k -
                        // d equals k ^ d; for example k=0x0F and d=0x3C give 0x7E - 0x0F - 0x3C =
                        // 0x33.
                        target[(length | negIndex) * 2 - (length ^ negIndex)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (keyByte | dataByte))
                                - (byte) keyByte) - (byte) dataByte);
                        tail = 4 - (5 - tailIndex | tailIndex & 2);
                        long current = tailIndex;
                        long limit = 2;
                        // below is 1 only when tailIndex < 2, because only the -1 result has a
                        // sign bit for >>> 31 to bring down.
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = 2100390411;
                        } else {
                            state = -897645243;
                        }
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                case -1350640889:
                    {
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        // The condition reduces to length - length % 4 <= 0, so flag is 0 when the
                        // data holds no full four-byte group. Length 3 gives 0 and flag 0; length
                        // 6 gives 4 and flag stays 1.
                        if ((length | negRemainder) - (~negRemainder & 0x3831aa16 & length) + ((0x3831aa16 | negRemainder) & length) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -897645243 : 1251644638;
                        if (flag != 0) {
                            state = -1469476344;
                        }
                        // Binds the working arrays that later cases read, so this case must run
                        // before them. keyBytes is the caller's key array itself.
                        keyBytes = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                case -477594107:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        // keyIndex reduces to length - tailIndex by the identity (L|n) - (~n & C &
                        // L) + ((C|n) & L) = L + n.
                        int keyIndex = (length | negIndex) - (~negIndex & 0xe14783f0 & length) + ((0xe14783f0 | negIndex) & length);
                        byte keyByte = keyBytes[keyIndex];
                        int lengthForOther = target.length;
                        byte otherKeyByte = keyBytes[(negIndex | lengthForOther) * 2 - (lengthForOther ^ negIndex)];
                        int negated = (byte) 0 - (byte) keyByte;
                        int combined = negated | otherKeyByte;
                        // The byte arithmetic reduces to otherKeyByte + keyByte modulo 256. The
                        // result is stored in the caller's key array, which is therefore changed
                        // by decoding.
                        keyBytes[keyIndex] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negated))
                                + (byte) (otherKeyByte ^ negated ^ combined));
                        state = -1057239115;
                        continue;
                    }
                case 769572960:
                    return;
                case 783648904:
                    {
                        // When offset is a multiple of 4, index3, index2 and index1 are offset +
                        // 3, offset + 2 and offset + 1; offset 8 gives 11, 10 and 9.
                        int index3 = offset + 4 + (-1 - offset | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[index3];
                        // This equals keyTop * 0x1000000 for negative and non-negative keyTop
                        // alike. keyShifted2 and keyShifted1 likewise equal byte << 16 and byte <<
                        // 8, because ~byte has bits 16 and 8 set for 0..255.
                        int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int offsetBit2 = offset & 2;
                        int index2 = offset + 2 - offsetBit2;
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyShifted2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((keyHigh | (~keyShifted2 | 0x1bdaa809)) - (keyShifted2 & 0x1bdaa809 | keyHigh));
                        int index1 = offset + 1 - (offset & 1);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyShifted1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyPartial = ~((keyUpper | (~keyShifted1 | 0x4f34c9ef)) - (keyShifted1 & 0x4f34c9ef | keyUpper));
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = PairMixer.mix(keyPartial, keyByte0, 1, -1 - keyPartial | -1 - keyByte0);
                        byte dataTop = (byte) target[index3];
                        int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataShifted2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = MaskMixer.mix(~dataHigh & 0x622bed86 & dataShifted2, dataShifted2, dataHigh, (0x622bed86 | dataHigh) & dataShifted2);
                        int dataByte1 = target[index1] & 0xff;
                        int dataShifted1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataPartial = ~((dataUpper | (~dataShifted1 | 0x853f6546)) - (0x853f6546 & dataShifted1 | dataUpper));
                        int dataByte0 = target[offset] & 0xff;
                        int dataWord = PairMixer.mix(dataPartial, dataByte0, 1, -1 - dataPartial | -1 - dataByte0);
                        double keyWordValue = keyWord;
                        // Every comparison with NaN is false, so the ternary yields 1 and 1 >>> 31
                        // is 0, which shifts keyWord by zero.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        // x + y - 2*(x & y) equals x ^ y, so word is the data word XORed with the
                        // key word.
                        int word = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        // The bytes go back low first, in the same little-endian order they were
                        // read.
                        target[offset] = (byte) word;
                        target[index1] = (byte) (word >>> 8);
                        target[index2] = (byte) (word >>> 16);
                        target[index3] = (byte) (word >>> 24);
                        // With offsetBit2 at 0 this is -11 - (-15 - offset), which is offset + 4;
                        // offset 8 becomes 12.
                        offset = -11 - (-15 - offset | offsetBit2);
                        int length = target.length;
                        int tailSize = LengthMixer.mix(target.length, 4, 0, 0);
                        long current = offset;
                        // limit equals length - tailSize by the identity 2*(x & ~y) - (x ^ y) = x
                        // - y. The word case is chosen again only while offset is below it.
                        long limit = (length & ~tailSize) * 2 - (length ^ tailSize);
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = -897645243;
                        } else {
                            state = 1251644638;
                        }
                        if (below != 0) {
                            state = -1469476344;
                        }
                        continue;
                    }
                case 1758587480:
                    {
                        int length = target.length;
                        int negTail = 0 - tail;
                        // The index is length - tail. The NaN comparison is false and yields 1, so
                        // flag stays 1 and the next state is -1057239115.
                        double keyValue = (byte) keyBytes[(length | negTail) - (0x310b7971 & ~negTail & length) + ((negTail | 0x310b7971) & length)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1057239115;
                        } else {
                            state = -897645243;
                        }
                        tailIndex = tail;
                        continue;
                    }
                case 2013813686:
                    {
                        // tail counts the bytes after the last full four-byte group; length 10
                        // gives 2. below is 1 only when tail is 0.
                        tail = target.length % 4;
                        long current = tail;
                        long limit = 1;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (below == 0) {
                            state = -897645243;
                        }
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    state = -897645243;
                    continue;
            }
            state = -2079636786;
        }
    }
}
