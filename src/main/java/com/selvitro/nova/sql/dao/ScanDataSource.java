/*
 * Keeps scan entries in the SQLite table scan, each tied to an imsi. open() must run before the
 * other methods, which all use the handle it sets. save() inserts a row and reads it back by its
 * new _id. getAll() and the delete methods select rows by imsi or by _id. cursorToChat() maps
 * columns by position in allColumns, reading day into created_at and scan_nr into number.
 */
package com.selvitro.nova.sql.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selvitro.nova.sql.models.Scan;

import java.util.ArrayList;
import java.util.List;

public class ScanDataSource {

    // Database fields
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    private String[] allColumns = { "_id", "day", "imsi","scan_nr","to_who","address"};

    public ScanDataSource(Context context) {
        dbHelper = new MySQLiteHelper(context);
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

    /**
     * The cursor must be positioned on a row queried with allColumns; index 1 (day) fills
     * created_at.
     */
    private Scan cursorToChat(Cursor cursor) {
        Scan car_number = new Scan();
        car_number.setId(cursor.getLong(0));
        car_number.setCreated_at(cursor.getString(1));
        car_number.setImsi(cursor.getString(2));
        car_number.setNumber(cursor.getString(3));
        car_number.setTo_who(cursor.getString(4));
        car_number.setAddress(cursor.getString(5));
        return car_number;
    }
    public void close() {
        dbHelper.close();
    }



    /**
     * If insert fails it returns -1, the read-back finds no row, and cursorToChat throws.
     */
    public Scan save(String day, String imsi, String number,String to_who,String address){

        ContentValues values = new ContentValues();
        values.put("day", day);
        values.put("imsi", imsi);
        values.put("scan_nr", number);
        values.put("to_who", to_who);
        values.put("address", address);
        long insertId = database.insert("scan", null,
                values);
        Cursor cursor = database.query("scan",allColumns, "_id = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        Scan newCarNumber = cursorToChat(cursor);
        cursor.close();
        return newCarNumber;

    }

    /**
     * Removes every scan of the imsi; other imsi values are untouched.
     */
    public void deleteAll(String imsi){

        database.delete("scan", "imsi = ?", new String[]{String.valueOf(imsi)});

    }

    public void deleteOne(String id){

        database.delete("scan", "_id = ?", new String[]{String.valueOf(id)});

    }

    /**
     * No ordering is given, so the list order is whatever SQLite returns.
     */
    public List<Scan> getAll( String imsi) {
        List<Scan> Geo_Pos = new ArrayList<Scan>();

        Cursor cursor = database.query("scan",allColumns, "imsi = ?", new String[]{String.valueOf(imsi)},null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Scan comment = cursorToChat(cursor);
            Geo_Pos.add(comment);
            cursor.moveToNext();
        }
        cursor.close();
        return Geo_Pos;
    }
}
