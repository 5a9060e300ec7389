package com.allaria.gamedoithuong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import com.onesignal.OneSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    @Test
    public void startsAsTheLauncherStartsIt() {
        Game game = Launch.game().get();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        Game.callOut("{\"functionName\":11,\"params\":[]}");
        assertEquals("nativeCallIn 15 15\n", Launch.nativeCalls());
    }
}
