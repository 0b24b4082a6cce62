/*
 * Checks that a device-bound key pair and two pieces of device metadata have not changed since
 * they were first seen. The key pair is generated in a KeyStore, and its public half is cached in
 * publicKeyStore together with the metadata name and description. Later runs check that the alias
 * still exists, then encrypt a fresh UUID with the cached public key and decrypt it with the
 * stored private key. Mismatches are reported through addCheck or addResult. evaluateStatus calls
 * checkNameBinding, then prepareKeyState, then checkDescriptionBinding, and folds the outcomes
 * into a CheckResult; initialize only triggers regenerateKeys.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import callbacks.ProviderAction;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class KeyStoreManager extends BaseProbe {
    /**
     * Shared holder object built in the static initializer; its class declares only constructors.
     */
    public static final KeyManagerCompanion COMPANION2;
    /**
     * Passed to setKeySize when recreateKeyPair builds the key generation spec.
     */
    public static final int KEY_SIZE_BITS = 2048;
    public static final String PLACEHOLDER_TEXT;
    public static final String PLACEHOLDER_TEXT_2;
    public static final String PLACEHOLDER_TEXT_3;

    /**
     * Supplies the current name and description that the binding checks compare with the values
     * cached in publicKeyStore.
     */
    public final Metadata deviceMetadata;

    public static final class KeyManagerCompanion {
        public KeyManagerCompanion() {
        }

        public KeyManagerCompanion(DefaultConstructorMarker marker) {
        }
    }

    static {
        COMPANION2 = new KeyManagerCompanion(null);
        // Each array is decoded in place before it is wrapped in a String, so the decode call must
        // come first; interning makes equal texts share one instance.
        Charset charset = StandardCharsets.UTF_8;
        byte[] textData = {};
        decode(textData, new byte[]{});
        PLACEHOLDER_TEXT = new String(textData, charset).intern();
        byte[] secondTextData = {};
        decode(secondTextData, new byte[]{});
        PLACEHOLDER_TEXT_2 = new String(secondTextData, charset).intern();
        byte[] thirdTextData = {};
        decode(thirdTextData, new byte[]{});
        PLACEHOLDER_TEXT_3 = new String(thirdTextData, charset).intern();
    }

    /**
     * Persistent cache created from the Context in the constructor; it holds the name, description
     * and public key that later runs compare against.
     */
    public final PublicKeyStore publicKeyStore;

    /**
     * Result of prepareKeyState: keyCreated means the alias had vanished and a new pair was made,
     * and keyInvalid means the stored pair failed the encrypt/decrypt round trip.
     */
    public static final class KeyState {
        public final boolean keyCreated;
        public final boolean keyInvalid;

        /**
         * The constructor takes keyInvalid first and keyCreated second, which is the reverse of
         * the field declaration order, so new KeyState(false, true) means a key was created.
         */
        public KeyState(boolean keyInvalid, boolean keyCreated) {
            this.keyInvalid = keyInvalid;
            this.keyCreated = keyCreated;
        }

        public final boolean getKeyCreated() {
            return this.keyCreated;
        }

        public final boolean getKeyInvalid() {
            return this.keyInvalid;
        }

    }

    /**
     * Encrypts the challenge with the given public key and decrypts it with the entry's private
     * key, both as UTF-8, and returns true only if the original text comes back; any exception,
     * including a null check failing, yields false.
     */
    public final boolean verifyRoundTrip(java.security.PublicKey publicKey, KeyStore.PrivateKeyEntry privateKeyEntry, String challengeToken) {
        try {
            Charset charset = StandardCharsets.UTF_8;
            byte[] charsetLabel = {};
            decode(charsetLabel, new byte[]{});
            // The null checks throw when a value is null, and the catch below turns that into a
            // false result.
            Intrinsics.checkNotNullExpressionValue(charset, new String(charsetLabel, charset).intern());
            byte[] tokenBytes = challengeToken.getBytes(charset);
            byte[] bytesLabel = {};
            decode(bytesLabel, new byte[]{});
            Intrinsics.checkNotNullExpressionValue(tokenBytes, new String(bytesLabel, charset).intern());
            byte[] encrypted = cipherWithKey(publicKey, tokenBytes, Cipher.ENCRYPT_MODE);
            PrivateKey privateKey = privateKeyEntry.getPrivateKey();
            byte[] keyLabel = {};
            decode(keyLabel, new byte[]{});
            Intrinsics.checkNotNullExpressionValue(privateKey, new String(keyLabel, charset).intern());
            // The ciphertext from the public key is fed straight back, so only a private key that
            // matches the cached public key can restore the token.
            byte[] decryptedBytes = cipherWithKey(privateKey, encrypted, Cipher.DECRYPT_MODE);
            byte[] unusedData = {};
            decode(unusedData, new byte[]{});
            new String(unusedData, charset).intern();
            String decrypted = new String(decryptedBytes, charset);
            return challengeToken.equals(decrypted);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Looks up the entry under the decoded alias with no protection parameter and returns it only
     * if it is a private key entry; a missing alias, another entry type, or any exception all give
     * null.
     */
    public final KeyStore.PrivateKeyEntry findPrivateKeyEntry(KeyStore store) {
        try {
            byte[] aliasData = {};
            decode(aliasData, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            KeyStore.Entry entry = store.getEntry(new String(aliasData, charset).intern(), null);
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return (KeyStore.PrivateKeyEntry) entry;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns true only when a name was cached earlier and differs from the current one. The first
     * call with a non-null name stores it and returns false. A null current name returns false and
     * leaves the cache untouched.
     */
    public final boolean checkNameBinding() {
        String value = this.deviceMetadata.getName();
        if (value == null) {
            return false;
        }

        if (this.publicKeyStore.hasName()) {
            String cached = this.publicKeyStore.getName();
            if (!value.equals(cached)) {
                Charset charset = StandardCharsets.UTF_8;
                byte[] titleData = {};
                decode(titleData, new byte[]{});
                String title = new String(titleData, charset).intern();
                byte[] prefixData = {};
                decode(prefixData, new byte[]{});
                String prefix = new String(prefixData, charset).intern();
                byte[] separatorData = {};
                decode(separatorData, new byte[]{});
                // The message reads prefix, then the cached name, then a separator, then the
                // current name, so both values appear in the report.
                String message = prefix + cached + new String(separatorData, charset).intern() + value;
                addCheck(title, message);
                return true;
            }
            return false;
        } else {
            this.publicKeyStore.setName(value);
            return false;
        }
    }

    /**
     * Mirrors checkNameBinding for the description, but reports a mismatch through addResult
     * rather than addCheck.
     */
    public final boolean checkDescriptionBinding() {
        String token = this.deviceMetadata.getDescription();
        if (token == null) {
            return false;
        }

        if (this.publicKeyStore.hasDescription()) {
            String cached = this.publicKeyStore.getDescription();
            if (!token.equals(cached)) {
                Charset charset = StandardCharsets.UTF_8;
                byte[] titleData = {};
                decode(titleData, new byte[]{});
                String title = new String(titleData, charset).intern();
                byte[] prefixData = {};
                decode(prefixData, new byte[]{});
                String prefix = new String(prefixData, charset).intern();
                byte[] separatorData = {};
                decode(separatorData, new byte[]{});
                String message = prefix + cached + new String(separatorData, charset).intern() + token;
                addResult(title, message);
                return true;
            }
            return false;
        } else {
            this.publicKeyStore.setDescription(token);
            return false;
        }
    }

    /**
     * Decides the key outcome. If a public key is cached but the alias is gone, it reports,
     * regenerates the pair and returns keyCreated. If the private entry exists, it runs a round
     * trip and returns keyInvalid on failure. In every other path it regenerates and returns
     * neither flag.
     */
    public final KeyState prepareKeyState() {
        try {
            byte[] typeData = {};
            decode(typeData, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            KeyStore store = KeyStore.getInstance(new String(typeData, charset).intern());
            // A KeyStore must be loaded before it is queried; passing null loads it without an
            // input stream.
            store.load(null);

            byte[] unusedData = {};
            decode(unusedData, new byte[]{});
            new String(unusedData, charset).intern();
            java.security.PublicKey currentPublicKey = this.publicKeyStore.getPublicKey();

            if (currentPublicKey != null) {
                byte[] aliasData = {};
                decode(aliasData, new byte[]{});
                if (!store.containsAlias(new String(aliasData, charset).intern())) {
                    byte[] titleData = {};
                    decode(titleData, new byte[]{});
                    String title = new String(titleData, charset).intern();
                    byte[] messageData = {};
                    decode(messageData, new byte[]{});
                    addCheck(title, new String(messageData, charset).intern());
                    // Deletes any stale entry and makes a new pair, which also caches the new
                    // public key for the next run.
                    recreateKeyPair(store);
                    return new KeyState(false, true);
                }

                KeyStore.PrivateKeyEntry privateEntry = findPrivateKeyEntry(store);
                if (privateEntry != null) {
                    // A new random UUID each time keeps the challenge plaintext unpredictable from
                    // one check to the next.
                    String challenge = UUID.randomUUID().toString();
                    byte[] challengeLabel = {};
                    decode(challengeLabel, new byte[]{});
                    Intrinsics.checkNotNullExpressionValue(challenge, new String(challengeLabel, charset).intern());

                    if (!verifyRoundTrip(currentPublicKey, privateEntry, challenge)) {
                        byte[] titleData = {};
                        decode(titleData, new byte[]{});
                        String title = new String(titleData, charset).intern();
                        byte[] messageData = {};
                        decode(messageData, new byte[]{});
                        addCheck(title, new String(messageData, charset).intern());
                        return new KeyState(true, false);
                    }
                    return new KeyState(false, false);
                }
            }

            // Reached when no public key is cached yet, or when the alias holds no private key
            // entry; the pair is then rebuilt without reporting anything.
            recreateKeyPair(store);
            return new KeyState(false, false);
        } catch (Exception e) {
            // Any failure yields a neutral state, so evaluateStatus treats the key as valid and
            // still runs the description check.
            return new KeyState(false, false);
        }
    }

    /**
     * Wraps this instance in a ProviderAction with argument 5, passes it to runTimed, and hands
     * the result to report.
     */
    public final void regenerateKeys() {
        report(runTimed(new ProviderAction(this, 5)));
    }

    // Restores encoded string bytes in place.
    private static void decode(byte[] data, byte[] key) {
        // The loop is a state machine. Each pass derives the switch value from state, the chosen
        // case assigns the next state, and only the case that returns ends the loop.
        byte[] source = data;
        byte[] keyBytes = null;
        int pos = 0;
        int offset = 0;
        int remainder = 0;
        int state = -894652659;
        byte[] target = null;
        while (true) {
            int bit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int merged = shifted + bit - (shifted & bit);
            int mixed = (merged ^ 0x56e7650f) + (merged & 0x56e7650f) * 2;
            // These defaults are reset on every pass before a case runs, so any case that does not
            // assign state explicitly falls back to them.
            int nextState = 145880015;
            state = 1298988808;
            int flag = 1;
            switch (mixed - 1434379843 + (~mixed & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        // Rewrites one key byte from the neighbouring key byte, and both positions
                        // are derived from pos and the target length.
                        int length = target.length;
                        int negPos = 0 - pos;
                        int invPos = ~negPos;
                        int index = (length | negPos) - (0x23ed3929 & invPos & length) + ((0x23ed3929 | negPos) & length);
                        byte current = keyBytes[index];
                        int otherLength = target.length;
                        byte previous = keyBytes[(invPos ^ otherLength) + (negPos | otherLength) * 2 + 1];
                        int negCurrent = (byte) 0 - (byte) current;
                        keyBytes[index] = (byte) ((byte) ((byte) 2 * (byte) (previous & ~negCurrent)) - (byte) (previous ^ negCurrent));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // Processes one four-byte word. Key and data bytes at four positions are
                        // packed into ints, combined, and written back low byte first; for offset
                        // 0, highIndex is 3 and upperIndex is 2.
                        int highIndex = offset - 1 - (offset | 0xfffffffc);
                        byte keyHigh = (byte) keyBytes[highIndex];
                        int keyHighBits = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int upperIndex = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyUpper = keyBytes[upperIndex] & 0xff;
                        int keyUpperBits = keyUpper * (~keyUpper & 0x10000);
                        int keyTop = ~((keyHighBits | (~keyUpperBits | 0x45bca602)) - (0x45bca602 & keyUpperBits | keyHighBits));
                        int lowerIndex = IndexMath.compute(0x29123d34 & offset, offset, 1, 0x29123d35 & offset);
                        int keyLower = keyBytes[lowerIndex] & 0xff;
                        int keyMiddle = (~keyTop & keyLower * (~keyLower & 0x100)) + keyTop;
                        int keyWord = keyMiddle - 1 - (~(keyBytes[offset] & 0xff) | keyMiddle);
                        byte dataHigh = (byte) target[highIndex];
                        int dataHighBits = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (dataHigh & 0xfeffffff) * (~dataHigh & 0x1000000);
                        int dataUpper = target[upperIndex] & 0xff;
                        int dataUpperBits = dataUpper * (~dataUpper & 0x10000);
                        int dataTop = ~((dataHighBits | (~dataUpperBits | 0xe56f6087)) - (0xe56f6087 & dataUpperBits | dataHighBits));
                        int dataLower = target[lowerIndex] & 0xff;
                        int dataLowerBits = dataLower * (~dataLower & 0x100);
                        int dataLowest = target[offset] & 0xff;
                        int dataWord = (dataLowerBits + dataTop - (dataLowerBits & dataTop) & ~dataLowest) + dataLowest;
                        double keyWordValue = keyWord;
                        int keyShifted = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int combined = keyShifted + dataWord - (keyShifted & dataWord) * 2;
                        int result = 659933421 - (combined & 2 | -1983400303 - combined);
                        // The result is split back into bytes at the same four positions it was
                        // read from, so the whole word is replaced in place.
                        target[offset] = (byte) result;
                        target[lowerIndex] = (byte) (result >>> 8);
                        target[upperIndex] = (byte) (result >>> 16);
                        target[highIndex] = (byte) (result >>> 24);
                        // Since a + b equals (a ^ b) + 2(a & b), this is offset + 4; for example,
                        // offset 4 gives 0 + 8 = 8.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int negTail = 0 - target.length % 4;
                        long position = offset;
                        // This equals length minus length % 4, the end of the last whole word; a
                        // length of 10 gives 10 - 2 = 8.
                        long limit = (length ^ negTail) + (length & negTail) * 2;
                        // The three-way comparison gives -1, 0 or 1, and shifting right by 31
                        // leaves 1 only for -1, so before is 1 exactly when position is less than
                        // limit.
                        int before = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (before != 0) {
                            nextState = 196573321;
                        }
                        if (before != 0) {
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
                        int length = target.length;
                        int negRemainder = 0 - remainder;
                        double tailValue = (byte) keyBytes[(length ^ negRemainder) + (length & negRemainder) * 2];
                        if ((tailValue < Double.NaN ? -1 : tailValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        // pos takes the tail count so the following cases can index the bytes that
                        // trail the last whole word.
                        pos = remainder;
                        continue;
                    }
                case 614184219:
                    {
                        int length = target.length;
                        int negPos = 0 - pos;
                        int mixIndex = OffsetMath.compute(negPos, -4, 1, length);
                        int otherLength = target.length;
                        byte dataByte = target[(otherLength ^ negPos) + (otherLength & negPos) * 2];
                        int thirdLength = target.length;
                        int posAgain = 0 - negPos;
                        byte keyByte = keyBytes[(~posAgain & thirdLength) * 2 - (thirdLength ^ posAgain)];
                        target[PositionMath.compute(0, length & 2 | mixIndex, negPos * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // The two constants have complementary bits, so the sum is pos - 1; for
                        // example, pos 3 gives remainder 2.
                        remainder = (0xebda5001 | pos) + (0x1425affe | pos);
                        long position = pos;
                        long limit = 2;
                        int before = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (before != 0) {
                            state = 196573321;
                        }
                        if (before != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        // Setup pass. The expression equals length minus length % 4, so flag stays
                        // 1 only when data holds at least one whole four-byte word; length 3 gives
                        // 3 - 3 = 0 and clears it.
                        int length = data.length;
                        int tail = 0 - (0 - data.length % 4);
                        if ((length ^ tail) - (~length & tail) * 2 <= 0) {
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
                        // Binds the working arrays to the arguments and starts the word offset at
                        // 0; later passes read and write these arrays directly.
                        keyBytes = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // Computes the count of trailing bytes; below is 1 when there are none,
                        // which leaves nothing for the tail cases to do.
                        remainder = target.length % 4;
                        long position = remainder;
                        long limit = 1;
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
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

    /**
     * Deletes any existing entry under the alias, then generates a new pair for encryption and
     * decryption. The spec sets a 2048-bit key, the decoded padding and no user authentication.
     * Every Throwable is swallowed, so a failure after the deletion leaves neither an entry nor an
     * updated cached key.
     */
    public final void recreateKeyPair(KeyStore store) {
        try {
            byte[] aliasData = {};
            decode(aliasData, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            if (store.containsAlias(new String(aliasData, charset).intern())) {
                byte[] deleteAliasData = {};
                decode(deleteAliasData, new byte[]{});
                store.deleteEntry(new String(deleteAliasData, charset).intern());
            }

            byte[] algorithmData = {};
            decode(algorithmData, new byte[]{});
            String algorithm = new String(algorithmData, charset).intern();
            byte[] providerData = {};
            decode(providerData, new byte[]{});
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm,
                                                                      new String(providerData, charset).intern());

            byte[] specAliasData = {};
            decode(specAliasData, new byte[]{});
            String specAlias = new String(specAliasData, charset).intern();
            byte[] paddingData = {};
            decode(paddingData, new byte[]{});
            String padding = new String(paddingData, charset).intern();

            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    specAlias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
                    .setKeySize(KEY_SIZE_BITS)
                    .setEncryptionPaddings(padding)
                    .setUserAuthenticationRequired(false)
                    .build();

            // The spec must be applied before generateKeyPair, otherwise the generator would use
            // its own defaults instead of the alias and purposes set above.
            generator.initialize(spec);
            byte[] unusedData = {};
            decode(unusedData, new byte[]{});
            new String(unusedData, charset).intern();
            KeyPair pair = generator.generateKeyPair();
            byte[] pairLabel = {};
            decode(pairLabel, new byte[]{});
            Intrinsics.checkNotNullExpressionValue(pair, new String(pairLabel, charset).intern());

            byte[] checkAliasData = {};
            decode(checkAliasData, new byte[]{});
            // The public key is cached only once the alias is confirmed present, so the cache
            // never points at a pair the store lacks.
            if (store.containsAlias(new String(checkAliasData, charset).intern())) {
                this.publicKeyStore.setPublicKey(pair.getPublic());
            }
        } catch (Throwable error) {
        }
    }

    /**
     * Builds a Cipher from the decoded transformation and initialises it through CipherInitRetry
     * for the given mode. It then processes all of data in one doFinal call. Exceptions reach the
     * caller, and verifyRoundTrip turns them into false.
     */
    public static final byte[] cipherWithKey(Key key, byte[] data, int mode) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] transformationData = {};
        decode(transformationData, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Cipher cipher = Cipher.getInstance(new String(transformationData, charset).intern());
        CipherInitRetry initializer = CipherInitRetry.INSTANCE;
        // Throws if getInstance yielded null, before any initialisation is attempted.
        Intrinsics.checkNotNull(cipher);
        initializer.initCipherWithRetry(cipher, mode, key);

        byte[] encrypted = cipher.doFinal(data);
        byte[] resultLabel = {};
        decode(resultLabel, new byte[]{});
        Intrinsics.checkNotNullExpressionValue(encrypted, new String(resultLabel, charset).intern());

        return encrypted;
    }

    /**
     * Runs the checks in a fixed order. Because && short-circuits, checkDescriptionBinding is
     * skipped when a key was just created. For example, a vanished alias makes secondarySuccess
     * false, and the description is neither cached nor compared in that run.
     */
    public static final CheckResult evaluateStatus(KeyStoreManager manager) {
        byte[] managerLabel = {};
        decode(managerLabel, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullParameter(manager, new String(managerLabel, charset).intern());

        boolean primarySuccess = !manager.checkNameBinding();
        KeyState state = manager.prepareKeyState();
        boolean keyValid = !state.keyInvalid;
        boolean secondarySuccess = !state.keyCreated && !manager.checkDescriptionBinding();

        return new CheckResult(primarySuccess, keyValid, secondarySuccess);
    }

    /**
     * Each argument is null-checked after the superclass constructor runs and before any field is
     * assigned, so a null argument throws without leaving a half-built manager.
     */
    public KeyStoreManager(ThreatReporter reporter, ThreatSink sink, Context context, Metadata deviceMetadata) {
        super(reporter, sink);
        Charset charset = StandardCharsets.UTF_8;
        byte[] reporterLabel = {};
        decode(reporterLabel, new byte[]{});
        Intrinsics.checkNotNullParameter(reporter, new String(reporterLabel, charset).intern());
        byte[] secondaryReporterLabel = {};
        decode(secondaryReporterLabel, new byte[]{});
        Intrinsics.checkNotNullParameter(sink, new String(secondaryReporterLabel, charset).intern());
        byte[] contextLabel = {};
        decode(contextLabel, new byte[]{});
        Intrinsics.checkNotNullParameter(context, new String(contextLabel, charset).intern());
        byte[] providerLabel = {};
        decode(providerLabel, new byte[]{});
        Intrinsics.checkNotNullParameter(deviceMetadata, new String(providerLabel, charset).intern());

        this.deviceMetadata = deviceMetadata;
        // The cache is derived from the Context, so its stored values outlive this instance.
        this.publicKeyStore = new PublicKeyStore(context);
    }

    @Override
    public void initialize(Context context) {
        byte[] contextLabel = {};
        decode(contextLabel, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullParameter(context, new String(contextLabel, charset).intern());

        regenerateKeys();
    }

}
