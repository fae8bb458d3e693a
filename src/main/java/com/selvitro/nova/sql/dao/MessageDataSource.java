/*
 * Stores messages in the message table and reads them back as Message objects, through a
 * MySQLiteHelper that each instance owns. open() must run before any insert, query or delete, and
 * close() releases the helper. save returns the stored row by reading it back by its new _id.
 * getAll returns at most one row, the one with the lowest _id.
 */
package com.selvitro.nova.sql.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selvitro.nova.sql.models.Message;

import java.util.ArrayList;
import java.util.List;

public class MessageDataSource {

	private SQLiteDatabase database;

	private MySQLiteHelper dbHelper;

	/**
	 * cursorToJob reads these by index, so the order must stay _id, content1, content2, typ, url.
	 */
	private String[] allColumns = { "_id", "content1", "content2", "typ","url" };

	public MessageDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		if (database == null) {
			database = dbHelper.getWritableDatabase();
		} else if (database.isOpen()) {
			dbHelper.close();
			database = dbHelper.getWritableDatabase();
		} else {
			database = dbHelper.getWritableDatabase();
		}
	}

	/**
	 * Unlike save, this also writes time into content2, and it returns nothing.
	 */
	public void savePost(String mess, String type, String time) {
		ContentValues values = new ContentValues();
		values.put("content1", mess);
		values.put("typ", type);
		values.put("content2", time);
		
		long insertId = database.insert("message", null, values);
		Cursor cursor = database.query("message", allColumns, "_id = " + insertId,
				null, null, null, null);
		cursor.moveToFirst();
		
		cursor.close();
		
		
	}
	
	
	public Message save(String mess, String type) {
		ContentValues values = new ContentValues();
		// content2 and url are left unset here, so they read back as stored by the table's
		// defaults.
		values.put("content1", mess);
		values.put("typ", type);
		
		long insertId = database.insert("message", null, values);
		Cursor cursor = database.query("message", allColumns, "_id = " + insertId,
				null, null, null, null);
		cursor.moveToFirst();
		Message newCarNumber = cursorToJob(cursor);
		cursor.close();
		return newCarNumber;
	}

	private Message cursorToJob(Cursor cursor) {
		Message car_number = new Message();
		car_number.setId(cursor.getLong(0));
		car_number.setContent1(cursor.getString(1));
		car_number.setContent2(cursor.getString(2));
		car_number.setType(cursor.getString(3));
		car_number.setUrl(cursor.getString(4));
		
		
		return car_number;
	}

	public void deleteSelected(String external_id) {
		// The argument is matched against _id and bound as a parameter.
		database.delete("message", "_id = ?", new String[] { external_id });
	}

	public List<Message> getAll() {

		Log.e("string", "getAll 1");
		
		List<Message> Geo_Pos = new ArrayList<Message>();
		// Sorting by _id with LIMIT 1 means the list holds only the oldest message, or is empty
		// when the table has no rows.
		Cursor cursor = database.query("message", allColumns, " _id >= 1 ",
				null, null, null, "_id","1");
		
		Log.e("string", "getAll 2");
		
		cursor.moveToFirst();
		
		Log.e("string", "getAll 3");
		
		while (!cursor.isAfterLast()) {
			Message comment = cursorToJob(cursor);
			Geo_Pos.add(comment);
			cursor.moveToNext();
		}
		
		Log.e("string", "getAll 4");
		
		// make sure to close the cursor
		cursor.close();
		return Geo_Pos;
	}

	
	
	
	public void close() {
		dbHelper.close();
	};
}
