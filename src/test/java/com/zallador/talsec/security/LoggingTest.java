package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallador.talsec_security.security.api.Talsec;
import com.zallador.talsec_security.security.api.TalsecMode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private final Host host = new Host();
    /** The durations logged, by operation. */
    private final Map<String, List<Long>> logged = new LinkedHashMap<>();

    @After
    public void tearDown() {
        host.stop();
    }

    private synchronized void log(long durationMillis, String operation) {
        logged.computeIfAbsent(operation, name -> new ArrayList<>()).add(durationMillis);
    }

    @Test
    public void eachOperationOfAStartIsLoggedOnceWithItsDuration() throws InterruptedException {
        Talsec.setLogging(this::log);
        host.start(host.config(), TalsecMode.FOREGROUND);

        synchronized (this) {
            assertTrue(logged.containsKey(StartupRunnable.class.getSimpleName()));
            assertTrue(logged.containsKey(HardwareKeyStoreCheck.class.getSimpleName()));
            assertTrue(logged.containsKey(DeviceReport.class.getSimpleName()));
            for (List<Long> durations : logged.values()) {
                assertEquals(1, durations.size());
                assertTrue(durations.get(0) >= 0);
            }
        }
    }

    @Test
    public void onlyAStartedOperationIsLoggedAndAFailingLoggerIsContained() throws InterruptedException {
        Talsec.setLogging(this::log);
        TalsecTimer.INSTANCE.startOperation("scan");
        Thread.sleep(30);
        TalsecTimer.INSTANCE.endOperation("scan");
        TalsecTimer.INSTANCE.endOperation("scan");
        TalsecTimer.INSTANCE.endOperation("never started");
        assertEquals(1, logged.get("scan").size());
        assertTrue(logged.get("scan").get(0) >= 30);
        assertFalse(logged.containsKey("never started"));

        Talsec.setLogging((durationMillis, operation) -> {
            throw new IllegalStateException(operation);
        });
        TalsecTimer.INSTANCE.startOperation("report");
        TalsecTimer.INSTANCE.endOperation("report");
        assertFalse(TalsecTimer.startTimes.containsKey("report"));
    }
}
