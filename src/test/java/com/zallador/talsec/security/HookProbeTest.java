package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallador.talsec_security.security.api.TalsecMode;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hook probe (HookProbeCheck). */
@RunWith(RobolectricTestRunner.class)
public class HookProbeTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startRunsTheProbeAndFindsNoHook() throws InterruptedException {
        List<String> operations = Host.recordOperations();
        host.start(host.config(), TalsecMode.FOREGROUND);
        assertTrue(operations.contains(HookProbeCheck.class.getSimpleName()));

        // The probed hook class (hidden: "") cannot be loaded, which is no hook.
        HookProbeCheck probe = host.modules().hookProbeCheck;
        assertTrue(probe.buildResult().isOk());
        host.threats.clear();
        probe.initialize(host.app);
        Host.settle();
        assertEquals(0, host.threats.size());
    }

    @Test
    public void aProbeThatFindsAHookIsReported() throws InterruptedException {
        host.start(host.config(), TalsecMode.FOREGROUND);
        host.threats.clear();
        host.modules().hookProbeCheck.report(new CheckResult(false, true, true));
        Host.settle();
        assertEquals(1, host.threats.size());
    }
}
