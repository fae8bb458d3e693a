/*
 * Keeps name–value settings as text in the SQLite table settings. open() must run first. Writes go
 * through save(), which always inserts, or through update(), which changes every row with the
 * given name and can first insert a missing name. updateTable() and checkTodayKm() choose between
 * the two by asking checkByName() or by reading rows directly. getByName() returns only the first
 * row with a name.
 */
package com.selvitro.nova.sql.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selvitro.nova.sql.models.Settings;

import java.util.ArrayList;
import java.util.List;

public class SettingsDataSource {

	/**
	 * 1. id
	 * 2. name
	 * 3. value
     */




    // Database fields
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    private String[] allColumns = { "_id", "name", "value"};

    public SettingsDataSource(Context context) {
        dbHelper = new MySQLiteHelper(context);
    }

    /**
     * Reads _id, name and value by position, matching allColumns.
     */
    private Settings cursorToSettings(Cursor cursor) {
        Settings car_number = new Settings();
        car_number.setId(cursor.getLong(0));
        car_number.setName(cursor.getString(1));
        car_number.setValue(cursor.getString(2));
        return car_number;
    }

    /**
     * Every branch yields a fresh writable handle. An already open one is replaced after the
     * helper is closed.
     */
    public void open() throws SQLException {
        if(database==null)
        {
            database = dbHelper.getWritableDatabase();
        }else if(database.isOpen()){
            dbHelper.close();
            database = dbHelper.getWritableDatabase();
        }
        else
        {
            database = dbHelper.getWritableDatabase();
        }
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Inserts without checking for an existing name, so calling it twice with one name leaves two
     * rows.
     */
    public Settings save(String name, String value){

        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        long insertId = database.insert("settings", null,
                values);
        Cursor cursor = database.query("settings",allColumns, "_id = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        Settings newCarNumber = cursorToSettings(cursor);
        cursor.close();
        return newCarNumber;

    }

    /**
     * Keeps the km setting tied to one day. If a stored today_km differs from the passed day,
     * today_km is set to that day and km to "0"; if no today_km row exists, both are inserted. For
     * example, a stored day differing from the argument resets km to "0", while passing the stored
     * day leaves km untouched. Every path returns true.
     */
    public Boolean checkTodayKm(String today){

        List<Settings> Geo_Pos = new ArrayList<Settings>();

        Cursor cursor = database.query("settings",allColumns, "name = 'today_km'", null,null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Settings comment = cursorToSettings(cursor);
            Geo_Pos.add(comment);
            cursor.moveToNext();
        }
        cursor.close();
        if(Geo_Pos.size()>0){

            for(Settings st : Geo_Pos){

                if (!today.equals(st.getValue())) {

                    // check=true makes update insert a missing name first, so a km row appears
                    // even if only today_km existed.
                    update("today_km","" + today,true);
                    update("km","" + "0",true);
                }
            }
            return true;

        }else {
            save("today_km", "" + today);
            save("km","" + "0");
            return true;
        }
    }

    /**
     * Loads all rows with the name only to test whether at least one exists.
     */
    public Boolean checkByName( String name) {
        List<Settings> Geo_Pos = new ArrayList<Settings>();

        Cursor cursor = database.query("settings",allColumns, "name = ?", new String[]{String.valueOf(name)},null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Settings comment = cursorToSettings(cursor);
            Geo_Pos.add(comment);
            cursor.moveToNext();
        }
        cursor.close();
        if(Geo_Pos.size()>0){
            return true;
        }else {
            return false;
        }

    }

    /**
     * With check true and the name absent, save() inserts the value and the UPDATE then writes the
     * same value again, leaving one row. With check false and the name absent, nothing is written.
     * UPDATE errors are dropped.
     */
    public void update(String name, String value, Boolean check) {

        if(check) {
            Boolean hasSet = checkByName(name);
            if (!hasSet) {
                save(name, value);
            }
        }
        ContentValues args = new ContentValues();
        args.put("value", value);
        try {
            database.update("settings", args, "name = ?", new String[]{String.valueOf(name)});
        }
        catch (Exception ex){}
    }

    /**
     * Inserts or updates each item in list order, so a name listed twice ends with its later
     * value.
     */
    public void updateTable(List<Settings> statusy) {

        for(Settings stat : statusy)
        {
            if(checkByName(stat.getName())){

                update(stat.getName(), stat.getValue(), false);

            }else
            {
                save(stat.getName(), stat.getValue());
            }

        }
    }

    public void remove(String name)
    {

    }

    public List<Settings> getAll() {
        List<Settings> Geo_Pos = new ArrayList<Settings>();

        Cursor cursor = database.query("settings",allColumns, "_id >= 1", null,null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Settings comment = cursorToSettings(cursor);
            Geo_Pos.add(comment);
            cursor.moveToNext();
        }
        cursor.close();
        return Geo_Pos;
    }

    /**
     * Returns the first row with the name, or null if none exists.
     */
    public Settings getByName( String name) {
        Settings gp = null;

            Cursor cursor = database.query("settings",
                    allColumns, "name = ?", new String[]{String.valueOf(name)},
                    null, null, null);
            cursor.moveToFirst();
            if(cursor.getCount()>0) {
                gp = cursorToSettings(cursor);
            }
            // make sure to close the cursor
            cursor.close();
        return gp;

    }
}
