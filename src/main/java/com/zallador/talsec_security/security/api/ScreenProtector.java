/*
 * Holds one decoded string constant and manages screen-capture and screen-recording callbacks for
 * an activity. Static initialization decodes a byte array in place with decode, interns it as a
 * UTF-8 string in TEXT, then creates the single instance. registerScreenCallbacks builds a
 * ScreenCaptureGuard and a ScreenRecordingDetector on its first call only, passing each a string
 * decoded the same way. On every call it registers both with the given activity, and
 * unregisterScreenCallbacks detaches them. decode is a switch-driven loop of the same shape as the
 * one in MemoryRewrite, with its own state constants: a length check, a full-block step, and steps
 * over the trailing bytes and the key.
 */
package com.zallador.talsec_security.security.api;

import android.app.Activity;

import com.zallador.talsec.security.IntCombine;
import com.zallador.talsec.security.IntFold;
import com.zallador.talsec.security.AddSubMath;
import com.zallador.talsec.security.IntReduce;
import com.zallador.talsec.security.ScreenCaptureGuard;
import com.zallador.talsec.security.ScreenRecordingDetector;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class ScreenProtector {

    public static final String TEXT;

    /**
     * Set by the first registerScreenCallbacks call and kept for later calls, even after
     * unregistering.
     */
    public static ScreenCaptureGuard primaryCallbacks;
    public static ScreenRecordingDetector secondaryCallbacks;
    /**
     * Set before the factories run, so later calls never create new instances. If a factory
     * throws, later calls only register whichever field is non-null.
     */
    public static boolean registered;

    public static final ScreenProtector INSTANCE;

    static {

        // decode works in place, so textBytes holds the decoded bytes by the time they become
        // TEXT.
        byte[] textBytes = {};
        decode(textBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        TEXT = new String(textBytes, charset).intern();

        INSTANCE = new ScreenProtector();

    }

    /**
     * Decodes {@code data} in place using {@code key}. Written as a state machine:
     * each pass derives the next step from the current state value.
     */
    public static void decode(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] buffer = null;
        int state = -585497720;
        int tailIndex = 0;
        int offset = 0;
        int nextTail = 0;
        byte[] keyBytes = null;
        while (true) {
            // stateHigh equals state << 24: with bit 24 set the first product is the shift and the
            // second is zero, otherwise the reverse.
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int stateMixed = ~((~stateShifted | 0xf1cb17fb | stateHigh) - (stateShifted & 0xf1cb17fb | stateHigh));
            int stateAdjusted = -1081514022 - (stateMixed & 2 | -10362931 - stateMixed);
            int stateKey = IntFold.compute(stateAdjusted | 0xe67a7917, 2, stateAdjusted, -428181225);
            // Default next state for this pass. Cases that break reach the reset to -2079636786 at
            // the bottom instead.
            state = 2100390411;
            int flag = 1;
            switch (stateKey) {
                case -1819084085:
                    {
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        int lengthAgain = buffer.length;
                        int index = 0 - negIndex;
                        // The read here, the key read and the write all use buffer.length -
                        // tailIndex ((a & ~b) - (~a & b) is a - b; 2*(a | b) - (a ^ b) is a + b).
                        // 2*(o | c) - o - c is o ^ c, so one trailing data byte is XORed with the
                        // key byte at the same position.
                        byte current = buffer[(lengthAgain & ~index) - (~lengthAgain & index)];
                        int lengthThird = buffer.length;
                        byte other = keyBytes[(lengthThird | negIndex) - (~negIndex & 0x9bfb9859 & lengthThird)
                                + ((0x9bfb9859 | negIndex) & lengthThird)];
                        buffer[(length | negIndex) * 2 - (length ^ negIndex)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (other | current))
                                - (byte) other) - (byte) current);
                        // Steps tailIndex down by one for values 1 to 3: 3 gives 4 - (2 | 2) = 2,
                        // 2 gives 4 - (3 | 2) = 1, and 1 gives 4 - (4 | 0) = 0.
                        nextTail = 4 - (5 - tailIndex | tailIndex & 2);
                        long value = tailIndex;
                        long bound = 2;
                        // below is 1 only for tailIndex 0 or 1, which keeps state 2100390411 and
                        // continues; 2 or 3 breaks, so the state after the switch applies.
                        int below = (value < bound ? -1 : value == bound ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = 2100390411;
                        } else {
                            state = -897645243;
                        }
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                case -1350640889:
                    {
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        // (a | b) - (~b & C & a) + ((C | b) & a) reduces to a + b whatever C is,
                        // giving the byte count in full blocks. For a length of 9 that is 8, so
                        // flag stays 1 and state -1469476344 is chosen, the value the block step
                        // sets while more blocks remain.
                        if ((length | negRemainder) - (~negRemainder & 0x3831aa16 & length)
                                + ((0x3831aa16 | negRemainder) & length) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -897645243 : 1251644638;
                        if (flag != 0) {
                            state = -1469476344;
                        }
                        // key and data are used without copying, so the caller's arrays are
                        // rewritten.
                        keyBytes = key;
                        buffer = source;
                        offset = 0;
                        continue;
                    }
                case -477594107:
                    {
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        // target and the second index both reduce to buffer.length - tailIndex.
                        // With n = -current, combined - 2n + (o ^ n ^ (n | o)) is o - n, so the
                        // key byte there is replaced by twice its value, truncated to a byte.
                        int target = (length | negIndex) - (~negIndex & 0xe14783f0 & length) + ((0xe14783f0 | negIndex) & length);
                        byte current = keyBytes[target];
                        int lengthAgain = buffer.length;
                        byte other = keyBytes[(negIndex | lengthAgain) * 2 - (lengthAgain ^ negIndex)];
                        int negCurrent = (byte) 0 - (byte) current;
                        int combined = negCurrent | other;
                        keyBytes[target] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negCurrent))
                                + (byte) (other ^ negCurrent ^ combined));
                        state = -1057239115;
                        continue;
                    }
                case 769572960:
                    return;
                case 783648904:
                    {
                        // With offset a multiple of 4, ~offset | ~3 is -1, so pos3 is offset + 3.
                        // pos2 and pos1 below give offset + 2 and offset + 1, since offset & 2 and
                        // offset & 1 are 0.
                        int pos3 = offset + 4 + (-1 - offset | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[pos3];
                        // keyHigh is the pos3 key byte shifted left 24 (0x12 gives 0x12000000);
                        // keyPart2 and keyPart1 are the pos2 and pos1 bytes shifted left 16 and 8.
                        int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int offsetBit = offset & 2;
                        int pos2 = offset + 2 - offsetBit;
                        int keyByte2 = keyBytes[pos2] & 0xff;
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((keyHigh | (~keyPart2 | 0x1bdaa809)) - (keyPart2 & 0x1bdaa809 | keyHigh));
                        int pos1 = offset + 1 - (offset & 1);
                        int keyByte1 = keyBytes[pos1] & 0xff;
                        int keyPart1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyPartial = ~((keyUpper | (~keyPart1 | 0x4f34c9ef)) - (keyPart1 & 0x4f34c9ef | keyUpper));
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = IntCombine.compute(keyPartial, keyByte0, 1, -1 - keyPartial | -1 - keyByte0);
                        byte dataTop = (byte) buffer[pos3];
                        int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (dataTop & 0xfeffffff) * (~dataTop & 0x1000000);
                        int dataByte2 = buffer[pos2] & 0xff;
                        int dataPart2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = AddSubMath.compute(~dataHigh & 0x622bed86 & dataPart2, dataPart2, dataHigh,
                                (0x622bed86 | dataHigh) & dataPart2);
                        int dataByte1 = buffer[pos1] & 0xff;
                        int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataPartial = ~((dataUpper | (~dataPart1 | 0x853f6546)) - (0x853f6546 & dataPart1 | dataUpper));
                        int dataByte0 = buffer[offset] & 0xff;
                        int dataWord = IntCombine.compute(dataPartial, dataByte0, 1, -1 - dataPartial | -1 - dataByte0);
                        double keyAsDouble = keyWord;
                        // Comparisons with NaN are false, so the shift amount is 1 >>> 31, which
                        // is zero, and shiftedKey equals keyWord.
                        int shiftedKey = keyWord << ((keyAsDouble < Double.NaN ? -1 : keyAsDouble == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2*(a & b) is a ^ b, so each block becomes keyWord XOR dataWord,
                        // stored back low byte first.
                        int result = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        buffer[offset] = (byte) result;
                        buffer[pos1] = (byte) (result >>> 8);
                        buffer[pos2] = (byte) (result >>> 16);
                        buffer[pos3] = (byte) (result >>> 24);
                        // With offsetBit 0, -11 - (-15 - offset) is offset + 4: 0 becomes 4, and 4
                        // becomes 8.
                        offset = -11 - (-15 - offset | offsetBit);
                        int length = buffer.length;
                        int reduced = IntReduce.compute(buffer.length, 4, 0, 0);
                        long value = offset;
                        // (a & ~b)*2 - (a ^ b) is a - b, so bound is buffer.length minus the
                        // IntReduce result; more is 1 only while offset is below it.
                        long bound = (length & ~reduced) * 2 - (length ^ reduced);
                        int more = (value < bound ? -1 : value == bound ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = -897645243;
                        } else {
                            state = 1251644638;
                        }
                        if (more != 0) {
                            state = -1469476344;
                        }
                        continue;
                    }
                case 1758587480:
                    {
                        int length = buffer.length;
                        int negNext = 0 - nextTail;
                        double keyValue = (byte) keyBytes[(length | negNext) - (0x310b7971 & ~negNext & length)
                                + ((negNext | 0x310b7971) & length)];
                        // Both NaN comparisons are false, so the ternary is 1, flag stays 1 and
                        // state becomes -1057239115, the state the key-byte step also sets.
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1057239115;
                        } else {
                            state = -897645243;
                        }
                        tailIndex = nextTail;
                        continue;
                    }
                case 2013813686:
                    {
                        // Trailing byte count, 0 to 3. A count of 0 continues with the default
                        // state 2100390411, and any other count breaks to the reset below.
                        nextTail = buffer.length % 4;
                        long value = nextTail;
                        long bound = 1;
                        int below = (value < bound ? -1 : value == bound ? 0 : 1) >>> 31 & 1;
                        if (below == 0) {
                            state = -897645243;
                        }
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    // Unmatched keys go straight to -897645243 rather than to the reset at the
                    // bottom.
                    state = -897645243;
                    continue;
            }
            state = -2079636786;
        }
    }

    /**
     * Creation runs only on the first call, using that call's activity; the decoded strings are
     * interned as UTF-8 and passed to each factory. Every call, the first included, then registers
     * the held callbacks on the given activity.
     */
    public static final void registerScreenCallbacks(final Activity activity) {

        if(!registered) {

            registered = true;

            Charset charset = StandardCharsets.UTF_8;
            byte[] primaryText = {};
            decode(primaryText, new byte[]{});
            primaryCallbacks = ScreenCaptureGuard.factory
                    .create(activity, new String(primaryText, charset).intern());
            byte[] secondaryText = {};
            decode(secondaryText, new byte[]{});
            secondaryCallbacks = ScreenRecordingDetector.Companion
                    .create(activity, new String(secondaryText, charset).intern());

        }

        // Each object is registered on its own, so one factory returning null does not stop the
        // other from registering.
        if(primaryCallbacks != null) {
            primaryCallbacks.registerCallback(activity);
        }

        if(secondaryCallbacks != null) {
            secondaryCallbacks.registerScreenRecordingCallback(activity);
        }

    }

    /**
     * Detaches whichever callbacks exist from the activity. registered stays true and the objects
     * stay held, so the next register call reuses them without creating new ones.
     */
    public static final void unregisterScreenCallbacks(final Activity activity) {

        if(primaryCallbacks != null) {
            primaryCallbacks.unregisterCallback(activity);
        }

        if(secondaryCallbacks != null) {
            secondaryCallbacks.unregisterScreenRecordingCallback(activity);
        }

    }

}
