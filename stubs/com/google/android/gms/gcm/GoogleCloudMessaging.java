// Stand-in for Google Play services' GoogleCloudMessaging (gcm, not served): the members the push library calls.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GoogleCloudMessaging {

	public static final String INSTANCE_ID_SCOPE = "GCM";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** The token for the sender, as InstanceID gives it. */
	public String register(String... senderIds) throws IOException {
		// Uses only the first sender; GoogleCloudMessaging registers for all given.
		return InstanceID.getInstance(context).getToken(senderIds[0], INSTANCE_ID_SCOPE, null);
	}

	/** A received intent's message_type extra; a plain message has none and is "gcm". */
	public String getMessageType(Intent intent) {
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type == null ? "gcm" : type;
	}
}
