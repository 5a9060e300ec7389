package com.moe.pushlibrary.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.moe.pushlibrary.MoEHelper;
import com.moengage.config.ConfigurationProvider;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the library: debug flag, environment checks and payload conversions.
 */
public final class MoEHelperUtils {

	private MoEHelperUtils() {
	}

	/** Debug logging is on when the library's log tag is loggable at DEBUG level. */
	public static boolean isDebugEnabled() {
		// Turned on per device by setting this tag's log level to DEBUG or lower.
		return Log.isLoggable(MoEHelper.TAG, Log.DEBUG);
	}

	/** Whether Google Play services is installed on the device. */
	public static boolean checkPlayServices(Context context) {
		try {
			// Only checks that the package is present. The flags value 0 asks for no extra info,
			// and neither version nor enabled state is checked.
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean canUseInstanceID() {
		try {
			// Only checks that the class can be found on the classpath.
			Class.forName("com.google.android.gms.iid.InstanceID");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public static void dumpIntentExtras(Intent intent) {
		Bundle extras = intent == null ? null : intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Log.d(MoEHelper.TAG, "Extra: " + key + " = " + extras.get(key));
			}
		}
	}

	/** A data point: the action, its attributes and the time it happened. */
	public static JSONObject getDatapointJSON(String action, JSONObject attributes) {
		JSONObject datapoint = new JSONObject();
		try {
			// Missing attributes become an empty object, so "a" is always present. If put throws,
			// the partly filled object is still returned.
			datapoint.put("e", action).put("a", attributes == null ? new JSONObject() : attributes)
					.put("t", System.currentTimeMillis());
		} catch (JSONException e) {
			Log.e(MoEHelper.TAG, "MoEHelperUtils: getDatapointJSON", e);
		}
		return datapoint;
	}

	public static String getInstallReferrer(Context context) {
		return ConfigurationProvider.prefs(context).getString("install_referrer", null);
	}

	public static void removeInstallReferrer(Context context) {
		ConfigurationProvider.prefs(context).edit().remove("install_referrer").apply();
	}

	public static void copyCouponCodeToClipboard(Context context, String coupon) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// "coupon code" is only the clip's label; the coupon is the clip's text.
		clipboard.setPrimaryClip(ClipData.newPlainText("coupon code", coupon));
	}

	public static Bundle convertJSONObjecttoBundle(JSONObject json) {
		Bundle bundle = new Bundle();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Every value is stored as its string form. Example: {"n": 5} gives "5", and a nested
			// object gives its JSON text.
			bundle.putString(key, json.optString(key));
		}
		return bundle;
	}

	public static boolean hasPermission(Context context, String permission) {
		// During an IPC call this also checks the calling process, not only this app.
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
