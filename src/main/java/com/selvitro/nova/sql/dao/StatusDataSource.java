/*
 * Maps rows of the "status" table to Status objects and back, through a database handle that open
 * sets and every other method reads, so open must run before any query or write. updateTable is
 * the sync entry point. It first marks every row inactive, then for each incoming Status it either
 * updates the row with the same name (found by checkByName) or inserts a new one through save.
 * Names missing from the list keep active "0" and drop out of getAll. cursorToStatus turns the
 * current cursor row into a Status using the column order fixed in allColumns.
 */
package com.selvitro.nova.sql.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selvitro.nova.sql.models.Status;

import java.util.ArrayList;
import java.util.List;

public class StatusDataSource {

	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * Column order here is the index order cursorToStatus reads: index 0 is _id and index 6 is
	 * grupa.
	 */
	private String[] allColumns = {"_id", "name", "value", "color", "active", "types", "grupa"};

	public StatusDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	/**
	 * If a handle already exists and is open, the helper is closed first and a fresh writable
	 * handle is taken; in every branch database ends up as the helper's writable database.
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

	/**
	 * Closes through the helper; the database field keeps its old reference, which the next call
	 * to open replaces.
	 */
	public void close() {
		dbHelper.close();
	}

	public Status save(String name,String value,String color,String active,String types,String grupa) {
		ContentValues values = new ContentValues();
		// Apostrophes are removed before storing, e.g. "O'Neil" is stored as "ONeil", so
		// getByName, checkByName and update, which strip the same way, find it again.
		name = name.replace("'","");
		values.put("name", name);
		values.put("value", value);
		values.put("color", color);
		values.put("active", active);
		values.put("types", types);
		values.put("grupa", grupa);
		// The id returned by insert selects the one row read back, so the caller gets the stored
		// Status with its generated _id.
		long insertId = database.insert("status", null,
				values);
		Cursor cursor = database.query("status",
				allColumns, "_id = " + insertId, null,
				null, null, null);
		cursor.moveToFirst();
		Status newMessage = cursorToStatus(cursor);
		cursor.close();
		return newMessage;
	}
	
	   public Status getByName(String name) {
		   name = name.replace("'","");
	        Cursor cursor = database.query("status", allColumns, "name = '"
	                + name + "'", null, null, null, null);

	        cursor.moveToFirst();
	        Status newMessage = cursorToStatus(cursor);
	        cursor.close();
	        return newMessage;
	    }
	   
		public void updateTable(List<Status> statusy)
		{
			
		ContentValues args = new ContentValues();
		// Every row with a positive _id gets active "0" before the list is applied; rows whose
		// name is not in the list keep that value.
		args.put("active", "0");
		try {
		database.update("status", args,  "_id > 0", null);
		}catch(Exception e)
		{
			
		}
			Status stat;
			// With list [A, B] and only A stored, A goes through update and B through save,
			// leaving both active as given.
			for(int i=0;i<statusy.size();i++)
			{
				stat = statusy.get(i);
				if(checkByName(stat.getName())){
					update(stat.getName(),stat.getValue(),stat.getColor(),stat.getActive(),stat.getTypes(),stat.getGrupa());
				}
				else
				{
					save(stat.getName(),stat.getValue(),stat.getColor(),stat.getActive(),stat.getTypes(),stat.getGrupa());
				}

			}

		}
	    /**
	     * Matches on the exact name, apostrophes stripped as save strips them, and changes every row
	     * with that name. The name itself is never changed.
	     */
	    public void update(String name,String value,String color,String active,String types,String grupa) {

	    	ContentValues args = new ContentValues();
			args.put("value", value);
			args.put("color", color);
			args.put("active", active);
			args.put("types", types);
			args.put("grupa", grupa);
			try {
	        database.update("status", args, "name = ?", new String[]{String.valueOf(name).replace("'","")});
			}catch(Exception e)
			{
				
			}
	    }

	/**
	 * Returns every row whose active column is anything other than "0", in the order the query
	 * yields them.
	 */
	public List<Status> getAll( String name) {
		List<Status> statusy = new ArrayList<Status>();
		Cursor cursor = database.query("status",
				allColumns, "active != '0'", null,
				null, null, null);

		cursor.moveToFirst();
		Status newStatus;
		while (!cursor.isAfterLast()) {
			newStatus = cursorToStatus(cursor);
			statusy.add(newStatus);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return statusy;
	}

	public Status getByValue(String value)
	{
		Status status = null;
		Cursor cursor = database.query("status",
allColumns, "value = ?", new String[]{String.valueOf(value)},
null, null, null);
		cursor.moveToFirst();

		// Returns null when no row has this value; with several matches only the first row
		// returned is used.
		if(cursor.getCount() >= 1) {
			status = cursorToStatus(cursor);
		}
		cursor.close();
		return status;
	}

	/**
	 * Matches the name exactly through a bound argument, without stripping apostrophes, and
	 * returns that row's value column.
	 */
	public String getStatusValue(String message) {
			Cursor cursor = database.query("status",
					allColumns, "name = ?", new String[]{String.valueOf(message)},
					null, null, null);
			cursor.moveToFirst();
			Status status = cursorToStatus(cursor);
			cursor.close();
			return status.getValue();
	}

	
	   /**
	    * True when a row has exactly this name, apostrophes stripped.
	    */
	   public Boolean checkByName(String name) {
		   name = name.replace("'","");
		   List<Status> statusy = new ArrayList<Status>();
	        Cursor cursor = database.query("status", allColumns, "name = ?",
	                new String[]{name}, null, null, null);

	        cursor.moveToFirst();

	        Status newStatus;
	        while (!cursor.isAfterLast()) {
	            newStatus = cursorToStatus(cursor);
	            statusy.add(newStatus);
	            cursor.moveToNext();
	        }
	        // Make sure to close the cursor
	        cursor.close();
	        // Any matching row gives true, so duplicate names still count as one match.
	        if(statusy.size()>0)
	        {
	        	return true;
	        }
	        else
	        {
	        	return false;
	        }
	    }

	/**
	 * Reads by column position, so the cursor must come from a query with allColumns.
	 */
	private Status cursorToStatus(Cursor cursor) {
		Status status = new Status();
		status.setId(cursor.getLong(0));
		status.setName(cursor.getString(1));
		status.setValue(cursor.getString(2));
		status.setColor(cursor.getString(3));
		status.setActive(cursor.getString(4));
		status.setTypes(cursor.getString(5));
		status.setGrupa(cursor.getString(6));
		return status;
	}
}
