package com.zallador.talsec.security;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

/**
 * Debugging prepared on the device for this app: developer options name it the debug app
 * (Settings.Global.DEBUG_APP), with or without "wait for debugger". The debugger checks of the
 * running process (connected, waiting, debuggable build, tracer) are DebuggerCheck's.
 */
public final class DebuggerDetector extends BaseDetector {

    public DebuggerDetector(ThreatReporter reporter, BitField flags, ThreatSink sink) {
        super(reporter, flags, sink);
    }

    @Override
    public void initialize(Context context) {
        applyUpdate(runTimed(() -> evaluate(context)));
    }

    public final CheckResult evaluate(Context context) {
        return new CheckResult(!isDebugApp(context), true, true);
    }

    public final boolean isDebugApp(Context context) {
        try {
            ContentResolver resolver = context.getContentResolver();
            String debugApp = Settings.Global.getString(resolver, Settings.Global.DEBUG_APP);
            if (debugApp == null || !debugApp.equals(context.getPackageName())) {
                return false;
            }
            boolean waits = Settings.Global.getInt(resolver, Settings.Global.WAIT_FOR_DEBUGGER, 0) == 1;
            addCheck(Settings.Global.DEBUG_APP, waits ? Settings.Global.WAIT_FOR_DEBUGGER : debugApp);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
