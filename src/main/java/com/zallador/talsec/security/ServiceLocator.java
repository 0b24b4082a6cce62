/*
 * Creates an InstallationStore and a SecurePreferences from one Android Context at construction
 * and returns those same instances on every call. Device identifiers are read from the store's
 * field on each call rather than being held here.
 */
package com.zallador.talsec.security;

import android.content.Context;

public class ServiceLocator {

    public final InstallationStore installationStore;
    public final SecurePreferences securePreferences;

    public ServiceLocator(Context context) {
        installationStore = new InstallationStore(context);
        securePreferences = new SecurePreferences(context);
    }

    public SecurePreferences getSecurePreferences() {
        return securePreferences;
    }

    public InstallationStore getInstallationStore() {
        return installationStore;
    }

    public DeviceIdentifiers getDeviceIdentifiers() {
        return installationStore.deviceIdentifiers;
    }
}
