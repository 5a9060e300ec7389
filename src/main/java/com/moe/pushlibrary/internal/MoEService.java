/*
 * A bound Android service receives integer-coded Messages through a Messenger and turns each one
 * into a background task built from one of the AsyncCallbacks fields below. IncomingHandler passes
 * each message to handleIncomingMessages, which picks the callback by msg.what and hands it
 * msg.obj as input. Each callback's doInBackground does the database, network or image work, and
 * onTaskCompleted reports results as a local broadcast on the result-receiver action, carrying a
 * result code and, for in-apps, the chosen InAppMessage. Several flags allow only one fetch of a
 * kind at a time: they are set when the message is handled and cleared in the matching
 * onTaskCompleted. Activity start and stop messages maintain mCurrentActivityName, which decides
 * which stored in-apps may show, and the stop that brings the activity count to zero flushes
 * interaction data and resets session state.
 */
package com.moe.pushlibrary.internal;

import android.Manifest;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.moe.imageLib.ImageCache;
import com.moe.imageLib.ImageFetcher;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.internal.MoEAsyncTask.AsyncCallbacks;
import com.moe.pushlibrary.models.Event;
import com.moe.pushlibrary.models.GeoLocation;
import com.moe.pushlibrary.models.InAppMessage;
import com.moe.pushlibrary.providers.MoEDataContract;
import com.moe.pushlibrary.utils.MoEHelperUtils;
import com.moengage.config.ConfigurationProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoEService extends Service {
    // constants to indicate what message is this
    // messages should only accept Integer from this range
    static final int MSG_DEVICE_ADD = 2;
    static final int MSG_TRACK_EVENT = 3;
    static final int MSG_INAPP_SHOWN = 4;
    static final int MSG_SYNC_INAPP = 5;
    static final int MSG_AUTO_TRIGGER = 6;
    static final int MSG_ACTIVITY_START = 7;
    static final int MSG_ACTIVITY_STOP = 8;
    static final int MSG_NOTIFICATION_CLICKED = 9;
    static final int MSG_SEND_INTERACTION_DATA = 10;
    static final int MSG_CHECK_INAPP = 11;
    static final int MSG_GET_GEO_FENCES = 12;
    static final int MSG_SEND_INSTALL_EVENT = 13;
    static final int MSG_SET_INAPP_CLICKED = 14;
    static final int MSG_INBOX_ITEM_CLICKED = 15;
    /**
     * A what value not declared here falls through to the default branch of
     * handleIncomingMessages, which only logs it and starts no task.
     */
    static final int MSG_CHECK_SELF_HANDLED = 16;

    // one time service data each session
    static final int STATE_NOT_DONE = 0;
    static final int STATE_IN_PROGRESS = 1;
    static final int STATE_COMPLETED = 2;
    static int DATA_SYNC_STATE = STATE_NOT_DONE;
    /**
     * Static, so it is shared by every instance in the process. callbackActivityStart runs the
     * expired-data cleanup, the advertising id check and the referrer flush only while this is
     * true. checkGoogleAdvertisementIDAndUpdate clears it first and may set it back, and
     * resetStates sets it to true again when the last activity stops.
     */
    static boolean mNeedToCheckForGAIDChange = true;

    // Debug constants
    private static boolean DEBUG = MoEHelperUtils.isDebugEnabled();
    /**
     * Set from msg.obj on MSG_ACTIVITY_START and cleared by resetStates. While it is null,
     * parseAndReturnInAppToShow selects no non-nudge in-app, so general in-apps are only offered
     * after an activity has started.
     */
    private String mCurrentActivityName = null;

    // in progress flags
    private boolean mServerSyncInProgress = false;
    /**
     * Set when MSG_SEND_INSTALL_EVENT is accepted and cleared at the start of
     * callbackFirstRun.onTaskCompleted, so a repeated install message is ignored while a request
     * is still running.
     */
    private boolean mInstallInProgress = false;
    /**
     * Guards MSG_CHECK_INAPP. It is cleared only in callbackCheckInApp.onTaskCompleted, so if that
     * method is never reached, later checks are ignored.
     */
    private boolean mInAppFetchInProgress = false;
    /**
     * Guards MSG_CHECK_SELF_HANDLED in the same way. It is reset at the end of
     * callbackGetSelfHandledInApps.onTaskCompleted, whether or not a message was found.
     */
    private boolean mSelfHandledInAppFetchInProgress = false;

    // message handler
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    /**
     * Holds the service only weakly, so the Messenger and its binder, which keep this handler, do
     * not keep the service itself reachable. It uses the no-argument Handler constructor, so it
     * runs on the looper of the thread that builds the service's field initialisers.
     */
    private static class IncomingHandler extends Handler { // Handler of incoming messages from clients.
        private final WeakReference<MoEService> mService;

        public IncomingHandler(MoEService service) {
            mService = new WeakReference<MoEService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the service has already been collected, get returns null and the message is
            // dropped without any task being started.
            MoEService currService = mService.get();
            if (currService != null) {
                currService.handleIncomingMessages(msg);
            }
        }
    }

    /**
     * @param msg Message received from the message handler
     */
    private void handleIncomingMessages(Message msg) {
        // Every branch that does work creates a new MoEAsyncTask with the application context, a
        // callback field and msg.obj cast to that callback's input type. A client must therefore
        // send the object type each case expects, or the cast throws on the handler thread.
        switch (msg.what) {

            case MSG_DEVICE_ADD: {
                if (DEBUG) {
                    Log.d(MoEHelper.TAG, "MoEService:TASK# device ADD: " + msg.what);
                }
                // Device registration is not guarded by a flag, so two MSG_DEVICE_ADD messages
                // start two addDevice requests.
                new MoEAsyncTask<Void, Boolean>(callbackDeviceAdd, null, getApplicationContext())
                        .executeTask();
                break;
            }

            case MSG_TRACK_EVENT: {
                // msg.obj must be an Event; with DEBUG on, a null event fails at event.details
                // before any task is created.
                Event event = (Event) msg.obj;
                if (DEBUG) {
                    Log.d(MoEHelper.TAG, "MoEService:TASK# track event: " + event.details);
                }
                new MoEAsyncTask<Event, Void>(callbackTrackEvent, event, getApplicationContext())
                        .executeTask();
                break;
            }

            case MSG_INAPP_SHOWN: {
                InAppMessage inapp = (InAppMessage) msg.obj;
                if (DEBUG) {
                    Log.d(MoEHelper.TAG, "MoEService:TASK# in app shown: " + inapp.cid);
                }
                new MoEAsyncTask<InAppMessage, Void>(callbackInAppShown, inapp,
                        getApplicationContext()).executeTask();
                break;
            }

            case MSG_CHECK_INAPP: {
                // The flag is set before the task starts, so a second MSG_CHECK_INAPP that arrives
                // while the first is still running falls through to break and does nothing.
                if (!mInAppFetchInProgress) {
                    mInAppFetchInProgress = true;
                    if (DEBUG) {
                        Log.d(MoEHelper.TAG, "MoEService:TASK# Checking in app messages to show");
                    }
                    new MoEAsyncTask<Void, InAppMessage>(callbackCheckInApp, null,
                            getApplicationContext()).executeTask();
                }
                break;
            }

            case MSG_CHECK_SELF_HANDLED: {
                if (!mSelfHandledInAppFetchInProgress) {
                    mSelfHandledInAppFetchInProgress = true;
                    if (DEBUG) {
                        Log.d(MoEHelper.TAG, "MoEService:TASK# Query Self-handled inapps");
                    }
                    new MoEAsyncTask<Void, InAppMessage>(callbackGetSelfHandledInApps, null,
                            getApplicationContext()).executeTask();
                }
                break;
            }

            case MSG_SYNC_INAPP: {
                // Unlike the other guarded cases, a duplicate request here is logged as an error
                // whether or not DEBUG is set.
                if (mServerSyncInProgress) {
                    Log.e(MoEHelper.TAG, "MoEService:TASK# Server sync is already in progress");
                } else {
                    mServerSyncInProgress = true;
                    if (DEBUG) {
                        Log.d(MoEHelper.TAG,
                                "MoEService:TASK# sync in app messages event & get geo fences wifh required");
                    }
                    // Only callbackGetInApps clears mServerSyncInProgress; the geo-fence task
                    // started next does not touch it.
                    new MoEAsyncTask<Void, InAppMessage>(callbackGetInApps, null,
                            getApplicationContext()).executeTask();

                    // The geo-fence task starts only when the app holds fine location; otherwise
                    // only the in-app sync runs.
                    if (MoEHelperUtils.hasPermission(getApplicationContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (DEBUG) {
                            Log.d(MoEHelper.TAG, "MoEService:TASK# has fine location permission ");
                        }
                        new MoEAsyncTask<GeoLocation, Void>(callbackGetGeoFences, null,
                                getApplicationContext()).executeTask();
                    } else if (DEBUG) {
                        Log.d(MoEHelper.TAG, "MoEService: serversync -> no fine location permission");
                    }
                }
                break;
            }

            case MSG_AUTO_TRIGGER: {
                // Auto-trigger events are both stored and sent as a smart event, and any in-app
                // that comes back is shown as a smart in-app by callbackAutoTriggerEvent.
                Event ev = (Event) msg.obj;
                if (DEBUG) {
                    Log.d(MoEHelper.TAG, "MoEService:TASK# autro trigger event: " + ev.details);
                }
                new MoEAsyncTask<Event, InAppMessage>(callbackAutoTriggerEvent, ev,
                        getApplicationContext()).executeTask();
                break;
            }

            case MSG_ACTIVITY_START: {
                // The activity name is stored on the handler thread before the task runs, so an
                // in-app check handled after this message already sees the new activity.
                mCurrentActivityName = (String) msg.obj;
                if (DEBUG) {
                    Log.d(MoEHelper.TAG,
                            "MoEService:TASK# performing task related to activity start" + " mCount: "
                                    + MoEHelper.ACTIVITY_COUNT + " mCurrentActivityName: "
                                    + mCurrentActivityName);
                }
                new MoEAsyncTask<String, Void>(callbackActivityStart, mCurrentActivityName,
                        getApplicationContext()).executeTask();
                break;
            }

            case MSG_ACTIVITY_STOP: {
                // mCurrentActivityName is not changed here; it is only cleared through resetStates
                // when the activity count reaches zero.
                String stoppedActivity = (String) msg.obj;

                if (DEBUG) {
                    Log.d(MoEHelper.TAG,
                            "MoEService:TASK# activity stopped," + " mCount: "
                                    + MoEHelper.ACTIVITY_COUNT + " stoppedActivity: "
                                    + stoppedActivity);
                }

                new MoEAsyncTask<String, Void>(callbackActivityStop, stoppedActivity,
                        getApplicationContext()).executeTask();

                break;
            }

            case MSG_NOTIFICATION_CLICKED: {
                // mark notification as clicked
                if (DEBUG) {
                    Log.d(MoEHelper.TAG, "MoEService:TASK# perfomring task related to notification clicked");
                }

                // msg.obj must be a decimal string. For example, "1500" becomes 1500L and is used
                // to find the message by its time; a non-numeric string makes Long.parseLong throw
                // NumberFormatException on the handler thread.
                Long gtime = Long.parseLong((String) msg.obj);
                new MoEAsyncTask<Long, Void>(callbackMessageClicked, gtime, getApplicationContext())
                        .executeTask();
                break;
            }

            case MSG_SEND_INTERACTION_DATA: {
                if (DEBUG) {
                    Log.d(MoEHelper.TAG,
                            "MoEService:TASK# Sending interaction data because the controller asked me to");
                }
                // The scheduled data sending is cancelled only if sendInteractionData returns
                // true, in callbackSendInteractionData.onTaskCompleted.
                new MoEAsyncTask<Void, Boolean>(callbackSendInteractionData, null, getApplicationContext())
                        .executeTask();
                break;
            }

            case MSG_GET_GEO_FENCES: {
                if (DEBUG) {
                    Log.d(MoEHelper.TAG, "MoEService:TASK# Get geo fences for the supplied geo location");
                }
                // The location is passed as the task input, but callbackGetGeoFences does not read
                // its argument; it requests fences for the last known user location held by
                // ConfigurationProvider.
                GeoLocation location = (GeoLocation) msg.obj;
                new MoEAsyncTask<GeoLocation, Void>(callbackGetGeoFences, location, getApplicationContext())
                        .executeTask();
                break;
            }

            case MSG_SEND_INSTALL_EVENT: {
                // The flag is set after the check and before the task starts.
                // callbackFirstRun.onTaskCompleted clears it again, so a later install message can
                // send once more.
                if (!mInstallInProgress) {
                    if (DEBUG) {
                        Log.d(MoEHelper.TAG, "MoEService:TASK# Install triggerred");
                    }
                    mInstallInProgress = true;
                    new MoEAsyncTask<Void, InAppMessage>(callbackFirstRun, null, getApplicationContext())
                            .executeTask();
                }
                break;
            }

            case MSG_SET_INAPP_CLICKED: {
                if (DEBUG) {
                    Log.d(MoEHelper.TAG, "MoEService:TASK# Inapp message clicked");
                }
                // msg.obj must be the InAppMessage that was clicked; its isSmart field decides
                // whether the stored copy is also marked clicked.
                InAppMessage clickedInApp = (InAppMessage) msg.obj;
                new MoEAsyncTask<InAppMessage, Void>(callBackInAppClicked, clickedInApp,
                        getApplicationContext()).executeTask();
                break;
            }

            case MSG_INBOX_ITEM_CLICKED: {
                if (DEBUG) {
                    Log.d(MoEHelper.TAG, "MoEService:TASK# Ubox item clicked");
                }
                // msg.obj is a JSON string. callbackInboxItemClicked reads gcm_campaign_id and _id
                // from it.
                String load = (String) msg.obj;
                new MoEAsyncTask<String, Void>(callbackInboxItemClicked, load, getApplicationContext())
                        .executeTask();
                break;
            }

            default: {
                // This log is written even when DEBUG is off.
                Log.d(MoEHelper.TAG, "Unknown messages");
                break;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (DEBUG) {
            Log.d(MoEHelper.TAG, "MoEService:bindService called with mCount=" + MoEHelper.ACTIVITY_COUNT);
        }
        // on bind return the message handler's binder object
        return mMessenger.getBinder();
    }

    /**
     * Downloads the images an in-app needs before it is shown and returns the same object with its
     * image set, or null if any image could not be fetched. Self-handled in-apps, null input, a
     * null payload or a payload without a widgets key are returned unchanged.
     */
    private InAppMessage preLoadImageForInApp(InAppMessage inapp, Context context) {
        // download the image
        if (inapp != null && inapp.type != InAppMessage.TYPE_SELF_HANDLED) {
            // Widgets are scanned in order, and only those with a non-empty imageUrl cause a
            // download.
            JSONObject params = inapp.payload;
            if (params != null && params.has("widgets")) {
                try {
                    JSONArray widgets = params.getJSONArray("widgets");
                    if (widgets != null) {
                        int len = widgets.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject widget = widgets.getJSONObject(i);
                            if (widget.has("imageUrl")) {
                                String imageUrl = widget.getString("imageUrl");
                                if (!TextUtils.isEmpty(imageUrl)) {
                                    // A new cache configuration and fetcher are built for every
                                    // image URL. Because each result is assigned to inapp.image,
                                    // after a loop over several image widgets the field holds the
                                    // last image fetched.
                                    ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context,
                                            "moe_images");
                                    cacheParams.setMemCacheSizePercent(0.25f);
                                    ImageFetcher imageManager = new ImageFetcher(context, -1);
                                    imageManager.addImageCache(cacheParams);

                                    // processBitmap is called on the calling background thread and
                                    // returns the bitmap synchronously, or null on failure.
                                    inapp.image = imageManager.processBitmap(imageUrl);
                                    if (inapp.image == null) {
                                        // On failure, loadImage is started for the same URL with
                                        // no target, and the whole in-app is dropped by returning
                                        // null, so a message with one broken image out of three is
                                        // not shown at all.
                                        imageManager.loadImage(imageUrl, null);
                                        inapp = null;
                                        if (DEBUG) {
                                            Log.e(MoEHelper.TAG,
                                                    "MoEService:callbackCheckInApp: Failed to download image.. so skip");
                                        }
                                        // break leaves the widget loop as soon as one image fails,
                                        // so later widgets are not fetched.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed widget array or entry stops the scan; the in-app is then
                    // returned with whatever image was already set, not null.
                    if (DEBUG) {
                        Log.e(MoEHelper.TAG, "MoEService:callbackCheckInApp: preCaching", e);
                    }
                }
            }
        }
        return inapp;
    }

    /**
     * Walks the candidate list once. Every nudge is announced by a broadcast to add or remove it,
     * and at most one non-nudge is chosen, preloaded and returned. Returns null for a null or
     * empty list, when no activity is current, or when no candidate passes both the show check and
     * the image preload.
     */
    private InAppMessage parseAndReturnInAppToShow(ArrayList<InAppMessage> inApps, Context context) {
        InAppMessage inapp = null;
        if (inApps != null && inApps.size() != 0) {
            if (DEBUG) {
                Log.d(MoEHelper.TAG, "MoEService: Number of in app messages found : " + inApps.size());
            }

            for (InAppMessage inappMessage : inApps) {
                // Null entries in the list are skipped instead of failing the whole pass.
                if (inappMessage == null) {
                    continue;
                }

                // Nudges never become the return value. Each one, shown or not, sends a broadcast
                // on the nudge register action with the message and either NUDGE_ADD or
                // NUDGE_REMOVE set to true.
                if (inappMessage.isNudge()) {
                    boolean shouldBeShown = MoEUtils.shouldShowNudge(inappMessage, mCurrentActivityName);
                    if (shouldBeShown) {
                        Intent nudgeIntent = new Intent("com.moengage.widget.nudge.REGISTER_INAPP");
                        nudgeIntent.putExtra("payload_inapp", inappMessage);
                        nudgeIntent.putExtra("NUDGE_ADD", true);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(nudgeIntent);
                        if (DEBUG) {
                            Log.d(MoEHelper.TAG,
                                    "MoEService: parseAndReturnInAppToShow found nudge sending" + " broadcast for : "
                                            + inappMessage.cid);
                        }
                    } else {
                        Intent nudgeIntent = new Intent("com.moengage.widget.nudge.REGISTER_INAPP");
                        nudgeIntent.putExtra("payload_inapp", inappMessage);
                        nudgeIntent.putExtra("NUDGE_REMOVE", true);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(nudgeIntent);
                        if (DEBUG) {
                            Log.d(MoEHelper.TAG,
                                    "MoEService: parseAndReturnInAppToShow REMOVING nudge sending"
                                            + " broadcast for : " + inappMessage.cid);
                        }
                    }
                    // continue keeps a nudge from being considered as the general in-app below,
                    // even when its show check passes.
                    continue;
                }

                // inapp == null is evaluated last, so shouldShowInapp is still called for later
                // candidates after one has been chosen. Example: for the list [nudge N, A whose
                // image fails, B], N is broadcast, A's preload returns null so inapp stays null,
                // and B is then checked and returned.
                if (mCurrentActivityName != null
                        && MoEUtils.shouldShowInapp(inappMessage, context, mCurrentActivityName)
                        && inapp == null) {
                    if (DEBUG) {
                        Log.d(MoEHelper.TAG, "MoEService:parseAndReturnInAppToShow--> Found in app message to show");
                    }
                    // preLoadImageForInApp may return null. The next eligible message is then
                    // tried, which is how a failed download moves the choice on to another
                    // candidate.
                    inapp = preLoadImageForInApp(inappMessage, context);
                }
            }
        }
        return inapp;
    }

    /**
     * Wraps a name and its JSON attributes in an Event and stores it through the DAO; nothing is
     * sent over the network here.
     */
    private void trackEventInternal(String event, JSONObject object, Context context) {
        Event ev = new Event(event, object);
        MoEDAO.getInstance(context).addEvent(ev, context);
    }

    /**
     * User attributes are recorded as an EVENT_ACTION_USER_ATTRIBUTE event whose JSON holds a
     * single key-value pair. A JSONException is logged and the attribute is dropped.
     */
    private void setUserAttributeInternal(String attr, String value, Context context) {
        JSONObject userJson = new JSONObject();
        try {
            userJson.put(attr, value);
            trackEventInternal("EVENT_ACTION_USER_ATTRIBUTE", userJson, context);
        } catch (JSONException e) {
            Log.e(MoEHelper.TAG, "MoEService:setUserAttribute", e);
        }
    }

    /**
     * Compares the current advertising id and its limit-ad-tracking value with the stored ones,
     * records a user attribute for each that changed and stores the new value. It also decides
     * whether callbackActivityStart will run this check again.
     */
    private void checkGoogleAdvertisementIDAndUpdate(Context context) {
        // Cleared first, so when collection is opted out or Play Services are missing, the flag
        // stays false and later activity starts skip the check until resetStates.
        mNeedToCheckForGAIDChange = false;
        ConfigurationProvider provider = ConfigurationProvider.getInstance();
        if (provider.isAdIdCollectionProhibitted(context)) {
            if (DEBUG) {
                Log.e(MoEHelper.TAG, "Opted out of GAID Collection");
            }
        } else if (!MoEHelperUtils.checkPlayServices(context)) {
            if (DEBUG) {
                Log.e(MoEHelper.TAG, "Google Play Services is NOT Available");
            }
        } else {
            // stored_gaid is compared with equals directly, so getStoredGAID must not return null
            // here.
            String stored_gaid = provider.getStoredGAID(context);
            int stored_isLat = provider.getStoredISLAT(context);

            AdvertisingIdClient.AdInfo adInfo = MoEUtils.getAdvertisementInfo(context);
            if (adInfo != null) {
                // handling gaid
                if (!TextUtils.isEmpty(adInfo.getId())) {
                    // A new attribute is recorded either when no id is stored yet or when the
                    // current id differs, for example stored "a" and current "b".
                    if ((stored_gaid.equals("")) || (!adInfo.getId().equals(stored_gaid))) {
                        setUserAttributeInternal("MOE_GAID", adInfo.getId(), context);
                        provider.storeGAID(context, adInfo.getId());
                    } else {
                        // The id is unchanged, so the flag is set again and the next activity
                        // start repeats the check.
                        mNeedToCheckForGAIDChange = true;
                    }
                } else {
                    mNeedToCheckForGAIDChange = true;
                }

                // handling is-lat
                if (adInfo.isLimitAdTrackingEnabled() != stored_isLat) {
                    // The LAT value is recorded as its decimal string, for example 1 becomes "1".
                    // Tracing stored id "a", new id "b", stored LAT 0 and new LAT 0: MOE_GAID is
                    // recorded and stored, then the LAT branch below is skipped and the else sets
                    // the flag back to true. Only when both values changed does the flag stay
                    // false.
                    setUserAttributeInternal("MOE_ISLAT",
                            Integer.toString(adInfo.isLimitAdTrackingEnabled()), context);
                    provider.storeISLAT(context, adInfo.isLimitAdTrackingEnabled());
                } else {
                    mNeedToCheckForGAIDChange = true;
                }
            } else {
                // Without ad info, nothing is recorded and the check is left enabled for the next
                // activity start.
                mNeedToCheckForGAIDChange = true;
            }
        }
    }

    /**
     * Stores an activity lifecycle event named by activityState, with the activity name under
     * ACTIVITY_NAME; a JSONException is logged and the event is dropped.
     */
    private void trackActivityStates(String activityState, String activityName, Context context) {
        JSONObject activityJson = new JSONObject();
        try {
            activityJson.put("ACTIVITY_NAME", activityName);
            trackEventInternal(activityState, activityJson, context);
        } catch (JSONException e) {
            Log.e(MoEHelper.TAG, "MoEService:trackActivityStates", e);
        }
    }

    /**
     * Called when no activity is left running. It ends the session view by clearing the current
     * activity, re-enabling the advertising id check and allowing a new server sync even if
     * callbackGetInApps has not finished.
     */
    private void resetStates() {
        mCurrentActivityName = null;
        mNeedToCheckForGAIDChange = true;
        mServerSyncInProgress = false;
    }

    /**
     * Stores the event. When its details text contains USER_ATTRIBUTE_UNIQUE_ID, it also flushes
     * interaction data at once, on the same background thread.
     */
    AsyncCallbacks<Event, Void> callbackTrackEvent = new AsyncCallbacks<Event, Void>() {
        @Override
        public Void doInBackground(Context context, Event arg) {
            MoEDAO.getInstance(context).addEvent(arg, context);

            // This is a substring test on details, so any event whose details mention that key
            // triggers the flush.
            if (arg.details.contains("USER_ATTRIBUTE_UNIQUE_ID")) {
                // Calling doInBackground directly runs the flush synchronously and skips
                // onTaskCompleted, so a successful send on this path does not cancel the scheduled
                // data sending.
                callbackSendInteractionData.doInBackground(context, null);
            }
            return null;
        }

        @Override
        public void onTaskCompleted(Context context, Void result) {
        }
    };

    /**
     * Stores the event, asks the server for a smart in-app tied to it and preloads that in-app's
     * images; a null response or a failed preload means nothing is shown.
     */
    AsyncCallbacks<Event, InAppMessage> callbackAutoTriggerEvent =
            new AsyncCallbacks<Event, InAppMessage>() {
                @Override
                public InAppMessage doInBackground(Context context, Event arg) {
                    MoEDAO.getInstance(context).addEvent(arg, context);
                    // This is a network call made on the task's background thread, after the event
                    // has already been stored locally.
                    InAppMessage inapp = APIManager.logASmartEvent(context, arg);
                    return preLoadImageForInApp(inapp, context);
                }

                @Override
                public void onTaskCompleted(Context context, InAppMessage result) {
                    if (result != null) {
                        // isSmart is set before broadcasting, so a later click on this in-app is
                        // tracked but not marked clicked in the database.
                        result.isSmart = true;
                        Intent resultIntent = new Intent("com.moe.pushlibrary.internal.result.receiver");
                        resultIntent.putExtra("extra_result_code", MoEController.RESULT_CODE_SHOW_SMART_INAPP);
                        resultIntent.putExtra("show_inapp", result);
                        if (DEBUG) {
                            Log.d(MoEHelper.TAG,
                                    "MoEService:callbackAutoTriggerEvent--> Sending in app to" + " Controller for showing");
                        }
                        LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
                    }
                }
            };

    /**
     * Records the activity start, then runs the start-of-session work only while
     * mNeedToCheckForGAIDChange is true: removing expired data, checking the advertising id and
     * flushing a pending install referrer.
     */
    AsyncCallbacks<String, Void> callbackActivityStart = new AsyncCallbacks<String, Void>() {
        @Override
        public Void doInBackground(Context context, String arg) {
            // track activity
            if (!TextUtils.isEmpty(arg)) {
                trackActivityStates("EVENT_ACTION_ACTIVITY_START", arg, context);
            }

            // The static flag gates the work, so in a session where the check cleared it, later
            // activity starts skip the cleanup and referrer handling until the flag is set again.
            if (mNeedToCheckForGAIDChange) {
                // clear the previously expired data
                MoEDAO.getInstance(context).removeExpiredData(context);

                // The flag is cleared inside this call, before the referrer is read below, but a
                // second start task already past this test can still run the same work.
                checkGoogleAdvertisementIDAndUpdate(context);
                // fetch install referrer if any
                String installRefferer = MoEHelperUtils.getInstallReferrer(context);
                // The referrer is recorded once as a user attribute and then removed, so it is not
                // recorded again by this path or by callbackSendInteractionData.
                if (!TextUtils.isEmpty(installRefferer)) {
                    setUserAttributeInternal("INSTALL_REFERRER_MOE",
                            installRefferer, context);
                    MoEHelperUtils.removeInstallReferrer(context);
                }
            } else if (DEBUG) {
                Log.d(MoEHelper.TAG, "MoEService:callbackActivityStart--> No Need to check GAID");
            }
            return null;
        }

        @Override
        public void onTaskCompleted(Context context, Void result) {
        }
    };

    /**
     * Records the stop. When MoEHelper.ACTIVITY_COUNT is zero at the time the task runs, it also
     * ends the session.
     */
    AsyncCallbacks<String, Void> callbackActivityStop = new AsyncCallbacks<String, Void>() {
        @Override
        public Void doInBackground(Context context, String arg) {
            trackActivityStates("EVENT_ACTION_ACTIVITY_STOP", arg, context);
            // The count is read on the background thread when the task runs, not when the stop
            // message was handled, so an activity started in between keeps the session open.
            if (MoEHelper.ACTIVITY_COUNT == 0) {
                // cancel data scheduler only if there are no other activities going on
                callbackSendInteractionData.doInBackground(context, null);
                MoEController.cancelDataSending(context);
                // This clears mCurrentActivityName from the background thread, and the handler
                // thread also reads and writes that field.
                resetStates();
            }
            return null;
        }

        @Override
        public void onTaskCompleted(Context context, Void result) {
        }
    };

    /**
     * Looks for an in-app to show among those already stored, without contacting the server, and
     * broadcasts it with RESULT_CODE_SHOW_GENERAL_INAPP.
     */
    AsyncCallbacks<Void, InAppMessage> callbackCheckInApp =
            new AsyncCallbacks<Void, InAppMessage>() {
                @Override
                public InAppMessage doInBackground(Context context, Void arg) {
                    // The false argument here and the true argument in callbackGetInApps make the
                    // two stored-in-app queries differ.
                    ArrayList<InAppMessage> inApps = MoEDAO.getInstance(context)
                            .getAllStoredInApps(context, false);
                    return parseAndReturnInAppToShow(inApps, context);
                }

                @Override
                public void onTaskCompleted(Context context, InAppMessage result) {
                    if (result != null) {
                        Intent resultIntent = new Intent("com.moe.pushlibrary.internal.result.receiver");
                        resultIntent.putExtra("extra_result_code", MoEController.RESULT_CODE_SHOW_GENERAL_INAPP);
                        resultIntent.putExtra("show_inapp", result);
                        if (DEBUG) {
                            Log.d(MoEHelper.TAG,
                                    "MoEService:callbackCheckInApp--> Sending in app to Controller"
                                            + " for showing");
                        }
                        LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
                    } else if (DEBUG) {
                        Log.d(MoEHelper.TAG, "MoEService:callbackCheckInApp--> No Inapp message to be shown");
                    }
                    // The flag is cleared only after the broadcast decision, so a new check can
                    // start once this result has been delivered.
                    mInAppFetchInProgress = false;
                }
            };

    /**
     * Fetches campaigns changed since the last update time. When the server reports new in-apps,
     * it saves the current time, reads the stored in-apps and picks one to show.
     */
    AsyncCallbacks<Void, InAppMessage> callbackGetInApps =
            new AsyncCallbacks<Void, InAppMessage>() {
                @Override
                public InAppMessage doInBackground(Context context, Void arg) {
                    // The saved time is passed to the server so that only newer campaigns are
                    // fetched.
                    long lastInAppUpdateTime = MoEUtils.getLastInAppupdate(context);
                    boolean inAppAvailable = APIManager.fetchInAppCampaigns(context,
                            lastInAppUpdateTime);
                    if (inAppAvailable) {
                        // The time is saved before the stored list is read, so a failure after
                        // this point is not retried for the same period on the next sync.
                        MoEUtils.setLastInappUpdateTime(System.currentTimeMillis(), context);
                        ArrayList<InAppMessage> inApps = MoEDAO.getInstance(context)
                                .getAllStoredInApps(context, true);
                        if (inApps != null && !inApps.isEmpty()) {
                            return parseAndReturnInAppToShow(inApps, context);
                        }
                    }
                    return null;
                }

                @Override
                public void onTaskCompleted(Context context, InAppMessage result) {
                    if (result != null) {
                        Intent resultIntent = new Intent("com.moe.pushlibrary.internal.result.receiver");
                        resultIntent.putExtra("extra_result_code", MoEController.RESULT_CODE_SHOW_GENERAL_INAPP);
                        resultIntent.putExtra("show_inapp", result);
                        if (DEBUG) {
                            Log.d(MoEHelper.TAG,
                                    "MoEService:callbackGetInApps--> Sending in app to Controller "
                                            + "for showing");
                        }
                        LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
                    } else if (DEBUG) {
                        Log.d(MoEHelper.TAG, "MoEService: callbackGetInApps-> " + "Found no in app message to be shown");
                    }
                    // Clearing the flag here lets the next MSG_SYNC_INAPP start a new sync;
                    // without it, every later sync request would be refused with an error log.
                    mServerSyncInProgress = false;
                }
            };

    /**
     * Records any pending install referrer as a user attribute, then sends the stored interaction
     * data. The Boolean from MoEController.sendInteractionData is the task result.
     */
    AsyncCallbacks<Void, Boolean> callbackSendInteractionData =
            new AsyncCallbacks<Void, Boolean>() {
                @Override
                public Boolean doInBackground(Context context, Void input) {
                    // flush pending install referrers
                    String installRefferer = MoEHelperUtils.getInstallReferrer(context);
                    if (!TextUtils.isEmpty(installRefferer)) {
                        setUserAttributeInternal("INSTALL_REFERRER_MOE",
                                installRefferer, context);
                        MoEHelperUtils.removeInstallReferrer(context);
                    }
                    // Other callbacks call this doInBackground directly to flush synchronously;
                    // only a run through MoEAsyncTask reaches onTaskCompleted.
                    return MoEController.sendInteractionData(context);
                }

                @Override
                public void onTaskCompleted(Context context, Boolean result) {
                    // A null or false result leaves the scheduled sending in place so that the
                    // data is tried again; only true cancels it.
                    if (result != null) {
                        if (result == true) {
                            MoEController.cancelDataSending(context);
                        }
                    }
                }
            };

    // callback to mark message as clicked
    AsyncCallbacks<Long, Void> callbackMessageClicked = new AsyncCallbacks<Long, Void>() {
        @Override
        public Void doInBackground(Context context, Long arg) {
            // The Long parsed from the notification message selects the stored message to mark as
            // clicked.
            MoEDAO.getInstance(context).setMessageClickedByTime(arg, context);
            return null;
        }

        @Override
        public void onTaskCompleted(Context context, Void result) {
        }
    };

    /**
     * Tracks an IN_APP_CLICKED event carrying the campaign id and, for in-apps loaded from
     * storage, marks the stored row clicked by its _id.
     */
    AsyncCallbacks<InAppMessage, Void> callBackInAppClicked = new AsyncCallbacks<InAppMessage, Void>() {
        @Override
        public Void doInBackground(Context context, InAppMessage arg) {
            JSONObject newJson = new JSONObject();
            try {
                newJson.put("gcm_campaign_id", arg.cid);
                trackEventInternal("IN_APP_CLICKED", newJson, context);
            } catch (JSONException e) {
                Log.e(MoEHelper.TAG, "MoEService:callBackInAppClicked", e);
            }

            // Smart in-apps, from auto-trigger or install, have isSmart set before they are shown
            // and come from the server response, not from a stored row, so they are not updated in
            // the DAO.
            if (!arg.isSmart) {
                MoEDAO.getInstance(context).setInappClicked(arg._id, context);
            }
            return null;
        }

        @Override
        public void onTaskCompleted(Context context, Void result) {
        }
    };

    /**
     * Registers the device with the server. On success, the device is marked registered and the
     * counter is set to 1 before the task reports true.
     */
    AsyncCallbacks<Void, Boolean> callbackDeviceAdd = new AsyncCallbacks<Void, Boolean>() {
        @Override
        public Boolean doInBackground(Context context, Void arg) {
            if (APIManager.addDevice(context)) {
                ConfigurationProvider.getInstance().setDeviceRegistered(context, true);
                // reset the exponential counter
                MoEUtils.saveCurrentExponentialCounter(context, 1);
                // The registered flag is set already in the background step. The failure branch in
                // onTaskCompleted sets it to false, so a failed attempt always leaves the device
                // unregistered.
                return true;
            }
            return false;
        }

        @Override
        public void onTaskCompleted(Context context, Boolean result) {
            if (result != null && result == true) {
                Intent resultIntent = new Intent("com.moe.pushlibrary.internal.result.receiver");
                resultIntent.putExtra("extra_result_code", MoEController.RESULT_CODE_DEVICE_ADDED);
                if (DEBUG) {
                    Log.d(MoEHelper.TAG, "MoEService:callbackGCMRegistration--> flush queue");
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
            } else {
                // Both a false result and a null result take this branch.
                ConfigurationProvider.getInstance().setDeviceRegistered(context, false);
            }
        }
    };

    /**
     * Writes the shown state for the stored in-app, identified by _id, using the shown_count
     * carried by the message object.
     */
    AsyncCallbacks<InAppMessage, Void> callbackInAppShown = new AsyncCallbacks<InAppMessage, Void>() {
        @Override
        public Void doInBackground(Context context, InAppMessage arg) {
            // The count is taken from the object as sent, so the caller must have updated
            // shown_count before sending MSG_INAPP_SHOWN.
            boolean res = MoEDAO.getInstance(context).setInappShown(arg._id, arg.shown_count, context);
            if (DEBUG) {
                Log.d(MoEHelper.TAG, "MoEServices:callbackInAppShown:In App message was updated: " + res);
            }
            return null;
        }

        @Override
        public void onTaskCompleted(Context context, Void result) {
        }
    };

    /**
     * Starts a location tracking task and requests geo-fences for the last known user location.
     * The GeoLocation input is not read, and both calls use the service's application context, not
     * the context argument.
     */
    AsyncCallbacks<GeoLocation, Void> callbackGetGeoFences = new AsyncCallbacks<GeoLocation, Void>() {
        @Override
        public Void doInBackground(Context context, GeoLocation input) {
            // GeoTask is started before the fence request but runs as its own task, so the
            // location it tracks may not yet be the one passed to getGeoFences on this run.
            new GeoTask(getApplicationContext(), GeoTask.TYPE.TRACK_LOCATION).execute();
            APIManager.getGeoFences(context, ConfigurationProvider.getInstance()
                    .getLastKnownUserLocation(getApplicationContext()));
            return null;
        }

        @Override
        public void onTaskCompleted(Context context, Void result) {
        }
    };

    /**
     * Sends the install event and may receive an in-app in reply, which is broadcast with
     * RESULT_CODE_SHOW_INSTALL_INAPP.
     */
    AsyncCallbacks<Void, InAppMessage> callbackFirstRun = new AsyncCallbacks<Void, InAppMessage>() {
        @Override
        public InAppMessage doInBackground(Context context, Void arg) {
            return APIManager.logInstallEvent(context);
        }

        @Override
        public void onTaskCompleted(Context context, InAppMessage result) {
            // The flag is cleared before the result is checked, so a failed install request can be
            // retried by the next MSG_SEND_INSTALL_EVENT.
            mInstallInProgress = false;
            if (result != null) {
                // Marked smart like auto-trigger in-apps, so a click on it does not try to update
                // a stored row.
                result.isSmart = true;
                Intent resultIntent = new Intent("com.moe.pushlibrary.internal.result.receiver");
                resultIntent.putExtra("extra_result_code", MoEController.RESULT_CODE_SHOW_INSTALL_INAPP);
                resultIntent.putExtra("show_inapp", result);
                if (DEBUG) {
                    Log.d(MoEHelper.TAG, "MoEService:callbackFirstRun--> Sending in app to Controller for showing");
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
            } else if (DEBUG) {
                Log.d(MoEHelper.TAG, "MoEService: callbackFirstRun --> Found no in app message to be shown");
            }
        }
    };

    /**
     * Takes the clicked inbox item as a JSON string, tracks the click with its campaign id, and
     * marks the message clicked both in the DAO and in the unified inbox through the content
     * resolver.
     */
    AsyncCallbacks<String, Void> callbackInboxItemClicked = new AsyncCallbacks<String, Void>() {
        @Override
        public Void doInBackground(Context context, String arg) {
            try {
                // A string that is not valid JSON, or one missing gcm_campaign_id or _id, is
                // logged and nothing is updated. If _id is missing, the click event has already
                // been stored by then.
                JSONObject jsonMsg = new JSONObject(arg);
                // track inbox user clicked action
                JSONObject trackJson = new JSONObject();
                String cid = jsonMsg.getString("gcm_campaign_id");
                trackJson.put("gcm_campaign_id", cid);
                trackEventInternal("EVENT_ACTION_INBOX_LIST_ITEM_CLICK", trackJson, context);

                // mark as clicked in the unified inbox
                String _id = jsonMsg.getString("_id");
                // _id must be a decimal string; a non-numeric value makes Long.parseLong throw
                // NumberFormatException, which this catch does not handle.
                MoEDAO.getInstance(context).setMessageClicked(Long.parseLong(_id), context);
                ContentValues values = new ContentValues();
                values.put("msgclicked", 1);
                // The row is addressed by appending _id to the inbox content URI, so only that row
                // gets msgclicked set to 1.
                context.getContentResolver().update(
                        MoEDataContract.UnifiedInboxEntity.getContentUri(context).buildUpon().appendPath(_id).build(),
                        values, null, null);
            } catch (JSONException e) {
                Log.e(MoEHelper.TAG, "MoEService: callbackInboxItemClicked --> Could not read from payload", e);
            }
            return null;
        }

        @Override
        public void onTaskCompleted(Context context, Void result) {
        }
    };

    /**
     * Returns the first self-handled in-app, in list order, that is not expired, has not passed
     * its show limit and was not shown within its delay; otherwise null.
     */
    AsyncCallbacks<Void, InAppMessage> callbackGetSelfHandledInApps = new AsyncCallbacks<Void, InAppMessage>() {
        @Override
        public InAppMessage doInBackground(Context context, Void arg) {
            ArrayList<InAppMessage> inApps = InAppManager.getInstance().getCustomInApps(context);

            // An empty or null list ends the search immediately with null.
            if (inApps == null || inApps.size() == 0) {
                if (DEBUG) {
                    Log.d(MoEHelper.TAG, "MoEService: callbackGetSelfHandledInApps : No Self Handled InApps found");
                }
                return null;
            }

            // ttl is compared with this wall-clock value in milliseconds, so it is treated as an
            // absolute expiry time: a message whose ttl is earlier than now is skipped.
            long now = System.currentTimeMillis();
            // The count filter skips a message only when shown_count is strictly greater than
            // max_times. With max_times 3, a shown_count of 3 still passes and 4 is skipped.
            for (InAppMessage inApp : inApps) {
                // filter expired messages
                if (inApp.ttl < now) {
                    if (DEBUG) {
                        Log.d(MoEHelper.TAG,
                                "MoEService: callbackGetSelfHandledInApps : Expired Self Handled InApp : id -> "
                                        + inApp.cid);
                    }
                    continue;
                }

                // filter because of max count reached
                if (inApp.max_times < inApp.shown_count) {
                    if (DEBUG) {
                        Log.d(MoEHelper.TAG,
                                "MoEService: callbackGetSelfHandledInApps : Exceeded max count for Self Handled InApp : id -> "
                                        + inApp.cid);
                    }
                    continue;
                }

                // filter based on delay time
                long lastShownTime = MoEUtils.getInAppShownLastTime(context, inApp.cid);
                // The delay is in seconds: a delay_in_secs of 5 needs 5000 ms since the last shown
                // time. A message never shown before passes as long as its stored last time is far
                // enough in the past.
                if ((System.currentTimeMillis() - lastShownTime) >= (inApp.delay_in_secs * 1000L)) {
                    // The first message that passes all three filters is returned, so messages
                    // later in the list are not checked.
                    return inApp;
                } else {
                    if (DEBUG) {
                        Log.d(MoEHelper.TAG,
                                "MoEService: callbackGetSelfHandledInApps : Was shown recently Self Handled InApp : id -> "
                                        + inApp.cid);
                    }
                }
            }
            return null;

        }

        @Override
        public void onTaskCompleted(Context context, InAppMessage result) {
            // The found message is broadcast with RESULT_CODE_FOUND_SELF_HANDLED_INAPP; the
            // service does not show it itself.
            if (result != null) {
                if (DEBUG) {
                    Log.d(MoEHelper.TAG, "MoEService: callbackGetSelfHandledInApps : Found Self Handled InApp : id -> "
                            + result.cid);
                }
                Intent resultIntent = new Intent("com.moe.pushlibrary.internal.result.receiver");
                resultIntent.putExtra("extra_result_code", MoEController.RESULT_CODE_FOUND_SELF_HANDLED_INAPP);
                resultIntent.putExtra("show_inapp", result);
                LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
            } else {
                if (DEBUG) {
                    Log.d(MoEHelper.TAG, "MoEService: callbackGetSelfHandledInApps: NO SELF HANDLED IN APP FOUND TO BE"
                            + " DELIVERED");
                }
            }
            // Cleared on both outcomes, so the next MSG_CHECK_SELF_HANDLED can run a new search.
            mSelfHandledInAppFetchInProgress = false;
        }
    };

    @Override
    public boolean onUnbind(Intent intent) {
        if (DEBUG) {
            Log.d(MoEHelper.TAG, "MoEService:Unbinding service");
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if (DEBUG) {
            Log.d(MoEHelper.TAG, "MoEService: service destroyed");
        }
        super.onDestroy();
    }

}
