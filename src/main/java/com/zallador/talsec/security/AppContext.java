/*
 * Declares accessors for an app's identity, check statuses, device metadata, threat info and
 * session ID. It also supplies static helpers that read the installer package name and the version
 * name from PackageManager, returning null when a lookup fails.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public interface AppContext {
    String getWatcherMail();
    String getExternalId();
    String getSignatureHash();
    CheckStatusMap getCheckStatuses();
    Metadata getDeviceMetadata();
    ThreatInfo getThreatInfo();
    static String getInstallerPackageName(Context context) {
        return getInstallerPackageName(context.getPackageManager(), context.getPackageName());
    }

    static String getInstallerPackageName(PackageManager packageManager, String packageName) {
        try {
            // From API 30 (R) on, the initiating package from install source info is used; earlier
            // releases use the legacy installer lookup.
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    ? packageManager.getInstallSourceInfo(packageName).getInitiatingPackageName()
                    : packageManager.getInstallerPackageName(packageName);
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            // An unknown package or a rejected argument yields null rather than an exception, so
            // callers must handle a missing installer.
            return null;
        }
    }

    static String getAppVersionName(Context context) {

        String packageName = context.getPackageName();
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException ignored) {
        }
        return null;
    }

    String getSessionId();
}
