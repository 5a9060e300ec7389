package com.moengage.push;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.moe.pushlibrary.internal.MoEUtils;

/**
 * Does the push work off the main thread: a registration request (MOE_REG_REQ), a token the
 * platform sent (registration_id) or a received push message.
 */
public class MoEPushWorker extends IntentService {

	public MoEPushWorker() {
		super("MoEPushWorker");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The service can be handed a null intent, for example when it is restarted after its
		// process was killed.
		if (intent == null) {
			return;
		}
		PushManager pushManager = PushManager.getInstance(getApplicationContext());
		if (intent.getBooleanExtra("MOE_REG_REQ", false)) {
			// the scheduled registration is running now
			MoEUtils.setRegistrationScheduled(getApplicationContext(), false);
			pushManager.getPushHandler().registerForGCM(getApplicationContext());
		} else if (intent.hasExtra("registration_id")) {
			// An empty or null token still takes this branch; refreshToken schedules a retry for
			// it.
			pushManager.refreshToken(getApplicationContext(), intent.getStringExtra("registration_id"));
		} else {
			pushManager.getPushHandler().handleGCMPayload(getApplicationContext(), intent);
			// Releases the wake lock taken by the WakefulBroadcastReceiver that started this work.
			// It comes after handling so the device stays awake until handling is done.
			WakefulBroadcastReceiver.completeWakefulIntent(intent);
		}
	}
}
