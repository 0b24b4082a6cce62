/*
 * Keeps three process-wide HashedPreferenceStore instances: one maps a package name to the update
 * time given to markClean, one holds whitelisted package names, and one holds a configuration
 * fingerprint. init must run first; it builds all three under a ReentrantLock and does nothing on
 * later calls. Every other method reads the matching static field and throws an
 * uninitialized-property exception if init has not set it. Text passed to the stores and to the
 * null checks comes from byte arrays run through decode and then turned into interned UTF-8
 * strings.
 */
package com.zallador.talsec.security;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.jvm.internal.Intrinsics;

public final class SecureStoreManager {
    /**
     * All state is static, so this singleton carries none of its own and only gives callers an
     * object to call through.
     */
    public static final SecureStoreManager INSTANCE;
    /**
     * Guards only init; the other methods read the store fields without taking it.
     */
    public static final ReentrantLock lock;
    /**
     * Set to true only after all three stores are assigned inside the lock, so a second init
     * leaves the existing stores in place.
     */
    public static boolean initialized;
    /**
     * Null until init; markClean writes and isKnownClean reads values holding the decimal text of
     * a timestamp.
     */
    public static HashedPreferenceStore cleanAppStore;
    /**
     * Null until init; written by addToWhitelist, tested by isWhitelisted and emptied by
     * clearWhitelist.
     */
    public static HashedPreferenceStore whitelistStore;
    /**
     * Null until init; used by replaceConfigFingerprint and readConfigFingerprint.
     */
    public static HashedPreferenceStore fingerprintStore;

    static {
        INSTANCE = new SecureStoreManager();
        lock = new ReentrantLock();
    }


    /**
     * Checks ctx, then builds each store once, giving it a name decoded from its own byte array
     * and a value list from DefaultStoreName. If a constructor throws, initialized stays false, so
     * a later call tries again, while stores assigned before the failure keep their new objects.
     */
    public final void init(Context ctx) {
        byte[] bytes = new byte[]{};
        byte [] key = new byte [] {};
        decode(bytes, key );
        Intrinsics.checkNotNullParameter(ctx, new String(bytes, StandardCharsets.UTF_8).intern());
        Lock initLock = lock;
        // The initialized test runs inside the lock, so concurrent first calls build the stores
        // only once, and the finally block releases the lock even when a constructor throws.
        initLock.lock();
        try {
            if (!initialized) {
                byte[] bytes1 = new byte[]{};
                byte[] key1 = new byte[]{};
                decode(bytes1, key1);
                byte[] bytes2 = new byte[]{};
                byte[] key2 = new byte[]{};
                decode(bytes2, key2);
                byte[] bytes3 = new byte[]{};
                byte[] key3 = new byte[]{};
                decode(bytes3, key3);
                String primaryName = new String(bytes1, StandardCharsets.UTF_8).intern();
                String[] storeValues = DefaultStoreName.primaryValues;
                cleanAppStore = new HashedPreferenceStore(ctx, primaryName, storeValues);
                String secondaryName = new String(bytes2, StandardCharsets.UTF_8).intern();
                storeValues = DefaultStoreName.secondaryValues;
                whitelistStore = new HashedPreferenceStore(ctx, secondaryName, storeValues);
                String tertiaryName = new String(bytes3, StandardCharsets.UTF_8).intern();
                storeValues = DefaultStoreName.tertiaryValues;
                fingerprintStore = new HashedPreferenceStore(ctx, tertiaryName, storeValues);
                initialized = true;
            }
        } finally {
            initLock.unlock();
        }

    }

    /**
     * Saves the package name in the whitelist store with a fixed one-byte value; isWhitelisted
     * only asks whether the key is present, so what that value holds does not affect it.
     */
    public final void addToWhitelist(String packageName) {
        byte[] bytes = new byte[]{};
        byte[] key = new byte[]{};
        decode(bytes, key);
        Intrinsics.checkNotNullParameter(packageName, new String(bytes, StandardCharsets.UTF_8).intern());
        // Reading the static into a local makes the null test and the later call use the same
        // reference.
        HashedPreferenceStore store = whitelistStore;
        if (store != null) {
            byte[] bytes1 = new byte[]{-9};
            decode(bytes1, new byte[]{});
            store.save(packageName, new String(bytes1, StandardCharsets.UTF_8).intern());
        } else {
            byte[] bytes1 = new byte[]{};
            decode(bytes1, new byte[]{});
            // throwUninitializedPropertyAccessException always throws, so the throw null after it
            // never runs; it only ends the branch for the compiler.
            Intrinsics.throwUninitializedPropertyAccessException(new String(bytes1, StandardCharsets.UTF_8).intern());
            throw null;
        }
    }

