package com.allaria.gamedoithuong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.onesignal.OneSignal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private ActivityController<Game> launch;
    private Game game;

    @Before
    public void launch() {
        // Each test starts with Game launched and resumed, and with the native call log emptied by
        // Launch.game().
        launch = Launch.game();
        game = launch.get();
    }

    private static String call(int function, String params) {
        Game.callOut("{\"functionName\":" + function + ",\"params\":[" + params + "]}");
        return Launch.nativeCalls();
    }

    @Test
    public void startsResumedWithWakeLockPushAndBilling() {
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(game));
        // The field is read by name, so the name must match Game's field.
        PowerManager.WakeLock lock = ReflectionHelpers.getField(game, "mWakeLock");
        assertTrue(lock.isHeld());
        launch.pause();
        assertFalse(lock.isHeld());
        launch.resume();
        // The field is read again because resuming may hold a different lock object.
        assertTrue(ReflectionHelpers.<PowerManager.WakeLock>getField(game, "mWakeLock").isHeld());
        final String[] userId = new String[1];
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String id, String registrationId) {
                userId[0] = id;
            }
        });
        // The assertion runs right after the registration, so it needs the callback to have run by
        // then.
        assertNotNull(userId[0]);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void answersDeviceQueries() {
        shadowOf(game.getApplication()).grantPermissions(permission.READ_PHONE_STATE);
        TelephonyManager phone = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("358240051111110");
        assertEquals("nativeCallIn 1 358240051111110\n", call(1, ""));
        shadowOf(phone).setNetworkOperator("45202");
        // A known operator code is answered with a number. An unknown one gets an empty answer.
        assertEquals("nativeCallIn 2 2\n", call(2, ""));
        shadowOf(phone).setNetworkOperator("45299");
        assertEquals("nativeCallIn 2 \n", call(2, ""));
        // Function 9 answers on call-in 5: 1 with a network and 0 without one. Both the active
        // network and the network list are cleared.
        assertEquals("nativeCallIn 5 1\n", call(9, ""));
        ConnectivityManager net = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(net).setActiveNetworkInfo(null);
        shadowOf(net).clearAllNetworks();
        assertEquals("nativeCallIn 5 0\n", call(9, ""));
        assertEquals("nativeCallIn 10 1\n", call(10, ""));
        // Function 11 answers on call-in 15 with the Android release.
        assertEquals("nativeCallIn 15 " + Build.VERSION.RELEASE + "\n", call(11, ""));
        // Function 16 answers with two calls: the package name, then the version name.
        assertEquals("nativeCallIn 16 com.allaria.gamedoithuong\nnativeCallIn 17 1.0\n", call(16, ""));
        assertEquals("", game.getUserName());
        // getUserName() also sends the empty name on call-in 8.
        assertEquals("nativeCallIn 8 \n", Launch.nativeCalls());
    }

    @Test
    public void answersStoredAppIdAndAdCount() {
        // Clearing removes what the launch stored. The count then reads 0 and the app id empty.
        PreferenceManager.getDefaultSharedPreferences(game).edit().clear().commit();
        assertEquals("nativeCallIn 13 0\nnativeCallIn 14 \n", call(12, ""));
        PreferenceManager.getDefaultSharedPreferences(game).edit()
                .putString("appid", "com.example").putInt("AdCount", 3).commit();
        assertEquals("nativeCallIn 13 3\nnativeCallIn 14 com.example\n", call(12, ""));
    }

    @Test
    public void opensLinksMessagesAndAdminPrompt() {
        call(5, "\"https://example.com/news\"");
        Intent link = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/news", link.getDataString());

        call(13, "\"hello\",\"0912345678\"");
        Intent sms = shadowOf(game).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("0912345678", sms.getStringExtra("address"));
        assertEquals("hello", sms.getStringExtra("sms_body"));

        // An empty first parameter starts no admin prompt.
        call(6, "\"\",\"why\"");
        assertNull(shadowOf(game).getNextStartedActivity());
        call(6, "\"1\",\"Keeps your rewards safe\"");
        Intent admin = shadowOf(game).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        assertEquals("Keeps your rewards safe", admin.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
    }

    @Test
    public void keepsOneSignalTagsOnlyWhenAllEightAreGiven() {
        // With seven parameters nothing is tagged. With all eight, each is kept under its tag
        // name.
        call(105, "\"d\",\"1.0\",\"pub\",\"name\",\"2\",\"42\",\"900\"");
        assertTrue(OneSignal.getTags().isEmpty());
        call(105, "\"d\",\"1.0\",\"pub\",\"name\",\"2\",\"42\",\"900\",\"8080\"");
        assertEquals(8, OneSignal.getTags().size());
        assertEquals("8080", OneSignal.getTags().get("gameport"));
        assertEquals("name", OneSignal.getTags().get("username"));
    }

    @Test
    public void dropsMalformedPayloads() {
        // Malformed JSON and a payload without params are both dropped, with no native call and
        // without finishing Game.
        Game.callOut("{functionName:");
        Game.callOut("{\"functionName\":1}");
        assertEquals("", Launch.nativeCalls());
        assertFalse(game.isFinishing());
    }
}
