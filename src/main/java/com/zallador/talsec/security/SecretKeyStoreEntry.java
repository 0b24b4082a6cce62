/*
 * Manages a symmetric key held in the Android Keystore: it generates random key material,
 * describes how the keystore must protect it, and reads the stored key back to check it.
 * createEntry and createProtection both draw on one KeyParameters. The same spec drives
 * verifyKeyInfo, so a stored key is accepted only if its purposes, byte size and algorithm match
 * it. getKeyInfo chains the inherited getKey with queryKeyInfo and verifyKeyInfo, and
 * isInsideSecureHardware rests on that chain. The cipher transformation, provider name and error
 * messages are built at run time by two in-place byte decoders before use.
 */
package com.zallador.talsec.security;

import android.annotation.SuppressLint;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProtection;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

/**
 * `SecretKeyStoreEntry` represents the secret key that can be stored in the Android Keystore
 */
public class SecretKeyStoreEntry extends KeyStoreKeyManager {
    /**
     * Kept as the concrete KeyParameters type so key size, purposes, block modes and paddings stay
     * reachable; the same object is also handed to the superclass.
     */
    public final KeyParameters spec;

    public SecretKeyStoreEntry(KeyParameters spec, KeyStore keyStore) {
        super(spec, keyStore);
        this.spec = spec;
    }

    @Override
    public KeyStore.Entry createEntry(Date date) {
        // The spec counts key size in bytes, so a size of 32 yields 32 random bytes; verifyKeyInfo
        // later divides the keystore's bit count by 8 to compare against it.
        byte[] raw = new byte[spec.getKeySize()];
        new SecureRandom().nextBytes(raw);
        // The algorithm name taken from the spec is the same name verifyKeyInfo later expects back
        // from the stored key.
        SecretKeySpec key = new SecretKeySpec(raw, spec.getAlgorithm());
        return new KeyStore.SecretKeyEntry(key);
    }

    @SuppressLint("WrongConstant")
    @Override
    public KeyStore.ProtectionParameter createProtection(Date date) throws CodedException {
        try {
          // Purposes, block modes and paddings come straight from the spec, and user
          // authentication is switched off, so the validity duration set next never gates use of
          // the key.
          return new KeyProtection.Builder(spec.getPurposes())
                   .setBlockModes(spec.getBlockModes())
                   .setEncryptionPaddings(spec.getEncryptionPaddings())
                   .setUserAuthenticationRequired(false)
                   .setUserAuthenticationValidityDurationSeconds(Integer.MAX_VALUE)
                    .build();
        } catch (NoSuchMethodError ex) {
            // NoSuchMethodError is caught so that a platform lacking these KeyProtection builder
            // methods surfaces as CodedException -7780; the message bytes are decoded in place and
            // interned first.
            byte[] encoded = {};
            decodeBytes(encoded, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String errorMessage = new String(encoded, charset).intern();
            throw new CodedException(-7780, errorMessage);
        }
    }

    @Override
    public boolean isInsideSecureHardware() throws CodedException {
        // getKeyInfo throws when the stored key no longer matches the spec, so this answer is only
        // ever given for a verified key.
        KeyInfo keyInfo = getKeyInfo();
        return keyInfo.isInsideSecureHardware();
    }

    @Override
    public Class<? extends KeyStore.Entry> getEntryType() {
        // Must agree with the entry built in createEntry and with the cast in toKey.
        return KeyStore.SecretKeyEntry.class;
    }

    // ---
    // Helpers
    // ---

    public KeyInfo getKeyInfo() throws CodedException {
        // The cast assumes the stored entry holds a secret key, as getEntryType declares.
        Key key = getKey();
        KeyInfo keyInfo = queryKeyInfo((SecretKey) key);
        // Verification runs before the KeyInfo is returned, so callers never receive info for a
        // key whose purposes, size or algorithm differ from the spec.
        verifyKeyInfo(key, keyInfo);
        return keyInfo;
    }

    @Override
    public Key toKey(KeyStore.Entry entry) {
        // Throws ClassCastException if given an entry of any other type.
        KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) entry;
        return secretKeyEntry.getSecretKey();
    }

