package com.moe.pushlibrary.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.models.InAppMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Shows the in-app messages that the controller hands on: a self-handled one goes to the custom
 * callback of the activity that registered one, any other is shown as a dialog with its message,
 * its image if any, an action and a close button.
 */
public final class InAppManager implements MoEHelper.InAppListener {

	/** Implemented by an activity that shows self-handled in-apps itself. */
	public interface CustomInAppCallback {
		void onSelfHandledInAppAvailable(InAppMessage inApp);
	}

	private static final InAppManager INSTANCE = new InAppManager();

	/**
	 * Weak references, so this singleton does not keep a finished activity or callback alive.
	 */
	private WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
	private WeakReference<CustomInAppCallback> customCallback = new WeakReference<CustomInAppCallback>(null);

	private InAppManager() {
	}

	public static InAppManager getInstance() {
		return INSTANCE;
	}

	/** Remembers the started activity that in-app dialogs are shown on. */
	public void setCurrentActivity(Activity activity) {
		currentActivity = new WeakReference<Activity>(activity);
	}

	/**
	 * Only the callback is kept. A later registration replaces it.
	 */
	public void registerCustomInAppCallback(Activity activity, CustomInAppCallback callback) {
		customCallback = new WeakReference<CustomInAppCallback>(callback);
	}

	/** The stored self-handled in-apps. */
	public ArrayList<InAppMessage> getCustomInApps(Context context) {
		return MoEDAO.getInstance(context).getSelfHandledInApps(context);
	}

	@Override
	public void showInAppMessage(final InAppMessage inApp, boolean notifyServiceShown) {
		// Self-handled in-apps never become dialogs. With no callback registered they are dropped
		// here, and their shown count is not changed.
		if (inApp.type == InAppMessage.TYPE_SELF_HANDLED) {
			CustomInAppCallback callback = customCallback.get();
			if (callback != null) {
				callback.onSelfHandledInAppAvailable(inApp);
			}
			return;
		}
		final Activity activity = currentActivity.get();
		// With no live activity nothing is shown and nothing counts as shown.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		final MoEController controller = MoEHelper.getInstance(activity).getController();
		// With a payload, the message and url come from it. Otherwise the content is the message
		// and there is no action link.
		final String url = inApp.payload == null ? null : inApp.payload.optString("url", null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setMessage(inApp.payload == null ? inApp.content : inApp.payload.optString("message"))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						controller.trackInAppClicked(inApp);
						if (!TextUtils.isEmpty(url)) {
							try {
								// A URL that no app can open is logged, not thrown.
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							} catch (Exception e) {
								Log.e(MoEHelper.TAG, "InAppManager: no activity for " + url, e);
							}
						}
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						controller.trackInAppCloseButtonClicked(inApp.cid);
					}
				});
		if (inApp.image != null) {
			builder.setIcon(new BitmapDrawable(activity.getResources(), inApp.image));
		}
		builder.show();
		// Incremented before inAppShown, so the controller sees a count that includes this
		// showing.
		inApp.shown_count++;
		controller.inAppShown(inApp, notifyServiceShown);
	}
}
