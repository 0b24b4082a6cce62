package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallador.talsec_security.security.api.TalsecMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Device binding (KeyStoreManager over PublicKeyStore). The binding of this installation is the device
 * component's name; a stored binding of another installation is a threat. The store's hidden keys decode to "" here,
 * so every preference store of the library shares one slot and the start always finds it changed: the test runs
 * the module as the registry built it, after setting the slot.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceBindingTest {
    private final Host host = new Host();
    private KeyStoreManager binding;

    @Before
    public void setUp() throws InterruptedException {
        host.start(host.config(), TalsecMode.FOREGROUND);
        binding = host.modules().deviceBindingCheck;
        host.threats.clear();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void bindingOfAnotherInstallationIsReported() throws InterruptedException {
        binding.publicKeyStore.setName("another-installation");
        binding.initialize(host.app);
        Host.settle();
        assertEquals(1, host.threats.size());
    }

    @Test
    public void firstRunRecordsTheBindingAndTheSameBindingPasses() throws InterruptedException {
        binding.publicKeyStore.store.clear();
        binding.initialize(host.app);
        Host.settle();
        assertEquals(binding.deviceMetadata.getName(), binding.publicKeyStore.getName());

        CheckResult again = KeyStoreManager.evaluateStatus(binding);
        assertTrue(again.isOk());
        assertTrue(again.mIsChecked); // no key store to hold the key pair: it is not counted as invalid
        Host.settle();
        assertTrue(host.threats.isEmpty());
    }
}
