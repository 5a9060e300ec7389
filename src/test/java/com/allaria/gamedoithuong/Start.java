package com.allaria.gamedoithuong;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.allaria.alarmservices.AdHost;
import com.allaria.social.FacebookInterface;
import com.android.vending.billing.StoreService;
import com.facebook.FacebookHost;
import com.facebook.Session;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.internal.MoEController;
import com.moe.pushlibrary.models.PromotionalMessage;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start runner of start.sh (not a test): starts Game as the launcher does, then takes one
 * line at a time (README). A line starting with "{" goes to Game.callOut; "FacebookInterface.name
 * a b", "Game.name ..", "MoEHelper.name .." and "MoEController.name .." call that method with the
 * arguments given by the parameters' types. The store stand-in sells two items and answers each
 * buy. "signin", "share", "broadcast", "geofence", "tap" and "press" lines play the sign-in
 * server's, the Facebook app's, the system's and the user's part; given FACEBOOK_APP=1, the device
 * has the Facebook app's stand-in. After each line, the device's screen is printed (Device.show).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Static so that value(), which is static, can hand the running Game to PromotionalMessage
     * lookups, and call() can pass it for Context parameters.
     */
    private static Game game;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StoreService.addItem("gold_100", "100 gold", "0.99");
        StoreService.addItem("gold_500", "500 gold", "3.99");
        AdHost.start(); // given ADURL (the ad server stand-in), the app fetches its ad schedule
        if (System.getenv("DEVICE_ID") != null || System.getenv("NETWORK_OPERATOR") != null) {
            shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
            TelephonyManager phone = app.getSystemService(TelephonyManager.class);
            shadowOf(phone).setDeviceId(System.getenv("DEVICE_ID"));
            shadowOf(phone).setNetworkOperator(String.valueOf(System.getenv("NETWORK_OPERATOR")));
        }
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        if ("1".equals(System.getenv("FACEBOOK_APP"))) {
            FacebookHost.installFacebookApp();
        }
        Device.bindMoEService();
        game = Launch.game().get();
        FacebookHost.graph();
        Device.show();
        // Holds the last buy request that was answered. Requests are compared by reference, so a
        // callOut that starts no new buy does not answer the old one a second time.
        Object buy = null;
        String input = System.getProperty("start.input", "-");
        BufferedReader lines = new BufferedReader("-".equals(input)
                ? new InputStreamReader(System.in) : new FileReader(input));
        for (String line; (line = lines.readLine()) != null; ) {
            line = line.stripLeading(); // a trailing space is an empty last argument
            System.out.println("> " + line);
            // A limit of -1 keeps trailing empty words: "Game.f a " gives ["Game.f", "a", ""].
            String[] words = line.split(" ", -1);
            try {
                if (line.startsWith("{")) {
                    Game.callOut(line);
                    if (shadowOf(game).getLastIntentSenderRequest() != buy) {
                        buy = shadowOf(game).getLastIntentSenderRequest();
                        Launch.answerBuy(game); // the store stand-in answers unpaid
                    }
                } else if (line.startsWith("FacebookInterface.")) {
                    call(FacebookInterface.class, null, line);
                } else if (line.startsWith("Game.")) {
                    call(Game.class, game, line);
                } else if (line.startsWith("MoEHelper.")) {
                    call(MoEHelper.class, MoEHelper.getInstance(app), line);
                } else if (line.startsWith("MoEController.")) {
                    call(MoEController.class, MoEHelper.getInstance(app).getController(), line);
                } else if (words[0].equals("signin")) {
                    // 6 is the length of "signin". A bare "signin" signs in with "token", and
                    // "signin cancel" passes null, which cancels the login.
                    String token = line.substring(6).trim();
                    System.out.println("= " + FacebookHost.signIn(game,
                            token.equals("cancel") ? null : token.isEmpty() ? "token" : token)
                            + ", app id " + Session.getActiveSession().getApplicationId());
                } else if (words[0].equals("share")) {
                    // A share line without a second word throws ArrayIndexOutOfBoundsException,
                    // which is printed below. The same holds for press and geofence.
                    FacebookHost.share(game, words[1].equals("ok"));
                } else if (words[0].equals("broadcast")) {
                    Intent broadcast = new Intent(words[1]).setPackage(app.getPackageName());
                    // The line is split only before a space followed by key=. "broadcast a.B k=v w
                    // x=1" gives ["broadcast a.B", "k=v w", "x=1"]. The first piece is the action
                    // and is skipped.
                    String[] extras = line.split(" (?=[^ =]+=)"); // values may hold spaces
                    for (String extra : Arrays.copyOfRange(extras, 1, extras.length)) {
                        broadcast.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
                    }
                    app.sendBroadcast(broadcast);
                } else if (words[0].equals("geofence")) {
                    // A word's index is the transition passed on: enter 1, exit 2, dwell 4. An
                    // unknown word gives -1.
                    List<String> transitions = Arrays.asList("", "enter", "exit", "", "dwell");
                    Device.geofenceHit(transitions.indexOf(words[1]), Arrays.copyOfRange(words, 2, words.length));
                } else if (words[0].equals("tap")) {
                    if (words.length > 1 && words[1].equals("ad")) {
                        Device.tapAd();
                    } else {
                        Device.tap();
                    }
                } else if (words[0].equals("press")) {
                    // Any word other than "positive" presses the negative button.
                    Device.press(words[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
                }
            } catch (Exception e) { // printed as the device's log shows it; the run goes on
                // Unwraps a reflective call so the invoked method's own exception is printed.
                System.out.println("threw " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
            // 25 rounds of 40 ms make the second. Idling between sleeps runs main-thread work
            // posted by the servers' answers.
            for (int i = 0; i < 25; i++) { // a second for the stand-in servers' answers
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(40);
            }
            Device.show();
            System.out.flush();
        }
    }

    /**
     * Calls the method named by the line on the target, or statically. Arguments go by the
     * parameter's type; an Activity or Context parameter is the running Game and is not written,
     * a JSON object is the rest of the line, a PromotionalMessage is the _id of an inbox row.
     */
    private static void call(Class<?> type, Object target, String line) throws Exception {
        // Everything from " {" on is one JSON word, spaces included. "Game.f 3 {\"a\": 1}" gives
        // ["f", "3", "{\"a\": 1}"].
        int json = line.indexOf(" {");
        List<String> words = new ArrayList<>(Arrays.asList(
                (json < 0 ? line : line.substring(0, json)).substring(type.getSimpleName().length() + 1).split(" ", -1)));
        if (json >= 0) {
            words.add(line.substring(json + 1));
        }
        for (Method method : type.getMethods()) {
            // Only parameters that are not Context are written on the line. A method matches by
            // name and by that count. Among same-count overloads, the first in getMethods'
            // unspecified order is taken.
            long written = Arrays.stream(method.getParameterTypes()).filter(t -> !Context.class.isAssignableFrom(t)).count();
            if (method.getName().equals(words.get(0)) && written == words.size() - 1) {
                Object[] args = new Object[method.getParameterCount()];
                for (int i = 0, word = 1; i < args.length; i++) {
                    Class<?> parameter = method.getParameterTypes()[i];
                    // The word index moves only for written parameters.
                    args[i] = Context.class.isAssignableFrom(parameter) ? game : value(parameter, words.get(word++));
                }
                // Static methods get a null target. FacebookInterface lines pass null anyway.
                Object answer = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target, args);
                System.out.println("= " + (answer instanceof Cursor ? DatabaseUtils.dumpCursorToString((Cursor) answer) : answer));
                if (answer instanceof Cursor) {
                    ((Cursor) answer).close();
                }
                return;
            }
        }
        System.out.println("no such call: " + words.get(0));
    }

    /**
     * A word that does not parse as the number throws, and run() prints it. For boolean, anything
     * other than "true" (any case) is false. Other types get the word as it stands.
     */
    private static Object value(Class<?> type, String word) throws Exception {
        if (type == int.class) {
            return Integer.valueOf(word);
        } else if (type == long.class) {
            return Long.valueOf(word);
        } else if (type == double.class) {
            return Double.valueOf(word);
        } else if (type == boolean.class) {
            return Boolean.valueOf(word);
        } else if (type == JSONObject.class) {
            return new JSONObject(word);
        } else if (type == PromotionalMessage.class) {
            // If no inbox row has that _id, the message keeps its default fields.
            PromotionalMessage message = new PromotionalMessage();
            try (Cursor inbox = MoEController.getAllMessages(game)) {
                while (inbox.moveToNext()) {
                    if (inbox.getLong(inbox.getColumnIndex("_id")) == Long.parseLong(word)) {
                        message._id = Long.parseLong(word);
                        message.msg_details = new JSONObject(inbox.getString(inbox.getColumnIndex("msg")));
                    }
                }
            }
            return message;
        }
        return word;
    }
}
