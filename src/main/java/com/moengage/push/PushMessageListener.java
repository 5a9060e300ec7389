package com.moengage.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.activities.PushTracker;
import com.moe.pushlibrary.internal.MoEDAO;
import com.moengage.config.ConfigurationProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a push of the library (one with a gcm_campaign_id) into an inbox message and a
 * notification that opens {@link PushTracker}; logs the click and opens the push's target.
 */
public class PushMessageListener {

	/**
	 * Only bundles with a gcm_campaign_id are handled. The notification id is that id's hash, so a
	 * second push of the same campaign replaces the first notification instead of adding one.
	 */
	public void onMessagereceived(Context context, Bundle extras) {
		if (extras == null || !extras.containsKey("gcm_campaign_id")) {
			return;
		}
		long received = System.currentTimeMillis();
		int notificationId = extras.getString("gcm_campaign_id").hashCode();
		// Both values go into the extras before the copy below, so the stored message and the
		// click intent carry them. dismissNotificationAfterClick and logNotificationClicked read
		// them back.
		extras.putLong("MOE_MSG_RECEIVED_TIME", received);
		extras.putInt("MOE_NOTIFICATION_ID", notificationId);
		JSONObject msg = new JSONObject();
		// A JSONException ends the copy early. The message is still stored, with the keys copied
		// before the failure.
		try {
			for (String key : extras.keySet()) {
				msg.put(key, extras.get(key));
			}
		} catch (JSONException e) {
			Log.e(MoEHelper.TAG, "PushMessageListener: onMessagereceived", e);
		}
		MoEDAO.getInstance(context).addMessage(msg, received, context);

		String title = extras.getString("gcm_title");
		Intent click = new Intent(context, PushTracker.class).putExtras(extras);
		// With the request code set to the notification id, FLAG_UPDATE_CURRENT gives a repeat of
		// the same campaign's push the newer extras.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(ConfigurationProvider.getInstance().getNotificationSmallIcon(context))
				.setContentTitle(TextUtils.isEmpty(title) ? context.getApplicationInfo().loadLabel(context.getPackageManager()) : title)
				.setContentText(extras.getString("gcm_alert")).setAutoCancel(true).setWhen(received)
				.setContentIntent(PendingIntent.getActivity(context, notificationId, click, PendingIntent.FLAG_UPDATE_CURRENT));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(notificationId, builder.build());
	}

	public void dismissNotificationAfterClick(Context context, Bundle extras) {
		// Only notifications posted by onMessagereceived carry this id. Other bundles cancel
		// nothing.
		if (extras.containsKey("MOE_NOTIFICATION_ID")) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(extras.getInt("MOE_NOTIFICATION_ID"));
		}
	}

	/** Logs the click of the push that the intent carries, once per intent. */
	public void logNotificationClicked(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null || !extras.containsKey("gcm_campaign_id") || extras.getBoolean("moe_click_logged")) {
			return;
		}
		// The mark goes on the intent itself, so a second call with the same intent logs nothing.
		intent.putExtra("moe_click_logged", true);
		MoEHelper helper = MoEHelper.getInstance(context);
		try {
			helper.trackEvent("NOTIFICATION_CLICKED_MOE",
					new JSONObject().put("gcm_campaign_id", extras.getString("gcm_campaign_id")));
		} catch (JSONException e) {
			Log.e(MoEHelper.TAG, "PushMessageListener: logNotificationClicked", e);
		}
		// Only pushes that went through onMessagereceived carry the received time.
		if (extras.containsKey("MOE_MSG_RECEIVED_TIME")) {
			helper.getController().trackNotificationClicked(extras.getLong("MOE_MSG_RECEIVED_TIME"));
		}
	}

	/** Opens the push's web URL, else its activity, else the app's launcher activity. */
	public void onHandleRedirection(Activity activity, Bundle extras) {
		String url = extras.getString("gcm_webUrl");
		String activityName = extras.getString("gcm_activityName");
		Intent target = null;
		if (!TextUtils.isEmpty(url)) {
			target = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		} else if (!TextUtils.isEmpty(activityName)) {
			try {
				// The name must be a fully qualified class name. A class that cannot be found
				// falls through to the launcher activity.
				target = new Intent(activity, Class.forName(activityName));
			} catch (ClassNotFoundException e) {
				Log.e(MoEHelper.TAG, "PushMessageListener: activity not found " + activityName, e);
			}
		}
		if (target == null) {
			target = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		}
		if (target != null) {
			// The target carries the push extras, gcm_campaign_id included. The mark keeps
			// logNotificationClicked from counting the same click again if it sees them.
			activity.startActivity(target.putExtras(extras).putExtra("moe_click_logged", true));
		}
	}
}
