package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zallador.talsec_security.security.api.Talsec;
import com.zallador.talsec_security.security.api.TalsecMode;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartStopTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startsInEachModeAndStopsAfresh() throws InterruptedException {
        SecurityRunner foreground = host.start(host.config(), TalsecMode.FOREGROUND);
        assertNotNull(foreground.scheduler);
        assertFalse(host.threats.isEmpty());
        Talsec.stop();
        assertNull(Talsec.instance);

        host.threats.clear();
        Talsec.start(host.app, host.config(), TalsecMode.BACKGROUND);
        SecurityRunner background = Talsec.instance;
        assertNotNull(background.initJob); // the caller can wait for the setup as soon as the start returns
        Host.settle();
        assertNotSame(foreground, background);
        assertNotNull(background.scheduler);
        assertFalse(host.threats.isEmpty());
    }

    @Test
    public void startingAgainKeepsTheRunnerAndStopWithdrawsPendingKills() throws InterruptedException {
        SecurityRunner runner = host.start(host.config(), TalsecMode.FOREGROUND);
        assertSame(runner, host.start(host.config(), TalsecMode.BACKGROUND));

        runner.scheduler.killSwitch.onMessage("unacknowledged");
        Talsec.stop();
        assertEquals(0, Host.exitsWhileRunning(Duration.ofMillis(KillSwitchReceiver.DELAY_MS * 2)));
    }
}
