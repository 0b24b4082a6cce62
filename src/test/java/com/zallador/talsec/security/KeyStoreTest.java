package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.zallador.talsec_security.security.api.Talsec;
import com.zallador.talsec_security.security.api.TalsecMode;

import java.security.KeyStore;
import java.security.KeyStoreException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Hardware-backed key store not available (HardwareKeyStoreCheck, FeatureChecker, KeyStoreFactory and the key
 * classes). Robolectric has no platform key store, so the test key can't be made and the check goes by the
 * hardware key-store features that the device declares.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyStoreTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startReportsADeviceWithoutHardwareKeyStore() throws InterruptedException {
        host.start(host.config(), TalsecMode.FOREGROUND);
        int withoutKeyStore = host.threats.size();
        Talsec.stop();
        host.threats.clear();

        declare(PackageManager.FEATURE_HARDWARE_KEYSTORE);
        host.start(host.config(), TalsecMode.FOREGROUND);
        assertEquals(withoutKeyStore - 1, host.threats.size());
    }

    @Test
    public void aStrongBoxAloneCountsAsHardwareKeyStore() throws InterruptedException {
        host.start(host.config(), TalsecMode.FOREGROUND);
        host.threats.clear();
        declare(PackageManager.FEATURE_STRONGBOX_KEYSTORE);
        host.modules().hardwareKeyStoreCheck.initialize(host.app);
        Host.settle();
        assertTrue(host.threats.isEmpty());
    }

    @Test
    public void keyStoreThatCannotBeLoadedIsACodedError() {
        CodedException error = assertThrows(CodedException.class, KeyStoreFactory.INSTANCE::createProvider);
        assertEquals(-7772, error.getErrorCode());
        assertTrue(error.getCause() instanceof KeyStoreException);
    }

    @Test
    public void keyStoreOfAnotherProviderIsRefused() throws KeyStoreException {
        KeyStore software = KeyStore.getInstance(KeyStore.getDefaultType());
        assertThrows(IllegalArgumentException.class, () -> KeyStoreFactory.INSTANCE.createApi31Provider("test-key", software));
    }

    private void declare(String feature) {
        shadowOf(host.app.getPackageManager()).setSystemFeature(feature, true);
    }
}
