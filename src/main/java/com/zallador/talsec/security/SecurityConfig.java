/*
 * Declares the read-only shape of the security configuration: a default timeout plus nested groups
 * for check counts, threat settings, signing, certificate, hashes, app identity and lists. Callers
 * get each group through its getter and read plain values from it. Implementations must supply
 * every method, since no interface here has a default body.
 */
package com.zallador.talsec.security;

import java.security.PublicKey;
import java.util.Map;

public interface SecurityConfig extends ConfigSource {

    /**
     * Equal to ConfigDefaults.TIMEOUT, so changing one without the other makes the two defaults
     * disagree.
     */
    long DEFAULT_TIMEOUT = 60L;
    /**
     * Interface fields are implicitly public static final, so DEFAULTS is one shared
     * ConfigDefaults instance.
     */
    ConfigDefaults DEFAULTS = ConfigDefaults.INSTANCE;

    public final class ConfigDefaults {
        public static final long TIMEOUT = 60L;
        public static final ConfigDefaults INSTANCE = new ConfigDefaults();
    }

    CheckCounts getCounts();

    long getTimeout();
    String getPackageName();

    ThreatConfig getThreatConfig();

    SigningConfig getSigning();

    CertificateInfo getCertificate();

    HashInfo getHashes();

    AppInfo getAppInfo();

    ListsConfig getLists();

    public interface AppInfo {
        String getAppName();
        String getAppId();
        Long getVersionCode();
    }

    public interface CertificateInfo {
        String[] getCertificateChain();
        Long getCertificateTime();
    }

    /**
     * Every count is a boxed Integer, so an implementation may return null for an unset count and
     * callers must check before unboxing.
     */
    public interface CheckCounts {
        Integer getHookCount();
        Integer getSensorCount();
        Integer getProcessCount();
        Integer getDebugCount();
        Integer getEmulatorCount();
        Integer getPrivilegeCount();
        Integer getFileCount();
        Integer getRoot();
        Integer getStorageCount();
        Integer getTamperCount();
        Integer getTimeCount();
        Integer getNetworkCount();
        Integer getLocaleCount();
        Integer getCodeTamperCount();
        Integer getSocketCount();
        Integer getLibraryCount();
        Integer getThreadCount();
        Integer getSignatureCount();
        Integer getDeviceScore();
        Integer getHookScore();
    }

    public interface ListsConfig {
        String[] getCertificateHashes();
        String[] getAlternativeStores();
        String[] getPackageNames();
    }

    public interface HashInfo {
        Map<String, String> getHeaders();
        Integer getStatusCode();
    }

    interface ThreatConfig {
        String getWatcherMail();

        StringPair getCallbackMode();

        String getAlternativeStore();

        boolean isDebuggable();

        boolean isSignatureCheck();

        boolean isEmulatorAllowed();
    }

    public interface SigningConfig {
        String getSignatureHash();
        PublicKey getPublicKey();
    }
}
