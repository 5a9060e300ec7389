package com.moe.pushlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.moe.pushlibrary.internal.MoEController;
import com.moe.pushlibrary.internal.MoEUtils;
import com.moengage.config.ConfigurationProvider;
import com.moengage.push.MoEPushWorker;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
	Moe moe;
	MoEHelper helper;

	@Before
	public void start() throws Exception {
		moe = new Moe();
		helper = MoEHelper.getInstance(moe.app);
		// Initialized before the services run, so they start with the sender and app ids.
		helper.getController().initialize("sender-1", "app-1", null);
		moe.runServices();
	}

	@After
	public void stop() {
		moe.server.stop();
	}

	/** Events and user attributes are kept while the server fails, then go as one batch and are deleted. */
	@Test
	public void eventsAndAttributesAreSentAsOneBatch() throws Exception {
		helper.trackEvent("LEVEL_DONE", new JSONObject().put("level", 3));
		helper.getController().setUserAttribute(new JSONObject().put("USER_ATTRIBUTE_USER_NAME", "an"));
		// Port 1 makes this sync fail, so the events stay stored.
		moe.serverAt(1);
		helper.syncInteractionDataNow();
		helper.trackEvent("AFTER_SYNC", null);
		moe.waitFor(() -> moe.stored("AFTER_SYNC"));
		// The user attribute is stored as an event, between the two tracked ones.
		assertEquals(Arrays.asList("LEVEL_DONE", "EVENT_ACTION_USER_ATTRIBUTE", "AFTER_SYNC"), moe.events());

		moe.serverAt(moe.server.port());
		helper.syncInteractionDataNow();
		moe.waitFor(() -> moe.got("/v2/report"));
		JSONArray batch = moe.sent("/v2/report").get(0).getJSONObject("batch").getJSONArray("viewsInfo");
		// One batch of all three events: the two before the failed sync and AFTER_SYNC. Index 1 is
		// the attribute.
		assertEquals(3, batch.length());
		assertEquals("an", batch.getJSONObject(1).getJSONObject("a").getString("USER_ATTRIBUTE_USER_NAME"));
		// Sent events are deleted afterwards, so this waits for the deletion.
		moe.waitFor(() -> moe.stored("AFTER_SYNC") == false);
		assertEquals(0, moe.events().size());
	}

	/** Logout sends what is left, clears the user's data and registers the device again. */
	@Test
	public void logoutClearsUserDataAndRegistersAgain() throws Exception {
		helper.trackEvent("BOUGHT", null);
		moe.waitFor(() -> moe.stored("BOUGHT"));
		// Set to 5 so the reset to 0 below shows logout cleared it.
		MoEUtils.setInAppShownAtTime(5, moe.app, "welcome");
		moe.offMain(() -> MoEController.handleLogout(moe.app));
		assertTrue(moe.sent("/v2/report").get(0).toString().contains("BOUGHT"));
		assertEquals(0, moe.events().size());
		assertEquals(0, MoEUtils.getInAppShownLastTime(moe.app, "welcome"));
		// Two device registrations: the one at start and the one after logout.
		assertEquals(2, moe.sent("/v2/device").size());
		assertTrue(ConfigurationProvider.getInstance().isDeviceRegistered(moe.app));
	}

	/** An app update is logged with both versions and the push registration is renewed. */
	@Test
	public void appUpdateIsLoggedAndRegistrationRenewed() throws Exception {
		// A stored version of 0 makes the running version, 1, count as an update.
		ConfigurationProvider.getInstance().storeAppVersion(moe.app, 0);
		moe.offMain(() -> MoEController.handleAppUpdateEvent(moe.app));
		JSONObject update = moe.sent("/v2/report").get(0).getJSONObject("batch").getJSONArray("viewsInfo").getJSONObject(0);
		assertEquals("UPDATE", update.getString("e"));
		assertEquals(0, update.getJSONObject("a").getInt("VERSION_FROM"));
		assertEquals(1, update.getJSONObject("a").getInt("VERSION_TO"));
		List<android.content.Intent> ran = moe.runServices();
		assertEquals(MoEPushWorker.class.getName(), ran.get(0).getComponent().getClassName());
		assertTrue(ran.get(0).getBooleanExtra("MOE_REG_REQ", false));
	}

	/** The first run logs the install once, with the app version. */
	@Test
	public void firstRunLogsTheInstall() throws Exception {
		helper.getController().setExistingUser(false, moe.app);
		moe.waitFor(() -> moe.got("/v2/install") && moe.stored("INSTALL"));
		assertTrue(MoEUtils.isInstallRegistered(moe.app));
		assertEquals("app-1", moe.sent("/v2/install").get(0).getString("app_id"));
		// A second call sends no second install, as the counts below check.
		helper.getController().setExistingUser(false, moe.app);
		helper.trackEvent("AFTER", null);
		moe.waitFor(() -> moe.stored("AFTER"));
		assertEquals(1, moe.sent("/v2/install").size());
		assertEquals(1, moe.events().stream().filter("INSTALL"::equals).count());
	}
}