    @Override
    public void configureKey(Key key) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, UnsupportedOperationException {
        // The transformation name is decoded in place and interned before Cipher.getInstance looks
        // it up.
        byte[] encoded = {};
        decodeBytes(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String transformation = new String(encoded, charset).intern();
        Cipher cipher = Cipher.getInstance(transformation);
        // Initialisation for encryption goes through CipherInitRetry instead of a direct
        // cipher.init call; any failure it raises still reaches the caller.
        CipherInitRetry.INSTANCE.initCipherWithRetry(cipher, Cipher.ENCRYPT_MODE, key);
        try {
            // One encryption of zero bytes exercises the freshly initialised key; only lookup and
            // init failures propagate from this method.
            cipher.doFinal(new byte[0]);
        } catch (Exception ignored) {
            // a failing trial encryption is ignored
        }
    }

    /**
     * Decodes the given data array in place with the given key array.
     */
    public static void decodeBytes(byte[] data, byte[] key) {
        // Runs as a state machine: each pass scrambles state into a case label, runs one step and
        // sets the next state, and the loop ends only in the case that returns.
        byte[] input = data;
        byte[] keyBytes = null;
        int tail = 0;
        int offset = 0;
        int tailIndex = 0;
        int state = 1180709023;
        byte[] buffer = null;
        while (true) {
            // Whether or not bit 24 is set, stateBit works out to state shifted left by 24;
            // together with state shifted right by 8 it forms the dispatch value.
            int stateBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateHigh = state >>> 8;
            int flag = 1;
            int merged = OrArithmetic.compute(stateHigh, stateBit, 1, -1 - stateHigh | -1 - stateBit);
            int scrambled = (merged ^ 0xf3f8baed) + (merged & 0xf3f8baed) * 2;
            // Default next state, kept unless the case below overwrites it.
            state = 1621215041;
            switch (scrambled - 814310662 - (scrambled & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        // Reads the key byte at length minus tail, since position equals tail, and
                        // copies tail into tailIndex for the tail step that follows.
                        int length = buffer.length;
                        int position = 0 - (0 - tail);
                        double value = (byte) keyBytes[(length & ~position) * 2 - (length ^ position)];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        tailIndex = tail;
                        continue;
                    }
                case -870579640:
                    {
                        // Processes one 4-byte word at offset; because offset is always a multiple
                        // of 4, index3, index2 and index1 work out to offset+3, offset+2 and
                        // offset+1.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[index3];
                        // Each group of shifts assembles a little-endian int: byte 3 lands in bits
                        // 24–31, byte 2 in 16–23, byte 1 in 8–15 and byte 0 stays lowest.
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyShift2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((keyHigh | (~keyShift2 | 0xb46b5cf6)) - (keyShift2 & 0xb46b5cf6 | keyHigh));
                        int index1 = OffsetArithmetic.compute(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyShift1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = (keyShift1 + keyUpper - (keyShift1 & keyUpper) & ~keyByte0) + keyByte0;
                        byte dataByte3 = (byte) buffer[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = buffer[index2] & 0xff;
                        int dataShift2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataHigh | (~dataShift2 | 0xaf2f3113)) - (0xaf2f3113 & dataShift2 | dataHigh));
                        int dataByte1 = buffer[index1] & 0xff;
                        int dataShift1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataPartial = OrArithmetic.compute(dataShift1, dataUpper, 1, -1 - dataShift1 | -1 - dataUpper);
                        int dataWord = dataPartial - 1 - (~(buffer[offset] & 0xff) | dataPartial);
                        double keyValue = keyWord;
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // (a ^ b) + 2(a & b) equals a + b, so the key word is shifted by a fixed
                        // constant; the next line's a + b - 2(a & b) equals a ^ b, XORing it into
                        // the data word.
                        int saltedKey = (shiftedKey ^ 0xe715d017) + (0xe715d017 & shiftedKey) * 2;
                        int result = saltedKey + dataWord - (saltedKey & dataWord) * 2;
                        // The result goes back in the same little-endian order, so the caller's
                        // data array is changed in place.
                        buffer[offset] = (byte) result;
                        buffer[index1] = (byte) (result >>> 8);
                        buffer[index2] = (byte) (result >>> 16);
                        buffer[index3] = (byte) (result >>> 24);
                        // Same addition identity, so offset advances by exactly 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int remainder = RemainderArithmetic.compute(buffer.length, 4, 0, 0);
                        long current = offset;
                        // (a & ~b) * 2 - (a ^ b) equals a - b, so limit is length rounded down to
                        // a multiple of 4; length 10 gives limit 8, words at offsets 0 and 4, and
                        // two bytes left for the tail steps.
                        long limit = (length & ~remainder) * 2 - (length ^ remainder);
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                        }
                        continue;
                    }
                case -97532338:
                    {
                        // tail counts the bytes after the last whole word; when it is 0 a
                        // different next state is chosen.
                        tail = buffer.length % 4;
                        long current = tail;
                        long bound = 1;
                        int below = (current < bound ? -1 : current == bound ? 0 : 1) >>> 31 & 1;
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
                        // Rewrites one byte of the key array as the sum of two key bytes, via the
                        // (a ^ b) + 2(a & b) identity, so the key array passed in is modified as
                        // well.
                        int length = buffer.length;
                        int negated = 0 - tailIndex;
                        int target = IndexArithmetic.compute(0, length & 2 | LengthArithmetic.compute(negated, -4, 1, length), negated * 3, 1);
                        byte current = keyBytes[target];
                        int length1 = buffer.length;
                        int restored = 0 - negated;
                        int combined = restored | length1;
                        byte source = keyBytes[KeyIndexArithmetic.compute(restored, 2, combined, length1 ^ restored ^ combined)];
                        keyBytes[target] = (byte) ((byte) (source ^ current) + (byte) ((byte) 2 * (byte) (source & current)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    return;
                case 975213712:
                    {
                        // Handles one tail byte: source - current + 2(~source & current) equals
                        // source ^ current, so the byte stored at length minus tailIndex is a data
                        // byte XORed with a key byte.
                        int length = buffer.length;
                        int negated = 0 - tailIndex;
                        int length1 = buffer.length;
                        int inverted = ~negated;
                        byte current = buffer[(length1 | negated) - (inverted & 0xd8e528c6 & length1) + ((negated | 0xd8e528c6) & length1)];
                        int length2 = buffer.length;
                        byte source = keyBytes[(inverted ^ length2) + (length2 | negated) * 2 + 1];
                        buffer[(length | negated) * 2 - (length ^ negated)] = (byte) ((byte) ((byte) source - (byte) current)
                                + (byte) ((byte) 2 * (byte) (~source & current)));
                        // ~x + 2x equals x - 1, so tail steps down by one and successive passes
                        // move toward the array's end; with tailIndex 2, the bytes at length-2 and
                        // then length-1 are handled.
                        tail = ~tailIndex + tailIndex * 2;
                        long position = tailIndex;
                        long bound = 2;
                        int below = (position < bound ? -1 : position == bound ? 0 : 1) >>> 31 & 1;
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
                        // Initial step: binds key and data and resets offset; (a & ~b) - (~a & b)
                        // equals a - b, so flag records whether length minus length % 4 is
                        // positive, that is, whether one whole word exists.
                        int length = data.length;
                        int remainder = 0 - (0 - data.length % 4);
                        if ((length & ~remainder) - (~length & remainder) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        keyBytes = key;
                        buffer = input;
                        offset = 0;
                        continue;
                    }
                default:
                    continue;
            }
            // Reached only from the cases that break rather than continue.
            state = -1138188205;
        }
    }

    /**
     * Asks the named provider's SecretKeyFactory for a KeyInfo spec, which is how the platform
     * exposes metadata for a keystore secret key; the provider name is decoded at run time.
     */
    public final KeyInfo queryKeyInfo(SecretKey key) throws CodedException {
        try {
            String algorithm = key.getAlgorithm();
            byte[] encoded = {};
            decodeBytes(encoded, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String provider = new String(encoded, charset).intern();
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(algorithm, provider);
            return (KeyInfo) secretKeyFactory.getKeySpec(key, KeyInfo.class);
        } catch (InvalidKeySpecException ex) {
            // A key that cannot be converted becomes an unknown error, while algorithm, provider
            // and lookup failures are wrapped by the inherited wrapException.
            throw super.createUnknownError(ex);
        } catch (NoSuchAlgorithmException | NoSuchProviderException | ProviderException ex) {
            throw super.wrapException(ex);
        }
    }

    public final void verifyKeyInfo(Key key, KeyInfo keyInfo) throws CodedException {
        int purposes = keyInfo.getPurposes();
        // KeyInfo reports size in bits, so dividing by 8 puts it in the spec's byte units; a
        // 256-bit key matches a spec size of 32.
        int keySize = keyInfo.getKeySize() / 8;
        String algorithm = key.getAlgorithm();

        // Purposes must match exactly rather than merely overlap, and the algorithm name is
        // compared case-sensitively.
        boolean hasErrors = (purposes != this.spec.getPurposes() || keySize != this.spec.getKeySize() || !this.spec.getAlgorithm().equals(algorithm));
        if (hasErrors) {
            // Any mismatch fails with code -7779 and a null message.
            throw new CodedException(-7779, null);
        }
    }

    /**
     * Settings a secret key entry is created and checked against, with alias and algorithm handled
     * by the superclass; all four fields are final.
     */
    public static class KeyParameters extends KeyStoreKeyManager.KeyAliasPair {

        /**
         * Size in bytes rather than bits; verifyKeyInfo compares it with KeyInfo.getKeySize() / 8.
         */
        public final int keySize;
        /**
         * Bit flags passed as-is to KeyProtection.Builder and compared exactly with the stored
         * key's purposes.
         */
        public final int purposes;
        /**
         * A single block mode name handed to setBlockModes.
         */
        public final String blockModes;
        public final String encryptionPaddings;

        public KeyParameters(String alias, int keySize, String algorithm, int purposes,
                             String blockModes, String encryptionPaddings) {
            super(alias, algorithm);
            // Rejected before any field is set, because createEntry allocates a byte array of this
            // length: zero would give an empty key, and a negative size would throw
            // NegativeArraySizeException.
            if (keySize <= 0) {
                byte[] encoded = {};
                decodeMessage(encoded, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                String message = new String(encoded, charset).intern();
                throw new IllegalArgumentException(message);
            }
            this.keySize = keySize;
            this.purposes = purposes;
            this.blockModes = blockModes;
            this.encryptionPaddings = encryptionPaddings;
        }

        /**
         * Decodes the given data array in place with the given key array.
         */
        public static void decodeMessage(byte[] data, byte[] key) {
            // Same state-machine shape as decodeBytes with its own states and constants; here the
            // dispatch rotates state right by 8, since high + bit - (high & bit) equals high |
            // bit.
            byte[] input = data;
            byte[] keyBytes = null;
            int tail = 0;
            int offset = 0;
            int tailIndex = 0;
            int state = -894652659;
            byte[] buffer = null;
            while (true) {
                int stateBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
                int stateHigh = state >>> 8;
                int merged = stateHigh + stateBit - (stateHigh & stateBit);
                int scrambled = (merged ^ 0x56e7650f) + (merged & 0x56e7650f) * 2;
                int nextState = 145880015;
                state = 1298988808;
                int flag = 1;
                switch (scrambled - 1434379843 + (~scrambled & 0x557ee643) * 2) {
                    case -1970406716:
                        {
                            // Rewrites one byte of the key array in place, so the key passed in is
                            // modified.
                            int length = buffer.length;
                            int negated = 0 - tail;
                            int inverted = ~negated;
                            int target = (length | negated) - (0x23ed3929 & inverted & length) + ((0x23ed3929 | negated) & length);
                            byte current = keyBytes[target];
                            int length1 = buffer.length;
                            byte source = keyBytes[(inverted ^ length1) + (negated | length1) * 2 + 1];
                            int negatedCurrent = (byte) 0 - (byte) current;
                            keyBytes[target] = (byte) ((byte) ((byte) 2 * (byte) (source & ~negatedCurrent)) - (byte) (source ^ negatedCurrent));
                            state = -34715366;
                            continue;
                        }
                    case -1882653318:
                        {
                            // Word step mirroring decodeBytes: bytes offset to offset+3 of both
                            // arrays are read little-endian, the key word is XORed into the data
                            // word, and the result is stored back in the same order.
                            int index3 = offset - 1 - (offset | 0xfffffffc);
                            byte keyByte3 = (byte) keyBytes[index3];
                            int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                            int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                            int keyByte2 = keyBytes[index2] & 0xff;
                            int keyShift2 = keyByte2 * (~keyByte2 & 0x10000);
                            int keyUpper = ~((keyHigh | (~keyShift2 | 0x45bca602)) - (0x45bca602 & keyShift2 | keyHigh));
                            int index1 = OffsetArithmetic.compute(0x29123d34 & offset, offset, 1, 0x29123d35 & offset);
                            int keyByte1 = keyBytes[index1] & 0xff;
                            int keyPartial = (~keyUpper & keyByte1 * (~keyByte1 & 0x100)) + keyUpper;
                            int keyWord = keyPartial - 1 - (~(keyBytes[offset] & 0xff) | keyPartial);
                            byte dataByte3 = (byte) buffer[index3];
                            int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                            int dataByte2 = buffer[index2] & 0xff;
                            int dataShift2 = dataByte2 * (~dataByte2 & 0x10000);
                            int dataUpper = ~((dataHigh | (~dataShift2 | 0xe56f6087)) - (0xe56f6087 & dataShift2 | dataHigh));
                            int dataByte1 = buffer[index1] & 0xff;
                            int dataShift1 = dataByte1 * (~dataByte1 & 0x100);
                            int dataByte0 = buffer[offset] & 0xff;
                            int dataWord = (dataShift1 + dataUpper - (dataShift1 & dataUpper) & ~dataByte0) + dataByte0;
                            double keyValue = keyWord;
                            int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                            int mixedWord = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                            // Unlike decodeBytes, the XORed word passes through one more fixed
                            // arithmetic step before being stored.
                            int result = 659933421 - (mixedWord & 2 | -1983400303 - mixedWord);
                            buffer[offset] = (byte) result;
                            buffer[index1] = (byte) (result >>> 8);
                            buffer[index2] = (byte) (result >>> 16);
                            buffer[index3] = (byte) (result >>> 24);
                            offset = (offset ^ 4) + (offset & 4) * 2;
                            int length = buffer.length;
                            int negatedRemainder = 0 - buffer.length % 4;
                            long current = offset;
                            // (a ^ b) + 2(a & b) is a + b with b = -(length % 4), so limit is
                            // length rounded down to a multiple of 4, as in decodeBytes.
                            long limit = (length ^ negatedRemainder) + (length & negatedRemainder) * 2;
                            int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                            if (below != 0) {
                                nextState = 196573321;
                            }
                            if (below != 0) {
                                state = -826922365;
                                continue;
                            }
                            state = nextState;
                            continue;
                        }
                    case -625567707:
                        return;
                    case 172635213:
                        {
                            // Reads the key byte at length minus tailIndex and copies tailIndex
                            // into tail for the next tail step.
                            int length = buffer.length;
                            int negated = 0 - tailIndex;
                            double value = (byte) keyBytes[(length ^ negated) + (length & negated) * 2];
                            if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                                flag = 0;
                            }
                            if (flag != 0) {
                                state = -34715366;
                            } else {
                                state = 196573321;
                            }
                            tail = tailIndex;
                            continue;
                        }
                    case 614184219:
                        {
                            // Tail byte step: source + current - 2(source & current) equals source
                            // ^ current, so one key byte is XORed into a data byte.
                            int length = buffer.length;
                            int negated = 0 - tail;
                            int lengthPart = LengthArithmetic.compute(negated, -4, 1, length);
                            int length1 = buffer.length;
                            byte current = buffer[(length1 ^ negated) + (length1 & negated) * 2];
                            int length2 = buffer.length;
                            int restored = 0 - negated;
                            byte source = keyBytes[(~restored & length2) * 2 - (length2 ^ restored)];
                            buffer[IndexArithmetic.compute(0, length & 2 | lengthPart, negated * 3, 1)] = (byte) ((byte) ((byte) source + (byte) current)
                                    - (byte) ((byte) 2 * (byte) (source & current)));
                            // The two constants are bitwise complements, so this sum equals tail -
                            // 1; tail 3 gives 2.
                            tailIndex = (0xebda5001 | tail) + (0x1425affe | tail);
                            long position = tail;
                            long bound = 2;
                            int below = (position < bound ? -1 : position == bound ? 0 : 1) >>> 31 & 1;
                            if (below != 0) {
                                state = 196573321;
                            }
                            if (below != 0) {
                                break;
                            }
                            continue;
                        }
                    case 835516413:
                        {
                            // Initial step, as in decodeBytes: (a ^ b) - 2(~a & b) equals a - b,
                            // so flag records whether length minus length % 4 is positive.
                            int length = data.length;
                            int remainder = 0 - (0 - data.length % 4);
                            if ((length ^ remainder) - (~length & remainder) * 2 <= 0) {
                                flag = 0;
                            }
                            if (flag != 0) {
                                nextState = 196573321;
                            }
                            if (flag != 0) {
                                state = -826922365;
                            } else {
                                state = nextState;
                            }
                            keyBytes = key;
                            buffer = input;
                            offset = 0;
                            continue;
                        }
                    case 1888416065:
                        {
                            // tailIndex holds the bytes past the last whole word; zero leads to a
                            // separate next state.
                            tailIndex = buffer.length % 4;
                            long current = tailIndex;
                            long bound = 1;
                            int below = (current < bound ? -1 : current == bound ? 0 : 1) >>> 31 & 1;
                            if (below != 0) {
                                state = 196573321;
                            }
                            if (below != 0) {
                                break;
                            }
                            continue;
                        }
                    default:
                        state = 196573321;
                        continue;
                }
                state = -518432968;
            }
        }

        public String getBlockModes() {
            return this.blockModes;
        }

        public int getKeySize() {
            return this.keySize;
        }

        public int getPurposes() {
            return this.purposes;
        }

        public String getEncryptionPaddings() {
            return this.encryptionPaddings;
        }
    }

    // This file's own OffsetArithmetic: its compute differs from the package's.
    private static final class OffsetArithmetic {
        /**
         * Both decoders pass a = X & offset and d = (X | 1) & offset with X's bit 0 clear and
         * offset even, so the result is offset + 1; offset 4 gives 4 + 4 + 1 - 4 = 5.
         */
        static int compute(int a, int b, int c, int d) {
            return a + b + c - d;
        }
    }
}
