/*
 * Stores the app's traffic-monitoring data in one SQLite database: cellular radio samples (GSM,
 * WCDMA, LTE, NR), Wi-Fi samples, test sessions, missing-coverage records, tickets, device rows,
 * capacity measurements and a zoom-tile lookup table. Callers pass report objects to the writeToDb
 * overloads. getDatabaseEntry and the content-value builders turn each object into a table name
 * and a set of column values, and WriteReportToDbTask inserts them on an AsyncTask. Located
 * reports also go through updateZoomTile, which checks zoom_tiles in the background and inserts
 * five coarser tile ids for a tile that is not yet there. Every task reads one shared writable
 * handle, instance.writableDb, which the first task constructor to run opens. onCreate builds the
 * schema, onUpgrade adds the tables that older versions lack, and both record the schema version
 * in shared preferences.
 */
package com.pelnevel.appanalyzer;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Only getInstance creates this helper, because the constructor is private. Inner tasks reach the
 * shared handle through the static instance rather than through this.
 */
class DatabaseHelperApp extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "pelnevel_traffic_monitor.db";
    /**
     * SQLiteOpenHelper compares this value with the version stored in the database file and calls
     * onUpgrade when it is higher. onUpgrade has branches for old versions 1 to 3, so raising this
     * number needs a new branch there.
     */
    private static final int DATABASE_VERSION = 4;

    private static final String TAG = "DatabaseHelperApp";

    /**
     * Created lazily by getInstance. The inner task classes and updateZoomTile read writableDb
     * through this reference.
     */
    private static DatabaseHelperApp instance;

    /**
     * Read once when the helper is constructed. It is used only to record the schema version under
     * the key dbVersion.
     */
    private SharedPreferences sharedPreferences = Util.getSharedpreferences();

    /**
     * Stays null until a task constructor, or UpdateZoomTileTask, opens it with
     * getWritableDatabase. After that every read, write and zoom-tile task uses this one
     * connection.
     */
    private SQLiteDatabase writableDb;

    /**
     * Holds tile ids already passed to updateZoomTile. writeToDb(Radio...) consults it to skip
     * tiles it has handled before, and updateZoomTile trims it when it grows past 1000 entries.
     */
    private HashSet<Long> updatedTileIds = new HashSet<>();


    /**
     * @return synchronized instance of app DatabaseHelper
     */
    public static synchronized DatabaseHelperApp getInstance(Context context) {
        // Just use the application context, because we don't want to leak
        // Activities accidentally.
        if (instance == null) {
            // The method is static synchronized, so the null check and the assignment happen under
            // one lock. Two threads calling at the same moment still get the same helper.
            instance = new DatabaseHelperApp(context.getApplicationContext());
        }
        return instance;

    }

    private DatabaseHelperApp(Context context) {
        // The null CursorFactory selects the default cursors. The database file is not opened
        // here; it is opened on the first getWritableDatabase call, which is also when onCreate or
        // onUpgrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.d(TAG, "Instance created, version: " + DATABASE_VERSION);
    }

    void populateZoomLevelDB(Context context) {
    }


    /**
     * Runs only when the database file has no schema yet. All statements share one try block, so
     * if one CREATE throws, every later table is skipped and the error is only logged. dbVersion
     * is still written afterwards in that case.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "Creating tables");

        try {

            // The columns shared by the four cellular tables match the keys that
            // getRadioContentValues writes. None of these tables has a primary or unique key, so
            // the CONFLICT_REPLACE insert in WriteReportToDbTask always adds a new row to them.
            String gsmTable = "CREATE TABLE radio_gsm(" +
                    "installation_number INTEGER," +
                    "session_number INTEGER," +
                    "timestamp_seconds INTEGER," +
                    "timestamp_micros INTEGER," +
                    "base_station_id INTEGER," +
                    "area_code INTEGER," +
                    "cell_id INTEGER," +
                    "net_type INTEGER," +
                    "signal_strength INTEGER," +
                    "network_mcc TEXT," +
                    "network_mnc TEXT," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "location_accuracy REAL," +
                    "tile_id INTEGER," +
                    "wifi_connected INTEGER," +
                    "rssi INTEGER," +
                    "ber INTEGER," +
                    "receive_power INTEGER," +
                    "arfcn INTEGER)";

            db.execSQL(gsmTable);

            // Keeps the shared cellular columns and adds asu, receive_power and uarfcn, which
            // getRadioWcdmaContentValues fills.
            String wcdmaTable = "CREATE TABLE radio_wcdma(" +
                    "installation_number INTEGER," +
                    "session_number INTEGER," +
                    "timestamp_seconds INTEGER," +
                    "timestamp_micros INTEGER," +
                    "base_station_id INTEGER," +
                    "area_code INTEGER," +
                    "cell_id INTEGER," +
                    "net_type INTEGER," +
                    "signal_strength INTEGER," +
                    "network_mcc TEXT," +
                    "network_mnc TEXT," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "location_accuracy REAL," +
                    "tile_id INTEGER," +
                    "wifi_connected INTEGER," +
                    "asu INTEGER," +
                    "receive_power INTEGER," +
                    "uarfcn INTEGER)";

            db.execSQL(wcdmaTable);

            // Keeps the shared cellular columns and adds the LTE fields set by
            // getRadioLteContentValues: asu, rsrq, rsrp, cqi, rssnr, dbm and earfcn.
            String lteTable = "CREATE TABLE radio_lte(" +
                    "installation_number INTEGER," +
                    "session_number INTEGER," +
                    "timestamp_seconds INTEGER," +
                    "timestamp_micros INTEGER," +
                    "base_station_id INTEGER," +
                    "area_code INTEGER," +
                    "cell_id INTEGER," +
                    "net_type INTEGER," +
                    "signal_strength INTEGER," +
                    "network_mcc TEXT," +
                    "network_mnc TEXT," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "location_accuracy REAL," +
                    "tile_id INTEGER," +
                    "wifi_connected INTEGER," +
                    "asu INTEGER," +
                    "rsrq INTEGER," +
                    "rsrp INTEGER," +
                    "cqi INTEGER," +
                    "rssnr INTEGER," +
                    "dbm INTEGER," +
                    "earfcn INTEGER)";

            db.execSQL(lteTable);

            // getRadioNrContentValues stores the NR channel number (nrarfcn) in the column named
            // earfcn. This definition is repeated in onUpgrade, and the two copies must stay
            // identical so that fresh and upgraded databases match.
            String nrTable = "CREATE TABLE radio_nr(" +
                    "installation_number INTEGER," +
                    "session_number INTEGER," +
                    "timestamp_seconds INTEGER," +
                    "timestamp_micros INTEGER," +
                    "base_station_id INTEGER," +
                    "area_code INTEGER," +
                    "cell_id INTEGER," +
                    "net_type INTEGER," +
                    "signal_strength INTEGER," +
                    "network_mcc TEXT," +
                    "network_mnc TEXT," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "location_accuracy REAL," +
                    "tile_id INTEGER," +
                    "wifi_connected INTEGER," +
                    "csi_rsrq INTEGER," +
                    "csi_rsrp INTEGER," +
                    "csi_sinr INTEGER," +
                    "ss_rsrq INTEGER," +
                    "ss_rsrp INTEGER," +
                    "ss_sinr INTEGER," +
                    "dbm INTEGER," +
                    "earfcn INTEGER," +
                    "nci INTEGER)";

            db.execSQL(nrTable);

            // getSessionContentValues fills only some of these columns, and the others are left
            // NULL on insert. Among the filled pairs, the *_seconds columns are the *_micros
            // values divided by 1,000,000.
            String sessionTable = "CREATE TABLE session(" +
                    "installation_number INTEGER," +
                    "session_number INTEGER," +
                    "user_session INTEGER," +
                    "network_mcc TEXT," +
                    "network_mnc TEXT," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "location_source TEXT," +
                    "location_time_seconds INTEGER," +
                    "location_time_micros INTEGER," +
                    "location_speed REAL," +
                    "location_accuracy REAL," +
                    "tile_id INTEGER," +
                    "duration INTEGER," +
                    "started_monotonic INTEGER," +
                    "started_wallclock_seconds INTEGER," + // long in Session
                    "started_wallclock_micros INTEGER," + // long in Session
                    "download_constrained_speed REAL," +
                    "download_constrained_duration INTEGER," +
                    "download_unconstrained_speed REAL," +
                    "download_unconstrained_duration INTEGER," +
                    "download_total_bytes INTEGER," +
                    "download_average_speed REAL," +
                    "upload_constrained_speed REAL," +
                    "upload_constrained_duration INTEGER," +
                    "upload_unconstrained_speed REAL," +
                    "upload_unconstrained_duration INTEGER," +
                    "upload_total_bytes INTEGER," +
                    "upload_average_speed REAL," +
                    "latency REAL," + // double in Session
                    "latency_average_deviation REAL," +
                    "latency_max INTEGER," +
                    "ip_address TEXT," +
                    "probe_server_ip_address TEXT," +
                    "battery_level REAL," +
                    "tech_type TEXT," +
                    "cell_tech INTEGER," +
                    "sim_changed INTEGER," +
                    "ssid TEXT," +
                    "sim_card_id INTEGER," +
                    "screen_on INTEGER," +
                    "bssid TEXT," +
                    "host_active INTEGER," +
                    "host_application_id INTEGER," +
                    "device_id INTEGER)";

            db.execSQL(sessionTable);

            // The column order differs from the cellular tables, which is harmless because
            // ContentValues inserts by column name. There are no cellular columns here, matching
            // getRadioWifiContentValues.
            String wifiTable = "CREATE TABLE radio_wifi(" +
                    "session_number INTEGER," +
                    "installation_number INTEGER," +
                    "timestamp_seconds INTEGER," +
                    "timestamp_micros INTEGER," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "location_accuracy REAL," +
                    "tile_id INTEGER," +
                    "link_speed REAL," +
                    "frequency INTEGER," +
                    "ssid TEXT," +
                    "bssid TEXT," +
                    "signal_strength INTEGER)";

            db.execSQL(wifiTable);

            // UNIQUE(tile_id) allows at most one row per tile. A plain insert of an existing tile
            // id fails, so UpdateZoomTileTask looks the id up before inserting.
            String zoomTilesTable = "CREATE TABLE zoom_tiles(" +
                    "tile_id INTEGER," +
                    "zoom_level_1 INTEGER," +
                    "zoom_level_2 INTEGER," +
                    "zoom_level_3 INTEGER," +
                    "zoom_level_4 INTEGER," +
                    "zoom_level_5 INTEGER," +
                    "CONSTRAINT constraint_name UNIQUE(tile_id))";

            Log.d(TAG, zoomTilesTable);
            db.execSQL(zoomTilesTable);

            // The timestamp column is a single integer, not a seconds/micros pair, and
            // getMissingCoverageContentValues stores it unchanged.
            String missingCoverageTable = "CREATE TABLE missing_coverage(" +
                    "installation_number INTEGER," +
                    "timestamp INTEGER," +
                    "type TEXT," +
                    "subscriber_mcc TEXT," +
                    "subscriber_mnc TEXT," +
                    "network_mcc TEXT," +
                    "network_mnc TEXT," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "location_accuracy REAL," +
                    "tile_id INTEGER)";

            db.execSQL(missingCoverageTable);


            // An INTEGER PRIMARY KEY column is an alias for SQLite's rowid, so the rowId that
            // insertWithOnConflict returns is the ticket's id. QueryUnsentTicketsTask reads that
            // id back and UpdateTicketToSentTask matches on it.
            String ticketTable="CREATE TABLE ticket(" +
                    "id INTEGER PRIMARY KEY," +
                    "timestamp INTEGER," +
                    "json TEXT," +
                    "sent INTEGER)";

            db.execSQL(ticketTable);
            // The device and capacity_measurements definitions come from DatabaseContractAppDB.
            // The keys used in getDeviceContentValues and getCapacityMeasurementContentValues must
            // match them.
            db.execSQL(DatabaseContractAppDB.DeviceEntry.SCHEMA);
            db.execSQL(DatabaseContractAppDB.CapacityMeasurementEntry.SCHEMA);


        } catch (Exception e) {
            // Swallowing the exception lets the helper finish opening even when part of the schema
            // failed to create.
            Log.w(TAG, "Failed to create tables:\n" + e.toString());
        }

        // apply() writes the preference asynchronously. The stored value is 4, the same as
        // DATABASE_VERSION.
        sharedPreferences.edit().putInt("dbVersion", DATABASE_VERSION).apply();

    }

    /**
     * The three blocks are independent ifs keyed on oldVersion, so each older schema gets every
     * table it lacks. For example, oldVersion 2 skips radio_nr, creates zoom_tiles and
     * missing_coverage, starts the tile backfill, and then creates ticket, device and
     * capacity_measurements. oldVersion 3 runs only the last block. Unlike onCreate there is no
     * try here, so a failing statement propagates out of onUpgrade.
     */
    @Override
    @SuppressLint("ApplySharedPref")
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.d(TAG, "On upgrade: " + oldVersion + "-> " + newVersion);


        // Version 1: Add radio_nr
        if (oldVersion == 1) {
            // Same definition as in onCreate. Version 1 databases lack radio_nr, and the backfill
            // query below selects from it, so it must exist before that query runs.
            String nrTable = "CREATE TABLE radio_nr(" +
                    "installation_number INTEGER," +
                    "session_number INTEGER," +
                    "timestamp_seconds INTEGER," +
                    "timestamp_micros INTEGER," +
                    "base_station_id INTEGER," +
                    "area_code INTEGER," +
                    "cell_id INTEGER," +
                    "net_type INTEGER," +
                    "signal_strength INTEGER," +
                    "network_mcc TEXT," +
                    "network_mnc TEXT," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "location_accuracy REAL," +
                    "tile_id INTEGER," +
                    "wifi_connected INTEGER," +
                    "csi_rsrq INTEGER," +
                    "csi_rsrp INTEGER," +
                    "csi_sinr INTEGER," +
                    "ss_rsrq INTEGER," +
                    "ss_rsrp INTEGER," +
                    "ss_sinr INTEGER," +
                    "dbm INTEGER," +
                    "earfcn INTEGER," +
                    "nci INTEGER)";

            Log.d(TAG, "Creating table: radio_nr");
            db.execSQL(nrTable);
        }

        // Version 1/2: Add zoom_tiles and missing_coverage
        if (oldVersion == 1 || oldVersion == 2) {

            // Same definitions as in onCreate for zoom_tiles and missing_coverage. The backfill
            // task started at the end of this block inserts into zoom_tiles, so the table must be
            // created before it.
            String zoomTilesTable = "CREATE TABLE zoom_tiles(" +
                    "tile_id INTEGER," +
                    "zoom_level_1 INTEGER," +
                    "zoom_level_2 INTEGER," +
                    "zoom_level_3 INTEGER," +
                    "zoom_level_4 INTEGER," +
                    "zoom_level_5 INTEGER," +
                    "CONSTRAINT constraint_name UNIQUE(tile_id))";

            Log.d(TAG, "Creating table: zoom_tiles");
            db.execSQL(zoomTilesTable);

            String missingCoverageTable = "CREATE TABLE missing_coverage(" +
                    "installation_number INTEGER," +
                    "timestamp INTEGER," +
                    "type TEXT," +
                    "subscriber_mcc TEXT," +
                    "subscriber_mnc TEXT," +
                    "network_mcc TEXT," +
                    "network_mnc TEXT," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "location_accuracy REAL," +
                    "tile_id INTEGER)";

            Log.d(TAG, "Creating table: missing_coverage");

            db.execSQL(missingCoverageTable);

            // Try to populate tiles from existing data
            new PopulateZoomTileDBTask(db).execute();
        }

        // Adds the ticket, device and capacity_measurements tables for every older schema, versions 1 to 3.
        if(oldVersion >= 1 && oldVersion <=3){
            // Same three definitions that onCreate runs last. Any change to one copy has to be
            // mirrored in the other.
            String ticketTable="CREATE TABLE ticket(" +
                    "id INTEGER PRIMARY KEY," +
                    "timestamp INTEGER," +
                    "json TEXT," +
                    "sent INTEGER)";

            db.execSQL(ticketTable);
            db.execSQL(DatabaseContractAppDB.DeviceEntry.SCHEMA);
            db.execSQL(DatabaseContractAppDB.CapacityMeasurementEntry.SCHEMA);
        }

        // Records the new version after the upgrade blocks, as onCreate does for a fresh database.
        sharedPreferences.edit().putInt("dbVersion", DATABASE_VERSION).apply();
    }

    /**
     * Returns early for negative ids, such as the -1 that writeToDb uses for "no tile". It does
     * not check updatedTileIds before starting a task. Instead, the task's lookup in zoom_tiles
     * prevents a second row for the same tile.
     */
    void updateZoomTile(long tileId) {

        if (tileId < 0) {
            return;
        }

        updatedTileIds.add(tileId);

        // Keep the set of already handled tiles bounded
        if (updatedTileIds.size() > 1000) {

            ArrayList<Long> tileIdsToRemove = new ArrayList<>();
            int i = 0;
            for (long tileId2 : updatedTileIds) {
                tileIdsToRemove.add(tileId2);
                i++;
                if (i >= 100) {
                    break;
                }
            }
            updatedTileIds.removeAll(tileIdsToRemove);
        }

        // instance.writableDb may still be null here. The task constructor then falls back to
        // opening the database itself.
        new DatabaseHelperApp.UpdateZoomTileTask(instance.writableDb).execute(tileId);
    }


    // Write to local db
    void writeToDb(Report rep) {
        // The entry is built before any filtering. A report type with no branch in
        // getDatabaseEntry yields a null table and values, which the write task skips.
        DatabaseEntry dbEntry = getDatabaseEntry(rep);

        boolean shouldWriteToDb = true;
        boolean shouldUpdateZoomTiles = false;
        long tileId = -1;

        // Radio, Wi-Fi and missing-coverage reports without a location are neither stored nor
        // tiled. With a location they are both stored and tiled.
        if (rep instanceof Radio) {
            if (((Radio) rep).hasLocation) {
                shouldUpdateZoomTiles = true;
                tileId = ((Radio) rep).tileId;
            } else {
                shouldWriteToDb = false;
            }
        } else if (rep instanceof RadioWifi) {
            if (((RadioWifi) rep).hasLocation) {
                shouldUpdateZoomTiles = true;
                tileId = ((RadioWifi) rep).tileId;
            } else {
                shouldWriteToDb = false;
            }
        } else if (rep instanceof MissingCoverage) {
            if (((MissingCoverage) rep).hasLocation) {
                shouldUpdateZoomTiles = true;
                tileId = ((MissingCoverage) rep).tileId;
            } else {
                shouldWriteToDb = false;
            }
        } else if (rep instanceof Session) {
            Session s = (Session) rep;

            // Exact comparisons with 0.0: a session is stored if any one of the four speeds is
            // non-zero.
            if (s.uploadConstrainedSpeed == 0.0 &&
                    s.downloadConstrainedSpeed == 0.0 &&
                    s.uploadUnconstrainedSpeed == 0.0 &&
                    s.downloadUnconstrainedSpeed == 0.0) {
                // All speeds are zero, so skip writing
                shouldWriteToDb = false;
            }

            // A located session still gets its tile updated even when the zero-speed check above
            // prevented the write.
            if (s.hasLocation) {
                tileId = s.tileId;
                shouldUpdateZoomTiles = true;
            }
        }

        // Only reached with a tileId taken from a located report, never with the initial -1.
        if (shouldUpdateZoomTiles) {
            updateZoomTile(tileId);
        }

        if (shouldWriteToDb) {
            Log.d(TAG, "Writing " + rep.getType() + " to local db");
            new DatabaseHelperApp.WriteReportToDbTask().execute(dbEntry);
        }
    }

    // Write to local db
    void writeToDb(CapacityMeasurement measurement, short direction) {
        // Capacity measurements are written unconditionally and do not touch zoom tiles. direction
        // is stored as given in the direction column.
        DatabaseEntry dbEntry = getDatabaseEntry(measurement, direction);
        new DatabaseHelperApp.WriteReportToDbTask().execute(dbEntry);
    }

    // Write to local db
    void writeToDb(Radio... reports) {
        // Collects located tiles not yet in updatedTileIds. The HashSet reduces repeats within one
        // batch to a single entry. Radios already flagged as reported are skipped entirely, so
        // they are neither rewritten nor tiled.
        HashSet<Long> updateZoomTiles = new HashSet<>();

        for (Radio rep : reports) {
            if (!rep.reported) {
                Log.d(TAG, "Writing " + rep.getType() + " to local db");
                if (rep.hasLocation && !updatedTileIds.contains(rep.tileId)) {
                    updateZoomTiles.add(rep.tileId);
                }
                writeToDb(rep);
            }
        }

        // Update zoom table tiles
        for (long tileId : updateZoomTiles) {
            updateZoomTile(tileId);
        }
    }

    /**
     * rowId reaches dbQueryListener.onWriteComplete from doInBackground, which runs on a
     * background thread. Per the SQLiteDatabase API, rowId is -1 when the insert fails.
     */
    void writeToDb(Ticket ticket, DBQueryListener dbQueryListener){
        DatabaseEntry dbEntry = getDatabaseEntry(ticket);
        new WriteReportToDbTask(dbQueryListener).execute(dbEntry);

    }


    void getUnsentTickets(DBQueryListener dbQueryListener){
        // Results arrive on the main thread through onResults in onPostExecute. The list is empty
        // when nothing is unsent or when the query throws.
        new DatabaseHelperApp.QueryUnsentTicketsTask(instance.writableDb,dbQueryListener).execute();
    }

    void updateTicketToSent(TicketLogic.UnsentTicket unsentTicket){
        Log.d(TAG,"Update Ticket to sent");

        // The task sets sent to 1 and also overwrites the stored json with unsentTicket.json.
        new DatabaseHelperApp.UpdateTicketToSentTask().execute(unsentTicket);

    }

    /**
     * No id is put into the values, so SQLite assigns the next rowid, and that becomes the ticket
     * id.
     */
    private DatabaseEntry getDatabaseEntry(Ticket t){
        ContentValues cv = getTicketContentValues(t);
        String table = "ticket";

        return new DatabaseEntry(cv, table);
    }


    private DatabaseEntry getDatabaseEntry(CapacityMeasurement m, short direction) {
        ContentValues cv = getCapacityMeasurementContentValues(m, direction);
        String table = "capacity_measurements";

        return new DatabaseEntry(cv, table);
    }

    /**
     * These are independent ifs, not else-ifs, so if a report matches more than one type the last
     * matching block decides the table. A report matching none leaves both values null.
     */
    private DatabaseEntry getDatabaseEntry(Report rep) {
        ContentValues cv = null;
        String table = null;

        if (rep instanceof Device) {
            cv = getDeviceContentValues((Device) rep);
            table = "device";
        }

        if (rep instanceof Session) {
            cv = getSessionContentValues((Session) rep);
            table = "session";
        }

        if (rep instanceof RadioNr) {
            cv = getRadioNrContentValues((RadioNr) rep);
            table = "radio_nr";
        }

        if (rep instanceof RadioLte) {
            cv = getRadioLteContentValues((RadioLte) rep);
            table = "radio_lte";
        }

        if (rep instanceof RadioGsm) {
            cv = getRadioGsmContentValues((RadioGsm) rep);
            table = "radio_gsm";
        }

        if (rep instanceof RadioWcdma) {
            cv = getRadioWcdmaContentValues((RadioWcdma) rep);
            table = "radio_wcdma";
        }


        if (rep instanceof RadioWifi) {
            cv = getRadioWifiContentValues((RadioWifi) rep);
            table = "radio_wifi";
        }

        if (rep instanceof MissingCoverage) {
            cv = getMissingCoverageContentValues((MissingCoverage) rep);
            table = "missing_coverage";
        }

        return new DatabaseEntry(cv, table);
    }


    private ContentValues getTicketContentValues(Ticket t){
        ContentValues cv = new ContentValues();

        // Integer division by 1000 truncates toward zero; for example, 12,345 is stored as 12.
        cv.put("timestamp", t.getTimestamp()/1000L);
        cv.put("json",t.toJSONString());
        // ContentValues stores a Boolean as 1 or 0 in SQLite. QueryUnsentTicketsTask selects rows
        // where sent=0, so a ticket written with isSent() false is picked up.
        cv.put("sent",t.isSent());

        return cv;
    }



    /**
     * The keys must match the columns in DatabaseContractAppDB.CapacityMeasurementEntry.SCHEMA. A
     * key with no matching column makes the insert fail, and the write task then reports rowId -1.
     */
    private ContentValues getCapacityMeasurementContentValues(CapacityMeasurement m, short direction) {
        ContentValues cv = new ContentValues();

        cv.put("bytes", m.bytes);
        cv.put("direction", direction);
        cv.put("duration", m.duration);
        cv.put("latitude", m.lat);
        cv.put("longitude", m.lon);
        cv.put("location_accuracy", m.acc);
        cv.put("net_type", m.netType);
        cv.put("total_bytes", m.totalBytes);
        cv.put("timestamp", m.timestamp);

        return cv;
    }

    private ContentValues getDeviceContentValues(Device dev) {
        ContentValues cv = new ContentValues();

        // timestamp_micros gets the raw value and timestamp_seconds gets it divided by 1,000,000;
        // for example, 3,500,000 becomes 3.
        cv.put("timestamp_seconds", dev.getTimeStamp() / 1000000L);
        cv.put("timestamp_micros", dev.getTimeStamp());
        cv.put("vendor", dev.getVendor());
        cv.put("platform", dev.getPlatform());
        cv.put("os_version", dev.getOsVersion());
        cv.put("model", dev.getModel());
        cv.put("device_id", dev.getDeviceId());
        cv.put("android_sdk_version", dev.getAndroidSdkVersion());
        cv.put("installation_number", dev.getInstallationNumber());

        return cv;
    }

    private ContentValues getDataUsageContentValues(DataUsage d) {
        ContentValues cv = new ContentValues();

        return cv;
    }

    /**
     * The seconds columns are derived from the micros fields by integer division by 1,000,000, for
     * both location time and wallclock start. upload_unconstrained_duration comes from a getter,
     * while the other fields are read directly.
     */
    private ContentValues getSessionContentValues(Session s) {
        ContentValues cv = new ContentValues();

        cv.put("cell_tech", s.cellTech);
        cv.put("download_constrained_speed", s.downloadConstrainedSpeed);
        cv.put("download_unconstrained_speed", s.downloadUnconstrainedSpeed);
        cv.put("latency", s.latency);
        cv.put("latitude", s.latitude);
        cv.put("location_accuracy", s.locationAccuracy);
        cv.put("location_source", s.locationSource);
        cv.put("location_speed", s.locationSpeed);
        cv.put("location_time_micros", s.locationTime);
        cv.put("location_time_seconds", (s.locationTime / 1000000));
        cv.put("longitude", s.longitude);
        cv.put("network_mcc", s.networkMCC);
        cv.put("network_mnc", s.networkMNC);
        cv.put("session_number", s.sessionNumber);
        cv.put("started_wallclock_micros", s.startedWallclock);
        cv.put("started_wallclock_seconds", (s.startedWallclock / 1000000));
        cv.put("tile_id", s.tileId);
        cv.put("tech_type", s.techType);
        cv.put("upload_constrained_duration", s.uploadConstrainedDuration);
        cv.put("upload_constrained_speed", s.uploadConstrainedSpeed);
        cv.put("upload_unconstrained_duration", s.getUploadUnconstrainedDuration());
        cv.put("upload_unconstrained_speed", s.uploadUnconstrainedSpeed);

        return cv;
    }

    private ContentValues getHostApplicationContentValues(HostApplication h) {
        ContentValues cv = new ContentValues();

        return cv;
    }

    private ContentValues getSimCardContentValues(SimCard s) {
        ContentValues cv = new ContentValues();

        return cv;
    }

    /**
     * Shared base for all four cellular builders, each of which then adds its own fields to the
     * returned object. cellMCC and cellMNC are stored as network_mcc and network_mnc, and the wifi
     * field goes to wifi_connected.
     */
    private ContentValues getRadioContentValues(Radio r) {
        ContentValues cv = new ContentValues();

        cv.put("area_code", r.areaCode);
        cv.put("base_station_id", r.baseStationId);
        cv.put("cell_id", r.cellId);
        cv.put("installation_number", r.installationNumber);
        cv.put("latitude", r.latitude);
        cv.put("location_accuracy", r.locationAccuracy);
        cv.put("longitude", r.longitude);
        cv.put("net_type", r.netType);
        cv.put("network_mcc", r.cellMCC);
        cv.put("network_mnc", r.cellMNC);
        cv.put("session_number", r.sessionNumber);
        cv.put("signal_strength", r.signalStrength);
        cv.put("tile_id", r.tileId);
        cv.put("timestamp_micros", r.timeStamp);
        cv.put("timestamp_seconds", (r.timeStamp / 1000000));
        cv.put("wifi_connected", r.wifi);

        return cv;
    }

    /**
     * nrarfcn is written to the earfcn column, because radio_nr has no separate NR channel column.
     */
    private ContentValues getRadioNrContentValues(RadioNr r) {
        ContentValues cv = getRadioContentValues(r);

        cv.put("csi_rsrq", r.csiRsrq);
        cv.put("csi_rsrp", r.csiRsrp);
        cv.put("csi_sinr", r.csiSinr);
        cv.put("ss_rsrq", r.ssRsrq);
        cv.put("ss_rsrp", r.ssRsrp);
        cv.put("ss_sinr", r.ssSinr);
        cv.put("dbm", r.dbm);
        cv.put("earfcn", r.nrarfcn);
        cv.put("nci", r.nci);

        return cv;
    }

    private ContentValues getRadioLteContentValues(RadioLte r) {
        ContentValues cv = getRadioContentValues(r);

        cv.put("asu", r.asu);
        cv.put("cqi", r.cqi);
        cv.put("dbm", r.dbm);
        cv.put("earfcn", r.earfcn);
        cv.put("rsrp", r.rsrp);
        cv.put("rsrq", r.rsrq);
        cv.put("rssnr", r.rssnr);

        return cv;
    }

    private ContentValues getRadioGsmContentValues(RadioGsm r) {
        ContentValues cv = getRadioContentValues(r);

        cv.put("arfcn", r.arfcn);
        cv.put("ber", r.ber);
        cv.put("receive_power", r.receivePower);
        cv.put("rssi", r.rssi);

        return cv;
    }

    private ContentValues getRadioWcdmaContentValues(RadioWcdma r) {
        ContentValues cv = getRadioContentValues(r);

        cv.put("asu", r.asu);
        cv.put("receive_power", r.receivePower);
        cv.put("uarfcn", r.uarfcn);

        return cv;
    }

    /**
     * Builds its own values instead of calling getRadioContentValues, because radio_wifi has none
     * of the cellular columns.
     */
    private ContentValues getRadioWifiContentValues(RadioWifi w) {
        ContentValues cv = new ContentValues();

        cv.put("installation_number", w.installationNumber);
        cv.put("latitude", w.latitude);
        cv.put("location_accuracy", w.locationAccuracy);
        cv.put("longitude", w.longitude);
        cv.put("session_number", w.sessionNumber);
        cv.put("signal_strength", w.signalStrength);
        cv.put("bssid", w.BSSID);
        cv.put("ssid", w.SSID);
        cv.put("link_speed", w.linkSpeed);
        cv.put("frequency", w.frequency);
        cv.put("tile_id", w.tileId);
        cv.put("timestamp_micros", w.timeStamp);
        cv.put("timestamp_seconds", (w.timeStamp / 1000000));

        return cv;
    }

    /**
     * One row for zoom_tiles: the base tile id and the five ids UpdateZoomTileTask computed for
     * coarser zoom levels.
     */
    private ContentValues getZoomTilesContentValues(long tile_id, long zoomLevel1, long zoomLevel2, long zoomLevel3, long zoomLevel4, long zoomLevel5) {
        ContentValues cv = new ContentValues();

        cv.put("tile_id", tile_id);
        cv.put("zoom_level_1", zoomLevel1);
        cv.put("zoom_level_2", zoomLevel2);
        cv.put("zoom_level_3", zoomLevel3);
        cv.put("zoom_level_4", zoomLevel4);
        cv.put("zoom_level_5", zoomLevel5);

        return cv;
    }

    /**
     * timestamp is stored as one value, unlike the radio tables, which split it into seconds and
     * micros.
     */
    private ContentValues getMissingCoverageContentValues(MissingCoverage m) {
        ContentValues cv = new ContentValues();
        cv.put("installation_number", m.installationNumber);
        cv.put("timestamp", m.timestamp);
        cv.put("type", m.type);
        cv.put("subscriber_mcc", m.subscriberMCC);
        cv.put("subscriber_mnc", m.subscriberMNC);
        cv.put("network_mcc", m.networkMCC);
        cv.put("network_mnc", m.networkMNC);

        cv.put("latitude", m.latitude);
        cv.put("longitude", m.longitude);
        cv.put("location_accuracy", m.locationAccuracy);

        cv.put("tile_id", m.tileId);

        return cv;
    }

    /**
     * Pairs one row's values with its target table. WriteReportToDbTask treats a null in either
     * field as "nothing to write".
     */
    private class DatabaseEntry {
        ContentValues cv;
        String table;

        DatabaseEntry(ContentValues cv, String table) {
            this.cv = cv;
            this.table = table;
        }
    }

    // Used to read data from db
    private class QueryUnsentTicketsTask extends AsyncTask<Void, Void, ArrayList<TicketLogic.UnsentTicket>> {

        /**
         * Must be non-null, because onPostExecute calls onResults on it without a check.
         */
        DBQueryListener dbQueryListener;

        /**
         * The db argument is not stored. The constructor runs on the thread that creates the task,
         * so a first getWritableDatabase, which may also run onCreate or onUpgrade, happens on
         * that thread rather than in the background.
         */
        QueryUnsentTicketsTask(SQLiteDatabase db, DBQueryListener dbQueryListener) {
            if (instance.writableDb == null) {
                instance.writableDb = getWritableDatabase();
            }
            this.dbQueryListener = dbQueryListener;
        }

        @SuppressLint("Range")
        @Override
        protected ArrayList<TicketLogic.UnsentTicket> doInBackground(Void... voids) {
            // Any exception is logged and the rows collected so far are returned. The cursor is
            // closed in finally whether or not the loop completes.
            Cursor c = null;
            ArrayList<TicketLogic.UnsentTicket> tickets = new ArrayList<>();

            try {


                // Read unsent tickets
                String query = "SELECT * FROM ticket WHERE sent=0;";

                Log.d(TAG, "Ticket query:\n" + query);

                c = instance.writableDb.rawQuery(query, null);
                int ticketCount = 0;

                if (c.moveToFirst()) {
                    do {

                        ticketCount++;

                        Log.d(TAG, "Ticket: " + ticketCount);

                        int id = c.getInt(c.getColumnIndex("id"));
                        // The timestamp column holds seconds, because getTicketContentValues
                        // divided it by 1000 before storing.
                        long ts = (long) c.getInt(c.getColumnIndex("timestamp"));
                        String json = c.getString(c.getColumnIndex("json"));


                        TicketLogic.UnsentTicket t = new TicketLogic.UnsentTicket(id,ts,json);
                        tickets.add(t);

                    } while (c.moveToNext());

                }

            } catch (Exception e) {

                Log.w(TAG, "Error while fetching unsent Ticket JSONs:\n" + e.toString());

            } finally {
                if (c != null) {
                    c.close();
                }
            }


            return tickets;
        }

        @Override
        protected void onPostExecute(ArrayList<TicketLogic.UnsentTicket> results) {
            // Runs on the main thread after doInBackground, with the list it returned.
            dbQueryListener.onResults(results);
        }
    }

    private class UpdateTicketToSentTask extends AsyncTask<TicketLogic.UnsentTicket, Void,Void> {
        /**
         * Opens the shared handle if needed, on the constructing thread, before doInBackground
         * uses writableDb.
         */
        UpdateTicketToSentTask(){
            if (instance.writableDb == null) {
                instance.writableDb = getWritableDatabase();
            }
        }

        @Override
        protected Void doInBackground(TicketLogic.UnsentTicket... unsentTickets) {

            // Each ticket is updated separately. A failure on one is logged and the loop moves on
            // to the next.
            for(TicketLogic.UnsentTicket ticket:unsentTickets) {

                Cursor c = null;
                try {

                    int id = ticket.id;
                    String updatedTicketJson = ticket.json;
                    ContentValues values = new ContentValues();
                    values.put("sent", 1);
                    values.put("json", updatedTicketJson);

                    // The id is concatenated into the WHERE clause; for example, id 7 gives "id=
                    // 7". rowsAffected is 0 when no row has that id.
                    int rowsAffected = writableDb.update("ticket",values,"id= "+id,null);
                    Log.d(TAG,"Ticket "+id+" updated? + "+rowsAffected);

                }catch(Exception e){
                    Log.w(TAG, "Error while updating Ticket:\n" + e.toString());

                } finally {
                    if (c != null) {
                        c.close();
                    }
                }

            }

            return null;
        }
    }

    // Write to db task
    private class WriteReportToDbTask extends AsyncTask<DatabaseEntry, Void, Void> {

        /**
         * Null when the task is created with the no-argument constructor, and then no callback is
         * made.
         */
        DBQueryListener dbQueryListener;

        WriteReportToDbTask() {
            this(null);
        }

        WriteReportToDbTask(DBQueryListener dbQueryListener) {
            this.dbQueryListener = dbQueryListener;
            if (instance.writableDb == null) {
                instance.writableDb = getWritableDatabase();
            }
        }

        @Override
        protected Void doInBackground(DatabaseEntry... data) {
            for (DatabaseEntry d : data) {
                // Entries with a null table or null values are skipped without any callback.
                if (d.cv != null && d.table != null) {

                    // With CONFLICT_REPLACE, a row that clashes with a unique key replaces the old
                    // one. Only ticket, through its primary key, and possibly the contract tables
                    // have such keys. On the radio, session and missing_coverage tables this is a
                    // plain append.
                    long rowId = instance.writableDb.insertWithOnConflict(d.table, null, d.cv, SQLiteDatabase.CONFLICT_REPLACE);

                    if(dbQueryListener != null){
                        dbQueryListener.onWriteComplete(rowId);
                    }
                }
            }

            return null;
        }
    }

    // Write to db task
    private class UpdateZoomTileTask extends AsyncTask<Long, Void, Void> {

        SQLiteDatabase db;

        /**
         * Uses the given handle first, then the shared one, and as a last resort opens the shared
         * one on the constructing thread. The upgrade backfill passes the onUpgrade database here.
         */
        UpdateZoomTileTask(SQLiteDatabase db) {
            if (db != null) {
                this.db = db;
            } else if (instance.writableDb != null) {
                this.db = instance.writableDb;
            } else {
                instance.writableDb = getWritableDatabase();
                this.db = instance.writableDb;
            }
        }

        @SuppressLint("Range")
        @Override
        protected Void doInBackground(Long... data) {

            // Each id gets its own lookup and possible insert, so one tile failing does not stop
            // the others.
            for (long tileId : data) {

                Cursor c = null;

                boolean tileFound = false;
                boolean error = false;

                try {

                    // The long id is concatenated into the SQL string directly.
                    c = db.rawQuery("SELECT * FROM zoom_tiles WHERE tile_id=" + tileId, null);

                    if (c.moveToFirst()) {
                        do {
                            long tid = c.getLong(c.getColumnIndex("tile_id"));
                            Log.d(TAG, "tileIdFromDB:" + tid);
                            tileFound = true;
                        } while (c.moveToNext());
                    }

                } catch (Exception e) {
                    Log.w(TAG, "Failed to get tile data from zoom_tiles table:\n" + e.toString());
                    error = true;
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }

                Log.d(TAG, "tileFound:" + tileFound);

                // This tileId is not yet in database, let's calculate and insert tileIds
                if (!tileFound && !error) {
                    // A failed lookup sets error and skips the insert, so a read error never leads
                    // to a duplicate-row attempt. Tile recovers a position from the id, and the
                    // coarser ids are computed from that position.
                    Tile t = new Tile(tileId);

                    long tile_id = t.getTileId();
                    // zoom_level_1 to zoom_level_5 use zooms 16.0, 15.0, 13.0, 11.0 and 10.0, so
                    // the levels grow coarser in that order.
                    long zoomLevel1 = Tile.calculateTileId(t.getLat(), t.getLng(), 16.0);
                    long zoomLevel2 = Tile.calculateTileId(t.getLat(), t.getLng(), 15.0);
                    long zoomLevel3 = Tile.calculateTileId(t.getLat(), t.getLng(), 13.0);
                    long zoomLevel4 = Tile.calculateTileId(t.getLat(), t.getLng(), 11.0);
                    long zoomLevel5 = Tile.calculateTileId(t.getLat(), t.getLng(), 10.0);

                    ContentValues cv = getZoomTilesContentValues(tile_id, zoomLevel1, zoomLevel2, zoomLevel3, zoomLevel4, zoomLevel5);

                    DatabaseEntry d = new DatabaseEntry(cv, "zoom_tiles");
                    // A plain insert, not a replace. If another task inserted the same tile after
                    // the lookup, the UNIQUE constraint rejects this row and the existing one
                    // stays.
                    db.insert(d.table, null, d.cv);
                }
            }


            return null;
        }
    }

    // Collects existing tile ids and populates zoom_tiles for them
    private class PopulateZoomTileDBTask extends AsyncTask<Void, Void, ArrayList<Long>> {

        SQLiteDatabase db;

        PopulateZoomTileDBTask(SQLiteDatabase db) {
            // Holds the database passed to onUpgrade, so the backfill uses the same connection
            // that created the new tables.
            this.db = db;
        }

        @Override
        protected ArrayList<Long> doInBackground(Void... voids) {
            Cursor c = null;
            ArrayList<Long> tileIds = new ArrayList<>();
            try {

                // UNION ALL keeps duplicates across the six tables, and the outer DISTINCT removes
                // them. For example, tile 42 found in both radio_gsm and session is returned once.
                // Null and non-positive ids are excluded, consistent with updateZoomTile ignoring
                // negative ids.
                String query = "select distinct tile_id from (select distinct tile_id from radio_gsm UNION ALL " +
                        "select distinct tile_id from radio_wcdma UNION ALL " +
                        "select distinct tile_id from radio_lte UNION ALL " +
                        "select distinct tile_id from radio_nr UNION ALL " +
                        "select distinct tile_id from radio_wifi UNION ALL " +
                        "select distinct tile_id from session) WHERE tile_id is not null AND tile_id > 0";

                c = db.rawQuery(query, null);
                if (c.moveToFirst()) {
                    do {
                        long tileId = c.getLong(0);
                        Log.d(TAG, "Tile id to populate: " + tileId);
                        tileIds.add(tileId);
                    } while (c.moveToNext());
                }

            } catch (Exception e) {
                Log.w(TAG, "Error while fetching tile ids:\n" + e.toString());

            } finally {
                if (c != null) {
                    c.close();
                }
            }

            return tileIds;
        }

        // Write tile data to database
        @Override
        protected void onPostExecute(ArrayList<Long> tileIds) {

            // Runs on the main thread and starts one UpdateZoomTileTask per tile. execute() queues
            // them on AsyncTask's default serial executor, so they run one after another.
            for (long tileId : tileIds) {
                Log.d(TAG, "Updating zoom tiles for tile id: " + tileId);
                new DatabaseHelperApp.UpdateZoomTileTask(db).execute(tileId);
            }
        }

    }

    void closeDbConnection(){
        // Closes the connection that every task shares. Tasks still queued afterwards use the same
        // field.
        if (instance.writableDb != null) {
            instance.writableDb.close();
        }
    }

    /**
     * onWriteComplete is called from a background thread, and onResults on the main thread.
     * Nothing in this class calls onError.
     */
    public interface DBQueryListener {
        void onWriteComplete(long rowId);
        public void onResults(List<?> data);
        public void onError(String error);
    }
}
