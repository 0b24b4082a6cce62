/*
 * Builds the keystore-backed SecureKeyStore that suits the running Android version. createProvider
 * first loads a KeyStore through loadKeyStore, then decodes an alias and passes both, with the key
 * parameters from createParams, to one of three provider classes chosen by SDK level. Every text
 * the class uses (keystore type, alias, algorithm, block modes, paddings, error messages) is held
 * as encoded bytes and becomes an interned UTF-8 string only after decryptBytes has rewritten that
 * buffer in place. The static initializer decodes two public texts before it publishes INSTANCE.
 */
package com.zallador.talsec.security;

import android.os.Build;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public final class KeyStoreFactory {
    public static final KeyStoreFactory INSTANCE;
    public static final String DECODED_TEXT_ONE;
    public static final String DECODED_TEXT_TWO;
    /**
     * Key size given to every KeyParameters built by createParams.
     */
    public static final int KEY_LENGTH = 16;

    public final SecureKeyStore createBaseProvider(String alias, KeyStore ks) {
        return new SecretKeyStoreEntry(createParams(alias), ks);
    }

    public final SecureKeyStore createApi28Provider(String alias, KeyStore ks) {
        return new SecretKeyAliasCheck(createParams(alias), ks);
    }

    public final SecureKeyStore createApi31Provider(String alias, KeyStore ks) {
        return new KeystoreKeyValidator(createParams(alias), ks);
    }

    public final SecureKeyStore createProvider() throws CodedException {
        SecureKeyStore provider;
        // The keystore is loaded before the SDK branch, so a load failure throws CodedException
        // before any provider is built.
        KeyStore ks = this.loadKeyStore();
        // The checks run from the highest level down, so the newest matching branch wins: API 30,
        // for example, fails the S (31) test, passes the P (28) test and gets a
        // SecretKeyAliasCheck.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            byte[] encoded = new byte[]{};
            // decryptBytes returns nothing and overwrites its first argument, so the String must
            // be built from that same array after the call.
            decryptBytes(encoded, new byte[]{});
            String alias = (new String(encoded, StandardCharsets.UTF_8)).intern();
            provider = createApi31Provider(alias, ks);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            byte[] encoded = new byte[]{};
            decryptBytes(encoded, new byte[]{});
            String alias = (new String(encoded, StandardCharsets.UTF_8)).intern();
            provider = createApi28Provider(alias, ks);
        } else {
            byte[] encoded = new byte[]{};
            decryptBytes(encoded, new byte[]{});
            String alias = (new String(encoded, StandardCharsets.UTF_8)).intern();
            provider = createBaseProvider(alias, ks);
        }

        return provider;
    }

    /**
     * Returns an initialized KeyStore whose type is decoded at call time; every checked failure
     * from getInstance or load is rethrown as CodedException.
     */
    public final KeyStore loadKeyStore() throws CodedException {
        KeyStore ks;
        byte[] encodedType = new byte[]{};
        decryptBytes(encodedType, new byte[]{});
        String type = (new String(encodedType, StandardCharsets.UTF_8)).intern();

        try {
            ks = KeyStore.getInstance(type);
            // load(null) initializes the store without an input stream; KeyStore methods throw
            // KeyStoreException on a store that was never loaded.
            ks.load(null);
        } catch (KeyStoreException e) {
            byte[] encodedMessage = new byte[]{};
            decryptBytes(encodedMessage, new byte[]{});
            String message = (new String(encodedMessage, StandardCharsets.UTF_8)).intern();
            // All four catch blocks use the same code, -7772, so callers can tell the failure
            // kinds apart only through the wrapped cause.
            throw new CodedException(-7772, message, e);
        } catch (IOException e) {
            byte[] encodedMessage = new byte[]{};
            decryptBytes(encodedMessage, new byte[]{});
            String message = (new String(encodedMessage, StandardCharsets.UTF_8)).intern();
            throw new CodedException(-7772, message, e);
        } catch (CertificateException e) {
            byte[] encodedMessage = new byte[]{};
            decryptBytes(encodedMessage, new byte[]{});
            String message = (new String(encodedMessage, StandardCharsets.UTF_8)).intern();
            throw new CodedException(-7772, message, e);
        } catch (NoSuchAlgorithmException e) {
            byte[] encodedMessage = new byte[]{};
            decryptBytes(encodedMessage, new byte[]{});
            String message = (new String(encodedMessage, StandardCharsets.UTF_8)).intern();
            throw new CodedException(-7772, message, e);
        }

        return ks;
    }

    /**
     * Decodes the algorithm, block mode and padding names and bundles them with the alias,
     * KEY_LENGTH and the encrypt-only purpose flag into a KeyParameters.
     */
    public final SecretKeyStoreEntry.KeyParameters createParams(String alias) {
        Charset charset = StandardCharsets.UTF_8;
        byte[] encodedAlgorithm = new byte[]{};
        decryptBytes(encodedAlgorithm, new byte[]{});
        String algorithm = (new String(encodedAlgorithm, charset)).intern();
        byte[] encodedBlockModes = new byte[]{};
        decryptBytes(encodedBlockModes, new byte[]{});
        String blockModes = (new String(encodedBlockModes, charset)).intern();
        byte[] encodedPaddings = new byte[]{};
        decryptBytes(encodedPaddings, new byte[]{});
        String encryptionPaddings = (new String(encodedPaddings, charset)).intern();
        return new SecretKeyStoreEntry.KeyParameters(alias, KEY_LENGTH, algorithm, KeyProperties.PURPOSE_ENCRYPT, blockModes, encryptionPaddings);
    }

    /**
     * Decodes {@code data} in place using {@code key}; the arithmetic and the control flow
     * are obfuscated into a state machine.
     */
    public static void decryptBytes(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBuffer = null;
        int tailIndex = 0;
        int wordOffset = 0;
        int tailCount = 0;
        // Drives a state machine: each pass derives a selector from state, and the switch on that
        // selector picks the step to run; the only exit is the return case.
        int state = 1516727821;
        byte[] dataBuffer = null;
        while (true) {
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int mixed = IntMix.apply(0x26cc2060 & ~stateHigh & stateShifted, stateShifted, stateHigh, (stateHigh | 0x26cc2060) & stateShifted);
            int selector = (mixed ^ 0x264c5215) + (mixed & 0x264c5215) * 2;
            // Default next state, set before the switch; a case that breaks out instead of
            // continuing reaches the same value again at the bottom of the loop.
            state = -365117735;
            int flag = 1;
            switch (~selector + (selector | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        // Changes a key byte for the tail: (L ^ -t) + 2(L & -t) equals L -
                        // tailIndex, and 2(a | b) - (a ^ b) equals a + b, so keyBuffer[L -
                        // tailIndex] becomes its sum with another key byte, wrapping as a byte.
                        int dataLength = dataBuffer.length;
                        int negTail = 0 - tailIndex;
                        int position = (dataLength ^ negTail) + (dataLength & negTail) * 2;
                        byte current = keyBuffer[position];
                        int lengthAgain = dataBuffer.length;
                        int tail = 0 - negTail;
                        int tailOrLength = tail | lengthAgain;
                        byte other = keyBuffer[IndexMix.apply(tail, 2, tailOrLength, lengthAgain ^ tail ^ tailOrLength)];
                        keyBuffer[position] = (byte) ((byte) ((byte) 2 * (byte) (other | current)) - (byte) (other ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        // Number of bytes left over after whole 4-byte words, for example 2 for a
                        // 6-byte buffer.
                        tailCount = dataBuffer.length % 4;
                        long count = tailCount;
                        long limit = 1;
                        if (((count < limit ? -1 : count == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        // Processes one 4-byte word starting at wordOffset; for an offset that is
                        // a multiple of 4, index1 and index2 come out as wordOffset + 1 and
                        // wordOffset + 2 (at offset 4: 4 | 0xfffffffd is -3, so 3 - (-3) = 6).
                        int index3 = IntMix.apply(0xb82b9fa4 & wordOffset, wordOffset, 3, 0xb82b9fa7 & wordOffset);
                        byte keyByte3 = (byte) keyBuffer[index3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int previousOffset = wordOffset - 1;
                        int index2 = previousOffset - (wordOffset | 0xfffffffd);
                        int keyByte2 = keyBuffer[index2] & 0xff;
                        int keyShifted2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = WordMix.apply(keyShifted2, keyHigh, 1, -1 - keyShifted2 | -1 - keyHigh);
                        int index1 = previousOffset - (wordOffset | 0xfffffffe);
                        int keyByte1 = keyBuffer[index1] & 0xff;
                        int keyShifted1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyUpperThree = keyShifted1 - 1 - (~keyUpper | keyShifted1);
                        int keyByte0 = keyBuffer[wordOffset] & 0xff;
                        int keyWord = WordMix.apply(keyUpperThree, keyByte0, 1, -1 - keyUpperThree | -1 - keyByte0);
                        byte dataByte3 = (byte) dataBuffer[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = dataBuffer[index2] & 0xff;
                        int dataUpper = (dataByte2 * (~dataByte2 & 0x10000) & ~dataHigh) + dataHigh;
                        int dataByte1 = dataBuffer[index1] & 0xff;
                        int dataShifted1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataUpperThree = ~((~dataShifted1 | 0x3652d953 | dataUpper) - (0x3652d953 & dataShifted1 | dataUpper));
                        int dataByte0 = dataBuffer[wordOffset] & 0xff;
                        int dataWord = ~((~dataUpperThree | 0x557285b4 | dataByte0) - (0x557285b4 & dataUpperThree | dataByte0));
                        double keyWordValue = keyWord;
                        // Every comparison with NaN is false, so the ternary yields 1, 1 >>> 31 is
                        // 0, and keyWord is shifted by zero.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int maskedKey = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
                        // The expression a + b - 2(a & b) equals a ^ b, so the masked key word is
                        // XORed into the data word.
                        int result = maskedKey + dataWord - (maskedKey & dataWord) * 2;
                        // Writes the result back low byte first, at the same four positions the
                        // data word was read from.
                        dataBuffer[wordOffset] = (byte) result;
                        dataBuffer[index1] = (byte) (result >>> 8);
                        dataBuffer[index2] = (byte) (result >>> 16);
                        dataBuffer[index3] = (byte) (result >>> 24);
                        // (w ^ 4) + 2(w & 4) equals w + 4, which moves to the next word.
                        wordOffset = (wordOffset ^ 4) + (wordOffset & 4) * 2;
                        int dataLength = dataBuffer.length;
                        int negRemainder = 0 - dataBuffer.length % 4;
                        long position = wordOffset;
                        long limit = LimitMix.apply(0, dataLength & 2 | LengthMix.apply(negRemainder, -4, 1, dataLength), negRemainder * 3, 1);
                        int more = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = more != 0 ? -1605440657 : -365117735;
                        if (more != 0) {
                            continue;
                        }
                        state = -169475207;
                        continue;
                    }
                case -1135475043:
                    return;
                case 180635757:
                    {
                        int dataLength = data.length;
                        int negRemainder = 0 - data.length % 4;
                        // The left side works out to L - L % 4, the byte count in whole words: a
                        // 6-byte buffer gives 4 and enters the word loop, while 3 bytes or an
                        // empty buffer give 0 and skip it.
                        if ((dataLength ^ ~negRemainder) + (dataLength | negRemainder) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        // dataBuffer is the caller's data array itself, so every write below
                        // changes the argument in place.
                        keyBuffer = key;
                        dataBuffer = source;
                        wordOffset = 0;
                        continue;
                    }
                case 511524454:
                    {
                        int dataLength = dataBuffer.length;
                        int negTail = 0 - tailIndex;
                        int tail = 0 - negTail;
                        int lengthAgain = dataBuffer.length;
                        // The indexes here work out to L - tailIndex; a - b + 2(~a & b) equals a ^
                        // b, so the tail data byte is XORed with the key byte at the same
                        // position.
                        byte current = dataBuffer[(lengthAgain | negTail) * 2 - (lengthAgain ^ negTail)];
                        int lengthForKey = dataBuffer.length;
                        byte keyByte = keyBuffer[(negTail ^ lengthForKey) + (lengthForKey & negTail) * 2];
                        dataBuffer[(dataLength ^ tail) - (~dataLength & tail) * 2] = (byte) ((byte) ((byte) keyByte - (byte) current)
                                + (byte) ((byte) 2 * (byte) (~keyByte & current)));
                        tailCount = CounterMix.apply(tailIndex, 3, ~tailIndex * 2, 1);
                        long count = tailIndex;
                        long limit = 2;
                        if (((count < limit ? -1 : count == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int dataLength = dataBuffer.length;
                        int negCount = 0 - tailCount;
                        double keyValue = (byte) keyBuffer[(dataLength | negCount) - (0x9dab291 & ~negCount & dataLength) + ((negCount | 0x9dab291) & dataLength)];
                        // The NaN comparison again yields 1, so flag stays 1 and the next state is
                        // always -746753280.
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 1093626513;
                        }
                        if (flag != 0) {
                            state = -746753280;
                        }
                        tailIndex = tailCount;
                        continue;
                    }
                default:
                    break;
            }
            state = -365117735;
        }
    }

    static {
        // Decodes the two public texts first; INSTANCE is assigned last, after both fields are
        // set.
        Charset charset = StandardCharsets.UTF_8;
        byte[] encodedOne = new byte[]{};
        decryptBytes(encodedOne, new byte[]{});
        DECODED_TEXT_ONE = (new String(encodedOne, charset)).intern();
        byte[] encodedTwo = new byte[]{};
        decryptBytes(encodedTwo, new byte[]{});
        DECODED_TEXT_TWO = (new String(encodedTwo, charset)).intern();
        INSTANCE = new KeyStoreFactory();
    }
}
