package com.zallador.talsec_security.security.api;

/**
 * The configuration that the host app hands to the library at start: the app's expected identity
 * (package name, signing-certificate hashes, the stores it may be installed from), the watcher mail
 * for the security reports and the suspicious-app (malware) settings.
 */
public final class TalsecConfig {
    private final String expectedPackageName;
    private final String[] expectedSigningCertificateHashes;
    private final String watcherMail;
    private final String[] supportedAlternativeStores;
    private final String[] blacklistedPackageNames;
    private final String[] blacklistedHashes;
    private final String[][] suspiciousPermissions;
    private final String[] whitelistedInstallationSources;
    private final SuspiciousAppDetectionConfig suspiciousAppDetectionConfig;

    public TalsecConfig(String expectedPackageName, String[] expectedSigningCertificateHashes,
                        String watcherMail, String[] supportedAlternativeStores) {
        this(expectedPackageName, expectedSigningCertificateHashes, watcherMail, supportedAlternativeStores,
                null, null, null, null, null);
    }

    public TalsecConfig(String expectedPackageName, String[] expectedSigningCertificateHashes,
                        String watcherMail, String[] supportedAlternativeStores,
                        String[] blacklistedPackageNames, String[] blacklistedHashes,
                        String[][] suspiciousPermissions, String[] whitelistedInstallationSources,
                        SuspiciousAppDetectionConfig suspiciousAppDetectionConfig) {
        this.expectedPackageName = expectedPackageName;
        this.expectedSigningCertificateHashes = expectedSigningCertificateHashes;
        this.watcherMail = watcherMail;
        this.supportedAlternativeStores = supportedAlternativeStores;
        this.blacklistedPackageNames = blacklistedPackageNames;
        this.blacklistedHashes = blacklistedHashes;
        this.suspiciousPermissions = suspiciousPermissions;
        this.whitelistedInstallationSources = whitelistedInstallationSources;
        this.suspiciousAppDetectionConfig = suspiciousAppDetectionConfig;
    }

    public String getExpectedPackageName() {
        return expectedPackageName;
    }

    public String[] getExpectedSigningCertificateHashes() {
        return expectedSigningCertificateHashes;
    }

    public String getWatcherMail() {
        return watcherMail;
    }

    public String[] getSupportedAlternativeStores() {
        return supportedAlternativeStores;
    }

    public String[] getBlacklistedPackageNames() {
        return blacklistedPackageNames;
    }

    public String[] getBlacklistedHashes() {
        return blacklistedHashes;
    }

    public String[][] getSuspiciousPermissions() {
        return suspiciousPermissions;
    }

    public String[] getWhitelistedInstallationSources() {
        return whitelistedInstallationSources;
    }

    public SuspiciousAppDetectionConfig getSuspiciousAppDetectionConfig() {
        return suspiciousAppDetectionConfig;
    }
}
