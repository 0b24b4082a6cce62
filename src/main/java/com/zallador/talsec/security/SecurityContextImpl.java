package com.zallador.talsec.security;

import android.content.Context;

import com.zallador.talsec_security.security.api.TalsecConfig;

public class SecurityContextImpl implements AppContext {

    public final SecurePreferences resolver;
    public final String appId;
    public final String watcherKey;
    public final String watcherMail;
    public final Metadata storage;
    public final ThreatInfo deviceInfo;
    public final SignalSource cache;

    public SecurityContextImpl(String signatureHash,
                                SecurePreferences resolver, String appId, ThreatInfo deviceInfo,
                                String watcherMail, Metadata storage) {
        this.appId = signatureHash;
        this.resolver = resolver;
        this.watcherKey = appId;
        this.deviceInfo = deviceInfo;
        this.watcherMail = watcherMail;
        this.storage = storage;
        cache = new SignalSource();
    }

    @Override
    public ThreatInfo getStorageInfo() {
        return deviceInfo;
    }

    @Override
    public String getAppId() {
        return watcherMail;
    }

    @Override
    public String getSignatureHash() {
        return appId;
    }

    @Override
    public SignalSource getNetworkInfo() {
        return cache;
    }

    @Override
    public String getDeviceId() {
        return resolver.getValue();
    }

    @Override
    public String getInstallSource() {
        return watcherKey;
    }

    @Override
    public Metadata getBuildInfo() {
        return storage;
    }

    public volatile static SecurityContextImpl instance = null;

    public static SecurityContextImpl create(ServiceLocator serviceLocator, TalsecConfig talsecConfig, Context context, SecurityConfig.ListsConfig listsConfig) {
        if (instance == null) {
            synchronized (SecurityContextImpl.class) {
                if (instance == null) {
                    String appId = SecurityUtils.INSTANCE.nextValue();
                    SecurityInfoProvider securityInfoProvider = SecurityInfoProvider.factory.getInstance(context);
                    String installerPackageName = AppContext.getInstallerPackageName2(context);
                    String packageInfo = AppContext.getAppVersionName(context);
                    ThreatInfo info = new ThreatInfo(context.getPackageName(), listsConfig, installerPackageName, packageInfo);
                    return instance = new SecurityContextImpl(serviceLocator.getAppInfo().signatureHash, serviceLocator.getSecondService(), appId, info,
                            talsecConfig.getWatcherMail(), securityInfoProvider);
                }
            }
        }
        return instance;
    }
}
