/*
 * Checks whether a KeyStore holds a secret-key entry under a given alias, and carries a byte
 * decryptor used to build exception messages. hasKeyEntry first asks the store for the alias, then
 * fetches the entry without a protection parameter. It accepts only an entry whose class is
 * exactly KeyStore.SecretKeyEntry and rethrows lookup failures as KeyStoreException. decryptBytes
 * works in place: it packs the key into four 16-bit words, runs 32 rounds on each 4-byte block
 * split into two 16-bit halves, then XORs the trailing bytes with key bytes.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;

public class SecretKeyAliasCheck extends SecretKeyStoreEntry {
    /**
     * Kept alongside the superclass copy for hasKeyEntry, which reads the alias and the store from
     * these fields.
     */
    public final KeyStoreKeyManager.KeyAliasPair aliasSpec;
    public final KeyStore keyStore2;

    public SecretKeyAliasCheck(SecretKeyStoreEntry.KeyParameters aliasDetails, KeyStore keyStore2) {
        super(aliasDetails, keyStore2);
        this.aliasSpec = aliasDetails;
        this.keyStore2 = keyStore2;
    }

    // Decrypts the data array in place: 32-round block cipher on 4-byte blocks, XOR with the key for the tail.
    public static void decryptBytes(byte[] data, byte[] key) {
        if (key.length == 0) return; // no key: the data stays as it is
        int seed = ClassIntMath.nameLengthDiff(SecretKeyAliasCheck.class, -1);
        int limit = (seed | 0x954fecc5) - ((0x14decc5 | seed) ^ 0x9402a001) + 537399298 ^ 0xb40ab003;
        short[] keyWords = null;
        int state = -1740520186;
        int index = 0;
        short v0 = 0;
        short v1 = 0;
        short sum = 0;
        blocks: while (true) {
            // round restarts at 0 for every block, because loading a block jumps back to this
            // outer loop with continue blocks.
            int round = 0;
            while (true) {
                int stateMask;
                int stateBase;
                switch (state) {
                    case -2143294076:
                        // Blocks run while index < limit. limit, which is length - length % 4, is
                        // set in state 998066383 before this check is first reached.
                        state = index < limit ? -1809249287 : 974072829;
                        continue;
                    case -2038999444:
                        {
                            // Each round updates v1 from v0, keyWords[2], keyWords[3] and sum,
                            // then updates v0 from v1, keyWords[0], keyWords[1] and sum,
                            // truncating each to 16 bits.
                            int mixA = (short) ((v0 << ShiftMath.amount(-1985986387, 2, -1985986391, -1985986387)) + keyWords[2]) ^ v0 + sum;
                            short k3 = keyWords[3];
                            int negShift = -(v0 >>> 5);
                            int either = negShift | k3;
                            int mixB = either - negShift * 2 + (negShift ^ k3 ^ either);
                            int delta = -PairMath.combine(mixB | ~mixA, 2, mixB - mixA, 2);
                            v1 = (short) CombineMath.combine(v1, 3, -(BlendMath.blend(v1, -4, 1, delta) | delta & 2), 1);
                            v0 -= (short) ((v1 << 4) + keyWords[0]) ^ (sum | v1) - (~v1 & 0x20 & sum) + ((0x20 | v1) & sum)
                                    ^ (v1 >>> 5) + keyWords[1];
                            // sum drops by 5638 * 2 + 29227 = 40503 each round. After the short
                            // cast, the first round takes -14624 to -55127 + 65536 = 10409.
                            sum = (short) MulSubMath.subtractProduct(5638, 2, 29227, sum);
                            round++;
                            state = 2093236949;
                            continue;
                        }
                    case -1809249287:
                        {
                            Class<SecretKeyAliasCheck> type = SecretKeyAliasCheck.class;
                            byte first = data[index];
                            int low = 255 - (first | 0xff) + (ClassIntMath.nameLengthDiff(type, first) + 32);
                            // (1 & i) * 2 + (1 ^ i) is i + 1, so v0 is built from data[index] and
                            // data[index + 1].
                            v0 = (short) ((data[(1 & index) * 2 + (1 ^ index)]
                                    & (ClassIntMath.nameLengthDiff(SecretKeyAliasCheck.class, -1) - 1954201198 ^ 0x8b85418e)) << 8 | low);
                            int negIndex = -index;
                            int either = negIndex | 2;
                            // The index reduces to index + 2, so v1 is read little-endian from
                            // data[index + 2] and data[index + 3].
                            v1 = (short) (data[either - negIndex * 2 + (negIndex ^ 2 ^ either)] & 0xff | (data[index + 3] & 0xff) << 8);
                            sum = -14624;
                            state = 2093236949;
                            continue blocks;
                        }
                    case -1740520186:
                        keyWords = new short[4];
                        state = 766056152;
                        index = 0;
                        continue;
                    case -1489518479:
                        {
                            // (~i & 2)(~2 & i) + (2 & i)(2 | i) is 2 * i by the product identity,
                            // so key[2 * i] is read for i up to 3. A non-empty key shorter than
                            // seven bytes therefore throws ArrayIndexOutOfBoundsException.
                            int lowByte = key[(~index & 2) * (~2 & index) + (2 & index) * (2 | index)] & 0xff;
                            int highByte = (key[index * 2 + ((ClassIntMath.nameLengthDiff(SecretKeyAliasCheck.class, -1) | 0xfff7dfff) - -67642971 ^ 0x408265b)]
                                    & 0xff) << ((ClassIntMath.nameLengthDiff(SecretKeyAliasCheck.class, -1) | 0xfdfffffe) - 1040108734 ^ 0xc2013349);
                            // (h ^ l) + (l & h) is h | l, which joins the two key bytes into one
                            // word.
                            keyWords[index] = (short) ((highByte ^ lowByte) + (lowByte & highByte));
                            index++;
                            stateMask = ((ClassIntMath.nameLengthDiff(SecretKeyAliasCheck.class, -1) | 0xf60b90ce) & 0x4505ac40) - 2004872944;
                            stateBase = -533943416;
                            break;
                        }
                    case -473033593:
                        {
                            int length = data.length;
                            int negIndex = -index;
                            int negLength = -length;
                            int either = negLength | negIndex;
                            // The index reduces to length - index, so each tail byte is XORed in
                            // place with key[index % 8]. For a 6-byte array, data[4] takes key[2]
                            // and data[5] takes key[1].
                            data[either - negLength * 2 + (negLength ^ negIndex ^ either)] = (byte) (data[data.length - index] ^ key[index % 8]);
                            index--;
                            stateMask = StateMath.next(0, -1, 268567684, (ClassIntMath.nameLengthDiff(SecretKeyAliasCheck.class, -1) | 0x6d1bd13) & 0x468d5000);
                            stateBase = 836032333;
                            break;
                        }
                    case 766056152:
                        if (index < 4) {
                            // multiplyAdd(1913346235, 2, -1913346236, 1) wraps back to 1913346235,
                            // so the next state is -717449014 ^ 1913346235.
                            stateMask = MulAddMath.multiplyAdd(1913346235, 2, -1913346236, 1);
                            stateBase = -717449014;
                            break;
                        }
                        state = 998066383;
                        continue;
                    case 974072829:
                        // From here, index counts tail bytes down from length % 4 to 1.
                        index = data.length % 4;
                        state = 1734050766;
                        continue;
                    case 998066383:
                        index = ((ClassIntMath.nameLengthDiff(SecretKeyAliasCheck.class, -1) | 0x12b95885) & 0x16208a48) - 1996488432 ^ 0x9f208b58;
                        limit = data.length - data.length % 4;
                        state = -2143294076;
                        continue;
                    case 1314339506:
                        return;
                    case 1734050766:
                        state = index > 0 ? -473033593 : 1314339506;
                        continue;
                    case 1771480224:
                        data[index] = (byte) (v0 & 0xff);
                        data[index + 1] = (byte) (v0 >> 8 & 0xff);
                        // mask gives (678986011 + 276825602) * 2 - 955811613 = 955811613, which is
                        // 0x38F8871D. XOR with 0x38f887e2 leaves 0xFF, so this stores the low byte
                        // of v1.
                        data[IndexMath.offset(-1, 2, 2, 2, index)] = (byte) ((MaskMath.mask(678986011, -276825602, 2, -955811613) ^ 0x38f887e2)
                                & v1);
                        data[index + 3] = (byte) (v1 >> (ClassIntMath.nameLengthDiff(SecretKeyAliasCheck.class, -1) + 2092810515 ^ 0x7cbdc0fa) & 0xff);
                        // Moves to the next block; state -2143294076 decides whether another block
                        // follows.
                        index += 4;
                        state = -2143294076;
                        continue;
                    case 2093236949:
                        state = round < 32 ? -2038999444 : 1771480224;
                        continue;
                    default:
                        stateMask = CombineMath.combine(45165696, 3, -BlendMath.blend(45165696, -4, 1, -1811807712), 1);
                        stateBase = -361272203;
                        break;
                }
                // Cases that break rather than continue get their next state as stateBase ^
                // stateMask.
                state = stateBase ^ stateMask;
            }
        }
    }

    @Override
    public boolean hasKeyEntry() throws KeyStoreException {
        // A missing alias answers false before any entry is fetched.
        if (!keyStore2.containsAlias(this.aliasSpec.getAlias())) return false;

        KeyStore.Entry entry;

        try {
            // The entry is requested with a null protection parameter.
            entry = keyStore2.getEntry(this.aliasSpec.getAlias(), null);
        } catch (NoSuchAlgorithmException | UnrecoverableEntryException | UnsupportedOperationException e) {
            byte[] encoded = {};
            decryptBytes(encoded, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            throw new KeyStoreException(new String(encoded, charset).intern());
        } catch (NullPointerException e) {
            byte[] encoded = {};
            decryptBytes(encoded, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            throw new KeyStoreException(new String(encoded, charset).intern(), e);
        }

        if (entry == null) return false;

        // The exact class is compared, so a private-key, certificate or any other entry type
        // answers false.
        return entry.getClass() == KeyStore.SecretKeyEntry.class;
    }

    // This file's own MaskMath: its mask differs from the package's.
    private static final class MaskMath {
        /**
         * Plain (a - b) * c + d with int wrapping; for the arguments decryptBytes passes, it
         * returns 955811613.
         */
        static int mask(int a, int b, int c, int d) {
            return (a - b) * c + d;
        }
    }
}
