/*
 * Defines the schema of the app's local SQLite database and creates it through Android's
 * SQLiteOpenHelper. Public constants name every table and column so data-source classes can build
 * queries and content values without repeating literals. Private strings hold one create-table
 * statement per table. The framework calls onCreate when the file has no schema yet, which runs
 * those statements and seeds the status table. It calls onUpgrade when the stored version is lower
 * than DATABASE_VERSION, which drops all tables and rebuilds them through onCreate, so any upgrade
 * discards every stored row.
 */
package com.selvitro.nova.sql.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {

	// messge tab
	public static final String TABLE_MessageTosend = "message";
	/**
	 * Generic "_id" name, used only by the geo_position statement; the other tables use their own
	 * constants, which hold the same "_id" value, so every table has a primary key of that name.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_message_ID = "_id";
	public static final String COLUMN_message_content1 = "content1";
	public static final String COLUMN_message_content2 = "content2";
	public static final String COLUMN_message_typ = "typ";
	public static final String COLUMN_message_url = "url";

	// chat tab

	public static final String TABLE_Chat = "chat";
	/**
	 * The chat table mixes declared types: sender_id is integer while ids such as external_id and
	 * chat_id, and the date, are stored as text.
	 */
	public static final String COLUMN_chat_ID = "_id";
	public static final String COLUMN_chat_text = "text";
	public static final String COLUMN_chat_external_id = "external_id";
	public static final String COLUMN_chat_imsi = "imsi";
	public static final String COLUMN_chat_is_user = "is_user";
	public static final String COLUMN_chat_sender_id = "sender_id";
	public static final String COLUMN_chat_chat_id = "chat_id";
	public static final String COLUMN_chat_data_added = "date_add";
	public static final String COLUMN_chat_field7 = "Field7";
	public static final String COLUMN_chat_message_writer = "who_write";
	
	// gpspoint tab

	public static final String TABLE_GpsPoint = "gpspoint";
	/**
	 * Several column names repeat across tables (speed, lat, lon, status, opis); the constants
	 * stay separate so one table's column can be renamed without affecting another.
	 */
	public static final String COLUMN_gps_ID = "_id";
	public static final String COLUMN_gps_lat = "latitude";
	public static final String COLUMN_gps_lon = "longitude";
	public static final String COLUMN_gps_speed = "speed";
	public static final String COLUMN_gps_is_sended = "is_sended";
	public static final String COLUMN_gps_data_add = "data_add";

	// site settings
	public static final String TABLE_Settings = "settings";
	public static final String COLUMN_settings_ID = "_id";
	public static final String COLUMN_settings_name = "name";
	public static final String COLUMN_settings_value = "value";

	// Status
	
	public static final String TABLE_Status = "status";
	/**
	 * The status table is the only one filled by onCreate; types, value and grupa are text, color
	 * is integer.
	 */
	public static final String COLUMN_status_ID = "_id";
	public static final String COLUMN_status_name = "name";
	public static final String COLUMN_status_types = "types";
	public static final String COLUMN_status_grupa = "grupa";
	public static final String COLUMN_status_value = "value";
	public static final String COLUMN_status_color = "color";
	public static final String COLUMN_status_active = "active";

	// Geo_position
	public static final String TABLE_GEO_POSITION = "geo_position";
	public static final String COLUMN_LON = "lon";
	public static final String COLUMN_LAT = "lat";
	public static final String COLUMN_SENDED = "sended";
	public static final String COLUMN_AZIM = "azim";
	public static final String COLUMN_SPEED = "speed";
	public static final String COLUMN_AZIM_C = "azim_change";
	public static final String COLUMN_PACK_ID = "pack_id";
	public static final String COLUMN_DATE = "add_date";

	public static final String TABLE_hist = "historia";
	public static final String COLUMN_hist_ID = "_id";
	public static final String COLUMN_hist_add_date = "add_date";
	public static final String COLUMN_hist_opis = "opis";
	public static final String COLUMN_hist_rodzaj = "rodzaj";
	public static final String COLUMN_hist_route_id = "route_id";
	public static final String COLUMN_hist_poi_id = "poi_id";
	public static final String COLUMN_hist_extra_id = "extra_id";
	public static final String COLUMN_hist_lat = "lat";
	public static final String COLUMN_hist_lon = "lon";
	
	// user
	public static final String TABLE_user = "user";
	public static final String COLUMN_user_ID = "_id";
	public static final String COLUMN_user_comname = "companyName";
	public static final String COLUMN_user_postaddr = "postAddress";
	public static final String COLUMN_user_proxy = "proxyAddress";
	public static final String COLUMN_user_role = "role";
	public static final String COLUMN_user_login = "login";
	
	// Route 
	
	public static final String TABLE_route= "route";
	public static final String COLUMN_route_ID = "_id";
	public static final String COLUMN_route_external_id = "external_id";
	public static final String COLUMN_route_name = "route_name";
	public static final String COLUMN_route_from = "route_from";
	public static final String COLUMN_route_to = "route_to";
	public static final String COLUMN_route_start_date = "start_date";
	public static final String COLUMN_route_end_date = "end_date";
	public static final String COLUMN_route_ammount = "amount_points";
	public static final String COLUMN_route_time = "route_time";
	public static final String COLUMN_route_km = "route_km";
	public static final String COLUMN_route_status = "status";
	public static final String COLUMN_route_route_type = "route_type";
	public static final String COLUMN_route_imsi = "imsi";
	public static final String COLUMN_route_create_type = "create_type";
	public static final String COLUMN_route_poi_id_order= "poi_order";
	
	// Route point

	public static final String TABLE_route_point= "route_points";
	public static final String COLUMN_routepoint_ID = "_id";
	public static final String COLUMN_routepoint_external_id = "external_id";
	public static final String COLUMN_routepoint_route_id = "route_id"; 
	public static final String COLUMN_routepoint_point_name = "point_name"; 
	public static final String COLUMN_routepoint_point_number = "point_number"; 
	public static final String COLUMN_routepoint_planed_arrival = "planned_arrival"; 
	public static final String COLUMN_routepoint_planed_depa = "planned_departure"; 
	public static final String COLUMN_routepoint_address = "address"; 
	public static final String COLUMN_routepoint_km = "km"; 
	public static final String COLUMN_routepoint_stop_time = "stop_time"; 
	public static final String COLUMN_routepoint_drive_time = "drive_time"; 
	public static final String COLUMN_routepoint_lat = "lat"; 
	public static final String COLUMN_routepoint_lon = "lon"; 
	public static final String COLUMN_routepoint_phone = "phone"; 
	public static final String COLUMN_routepoint_status = "status"; 
	public static final String COLUMN_routepoint_real_start = "real_start"; 
	public static final String COLUMN_routepoint_real_stop = "real_stop"; 
	public static final String COLUMN_routepoint_kolejnosc = "kolejnosc";
	public static final String COLUMN_routepoint_gln = "gln";
	
	// Packages
	
	public static final String TABLE_packages = "packages";
	public static final String COLUMN_packages_ID = "_id";
	public static final String COLUMN_packages_externalID = "external_id";
	public static final String COLUMN_packages_route_id = "route_id"; 
	public static final String COLUMN_packages_poin_id = "point_id"; 
	public static final String COLUMN_packages_del_con = "delivery_confirmation"; 
	public static final String COLUMN_packages_pack_num = "package_number"; 
	public static final String COLUMN_packages_weig = "weight"; 
	public static final String COLUMN_packages_opis = "opis"; 
	public static final String COLUMN_packages_status = "status"; 
	public static final String COLUMN_packages_capacity = "capacity"; 
	
	//Scan
	public static final String TABLE_scan = "scan";
	public static final String COLUMN_scan_ID = "_id";
	public static final String COLUMN_scan_day = "day";
	public static final String COLUMN_scan_imsi = "imsi";
	public static final String COLUMN_scan_number = "scan_nr";
	public static final String COLUMN_scan_to_who = "to_who";
	public static final String COLUMN_scan_address = "address";

	
	// Database creation sql statement
	private static final String DATABASE_CHAT = "create table "
			+ TABLE_Chat + "(" + COLUMN_chat_ID + " integer primary key autoincrement, "
			+ COLUMN_chat_text + " text , " + COLUMN_chat_external_id
			+ " text , " + COLUMN_chat_imsi + " text , " + COLUMN_chat_is_user
			+ " text , " + COLUMN_chat_sender_id + " integer, "
			+ COLUMN_chat_chat_id + " text , " + COLUMN_chat_data_added
			+ " text , " + COLUMN_chat_field7
			+ " text, " + COLUMN_chat_message_writer + " text " 
			+ " );";

	/**
	 * Latitude and longitude are declared text, so SQLite keeps them with text affinity and any
	 * range or ordering query on them compares strings, not numbers.
	 */
	private static final String DATABASE_GPS = "create table "
			+ TABLE_GpsPoint + "(" + COLUMN_gps_ID + " integer primary key autoincrement, "
			+ COLUMN_gps_lat + " text , " + COLUMN_gps_lon
			+ " text , " + COLUMN_gps_speed + " integer, " + COLUMN_gps_is_sended
			+ " text , " + COLUMN_gps_data_add  + " text"
			+ " );";
	
	/**
	 * Uses the generic COLUMN_ID for its key. azim_change is declared boolean, a type name SQLite
	 * does not recognise, so under SQLite's affinity rules the column gets NUMERIC affinity and a
	 * Java boolean written through ContentValues is stored as 0 or 1.
	 */
	private static final String DATABASE_CREATE_6 = "create table "
			+ TABLE_GEO_POSITION + "(" + COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_LON + " text , " + COLUMN_LAT
			+ " text , " + COLUMN_SENDED + " text , " + COLUMN_AZIM
			+ " text , " + COLUMN_SPEED + " text , " + COLUMN_AZIM_C
			+ " boolean , " + COLUMN_PACK_ID + " text , " + COLUMN_DATE
			+ " text"
			+ " );";

	/**
	 * The history table references routes and points through route_id and poi_id as plain text
	 * columns with no foreign-key constraint, so deleting a route leaves its history rows in
	 * place.
	 */
	private static final String DATABASE_Hist = "create table "
			+ TABLE_hist + "(" + COLUMN_hist_ID + " integer primary key autoincrement, "
			+ COLUMN_hist_add_date + " text , " + COLUMN_hist_opis
			+ " text , " + COLUMN_hist_rodzaj + " text , " + COLUMN_hist_route_id
			+ " text , " + COLUMN_hist_poi_id + " text , " + COLUMN_hist_extra_id
			+ " text , " + COLUMN_hist_lat + " text , " + COLUMN_hist_lon
			+ " text"
			+ ");";
	
	/**
	 * Nothing here limits the user table to one row; each insert adds another row with a new _id.
	 */
	private static final String DATABASE_User = "create table "
			+ TABLE_user + "(" + COLUMN_user_ID + " integer primary key autoincrement, "
			+ COLUMN_user_comname + " text , " + COLUMN_user_postaddr
			+ " text , " + COLUMN_user_proxy + " text , " + COLUMN_user_role
			+ " text , " + COLUMN_user_login + " text"
			+ ");";
	
	/**
	 * Dates, point counts, times and kilometres are all stored as text, so sorting or comparing
	 * them in SQL is lexical: "9" sorts after "10" unless a query casts the column.
	 */
	private static final String DATABASE_Route = "create table "
			+ TABLE_route + "(" + COLUMN_route_ID + " integer primary key autoincrement, "
			+ COLUMN_route_external_id + " text , " + COLUMN_route_name
			+ " text , " + COLUMN_route_from + " text , " + COLUMN_route_to
			+ " text , " + COLUMN_route_start_date	+ " text , " + COLUMN_route_end_date
			+ " text , " + COLUMN_route_ammount + " text , " + COLUMN_route_time
			+ " text , " + COLUMN_route_km + " text , " + COLUMN_route_status 
			+ " text , " + COLUMN_route_route_type + " text , " + COLUMN_route_imsi 
			+ " text ," + COLUMN_route_create_type + " text ,"+ COLUMN_route_poi_id_order + " text "
			+ ");";

	/**
	 * Each fragment must end with the " text , " separator before the next column name; a missing
	 * comma makes the concatenated statement invalid and execSQL throws inside onCreate, which
	 * leaves the database uncreated.
	 */
	private static final String DATABASE_Route_point = "create table "
			+ TABLE_route_point + "(" + COLUMN_routepoint_ID + " integer primary key autoincrement, "
			+ COLUMN_routepoint_external_id + " text , " + COLUMN_routepoint_route_id
			+ " text , " + COLUMN_routepoint_point_name + " text , " + COLUMN_routepoint_point_number
			+ " text , " + COLUMN_routepoint_planed_arrival	+ " text , " + COLUMN_routepoint_planed_depa
			+ " text , " + COLUMN_routepoint_address + " text , " + COLUMN_routepoint_km
			+ " text , " + COLUMN_routepoint_stop_time + " text , " + COLUMN_routepoint_drive_time 
			+ " text , " + COLUMN_routepoint_lat + " text , " + COLUMN_routepoint_lon 
			+ " text , " + COLUMN_routepoint_phone + " text , " + COLUMN_routepoint_status 
			+ " text , " + COLUMN_routepoint_real_start + " text , " + COLUMN_routepoint_real_stop 
			+ " text , " + COLUMN_routepoint_gln + " text"
			+ ");";

	/**
	 * Packages link to a route and a point only by the text values in route_id and point_id; no
	 * constraint checks that those rows exist.
	 */
	private static final String DATABASE_PACKAGE = "create table "
			+ TABLE_packages + "(" + COLUMN_packages_ID + " integer primary key autoincrement, "
			+ COLUMN_packages_externalID + " text , "	+ COLUMN_packages_route_id
			+ " text , " + COLUMN_packages_poin_id	+ " text , " + COLUMN_packages_del_con
			+ " text , " + COLUMN_packages_pack_num	+ " text , " + COLUMN_packages_weig
			+ " text , " + COLUMN_packages_opis	+ " text , " + COLUMN_packages_status
			+ " text , " + COLUMN_packages_capacity	+ " text"
			+ ");";
	
	/**
	 * Scan rows keep the day and scan number as text, with no uniqueness rule, so the same scan
	 * can be stored more than once.
	 */
	private static final String DATABASE_Scan = "create table "
			+ TABLE_scan + "(" + COLUMN_scan_ID + " integer primary key autoincrement, "
			+ COLUMN_scan_day + " text , " + COLUMN_scan_imsi
			+ " text , " + COLUMN_scan_number + " text , " + COLUMN_scan_to_who
			+ " text , " + COLUMN_scan_address + " text"
			+ " );";
	
    /**
     * typ is the only integer column besides the key; the two content columns and url are text.
     */
    private static final String DATABASE_message = "create table "
            + TABLE_MessageTosend + "(" + COLUMN_message_ID + " integer primary key autoincrement, "
            + COLUMN_message_content1 + " text , " + COLUMN_message_content2
            + " text , " + COLUMN_message_typ + " integer, " + COLUMN_message_url
            + " text "
            + " );";

    private static final String DATABASE_Status = "create table "
            + TABLE_Status + "(" + COLUMN_status_ID + " integer primary key autoincrement, "
            + COLUMN_status_name + " text , " + COLUMN_status_types
            + " text , " + COLUMN_status_grupa + " text , " + COLUMN_status_value
            + " text , " + COLUMN_status_color + " integer, " + COLUMN_status_active
            + " text "
            + " );";

    /**
     * Settings are name/value pairs with no unique constraint on name, so callers that insert
     * instead of updating can create duplicate names.
     */
    private static final String DATABASE_Settings = "create table "
			+ TABLE_Settings + "(" + COLUMN_settings_ID + " integer primary key autoincrement, "
            + COLUMN_settings_name+ " text , " + COLUMN_settings_value	+ " text "
            + " );";


	/**
	 * The file is created in the app's private database directory the first time a connection is
	 * requested.
	 */
	private static final String DATABASE_NAME = "ilim_app.db";
	/**
	 * Raising this number makes onUpgrade run on the next open of any existing file with a lower
	 * version, wiping all tables. Changing a create statement without raising it leaves existing
	 * installs on the old schema, because onCreate runs only for a database that has no version
	 * yet.
	 */
	private static final int DATABASE_VERSION = 17;

	/**
	 * The constructor does not touch the file; the database is opened or created on the first
	 * getWritableDatabase or getReadableDatabase call. The null factory selects the default cursor
	 * type.
	 */
	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * SQLiteOpenHelper runs this inside a transaction, so if any statement throws, all tables
	 * created before it are rolled back and the version stays unset, and the next open tries
	 * again.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		
        // No table declares foreign keys, so the creation order has no effect on whether the
        // statements succeed.
        database.execSQL(DATABASE_CHAT);
        database.execSQL(DATABASE_GPS);
        database.execSQL(DATABASE_message);
		database.execSQL(DATABASE_Settings);
        database.execSQL(DATABASE_Status);
        database.execSQL(DATABASE_CREATE_6);
		database.execSQL(DATABASE_Hist);
		database.execSQL(DATABASE_User);
		database.execSQL(DATABASE_Route);
		database.execSQL(DATABASE_Route_point);
		database.execSQL(DATABASE_PACKAGE);
		database.execSQL(DATABASE_Scan);

		// the point statuses offered by the status popup: type "1" starts, then ends a point; "2" ends it
		for (String[] status : new String[][]{{"Przyjazd na punkt", "1", "1"}, {"Dostarczono", "2", "2"}}) {
			// The six placeholders are bound in order from the Object array, so the first row gets
			// name "Przyjazd na punkt", value "1" and types "1", grupa "Status punktu", color 0
			// and active "1"; the second row differs only in name and in value and types "2".
			// Binding, rather than concatenating, keeps quotes in names from breaking the
			// statement.
			database.execSQL("insert into " + TABLE_Status + " (" + COLUMN_status_name + ", " + COLUMN_status_value + ", "
					+ COLUMN_status_types + ", " + COLUMN_status_grupa + ", " + COLUMN_status_color + ", " + COLUMN_status_active
					+ ") values (?, ?, ?, ?, ?, ?)", new Object[]{status[0], status[1], status[2], "Status punktu", 0, "1"});
		}
				
		// Logged at error level even though this is the normal creation path.
		Log.e("database", "databaase create");

	}

	/**
	 * Called with, for example, oldVersion 16 and newVersion 17; no data is migrated, whatever the
	 * gap between versions.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(MySQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion
						+ ", which will destroy all old data");
		// IF EXISTS keeps each drop from failing when an older version never had that table. Every
		// table that onCreate creates must be dropped here, because its plain "create table"
		// statements throw if a table already exists.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_Chat );
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_hist );
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GpsPoint );
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MessageTosend );
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_Status );
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_Settings );
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GEO_POSITION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_user);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_packages);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_route);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_route_point);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_scan);

        // Rebuilds all tables and re-inserts the two seeded status rows inside the same upgrade
        // transaction.
        onCreate(db);
	}

}
