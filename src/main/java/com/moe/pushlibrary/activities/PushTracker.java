/*
 * Handles a tap on a push notification by reading the launching intent's extras and passing them
 * to the push message listener, which dismisses the notification, logs the click and performs
 * redirection. When the extras hold a "gcm_webUrl" key it also asks for interaction data to be
 * synced at once. The activity finishes itself on every path.
 */
package com.moe.pushlibrary.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.utils.MoEHelperUtils;
import com.moengage.push.PushManager;
import com.moengage.push.PushMessageListener;

public class PushTracker extends Activity {

	private static final boolean DEBUG = MoEHelperUtils.isDebugEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read the intent and hit logNotificationClicked
		if (DEBUG)
			Log.d(MoEHelper.TAG, "PushTracker:Reached --------------");

		Intent notifClickIntet = getIntent();
		// Without an intent or its extras there is nothing to report, and the activity closes.
		if (null == notifClickIntet) {
			finish();
			return;
		}

		Bundle extras = notifClickIntet.getExtras();

		if (null == extras) {
			finish();
			return;
		}

		boolean isNotificationContainsUrl = false;

		// Only the key's presence counts, whatever its value.
		if (notifClickIntet.hasExtra("gcm_webUrl")) {
			isNotificationContainsUrl = true;
		}

		PushMessageListener mPushListener = PushManager.getInstance(
				getApplicationContext()).getMessageListener();
		mPushListener.dismissNotificationAfterClick(getApplicationContext(), extras);
		// Unlike the other two listener calls, this one receives the whole intent rather than just
		// its extras.
		mPushListener.logNotificationClicked(getApplicationContext(), getIntent());
		mPushListener.onHandleRedirection(this, extras);

		if (isNotificationContainsUrl) {
			// Sync interaction data immediately when push has URL attached
			MoEHelper.getInstance(getApplicationContext()).syncInteractionDataNow();
		}

		// Runs after onHandleRedirection, so redirection is started while this activity still
		// exists.
		finish();
		if (DEBUG)
			Log.d(MoEHelper.TAG, "PushTracker:Completed --------------");
	}
}
