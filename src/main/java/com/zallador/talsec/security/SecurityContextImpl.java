/*
 * Holds one app session's security context (signature hash, session id, threat info, watcher mail,
 * device metadata, external id store and per-check statuses) behind the AppContext getters. create
 * builds a single shared instance using double-checked locking on the volatile field, drawing its
 * values from the service locator, the config and the Android context. Later calls return that
 * instance and ignore their arguments.
 */
package com.zallador.talsec.security;

import android.content.Context;

import com.zallador.talsec_security.security.api.TalsecConfig;

public class SecurityContextImpl implements AppContext {

    public final SecurePreferences externalIdStore;
    public final String signatureHash;
    public final String sessionId;
    public final String watcherMail;
    public final Metadata deviceMetadata;
    public final ThreatInfo threatInfo;
    public final CheckStatusMap checkStatuses;

    public SecurityContextImpl(String signatureHash,
                                SecurePreferences externalIdStore, String sessionId, ThreatInfo threatInfo,
                                String watcherMail, Metadata deviceMetadata) {
        this.signatureHash = signatureHash;
        this.externalIdStore = externalIdStore;
        this.sessionId = sessionId;
        this.threatInfo = threatInfo;
        this.watcherMail = watcherMail;
        this.deviceMetadata = deviceMetadata;
        // Each context starts with its own empty status map, which callers fill in through
        // getCheckStatuses.
        checkStatuses = new CheckStatusMap();
    }

    @Override
    public ThreatInfo getThreatInfo() {
        return threatInfo;
    }

    @Override
    public String getWatcherMail() {
        return watcherMail;
    }

    @Override
    public String getSignatureHash() {
        return signatureHash;
    }

    @Override
    public CheckStatusMap getCheckStatuses() {
        return checkStatuses;
    }

    @Override
    public String getExternalId() {
        // Reads from the store on every call instead of caching the value, so later changes to the
        // store show up here.
        return externalIdStore.getValue();
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public Metadata getDeviceMetadata() {
        return deviceMetadata;
    }

    /**
     * volatile makes a fully built instance visible to threads that take the unsynchronized null
     * check in create.
     */
    public volatile static SecurityContextImpl instance = null;

    public static SecurityContextImpl create(ServiceLocator serviceLocator, TalsecConfig talsecConfig, Context context, SecurityConfig.ListsConfig listsConfig) {
        if (instance == null) {
            synchronized (SecurityContextImpl.class) {
                // Second check inside the lock, so threads that waited on the lock do not build a
                // second instance.
                if (instance == null) {
                    String sessionId = SecurityUtils.INSTANCE.getSessionId();
                    SecurityInfoProvider securityInfoProvider = SecurityInfoProvider.factory.getInstance(context);
                    String installerPackageName = AppContext.getInstallerPackageName(context);
                    String versionName = AppContext.getAppVersionName(context);
                    ThreatInfo info = new ThreatInfo(context.getPackageName(), listsConfig, installerPackageName, versionName);
                    // The context gets the SecurityInfoProvider as its device metadata.
                    return instance = new SecurityContextImpl(serviceLocator.getDeviceIdentifiers().signatureHash, serviceLocator.getSecurePreferences(), sessionId, info,
                            talsecConfig.getWatcherMail(), securityInfoProvider);
                }
            }
        }
        return instance;
    }
}
