/*
 * Decides whether the device shows signs of debugging by combining three probes: two global
 * settings read through the context's ContentResolver and one value fetched by reflection. Each
 * probe that finds its condition calls addCheck with a pair of decoded strings. evaluate folds the
 * three booleans into a CheckResult that passes only when none of them fired. initialize and
 * runCheck send the work through runTimed and reportResult from the base class. Every literal
 * name, key and message is stored as bytes and turned into a string by decodeBytes just before it
 * is used.
 */
package com.zallador.talsec.security;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import kotlin.jvm.internal.Intrinsics;

public final class DebugSettingsCheck extends DebugSettingsCheckBase {
    /**
     * super runs first, so the base class receives reporter and sink before they are checked. The
     * Kotlin-style null checks that follow throw if either argument is null.
     */
    public DebugSettingsCheck(ThreatReporter reporter, ThreatSink sink) {
        super(reporter, sink);
        byte[] decoded = new byte[]{};
        decodeBytes(decoded, new byte[]{});
        Intrinsics.checkNotNullParameter(reporter, new String(decoded, StandardCharsets.UTF_8).intern());
        byte[] decoded2 = new byte[]{};
        decodeBytes(decoded2, new byte[]{});
        Intrinsics.checkNotNullParameter(sink, new String(decoded2, StandardCharsets.UTF_8).intern());
    }

    /**
     * Static entry point that takes the instance explicitly. The probes are joined with the
     * non-short-circuit |, so all three run and each can record its own addCheck entry even after
     * an earlier one returned true. passed is the negation of their OR. For example, adb off,
     * developer option on and property unset give settingsEnabled true and passed false.
     */
    public static final CheckResult evaluate(DebugSettingsCheck debugSettingsCheck, Context context) {
        byte[] decoded = new byte[]{};
        decodeBytes(decoded, new byte[]{});
        Intrinsics.checkNotNullParameter(debugSettingsCheck, new String(decoded, StandardCharsets.UTF_8).intern());
        byte[] decoded2 = new byte[]{};
        decodeBytes(decoded2, new byte[]{});
        Intrinsics.checkNotNullParameter(context, new String(decoded2, StandardCharsets.UTF_8).intern());
        boolean adbEnabled = debugSettingsCheck.isAdbEnabled(context);
        boolean settingsEnabled = debugSettingsCheck.isDeveloperOptionEnabled(context) | adbEnabled;
        boolean passed = !(debugSettingsCheck.isSystemPropertySet() | settingsEnabled);
        return new CheckResult(passed, true, true);
    }

    /**
     * Wraps this check and the context in a CheckTask, runs it through runTimed and passes
     * whatever that returns to reportResult.
     */
    public final void runCheck(Context context) {
        byte[] decoded = new byte[]{};
        decodeBytes(decoded, new byte[]{});
        Intrinsics.checkNotNullParameter(context, new String(decoded, StandardCharsets.UTF_8).intern());
        reportResult(runTimed(new tasks.CheckTask(13, this, context)));
    }

