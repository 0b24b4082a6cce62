package com.zallador.talsec.security;

import android.content.pm.PackageInfo;

import java.util.List;

/** One suspicious app as the scan puts it into the security report (JsonReportSerializer). */
public final class PackageSnapshot {
    /** The kinds of reason found, in the order A, B, C, D. */
    public final List<StringConstant> checksums;
    /** Set only when the package name itself is blacklisted; otherwise the report names the app by its hash. */
    public final String packageName;
    public final Number versionCode;
    public final String installer;
    /** The suspicious permissions the app requests or holds, or null. */
    public final Iterable<String> paths;
    public final PackageInfo packageInfo;

    public PackageSnapshot(List<StringConstant> checksums, String packageName, Number versionCode, String installer,
                           Iterable<String> paths, PackageInfo packageInfo) {
        this.checksums = checksums;
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.installer = installer;
        this.paths = paths;
        this.packageInfo = packageInfo;
    }
}
