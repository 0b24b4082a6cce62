package com.zallador.talsec.security;

import android.content.Context;

import com.zallador.talsec_security.security.api.TalsecConfig;

import config.DefaultThreatConfig;


/**
 * The configuration that the modules read, made once from the host's TalsecConfig.
 * {@code identity} holds the app's expected identity: signing-certificate hashes,
 * package names and the alternative stores it may be installed from.
 */
public final class TalsecCore implements SecurityConfig {
    public static final Companion Companion = new Companion();
    /** Reaction code of every check: report the threat to the app. */
    public static final Integer REPORT = 1;

    public final String packageName;
    public final SecurityConfig.ListsConfig identity;
    public final SecurityConfig.CheckCounts counts;
    public final SecurityConfig.ThreatConfig threatConfig;

    public TalsecCore(TalsecConfig config) {
        String[] packageNames = config.getExpectedPackageName() == null
                ? new String[0] : new String[]{config.getExpectedPackageName()};
        String[] certificateHashes = orEmpty(config.getExpectedSigningCertificateHashes());
        String[] stores = orEmpty(config.getSupportedAlternativeStores());
        this.packageName = config.getExpectedPackageName();
        this.identity = new Lists(certificateHashes, stores, packageNames);
        this.counts = new Counts(REPORT);
        this.threatConfig = new DefaultThreatConfig(config.getWatcherMail(), stores.length > 0 ? stores[0] : null);
    }

    public static String[] orEmpty(String[] values) {
        return values == null ? new String[0] : values;
    }

    public static final class Companion {
        public final TalsecCore create(TalsecConfig config) {
            return new TalsecCore(config);
        }
    }

    @Override
    public String getId() {
        return packageName;
    }

    /** Keeps the value in the app's hashed preferences under the prefix followed by this config's id. */
    @Override
    public void write(String idPathPrefix, String value, Context appContext) {
        new HashedPreferenceStore(appContext).save(idPathPrefix + getId(), value);
    }

    @Override
    public CheckCounts getCounts() {
        return counts;
    }

    @Override
    public long getTimeout() {
        return DEFAULT_TIMEOUT;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public ThreatConfig getThreatConfig() {
        return threatConfig;
    }

    /** TalsecConfig does not give it, and nothing reads it. */
    @Override
    public SigningConfig getSigning() {
        return null;
    }

    /** TalsecConfig does not give it, and nothing reads it. */
    @Override
    public CertificateInfo getCertificate() {
        return null;
    }

    /** TalsecConfig does not give it, and nothing reads it. */
    @Override
    public HashInfo getHashes() {
        return null;
    }

    /** TalsecConfig does not give it, and nothing reads it. */
    @Override
    public AppInfo getAppInfo() {
        return null;
    }

    @Override
    public ListsConfig getLists() {
        return identity;
    }

    public static final class Lists implements SecurityConfig.ListsConfig {
        public final String[] certificateHashes;
        public final String[] stores;
        public final String[] packageNames;

        public Lists(String[] certificateHashes, String[] stores, String[] packageNames) {
            this.certificateHashes = certificateHashes;
            this.stores = stores;
            this.packageNames = packageNames;
        }

        @Override
        public String[] getCertificateHashes() {
            return certificateHashes;
        }

        @Override
        public String[] getAlternativeStores() {
            return stores;
        }

        @Override
        public String[] getPackageNames() {
            return packageNames;
        }
    }

    /** The same reaction code for every check (null or 1 reports, 0 ignores). */
    public static final class Counts implements SecurityConfig.CheckCounts {
        public final Integer code;

        public Counts(Integer code) {
            this.code = code;
        }

        @Override public Integer getHookCount() { return code; }
        @Override public Integer getSensorCount() { return code; }
        @Override public Integer getProcessCount() { return code; }
        @Override public Integer getDebugCount() { return code; }
        @Override public Integer getEmulatorCount() { return code; }
        @Override public Integer getPrivilegeCount() { return code; }
        @Override public Integer getFileCount() { return code; }
        @Override public Integer getRoot() { return code; }
        @Override public Integer getStorageCount() { return code; }
        @Override public Integer getTamperCount() { return code; }
        @Override public Integer getTimeCount() { return code; }
        @Override public Integer getNetworkCount() { return code; }
        @Override public Integer getLocaleCount() { return code; }
        @Override public Integer getCodeTamperCount() { return code; }
        @Override public Integer getSocketCount() { return code; }
        @Override public Integer getLibraryCount() { return code; }
        @Override public Integer getThreadCount() { return code; }
        @Override public Integer getSignatureCount() { return code; }
        @Override public Integer getDeviceScore() { return code; }
        @Override public Integer getHookScore() { return code; }
    }
}
