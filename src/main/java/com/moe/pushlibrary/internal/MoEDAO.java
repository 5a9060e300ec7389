package com.moe.pushlibrary.internal;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.models.Event;
import com.moe.pushlibrary.models.InAppMessage;
import com.moe.pushlibrary.providers.MoEDataContract;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the library's tables through its content provider: events, their batches,
 * inbox messages and in-app campaigns.
 */
public final class MoEDAO {

	private static final MoEDAO INSTANCE = new MoEDAO();

	private MoEDAO() {
	}

	public static MoEDAO getInstance(Context context) {
		return INSTANCE;
	}

	public void addEvent(Event event, Context context) {
		ContentValues values = new ContentValues();
		values.put("gtime", event.gtime);
		values.put("details", event.details);
		context.getContentResolver().insert(MoEDataContract.DatapointEntity.getContentUri(context), values);
	}

	public ArrayList<Event> getBatchedInteactionData(int limit, Context context) {
		ArrayList<Event> events = new ArrayList<Event>();
		Cursor cursor = context.getContentResolver().query(MoEDataContract.DatapointEntity.getContentUri(context),
				new String[] {"_id", "gtime", "details"}, null, null, "gtime ASC, _id ASC LIMIT " + limit);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Event event = new Event((JSONObject) null);
				event._id = cursor.getLong(0);
				event.gtime = cursor.getLong(1);
				event.details = cursor.getString(2);
				events.add(event);
			}
			cursor.close();
		}
		return events;
	}

	public void deleteBatchedInteractionData(ArrayList<Event> events, Context context) {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = MoEDataContract.DatapointEntity.getContentUri(context);
		for (Event event : events) {
			// Deletes one row per event by _id, so only rows that were read are removed, even if
			// new events arrived since.
			resolver.delete(ContentUris.withAppendedId(uri, event._id), null, null);
		}
	}

	/** Un-clicked inbox messages, newest first. */
	public Cursor getMessages(Context context) {
		return context.getContentResolver().query(MoEDataContract.MessageEntity.getContentUri(context), null,
				"msgclicked = 0", null, "gtime DESC");
	}

	public int getUnreadMessageCount(Context context) {
		Cursor cursor = getMessages(context);
		// A failed query counts as no unread messages.
		if (cursor == null) {
			return 0;
		}
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	public void addMessage(JSONObject msg, long gtime, Context context) {
		ContentValues values = new ContentValues();
		values.put("msg", msg.toString());
		values.put("gtime", gtime);
		// inbox messages are kept for 90 days
		values.put("msgttl", gtime + 90 * 24 * 3600 * 1000L);
		context.getContentResolver().insert(MoEDataContract.MessageEntity.getContentUri(context), values);
	}

	public void setMessageClicked(long id, Context context) {
		ContentValues values = new ContentValues();
		values.put("msgclicked", 1);
		context.getContentResolver().update(
				ContentUris.withAppendedId(MoEDataContract.MessageEntity.getContentUri(context), id), values, null, null);
	}

	public void setMessageClickedByTime(long gtime, Context context) {
		ContentValues values = new ContentValues();
		values.put("msgclicked", 1);
		// Marks every message with exactly that gtime. Messages sharing a time are all marked.
		context.getContentResolver().update(MoEDataContract.MessageEntity.getContentUri(context), values, "gtime = ?",
				new String[] {String.valueOf(gtime)});
	}

	/** Stores fetched campaigns; a campaign already stored keeps its shown count and click. */
	public void addOrUpdateInApps(ArrayList<InAppMessage> inApps, Context context) {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = MoEDataContract.InAppMessageEntity.getContentUri(context);
		for (InAppMessage inApp : inApps) {
			ContentValues values = new ContentValues();
			values.put("cid", inApp.cid);
			values.put("type", inApp.type);
			values.put("payload", inApp.payload == null ? null : inApp.payload.toString());
			values.put("content", inApp.content);
			values.put("max_times", inApp.max_times);
			values.put("delay_in_secs", inApp.delay_in_secs);
			values.put("ttl", inApp.ttl);
			values.put("gtime", inApp.gtime);
			// Updates by cid first and inserts only when no row matched, so each campaign is
			// stored once. shown_count and isclicked are not in values and keep their stored
			// values.
			if (resolver.update(uri, values, "cid = ?", new String[] {inApp.cid}) == 0) {
				resolver.insert(uri, values);
			}
		}
	}

	/**
	 * The stored in-app campaigns that are not handled by the app itself; with {@code latestOnly}
	 * only those of the latest fetch.
	 */
	public ArrayList<InAppMessage> getAllStoredInApps(Context context, boolean latestOnly) {
		String selection = "type != 3";
		if (latestOnly) {
			// MAX is taken over all rows, type 3 included. When only self-handled campaigns carry
			// the latest gtime, nothing is returned.
			selection += " AND gtime = (SELECT MAX(gtime) FROM inapps)";
		}
		return getInApps(context, selection);
	}

	/** The stored in-app campaigns that the app shows itself. */
	ArrayList<InAppMessage> getSelfHandledInApps(Context context) {
		return getInApps(context, "type = 3");
	}

	private ArrayList<InAppMessage> getInApps(Context context, String selection) {
		ArrayList<InAppMessage> inApps = new ArrayList<InAppMessage>();
		Cursor cursor = context.getContentResolver().query(MoEDataContract.InAppMessageEntity.getContentUri(context),
				null, selection, null, "gtime DESC, _id ASC");
		if (cursor == null) {
			return inApps;
		}
		while (cursor.moveToNext()) {
			InAppMessage inApp = new InAppMessage();
			inApp._id = cursor.getLong(cursor.getColumnIndex("_id"));
			inApp.cid = cursor.getString(cursor.getColumnIndex("cid"));
			inApp.type = cursor.getInt(cursor.getColumnIndex("type"));
			inApp.content = cursor.getString(cursor.getColumnIndex("content"));
			inApp.max_times = cursor.getInt(cursor.getColumnIndex("max_times"));
			inApp.delay_in_secs = cursor.getInt(cursor.getColumnIndex("delay_in_secs"));
			inApp.ttl = cursor.getLong(cursor.getColumnIndex("ttl"));
			inApp.shown_count = cursor.getInt(cursor.getColumnIndex("shown_count"));
			inApp.gtime = cursor.getLong(cursor.getColumnIndex("gtime"));
			// Stored as an integer. Only 1 counts as clicked.
			inApp.isClicked = cursor.getInt(cursor.getColumnIndex("isclicked")) == 1;
			String payload = cursor.getString(cursor.getColumnIndex("payload"));
			try {
				// A payload that is not valid JSON is logged, and the in-app is still returned
				// with its payload not set.
				inApp.payload = TextUtils.isEmpty(payload) ? null : new JSONObject(payload);
			} catch (JSONException e) {
				Log.e(MoEHelper.TAG, "MoEDAO: getInApps", e);
			}
			inApps.add(inApp);
		}
		cursor.close();
		return inApps;
	}

	public void setInappClicked(long id, Context context) {
		ContentValues values = new ContentValues();
		values.put("isclicked", 1);
		context.getContentResolver().update(
				ContentUris.withAppendedId(MoEDataContract.InAppMessageEntity.getContentUri(context), id), values, null, null);
	}

	public boolean setInappShown(long id, int shownCount, Context context) {
		ContentValues values = new ContentValues();
		values.put("shown_count", shownCount);
		// False when no row has that id.
		return context.getContentResolver().update(
				ContentUris.withAppendedId(MoEDataContract.InAppMessageEntity.getContentUri(context), id), values, null,
				null) > 0;
	}

	/** Deletes expired in-apps and inbox messages. */
	public void removeExpiredData(Context context) {
		// Expiry times are in milliseconds and compared with a strict less-than. A row whose ttl
		// equals now is kept.
		String[] now = {String.valueOf(System.currentTimeMillis())};
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(MoEDataContract.InAppMessageEntity.getContentUri(context), "ttl < ?", now);
		resolver.delete(MoEDataContract.MessageEntity.getContentUri(context), "msgttl < ?", now);
	}
}
