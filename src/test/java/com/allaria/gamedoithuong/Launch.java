package com.allaria.gamedoithuong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StoreService;

import org.cocos2dx.lib.Cocos2dxNativeLog;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts Game as the launcher does, with the store's billing stand-in bound in the store's place. */
public final class Launch {
    private Launch() {
    }

    public static ActivityController<Game> game() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", StoreService.class.getName()),
                Robolectric.setupService(StoreService.class).onBind(bind));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Game> game = Robolectric.buildActivity(Game.class, launcher).setup();
        // Taking the log empties it, so nativeCalls() sees only calls made after the launch.
        Cocos2dxNativeLog.take();
        return game;
    }

    /** Gives Game the store's answer to the last buy it started, as the store's buy screen does. */
    public static void answerBuy(Game game) throws Exception {
        Intent answer = StoreService.buyResult();
        // A missing RESPONSE_CODE counts as 1. Only 0 gives RESULT_OK.
        int resultCode = answer.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        // The request code of the last intent-sender start routes the answer to the buy Game
        // started last.
        shadowOf(game).callOnActivityResult(shadowOf(game).getLastIntentSenderRequest().requestCode, resultCode, answer);
    }

    /** The calls native code got since the last read, one a line. */
    public static String nativeCalls() {
        return Cocos2dxNativeLog.take();
    }
}
