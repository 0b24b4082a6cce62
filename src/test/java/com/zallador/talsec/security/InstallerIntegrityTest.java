package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import androidx.security.BNatives;

import com.zallador.talsec_security.security.api.TalsecMode;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Installer source and the native integrity probe (InstallerIntegrityCheck). */
@RunWith(RobolectricTestRunner.class)
public class InstallerIntegrityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        SecurityContextImpl.instance = null; // the installer of this test's app, not of an earlier test's
        NativeProbe.request = null;
        NativeProbe.body = new byte[]{0, 0, 0, 0, 0};
        NativeProbe.corrupt = false;
        shadowOf(host.app.getPackageManager())
                .setInstallSourceInfo(host.app.getPackageName(), "com.android.vending", "com.android.vending");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void installerFromATrustedStoreIsNoThreat() throws InterruptedException {
        host.start(host.config(), TalsecMode.FOREGROUND);
        InstallerIntegrityCheck detector = host.modules().installerIntegrityCheck;
        assertEquals("com.android.vending", detector.info.getInstallerPackageName());
        // The installer starts with a trusted prefix (the hidden ones are "", which every installer starts with).
        assertTrue(Host.flag(FlagTable.BitPosition.COMPROMISED));
        CheckResult result = InstallerIntegrityCheck.evaluate(detector, host.app);
        assertTrue(result.isOk());
        assertFalse(result.hasIssue());

        host.threats.clear();
        detector.initialize(host.app);
        Host.settle();
        assertEquals(0, host.threats.size());
    }

    @Test
    @Config(shadows = NativeProbe.class)
    public void nativeProbeGetsTheStoresAndItsFindingFailsIntegrity() throws InterruptedException {
        host.start(host.config(), TalsecMode.FOREGROUND);
        assertEquals("com.android.vending,com.amazon.venezia,", NativeProbe.request);
        InstallerIntegrityCheck detector = host.modules().installerIntegrityCheck;

        NativeProbe.body = "patched-library".getBytes(StandardCharsets.UTF_8);
        CheckResult result = InstallerIntegrityCheck.evaluate(detector, host.app);
        assertFalse(result.mIsChecked);
        assertTrue(result.isOk());
        KeyValuePair finding = (KeyValuePair) detector.pendingChecks.get(detector.pendingChecks.size() - 1);
        assertEquals("patched-library", finding.value);

        // An error code, or a reply whose check byte fails, is noted as a result but is no finding.
        int results = detector.pendingResults.size();
        NativeProbe.body = detector.oneMarker;
        assertTrue(detector.checkIntegrity(host.app));
        NativeProbe.body = "patched-library".getBytes(StandardCharsets.UTF_8);
        NativeProbe.corrupt = true;
        assertTrue(detector.checkIntegrity(host.app));
        assertEquals(results + 2, detector.pendingResults.size());
    }

    /** The native library's side of the probe: it unmasks and checks the request, and frames its reply the same way. */
    @Implements(BNatives.class)
    public static class NativeProbe {
        static String request;
        static byte[] body;
        static boolean corrupt;

        @Implementation
        public byte[] i(Context context, byte[] masked, byte checkKey, byte maskKey) {
            byte check = checkKey;
            byte[] plain = new byte[masked.length - 1];
            for (int k = 0; k < plain.length; k++) {
                plain[k] = (byte) (masked[k] ^ maskKey);
                check ^= plain[k];
            }
            assertEquals(check, (byte) (masked[plain.length] ^ maskKey));
            request = new String(plain, StandardCharsets.UTF_8);
            byte[] reply = new byte[body.length + 1];
            check = checkKey;
            for (int k = 0; k < body.length; k++) {
                check ^= body[k];
                reply[k] = (byte) (body[k] ^ maskKey);
            }
            reply[body.length] = (byte) ((corrupt ? ~check : check) ^ maskKey);
            return reply;
        }
    }
}
