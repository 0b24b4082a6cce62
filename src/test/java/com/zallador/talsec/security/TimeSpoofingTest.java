package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.provider.Settings;

import com.zallador.talsec_security.security.api.Talsec;
import com.zallador.talsec_security.security.api.TalsecMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Time spoofing (TimeSpoofingDetector). Robolectric's network time is its own clock, a few milliseconds
 * after 1970, far from this machine's clock: with automatic time off, the device clock stands set by hand away from it.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeSpoofingTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        ShadowSystemClock.setNetworkTimeAvailable(true);
        host.stop();
    }

    @Test
    public void startReportsAClockSetByHandAwayFromNetworkTime() throws InterruptedException {
        host.start(host.config(), TalsecMode.FOREGROUND);
        int automaticTime = host.threats.size();
        Talsec.stop();
        host.threats.clear();

        Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        host.start(host.config(), TalsecMode.FOREGROUND);
        assertEquals(automaticTime + 1, host.threats.size());
    }

    @Test
    public void clockSetByHandWithoutNetworkTimeIsNotJudgedSpoofed() throws InterruptedException {
        host.start(host.config(), TalsecMode.FOREGROUND);
        Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        ShadowSystemClock.setNetworkTimeAvailable(false);
        assertFalse(host.modules().timeSpoofingDetector.evaluate(host.app).isDetected());
    }
}
