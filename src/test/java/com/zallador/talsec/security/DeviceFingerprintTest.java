package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.zallador.talsec_security.security.api.TalsecMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device facts of the report: the fingerprint component that the start runs, on this device's values. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFingerprintTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        SecurityContextImpl.instance = null;
        SecurityInfoProvider.instance = null;
    }

    @After
    public void tearDown() {
        host.stop();
        SecurityContextImpl.instance = null;
    }

    @Test
    public void startComputesTheFingerprintFromTheDevice() throws InterruptedException {
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        host.start(host.config(), TalsecMode.FOREGROUND);
        SecurityInfoProvider provider = (SecurityInfoProvider) SecurityContextImpl.instance.deviceMetadata;

        assertEquals("a1b2c3d4e5f60718", provider.getIdentifier());
        assertTrue(provider.getName().startsWith(host.app.getPackageName()));
        assertTrue(provider.getDescription().endsWith("a1b2c3d4e5f60718"));
        String signals = provider.getVersion();
        assertEquals(64, signals.length());

        // Another device gives another fingerprint.
        org.robolectric.shadows.ShadowBuild.setModel("other-model");
        assertNotEquals(signals, new SecurityInfoProvider(host.app).getVersion());
    }
}
