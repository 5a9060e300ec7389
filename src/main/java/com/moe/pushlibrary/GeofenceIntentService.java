package com.moe.pushlibrary;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.moe.pushlibrary.internal.MoEController;
import com.moe.pushlibrary.utils.MoEHelperUtils;

import java.util.List;

/**
 * Receives geofence transition intents and records a hit for each triggering geofence of an enter,
 * exit or dwell transition; other transitions and error events are only logged.
 */
public class GeofenceIntentService extends IntentService {

	private static final boolean DEBUG = MoEHelperUtils.isDebugEnabled();

	public GeofenceIntentService() {
		super("geo-fence-transitions-service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// First check for Google Play services location availability
		try {
			// Probing the class by name lets the service return quietly when the Play services
			// location library is absent, instead of failing on first use of GeofencingEvent.
			Class.forName("com.google.android.gms.location.GeofencingEvent");
		} catch (ClassNotFoundException e) {
			if (DEBUG)
				Log.e(MoEHelper.TAG, "Class definition not found");
			return;
		}
		// Retrieve the geo fencing event
		GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
		// An intent that carries no geofencing data yields null here, so it is logged and dropped.
		if (geofencingEvent == null) {
			Log.e(MoEHelper.TAG, "GeofenceIntentService:Null geo fence transition event");
		} else {
			handleEvent(geofencingEvent);
		}
	}

	private void handleEvent(GeofencingEvent geofencingEvent) {
		// Check if a geo fencing event has an error
		if (geofencingEvent.hasError()) {
			Log.e(MoEHelper.TAG, "GeofenceIntentService:Received geo fence transition intent with error"
							+ GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode()));
		} else {
			if (DEBUG)
				Log.d(MoEHelper.TAG, "GeofenceIntentService:Received geo fence transition intent");

			// Get the transition type
			int geofencingEventTrnxType = geofencingEvent.getGeofenceTransition();

			// Check for our interested types of transition
			if (geofencingEventTrnxType != Geofence.GEOFENCE_TRANSITION_DWELL
					&& geofencingEventTrnxType != Geofence.GEOFENCE_TRANSITION_ENTER
					&& geofencingEventTrnxType != Geofence.GEOFENCE_TRANSITION_EXIT) {
				// Any transition other than dwell, enter or exit is logged and nothing is
				// registered for it.
				Log.e(MoEHelper.TAG, "GeofenceIntentService:Transition type was not in our interest: "
								+ geofencingEventTrnxType);
			} else {
				// Get the geo fences that were triggered. A single event can
				// trigger multiple geo fences.
				List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

				// Null and empty lists are both treated as nothing to register.
				if (triggeringGeofences != null && !triggeringGeofences.isEmpty()) {
					if (DEBUG)
						Log.d(MoEHelper.TAG, "GeofenceIntentService:Received geo fences count: "
										+ triggeringGeofences.size());
					// Iterate through the triggered geo fences, stopping at the first failure
					for (Geofence triggeredGeofence : triggeringGeofences) {
						if (DEBUG)
							Log.d(MoEHelper.TAG, "GeofenceIntentService:Registering geo fencing hit for GeoId: "
											+ triggeredGeofence.getRequestId());
						// Register the geo fence hit for this particular incident
						if (!MoEController.registerGeofenceHit(triggeredGeofence.getRequestId(),
								geofencingEventTrnxType, getApplicationContext())) {
							Log.e(MoEHelper.TAG, "GeofenceIntentService:Failed response");
							// Geofences after the first rejected hit in the list are not
							// registered for this event.
							break;
						}
					}
				}
			}
		}
	}
}
