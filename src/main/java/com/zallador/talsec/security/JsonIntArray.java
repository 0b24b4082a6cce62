/*
 * Appends a fixed int array to a JSONArray held inside a JSONObject. accept looks up an existing
 * array under a key, creates one if there is none, appends every stored int in order, and writes
 * the array back under a key. Every key and null-check message is built at run time by passing a
 * byte array to decryptBytes, which rewrites it in place, and then interning the resulting UTF-8
 * string. decryptBytes is a state machine: each pass computes a case label from state, and a
 * return case ends the loop. equals and hashCode compare the array by content.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

/**
 * Operation adding int array to JSON object.
 */
public final class JsonIntArray implements ResultListener {
    /**
     * The reference is stored as given, so accept, equals and hashCode see whatever the caller's
     * array holds when they run.
     */
    public final int[] intValues;

    /**
     *
     * @param intValues is the array of int values to add
     */
    public JsonIntArray(final int[] intValues) {
        byte[] messageBytes = {};
        decryptBytes(messageBytes, new byte[]{});
        // Throws if the array is null, so intValues is never null and later code reads its length
        // without a guard.
        Intrinsics.checkNotNullParameter(intValues, (new String(messageBytes, StandardCharsets.UTF_8)).intern());
        this.intValues = intValues;
    }

    @Override
    public void accept(final JSONObject data) throws JSONException {
        byte[] messageBytes = {};
        decryptBytes(messageBytes, new byte[]{});
        Intrinsics.checkNotNullParameter(data, (new String(messageBytes, StandardCharsets.UTF_8)).intern());

        byte[] keyBytes = {};
        decryptBytes(keyBytes, new byte[]{});
        // optJSONArray gives null when the key is missing or holds something other than an array,
        // so new values are added after any existing elements rather than replacing them.
        JSONArray arr = data.optJSONArray((new String(keyBytes, StandardCharsets.UTF_8)).intern());
        if (arr == null) {
            arr = new JSONArray();
        }

        int[] values = this.intValues;
        int count = values.length;

        // Values are appended in array order; an empty array leaves arr as found, but it is still
        // written back.
        for(int index = 0; index < count; ++index) {
            int value = values[index];
            arr.put(value);
        }

        byte[] putKeyBytes = {};
        decryptBytes(putKeyBytes, new byte[]{});
        // This key is decoded separately from the lookup key; the put stores arr either way,
        // re-storing the found array or adding the new one.
        data.put((new String(putKeyBytes, StandardCharsets.UTF_8)).intern(), arr);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else {
            // A null argument gives a null class here, and the next check then returns false.
            Class otherClass = o != null ? o.getClass() : null;
            if (!JsonIntArray.class.equals(otherClass)) {
                return false;
            } else {
                byte[] messageBytes = {};
                decryptBytes(messageBytes, new byte[]{});
                Intrinsics.checkNotNull(o, (new String(messageBytes, StandardCharsets.UTF_8)).intern());
                JsonIntArray other = (JsonIntArray)o;
                // Compares element by element, so two instances built from different arrays with
                // equal contents are equal.
                return Arrays.equals(this.intValues, other.intValues);
            }
        }
    }

    @Override
    public int hashCode() {
        // Matches equals: content-equal arrays give the same hash.
        return Arrays.hashCode(this.intValues);
    }

