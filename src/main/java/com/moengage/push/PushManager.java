package com.moengage.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.moe.pushlibrary.internal.APIManager;
import com.moe.pushlibrary.internal.MoEController;
import com.moengage.config.ConfigurationProvider;
import com.moengage.push.gcm.PushHandlerImpl;

/**
 * Holds the push handler and the message listener, and registers the device with a new push token.
 */
public final class PushManager {

	/** Gets the push token and hands on the push intents. */
	public interface PushHandler {
		String registerForGCM(Context context);

		void handleGCMPayload(Context context, Intent intent);
	}

	private static PushManager instance;

	private final PushHandler pushHandler = new PushHandlerImpl();
	private final PushMessageListener messageListener = new PushMessageListener();

	private PushManager() {
	}

	/**
	 * Synchronized so two threads cannot create two instances. The context is not used.
	 */
	public static synchronized PushManager getInstance(Context context) {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	public PushHandler getPushHandler() {
		return pushHandler;
	}

	public PushMessageListener getMessageListener() {
		return messageListener;
	}

	/**
	 * Stores the token and, when it is new or the device is not registered yet, registers the device
	 * with the server; a failure schedules a retry. Makes a network call: not on the main thread.
	 */
	public void refreshToken(Context context, String token) {
		ConfigurationProvider provider = ConfigurationProvider.getInstance();
		// Without a token nothing is registered; a later registration call is scheduled instead.
		if (TextUtils.isEmpty(token)) {
			MoEController.scheduleDeviceRegistrationCall(context);
			return;
		}
		// The same token with the device already registered needs no server call.
		if (token.equals(provider.getGCMToken(context)) && provider.isDeviceRegistered(context)) {
			return;
		}
		provider.setGCMToken(context, token);
		// The device is marked unregistered before the network call. If the call fails or the
		// process dies, the next refresh registers again.
		provider.setDeviceRegistered(context, false);
		if (APIManager.addDevice(context)) {
			provider.setDeviceRegistered(context, true);
			// After success the pending registration fallback is cancelled.
			MoEController.cancelRegistrationFallback(context);
		} else {
			MoEController.scheduleDeviceRegistrationCall(context);
		}
	}
}
