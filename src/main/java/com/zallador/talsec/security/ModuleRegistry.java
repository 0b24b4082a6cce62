/*
 * Constructs the app's detection modules once, passing most of them the same reporter and event
 * sink, and exposes them through getters and through the ordered list from getModules. The malware
 * scanner is built separately through createMalwareScannerIfNeeded. That method also runs a rare
 * random draw whose result is recorded in the installation store, and once recorded, later draws
 * are skipped.
 */
package com.zallador.talsec.security;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Builds every check module once per instance, all sharing the same reporter and eventSink; only
 * deviceLockCheck and malwareScanner can stay null.
 */
public final class ModuleRegistry {
    public final EmulatorChecker emulatorChecker;
    public final DebuggerCheck debuggerCheck;
    public final RootDetector rootDetector;
    public final DebuggerDetector debuggerDetector;
    public final GlobalSettingCheck globalSettingCheck;
    public final TouchPermissionMonitor touchPermissionMonitor;
    public final ScreenshotIncidentCheck screenshotIncidentCheck;
    public final ScreenRecordingIncidentCheck screenRecordingIncidentCheck;
    public final SignatureVerifier signatureVerifier;
    public final InstallerIntegrityCheck installerIntegrityCheck;
    public final DebugSettingsCheck debugSettingsCheck;
    public final KeyStoreManager deviceBindingCheck;
    public final VpnCheck vpnCheck;
    public final AutomationDetector automationDetector;
    public final HardwareKeyStoreCheck hardwareKeyStoreCheck;
    public final HookProbeCheck hookProbeCheck;
    /**
     * Not final because it is assigned only when the environment probe exists.
     */
    public DeviceLockCheck deviceLockCheck;
    public final ThreatReporter reporter;
    public final ThreatSink eventSink;
    public final TimeSpoofingDetector timeSpoofingDetector;
    public final WifiSecurityChecker wifiSecurityChecker;
    public final AppCloneDetector appCloneDetector;
    public final LocationMockDetector locationMockDetector;
    /**
     * Null until createMalwareScannerIfNeeded creates a scanner.
     */
    public MalwareScanner malwareScanner;

    /**
     * Modules are built in sequence from the given collaborators. Not every module receives every
     * dependency, so check each constructor's arguments when adding one.
     */
    public ModuleRegistry(
        Context context,
        BitField flags,
        ThreatReporter reporter,
        AppContext appContext,
        SecurityConfig securityConfig,
        ThreatSink eventSink
    ) {
        this.reporter = reporter;
        this.eventSink = eventSink;
        // The factory may return null; the constructor then leaves deviceLockCheck unset.
        EnvironmentProbe environmentProbe = EnvironmentProbe.FACTORY.create(context);
        // This SecureStorage instance goes only to the root detector.
        SecureStorage storage = new SecureStorage(context);
        rootDetector = new RootDetector(reporter, flags, eventSink, storage);

        debuggerCheck = new DebuggerCheck(reporter, flags, eventSink);
        emulatorChecker = new EmulatorChecker(reporter, flags, eventSink);
        debuggerDetector = new DebuggerDetector(reporter, flags, eventSink);
        // The signature and installer checks both read the threat info from appContext, and only
        // the signature check also takes securityConfig.
        signatureVerifier = new SignatureVerifier(reporter, flags, eventSink, appContext.getThreatInfo(), securityConfig);

        installerIntegrityCheck = new InstallerIntegrityCheck(reporter, flags, eventSink, appContext.getThreatInfo());
        // The touch monitor receives the reporter and the Android context but no event sink.
        touchPermissionMonitor = new TouchPermissionMonitor(reporter, context);
        deviceBindingCheck = new KeyStoreManager(reporter,eventSink,
                context, appContext.getDeviceMetadata());
        // The hardware key store check takes context, flags and sink, but no reporter.
        hardwareKeyStoreCheck = new HardwareKeyStoreCheck(context, flags, eventSink);
        hookProbeCheck = new HookProbeCheck(reporter, eventSink);
        if (environmentProbe != null) {
            deviceLockCheck = new DeviceLockCheck(environmentProbe, flags, eventSink);

        }
        globalSettingCheck = new GlobalSettingCheck(reporter, eventSink);
        automationDetector = new AutomationDetector(reporter, eventSink);
        debugSettingsCheck = new DebugSettingsCheck(reporter, eventSink);
        vpnCheck = new VpnCheck(reporter, eventSink);
        // The two incident checks each pass a newly built HashedPreferenceStore to
        // CheckStateStore.getInstance.
        screenshotIncidentCheck = new ScreenshotIncidentCheck(
                reporter,
                eventSink,
                CheckStateStore.getInstance(new HashedPreferenceStore(context))
        );
        screenRecordingIncidentCheck = new ScreenRecordingIncidentCheck(
                reporter,
                eventSink,
                CheckStateStore.getInstance(new HashedPreferenceStore(context))
        );



        // The last four modules take only reporter and sink, except the location detector, which
        // also needs the context.
        appCloneDetector = new AppCloneDetector(reporter, eventSink);
        timeSpoofingDetector = new TimeSpoofingDetector(reporter,eventSink);
        locationMockDetector = new LocationMockDetector(reporter, eventSink,context);
        wifiSecurityChecker = new WifiSecurityChecker(reporter, eventSink);
    }

