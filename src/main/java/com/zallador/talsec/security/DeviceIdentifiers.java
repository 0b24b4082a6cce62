package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

/**
 * The identifiers of this device and app: the device's hardware id (ANDROID_ID), the app id
 * (its package name) and the hash of the app's signing certificate (null when it can't be read).
 */
public final class DeviceIdentifiers {
    public final String hardwareId;
    public final String appId;
    public final String signatureHash;

    public DeviceIdentifiers(Context context) {
        hardwareId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        appId = context.getPackageName();
        signatureHash = hashSigningCertificate(context);
    }

    public static String hashSigningCertificate(Context context) {
        Signature[] signatures;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
            } else {
                signatures = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (signatures == null || signatures.length == 0) {
            return null;
        }
        Object hash = SignatureVerifier.hasher.hashSignature_impl(signatures[0]);
        return hash instanceof String ? (String) hash : null;
    }
}
