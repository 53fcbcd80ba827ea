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
 * Single SQLite helper for the measurement database: it builds and upgrades the schema, turns
 * report objects into ContentValues rows, and runs every read and write on AsyncTasks that share
 * one writable handle kept in the singleton.
 */
class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHelper";

    // Database Info
    private static final String DATABASE_NAME = "pelnevel_traffic_monitor.db";
    /**
     * onCreate builds this version's schema directly and onUpgrade handles old versions 1 to 3, so
     * raising this number needs a matching upgrade block as well as the same change in onCreate.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * Receives the "dbVersion" integer at the end of both onCreate and onUpgrade.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Shared handle, opened lazily by the task constructors through getWritableDatabase, reused by
     * later tasks and closed in onShutdown; always reached through instance.writableDb.
     */
    private SQLiteDatabase writableDb;
    /**
     * Tile ids already passed to updateZoomTile, trimmed by 100 entries whenever it grows past
     * 1000; writeToDb(Radio...) reads it to skip tiles it has already seen.
     */
    private HashSet<Long> updatedTileIds = new HashSet<>();

    /**
     * Cleared by onShutdown, so the next getInstance call builds a fresh helper.
     */
    private static DatabaseHelper instance;

    /**
     * Synchronized so two threads calling at once cannot create two helpers; the application
     * context is stored so the singleton does not hold on to a shorter-lived context such as an
     * activity.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Private so all callers go through getInstance and share one helper and one writable handle.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        sharedPreferences = Util.getSharedpreferences();
        Log.d(TAG, "Instance created, version: " + DATABASE_VERSION);
    }

    void populateZoomLevelDB(Context context) {
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet, and then
     * onUpgrade is not run, so every table added by an upgrade block must also be created here.
     */
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "Creating tables");
        // All statements share one try: if one throws, the tables after it are not created, a
        // warning is logged, and dbVersion is still written below.
        try {
            // The four cellular tables begin with the same sixteen columns, installation_number
            // through wifi_connected, which getRadioContentValues fills; each then adds its own
            // technology-specific columns.
            String sql = "CREATE TABLE radio_gsm("
                    + "installation_number INTEGER,"
                    + "session_number INTEGER,"
                    + "timestamp_seconds INTEGER,"
                    + "timestamp_micros INTEGER,"
                    + "base_station_id INTEGER,"
                    + "area_code INTEGER,"
                    + "cell_id INTEGER,"
                    + "net_type INTEGER,"
                    + "signal_strength INTEGER,"
                    + "network_mcc TEXT,"
                    + "network_mnc TEXT,"
                    + "latitude REAL,"
                    + "longitude REAL,"
                    + "location_accuracy REAL,"
                    + "tile_id INTEGER,"
                    + "wifi_connected INTEGER,"
                    + "rssi INTEGER,"
                    + "ber INTEGER,"
                    + "receive_power INTEGER,"
                    + "arfcn INTEGER)";

            db.execSQL(sql);

            sql = "CREATE TABLE radio_wcdma("
                    + "installation_number INTEGER,"
                    + "session_number INTEGER,"
                    + "timestamp_seconds INTEGER,"
                    + "timestamp_micros INTEGER,"
                    + "base_station_id INTEGER,"
                    + "area_code INTEGER,"
                    + "cell_id INTEGER,"
                    + "net_type INTEGER,"
                    + "signal_strength INTEGER,"
                    + "network_mcc TEXT,"
                    + "network_mnc TEXT,"
                    + "latitude REAL,"
                    + "longitude REAL,"
                    + "location_accuracy REAL,"
                    + "tile_id INTEGER,"
                    + "wifi_connected INTEGER,"
                    + "asu INTEGER,"
                    + "receive_power INTEGER,"
                    + "uarfcn INTEGER)";

            db.execSQL(sql);

            sql = "CREATE TABLE radio_lte("
                    + "installation_number INTEGER,"
                    + "session_number INTEGER,"
                    + "timestamp_seconds INTEGER,"
                    + "timestamp_micros INTEGER,"
                    + "base_station_id INTEGER,"
                    + "area_code INTEGER,"
                    + "cell_id INTEGER,"
                    + "net_type INTEGER,"
                    + "signal_strength INTEGER,"
                    + "network_mcc TEXT,"
                    + "network_mnc TEXT,"
                    + "latitude REAL,"
                    + "longitude REAL,"
                    + "location_accuracy REAL,"
                    + "tile_id INTEGER,"
                    + "wifi_connected INTEGER,"
                    + "asu INTEGER,"
                    + "rsrq INTEGER,"
                    + "rsrp INTEGER,"
                    + "cqi INTEGER,"
                    + "rssnr INTEGER,"
                    + "dbm INTEGER,"
                    + "earfcn INTEGER)";

            db.execSQL(sql);


            sql = "CREATE TABLE radio_nr("
                    + "installation_number INTEGER,"
                    + "session_number INTEGER,"
                    + "timestamp_seconds INTEGER,"
                    + "timestamp_micros INTEGER,"
                    + "base_station_id INTEGER,"
                    + "area_code INTEGER,"
                    + "cell_id INTEGER,"
                    + "net_type INTEGER,"
                    + "signal_strength INTEGER,"
                    + "network_mcc TEXT,"
                    + "network_mnc TEXT,"
                    + "latitude REAL,"
                    + "longitude REAL,"
                    + "location_accuracy REAL,"
                    + "tile_id INTEGER,"
                    + "wifi_connected INTEGER,"
                    + "csi_rsrq INTEGER,"
                    + "csi_rsrp INTEGER,"
                    + "csi_sinr INTEGER,"
                    + "ss_rsrq INTEGER,"
                    + "ss_rsrp INTEGER,"
                    + "ss_sinr INTEGER,"
                    + "dbm INTEGER,"
                    + "earfcn INTEGER,"
                    + "nci INTEGER)";

            db.execSQL(sql);


            // Only some of these columns are written by getSessionContentValues; the rest stay
            // NULL in stored rows.
            sql = "CREATE TABLE session("
                    + "installation_number INTEGER,"
                    + "session_number INTEGER,"
                    + "user_session INTEGER,"
                    + "network_mcc TEXT,"
                    + "network_mnc TEXT,"
                    + "latitude REAL,"
                    + "longitude REAL,"
                    + "location_source TEXT,"
                    + "location_time_seconds INTEGER,"
                    + "location_time_micros INTEGER,"
                    + "location_speed REAL,"
                    + "location_accuracy REAL,"
                    + "tile_id INTEGER,"
                    + "duration INTEGER,"
                    + "started_monotonic INTEGER,"
                    + "started_wallclock_seconds INTEGER,"
                    + "started_wallclock_micros INTEGER,"
                    + "download_constrained_speed REAL,"
                    + "download_constrained_duration INTEGER,"
                    + "download_unconstrained_speed REAL,"
                    + "download_unconstrained_duration INTEGER,"
                    + "download_total_bytes INTEGER,"
                    + "download_average_speed REAL,"
                    + "upload_constrained_speed REAL,"
                    + "upload_constrained_duration INTEGER,"
                    + "upload_unconstrained_speed REAL,"
                    + "upload_unconstrained_duration INTEGER,"
                    + "upload_total_bytes INTEGER,"
                    + "upload_average_speed REAL,"
                    + "latency REAL,"
                    + "latency_average_deviation REAL,"
                    + "latency_max INTEGER,"
                    + "ip_address TEXT,"
                    + "probe_server_ip_address TEXT,"
                    + "battery_level REAL,"
                    + "tech_type TEXT,"

                    + "cell_tech INTEGER,"
                    + "sim_changed INTEGER,"
                    + "ssid TEXT,"
                    + "sim_card_id INTEGER,"
                    + "screen_on INTEGER,"
                    + "bssid TEXT,"
                    + "host_active INTEGER,"
                    + "host_application_id INTEGER,"
                    + "device_id INTEGER)";

            db.execSQL(sql);

            // Column order here differs from the radio tables, which has no effect because rows
            // are inserted through ContentValues by column name.
            sql = "CREATE TABLE radio_wifi("
                    + "session_number INTEGER,"
                    + "installation_number INTEGER,"
                    + "timestamp_seconds INTEGER,"
                    + "timestamp_micros INTEGER,"
                    + "latitude REAL,"
                    + "longitude REAL,"
                    + "location_accuracy REAL,"
                    + "tile_id INTEGER,"
                    + "link_speed REAL,"
                    + "frequency INTEGER,"
                    + "ssid TEXT,"
                    + "bssid TEXT,"
                    + "signal_strength INTEGER)";

            db.execSQL(sql);

            // UNIQUE(tile_id) keeps one row per level-0 tile; a second insert for the same id
            // fails instead of adding a duplicate.
            sql = "CREATE TABLE zoom_tiles("
                    + "tile_id INTEGER,"
                    + "zoom_level_1 INTEGER,"
                    + "zoom_level_2 INTEGER,"
                    + "zoom_level_3 INTEGER,"
                    + "zoom_level_4 INTEGER,"
                    + "zoom_level_5 INTEGER,"
                    + "CONSTRAINT constraint_name UNIQUE(tile_id))";

            Log.d(TAG, sql);
            db.execSQL(sql);

            sql = "CREATE TABLE missing_coverage("
                    + "installation_number INTEGER,"
                    + "timestamp INTEGER,"
                    + "type TEXT,"
                    + "subscriber_mcc TEXT,"
                    + "subscriber_mnc TEXT,"
                    + "network_mcc TEXT,"
                    + "network_mnc TEXT,"
                    + "latitude REAL,"
                    + "longitude REAL,"
                    + "location_accuracy REAL,"
                    + "tile_id INTEGER)";

            db.execSQL(sql);

            // INTEGER PRIMARY KEY makes id the rowid, so the value returned by the insert is this
            // id and is what onWriteComplete receives.
            sql = "CREATE TABLE ticket("
                    + "id INTEGER PRIMARY KEY,"
                    + "timestamp INTEGER,"
                    + "json TEXT,"
                    + "sent INTEGER)";

            db.execSQL(sql);
            // The device and capacity_measurements tables take their schema strings from
            // DatabaseContractAppDB.
            db.execSQL(DatabaseContractAppDB.DeviceEntry.SCHEMA);
            db.execSQL(DatabaseContractAppDB.CapacityMeasurementEntry.SCHEMA);
        } catch (Exception e) {
            Log.w(TAG, "Failed to create tables:\n" + e.toString());
        }
        // apply() writes the preference asynchronously, so the new value may not be on disk yet
        // when this method returns.
        sharedPreferences.edit().putInt("dbVersion", DATABASE_VERSION).apply();
    }

    @SuppressLint("ApplySharedPref")
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "On upgrade: " + oldVersion + "-> " + newVersion);

        // Version 1 databases have no radio_nr table.
        if (oldVersion == 1) {
            Log.d(TAG, "Creating table: radio_nr");
            String sql = "CREATE TABLE radio_nr("
                    + "installation_number INTEGER,"
                    + "session_number INTEGER,"
                    + "timestamp_seconds INTEGER,"
                    + "timestamp_micros INTEGER,"
                    + "base_station_id INTEGER,"
                    + "area_code INTEGER,"
                    + "cell_id INTEGER,"
                    + "net_type INTEGER,"
                    + "signal_strength INTEGER,"
                    + "network_mcc TEXT,"
                    + "network_mnc TEXT,"
                    + "latitude REAL,"
                    + "longitude REAL,"
                    + "location_accuracy REAL,"
                    + "tile_id INTEGER,"
                    + "wifi_connected INTEGER,"
                    + "csi_rsrq INTEGER,"
                    + "csi_rsrp INTEGER,"
                    + "csi_sinr INTEGER,"
                    + "ss_rsrq INTEGER,"
                    + "ss_rsrp INTEGER,"
                    + "ss_sinr INTEGER,"
                    + "dbm INTEGER,"
                    + "earfcn INTEGER,"
                    + "nci INTEGER)";

            db.execSQL(sql);
        }

        // Versions 1 and 2 have neither zoom_tiles nor missing_coverage; once zoom_tiles exists,
        // the tiles already present in the measurement tables are backfilled.
        if (oldVersion == 1 || oldVersion == 2) {
            Log.d(TAG, "Creating table: zoom_tiles");
            String sql = "CREATE TABLE zoom_tiles("
                    + "tile_id INTEGER,"
                    + "zoom_level_1 INTEGER,"
                    + "zoom_level_2 INTEGER,"
                    + "zoom_level_3 INTEGER,"
                    + "zoom_level_4 INTEGER,"
                    + "zoom_level_5 INTEGER,"
                    + "CONSTRAINT constraint_name UNIQUE(tile_id))";

            db.execSQL(sql);

            Log.d(TAG, "Creating table: missing_coverage");
            sql = "CREATE TABLE missing_coverage("
                    + "installation_number INTEGER,"
                    + "timestamp INTEGER,"
                    + "type TEXT,"
                    + "subscriber_mcc TEXT,"
                    + "subscriber_mnc TEXT,"
                    + "network_mcc TEXT,"
                    + "network_mnc TEXT,"
                    + "latitude REAL,"
                    + "longitude REAL,"
                    + "location_accuracy REAL,"
                    + "tile_id INTEGER)";

            db.execSQL(sql);

            // The task keeps this upgrade handle and does its query after onUpgrade has returned,
            // on a worker thread.
            new PopulateZoomTileDBTask(db).execute();
        }
        // Tickets, devices and capacity measurements were added in version 4, so every older
        // version creates them here.
        if (oldVersion >= 1 && oldVersion <= 3) {
            String sql = "CREATE TABLE ticket("
                    + "id INTEGER PRIMARY KEY,"
                    + "timestamp INTEGER,"
                    + "json TEXT,"
                    + "sent INTEGER)";

            db.execSQL(sql);
            db.execSQL(DatabaseContractAppDB.DeviceEntry.SCHEMA);
            db.execSQL(DatabaseContractAppDB.CapacityMeasurementEntry.SCHEMA);
        }
        // Recorded after an upgrade too, so the preference matches DATABASE_VERSION whichever path
        // opened the database.
        sharedPreferences.edit().putInt("dbVersion", DATABASE_VERSION).apply();
    }

    /**
     * Backfills zoom_tiles after an upgrade: the worker thread collects every tile id already
     * stored, then onPostExecute schedules one UpdateZoomTileTask per id.
     */
    private class PopulateZoomTileDBTask extends AsyncTask<Void, Void, ArrayList<Long>> {
        SQLiteDatabase db;

        PopulateZoomTileDBTask(SQLiteDatabase db) {
            this.db = db;
        }

        @Override
        protected ArrayList<Long> doInBackground(Void... voids) {
            Cursor cursor = null;
            ArrayList<Long> tileIds = new ArrayList<>();
            try {

                // Each table contributes its distinct ids, and the outer DISTINCT removes ids
                // repeated across tables. Example: tile 5 found in both radio_lte and session is
                // returned once. missing_coverage is not read.
                String tileIdSelect = "select distinct tile_id from radio_gsm "
                        + "UNION ALL "

                        + "select distinct tile_id from radio_wcdma "
                        + "UNION ALL "

                        + "select distinct tile_id from radio_lte "
                        + "UNION ALL "

                        + "select distinct tile_id from radio_nr "
                        + "UNION ALL "

                        + "select distinct tile_id from radio_wifi "
                        + "UNION ALL "

                        + "select distinct tile_id from session";


                // Null and non-positive ids are dropped, so tile 0 or a negative placeholder never
                // gets a zoom row.
                String sql = "select distinct tile_id from ("
                        + tileIdSelect + ")"
                        + " WHERE tile_id is not null AND tile_id > 0";

                cursor = db.rawQuery(sql, null);
                // On empty tables moveToFirst returns false and the task finishes with an empty
                // list, scheduling nothing.
                if (cursor.moveToFirst()) {
                    do {
                        long tileId = cursor.getLong(0);
                        Log.d(TAG, "Tile id to populate: " + tileId);
                        tileIds.add(tileId);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // On failure the ids read before the error are still returned and processed.
                Log.w(TAG, "Error while fetching tile ids:\n" + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return tileIds;
        }

        @Override
        protected void onPostExecute(ArrayList<Long> result) {
            // Runs on the main thread; every tile gets its own task that reuses the upgrade
            // handle, and with the default serial executor of execute() these tasks run one after
            // another.
            for (long tileId : result) {
                Log.d(TAG, "Updating zoom tiles for tile id: " + tileId);
                new UpdateZoomTileTask(db).execute(tileId);
            }
        }

    }

    /**
     * Background task for updating and inserting new tile data to zoom tile table.
     */

    private class UpdateZoomTileTask extends AsyncTask<Long, Void, Void> {
        /**
         * Chosen once by the constructor and used for every id passed to execute.
         */
        SQLiteDatabase db;

        UpdateZoomTileTask(SQLiteDatabase db) {
            // Preference order: the handle passed in, then the shared handle, and only if both are
            // null a newly opened writable database that is also stored as the shared one.
            if (db != null) {
                this.db = db;
            } else if (instance.writableDb != null) {
                this.db = instance.writableDb;
            } else {
                instance.writableDb = getWritableDatabase();
                this.db = instance.writableDb;
            }
        }

        @Override
        protected Void doInBackground(Long... tileIds) {

            // Each id is handled on its own; a failed lookup for one id does not stop the ones
            // after it.
            for (long tileId : tileIds) {
                Cursor cursor = null;
                boolean tileFound = false;
                boolean error = false;
                try {
                    String query = "SELECT * FROM zoom_tiles WHERE tile_id=" + tileId;
                    cursor = db.rawQuery(query, null);
                    // Any returned row marks the tile as present; the loop only logs, since the
                    // UNIQUE constraint allows at most one row.
                    if (cursor.moveToFirst()) {
                        do {
                            long tileIdFromDB = cursor.getLong(cursor.getColumnIndex("tile_id"));
                            Log.d(TAG, "tileIdFromDB:" + tileIdFromDB);
                            tileFound = true;
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to get tile data from zoom_tiles table:\n" + e.toString());
                    // A failed lookup also blocks the insert below, so an unknown state never
                    // leads to an insert attempt.
                    error = true;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                Log.d(TAG, "tileFound:" + tileFound);

                // Only missing tiles are inserted; rows that already exist are never recomputed.
                if (!tileFound && !error) {
                    // The given id is the level-0 tile; levels 1 to 5 are recomputed from its
                    // latitude and longitude at zoom 16, 15, 13, 11 and 10, so a higher level
                    // number means a coarser tile.
                    Tile zoomLevel0Tile = new Tile(tileId);

                    long zoomLevel0 = zoomLevel0Tile.getTileId();
                    long zoomLevel1 = Tile.calculateTileId(zoomLevel0Tile.getLat(), zoomLevel0Tile.getLng(), 16.0);
                    long zoomLevel2 = Tile.calculateTileId(zoomLevel0Tile.getLat(), zoomLevel0Tile.getLng(), 15.0);
                    long zoomLevel3 = Tile.calculateTileId(zoomLevel0Tile.getLat(), zoomLevel0Tile.getLng(), 13.0);
                    long zoomLevel4 = Tile.calculateTileId(zoomLevel0Tile.getLat(), zoomLevel0Tile.getLng(), 11.0);
                    long zoomLevel5 = Tile.calculateTileId(zoomLevel0Tile.getLat(), zoomLevel0Tile.getLng(), 10.0);

                    ContentValues contentValues = getZoomTilesContentValues(zoomLevel0, zoomLevel1, zoomLevel2, zoomLevel3, zoomLevel4, zoomLevel5);
                    DatabaseEntry dbEntry = new DatabaseEntry(contentValues, "zoom_tiles");

                    // Plain insert: if the row appeared since the lookup, the UNIQUE constraint
                    // makes SQLiteDatabase.insert log the conflict and return -1 rather than
                    // throw.
                    db.insert(dbEntry.table, null, dbEntry.contentValues);
                }
            }
            return null;
        }
    }

    /**
     * Records the tile in updatedTileIds and always schedules a zoom-tile task for it, whether or
     * not it was already in the set.
     */
    void updateZoomTile(long tileId) {
        // Negative ids, such as the -1 default in writeToDb(Report), are ignored.
        if (tileId < 0) {
            return;
        }
        updatedTileIds.add(tileId);
        // Trimming starts at 1001 entries and removes the first 100 in HashSet iteration order,
        // which is arbitrary, leaving 901; ids removed this way can be treated as unseen again.
        if (updatedTileIds.size() > 1000) {
            ArrayList<Long> tileIdsToRemove = new ArrayList<>();
            int count = 0;
            for (long updatedTileId : updatedTileIds) {
                tileIdsToRemove.add(updatedTileId);
                count++;
                if (count >= 100) {
                    break;
                }
            }
            updatedTileIds.removeAll(tileIdsToRemove);
        }
        // When the shared handle is still null, the task constructor opens one and stores it.
        new UpdateZoomTileTask(instance.writableDb).execute(tileId);
    }

    /**
     * Decides two things for a single report: whether its tile gets a zoom-tile update (update)
     * and whether the row is stored (update2).
     */
    void writeToDb(Report report) {
        DatabaseEntry dbEntry = getDatabaseEntry(report);
        boolean update = false;
        boolean update2 = true;
        // Stays -1 unless a located report supplies its tile.
        long tileId = -1;
        // Reports without a location are not stored; located ones update the zoom tiles
        if (report instanceof Radio) {
            Radio radioReport = (Radio) report;
            if (radioReport.hasLocation) {
                update = true;
                tileId = radioReport.tileId;
            } else {
                update2 = false;
            }

        } else if (report instanceof RadioWifi) {
            RadioWifi radioReport = (RadioWifi) report;
            if (radioReport.hasLocation) {
                update = true;
                tileId = radioReport.tileId;
            } else {
                update2 = false;
            }

        } else if (report instanceof MissingCoverage) {
            MissingCoverage missingCoverageReport = (MissingCoverage) report;
            if (missingCoverageReport.hasLocation) {
                update = true;
                tileId = missingCoverageReport.tileId;
            } else {
                update2 = false;
            }
        } else if (report instanceof Session) {
            // Sessions are handled differently: storage depends on the measured speeds, and a
            // missing location only skips the tile update.
            Session sessionReport = (Session) report;
            // A session whose four speeds are all 0 is not stored; for example a located session
            // with 0, 0, 0, 0 still updates its tile but writes no row.
            if (sessionReport.uploadConstrainedSpeed == 0
                    && sessionReport.downloadConstrainedSpeed == 0
                    && sessionReport.uploadUnconstrainedSpeed == 0
                    && sessionReport.downloadUnconstrainedSpeed == 0) {
                update2 = false;
            }
            if (sessionReport.hasLocation) {
                tileId = sessionReport.tileId;
                update = true;
            }
        }
        if (update) {
            // Update tile
            updateZoomTile(tileId);
        }
        // Reports that match none of the branches, such as Device, keep update2 true and are
        // stored without a tile update.
        if (update2) {
            Log.d(TAG, "Writing " + report.getType() + " to local db");
            new WriteReportToDbTask().execute(dbEntry);
        }
    }

    /**
     * Batch write: reports already flagged reported are skipped, and each tile not yet in
     * updatedTileIds is collected once per call.
     */
    void writeToDb(Radio... reports) {
        HashSet<Long> updateTileIds = new HashSet<>();
        for (Radio report : reports) {
            if (!report.reported) {
                Log.d(TAG, "Writing " + report.getType() + " to local db");
                // The local set removes duplicates inside the batch; for example three located
                // reports on tile 7 add 7 once.
                if (report.hasLocation && !updatedTileIds.contains(report.tileId)) {
                    updateTileIds.add(report.tileId);
                }
                // The single-report path stores the row and also schedules its own tile update.
                writeToDb(report);
            }
        }
        // Update tile data to zoom tile database
        for (long tileId : updateTileIds) {
            // One extra update per distinct tile collected above.
            updateZoomTile(tileId);
        }
    }

    /**
     * Capacity measurements are always stored, with no location or tile check; direction is stored
     * as given.
     */
    void writeToDb(CapacityMeasurement capacityMeasurement, short direction) {
        DatabaseEntry dbEntry = getDatabaseEntry(capacityMeasurement, direction);
        new WriteReportToDbTask().execute(dbEntry);
    }

    /**
     * The listener's onWriteComplete receives the new ticket id, or -1 if the insert failed.
     */
    void writeToDb(Ticket report, DBQueryListener dbQueryListener) {
        DatabaseEntry dbEntry = getDatabaseEntry(report);
        new WriteReportToDbTask(dbQueryListener).execute(dbEntry);
    }

    /**
     * The listener's onResults is called on the main thread with the unsent tickets.
     */
    void getUnsentTickets(DBQueryListener dbQueryListener) {
        new QueryUnsentTicketsTask(instance.writableDb, dbQueryListener).execute();
    }


    /**
     * Sets the ticket's sent flag so later getUnsentTickets calls no longer return it.
     */
    void updateTicketToSent(TicketLogic.UnsentTicket unsentTicket) {
        Log.d(TAG, "Update Ticket to sent");
        new UpdateTicketToSentTask().execute(unsentTicket);
    }

    /**
     * The checks are separate ifs, not else-ifs, so when a report matches more than one type the
     * last matching block sets the row; a report that matches none yields null values and table,
     * which WriteReportToDbTask skips.
     */
    private DatabaseEntry getDatabaseEntry(Report report) {
        ContentValues contentValues = null;
        String table = null;

        if (report instanceof Device) {
            Device report_ = (Device) report;
            contentValues = getDeviceContentValues(report_);
            table = "device";
        }
        if (report instanceof Session) {
            Session report_ = (Session) report;
            contentValues = getSessionContentValues(report_);
            table = "session";
        }
        if (report instanceof RadioNr) {
            RadioNr report_ = (RadioNr) report;
            contentValues = getRadioNrContentValues(report_);
            table = "radio_nr";
        }
        if (report instanceof RadioLte) {
            RadioLte report_ = (RadioLte) report;
            contentValues = getRadioLteContentValues(report_);
            table = "radio_lte";
        }
        if (report instanceof RadioGsm) {
            RadioGsm report_ = (RadioGsm) report;
            contentValues = getRadioGsmContentValues(report_);
            table = "radio_gsm";
        }
        if (report instanceof RadioWcdma) {
            RadioWcdma report_ = (RadioWcdma) report;
            contentValues = getRadioWcdmaContentValues(report_);
            table = "radio_wcdma";
        }
        if (report instanceof RadioWifi) {
            RadioWifi report_ = (RadioWifi) report;
            contentValues = getRadioWifiContentValues(report_);
            table = "radio_wifi";
        }
        if (report instanceof MissingCoverage) {
            MissingCoverage report_ = (MissingCoverage) report;
            contentValues = getMissingCoverageContentValues(report_);
            table = "missing_coverage";
        }

        return new DatabaseEntry(contentValues, table);
    }

    /**
     * Keys match the zoom_tiles columns; zoomLevel0 is the original tile id.
     */
    private ContentValues getZoomTilesContentValues(long zoomLevel0, long zoomLevel1, long zoomLevel2, long zoomLevel3, long zoomLevel4, long zoomLevel5) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("tile_id", zoomLevel0);
        contentValues.put("zoom_level_1", zoomLevel1);
        contentValues.put("zoom_level_2", zoomLevel2);
        contentValues.put("zoom_level_3", zoomLevel3);
        contentValues.put("zoom_level_4", zoomLevel4);
        contentValues.put("zoom_level_5", zoomLevel5);
        return contentValues;
    }

    private DatabaseEntry getDatabaseEntry(Ticket ticket) {
        ContentValues contentValues = getTicketContentValues(ticket);
        String table = "ticket";

        return new DatabaseEntry(contentValues, table);
    }

    private DatabaseEntry getDatabaseEntry(CapacityMeasurement capacityMeasurement, short direction) {
        ContentValues contentValues = getCapacityMeasurementContentValues(capacityMeasurement, direction);
        String table = "capacity_measurements";

        return new DatabaseEntry(contentValues, table);
    }

    /**
     * Pairs a row with its target table; a null in either field makes WriteReportToDbTask skip the
     * entry.
     */
    private class DatabaseEntry {
        ContentValues contentValues;
        String table;

        DatabaseEntry(ContentValues contentValues, String table) {
            this.contentValues = contentValues;
            this.table = table;
        }
    }

    private ContentValues getTicketContentValues(Ticket ticket) {
        ContentValues contentValues = new ContentValues();
        // Integer division by 1000, so a timestamp of 123456 is stored as 123.
        contentValues.put("timestamp", ticket.getTimestamp() / 1000);
        contentValues.put("json", ticket.toJSONString());
        // The boolean is stored as 1 or 0, which is what the sent=0 filter in
        // QueryUnsentTicketsTask matches.
        contentValues.put("sent", ticket.isSent());
        return contentValues;
    }

    private ContentValues getCapacityMeasurementContentValues(CapacityMeasurement capacityMeasurement, short direction) {
        ContentValues contentValues = new ContentValues();
        // Keys must match DatabaseContractAppDB.CapacityMeasurementEntry.SCHEMA, which defines the
        // columns of this table.
        contentValues.put("bytes", capacityMeasurement.bytes);
        contentValues.put("direction", direction);
        contentValues.put("duration", capacityMeasurement.duration);
        contentValues.put("latitude", capacityMeasurement.lat);
        contentValues.put("longitude", capacityMeasurement.lon);
        contentValues.put("location_accuracy", capacityMeasurement.acc);
        contentValues.put("net_type", capacityMeasurement.netType);
        contentValues.put("total_bytes", capacityMeasurement.totalBytes);
        contentValues.put("timestamp", capacityMeasurement.timestamp);
        return contentValues;
    }

    private ContentValues getDeviceContentValues(Device report) {
        ContentValues contentValues = new ContentValues();
        // The microsecond timestamp goes into both columns, the seconds column by integer
        // division; for example 5250000 micros gives 5 seconds.
        contentValues.put("timestamp_seconds", report.getTimeStamp() / 1000000);
        contentValues.put("timestamp_micros", report.getTimeStamp());
        contentValues.put("vendor", report.getVendor());
        contentValues.put("platform", report.getPlatform());
        contentValues.put("os_version", report.getOsVersion());
        contentValues.put("model", report.getModel());
        contentValues.put("device_id", report.getDeviceId());
        contentValues.put("android_sdk_version", report.getAndroidSdkVersion());
        contentValues.put("installation_number", report.getInstallationNumber());
        return contentValues;
    }

    private ContentValues getDataUsageContentValues(DataUsage report) {
        ContentValues contentValues = new ContentValues();
        return contentValues;
    }

    /**
     * Only these columns are filled; other session columns, among them installation_number and the
     * byte totals, stay NULL in the stored row.
     */
    private ContentValues getSessionContentValues(Session report) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("cell_tech", report.cellTech);
        contentValues.put("download_constrained_speed", report.downloadConstrainedSpeed);
        contentValues.put("download_unconstrained_speed", report.downloadUnconstrainedSpeed);
        contentValues.put("latency", report.latency);
        contentValues.put("latitude", report.latitude);
        contentValues.put("location_accuracy", report.locationAccuracy);
        contentValues.put("location_source", report.locationSource);
        contentValues.put("location_speed", report.locationSpeed);
        contentValues.put("location_time_micros", report.locationTime);
        // Same micro-to-second split as the radio rows: 3999999 micros gives 3 seconds.
        contentValues.put("location_time_seconds", report.locationTime / 1000000);
        contentValues.put("longitude", report.longitude);
        contentValues.put("network_mcc", report.networkMCC);
        contentValues.put("network_mnc", report.networkMNC);
        contentValues.put("session_number", report.sessionNumber);
        contentValues.put("started_wallclock_micros", report.startedWallclock);
        contentValues.put("started_wallclock_seconds", report.startedWallclock / 1000000);
        contentValues.put("tile_id", report.tileId);
        contentValues.put("tech_type", report.techType);
        contentValues.put("upload_constrained_duration", report.uploadConstrainedDuration);
        contentValues.put("upload_constrained_speed", report.uploadConstrainedSpeed);
        contentValues.put("upload_unconstrained_duration", report.getUploadUnconstrainedDuration());
        contentValues.put("upload_unconstrained_speed", report.uploadUnconstrainedSpeed);

        return contentValues;
    }

    private ContentValues getHostApplicationContentValues(HostApplication report) {
        ContentValues contentValues = new ContentValues();
        return contentValues;
    }

    private ContentValues getSimCardContentValues(SimCard report) {
        ContentValues contentValues = new ContentValues();
        return contentValues;
    }


    /**
     * Fills the columns shared by all four cellular tables; each technology method adds its own
     * columns to this map.
     */
    private ContentValues getRadioContentValues(Radio report) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("area_code", report.areaCode);
        contentValues.put("base_station_id", report.baseStationId);
        contentValues.put("cell_id", report.cellId);
        contentValues.put("installation_number", report.installationNumber);
        contentValues.put("latitude", report.latitude);
        contentValues.put("location_accuracy", report.locationAccuracy);
        contentValues.put("longitude", report.longitude);
        contentValues.put("net_type", report.netType);
        contentValues.put("network_mcc", report.cellMCC);
        contentValues.put("network_mnc", report.cellMNC);
        contentValues.put("session_number", report.sessionNumber);
        contentValues.put("signal_strength", report.signalStrength);
        contentValues.put("tile_id", report.tileId);
        contentValues.put("timestamp_micros", report.timeStamp);
        contentValues.put("timestamp_seconds", report.timeStamp / 1000000);
        contentValues.put("wifi_connected", report.wifi);
        return contentValues;
    }

    private ContentValues getRadioNrContentValues(RadioNr report) {
        ContentValues contentValues = getRadioContentValues(report);
        contentValues.put("csi_rsrq", report.csiRsrq);
        contentValues.put("csi_rsrp", report.csiRsrp);
        contentValues.put("csi_sinr", report.csiSinr);
        contentValues.put("ss_rsrq", report.ssRsrq);
        contentValues.put("ss_rsrp", report.ssRsrp);
        contentValues.put("ss_sinr", report.ssSinr);
        contentValues.put("dbm", report.dbm);
        // The NR channel number goes into the column named earfcn, the only channel column
        // radio_nr has.
        contentValues.put("earfcn", report.nrarfcn);
        contentValues.put("nci", report.nci);
        return contentValues;
    }

    private ContentValues getRadioLteContentValues(RadioLte report) {
        ContentValues contentValues = getRadioContentValues(report);
        contentValues.put("asu", report.asu);
        contentValues.put("cqi", report.cqi);
        contentValues.put("dbm", report.dbm);
        contentValues.put("earfcn", report.earfcn);
        contentValues.put("rsrp", report.rsrp);
        contentValues.put("rsrq", report.rsrq);
        contentValues.put("rssnr", report.rssnr);
        return contentValues;
    }

    private ContentValues getRadioGsmContentValues(RadioGsm report) {
        ContentValues contentValues = getRadioContentValues(report);
        contentValues.put("arfcn", report.arfcn);
        contentValues.put("ber", report.ber);
        contentValues.put("receive_power", report.receivePower);
        contentValues.put("rssi", report.rssi);
        return contentValues;
    }

    private ContentValues getRadioWcdmaContentValues(RadioWcdma report) {
        ContentValues contentValues = getRadioContentValues(report);
        contentValues.put("asu", report.asu);
        contentValues.put("receive_power", report.receivePower);
        contentValues.put("uarfcn", report.uarfcn);
        return contentValues;
    }

    /**
     * Built from scratch instead of from getRadioContentValues, because radio_wifi has no cell,
     * network or wifi_connected columns.
     */
    private ContentValues getRadioWifiContentValues(RadioWifi report) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("installation_number", report.installationNumber);
        contentValues.put("latitude", report.latitude);
        contentValues.put("location_accuracy", report.locationAccuracy);
        contentValues.put("longitude", report.longitude);
        contentValues.put("session_number", report.sessionNumber);
        contentValues.put("signal_strength", report.signalStrength);
        contentValues.put("bssid", report.BSSID);
        contentValues.put("ssid", report.SSID);
        contentValues.put("link_speed", report.linkSpeed);
        contentValues.put("frequency", report.frequency);
        contentValues.put("tile_id", report.tileId);
        contentValues.put("timestamp_micros", report.timeStamp);
        contentValues.put("timestamp_seconds", report.timeStamp / 1000000);
        return contentValues;
    }


    private ContentValues getMissingCoverageContentValues(MissingCoverage report) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("installation_number", report.installationNumber);
        // Stored as given, without the seconds/micros split used by the radio tables.
        contentValues.put("timestamp", report.timestamp);
        contentValues.put("type", report.type);
        contentValues.put("subscriber_mcc", report.subscriberMCC);
        contentValues.put("subscriber_mnc", report.subscriberMNC);
        contentValues.put("network_mcc", report.networkMCC);
        contentValues.put("network_mnc", report.networkMNC);
        contentValues.put("latitude", report.latitude);
        contentValues.put("longitude", report.longitude);
        contentValues.put("location_accuracy", report.locationAccuracy);
        contentValues.put("tile_id", report.tileId);

        return contentValues;
    }

    /**
     * Closes the shared handle and drops the singleton; tasks created afterwards open a new handle
     * through a new helper.
     */
    void onShutdown() {
        if (instance.writableDb != null) {
            instance.writableDb.close();
            instance.writableDb = null;
        }
        instance = null;
    }

    /**
     * Reads every ticket with sent=0 on a worker thread and hands the list to the listener on the
     * main thread.
     */
    private class QueryUnsentTicketsTask extends AsyncTask<Void, Void, ArrayList<TicketLogic.UnsentTicket>> {
        DBQueryListener dbQueryListener;

        QueryUnsentTicketsTask(SQLiteDatabase db, DBQueryListener dbQueryListener) {
            // The query reads through instance.writableDb, opening it here on the calling thread
            // when it is still null.
            if (instance.writableDb == null) {
                instance.writableDb = getWritableDatabase();
            }
            this.dbQueryListener = dbQueryListener;
        }

        @Override
        protected ArrayList<TicketLogic.UnsentTicket> doInBackground(Void... voids) {
            ArrayList<TicketLogic.UnsentTicket> unsentTickets = new ArrayList<>();
            Cursor cursor = null;

            try {
                // sent holds 0 or 1 as written by getTicketContentValues, so this selects tickets
                // not yet marked sent.
                String filter = "sent=0";
                String sql = "SELECT * FROM ticket WHERE " + filter + ";";
                Log.d(TAG, "Ticket query:\n" + sql);
                cursor = instance.writableDb.rawQuery(sql, null);

                int count = 0;
                // With no unsent tickets the listener receives an empty list.
                if (cursor.moveToFirst()) {
                    do {
                        count++;
                        Log.d(TAG, "Ticket: " + count);
                        int id = cursor.getInt(cursor.getColumnIndex("id"));
                        long timestamp = cursor.getInt(cursor.getColumnIndex("timestamp"));
                        String json = cursor.getString(cursor.getColumnIndex("json"));
                        TicketLogic.UnsentTicket unsentTicket = new TicketLogic.UnsentTicket(id, timestamp, json);
                        unsentTickets.add(unsentTicket);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // On failure the listener still gets the tickets read so far; onError is not
                // called.
                Log.w(TAG, "Error while fetching unsent Ticket JSONs:\n" + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return unsentTickets;
        }

        @Override
        protected void onPostExecute(ArrayList<TicketLogic.UnsentTicket> results) {
            // onPostExecute runs on the main thread, so the listener can touch UI state.
            dbQueryListener.onResults(results);
        }
    }

    /**
     * Marks tickets as sent on a worker thread, opening the shared handle in the constructor if
     * needed.
     */
    private class UpdateTicketToSentTask extends AsyncTask<TicketLogic.UnsentTicket, Void, Void> {
        UpdateTicketToSentTask() {
            if (instance.writableDb == null) {
                instance.writableDb = getWritableDatabase();
            }
        }

        @Override
        protected Void doInBackground(TicketLogic.UnsentTicket... unsentTickets) {
            for (TicketLogic.UnsentTicket ticket : unsentTickets) {
                Cursor cursor = null;
                try {
                    int id = ticket.id;
                    String json = ticket.json;
                    ContentValues values = new ContentValues();

                    // The stored JSON is overwritten with the ticket's current json alongside
                    // setting sent to 1.
                    values.put("sent", 1);
                    values.put("json", json);
                    // Updates by primary key; rows is 0 when no ticket has this id, which is only
                    // logged.
                    int rows = writableDb.update("ticket", values, "id= " + id, null);

                    Log.d(TAG, "Ticket " + id + " updated? + " + rows);
                } catch (Exception e) {
                    Log.w(TAG, "Error while updating Ticket:\n" + e.toString());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Inserts each DatabaseEntry on a worker thread through the shared handle, optionally
     * reporting each row id to a listener.
     */
    private class WriteReportToDbTask extends AsyncTask<DatabaseEntry, Void, Void> {
        DBQueryListener dbQueryListener;

        /**
         * Opens the shared handle on the calling thread if it is still null, so doInBackground can
         * use it directly.
         */
        WriteReportToDbTask(DBQueryListener dbQueryListener) {
            this.dbQueryListener = dbQueryListener;
            if (instance.writableDb == null) {
                instance.writableDb = getWritableDatabase();
            }
        }

        WriteReportToDbTask() {
            // No-listener variant used for reports and capacity measurements.
            this(null);
        }

        @Override
        protected Void doInBackground(DatabaseEntry... dbEntries) {
            // Stays -1 for entries that are skipped; insertWithOnConflict also returns -1 when the
            // insert fails.
            long pk = -1;
            for (DatabaseEntry dbEntry : dbEntries) {
                // Entries from unmatched report types carry null values and table and are skipped
                // without a callback.
                if (dbEntry.contentValues != null && dbEntry.table != null) {
                    // Insert, replacing any conflicting row
                    pk = instance.writableDb.insertWithOnConflict(dbEntry.table, null, dbEntry.contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                    // Called from doInBackground, so onWriteComplete runs on the worker thread,
                    // once per inserted entry.
                    if (dbQueryListener != null) {
                        dbQueryListener.onWriteComplete(pk);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Callbacks for the ticket tasks: onWriteComplete is called on the worker thread after an
     * insert, onResults on the main thread after a query.
     */
    public interface DBQueryListener {
        void onWriteComplete(long pk);

        void onResults(List<?> results);

        void onError(String message);
    }
}
