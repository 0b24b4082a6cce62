/*
 * Manages a single entry in a java.security KeyStore, kept under one alias, while subclasses
 * supply the entry, its protection, the conversion to a Key and a trial use of that key. create
 * builds the entry and its protection from one shared timestamp and stores them under the alias.
 * getKey first confirms that a SecretKeyEntry exists, then fetches it, converts it and exercises
 * it before returning it. Most KeyStore failures, including NullPointerException, are rewrapped as
 * CodedException with codes -7772, -7773, -7778 or -7779. Message texts and the accepted provider
 * name come from byte arrays that decode rewrites in place before they are read as UTF-8.
 */
package com.zallador.talsec.security;

import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableEntryException;
import java.util.Date;

import javax.crypto.NoSuchPaddingException;

public abstract class KeyStoreKeyManager implements SecureKeyStore {
    /**
     * Set once by the static initializer from a decoded byte array.
     */
    public static final String CONSTANT_TEXT;
    /**
     * Supplies the alias used by every read, write, check and delete on the store.
     */
    public final KeyAliasPair aliasPair;
    /**
     * Only assigned after isValidStore accepts the store, so a constructed manager never holds a
     * rejected one.
     */
    public final KeyStore keyStore;

    static {
        byte[] bytes = {};
        // decode rewrites the array in place, so it must run before the bytes are turned into
        // text.
        decode(bytes, new byte[]{});
        CONSTANT_TEXT = new String(bytes, StandardCharsets.UTF_8).intern();
    }

    public KeyStoreKeyManager(KeyAliasPair aliasPair, KeyStore keyStore) {
        this.aliasPair = aliasPair;
        // A store whose provider fails the check aborts construction with
        // IllegalArgumentException.
        if (isValidStore(keyStore)) {
            this.keyStore = keyStore;
        } else {
            byte[] bytes = {};
            decode(bytes, new byte[]{});
            String message = new String(bytes, StandardCharsets.UTF_8).intern();
            throw new IllegalArgumentException(message);
        }
    }

    @Override
    public void create() throws CodedException {
        // The same timestamp goes to createEntry and createProtection, so both describe one
        // creation instant.
        Date currentTimestamp = new Date();
        KeyStore.Entry entry = createEntry(currentTimestamp);
        KeyStore.ProtectionParameter protection = createProtection(currentTimestamp);
        // Replaces any entry already stored under the alias; failures surface as code -7772.
        storeEntry(entry, protection);
    }

    @Override
    public void remove() throws CodedException {
        try {
            // A KeyStoreException, for example from an uninitialised store, or a
            // NullPointerException becomes a -7772 error.
            keyStore.deleteEntry(aliasPair.getAlias());
        } catch (KeyStoreException | NullPointerException e) {
            byte[] bytes = {};
            decode(bytes, new byte[]{});
            String message = new String(bytes, StandardCharsets.UTF_8).intern();
            throw createError(message, e);
        }
    }

    @Override
    public boolean isValid() throws CodedException {
        // True only when the alias exists and holds a SecretKeyEntry.
        return verifyKeyEntry();
    }

    @Override
    public Key getKey() throws CodedException {
        CodedException exception = null;
        if (verifyKeyEntry()) {
            // Fetches the entry, has the subclass turn it into a Key, and lets checkKey try it
            // before handing it out.
            Key key = toKey(getKeyEntry());
            checkKey(key);
            return key;
        }

        // Reached when no secret-key entry exists; the -7778 error carries no cause.
        throw createUnknownError(exception);
    }

    /**
     * Code -7772 marks failed KeyStore access and unexpected key errors throughout this class.
     */
    public final CodedException createError(String message, Exception e) {
        return new CodedException(-7772, message, e);
    }

    /**
     * Subclass hook that puts the key to use; checkKey decides which of its exceptions are fatal.
     */
    public abstract void configureKey(Key key)
            throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException;

    /**
     * Receives the same timestamp that createEntry gets in create.
     */
    public abstract KeyStore.ProtectionParameter createProtection(Date currentTimestamp)
            throws CodedException;

