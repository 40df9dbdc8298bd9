/*
 * Each subclass supplies its columns. onCreate builds table t with an _id key and a path column,
 * and query, insert, update and delete then run directly on that table through SQLiteDatabase.
 */
package com.lannelio.wwm5.gmail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * A phone's provider (calendar events, Gmail labels) kept in one in-memory SQLite table; the path's
 * first segment, for Gmail the account, is a column too. Changes notify the uri they were made on.
 */
public abstract class TableProvider extends ContentProvider {
	private SQLiteDatabase mDb;

	protected abstract String columns();

	@Override
	public boolean onCreate() {
		// create(null) opens an in-memory database that lives as long as this provider instance.
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE t (_id INTEGER PRIMARY KEY, path TEXT, " + columns() + ")");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		// Reads are scoped to the uri's first segment, with single quotes doubled so it stays a
		// valid SQL literal. A caller's selection is ANDed in, wrapped in parentheses.
		String where = "path = '" + uri.getPathSegments().get(0).replace("'", "''") + "'";
		return mDb.query("t", projection, selection == null ? where : where + " AND (" + selection + ")", args,
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The path is stored so that query can find the row by its uri. The returned uri appends
		// the new _id.
		values.put("path", uri.getPathSegments().get(0));
		long id = mDb.insert("t", null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Unlike query, update and delete do not filter by path, so a null selection affects every
		// row.
		int n = mDb.update("t", values, selection, args);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int n = mDb.delete("t", selection, args);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	public static class Calendar extends TableProvider {
		@Override
		protected String columns() {
			return "title TEXT, dtstart INTEGER, dtend INTEGER, rrule TEXT, rdate TEXT, deleted INTEGER DEFAULT 0";
		}
	}

	public static class Gmail extends TableProvider {
		@Override
		protected String columns() {
			return "canonicalName TEXT, numUnreadConversations INTEGER";
		}
	}
}
