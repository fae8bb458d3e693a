/*
 * Keeps GPS fixes in the geo_position table. createGeoPos turns the coordinates and speed into
 * fixed-width strings and inserts them as unsent. The list methods read the oldest rows by
 * ascending _id. SetSended stamps a row as sent, together with the pack id it went out in, so
 * getPosFromPack can find that batch later. open() must run before any query and close() releases
 * the helper, and many failures come back as null, a partial or empty list, or a zero count rather
 * than an exception.
 */
package com.selvitro.nova.sql.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selvitro.nova.sql.models.GeoPosition;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GeoPositionDataSource {
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * cursorToGeoPos reads by index, so it must match this order. Index 3 (sended) is selected but
	 * not copied.
	 */
	private String[] allColumns = { "_id", "lon", "lat", "sended", "add_date", "azim", "speed", "azim_change","pack_id" };

	public GeoPositionDataSource(Context context) {
		// Any exception here is swallowed and leaves dbHelper null.
		try {
			dbHelper = new MySQLiteHelper(context);
		}catch(Exception e){			
			
		}
	}

	/**
	 * Only the first-open branch catches failures; when it does, database stays null.
	 */
	public void open() throws SQLException {
		if(database == null){
			try {
				database = dbHelper.getWritableDatabase();
			}catch(Exception e){
			}
		}else if(database.isOpen()){
			dbHelper.close();
			database = dbHelper.getWritableDatabase();
		}else{
			database = dbHelper.getWritableDatabase();
		}	    
	}

	public void close() {
		dbHelper.close();
	};
	
	public GeoPosition createGeoPos(String lon, String lat, String date_add,
			String speed,String azim,String azim_change) {

		ContentValues values = new ContentValues();

		// Removing the dot and fixing the width at 9 characters gives a digit string. For example,
		// "21.01" becomes "2101" and is right-padded to "210100000", while "52.22970013" becomes
		// "5222970013" and is cut to "522297001". A minus sign counts toward the 9 characters.
		lon = lon.replace(".", "");

		if (lon.length() < 9) {
			int brak = 9 - lon.length();
			for (int i = 0; i < brak; i++) {
				lon = lon + "0";
			}
		} else if (lon.length() > 9) {
			lon = lon.substring(0, 9);
		}

		lat = lat.replace(".", "");

		if (lat.length() < 9) {
			int brak = 9 - lat.length();
			for (int i = 0; i < brak; i++) {
				lat = lat + "0";
			}
		} else if (lat.length() > 9) {
			lat = lat.substring(0, 9);
		}

		// Speed is left-padded to at least 3 characters, so "7" becomes "007". Longer values are
		// kept whole.
		if (speed.length() < 3) {
			int brak = 3 - speed.length();
			for (int i = 0; i < brak; i++) {
				speed = "0"+speed;
			}
		}

		values.put("lon", lon);
		values.put("lat", lat);
		values.put("sended", false);
		values.put("add_date", date_add);
		values.put("azim", azim);
		values.put("speed", speed);
		values.put("azim_change", azim_change);
		// pack_id starts out as the padded speed, and SetSended overwrites it once the row is
		// sent.
		values.put("pack_id", ""+speed);

		GeoPosition newCarNumber = null;
		// If the insert or the read-back throws, the method returns null.
		try {
			long insertId = database.insert("geo_position", null, values);
			Cursor cursor = database.query("geo_position", allColumns, "_id = "
					+ insertId, null, null, null, null);
			cursor.moveToFirst();
			newCarNumber = cursorToGeoPos(cursor);
			cursor.close();
		}catch (Exception e){}

		return newCarNumber;
	}
	
	public void deleteGeoPos(GeoPosition carnumber) {
		// A row is deleted only when the object's class declares at least one method and its id is
		// positive. An object with id 0 deletes nothing.
		Method[] methods = carnumber.getClass().getDeclaredMethods();

		if (methods.length != 0) {

			long id = carnumber.getId();
			if (id > 0) {
				database.delete("geo_position", "_id = " + id, null);
			}
		}
	}
	
	public List<GeoPosition> getAllGeoPos() {
		List<GeoPosition> Geo_Pos = new ArrayList<GeoPosition>();
		Cursor cursor = database.query("geo_position", allColumns, null, null,null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			GeoPosition comment = cursorToGeoPos(cursor);
			Geo_Pos.add(comment);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return Geo_Pos;
	}
	
	public List<GeoPosition> getNumberOfPositions(Integer number_of_positions) {
		Long tsLong = 0l; 
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");	
		
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR, -1);	
		
		String dt = sdf.format(c.getTime());
		
		try {
			Date d = sdf.parse(dt);
			tsLong = d.getTime() / 1000;
		} catch (ParseException e) {
			e.printStackTrace();
		}
				
		List<GeoPosition> Geo_Pos = new ArrayList<GeoPosition>();			
		Cursor cursor;
		
		
		// Sorting by _id ascending with a LIMIT returns the oldest number_of_positions rows. A
		// mapping error ends the loop early, and the rows read so far are returned.
		cursor = database.query("geo_position", allColumns, null, null,null, null, "_id", ""+number_of_positions);
		
		try {		
			
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				GeoPosition comment = cursorToGeoPos(cursor);
				Geo_Pos.add(comment);
				cursor.moveToNext();
			}
		}catch (Exception e){
			
		}
		// make sure to close the cursor
		cursor.close();
		return Geo_Pos;
	}
	
	public List<GeoPosition> getTop5() {
		Long tsLong = 0l; 
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");	
		
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR, -1);	
		
		String dt = sdf.format(c.getTime());
		
		try {
			Date d = sdf.parse(dt);
			tsLong = d.getTime() / 1000;
		} catch (ParseException e) {
			e.printStackTrace();
		}
				
		List<GeoPosition> Geo_Pos = new ArrayList<GeoPosition>();			
		Cursor cursor;
		
		
		// The limit "4" gives at most the four rows with the lowest _id.
		cursor = database.query("geo_position", allColumns, null, null,null, null, "_id", "4");
		
		try {		
			
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				GeoPosition comment = cursorToGeoPos(cursor);
				Geo_Pos.add(comment);
				cursor.moveToNext();
			}
		}catch (Exception e){
			
		}
		// make sure to close the cursor
		cursor.close();
		return Geo_Pos;
	}
	
	public List<GeoPosition> get1000Positions() {
		Long tsLong = 0l; 
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");	
		
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR, -1);	
		
		String dt = sdf.format(c.getTime());
		
		try {
			Date d = sdf.parse(dt);
			tsLong = d.getTime() / 1000;
			Log.e("*", ""+tsLong);
			Log.e("*", ""+dt);
		} catch (ParseException e) {
			e.printStackTrace();
		}
				
		List<GeoPosition> Geo_Pos = new ArrayList<GeoPosition>();			
		Cursor cursor;
		
		
		// Returns up to 1000 rows, starting from the lowest _id.
		cursor = database.query("geo_position", allColumns, null, null,null, null, "_id", "1000");
		
		try {		
			
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				GeoPosition comment = cursorToGeoPos(cursor);
				Geo_Pos.add(comment);
				cursor.moveToNext();
			}
		}catch (Exception e){
			
		}
		// make sure to close the cursor
		cursor.close();
		return Geo_Pos;
	}
	
	
	public void SetSended(GeoPosition geopos,String pack_id){
		
		long idip = geopos.getId();
		
		ContentValues args = new ContentValues(); 
		// Marks one row as sent and records its pack. The id comes from the object, so the object
		// must have been read from this table.
		args.put("sended", true); 
		args.put("pack_id", pack_id); 
		
		database.update("geo_position", args, "_id = "+idip, null);
		
	}
	
	public List<GeoPosition> getPosFromPack(String pack_id){
		
		List<GeoPosition> Geo_Pos = new ArrayList<GeoPosition>();
		// pack_id goes into the WHERE text as is, without quotes or binding, so it must be
		// something SQLite can parse as an expression.
		Cursor cursor = database.query("geo_position", allColumns, "pack_id = "+pack_id, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			GeoPosition comment = cursorToGeoPos(cursor);
			Geo_Pos.add(comment);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return Geo_Pos;
	}
	
	public Integer getTotalCountNet(){
		
		Long tsLong = 0l; 
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");	
		
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR, -1);	
		
		String dt = sdf.format(c.getTime());
		
		try {
			Date d = sdf.parse(dt);
			tsLong = d.getTime() / 1000;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// get the number of rows in the table.
		int numRows = 0;
		
		try{
		// Counts every row in the table and returns 0 if the query fails.
		Cursor mCount= database.rawQuery("select count(*) from geo_position ", null);
			mCount.moveToFirst();
			numRows= mCount.getInt(0);
			mCount.close();
		}catch(Exception e){
			
		}
		return numRows;
		
	}
	
	public Integer getTotalCount(){
		
		Long tsLong = 0l; 
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");	
		
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR, -1);	
		
		String dt = sdf.format(c.getTime());
		
		try {
			Date d = sdf.parse(dt);
			tsLong = d.getTime() / 1000;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// get the number of rows in the table.
		int numRows = 0;
		
		try{
		// Does the same whole-table count as getTotalCountNet, with 0 on failure.
		Cursor mCount= database.rawQuery("select count(*) from geo_position  ", null);
			mCount.moveToFirst();
			numRows= mCount.getInt(0);
			mCount.close();
		}catch(Exception e){
			
		}
		return numRows;
		
		
	}
			
	private GeoPosition cursorToGeoPos(Cursor cursor) {
		GeoPosition car_number = new GeoPosition();
		car_number.setId(cursor.getLong(0));
		car_number.setLon(cursor.getString(1));
		car_number.setLat(cursor.getString(2));
		// sended is set to false here instead of being read from column 3, so returned objects
		// don't show whether the stored row was sent.
		car_number.setSended(false);
		car_number.setAddDate(cursor.getString(4));
		car_number.setAzim(cursor.getString(5));
		car_number.setSpeed(cursor.getString(6));
		car_number.setAzimC(cursor.getString(7));
		car_number.setPackId(cursor.getString(8));
		
		return car_number;
	}
}
