package com.zallador.talsec.security;

import android.content.Context;

import com.zallador.talsec_security.security.api.TalsecConfig;

import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/**
 * The hub of a running instance: it builds the reporter, the sink to the app and the check modules,
 * and runs them in the runner's scope, each operation timed through {@link TalsecTimer}.
 * {@code incidentHandlers} holds the screenshot and screen-recording incident handlers.
 */
public final class TalsecScheduler {
    public final Context context;
    public final CoroutineScope scope;
    public final ThreatReporter reporter;
    public final KillSwitchReceiver killSwitch;
    public final SuspiciousAppReporter eventSink;
    public final ModuleRegistry registry;
    public final ScanControl malwareScanControl;
    public final IncidentHandlers incidentHandlers;

    public TalsecScheduler(Context context, BitField flags, String appId, SecurityContextImpl appContext,
                           TalsecCore core, TalsecConfig config, CoroutineScope scope) {
        this.context = context;
        this.scope = scope;
        this.reporter = new ThreatReporter(appContext, new SettingsHolder(context), appId, core, Base64StringCodec.INSTANCE);
        this.killSwitch = new KillSwitchReceiver(true, context);
        this.eventSink = new SuspiciousAppReporter(context, core.getCounts(), killSwitch);
        this.registry = new ModuleRegistry(context, flags, reporter, appContext, core, eventSink);
        this.incidentHandlers = new IncidentHandlers(
                () -> launch(ScreenshotIncidentCheck.class.getSimpleName(), EmptyCoroutineContext.INSTANCE,
                        registry.screenshotIncidentCheck::reportIncident),
                () -> launch(ScreenRecordingIncidentCheck.class.getSimpleName(), EmptyCoroutineContext.INSTANCE,
                        registry.screenRecordingIncidentCheck::reportIncident));

        launch(StartupRunnable.class.getSimpleName(), EmptyCoroutineContext.INSTANCE, new StartupRunnable(registry, context));
        // The modules that StartupRunnable does not start.
        List<DetectionModule> modules = registry.getModules();
        modules.removeAll(Arrays.asList(registry.rootDetector, registry.debuggerCheck, registry.debuggerDetector,
                registry.deviceLockCheck, registry.globalSettingCheck, registry.debugSettingsCheck, registry.automationDetector,
                registry.vpnCheck, registry.timeSpoofingDetector, registry.locationMockDetector, registry.wifiSecurityChecker));
        for (DetectionModule module : modules) {
            launch(module.getClass().getSimpleName(), EmptyCoroutineContext.INSTANCE, () -> module.initialize(context));
        }
        launch(DeviceReport.class.getSimpleName(), EmptyCoroutineContext.INSTANCE,
                () -> reporter.queueDeviceInfo(context));

        // The suspicious-app scan: TalsecSecurityChecker reads SecureStoreManager, so it is set up first.
        SecureStoreManager.INSTANCE.init(context);
        this.malwareScanControl = new MalwareScanControl();
        registry.createMalwareScannerIfNeeded(TalsecSecurityChecker.create(config), malwareScanControl, new ServiceLocator(context));
        MalwareScanner scanner = registry.malwareScanner;
        if (scanner != null) {
            launch(MalwareScanner.class.getSimpleName(), Dispatchers.getIO(), () -> scanner.initialize(context));
        }
    }

    /** Runs the work in the scope (on the given dispatcher, if any), timed under the operation's name. */
    public final void launch(String operation, CoroutineContext dispatcher, Runnable work) {
        BuildersKt.launch(scope, dispatcher, CoroutineStart.DEFAULT, (coroutineScope, continuation) -> {
            TalsecTimer.INSTANCE.startOperation(operation);
            try {
                work.run();
            } finally {
                TalsecTimer.INSTANCE.endOperation(operation);
            }
            return Unit.INSTANCE;
        });
    }

    /** Stops what outlives the runner's scope: pending kills, the threat receiver and a running scan. */
    public final void cancel() {
        malwareScanControl.markStopped();
        killSwitch.unregister();
    }

    /** The incident handlers: one for a screenshot, one for a screen recording. */
    public static final class IncidentHandlers {
        public final Runnable screenshot;
        public final Runnable screenRecording;

        public IncidentHandlers(Runnable screenshot, Runnable screenRecording) {
            this.screenshot = screenshot;
            this.screenRecording = screenRecording;
        }
    }
}
