/*
 * Stores channels and their videos in a two-table SQLite database and serves them through content
 * uris. Every operation opens the database through the one helper and takes the table name from
 * the uri's first segment. After a write it notifies observers of the uri it was given, which is
 * the uri that query registers its cursors on, so those cursors are told to reload. Insert returns
 * the existing row's uri when a channel's link is already stored, so a caller can insert a channel
 * again just to learn its id.
 */
package com.mivorio.dev804224.app991452;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/** Channels and their videos in SQLite. A uri's first path segment names the table, a second one the row. */
public class FeedProvider extends ContentProvider {

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// Version 1 with an empty onUpgrade: the tables are created only when feed.db is first
		// opened, on the first getReadableDatabase or getWritableDatabase call, not here.
		helper = new SQLiteOpenHelper(getContext(), "feed.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY, title TEXT, link TEXT, last_update TEXT)");
				db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY, channel_id INTEGER, title TEXT, video_id TEXT,"
						+ " description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A second path segment, as in channels/3, replaces any caller selection with a match on
		// that _id, and the caller's arguments are dropped with it.
		if (uri.getPathSegments().size() > 1) {
			selection = "_id=?";
			selectionArgs = new String[] {uri.getLastPathSegment()};
		}
		Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long id = -1;
		// A channel whose link is stored is not inserted again: its uri is returned.
		if (values.containsKey("link")) {
			// ifnull turns no match into -1, the same value that means nothing was found, so an
			// unseen link falls through to the insert below, while a stored one returns its _id
			// without notifying anyone.
			id = DatabaseUtils.longForQuery(db, "SELECT ifnull(max(_id), -1) FROM channels WHERE link=?",
					new String[] {values.getAsString("link")});
		}
		if (id == -1) {
			id = db.insertOrThrow(table(uri), null, values);
			notifyChange(uri);
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
		notifyChange(uri);
		return count;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

}
