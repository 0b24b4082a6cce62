/*
 * Turns an X509Certificate into a JSONObject of issuer and subject fields. It also supplies
 * decodeBytes, which produces the text used for the JSON keys, for the static constants and for
 * each character of a unique-ID string. certificateToJson reads each certificate field and stores
 * it under a key built by decodeBytes. The alternative-name fields pass through
 * issuerAltNamesToJson or subjectAltNamesToJson and then namesToJsonArray, and the unique IDs pass
 * through booleansToString. decodeBytes works in place on the arrays it is given and also rewrites
 * the key array, so every call site builds fresh arrays.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract, so implementers supply the ResultListener methods; every helper here is final except
 * certificateToJson, which a subclass may override.
 */
public abstract class CertificateJson implements ResultListener {

    /**
     * Seven shared texts, each produced once at class load by passing an array and a key through
     * decodeBytes and interning the UTF-8 result, so equal texts share one String instance.
     */
    public static final String firstText;
    public static final String secondText;
    public static final String thirdText;
    public static final String fourthText;
    public static final String fifthText;
    public static final String sixthText;
    public static final String seventhText;

    static {
        // Each constant gets its own new arrays because decodeBytes changes its arguments in
        // place; the charset is fetched once and reused for all seven.
        byte[] encoded = {};
        decodeBytes(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        firstText = new String(encoded, charset).intern();
        byte[] encoded1 = {};
        decodeBytes(encoded1, new byte[]{});
        secondText = new String(encoded1, charset).intern();
        byte[] encoded2 = {};
        decodeBytes(encoded2, new byte[]{});
        thirdText = new String(encoded2, charset).intern();
        byte[] encoded3 = {};
        decodeBytes(encoded3, new byte[]{});
        fourthText = new String(encoded3, charset).intern();
        byte[] encoded4 = {};
        decodeBytes(encoded4, new byte[]{});
        fifthText = new String(encoded4, charset).intern();
        byte[] encoded5 = {};
        decodeBytes(encoded5, new byte[]{});
        sixthText = new String(encoded5, charset).intern();
        byte[] encoded6 = {};
        decodeBytes(encoded6, new byte[]{});
        seventhText = new String(encoded6, charset).intern();
    }

    /**
     * Each entry's key is rebuilt here by a fresh decodeBytes call rather than taken from the
     * static constants; a JSONException from put propagates to the caller.
     */
    public JSONObject certificateToJson(X509Certificate cert) throws JSONException {
        JSONObject json = new JSONObject();

        // The DN entry is written only when the certificate returns a DN, so a null DN leaves the
        // key absent instead of mapped to null.
        if (cert.getIssuerDN() != null) {
            byte[] encoded = {};
            decodeBytes(encoded, new byte[]{});
            json.put(new String(encoded, StandardCharsets.UTF_8).intern(), cert.getIssuerDN().getName());
        }
        // The alternative-name helpers never throw, and a missing or unreadable extension yields
        // an empty array, so this key is always present.
        byte[] encoded1 = {};
        decodeBytes(encoded1, new byte[]{});
        json.put(new String(encoded1, StandardCharsets.UTF_8).intern(), issuerAltNamesToJson(cert));
        // booleansToString returns null when the certificate has no issuer unique ID, and
        // org.json's put with a null value removes the key, so the entry is then absent.
        byte[] encoded2 = {};
        decodeBytes(encoded2, new byte[]{});
        json.put(new String(encoded2, StandardCharsets.UTF_8).intern(), booleansToString(cert.getIssuerUniqueID()));

        byte[] encoded3 = {};
        decodeBytes(encoded3, new byte[]{});
        // The serial number is stored as the BigInteger itself, so a long serial keeps every
        // digit.
        json.put(new String(encoded3, StandardCharsets.UTF_8).intern(), cert.getSerialNumber());

        if (cert.getSubjectDN() != null) {
            byte[] encoded4 = {};
            decodeBytes(encoded4, new byte[]{});
            json.put(new String(encoded4, StandardCharsets.UTF_8).intern(), cert.getSubjectDN().getName());
        }

        byte[] encoded5 = {};
        decodeBytes(encoded5, new byte[]{});
        json.put(new String(encoded5, StandardCharsets.UTF_8).intern(), subjectAltNamesToJson(cert));
        byte[] encoded6 = {};
        decodeBytes(encoded6, new byte[]{});
        json.put(new String(encoded6, StandardCharsets.UTF_8).intern(), booleansToString(cert.getSubjectUniqueID()));

        return json;
    }

    /**
     * getIssuerAlternativeNames can throw CertificateParsingException on a malformed extension;
     * any exception becomes an empty array so certificateToJson can go on with the remaining
     * fields.
     */
    public final JSONArray issuerAltNamesToJson(X509Certificate cert) {
        try {
            return namesToJsonArray(cert.getIssuerAlternativeNames());
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Same fallback as for the issuer: any exception while reading the subject alternative names
     * gives an empty array.
     */
    public final JSONArray subjectAltNamesToJson(X509Certificate cert) {
        try {
            return namesToJsonArray(cert.getSubjectAlternativeNames());
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Each element is the list X509Certificate returns for one name, its type number followed by
     * its value, and it is added in its List.toString form; for example, a DNS name gives "[2,
     * example.org]". A null collection, which the certificate returns when the extension is
     * absent, gives an empty array.
     */
    public final JSONArray namesToJsonArray(Collection<List<?>> altNamesCol) {
        JSONArray resultArray = new JSONArray();
        if (altNamesCol != null) {
            for (List<?> list : altNamesCol) {
                resultArray.put(list.toString());
            }
        }
        return resultArray;
    }

    /**
     * Maps each element to one decoded text, chosen by whether it is true or false, and joins them
     * in order, so {true, false, true} gives the true text, the false text, then the true text
     * again. An empty array gives an empty string, and null gives null.
     */
    public final String booleansToString(boolean[] array) {
        if (array == null) {
            return null;
        }

        StringBuilder result = new StringBuilder();
        for (boolean flag : array) {
            if (flag) {
                {
                    // A new array is built on every pass because decodeBytes works on the array in
                    // place.
                    byte[] encoded = {-5};
                    decodeBytes(encoded, new byte[]{});
                    result.append(new String(encoded, StandardCharsets.UTF_8).intern());
                }
            } else {
                byte[] encoded = {(byte) 0x43};
                decodeBytes(encoded, new byte[]{});
                result.append(new String(encoded, StandardCharsets.UTF_8).intern());
            }
        }
        return result.toString();
    }

    // Decodes data in place with the given key; the key array is modified as well.
    public static void decodeBytes(byte[] data, byte[] key) {
        if (key.length == 0) return; // no key: the data stays as it is
        // The rest is a loop over a scrambled state value: each pass derives a case number from
        // state, runs one step, and sets state for the next pass until the return case is reached.
        // The steps are setup, a pass over whole 4-byte words, and a pass over the 0 to 3 leftover
        // bytes, each of which is XORed with the key byte at the same index.
        byte[] input = data;
        byte[] keyBytes = null;
        int position = 0;
        int wordIndex = 0;
        int nextPosition = 0;
        int state = 1516727821;
        byte[] output = null;
        while (true) {
            int highBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shiftedState = state >>> 8;
            int combined = BitMath.combine(0x26cc2060 & ~highBit & shiftedState, shiftedState, highBit, (highBit | 0x26cc2060) & shiftedState);
            // (x ^ k) + 2 * (x & k) equals x + k, so this adds the constant to combined.
            int mixed = (combined ^ 0x264c5215) + (combined & 0x264c5215) * 2;
            // state is reset to a default before the switch; cases overwrite it, and a case that
            // breaks gets the same default after the switch.
            state = -365117735;
            int flag = 1;
            switch (~mixed + (mixed | 1) * 2 ^ 0x3962f1ef) {
                // Rewrites one key byte at index length - position, since (a ^ b) + 2 * (a & b) =
                // a + b. Because 2 * (p | c) - (p ^ c) = p + c, the byte becomes the sum of itself
                // and another key byte, wrapping at 8 bits, which is why the caller's key array
                // changes.
                case -1896910703:
                    {
                        int length = output.length;
                        int negated = 0 - position;
                        int index = (length ^ negated) + (length & negated) * 2;
                        byte current = keyBytes[index];
                        int otherLength = output.length;
                        int restored = 0 - negated;
                        int union = restored | otherLength;
                        byte previous = keyBytes[IndexMath.combine(restored, 2, union, otherLength ^ restored ^ union)];
                        keyBytes[index] = (byte) ((byte) ((byte) 2 * (byte) (previous | current)) - (byte) (previous ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        // Number of bytes left after the whole words, e.g. length 10 gives 2.
                        nextPosition = output.length % 4;
                        long left = nextPosition;
                        long right = 1;
                        // (cmp >>> 31) & 1 is 1 only when cmp is -1, that is when left < right;
                        // here that means there is no leftover byte.
                        if (((left < right ? -1 : left == right ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        // Word step: second and third are wordIndex + 2 and + 1 for an aligned
                        // wordIndex (4 gives 6 and 5), and top comes from BitMath.combine. Key
                        // bytes and data bytes are each packed from high to low into one int, the
                        // packed key is transformed by constants and XORed with the packed data,
                        // and the four result bytes are written back.
                        int top = BitMath.combine(0xb82b9fa4 & wordIndex, wordIndex, 3, 0xb82b9fa7 & wordIndex);
                        byte keyTop = (byte) keyBytes[top];
                        int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int before = wordIndex - 1;
                        int second = before - (wordIndex | 0xfffffffd);
                        int keySecond = keyBytes[second] & 0xff;
                        int keySecondShifted = keySecond * (~keySecond & 0x10000);
                        // This file's MaskMath sums its arguments, and a + b + 1 + (~a | ~b) = a +
                        // b - (a & b) = a | b, so the shifted second key byte is ORed into the
                        // high part.
                        int keyUpper = MaskMath.combine(keySecondShifted, keyHigh, 1, -1 - keySecondShifted | -1 - keyHigh);
                        int third = before - (wordIndex | 0xfffffffe);
                        int keyThird = keyBytes[third] & 0xff;
                        int keyThirdShifted = keyThird * (~keyThird & 0x100);
                        int keyPartial = keyThirdShifted - 1 - (~keyUpper | keyThirdShifted);
                        int keyLow = keyBytes[wordIndex] & 0xff;
                        // Same identity: ORs the low key byte into the partial word.
                        int keyWord = MaskMath.combine(keyPartial, keyLow, 1, -1 - keyPartial | -1 - keyLow);
                        byte dataTop = (byte) output[top];
                        int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                        int dataSecond = output[second] & 0xff;
                        int dataUpper = (dataSecond * (~dataSecond & 0x10000) & ~dataHigh) + dataHigh;
                        int dataThird = output[third] & 0xff;
                        int dataThirdShifted = dataThird * (~dataThird & 0x100);
                        int dataPartial = ~((~dataThirdShifted | 0x3652d953 | dataUpper) - (0x3652d953 & dataThirdShifted | dataUpper));
                        int dataLow = output[wordIndex] & 0xff;
                        int dataWord = ~((~dataPartial | 0x557285b4 | dataLow) - (0x557285b4 & dataPartial | dataLow));
                        double keyAsDouble = keyWord;
                        // Every comparison with NaN is false, so the ternary yields 1, 1 >>> 31 is
                        // 0, and the key word is shifted by zero.
                        int shiftedKey = keyWord << ((keyAsDouble < Double.NaN ? -1 : keyAsDouble == Double.NaN ? 0 : 1) >>> 31);
                        int adjustedKey = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
                        // a + b - 2 * (a & b) equals a ^ b, so the data word is XORed with the
                        // adjusted key.
                        int word = adjustedKey + dataWord - (adjustedKey & dataWord) * 2;
                        // Written back low byte first at wordIndex, the same order used to pack
                        // the word.
                        output[wordIndex] = (byte) word;
                        output[third] = (byte) (word >>> 8);
                        output[second] = (byte) (word >>> 16);
                        output[top] = (byte) (word >>> 24);
                        // (w ^ 4) + 2 * (w & 4) equals w + 4, which moves to the next word.
                        wordIndex = (wordIndex ^ 4) + (wordIndex & 4) * 2;
                        int length = output.length;
                        int negatedTail = 0 - output.length % 4;
                        long left = wordIndex;
                        long right = OffsetMath.combine(0, length & 2 | LengthMath.combine(negatedTail, -4, 1, length), negatedTail * 3, 1);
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
                        // Setup: (a ^ ~b) + 2 * (a | b) + 1 equals a + b, so the test is length -
                        // length % 4 <= 0, true when there is no whole word (e.g. length 3).
                        // output aliases data, so every write lands in the caller's array.
                        int length = data.length;
                        int negatedTail = 0 - data.length % 4;
                        if ((length ^ ~negatedTail) + (length | negatedTail) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        keyBytes = key;
                        output = input;
                        wordIndex = 0;
                        continue;
                    }
                case 511524454:
                    {
                        // Leftover-byte step: both indexes reduce to length - position, and k - c
                        // + 2 * (~k & c) equals k ^ c, so the data byte is XORed with the key byte
                        // at the same index.
                        int length = output.length;
                        int negated = 0 - position;
                        int restored = 0 - negated;
                        int otherLength = output.length;
                        byte current = output[(otherLength | negated) * 2 - (otherLength ^ negated)];
                        int keyLength = output.length;
                        byte keyByte = keyBytes[(negated ^ keyLength) + (keyLength & negated) * 2];
                        output[(length ^ restored) - (~length & restored) * 2] = (byte) ((byte) ((byte) keyByte - (byte) current)
                                + (byte) ((byte) 2 * (byte) (~keyByte & current)));
                        nextPosition = StepMath.combine(position, 3, ~position * 2, 1);
                        long left = position;
                        long right = 2;
                        if (((left < right ? -1 : left == right ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = output.length;
                        int negated = 0 - nextPosition;
                        // The key byte at length - nextPosition is only read; any comparison with
                        // NaN is false, so the ternary gives 1, flag stays 1, and state -746753280
                        // is taken.
                        double keyValue = (byte) keyBytes[(length | negated) - (0x9dab291 & ~negated & length) + ((negated | 0x9dab291) & length)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 1093626513;
                        }
                        if (flag != 0) {
                            state = -746753280;
                        }
                        position = nextPosition;
                        continue;
                    }
                default:
                    break;
            }
            // Reached after a case breaks or when no case matches; sends the loop back to the
            // default state.
            state = -365117735;
        }
    }

    // This file's own MaskMath: its combine differs from the package's.
    private static final class MaskMath {
        /**
         * Plain int sum with wrap-around; decodeBytes relies on this form to build OR results from
         * sums.
         */
        static int combine(int a, int b, int c, int d) {
            return a + b + c + d;
        }
    }
}
