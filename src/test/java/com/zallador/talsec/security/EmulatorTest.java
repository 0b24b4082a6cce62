package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.zallador.talsec_security.security.api.Talsec;
import com.zallador.talsec_security.security.api.TalsecMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/**
 * Emulator detection (EmulatorChecker). Its indicator values are hidden (""), so a build value that is
 * present matches them: a board, bootloader or serial, or an empty radio version, is found.
 */
@RunWith(RobolectricTestRunner.class)
public class EmulatorTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startFindsEmulatorBuild() throws InterruptedException {
        ShadowBuild.setBoard(null);
        ReflectionHelpers.setStaticField(Build.class, "BOOTLOADER", null);
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", null);
        host.start(host.config(), TalsecMode.FOREGROUND);
        int device = host.threats.size();
        assertFalse(Host.flag(FlagTable.BitPosition.APPLICATION_LEVEL_CHECK));
        Talsec.stop();
        host.threats.clear();

        ShadowBuild.setBoard("goldfish_x86");
        host.start(host.config(), TalsecMode.FOREGROUND);
        assertEquals(device + 1, host.threats.size());
        assertTrue(Host.flag(FlagTable.BitPosition.APPLICATION_LEVEL_CHECK));
    }

    @Test
    public void emptyRadioVersionFlagsThePropertyGroup() throws InterruptedException {
        host.start(host.config(), TalsecMode.FOREGROUND);
        EmulatorChecker checker = host.modules().emulatorChecker;

        assertTrue(checker.runAllChecks(host.app).isEnabled());
        ShadowBuild.setRadioVersion("");
        assertFalse(checker.runAllChecks(host.app).isEnabled());
    }
}
