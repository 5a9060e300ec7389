package com.moengage.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.moe.pushlibrary.models.GeoLocation;

/**
 * The library's settings, kept in its shared preferences: sender id, app id, push token,
 * registration flags, app version, advertising id and the last known location.
 */
public final class ConfigurationProvider {

	private static final ConfigurationProvider INSTANCE = new ConfigurationProvider();

	private Context context;

	private ConfigurationProvider() {
	}

	public static ConfigurationProvider getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		// Only the application context is kept, so the singleton never holds an Activity.
		// saveAppDetails, setNotificationSmallIcon and setSkipGcmRegistration use this field, so
		// they need init to be called first.
		this.context = context.getApplicationContext();
	}

	/** The library's preferences, shared by its settings and its own state. */
	public static SharedPreferences prefs(Context context) {
		// "pref_moe" also holds MoEUtils' state and the install referrer. Keys must not clash, and
		// removeUserSpecificPrefs deletes any key starting with "user_".
		return context.getSharedPreferences("pref_moe", Context.MODE_PRIVATE);
	}

	public String getSenderIdIfAny(Context context) {
		return prefs(context).getString("sender_id", null);
	}

	public String getAppId(Context context) {
		return prefs(context).getString("app_id", null);
	}

	public void saveAppDetails(String senderId, String appId) {
		prefs(context).edit().putString("sender_id", senderId).putString("app_id", appId).apply();
	}

	public void setNotificationSmallIcon(int resId) {
		prefs(context).edit().putInt("notif_icon", resId).apply();
	}

	public int getNotificationSmallIcon(Context context) {
		// Falls back to the application's icon when no icon has been set.
		return prefs(context).getInt("notif_icon", context.getApplicationInfo().icon);
	}

	public void setSkipGcmRegistration(boolean skip) {
		prefs(context).edit().putBoolean("skip_gcm_reg", skip).apply();
	}

	public boolean isGCMRegistrationDisabled(Context context) {
		return prefs(context).getBoolean("skip_gcm_reg", false);
	}

	public boolean isGCMRegistrationEnabled(Context context) {
		return !isGCMRegistrationDisabled(context);
	}

	public void setPassGcmIntentServiceName(Context context, String name) {
		prefs(context).edit().putString("pass_gcm_service", name).apply();
	}

	public String getPassGcmIntentServiceName(Context context) {
		return prefs(context).getString("pass_gcm_service", null);
	}

	public String getGCMToken(Context context) {
		return prefs(context).getString("gcm_token", null);
	}

	public void setGCMToken(Context context, String token) {
		prefs(context).edit().putString("gcm_token", token).apply();
	}

	public boolean isDeviceRegistered(Context context) {
		return prefs(context).getBoolean("device_registered", false);
	}

	public void setDeviceRegistered(Context context, boolean registered) {
		prefs(context).edit().putBoolean("device_registered", registered).apply();
	}

	public int getAppVersion(Context context) {
		try {
			// Returns 0 if the lookup fails, which is also what getStoredAppVersion returns when
			// nothing is stored.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public int getStoredAppVersion(Context context) {
		return prefs(context).getInt("app_version", 0);
	}

	public void storeAppVersion(Context context, int version) {
		prefs(context).edit().putInt("app_version", version).apply();
	}

	public boolean isAdIdCollectionProhibitted(Context context) {
		return prefs(context).getBoolean("no_ad_id", false);
	}

	public String getStoredGAID(Context context) {
		// Returns an empty string, not null, when nothing is stored.
		return prefs(context).getString("gaid", "");
	}

	public void storeGAID(Context context, String gaid) {
		prefs(context).edit().putString("gaid", gaid).apply();
	}

	/**
	 * Returns 0 when nothing is stored.
	 */
	public int getStoredISLAT(Context context) {
		return prefs(context).getInt("islat", 0);
	}

	public void storeISLAT(Context context, int isLat) {
		prefs(context).edit().putInt("islat", isLat).apply();
	}

	public GeoLocation getLastKnownUserLocation(Context context) {
		SharedPreferences p = prefs(context);
		// Only last_lat decides whether a location exists. last_lng is written in the same edit at
		// setLastKnownUserLocation.
		if (!p.contains("last_lat")) {
			return null;
		}
		// SharedPreferences has no double type, so each double is stored as its raw long bits. The
		// round trip is exact, for example 12.5 comes back as 12.5.
		return new GeoLocation(Double.longBitsToDouble(p.getLong("last_lat", 0)),
				Double.longBitsToDouble(p.getLong("last_lng", 0)));
	}

	public void setLastKnownUserLocation(Context context, GeoLocation location) {
		// Both values are written in one apply, so they are stored together.
		prefs(context).edit().putLong("last_lat", Double.doubleToLongBits(location.latitude))
				.putLong("last_lng", Double.doubleToLongBits(location.longitude)).apply();
	}

	public void setLastChatUpdatedNow(Context context) {
		// Records the wall-clock time in milliseconds.
		prefs(context).edit().putLong("last_chat_update", System.currentTimeMillis()).apply();
	}
}
