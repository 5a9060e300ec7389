package com.moe.pushlibrary.internal;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.moe.pushlibrary.models.GeoLocation;
import com.moe.pushlibrary.utils.MoEHelperUtils;
import com.moengage.config.ConfigurationProvider;

/**
 * Location work of the geofence sync: TRACK_LOCATION stores the device's last known location,
 * which the geofence request is made for.
 */
final class GeoTask {

	enum TYPE {
		TRACK_LOCATION
	}

	private final Context context;
	private final TYPE type;

	GeoTask(Context context, TYPE type) {
		this.context = context;
		this.type = type;
	}

	void execute() {
		// Without fine location permission nothing is stored, and the previous location stays.
		if (type != TYPE.TRACK_LOCATION
				|| !MoEHelperUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
			return;
		}
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		// Only enabled providers are asked. The newest fix among them wins, whatever its accuracy.
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		// When no provider has a fix, the stored location is left as is.
		if (best != null) {
			ConfigurationProvider.getInstance().setLastKnownUserLocation(context,
					new GeoLocation(best.getLatitude(), best.getLongitude()));
		}
	}
}
