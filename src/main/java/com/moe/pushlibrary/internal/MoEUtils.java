package com.moe.pushlibrary.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.models.Event;
import com.moe.pushlibrary.models.InAppMessage;
import com.moe.pushlibrary.utils.MoEHelperUtils;
import com.moengage.config.ConfigurationProvider;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's own preferences (install and registration state, backoff counter, in-app times,
 * smart triggers), the in-app display rules and its dialogs.
 */
public final class MoEUtils {

	private MoEUtils() {
	}

	private static SharedPreferences prefs(Context context) {
		return ConfigurationProvider.prefs(context);
	}

	public static boolean isInstallRegistered(Context context) {
		return prefs(context).getBoolean("install_registered", false);
	}

	static void setInstallRegistered(Context context) {
		prefs(context).edit().putBoolean("install_registered", true).apply();
	}

	public static boolean isRegistrationScheduled(Context context) {
		return prefs(context).getBoolean("reg_scheduled", false);
	}

	public static void setRegistrationScheduled(Context context, boolean scheduled) {
		prefs(context).edit().putBoolean("reg_scheduled", scheduled).apply();
	}

	public static int getCurrentExponentialCounter(Context context) {
		// Starts at 1 when no counter has been saved yet.
		return prefs(context).getInt("exp_counter", 1);
	}

	public static void saveCurrentExponentialCounter(Context context, int counter) {
		prefs(context).edit().putInt("exp_counter", counter).apply();
	}

	public static long getLastInAppupdate(Context context) {
		return prefs(context).getLong("user_inapp_last_update", 0);
	}

	public static void setLastInappUpdateTime(long time, Context context) {
		prefs(context).edit().putLong("user_inapp_last_update", time).apply();
	}

	public static long getInAppShownLastTime(Context context, String cid) {
		// There is one key per campaign id. It reads 0 until the campaign is first shown, so the
		// delay check in shouldShowInapp then passes.
		return prefs(context).getLong("user_inapp_shown_" + cid, 0);
	}

	public static void setInAppShownAtTime(long time, Context context, String cid) {
		prefs(context).edit().putLong("user_inapp_shown_" + cid, time).apply();
	}

	public static String getSmartTriggerList(Context context) {
		return prefs(context).getString("user_smart_triggers", null);
	}

	public static void saveSmartTriggerList(Context context, String list) {
		prefs(context).edit().putString("user_smart_triggers", list).apply();
	}

	public static void setUserPresent(Context context, boolean present) {
		prefs(context).edit().putBoolean("user_present_in_chat", present).apply();
	}

	/** Removes every preference of the user's own (keys starting with "user_"). */
	public static void removeUserSpecificPrefs(Context context) {
		SharedPreferences.Editor editor = prefs(context).edit();
		// Removals are queued on one editor and written with a single apply. The map being
		// iterated is never changed.
		for (String key : prefs(context).getAll().keySet()) {
			// This clears the in-app times, smart triggers and chat presence. install_registered,
			// reg_scheduled and exp_counter do not start with "user_", so they are kept.
			if (key.startsWith("user_")) {
				editor.remove(key);
			}
		}
		editor.apply();
	}

	/**
	 * An in-app is shown while it is not expired, not clicked, shown fewer than its max times, its
	 * delay since it was last shown has passed, and the current screen is the one it is meant for
	 * (its "showOnlyIn" parameter), if any.
	 */
	public static boolean shouldShowInapp(InAppMessage inApp, Context context, String activityName) {
		long now = System.currentTimeMillis();
		// ttl is an absolute time in milliseconds, compared with now. Once shown_count reaches
		// max_times, the in-app is never shown again.
		if (inApp.ttl < now || inApp.isClicked || inApp.shown_count >= inApp.max_times) {
			return false;
		}
		// The 1000L keeps the product in long arithmetic. Example: a delay of 3600 is 3,600,000
		// ms, so an in-app shown at T is held back until T + 3,600,000.
		if (now - getInAppShownLastTime(context, inApp.cid) < inApp.delay_in_secs * 1000L) {
			return false;
		}
		return shouldShowNudge(inApp, activityName);
	}

	/** Whether the in-app is meant for the named screen: any screen unless it names one. */
	public static boolean shouldShowNudge(InAppMessage inApp, String activityName) {
		// A missing payload, a missing key or an empty name all mean any screen.
		String showOnlyIn = inApp.payload == null ? null : inApp.payload.optString("showOnlyIn", null);
		// The match is exact and case-sensitive against the name the caller passes.
		return TextUtils.isEmpty(showOnlyIn) || showOnlyIn.equals(activityName);
	}

	/** The batch to send: {"viewsInfo": [data points]}; null if a data point can't be read. */
	public static String convertEventsToJSON(ArrayList<Event> events) {
		JSONArray points = new JSONArray();
		try {
			for (Event event : events) {
				// Each details string must parse as a JSON object. One unreadable point makes the
				// whole batch null, not just that point.
				points.put(new JSONObject(event.details));
			}
			return new JSONObject().put("viewsInfo", points).toString();
		} catch (JSONException e) {
			Log.e(MoEHelper.TAG, "MoEUtils: convertEventsToJSON", e);
			return null;
		}
	}

	/**
	 * Any failure returns null, so callers must handle a missing advertising id.
	 */
	public static AdvertisingIdClient.AdInfo getAdvertisementInfo(Context context) {
		try {
			return AdvertisingIdClient.getAdvertisingIdInfo(context);
		} catch (Exception e) {
			Log.e(MoEHelper.TAG, "MoEUtils: getAdvertisementInfo", e);
			return null;
		}
	}

	public static void showCouponDialog(String message, final String coupon, final Activity activity) {
		// The coupon follows the message after a blank line. Copy puts only the coupon on the
		// clipboard.
		new AlertDialog.Builder(activity).setMessage(message + "\n\n" + coupon)
				.setPositiveButton(android.R.string.copy, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MoEHelperUtils.copyCouponCodeToClipboard(activity, coupon);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	public static void showNormalDialogWithOk(String message, Activity activity) {
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}
}
