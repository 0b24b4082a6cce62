package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.os.Debug;
import android.provider.Settings;

import com.zallador.talsec_security.security.api.Talsec;
import com.zallador.talsec_security.security.api.TalsecMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDebug;

/** Debugger, debuggable build, waiting debugger (DebuggerCheck) and the debug app (DebuggerDetector). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DebuggerTest.ShadowDebugger.class)
public class DebuggerTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        ShadowDebugger.connected = false;
        ShadowDebugger.waiting = false;
        host.stop();
    }

    @Test
    public void startFindsDebuggableBuildAndDebugApp() throws InterruptedException {
        host.start(host.config(), TalsecMode.FOREGROUND);
        int releaseBuild = host.threats.size();
        assertFalse(Host.flag(FlagTable.BitPosition.SECURITY_CHECK));
        assertFalse(Host.flag(FlagTable.BitPosition.FLAG));
        Talsec.stop();
        host.threats.clear();

        host.app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Settings.Global.putString(host.app.getContentResolver(), Settings.Global.DEBUG_APP, host.app.getPackageName());
        host.start(host.config(), TalsecMode.FOREGROUND);
        assertEquals(releaseBuild + 2, host.threats.size());
        assertTrue(Host.flag(FlagTable.BitPosition.SECURITY_CHECK));
        assertTrue(Host.flag(FlagTable.BitPosition.FLAG));
    }

    @Test
    public void attachedOrAwaitedDebuggerIsReported() throws InterruptedException {
        host.start(host.config(), TalsecMode.FOREGROUND);
        DebuggerCheck detector = host.modules().debuggerCheck;

        ShadowDebugger.connected = true;
        assertTrue(DebuggerCheck.evaluate(detector, host.app).isDetected());
        ShadowDebugger.connected = false;
        ShadowDebugger.waiting = true;
        assertTrue(DebuggerCheck.evaluate(detector, host.app).isDetected());
    }

    @Test
    public void debugAppSettingCountsOnlyForThisApp() throws InterruptedException {
        host.start(host.config(), TalsecMode.FOREGROUND);
        DebuggerDetector detector = host.modules().debuggerDetector;
        ContentResolver resolver = host.app.getContentResolver();
        Settings.Global.putInt(resolver, Settings.Global.WAIT_FOR_DEBUGGER, 1);

        Settings.Global.putString(resolver, Settings.Global.DEBUG_APP, "com.example.other");
        assertFalse(detector.isDebugApp(host.app));
        Settings.Global.putString(resolver, Settings.Global.DEBUG_APP, host.app.getPackageName());
        assertTrue(detector.isDebugApp(host.app));
    }

    /** Debug with a debugger that the test attaches or lets the app wait for. */
    @Implements(Debug.class)
    public static class ShadowDebugger extends ShadowDebug {
        static boolean connected;
        static boolean waiting;

        @Implementation
        protected static boolean isDebuggerConnected() {
            return connected;
        }

        @Implementation
        protected static boolean waitingForDebugger() {
            return waiting;
        }
    }
}