    public abstract KeyStore.Entry createEntry(Date currentTimestamp) throws CodedException;

    /**
     * Code -7773 is used only by checkKey, when configureKey reports a missing algorithm or
     * padding.
     */
    public CodedException wrapException(Exception e) {
        byte[] bytes = {};
        decode(bytes, new byte[]{});
        String message = new String(bytes, StandardCharsets.UTF_8).intern();
        return new CodedException(-7773, message, e);
    }

    /**
     * Turns the entry returned by getKeyEntry into the Key that getKey returns.
     */
    public abstract Key toKey(KeyStore.Entry keyEntry);

    public abstract Class<? extends KeyStore.Entry> getEntryType();

    /**
     * Checks if the KeyStore currently holds a secret key entry under the alias.
     */
    public boolean hasKeyEntry() throws KeyStoreException {
        boolean containsAlias = keyStore.containsAlias(aliasPair.getAlias());
        // Both checks use the same alias, so an alias holding a private-key or certificate entry
        // still gives false.
        boolean isSecretKeyEntry = keyStore.entryInstanceOf(aliasPair.getAlias(), KeyStore.SecretKeyEntry.class);
        return containsAlias && isSecretKeyEntry;
    }

    public final boolean verifyKeyEntry() throws CodedException {
        try {
            // Used by isValid and getKey, so both report store failures as CodedException rather
            // than KeyStoreException.
            return hasKeyEntry();
        } catch (KeyStoreException e) {
            byte[] bytes = {};
            decode(bytes, new byte[]{});
            String message = new String(bytes, StandardCharsets.UTF_8).intern();
            throw createError(message, e);
        } catch (NullPointerException e) {
            byte[] bytes = {};
            decode(bytes, new byte[]{});
            String message = new String(bytes, StandardCharsets.UTF_8).intern();
            throw createError(message, e);
        }
    }

    /**
     * A null provider, a mismatched name or a NullPointerException all give false instead of
     * throwing.
     */
    public final boolean isValidStore(KeyStore keyStore) {
        try {
            Provider provider = keyStore.getProvider();
            if (provider != null) {
                byte[] bytes = {};
                decode(bytes, new byte[]{});
                // Calling equals on the decoded text means a null provider name gives false rather
                // than a NullPointerException.
                if (new String(bytes, StandardCharsets.UTF_8).intern().equals(provider.getName())) {
                    return true;
                }
            }
        } catch (NullPointerException e) {
        }
        return false;
    }

    public final void checkKey(Key key) throws CodedException {
        try {
            // configureKey is called for its exceptions; the handlers below turn them into a
            // verdict on the key.
            configureKey(key);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw wrapException(e);
        } catch (InvalidKeyException e) {
            // A key that only awaits user authentication still counts as valid, so the check ends
            // without error.
            if (e instanceof UserNotAuthenticatedException) {
                return;
            }
            // Android uses this exception for a key that can no longer be used at all; it maps to
            // code -7779.
            if (e instanceof KeyPermanentlyInvalidatedException) {
                throw invalidKeyError();
            }

            // Any other InvalidKeyException becomes a -7772 error.
            byte[] bytes = {};
            decode(bytes, new byte[]{});
            String message = new String(bytes, StandardCharsets.UTF_8).intern();
            throw createError(message, e);
        } catch (Exception e) {
            byte[] bytes = {};
            decode(bytes, new byte[]{});
            String message = new String(bytes, StandardCharsets.UTF_8).intern();
            throw createError(message, e);
        }
    }

    public CodedException invalidKeyError() {
        // Built with the two-argument constructor, passing null next to code -7779.
        return new CodedException(-7779, null);
    }

    public final void storeEntry(KeyStore.Entry entry, KeyStore.ProtectionParameter protection)
            throws CodedException {
        try {
            // KeyStore.setEntry overwrites an existing entry under the same alias.
            keyStore.setEntry(aliasPair.getAlias(), entry, protection);
        } catch (KeyStoreException | NullPointerException e) {
            byte[] bytes = {};
            decode(bytes, new byte[]{});
            String message = new String(bytes, StandardCharsets.UTF_8).intern();
            throw createError(message, e);
        }
    }

