package com.moengage.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.moengage.config.ConfigurationProvider;

/**
 * Receives the GCM intents (RECEIVE and REGISTRATION) and hands them to the push handler, or to
 * the app's own service when the app asked to get them instead.
 */
public class MoEPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String passTo = ConfigurationProvider.getInstance().getPassGcmIntentServiceName(context);
		if (!TextUtils.isEmpty(passTo)) {
			// A copy of the intent, with its action and extras, is retargeted by class name to the
			// app's own service. The library's handler is then skipped entirely.
			context.startService(new Intent(intent).setClassName(context, passTo));
			return;
		}
		PushManager.getInstance(context).getPushHandler().handleGCMPayload(context, intent);
	}
}
