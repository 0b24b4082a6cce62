package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zallador.talsec_security.security.api.Talsec;
import com.zallador.talsec_security.security.api.TalsecMode;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Automation by external input (AutomationDetector) and obscured-touch evidence (TouchPermissionMonitor),
 * fed with the input events of the app's activities through the window callback that the start puts in place.
 */
@RunWith(RobolectricTestRunner.class)
public class InputAutomationTest {
    private final Host host = new Host();
    private View window;

    @Before
    public void setUp() throws InterruptedException {
        host.start(host.config(), TalsecMode.FOREGROUND);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        window = activity.getWindow().getDecorView();
        host.threats.clear();
    }

    @After
    public void tearDown() throws InterruptedException {
        if (!host.modules().reporter.queue.queue.isEmpty()) {
            awaitDrained(); // so that no report of this test is sent during the next one
        }
        host.stop();
    }

    @Test
    public void mouseInputIsReportedAsAutomation() throws InterruptedException {
        window.dispatchTouchEvent(touch(MotionEvent.TOOL_TYPE_MOUSE, 0));
        Host.settle();
        assertEquals(1, host.threats.size());
    }

    @Test
    public void externalInputIsReportedOnceAndKeptUntilTheCheckRuns() throws InterruptedException {
        AutomationDetector detector = new AutomationDetector(host.modules().reporter, host.modules().eventSink);
        detector.onInputEvent(touch(MotionEvent.TOOL_TYPE_MOUSE, 0), Talsec.instance.scheduler.scope);
        Host.settle();
        assertEquals(0, host.threats.size()); // the check has not run yet
        detector.initialize(host.app);
        Host.settle();
        assertEquals(1, host.threats.size());
        detector.onInputEvent(touch(MotionEvent.TOOL_TYPE_MOUSE, 0), Talsec.instance.scheduler.scope);
        Host.settle();
        assertEquals(1, host.threats.size());
    }

    @Test
    public void firstObscuredTouchQueuesOneReportAndNoThreat() throws InterruptedException {
        List<SecurityReport> queue = awaitDrained();
        window.dispatchTouchEvent(touch(MotionEvent.TOOL_TYPE_FINGER, MotionEvent.FLAG_WINDOW_IS_OBSCURED));
        assertEquals(1, queue.size());
        assertEquals(1, ((ReportSection) queue.get(0)).entries.size());
        window.dispatchTouchEvent(touch(MotionEvent.TOOL_TYPE_FINGER, MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED));
        Host.settle();
        assertEquals(1, queue.size());
        assertTrue(host.threats.isEmpty());
    }

    @Test
    public void plainTouchAndExternalKeyboardLeaveNoTrace() throws InterruptedException {
        List<SecurityReport> queue = awaitDrained();
        window.dispatchTouchEvent(touch(MotionEvent.TOOL_TYPE_FINGER, 0));
        window.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 7, 0, 0,
                InputDevice.SOURCE_KEYBOARD));
        Host.settle();
        assertTrue(queue.isEmpty());
        assertTrue(host.threats.isEmpty());
    }

    private static MotionEvent touch(int toolType, int flags) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.toolType = toolType;
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, new MotionEvent.PointerProperties[]{pointer},
                new MotionEvent.PointerCoords[]{new MotionEvent.PointerCoords()}, 0, 0, 1f, 1f, 0, 0, 0, flags);
    }

    /** The report queue once its own thread has sent what waited in it. */
    private List<SecurityReport> awaitDrained() throws InterruptedException {
        Host.awaitDrain(host.modules().reporter);
        return host.modules().reporter.queue.queue;
    }
}
