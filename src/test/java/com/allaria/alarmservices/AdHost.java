package com.allaria.alarmservices;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The host's part in the ad schedule: runs the services the app started and fires its alarms. */
public final class AdHost {
    /** The ad server stand-in's address for a run (README), or null. */
    private static final String ADURL = System.getenv("ADURL");

    private AdHost() {
    }

    public static void runServices() {
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (new ComponentName(app(), SSchedulingService.class).equals(i.getComponent())) {
                ServiceController<SSchedulingService> service =
                        Robolectric.buildService(SSchedulingService.class, i).create();
                service.get().onHandleIntent(i);
                service.destroy();
            }
        }
    }

    /** The alarms set for the ad of that id (0: the schedule's update). */
    public static List<ScheduledAlarm> alarms(int id) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0) == id) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** Fires the alarm of the ad and gives the intent of what it showed (notification or activity), or null. */
    public static Intent show(int id) {
        notifications().cancelAll();
        fire(alarms(id).get(0));
        Notification shown = shadowOf(notifications()).getNotification(SSchedulingService.NOTIFICATION_ID);
        return shown != null ? shadowOf(shown.contentIntent).getSavedIntent() : shadowOf(app()).getNextStartedActivity();
    }

    private static void fire(ScheduledAlarm alarm) {
        alarmManager().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
    }

    /** For the start runner, before the launch: stores ADURL where the app reads it. */
    public static void start() {
        if (ADURL != null) {
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(AdObject.r_adurl, ADURL).commit();
        }
    }

    /** For the start runner, given ADURL: runs the started services, fires the alarms due and prints the ads shown. */
    public static void runDue() {
        if (ADURL == null) {
            return;
        }
        runServices();
        for (ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            if (alarm.triggerAtTime <= System.currentTimeMillis()) {
                fire(alarm);
            }
        }
        for (Notification shown : shadowOf(notifications()).getAllNotifications()) {
            System.out.println("ad shown: " + shown.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " -> " + shadowOf(shown.contentIntent).getSavedIntent());
        }
        notifications().cancelAll();
        for (Intent started; (started = shadowOf(app()).getNextStartedActivity()) != null; ) {
            System.out.println("ad shown: " + started + " " + started.getExtras());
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
