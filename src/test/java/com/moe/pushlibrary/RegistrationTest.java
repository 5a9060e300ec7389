package com.moe.pushlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.moe.pushlibrary.internal.MoEController;
import com.moe.pushlibrary.internal.MoEUtils;
import com.moengage.config.ConfigurationProvider;
import com.moengage.push.MoEPushWorker;
import com.moengage.push.PushManager;
import com.moengage.receiver.MoEInstanceIDListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	Moe moe;
	ConfigurationProvider config = ConfigurationProvider.getInstance();

	@After
	public void stop() {
		moe.server.stop();
	}

	/** Initialise: the service binds, the InstanceID token is stored and the device is added. */
	@Test
	public void initialiseRegistersTheDevice() throws Exception {
		moe = new Moe();
		MoEHelper.getInstance(moe.app).getController().initialize("sender-1", "app-1", null);
		// Initialise starts exactly one service.
		assertEquals(1, moe.runServices().size());
		// Asked with the same sender and scope, InstanceID must give the token that initialise
		// stored and sent.
		String token = InstanceID.getInstance(moe.app).getToken("sender-1", "GCM", null);
		assertEquals(token, config.getGCMToken(moe.app));
		assertEquals(token, PushManager.getInstance(moe.app).getPushHandler().registerForGCM(moe.app));
		assertTrue(config.isDeviceRegistered(moe.app));
		assertEquals(token, moe.sent("/v2/device").get(0).getString("push_id"));
		assertEquals("app-1", moe.sent("/v2/device").get(0).getString("app_id"));
	}

	/** A token refresh with the server down schedules a retry and doubles the backoff; the retry registers. */
	@Test
	public void tokenRefreshRetriesWithBackoff() throws Exception {
		moe = new Moe();
		MoEHelper.getInstance(moe.app).getController().initialize("sender-1", "app-1", null);
		// Nothing should listen on loopback port 1, so the registration attempts fail.
		moe.serverAt(1);
		moe.runServices();
		Robolectric.buildService(MoEInstanceIDListener.class).create().startCommand(0, 1);
		moe.runServices();
		// 4 is the start value 1 doubled twice, once per failed attempt above; a success sets it
		// back to 1.
		assertEquals(4, MoEUtils.getCurrentExponentialCounter(moe.app));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) moe.app.getSystemService(Context.ALARM_SERVICE));
		Intent retry = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(MoEPushWorker.class.getName(), retry.getComponent().getClassName());

		// Restore the server's real port before firing the scheduled retry.
		moe.serverAt(moe.server.port());
		moe.app.startService(retry);
		moe.runServices();
		assertTrue(config.isDeviceRegistered(moe.app));
		assertEquals(1, MoEUtils.getCurrentExponentialCounter(moe.app));
		// The failed attempts never reached the server, so exactly one device request arrives.
		assertEquals(1, moe.sent("/v2/device").size());
	}
}
