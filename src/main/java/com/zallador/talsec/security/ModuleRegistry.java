package com.zallador.talsec.security;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Builds every check module once per instance, all sharing the same settings and eventSink; only
 * screenshotGuard and session can stay null.
 */
public final class ModuleRegistry {
    public final EmulatorChecker rootDetector;
    public final DebuggerCheck hookDetector;
    public final RootDetector threatChecker;
    public final DebuggerDetector debuggerDetector;
    public final GlobalSettingCheck sensorMonitor;
    public final TouchPermissionMonitor installerChecker;
    public final ThrottledReporter clipboardGuard;
    public final StaleCacheCheck accessibilityGuard;
    public final SignatureVerifier emulatorDetector;
    public final InstallerIntegrityCheck tamperDetector;
    public final DebugSettingsCheck keyStoreGuard;
    public final KeyStoreManager signatureChecker;
    public final VpnCheck overlayDetector;
    public final AutomationDetector appIntegrity;
    public final HardwareKeyStoreCheck storageChecker;
    public final HookProbeCheck networkChecker;
    /**
     * Not final because it is assigned only when the environment probe exists.
     */
    public SecurityInitializer screenshotGuard;
    public final ThreatReporter settings;
    public final CheckConfig eventSink;
    public final TimeSpoofingDetector fridaDetector;
    public final WifiSecurityChecker jailbreakDetector;
    public final AppCloneDetector locationGuard;
    public final LocationMockDetector hookScanner;
    /**
     * Null until startSessionIfNeeded creates a scanner.
     */
    public MalwareScanner session;

    public ModuleRegistry(
        Context context,
        BitField eventLogger,
        ThreatReporter settings,
        AppContext appContext,
        SecurityConfig securityConfig,
        CheckConfig eventSink
    ) {
        this.settings = settings;
        this.eventSink = eventSink;
        // The factory may return null; the constructor then leaves screenshotGuard unset.
        EnvironmentProbe instanceStateProbe = EnvironmentProbe.FACTORY.create(context);
        SecureStorage storage = new SecureStorage(context);
        threatChecker = new RootDetector(settings, eventLogger, eventSink, storage);

        hookDetector = new DebuggerCheck(settings, eventLogger, eventSink);
        rootDetector = new EmulatorChecker(settings, eventLogger, eventSink);
        debuggerDetector = new DebuggerDetector(settings, eventLogger, eventSink);
        emulatorDetector = new SignatureVerifier(settings, eventLogger, eventSink, appContext.getStorageInfo(), securityConfig);

        tamperDetector = new InstallerIntegrityCheck(settings, eventLogger, eventSink, appContext.getStorageInfo());
        installerChecker = new TouchPermissionMonitor(settings, context);
        signatureChecker = new KeyStoreManager(settings,eventSink,
                context, appContext.getBuildInfo());
        storageChecker = new HardwareKeyStoreCheck(context, eventLogger, eventSink);
        networkChecker = new HookProbeCheck(settings, eventSink);
        if (instanceStateProbe != null) {
            screenshotGuard = new SecurityInitializer(instanceStateProbe, eventLogger, eventSink);

        }
        sensorMonitor = new GlobalSettingCheck(settings, eventSink);
        appIntegrity = new AutomationDetector(settings, eventSink);
        keyStoreGuard = new DebugSettingsCheck(settings, eventSink);
        overlayDetector = new VpnCheck(settings, eventSink);
        // Each state store comes from CheckStateStore.getInstance, given its own new
        // HashedPreferenceStore.
        clipboardGuard = new ThrottledReporter(
                settings,
                eventSink,
                CheckStateStore.getInstance(new HashedPreferenceStore(context))
        );
        accessibilityGuard = new StaleCacheCheck(
                settings,
                eventSink,
                CheckStateStore.getInstance(new HashedPreferenceStore(context))
        );



        locationGuard = new AppCloneDetector(settings, eventSink);
        fridaDetector = new TimeSpoofingDetector(settings,eventSink);
        hookScanner = new LocationMockDetector(settings, eventSink,context);
        jailbreakDetector = new WifiSecurityChecker(settings, eventSink);
    }

    public void startSessionIfNeeded(
            MalwareScanConfig malwareScanConfig,
            ExecutorControl executorControl,
            ServiceLocator serviceLocator
    ) {
        // Evaluated on every call, before the null check, so a sample draw and its marking can
        // happen even when a session already exists.
        boolean shouldSample = shouldSample(serviceLocator);
        // A session is built once when a config is supplied; a sampled call replaces any existing
        // session, even when malwareScanConfig is null.
        if ((session == null && malwareScanConfig != null) || shouldSample) {
            session = new MalwareScanner(settings, eventSink, malwareScanConfig, executorControl, shouldSample);
        }
    }

    // Triggers for about one call in a thousand, unless already marked.
    public final boolean shouldSample(ServiceLocator serviceLocator) {
        // The service is marked before true is returned, so it yields true at most once; later
        // calls short-circuit and return false without drawing.
        if (!serviceLocator.getFirstService().isFlagSet()
                && ThreadLocalRandom.current().nextInt(1000) == 0) {
            serviceLocator.getFirstService().markEnabled();
            return true;
        }
        return false;
    }

    public AutomationDetector getAppIntegrity() {
        return appIntegrity;
    }

    public DebuggerCheck getHookDetector() {
        return hookDetector;
    }

    /**
     * Returns a fresh mutable copy in a fixed order, so callers may modify it; it can hold a null
     * screenshotGuard and never includes session.
     */
    public List<DetectionModule> getModules() {
        List<DetectionModule> modules = Arrays.asList(emulatorDetector, hookDetector, tamperDetector,
                rootDetector, threatChecker, debuggerDetector, networkChecker, storageChecker,
                screenshotGuard, signatureChecker, installerChecker, sensorMonitor, appIntegrity, keyStoreGuard,
                overlayDetector, clipboardGuard, accessibilityGuard, locationGuard, fridaDetector, hookScanner
        ,jailbreakDetector);
        return new ArrayList<>(modules);
    }

    public GlobalSettingCheck getSensorMonitor() {
        return sensorMonitor;
    }

    public DebuggerDetector getDebuggerDetector() {
        return debuggerDetector;
    }

    public LocationMockDetector getHookScanner() {
        return hookScanner;
    }

    public SecurityInitializer getScreenshotGuard() {
        return screenshotGuard;
    }

    public MalwareScanner getSession() {
        return session;
    }

    public AppCloneDetector getLocationGuard() {
        return locationGuard;
    }

    public TouchPermissionMonitor getInstallerChecker() {
        return installerChecker;
    }

    public RootDetector getThreatChecker() {
        return threatChecker;
    }

    public StaleCacheCheck getAccessibilityGuard() {
        return accessibilityGuard;
    }

    public ThrottledReporter getClipboardGuard() {
        return clipboardGuard;
    }

    public TimeSpoofingDetector getFridaDetector() {
        return fridaDetector;
    }

    public WifiSecurityChecker getJailbreakDetector() {
        return jailbreakDetector;
    }

    public VpnCheck getOverlayDetector() {
        return overlayDetector;
    }

    public DebugSettingsCheck getKeyStoreGuard() {
        return keyStoreGuard;
    }
}
