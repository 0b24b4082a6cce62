/*
 * A security check whose enabled flag follows a hardware key store probe. The constructor
 * null-checks its arguments with messages decoded at run time and builds a FeatureChecker on the
 * application context; initialize then evaluates that checker and passes the outcome to
 * setEnabled. Feature-present and positive outcomes enable the check, negative and unknown ones
 * disable it. decodeBytes is a small state machine that XORs the data with the key byte by byte in
 * place, and can double key bytes as it walks.
 */
package com.zallador.talsec.security;

import android.content.Context;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public final class HardwareKeyStoreCheck extends SecurityCheckBase {
    /**
     * Created once in the constructor; applyDetectionState asks it for a fresh evaluation on each
     * call.
     */
    public final FeatureChecker keyStoreChecker;

    public HardwareKeyStoreCheck(Context appContext, BitField flags, ThreatSink sink) {
        // super receives flags and sink before the null checks below run.
        super(flags, sink);
        byte[] contextName = {};
        decodeBytes(contextName, new byte[]{});
        Charset utf8 = StandardCharsets.UTF_8;
        // Intrinsics.checkNotNull throws a NullPointerException with the decoded message when the
        // argument is null.
        Intrinsics.checkNotNull(appContext, new String(contextName, utf8).intern());
        byte[] flagsName = {};
        decodeBytes(flagsName, new byte[]{});
        Intrinsics.checkNotNull(flags, new String(flagsName, utf8).intern());
        byte[] sinkName = {};
        decodeBytes(sinkName, new byte[]{});
        Intrinsics.checkNotNull(sink, new String(sinkName, utf8).intern());
        this.keyStoreChecker = new FeatureChecker(appContext);
    }

    // Decodes data in place with the key.
    public static void decodeBytes(byte[] data, byte[] key) {
        byte[] keyBuffer = null;
        int index = 0;
        int nextIndex = 0;
        int state = -1850458006;
        byte[] target = null;
        while (true) {
            int stateHigh = state >>> 8;
            int flag = 1;
            // The two parts of mixed share no bits, so the expression equals a rotate right by 8
            // of state; selector then maps it to a case label, and -1396193641 is the fallback.
            int mixed = stateHigh - 1 - (~((0x1000000 & state) * (state | 0x1000000) + (0xfeffffff & state) * (~state & 0x1000000)) | stateHigh);
            int selector = -1700147435 - (mixed & 2 | 2028104049 - mixed);
            state = -1396193641;
            switch (0xaebb822b ^ ~selector + (selector | 1) * 2) {
                case -1940167324:
                    {
                        byte keyByte = keyBuffer[index];
                        // (k & ~n) - (~k & n) is k - n, and n is -k, so the key byte is doubled
                        // modulo 256 in place: 0x41 becomes 0x82.
                        int negated = (byte) 0 - (byte) keyByte;
                        keyBuffer[index] = (byte) ((byte) (keyByte & ~negated) - (byte) (~keyByte & negated));
                        state = 614229416;
                        continue;
                    }
                case -360299937:
                    {
                        // The NaN comparison always yields 1, so flag stays 1 and the next state
                        // is 614229416; index takes the value of nextIndex.
                        double keyValue = (byte) keyBuffer[nextIndex];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 427928065;
                        }
                        if (flag != 0) {
                            state = 614229416;
                        }
                        index = nextIndex;
                        continue;
                    }
                case 399486784:
                    return;
                case 585276366:
                    // Empty data keeps flag at 0 and the fallback state; non-empty data starts the
                    // byte loop at 1985663266 from index 0.
                    if (data.length <= 0) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = 1985663266;
                    } else {
                        state = -1396193641;
                    }
                    target = data;
                    keyBuffer = key;
                    nextIndex = 0;
                    continue;
                case 1733787683:
                    {
                        byte dataByte = target[index];
                        byte keyByte = keyBuffer[index];
                        // (k + d) - 2*(k & d) is k ^ d; the key is indexed like the data, so it
                        // needs at least data.length bytes.
                        target[index] = (byte) ((byte) ((byte) keyByte + (byte) dataByte) - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // (i ^ 1) + (i & 1)*2 is i + 1; the loop continues while that is below the
                        // length, and otherwise the break sets the fallback state.
                        nextIndex = (index ^ 1) + (index & 1) * 2;
                        long position = nextIndex;
                        long limit = target.length;
                        if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1985663266;
                            continue;
                        }
                        break;
                    }
                default:
                    break;
            }
            state = -1396193641;
        }
    }

    @Override
    public void initialize(Context context) {
        byte[] contextName = {};
        decodeBytes(contextName, new byte[]{});
        Charset utf8 = StandardCharsets.UTF_8;
        // The context is only null-checked here; the evaluation uses the context captured at
        // construction.
        Intrinsics.checkNotNull(context, new String(contextName, utf8).intern());
        applyDetectionState();
    }

    public final void applyDetectionState() {
        FeatureChecker.DetectionState state = this.keyStoreChecker.evaluate();
        boolean enabled;
        // The four DetectionState singletons are matched by Intrinsics.areEqual; any other subtype
        // throws NoWhenBranchMatchedException rather than picking a default.
        if (Intrinsics.areEqual(state, FeatureChecker.DetectionState.FeatureState.INSTANCE) || Intrinsics.areEqual(state, FeatureChecker.DetectionState.PositiveState.INSTANCE)) {
            enabled = true;
        } else if (Intrinsics.areEqual(state, FeatureChecker.DetectionState.NegativeState.INSTANCE) || Intrinsics.areEqual(state, FeatureChecker.DetectionState.UnknownState.INSTANCE)) {
            enabled = false;
        } else {
            throw new NoWhenBranchMatchedException();
        }
        setEnabled(enabled);
    }
}
