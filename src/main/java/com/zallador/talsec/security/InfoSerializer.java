/*
 * Builds a JSON object describing an app's package name, its other package names, its version name
 * and its installer from the threat info an AppContext supplies. Every key string, the installer
 * fallback and the five static constants are made the same way: a local byte array is transformed
 * in place by decode, then turned into an interned UTF-8 String, so decode must finish before each
 * conversion. decode works on whole four-byte little-endian words first and then on the one to
 * three trailing bytes, combining data bytes with key bytes at matching positions.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InfoSerializer {
    public static final String keyEpsilon;
    public static final String keyDelta;
    public static final String keyGamma;
    public static final String keyBeta;
    public static final String keyAlpha;

    static {
        // Each constant takes the same two steps: decode the array in place, then build a UTF-8
        // String from it and intern it. Swapping the steps would build the String from bytes that
        // have not been transformed yet.
        byte[] epsilonBytes = {};
        decode(epsilonBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        keyEpsilon = new String(epsilonBytes, charset).intern();
        byte[] deltaBytes = {};
        decode(deltaBytes, new byte[]{});
        keyDelta = new String(deltaBytes, charset).intern();
        byte[] gammaBytes = {};
        decode(gammaBytes, new byte[]{});
        keyGamma = new String(gammaBytes, charset).intern();
        byte[] betaBytes = {};
        decode(betaBytes, new byte[]{});
        keyBeta = new String(betaBytes, charset).intern();
        byte[] alphaBytes = {};
        decode(alphaBytes, new byte[]{});
        keyAlpha = new String(alphaBytes, charset).intern();
    }

    /**
     * Calls getThreatInfo() again for each field and reads getPackageNames().length directly, so
     * that array must be non-null. Any JSONException from put reaches the caller unchanged.
     */
    public static JSONObject buildJson(AppContext infoProvider) throws JSONException {
        final JSONObject json = new JSONObject();

        byte[] packageNameKey = {};
        decode(packageNameKey, new byte[]{});
        json.put(new String(packageNameKey, StandardCharsets.UTF_8).intern(), infoProvider.getThreatInfo().getPackageName());

        final String[] packageNames = infoProvider.getThreatInfo().getPackageNames();
        // An empty array adds neither the first-name entry nor the array entry. For ["a","b","c"]
        // the first-name key gets "a" and the array key gets ["b","c"]. For ["a"] only the
        // first-name key is written.
        if (packageNames.length >= 1) {
            byte[] firstPackageNameKey = {};
            decode(firstPackageNameKey, new byte[]{});
            json.put(new String(firstPackageNameKey, StandardCharsets.UTF_8).intern(), packageNames[0]);

            if (packageNames.length > 1) {
                final JSONArray jsonArray = new JSONArray();
                for (int i = 1; i < packageNames.length; i++) {
                    jsonArray.put(packageNames[i]);
                }
                byte[] otherPackageNamesKey = {};
                decode(otherPackageNamesKey, new byte[]{});
                json.put(new String(otherPackageNamesKey, StandardCharsets.UTF_8).intern(), jsonArray);
            }
        }

        String versionName = infoProvider.getThreatInfo().getVersionName();
        // A null version name is stored as an empty string, so the version entry is always
        // written.
        if (versionName == null) versionName = "";
        byte[] versionNameKey = {};
        decode(versionNameKey, new byte[]{});
        json.put(new String(versionNameKey, StandardCharsets.UTF_8).intern(), versionName);

        String installerPackageName = infoProvider.getThreatInfo().getInstallerPackageName();
        // When there is no installer name, the value becomes text decoded from its own byte array,
        // so the installer entry is always present.
        if (installerPackageName == null) {
            byte[] installerFallback = {};
            decode(installerFallback, new byte[]{});
            installerPackageName = new String(installerFallback, StandardCharsets.UTF_8).intern();
        }
        byte[] installerKey = {};
        decode(installerKey, new byte[]{});
        json.put(new String(installerKey, StandardCharsets.UTF_8).intern(), installerPackageName);

        return json;
    }

    // Transforms data in place with the given key, driven by a flattened state machine.
    public static void decode(byte[] data, byte[] key) {
        // Neither array is copied. dataBuf and keyBuf are later set to these same references, so
        // the caller's data is changed in place and the key array can be written to as well.
        byte[] dataRef = data;
        byte[] keyBuf = null;
        int state = -1003175592;
        int remainder = 0;
        int tailIndex = 0;
        int offset = 0;
        byte[] dataBuf = null;
        while (true) {
            // Each pass derives a case selector from state through bitwise arithmetic alone. The
            // next assignment then sets a default state, so a case that continues without setting
            // state moves on from that default.
            int stateLow = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateHigh = state >>> 8;
            int stateMix = ~((~stateHigh | 0xbeb383ec | stateLow) - (stateHigh & 0xbeb383ec | stateLow));
            int stateKey = -1171264002 - (stateMix & 2 | -130029571 - stateMix);
            state = -1216566512;
            int flag = 1;
            switch (0xbdd888e4 ^ ~stateKey + (stateKey | 1) * 2) {
                case -1922532006:
                    {
                        int dataLength = dataBuf.length;
                        int negRemainder = 0 - remainder;
                        double probe = (byte) keyBuf[IndexMath.index(0, dataLength & 2 | OffsetMath.offset(negRemainder, -4, 1, dataLength), negRemainder * 3, 1)];
                        if ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 935800592;
                        } else {
                            state = -1671996003;
                        }
                        tailIndex = remainder;
                        continue;
                    }
                case -1486048729:
                    {
                        // (L & ~t) - (~L & t) equals L - t, the length rounded down to a multiple
                        // of four. Length 10 gives 8 and length 3 gives 0. Zero means there are no
                        // whole words, so the word step is not chosen; otherwise offset starts at
                        // 0 for it.
                        int dataLength = data.length;
                        int tail = 0 - (0 - data.length % 4);
                        if ((dataLength & ~tail) - (~dataLength & tail) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1515449616 : 935800592;
                        if (flag == 0) {
                            state = -10521562;
                        }
                        keyBuf = key;
                        dataBuf = dataRef;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        // Both indices reduce to length minus tailIndex. (s ^ ~t) + 2*(s | t) + 1
                        // equals s + t, so this key byte becomes the byte sum of the two values
                        // read.
                        int dataLength = dataBuf.length;
                        int negTail = 0 - tailIndex;
                        int targetIndex = (dataLength | negTail) * 2 - (dataLength ^ negTail);
                        byte target = keyBuf[targetIndex];
                        int lengthAgain = dataBuf.length;
                        byte source = keyBuf[(negTail | lengthAgain) - (~negTail & 0x45569591 & lengthAgain) + ((0x45569591 | negTail) & lengthAgain)];
                        keyBuf[targetIndex] = (byte) ((byte) ((byte) (source ^ ~target) + (byte) ((byte) 2 * (byte) (source | target))) + (byte) 1);
                        state = 935800592;
                        continue;
                    }
                case 256719606:
                    {
                        // For an offset that is a multiple of four this yields offset + 3. For
                        // offset 4: 4 - 1 - (4 | -4) = 3 - (-4) = 7. byteIndex2 and byteIndex1
                        // below reduce to offset + 2 and offset + 1 in the same way.
                        int byteIndex3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyHigh = (byte) keyBuf[byteIndex3];
                        // This picks one of two products depending on bit 24 of the sign-extended
                        // byte, and either way gives the byte shifted left by 24, the top byte of
                        // a little-endian word.
                        int keyHighPart = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int byteIndex2 = offsetPlusTwo - (offset & 2);
                        int keyByte2 = keyBuf[byteIndex2] & 0xff;
                        // For a value in 0..255, ~keyByte2 & 0x10000 is always 0x10000, so this is
                        // a left shift by 16. The same reasoning gives a shift by 8 for keyPart1.
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyPartial = PackMath.pack(keyPart2, keyHighPart, 1, -1 - keyPart2 | -1 - keyHighPart);
                        int byteIndex1 = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBuf[byteIndex1] & 0xff;
                        int keyPart1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyPartial2 = keyPart1 - 1 - (~keyPartial | keyPart1);
                        int keyByte0 = keyBuf[offset] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyPartial2 | 0xd2faa664)) - (keyPartial2 & 0xd2faa664 | keyByte0));
                        byte dataHigh = (byte) dataBuf[byteIndex3];
                        int dataHighPart = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (dataHigh & 0xfeffffff) * (~dataHigh & 0x1000000);
                        int dataByte2 = dataBuf[byteIndex2] & 0xff;
                        int dataPart2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataByte1 = dataBuf[byteIndex1] & 0xff;
                        int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = dataBuf[offset] & 0xff;
                        double keyWordValue = keyWord;
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataSum3 = -659933419 - (1983400305 - dataHighPart | dataHighPart & 2);
                        int dataSum2 = (dataSum3 ^ ~dataPart2) + (dataSum3 | dataPart2) * 2 + 1;
                        int dataSum1 = (dataSum2 ^ dataByte0) + (dataSum2 & dataByte0) * 2;
                        int dataWord = (dataSum1 | dataPart1) - (0x8249843b & ~dataPart1 & dataSum1) + ((dataPart1 | 0x8249843b) & dataSum1);
                        // mix returns a*b - c - d. With a = s | d and b = 2, (s | d)*2 - s - d
                        // equals s ^ d, so the new word is the key word XOR the data word. For s =
                        // 6 and d = 3: 7*2 - 6 - 3 = 5 = 6 ^ 3.
                        int result = MixMath.mix(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        // The result goes back in little-endian order to the same four positions
                        // it was read from.
                        dataBuf[offset] = (byte) result;
                        dataBuf[byteIndex1] = (byte) (result >>> 8);
                        dataBuf[byteIndex2] = (byte) (result >>> 16);
                        dataBuf[byteIndex3] = (byte) (result >>> 24);
                        // (x ^ 4) + (x & 4)*2 equals x + 4, so offset moves to the next word. 8
                        // gives 12 + 0 = 12.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int dataLength = dataBuf.length;
                        int negTail = 0 - dataBuf.length % 4;
                        long offsetLong = offset;
                        // This reduces to length + negTail, the length rounded down to a multiple
                        // of four. Words are processed while offset is below it, so length 10
                        // covers offsets 0 and 4 and leaves two trailing bytes.
                        long limit = (dataLength | negTail) * 2 - (dataLength ^ negTail);
                        int more = (offsetLong < limit ? -1 : offsetLong == limit ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = -1515449616;
                        } else {
                            state = 935800592;
                        }
                        if (more != 0) {
                            continue;
                        }
                        state = -10521562;
                        continue;
                    }
                case 1429728656:
                    {
                        // The trailing byte count, 0 to 3. A count below one means there is no
                        // tail to process.
                        remainder = dataBuf.length % 4;
                        long remainderLong = remainder;
                        long one = 1;
                        int below = (remainderLong < one ? -1 : remainderLong == one ? 0 : 1) >>> 31 & 1;
                        if (below == 0) {
                            state = 935800592;
                        }
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                case 1870596681:
                    // The only exit from the loop, so decode returns only through this case.
                    return;
                case 1879000533:
                    {
                        // Every index here reduces to length minus tailIndex. With length 10 and
                        // tailIndex 2 that is position 8. The byte expression (~k + 2*(k | 1)) ^ d
                        // ^ 1 equals k ^ d for every k, so a trailing byte is XORed with the key
                        // byte at the same position.
                        int dataLength = dataBuf.length;
                        int negTail = 0 - tailIndex;
                        int tail = 0 - negTail;
                        int tailOrLength = tail | dataLength;
                        int lengthB = dataBuf.length;
                        byte dataByte = dataBuf[(tail ^ lengthB) - (~lengthB & tail) * 2];
                        int lengthC = dataBuf.length;
                        byte keyByte = keyBuf[(negTail | lengthC) * 2 - (lengthC ^ negTail)];
                        dataBuf[tailOrLength - tail * 2 + (dataLength ^ tail ^ tailOrLength)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                        // ~t + 2t equals t - 1, so the remaining tail count drops by one for each
                        // trailing byte handled.
                        remainder = ~tailIndex + tailIndex * 2;
                        long tailLong = tailIndex;
                        long two = 2;
                        int below = (tailLong < two ? -1 : tailLong == two ? 0 : 1) >>> 31 & 1;
                        if (below == 0) {
                            state = 935800592;
                        }
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    // Any selector value not listed falls back to the same state many cases use,
                    // rather than leaving the loop.
                    state = 935800592;
                    continue;
            }
            state = -1058029970;
        }
    }

    // This file's own IndexMath: its index differs from the package's.
    private static final class IndexMath {
        static int index(int a, int b, int c, int d) {
            return b - c;
        }
    }

    // This file's own MixMath: its mix differs from the package's.
    private static final class MixMath {
        /**
         * Used only by the word step, where the arguments make it compute the XOR of its last two
         * values.
         */
        static int mix(int a, int b, int c, int d) {
            return a * b - c - d;
        }
    }
}
