package com.moe.pushlibrary.internal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.MoEWorker;
import com.moe.pushlibrary.PayloadBuilder;
import com.moe.pushlibrary.exceptions.APIFailedException;
import com.moe.pushlibrary.models.Event;
import com.moe.pushlibrary.models.GeoLocation;
import com.moe.pushlibrary.models.InAppMessage;
import com.moe.pushlibrary.models.PromotionalMessage;
import com.moe.pushlibrary.providers.MoEDataContract;
import com.moe.pushlibrary.utils.MoEHelperUtils;
import com.moengage.config.ConfigurationProvider;
import com.moengage.push.MoEPushWorker;
import com.moengage.push.MoEngageNotificationUtils;
import com.moengage.push.PushManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @exclude
 */
public final class MoEController {
	private static final boolean DEBUG = MoEHelperUtils.isDebugEnabled();

	private static ConcurrentLinkedQueue<Runnable> pendingQueue = new ConcurrentLinkedQueue<Runnable>();

	public static boolean logoutInProgress = false;
	public static boolean flushRequired = false;
	private boolean mActivityVisible = false;

	private boolean bindInProgress = false;
	
	private boolean WAS_SERVER_SYNC_DONE = false;
	private boolean HAS_GOOGLE_PLAY_SERVICES = false;

	static String mSenderId;

	private Messenger mService = null;
	boolean mBound;

	private String mCurrActivityName = null;

	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the object we can use to
			// interact with the service. We are communicating with the
			// service using a Messenger, so here we get a client-side
			// representation of that from the raw IBinder object.
			mService = new Messenger(service);
			if (DEBUG) {
				Log.d(MoEHelper.TAG, "MoEController:Service connected");
			}
			// Device registration is checked before the queue is flushed, so registration is
			// requested ahead of the replayed tasks.
			checkAndAddDevice();
			bindInProgress = false;
			mBound = true;

