package com.allaria.gamedoithuong;

import android.os.Looper;

import com.allaria.social.FacebookInterface;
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
 * calls that static method with the (int or string) arguments. The native stand-in prints what
 * it gets. Facebook's Graph requests go to its stand-in (FacebookGraph); "signin [token]" or
 * "signin cancel" answers a Facebook login in the sign-in server's place.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Game game = Launch.game().get();
        FacebookHost.graph();
        String input = System.getProperty("start.input", "-");
        BufferedReader lines = new BufferedReader("-".equals(input)
                ? new InputStreamReader(System.in) : new FileReader(input));
        for (String line; (line = lines.readLine()) != null; ) {
            line = line.trim();
            System.out.println("> " + line);
            if (line.startsWith("{")) {
                Game.callOut(line);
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
