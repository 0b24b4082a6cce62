package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zallador.talsec_security.security.api.ExternalIdResult;
import com.zallador.talsec_security.security.api.Talsec;
import com.zallador.talsec_security.security.api.TalsecMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The validator's pattern is a hidden string, which is "" here: only the empty id has the expected format.
@RunWith(RobolectricTestRunner.class)
public class ExternalIdTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        SecurityContextImpl.instance = null; // the identity of this test's app, not of an earlier test's
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void storedIdReachesTheRunningInstanceUntilRemoved() throws InterruptedException {
        host.start(host.config(), TalsecMode.FOREGROUND);
        AppContext identity = host.modules().reporter.appContext;
        assertNull(identity.getExternalId());

        assertTrue(Talsec.storeExternalId(host.app, "") instanceof ExternalIdResult.Success);
        assertEquals("", identity.getExternalId());
        Talsec.removeExternalId(host.app);
        assertNull(identity.getExternalId());
    }

    @Test
    public void idOfAnotherFormatIsRefusedAndNotStored() {
        Talsec.storeExternalId(host.app, "");
        ExternalIdResult result = Talsec.storeExternalId(host.app, "user-42");
        assertEquals("user-42", ((ExternalIdResult.Error) result).getErrorMsg()); // hidden prefix + id + hidden suffix
        assertEquals("", new SecurePreferences(host.app).getValue());
    }
}
