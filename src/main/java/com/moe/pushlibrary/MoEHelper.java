package com.moe.pushlibrary;

import android.app.Activity;
import android.content.Context;

import com.moe.pushlibrary.internal.InAppManager;
import com.moe.pushlibrary.internal.MoEController;
import com.moe.pushlibrary.models.InAppMessage;

import org.json.JSONObject;

/**
 * The library's entry point: builds the one {@link MoEController} of the application, with
 * {@link InAppManager} showing its in-app messages, and counts the started activities it is told of.
 */
public class MoEHelper {

	public static final String TAG = "MoEHelper";

	/** The number of started activities; the app is in the foreground while it is above 0. */
	public static int ACTIVITY_COUNT = 0;

	/** Shows an in-app message that the controller found. */
	public interface InAppListener {
		void showInAppMessage(InAppMessage inApp, boolean notifyServiceShown);
	}

	/** Holds the application context the controller works with. */
	public interface MoEContextWrapperBase {
		Context getAppContext();

		void setAppContext(Context context);
	}

	private static MoEHelper instance;

	private Context context;
	private final MoEController controller;

	private MoEHelper(Context context) {
		this.context = context;
		controller = new MoEController(new MoEContextWrapperBase() {
			public Context getAppContext() {
				return MoEHelper.this.context;
			}

			public void setAppContext(Context context) {
				MoEHelper.this.context = context;
			}
		}, InAppManager.getInstance());
	}

	/** The helper of the given context's application. */
	public static synchronized MoEHelper getInstance(Context context) {
		Context app = context.getApplicationContext();
		// Rebuilt when the stored context is not this application context. setAppContext can
		// change it, which also gives a new helper and controller on the next call.
		if (instance == null || instance.context != app) {
			instance = new MoEHelper(app);
		}
		return instance;
	}

	public MoEController getController() {
		return controller;
	}

	public static boolean isAppInForeground() {
		return ACTIVITY_COUNT > 0;
	}

	/** To be called from each activity's onStart. */
	public void onStart(Activity activity) {
		// Counted before the controller runs, so isAppInForeground is already true inside
		// controller.onStart.
		ACTIVITY_COUNT++;
		InAppManager.getInstance().setCurrentActivity(activity);
		controller.onStart(activity, null);
	}

	/** To be called from each activity's onResume. */
	public void onResume(Activity activity) {
		controller.onResume(activity, activity.isTaskRoot());
	}

	/** To be called from each activity's onStop. */
	public void onStop(Activity activity) {
		// Every onStart needs a matching onStop, or the count and isAppInForeground drift.
		ACTIVITY_COUNT--;
		// Tells the controller whether the stop comes only from a configuration change such as
		// rotation.
		controller.onStop(activity, activity.isChangingConfigurations());
	}

	public void trackEvent(String action, JSONObject attributes) {
		controller.trackEvent(action, attributes);
	}

	/** Sends the stored events to the server now. */
	public void syncInteractionDataNow() {
		controller.sendInteractionData();
	}
}
