package com.moe.pushlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import com.allaria.gamedoithuong.Device;
import com.google.android.gms.location.Geofence;
import com.moe.pushlibrary.activities.PushTracker;
import com.moe.pushlibrary.internal.MoEController;
import com.moe.pushlibrary.models.PromotionalMessage;
import com.moengage.push.gcm.PushHandlerImpl;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	Moe moe;

	@Before
	public void start() throws Exception {
		moe = new Moe();
		// deliverPush broadcasts as the app itself; the grant lets that broadcast pass a GCM
		// receiver guarded by this send permission.
		shadowOf(moe.app).grantPermissions("com.google.android.c2dm.permission.SEND");
	}

	@After
	public void stop() {
		moe.server.stop();
	}

	/**
	 * Every push carries campaign camp-1; the key and value add the one field each test varies,
	 * such as where a click leads.
	 */
	Intent push(String key, String value) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(moe.app.getPackageName())
				.putExtra("gcm_campaign_id", "camp-1").putExtra("gcm_title", "Daily bonus")
				.putExtra("gcm_alert", "Your coins are waiting").putExtra("gcm_notificationType", "normal notification")
				.putExtra(key, value);
	}

	/** The platform delivers a push of the library to the receiver, which hands it to the push worker. */
	void deliverPush(String key, String value) throws Exception {
		moe.app.sendBroadcast(push(key, value));
		// The receiver only hands the push on; nothing is shown until the started service is run.
		moe.runServices();
	}

	/** An app's own receiver hands a push's bundle over on the main thread: the push worker shows it. */
	@Test
	public void pushBundleOnMainThreadIsShown() throws Exception {
		// Called directly, without a broadcast: the bundle still goes through the push worker,
		// which runServices runs.
		new PushHandlerImpl().handleGCMPayload(moe.app, push("gcm_webUrl", "http://localhost/bonus").getExtras());
		moe.runServices();
		NotificationManager manager = (NotificationManager) moe.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
	}

	@Test
	public void pushNotificationClickIsLoggedRedirectedAndSynced() throws Exception {
		deliverPush("gcm_webUrl", "http://localhost/bonus");
		NotificationManager manager = (NotificationManager) moe.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Your coins are waiting", shadowOf(notification).getContentText());
		// The click goes to PushTracker, which the test then starts by hand with this intent, as a
		// tap would.
		Intent click = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PushTracker.class.getName(), click.getComponent().getClassName());

		Robolectric.buildActivity(PushTracker.class, click).create();
		moe.waitFor(() -> moe.got("/v2/report"));
		String batch = moe.sent("/v2/report").get(0).toString();
		// The report batch has to name both the click event and the campaign id.
		assertTrue(batch, batch.contains("NOTIFICATION_CLICKED_MOE") && batch.contains("camp-1"));
		// Handling the click cancels the notification.
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
		assertEquals("http://localhost/bonus", shadowOf(moe.app).getNextStartedActivity().getDataString());
		// This push opens a web URL and leaves no inbox message; the inbox test below, whose push
		// names an activity, finds one.
		assertEquals(0, MoEController.getAllMessages(moe.app).getCount());
	}

	@Test
	public void inboxMessageClickMarksItAndLogsIt() throws Exception {
		deliverPush("gcm_activityName", PushTracker.class.getName());
		Cursor cursor = MoEController.getAllMessages(moe.app);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		PromotionalMessage message = new PromotionalMessage();
		// The message is rebuilt from the stored row's _id and msg columns, as an inbox list would
		// build it.
		message._id = cursor.getLong(cursor.getColumnIndex("_id"));
		message.msg_details = new JSONObject(cursor.getString(cursor.getColumnIndex("msg")));

		Activity inbox = Robolectric.buildActivity(Activity.class).create().get();
		MoEController.handleInboxMessageClick(inbox, message);
		// After the click the message is no longer among getAllMessages.
		assertEquals(0, MoEController.getAllMessages(moe.app).getCount());
		assertEquals("inbox", shadowOf(inbox).getNextStartedActivity().getStringExtra("from"));
		moe.waitFor(() -> moe.stored("EVENT_ACTION_INBOX_LIST_ITEM_CLICK"));
	}

	@Test
	public void geofencesAreFetchedAndEachHitReported() throws Exception {
		// The permission and a simulated fix must be in place before the fetch, which sends the
		// device's latitude.
		shadowOf(moe.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(10.77);
		here.setLongitude(106.7);
		shadowOf((LocationManager) moe.app.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(here);
		// The in-app fetch also asks for geofences.
		MoEHelper.getInstance(moe.app).getController().fetchInAppMessages();
		moe.waitFor(() -> moe.got("/v2/geofences"));
		assertEquals(10.77, moe.sent("/v2/geofences").get(0).getDouble("lat"), 0.001);

		// One enter transition for two ids gives two reports, in the order given.
		Device.geofenceHit(Geofence.GEOFENCE_TRANSITION_ENTER, "store-1", "store-2");
		moe.runServices();
		List<JSONObject> hits = moe.sent("/v2/geofencehit");
		assertEquals(2, hits.size());
		assertEquals("store-2", hits.get(1).getString("geoId"));
		assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, hits.get(1).getInt("transitionType"));
	}
}
