package com.moe.pushlibrary.models;

import com.moe.pushlibrary.utils.MoEHelperUtils;

import org.json.JSONObject;

/**
 * A tracked data point: its JSON details as stored and sent, and its row id once stored.
 */
public class Event {
	public long _id;
	public long gtime;
	public String details;

	public Event(JSONObject datapoint) {
		// gtime is when this object was built, in milliseconds. The data point's own "t" is set
		// separately.
		gtime = System.currentTimeMillis();
		// A null data point leaves details null.
		details = datapoint == null ? null : datapoint.toString();
	}

	public Event(String action, JSONObject attributes) {
		this(MoEHelperUtils.getDatapointJSON(action, attributes));
	}
}
