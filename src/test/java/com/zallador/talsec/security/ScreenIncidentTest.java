package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.WindowManager;

import com.zallador.talsec_security.security.api.ScreenProtector;
import com.zallador.talsec_security.security.api.Talsec;
import com.zallador.talsec_security.security.api.TalsecMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Screenshot and screen-recording incidents, and blocking screen capture. An incident is seen as the timed operation of its handler. Its report cannot be seen here:
 * the hidden keys of the incident counter are all "", so its time stamp and count share one stored value and the
 * counter fails before the report.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenIncidentTest {
    private static final String SCREENSHOT = ScreenshotIncidentCheck.class.getSimpleName();
    private static final String RECORDING = ScreenRecordingIncidentCheck.class.getSimpleName();

    private final Host host = new Host();
    private final List<String> incidents = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        // The process-wide state of earlier tests.
        ScreenProtector.registered = false;
        ScreenProtector.primaryCallbacks = null;
        ScreenProtector.secondaryCallbacks = null;
        Talsec.screenshotIncidentCached = false;
        Talsec.screenRecordingIncidentCached = false;
        Talsec.screenCaptureBlocked = false;
        Talsec.setLogging((durationMillis, operation) -> {
            if (operation.equals(SCREENSHOT) || operation.equals(RECORDING)) {
                incidents.add(operation);
            }
        });
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void screenshotsAndRecordingsOfAStartedActivityReachTheirHandlers() throws InterruptedException {
        host.start(host.config(), TalsecMode.FOREGROUND);
        // The start runs both handlers' modules once, under the same operation names.
        incidents.clear();
        shadowOf(host.app).grantPermissions(Manifest.permission.DETECT_SCREEN_CAPTURE, "");
        Robolectric.buildActivity(Activity.class).setup();
        Host.settle();
        assertTrue(incidents.isEmpty());

        ScreenProtector.primaryCallbacks.callback.onScreenCaptured();
        ScreenProtector.secondaryCallbacks.getCallback().accept(WindowManager.SCREEN_RECORDING_STATE_VISIBLE);
        ScreenProtector.secondaryCallbacks.getCallback().accept(WindowManager.SCREEN_RECORDING_STATE_NOT_VISIBLE);
        Host.settle();
        assertEquals(Arrays.asList(SCREENSHOT, RECORDING), incidents);
        assertFalse(Talsec.isScreenshotIncidentCached());
        assertFalse(Talsec.isScreenRecordingIncidentCached());
    }

    @Test
    public void incidentsWithoutARunningInstanceAreCached() {
        // No instance: the handlers cannot run, and the incident is only cached.
        Talsec.onScreenshotDetected();
        assertTrue(Talsec.isScreenshotIncidentCached());
        assertFalse(Talsec.isScreenRecordingIncidentCached());

        Talsec.onScreenRecordingDetected();
        assertTrue(Talsec.isScreenRecordingIncidentCached());
        assertTrue(incidents.isEmpty());
    }

    @Test
    public void eachDetectorNeedsItsPermission() throws InterruptedException {
        host.start(host.config(), TalsecMode.FOREGROUND);
        shadowOf(host.app).grantPermissions(Manifest.permission.DETECT_SCREEN_CAPTURE);
        Robolectric.buildActivity(Activity.class).setup();
        assertNotNull(ScreenProtector.primaryCallbacks);
        assertNull(ScreenProtector.secondaryCallbacks);
    }

    @Test
    public void blockingScreenCaptureSetsTheSecureFlagOfTheWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Talsec.blockScreenCapture(activity, true);
        assertTrue(Talsec.isScreenCaptureBlocked());
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE,
                activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        Talsec.blockScreenCapture(activity, false);
        assertFalse(Talsec.isScreenCaptureBlocked());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }
}