    // Decodes an obfuscated string's bytes in place with the given key.
    private static void decryptBytes(byte[] bytes, byte[] key) {
        byte[] result = bytes;
        byte[] k = null;
        int tail = 0;
        int pos = 0;
        int rem = 0;
        int state = 1516727821;
        byte[] data = null;

        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int low = state >>> 8;
            int blended = OpaqueBlend.eval(0x26cc2060 & ~high & low, low, high, (high | 0x26cc2060) & low);
            int decoded = (blended ^ 0x264c5215) + (blended & 0x264c5215) * 2;
            // This is the default next state; a case that ends with break, and the default, leave
            // the switch and state is reset to this same value at the bottom of the loop.
            state = -365117735;
            int flag = 1;
            switch (~decoded + (decoded | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        int length = data.length;
                        int negTail = 0 - tail;
                        // By the identity (a^b)+2(a&b) = a+b this is length - tail; for length 10
                        // and tail 2 the index is 8.
                        int index = (length ^ negTail) + (length & negTail) * 2;
                        byte current = k[index];
                        int dataLength = data.length;
                        int posTail = 0 - negTail;
                        int combined = posTail | dataLength;
                        // The index simplifies to length - tail as well, so other equals current
                        // and the byte stored is 2*(x|x)-(x^x), which is twice the original byte
                        // truncated to 8 bits.
                        byte other = k[OpaqueSum.eval(posTail, 2, combined, dataLength ^ posTail ^ combined)];
                        k[index] = (byte) ((byte) ((byte) 2 * (byte) (other | current)) - (byte) (other ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        rem = data.length % 4;
                        long left = rem;
                        long right = 1;
                        // The sign bit of the comparison is set only when rem < 1, so this branch
                        // runs only when the length is a multiple of 4.
                        if (((left < right ? -1 : left == right ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        int idx0 = OpaqueBlend.eval(0xb82b9fa4 & pos, pos, 3, 0xb82b9fa7 & pos);
                        byte k0Byte = (byte) k[idx0];
                        int k0 = (k0Byte & 0x1000000) * (k0Byte | 0x1000000) + (k0Byte & 0xfeffffff) * (~k0Byte & 0x1000000);
                        int posMinusOne = pos - 1;
                        int idx1 = posMinusOne - (pos | 0xfffffffd);
                        int k1 = k[idx1] & 0xff;
                        int k1Shifted = k1 * (~k1 & 0x10000);
                        int keyPart = OpaqueCombine.eval(k1Shifted, k0, 1, -1 - k1Shifted | -1 - k0);
                        int idx2 = posMinusOne - (pos | 0xfffffffe);
                        int k2 = k[idx2] & 0xff;
                        int k2Shifted = k2 * (~k2 & 0x100);
                        int keyPart2 = k2Shifted - 1 - (~keyPart | k2Shifted);
                        int k3 = k[pos] & 0xff;
                        int keyWord = OpaqueCombine.eval(keyPart2, k3, 1, -1 - keyPart2 | -1 - k3);
                        byte d0Byte = (byte) data[idx0];
                        int d0 = (d0Byte & 0x1000000) * (d0Byte | 0x1000000) + (d0Byte & 0xfeffffff) * (~d0Byte & 0x1000000);
                        int d1 = data[idx1] & 0xff;
                        int dataPart = (d1 * (~d1 & 0x10000) & ~d0) + d0;
                        int d2 = data[idx2] & 0xff;
                        int d2Shifted = d2 * (~d2 & 0x100);
                        int dataPart2 = ~((~d2Shifted | 0x3652d953 | dataPart) - (0x3652d953 & d2Shifted | dataPart));
                        int d3 = data[pos] & 0xff;
                        int dataWord = ~((~dataPart2 | 0x557285b4 | d3) - (0x557285b4 & dataPart2 | d3));
                        double asDouble = keyWord;
                        // Every comparison with NaN is false, so the ternary yields 1, the
                        // unsigned shift by 31 gives 0, and shiftedKey equals keyWord.
                        int shiftedKey = keyWord << ((asDouble < Double.NaN ? -1 : asDouble == Double.NaN ? 0 : 1) >>> 31);
                        int adjusted = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
                        int word = adjusted + dataWord - (adjusted & dataWord) * 2;
                        // The four bytes of word are written back across the four block indices,
                        // with the highest byte at idx0 and the lowest at pos.
                        data[pos] = (byte) word;
                        data[idx2] = (byte) (word >>> 8);
                        data[idx1] = (byte) (word >>> 16);
                        data[idx0] = (byte) (word >>> 24);
                        // Equals pos + 4 by the same addition identity, moving to the next
                        // four-byte block.
                        pos = (pos ^ 4) + (pos & 4) * 2;
                        int length = data.length;
                        int negRem = 0 - data.length % 4;
                        long left = pos;
                        long right = OpaqueBound.eval(0, length & 2 | OpaqueMask.eval(negRem, -4, 1, length), negRem * 3, 1);
                        int below = (left < right ? -1 : left == right ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? -1605440657 : -365117735;
                        if (below != 0) {
                            continue;
                        }
                        state = -169475207;
                        continue;
                    }
                case -1135475043:
                    return;
                case 180635757:
                    {
                        int length = bytes.length;
                        int negRem = 0 - bytes.length % 4;
                        // The expression evaluates to length + rem, which is at most zero only for
                        // a zero-length array; that case clears flag and selects state -169475207
                        // instead of -1605440657.
                        if ((length ^ ~negRem) + (length | negRem) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        // data aliases the caller's array, so every write below changes the bytes
                        // passed in.
                        k = key;
                        data = result;
                        pos = 0;
                        continue;
                    }
                case 511524454:
                    {
                        int length = data.length;
                        int negTail = 0 - tail;
                        int posTail = 0 - negTail;
                        int dataLength = data.length;
                        // Reads data at length - tail; the write target a few lines down is the
                        // same position.
                        byte current = data[(dataLength | negTail) * 2 - (dataLength ^ negTail)];
                        int lengthForKey = data.length;
                        byte keyByte = k[(negTail ^ lengthForKey) + (lengthForKey & negTail) * 2];
                        // The value reduces to keyByte ^ current, so the byte at length - tail is
                        // XORed with the key byte at the same index. With length 7 and tail 3 that
                        // is index 4.
                        data[(length ^ posTail) - (~length & posTail) * 2] = (byte) ((byte) ((byte) keyByte - (byte) current)
                                + (byte) ((byte) 2 * (byte) (~keyByte & current)));
                        rem = OpaqueConstant.eval(tail, 3, ~tail * 2, 1);
                        long left = tail;
                        long right = 2;
                        // Another tail step is scheduled only while tail is below 2.
                        if (((left < right ? -1 : left == right ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = data.length;
                        int negRem = 0 - rem;
                        double asDouble = (byte) k[(length | negRem) - (0x9dab291 & ~negRem & length) + ((negRem | 0x9dab291) & length)];
                        // The comparison with NaN again yields 1, so flag stays 1 and the state
                        // becomes -746753280.
                        if ((asDouble < Double.NaN ? -1 : asDouble == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 1093626513;
                        }
                        if (flag != 0) {
                            state = -746753280;
                        }
                        tail = rem;
                        continue;
                    }
                default:
                    break;
            }
            state = -365117735;
        }
    }

    // This file's own OpaqueSum: its eval differs from the package's.
    private static final class OpaqueSum {
        static int eval(int a, int b, int c, int d) {
            // Returns c + d - a*b; the callers above depend on this exact formula.
            return c + d - a * b;
        }
    }
}
