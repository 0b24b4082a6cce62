package com.zallador.talsec.security;

public class ThreatInfo {
    public final String[] certificateHashes;
    public final String[] packageNames;
    public final String[] alternativeStores;
    public final String versionName;
    public final String packageName;
    public final String installerPackageName;
    public final String firstPackageName;

    public ThreatInfo(String packageName, SecurityConfig.ListsConfig lists,
                      String installerPackageName, String versionName) {

        this.packageName = packageName;

        this.certificateHashes = lists.getCertificateHashes();
        this.installerPackageName = installerPackageName;
        this.packageNames = lists.getPackageNames();
        this.alternativeStores = lists.getAlternativeStores() == null ? new String[0] : lists.getAlternativeStores();
        this.versionName = versionName;
        this.firstPackageName = this.packageNames.length > 0 ? packageNames[0] : null;
    }

    public String[] getCertificateHashes() {
        return certificateHashes;
    }

    public String[] getPackageNames() {
        return packageNames;
    }

    public String[] getAlternativeStores() {
        return alternativeStores;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getFirstPackageName() {
        return firstPackageName;
    }

    public String getInstallerPackageName() {
        return installerPackageName;
    }
}
