package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;

import com.zallador.talsec_security.security.api.TalsecMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Location spoofing (LocationMockDetector, LocationSpeedTracker). The hidden names (the spoofing apps, the location service, provider and permission) are all "" here:
 * a package named "" stands for a known spoofing app, and the location manager is served under "".
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSpoofingTest {
    private final Host host = new Host();
    private ModuleRegistry modules;

    @Before
    public void setUp() throws InterruptedException {
        host.start(host.config(), TalsecMode.FOREGROUND);
        modules = host.modules();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private String status() throws Exception {
        return modules.reporter.getStatusMap().toJson().getJSONObject("").getString("status");
    }

    private void install(int flags) {
        PackageInfo app = new PackageInfo();
        app.packageName = "";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = "";
        app.applicationInfo.flags = flags;
        shadowOf(host.app.getPackageManager()).installPackage(app);
    }

    /** A detector built as the registry builds it, while the hidden service name serves the location manager. */
    private LocationMockDetector detectorWithLocation(Location fix) {
        LocationManager manager = host.app.getSystemService(LocationManager.class);
        shadowOf(manager).setLastKnownLocation("", fix);
        ShadowContextImpl context = Shadow.extract(host.app.getBaseContext());
        context.setSystemService("", manager);
        try {
            return new LocationMockDetector(modules.reporter, modules.eventSink, host.app);
        } finally {
            context.setSystemService("", null);
        }
    }

    private static Location fix(double latitude, boolean mock) {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setMock(mock);
        return location;
    }

    @Test
    public void aKnownSpoofingAppIsReportedToTheApp() throws Exception {
        int before = host.threats.size();
        modules.locationMockDetector.initialize(host.app);
        Host.settle();
        assertEquals(before, host.threats.size());
        assertEquals("CLEAN", status());

        install(0);
        modules.locationMockDetector.initialize(host.app);
        Host.settle();
        assertEquals(before + 1, host.threats.size());
        assertEquals("FLAGGED", status());
    }

    @Test
    public void onlyInstalledAppsOutsideTheSystemImageCount() {
        install(ApplicationInfo.FLAG_SYSTEM);
        assertTrue(LocationMockDetector.evaluate(host.app, modules.locationMockDetector).isOk());

        install(ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        assertFalse(LocationMockDetector.evaluate(host.app, modules.locationMockDetector).isOk());
    }

    @Test
    public void aMockLocationIsAThreatOnlyWithTheLocationPermission() {
        LocationMockDetector detector = detectorWithLocation(fix(50, true));
        assertTrue(LocationMockDetector.evaluate(host.app, detector).isOk());

        shadowOf(host.app).grantPermissions("", Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(LocationMockDetector.evaluate(host.app, detector).isOk());

        shadowOf(host.app.getSystemService(LocationManager.class)).setLastKnownLocation("", fix(50, false));
        assertTrue(LocationMockDetector.evaluate(host.app, detector).isOk());
    }

    @Test
    public void anImpossibleSpeedBetweenFixesIsEvidenceButNoThreat() {
        shadowOf(host.app).grantPermissions("", Manifest.permission.ACCESS_FINE_LOCATION);
        LocationMockDetector detector = detectorWithLocation(fix(50, false));
        LocationManager manager = host.app.getSystemService(LocationManager.class);

        // Standing still since the fix taken when the detector was built.
        CheckResult still = LocationMockDetector.evaluate(host.app, detector);
        assertTrue(still.isEnabled());

        // One degree of latitude (about 111 km) within the same test: far above 1000 km/h.
        shadowOf(manager).setLastKnownLocation("", fix(51, false));
        CheckResult jump = LocationMockDetector.evaluate(host.app, detector);
        assertTrue(jump.isOk());
        assertFalse(jump.isEnabled());
        assertTrue(jump.hasIssue());

        // The new fix became the reference sample.
        assertTrue(LocationMockDetector.evaluate(host.app, detector).isEnabled());
    }
}
