package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.zallador.talsec_security.security.api.TalsecConfig;
import com.zallador.talsec_security.security.api.TalsecMode;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// Reports leave through the native bridge's d, whose stand-in logs the size of each report's JSON.
// The hidden JSON keys are all "" here, so a report's JSON keeps only the last value put in it.
@RunWith(RobolectricTestRunner.class)
public class SecurityReportTest {
    private static final String EVIL = "com.example.evil";
    private final Host host = new Host();
    private ThreatReporter reporter;

    @Before
    public void setUp() throws InterruptedException {
        SecureStoreManager.initialized = false;
        PackageInfo info = new PackageInfo();
        info.packageName = EVIL;
        info.applicationInfo = new ApplicationInfo();
        shadowOf(host.app.getPackageManager()).installPackage(info);
        TalsecConfig base = host.config();
        host.start(new TalsecConfig(base.getExpectedPackageName(), base.getExpectedSigningCertificateHashes(),
                "report-test@example.org", base.getSupportedAlternativeStores(), new String[]{EVIL}, null, null, null, null),
                TalsecMode.FOREGROUND);
        reporter = host.modules().reporter;
        host.awaitSuspiciousApps(); // the scan at start runs on a background thread: it is over once it named the app
    }

    @After
    public void tearDown() throws InterruptedException {
        Host.awaitDrain(reporter); // so that no report of this test is sent during the next one
        host.stop();
    }

    /** How many reports of this JSON were sent. */
    private static int sent(String json) {
        String size = "report of " + json.getBytes(StandardCharsets.UTF_8).length + " bytes";
        return (int) ShadowLog.getLogsForTag("BNatives").stream().filter(log -> log.msg.startsWith(size)).count();
    }

    private String evidenceJson(String key) throws JSONException {
        return new ReportSection(reporter.appContext, reporter.settings, key,
                Collections.<ResultListener>singletonList(new KeyValuePair(key, key)), Collections.<ResultListener>emptyList(),
                reporter.getStatusMap(), null, reporter.hasAppId).toJson().toString();
    }

    @Test
    public void deviceReportIsQueuedAndScanEvidenceSentAtOnce() throws Exception {
        String deviceJson = new DeviceReport(reporter.appContext, reporter.settings, reporter.getStatusMap(),
                null, null, reporter.hasAppId).toJson().toString();
        Host.awaitDrain(reporter);
        assertEquals(1, sent(deviceJson));

        int before = sent(evidenceJson(MalwareScanner.SCAN_REPORT_KEY));
        host.modules().malwareScanner.initialize(host.app); // the scan again: the app is named in new evidence
        assertEquals(before + 1, sent(evidenceJson(MalwareScanner.SCAN_REPORT_KEY)));
    }

    @Test
    public void onlyNewEvidenceIsSentAndQueuedEvidenceWaitsForTheQueue() throws Exception {
        AbstractEventReporter module = host.modules().malwareScanner;
        String key = "evidence-key";
        module.addCheck(key, "first");
        module.flushEvidenceIfChanged(key, 1);
        module.addCheck(key, "first");
        module.flushEvidenceIfChanged(key, 1); // the same evidence again: dropped
        assertEquals(1, sent(evidenceJson(key)));
        module.addCheck(key, "second");
        module.flushEvidenceIfChanged(key, 1);
        assertEquals(2, sent(evidenceJson(key)));

        module.flush(key); // nothing pending
        reporter.sendReport(key, Collections.<ResultListener>emptyList(), Collections.<ResultListener>emptyList());
        assertEquals(2, sent(evidenceJson(key)));

        String queuedKey = "queued-key";
        Host.awaitDrain(reporter); // the queue's thread is not to send it before it is counted
        module.addCheck(queuedKey, "third");
        module.flushCopy(queuedKey);
        assertEquals(0, sent(evidenceJson(queuedKey)));
        Host.awaitDrain(reporter);
        assertEquals(1, sent(evidenceJson(queuedKey)));
    }
}
