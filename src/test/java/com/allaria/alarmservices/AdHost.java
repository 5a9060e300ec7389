package com.allaria.alarmservices;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.allaria.gamedoithuong.Device;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The host's part in the ad schedule: fires its alarms. */
public final class AdHost {
    /** The ad server stand-in's address for a run (README), or null. */
    private static final String ADURL = System.getenv("ADURL");

    private AdHost() {
    }

    /** The alarms set for the ad of that id (0: the schedule's update). */
    public static List<ScheduledAlarm> alarms(int id) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            // Alarms are told apart by the "id" extra of their saved intent. An intent without one
            // counts as 0, the schedule's update.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0) == id) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** Fires the alarm of the ad and gives the intent of what it showed (notification or activity), or null. */
    public static Intent show(int id) throws Exception {
        // Clearing first keeps a notification left by an earlier show from being read as this
        // ad's.
        notifications().cancelAll();
        // Only the first alarm of the id is fired. get(0) throws if the ad has none.
        fire(alarms(id).get(0));
        Notification shown = shadowOf(notifications()).getNotification(SSchedulingService.NOTIFICATION_ID);
        // An ad either posts the notification with NOTIFICATION_ID or starts an activity. Null
        // means it did neither.
        return shown != null ? shadowOf(shown.contentIntent).getSavedIntent() : shadowOf(app()).getNextStartedActivity();
    }

    private static void fire(ScheduledAlarm alarm) throws Exception {
        alarmManager().fireAlarm(alarm);
        // Idling lets the broadcast the alarm sent run, so the services it starts are queued
        // before runServices.
        shadowOf(Looper.getMainLooper()).idle();
        Device.runServices();
    }

    /** For the start runner, before the launch: stores ADURL where the app reads it. */
    public static void start() {
        // Without ADURL, the address the app stored is left as it is.
        if (ADURL != null) {
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(AdObject.r_adurl, ADURL).commit();
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowAlarmManager alarmManager() {
        return shadowOf(app().getSystemService(AlarmManager.class));
    }

    private static NotificationManager notifications() {
        return app().getSystemService(NotificationManager.class);
    }
}
