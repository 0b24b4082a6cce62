package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.zallador.talsec_security.security.api.TalsecConfig;
import com.zallador.talsec_security.security.api.TalsecMode;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * App signature / repackaging and developer options (SignatureVerifier). The digest that hashes the
 * signing certificate is a hidden string, so no certificate can match the configured hashes here.
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureTest {
    private final Host host = new Host();

    /** The app's context (with the expected package and hashes) is built once per process: each test is a new one. */
    @Before
    public void newProcess() {
        SecurityContextImpl.instance = null;
    }

    @After
    public void tearDown() {
        host.stop();
        SecurityContextImpl.instance = null;
    }

    @Test
    public void startChecksSigningCertificateAndPackageName() throws InterruptedException {
        signers(new Signature(new byte[]{0x30, 0x03, 0x02, 0x01, 0x01}));
        List<String> operations = Host.recordOperations();
        host.start(host.config(), TalsecMode.FOREGROUND);
        SignatureVerifier verifier = host.modules().signatureVerifier;

        assertTrue(operations.contains(SignatureVerifier.class.getSimpleName()));
        assertTrue(Host.flag(FlagTable.BitPosition.SIGNATURES));
        assertFalse(Host.flag(FlagTable.BitPosition.DEVELOPER_OPTIONS)); // read by this module only before API 26
        assertFalse(verifier.checkPackageName(host.app));
        host.threats.clear();
        verifier.initialize(host.app);
        Host.settle();
        assertEquals(1, host.threats.size());
    }

    @Test
    public void otherPackageNameIsRepackaging() throws InterruptedException {
        TalsecConfig original = host.config();
        host.start(new TalsecConfig("com.example.original", original.getExpectedSigningCertificateHashes(),
                original.getWatcherMail(), original.getSupportedAlternativeStores()), TalsecMode.FOREGROUND);
        SignatureVerifier verifier = host.modules().signatureVerifier;

        assertTrue(verifier.checkPackageName(host.app));
        KeyValuePair evidence = (KeyValuePair) verifier.pendingChecks.get(verifier.pendingChecks.size() - 1);
        assertEquals(host.app.getPackageName(), evidence.value);
    }

    @Test
    public void missingOrSeveralSignersAreNotTrusted() throws InterruptedException {
        host.start(host.config(), TalsecMode.FOREGROUND);
        SignatureVerifier verifier = host.modules().signatureVerifier;

        signers((Signature[]) null);
        assertTrue(verifier.checkSignatures(host.app));
        signers(new Signature(new byte[]{1}), new Signature(new byte[]{2}));
        assertTrue(verifier.checkSignatures(host.app));
    }

    private void signers(Signature... signatures) {
        PackageInfo info = shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName());
        info.signatures = signatures;
    }
}