    /**
     * Reads an integer global setting whose name is decoded at runtime. getInt falls back to 0
     * when the setting is missing, so only an explicit value of 1 counts as enabled, and a value
     * such as 2 counts as off.
     */
    public final boolean isAdbEnabled(Context context) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            byte[] decoded = new byte[]{};
            decodeBytes(decoded, new byte[]{});
            boolean adbEnabled = Settings.Global.getInt(contentResolver, new String(decoded, StandardCharsets.UTF_8).intern(), 0) == 1;
            if (adbEnabled) {
                byte[] decoded2 = new byte[]{};
                decodeBytes(decoded2, new byte[]{});
                String intern = new String(decoded2, StandardCharsets.UTF_8).intern();
                byte[] decoded3 = new byte[]{};
                decodeBytes(decoded3, new byte[]{});
                // Only a positive finding is recorded, and addCheck receives two decoded strings.
                addCheck(intern, new String(decoded3, StandardCharsets.UTF_8).intern());
            }
            return adbEnabled;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Loads a class by a decoded name, looks up a public method on it that takes a single String,
     * and invokes that method with a null receiver, which only works for a static method.
     */
    public final boolean isSystemPropertySet() {
        try {
            byte[] decoded = new byte[]{};
            decodeBytes(decoded, new byte[]{});
            Class<?> targetClass = Class.forName(new String(decoded, StandardCharsets.UTF_8).intern());
            byte[] decodedName = new byte[]{};
            decodeBytes(decodedName, new byte[]{});
            Method method = targetClass.getMethod(new String(decodedName, StandardCharsets.UTF_8).intern(), String.class);
            byte[] decodedMessage = new byte[]{};
            decodeBytes(decodedMessage, new byte[]{});
            Intrinsics.checkNotNullExpressionValue(method, new String(decodedMessage, StandardCharsets.UTF_8).intern());
            byte[] decoded2 = new byte[]{};
            decodeBytes(decoded2, new byte[]{});
            Object invoke = method.invoke(null, new String(decoded2, StandardCharsets.UTF_8).intern());
            byte[] decodedExpected = new byte[]{-84};
            decodeBytes(decodedExpected, new byte[]{});
            // A result that is not a String is mapped to null. The decoded expected value is a
            // real String and never equals null, so such results take the false branch.
            if (!Intrinsics.areEqual(invoke instanceof String ? (String) invoke : null, new String(decodedExpected, StandardCharsets.UTF_8).intern())) {
                return false;
            }
            byte[] decoded3 = new byte[]{};
            decodeBytes(decoded3, new byte[]{});
            String intern = new String(decoded3, StandardCharsets.UTF_8).intern();
            byte[] decoded4 = new byte[]{};
            decodeBytes(decoded4, new byte[]{});
            // Recording happens only after the value matched, just before returning true.
            addCheck(intern, new String(decoded4, StandardCharsets.UTF_8).intern());
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // Decodes data in place with the given key; the control flow is flattened into a state machine.
    public static void decodeBytes(byte[] data, byte[] key) {
        if (key.length == 0) return; // no key: the data stays as it is
        byte[] input = data;
        byte[] target = null;
        // state drives the loop. Each pass derives a dispatch label from state through bit mixing
        // and StateScrambler, and each case stores the next state. Case 769572960 is the only
        // return.
        int state = -585497720;
        int tailIndex = 0;
        int offset = 0;
        int remaining = 0;
        byte[] keyBytes = null;
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = ~((~shifted | 0xf1cb17fb | high) - (shifted & 0xf1cb17fb | high));
            int folded = -1081514022 - (mixed & 2 | -10362931 - mixed);
            int label = StateScrambler.scramble(folded | 0xe67a7917, 2, folded, -428181225);
            // A case that continues without assigning state keeps this value. A case that breaks
            // gets the value set after the switch.
            state = 2100390411;
            int flag = 1;
            switch (label) {
                case -1819084085:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int length1 = target.length;
                        int posIndex = 0 - negIndex;
                        // The index reduces to length minus tailIndex, because (a & ~b) - (~a & b)
                        // equals a - b. For length 10 and tailIndex 1 this reads target[9].
                        byte current = target[(length1 & ~posIndex) - (~length1 & posIndex)];
                        int length2 = target.length;
                        byte keyByte = keyBytes[(length2 | negIndex) - (~negIndex & 0x9bfb9859 & length2) + ((0x9bfb9859 | negIndex) & length2)];
                        // Stores 2*(k|c) - k - c, which equals k XOR c, so each tail byte is XORed
                        // with the key byte at the same position. For example, k 0x0F and c 0x05
                        // give 0x1E - 0x0F - 0x05 = 0x0A.
                        target[(length | negIndex) * 2 - (length ^ negIndex)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (keyByte | current))
                                - (byte) keyByte) - (byte) current);
                        remaining = 4 - (5 - tailIndex | tailIndex & 2);
                        long left = tailIndex;
                        long right = 2;
                        // (compare) >>> 31 & 1 is 1 only when the comparison gave -1, so less is 1
                        // exactly when tailIndex is below 2.
                        int less = (left < right ? -1 : left == right ? 0 : 1) >>> 31 & 1;
                        if (less != 0) {
                            state = 2100390411;
                        } else {
                            state = -897645243;
                        }
                        if (less != 0) {
                            continue;
                        }
                        break;
                    }
                case -1350640889:
                    {
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        // The expression equals length + negRemainder, which is the number of
                        // bytes covered by whole 4-byte words. For length 10 it is 8. For length 3
                        // it is 0, and flag drops to 0.
                        if ((length | negRemainder) - (~negRemainder & 0x3831aa16 & length) + ((0x3831aa16 | negRemainder) & length) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -897645243 : 1251644638;
                        if (flag != 0) {
                            state = -1469476344;
                        }
                        // Binds the working aliases and starts offset at the first word.
                        keyBytes = key;
                        target = input;
                        offset = 0;
                        continue;
                    }
                case -477594107:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int index = (length | negIndex) - (~negIndex & 0xe14783f0 & length) + ((0xe14783f0 | negIndex) & length);
                        byte current = keyBytes[index];
                        int length1 = target.length;
                        byte other = keyBytes[(negIndex | length1) * 2 - (length1 ^ negIndex)];
                        int negated = (byte) 0 - (byte) current;
                        int combined = negated | other;
                        // Both reads use index length - tailIndex, and the expression reduces to
                        // other + current. That key byte is therefore doubled modulo 256, which
                        // changes the caller's key array.
                        keyBytes[index] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negated))
                                + (byte) (other ^ negated ^ combined));
                        state = -1057239115;
                        continue;
                    }
                case 769572960:
                    return;
                case 783648904:
                    {
                        // When offset is a multiple of 4, (~offset | 0xfffffffc) is -1, so index3
                        // is offset + 3. index2 and index1 likewise come to offset + 2 and offset
                        // + 1.
                        int index3 = offset + 4 + (-1 - offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[index3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int offsetBit = offset & 2;
                        int index2 = offset + 2 - offsetBit;
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyWord = ~((keyHigh | (~keyPart2 | 0x1bdaa809)) - (keyPart2 & 0x1bdaa809 | keyHigh));
                        int index1 = offset + 1 - (offset & 1);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyPart1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyWord2 = ~((keyWord | (~keyPart1 | 0x4f34c9ef)) - (keyPart1 & 0x4f34c9ef | keyWord));
                        int keyByte0 = keyBytes[offset] & 0xff;
                        // keyValue and dataValue are built from the four key bytes and the four
                        // data bytes at offset..offset+3. Their shifted parts are combined through
                        // BitCombiner and BitMerger.
                        int keyValue = BitCombiner.combine(keyWord2, keyByte0, 1, -1 - keyWord2 | -1 - keyByte0);
                        byte dataByte3 = (byte) target[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (dataByte3 & 0xfeffffff) * (~dataByte3 & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataPart2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataWord = BitMerger.merge(~dataHigh & 0x622bed86 & dataPart2, dataPart2, dataHigh, (0x622bed86 | dataHigh) & dataPart2);
                        int dataByte1 = target[index1] & 0xff;
                        int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataWord2 = ~((dataWord | (~dataPart1 | 0x853f6546)) - (0x853f6546 & dataPart1 | dataWord));
                        int dataByte0 = target[offset] & 0xff;
                        int dataValue = BitCombiner.combine(dataWord2, dataByte0, 1, -1 - dataWord2 | -1 - dataByte0);
                        double keyAsDouble = keyValue;
                        // Any comparison with NaN is false, so the ternary yields 1. Since 1 >>>
                        // 31 is 0, the key is shifted by zero bits.
                        int shiftedKey = keyValue << ((keyAsDouble < Double.NaN ? -1 : keyAsDouble == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2*(a & b) equals a XOR b. The data word is XORed with the key
                        // word, and its bytes are stored back lowest first.
                        int decodedWord = shiftedKey + dataValue - (shiftedKey & dataValue) * 2;
                        target[offset] = (byte) decodedWord;
                        target[index1] = (byte) (decodedWord >>> 8);
                        target[index2] = (byte) (decodedWord >>> 16);
                        target[index3] = (byte) (decodedWord >>> 24);
                        // With offsetBit 0 this is -11 - (-15 - offset), which is offset + 4. For
                        // offset 8, the next word starts at 12.
                        offset = -11 - (-15 - offset | offsetBit);
                        int length = target.length;
                        int remainder = LengthMixer.mix(target.length, 4, 0, 0);
                        long left = offset;
                        // (a & ~b)*2 - (a ^ b) equals a - b, so the loop continues while offset is
                        // below length minus the LengthMixer result.
                        long right = (length & ~remainder) * 2 - (length ^ remainder);
                        int more = (left < right ? -1 : left == right ? 0 : 1) >>> 31 & 1;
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
                        int length = target.length;
                        int negRemaining = 0 - remaining;
                        double keyAsDouble = (byte) keyBytes[(length | negRemaining) - (0x310b7971 & ~negRemaining & length) + ((negRemaining | 0x310b7971) & length)];
                        // The comparison with NaN never returns -1, so flag stays 1 here.
                        if ((keyAsDouble < Double.NaN ? -1 : keyAsDouble == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1057239115;
                        } else {
                            state = -897645243;
                        }
                        tailIndex = remaining;
                        continue;
                    }
                case 2013813686:
                    {
                        // remaining counts the bytes past the last whole word. less is 1 only when
                        // there are none.
                        remaining = target.length % 4;
                        long left = remaining;
                        long right = 1;
                        int less = (left < right ? -1 : left == right ? 0 : 1) >>> 31 & 1;
                        if (less == 0) {
                            state = -897645243;
                        }
                        if (less != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    // Any unrecognised label falls back to a fixed state.
                    state = -897645243;
                    continue;
            }
            state = -2079636786;
        }
    }

    @Override
    public void initialize(Context context) {
        byte[] decoded = new byte[]{};
        decodeBytes(decoded, new byte[]{});
        Intrinsics.checkNotNullParameter(context, new String(decoded, StandardCharsets.UTF_8).intern());
        runCheck(context);
    }

    /**
     * Follows the same pattern as isAdbEnabled with its own decoded setting name. 1 means enabled,
     * a missing setting reads as 0, and any exception yields false.
     */
    public final boolean isDeveloperOptionEnabled(Context context) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            byte[] decoded = new byte[]{};
            decodeBytes(decoded, new byte[]{});
            boolean developerOptionEnabled = Settings.Global.getInt(contentResolver, new String(decoded, StandardCharsets.UTF_8).intern(), 0) == 1;
            if (developerOptionEnabled) {
                byte[] decoded2 = new byte[]{};
                decodeBytes(decoded2, new byte[]{});
                String intern = new String(decoded2, StandardCharsets.UTF_8).intern();
                byte[] decoded3 = new byte[]{};
                decodeBytes(decoded3, new byte[]{});
                addCheck(intern, new String(decoded3, StandardCharsets.UTF_8).intern());
            }
            return developerOptionEnabled;
        } catch (Exception ignored) {
            return false;
        }
    }

}
