/*
 * Stores and reads Zmiany records in the "historia" table. open sets the database field that save,
 * getAll and deleteAll use, so it must be called first. save inserts a record and returns it read
 * back by its new id. getAll lists the records for one poi_id, and deleteAll clears the table.
 * cursorToChat maps a row to Zmiany by its position in allColumns.
 */
package com.selvitro.nova.sql.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selvitro.nova.sql.models.Zmiany;

import java.util.ArrayList;
import java.util.List;

public class ZmianyDataSource {

	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * Positions 0 to 8 match the setters in cursorToChat; for example, index 7 is lat and index 8
	 * is lon.
	 */
	private String[] allColumns = { "_id",
			"add_date", "opis", "rodzaj", "route_id", "poi_id", "extra_id", "lat", "lon" };

	public ZmianyDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	/**
	 * An open handle is closed through the helper and replaced; otherwise a writable handle is
	 * simply taken.
	 */
	public void open() throws SQLException {
		if( database == null)
		{
			 database = dbHelper.getWritableDatabase();
		}
		else
		{
			if(database.isOpen())
			{
				dbHelper.close();
				database = dbHelper.getWritableDatabase();
			}
			else
			{
				database = dbHelper.getWritableDatabase();
			}
		}
	}

	private Zmiany cursorToChat(Cursor cursor) {
		Zmiany chat = new Zmiany();
		chat.setId(cursor.getLong(0));
		chat.setAdd_date(cursor.getString(1));
		chat.setOpis(cursor.getString(2));
		chat.setRodzaj(cursor.getString(3));
		chat.setRoute_id(cursor.getString(4));
		chat.setPoi_id(cursor.getString(5));
		chat.setExtra_id(cursor.getString(6));
		chat.setLat(cursor.getString(7));
		chat.setLon(cursor.getString(8));
		return chat;
	}

	public void close() {
		dbHelper.close();
	}

	public Zmiany save(String add_date, String opis,String rodzaj,String route_id,String poi_id,String extra_id,String lat,String lon) {
		ContentValues values = new ContentValues();
		values.put("add_date", add_date);
		values.put("opis", opis);
		values.put("rodzaj", rodzaj);
		values.put("route_id", route_id);
		values.put("poi_id", poi_id);
		values.put("extra_id", extra_id);
		values.put("lat", lat);
		values.put("lon", lon);
		// insert returns the new row id, which is then used to read back the stored record with
		// its generated _id.
		long insertId = database.insert("historia", null,
				values);
		Cursor cursor = database.query("historia",
				allColumns, "_id = " + insertId, null,
				null, null, null);
		cursor.moveToFirst();
		Zmiany newMessage = cursorToChat(cursor);
		cursor.close();
		return newMessage;
	}

	/**
	 * Matches poi_id exactly through a bound argument; String.valueOf turns a null poi_id into the
	 * text "null".
	 */
	public List<Zmiany> getAll(String route_id, String poi_id) {
		List<Zmiany> chats = new ArrayList<Zmiany>();

		Cursor cursor = database.query("historia",
				allColumns, "poi_id = ?", new String[]{String.valueOf(poi_id)},
				null, null, null);

		// On an empty result, moveToFirst finds no row and isAfterLast is already true, so an
		// empty list is returned.
		cursor.moveToFirst();
		Zmiany newChat;
		while (!cursor.isAfterLast()) {
			newChat = cursorToChat(cursor);
			chats.add(newChat);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return chats;
	}

	/**
	 * Clears every row whose _id is at least 1.
	 */
	public void deleteAll(){
		database.delete("historia",
				"_id >= 1"
				,null);
	}
}
