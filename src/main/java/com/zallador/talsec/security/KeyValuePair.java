/*
 * Holds a string key and value and writes them into a JSONObject when accept is called. A null
 * value is replaced at construction by a string decoded from bytes, so value is never null after
 * the constructor, while key is stored as given. equals and hashCode both use the key and the
 * value, and two pairs are equal only if both strings match and the classes are identical.
 * decodeBytes is a private state-machine decoder used for that default value. It XORs the data
 * word by word with words built from the key, and it has separate steps for the leftover bytes.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyValuePair implements ResultListener {
    public final String key;
    public final String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        // A null value triggers the decoded default, so accept never writes a null value.
        if (value == null) {
            byte[] decoded = new byte[]{};
            decodeBytes(decoded, new byte[]{});
            this.value = new String(decoded, StandardCharsets.UTF_8).intern();
        } else {
            this.value = value;
        }
    }

    @Override // com.zallador.talsec.security.ResultListener
    public void accept(JSONObject jSONObject) throws JSONException {
        // JSONObject.put replaces any existing entry under the same key.
        jSONObject.put(this.key, this.value);
    }

    @Override // java.lang.Object
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Compares with getClass rather than instanceof, so a subclass instance never equals a
        // plain KeyValuePair, even when its strings match.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        KeyValuePair keyValuePair = (KeyValuePair) other;
        return Objects.equals(this.key, keyValuePair.key) && Objects.equals(this.value, keyValuePair.value);
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal pairs get equal hashes.
        return Objects.hash(this.key, this.value);
    }

    // Decodes data in place with the given key; the control flow is flattened into a state machine.
    private static void decodeBytes(byte[] data, byte[] key) {
        byte[] input = data;
        byte[] keyBytes = null;
        int tailIndex = 0;
        int offset = 0;
        int remaining = 0;
        // state picks the next case through bit mixing of its own value. Case -1135475043 is the
        // only return.
        int state = 1516727821;
        byte[] target = null;
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int merged = BitMerger.merge(0x26cc2060 & ~high & shifted, shifted, high, (high | 0x26cc2060) & shifted);
            int mixed = (merged ^ 0x264c5215) + (merged & 0x264c5215) * 2;
            // A case that continues without assigning state keeps this value. A break leads to the
            // value set after the switch.
            state = -365117735;
            int flag = 1;
            switch (~mixed + (mixed | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        // (a ^ b) + 2*(a & b) equals a + b, so index is length - tailIndex.
                        int index = (length ^ negIndex) + (length & negIndex) * 2;
                        byte current = keyBytes[index];
                        int length1 = target.length;
                        int posIndex = 0 - negIndex;
                        int combined = posIndex | length1;
                        // IndexMixer.mix also works out to length - tailIndex here, so current and
                        // other are the same key byte.
                        byte other = keyBytes[IndexMixer.mix(posIndex, 2, combined, length1 ^ posIndex ^ combined)];
                        // 2*(o|c) - (o^c) equals o + c. With both equal, the key byte is doubled
                        // modulo 256, for example 0x41 becomes 0x82, and the caller's key array is
                        // changed.
                        keyBytes[index] = (byte) ((byte) ((byte) 2 * (byte) (other | current)) - (byte) (other ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        remaining = target.length % 4;
                        long left = remaining;
                        long right = 1;
                        // When the length is a multiple of 4, remaining is 0 and the comparison
                        // with 1 gives -1, so this branch is taken.
                        if (((left < right ? -1 : left == right ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        int index3 = BitMerger.merge(0xb82b9fa4 & offset, offset, 3, 0xb82b9fa7 & offset);
                        byte keyByte3 = (byte) keyBytes[index3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int offsetMinusOne = offset - 1;
                        // For offset a multiple of 4, offset | 0xfffffffd is -3, so index2 is
                        // offset + 2. The same step with 0xfffffffe gives index1 = offset + 1.
                        int index2 = offsetMinusOne - (offset | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyWord = BitCombiner.combine(keyPart2, keyHigh, 1, -1 - keyPart2 | -1 - keyHigh);
                        int index1 = offsetMinusOne - (offset | 0xfffffffe);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyPart1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyWord2 = keyPart1 - 1 - (~keyWord | keyPart1);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyValue = BitCombiner.combine(keyWord2, keyByte0, 1, -1 - keyWord2 | -1 - keyByte0);
                        byte dataByte3 = (byte) target[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataWord = (dataByte2 * (~dataByte2 & 0x10000) & ~dataHigh) + dataHigh;
                        int dataByte1 = target[index1] & 0xff;
                        int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataWord2 = ~((~dataPart1 | 0x3652d953 | dataWord) - (0x3652d953 & dataPart1 | dataWord));
                        int dataByte0 = target[offset] & 0xff;
                        int dataValue = ~((~dataWord2 | 0x557285b4 | dataByte0) - (0x557285b4 & dataWord2 | dataByte0));
                        double keyAsDouble = keyValue;
                        // Any comparison with NaN is false, so the shift amount is 0 and
                        // shiftedKey equals keyValue.
                        int shiftedKey = keyValue << ((keyAsDouble < Double.NaN ? -1 : keyAsDouble == Double.NaN ? 0 : 1) >>> 31);
                        int adjustedKey = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
                        // Computes adjustedKey XOR dataValue, using the identity a + b - 2*(a &
                        // b).
                        int decodedWord = adjustedKey + dataValue - (adjustedKey & dataValue) * 2;
                        target[offset] = (byte) decodedWord;
                        target[index1] = (byte) (decodedWord >>> 8);
                        target[index2] = (byte) (decodedWord >>> 16);
                        target[index3] = (byte) (decodedWord >>> 24);
                        // (a ^ 4) + 2*(a & 4) equals a + 4, which moves to the next word.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int negRemainder = 0 - target.length % 4;
                        long left = offset;
                        // The loop bound comes from BoundMixer and OffsetMixer applied to the
                        // length and the remainder.
                        long right = BoundMixer.mix(0, length & 2 | OffsetMixer.mix(negRemainder, -4, 1, length), negRemainder * 3, 1);
                        int more = (left < right ? -1 : left == right ? 0 : 1) >>> 31 & 1;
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
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        // a ^ ~b equals -(a ^ b) - 1, so the left side is length + negRemainder,
                        // the whole-word byte count. For data of length 2 it is 0, and flag
                        // becomes 0.
                        if ((length ^ ~negRemainder) + (length | negRemainder) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        keyBytes = key;
                        target = input;
                        offset = 0;
                        continue;
                    }
                case 511524454:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int posIndex = 0 - negIndex;
                        int length1 = target.length;
                        byte current = target[(length1 | negIndex) * 2 - (length1 ^ negIndex)];
                        int length2 = target.length;
                        byte keyByte = keyBytes[(negIndex ^ length2) + (length2 & negIndex) * 2];
                        // The written index is length - tailIndex. The value k - c + 2*(~k & c)
                        // equals k XOR c, so k 0x0F and c 0x05 give 0x0A.
                        target[(length ^ posIndex) - (~length & posIndex) * 2] = (byte) ((byte) ((byte) keyByte - (byte) current)
                                + (byte) ((byte) 2 * (byte) (~keyByte & current)));
                        remaining = StepMixer.mix(tailIndex, 3, ~tailIndex * 2, 1);
                        long left = tailIndex;
                        long right = 2;
                        // The tail loop repeats only while tailIndex is below 2.
                        if (((left < right ? -1 : left == right ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = target.length;
                        int negRemaining = 0 - remaining;
                        double keyAsDouble = (byte) keyBytes[(length | negRemaining) - (0x9dab291 & ~negRemaining & length) + ((negRemaining | 0x9dab291) & length)];
                        // Any comparison with NaN is false, so flag keeps its initial 1.
                        if ((keyAsDouble < Double.NaN ? -1 : keyAsDouble == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 1093626513;
                        }
                        if (flag != 0) {
                            state = -746753280;
                        }
                        tailIndex = remaining;
                        continue;
                    }
                default:
                    break;
            }
            state = -365117735;
        }
    }

    // This file's own IndexMixer: its mix differs from the package's.
    private static final class IndexMixer {
        /**
         * Returns c + d - a*b. With the arguments decodeBytes passes, this is length - tailIndex.
         * For example, length 6 and tailIndex 1 give 7 + 0 - 2 = 5.
         */
        static int mix(int a, int b, int c, int d) {
            return c + d - a * b;
        }
    }
}
