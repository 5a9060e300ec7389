package com.moe.pushlibrary.models;

import org.json.JSONObject;

/**
 * An inbox message: its row id and the push payload it was stored from.
 */
public class PromotionalMessage {
	/**
	 * This is the row id in the messages table. Append it to the content URI to address this row.
	 */
	public long _id;
	public JSONObject msg_details;
}
