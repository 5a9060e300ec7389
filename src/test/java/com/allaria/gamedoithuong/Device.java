package com.allaria.gamedoithuong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.allaria.alarmservices.AdActivity;
import com.facebook.FacebookHost;
import com.facebook.LoginActivity;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.moe.pushlibrary.GeofenceIntentService;
import com.moe.pushlibrary.internal.MoEService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The device's part: runs the intent services the app starts, binds the push library's service,
 * hands on geofence hits as Play services does, and for the start runner fires the alarms due,
 * prints what the device shows (activities started, notifications, dialogs, toasts) and taps or
 * presses what it shows.
 */
public final class Device {
    /**
     * Notifications already printed. tap() sends the last one.
     */
    private static final List<Notification> notified = new ArrayList<>();
    /**
     * Count of dialogs and toasts already printed, so each is printed once across calls.
     */
    private static int dialogs;
    private static int toasts;
    private static int requests; // the app requests sent from Facebook's web dialog
    private static AdActivity ad;
    private static MoEService moeService; // the host keeps the bound service

    private Device() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public interface Job {
        void run() throws Exception;
    }

    /** Runs the job on a thread of its own, as network work runs, and waits for it. */
    public static void offMain(Job job) throws Exception {
        // The array lets the lambda hand its failure back to the calling thread.
        Exception[] failure = new Exception[1];
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        thread.start();
        // The main looper is idled only after the thread ends, so work the job posted there runs
        // before the failure, if any, is rethrown.
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** Runs the intent services started so far, as the device does, each off the main thread; returns them. */
    public static List<Intent> runServices() throws Exception {
        List<Intent> ran = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idle();
        // Each call takes a service off the queue. Services started while these run are picked up
        // in the same loop.
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null;) {
            Intent intent = next;
            // An intent without a component counts as Object, so it is skipped.
            Class<?> type = intent.getComponent() == null ? Object.class : Class.forName(intent.getComponent().getClassName());
            if (!IntentService.class.isAssignableFrom(type)) { // a bound one is the host's, as the store's
                continue;
            }
            Object service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
            // getDeclaredMethod needs the service class itself to declare onHandleIntent. One
            // declared only in a superclass throws NoSuchMethodException.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            offMain(() -> handle.invoke(service, intent));
            ran.add(intent);
        }
        return ran;
    }

