/*
 * Runs startup for each detector in a ModuleRegistry in a fixed order, passing the stored Context.
 * deviceLockCheck is the one optional module and uses checkSecurity instead of initialize.
 */
package com.zallador.talsec.security;

import android.content.Context;

public final class StartupRunnable implements Runnable {
    public final Context context;
    public final ModuleRegistry components;

    public StartupRunnable(ModuleRegistry moduleRegistry, Context context) {
        this.components = moduleRegistry;
        this.context = context;
    }

    @Override
    public void run() {
        this.components.rootDetector.initialize(context);
        this.components.debuggerCheck.initialize(context);
        this.components.debuggerDetector.initialize(context);
        DeviceLockCheck deviceLockCheck = this.components.deviceLockCheck;
        // Only this module is null-checked; a null in any other field throws NullPointerException
        // and stops the modules after it from starting.
        if (deviceLockCheck != null) {
            deviceLockCheck.checkSecurity();
        }
        this.components.globalSettingCheck.initialize(context);
        this.components.debugSettingsCheck.initialize(context);
        this.components.automationDetector.initialize(context);
        this.components.vpnCheck.initialize(context);
        this.components.timeSpoofingDetector.initialize(context);
        this.components.locationMockDetector.initialize(context);
        this.components.wifiSecurityChecker.initialize(context);
    }
}