    public KeyStore.Entry getKeyEntry() throws CodedException {
        try {
            // A CodedException from fetchEntry passes through unchanged; the listed exceptions
            // become -7772 errors.
            return fetchEntry();
        } catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableEntryException |
                UnsupportedOperationException | NullPointerException e) {
            byte[] bytes = {};
            decode(bytes, new byte[]{});
            String message = new String(bytes, StandardCharsets.UTF_8).intern();
            throw createError(message, e);
        }
    }

    public KeyStore.Entry fetchEntry() throws KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableEntryException, CodedException, UnsupportedOperationException {
        try {
            // Reads the entry without a ProtectionParameter.
            KeyStore.Entry entry = keyStore.getEntry(aliasPair.getAlias(), null);
            // KeyStore.getEntry returns null for an unknown alias, which becomes a -7778 error
            // here.
            if (entry == null) {
                throw createUnknownError(null);
            }
            return entry;
        } catch (NullPointerException e) {
            byte[] bytes = {};
            decode(bytes, new byte[]{});
            String message = new String(bytes, StandardCharsets.UTF_8).intern();
            throw createError(message, e);
        }
    }

    public final void deleteKey() throws KeyStoreException {
        // Unlike remove, lets a KeyStoreException reach the caller without wrapping it.
        keyStore.deleteEntry(aliasPair.getAlias());
    }

    /**
     * Rewrites {@code data} in place with the help of {@code mask}; used to restore the string constants of this class.
     */
    public static void decode(byte[] data, byte[] mask) {
        // The output later aliases data, so the result is written into the caller's array.
        byte[] source = data;
        byte[] maskBytes = null;
        int tail = 0;
        int pos = 0;
        int nextTail = 0;
        // The loop is driven by state: each pass picks a case from it, and each case sets the
        // state for the next pass.
        int state = -894652659;
        byte[] out = null;
        while (true) {
            // The switch selector is mixed out of state and fixed constants on every pass, so the
            // case taken depends only on the state value.
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int merged = shifted + high - (shifted & high);
            int mixed = (merged ^ 0x56e7650f) + (merged & 0x56e7650f) * 2;
            // fallbackState, state and flag are reset at the start of every pass; a case that
            // continues without assigning state starts the next pass from 1298988808.
            int fallbackState = 145880015;
            state = 1298988808;
            int flag = 1;
            switch (mixed - 1434379843 + (~mixed & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        // Tail step on the mask: adds the mask byte at length minus tail into
                        // another mask byte, so decode changes mask as well as data.
                        int length = out.length;
                        int negTail = 0 - tail;
                        int notNegTail = ~negTail;
                        int index = (length | negTail) - (0x23ed3929 & notNegTail & length) + ((0x23ed3929 | negTail) & length);
                        byte current = maskBytes[index];
                        int otherLength = out.length;
                        byte previous = maskBytes[(notNegTail ^ otherLength) + (negTail | otherLength) * 2 + 1];
                        int negCurrent = (byte) 0 - (byte) current;
                        maskBytes[index] = (byte) ((byte) ((byte) 2 * (byte) (previous & ~negCurrent)) - (byte) (previous ^ negCurrent));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // For a pos that is a multiple of 4, index3, index2 and index1 give pos+3,
                        // pos+2 and pos+1.
                        int index3 = pos - 1 - (pos | 0xfffffffc);
                        byte maskTop = (byte) maskBytes[index3];
                        int maskHigh = (maskTop & 0x1000000) * (maskTop | 0x1000000) + (maskTop & 0xfeffffff) * (~maskTop & 0x1000000);
                        int index2 = pos + 3 + (-1 - pos | 0xfffffffd);
                        int maskThird = maskBytes[index2] & 0xff;
                        int maskThirdShifted = maskThird * (~maskThird & 0x10000);
                        int maskUpper = ~((maskHigh | (~maskThirdShifted | 0x45bca602)) - (0x45bca602 & maskThirdShifted | maskHigh));
                        // PositionMixer gives pos + 1 - (pos & 1), so for even pos the result is
                        // pos+1.
                        int index1 = PositionMixer.mix(0x29123d34 & pos, pos, 1, 0x29123d35 & pos);
                        int maskSecond = maskBytes[index1] & 0xff;
                        int maskPartial = (~maskUpper & maskSecond * (~maskSecond & 0x100)) + maskUpper;
                        // maskWord packs mask[pos..pos+3] into one 32-bit value, with mask[pos] as
                        // the lowest byte.
                        int maskWord = maskPartial - 1 - (~(maskBytes[pos] & 0xff) | maskPartial);
                        byte outTop = (byte) out[index3];
                        int outHigh = (outTop & 0x1000000) * (outTop | 0x1000000) + (outTop & 0xfeffffff) * (~outTop & 0x1000000);
                        int outThird = out[index2] & 0xff;
                        int outThirdShifted = outThird * (~outThird & 0x10000);
                        int outUpper = ~((outHigh | (~outThirdShifted | 0xe56f6087)) - (0xe56f6087 & outThirdShifted | outHigh));
                        int outSecond = out[index1] & 0xff;
                        int outSecondShifted = outSecond * (~outSecond & 0x100);
                        int outFirst = out[pos] & 0xff;
                        // outWord packs the four data bytes the same way, with the byte at pos
                        // lowest.
                        int outWord = (outSecondShifted + outUpper - (outSecondShifted & outUpper) & ~outFirst) + outFirst;
                        double maskValue = maskWord;
                        // Every comparison with NaN is false, so the ternary gives 1, and 1 >>> 31
                        // is 0; maskWord is not shifted.
                        int shiftedMask = maskWord << ((maskValue < Double.NaN ? -1 : maskValue == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2*(a & b) equals a ^ b, so combined is the two words XORed.
                        int combined = shiftedMask + outWord - (shiftedMask & outWord) * 2;
                        int result = 659933421 - (combined & 2 | -1983400303 - combined);
                        // The 32-bit result goes back into the same four positions, lowest byte
                        // first.
                        out[pos] = (byte) result;
                        out[index1] = (byte) (result >>> 8);
                        out[index2] = (byte) (result >>> 16);
                        out[index3] = (byte) (result >>> 24);
                        // (pos ^ 4) + (pos & 4) * 2 equals pos + 4, which advances to the next
                        // word.
                        pos = (pos ^ 4) + (pos & 4) * 2;
                        int length = out.length;
                        int negRemainder = 0 - out.length % 4;
                        long posValue = pos;
                        // limit is length minus length % 4; for 10 bytes it is 8, so words start
                        // at 0 and 4 and two bytes are left over.
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        int before = (posValue < limit ? -1 : posValue == limit ? 0 : 1) >>> 31 & 1;
                        if (before != 0) {
                            fallbackState = 196573321;
                        }
                        if (before != 0) {
                            state = -826922365;
                            continue;
                        }
                        state = fallbackState;
                        continue;
                    }
                // The only exit from the loop.
                case -625567707:
                    return;
                case 172635213:
                    {
                        int length = out.length;
                        int negNext = 0 - nextTail;
                        // The mask byte is read at length minus nextTail, the position the next
                        // tail step works on.
                        double value = (byte) maskBytes[(length ^ negNext) + (length & negNext) * 2];
                        // A comparison with NaN is never true, so the ternary yields 1 and flag
                        // stays 1.
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        // Advances tail so that the next tail step works on the following trailing
                        // byte.
                        tail = nextTail;
                        continue;
                    }
                case 614184219:
                    {
                        int length = out.length;
                        int negTail = 0 - tail;
                        // LengthMixer gives length - 4 * tail here.
                        int mixedIndex = LengthMixer.mix(negTail, -4, 1, length);
                        int otherLength = out.length;
                        // Both the data byte and the mask byte are read at length minus tail.
                        byte outByte = out[(otherLength ^ negTail) + (otherLength & negTail) * 2];
                        int thirdLength = out.length;
                        int tailAgain = 0 - negTail;
                        byte maskByte = maskBytes[(~tailAgain & thirdLength) * 2 - (thirdLength ^ tailAgain)];
                        // maskByte + outByte - 2*(maskByte & outByte) is an XOR of the two bytes.
                        out[OffsetMixer.mix(0, length & 2 | mixedIndex, negTail * 3, 1)] = (byte) ((byte) ((byte) maskByte + (byte) outByte)
                                - (byte) ((byte) 2 * (byte) (maskByte & outByte)));
                        // The two constants add up to -1 with no bits in common, so this equals
                        // tail - 1.
                        nextTail = (0xebda5001 | tail) + (0x1425affe | tail);
                        long tailValue = tail;
                        long bound = 2;
                        // Once tail is below 2 the last trailing byte has been handled.
                        int below = (tailValue < bound ? -1 : tailValue == bound ? 0 : 1) >>> 31 & 1;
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
                        int length = data.length;
                        int remainder = 0 - (0 - data.length % 4);
                        // (length ^ r) - (~length & r) * 2 equals length - r, so the check asks
                        // whether data holds at least one full 4-byte word.
                        if ((length ^ remainder) - (~length & remainder) * 2 <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            fallbackState = 196573321;
                        }
                        if (flag != 0) {
                            state = -826922365;
                        } else {
                            state = fallbackState;
                        }
                        // The mask array is bound by reference, so the tail steps modify the
                        // caller's mask.
                        maskBytes = mask;
                        out = source;
                        // pos starts at the first byte, and the word step moves it in strides of
                        // 4.
                        pos = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // The number of trailing bytes after the last full word, from 0 to 3; with
                        // none, the tail steps have nothing to do.
                        nextTail = out.length % 4;
                        long nextValue = nextTail;
                        long one = 1;
                        int belowOne = (nextValue < one ? -1 : nextValue == one ? 0 : 1) >>> 31 & 1;
                        if (belowOne != 0) {
                            state = 196573321;
                        }
                        if (belowOne != 0) {
                            break;
                        }
                        continue;
                    }
                default:
                    // Any selector that matches no case sets a fixed state for the next pass.
                    state = 196573321;
                    continue;
            }
            // A case that ends with break starts the next pass from this state, whatever state it
            // set before.
            state = -518432968;
        }
    }

    /**
     * Immutable pair; the KeyStore calls in this class read only the alias.
     */
    public static class KeyAliasPair {
        public final String alias;
        public final String algorithm;

        public KeyAliasPair(String alias, String algorithm) {
            this.alias = alias;
            this.algorithm = algorithm;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        public String getAlias() {
            return alias;
        }
    }

    public CodedException createUnknownError(Exception exception) {
        byte[] bytes = {};
        decode(bytes, new byte[]{});
        String message = new String(bytes, StandardCharsets.UTF_8).intern();
        // Code -7778 covers a missing entry, both in getKey and when getEntry returns null.
        return new CodedException(-7778, message, exception);
    }

    // This file's own LengthMixer: its mix differs from the package's.
    private static final class LengthMixer {
        static int mix(int a, int b, int c, int d) {
            // Ignores c; with a = -tail and b = -4 it gives length - 4 * tail.
            return d - a * b;
        }
    }

    // This file's own OffsetMixer: its mix differs from the package's.
    private static final class OffsetMixer {
        static int mix(int a, int b, int c, int d) {
            // Depends only on b and c; a and d are ignored.
            return b - c;
        }
    }

    // This file's own PositionMixer: its mix differs from the package's.
    private static final class PositionMixer {
        static int mix(int a, int b, int c, int d) {
            // With a and d masking the same pos with constants that differ only in bit 0, the
            // result is pos + 1 - (pos & 1).
            return a + b + c - d;
        }
    }
}
