package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import com.zallador.talsec_security.security.api.TalsecMode;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** App-clone / virtual-space detection (AppCloneDetector). */
@RunWith(RobolectricTestRunner.class)
public class AppCloneTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startReportsTheCloneContainer() throws InterruptedException {
        List<String> operations = Host.recordOperations();
        host.start(host.config(), TalsecMode.FOREGROUND);
        assertTrue(operations.contains(AppCloneDetector.class.getSimpleName()));

        // The app's data folder holds a hidden container marker ("" here, which every path holds).
        AppCloneDetector detector = host.modules().appCloneDetector;
        assertTrue(AppCloneDetector.evaluate(detector, host.app).isDetected());
        host.threats.clear();
        detector.initialize(host.app);
        Host.settle();
        assertEquals(1, host.threats.size());
    }

    @Test
    public void evidenceNamesTheDataFolderAndFailedProbesFindNoClone() throws InterruptedException {
        host.start(host.config(), TalsecMode.FOREGROUND);
        AppCloneDetector detector = host.modules().appCloneDetector;
        ContextWrapper clone = new ContextWrapper(host.app) {
            @Override
            public File getFilesDir() {
                return new File("/data/user/0/Com.Example.Clone/files");
            }
        };
        int checks = detector.pendingChecks.size();
        assertTrue(detector.isFilesDirSuspicious(clone));
        assertEquals(checks + 1, detector.pendingChecks.size());
        assertEquals("/data/user/0/com.example.clone/files", ((KeyValuePair) detector.pendingChecks.get(checks)).value);

        // The hidden file cannot be read, and the native layer gives no reply: neither counts as a clone.
        int results = detector.pendingResults.size();
        assertFalse(detector.scanFileForPaths());
        assertFalse(detector.verifyToken(host.app.getPackageName()));
        assertEquals(results + 1, detector.pendingResults.size());
    }
}
