package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;

import com.zallador.talsec_security.security.api.Talsec;
import com.zallador.talsec_security.security.api.TalsecMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/** A device without a secure lock screen (DeviceLockCheck over EnvironmentProbe). */
@RunWith(RobolectricTestRunner.class)
public class DeviceLockTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startReportsADeviceWithoutSecureLockScreen() throws InterruptedException {
        deviceSecure(true);
        host.start(host.config(), TalsecMode.FOREGROUND);
        int withLock = host.threats.size();
        Talsec.stop();
        host.threats.clear();

        deviceSecure(false);
        host.start(host.config(), TalsecMode.FOREGROUND);
        assertEquals(withLock + 1, host.threats.size());
    }

    @Test
    public void lockStateSetsTheFlagAndOnlyItsAbsenceIsReported() throws InterruptedException {
        host.start(host.config(), TalsecMode.FOREGROUND);
        host.threats.clear();

        deviceSecure(false);
        host.modules().deviceLockCheck.checkSecurity();
        Host.settle();
        assertEquals(1, host.threats.size());
        assertFalse(Host.flag(FlagTable.BitPosition.CHECK_ENABLED));

        deviceSecure(true);
        host.modules().deviceLockCheck.checkSecurity();
        Host.settle();
        assertEquals(1, host.threats.size());
        assertTrue(Host.flag(FlagTable.BitPosition.CHECK_ENABLED));
    }

    @Test
    public void withoutKeyguardTheStartRunsWithoutTheLockCheck() throws InterruptedException {
        ShadowContextImpl base = Shadow.extract(host.app.getBaseContext());
        base.removeSystemService(Context.KEYGUARD_SERVICE);
        host.start(host.config(), TalsecMode.FOREGROUND);
        assertNull(host.modules().deviceLockCheck);
        assertFalse(host.threats.isEmpty());
    }

    private void deviceSecure(boolean secure) {
        shadowOf(host.app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(secure);
    }
}
