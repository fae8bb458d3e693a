/*
 * Stores chat messages in the "chat" table and reads them back as Chat objects, through a
 * MySQLiteHelper that each instance owns. Callers must call open() before any other method,
 * because every query uses the database field that open() fills; close() releases the helper. save
 * returns the inserted row by reading it back by its new _id. All reads map rows with
 * cursorToChat, which depends on the order of allColumns. getAll marks rows through Field7, and
 * the guest branch of getCount filters on that column.
 */
package com.selvitro.nova.sql.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selvitro.nova.sql.models.Chat;

import java.util.ArrayList;
import java.util.List;

public class ChatDataSource {
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * The order matters because cursorToChat reads by index: column 0 must stay _id, column 9
	 * external_id, and so on.
	 */
	private String[] allColumns = { "_id", "text", "is_user", "sender_id", "chat_id","date_add","Field7", "imsi","who_write","external_id" };

	public ChatDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	
	 /**
	  * A null handle is opened directly, and an open one is dropped by closing the helper first.
	  * Each call ends by asking the helper for a fresh writable handle.
	  */
	 public void open() throws SQLException {
		 if(database == null){
			 database = dbHelper.getWritableDatabase();
		 }else if(database.isOpen()){
			 dbHelper.close();
			 database = dbHelper.getWritableDatabase();
		 }else{
			 database = dbHelper.getWritableDatabase();
		 }	    
	  }

	/**
	 * The cursor must sit on a valid row. Columns map by position to allColumns, and all of them
	 * except _id are read as strings.
	 */
	private Chat cursorToChat(Cursor cursor) {
		Chat car_number = new Chat();
		car_number.setId(cursor.getLong(0));
		car_number.settext(cursor.getString(1));		 
		car_number.setIsUser(cursor.getString(2));
		car_number.setSenderId(cursor.getString(3));
		car_number.setChatId(cursor.getString(4));
		car_number.setDateAdd(cursor.getString(5));
		car_number.setField(cursor.getString(6));
		car_number.setImsi(cursor.getString(7));
		car_number.setWhoWrite(cursor.getString(8));
		car_number.setExternal_id(cursor.getString(9));
		return car_number;
	}
	
	public void close() {
	    dbHelper.close();
	};

	
	public Chat save(String text, String is_user, String senderId, String chatId,String date_add,String Field7,String imsi,String who_write,String external_id) {
		
		
		ContentValues values = new ContentValues();
		values.put("text", text);	 
		values.put("is_user", is_user);		
		values.put("sender_id", senderId);
		values.put("chat_id", chatId);
		values.put("date_add", date_add);
		values.put("Field7", Field7);
		values.put("imsi", imsi);
		values.put("who_write", who_write);
		values.put("external_id", external_id);
										
		
		// insert returns the new rowid, or -1 if it fails, in which case the query below finds no
		// row to map.
		long insertId = database.insert("chat", null, values);
		Cursor cursor = database.query("chat", allColumns, "_id = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		Chat newCarNumber = cursorToChat(cursor);
		cursor.close();
		return newCarNumber;
	}

	
	public void deleteAll() {
		// Matches every row with a positive _id, which covers the ids SQLite assigns to rows
		// inserted through save.
		database.delete("chat", "_id >= 1", null);
	}
	
	public List<Chat> getAll(String imsi){
		
		
		ContentValues args = new ContentValues(); 
		args.put("Field7", "1"); 
		
		try{
			
			// Rows whose sender_id equals imsi get Field7 = "1". Any failure is ignored, so the
			// read below still runs.
			database.update("chat", args, " sender_id = ?", new String[] { imsi });
		}catch(Exception e){
			
		}
		
		Log.e("string", "pobieramy chat dla "+imsi);
		List<Chat> Geo_Pos = new ArrayList<Chat>();
		// LIKE compares ASCII case-insensitively and treats % and _ in imsi as wildcards; without
		// them it matches the exact value.
		Cursor cursor = database.query("chat", allColumns, " imsi LIKE ? ", new String[] { imsi }, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Chat comment = cursorToChat(cursor);
			Geo_Pos.add(comment);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return Geo_Pos;		
	}

	
	public Integer getCount(Boolean isGuest){
		
	
		List<Chat> Geo_Pos = new ArrayList<Chat>();
        Cursor cursor;
        // With isGuest true, only rows with is_user 0 and Field7 0 count, so rows already marked
        // by getAll drop out. Otherwise every row with a positive _id counts. A null isGuest
        // throws on unboxing.
        if(isGuest) {
            cursor = database.query("chat", allColumns, "is_user = 0 AND Field7 = 0", null, null, null, null);
        }else{
            cursor = database.query("chat", allColumns, " _id >= 1", null, null, null, null);
        }

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Chat comment = cursorToChat(cursor);
			Geo_Pos.add(comment);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		// The count is the size of the mapped list, so every matching row is first built into a
		// Chat.
		int ile = Geo_Pos.size();
		return ile;
	}
	
	public Chat getById(String id){
		// id is bound as a parameter. The row must exist, because cursorToChat reads the first row
		// without a check.
		Cursor cursor = database.query("chat", allColumns, "_id = ?", new String[] { id }, null, null, null);
		cursor.moveToFirst();
		Chat newCarNumber = cursorToChat(cursor);
		cursor.close();
		return newCarNumber; 
	}

}
