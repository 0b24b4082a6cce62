/*
 * Initializes a Cipher, retrying only when the device runs API level 29 (Q); every other level
 * gets exactly one attempt. Both parameters are null-checked first through Kotlin Intrinsics, and
 * the parameter names are decoded in place by unscramble before use. After a failed attempt the
 * thread sleeps RETRY_DELAY_MS, unless it is the main thread or no attempt is left. When every
 * attempt fails, a ProviderException is thrown with the last failure as its cause and a message
 * built around the attempt count. rethrow lets an InterruptedException leave the method without a
 * throws clause.
 */
package com.zallador.talsec.security;

import android.os.Build;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.ProviderException;

import javax.crypto.Cipher;

public final class CipherInitRetry {

    /**
     * Attempt cap, used only on API 29; on every other level maxAttempts is 1 and this value is
     * not consulted.
     */
    public static final int MAX_RETRIES = 3;
    /**
     * Pause after a failed, non-final attempt; for example, three failures off the main thread on
     * API 29 sleep twice, about 100 ms in total, before the final throw.
     */
    public static final long RETRY_DELAY_MS = 50L;

    /**
     * The class has no instance fields, so this one instance can serve all callers.
     */
    public static final CipherInitRetry INSTANCE = new CipherInitRetry();

    /**
     * Initializes the given {@link Cipher} with the given opmode and key.
     * <br><br>
     * On API level 29 the initialization is attempted up to three times; between attempts
     * the calling thread waits briefly unless it is the main thread.
     *
     * @param cipher a {@link Cipher} object
     * @param opmode the operation mode of this cipher. this is one of the following:
     *               {@link Cipher#ENCRYPT_MODE}, {@link Cipher#DECRYPT_MODE},
     *               {@link Cipher#WRAP_MODE} or {@link Cipher#UNWRAP_MODE}
     * @param key    the encryption key
     * @throws InvalidKeyException if the given key is inappropriate for initializing this
     *                             cipher, or its keysize exceeds the maximum allowable keysize
     *                             (as determined from the configured jurisdiction policy files).
     * @throws UnsupportedOperationException if the requested operation is not supported
     * @throws ProviderException if every initialization attempt fails
     */
    public final void initCipherWithRetry(
            Cipher cipher,
            int opmode,
            Key key
    ) throws InvalidKeyException, UnsupportedOperationException, ProviderException {

        {
            // The null-check message is stored as bytes and decoded in place before it becomes a
            // String; intern returns the canonical pooled copy.
            byte[] data1 = new byte[]{};
            unscramble(data1, new byte[0]);
            // A null cipher throws here, before any init attempt or sleep.
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(cipher, new String(data1, StandardCharsets.UTF_8).intern());
        }

        {
            byte[] data2 = new byte[]{};
            unscramble(data2, new byte[0]);
            // A null key is rejected the same way, so the loop below always works with non-null
            // arguments.
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(key, new String(data2, StandardCharsets.UTF_8).intern());
        }

        // Example: on API 29 the loop runs with i = 0, 1, 2; on any other level it runs once, so a
        // single ProviderException goes straight to the final throw.
        int maxAttempts = Build.VERSION.SDK_INT == Build.VERSION_CODES.Q ? MAX_RETRIES : 1;
        // myLooper is null on a thread without a Looper; then null is compared with the main
        // thread, the result is false, and such a thread is treated as a background thread that
        // may sleep.
        Looper looper = Looper.myLooper();
        boolean onMainThread = kotlin.jvm.internal.Intrinsics.areEqual(looper != null ? looper.getThread() : null, Looper.getMainLooper().getThread());
        // Holds the latest failure so it becomes the cause of the final exception; maxAttempts is
        // at least 1, so the loop always runs at least once.
        ProviderException lastException = null;

        for (int i = 0; i < maxAttempts; i++) {
            try {
                // Success returns at once; only ProviderException is caught, so
                // InvalidKeyException and UnsupportedOperationException leave on the first attempt
                // without a retry.
                cipher.init(opmode, key);
                return;
            } catch (ProviderException e) {
                lastException = e;
                // No sleep after the last attempt, and never on the main thread, where retries run
                // back to back without a pause.
                if (i < (maxAttempts - 1) && !onMainThread) {
                    try {
                        Thread.sleep(RETRY_DELAY_MS);
                    } catch (InterruptedException interrupted) {
                        // Thread.sleep clears the interrupt status when it throws; the
                        // InterruptedException is thrown on unchanged, and rethrow hides its
                        // checked type.
                        throw rethrow(interrupted);
                    }
                }
            }
        }

        // The message prefix and suffix are decoded separately and joined around maxAttempts, e.g.
        // the number 3 on API 29.
        byte[] messageStart = new byte[]{};
        unscramble(messageStart, new byte[0]);
        byte[] messageEnd = new byte[]{};
        unscramble(messageEnd, new byte[0]);
        throw new ProviderException(new String(messageStart, StandardCharsets.UTF_8).intern() + maxAttempts
                + new String(messageEnd, StandardCharsets.UTF_8).intern(), lastException);
    }

