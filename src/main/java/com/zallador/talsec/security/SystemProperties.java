/*
 * Offers static helpers that read values from the device: runCommandSafely and runCommand start a
 * process through startProcess and keep the first token of its standard output, read by
 * readFirstToken, while get and getInt call a String-taking method found by reflection and return
 * its non-empty result or an integer parsed from it. The reflected class and method names and the
 * Scanner delimiter come from byte arrays passed through mixBytes and read as UTF-8.
 * runCommandSafely, get and getInt catch every Exception and return null or 0; readFirstToken
 * catches only a missing token, and runCommand and startProcess let IOException through. mixBytes
 * rewrites its data in place with the key, four-byte words first and the tail bytes after.
 */
package com.zallador.talsec.security;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class SystemProperties {

    /** Reads the first token from the given stream, or null if there is none. */
    public static String readFirstToken(InputStream stream) {
        try {
            // The stream is not closed here; in runCommand the surrounding try-with-resources
            // closes it.
            Scanner scanner = new Scanner(stream);
            byte[] encoded = new byte[]{55, 99};
            mixBytes(encoded, new byte[]{});
            String delimiter = new String(encoded, StandardCharsets.UTF_8).intern();
            // Scanner treats the delimiter as a regular expression; next() throws
            // NoSuchElementException when the stream gives no token, and trim drops leading and
            // trailing whitespace from the token.
            return scanner.useDelimiter(delimiter).next().trim();
        } catch (NoSuchElementException ignored) {
        }
        return null;
    }

    /** Runs a command and returns its output, or null on failure. */
    public static String runCommandSafely(String cmd) {
        try {
            // Any Exception from runCommand, including an IOException from starting the process,
            // ends in null, so callers only ever see a string or null.
            return runCommand(cmd);
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Runs a command and returns its first output token, or null if unavailable. */
    public static String runCommand(String cmd) throws IOException {
        // try-with-resources closes the stream after reading, and skips the close call when
        // startProcess returns null.
        try (InputStream stream = startProcess(cmd)) {
            if (stream != null)
                return readFirstToken(stream);
        }

        return null;
    }

    /**
     * Looks up a value through reflection, returning null if it is unavailable or empty.
     *
     * @param key Argument passed to the looked-up method.
     */
    @SuppressLint("PrivateApi")
    public static String get(String key) {
        try {
            byte[] encodedClass = new byte[]{};
            mixBytes(encodedClass, new byte[]{});
            String className = new String(encodedClass, StandardCharsets.UTF_8).intern();
            // Class not found, method not found, and any exception thrown by the invoked method
            // all land in the catch and give null.
            Class<?> targetClass = Class.forName(className);
            byte[] encodedMethod = new byte[]{};
            mixBytes(encodedMethod, new byte[]{});
            String methodName = new String(encodedMethod, StandardCharsets.UTF_8).intern();
            Method m = targetClass.getMethod(methodName, String.class);
            // invoke with a null receiver only works for a static method; for an instance method
            // it throws, which is caught.
            String val = (String)m.invoke(null, key);
            // A null or empty value is treated the same as a failed lookup.
            if (val != null && !val.isEmpty())
                return val;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Looks up a value through reflection and parses it as an integer,
     * returning 0 if unavailable or unparsable.
     *
     * @param key Argument passed to the looked-up method.
     */
    public static int getInt(String key) {
        try {
            // A value of 42 gives 42, while a missing value and a non-numeric one such as 4x both
            // give 0, so callers cannot tell a real 0 from a failed lookup.
            String val = get(key);
            if (val != null)
                return Integer.parseInt(val);
        } catch (Exception ignored) {
        }
        return 0;
    }

    /** Starts a process and returns its output stream. */
    public static InputStream startProcess(String cmd) throws IOException {
        // Runtime.exec(String) splits cmd on whitespace into program and arguments without a
        // shell, so quotes and pipes are passed through as plain arguments.
        Process process = Runtime.getRuntime().exec(cmd);

        if (process == null)
            return null;

        // Only the process's standard output is returned; standard error is not read.
        return process.getInputStream();
    }

    /** Transforms the first array in place, using the second as key. */
    public static void mixBytes(byte[] data, byte[] key) {
        if (key.length == 0) return; // no key: the data stays as it is
        // input and data are the same array, so the transformation is visible in the caller's
        // array.
        byte[] input = data;
        byte[] keyBytes = null;
        // Each pass mixes state into a case label, resets state to a fallback value, and lets the
        // chosen case pick the next step; case 1870596681 ends the method.
        int state = -1003175592;
        int remainder = 0;
        int tailIndex = 0;
        int offset = 0;
        byte[] buffer = null;
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int low = state >>> 8;
            int folded = ~((~low | 0xbeb383ec | high) - (low & 0xbeb383ec | high));
            int adjusted = -1171264002 - (folded & 2 | -130029571 - folded);
            state = -1216566512;
            int flag = 1;
            switch (0xbdd888e4 ^ ~adjusted + (adjusted | 1) * 2) {
                case -1922532006: {
                    int length = buffer.length;
                    int negRemainder = 0 - remainder;
                    double keyValue = (byte) keyBytes[LinearMix.apply(0, length & 2 | BitMix.apply(negRemainder, -4, 1, length), negRemainder * 3, 1)];
                    if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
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
                case -1486048729: {
                    int length = data.length;
                    // The two negations cancel, leaving rem as length % 4; (a & ~b) - (~a & b) is
                    // a - b, so the test is length - length % 4 <= 0, true only for arrays shorter
                    // than four bytes.
                    int rem = 0 - (0 - data.length % 4);
                    if ((length & ~rem) - (~length & rem) <= 0) {
                        flag = 0;
                    }
                    state = flag != 0 ? -1515449616 : 935800592;
                    if (flag == 0) {
                        state = -10521562;
                    }
                    // keyBytes is indexed at the same positions as buffer, so key must be at least
                    // as long as data.
                    keyBytes = key;
                    buffer = input;
                    offset = 0;
                    continue;
                }
                case -497756741: {
                    int length = buffer.length;
                    int negIndex = 0 - tailIndex;
                    // pos and the index of other both reduce to length - tailIndex, so other
                    // equals current and (c ^ ~c) + 2*c + 1 = -1 + 2c + 1 leaves the key byte
                    // doubled in the caller's key array.
                    int pos = (length | negIndex) * 2 - (length ^ negIndex);
                    byte current = keyBytes[pos];
                    int length1 = buffer.length;
                    byte other = keyBytes[(negIndex | length1) - (~negIndex & 0x45569591 & length1) + ((0x45569591 | negIndex) & length1)];
                    keyBytes[pos] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                    state = 935800592;
                    continue;
                }
                case 256719606: {
                    // With offset a multiple of 4, offset | 0xfffffffc is -4, so idx3 is offset +
                    // 3; likewise idx2 is offset + 2 and idx1 is offset + 1, giving 8, 9, 10 and
                    // 11 for offset 8.
                    int idx3 = offset - 1 - (offset | 0xfffffffc);
                    byte k3 = (byte) keyBytes[idx3];
                    // This equals k3 << 24 for either sign of the byte, because exactly one of the
                    // two products is non-zero.
                    int k3Word = (k3 & 0x1000000) * (k3 | 0x1000000) + (k3 & 0xfeffffff) * (~k3 & 0x1000000);
                    int offsetPlus2 = offset + 2;
                    int idx2 = offsetPlus2 - (offset & 2);
                    int k2 = keyBytes[idx2] & 0xff;
                    // With k2 in 0 to 255, ~k2 & 0x10000 is always 0x10000, so k2Word is k2 << 16;
                    // k1Word and d1Word are shifts by 8 in the same way.
                    int k2Word = k2 * (~k2 & 0x10000);
                    int keyHigh = WordMix.apply(k2Word, k3Word, 1, -1 - k2Word | -1 - k3Word);
                    int idx1 = offsetPlus2 + (-1 - offset | 0xfffffffe);
                    int k1 = keyBytes[idx1] & 0xff;
                    int k1Word = k1 * (~k1 & 0x100);
                    int keyPart = k1Word - 1 - (~keyHigh | k1Word);
                    int k0 = keyBytes[offset] & 0xff;
                    int keyWord = ~((k0 | (~keyPart | 0xd2faa664)) - (keyPart & 0xd2faa664 | k0));
                    byte d3 = (byte) buffer[idx3];
                    int d3Word = (d3 & 0x1000000) * (d3 | 0x1000000) + (d3 & 0xfeffffff) * (~d3 & 0x1000000);
                    int d2 = buffer[idx2] & 0xff;
                    int d2Word = d2 * (~d2 & 0x10000);
                    int d1 = buffer[idx1] & 0xff;
                    int d1Word = d1 * (~d1 & 0x100);
                    int d0 = buffer[offset] & 0xff;
                    double keyValue = keyWord;
                    // Comparisons with NaN are all false, so the ternary yields 1, 1 >>> 31 is 0,
                    // and shiftedKey equals keyWord.
                    int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                    int dataPart1 = -659933419 - (1983400305 - d3Word | d3Word & 2);
                    int dataPart2 = (dataPart1 ^ ~d2Word) + (dataPart1 | d2Word) * 2 + 1;
                    int dataPart3 = (dataPart2 ^ d0) + (dataPart2 & d0) * 2;
                    int dataWord = (dataPart3 | d1Word) - (0x8249843b & ~d1Word & dataPart3) + ((d1Word | 0x8249843b) & dataPart3);
                    int result = ByteMix.apply(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                    // The word goes back low byte first, so it replaces exactly the four bytes it
                    // was built from.
                    buffer[offset] = (byte) result;
                    buffer[idx1] = (byte) (result >>> 8);
                    buffer[idx2] = (byte) (result >>> 16);
                    buffer[idx3] = (byte) (result >>> 24);
                    // (offset ^ 4) + 2*(offset & 4) is offset + 4, keeping offset a multiple of 4
                    // as the index formulas need.
                    offset = (offset ^ 4) + (offset & 4) * 2;
                    int length = buffer.length;
                    int negRem = 0 - buffer.length % 4;
                    long current = offset;
                    // (a | b)*2 - (a ^ b) is a + b, so limit is length minus length % 4; for
                    // length 10 words start at 0 and 4 and the loop stops at offset 8.
                    long limit = (length | negRem) * 2 - (length ^ negRem);
                    int more = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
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
                case 1429728656: {
                    // remainder counts the bytes after the last full word; a value below 1 means
                    // there is no tail to process.
                    remainder = buffer.length % 4;
                    long current = remainder;
                    long one = 1;
                    int none = (current < one ? -1 : current == one ? 0 : 1) >>> 31 & 1;
                    if (none == 0) {
                        state = 935800592;
                    }
                    if (none != 0) {
                        continue;
                    }
                    break;
                }
                case 1870596681:
                    return;
                case 1879000533: {
                    int length = buffer.length;
                    int negIndex = 0 - tailIndex;
                    int index = 0 - negIndex;
                    int combined = index | length;
                    int length1 = buffer.length;
                    // The read index, key index and write index all reduce to length - tailIndex;
                    // with length 10 and remainder 2 this handles bytes 8 and then 9.
                    byte current = buffer[(index ^ length1) - (~length1 & index) * 2];
                    int length2 = buffer.length;
                    byte keyByte = keyBytes[(negIndex | length2) * 2 - (length2 ^ negIndex)];
                    // ~k + 2*(k | 1) equals k ^ 1 and the trailing ^ 1 cancels it, so the tail
                    // byte is XORed with the key byte at its position.
                    buffer[combined - index * 2 + (length ^ index ^ combined)] = (byte) ((byte) ~keyByte
                            + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ current ^ 1);
                    // ~t + 2*t is t - 1, so tailIndex drops by one per byte; a remainder of 3
                    // handles length - 3, length - 2 and length - 1.
                    remainder = ~tailIndex + tailIndex * 2;
                    long position = tailIndex;
                    long two = 2;
                    // lower is 1 only when tailIndex is below 2, that is at the last tail byte.
                    int lower = (position < two ? -1 : position == two ? 0 : 1) >>> 31 & 1;
                    if (lower == 0) {
                        state = 935800592;
                    }
                    if (lower != 0) {
                        continue;
                    }
                    break;
                }
                default:
                    state = 935800592;
                    continue;
            }
            state = -1058029970;
        }
    }

    // This file's own LinearMix: its apply differs from the package's.
    private static final class LinearMix {
        static int apply(int a, int b, int c, int d) {
            // Ignores a and d and returns b - c; mixBytes uses it to index the key byte read
            // before the tail loop.
            return b - c;
        }
    }
}
