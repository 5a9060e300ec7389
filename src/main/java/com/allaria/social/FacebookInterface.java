/*
 * Connects native code to the Facebook Android SDK: native code calls the static entry points, and
 * the results come back through nativeCallback along with the caller's callback index. Most entry
 * points post a Message or Runnable to the Handler built in onCreate, so its switch runs the
 * instance method on that handler's thread. Graph requests carry the callback index as their tag,
 * so the async reply can find it. The host activity must forward its lifecycle calls, with
 * onCreate first, because uiHelper and handler are set there. A photo post that still needs login
 * or publish permission is parked in pendingAction and resumed from the session status callback.
 */
package com.allaria.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static entry points reach the object stored in the static field instance, which is set by
 * the most recently constructed object.
 */
public class FacebookInterface {
	private interface GraphObjectWithId extends GraphObject {
		String getId();
	}

	private Activity activity;
	private UiLifecycleHelper uiHelper;
	/**
	 * Requested by performPublish and checked in hasPublishPermission before a direct photo
	 * upload.
	 */
	private static final String PERMISSION = "publish_actions";

	/**
	 * handlePendingAction only acts on POST_PHOTO; every other value falls to its default branch
	 * and is simply cleared.
	 */
	private enum PendingAction {
		NONE, POST_PHOTO, GET_FRIENDS, POST_STATUS_UPDATE
	}
	private PendingAction pendingAction = PendingAction.NONE;
	private boolean canPresentShareDialogWithLink;
	private boolean canPresentShareDialogWithPhotos;
	/**
	 * Image file path stored by _publish_photo and decoded later by postPhoto, possibly after a
	 * login round trip.
	 */
	private String data;
	private Handler handler;
	private static FacebookInterface instance;
	/**
	 * -1 means no native caller is waiting, so the status callback stays silent; _login and
	 * _publish_photo set it.
	 */
	private int cbIndex = -1;

	public FacebookInterface(Activity activity) {
		this.instance = this;
		this.activity = activity;
		
	}
	
