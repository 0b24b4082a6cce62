package com.zallador.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.GoogleApiAvailability;

import com.zallador.talsec.security.KillSwitchReceiver;
import com.zallador.talsec.security.SuspiciousAppReporter;
import com.zallador.talsec_security.security.api.ExternalIdResult;
import com.zallador.talsec_security.security.api.SuspiciousAppInfo;
import com.zallador.talsec_security.security.api.Talsec;
import com.zallador.talsec_security.security.api.TalsecConfig;
import com.zallador.talsec_security.security.api.TalsecMode;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example host app: it starts the library in each mode, prints the threats and suspicious apps
 * that the library broadcasts, acknowledges each threat so that the app is not ended, calls the
 * public API and stops the library. Robolectric stands for the device; run it with
 * {@code mvn test -Dtest=ExampleHostApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {
    /** Marks the app's own acknowledgements, which reach its receiver too. */
    private static final String EXTRA_ACKNOWLEDGEMENT = "com.zallador.example.ACKNOWLEDGEMENT";

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(EXTRA_ACKNOWLEDGEMENT, false)) {
                return;
            }
            String message = intent.getStringExtra(SuspiciousAppReporter.EXTRA_MESSAGE);
            ArrayList<SuspiciousAppInfo> apps = intent.getParcelableArrayListExtra(SuspiciousAppReporter.EXTRA_APP_LIST);
            System.out.println("broadcast " + intent.getAction() + ": threat " + message);
            if (apps != null) {
                for (SuspiciousAppInfo info : apps) {
                    System.out.println("  suspicious app " + info.getPackageInfo().packageName + " " + info.getReasons());
                }
            }
            if (message != null) {
                // Without this acknowledgement the library ends the app a few seconds after the threat.
                broadcasts.sendBroadcast(new Intent(KillSwitchReceiver.ACTION_KILL)
                        .putExtra(KillSwitchReceiver.EXTRA_KEY, message)
                        .putExtra(EXTRA_ACKNOWLEDGEMENT, true));
            }
        }
    };

    @Test
    public void run() throws InterruptedException {
        // The host's manifest declares the Play services version, as every app built with Play services does.
        Bundle metaData = new Bundle();
        metaData.putInt("com.google.android.gms.version", GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        TalsecConfig config = new TalsecConfig(
                app.getPackageName(),
                new String[]{"mVr/qQLO8DKTwqlL+B1qigl9NoBnbiUs8b4c2Ewcz0k=", "cVadbmc3qdM1n3JgNl2Cd9XubkD4Gc7ZHqRZpWjSUqg="},
                "security@example.com",
                new String[]{"com.sec.android.app.samsungapps", "com.huawei.appmarket"},
                new String[]{"com.example.spyware", "com.example.keylogger"},
                new String[]{"FgpEvK2mBzQ0zOfmqjgX0bc0j2ZBKx4Y3Ql6kjvZXgM=", "b0ZJ8mQkQ+gwzIX1fRk3LTd9f6yI0HJ1mYV8bTOVqiA="},
                new String[][]{{"android.permission.BIND_ACCESSIBILITY_SERVICE"},
                        {"android.permission.READ_SMS", "android.permission.RECEIVE_SMS"}},
                new String[]{"com.android.vending", "com.amazon.venezia"},
                null);
        // The device holds an app that the config blacklists.
        PackageInfo spyware = new PackageInfo();
        spyware.packageName = "com.example.spyware";
        spyware.applicationInfo = new ApplicationInfo();
        spyware.applicationInfo.packageName = spyware.packageName;
        shadowOf(app.getPackageManager()).installPackage(spyware);
        IntentFilter filter = new IntentFilter(SuspiciousAppReporter.ACTION_THREAT);
        filter.addAction(SuspiciousAppReporter.ACTION_SUSPICIOUS_APPS);
        broadcasts.registerReceiver(receiver, filter);
        Talsec.setLogging((durationMillis, operation) ->
                System.out.println("operation " + operation + " took " + durationMillis + " ms"));

        for (TalsecMode mode : TalsecMode.values()) {
            System.out.println("start in " + mode);
            Talsec.start(app, config, mode);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            settle();
            activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            settle();

            // The id format is a hidden pattern; hidden strings decode to "" here, so only the empty id fits it.
            print("storeExternalId", Talsec.storeExternalId(app, ""));
            print("storeExternalId", Talsec.storeExternalId(app, "customer-7f3a9c21"));
            Talsec.removeExternalId(app);
            Talsec.addToWhitelist(app, "com.example.trusted");
            ByteBuffer flags = Talsec.getTalsecFlags();
            StringBuilder bytes = new StringBuilder();
            while (flags.hasRemaining()) {
                bytes.append(String.format("%02x", flags.get()));
            }
            System.out.println("flags " + bytes);
            Talsec.blockScreenCapture(activity, true);
            System.out.println("screen capture blocked: " + Talsec.isScreenCaptureBlocked());
            Talsec.blockScreenCapture(activity, false);
            settle();

            Talsec.stop();
            System.out.println("stopped");
        }
        broadcasts.unregisterReceiver(receiver);
    }

    private static void print(String call, ExternalIdResult result) {
        System.out.println(call + ": " + (result instanceof ExternalIdResult.Error
                ? "error " + ((ExternalIdResult.Error) result).errorMsg : "success"));
    }

    /** Lets the checks run: on the main looper (foreground mode) and on background threads. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
