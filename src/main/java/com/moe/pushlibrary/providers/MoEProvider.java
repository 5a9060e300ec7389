package com.moe.pushlibrary.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

/**
 * The SQLite store behind {@link MoEDataContract}: content://authority/table addresses a table,
 * content://authority/table/id one of its rows.
 */
public class MoEProvider extends ContentProvider {

	/**
	 * These are the only first path segments accepted. They must match the tables created in
	 * onCreate.
	 */
	private static final List<String> TABLES = Arrays.asList("datapoints", "messages", "inapps", "uinbox");

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// This is schema version 1. Raising the version runs onUpgrade, which leaves existing
		// tables as they are.
		helper = new SQLiteOpenHelper(getContext(), "moeinteractions", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE datapoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, gtime INTEGER, details TEXT)");
				db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg TEXT, gtime INTEGER,"
						+ " msgclicked INTEGER DEFAULT 0, msgttl INTEGER)");
				// cid is UNIQUE, so inserting a second row with the same cid fails and insert
				// returns null.
				db.execSQL("CREATE TABLE inapps (_id INTEGER PRIMARY KEY AUTOINCREMENT, cid TEXT UNIQUE, type INTEGER,"
						+ " payload TEXT, content TEXT, max_times INTEGER, delay_in_secs INTEGER, ttl INTEGER,"
						+ " shown_count INTEGER DEFAULT 0, gtime INTEGER, isclicked INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE uinbox (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id TEXT, gtime INTEGER,"
						+ " details TEXT, msgclicked INTEGER DEFAULT 0, author TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String table(Uri uri) {
		// An empty path gives null, which is not in TABLES and is rejected the same way as an
		// unknown name.
		String table = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
		if (!TABLES.contains(table)) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return table;
	}

	/** Adds the row id of a row URI to the selection. */
	private static String where(Uri uri, String selection) {
		// A second path segment marks a row URI.
		if (uri.getPathSegments().size() < 2) {
			return selection;
		}
		// The caller's selection is wrapped in parentheses so an OR inside it cannot widen the row
		// match. Example: "a OR b" becomes "_id = ? AND (a OR b)".
		return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
	}

	/** Puts the row id of a row URI before the selection's own arguments. */
	private static String[] args(Uri uri, String[] selectionArgs) {
		if (uri.getPathSegments().size() < 2) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		// The row id goes first because "_id = ?" comes first in where().
		String[] args = new String[n + 1];
		// parseId reads the last path segment. It throws NumberFormatException if that segment is
		// not a number.
		args[0] = String.valueOf(ContentUris.parseId(uri));
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, where(uri, selection), args(uri, selectionArgs),
				null, null, sortOrder);
		// Lets the cursor's observers be told of changes that are notified on this URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(table(uri), null, values);
		// SQLiteDatabase.insert returns -1 on failure, for example a duplicate cid; callers then
		// get null.
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(table(uri), where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