	public void onCreate(Bundle savedInstanceState){
		
		// uiHelper is used by every other lifecycle method and by the share dialogs, so onCreate
		// must run before them.
		uiHelper = new UiLifecycleHelper(activity, callback);
		uiHelper.onCreate(savedInstanceState);
		
		// Checked once here; _publish_photo passes it as allowNoSession, because the photo share
		// dialog works without a session.
		canPresentShareDialogWithPhotos = FacebookDialog.canPresentShareDialog(
				activity, FacebookDialog.ShareDialogFeature.PHOTOS);
		
		// A Handler built without a Looper binds to the thread running onCreate, so static calls
		// from native threads are carried over to that thread.
		handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	super.handleMessage (msg);
            	// Codes match the static senders: 1 getFriendList, 2 login, 3 getMyProfile, 4
            	// getInviteFriend (page cursor in the data bundle), 5 getPublishStory.
            	switch (msg.what) {
            	case 1:
            		FacebookInterface.instance._getFriendList(msg.arg1);
            		break;
            	case 2:
            		instance._login(msg.arg1);
            		break;
            	case 3:
            		FacebookInterface.instance._getMyProfile(msg.arg1);
            		Log.d("facebook","  instance._getMyProfile(msg.arg1);");
            		break;
				case 4:
					instance._getInvitableFriend(msg.arg1, msg.getData().getString("nextPage"));
					break;
				case 5:
					instance._getPublishStory();
					break;
				default:
					break;
            	}
            }
		};
		
	}
	public void onResume(){
		Session session = Session.getActiveSession();
		// Replays the current state with no exception, so only the OPENED_TOKEN_UPDATED branch can
		// act, resuming a parked photo post.
		if (session != null && (session.isOpened() || session.isClosed())) {
			onSessionStateChange(session, session.getState(), null);
		}

		uiHelper.onResume();
	}
	public void onPause(){
		uiHelper.onPause();
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		uiHelper.onActivityResult(requestCode, resultCode, data);
		// Hands the result to the active session so a login or permission request it started can
		// finish.
		Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
		Log.d("facebook","onActivityResult requestCode" + requestCode+ "  resultCode "+resultCode);
	}
	
	public void onSaveInstanceState (Bundle outState){
		uiHelper.onSaveInstanceState(outState);
	}
	public void onDestory(){
		uiHelper.onDestroy();
	}

	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		// A cancelled or refused login drops the parked action; a token update, as after granting
		// publish permission, runs it.
		if (pendingAction != PendingAction.NONE
				&& (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException)) {
			pendingAction = PendingAction.NONE;
		} else if (state == SessionState.OPENED_TOKEN_UPDATED) {
			handlePendingAction();
		}
	}
	/**
	 * Function authenticates
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
			if (cbIndex != -1){
				// onSessionStateChange has already run, so an action it handled has cleared
				// pendingAction unless postPhoto parked it again. With nothing pending, the state
				// name, such as "OPENED", is reported to native code.
				if(pendingAction == PendingAction.NONE)
				{
					nativeCallback(cbIndex, getStatus());
					Log.d("facebook","nativeCallback(cbIndex, getStatus());"+cbIndex);
				}else
				{
					handlePendingAction();
					Log.d("facebook","handlePendingAction()");	
				}
			}
		}
	};
	
	/**
	 * Share Dialog
	 * Photo
	 */
	private FacebookDialog.PhotoShareDialogBuilder createShareDialogBuilderForPhoto(
			Bitmap... photos) {
		return new FacebookDialog.PhotoShareDialogBuilder(activity)
				.addPhotos(Arrays.asList(photos));
	}

	private void showPublishResult(String message, GraphObject result,
			FacebookRequestError error) {
	}

	private void postPhoto() {
		Bitmap image = BitmapFactory.decodeFile(data);
		// There are three routes. With the native photo share dialog, the result is tracked by
		// uiHelper and native code gets no callback. With publish permission, the photo is
		// uploaded directly. Otherwise, the post stays parked until the session callback retries.
		if (canPresentShareDialogWithPhotos) {
			FacebookDialog shareDialog = createShareDialogBuilderForPhoto(
					image).build();
			uiHelper.trackPendingDialogCall(shareDialog.present());
			pendingAction = PendingAction.NONE;
		} else if (hasPublishPermission()) {
			Request request = Request.newUploadPhotoRequest(
					Session.getActiveSession(), image, new Request.Callback() {
						@Override
						public void onCompleted(Response response) {
							pendingAction = PendingAction.NONE;
							 // String.valueOf turns a null error into "null", so a successful
							 // upload reports the text "null".
							 nativeCallback(cbIndex, String.valueOf(response.getError()));
						}
					});
			request.executeAsync();
		} else {
			pendingAction = PendingAction.POST_PHOTO;
		}
	}

	private void handlePendingAction() {
		PendingAction previouslyPendingAction = pendingAction;
		// Clearing before the switch lets postPhoto park the action again without this method
		// re-running it.
		pendingAction = PendingAction.NONE;
		switch (previouslyPendingAction) {
		case POST_PHOTO:
			postPhoto();
			break;
		default:
			return;
		}
	}
	private boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		// OPENED_TOKEN_UPDATED also counts, since requestNewPublishPermissions ends in that state
		// when permission is granted.
		return session != null
				&& (session.getPermissions().contains(PERMISSION)|| session.getState().equals(SessionState.OPENED_TOKEN_UPDATED));
	}
	
	private void performPublish(PendingAction action, boolean allowNoSession) {
        Session session = Session.getActiveSession();
        if (session != null) {
            pendingAction = action;
            if (hasPublishPermission()) {
                handlePendingAction();
            } else if (session.isOpened()) {
            	session.requestNewPublishPermissions(
                        new Session.NewPermissionsRequest(activity, PERMISSION));
            }
            else{
            	// With the session not opened, login is queued through the handler with the stored
            	// index, and the pending action runs from the status callback.
            	login(cbIndex);
            }
        } else if(allowNoSession){
        	pendingAction = action;
        	handlePendingAction();
        }
    }
	/**
	 * Login, get friend,
	 * Invite Friend, post feed, photo
	 */

	public void _getMyProfile(final int cbIndex) {
		// Asks the Graph API for the current user's id, name and picture, and replies with a JSON
		// string holding fbName, sid and avatarUrl.
		Bundle params = new Bundle();
		Log.d("facebook","_getMyProfile");
		params.putString("fields", "id,name,picture");
		Session activeSession = Session.getActiveSession();
		// When the session is not opened, no request is sent and nativeCallback is not called for
		// this index.
		if (activeSession.getState().isOpened()) {
			Log.d("facebook","if (activeSession.getState().isOpened())");
			Request req = Request.newMeRequest(activeSession,
					new Request.GraphUserCallback() {

						@Override
						public void onCompleted(GraphUser user, Response response) {
							Log.e("facebook", "_getMyProfile:onCompleted");

							pendingAction = PendingAction.NONE;
							// a failed request has no user: native code gets the error
							if (user == null) {
								// The tag set below carries the caller's index, so an error reply
								// still reaches the right native callback.
								nativeCallback((Integer) response.getRequest().getTag(), String.valueOf(response.getError()));
								return;
							}

							JSONObject jsonUser = user.getInnerJSONObject();
							JSONObject returnUser = new JSONObject();
							// If the picture path is missing, the JSONException is caught and the
							// object is sent with only the keys already put.
							try {
								returnUser.put("fbName", user.getName());
								returnUser.put("sid", user.getId());
								returnUser.put("avatarUrl", jsonUser.getJSONObject("picture").getJSONObject("data").getString("url"));


							} catch (JSONException e1) {
								e1.printStackTrace();
							}

							String params = returnUser.toString();

							nativeCallback((Integer) response.getRequest().getTag(), params);
							Log.e("facebook",params);
						}
					});
			req.setParameters(params);
			req.setTag(cbIndex);
			req.executeAsync();
			Log.e("facebook", "Test end");
		}
		 Log.d("facebook","notttttt if (activeSession.getState().isOpened())");
	}

	/**
	 * Fetches invitable friends ten per page; an empty nextToken gives the first page, otherwise
	 * it is sent as the after cursor. For example, "abc" adds "&after=abc" to the path. nextToken
	 * must not be null, because equals is called on it.
	 */
	public void _getInvitableFriend(final int cbIndex, String nextToken) {

		Bundle params = new Bundle();
		params.putString("fields", "id,name,picture");
		Session activeSession = Session.getActiveSession();
		if (activeSession.getState().isOpened()) {
			String s = "";
			if (nextToken.equals("")) s = "";
			else s = "&after=" + nextToken;
			Request req = new Request(activeSession, "/me/invitable_friends?limit=10&pretty=1"+s, null, HttpMethod.GET,
					new Request.Callback() {
						@Override
						public void onCompleted(Response response) {

							// An error response has no graph object: native code gets the error.
							if (response.getGraphObject() == null) {
								nativeCallback((Integer) response.getRequest().getTag(), String.valueOf(response.getError()));
								return;
							}
							JSONObject jsonRet = response.getGraphObject().getInnerJSONObject();
							// On success, native code receives the raw graph object JSON as a
							// string.
							String params = jsonRet.toString();
							Log.e("facebook", params);
							nativeCallback((Integer) response.getRequest().getTag(), params);
						}
					});
			req.setTag(cbIndex);
			req.executeAsync();
			Log.e("facebook", "Test end");
		}
	}
	
	/**
	 * Stores the index so the status callback can report the outcome. A session that is neither
	 * opened nor closed is opened for read with these three permissions. Otherwise
	 * openActiveSession opens a fresh active session and may show login UI.
	 */
	public void _login(int cbIndex) {
		this.instance.cbIndex = cbIndex;
		ArrayList<String> permission = new ArrayList<String>();
		permission.add("user_friends");
		permission.add("public_profile");
		permission.add("user_likes");

		Session session = Session.getActiveSession();
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(activity)
					.setCallback(callback).setPermissions(permission));
			Log.i("facebook", "!session.isOpened() && !session.isClosed()");
		} else {
			Session.openActiveSession(activity, true, callback);
			Log.i("facebook", "  Session.openActiveSession(activity, true, callback);");
		}
		Log.i("facebook", "_login");

		Log.i("facebookID", session.getApplicationId());
	}
	
	public void _logout(int cbIndex) {
		Session session = Session.getActiveSession();
		// Clears the token as well as closing the session. The cbIndex argument is not used here.
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
	}
	
	public void _publish_photo(int cbIndex, String fileName) {
		// Both fields are read later by postPhoto and its upload callback, so they are set before
		// performPublish.
		this.cbIndex = cbIndex;
		data = fileName;
		performPublish(PendingAction.POST_PHOTO, canPresentShareDialogWithPhotos);
	}
	
	public void shareLink(String link) {
		// When the share dialog is unavailable, nothing is shown and nothing is reported.
		if (FacebookDialog.canPresentShareDialog(
				activity.getApplicationContext(),
				FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			// Publish the post using the Share Dialog
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(
					activity).setLink(link).build();

			uiHelper.trackPendingDialogCall(shareDialog.present());
		} else {
		}
	}

	public void _getPublishStory() {
		Session session = Session.getActiveSession();
		Bundle postParams = new Bundle();
		postParams.putString("name", "Spam test :v:v");
		postParams.putString("caption", "Comeon baby");
		postParams.putString("description", "Test thu phat nao");
		postParams.putString("link", "https://developers.facebook.com/android");
		postParams.putString("picture", "http://www.mediafire.com/convkey/f804/3royhbbbnttdykczg.jpg?size_id=1");

		// The native share dialog only gets the link; postParams are used only by the web feed
		// dialog fallback. Neither route calls nativeCallback.
		if (FacebookDialog.canPresentShareDialog(
				activity.getApplicationContext(),
				FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
            // Publish the post using the Share Dialog
			Log.d("facebook","canPresentShareDialog");
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(
					activity).setLink("https://developers.facebook.com/android").build();

            uiHelper.trackPendingDialogCall(shareDialog.present());
        } else {
			Log.d("facebook","eslseeeeeeeee");
            WebDialog feedDialog = (
                new WebDialog.FeedDialogBuilder(activity, session,
                    postParams))
                .build();
            feedDialog.show();
        }
	}
	
	/**
	 * Shows an app request dialog; only a success without error shows a toast. The cbIndex
	 * argument is not used.
	 */
	public void _getFriendList(int cbIndex) {
		Bundle params = new Bundle();
		params.putString("title", "Invite Friend");
		params.putString("message", "Game 3C");

		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(
				activity, Session.getActiveSession(), params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values, FacebookException error) {
						if (error != null) {
							if (error instanceof FacebookOperationCanceledException) {
							} else {
							}
						} else {
							Toast.makeText(activity, "Mời bạn thành công!",
									Toast.LENGTH_SHORT).show();

						}
					}

				}).build();
		requestsDialog.show();
	}

	/**
	 * Export facebook function to C layer
	 */
	public static void getFriendList(int cbIndex) {
		// The static entry points dereference instance.handler, so the constructor and onCreate
		// must have run before native code calls them.
		Message message = Message.obtain();
		message.what = 1; //'what' is an int field that allows the handler to identify the message
		message.arg1 = cbIndex;
		instance.handler.sendMessage(message);
	}
	public static void getMyProfile(int cbIndex) {
		Message message = Message.obtain();
		message.what = 3; //'what' is an int field that allows the handler to identify the message
		message.arg1 = cbIndex;
		instance.handler.sendMessage(message);
	}
	public static void getPublishStory(int cbIndex) {
		Message message = Message.obtain();
		message.what = 5; //'what' is an int field that allows the handler to identify the message
		message.arg1 = cbIndex;
		instance.handler.sendMessage(message);
	}
	public static void getInviteFriend(int cbIndex, String nextPage) {
		Message message = Message.obtain();

		Bundle data = new Bundle();
		// Message args only carry ints, so the page cursor travels in the data bundle that the
		// handler reads back under "nextPage".
		data.putString("nextPage", nextPage);

		message.what = 4; //'what' is an int field that allows the handler to identify the message
		message.arg1 = cbIndex;
		message.setData(data);
		instance.handler.sendMessage(message);
	}
	public static void login(int cbIndex) {
		Log.d("Login", "FInterface " +cbIndex);
		Message message = Message.obtain();
		message.what = 2; //'what' is an int field that allows the handler to identify the message
		message.arg1 = cbIndex;
		instance.handler.sendMessage(message);
	}
	public static void logout(int cbIndex) {
		// Unlike the other entry points, this runs directly on the caller's thread instead of
		// going through the handler.
		instance._logout(cbIndex);
	}
	public static void publish_photo(final int cbIndex, final String fileName) {
		// run on the handler's thread, as the session callbacks that read the same fields
		instance.handler.post(new Runnable() {
			public void run() {
				instance._publish_photo(cbIndex, fileName);
			}
		});
	}

	public static String getStatus() {
		// Also used by the status callback to build the text it sends to native code.
		return instance._getStatus();
	}
	public static String getFacebookAccessToken(){
	return instance._getFacebookAccessToken();
	}

	/**
	 * Login status, Access Token
	 */
	public String _getStatus() {
		// Maps each known SessionState to its name, so OPENED gives "OPENED"; a missing session or
		// any other state gives an empty string.
		Session session = Session.getActiveSession();
		if (session == null)
			return "";
		return session.getState().equals(SessionState.CREATED) ? "CREATED"
				: session.getState().equals(SessionState.CREATED_TOKEN_LOADED) ? "CREATED_TOKEN_LOADED"
				: session.getState().equals(SessionState.OPENING) ? "OPENING"
				: session.getState().equals(SessionState.OPENED) ? "OPENED"
				: session.getState().equals(SessionState.OPENED_TOKEN_UPDATED) ? "OPENED_TOKEN_UPDATED"
				: session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) ? "CLOSED_LOGIN_FAILED"
				: session.getState().equals(SessionState.CLOSED) ? "CLOSED"
				: "";
	}
    public void activeFacebookAppID(String appID) {
        // Sets the application id for the SDK globally, then logs an app activation event for this
        // activity.
        Settings.setApplicationId(appID);
        AppEventsLogger.activateApp(activity);
    }

    public static String _getFacebookAccessToken() {
        // Static, so it works without instance; it returns an empty string when there is no active
        // session.
        Session session = Session.getActiveSession();
        
        if (session == null){
        	Log.i("Facebook__getFacebookAccessToken", "");
        	return "";
        }
        else{
        	Log.d("Facebook__getFacebookAccessToken", "access token requested");
        	return session.getAccessToken();
        }
    }
	 /**
	  * Implemented in the native library; every reply string is delivered here together with the
	  * index native code supplied.
	  */
	 public static native void nativeCallback(int cbIndex,String outputString);
}
