package com.allaria.alarmservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.allaria.gamedoithuong.Device;
import com.allaria.gamedoithuong.Game;
import com.allaria.gamedoithuong.Launch;
import com.allaria.gamedoithuong.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdScheduleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private AdServer server;

    @Before
    public void startServer() throws Exception {
        server = new AdServer(0, "stubs/adserver/ads.tsv");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void launch(String adurl) throws Exception {
        // The address is written before the launch, and the services the launch starts run only
        // afterwards. That way the schedule fetch sees this address.
        prefs.edit().putString(AdObject.r_adurl, adurl).commit();
        Launch.game();
        Device.runServices();
    }

    @Test
    public void startStoresTheSettingsAndWithoutAdurlFetchesNothing() throws Exception {
        Launch.game();
        assertEquals(AdObject.AdService, prefs.getString(AdObject.r_adurl, null));
        assertEquals(app.getPackageName(), prefs.getString(AdObject.r_appid, null));
        // The address is emptied after the launch but before its services run. The update alarm is
        // still set, but no ad alarms are.
        prefs.edit().putString(AdObject.r_adurl, "").commit();
        Device.runServices();
        assertEquals(1, AdHost.alarms(0).size());
        assertTrue(AdHost.alarms(1).isEmpty());
        // Function 12 answers on call-ins 13 (the ad count) and 14 (the app id).
        Game.callOut("{\"functionName\":12,\"params\":[]}");
        assertEquals("nativeCallIn 13 0\nnativeCallIn 14 com.allaria.gamedoithuong\n", Launch.nativeCalls());
    }

    @Test
    public void startFetchesTheSchedule() throws Exception {
        launch(server.url());
        for (int id = 1; id <= 7; id++) {
            // Ad 4 repeats daily. Every other ad fires once (interval 0).
            assertEquals(id == 4 ? AlarmManager.INTERVAL_DAY : 0, AdHost.alarms(id).get(0).interval);
        }
        assertTrue(AdHost.alarms(8).isEmpty());
        Game.callOut("{\"functionName\":12,\"params\":[]}");
        assertEquals("nativeCallIn 13 8\nnativeCallIn 14 com.allaria.gamedoithuong\n", Launch.nativeCalls());
    }

    @Test
    public void dueAdsShowNotifications() throws Exception {
        launch(server.url());
        assertEquals(Game.class.getName(), AdHost.show(1).getComponent().getClassName());
        assertEquals(Game.class.getName(), AdHost.show(4).getComponent().getClassName());
        assertEquals("market://details?id=com.example.cards", AdHost.show(2).getDataString());
        // Ads 6 and 7 fire but show nothing.
        assertNull(AdHost.show(6));
        assertNull(AdHost.show(7));
    }

    @Test
    public void dueAdsShowAdActivity() throws Exception {
        launch(server.url());
        // show(3) gives the AdActivity start intent. Built from it, the activity shows a 64 px
        // wide image.
        AdActivity ad = Robolectric.buildActivity(AdActivity.class, AdHost.show(3)).setup().get();
        ImageView image = ad.findViewById(R.id.adimg);
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        image.performClick();
        assertEquals("market://details?id=com.example.slots", shadowOf(app).getNextStartedActivity().getDataString());
        // Ad 5 opens its store page on setup, with no tap.
        Robolectric.buildActivity(AdActivity.class, AdHost.show(5)).setup();
        assertEquals("market://details?id=com.example.chess", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void bootRestartsTheSchedule() throws Exception {
        Launch.game();
        // Clearing leaves only the service the boot broadcast starts.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("updateSchedule", false));
    }
}
