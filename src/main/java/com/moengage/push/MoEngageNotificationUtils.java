package com.moengage.push;

import android.content.Intent;
import android.net.Uri;

/**
 * Notification helpers.
 */
public final class MoEngageNotificationUtils {

	private MoEngageNotificationUtils() {
	}

	/**
	 * A deep link that a push opened carries its values as query parameters: they are copied into
	 * the intent's extras, where the app reads them as from any other push.
	 */
	public static void setMoEngageExtrasToBundleIfAny(Intent intent) {
		Uri data = intent == null ? null : intent.getData();
		// Only push-opened intents (those with gcm_campaign_id) are handled. Opaque URIs such as
		// mailto: are skipped because getQueryParameterNames throws on them.
		if (data == null || !intent.hasExtra("gcm_campaign_id") || data.isOpaque()) {
			return;
		}
		for (String name : data.getQueryParameterNames()) {
			// An extra that is already present wins over a query parameter of the same name.
			if (!intent.hasExtra(name)) {
				intent.putExtra(name, data.getQueryParameter(name));
			}
		}
	}
}
