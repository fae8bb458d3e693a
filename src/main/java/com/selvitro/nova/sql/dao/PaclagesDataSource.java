/*
 * Reads and writes the packages table through one SQLiteDatabase handle obtained from
 * MySQLiteHelper. The handle starts null, so open must be called before any query or write, and
 * close releases it through the helper. Rows become Packages objects in cursorToChat, which reads
 * columns by position in the allColumns projection. addPackages merges incoming packages by
 * external id, inserting new ones and overwriting the other columns of ones already stored.
 */
package com.selvitro.nova.sql.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selvitro.nova.sql.models.Packages;

import java.util.ArrayList;
import java.util.List;

public class PaclagesDataSource {

	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * The order here fixes the cursor indexes 0 to 9 that cursorToChat reads; adding or reordering
	 * an entry needs the matching change there.
	 */
	private String[] allColumns =  {
	 MySQLiteHelper.COLUMN_packages_ID ,
	 MySQLiteHelper.COLUMN_packages_externalID, 
	 MySQLiteHelper.COLUMN_packages_route_id,
	 MySQLiteHelper.COLUMN_packages_poin_id ,
	 MySQLiteHelper.COLUMN_packages_del_con,
	 MySQLiteHelper.COLUMN_packages_pack_num,
	 MySQLiteHelper.COLUMN_packages_weig,
	 MySQLiteHelper.COLUMN_packages_opis,
	 MySQLiteHelper.COLUMN_packages_status,
	 MySQLiteHelper.COLUMN_packages_capacity
	};

	/**
	 * Only builds the helper; no connection exists until open is called.
	 */
	public PaclagesDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	/**
	 * Reads the cursor's current row, so callers must have moved it onto a row first. The id is
	 * read as a long and the other columns as strings, so a NULL column becomes a null field.
	 */
	private Packages cursorToChat(Cursor cursor) {
		Packages car_number = new Packages();
		car_number.setId(cursor.getLong(0));
		car_number.setExternal_id(cursor.getString(1) );
		car_number.setRoute_id(cursor.getString(2) );
		car_number.setPoint_id(cursor.getString(3) );
		car_number.setDelivery_confirmation(cursor.getString(4) );
		car_number.setPackage_number(cursor.getString(5) );
		car_number.setWeight(cursor.getString(6) );
		car_number.setOpis(cursor.getString(7) );
		car_number.setStatus(cursor.getString(8) );
		car_number.setCapacity(cursor.getString(9) );
		
		
		return car_number;
	}
	
	/**
	 * Inserts the row and then re-reads it, so the returned object carries the generated _id as
	 * well as the stored values.
	 */
	public Packages save(String extr_id, String route_id, String poi_id, String del_con, String pac_num,
						  String weih, String opis, String status,  String capacity ) {
		ContentValues values = new ContentValues();
		
		
		
		values.put(MySQLiteHelper.COLUMN_packages_externalID, extr_id );
		values.put(MySQLiteHelper.COLUMN_packages_route_id, route_id);
		values.put(MySQLiteHelper.COLUMN_packages_poin_id, poi_id);
		values.put(MySQLiteHelper.COLUMN_packages_del_con, del_con);
		values.put(MySQLiteHelper.COLUMN_packages_pack_num, pac_num);
		values.put(MySQLiteHelper.COLUMN_packages_weig, weih);
		values.put(MySQLiteHelper.COLUMN_packages_opis, opis);
		values.put(MySQLiteHelper.COLUMN_packages_status, status );
		values.put(MySQLiteHelper.COLUMN_packages_capacity, capacity );
		
		long insertId = database.insert(MySQLiteHelper.TABLE_packages, null,
				values);
		// The table's _id is an autoincrement integer primary key, so the row id returned by
		// insert is that _id and can be matched directly; it is a long, so concatenating it adds
		// no quoting concerns.
		Cursor cursor = database.query(MySQLiteHelper.TABLE_packages,
				allColumns, MySQLiteHelper.COLUMN_packages_ID + " = " + insertId, null,
				null, null, null);
		cursor.moveToFirst();
		Packages newCarNumber = cursorToChat(cursor);
		cursor.close();
		return newCarNumber;
		
	}

