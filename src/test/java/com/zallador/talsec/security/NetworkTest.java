package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zallador.talsec_security.security.api.TalsecMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * VPN and insecure Wi-Fi (VpnCheck, WifiSecurityChecker). The hidden service names are "" here, so the test serves the needed manager under "". The Wi-Fi check
 * asks for two managers under that one name (the connectivity manager from its context, the Wi-Fi manager from
 * the application context), so it runs with a context that serves the connectivity manager itself.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final Host host = new Host();
    private ModuleRegistry modules;
    private ConnectivityManager connectivity;
    private ShadowContextImpl appContext;

    @Before
    public void setUp() throws InterruptedException {
        host.start(host.config(), TalsecMode.FOREGROUND);
        modules = host.modules();
        connectivity = host.app.getSystemService(ConnectivityManager.class);
        appContext = Shadow.extract(host.app.getBaseContext());
    }

    @After
    public void tearDown() {
        appContext.setSystemService("", null);
        host.stop();
    }

    private String status() throws Exception {
        return modules.reporter.getStatusMap().toJson().getJSONObject("").getString("status");
    }

    private void network(int... transports) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        for (int transport : transports) {
            shadowOf(capabilities).addTransportType(transport);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** The Wi-Fi check's context; the app context serves the Wi-Fi manager connected with the given security type. */
    private Context wifi(int securityType) {
        WifiManager wifiManager = host.app.getSystemService(WifiManager.class);
        WifiInfo info = new WifiInfo.Builder().build();
        info.setCurrentSecurityType(securityType);
        shadowOf(wifiManager).setConnectionInfo(info);
        appContext.setSystemService("", wifiManager);
        return new ContextWrapper(host.app) {
            @Override
            public Object getSystemService(String name) {
                return name.isEmpty() ? connectivity : super.getSystemService(name);
            }
        };
    }

    @Test
    public void aVpnIsReportedToTheApp() throws Exception {
        appContext.setSystemService("", connectivity);
        network(NetworkCapabilities.TRANSPORT_WIFI);
        int before = host.threats.size();
        modules.vpnCheck.initialize(host.app);
        Host.settle();
        assertEquals(before, host.threats.size());
        assertEquals("CLEAN", status());

        network(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_VPN);
        modules.vpnCheck.initialize(host.app);
        Host.settle();
        assertEquals(before + 1, host.threats.size());
        assertEquals("FLAGGED", status());
    }

    @Test
    public void anOpenWifiIsReportedToTheApp() throws Exception {
        shadowOf(host.app).grantPermissions("");
        network(NetworkCapabilities.TRANSPORT_WIFI);
        int before = host.threats.size();
        modules.wifiSecurityChecker.initialize(wifi(WifiInfo.SECURITY_TYPE_PSK));
        Host.settle();
        assertEquals(before, host.threats.size());

        modules.wifiSecurityChecker.initialize(wifi(WifiInfo.SECURITY_TYPE_OPEN));
        Host.settle();
        assertEquals(before + 1, host.threats.size());
        assertEquals("FLAGGED", status());
    }

    @Test
    public void openWepAndUnknownSecurityAreInsecure() {
        shadowOf(host.app).grantPermissions("");
        network(NetworkCapabilities.TRANSPORT_WIFI);
        for (int insecure : new int[]{WifiInfo.SECURITY_TYPE_OPEN, WifiInfo.SECURITY_TYPE_WEP, WifiInfo.SECURITY_TYPE_UNKNOWN}) {
            assertFalse(WifiSecurityChecker.createResult(modules.wifiSecurityChecker, wifi(insecure)).isOk());
        }
        assertTrue(WifiSecurityChecker.createResult(modules.wifiSecurityChecker, wifi(WifiInfo.SECURITY_TYPE_SAE)).isOk());
    }

    @Test
    public void noWifiThreatOffWifiOrWithoutThePermissions() {
        network(NetworkCapabilities.TRANSPORT_WIFI);
        assertTrue(WifiSecurityChecker.createResult(modules.wifiSecurityChecker, wifi(WifiInfo.SECURITY_TYPE_OPEN)).isOk());

        shadowOf(host.app).grantPermissions("");
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        assertTrue(WifiSecurityChecker.createResult(modules.wifiSecurityChecker, wifi(WifiInfo.SECURITY_TYPE_OPEN)).isOk());
    }
}
