/*
 * Serves the SMS inbox from an in-memory SQLite table, and the tests register it under the sms
 * authority. add inserts a row with the current time through insert, which notifies observers of
 * the inbox URI; that notification is how the service learns of new rows. query passes straight to
 * the table, and the remaining operations do nothing.
 */
package com.lannelio.wwm5.sms;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** The phone's SMS inbox: rows of _id, address, body, date. */
public class InboxProvider extends ContentProvider {
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		// A null path makes SQLite keep the database in memory, so each provider instance starts
		// empty.
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER)");
		return true;
	}

	public void add(String address, String body) {
		ContentValues row = new ContentValues();
		row.put("address", address);
		row.put("body", body);
		row.put("date", System.currentTimeMillis());
		// Going through insert, and not straight to the table, is what fires the change
		// notification.
		insert(Uri.parse("content://sms/inbox"), row);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return mDb.query("inbox", projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mDb.insert("inbox", null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		// The new row's id is appended to the URI it was inserted under.
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}