			// The queue is static and shared by all controller instances, so this flush also sends
			// messages queued by other instances.
			processPendingQueue();
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected. Nothing to do here as the next
			// message sent to the service binds it again
			if (DEBUG) {
				Log.d(MoEHelper.TAG, "MoEController:Service disconnected");
			}
			// Clearing mBound makes the next sendMessage rebind and queue instead of sending to a
			// dead Messenger.
			mService = null;
			mBound = false;
		}
	};

	private MoEHelper.InAppListener mInAppCallback;
	private MoEHelper.MoEContextWrapperBase contextWrapperBase;
	

	public MoEController(MoEHelper.MoEContextWrapperBase contextWrapperBase, MoEHelper.InAppListener inAppDialogCallback) {
		// A null wrapper or context leaves the controller without a config provider, so later
		// calls that use it fail.
		if (contextWrapperBase == null) {
			return;
		}
		Context context = contextWrapperBase.getAppContext();
		if (context == null) {
			return;
		}
		mInAppCallback = inAppDialogCallback;
		this.contextWrapperBase = contextWrapperBase;
		configProvider = ConfigurationProvider.getInstance();
		configProvider.init(context);
		bindMoEService();
		mSenderId = configProvider.getSenderIdIfAny(context);
		HAS_GOOGLE_PLAY_SERVICES = MoEHelperUtils.checkPlayServices(context);
	}

	public void setInAppListener(MoEHelper.InAppListener callback) {
		this.mInAppCallback = callback;
	}

	public void setAppBaseContextWrapper(MoEHelper.MoEContextWrapperBase baseContextWrapper) {
		this.contextWrapperBase = baseContextWrapper;
	}

	@Deprecated
	public static void bypassPushNotifications(Context context, String fullyQualifiedName) {
		ConfigurationProvider.getInstance().setPassGcmIntentServiceName(context, fullyQualifiedName);
	}

	private void checkAndAddDevice() {
		try {
			Context context = contextWrapperBase.getAppContext();
			// With registration handled by the app, MSG_DEVICE_ADD is sent only when a token exists and
			// the device is not yet registered.
			if(configProvider.isGCMRegistrationDisabled(context)){
				// the app registers for the token itself, only register the device if a token is present
				if(!TextUtils.isEmpty(configProvider.getGCMToken(context))
						&& !configProvider.isDeviceRegistered(context)){
					Message msg = Message.obtain(null, MoEService.MSG_DEVICE_ADD, null);
					sendMessage(msg);
				}
			}else if (!configProvider.isDeviceRegistered(context)) {
				// The scheduled flag is set before starting the worker so
				// scheduleDeviceRegistrationCall does not arm a second retry meanwhile.
				MoEUtils.setRegistrationScheduled(context, true);
				// GCM registration so register with it
				Intent intent = new Intent(context, MoEPushWorker.class);
				intent.putExtra("MOE_REG_REQ", true);
				context.startService(intent);
			}
		} catch (Exception e) {
			if (DEBUG) {
				Log.e(MoEHelper.TAG, "MoEController:checkAndAddDevice", e);
			}
		}
	}

	private void processPendingQueue() {
		if (pendingQueue.isEmpty()) {
			return;
		}
		if (DEBUG) {
			Log.d(MoEHelper.TAG, "MoEController:Found pending tasks, Total count: " + pendingQueue.size());
		}
		// The loop runs at most the queue size plus one times and stops once the service is
		// unbound; tasks re-queued by sendMessage during the loop wait for the next flush instead
		// of looping forever.
		for (int i = pendingQueue.size(); i >= 0 && mBound; i--) {
			Runnable exec = pendingQueue.poll();
			if (exec != null) {
				exec.run();
			}
		}
	}

	/**
	 * Messages are queued rather than sent while logout runs or the service is unbound; queued
	 * tasks call back into this method, so they are checked again when replayed.
	 */
	private void sendMessage(final Message msgToSend) {
		if (flushRequired) {
			flushRequired = false;
			processPendingQueue();
		}
		if (logoutInProgress) {
			addRequestToQueue(msgToSend);
			return;
		}
		if (!mBound) {
			if (DEBUG) {
				Log.e(MoEHelper.TAG, "MoEController:sendMessage --> Service not bound");
			}
			// Binding is started before queueing; onServiceConnected flushes the queue once the
			// connection exists.
			bindMoEService();
			addRequestToQueue(msgToSend);
			return;
		}
		if (DEBUG) {
			Log.e(MoEHelper.TAG, "MoEController:sendMessage --> Dispatching task to worker: " + msgToSend.what);
		}
		try {
			mService.send(msgToSend);
		} catch (RemoteException e) {
			Log.e(MoEHelper.TAG, "MoEController:sendMessage", e);
			// the service is gone: sent again as unbound, which binds again and queues the message
			mService = null;
			mBound = false;
			sendMessage(msgToSend);
		}
	}

	private void addRequestToQueue(final Message msgToSend) {
		if (msgToSend == null) {
			return;
		}
		if (DEBUG) {
			Log.e(MoEHelper.TAG, "MoEController:addRequestToQueue --> Adding msg: " + msgToSend.what + " to queue; is logout in progess: " + logoutInProgress);
		}
		pendingQueue.add(new Runnable() {
			public void run() {
				sendMessage(msgToSend);
			}
		});
	}

	/**
	 * Check if any in app messages are available to be shown
	 */
	public void checkForInAppMessages() {
		if (DEBUG) {
			Log.d(MoEHelper.TAG, "MoEController:checkForInAppMessages: Check in app messages");
		}
		Message msg = android.os.Message.obtain(null, MoEService.MSG_CHECK_INAPP);
		sendMessage(msg);
	}

	/**
	 * Stores the sender id and the app id
	 */
	@Deprecated
	public void initialize(String sender_id, String app_unique_id, String has_offers_id) {
		mSenderId = sender_id;
		configProvider.saveAppDetails(sender_id, app_unique_id);
	}

	/**
	 * Sets the notification small icon and checks that a sender id is available
	 */
	@Deprecated
	public void register(int notificationIconResId) {
		Context context = contextWrapperBase.getAppContext();
		configProvider.setNotificationSmallIcon(notificationIconResId);
		if (TextUtils.isEmpty(configProvider.getSenderIdIfAny(context))) {
			Log.e(MoEHelper.TAG, "MoEController:Sender ID is not available so skipping registration");
			return;
		}

		if (DEBUG) {
			Log.d(MoEHelper.TAG, "MoEController:asking service to register for GCM");
		}
	}

	/**
	 * This method should be invoked irrespective of opening app from push
	 * notification or regularly
	 * 
	 * @param intent
	 *        the intent the activity was started with; the activity's intent is used if null
	 */
	public void onStart(Activity activity, Intent intent) {
		if (activity == null) {
			Log.e(MoEHelper.TAG, "MoEController:onStart activity instance is null");
			return;
		}
		if (intent == null) {
			intent = activity.getIntent();
		}
		this.contextWrapperBase.setAppContext(activity.getApplicationContext());
		if (DEBUG) {
			Log.d(MoEHelper.TAG, "MoEController:onStart ----");
			MoEHelperUtils.dumpIntentExtras(intent);
		}
		// The receiver is registered once per foreground session and unregistered in onStop when
		// the app goes to background.
		if (!registeredReceiver) {
			Context ctx = activity.getApplicationContext();
			LocalBroadcastManager lbm = null;
			if (ctx != null) {
				lbm = LocalBroadcastManager.getInstance(activity.getApplicationContext());
				if (lbm != null) {
					lbm.registerReceiver(mResultReceiver, mResultFilter);
					registeredReceiver = true;
				}
			}
		}
		MoEngageNotificationUtils.setMoEngageExtrasToBundleIfAny(intent);
		mCurrActivityName = activity.getClass().getName();
		mActivityVisible = true;
		final Message msg = android.os.Message.obtain(null, MoEService.MSG_ACTIVITY_START, 0, 0);
		msg.obj = mCurrActivityName;
		sendMessage(msg);

		// if any suppressed inapp show it
		Context context = activity.getApplicationContext();
		// An in-app held back by suppression is shown here once; a regular one is checked again
		// against the current screen, smart or install ones are shown without notifying the
		// service.
		if (missedInApp != null) {
			InAppMessage temp = missedInApp;
			if (isSkippedInAppRegular) {
				if (MoEUtils.shouldShowInapp(temp, context, mCurrActivityName)) {
					mInAppCallback.showInAppMessage(temp, true);
				}
			} else {
				mInAppCallback.showInAppMessage(temp, false);
			}
			missedInApp = null;
		}
		// check if a delay of 15 mins since last inapp fetch has passed or not. If not we dont need to fetch it again
		if (System.currentTimeMillis() - MoEUtils.getLastInAppupdate(activity.getApplicationContext()) <= 900000 && WAS_SERVER_SYNC_DONE) {
			if (DEBUG) {
				Log.d(MoEHelper.TAG, "MoEController: No Need to fetch inapp");
			}
		} else {
			if (DEBUG) {
				Log.d(MoEHelper.TAG, "MoEController: Fetch in app message");
			}
			fetchInAppMessages();
		}

		// check of in app is implementing custom in app callback
		if (activity instanceof InAppManager.CustomInAppCallback) {
			InAppManager.getInstance().registerCustomInAppCallback(activity, (InAppManager.CustomInAppCallback) activity);
		}

		// check for self handled in apps
		checkForSelfHandledInApps();
		if(intent != null){
			Bundle extras = intent.getExtras();
			if(extras != null){
				// The navigation extras are removed from the intent itself before the click is
				// logged.
				intent.removeExtra("nav_provier");
				intent.removeExtra("nav_source");
				PushManager.getInstance(context).getMessageListener().logNotificationClicked(context, intent);
			}
		}
	}

	public void trackNotificationClicked(long id) {
		Message msgNotify = android.os.Message.obtain(null, MoEService.MSG_NOTIFICATION_CLICKED, String.valueOf(id));
		sendMessage(msgNotify);
	}

	/**
	 * Check if self handled in apps are available and send for processing
	 */
	public void checkForSelfHandledInApps() {
		Message msg = android.os.Message.obtain(null, MoEService.MSG_CHECK_SELF_HANDLED, 0, 0);
		sendMessage(msg);
	}

	/**
	 * Binds the controller to the {@link MoEService}
	 */
	private void bindMoEService() {
		if (mBound) {
			if (DEBUG) {
				Log.d(MoEHelper.TAG, "MoEController:Already bound to service");
			}
			return;
		}
		if (contextWrapperBase == null) {
			if (DEBUG) {
				Log.d(MoEHelper.TAG, "MoEController:Context is null cannot bind service now.");
			}
			return;
		}
		// bindInProgress stays true until onServiceConnected, so repeated sends during binding
		// trigger only one bindService call.
		if (this.bindInProgress) {
			if (DEBUG) {
				Log.d(MoEHelper.TAG, "MoEController:Service binding in progress");
			}
			return;
		}

		this.bindInProgress = true;
		if (DEBUG) {
			Log.i(MoEHelper.TAG, "MoEController:Binding MoEService");
		}
		Intent intent = new Intent(contextWrapperBase.getAppContext(), MoEService.class);
		contextWrapperBase.getAppContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * <p>
	 * Should be called from the activity's onStop
	 * </p>
	 * 
	 * @param configurationChanged
	 *        <ul>
	 *        <li>true if activity is changing configuration</li>
	 *        <li>false otherwise</li>
	 *        </ul>
	 */
	public void onStop(Activity activity, boolean configurationChanged) {
		if (activity == null) {
			return;
		}

		// During a configuration change the service stays bound and the receiver stays registered,
		// since the activity is recreated at once.
		if (configurationChanged == true) {
			if (DEBUG) {
				Log.d(MoEHelper.TAG, "Activity is changing configuration so not unbinding service");
			}
		} else {
			// resetting all visibility
			suppressInApp = false;

			Message msg = android.os.Message.obtain(null, MoEService.MSG_ACTIVITY_STOP, activity.getClass().getName());
			sendMessage(msg);
			LocalBroadcastManager lbm = null;
			Context ctx = activity.getApplicationContext();
			if (ctx != null) {
				lbm = LocalBroadcastManager.getInstance(activity.getApplicationContext());
			}
			// nothing more to do while the app is still in foreground
			if (MoEHelper.isAppInForeground() == true) {
				return;
			}
			// if we are back to background and are still bound then
			// unbind!
			if (mBound) {
				if (DEBUG) {
					Log.d(MoEHelper.TAG, "MoEController:Unbinding MoEService");
				}
				contextWrapperBase.getAppContext().unbindService(mConnection);
				mBound = false;
			}
			scheduleDataSending(activity.getApplicationContext());
			if (lbm != null) {
				lbm.unregisterReceiver(mResultReceiver);
			}
			registeredReceiver = false;
			if (DEBUG) {
				Log.d(MoEHelper.TAG, "Pending QueueSize: " + pendingQueue.size());
			}
		}

	}

	/**
	 * A listener which listens for in app information and show the in app
	 * messages
	 */
	private BroadcastReceiver mResultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle resultData = intent.getExtras();

			int resultCode = resultData.getInt(EXTRAS_RESULT_CODE);
			if (DEBUG) {
				Log.d(MoEHelper.TAG, "MoEController:Received result from service");
			}
			if (resultCode == RESULT_CODE_DEVICE_ADDED) {
				if (DEBUG) {
					Log.d(MoEHelper.TAG, "MoEController: Flushing queue FOR DEVICE ADD COMPLETION");
				}
				processPendingQueue();
				return;
			}
			if (resultData.containsKey("show_inapp")) {
				InAppMessage inapp = (InAppMessage) resultData.get("show_inapp");
				if (inapp == null) {
					if (DEBUG) {
						Log.d(MoEHelper.TAG, "MoEController: No InApp Message found");
					}
				} else {
					if (DEBUG) {
						Log.d(MoEHelper.TAG, "MoEController: onReceive: InAppMessage: " + inapp.dump());
					}
					// Self-handled in-apps are passed to the callback even when suppression is on
					// or the activity is not visible.
					if (resultCode == RESULT_CODE_FOUND_SELF_HANDLED_INAPP) {
						mInAppCallback.showInAppMessage(inapp, false);
						return;
					}
					if (suppressInApp) {
						if (DEBUG) {
							Log.d(MoEHelper.TAG, "MoEController:In app is suppressed for this screen");
						}
						missedInApp = inapp;
						// Smart and install in-apps are marked non-regular so they are shown later
						// without the screen check.
						isSkippedInAppRegular = (resultCode == RESULT_CODE_SHOW_SMART_INAPP || resultCode == RESULT_CODE_SHOW_INSTALL_INAPP) ? false : true;
						return;
					}
					boolean showInAppTemp = true;
					boolean notifyServiceShown = true;
					if (resultCode == RESULT_CODE_SHOW_SMART_INAPP || resultCode == RESULT_CODE_SHOW_INSTALL_INAPP) {
						showInAppTemp = true;
						notifyServiceShown = false;
					} else if (resultCode == RESULT_CODE_SHOW_GENERAL_INAPP) {
						showInAppTemp = MoEUtils.shouldShowInapp(inapp, context, mCurrActivityName);
					}
					// final bool check for should show in app
					if (DEBUG) {
						Log.d(MoEHelper.TAG, "MoEController: onReceiveResult:mActivityVisible: " + mActivityVisible + " shouldShowInApp: " + showInAppTemp);
					}
					// An in-app arriving while no activity is visible is dropped, not saved as
					// missed.
					if (mActivityVisible && showInAppTemp) {
						mInAppCallback.showInAppMessage(inapp, notifyServiceShown);
					}
				}
			} else {
				Log.wtf(MoEHelper.TAG, "MoEController: Bundle should contain in app extras");
			}

		}
	};
	
	/**
	 * Filter which allows to only listen to local broadcast with action {@code ACTION_PROCESS_RESULT}
	 */
	IntentFilter mResultFilter = new IntentFilter(ACTION_PROCESS_RESULT);

	private boolean registeredReceiver = false;

	private boolean suppressInApp = false;

	/**
	 * We keep a temp copy of the in app message if in app was suppressed on the screen
	 */
	private InAppMessage missedInApp = null;

	/**
	 * flag to check if the missed inapp is regular general
	 */
	private boolean isSkippedInAppRegular = true;

	ConfigurationProvider configProvider;

	public void fetchInAppMessages() {
		WAS_SERVER_SYNC_DONE = true;
		final android.os.Message msg = android.os.Message.obtain(null, MoEService.MSG_SYNC_INAPP, 0, 0);
		sendMessage(msg);
	}

	/**
	 * Returns if in app is suppressed
	 */
	public boolean isInAppSuppressed() {
		return suppressInApp;
	}

	public void suppressInAppMessagesHere(boolean suppress) {
		suppressInApp = suppress;
	}

	public void onResume(Activity activity, boolean isTaskRoot) {
		// A push dialog is shown only when the activity is not the task root.
		if (!isTaskRoot) {
			showDialogAfterPushClick(activity);
		}
		if (!suppressInApp) {
			checkForInAppMessages();
		} else {
			if (DEBUG) {
				Log.d(MoEHelper.TAG, "In app is suppressed");
			}
		}
	}

	/**
	 * Open a dialog passed originates from push notification
	 * 
	 * @param activity
	 */
	private void showDialogAfterPushClick(Activity activity) {
		if (activity == null) {
			return;
		}
		try {
			Bundle bun = activity.getIntent().getExtras();
			if (bun != null && bun.containsKey("gcm_show_dialog")) {
				// The extra is removed before showing so the dialog is not shown again when the
				// activity resumes.
				activity.getIntent().removeExtra("gcm_show_dialog");

				if (bun.containsKey("gcm_coupon_code")) {
					MoEUtils.showCouponDialog(bun.getString("gcm_alert"),
							bun.getString("gcm_coupon_code"), activity);
					activity.getIntent().removeExtra("gcm_alert");
					activity.getIntent().removeExtra("gcm_coupon_code");
				} else {
					// means it has only msg body (normal notification
					// scenario)
					MoEUtils.showNormalDialogWithOk(bun.getString("gcm_alert"), activity);
					activity.getIntent().removeExtra("gcm_alert");
				}

			}
		} catch (Exception e) {
			if (DEBUG) {
				Log.e(MoEHelper.TAG, "MoEController: showDialogAfterPushClick : ", e);
			}
		}

	}

	public void onFragmentStart(Activity activity, String fragmentName) {
		JSONObject jsActivity = new JSONObject();
		try {
			jsActivity.put("FRAGMENT_NAME", fragmentName);
			trackEvent("EVENT_ACTION_FRAGMENT_START", jsActivity);
		} catch (JSONException e) {
			Log.e(MoEHelper.TAG, "MoEController:trackActivitySeen", e);
		}
	}

	public void onFragmentStop(Activity activity, String fragmentName) {
		JSONObject jsActivity = new JSONObject();
		try {
			jsActivity.put("FRAGMENT_NAME", fragmentName);
			trackEvent("EVENT_ACTION_FRAGMENT_STOP", jsActivity);
		} catch (JSONException e) {
			Log.e(MoEHelper.TAG, "MoEController:trackActivitySeen", e);
		}
	}

	/**
	 * Returns true if the action passed is a smart trigger for in apps 
	 */
	private boolean isSmartTriggerEvent(String action) {
		Context context = contextWrapperBase.getAppContext();
		boolean isSmartTrigger = false;
		String smartTriggerList = MoEUtils.getSmartTriggerList(context);
		if (smartTriggerList == null) {
			if (DEBUG) {
				Log.d(MoEHelper.TAG, "MoEController:No smart triggers found");
			}
			return isSmartTrigger;
		} else {
			if (DEBUG) {
				Log.d(MoEHelper.TAG, "MoEController:Checking smart trigger list: " + smartTriggerList);
			}
			// The trigger list is one string separated by semicolons; matching is exact and
			// case-sensitive.
			String strTrigger[] = smartTriggerList.split(";");
			for (String trigger : strTrigger) {
				if (action.equals(trigger)) {
					isSmartTrigger = true;
					break;
				}
			}
		}

		return isSmartTrigger;
	}

	/**
	 * Builds an event for the action and hands it to the service for tracking. It also
	 * checks if the event action is a possible smart trigger or not. Post confirming for a smart trigger,
	 * it notifies the service through {@link #foundSmartTrigger(Event)}
	 * 
	 * @param action
	 *        the action to be tracked
	 * @param jsAppTracker
	 *        json data associated to the action
	 */
	public void trackEvent(String action, JSONObject jsAppTracker) {
		// The action is trimmed for the stored event, but the smart-trigger check below compares
		// the untrimmed action.
		Event ob = new Event(MoEHelperUtils.getDatapointJSON(action.trim(), jsAppTracker));
		// notify service about the action being stored to act upon auto
		// triggers
		if (isSmartTriggerEvent(action)) {
			if (DEBUG) {
				Log.d(MoEHelper.TAG, "MoEController:Notifying service to act on auto trigger");
			}
			foundSmartTrigger(ob);
		}

		// notify service to act upon tracking this event
		if (DEBUG) {
			Log.d(MoEHelper.TAG, "MoEController:Notifying service to act on a track event");
		}
		trackEventInternal(ob);
	}

	/**
	 * sends msg to the service using the messenger to store this event
	 */
	private void trackEventInternal(Event obj) {
		android.os.Message msg = android.os.Message.obtain(null, MoEService.MSG_TRACK_EVENT);
		msg.obj = obj;
		sendMessage(msg);
	}

	/**
	 * sends message to the service using messenger to check for any action candidates
	 */
	private void foundSmartTrigger(Event obj) {
		android.os.Message msg = android.os.Message.obtain(null, MoEService.MSG_AUTO_TRIGGER);
		msg.obj = obj;
		sendMessage(msg);
	}

    /**
     * Tracks the passed user attributes as a user attribute event
     */
    public void setUserAttribute(JSONObject jsUserData) {
        Event ob = new Event(MoEHelperUtils.getDatapointJSON("EVENT_ACTION_USER_ATTRIBUTE", jsUserData));
        trackEventInternal(ob);
    }
	
	/**
	 * Tracks the user location as a user attribute
	 */
	public void setUserLocation(double lat, double lng) {
		JSONObject jUserLocation = new JSONObject();
		try {
			String strUserLocation = Double.toString(lat) + "," + Double.toString(lng);
			jUserLocation.put("USER_ATTRIBUTE_USER_LOCATION", strUserLocation);
			setUserAttribute(jUserLocation);
		} catch (JSONException e) {
			Log.e(MoEHelper.TAG, "MoEController:setUserLocation", e);
		}
	}

	/**
	 * Sets geo fences around the location specified
	 * @param locationData
	 */
	public void setGeoFencesAroundLatLng(GeoLocation locationData) {
		if (!HAS_GOOGLE_PLAY_SERVICES) {
			Log.e(MoEHelper.TAG, "Play services not installed so skipping setting geo fences");
		}
	}

	/**
	 * returns the number of unread messages
	 * 
	 * @return the unread message count
	 */
	public int getUnreadMessageCount() {
		
		return MoEDAO.getInstance(contextWrapperBase.getAppContext()).getUnreadMessageCount(contextWrapperBase.getAppContext());
	}

	public void trackInAppCloseButtonClicked(String campId) {
		JSONObject jsInApp = new JSONObject();
		try {
			jsInApp.put("gcm_campaign_id", campId);
			trackEvent("IN_APP_CLOSE_CLICKED", jsInApp);
		} catch (JSONException e) {
			Log.e(MoEHelper.TAG, "MoEController:trackInAppCloseButtonClicked", e);
		}
	}


    public void trackInAppClicked(InAppMessage inAppMessage) {
        if (DEBUG) {
            Log.d(MoEHelper.TAG, "MoEController:Iin app click being logged");
        }
        final android.os.Message msg = android.os.Message.obtain(null, MoEService.MSG_SET_INAPP_CLICKED);
        msg.obj = inAppMessage;
        sendMessage(msg);
    }
	
	/**
	 * Asks the service to send interaction data to the server
	 */
	public void sendInteractionData() {
    	final android.os.Message msg = android.os.Message.obtain(null, MoEService.MSG_SEND_INTERACTION_DATA);
        sendMessage(msg);
	}

	public void inAppShown(InAppMessage inAppMessage, boolean isSmartInApp) {
		JSONObject jsInApp = new JSONObject();
		try {
			jsInApp.put("gcm_campaign_id", inAppMessage.cid);
			trackEvent("IN_APP_SHOWN", jsInApp);
		} catch (JSONException e) {
			Log.e(MoEHelper.TAG, "MoEController:trackInAppShown", e);
		}

		// only if isShownAtTime is to be updated store the current time
		if (isSmartInApp || !inAppMessage.isSmart || inAppMessage.isNudge()) {
			MoEUtils.setInAppShownAtTime(System.currentTimeMillis(), contextWrapperBase.getAppContext(), inAppMessage.cid);
		}
		final android.os.Message msg = android.os.Message.obtain(null, MoEService.MSG_INAPP_SHOWN);
		msg.obj = inAppMessage;
		sendMessage(msg);

	}

	public void setUserPresentInChat(boolean isUserPresent) {
		MoEUtils.setUserPresent(contextWrapperBase.getAppContext(), isUserPresent);
	}

	public void uboxItemClicked(String ubox_id) {
		if (!TextUtils.isEmpty(ubox_id)) {
			android.os.Message msg = android.os.Message.obtain(null, MoEService.MSG_INBOX_ITEM_CLICKED);
			msg.obj = ubox_id;
			sendMessage(msg);
		}
	}

	public void setExistingUser(boolean isExistingUser, Context context) {
		boolean isInstallRegistered = MoEUtils.isInstallRegistered(context);
		int lastStoredVersion = -1;
		int currentVersion = configProvider.getAppVersion(context);
		if (isExistingUser) {
			lastStoredVersion = configProvider.getStoredAppVersion(context);
			// Only a changed version produces an UPDATE event; storing the new version first stops
			// the same update being tracked again.
			if (currentVersion != lastStoredVersion) {
				// update the latest version here and track an update event
				configProvider.storeAppVersion(context,currentVersion);
				PayloadBuilder builder = new PayloadBuilder();
				builder.putAttrInt("VERSION_FROM", lastStoredVersion).putAttrInt("VERSION_TO", currentVersion).putAttrDate("UPDATED_ON", new Date());
				trackEvent("UPDATE", builder.build());
				if (DEBUG) {
					Log.i(MoEHelper.TAG, "MoEController:setExistingUser:tracking update");
				}
			}
		} else {
			// The install event is tracked only once; MSG_SEND_INSTALL_EVENT tells the service to record it.
			if (!isInstallRegistered) {
				// notify the service about this
				android.os.Message msg = android.os.Message.obtain(null, MoEService.MSG_SEND_INSTALL_EVENT, 0, 0);
				sendMessage(msg);
				PayloadBuilder builder = new PayloadBuilder();
				String latestReferral = MoEHelperUtils.getInstallReferrer(context);
				if (!TextUtils.isEmpty(latestReferral)) {
					builder.putAttrString("INSTALL_REFERRER_MOE", latestReferral);
				}
				// sdk_ver is sent as a fixed number on every install event.
				builder.putAttrInt("VERSION", currentVersion).putAttrInt("sdk_ver", 5310).putAttrLong("INSTALLED_TIME", System.currentTimeMillis()).putAttrString("os", "ANDROID");
				trackEvent("INSTALL", builder.build());
				if (DEBUG) {
					Log.i(MoEHelper.TAG, "MoEController:setExistingUser:tracking update");
				}
			}
		}
	}

	/**
	 * Sends interaction data like clicks, shown to our server
	 * 
	 * @param context
	 *        The context
	 */
	public static boolean sendInteractionData(Context context) {
		// STATE_IN_PROGRESS marks a sync running; a second caller returns false at once instead of
		// sending the same batch twice. The check and the set are one step for all threads.
		synchronized (MoEController.class) {
			if (MoEService.DATA_SYNC_STATE == MoEService.STATE_IN_PROGRESS) {
				if (DEBUG) {
					Log.d(MoEHelper.TAG, "MoEController:sendInteractionData in progress.. skipping another call");
				}
				return false;
			}
			MoEService.DATA_SYNC_STATE = MoEService.STATE_IN_PROGRESS;
		}
		boolean result = false;
		int limit = 100;
		try {
			// Sends batches of up to 100 events until the store is empty or a send fails; each
			// batch is deleted only after a successful send, so a failure keeps it for the next
			// run.
			while (true) {
				ArrayList<Event> batchedData = MoEDAO.getInstance(context).getBatchedInteactionData(limit, context);
				if (DEBUG) {
					Log.d(MoEHelper.TAG, "MoEController:sendInteractionData:Fetching interaction data in batches");
				}
				if (batchedData != null && !batchedData.isEmpty()) {

					String mResult = MoEUtils.convertEventsToJSON(batchedData);
					if (mResult == null) {
						// A batch that cannot be converted ends the sync with true and leaves the
						// batch stored.
						return true;
					}
					try {
						result = APIManager.sendInteractionReport(context, mResult);
					} catch (APIFailedException e) {
						Log.e(MoEHelper.TAG, "forceSendInteractionData API failed", e);
						return false;
					}
					if (result) {
						// delete the data we just sent
						MoEDAO.getInstance(context).deleteBatchedInteractionData(batchedData, context);
						if (DEBUG) {
							Log.d(MoEHelper.TAG, "Deleting interaction data in batches");
						}
						batchedData.clear();
						batchedData = null;
						continue;
					} else {
						break;
					}
				} else {
					if (DEBUG) {
						Log.d(MoEHelper.TAG, "MoEController:sendInteractionData: Found Nothing to send");
					}
					break;
				}
			}
		} finally {
			MoEService.DATA_SYNC_STATE = MoEService.STATE_COMPLETED;
		}
		return result;
	}
	
	/**
	 * Returns a cursor with all un-clicked messages
	 * 
	 * @return the cursor
	 */
	public static Cursor getAllMessages(Context context) {
		return MoEDAO.getInstance(context).getMessages(context);
	}

	/**
	 * Marks the message with the given database id as clicked by the user
	 * 
	 * @param dbID
	 *        the database id of the message
	 */
	public static void setInboxMessageClicked(Context context, long dbID) {
		MoEDAO.getInstance(context).setMessageClicked(dbID, context);
	}

	public static void handleAppUpdateEvent(Context con) {
		ConfigurationProvider provider = ConfigurationProvider.getInstance();
		provider.init(con);
		try {
			int lastStoredVersion = provider.getStoredAppVersion(con);
			JSONObject obj = new JSONObject();
			obj.put("VERSION_FROM", lastStoredVersion);
			obj.put("VERSION_TO", provider.getAppVersion(con));
			Event event = new Event(MoEHelperUtils.getDatapointJSON("UPDATE", obj));
			MoEDAO.getInstance(con).addEvent(event, con);
			if (!MoEHelper.isAppInForeground()) {
				MoEController.sendInteractionData(con);
			}
			if (DEBUG) {
				Log.d(MoEHelper.TAG, "Adding an update event");
			}
		} catch (JSONException e) {
			if (DEBUG) {
				Log.e(MoEHelper.TAG, "Adding update event", e);
			}
		}
		if(provider.isGCMRegistrationEnabled(con)){
			// GCM registration so register with it
			Intent intent = new Intent(con, MoEPushWorker.class);
			intent.putExtra("MOE_REG_REQ", true);
			con.startService(intent);
		}
	}

	/**
	 * Marks the inbox message as clicked, tracks the click and opens the message's target
	 * 
	 * @param newMessage
	 *        the message we want to mark as clicked
	 */
	public static void handleInboxMessageClick(Context mContext, PromotionalMessage newMessage) {
		try {
			// A missing JSON key aborts the click handling after the message is already marked
			// clicked.
			JSONObject msg = newMessage.msg_details;
			setInboxMessageClicked(mContext, newMessage._id);
			JSONObject xtras = new JSONObject();
			xtras.put("gcm_campaign_id", msg.get("gcm_campaign_id"));
			MoEHelper.getInstance(mContext).trackEvent("EVENT_ACTION_INBOX_LIST_ITEM_CLICK", xtras);

			String notificationType = msg.getString("gcm_notificationType");
			if (notificationType != null) {
				if (msg.has("gcm_coupon_code")) {
					MoEHelperUtils.copyCouponCodeToClipboard(mContext, msg.getString("gcm_coupon_code"));
				}
				if (notificationType.equals("gcm_webNotification")) {
					Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(msg.getString("gcm_webUrl")));
					mContext.startActivity(launchIntent);
				} else {
					String activityName = msg.getString("gcm_activityName");
					Intent intent;
					try {
						intent = new Intent(mContext, Class.forName(activityName));
						intent.putExtras(MoEHelperUtils.convertJSONObjecttoBundle(msg));
						// A unique action keeps the system from merging this intent with an
						// earlier one for the same activity.
						intent.setAction(System.currentTimeMillis() + "");
						intent.putExtra("from", "inbox");
					} catch (Exception e) {
						Log.e(MoEHelper.TAG, "MoEController:handleInboxMessageClick-->listClick:activity not found ", e);
						return;
					}
					mContext.startActivity(intent);
				}

			}
		} catch (JSONException e) {
			Log.i(MoEHelper.TAG, "MoEController:handleInboxMessageClick-->json key not found " + e.toString());
		}
	}

	
	public static boolean registerGeofenceHit(String fence_id, int geoTriggerType, Context context) {	
		return APIManager.geoFenceHit(context, fence_id, geoTriggerType );
	}

	@Deprecated
	public static void skipGCMRegistration(Context context, boolean skip) {
		ConfigurationProvider.getInstance().setSkipGcmRegistration(skip);
	}
	
	public void setPushID(String token) {
		if(DEBUG){
			Log.d(MoEHelper.TAG, "MoEController: setPushId: "+ token);
		}
		ConfigurationProvider provider = ConfigurationProvider.getInstance();
		String existingToken = provider.getGCMToken(contextWrapperBase.getAppContext());
		// MSG_DEVICE_ADD is sent only for a non-empty token that differs from the stored one.
		if(!TextUtils.isEmpty(token) && !token.equals(existingToken)){
			provider.setGCMToken(contextWrapperBase.getAppContext(), token);
			Message msg = Message.obtain(null, MoEService.MSG_DEVICE_ADD, null);
			sendMessage(msg);
		}
		
	}

	/**
	 * Force push token registration with MoEngage
	 */
	public void forceGCMRegistration() {
		Context context = contextWrapperBase.getAppContext();
		if(context != null){
			Intent intent = new Intent(context, MoEPushWorker.class);
			intent.putExtra("MOE_REG_REQ", true);
			context.startService(intent);	
		}
	}

	// ================================================================================
	// Static methods
	// ================================================================================

	/**
	 * Starts the cleanup & clears the MoEngage data of the current user.
	 *
	 * Removes stored events, messages, in apps and inbox items and the user specific preferences
	 * 
	 * Registers again for a push token
	 */
	public static void handleLogout(Context context) {
		if (DEBUG) {
			Log.d(MoEHelper.TAG, "Started logout process");
		}
		// send interactions, batched data first
		sendInteractionData(context);

		// delete events
		context.getContentResolver().delete(MoEDataContract.DatapointEntity.getContentUri(context), null, null);

		// delete messages
		context.getContentResolver().delete(MoEDataContract.MessageEntity.getContentUri(context), null, null);

		// delete in apps
		context.getContentResolver().delete(MoEDataContract.InAppMessageEntity.getContentUri(context), null, null);
		
		// delete ubox items
		context.getContentResolver().delete(MoEDataContract.UnifiedInboxEntity.getContentUri(context), null, null);

		// delete the pref keys only belonging to previous account
		MoEUtils.removeUserSpecificPrefs(context);
		
		// Marking the device unregistered forces the next bind or token update to register it
		// afresh for the new user.
		ConfigurationProvider.getInstance().setDeviceRegistered(context, false);
		// register again for a push token
		if(ConfigurationProvider.getInstance().isGCMRegistrationEnabled(context)){
			String pushToken = PushManager.getInstance(context).getPushHandler().registerForGCM(context);
			if(TextUtils.isEmpty(pushToken)){
				scheduleDeviceRegistrationCall(context);
			}else{
				PushManager.getInstance(context).refreshToken(context,pushToken );
			}
		}
		// The flags are reset only after all deletions and re-registration finish; flushRequired
		// makes the next sendMessage replay whatever was queued meanwhile.
		logoutInProgress = false;
		flushRequired = true;
		if (DEBUG) {
			Log.d(MoEHelper.TAG, "Completed logout process");
		}
	}

	static final String ACTION_PROCESS_RESULT = "com.moe.pushlibrary.internal.result.receiver";
	static final String EXTRAS_RESULT_CODE = "extra_result_code";
	static final int RESULT_CODE_SHOW_SMART_INAPP = 1;
	static final int RESULT_CODE_SHOW_GENERAL_INAPP = 2;
	static final int RESULT_CODE_SHOW_INSTALL_INAPP = 3;
	static final int RESULT_CODE_DEVICE_ADDED = 4;
	static final int RESULT_CODE_FOUND_SELF_HANDLED_INAPP = 5;

	/**
	 * Schedules the {@link MoEWorker} after sometime to process
	 * 
	 * @param context
	 *        The Context
	 */
	static void scheduleDataSending(Context context) {
		if (context == null) {
			return;
		}
		if (DEBUG) {
			Log.d(MoEHelper.TAG, "Scheduling data sync");
		}
		Intent serviceIntent = new Intent(context, MoEWorker.class);
		serviceIntent.putExtra("DEAL_WITH_SENDING_DATA", true);
		// Same request code 123 and intent extras as cancelDataSending, so the cancel there
		// matches this alarm; FLAG_UPDATE_CURRENT keeps a single pending sync.
		PendingIntent pIntent = PendingIntent.getService(context, 123, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device; the sync runs 15 s after the last activity stops, or later
		// if the device sleeps.
		service.set(AlarmManager.RTC, System.currentTimeMillis() + 15000, pIntent);
	}

	/**
	 * Cancels the {@link MoEWorker} from processing
	 * 
	 * @param context
	 *        The Context
	 */
	static void cancelDataSending(Context context) {
		Intent serviceIntent = new Intent(context, MoEWorker.class);
		serviceIntent.putExtra("DEAL_WITH_SENDING_DATA", true);
		PendingIntent pIntent = PendingIntent.getService(context, 123, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		service.cancel(pIntent);
	}
	
	public static void cancelRegistrationFallback(Context mContext){
		// this means now on we need to reset this counter and schedule flag
		MoEUtils.setRegistrationScheduled(mContext, false);
		// Resetting the counter to 1 makes the next failure start the backoff from one second
		// again.
		MoEUtils.saveCurrentExponentialCounter(mContext, 1);
		// notify the listeners about it - flush queue
		Intent mIntent = new Intent(ACTION_PROCESS_RESULT);
		// RESULT_CODE_DEVICE_ADDED makes the local receiver flush the pending queue without
		// touching in-app state.
		mIntent.putExtra(EXTRAS_RESULT_CODE, RESULT_CODE_DEVICE_ADDED);
		if (DEBUG) {
			Log.d(MoEHelper.TAG, "MoEService:callbackGCMRegistration--> flush queue");
		}
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(mIntent);
	}

	public static void scheduleDeviceRegistrationCall(Context context) {
		if(DEBUG){
			Log.d(MoEHelper.TAG, "MoEController: scheduleDeviceRegistrationCall: ");
		}
		// Skips when the device is already registered or a retry is already scheduled, so repeated
		// calls do not stack alarms or double the counter twice.
		if (!ConfigurationProvider.getInstance().isDeviceRegistered(context) && !MoEUtils.isRegistrationScheduled(context)) {
			int currExCount = MoEUtils.getCurrentExponentialCounter(context);
			// the back off in seconds doubles on every attempt until the limit is reached
			if(currExCount >= 512){
				MoEUtils.saveCurrentExponentialCounter(context, 1);
				Log.e(MoEHelper.TAG, "GCM registration failed miserably so skipping it for now");
				MoEUtils.setRegistrationScheduled(context, false);
			}else {
        		MoEUtils.saveCurrentExponentialCounter(context, currExCount *2);
				// GCM registration not done so register with it
				Intent mServiceIntent = new Intent(context, MoEPushWorker.class);
				mServiceIntent.putExtra("MOE_REG_REQ", true);
				// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending
				// registration alarm, so only one retry is ever armed.
				PendingIntent pintent = PendingIntent.getService(context, 0, mServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// Delay is the counter value before doubling, in seconds: starting at 1 the waits
				// are 1, 2, 4 … 256 s; once the stored counter reaches 512 the backoff resets to 1
				// and nothing is scheduled.
				alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + currExCount * 1000L, pintent);
				MoEUtils.setRegistrationScheduled(context,true);
			}
		}
	}
}