	/**
	 * Every branch ends with a fresh writable handle. When a handle is already open, the helper is
	 * closed first, so handles returned by an earlier open stop working. The first
	 * getWritableDatabase call may run MySQLiteHelper's onCreate or onUpgrade.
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

	
	/**
	 * Closes the helper's connection, but the database field still points to it; a later open sees
	 * isOpen false and takes the last branch.
	 */
	public void close() {
		dbHelper.close();
	}

	/**
	 * Returns the first row whose external_id matches, or null when there is none, which
	 * addPackages uses to choose between insert and update.
	 */
	public Packages getByExternalId(String external_id, String route_id) {
	    Packages packages = null; 
	    Cursor cursor = database.query(MySQLiteHelper.TABLE_packages, allColumns, 
	                                  MySQLiteHelper.COLUMN_packages_externalID + " = ?",
	                                  new String[] { String.valueOf(external_id) }, null, null, null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0)
		{
		 packages = cursorToChat(cursor);
		}
		cursor.close();
		return packages ;
	}

    /**
     * Example: for items with external ids "A" and "B" where only "A" is stored, "A" is updated
     * and "B" inserted. Each item costs one lookup plus one write, with no enclosing transaction,
     * so an exception part-way leaves the earlier items written.
     */
    public void addPackages(List<Packages> points) {
        for(Packages stat: points){
            Packages tmp_poi =  getByExternalId(stat.getExternal_id(), stat.getRoute_id());
            if(tmp_poi == null)
            {
                save(stat.getExternal_id(), stat.getRoute_id(), stat.getPoint_id(), stat.getDelivery_confirmation(), stat.getPackage_number(),
                        stat.getWeight(), stat.getOpis(), stat.getStatus(), stat.getCapacity());
            }
            else
            {
                update(stat.getExternal_id(), stat.getRoute_id(), stat.getPoint_id(), stat.getDelivery_confirmation(), stat.getPackage_number(),
                        stat.getWeight(), stat.getOpis(), stat.getStatus(), stat.getCapacity());
            }
        }
    }

    /**
     * Overwrites every column except external_id and _id on all rows whose external_id equals
     * extr_id; if none match, nothing is written.
     */
    public void update(String extr_id, String route_id, String poi_id, String del_con, String pac_num,
                      String weih, String opis, String status,  String capacity ){
        ContentValues args = new ContentValues();
        args.put(MySQLiteHelper.COLUMN_packages_route_id, route_id);
        args.put(MySQLiteHelper.COLUMN_packages_poin_id, poi_id);
        args.put(MySQLiteHelper.COLUMN_packages_del_con, del_con);
        args.put(MySQLiteHelper.COLUMN_packages_pack_num, pac_num);
        args.put(MySQLiteHelper.COLUMN_packages_weig, weih);
        args.put(MySQLiteHelper.COLUMN_packages_opis, opis);
        args.put(MySQLiteHelper.COLUMN_packages_status, status);
        args.put(MySQLiteHelper.COLUMN_packages_capacity, capacity);
        try {
            database.update(MySQLiteHelper.TABLE_packages, args, MySQLiteHelper.COLUMN_packages_externalID + " = ?",
                    new String[] { String.valueOf(extr_id) });
        } catch (Exception e) {
        }
    }

	/**
	 * Both ids are compared as text against the stored route_id and point_id. The result is empty,
	 * never null, when nothing matches.
	 */
	public List<Packages> getByRoutePoi(String route_external_id, String poi_id_external) {
	    List<Packages> Geo_Pos = new ArrayList<Packages>();  
	    Cursor cursor = database.query(MySQLiteHelper.TABLE_packages, allColumns, 
	                                  MySQLiteHelper.COLUMN_packages_route_id + " = ? AND "
	                                  + MySQLiteHelper.COLUMN_packages_poin_id + " = ? ",
	                                  new String[] { String.valueOf(route_external_id), String.valueOf(poi_id_external) },
	                                  null, null, null);
		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop body
		// never runs.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) { 
		    Packages comment = cursorToChat(cursor);
		    Geo_Pos.add(comment);
	        cursor.moveToNext();
	   }

	    cursor.close();
	    return Geo_Pos;
    }

	/**
	 * Removes every package row with the given route_id and returns nothing, so callers cannot
	 * tell how many rows were deleted.
	 */
	public void deleteForRoute(String route_id) {
		database.delete(MySQLiteHelper.TABLE_packages, MySQLiteHelper.COLUMN_packages_route_id
				+ " = ?", new String[] { String.valueOf(route_id) });
		
	}	
}
