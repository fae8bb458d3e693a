/*
 * Reads and writes route point rows in the route_points SQLite table, using a database handle that
 * open() must set before any other method is called. Every query maps its rows to RoutePoint
 * objects through one positional mapper, which relies on the order of allColumns. addPoints merges
 * a list of points by inserting unknown ones and updating known ones, matched on external id,
 * route id and point number. setStatus and the insert path of addPoints also hand a timestamped
 * record to a ZmianyDataSource, while the other setters only change the row.
 */
package com.selvitro.nova.sql.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selvitro.nova.sql.models.RoutePoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RoutePointDataSource {

    // Database fields
    private SQLiteDatabase database;
    /**
     * Supplies the writable database in open() and is closed by close(), so closing it affects the
     * handle that the queries use.
     */
    private MySQLiteHelper dbHelper;
    /**
     * Kept only so that each ZmianyDataSource created by setStatus and addPoints gets the same
     * context.
     */
    private Context co;
    /**
     * Order matters: cursorToChat reads by index, so index 0 must stay _id and index 17 must stay
     * gln. Any column added here must also be read at the matching index there.
     */
    private String[] allColumns = {
            "_id",
            "external_id",
            "route_id",
            "point_name",
            "point_number",
            "planned_arrival",
            "planned_departure",
            "address",
            "km",
            "stop_time",
            "drive_time",
            "lat",
            "lon",
            "phone",
            "status",
            "real_start",
            "real_stop",
            "gln",
    };

    public RoutePointDataSource(Context context) {
        co = context;
        dbHelper = new MySQLiteHelper(context);
    }

    /**
     * All three branches end with a fresh getWritableDatabase call. When the handle is still open,
     * the helper is closed first, so a second open() replaces the old handle instead of reusing
     * it.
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
    }

    /**
     * Reads the row the cursor is currently on by column position, matching allColumns. The caller
     * must have moved the cursor onto a row and must have queried with allColumns. Every value
     * except _id is read as a string.
     */
    private RoutePoint cursorToChat(Cursor cursor) {
        RoutePoint car_number = new RoutePoint();
        car_number.setId(cursor.getLong(0));
        car_number.setExternal_id(cursor.getString(1));
        car_number.setRoute_id(cursor.getString(2));
        car_number.setPoint_name(cursor.getString(3));
        car_number.setPoint_number(cursor.getString(4));
        car_number.setPlanned_arrival(cursor.getString(5));
        car_number.setPlanned_departure(cursor.getString(6));
        car_number.setAddress(cursor.getString(7));
        car_number.setKm(cursor.getString(8));
        car_number.setStop_time(cursor.getString(9));
        car_number.setDrive_time(cursor.getString(10));
        car_number.setLat(cursor.getString(11));
        car_number.setLon(cursor.getString(12));
        car_number.setPhone(cursor.getString(13));
        car_number.setStatus(cursor.getString(14));
        car_number.setReal_start(cursor.getString(15));
        car_number.setReal_stop(cursor.getString(16));
        car_number.setGln(cursor.getString(17));
        return car_number;
    }

    /**
     * Inserts a full row and then queries it back by the row id that insert returned. The returned
     * RoutePoint therefore carries the generated _id together with the stored values.
     */
    public RoutePoint save(String external, String route_id, String point_name, String point_numbers, String arrival, String depart, String address, String km, String stop_time, String drive_time, String lat, String lon, String phone, String status, String real_start, String real_stop, String gln) {
        ContentValues values = new ContentValues();
        values.put("external_id", external);
        values.put("route_id", route_id);
        values.put("point_name", point_name);
        values.put("point_number", point_numbers);
        values.put("planned_arrival", arrival);
        values.put("planned_departure", depart);
        values.put("address", address);
        values.put("km", km);
        values.put("stop_time", stop_time);
        values.put("drive_time", drive_time);
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("phone", phone);
        values.put("status", status);
        values.put("real_start", real_start);
        values.put("real_stop", real_stop);
        values.put("gln", gln);
        long insertId = database.insert("route_points", null,
                values);
        Cursor cursor = database.query("route_points",
                allColumns, "_id = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        RoutePoint newCarNumber = cursorToChat(cursor);
        cursor.close();
        return newCarNumber;
    }

    /**
     * Writes only real_stop for the row whose inner _id equals id, and leaves status and the other
     * columns untouched.
     */
    public void setRealStop(String id, String data) {
        ContentValues args = new ContentValues();
        args.put("real_stop", data);

        try {
            database.update("route_points", args, "_id = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
        }

        Date cDate = new Date();
        String fDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cDate);
    }

    /**
     * Counterpart of setRealStop for the real_start column, matched on the inner _id.
     */
    public void setRealStart(String id, String data) {
        ContentValues args = new ContentValues();
        args.put("real_start", data);

        try {
            database.update("route_points", args, "_id = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
        }

        Date cDate = new Date();
        String fDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cDate);
    }

    /**
     * Updates the status first and then saves a record with the current time, the new status, the
     * label STATUS and the inner id. The record is written even when no row has that id.
     */
    public void setStatus(String id, String status) {
        ContentValues args = new ContentValues();
        args.put("status", status);

        try {
            database.update("route_points", args, "_id = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
        }

        Date cDate = new Date();
        String fDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cDate);

        // Each call opens and closes its own ZmianyDataSource, so the record is saved through a
        // separate instance from this class's database field.
        ZmianyDataSource zd = new ZmianyDataSource(co);
        zd.open();
        zd.save(fDate, status, "STATUS", "", id + "", "", "", "");
        zd.close();


    }

    /**
     * Matches the point by its external id and by the route whose external_id equals
     * external_route_id. The subquery converts that to the route's inner _id, because
     * route_points.route_id holds the inner id. Unlike setStatus, no change record is saved here.
     */
    public void setStatusForRoutePoi(String external_route_id, String external_poi_id, String status) {
        ContentValues args = new ContentValues();
        args.put("status", status);
        Log.e("string", "setStatusForRoutePoi  " + status + " external_poi_id =" + external_poi_id + " external_route_id = " + external_route_id);
        Date cDate = new Date();
        String fDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cDate);
        try {
            database.update("route_points", args, "external_id = ? AND route_id IN (SELECT _id FROM route WHERE external_id = ?) ",
                    new String[]{String.valueOf(external_poi_id), String.valueOf(external_route_id)});
        } catch (Exception e) {
        }


    }


    public void updatePoints() {
    }

    /**
     * Treats the triple (external id, route id, point number) as the identity of a point. For
     * example, a point already stored with external id 7, route 3 and number 2 is updated, while
     * one with number 4 is inserted.
     */
    public void addPoints(List<RoutePoint> points) {
        for (RoutePoint stat : points) {
            RoutePoint tmp_poi = getByIdAndRoute(stat.getExternal_id(), stat.getRoute_id(), stat.getPoint_number());

            // Only newly inserted points get a CREATE record, which carries the route id and the
            // generated inner id returned by save.
            if (tmp_poi == null) {
                RoutePoint poin = save(stat.getExternal_id(), stat.getRoute_id(), stat.getPoint_name(), stat.getPoint_number(), stat.getPlanned_arrival(), stat.getPlanned_departure(), stat.getAddress(), stat.getKm(), stat.getStop_time(), stat.getDrive_time(), stat.getLat(), stat.getLon(), stat.getPhone(), stat.getStatus(), stat.getReal_start(), stat.getReal_stop(), stat.getGln());
                Date cDate = new Date();
                String fDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cDate);
                ZmianyDataSource zd = new ZmianyDataSource(co);
                zd.open();
                zd.save(fDate, "Create", "CREATE", stat.getRoute_id(), poin.getId() + "", "", "", "");
                zd.close();


            } else {
                update(stat.getExternal_id(), stat.getRoute_id(), stat.getPoint_name(), stat.getPoint_number(), stat.getPlanned_arrival(), stat.getPlanned_departure(), stat.getAddress(), stat.getKm(), stat.getStop_time(), stat.getDrive_time(), stat.getLat(), stat.getLon(), stat.getPhone(), stat.getStatus(), stat.getReal_start(), stat.getReal_stop(), stat.getGln());
            }
        }
    }

    /**
     * Writes every column except status, real_start and real_stop, so progress recorded on the
     * device survives a merge from addPoints. The WHERE clause uses the same three keys that are
     * also written, so those keys keep their values.
     */
    public void update(String external, String route_id, String point_name, String point_numbers, String arrival, String depart, String address, String km, String stop_time, String drive_time, String lat, String lon, String phone, String status, String real_start, String real_stop, String gln) {
        ContentValues args = new ContentValues();

        args.put("external_id", external);
        args.put("route_id", route_id);
        args.put("point_name", point_name);
        args.put("point_number", point_numbers);
        args.put("planned_arrival", arrival);
        args.put("planned_departure", depart);
        args.put("address", address);
        args.put("km", km);
        args.put("stop_time", stop_time);
        args.put("drive_time", drive_time);
        args.put("lat", lat);
        args.put("lon", lon);
        args.put("phone", phone);
        args.put("gln", gln);

        try {
            database.update("route_points", args, "external_id = ? AND route_id = ? AND point_number = ?",
                    new String[]{String.valueOf(external), String.valueOf(route_id), String.valueOf(point_numbers)});
        } catch (Exception e) {
        }
    }

    /**
     * Looks up a point by the local _id and returns null when no row matches.
     */
    public RoutePoint getByInnerId(String id) {

        RoutePoint point = null;

        Cursor cursor = database.query("route_points",
                allColumns, "_id = ?", new String[]{String.valueOf(id)},
                null, null, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            point = cursorToChat(cursor);
        }
        cursor.close();
        return point;
    }

    /**
     * If several rows share the three keys, only the first row the query returns is mapped.
     */
    public RoutePoint getByIdAndRoute(String external_id, String route_id, String number_on_list) {

        RoutePoint point = null;

        Cursor cursor = database.query("route_points",
                allColumns, "external_id = ? AND route_id = ? AND  point_number = ?",
                new String[]{String.valueOf(external_id), String.valueOf(route_id), String.valueOf(number_on_list)},
                null, null, null);

        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            point = cursorToChat(cursor);
        }
        cursor.close();
        return point;
    }

    /**
     * Builds one placeholder per id, so the ids are passed as bound arguments. For example,
     * route_id 5 with "'12', \"13\", ,14" gives "external_id IN (?, ?, ?)" with arguments 5, 12,
     * 13 and 14; the blank entry is skipped. If the input is null or has only blank entries, the
     * IN list stays empty. Results are sorted by point_number.
     */
    public List<RoutePoint> getByRoute(String route_id, String external_pois_ids) {
        List<RoutePoint> Geo_Pos = new ArrayList<RoutePoint>();

        // external_pois_ids is a comma-separated list; each id is bound as its own IN argument
        List<String> selectionArgs = new ArrayList<String>();
        selectionArgs.add(String.valueOf(route_id));
        StringBuilder placeholders = new StringBuilder();
        if (external_pois_ids != null) {
            for (String part : external_pois_ids.split(",")) {
                String value = unquote(part.trim());
                if (value.isEmpty()) {
                    continue;
                }
                if (placeholders.length() > 0) {
                    placeholders.append(", ");
                }
                placeholders.append("?");
                selectionArgs.add(value);
            }
        }
        Cursor cursor = database.query("route_points",
                allColumns, "route_id = ? AND external_id IN (" + placeholders + ")",
                selectionArgs.toArray(new String[selectionArgs.size()]),
                null, null, "point_number ASC ", null);

        // The cursor is walked from the first row until it passes the last row, so an empty result
        // leaves the list empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            RoutePoint comment = cursorToChat(cursor);
            Geo_Pos.add(comment);
            cursor.moveToNext();
        }
        cursor.close();

        return Geo_Pos;
    }

    /**
     * Removes one enclosing pair of matching single or double quotes, so 'a' becomes a. A value
     * with a quote on only one side, or a single quote character on its own, is returned
     * unchanged.
     */
    private static String unquote(String value) {
        if (value.length() >= 2
                && ((value.startsWith("'") && value.endsWith("'"))
                || (value.startsWith("\"") && value.endsWith("\"")))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Marks every point of the route with the fixed finished status. It overwrites any earlier
     * real_start and real_stop with the same current timestamp in yyyy-MM-dd HH:mm:ss form, so
     * after this call both columns are equal for each point.
     */
    public void closeAllForRoute(String route_id) {
        ContentValues args = new ContentValues();

        args.put("status", "Zakończono");

        Date cDate = new Date();
        String fDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cDate);
        args.put("real_start", fDate);
        args.put("real_stop", fDate);

        try {
            database.update("route_points", args, "route_id = ?", new String[]{String.valueOf(route_id)});
        } catch (Exception e) {
        }
    }
}
