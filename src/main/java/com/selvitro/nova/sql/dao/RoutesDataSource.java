/*
 * Keeps route rows in the SQLite table route and hands them back as Routes objects. open() must
 * run before any other method, because each one uses the database handle it sets; until then that
 * field is null and any query throws NullPointerException. save() looks a row up by external_id
 * and route_type through getByExternalId(), then either rewrites it through update() or inserts a
 * new row. Every reader turns rows into objects through cursorToChat(), which depends on the
 * column order in allColumns. The list and count readers filter by imsi, by literal status
 * strings, and by comparing start_date or end_date as text against today's day formatted
 * yyyy-MM-dd.
 */
package com.selvitro.nova.sql.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selvitro.nova.sql.models.Routes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RoutesDataSource {

	/**
	 * 1. external_id
	 * 2. route_name
	 * 3. route_from
	 * 4. route_to
	 * 5. start_date
     * 6. end_date
     * 7.amount_points
     * 8.route_time
     * 9.route_km
     * 10status
	 */



    // Database fields
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    /**
     * The order here fixes the cursor indexes read by cursorToChat: _id is 0, external_id is 1,
     * and so on up to create_type at 14. Inserting or moving a name shifts every later field onto
     * the wrong setter.
     */
    private String[] allColumns = { "_id", "external_id", "route_name","route_from","route_to","start_date","end_date","amount_points","route_time","route_km","status","imsi","poi_order","route_type","create_type"};

    /**
     * Builds its own helper only; no database handle exists until open() is called.
     */
    public RoutesDataSource(Context context) {
        dbHelper = new MySQLiteHelper(context);
    }

    /**
     * Every branch ends with a fresh writable handle. When the held handle is still open, the
     * helper is closed first and then asked again, so a second open() call does not reuse the
     * earlier handle.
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
     * The database field keeps pointing at the old handle; the next open() call replaces it.
     */
    public void close() {
        dbHelper.close();
    }



    /**
     * Reads the row the cursor is positioned on, by column position, so the cursor must sit on a
     * row queried with allColumns. On an empty or exhausted cursor the first get call throws.
     * Every field except _id is read as a string, so amount_points and route_km stay text.
     */
    private Routes cursorToChat(Cursor cursor) {
        Routes car_number = new Routes();
        car_number.setId(cursor.getLong(0));
        car_number.setExternal_id(cursor.getString(1));
        car_number.setRoute_name(cursor.getString(2));
        car_number.setRoute_from(cursor.getString(3));
        car_number.setRoute_to(cursor.getString(4));
        car_number.setStart_date(cursor.getString(5));
        car_number.setEnd_date(cursor.getString(6));
        car_number.setAmount_points(cursor.getString(7));
        car_number.setRoute_time(cursor.getString(8));
        car_number.setRoute_km(cursor.getString(9));
        car_number.setStatus(cursor.getString(10));
        car_number.setImsi(cursor.getString(11));
        car_number.setPoi_order(cursor.getString(12));
        car_number.setRoute_type(cursor.getString(13));
        car_number.setCreate_type(cursor.getString(14));
        return car_number;
    }

    public Routes save(String external,String name,String from, String todb,String start_date,String end_date,
                       String ammount,String time,String km,String status,String imsi,String poi_order,String route_type,String create_type){

        // The match needs both external_id and route_type, so one external id under two route
        // types gives two separate rows.
        Routes tmp_route =  getByExternalId(external, route_type);
        // An external id of "0" always takes the insert branch, even when a row with "0" and the
        // same type exists, so several rows may carry it. Any other id with a match is updated in
        // place.
        if(tmp_route!=null && !external.equals("0"))
        {
            // The imsi argument is not copied in this branch, so the stored imsi stays. update()
            // also leaves external_id out, and the found object is returned after the write.
            tmp_route.setExternal_id( external);
            tmp_route.setRoute_name( name);
            tmp_route.setRoute_from( from);
            tmp_route.setRoute_to( todb);
            tmp_route.setStart_date( start_date);
            tmp_route.setEnd_date( end_date);
            tmp_route.setAmount_points( ammount);
            tmp_route.setRoute_time( time);
            tmp_route.setRoute_km( km);
            tmp_route.setStatus(status);
            tmp_route.setPoi_order( poi_order);
            tmp_route.setRoute_type( route_type);
            tmp_route.setCreate_type( create_type);
            update(tmp_route);
        }
        else{
            ContentValues values = new ContentValues();
            values.put("external_id", external);
            values.put("route_name", name);
            values.put("route_from", from);
            values.put("route_to", todb);
            values.put("start_date", start_date);
            values.put("end_date", end_date);
            values.put("amount_points", ammount);
            values.put("route_time", time);
            values.put("route_km", km);
            values.put("status", status);
            values.put("imsi", imsi);
            values.put("poi_order", poi_order);
            values.put("route_type", route_type);
            values.put("create_type", create_type);
            // insert returns the new _id, or -1 on failure. The row is read back so the returned
            // object carries the generated _id. With -1 the query finds no row, and cursorToChat
            // throws on the empty cursor.
            long insertId = database.insert("route", null,
                    values);
            Cursor cursor = database.query("route",
                    allColumns, "_id = " + insertId, null,
                    null, null, null);
            cursor.moveToFirst();
            Routes newCarNumber = cursorToChat(cursor);
            cursor.close();
            return newCarNumber;
        }
        return tmp_route;

    }


    /**
     * Sets status 'Zakończono' on every MOBILE row not already in that status, across all imsi
     * values, and this includes 'Anulowano' rows. Rows with a NULL status are left alone, because
     * != yields NULL for them. LIKE without wildcards matches 'MOBILE' while ignoring ASCII case.
     * Any exception is caught and dropped.
     */
    public void closeMobile(){
        ContentValues args = new ContentValues();
        args.put("status",  "Zakończono");
        try {
            database.update("route", args, "status != 'Zakończono' AND create_type LIKE 'MOBILE' ", null);
        }
        catch (Exception ex){}
    }

    /**
     * For each MOBILE route of this imsi whose status is neither 'Zakończono' nor 'Anulowano',
     * reads amount_points as an integer, adds one, and writes it back as text; for example "4"
     * becomes "5". Each row is updated by its _id while the cursor is still being read. A null or
     * non-numeric amount_points throws NumberFormatException out of the loop.
     */
    public void addPointtoMobile(String imsi){

        Cursor cursor = database.query("route",
                allColumns, "imsi = ? AND  status !='Zakończono' AND  status!='Anulowano' AND create_type LIKE 'MOBILE' ", new String[]{String.valueOf(imsi)},
                null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Routes comment = cursorToChat(cursor);
            Integer ilosc_punktów = Integer.parseInt(comment.getAmount_points());
            ilosc_punktów = ilosc_punktów + 1;
            ContentValues args = new ContentValues();
            args.put("amount_points", ""+ilosc_punktów);
            try {
                database.update("route", args, "_id = " + comment.getId(), null);
            }
            catch (Exception ex){}
            cursor.moveToNext();
        }
        cursor.close();
    }
    /**
     * Writes every column except _id and external_id, keyed by the object's _id, so the object
     * must come from a stored row. An id that matches nothing changes nothing. Failures are caught
     * and the caller is not told.
     */
    public void update(Routes route) {
        ContentValues args = new ContentValues();
        args.put("route_name",  route.getRoute_name());
        args.put("route_from",  route.getRoute_from());
        args.put("route_to",  route.getRoute_to());
        args.put("start_date",  route.getStart_date());
        args.put("end_date",  route.getEnd_date());
        args.put("amount_points",  route.getAmount_points());
        args.put("route_time",  route.getRoute_time());
        args.put("route_km",  route.getRoute_km());
        args.put("status",  route.getStatus());
        args.put("imsi",  route.getImsi());
        args.put("poi_order",  route.getPoi_order());
        args.put("route_type",  route.getRoute_type());
        args.put("create_type",  route.getCreate_type());
        try {
            database.update("route", args, "_id = " + route.getId(), null);
        }
        catch (Exception ex){}
    }

    /**
     * Returns every row whose status is 'Market' (ASCII case ignored), for all imsi values, in no
     * specified order.
     */
    public List<Routes> getForMarket( String imsi) {
        Date cDate = new Date();
        String fDate = new SimpleDateFormat("yyyy-MM-dd").format(cDate);
        List<Routes> Geo_Pos = new ArrayList<Routes>();
        Cursor cursor = database.query("route",
                allColumns, "status LIKE 'Market' ", null,
                null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Routes comment = cursorToChat(cursor);
            Geo_Pos.add(comment);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return Geo_Pos;
    }

    /**
     * Upcoming routes for the imsi: start_date on or after today, plus a status other than
     * 'Zakończono', 'W realizacji', 'Anulowano' or 'Market'. Newest _id comes first. Rows with a
     * NULL start_date or status never match.
     */
    public List<Routes> getByDay(String day,String imsi) {
        Date cDate = new Date();
        // Today's day in the device's default time zone. It is spliced into the SQL as a quoted
        // literal and compared as text. A start_date holding today's day followed by a time sorts
        // after the bare day, so it counts as today.
        String fDate = new SimpleDateFormat("yyyy-MM-dd").format(cDate);
        List<Routes> Geo_Pos = new ArrayList<Routes>();

        // The trailing null is the row limit, so all matching rows are returned.
        Cursor cursor = database.query("route",
                allColumns, "imsi = ? AND ( start_date >= '"+fDate+"' AND status !='Zakończono'  AND status !='W realizacji'  ) AND  status!='Anulowano' AND status != 'Market' ", new String[]{String.valueOf(imsi)},
                null, null, "_id DESC",null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Routes comment = cursorToChat(cursor);
            Geo_Pos.add(comment);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return Geo_Pos;
    }

    /**
     * Uses the same date window as getByDay but keeps only rows whose status is exactly 'W
     * realizacji'. getOlderActive covers the days before today.
     */
    public List<Routes> getByDayActive(String day,String imsi) {
        Date cDate = new Date();
        String fDate = new SimpleDateFormat("yyyy-MM-dd").format(cDate);
        List<Routes> Geo_Pos = new ArrayList<Routes>();

        Cursor cursor = database.query("route",
                allColumns, "imsi = ? AND ( start_date >= '"+fDate+"'  AND ( status ='W realizacji'  )  ) ", new String[]{String.valueOf(imsi)},
                null, null, "_id DESC",null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Routes comment = cursorToChat(cursor);
            Geo_Pos.add(comment);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return Geo_Pos;
    }

    /**
     * Today-or-later MOBILE routes of this imsi that are neither 'Zakończono' nor 'Anulowano'.
     * Unlike getByDay, it keeps 'W realizacji' and 'Market' rows and applies no ordering.
     */
    public List<Routes> getByDayMyCreations(String imsi) {
        Date cDate = new Date();
        String fDate = new SimpleDateFormat("yyyy-MM-dd").format(cDate);
        List<Routes> Geo_Pos = new ArrayList<Routes>();
        Cursor cursor = database.query("route",
                allColumns, "imsi = ? AND ( start_date >= '"+fDate+"' AND status !='Zakończono' ) AND  status!='Anulowano' AND create_type LIKE 'MOBILE' ", new String[]{String.valueOf(imsi)},
                null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Routes comment = cursorToChat(cursor);
            Geo_Pos.add(comment);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return Geo_Pos;
    }

    /**
     * Rows of this imsi with status '2'; DeleteDuringCreation removes exactly this set.
     */
    public List<Routes> getInProgress( String imsi) {
        Date cDate = new Date();
        String fDate = new SimpleDateFormat("yyyy-MM-dd").format(cDate);
        List<Routes> Geo_Pos = new ArrayList<Routes>();
        Cursor cursor = database.query("route",
                allColumns, "imsi = ? AND status LIKE '2' ", new String[]{String.valueOf(imsi)},
                null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Routes comment = cursorToChat(cursor);
            Geo_Pos.add(comment);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return Geo_Pos;
    }

    /**
     * Counterpart of getByDay for start_date strictly before today, with the same status
     * exclusions and order. Because < and >= split the same text value, the two lists never share
     * a row.
     */
    public List<Routes> getOlder(String day,String imsi) {
        Date cDate = new Date();
        String fDate = new SimpleDateFormat("yyyy-MM-dd").format(cDate);
        List<Routes> Geo_Pos = new ArrayList<Routes>();

        Cursor cursor = database.query("route",
                allColumns, "imsi = ? AND ( start_date < '"+fDate+"' AND status !='Zakończono' AND status !='W realizacji'  ) AND  status!='Anulowano'  AND status != 'Market' ", new String[]{String.valueOf(imsi)},
                null, null, "_id DESC",null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Routes comment = cursorToChat(cursor);
            Geo_Pos.add(comment);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return Geo_Pos;
    }

    /**
     * Rows of this imsi that are 'W realizacji' and started before today, newest _id first.
     */
    public List<Routes> getOlderActive(String day,String imsi) {
        Date cDate = new Date();
        String fDate = new SimpleDateFormat("yyyy-MM-dd").format(cDate);
        List<Routes> Geo_Pos = new ArrayList<Routes>();

        Cursor cursor = database.query("route",
                allColumns, "imsi = ? AND ( start_date < '"+fDate+"' AND status ='W realizacji'  ) ", new String[]{String.valueOf(imsi)},
                null, null, "_id DESC",null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Routes comment = cursorToChat(cursor);
            Geo_Pos.add(comment);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return Geo_Pos;
    }

    /**
     * Today-or-later rows with status 'Zakończono' or 'Completed', newest first. The date test
     * uses start_date, not end_date.
     */
    public List<Routes> getFinish(String day,String imsi) {
        Date cDate = new Date();
        String fDate = new SimpleDateFormat("yyyy-MM-dd").format(cDate);
        List<Routes> Geo_Pos = new ArrayList<Routes>();

        Cursor cursor = database.query("route",
                allColumns, "imsi = ? AND ( start_date >= '"+fDate+"' AND ( status LIKE 'Zakończono' OR status LIKE 'Completed' ) )", new String[]{String.valueOf(imsi)},
                null, null, "_id DESC",null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Routes comment = cursorToChat(cursor);
            Geo_Pos.add(comment);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return Geo_Pos;
    }

    /**
     * Returns the first matching row, or null when none match. No ordering is given, so when
     * several rows share the pair, which one comes first is not fixed. Each call writes three
     * error-level log lines.
     */
    public Routes getByExternalId( String ext_id,String route_type) {
        Routes gp = null;
        Log.e("getexternal ", "szukamy external "+ext_id);
        Log.e("getexternal ", "szukamy route_type " +route_type);
        Cursor cursor = database.query("route",
                allColumns, "external_id = ? AND route_type = ? ", new String[]{String.valueOf(ext_id), String.valueOf(route_type)},
                null, null, null);
        cursor.moveToFirst();
        Log.e("getexternal ", "szukamy external mamy"+cursor.getCount());
        if(cursor.getCount()>0) {
            gp = cursorToChat(cursor);
        }
        // make sure to close the cursor
        cursor.close();
        return gp;
    }

    /**
     * Matched by local _id passed as text; an unknown id changes nothing, and errors are dropped.
     */
    public void updateStatus(String route_id_local,String status_name) {
        ContentValues args = new ContentValues();
        args.put("status",  status_name);
        try {
            database.update("route", args, "_id = ?", new String[]{String.valueOf(route_id_local)});
        }
        catch (Exception ex){}
    }

    /**
     * Matches on external_id alone, so rows of every route_type that share the id change together.
     */
    public void updateStatusByExternalId(String route_id_external,String status_name) {
        ContentValues args = new ContentValues();
        args.put("status",  status_name);
        try {
            database.update("route", args, "external_id = ?", new String[]{String.valueOf(route_id_external)});
        }
        catch (Exception ex){}
    }
    /**
     * Like updateStatusByExternalId with the status fixed to 'Zakończono', across all route types.
     */
    public void endRote(String route_id_external) {
        ContentValues args = new ContentValues();
        args.put("status",  "Zakończono");
        try {
            database.update("route", args, "external_id = ?", new String[]{String.valueOf(route_id_external)});
        }
        catch (Exception ex){}
    }
    /**
     * Replaces start_date for one local _id. The value should start with yyyy-MM-dd, or the date
     * filters above compare it wrongly.
     */
    public void updateStartDate(String route_id_local,String date) {
        ContentValues args = new ContentValues();
        args.put("start_date",  date);
        try {
            database.update("route", args, "_id = ?", new String[]{String.valueOf(route_id_local)});
        }
        catch (Exception ex){}
    }

    /**
     * Replaces end_date for one local _id. getTodayRoutesFinnCount compares this value as text
     * against today.
     */
    public void updateEndDate(String route_id_local,String date) {
        ContentValues args = new ContentValues();
        args.put("end_date",  date);
        try {
            database.update("route", args, "_id = ?", new String[]{String.valueOf(route_id_local)});
        }
        catch (Exception ex){}
    }

    /**
     * All 'Zakończono' rows of the imsi, with no date limit and no ordering.
     */
    public List<Routes> getEnded(String s, String imsi) {

        List<Routes> Geo_Pos = new ArrayList<Routes>();
        Cursor cursor = database.query("route",
                allColumns, "imsi = ? AND status LIKE 'Zakończono'", new String[]{String.valueOf(imsi)},
                null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Routes comment = cursorToChat(cursor);
            Geo_Pos.add(comment);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return Geo_Pos;

    }

    /**
     * Deletes the same rows getInProgress returns. Unlike the update methods, it lets exceptions
     * propagate.
     */
    public void  DeleteDuringCreation(String imsi)
    {
        database.delete("route", "imsi = ? AND status LIKE '2' ", new String[]{String.valueOf(imsi)});
    }

    /**
     * route_type goes through LIKE, so a % or _ in it acts as a wildcard and ASCII case is
     * ignored. external_id must match exactly.
     */
    public void deleteWithExternalId(String external_route_id,String route_type) {

        database.delete("route", "external_id = ? AND route_type LIKE ? ", new String[]{String.valueOf(external_route_id), String.valueOf(route_type)});

    }

    /**
     * Counts by loading each matching row into a list and taking its size. Rows from today onward
     * count, finished ones included, except 'Anulowano' and 'Market'.
     */
    public Integer  getTodayRoutesCount(String imsi)
    {
        Date cDate = new Date();
        String fDate = new SimpleDateFormat("yyyy-MM-dd").format(cDate);
        List<Routes> Geo_Pos = new ArrayList<Routes>();

        Cursor cursor = database.query("route",
                allColumns, "imsi = ? AND start_date >= '"+fDate+"' AND  status!='Anulowano'  AND status != 'Market' ", new String[]{String.valueOf(imsi)},
                null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Routes comment = cursorToChat(cursor);
            Geo_Pos.add(comment);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return Geo_Pos.size();
    }
    /**
     * Counts 'Zakończono' rows whose end_date is today or later, so a finished row without an
     * end_date is not counted.
     */
    public Integer  getTodayRoutesFinnCount(String imsi)
    {
        List<Routes> Geo_Pos = new ArrayList<Routes>();
        Date cDate = new Date();
        String fDate = new SimpleDateFormat("yyyy-MM-dd").format(cDate);

        Cursor cursor = database.query("route",
                allColumns, "imsi = ? AND status LIKE 'Zakończono' AND end_date >= '"+fDate+"'", new String[]{String.valueOf(imsi)},
                null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Routes comment = cursorToChat(cursor);
            Geo_Pos.add(comment);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return Geo_Pos.size();
    }

    /**
     * Counts every row of the imsi, whatever its status or date.
     */
    public Integer  getAllRouteCount(String imsi)
    {
        List<Routes> Geo_Pos = new ArrayList<Routes>();
        Cursor cursor = database.query("route",
                allColumns, "imsi = ? ", new String[]{String.valueOf(imsi)},
                null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Routes comment = cursorToChat(cursor);
            Geo_Pos.add(comment);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return Geo_Pos.size();
    }
    /**
     * Counts 'Zakończono' rows of the imsi with no date limit.
     */
    public Integer  getFinRouteCount(String imsi)
    {
        List<Routes> Geo_Pos = new ArrayList<Routes>();
        Cursor cursor = database.query("route",
                allColumns, "imsi = ? AND status LIKE 'Zakończono' AND  status!='Anulowano' ", new String[]{String.valueOf(imsi)},
                null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Routes comment = cursorToChat(cursor);
            Geo_Pos.add(comment);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return Geo_Pos.size();
    }

    /**
     * Marks rows 'Anulowano' by external_id and route_type (LIKE). Most readers above then skip
     * them, but getAllRouteCount still counts them and closeMobile can overwrite the status.
     */
    public void cancelRoute(String route_external_id,String route_type) {
        ContentValues args = new ContentValues();
        args.put("status",  "Anulowano");
        try {
            database.update("route", args, "external_id = ? AND route_type LIKE ? ", new String[]{String.valueOf(route_external_id), String.valueOf(route_type)});
        }
        catch (Exception ex){}
    }
}
