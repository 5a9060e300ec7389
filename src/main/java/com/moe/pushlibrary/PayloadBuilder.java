package com.moe.pushlibrary;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the attributes of a tracked event.
 */
public class PayloadBuilder {
	private final JSONObject attrs = new JSONObject();

	private PayloadBuilder put(String key, Object value) {
		// A JSONException is only logged. The chain goes on without that attribute.
		try {
			attrs.put(key, value);
		} catch (JSONException e) {
			Log.e(MoEHelper.TAG, "PayloadBuilder: put", e);
		}
		return this;
	}

	public PayloadBuilder putAttrString(String key, String value) {
		return put(key, value);
	}

	public PayloadBuilder putAttrInt(String key, int value) {
		return put(key, value);
	}

	public PayloadBuilder putAttrLong(String key, long value) {
		return put(key, value);
	}

	public PayloadBuilder putAttrDate(String key, Date value) {
		// Stored as milliseconds since the epoch. A null date throws.
		return put(key, value.getTime());
	}

	/**
	 * Returns the builder's own object, not a copy, so later puts change it too.
	 */
	public JSONObject build() {
		return attrs;
	}
}
