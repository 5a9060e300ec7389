package com.moe.pushlibrary.internal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.moe.pushlibrary.GeofenceIntentService;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.exceptions.APIFailedException;
import com.moe.pushlibrary.internal.MoERestClient.API_VERSION;
import com.moe.pushlibrary.models.Event;
import com.moe.pushlibrary.models.GeoLocation;
import com.moe.pushlibrary.models.InAppMessage;
import com.moe.pushlibrary.utils.MoEHelperUtils;
import com.moengage.config.ConfigurationProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The calls to the push and analytics server. Its address is the "server_url" preference, or else
 * the manifest meta-data "MOE_SERVER_URL".
 */
public final class APIManager {

	private APIManager() {
	}

	static String getServerUrl(Context context) {
		// The preference is checked first, so it wins over the manifest value.
		String url = ConfigurationProvider.prefs(context).getString("server_url", null);
		if (url == null) {
			try {
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
						PackageManager.GET_META_DATA);
				// Null when neither the preference nor the meta-data is set.
				url = info.metaData == null ? null : info.metaData.getString("MOE_SERVER_URL");
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(MoEHelper.TAG, "APIManager: getServerUrl", e);
			}
		}
		return url;
	}

	/** The device's identity, sent with every call. */
	private static JSONObject body(Context context) throws JSONException {
		ConfigurationProvider provider = ConfigurationProvider.getInstance();
		SharedPreferences prefs = ConfigurationProvider.prefs(context);
		// Made once and stored, so every later call sends the same unique_id.
		String uniqueId = prefs.getString("unique_id", null);
		if (uniqueId == null) {
			uniqueId = UUID.randomUUID().toString();
			prefs.edit().putString("unique_id", uniqueId).apply();
		}
		return new JSONObject().put("app_id", provider.getAppId(context)).put("unique_id", uniqueId)
				.put("push_id", provider.getGCMToken(context)).put("app_version", provider.getAppVersion(context))
				.put("os", "ANDROID").put("model", Build.MODEL);
	}

	private static MoERestClient post(Context context, String path, JSONObject body) throws IOException {
		// The address is joined to the path as is. No slash is added or removed.
		return MoERestClient.post(getServerUrl(context) + path, body.toString());
	}

	static boolean sendInteractionReport(Context context, String batch) throws APIFailedException {
		try {
			// batch must be a JSON object. A malformed one is logged and reported as not sent,
			// while an I/O failure throws.
			MoERestClient result = post(context, "/v2/report", body(context).put("batch", new JSONObject(batch)));
			return MoEParser.parseReportAddResponse(result.response, result.responseCode, API_VERSION.V2);
		} catch (IOException e) {
			throw new APIFailedException(e.toString());
		} catch (JSONException e) {
			Log.e(MoEHelper.TAG, "APIManager: sendInteractionReport", e);
			return false;
		}
	}

	/**
	 * True only when the server accepts the registration. Any failure returns false.
	 */
	public static boolean addDevice(Context context) {
		try {
			MoERestClient result = post(context, "/v2/device", body(context));
			return MoEParser.parseRegistrationResponse(result.response, result.responseCode, API_VERSION.V2);
		} catch (Exception e) {
			Log.e(MoEHelper.TAG, "APIManager: addDevice", e);
			return false;
		}
	}

	static boolean geoFenceHit(Context context, String fenceId, int transitionType) {
		try {
			MoERestClient result = post(context, "/v2/geofencehit",
					body(context).put("geoId", fenceId).put("transitionType", transitionType));
			return MoEParser.parseGeoFenceHitResponse(result.response, result.responseCode, API_VERSION.V2);
		} catch (Exception e) {
			Log.e(MoEHelper.TAG, "APIManager: geoFenceHit", e);
			return false;
		}
	}

	/** Sends a smart trigger event; returns the in-app the server answers for it, if any. */
	static InAppMessage logASmartEvent(Context context, Event event) {
		try {
			MoERestClient result = post(context, "/v2/smartevent", body(context).put("event", new JSONObject(event.details)));
			// Only the first in-app of the answer is returned.
			return first(MoEParser.parseInAppCampaignResponse(result.response, result.responseCode, context, API_VERSION.V2));
		} catch (Exception e) {
			Log.e(MoEHelper.TAG, "APIManager: logASmartEvent", e);
			return null;
		}
	}

	/** Fetches and stores the in-app campaigns; true if the server sent any. */
	static boolean fetchInAppCampaigns(Context context, long lastUpdateTime) {
		try {
			MoERestClient result = post(context, "/v2/inapps", body(context).put("last_updated", lastUpdateTime));
			ArrayList<InAppMessage> inApps = MoEParser.parseInAppCampaignResponse(result.response, result.responseCode,
					context, API_VERSION.V2);
			// An answer with no campaigns leaves the stored ones untouched.
			if (inApps == null || inApps.isEmpty()) {
				return false;
			}
			MoEDAO.getInstance(context).addOrUpdateInApps(inApps, context);
			return true;
		} catch (Exception e) {
			Log.e(MoEHelper.TAG, "APIManager: fetchInAppCampaigns", e);
			return false;
		}
	}

	/** The geofences the server keeps around the location, set with the location client. */
	static ArrayList<Geofence> getGeoFences(Context context, GeoLocation location) {
		// Without a stored location no request is made.
		if (location == null) {
			return null;
		}
		try {
			MoERestClient result = post(context, "/v2/geofences",
					body(context).put("lat", location.latitude).put("lng", location.longitude));
			ArrayList<Geofence> fences = MoEParser.parseFencesInfo(result.response, result.responseCode, API_VERSION.V2);
			// The fences are still returned when Play services are missing. They are just not
			// registered.
			if (!MoEHelperUtils.checkPlayServices(context)) {
				Log.e(MoEHelper.TAG, "Play services not installed so skipping setting geo fences");
			} else if (fences != null && !fences.isEmpty()) {
				// Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent to
				// GeofenceIntentService across calls.
				LocationServices.getGeofencingClient(context).addGeofences(new GeofencingRequest.Builder().addGeofences(fences).build(),
						PendingIntent.getService(context, 0, new Intent(context, GeofenceIntentService.class),
								PendingIntent.FLAG_UPDATE_CURRENT));
			}
			return fences;
		} catch (Exception e) {
			Log.e(MoEHelper.TAG, "APIManager: getGeoFences", e);
			return null;
		}
	}

	/** Logs the install once; returns the in-app the server answers for it, if any. */
	static InAppMessage logInstallEvent(Context context) {
		try {
			MoERestClient result = post(context, "/v2/install", body(context).put("installed_time", System.currentTimeMillis()));
			// setInstallRegistered runs only after the server accepts the install. A failed call
			// leaves it unset.
			if (!MoEParser.parseRegistrationResponse(result.response, result.responseCode, API_VERSION.V2)) {
				return null;
			}
			MoEUtils.setInstallRegistered(context);
			return first(MoEParser.parseInAppCampaignResponse(result.response, result.responseCode, context, API_VERSION.V2));
		} catch (Exception e) {
			Log.e(MoEHelper.TAG, "APIManager: logInstallEvent", e);
			return null;
		}
	}

	private static InAppMessage first(ArrayList<InAppMessage> inApps) {
		return inApps == null || inApps.isEmpty() ? null : inApps.get(0);
	}
}
