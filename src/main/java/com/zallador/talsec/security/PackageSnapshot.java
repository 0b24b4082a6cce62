package com.zallador.talsec.security;

import android.content.pm.PackageInfo;

import java.util.List;

/** One suspicious app as the scan puts it into the security report (JsonReportSerializer). */
public final class PackageSnapshot {
    /** The kinds of reason found, in the order SuspiciousAppReason declares them. */
    public final List<SuspiciousAppReason> reasons;
    /** Set only when the package name itself is blacklisted; otherwise the report names the app by its hash. */
    public final String packageName;
    public final Number versionCode;
    public final String installer;
    /** The suspicious permissions the app requests or holds, or null. */
    public final Iterable<String> permissions;
    public final PackageInfo packageInfo;

    public PackageSnapshot(List<SuspiciousAppReason> reasons, String packageName, Number versionCode, String installer,
                           Iterable<String> permissions, PackageInfo packageInfo) {
        this.reasons = reasons;
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.installer = installer;
        this.permissions = permissions;
        this.packageInfo = packageInfo;
    }
}