    /**
     * Clears the fingerprint store, then saves the given fingerprint as a key with a fixed
     * one-byte value.
     */
    public final void replaceConfigFingerprint(String fingerprint) {
        byte[] bytes = new byte[]{};
        byte[] key = new byte[]{};
        decode(bytes, key);
        Intrinsics.checkNotNullParameter(fingerprint, new String(bytes, StandardCharsets.UTF_8).intern());
        HashedPreferenceStore store = fingerprintStore;
        if (store != null) {
            store.clear();
        } else {
            byte[] bytes1 = new byte[]{};
            decode(bytes1, new byte[]{});
            Intrinsics.throwUninitializedPropertyAccessException(new String(bytes1, StandardCharsets.UTF_8).intern());
            throw null;
        }

        // The field is read again before the save, so the save step does its own missing-store
        // check instead of reusing the earlier one.
        store = fingerprintStore;
        if (store != null) {
            byte[] bytes1 = new byte[]{-115};
            decode(bytes1, new byte[]{});
            store.save(fingerprint, new String(bytes1, StandardCharsets.UTF_8).intern());
        } else {
            byte[] bytes1 = new byte[]{};
            decode(bytes1, new byte[]{});
            Intrinsics.throwUninitializedPropertyAccessException(new String(bytes1, StandardCharsets.UTF_8).intern());
            throw null;
        }
    }

    /**
     * Compares the stored value for the package with the decimal text of lastUpdateTime using
     * Kotlin's null-safe equality. After markClean("a", 1700), a call with 1700 returns true and
     * one with 1701 returns false, so a changed update time stops matching.
     */
    public final boolean isKnownClean(String packageName, long lastUpdateTime) {
        byte[] bytes = new byte[]{};
        byte[] key = new byte[]{};
        decode(bytes, key);
        Intrinsics.checkNotNullParameter(packageName, new String(bytes, StandardCharsets.UTF_8).intern());
        HashedPreferenceStore store = cleanAppStore;
        if (store != null) {
            String stored = store.load(packageName);
            return Intrinsics.areEqual(stored, String.valueOf(lastUpdateTime));
        } else {
            byte[] bytes1 = new byte[]{};
            decode(bytes1, new byte[]{});
            Intrinsics.throwUninitializedPropertyAccessException(new String(bytes1, StandardCharsets.UTF_8).intern());
            throw null;
        }
    }

    /**
     * Looks up the given fingerprint in the fingerprint store and returns the store's result
     * unchanged.
     */
    public final String readConfigFingerprint(String fingerprint) {
        byte[] bytes = new byte[]{};
        byte[] key1 = new byte[]{};
        decode(bytes, key1);
        Intrinsics.checkNotNullParameter(fingerprint, new String(bytes, StandardCharsets.UTF_8).intern());
        HashedPreferenceStore store = fingerprintStore;
        if (store != null) {
            return store.load(fingerprint);
        } else {
            byte[] bytes1 = new byte[]{};
            decode(bytes1, new byte[]{});
            Intrinsics.throwUninitializedPropertyAccessException(new String(bytes1, StandardCharsets.UTF_8).intern());
            throw null;
        }
    }

    /**
     * Answers from contains alone, so any entry saved by addToWhitelist counts, whatever its
     * value.
     */
    public final boolean isWhitelisted(String packageName) {
        byte[] bytes = new byte[]{};
        byte[] key1 = new byte[]{};
        decode(bytes, key1);
        Intrinsics.checkNotNullParameter(packageName, new String(bytes, StandardCharsets.UTF_8).intern());
        HashedPreferenceStore store = whitelistStore;
        if (store != null) {
            return store.contains(packageName);
        } else {
            byte[] bytes1 = new byte[]{};
            decode(bytes1, new byte[]{});
            Intrinsics.throwUninitializedPropertyAccessException(new String(bytes1, StandardCharsets.UTF_8).intern());
            throw null;
        }
    }

    /**
     * Takes no argument, so unlike the keyed methods it has no null check before testing the
     * store.
     */
    public final void clearWhitelist() {
        HashedPreferenceStore store = whitelistStore;
        if (store != null) {
            store.clear();
        } else {
            byte[] bytes = new byte[]{};
            byte[] key = new byte[]{};
            decode(bytes, key);
            Intrinsics.throwUninitializedPropertyAccessException(new String(bytes, StandardCharsets.UTF_8).intern());
            throw null;
        }
    }

