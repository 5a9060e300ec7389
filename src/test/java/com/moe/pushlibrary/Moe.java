package com.moe.pushlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.allaria.gamedoithuong.Device;
import com.moe.pushlibrary.providers.MoEDataContract;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServer;

/** Test helper: the stand-in server, the bound MoEService, waiting. */
class Moe {
	final Application app = RuntimeEnvironment.getApplication();
	final PushServer server;

	Moe() throws Exception {
		// Port 0 lets the system pick a free port; serverAt then points the library at it.
		server = new PushServer(0, new File("stubs/pushserver/push-server.json"));
		serverAt(server.port());
		// The activity count is static and outlives a test; reset so that onStart counts from
		// zero.
		MoEHelper.ACTIVITY_COUNT = 0;
		// each test has its own application: the local broadcast manager of an earlier one goes
		Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
		lbm.setAccessible(true);
		lbm.set(null, null);
		Device.bindMoEService();
	}

	/** Points the library at a loopback port. */
	void serverAt(int port) {
		String host = InetAddress.getLoopbackAddress().getHostAddress();
		// commit, not apply, so the URL is written before the next library call reads it.
		app.getSharedPreferences("pref_moe", 0).edit().putString("server_url", "http://" + host + ":" + port).commit();
	}

	List<JSONObject> sent(String path) throws Exception {
		return server.received(path);
	}

	/** Runs the idle main looper until the condition holds (10 s at most). */
	void waitFor(BooleanSupplier condition) throws Exception {
		// 500 rounds with a 20 ms sleep give the 10 s bound, plus the time spent idling.
		for (int i = 0; i < 500; i++) {
			// Work posted to the main looper runs only when the looper is idled.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	List<Intent> runServices() throws Exception {
		return Device.runServices();
	}

	void offMain(Device.Job job) throws Exception {
		Device.offMain(job);
	}

	/** The actions of the stored events, oldest first. */
	List<String> events() throws Exception {
		List<String> actions = new ArrayList<>();
		// Sorted by _id so that the list is in insert order.
		try (Cursor c = app.getContentResolver().query(MoEDataContract.DatapointEntity.getContentUri(app), null, null,
				null, "_id")) {
			while (c.moveToNext()) {
				actions.add(new JSONObject(c.getString(c.getColumnIndex("details"))).getString("e"));
			}
		}
		return actions;
	}

	/**
	 * Checked exceptions become AssertionError so this fits a BooleanSupplier for waitFor.
	 */
	boolean got(String path) {
		try {
			return !server.received(path).isEmpty();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	boolean stored(String action) {
		try {
			return events().contains(action);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
