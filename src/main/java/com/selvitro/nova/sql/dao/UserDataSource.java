/*
 * Writes user rows into the "user" table and returns each one as a User read back by its new id.
 * open must run first so the shared database field is set, and close releases it through the
 * helper. cursorToChat maps a row to a User by its position in allColumns.
 */
package com.selvitro.nova.sql.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selvitro.nova.sql.models.User;

public class UserDataSource {
	  // Database fields
	  private SQLiteDatabase database;
	  private MySQLiteHelper dbHelper;
	  /**
	   * Index order used by cursorToChat: 0 is _id through 5, which is login.
	   */
	  private String[] allColumns = { "_id", "companyName", "postAddress", "proxyAddress", "role", "login"
	  };

	  public UserDataSource(Context context) {
	    dbHelper = new MySQLiteHelper(context);
	  }

		/**
		 * A handle that is already open is closed through the helper and replaced, so repeated
		 * calls end with a fresh writable database.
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
	  
	  private User cursorToChat(Cursor cursor) {
		   User	user = new User();
		   user.setId(cursor.getLong(0));
		   user.setCompanyName(cursor.getString(1));
		   user.setPostAddress(cursor.getString(2));
		   user.setProxyAddress(cursor.getString(3));
		   user.setRole(cursor.getString(4));
		   user.setLogin(cursor.getString(5));
		    return user;
		  }

	  
	  public void close() {
		  dbHelper.close();
		}
	  
	  
		  public User save(String company,String post_adr,String proxy,String role,String login) {
		    ContentValues values = new ContentValues();
		    values.put("companyName", company);
		    values.put("postAddress", post_adr);
		    values.put("proxyAddress", proxy);
		    values.put("role", role);
		    values.put("login", login);

		    
		    // The id returned by insert selects the single row read back, giving the caller the
		    // stored User with its _id set.
		    long insertId = database.insert("user", null,
		        values);
		    Cursor cursor = database.query("user",
		        allColumns, "_id = " + insertId, null,
		        null, null, null);
		    cursor.moveToFirst();
		    User newMessage = cursorToChat(cursor);
		    cursor.close();
		    return newMessage;
		  }
}