    /**
     * Empties the clean-app store, so isKnownClean then compares against a cleared store until
     * markClean writes again.
     */
    public final void clearCleanApps() {
        HashedPreferenceStore store = cleanAppStore;
        if (store != null) {
            store.clear();
        } else {
            byte[] bytes = new byte[]{};
            decode(bytes, new byte[]{});
            Intrinsics.throwUninitializedPropertyAccessException(new String(bytes, StandardCharsets.UTF_8).intern());
            throw null;
        }
    }

    /**
     * Stores lastUpdateTime as decimal text, the exact form isKnownClean compares against; 1700
     * becomes "1700".
     */
    public final void markClean(String packageName, long lastUpdateTime) {
        byte[] bytes = new byte[]{};
        byte[] key1 = new byte[]{};
        decode(bytes, key1);
        Intrinsics.checkNotNullParameter(packageName, new String(bytes, StandardCharsets.UTF_8).intern());
        HashedPreferenceStore store = cleanAppStore;
        if (store != null) {
            store.save(packageName, String.valueOf(lastUpdateTime));
        } else {
            byte[] bytes1 = new byte[]{};
            decode(bytes1, new byte[]{});
            Intrinsics.throwUninitializedPropertyAccessException(new String(bytes1, StandardCharsets.UTF_8).intern());
            throw null;
        }
    }

