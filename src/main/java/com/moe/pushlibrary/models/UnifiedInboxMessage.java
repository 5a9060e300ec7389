package com.moe.pushlibrary.models;

import java.text.DateFormat;
import java.util.Date;

/**
 * A chat message of the unified inbox, as the server sends it.
 */
public class UnifiedInboxMessage {
	public String msg_id;
	public int messageType;
	public long gtime;
	public String blobId;
	public String serverUri;
	public String details;
	public String linkify;
	public long msgTtl;
	public String author;
	public String timestamp;

	public void setTimestamp(long millis) {
		// The timestamp is formatted in the device's default locale and time zone. It is for
		// display and is not meant to be parsed back.
		timestamp = DateFormat.getDateTimeInstance().format(new Date(millis));
	}
}
