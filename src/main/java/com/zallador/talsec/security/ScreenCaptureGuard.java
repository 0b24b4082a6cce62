package com.zallador.talsec.security;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.zallador.talsec_security.security.api.Talsec;

/**
 * Screenshot detection: the activity's screen-capture callback (API 34) calls the public entry's
 * onScreenshotDetected(). The factory gives a guard only where the platform has the callback and
 * the app holds the permission for it.
 */
public final class ScreenCaptureGuard {
    public static final Factory factory = new Factory();
    private static final boolean apiSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    private static final String permission = Manifest.permission.DETECT_SCREEN_CAPTURE;

    public final Activity.ScreenCaptureCallback callback;

    @SuppressLint("NewApi")
    public ScreenCaptureGuard() {
        callback = Talsec::onScreenshotDetected;
    }

    @SuppressLint({"MissingPermission", "NewApi"})
    public final void registerCallback(Activity activity) {
        activity.registerScreenCaptureCallback(activity.getMainExecutor(), callback);
    }

    @SuppressLint({"MissingPermission", "NewApi"})
    public final void unregisterCallback(Activity activity) {
        activity.unregisterScreenCaptureCallback(callback);
    }

    public static final class Factory {
        public final ScreenCaptureGuard create(Context context, String tag) {
            if (!apiSupported) {
                Log.e(tag, "Screen capture callback needs API 34");
                return null;
            }
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                Log.e(tag, "Screen capture callback needs " + permission);
                return null;
            }
            return new ScreenCaptureGuard();
        }
    }
}