    // Decodes the obfuscated string bytes in place using the key bytes.
    public static void decode(byte[] bytes, byte[] key) {
        if (key.length == 0) return; // no key: the data stays as it is
        // The rest is a loop over a state value: each pass derives a case value through
        // StateMixer, and the switch runs one step that sets state for the next pass; the only
        // exit is the case that returns.
        byte[] source = bytes;
        byte[] target = null;
        int state = -585497720;
        int tailIndex = 0;
        int blockIndex = 0;
        int tailCursor = 0;
        byte[] keyBytes = null;
        while (true) {
            int spread = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int masked = ~((~shifted | 0xf1cb17fb | spread) - (shifted & 0xf1cb17fb | spread));
            int folded = -1081514022 - (masked & 2 | -10362931 - masked);
            int next = StateMixer.mix(folded | 0xe67a7917, 2, folded, -428181225);
            state = 2100390411;
            int flag = 1;
            switch (next) {
                case -1819084085:
                    {
                        int length = target.length;
                        int negTail = 0 - tailIndex;
                        int length1 = target.length;
                        int offset = 0 - negTail;
                        // (length1 & ~offset) - (~length1 & offset) is length - tailIndex, and the
                        // write index (length | negTail) * 2 - (length ^ negTail) is length +
                        // negTail, so this step reads and writes the same byte, length -
                        // tailIndex.
                        byte targetByte = target[(length1 & ~offset) - (~length1 & offset)];
                        int length2 = target.length;
                        byte keyByte = keyBytes[(length2 | negTail) - (~negTail & 0x9bfb9859 & length2) + ((0x9bfb9859 | negTail) & length2)];
                        // 2 * (k | t) - k - t equals k XOR t; with k = 6 and t = 3 it gives 14 - 9
                        // = 5, which is 6 ^ 3.
                        target[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (keyByte | targetByte))
                                - (byte) keyByte) - (byte) targetByte);
                        // 4 - (5 - t | t & 2) is t - 1 for t from 1 to 3: 3 gives 4 - 2 = 2, 2
                        // gives 4 - 3 = 1, 1 gives 4 - 4 = 0. Each repeat therefore moves one byte
                        // later; with 6 bytes and a tail of 2, indexes 4 and then 5.
                        tailCursor = 4 - (5 - tailIndex | tailIndex & 2);
                        long current = tailIndex;
                        long limit = 2;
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
                        int length = bytes.length;
                        int negRemainder = 0 - bytes.length % 4;
                        if ((length | negRemainder) - (~negRemainder & 0x3831aa16 & length) + ((0x3831aa16 | negRemainder) & length) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -897645243 : 1251644638;
                        if (flag != 0) {
                            state = -1469476344;
                        }
                        keyBytes = key;
                        target = source;
                        // target and keyBytes point at the caller's arrays, not copies, so both
                        // are rewritten in place, and the 4-byte block walk starts at index 0.
                        blockIndex = 0;
                        continue;
                    }
                case -477594107:
                    {
                        int length = target.length;
                        int negTail = 0 - tailIndex;
                        int keyPos = (length | negTail) - (~negTail & 0xe14783f0 & length) + ((0xe14783f0 | negTail) & length);
                        byte keyByte = keyBytes[keyPos];
                        int length1 = target.length;
                        byte otherByte = keyBytes[(negTail | length1) * 2 - (length1 ^ negTail)];
                        int negated = (byte) 0 - (byte) keyByte;
                        int combined = negated | otherByte;
                        // Rewrites one key byte from two key bytes, so the caller's key array
                        // changes as well.
                        keyBytes[keyPos] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negated))
                                + (byte) (otherByte ^ negated ^ combined));
                        state = -1057239115;
                        continue;
                    }
                case 769572960:
                    return;
                case 783648904:
                    {
                        int pos3 = blockIndex + 4 + (-1 - blockIndex | 0xfffffffc);
                        byte keyHigh = (byte) keyBytes[pos3];
                        int keyHighShifted = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int evenBit = blockIndex & 2;
                        // For a block start b that is a multiple of 4, pos1, pos2 and pos3 come to
                        // b + 1, b + 2 and b + 3; with b = 0, pos3 = 0 + 4 + (-1 | 0xfffffffc) = 3
                        // and pos2 = 0 + 2 - 0 = 2.
                        int pos2 = blockIndex + 2 - evenBit;
                        int key2 = keyBytes[pos2] & 0xff;
                        int key2Shifted = key2 * (~key2 & 0x10000);
                        int keyUpper = ~((keyHighShifted | (~key2Shifted | 0x1bdaa809)) - (key2Shifted & 0x1bdaa809 | keyHighShifted));
                        int pos1 = blockIndex + 1 - (blockIndex & 1);
                        int key1 = keyBytes[pos1] & 0xff;
                        int key1Shifted = key1 * (~key1 & 0x100);
                        int keyPartial = ~((keyUpper | (~key1Shifted | 0x4f34c9ef)) - (key1Shifted & 0x4f34c9ef | keyUpper));
                        int key0 = keyBytes[blockIndex] & 0xff;
                        int keyWord = WordJoiner.join(keyPartial, key0, 1, -1 - keyPartial | -1 - key0);
                        byte dataHigh = (byte) target[pos3];
                        int dataHighShifted = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (dataHigh & 0xfeffffff) * (~dataHigh & 0x1000000);
                        int data2 = target[pos2] & 0xff;
                        int data2Shifted = data2 * (~data2 & 0x10000);
                        int dataUpper = MaskBlender.blend(~dataHighShifted & 0x622bed86 & data2Shifted, data2Shifted, dataHighShifted, (0x622bed86 | dataHighShifted) & data2Shifted);
                        int data1 = target[pos1] & 0xff;
                        int data1Shifted = data1 * (~data1 & 0x100);
                        int dataPartial = ~((dataUpper | (~data1Shifted | 0x853f6546)) - (0x853f6546 & data1Shifted | dataUpper));
                        int data0 = target[blockIndex] & 0xff;
                        int dataWord = WordJoiner.join(dataPartial, data0, 1, -1 - dataPartial | -1 - data0);
                        double keyWordValue = keyWord;
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        // shiftedKey + dataWord - 2 * (shiftedKey & dataWord) is the XOR of the
                        // two words.
                        int result = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        // The four stores put the result's lowest byte at blockIndex and its
                        // highest at pos3.
                        target[blockIndex] = (byte) result;
                        target[pos1] = (byte) (result >>> 8);
                        target[pos2] = (byte) (result >>> 16);
                        target[pos3] = (byte) (result >>> 24);
                        // With evenBit 0, -11 - (-15 - b) is b + 4, so the block index moves on by
                        // 4: 0 becomes 4, and 4 becomes 8.
                        blockIndex = -11 - (-15 - blockIndex | evenBit);
                        int length = target.length;
                        int remainder = BlockMath.offset(target.length, 4, 0, 0);
                        long current = blockIndex;
                        // (length & ~remainder) * 2 - (length ^ remainder) equals length -
                        // remainder, so block steps stop there and later bytes are left to the
                        // single-byte steps.
                        long limit = (length & ~remainder) * 2 - (length ^ remainder);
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
                        int negCursor = 0 - tailCursor;
                        double keyValue = (byte) keyBytes[(length | negCursor) - (0x310b7971 & ~negCursor & length) + ((negCursor | 0x310b7971) & length)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1057239115;
                        } else {
                            state = -897645243;
                        }
                        // tailIndex takes the cursor, so the next single-byte step works on byte
                        // length - tailIndex.
                        tailIndex = tailCursor;
                        continue;
                    }
                case 2013813686:
                    {
                        // The tail count is length % 4; 11 bytes leave 3 after the blocks at 0 and
                        // 4, and the comparison with 1 separates a zero tail from a nonzero one.
                        tailCursor = target.length % 4;
                        long current = tailCursor;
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
