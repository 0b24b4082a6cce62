package com.zallador.talsec.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.zallador.talsec_security.security.api.SuspiciousAppInfo;
import com.zallador.talsec_security.security.api.Talsec;
import com.zallador.talsec_security.security.api.TalsecConfig;
import com.zallador.talsec_security.security.api.TalsecMode;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** The host app's part in the tests: its manifest value, its receiver (which acknowledges each threat) and the start. */
public final class Host {
    private static final String EXTRA_ACKNOWLEDGEMENT = "test.ACKNOWLEDGEMENT";

    public final Application app = RuntimeEnvironment.getApplication();
    public final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
    /** Threat messages received, in order. */
    public final List<String> threats = new ArrayList<>();
    /** Suspicious-app lists received, in order. */
    public final List<ArrayList<SuspiciousAppInfo>> suspiciousApps = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(EXTRA_ACKNOWLEDGEMENT, false)) {
                return;
            }
            ArrayList<SuspiciousAppInfo> apps = intent.getParcelableArrayListExtra(SuspiciousAppReporter.EXTRA_APP_LIST);
            if (apps != null) {
                suspiciousApps.add(apps);
                return;
            }
            String message = intent.getStringExtra(SuspiciousAppReporter.EXTRA_MESSAGE);
            threats.add(message);
            if (message != null) {
                acknowledge(message);
            }
        }
    };

    public Host() {
        // The host's manifest declares the Play services version, as every app built with Play services does.
        Bundle metaData = new Bundle();
        metaData.putInt("com.google.android.gms.version", GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        IntentFilter filter = new IntentFilter(SuspiciousAppReporter.ACTION_THREAT);
        filter.addAction(SuspiciousAppReporter.ACTION_SUSPICIOUS_APPS);
        broadcasts.registerReceiver(receiver, filter);
    }

    /** Acknowledges the threat, as the host app does for each threat it receives. */
    public void acknowledge(String message) {
        broadcasts.sendBroadcast(new Intent(KillSwitchReceiver.ACTION_KILL)
                .putExtra(KillSwitchReceiver.EXTRA_KEY, message)
                .putExtra(EXTRA_ACKNOWLEDGEMENT, true));
    }

    /** A configuration that expects this app's package, with two values in each list. */
    public TalsecConfig config() {
        return new TalsecConfig(app.getPackageName(),
                new String[]{"mVr/qQLO8DKTwqlL+B1qigl9NoBnbiUs8b4c2Ewcz0k=", "cVadbmc3qdM1n3JgNl2Cd9XubkD4Gc7ZHqRZpWjSUqg="},
                "security@example.com", new String[]{"com.android.vending", "com.amazon.venezia"});
    }

    /** Starts the library and lets the checks run. */
    public SecurityRunner start(TalsecConfig config, TalsecMode mode) throws InterruptedException {
        Talsec.start(app, config, mode);
        settle();
        return Talsec.instance;
    }

    /** Records the name of each timed operation as it ends. */
    public static List<String> recordOperations() {
        List<String> operations = new CopyOnWriteArrayList<>();
        Talsec.setLogging((durationMillis, operation) -> operations.add(operation));
        return operations;
    }

    /** The flag at the position, as the host app reads it from the public flags. */
    public static boolean flag(FlagTable.BitPosition position) {
        return (Talsec.getTalsecFlags().get(position.index) >> position.bit & 1) == 1;
    }

    /** Settles until the scan on its background thread has named apps (or for about 20 s). */
    public void awaitSuspiciousApps() throws InterruptedException {
        for (int i = 0; i < 40 && suspiciousApps.isEmpty(); i++) {
            settle();
        }
    }

    /** The modules of the running instance. */
    public ModuleRegistry modules() {
        return Talsec.instance.scheduler.registry;
    }

    /** Stops the library (so that no pending kill outlives the test) and drops the receiver and any timing logger. */
    public void stop() {
        TalsecTimer.INSTANCE.setLogger(null);
        Talsec.stop();
        broadcasts.unregisterReceiver(receiver);
    }

    /**
     * Runs the main looper for the given time with System.exit intercepted, so that no kill ends the test run;
     * returns how often the library tried to end the app.
     */
    @SuppressWarnings("removal")
    public static int exitsWhileRunning(Duration time) {
        AtomicInteger exits = new AtomicInteger();
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits.incrementAndGet();
                throw new SecurityException("exit " + status);
            }
        });
        try {
            shadowOf(Looper.getMainLooper()).idleFor(time);
        } finally {
            System.setSecurityManager(previous);
        }
        return exits.get();
    }

    /**
     * Returns once the report queue's own thread (it runs every 5 s) has sent all that waited in it, so that
     * nothing leaves the queue for the next few seconds: a mark is queued last, and its sending is awaited.
     */
    public static void awaitDrain(ThreatReporter reporter) throws InterruptedException {
        CountDownLatch sent = new CountDownLatch(1);
        reporter.enqueue(new SecurityReport(reporter.appContext, reporter.settings, reporter.getStatusMap(), null, false) {
            @Override
            public JSONObject toJson() throws JSONException {
                sent.countDown();
                throw new JSONException("mark: not sent");
            }
        });
        if (!sent.await(7, TimeUnit.SECONDS)) {
            throw new AssertionError("the report queue was not drained");
        }
        Thread.sleep(100); // the drain ends
    }

    /** Lets work run: the main looper (foreground mode) and background threads. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
