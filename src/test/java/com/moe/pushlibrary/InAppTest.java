package com.moe.pushlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.moe.pushlibrary.internal.InAppManager;
import com.moe.pushlibrary.internal.MoEUtils;
import com.moe.pushlibrary.models.InAppMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InAppTest {
	/** A screen of the app that shows self-handled in-apps itself. */
	public static class Screen extends Activity implements InAppManager.CustomInAppCallback {
		InAppMessage selfHandled;

		public void onSelfHandledInAppAvailable(InAppMessage inApp) {
			selfHandled = inApp;
		}
	}

	Moe moe;
	MoEHelper helper;
	Screen screen;

	@Before
	public void start() throws Exception {
		moe = new Moe();
		helper = MoEHelper.getInstance(moe.app);
		screen = Robolectric.buildActivity(Screen.class).create().get();
		helper.onStart(screen);
		// Every test starts from the campaigns that onStart fetched: a dialog for this screen and
		// a self-handled in-app in the callback.
		moe.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && screen.selfHandled != null);
	}

	@After
	public void stop() {
		moe.server.stop();
	}

	AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Fetched campaigns: the one for this screen is shown, its click tracked; the self-handled one reaches the callback. */
	@Test
	public void campaignsAreFetchedShownAndTracked() throws Exception {
		assertEquals("Welcome back!", shadowOf(dialog()).getMessage());
		assertEquals("bonus-coins", screen.selfHandled.cid);
		assertEquals("{\"coins\": 50}", screen.selfHandled.content);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click is waited for, not asserted at once, because its event may be stored later.
		moe.waitFor(() -> moe.stored("IN_APP_CLICKED"));
		assertTrue(moe.stored("IN_APP_SHOWN"));
		assertEquals("http://localhost:8091/offer", shadowOf(screen).getNextStartedActivity().getDataString());
	}

	/** A self-handled in-app comes again once its delay, in seconds, has passed since it was shown. */
	@Test
	public void selfHandledInAppAgainAfterItsDelay() throws Exception {
		// Backdated 40 s, past the campaign's delay; that delay comes from the server's data and
		// has to stay below 40 s for this to pass.
		MoEUtils.setInAppShownAtTime(System.currentTimeMillis() - 40000, moe.app, "bonus-coins");
		// Cleared so the wait below sees only a new delivery, not the one from setup.
		screen.selfHandled = null;
		helper.getController().checkForSelfHandledInApps();
		moe.waitFor(() -> screen.selfHandled != null);
	}

	/** A smart trigger event is sent as such; the in-app the server answers is shown and its close tracked. */
	@Test
	public void smartTriggerEventShowsItsInApp() throws Exception {
		helper.trackEvent("LEVEL_UP", new JSONObject().put("level", 4));
		moe.waitFor(() -> "Level up bonus!".equals(shadowOf(dialog()).getMessage()));
		assertEquals("LEVEL_UP", moe.sent("/v2/smartevent").get(0).getJSONObject("event").getString("e"));
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		moe.waitFor(() -> moe.stored("IN_APP_CLOSE_CLICKED"));
	}

	/** The display rules: expiry, click, max times, delay since last shown, screen. */
	@Test
	public void shouldShowInappKeepsTheRules() throws Exception {
		InAppMessage inApp = new InAppMessage();
		inApp.cid = "rules";
		inApp.ttl = System.currentTimeMillis() + 60000;
		inApp.max_times = 2;
		inApp.delay_in_secs = 30;
		inApp.payload = new JSONObject().put("showOnlyIn", "Shop");
		// Only the screen named by showOnlyIn passes: Shop yes, Game no.
		assertTrue(MoEUtils.shouldShowInapp(inApp, moe.app, "Shop"));
		assertFalse(MoEUtils.shouldShowInapp(inApp, moe.app, "Game"));
		// Shown 10 s ago, under the 30 s delay, so it is blocked.
		MoEUtils.setInAppShownAtTime(System.currentTimeMillis() - 10000, moe.app, "rules");
		assertFalse(MoEUtils.shouldShowInapp(inApp, moe.app, "Shop"));
		// Shown 40 s ago, over the 30 s delay, so it is allowed again.
		MoEUtils.setInAppShownAtTime(System.currentTimeMillis() - 40000, moe.app, "rules");
		assertTrue(MoEUtils.shouldShowInapp(inApp, moe.app, "Shop"));
		// A shown_count equal to max_times blocks it.
		inApp.shown_count = 2;
		assertFalse(MoEUtils.shouldShowInapp(inApp, moe.app, "Shop"));
		// Back under max_times so that only isClicked decides the next check.
		inApp.shown_count = 1;
		inApp.isClicked = true;
		assertFalse(MoEUtils.shouldShowInapp(inApp, moe.app, "Shop"));
		inApp.isClicked = false;
		// A ttl one millisecond in the past counts as expired.
		inApp.ttl = System.currentTimeMillis() - 1;
		assertFalse(MoEUtils.shouldShowInapp(inApp, moe.app, "Shop"));
	}
}