    // Decodes the data in place with the given key.
    public static void unscramble(byte[] data, byte[] key) {
        // Decodes in place: target is the caller's array, so the changes are seen through the
        // caller's reference. The loop is a state machine: each pass mixes state into a case
        // selector, runs one case, and sets the next state, until the return case is reached.
        byte[] target = data;
        byte[] source = null;
        int state = -1003175592;
        int nextTail = 0;
        int tail = 0;
        int offset = 0;
        byte[] buffer = null;
        // Each case either sets state and continues, or breaks to the shared assignment at the
        // bottom of the loop, which picks the next step.
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int merged = ~((~shifted | 0xbeb383ec | high) - (shifted & 0xbeb383ec | high));
            int folded = -1171264002 - (merged & 2 | -130029571 - merged);
            state = -1216566512;
            int flag = 1;
            switch (0xbdd888e4 ^ ~folded + (folded | 1) * 2) {
                case -1922532006:
                    {
                        // Reads the key byte at index length - nextTail for the next tail
                        // position, then makes nextTail the current tail.
                        int length = buffer.length;
                        int negTail = 0 - nextTail;
                        double value = (byte) source[BoundMath.combine(0, length & 2 | LengthMath.combine(negTail, -4, 1, length), negTail * 3, 1)];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 935800592;
                        } else {
                            state = -1671996003;
                        }
                        tail = nextTail;
                        continue;
                    }
                case -1486048729:
                    {
                        // Setup step: key becomes source, the data array becomes buffer, and
                        // offset starts at 0. length - length % 4 gives the bytes in whole 4-byte
                        // words; when that is 0 (fewer than 4 bytes), the word loop is skipped.
                        int length = data.length;
                        int remainder = 0 - (0 - data.length % 4);
                        if ((length & ~remainder) - (~length & remainder) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1515449616 : 935800592;
                        if (flag == 0) {
                            state = -10521562;
                        }
                        source = key;
                        buffer = target;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tail;
                        // The expression reduces to length - tail, so this step rewrites a byte of
                        // the key array itself, not the data, at the current tail position.
                        int index = (length | negTail) * 2 - (length ^ negTail);
                        byte current = source[index];
                        int length1 = buffer.length;
                        byte other = source[(negTail | length1) - (~negTail & 0x45569591 & length1) + ((0x45569591 | negTail) & length1)];
                        source[index] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        state = 935800592;
                        continue;
                    }
                case 256719606:
                    {
                        // For an offset that is a multiple of 4, top is offset + 3, second is
                        // offset + 2 and first is offset + 1, so one word spans four consecutive
                        // bytes.
                        int top = offset - 1 - (offset | 0xfffffffc);
                        byte keyTop = (byte) source[top];
                        int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int plusTwo = offset + 2;
                        int second = plusTwo - (offset & 2);
                        int keyByte2 = source[second] & 0xff;
                        int keyShift2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyPart = OrMath.combine(keyShift2, keyHigh, 1, -1 - keyShift2 | -1 - keyHigh);
                        int first = plusTwo + (-1 - offset | 0xfffffffe);
                        int keyByte1 = source[first] & 0xff;
                        int keyShift1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyPart2 = keyShift1 - 1 - (~keyPart | keyShift1);
                        int keyByte0 = source[offset] & 0xff;
                        // The key bytes are assembled little-endian into one int: byte offset is
                        // the lowest, byte top the highest.
                        int keyWord = ~((keyByte0 | (~keyPart2 | 0xd2faa664)) - (keyPart2 & 0xd2faa664 | keyByte0));
                        byte dataTop = (byte) buffer[top];
                        int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                        int dataByte2 = buffer[second] & 0xff;
                        int dataShift2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataByte1 = buffer[first] & 0xff;
                        int dataShift1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = buffer[offset] & 0xff;
                        double keyValue = keyWord;
                        int keyShifted = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataPart = -659933419 - (1983400305 - dataHigh | dataHigh & 2);
                        int dataPart2 = (dataPart ^ ~dataShift2) + (dataPart | dataShift2) * 2 + 1;
                        int dataPart3 = (dataPart2 ^ dataByte0) + (dataPart2 & dataByte0) * 2;
                        // The data bytes at the same four indices are assembled into dataWord in
                        // the same order.
                        int dataWord = (dataPart3 | dataShift1) - (0x8249843b & ~dataShift1 & dataPart3) + ((dataShift1 | 0x8249843b) & dataPart3);
                        int word = XorMath.combine(keyShifted | dataWord, 2, keyShifted, dataWord);
                        // The combined word is written back little-endian over the same four data
                        // bytes, so the word keeps its position in the array.
                        buffer[offset] = (byte) word;
                        buffer[first] = (byte) (word >>> 8);
                        buffer[second] = (byte) (word >>> 16);
                        buffer[top] = (byte) (word >>> 24);
                        // (offset ^ 4) + (offset & 4) * 2 equals offset + 4, because x + y = (x ^
                        // y) + 2 * (x & y).
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int negRemainder = 0 - buffer.length % 4;
                        long position = offset;
                        // limit is length + negRemainder, i.e. length - length % 4; for length 10
                        // the words at 0 and 4 are processed and bytes 8 and 9 are left for the
                        // tail steps.
                        long limit = (length | negRemainder) * 2 - (length ^ negRemainder);
                        int more = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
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
                        // Number of tail bytes left after the whole words, from 0 to 3.
                        nextTail = buffer.length % 4;
                        long remainder = nextTail;
                        long threshold = 1;
                        int below = (remainder < threshold ? -1 : remainder == threshold ? 0 : 1) >>> 31 & 1;
                        if (below == 0) {
                            state = 935800592;
                        }
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                case 1870596681:
                    // The only exit from the loop; the data array holds the decoded bytes at this
                    // point.
                    return;
                case 1879000533:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tail;
                        int posTail = 0 - negTail;
                        int either = posTail | length;
                        int length1 = buffer.length;
                        // Both indices reduce to length - tail, so the tail byte and the key byte
                        // at the same position are combined.
                        byte current = buffer[(posTail ^ length1) - (~length1 & posTail) * 2];
                        int length2 = buffer.length;
                        byte keyByte = source[(negTail | length2) * 2 - (length2 ^ negTail)];
                        buffer[either - posTail * 2 + (length ^ posTail ^ either)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ current ^ 1);
                        // ~tail + tail * 2 equals tail - 1, so the tail steps walk forward from
                        // the first leftover byte toward the end.
                        nextTail = ~tail + tail * 2;
                        long position = tail;
                        long threshold = 2;
                        int below = (position < threshold ? -1 : position == threshold ? 0 : 1) >>> 31 & 1;
                        if (below == 0) {
                            state = 935800592;
                        }
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    // Any unmatched selector sends the loop to the same state as the other
                    // fallback paths.
                    state = 935800592;
                    continue;
            }
            state = -1058029970;
        }
    }

    // Rethrows the given exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original Throwable itself is thrown; the
        // RuntimeException return type lets callers write throw rethrow(e) so the compiler treats
        // the path as ending.
        throw (T) thrown;
    }
}
