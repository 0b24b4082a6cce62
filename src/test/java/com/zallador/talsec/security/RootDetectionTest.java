package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.zallador.talsec_security.security.api.TalsecMode;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Root detection, the full scan at the start and the quick scan (RootDetector). */
@RunWith(RobolectricTestRunner.class)
public class RootDetectionTest {
    private static final String MANAGER = "com.example.manager";
    private final Host host = new Host();
    private RootDetector detector;

    @Before
    public void setUp() throws InterruptedException {
        host.start(host.config(), TalsecMode.FOREGROUND);
        detector = host.modules().rootDetector;
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startFindsRootAndReportsIt() throws InterruptedException {
        // A hidden root file must exist; its path is "" here, which never exists, so the full scan finds root.
        assertTrue(detector.fullScanResult.isDetected());
        assertTrue(Host.flag(FlagTable.BitPosition.ROOT_CHECK));
        host.threats.clear();
        detector.initialize(host.app);
        Host.settle();
        assertEquals(1, host.threats.size());
    }

    @Test
    public void quickScanFindsAnAppThatShipsTheHiddenLibraries() throws IOException {
        assertTrue(detector.runQuickScan(host.app).isOk());
        // Its libraries are not extracted: the APK is searched instead (here not a zip), and its size is not the manager's.
        File libraries = new File(host.app.getCacheDir(), "lib");
        assertTrue(libraries.mkdirs());
        installApp(100 * 1024, libraries.getPath());
        assertTrue(detector.runQuickScan(host.app).isOk());
        // The two hidden library names are "", which name the library folder itself once it holds a library.
        assertTrue(new File(libraries, "libmain.so").createNewFile());
        assertTrue(detector.runQuickScan(host.app).isDetected());
    }

    @Test
    public void quickScanKnowsTheHiddenManagerByItsShapeAndRemembersIt() throws Exception {
        installApp(30 * 1024, null);
        assertTrue(detector.runQuickScan(host.app).isDetected());
        assertEquals(MANAGER, detector.store.load());

        // A system app of the same shape is not it: the remembered package is dropped.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(MANAGER).applicationInfo.flags
                |= ApplicationInfo.FLAG_SYSTEM;
        assertTrue(detector.runQuickScan(host.app).isOk());
        assertNull(detector.store.load());
    }

    @Test
    public void resumeRunsTheQuickScanOnlyWhileTheFullScanFoundNoRoot() throws Exception {
        installApp(30 * 1024, null);
        host.threats.clear();
        ActivityHooks.INSTANCE.resume();
        Host.settle();
        assertEquals(0, host.threats.size());

        // The full scan's verdict on a device where it finds nothing (not reachable here, see the first test).
        detector.fullScanResult = new CheckResult(true, true, true);
        ActivityHooks.INSTANCE.resume();
        Host.settle();
        assertEquals(1, host.threats.size());
        assertTrue(Host.flag(FlagTable.BitPosition.ROOT_CHECK));

        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(MANAGER).applicationInfo.flags
                |= ApplicationInfo.FLAG_SYSTEM;
        ActivityHooks.INSTANCE.resume();
        Host.settle();
        assertEquals(1, host.threats.size());
        assertFalse(Host.flag(FlagTable.BitPosition.ROOT_CHECK));
    }

    /** An app of the root manager's shape: two activities, one service, receiver and provider, eight permissions. */
    private void installApp(long apkSize, String nativeLibraryDir) throws IOException {
        PackageInfo info = new PackageInfo();
        info.packageName = MANAGER;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = MANAGER;
        info.applicationInfo.nativeLibraryDir = nativeLibraryDir;
        File apk = new File(host.app.getCacheDir(), MANAGER + ".apk");
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.setLength(apkSize);
        }
        info.applicationInfo.sourceDir = apk.getPath();
        info.activities = new ActivityInfo[]{component(new ActivityInfo(), info, "Main"), component(new ActivityInfo(), info, "Hide")};
        info.services = new ServiceInfo[]{component(new ServiceInfo(), info, "Service")};
        info.receivers = new ActivityInfo[]{component(new ActivityInfo(), info, "Receiver")};
        info.providers = new ProviderInfo[]{component(new ProviderInfo(), info, "Provider")};
        // The permissions it must request are hidden ("" here); the others make up the eight.
        info.requestedPermissions = new String[]{"", "p.A", "p.B", "p.C", "p.D", "p.E", "p.F", "p.G"};
        shadowOf(host.app.getPackageManager()).installPackage(info);
        // It answers the (hidden) intent action that both quick probes query.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = info.activities[0];
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(""), launcher);
    }

    private static <T extends ComponentInfo> T component(T component, PackageInfo info, String name) {
        component.packageName = info.packageName;
        component.name = info.packageName + "." + name;
        component.applicationInfo = info.applicationInfo;
        return component;
    }
}
