/*
 * Stores En_Content rows in one SQLite table in its own database file and reads them back by
 * title, external id or reference URL. Every insert and query works on db. After close, open must
 * run again before any further call. Each list read goes through the shared query helper, which
 * maps columns by their position in COLUMNS.
 */
package com.caltevan.mediaguru.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The contents table. A new manager is open at once; close ends its connection and open starts a
 * new one.
 */
public class En_contentsManager {

	static final String DATABASE_NAME = "contents.db";
	static final String TABLE = "contents";
	/**
	 * query reads by index in this order, 0 for title through 6 for type, so adding or reordering
	 * a name means changing its getString and getLong calls too.
	 */
	static final String[] COLUMNS = { "title", "body", "timeStamp", "referenceURL", "identifierExtern", "valid", "type" };

	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public En_contentsManager(Context context) {
		helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// _id is not in COLUMNS. It only orders rows: newest-first and insertion order
				// both come from it.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, body TEXT, "
						+ "timeStamp INTEGER, referenceURL TEXT, identifierExtern TEXT, valid TEXT, type TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		open();
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	public void addRow(En_Content content) {
		ContentValues values = new ContentValues();
		values.put("title", content.getTitle());
		values.put("body", content.getBody());
		values.put("timeStamp", content.getTimeStamp());
		values.put("referenceURL", content.getReferenceURL());
		values.put("identifierExtern", content.getIdentifierExtern());
		values.put("valid", content.getValid());
		values.put("type", content.getType());
		db.insert(TABLE, null, values);
	}

	/** The newest row with this title, or null. */
	public En_Content getRow(String title) {
		// SQLiteDatabase.query puts orderBy after ORDER BY, so the LIMIT 1 can ride in that
		// string. The list then holds zero or one row.
		ArrayList<En_Content> rows = query("title = ?", new String[] { title }, "_id DESC LIMIT 1");
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** True when no row has this title, body and external id, that is when the row may be added. */
	public boolean checkIfRowExists(String title, String body, String identifierExtern) {
		// COUNT(*) always yields exactly one row, so moveToFirst never meets an empty cursor.
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE
				+ " WHERE title = ? AND body = ? AND identifierExtern = ?", new String[] { title, body, identifierExtern });
		try {
			cursor.moveToFirst();
			return cursor.getInt(0) == 0;
		} finally {
			cursor.close();
		}
	}

	public void deleteVirtualTable(String referenceURL) {
		db.delete(TABLE, "referenceURL = ?", new String[] { referenceURL });
	}

	/** The distinct external ids stored under this reference URL, in the order they were stored. */
	public ArrayList<String> getListOfIdsFromRefUrl(String referenceURL) {
		ArrayList<String> ids = new ArrayList<String>();
		Cursor cursor = db.rawQuery("SELECT identifierExtern FROM " + TABLE
				+ " WHERE referenceURL = ? GROUP BY identifierExtern ORDER BY MIN(_id)", new String[] { referenceURL });
		try {
			while (cursor.moveToNext())
				ids.add(cursor.getString(0));
		} finally {
			cursor.close();
		}
		return ids;
	}

	public ArrayList<En_Content> getRowsWithExtId(String identifierExtern) {
		// Ordered by _id ascending, so rows come back in the order they were inserted.
		return query("identifierExtern = ?", new String[] { identifierExtern }, "_id");
	}

	private ArrayList<En_Content> query(String selection, String[] args, String orderBy) {
		ArrayList<En_Content> rows = new ArrayList<En_Content>();
		// The cursor is closed in finally, so an exception while mapping a row still frees it.
		Cursor cursor = db.query(TABLE, COLUMNS, selection, args, null, null, orderBy);
		try {
			while (cursor.moveToNext()) {
				En_Content content = new En_Content();
				content.setTitle(cursor.getString(0));
				content.setBody(cursor.getString(1));
				content.setTimeStamp(cursor.getLong(2));
				content.setReferenceURL(cursor.getString(3));
				content.setIdentifierExtern(cursor.getString(4));
				content.setValid(cursor.getString(5));
				content.setType(cursor.getString(6));
				rows.add(content);
			}
		} finally {
			cursor.close();
		}
		return rows;
	}
}
