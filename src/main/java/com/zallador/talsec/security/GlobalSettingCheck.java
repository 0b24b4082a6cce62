/*
 * Checks one Android global system setting and reports the outcome through the base class.
 * initialize and runCheck null-check the context, then wrap the work in a CheckTask given to
 * runTimed, whose return value goes to reportResult. buildResult is a static helper that calls
 * isSettingEnabled and packs the negated answer into a CheckResult. isSettingEnabled reads the
 * setting through the context's ContentResolver and calls addCheck when the value is 1. Every
 * string here, from the setting name to the null-check messages, comes from byte arrays that
 * decrypt first decodes in place.
 */
package com.zallador.talsec.security;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import kotlin.jvm.internal.Intrinsics;
import tasks.CheckTask;

public final class GlobalSettingCheck extends GlobalSettingCheckBase {
    /**
     * The base constructor runs first, so the null checks on reporter and sink below happen only
     * after super has received them.
     */
    public GlobalSettingCheck(ThreatReporter reporter, ThreatSink sink) {
        super(reporter, sink);
        // decrypt rewrites the array in place, so it must run before the bytes are turned into a
        // UTF-8 string for the null-check message.
        byte[] message = {};
        decrypt(message, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNull(reporter, new String(message, charset).intern());
        byte[] message1 = {};
        decrypt(message1, new byte[]{});
        Intrinsics.checkNotNull(sink, new String(message1, charset).intern());
    }

    /**
     * Hands the check to the base class as a task and passes on what it returns.
     *
     * @param context context
     */
    public final void runCheck(final Context context) {
        byte[] message = {};
        decrypt(message, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNull(context, new String(message, charset).intern());
        // The CheckTask carries this instance and the context, so the work it runs has both
        // without further arguments.
        reportResult(runTimed(new CheckTask(7, this, context)));
    }

    public static final CheckResult buildResult(GlobalSettingCheck globalSettingCheck, final Context context) {
        byte[] message = {};
        decrypt(message, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNull(globalSettingCheck, new String(message, charset).intern());
        byte[] message1 = {};
        decrypt(message1, new byte[]{});
        Intrinsics.checkNotNull(context, new String(message1, charset).intern());
        // The result is negated, so the first CheckResult flag is true when the setting is off,
        // missing, or could not be read.
        final boolean settingDisabled = !globalSettingCheck.isSettingEnabled(context);
        return new CheckResult(settingDisabled, true, true);
    }

    public final boolean isSettingEnabled(final Context context) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            byte[] settingName = {};
            decrypt(settingName, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            // Only the exact value 1 counts as enabled. getInt returns the default 0 when the
            // setting is absent, so a missing setting reads as not enabled.
            int IS_ENABLED = 1;
            final boolean isEnabledInSettings =
                    IS_ENABLED
                            == Settings.Global.getInt(
                            contentResolver,
                            new String(settingName, charset).intern(), 0);
            // addCheck is called only on the enabled path, with two decoded strings, before the
            // method returns.
            if (isEnabledInSettings) {
                byte[] first = {};
                decrypt(first, new byte[]{});
                String firstText = new String(first, charset).intern();
                byte[] second = {};
                decrypt(second, new byte[]{});
                addCheck(firstText, new String(second, charset).intern());
            }
            return isEnabledInSettings;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts the check.
     *
     * @param context context
     */
    @Override
    public void initialize(Context context) {
        byte[] message = {};
        decrypt(message, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNull(context, new String(message, charset).intern());
        // The context is null-checked twice, here and again in runCheck, because runCheck is
        // public and can be called directly.
        runCheck(context);
    }

    /**
     * Decodes the bytes of {@code data} in place with {@code key}; {@code key} is altered as well.
     */
    public static void decrypt(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBytes = null;
        int remainder = 0;
        int offset = 0;
        int tailIndex = 0;
        // The loop is a state machine: each pass mixes state into selector, and the switch on it
        // picks one step. Each case then sets the next state, and any unmatched value falls to
        // default and loops again.
        int state = 1180709023;
        byte[] target = null;
        while (true) {
            int mixed = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int flag = 1;
            int combined = WordMix.combine(shifted, mixed, 1, -1 - shifted | -1 - mixed);
            int selector = (combined ^ 0xf3f8baed) + (combined & 0xf3f8baed) * 2;
            state = 1621215041;
            // The switch value is derived from state through WordMix and the fixed masks above, so
            // a case runs only when state was set to its matching value.
            switch (selector - 814310662 - (selector & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        int length = target.length;
                        int negated = 0 - (0 - remainder);
                        // (length & ~n) * 2 - (length ^ n) equals length - n, so this reads
                        // keyBytes[length - remainder], the first key byte past the whole
                        // four-byte words.
                        double value = (byte) keyBytes[(length & ~negated) * 2 - (length ^ negated)];
                        // Every comparison with NaN is false, so the ternary yields 1, the test is
                        // never at most -1, and flag keeps its value 1.
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        tailIndex = remainder;
                        continue;
                    }
                case -870579640:
                    {
                        // offset - 1 - (offset | -4) equals offset + 3 for any multiple of 4, for
                        // example 0 gives 3 and 4 gives 7. Likewise, index2 works out to offset +
                        // 2.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[index3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        // keyByte2 is 0 to 255, so ~keyByte2 keeps bit 16 set and the product is
                        // keyByte2 shifted left by 16. keyShifted1 below shifts by 8 the same way.
                        int keyShifted2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((keyHigh | (~keyShifted2 | 0xb46b5cf6)) - (keyShifted2 & 0xb46b5cf6 | keyHigh));
                        int index1 = OffsetMix.combine(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyShifted1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = (keyShifted1 + keyUpper - (keyShifted1 & keyUpper) & ~keyByte0) + keyByte0;
                        byte dataByte3 = (byte) target[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataShifted2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataHigh | (~dataShifted2 | 0xaf2f3113)) - (0xaf2f3113 & dataShifted2 | dataHigh));
                        int dataByte1 = target[index1] & 0xff;
                        int dataShifted1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataPartial = WordMix.combine(dataShifted1, dataUpper, 1, -1 - dataShifted1 | -1 - dataUpper);
                        int dataWord = dataPartial - 1 - (~(target[offset] & 0xff) | dataPartial);
                        double keyValue = keyWord;
                        // The NaN comparison again yields 1, and 1 >>> 31 is 0, so keyWord is
                        // shifted by zero bits.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // (x ^ c) + (x & c) * 2 equals x + c, so saltedKey is keyWord plus a fixed
                        // constant, wrapping on overflow.
                        int saltedKey = (shiftedKey ^ 0xe715d017) + (0xe715d017 & shiftedKey) * 2;
                        // a + b - (a & b) * 2 equals a ^ b, so the decoded word is saltedKey XOR
                        // dataWord.
                        int result = saltedKey + dataWord - (saltedKey & dataWord) * 2;
                        // The word is stored with its low byte at offset and the high byte at
                        // offset + 3, overwriting the four data bytes just read.
                        target[offset] = (byte) result;
                        target[index1] = (byte) (result >>> 8);
                        target[index2] = (byte) (result >>> 16);
                        target[index3] = (byte) (result >>> 24);
                        // (offset ^ 4) + (offset & 4) * 2 equals offset + 4, moving to the next
                        // four-byte word.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int lengthMix = LengthMix.combine(target.length, 4, 0, 0);
                        long position = offset;
                        // This form equals length - lengthMix, and the word loop repeats while
                        // offset stays below it.
                        long limit = (length & ~lengthMix) * 2 - (length ^ lengthMix);
                        if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                        }
                        continue;
                    }
                case -97532338:
                    {
                        // remainder counts trailing bytes that do not fill a word; a remainder of
                        // 0 is the only value below 1 and takes the jump.
                        remainder = target.length % 4;
                        long rest = remainder;
                        long one = 1;
                        int below = (rest < one ? -1 : rest == one ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = 986083301;
                        }
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                case 298177592:
                    {
                        int length = target.length;
                        int negatedTail = 0 - tailIndex;
                        int keyIndex = KeyIndexMix.combine(0, length & 2 | MaskMix.combine(negatedTail, -4, 1, length), negatedTail * 3, 1);
                        byte current = keyBytes[keyIndex];
                        int length1 = target.length;
                        int tail = 0 - negatedTail;
                        int tailOr = tail | length1;
                        byte other = keyBytes[TailIndexMix.combine(tail, 2, tailOr, length1 ^ tail ^ tailOr)];
                        // (a ^ b) + 2 * (a & b) equals a + b, so the key byte becomes the sum of
                        // the two key bytes, wrapped to a signed byte.
                        keyBytes[keyIndex] = (byte) ((byte) (other ^ current) + (byte) ((byte) 2 * (byte) (other & current)));
                        state = 1565752577;
                        continue;
                    }
                // This case is the loop's only exit, and data has already been rewritten in place.
                case 373627814:
                    return;
                case 975213712:
                    {
                        int length = target.length;
                        int negatedTail = 0 - tailIndex;
                        int length1 = target.length;
                        int invertedTail = ~negatedTail;
                        byte dataByte = target[(length1 | negatedTail) - (invertedTail & 0xd8e528c6 & length1) + ((negatedTail | 0xd8e528c6) & length1)];
                        int length2 = target.length;
                        byte keyByte = keyBytes[(invertedTail ^ length2) + (length2 | negatedTail) * 2 + 1];
                        // (length | n) * 2 - (length ^ n) equals length + n, here length -
                        // tailIndex. The key byte also comes from length - tailIndex, and (k - d)
                        // + 2 * (~k & d) equals k XOR d.
                        target[(length | negatedTail) * 2 - (length ^ negatedTail)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // ~t + 2 * t equals t - 1, so remainder steps down by one for the next
                        // tail byte.
                        remainder = ~tailIndex + tailIndex * 2;
                        long tailPosition = tailIndex;
                        long two = 2;
                        // Once tailIndex falls below 2, the tail loop stops and state jumps to the
                        // value chosen here.
                        int below = (tailPosition < two ? -1 : tailPosition == two ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = 986083301;
                        }
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                case 1548321255:
                    {
                        int length = data.length;
                        int rest = 0 - (0 - data.length % 4);
                        // (length & ~rest) - (~length & rest) equals length - rest, the bytes in
                        // whole words. With length 3 this is 0 and the word loop is skipped; with
                        // length 10 it is 8.
                        if ((length & ~rest) - (~length & rest) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        // The working references and offset are set here, before any other case
                        // reads keyBytes, target or offset.
                        keyBytes = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                default:
                    continue;
            }
            // Cases that break rather than continue all land here and set the same next state.
            state = -1138188205;
        }
    }
}
