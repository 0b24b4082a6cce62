package com.zallador.talsec.security;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

/**
 * A device clock set by hand away from the real time. While automatic time is on, the system keeps
 * the clock in step with the network, so only a clock set by hand is judged: it is spoofed when it
 * stands before the build time of the system, or more than MAX_SKEW_MILLIS away from the network
 * time that the platform keeps (API 33+, where it has one).
 */
public final class TimeSpoofingDetector extends BaseSecurityDetector {
    public static final long MAX_SKEW_MILLIS = 10 * 60 * 1000L;

    public TimeSpoofingDetector(ThreatReporter reporter, ThreatSink sink) {
        super(reporter, sink);
    }

    @Override
    public void initialize(Context context) {
        recordResult(runTimed(() -> evaluate(context)));
    }

    public final CheckResult evaluate(Context context) {
        return new CheckResult(!isTimeSpoofed(context), true, true);
    }

    public final boolean isTimeSpoofed(Context context) {
        if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1) == 1) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (now < Build.TIME) {
            addCheck(Settings.Global.AUTO_TIME, String.valueOf(now - Build.TIME));
            return true;
        }
        Long networkTime = getNetworkTime();
        if (networkTime != null && Math.abs(now - networkTime) > MAX_SKEW_MILLIS) {
            addCheck(Settings.Global.AUTO_TIME, String.valueOf(now - networkTime));
            return true;
        }
        return false;
    }

    // The network time, or null where the platform has none.
    public static Long getNetworkTime() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return null;
        }
        try {
            return SystemClock.currentNetworkTimeClock().millis();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
