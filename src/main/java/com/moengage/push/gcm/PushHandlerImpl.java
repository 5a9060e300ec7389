package com.moengage.push.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.internal.MoEController;
import com.moe.pushlibrary.utils.MoEHelperUtils;
import com.moengage.config.ConfigurationProvider;
import com.moengage.push.MoEPushWorker;
import com.moengage.push.PushManager;

import java.io.IOException;

public class PushHandlerImpl implements PushManager.PushHandler{
    private static final boolean DEBUG= MoEHelperUtils.isDebugEnabled();

    public String registerForGCM(Context context){
        return registerForPushToken(context);
    }

    public void handleGCMPayload(Context context, Intent intent){
        handlePushPayload(context, intent);
    }

    public void handleGCMPayload(Context context, Bundle data){
        handlePushPayload(context, data);
    }

    public String registerForPushToken(Context context) {
        ConfigurationProvider configurationProvider = ConfigurationProvider.getInstance();
        if (MoEHelperUtils.canUseInstanceID()) {
            if(DEBUG) Log.d(MoEHelper.TAG, "PushHandlerImpl : registerForGCM will use instance ID");
            InstanceID instanceID = InstanceID.getInstance(context);
            try {
                String token = instanceID.getToken(configurationProvider.getSenderIdIfAny(context),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                if (!TextUtils.isEmpty(token)) {
                    PushManager.getInstance(context).refreshToken(context, token);
                }
                return token;
            } catch (IOException e) {
                MoEController.scheduleDeviceRegistrationCall(context);
                if (DEBUG) {
                    Log.e(MoEHelper.TAG, "PushHandlerImpl : registerForGCM ", e);
                }
            }
        } else {
            if (DEBUG) {
                Log.d(MoEHelper.TAG, "PushHandlerImpl : registerForGCM will use instance ID");
            }
            try {
                String senderId = configurationProvider.getSenderIdIfAny(context);
                if (TextUtils.isEmpty(senderId)) {
                    return null;
                }
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                String token = gcm.register(senderId);
                PushManager.getInstance(context).refreshToken(context, token);
                return token;
            } catch (IOException e) {
                MoEController.scheduleDeviceRegistrationCall(context);
                if (DEBUG) {
                    Log.e(MoEHelper.TAG, "PushHandlerImpl:registerForGCM ", e);
                }
            }
        }
        return null;
    }

    public void handlePushPayload(Context context, Bundle data) {
        if (data != null) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                PushManager.getInstance(context).getMessageListener().onMessagereceived(context, data);
            } else {
                // on the main thread, handed to MoEPushWorker as a received push intent
                handlePushPayload(context, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(data));
            }
        }
    }

    public void handlePushPayload(Context context, Intent intent){
        if(intent==null) {
            return;
        }
        String action=intent.getAction();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            //handle registration and refresh result
            String registrationId = intent.getStringExtra("registration_id");
            if (Looper.myLooper() == Looper.getMainLooper()) {
                //call from mainThread
                //so give it for async processing to MoEPushWorker
                Intent regIntent = new Intent(context, MoEPushWorker.class);
                regIntent.putExtra("registration_id", registrationId);
                context.startService(regIntent);
            } else {
                PushManager.getInstance(context).refreshToken(context, registrationId);
            }

        } else {
            //handle message
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String messageType = gcm.getMessageType(intent);

            if (extras != null && !extras.isEmpty() && "gcm".equals(messageType)) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    ComponentName comp = new ComponentName(context.getPackageName(), MoEPushWorker.class.getName());
                    intent.setComponent(comp);
                    WakefulBroadcastReceiver.startWakefulService(context, (intent.setComponent(comp)));
                } else {
                    PushManager.getInstance(context).getMessageListener().onMessagereceived(context, extras);
                }
            }
        }
    }
}
