package com.zallador.talsec.security;

import android.content.Context;

public class ServiceLocator {

    public final InstallationStore firstService;
    public final SecurePreferences secondService;

    public ServiceLocator(Context context) {
        firstService = new InstallationStore(context);
        secondService = new SecurePreferences(context);
    }

    public SecurePreferences getSecondService() {
        return secondService;
    }

    public InstallationStore getFirstService() {
        return firstService;
    }

    public DeviceIdentifiers getAppInfo() {
        return firstService.deviceInfo;
    }
}
