/*
 * Times named operations: startOperation records the wall-clock start in startTimes for a name
 * that is not already there, and endOperation removes that entry, computes the elapsed
 * milliseconds and hands them with the name to the logger installed by setLogger. All state is
 * static and shared through the INSTANCE singleton; startTimes is a synchronized LinkedHashMap,
 * and logger is volatile, written under loggerLock and read without it. An operation is logged
 * only if startOperation ran for the same name before endOperation. Every string the class builds
 * comes from a byte array passed through decrypt, an in-place byte transform.
 */
package com.zallador.talsec.security;

import com.zallador.talsec_security.security.api.TalsecLoggable;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class TalsecTimer {
    /**
     * Decoded once in a static initializer from a byte array passed through decrypt, as tagSuffix
     * is below.
     */
    public static final String tagPrefix;

    static {
        byte[] prefixBytes = new byte[]{};
        decrypt(prefixBytes, new byte[]{});
        tagPrefix = new String(prefixBytes, StandardCharsets.UTF_8).intern();
    }

    public static final String tagSuffix;

    static {
        byte[] suffixBytes = new byte[]{};
        decrypt(suffixBytes, new byte[]{});
        tagSuffix = new String(suffixBytes, StandardCharsets.UTF_8).intern();
    }

    /**
     * Every method works on static fields, so all callers share the same timings and logger
     * whichever reference they use.
     */
    public static final TalsecTimer INSTANCE = new TalsecTimer();
    /**
     * Maps an operation name to its start time in milliseconds from System.currentTimeMillis; the
     * synchronized wrapper serializes each single call and LinkedHashMap keeps insertion order. An
     * entry lives from startOperation until endOperation removes it.
     */
    public static final Map<String, Long> startTimes;

    static {
        byte[] expressionBytes = new byte[]{};
        decrypt(expressionBytes, new byte[]{});
        Map<String, Long> map = Collections.synchronizedMap(new LinkedHashMap<>());
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(map, new String(expressionBytes, StandardCharsets.UTF_8).intern());
        startTimes = map;
    }

    /**
     * Read once per endOperation without taking loggerLock; volatile makes a logger set on one
     * thread visible to the others.
     */
    public static volatile TalsecLoggable logger;

    public static final ReentrantLock loggerLock;

    static {
        loggerLock = new ReentrantLock();
    }

    /**
     * The argument is not null-checked, so passing null turns logging off, since endOperation
     * skips a null logger.
     */
    public final void setLogger(TalsecLoggable talsecLoggable) {
        Lock lock = loggerLock;
        lock.lock();
        try {
            logger = talsecLoggable;
        } finally {
            lock.unlock();
        }
    }

    /**
     * A name already in startTimes keeps its first start time, so a second startOperation before
     * endOperation does not restart the clock.
     */
    public final void startOperation(final String operation) {
        byte[] paramNameBytes = new byte[]{};
        decrypt(paramNameBytes, new byte[]{});
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(operation, new String(paramNameBytes, StandardCharsets.UTF_8).intern());
        if (!startTimes.containsKey(operation)) {
            startTimes.put(operation, System.currentTimeMillis());
        } else {
            byte[] first = new byte[]{};
            decrypt(first, new byte[]{});
            new String(first, StandardCharsets.UTF_8).intern();
            byte[] second = new byte[]{};
            decrypt(second, new byte[]{});
            new String(second, StandardCharsets.UTF_8).intern();
            byte[] third = new byte[]{};
            decrypt(third, new byte[]{});
            new String(third, StandardCharsets.UTF_8).intern();
        }
    }

    /**
     * The entry is removed before logging, so a later endOperation for the same name finds no
     * start time and logs nothing until startOperation runs again.
     */
    public final void endOperation(final String operation) {
        byte[] paramNameBytes = new byte[]{};
        decrypt(paramNameBytes, new byte[]{});
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(operation, new String(paramNameBytes, StandardCharsets.UTF_8).intern());
        Long l = startTimes.get(operation);
        String message;
        if (l != null) {
            long longValue = l;
            startTimes.remove(operation);
            // Elapsed wall-clock milliseconds, e.g. start 1000 and now 1250 give 250; it can be
            // negative if the system clock is set back in between.
            long currentTimeMillis = System.currentTimeMillis() - longValue;
            try {
                // Copying the volatile field once means the null check and the call use the same
                // logger even if setLogger runs meanwhile.
                TalsecLoggable talsecLoggable = logger;
                if (talsecLoggable != null) {
                    talsecLoggable.operationLog(currentTimeMillis, operation);
                }
                return;
            } catch (Exception e) {
                byte[] first = new byte[]{};
                decrypt(first, new byte[]{});
                new String(first, StandardCharsets.UTF_8).intern();
                e.getMessage();
                byte[] second = new byte[]{};
                decrypt(second, new byte[]{});
                new String(second, StandardCharsets.UTF_8).intern();
                byte[] messageBytes = new byte[]{-17, -20};
                decrypt(messageBytes, new byte[]{});
                message = new String(messageBytes, StandardCharsets.UTF_8);
            }
        } else {
            byte[] first = new byte[]{};
            decrypt(first, new byte[]{});
            new String(first, StandardCharsets.UTF_8).intern();
            byte[] second = new byte[]{};
            decrypt(second, new byte[]{});
            new String(second, StandardCharsets.UTF_8).intern();
            byte[] third = new byte[]{};
            decrypt(third, new byte[]{});
            message = new String(third, StandardCharsets.UTF_8);
        }
        message.intern();
    }

    // Decodes the data bytes in place with the key; the control flow is a flattened state machine.
    public static void decrypt(byte[] data, byte[] key) {
        if (key.length == 0) return; // no key: the data stays as it is
        // buffer and keyBytes are later set to these same arrays, so every write in the cases
        // below lands in the caller's data or key.
        byte[] source = data;
        byte[] keyBytes = null;
        int tail = 0;
        int offset = 0;
        int remaining = 0;
        int state = 1516727821;
        byte[] buffer = null;
        while (true) {
            // Each pass derives the switch selector from state through this bit mixing and
            // StateMix rather than switching on state itself; state is preset to -365117735 and
            // replaced by whatever the chosen case sets.
            int masked = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int blended = StateMix.mix(0x26cc2060 & ~masked & shifted, shifted, masked, (masked | 0x26cc2060) & shifted);
            int folded = (blended ^ 0x264c5215) + (blended & 0x264c5215) * 2;
            state = -365117735;
            int flag = 1;
            switch (~folded + (folded | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        // With n = -tail, (length ^ n) + (length & n) * 2 equals length - tail,
                        // and the IndexMix call below reduces to the same index, so current and
                        // other are one byte and the result 2x - 0 doubles that key byte, with
                        // byte wrap-around, in the caller's key array.
                        int length = buffer.length;
                        int negTail = 0 - tail;
                        int index = (length ^ negTail) + (length & negTail) * 2;
                        byte current = keyBytes[index];
                        int lengthAgain = buffer.length;
                        int tailValue = 0 - negTail;
                        int tailOrLength = tailValue | lengthAgain;
                        byte other = keyBytes[IndexMix.mix(tailValue, 2, tailOrLength, lengthAgain ^ tailValue ^ tailOrLength)];
                        keyBytes[index] = (byte) ((byte) ((byte) 2 * (byte) (other | current)) - (byte) (other ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        // remaining is the count of bytes after the last whole 4-byte word; when
                        // it is 0 the comparison with 1 is negative and control goes to
                        // -458924450.
                        remaining = buffer.length % 4;
                        long count = remaining;
                        long one = 1;
                        if (((count < one ? -1 : count == one ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        int highIndex = StateMix.mix(0xb82b9fa4 & offset, offset, 3, 0xb82b9fa7 & offset);
                        byte keyHigh = keyBytes[highIndex];
                        int keyHighWord = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int before = offset - 1;
                        // For offset a multiple of 4, offset - 1 - (offset | 0xfffffffd) is offset
                        // + 2 and offset - 1 - (offset | 0xfffffffe) is offset + 1; the key word
                        // and data word are each assembled low byte first from the same four
                        // positions.
                        int midHighIndex = before - (offset | 0xfffffffd);
                        int keyMidHigh = keyBytes[midHighIndex] & 0xff;
                        int keyMidHighWord = keyMidHigh * (~keyMidHigh & 0x10000);
                        int keyUpper = WordMix.mix(keyMidHighWord, keyHighWord, 1, -1 - keyMidHighWord | -1 - keyHighWord);
                        int midLowIndex = before - (offset | 0xfffffffe);
                        int keyMidLow = keyBytes[midLowIndex] & 0xff;
                        int keyMidLowWord = keyMidLow * (~keyMidLow & 0x100);
                        int keyPartial = keyMidLowWord - 1 - (~keyUpper | keyMidLowWord);
                        int keyLow = keyBytes[offset] & 0xff;
                        int keyWord = WordMix.mix(keyPartial, keyLow, 1, -1 - keyPartial | -1 - keyLow);
                        byte dataHigh = buffer[highIndex];
                        int dataHighWord = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (dataHigh & 0xfeffffff) * (~dataHigh & 0x1000000);
                        int dataMidHigh = buffer[midHighIndex] & 0xff;
                        int dataUpper = (dataMidHigh * (~dataMidHigh & 0x10000) & ~dataHighWord) + dataHighWord;
                        int dataMidLow = buffer[midLowIndex] & 0xff;
                        int dataMidLowWord = dataMidLow * (~dataMidLow & 0x100);
                        int dataPartial = ~((~dataMidLowWord | 0x3652d953 | dataUpper) - (0x3652d953 & dataMidLowWord | dataUpper));
                        int dataLow = buffer[offset] & 0xff;
                        int dataWord = ~((~dataPartial | 0x557285b4 | dataLow) - (0x557285b4 & dataPartial | dataLow));
                        double keyValue = keyWord;
                        // keyValue < NaN and keyValue == NaN are both false, so the comparison
                        // yields 1, 1 >>> 31 is 0, and keyWord is shifted by 0.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int maskedKey = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
                        // m + d - 2 * (m & d) equals m ^ d, so the data word is XORed with
                        // maskedKey and written back low byte first.
                        int result = maskedKey + dataWord - (maskedKey & dataWord) * 2;
                        buffer[offset] = (byte) result;
                        buffer[midLowIndex] = (byte) (result >>> 8);
                        buffer[midHighIndex] = (byte) (result >>> 16);
                        buffer[highIndex] = (byte) (result >>> 24);
                        // (offset ^ 4) + (offset & 4) * 2 is offset + 4 for any offset.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int negRemainder = 0 - buffer.length % 4;
                        long position = offset;
                        long limit = BoundMix.mix(0, length & 2 | MaskMix.mix(negRemainder, -4, 1, length), negRemainder * 3, 1);
                        // The word loop goes on while offset is below limit; otherwise control
                        // moves to -169475207.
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
                        // With n = -(length % 4), (length ^ ~n) + (length | n) * 2 + 1 equals
                        // length + n, the byte count in whole words; e.g. length 6 gives 4 and the
                        // word loop runs, while length 3 gives 0 and it is skipped.
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        if ((length ^ ~negRemainder) + (length | negRemainder) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        // Nothing is copied: keyBytes aliases key and buffer aliases data.
                        keyBytes = key;
                        buffer = source;
                        offset = 0;
                        continue;
                    }
                case 511524454:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tail;
                        int tailValue = 0 - negTail;
                        int lengthAgain = buffer.length;
                        // The read and write subscripts all reduce to length - tail, and (o - c) +
                        // 2 * (~o & c) equals o ^ c, so that data byte is XORed with the key byte
                        // at the same index; e.g. length 7 and tail 3 touch index 4.
                        byte current = buffer[(lengthAgain | negTail) * 2 - (lengthAgain ^ negTail)];
                        int lengthOnceMore = buffer.length;
                        byte other = keyBytes[(negTail ^ lengthOnceMore) + (lengthOnceMore & negTail) * 2];
                        buffer[(length ^ tailValue) - (~length & tailValue) * 2] = (byte) ((byte) ((byte) other - (byte) current)
                                + (byte) ((byte) 2 * (byte) (~other & current)));
                        remaining = StepMix.mix(tail, 3, ~tail * 2, 1);
                        long count = tail;
                        long two = 2;
                        // A tail below 2 ends the tail handling through -458924450.
                        if (((count < two ? -1 : count == two ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = buffer.length;
                        int negRemaining = 0 - remaining;
                        // A comparison with NaN gives 1 here, so flag stays 1, the next state is
                        // -746753280, and tail takes the value of remaining.
                        double value = keyBytes[(length | negRemaining) - (0x9dab291 & ~negRemaining & length) + ((negRemaining | 0x9dab291) & length)];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 1093626513;
                        }
                        if (flag != 0) {
                            state = -746753280;
                        }
                        tail = remaining;
                        continue;
                    }
                default:
                    break;
            }
            // Cases that break, and any selector without a case, fall back to state -365117735.
            state = -365117735;
        }
    }

    // This file's own IndexMix: its mix differs from the package's.
    private static final class IndexMix {
        /**
         * With a = tail, b = 2, c = tail | length and d = length ^ tail ^ c, d equals tail &
         * length, so c + d - 2 * tail is length - tail.
         */
        static int mix(int a, int b, int c, int d) {
            return c + d - a * b;
        }
    }
}
