/*
 * Keeps click rows in a local SQLite table until they are uploaded. open() must come first, then
 * addClick, getDataList and clearData, then close(). clearData deletes up to the lastRowId left by
 * the most recent getDataList, so a read and a clear pair up; rows added between them get a larger
 * rowid and survive.
 */
package com.alvelin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Click records kept in SQLite until they are uploaded.
 */
public class DataBackup {
	private static final String TABLE = "click";
	private SQLiteDatabase db;
	private long lastRowId;

	public void open(Context context) {
		// At version 1 with an empty onUpgrade, the table is created only when the file is first
		// made.
		db = new SQLiteOpenHelper(context, "alvelin_data.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (nid TEXT, type INTEGER, time INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	public void addClick(String nid, int type) {
		ContentValues values = new ContentValues();
		values.put("nid", nid);
		values.put("type", type);
		// Epoch milliseconds; this is the third field of each getDataList record.
		values.put("time", System.currentTimeMillis());
		db.insert(TABLE, null, values);
	}

	/** All records as "nid,type,time" joined by ";", empty when there are none. */
	public String getDataList() {
		StringBuilder data = new StringBuilder();
		Cursor cursor = db.query(TABLE, new String[] { "nid", "type", "time", "rowid" }, null, null, null, null, null);
		while (cursor.moveToNext()) {
			if (data.length() > 0) {
				data.append(';');
			}
			data.append(cursor.getString(0)).append(',').append(cursor.getInt(1)).append(',').append(cursor.getLong(2));
			// Ends as the rowid of the last row read. It stays at its old value (0 before any
			// read) when the table is empty, and since rowids start at 1, clearData then deletes
			// nothing and returns false.
			lastRowId = cursor.getLong(3);
		}
		cursor.close();
		return data.toString();
	}

	/** Deletes the records that the last getDataList() read, so later clicks stay. */
	public boolean clearData() {
		return db.delete(TABLE, "rowid <= ?", new String[] { String.valueOf(lastRowId) }) > 0;
	}

	public void close() {
		db.close();
	}
}
