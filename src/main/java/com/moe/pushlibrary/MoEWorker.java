package com.moe.pushlibrary;

import android.app.IntentService;
import android.content.Intent;

import com.moe.pushlibrary.internal.MoEController;

/**
 * Sends the stored events when the scheduled data sync is due (extra DEAL_WITH_SENDING_DATA).
 */
public class MoEWorker extends IntentService {

	public MoEWorker() {
		super("MoEWorker");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents without the flag, and a null intent, are ignored.
		if (intent != null && intent.getBooleanExtra("DEAL_WITH_SENDING_DATA", false)) {
			MoEController.sendInteractionData(getApplicationContext());
		}
	}
}
