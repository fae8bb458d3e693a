/*
 * Queues GPS points in the gpspoint table for sending. save inserts each point with is_sended "0",
 * and getLastPoints and getLastOne read the oldest unsent rows. setAsSend flags a batch of ids as
 * sent, deleteSend removes the flagged rows, and getToSend counts either group. open() must be
 * called before any query because it fills the database field, and close() releases the instance's
 * own MySQLiteHelper.
 */
package com.selvitro.nova.sql.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selvitro.nova.sql.models.GpsPoint;

import java.util.ArrayList;
import java.util.List;

public class GpsPointDataSource {

	private SQLiteDatabase database;

	private MySQLiteHelper dbHelper;

	/**
	 * cursorToPosition reads these by index: index 1 is latitude, 2 is longitude and 5 is
	 * data_add.
	 */
	private String[] allColumns = { "_id", "latitude", "longitude", "speed",
			"is_sended","data_add" };

	public GpsPointDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	/**
	 * Each call ends by asking the helper for a writable handle, closing the helper first if a
	 * handle is already open.
	 */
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

	public void close() {
		dbHelper.close();
	};

	private GpsPoint cursorToPosition(Cursor cursor) {
		GpsPoint car_number = new GpsPoint();
		car_number.setId(cursor.getLong(0));
		car_number.setLat(cursor.getString(1));
		car_number.setLon(cursor.getString(2));
		car_number.setSpeed(cursor.getString(3));
		car_number.setIsSended(cursor.getString(4));
		car_number.setDateAdd(cursor.getString(5));
		return car_number;
	}
	
	public GpsPoint save(String lat, String lon, String speed,String dat) {
			
		ContentValues values = new ContentValues();
		values.put("latitude", lat);
		values.put("longitude", lon);
		values.put("speed", speed);
		values.put("is_sended", "0");
		values.put("data_add", dat);

		// The new rowid drives the read-back, so the returned point carries its stored is_sended
		// "0".
		long insertId = database.insert("gpspoint", null, values);
		Cursor cursor = database.query("gpspoint", allColumns, "_id = "
				+ insertId, null, null, null, null);
		cursor.moveToFirst();
		GpsPoint newCarNumber = cursorToPosition(cursor);
		cursor.close();
		return newCarNumber;
	}

	public void send() {

	}

	
	
	public List<GpsPoint> getLastPoints() {
		List<GpsPoint> Geo_Pos = new ArrayList<GpsPoint>();
		// Sorting by _id ascending with a limit of 4 gives the four oldest unsent points, or
		// fewer.
		Cursor cursor = database.query("gpspoint", allColumns,
				" is_sended = 0", null, null, null, "_id", "4");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			GpsPoint comment = cursorToPosition(cursor);
			Geo_Pos.add(comment);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return Geo_Pos;
	}

	public void setAsSend(String ids) {

		ContentValues args = new ContentValues(); 
		args.put("is_sended", "1"); 
		
		try{
			
			// ids is spliced into the IN list, so it must be comma-separated ids such as "3,5,8".
			// Errors are ignored.
			database.update("gpspoint", args, "_id IN ( "+ids+")", null);
		}catch(Exception e){
			
		}
		
		
		
	}
	
	public Integer getToSend(Boolean to_send){
		List<GpsPoint> Geo_Pos = new ArrayList<GpsPoint>();
        Cursor cursor;
        // true counts sent rows and false counts unsent ones; every matching row is mapped before
        // the list size is taken.
        if(to_send) {
            cursor = database.query("gpspoint", allColumns, "is_sended = 1", null, null, null, null);
        }else{
            cursor = database.query("gpspoint", allColumns, " is_sended = 0", null, null, null, null);
        }

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			GpsPoint comment = cursorToPosition(cursor);
			Geo_Pos.add(comment);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		int ile = Geo_Pos.size();
		return ile;
	}
	
	public void deleteSend(){
		database.delete("gpspoint", "is_sended = 1", null);
	}
	public GpsPoint getLastOne() {
		// Picks the oldest unsent point. At least one such point must exist, because the first row
		// is read without a check.
		Cursor cursor = database.query("gpspoint", allColumns,
				" is_sended = 0", null, null, null, "_id", "1");
		cursor.moveToFirst();
		GpsPoint newCarNumber = cursorToPosition(cursor);
		cursor.close();
		return newCarNumber;
	}
	
	

}
