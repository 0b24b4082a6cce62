/*
 * Keeps a single string value in a HashedPreferenceStore: putValue stores it, getValue reads it
 * back or gives null, and removeValue deletes it, all through the inherited save, contains, load
 * and remove under a key name decoded afresh in each call. Every string the class uses, including
 * the parameter names for the Kotlin null checks and the store name handed to the superclass
 * constructor, comes from passing a byte array to decrypt and interning the result. decrypt
 * rewrites data in place: it builds four 16-bit key words, runs 32 rounds on each 4-byte block up
 * to the last multiple of four, then XORs the leftover bytes with key bytes.
 */
package com.zallador.talsec.security;

import android.content.Context;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class SecurePreferences extends HashedPreferenceStore {
    /**
     * Decoded once, when the class initializes, from byte arrays passed through decrypt; intern
     * makes equal strings share one instance.
     */
    public static final String keyName;
    public static final String keySuffix;
    /**
     * Built with the ConstructorMarker overload that takes a DefaultConstructorMarker, which
     * ignores its argument and delegates to the no-argument constructor.
     */
    public static final SecurePreferences.ConstructorMarker MARKER;

    static {
        byte[] nameBytes = new byte[]{};
        decrypt(nameBytes, new byte[]{});
        keyName = new String(nameBytes, StandardCharsets.UTF_8).intern();
        byte[] suffixBytes = new byte[]{};
        decrypt(suffixBytes, new byte[]{});
        keySuffix = new String(suffixBytes, StandardCharsets.UTF_8).intern();
        MARKER = new ConstructorMarker(null);
    }

    /**
     * The Kotlin non-null check on str runs first, so a null throws before save is reached; the
     * storage key is decoded again on every call from its own byte array.
     */
    public final void putValue(final String str) {
        byte[] paramNameBytes = new byte[]{};
        decrypt(paramNameBytes, new byte[]{});
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, new String(paramNameBytes, StandardCharsets.UTF_8).intern());
        byte[] keyBytes = new byte[]{};
        decrypt(keyBytes, new byte[]{});
        save(new String(keyBytes, StandardCharsets.UTF_8).intern(), str);
    }

    /**
     * contains is asked before load, so an absent key gives null without calling load; the two
     * calls decode the key from separate byte arrays, which must yield the same name for the check
     * to guard the load.
     */
    public final String getValue() {
        byte[] containsKeyBytes = new byte[]{};
        decrypt(containsKeyBytes, new byte[]{});
        if (contains(new String(containsKeyBytes, StandardCharsets.UTF_8).intern())) {
            byte[] keyBytes = new byte[]{};
            decrypt(keyBytes, new byte[]{});
            return load(new String(keyBytes, StandardCharsets.UTF_8).intern());
        }
        return null;
    }

    /**
     * Removes what putValue saved only if its byte array decodes to the same key name.
     */
    public final void removeValue() {
        byte[] keyBytes = new byte[]{};
        decrypt(keyBytes, new byte[]{});
        remove(new String(keyBytes, StandardCharsets.UTF_8).intern());
    }

    /**
     * Java allows no statements before super(...), so the context null check and the store-name
     * decoding happen inside the static storeName call that forms the second argument.
     */
    public SecurePreferences(Context context) {
        super(context, storeName(context), DefaultStoreName.DEFAULT);
    }

    // Checks the context and decodes the store name before the superclass is constructed.
    private static String storeName(Context context) {
        byte[] empty = {};
        decrypt(empty, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, new String(empty, charset).intern());
        byte[] nameBytes = {};
        decrypt(nameBytes, new byte[]{});
        return new String(nameBytes, charset).intern();
    }

    // Decodes the data bytes in place with the key; the control flow is a flattened state machine.
    public static void decrypt(byte[] data, byte[] key) {
        if (key.length == 0) return; // no key: the data stays as it is
        // The salt from ClassSalt.of feeds several constants below, including the first block
        // index and the shift for each key word's high byte, so those values are fixed only by the
        // salt.
        int salt = ClassSalt.of(SecurePreferences.class, -1);
        int blockEnd = (salt | 0x954fecc5) - ((0x14decc5 | salt) ^ 0x9402a001) + 537399298 ^ 0xb40ab003;
        short[] keyWords = null;
        // Each case sets state to pick the next step: allocate keyWords, fill them, set up the
        // block loop, run the blocks, XOR the tail, and return at 1314339506.
        int state = -1740520186;
        int index = 0;
        short left = 0;
        short right = 0;
        short sum = 0;
        // Jumping to outer resets round to 0, which is how each newly loaded block starts its 32
        // rounds.
        outer: while (true) {
            int round = 0;
            while (true) {
                int stateMask;
                int stateBase;
                switch (state) {
                    case -2143294076:
                        state = index < blockEnd ? -1809249287 : 974072829;
                        continue;
                    case -2038999444:
                        {
                            // One round changes right first, from left, keyWords[2], keyWords[3]
                            // and sum, then left from the new right, keyWords[0], keyWords[1] and
                            // sum, then steps sum through SumStep.
                            int leftMix = (short) ((left << ShiftMix.mix(-1985986387, 2, -1985986391, -1985986387)) + keyWords[2]) ^ left + sum;
                            short keyWord3 = keyWords[3];
                            int negShift = -(left >>> 5);
                            int orPart = negShift | keyWord3;
                            int combined = orPart - negShift * 2 + (negShift ^ keyWord3 ^ orPart);
                            int delta = -DeltaMix.mix(combined | ~leftMix, 2, combined - leftMix, 2);
                            right = (short) IndexMix.mix(right, 3, -(MaskMix.mix(right, -4, 1, delta) | delta & 2), 1);
                            left -= (short) ((right << 4) + keyWords[0]) ^ (sum | right) - (~right & 0x20 & sum) + ((0x20 | right) & sum)
                                    ^ (right >>> 5) + keyWords[1];
                            sum = (short) SumStep.mix(5638, 2, 29227, sum);
                            round++;
                            state = 2093236949;
                            continue;
                        }
                    // For any index, (1 & index) * 2 + (1 ^ index) is index + 1, so left's high
                    // byte is data[index + 1]; the right subscript (n | 2) - 2n + (n ^ 2 ^ (n |
                    // 2)) with n = -index is index + 2, so right is data[index + 2] plus
                    // data[index + 3] << 8.
                    case -1809249287:
                        {
                            Class<SecurePreferences> owner = SecurePreferences.class;
                            byte first = data[index];
                            int low = 255 - (first | 0xff) + (ClassSalt.of(owner, first) + 32);
                            left = (short) ((data[(1 & index) * 2 + (1 ^ index)]
                                    & (ClassSalt.of(SecurePreferences.class, -1) - 1954201198 ^ 0x8b85418e)) << 8 | low);
                            int negIndex = -index;
                            int orTwo = negIndex | 2;
                            right = (short) (data[orTwo - negIndex * 2 + (negIndex ^ 2 ^ orTwo)] & 0xff | (data[index + 3] & 0xff) << 8);
                            // sum restarts at -14624 for every block, so each block sees the same
                            // sequence of sum values.
                            sum = -14624;
                            state = 2093236949;
                            continue outer;
                        }
                    case -1740520186:
                        // index is reused: first as the key-word counter, then as the block
                        // offset, then as the count of tail bytes.
                        keyWords = new short[4];
                        state = 766056152;
                        index = 0;
                        continue;
                    case -1489518479:
                        {
                            // (~i & 2) * (~2 & i) + (2 & i) * (2 | i) equals 2 * i for i = 0..3,
                            // e.g. i = 3 gives 0 * 1 + 2 * 3 = 6; (h ^ l) + (l & h) below equals h
                            // | l.
                            int lowByte = key[(~index & 2) * (~2 & index) + (2 & index) * (2 | index)] & 0xff;
                            int highByte = (key[index * 2 + ((ClassSalt.of(SecurePreferences.class, -1) | 0xfff7dfff) - -67642971 ^ 0x408265b)]
                                    & 0xff) << ((ClassSalt.of(SecurePreferences.class, -1) | 0xfdfffffe) - 1040108734 ^ 0xc2013349);
                            keyWords[index] = (short) ((highByte ^ lowByte) + (lowByte & highByte));
                            index++;
                            stateMask = ((ClassSalt.of(SecurePreferences.class, -1) | 0xf60b90ce) & 0x4505ac40) - 2004872944;
                            stateBase = -533943416;
                            break;
                        }
                    case -473033593:
                        {
                            int length = data.length;
                            int negIndex = -index;
                            int negLength = -length;
                            int orPart = negLength | negIndex;
                            // With a = -length and b = -index, the subscript (a | b) - 2a + (a ^ b
                            // ^ (a | b)) equals length - index; e.g. length 10 gives index 2 then
                            // 1, so data[8] and data[9] are XORed with key[2] and key[1].
                            data[orPart - negLength * 2 + (negLength ^ negIndex ^ orPart)] = (byte) (data[data.length - index] ^ key[index % 8]);
                            index--;
                            stateMask = WordMix.mix(0, -1, 268567684, (ClassSalt.of(SecurePreferences.class, -1) | 0x6d1bd13) & 0x468d5000);
                            stateBase = 836032333;
                            break;
                        }
                    case 766056152:
                        if (index < 4) {
                            stateMask = StepMix.mix(1913346235, 2, -1913346236, 1);
                            stateBase = -717449014;
                            break;
                        }
                        state = 998066383;
                        continue;
                    case 974072829:
                        // data.length % 4 is the count of bytes after the last whole block, and
                        // index now counts them down to 1.
                        index = data.length % 4;
                        state = 1734050766;
                        continue;
                    case 998066383:
                        index = ((ClassSalt.of(SecurePreferences.class, -1) | 0x12b95885) & 0x16208a48) - 1996488432 ^ 0x9f208b58;
                        // blockEnd rounds data.length down to a multiple of 4, e.g. 10 becomes 8,
                        // so no block reads past the array.
                        blockEnd = data.length - data.length % 4;
                        state = -2143294076;
                        continue;
                    case 1314339506:
                        return;
                    case 1734050766:
                        state = index > 0 ? -473033593 : 1314339506;
                        continue;
                    case 1771480224:
                        // The finished block goes back in place, with left's low and high bytes at
                        // index and index + 1 and right's after them, before index advances by 4.
                        data[index] = (byte) (left & 0xff);
                        data[index + 1] = (byte) (left >> 8 & 0xff);
                        data[LinearMath.linearCombine(-1, 2, 2, 2, index)] = (byte) ((ConstantMix.mix(678986011, -276825602, 2, -955811613) ^ 0x38f887e2)
                                & right);
                        data[index + 3] = (byte) (right >> (ClassSalt.of(SecurePreferences.class, -1) + 2092810515 ^ 0x7cbdc0fa) & 0xff);
                        index += 4;
                        state = -2143294076;
                        continue;
                    case 2093236949:
                        // A block gets 32 rounds; once they are done it is written back.
                        state = round < 32 ? -2038999444 : 1771480224;
                        continue;
                    default:
                        stateMask = IndexMix.mix(45165696, 3, -MaskMix.mix(45165696, -4, 1, -1811807712), 1);
                        stateBase = -361272203;
                        break;
                }
                // Only cases that break reach this line, and their next state is the XOR of the
                // two values they set.
                state = stateBase ^ stateMask;
            }
        }
    }

    /**
     * Holds no state; only the nested constructor overload and MARKER use it.
     */
    public static final class ConstructorMarker {
        public ConstructorMarker() {
        }

        public ConstructorMarker(kotlin.jvm.internal.DefaultConstructorMarker callback) {
            this();
        }
    }
}
