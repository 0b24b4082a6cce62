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
        this.components.threatChecker.initialize(context);
        this.components.hookDetector.initialize(context);
        this.components.debuggerDetector.initialize(context);
        SecurityInitializer securityInitializer = this.components.screenshotGuard;
        if (securityInitializer != null) {
            securityInitializer.checkSecurity();
        }
        this.components.sensorMonitor.initialize(context);
        this.components.keyStoreGuard.initialize(context);
        this.components.appIntegrity.initialize(context);
        this.components.overlayDetector.initialize(context);
        this.components.fridaDetector.initialize(context);
        this.components.hookScanner.initialize(context);
        this.components.jailbreakDetector.initialize(context);
    }
}
