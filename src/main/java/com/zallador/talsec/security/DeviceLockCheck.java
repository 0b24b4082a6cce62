/*
 * Copies EnvironmentProbe.isDeviceSecure into the enabled state that SecurityCheckBase manages
 * through setEnabled. The constructor null-checks its three arguments, using messages built by the
 * private decode, and keeps the probe. initialize null-checks the context and takes a reading, and
 * checkSecurity takes a fresh one without needing a context, so each call replaces the earlier
 * value.
 */
package com.zallador.talsec.security;

import android.content.Context;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceLockCheck extends SecurityCheckBase {
    public final EnvironmentProbe environmentProbe;

    public DeviceLockCheck(EnvironmentProbe environmentProbe, BitField flags, ThreatSink sink) {
        // super has to run first, so the base constructor receives flags and sink before they are
        // null-checked.
        super(flags, sink);
        byte[] checkerName = {};
        decode(checkerName, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // Intrinsics.checkNotNull throws NullPointerException carrying the decoded text when the
        // argument is null.
        Intrinsics.checkNotNull(environmentProbe, new String(checkerName, charset).intern());
        byte[] bitFieldName = {};
        decode(bitFieldName, new byte[]{});
        Intrinsics.checkNotNull(flags, new String(bitFieldName, charset).intern());
        byte[] sinkName = {};
        decode(sinkName, new byte[]{});
        Intrinsics.checkNotNull(sink, new String(sinkName, charset).intern());
        this.environmentProbe = environmentProbe;
    }

    // Transforms data in place with the given key.
    private static void decode(byte[] data, byte[] key) {
        byte[] keyBytes = null;
        int index = 0;
        int nextIndex = 0;
        int state = -1850458006;
        byte[] target = null;
        while (true) {
            int highPart = state >>> 8;
            int flag = 1;
            // mixed reduces to highPart | (state << 24), the state rotated right by 8, which then
            // selects the case.
            int mixed = highPart - 1 - (~((0x1000000 & state) * (state | 0x1000000) + (0xfeffffff & state) * (~state & 0x1000000)) | highPart);
            int folded = -1700147435 - (mixed & 2 | 2028104049 - mixed);
            state = -1396193641;
            switch (0xaebb822b ^ ~folded + (folded | 1) * 2) {
                case -1940167324:
                    {
                        byte keyByte = keyBytes[index];
                        int negated = (byte) 0 - (byte) keyByte;
                        // (a & ~b) - (~a & b) equals a - b, and b is -keyByte, so the key byte is
                        // doubled modulo 256 inside the caller's key array.
                        keyBytes[index] = (byte) ((byte) (keyByte & ~negated) - (byte) (~keyByte & negated));
                        state = 614229416;
                        continue;
                    }
                case -360299937:
                    {
                        double probe = (byte) keyBytes[nextIndex];
                        // A comparison with NaN is never true, so flag stays 1, the next state is
                        // always 614229416 and index takes nextIndex.
                        if ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1) {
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
                    // An array of length 0 leaves flag at 0 and moves to state -1396193641.
                    if (data.length <= 0) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = 1985663266;
                    } else {
                        state = -1396193641;
                    }
                    target = data;
                    keyBytes = key;
                    nextIndex = 0;
                    continue;
                case 1733787683:
                    {
                        byte dataByte = target[index];
                        byte keyByte = keyBytes[index];
                        // Each data byte is XORed with the key byte at the same index, so key must
                        // be at least as long as data or indexing throws.
                        target[index] = (byte) ((byte) ((byte) keyByte + (byte) dataByte) - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // XOR with 1 plus twice the AND with 1 is index + 1.
                        nextIndex = (index ^ 1) + (index & 1) * 2;
                        long current = nextIndex;
                        long limit = target.length;
                        // Stepping continues while nextIndex is below data.length; after the last
                        // byte the case breaks.
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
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

    @Override // com.zallador.talsec.security.SecurityCheckBase
    public void initialize(Context context) {
        byte[] contextName = {};
        decode(contextName, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNull(context, new String(contextName, charset).intern());
        setEnabled(this.environmentProbe.isDeviceSecure());
    }

    public final void checkSecurity() {
        setEnabled(this.environmentProbe.isDeviceSecure());
    }
}
