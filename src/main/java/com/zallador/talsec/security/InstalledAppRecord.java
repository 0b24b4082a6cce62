package com.zallador.talsec.security;

import com.zallador.talsec_security.security.api.SuspiciousAppInfo;

/** One installed app as the sampled scan puts it into the security report (InstalledPackagesJsonWriter). */
public final class InstalledAppRecord {
    public final SuspiciousAppInfo info;
    public final String installer;
    /** The app's signing-certificate hash, or null. */
    public final Object signatureHash;

    public InstalledAppRecord(SuspiciousAppInfo info, String installer, Object signatureHash) {
        this.info = info;
        this.installer = installer;
        this.signatureHash = signatureHash;
    }
}
