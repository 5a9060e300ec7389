package com.allaria.gamedoithuong;

import android.os.Looper;

import com.allaria.alarmservices.AdHost;
import com.allaria.social.FacebookInterface;
import com.android.vending.billing.StoreService;
import com.facebook.FacebookHost;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start runner of start.sh (not a test): starts Game as the launcher does, then takes one
 * line at a time. A line starting with "{" goes to Game.callOut; "FacebookInterface.name a b"
 * calls that static method with the (int or string) arguments. The store stand-in sells two items
 * and answers each buy. The native stand-in prints what it gets. Facebook's Graph requests go to
 * its stand-in (FacebookGraph); "signin [token]" or "signin cancel" answers a Facebook login in
 * the sign-in server's place.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        StoreService.addItem("gold_100", "100 gold", "0.99");
        StoreService.addItem("gold_500", "500 gold", "3.99");
        AdHost.start(); // given ADURL (the ad server stand-in), the app fetches its ad schedule
        Game game = Launch.game().get();
        AdHost.runDue();
        FacebookHost.graph();
        Object buy = null;
        String input = System.getProperty("start.input", "-");
        BufferedReader lines = new BufferedReader("-".equals(input)
                ? new InputStreamReader(System.in) : new FileReader(input));
        for (String line; (line = lines.readLine()) != null; ) {
            line = line.trim();
            System.out.println("> " + line);
            if (line.startsWith("{")) {
                Game.callOut(line);
                if (shadowOf(game).getLastIntentSenderRequest() != buy) {
                    buy = shadowOf(game).getLastIntentSenderRequest();
                    Launch.answerBuy(game); // the store stand-in answers unpaid
                }
            } else if (line.startsWith("FacebookInterface.")) {
                callFacebook(line.substring("FacebookInterface.".length()).split("\\s+"));
            } else if (line.startsWith("signin")) {
                String token = line.substring(6).trim();
                System.out.println("= " + FacebookHost.signIn(game,
                        token.equals("cancel") ? null : token.isEmpty() ? "token" : token));
            }
            for (int i = 0; i < 25; i++) { // a second for the Graph stand-in's answers
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(40);
            }
            AdHost.runDue();
            System.out.flush();
        }
    }

    private static void callFacebook(String[] words) throws Exception {
        for (Method method : FacebookInterface.class.getMethods()) {
            if (method.getName().equals(words[0]) && method.getParameterCount() == words.length - 1) {
                Object[] args = new Object[words.length - 1];
                for (int i = 0; i < args.length; i++) {
                    args[i] = method.getParameterTypes()[i] == int.class
                            ? (Object) Integer.valueOf(words[i + 1]) : words[i + 1];
                }
                System.out.println("= " + method.invoke(null, args));
                return;
            }
        }
        System.out.println("no such call: " + words[0]);
    }
}
