// Stand-in for Google Play services' InstanceID (iid, not served): a token per sender and scope, generated once and kept.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

	private final SharedPreferences tokens;

	private InstanceID(Context context) {
		tokens = context.getApplicationContext().getSharedPreferences("instance_id_tokens", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		if (TextUtils.isEmpty(authorizedEntity)) {
			throw new IOException("MISSING_SENDER");
		}
		String key = authorizedEntity + "/" + scope;
		String token = tokens.getString(key, null);
		if (token == null) {
			// Made locally; InstanceID fetches real tokens from Google's servers.
			token = authorizedEntity + ":" + UUID.randomUUID();
			tokens.edit().putString(key, token).commit();
		}
		return token;
	}
}
