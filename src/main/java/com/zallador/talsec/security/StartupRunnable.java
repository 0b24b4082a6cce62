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
        this.components.threatChecker.start(context);
        this.components.hookDetector.attach(context);
        this.components.debuggerDetector.start(context);
        SecurityInitializer securityInitializer = this.components.screenshotGuard;
        if (securityInitializer != null) {
            securityInitializer.apply(securityInitializer.checker.read());
        }
        this.components.sensorMonitor.register(context);
        this.components.keyStoreGuard.register(context);
        this.components.appIntegrity.initialize(context);
        this.components.overlayDetector.register(context);
        this.components.fridaDetector.initialize(context);
        this.components.hookScanner.initialize(context);
        this.components.jailbreakDetector.launch(context);
    }
}