    /**
     * Until this runs with a config or a sampled draw, getMalwareScanner returns null. The sample
     * flag is passed on to the scanner it builds.
     */
    public void createMalwareScannerIfNeeded(
            MalwareScanConfig malwareScanConfig,
            ScanControl scanControl,
            ServiceLocator serviceLocator
    ) {
        // Evaluated on every call, before the null check, so a sample draw and its marking can
        // happen even when a scanner already exists.
        boolean shouldSample = shouldSample(serviceLocator);
        // A scanner is built once when a config is supplied; a sampled call replaces any existing
        // scanner, even when malwareScanConfig is null.
        if ((malwareScanner == null && malwareScanConfig != null) || shouldSample) {
            // Example: a first call with a config and no sample hit builds a scanner. A second
            // such call keeps it. A later call with a null config but a sample hit replaces it
            // with a scanner built from null.
            malwareScanner = new MalwareScanner(reporter, eventSink, malwareScanConfig, scanControl, shouldSample);
        }
    }

    // Triggers for about one call in a thousand, unless already marked.
    public final boolean shouldSample(ServiceLocator serviceLocator) {
        // The store check comes first, so a marked installation draws no random number.
        // nextInt(1000) gives 0 to 999, and a hit is marked before true is returned, so the next
        // call returns false without drawing.
        if (!serviceLocator.getInstallationStore().isSampledScanDone()
                && ThreadLocalRandom.current().nextInt(1000) == 0) {
            serviceLocator.getInstallationStore().markSampledScanDone();
            return true;
        }
        return false;
    }

    public AutomationDetector getAutomationDetector() {
        return automationDetector;
    }

    public DebuggerCheck getDebuggerCheck() {
        return debuggerCheck;
    }

    /**
     * Returns a fresh mutable copy in a fixed order, so callers may modify it; it can hold a null
     * deviceLockCheck and never includes malwareScanner.
     */
    public List<DetectionModule> getModules() {
        // Arrays.asList yields a fixed-size list backed by this array, which is why it is copied
        // below. There are 21 entries, and a new module is left out of this list unless it is
        // added here.
        List<DetectionModule> modules = Arrays.asList(signatureVerifier, debuggerCheck, installerIntegrityCheck,
                emulatorChecker, rootDetector, debuggerDetector, hookProbeCheck, hardwareKeyStoreCheck,
                deviceLockCheck, deviceBindingCheck, touchPermissionMonitor, globalSettingCheck, automationDetector, debugSettingsCheck,
                vpnCheck, screenshotIncidentCheck, screenRecordingIncidentCheck, appCloneDetector, timeSpoofingDetector, locationMockDetector
        ,wifiSecurityChecker);
        return new ArrayList<>(modules);
    }

    public GlobalSettingCheck getGlobalSettingCheck() {
        return globalSettingCheck;
    }

    public DebuggerDetector getDebuggerDetector() {
        return debuggerDetector;
    }

    public LocationMockDetector getLocationMockDetector() {
        return locationMockDetector;
    }

    /**
     * Null whenever EnvironmentProbe.FACTORY returned null during construction.
     */
    public DeviceLockCheck getDeviceLockCheck() {
        return deviceLockCheck;
    }

    /**
     * The returned instance can change between calls, because a sampled call replaces the scanner.
     */
    public MalwareScanner getMalwareScanner() {
        return malwareScanner;
    }

    public AppCloneDetector getAppCloneDetector() {
        return appCloneDetector;
    }

    public TouchPermissionMonitor getTouchPermissionMonitor() {
        return touchPermissionMonitor;
    }

    public RootDetector getRootDetector() {
        return rootDetector;
    }

    public ScreenRecordingIncidentCheck getScreenRecordingIncidentCheck() {
        return screenRecordingIncidentCheck;
    }

    public ScreenshotIncidentCheck getScreenshotIncidentCheck() {
        return screenshotIncidentCheck;
    }

    public TimeSpoofingDetector getTimeSpoofingDetector() {
        return timeSpoofingDetector;
    }

    public WifiSecurityChecker getWifiSecurityChecker() {
        return wifiSecurityChecker;
    }

    public VpnCheck getVpnCheck() {
        return vpnCheck;
    }

    public DebugSettingsCheck getDebugSettingsCheck() {
        return debugSettingsCheck;
    }
}
