package com.moe.pushlibrary.providers;

import android.content.Context;
import android.net.Uri;

/**
 * The content URIs of the library's tables, served by {@link MoEProvider}. A URI with a row id
 * appended addresses that row.
 */
public final class MoEDataContract {

	private MoEDataContract() {
	}

	static String authority(Context context) {
		// The authority is built from the app's package name, so each app embedding the library
		// gets its own. It must match the authority under which MoEProvider is declared.
		return context.getPackageName() + ".moengage.provider";
	}

	static Uri uri(Context context, String table) {
		// table must be one of the names MoEProvider accepts; any other name makes the provider
		// throw IllegalArgumentException.
		return Uri.parse("content://" + authority(context) + "/" + table);
	}

	/** Tracked events waiting to be sent: gtime, details. */
	public static final class DatapointEntity {
		public static Uri getContentUri(Context context) {
			return uri(context, "datapoints");
		}
	}

	/** Inbox messages from pushes: msg, gtime, msgclicked, msgttl. */
	public static final class MessageEntity {
		public static Uri getContentUri(Context context) {
			return uri(context, "messages");
		}
	}

	/** In-app campaigns: cid, type, payload, content, max_times, delay_in_secs, ttl, shown_count, gtime, isclicked. */
	public static final class InAppMessageEntity {
		public static Uri getContentUri(Context context) {
			return uri(context, "inapps");
		}
	}

	/** Unified inbox items: msg_id, gtime, details, msgclicked, author. */
	public static final class UnifiedInboxEntity {
		public static Uri getContentUri(Context context) {
			return uri(context, "uinbox");
		}
	}
}
