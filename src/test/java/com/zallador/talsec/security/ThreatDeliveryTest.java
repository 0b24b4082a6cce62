package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.zallador.talsec_security.security.api.TalsecMode;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ThreatDeliveryTest {
    private final Host host = new Host();
    private KillSwitchReceiver killSwitch;

    @After
    public void tearDown() {
        if (killSwitch != null) {
            killSwitch.unregister();
        }
        host.stop();
    }

    @Test
    public void runningSinkDeliversThreatsOfLevelNullOrOneOnly() throws InterruptedException {
        SecurityRunner runner = host.start(host.config(), TalsecMode.FOREGROUND);
        ThreatSink sink = host.modules().eventSink;
        host.threats.clear();

        sink.reportCode(null, "root");
        sink.reportCode(1, "hook");
        sink.reportCode(0, "debugger");
        sink.reportCode(2, "emulator");
        // A delivered threat waits for its acknowledgement; an ignored one schedules no kill.
        assertEquals(2, runner.scheduler.killSwitch.pendingKills.size());
        assertTrue(host.threats.isEmpty());

        Host.settle();
        assertEquals(Arrays.asList("root", "hook"), host.threats);
        assertTrue(runner.scheduler.killSwitch.pendingKills.isEmpty());
    }

    @Test
    public void threatEndsTheAppAfterItsDelayUnlessAcknowledged() {
        // The receiver as the running instance makes it.
        killSwitch = new KillSwitchReceiver(true, host.app);

        killSwitch.onMessage("root");
        assertEquals(0, Host.exitsWhileRunning(Duration.ofMillis(KillSwitchReceiver.DELAY_MS - 100)));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(1, Host.exitsWhileRunning(Duration.ofMillis(200)));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(killSwitch.pendingKills.isEmpty());
        ShadowProcess.clearKilledProcesses();

        killSwitch.onMessage("hook");
        host.acknowledge("hook");
        assertEquals(0, Host.exitsWhileRunning(Duration.ofMillis(KillSwitchReceiver.DELAY_MS * 2)));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // Acknowledging another threat does not withdraw this one.
        killSwitch.onMessage("debugger");
        host.acknowledge("emulator");
        assertEquals(1, Host.exitsWhileRunning(Duration.ofMillis(KillSwitchReceiver.DELAY_MS * 2)));
    }
}
