package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.zallador.talsec_security.security.api.Talsec;
import com.zallador.talsec_security.security.api.TalsecMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Developer settings and ADB (DebugSettingsCheck, and GlobalSettingCheck as the ADB check). Both read a
 * Settings.Global value whose name is hidden; hidden strings decode to "" here, so that is the setting turned on.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperSettingsTest {
    private static final String HIDDEN_SETTING = "";

    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startReportsDeveloperSettingsAndAdb() throws InterruptedException {
        host.start(host.config(), TalsecMode.FOREGROUND);
        int withSettingOff = host.threats.size();
        Talsec.stop();
        host.threats.clear();

        Settings.Global.putInt(host.app.getContentResolver(), HIDDEN_SETTING, 1);
        host.start(host.config(), TalsecMode.FOREGROUND);
        assertEquals(withSettingOff + 2, host.threats.size());
        assertTrue(DebugSettingsCheck.evaluate(host.modules().debugSettingsCheck, host.app).isDetected());
        assertTrue(GlobalSettingCheck.buildResult(host.modules().globalSettingCheck, host.app).isDetected());
    }
}