    /** Binds the push library's service in the host's place. */
    public static void bindMoEService() {
        moeService = Robolectric.buildService(MoEService.class).create().get();
        // Every bindService to MoEService gets this one binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MoEService.class),
                moeService.onBind(null));
    }

    /** Starts GeofenceIntentService with that transition of those fences, as Play services does. */
    public static void geofenceHit(int transition, String... ids) {
        ArrayList<byte[]> fences = new ArrayList<>();
        for (String id : ids) {
            // Only the request id and the transition vary. The other fence settings are fixed.
            Geofence fence = new Geofence.Builder().setRequestId(id).setCircularRegion(10.77, 106.7, 200)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).setLoiteringDelay(0).build();
            // Play services hands fences on as serialized bytes, in a list under the geofence_list
            // extra.
            fences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) fence));
        }
        app().startService(new Intent(app(), GeofenceIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences));
    }

    private static String describe(Intent intent) {
        return "action=" + intent.getAction() + " data=" + intent.getDataString() + " type=" + intent.getType()
                + (intent.getComponent() == null ? "" : " component=" + intent.getComponent().getClassName())
                + " extras=" + intent.getExtras();
    }

    /**
     * For the start runner: runs the services, fires the alarms due and prints what the device
     * shows since the last call, after each alarm too.
     */
    public static void show() throws Exception {
        runServices();
        print();
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Only alarms already due fire. Later ones stay set for a later call.
            if (alarm.triggerAtTime <= System.currentTimeMillis() && alarms.getScheduledAlarms().contains(alarm)) {
                alarms.fireAlarm(alarm); // unless an alarm fired before cancelled it
                runServices();
                print();
            }
        }
    }

    /**
     * Prints the notifications, dialogs, toasts and activities shown since the last call. The app's
     * own activities (but Game, running already, and Facebook's login, left for the sign-in
     * answer) are created as the device creates them; the services they start are run.
     */
    private static void print() throws Exception {
        for (Notification shown : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (!notified.contains(shown)) {
                notified.add(shown);
                System.out.println("notification: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + shown.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " (tap: " + describe(shadowOf(shown.contentIntent).getSavedIntent()) + ")");
            }
        }
        // dialogs keeps its value between calls, so the loop starts at the first unprinted dialog.
        for (List<Dialog> shown = ShadowDialog.getShownDialogs(); dialogs < shown.size(); dialogs++) {
            Dialog dialog = shown.get(dialogs);
            if (dialog instanceof AlertDialog) {
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getMessage() + " ["
                        + button(dialog, AlertDialog.BUTTON_POSITIVE) + "] [" + button(dialog, AlertDialog.BUTTON_NEGATIVE) + "]");
            } else {
                WebView web = webView(dialog.getWindow().getDecorView());
                System.out.println("dialog: " + (web == null ? dialog : "web page " + shadowOf(web).getLastLoadedUrl()));
            }
        }
        // Only the latest toast's text is printed, even if several were shown since the last call.
        if (toasts < ShadowToast.shownToastCount()) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null;) {
            started.add(next);
        }
        Collections.reverse(started); // the last started comes first
        for (Intent intent : started) {
            ComponentName component = intent.getComponent();
            String type = component == null ? "" : component.getClassName();
            if (type.equals(LoginActivity.class.getName())) {
                continue;
            }
            System.out.println("activity started: " + describe(intent));
            if ("com.facebook.katana".equals(intent.getPackage())) { // the Facebook app's share screen
                for (Map.Entry<String, Integer> photo : FacebookHost.readPhotos(intent).entrySet()) {
                    System.out.println("facebook app: read " + photo.getValue() + " bytes from " + photo.getKey());
                }
            }
            // Activities of other apps, such as the browser or the store, are only printed, never
            // created.
            if (component != null && component.getPackageName().equals(app().getPackageName()) && !type.equals(Game.class.getName())) {
                Activity created = Robolectric.buildActivity(Class.forName(type).asSubclass(Activity.class), intent).setup().get();
                if (created instanceof AdActivity) {
                    ImageView image = created.findViewById(R.id.adimg);
                    // Waits for the image to load off the main thread, at most 50 × 20 ms = 1 s,
                    // idling the main looper each time.
                    for (int i = 0; i < 50 && image != null && image.getDrawable() == null; i++) {
                        Thread.sleep(20);
                        shadowOf(Looper.getMainLooper()).idle();
                    }
                    System.out.println("AdActivity shows " + (image == null ? "no image" : image.getDrawable() == null ? "an empty image" : "its image"));
                    // Only an AdActivity that has the image view is kept for tapAd().
                    ad = image == null ? ad : (AdActivity) created;
                }
                if (created.isFinishing()) {
                    System.out.println(type + " finished");
                }
            }
        }
        // Created activities may start more activities or services. The call repeats until a pass
        // starts nothing new.
        if (!started.isEmpty() || shadowOf(app()).peekNextStartedService() != null) {
            runServices();
            print();
        }
    }

    private static CharSequence button(Dialog dialog, int which) {
        Button button = ((AlertDialog) dialog).getButton(which);
        return button == null ? "" : button.getText();
    }

    /** The web view in the view, or null. */
    public static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the last notification shown. */
    public static void tap() throws Exception {
        // At least one notification must have been printed.
        notified.get(notified.size() - 1).contentIntent.send();
    }

    /** Taps the image of the AdActivity shown. */
    public static void tapAd() {
        // An AdActivity with its image must have been printed first.
        ad.findViewById(R.id.adimg).performClick();
    }

    /**
     * Presses that button of the dialog shown. On a web dialog, Facebook's page answers: it loads the
     * dialog's redirect address with a sent request to a friend of the Graph stand-in (positive) or
     * the cancel code (negative).
     */
    public static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = dialog instanceof AlertDialog ? null : webView(dialog.getWindow().getDecorView());
        if (web == null) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            // The answer goes to the redirect_uri of the page the dialog loaded. Each sent request
            // gets the next number: 1, 2, and so on.
            String redirect = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("redirect_uri");
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect + (which == AlertDialog.BUTTON_POSITIVE
                    ? "?request=" + ++requests + "&to%5B0%5D=AVf01" : "?error_code=4201"));
        }
        shadowOf(Looper.getMainLooper()).idle(); // a button posts its dismiss
        if (!dialog.isShowing()) {
            System.out.println("dialog closed");
        }
    }
}
