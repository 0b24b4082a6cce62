package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.zallador.talsec_security.security.api.Talsec;
import com.zallador.talsec_security.security.api.TalsecMode;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlagsTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void flagsShowTheBitsTheChecksSet() throws InterruptedException {
        host.start(host.config(), TalsecMode.FOREGROUND);

        // The key-store check sets CHECK_ENABLED when the device has a hardware-backed key store.
        hardwareKeyStore(true);
        assertTrue(Host.flag(FlagTable.BitPosition.CHECK_ENABLED));
        hardwareKeyStore(false);
        assertFalse(Host.flag(FlagTable.BitPosition.CHECK_ENABLED));
    }

    @Test
    public void flagsAreReadOnlyAndEmptyWithoutAnInstance() throws InterruptedException {
        assertEquals(0, Talsec.getTalsecFlags().capacity());
        host.start(host.config(), TalsecMode.FOREGROUND);
        ByteBuffer flags = Talsec.getTalsecFlags();
        assertTrue(flags.capacity() >= 2);
        assertThrows(ReadOnlyBufferException.class, () -> flags.put(0, (byte) 0));
        Talsec.stop();
        assertEquals(0, Talsec.getTalsecFlags().capacity());
    }

    private void hardwareKeyStore(boolean present) {
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_HARDWARE_KEYSTORE, present);
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, present);
        host.modules().hardwareKeyStoreCheck.initialize(host.app);
    }
}
