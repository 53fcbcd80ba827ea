/*
 * Stores the app's measurements in a local SQLite database: radio cells, Wi-Fi, sessions, coverage
 * gaps, devices, capacity runs and tickets, plus a zoom_tiles table that maps each location tile
 * to coarser tiles. Callers get the single helper through getInstance and pass it a record.
 * writeToDb picks the target table and column values, applies per-type filters, and queues an
 * AsyncTask that inserts the row off the calling thread. All tasks share one writable handle held
 * on the singleton, which the first task constructor to run opens. A record with a location also
 * queues a zoom-tile task, and tickets can be read back as unsent through a listener and later
 * marked as sent.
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * SQLiteOpenHelper creates the schema on first open and upgrades older versions on open, so
 * onCreate and onUpgrade must build the same set of tables.
 */
class DatabaseHelperAppDB extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "pelnevel_traffic_monitor.db";
    /**
     * Raising this makes onUpgrade run with the stored version as oldVersion, so each increase
     * needs a matching upgrade block.
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * Shared writable handle used by every background task; it starts null and is opened on demand
     * by the task constructors.
     */
    private SQLiteDatabase writableDb;
    /**
     * Singleton set by getInstance; the inner task classes reach the shared handle through it, so
     * getInstance must run before any task is built.
     */
    private static DatabaseHelperAppDB instance;
    private static final String TAG = "DatabaseHelperApp";
    private SharedPreferences sharedPreferences;

    /**
     * Tile ids already sent to updateZoomTile, bounded in size by the trimming in that method;
     * writeToDb(Radio...) uses it to skip tiles it has already seen.
     */
    private HashSet<Long> updatedTileIds = new HashSet<>();

    /**
     * Pairs the column values of one row with the table they belong to, so a single insert task
     * can serve every record type.
     */
    private class DatabaseEntry {
        ContentValues contentValues;
        String table;

        DatabaseEntry(ContentValues contentValues, String table) {
            this.contentValues = contentValues;
            this.table = table;
        }
    }

    /**
     * Inserts each queued entry on a background thread and passes each new row id to an optional
     * listener.
     */
    private class WriteReportToDbTask extends AsyncTask<DatabaseEntry, Void, Void> {
        DBQueryListener dbQueryListener;

        /**
         * Opening the handle here, when the task is built on the caller's thread, means
         * doInBackground can use instance.writableDb without a null check.
         */
        WriteReportToDbTask(DBQueryListener dbQueryListener) {
            this.dbQueryListener = dbQueryListener;
            if (instance.writableDb == null) {
                instance.writableDb = getWritableDatabase();
            }
        }

        WriteReportToDbTask() {
            this(null);
        }

        @Override
        protected Void doInBackground(DatabaseEntry... params) {
            for (DatabaseEntry de : params) {
                // getDatabaseEntry(Report) leaves both fields null for a report type it does not
                // map, so such entries are skipped rather than inserted.
                if (de.contentValues != null && de.table != null) {
                    // CONFLICT_REPLACE makes a row that clashes with a unique or primary key
                    // replace the stored one instead of failing; the returned id is the new row
                    // id, or -1 if the insert failed.
                    long id = instance.writableDb.insertWithOnConflict(de.table, null, de.contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                    // This runs in doInBackground, so the listener is called on the worker thread,
                    // once per inserted entry.
                    if (dbQueryListener != null)
                        dbQueryListener.onWriteComplete(id);
                }
            }
            return null;
        }
    }

    /**
     * Marks tickets as sent and stores their current JSON, one update per ticket passed to
     * execute.
     */
    private class UpdateTicketToSentTask extends AsyncTask<TicketLogic.UnsentTicket, Void, Void> {

        UpdateTicketToSentTask() {
            if (instance.writableDb == null) {
                instance.writableDb = getWritableDatabase();
            }
        }

        /**
         * Each ticket is handled in its own try block, so a failure on one is logged and the loop
         * goes on with the next.
         */
        protected Void doInBackground(TicketLogic.UnsentTicket... params) {
            for (TicketLogic.UnsentTicket unsentticket : params) {
                Cursor cursor = null;
                try {
                    int id = unsentticket.id;
                    String json = unsentticket.json;
                    ContentValues updatedValues = new ContentValues();
                    updatedValues.put("sent", 1);
                    updatedValues.put("json", json);
                    // The id is concatenated into the where clause; update returns the number of
                    // rows changed, which is 0 when no ticket has that id.
                    int updated = writableDb.update("ticket", updatedValues, "id= " + id, null);
                    Log.d(TAG, "Ticket " + id + " updated? + " + updated);
                } catch (Exception e) {
                    Log.w(TAG, "Error while updating Ticket:\n" + e.toString());
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
            return null;
        }
    }

    /**
     * Synchronized so two threads calling at once cannot each create a helper. The application
     * context is kept so the helper does not hold on to an Activity.
     */
    public static synchronized DatabaseHelperAppDB getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelperAppDB(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelperAppDB(Context context) {
        // The helper does not open the database here; it is created or upgraded the first time
        // getWritableDatabase is called.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The preferences are used by onCreate and onUpgrade to record which schema version was
        // last set up.
        sharedPreferences = Util.getSharedpreferences();
        Log.d(TAG, "Instance created, version: " + DATABASE_VERSION);
    }

    void populateZoomLevelDB(Context context) {

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "Creating tables");
        // All creates share one try block, so if one statement throws, the tables after it are not
        // created and the error is only logged.
        try {
            db.execSQL("CREATE TABLE radio_gsm(installation_number INTEGER,session_number INTEGER,timestamp_seconds INTEGER,timestamp_micros INTEGER,base_station_id INTEGER,area_code INTEGER,cell_id INTEGER,net_type INTEGER,signal_strength INTEGER,network_mcc TEXT,network_mnc TEXT,latitude REAL,longitude REAL,location_accuracy REAL,tile_id INTEGER,wifi_connected INTEGER,rssi INTEGER,ber INTEGER,receive_power INTEGER,arfcn INTEGER)");
            db.execSQL("CREATE TABLE radio_wcdma(installation_number INTEGER,session_number INTEGER,timestamp_seconds INTEGER,timestamp_micros INTEGER,base_station_id INTEGER,area_code INTEGER,cell_id INTEGER,net_type INTEGER,signal_strength INTEGER,network_mcc TEXT,network_mnc TEXT,latitude REAL,longitude REAL,location_accuracy REAL,tile_id INTEGER,wifi_connected INTEGER,asu INTEGER,receive_power INTEGER,uarfcn INTEGER)");
            db.execSQL("CREATE TABLE radio_lte(installation_number INTEGER,session_number INTEGER,timestamp_seconds INTEGER,timestamp_micros INTEGER,base_station_id INTEGER,area_code INTEGER,cell_id INTEGER,net_type INTEGER,signal_strength INTEGER,network_mcc TEXT,network_mnc TEXT,latitude REAL,longitude REAL,location_accuracy REAL,tile_id INTEGER,wifi_connected INTEGER,asu INTEGER,rsrq INTEGER,rsrp INTEGER,cqi INTEGER,rssnr INTEGER,dbm INTEGER,earfcn INTEGER)");
            db.execSQL("CREATE TABLE radio_nr(installation_number INTEGER,session_number INTEGER,timestamp_seconds INTEGER,timestamp_micros INTEGER,base_station_id INTEGER,area_code INTEGER,cell_id INTEGER,net_type INTEGER,signal_strength INTEGER,network_mcc TEXT,network_mnc TEXT,latitude REAL,longitude REAL,location_accuracy REAL,tile_id INTEGER,wifi_connected INTEGER,csi_rsrq INTEGER,csi_rsrp INTEGER,csi_sinr INTEGER,ss_rsrq INTEGER,ss_rsrp INTEGER,ss_sinr INTEGER,dbm INTEGER,earfcn INTEGER,nci INTEGER)");
            db.execSQL("CREATE TABLE sim_card(installation_number INTEGER,sim_card_id INTEGER,sim_card_name TEXT,timestamp_seconds INTEGER,timestamp_micros INTEGER,subscriber_mcc TEXT,subscriber_mnc TEXT)");
            db.execSQL("CREATE TABLE session(installation_number INTEGER,session_number INTEGER,user_session INTEGER,network_mcc TEXT,network_mnc TEXT,latitude REAL,longitude REAL,location_source TEXT,location_time_seconds INTEGER,location_time_micros INTEGER,location_speed REAL,location_accuracy REAL,tile_id INTEGER,duration INTEGER,started_monotonic INTEGER,started_wallclock_seconds INTEGER,started_wallclock_micros INTEGER,download_constrained_speed REAL,download_constrained_duration INTEGER,download_unconstrained_speed REAL,download_unconstrained_duration INTEGER,download_total_bytes INTEGER,download_average_speed REAL,upload_constrained_speed REAL,upload_constrained_duration INTEGER,upload_unconstrained_speed REAL,upload_unconstrained_duration INTEGER,upload_total_bytes INTEGER,upload_average_speed REAL,latency REAL,latency_average_deviation REAL,latency_max INTEGER,ip_address TEXT,probe_server_ip_address TEXT,battery_level REAL,tech_type TEXT,cell_tech INTEGER,sim_changed INTEGER,ssid TEXT,sim_card_id INTEGER,screen_on INTEGER,bssid TEXT,host_active INTEGER,host_application_id INTEGER,device_id INTEGER)");
            db.execSQL("CREATE TABLE radio_wifi(session_number INTEGER,installation_number INTEGER,timestamp_seconds INTEGER,timestamp_micros INTEGER,latitude REAL,longitude REAL,location_accuracy REAL,tile_id INTEGER,link_speed REAL,frequency INTEGER,ssid TEXT,bssid TEXT,signal_strength INTEGER)");
            db.execSQL("CREATE TABLE missing_coverage(installation_number INTEGER,timestamp INTEGER,type TEXT,subscriber_mcc TEXT,subscriber_mnc TEXT,network_mcc TEXT,network_mnc TEXT,latitude REAL,longitude REAL,location_accuracy REAL,tile_id INTEGER)");
            db.execSQL("CREATE TABLE zoom_tiles(tile_id INTEGER,zoom_level_1 INTEGER,zoom_level_2 INTEGER,zoom_level_3 INTEGER,zoom_level_4 INTEGER,zoom_level_5 INTEGER,CONSTRAINT constraint_name UNIQUE(tile_id))");
            db.execSQL("CREATE TABLE ticket(id INTEGER PRIMARY KEY,timestamp INTEGER,json TEXT,sent INTEGER)");
            db.execSQL(DatabaseContractAppDB.DeviceEntry.SCHEMA);
            db.execSQL(DatabaseContractAppDB.CapacityMeasurementEntry.SCHEMA);
        } catch (Exception e) {
            Log.w(TAG, "Failed to create tables:\n" + e.toString());
        }
        // Written even when table creation failed, since it sits outside the try block.
        sharedPreferences.edit().putInt("dbVersion", DATABASE_VERSION).apply();
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "On upgrade: " + oldVersion + "-> " + newVersion);

        // The upgrade blocks add up: a v1 database gets radio_nr, zoom_tiles, missing_coverage and
        // the ticket, device and capacity_measurements tables; v2 gets all but radio_nr; v3 gets
        // the last three. A new version needs its own block here and a matching CREATE in onCreate.
        if (oldVersion == 1) {
            Log.d(TAG, "Creating table: radio_nr");
            db.execSQL("CREATE TABLE radio_nr(installation_number INTEGER,session_number INTEGER,timestamp_seconds INTEGER,timestamp_micros INTEGER,base_station_id INTEGER,area_code INTEGER,cell_id INTEGER,net_type INTEGER,signal_strength INTEGER,network_mcc TEXT,network_mnc TEXT,latitude REAL,longitude REAL,location_accuracy REAL,tile_id INTEGER,wifi_connected INTEGER,csi_rsrq INTEGER,csi_rsrp INTEGER,csi_sinr INTEGER,ss_rsrq INTEGER,ss_rsrp INTEGER,ss_sinr INTEGER,dbm INTEGER,earfcn INTEGER,nci INTEGER)");
        }

        // Version 2 databases lack zoom_tiles and missing_coverage, as version 1 does.
        if (oldVersion == 1 || oldVersion == 2) {
            Log.d(TAG, "Creating table: zoom_tiles");
            db.execSQL("CREATE TABLE zoom_tiles(tile_id INTEGER,zoom_level_1 INTEGER,zoom_level_2 INTEGER,zoom_level_3 INTEGER,zoom_level_4 INTEGER,zoom_level_5 INTEGER,CONSTRAINT constraint_name UNIQUE(tile_id))");
            Log.d(TAG, "Creating table: missing_coverage");
            db.execSQL("CREATE TABLE missing_coverage(installation_number INTEGER,timestamp INTEGER,type TEXT,subscriber_mcc TEXT,subscriber_mnc TEXT,network_mcc TEXT,network_mnc TEXT,latitude REAL,longitude REAL,location_accuracy REAL,tile_id INTEGER)");
            // Runs after the two tables exist and uses the db passed to onUpgrade. It reads tile
            // ids from the seven measurement tables and fills zoom_tiles for them in the
            // background.
            new PopulateZoomTileDBTask(db).execute();
        }
        // The range 1 to 3 means every database older than version 4 gets the ticket, device and
        // capacity tables.
        if (oldVersion < 4 && oldVersion > 0) {
            db.execSQL("CREATE TABLE ticket(id INTEGER PRIMARY KEY,timestamp INTEGER,json TEXT,sent INTEGER)");
            db.execSQL(DatabaseContractAppDB.DeviceEntry.SCHEMA);
            db.execSQL(DatabaseContractAppDB.CapacityMeasurementEntry.SCHEMA);
        }
        sharedPreferences.edit().putInt("dbVersion", DATABASE_VERSION).apply();
    }

    /**
     * Negative ids mark records with no tile and are ignored. Every other id is recorded in
     * updatedTileIds and queued for a zoom-tile check.
     */
    void updateZoomTile(long tileId) {
        if (tileId < 0)
            return;
        updatedTileIds.add(tileId);
        // When the set grows past 1000 entries, up to 100 ids are dropped in HashSet iteration
        // order, which is arbitrary. For example, 1001 stored ids drop to 901.
        if (updatedTileIds.size() > 1000) {
            ArrayList<Long> updateToRemove = new ArrayList<>();
            int i = 0;
            for (long id : updatedTileIds) {
                updateToRemove.add(id);
                i++;
                if (i >= 100)
                    break;
            }
            updatedTileIds.removeAll(updateToRemove);
        }
        // instance.writableDb may still be null here; the task constructor then opens the handle
        // itself.
        new UpdateZoomTileTask(instance.writableDb).execute(tileId);
    }

    /**
     * Decides separately whether to insert the report row and whether to update zoom tiles.
     * Located radio, Wi-Fi and coverage records do both. The same records without a location do
     * neither.
     */
    void writeToDb(Report report) {
        DatabaseHelperAppDB.DatabaseEntry dbData = getDatabaseEntry(report);
        long tileId = -1;
        boolean writeToZoomTiles = false;
        boolean writeToReport = true;
        // Radio is checked before the subclasses' own tables are chosen, so the location rule
        // covers GSM, WCDMA, LTE and NR alike.
        if (report instanceof Radio) {
            Radio radioReport = (Radio) report;
            writeToZoomTiles = radioReport.hasLocation;
            if (radioReport.hasLocation)
                tileId = radioReport.tileId;
            else
                writeToReport = false;
        } else if (report instanceof RadioWifi) {
            RadioWifi radioWifi = (RadioWifi) report;
            writeToZoomTiles = radioWifi.hasLocation;
            if (radioWifi.hasLocation)
                tileId = radioWifi.tileId;
            else
                writeToReport = false;
        } else if (report instanceof MissingCoverage) {
            MissingCoverage missingCoverageReport = (MissingCoverage) report;
            writeToZoomTiles = missingCoverageReport.hasLocation;
            if (missingCoverageReport.hasLocation)
                tileId = missingCoverageReport.tileId;
            else
                writeToReport = false;
        } else if (report instanceof Session) {
            Session session = (Session) report;
            // A session whose four measured speeds are all 0 is not stored. A located session
            // still updates zoom tiles even when its row is dropped.
            if (session.uploadConstrainedSpeed == 0 && session.downloadConstrainedSpeed == 0 &&
                    session.uploadUnconstrainedSpeed == 0 && session.downloadUnconstrainedSpeed == 0)
                writeToReport = false;
            if (session.hasLocation) {
                tileId = session.tileId;
                writeToZoomTiles = true;
            }
        }
        // The zoom-tile update is queued before the report insert, and both tasks go through
        // AsyncTask.execute.
        if (writeToZoomTiles)
            updateZoomTile(tileId);
        if (writeToReport) {
            Log.d(TAG, "Writing " + report.getType() + " to local db");
            new DatabaseHelperAppDB.WriteReportToDbTask().execute(dbData);
        }
    }

    /**
     * Capacity results are always inserted, with no location or value filter; direction is stored
     * as given.
     */
    void writeToDb(CapacityMeasurement capacityMeasurement, short direction) {
        DatabaseEntry dbData = getDatabaseEntry(capacityMeasurement, direction);
        new DatabaseHelperAppDB.WriteReportToDbTask().execute(dbData);
    }

    /**
     * Radios already marked as reported are skipped. Each remaining radio is written through
     * writeToDb(Report), which also triggers a zoom-tile update for located radios.
     */
    void writeToDb(Radio... radios) {
        HashSet<Long> zoomTileIdsAffected = new HashSet<>();
        for (Radio radio : radios) {
            if (radio.reported) {
                continue;
            }
            Log.d(TAG, "Writing " + radio.getType() + " to local db");
            if (radio.hasLocation) {
                // Only tiles missing from updatedTileIds are gathered. When the loop begins, the
                // set still lacks them, so each new tile also gets this second updateZoomTile call
                // after the loop.
                if (!updatedTileIds.contains(radio.tileId)) {
                    zoomTileIdsAffected.add(radio.tileId);
                }
            }
            writeToDb(radio);
        }
        // Update all affected zoom tiles:
        for (long id : zoomTileIdsAffected) {
            updateZoomTile(id);
        }
    }

    /**
     * The listener receives the row id of the new ticket, which SQLite assigns because the values
     * carry no id column.
     */
    void writeToDb(Ticket ticket, DBQueryListener dbQueryListener) {
        DatabaseHelperAppDB.DatabaseEntry dbData = getDatabaseEntry(ticket);
        new DatabaseHelperAppDB.WriteReportToDbTask(dbQueryListener).execute(dbData);
    }

    /**
     * Results reach the caller through onResults on the main thread after the query finishes.
     */
    void getUnsentTickets(DBQueryListener caller) {
        new QueryUnsentTicketsTask(instance.writableDb, caller).execute();
    }

    /**
     * The ticket's id selects the row, and its json field replaces the stored JSON.
     */
    void updateTicketToSent(TicketLogic.UnsentTicket unsentTicket) {
        Log.d(TAG, "Update Ticket to sent");
        new UpdateTicketToSentTask().execute(unsentTicket);
    }

    private DatabaseHelperAppDB.DatabaseEntry getDatabaseEntry(Ticket ticket) {
        ContentValues values = getTicketContentValues(ticket);
        return new DatabaseHelperAppDB.DatabaseEntry(values, "ticket");

    }

    private DatabaseHelperAppDB.DatabaseEntry getDatabaseEntry(CapacityMeasurement capacityMeasurement, short direction) {
        ContentValues values = getCapacityMeasurementContentValues(capacityMeasurement, direction);
        return new DatabaseHelperAppDB.DatabaseEntry(values, "capacity_measurements");
    }

    /**
     * The checks are independent ifs, so when a report matches more than one type, the last match
     * sets the table. A report matching none yields null values and table, which the insert task
     * skips.
     */
    private DatabaseHelperAppDB.DatabaseEntry getDatabaseEntry(Report report) {
        ContentValues values = null;
        String table = null;
        if (report instanceof Device) {
            values = getDeviceContentValues((Device) report);
            table = "device";
        }
        if (report instanceof Session) {
            values = getSessionContentValues((Session) report);
            table = "session";
        }
        if (report instanceof RadioNr) {
            values = getRadioNrContentValues((RadioNr) report);
            table = "radio_nr";
        }
        if (report instanceof RadioLte) {
            values = getRadioLteContentValues((RadioLte) report);
            table = "radio_lte";
        }
        if (report instanceof RadioGsm) {
            values = getRadioGsmContentValues((RadioGsm) report);
            table = "radio_gsm";
        }
        if (report instanceof RadioWcdma) {
            values = getRadioWcdmaContentValues((RadioWcdma) report);
            table = "radio_wcdma";
        }
        if (report instanceof RadioWifi) {
            values = getRadioWifiContentValues((RadioWifi) report);
            table = "radio_wifi";
        }
        if (report instanceof MissingCoverage) {
            values = getMissingCoverageContentValues((MissingCoverage) report);
            table = "missing_coverage";
        }
        return new DatabaseHelperAppDB.DatabaseEntry(values, table);
    }

    private DatabaseHelperAppDB.DatabaseEntry getDatabaseEntry(AppData appData) {
        ContentValues values = getAppDataContentValues(appData);
        return new DatabaseHelperAppDB.DatabaseEntry(values, "app_data");
    }

    /**
     * Values its type marks as unknown are stored as SQL NULL. A signal strength is kept only
     * strictly between -200 and 0, so -85 is stored while 0 or -200 become NULL. Long.MIN_VALUE
     * marks a missing speed or tile id.
     */
    private ContentValues getAppDataContentValues(AppData appData) {
        ContentValues values = new ContentValues();
        values.put("timestamp", appData.timestamp);
        values.put("type", appData.type);
        values.put("tech_type", appData.techType);
        if (appData.signalStrength < 0 && appData.signalStrength > -200)
            values.put("signal_strength", appData.signalStrength);
        else
            values.put("signal_strength", (Integer) null);
        values.put("dl_unconstrained_speed", appData.dlUnconstrainedSpeed > Long.MIN_VALUE ? appData.dlUnconstrainedSpeed : null);
        values.put("ul_unconstrained_speed", appData.ulUnconstrainedSpeed > Long.MIN_VALUE ? appData.ulUnconstrainedSpeed : null);
        values.put("dl_constrained", appData.dlConstrained);
        values.put("ul_constrained", appData.ulConstrained);
        values.put("timestamp", appData.timestamp);
        values.put("tile_id", appData.tileId > Long.MIN_VALUE ? appData.tileId : null);
        return values;
    }

    private ContentValues getTicketContentValues(Ticket ticket) {
        ContentValues values = new ContentValues();
        // Integer division by 1000 truncates, so 12,345 becomes 12.
        values.put("timestamp", ticket.getTimestamp() / 1000);
        values.put("json", ticket.toJSONString());
        // The boolean is stored as 1 or 0 in the INTEGER column, which the query for unsent
        // tickets matches with sent=0.
        values.put("sent", ticket.isSent());
        return values;
    }

    private ContentValues getCapacityMeasurementContentValues(CapacityMeasurement capacityMeasurement, short direction) {
        ContentValues values = new ContentValues();
        values.put("bytes", capacityMeasurement.bytes);
        values.put("direction", direction);
        values.put("duration", capacityMeasurement.duration);
        values.put("latitude", capacityMeasurement.lat);
        values.put("longitude", capacityMeasurement.lon);
        values.put("location_accuracy", capacityMeasurement.acc);
        values.put("net_type", capacityMeasurement.netType);
        values.put("total_bytes", capacityMeasurement.totalBytes);
        values.put("timestamp", capacityMeasurement.timestamp);
        return values;
    }

    private ContentValues getDeviceContentValues(Device device) {
        ContentValues values = new ContentValues();
        // The stored timestamp is in microseconds. Dividing by 1,000,000 truncates to whole
        // seconds, so 5,250,000 becomes 5.
        values.put("timestamp_seconds", device.getTimeStamp() / 1000000);
        values.put("timestamp_micros", device.getTimeStamp());
        values.put("vendor", device.getVendor());
        values.put("platform", device.getPlatform());
        values.put("os_version", device.getOsVersion());
        values.put("model", device.getModel());
        values.put("device_id", device.getDeviceId());
        values.put("android_sdk_version", device.getAndroidSdkVersion());
        values.put("installation_number", device.getInstallationNumber());
        return values;
    }

    private ContentValues getDataUsageContentValues(DataUsage dataUsage) {
        ContentValues values = new ContentValues();

        return values;
    }

    private ContentValues getSessionContentValues(Session session) {
        // Session columns not put here, such as installation_number or the byte totals, are left
        // NULL in the inserted row.
        ContentValues values = new ContentValues();
        //cellTech INTEGER
        values.put("cell_tech", session.cellTech);
        //downloadConstrainedSpeed REAL
        values.put("download_constrained_speed", session.downloadConstrainedSpeed);
        //downloadUnconstrainedSpeed REAL
        values.put("download_unconstrained_speed", session.downloadUnconstrainedSpeed);
        //latency REAL
        values.put("latency", session.latency);
        //latitude REAL
        values.put("latitude", session.latitude);
        //locationAccuracy REAL
        values.put("location_accuracy", session.locationAccuracy);
        //location_source TEXT
        values.put("location_source", session.locationSource);
        //location_speed REAL
        values.put("location_speed", session.locationSpeed);
        //location_time_micros INTEGER
        values.put("location_time_micros", session.locationTime);
        //location_time_seconds INTEGER
        values.put("location_time_seconds", session.locationTime / 1000000);
        //longitude REAL
        values.put("longitude", session.longitude);
        //network_mcc TEXT
        values.put("network_mcc", session.networkMCC);
        //network_mnc TEXT
        values.put("network_mnc", session.networkMNC);
        //session_number INTEGER
        values.put("session_number", session.sessionNumber);
        //started_wallclock_micros INTEGER
        values.put("started_wallclock_micros", session.startedWallclock);
        //started_wallclock_seconds INTEGER
        values.put("started_wallclock_seconds", session.startedWallclock / 1000000);
        //tile_id INTEGER
        values.put("tile_id", session.tileId);
        //techType TEXT
        values.put("tech_type", session.techType);
        //uploadConstrainedDuration INTEGER
        values.put("upload_constrained_duration", session.uploadConstrainedDuration);
        //uploadConstrainedSpeed REAL
        values.put("upload_constrained_speed", session.uploadConstrainedSpeed);

        // Read through its getter, while the other session values come from fields.
        values.put("upload_unconstrained_duration", session.getUploadUnconstrainedDuration());
        //uploadUnconstrainedSpeed REAL
        values.put("upload_unconstrained_speed", session.uploadUnconstrainedSpeed);
        // Only SSID is stored from the Wi-Fi state; the bssid column of session stays NULL.
        values.put("ssid", session.ssid);

        return values;
    }

    private ContentValues getHostApplicationContentValues(HostApplication hostApplication) {
        ContentValues values = new ContentValues();
        return values;
    }

    private ContentValues getSimCardContentValues(SimCard simCard) {
        ContentValues values = new ContentValues();
        return values;
    }

    /**
     * Columns common to every cellular table; each technology-specific method starts from these
     * values and adds its own.
     */
    private ContentValues getRadioContentValues(Radio radio) {
        ContentValues values = new ContentValues();
        values.put("area_code", radio.areaCode);
        values.put("base_station_id", radio.baseStationId);
        values.put("cell_id", radio.cellId);
        values.put("installation_number", radio.installationNumber);
        values.put("latitude", radio.latitude);
        values.put("location_accuracy", radio.locationAccuracy);
        values.put("longitude", radio.longitude);
        values.put("net_type", radio.netType);
        values.put("network_mcc", radio.cellMCC);
        values.put("network_mnc", radio.cellMNC);
        values.put("session_number", radio.sessionNumber);
        values.put("signal_strength", radio.signalStrength);
        values.put("tile_id", radio.tileId);
        values.put("timestamp_micros", radio.timeStamp);
        // Same micro-to-second truncation as for devices: 3,999,999 micros gives 3 seconds.
        values.put("timestamp_seconds", radio.timeStamp / 1000000);
        values.put("wifi_connected", radio.wifi);
        return values;
    }

    private ContentValues getRadioNrContentValues(RadioNr radioNr) {
        ContentValues values = getRadioContentValues(radioNr);
        values.put("csi_rsrq", radioNr.csiRsrq);
        values.put("csi_rsrp", radioNr.csiRsrp);
        values.put("csi_sinr", radioNr.csiSinr);

        values.put("ss_rsrq", radioNr.ssRsrq);
        values.put("ss_rsrp", radioNr.ssRsrp);
        values.put("ss_sinr", radioNr.ssSinr);

        values.put("dbm", radioNr.dbm);
        // The NR channel number is stored in the column named earfcn, which radio_nr uses for it.
        values.put("earfcn", radioNr.nrarfcn);
        values.put("nci", radioNr.nci);
        return values;
    }

    private ContentValues getRadioLteContentValues(RadioLte radioLte) {
        ContentValues values = getRadioContentValues(radioLte);
        values.put("asu", radioLte.asu);
        values.put("cqi", radioLte.cqi);
        values.put("dbm", radioLte.dbm);
        values.put("earfcn", radioLte.earfcn);
        values.put("rsrp", radioLte.rsrp);
        values.put("rsrq", radioLte.rsrq);
        values.put("rssnr", radioLte.rssnr);
        return values;
    }

    private ContentValues getRadioGsmContentValues(RadioGsm radioGsm) {
        ContentValues values = getRadioContentValues(radioGsm);
        values.put("arfcn", radioGsm.arfcn);
        values.put("ber", radioGsm.ber);
        values.put("receive_power", radioGsm.receivePower);
        values.put("rssi", radioGsm.rssi);
        return values;
    }

    private ContentValues getRadioWcdmaContentValues(RadioWcdma radioWcdma) {
        ContentValues values = getRadioContentValues(radioWcdma);
        values.put("asu", radioWcdma.asu);
        values.put("receive_power", radioWcdma.receivePower);
        values.put("uarfcn", radioWcdma.uarfcn);
        return values;
    }

    private ContentValues getRadioWifiContentValues(RadioWifi radioWifi) {
        // radio_wifi has no cell or network columns, so this does not start from
        // getRadioContentValues.
        ContentValues values = new ContentValues();

        values.put("installation_number", radioWifi.installationNumber);
        values.put("latitude", radioWifi.latitude);
        values.put("location_accuracy", radioWifi.locationAccuracy);
        values.put("longitude", radioWifi.longitude);
        values.put("session_number", radioWifi.sessionNumber);
        values.put("signal_strength", radioWifi.signalStrength);
        values.put("bssid", radioWifi.BSSID);
        values.put("ssid", radioWifi.SSID);
        values.put("link_speed", radioWifi.linkSpeed);
        values.put("frequency", radioWifi.frequency);
        values.put("tile_id", radioWifi.tileId);
        values.put("timestamp_micros", radioWifi.timeStamp);
        values.put("timestamp_seconds", radioWifi.timeStamp / 1000000);
        return values;
    }

    /**
     * Builds a zoom_tiles row: the base tile id plus its tile ids at five coarser zoom levels.
     */
    private ContentValues getZoomTilesContentValues(long tileId, long zoomLevel1, long zoomLevel2, long zoomLevel3,
                                                    long zoomLevel4, long zoomLevel5) {
        ContentValues values = new ContentValues();
        values.put("tile_id", tileId);
        values.put("zoom_level_1", zoomLevel1);
        values.put("zoom_level_2", zoomLevel2);
        values.put("zoom_level_3", zoomLevel3);
        values.put("zoom_level_4", zoomLevel4);
        values.put("zoom_level_5", zoomLevel5);
        return values;
    }

    private ContentValues getMissingCoverageContentValues(MissingCoverage missingCoverage) {
        ContentValues values = new ContentValues();
        values.put("installation_number", missingCoverage.installationNumber);
        values.put("timestamp", missingCoverage.timestamp);
        values.put("type", missingCoverage.type);
        values.put("subscriber_mcc", missingCoverage.subscriberMCC);
        values.put("subscriber_mnc", missingCoverage.subscriberMNC);
        values.put("network_mcc", missingCoverage.networkMCC);
        values.put("network_mnc", missingCoverage.networkMNC);
        values.put("latitude", missingCoverage.latitude);
        values.put("longitude", missingCoverage.longitude);
        values.put("location_accuracy", missingCoverage.locationAccuracy);
        values.put("tile_id", missingCoverage.tileId);

        return values;
    }

    /**
     * Callbacks for the async tasks. onResults is called from QueryUnsentTicketsTask on the main
     * thread, and onWriteComplete from WriteReportToDbTask on its worker thread.
     */
    public interface DBQueryListener {
        void onResults(List<?> results);

        void onWriteComplete(long id);

        void onError(String error);
    }

    /**
     * Loads every ticket whose sent flag is 0 and hands the list to the listener.
     */
    private class QueryUnsentTicketsTask extends AsyncTask<Void, Void, ArrayList<TicketLogic.UnsentTicket>> {

        DBQueryListener dbQueryListener;

        QueryUnsentTicketsTask(SQLiteDatabase db, DBQueryListener dbQueryListener) {
            if (instance.writableDb == null) {
                instance.writableDb = getWritableDatabase();
            }
            this.dbQueryListener = dbQueryListener;
        }


        @SuppressLint("Range")
        @Override
        protected ArrayList<TicketLogic.UnsentTicket> doInBackground(Void... voids) {
            ArrayList<TicketLogic.UnsentTicket> unsentTickets = new ArrayList<>();
            Cursor cursor = null;
            try {
                String TICKET_SELECT_QUERY = "SELECT * FROM ticket WHERE sent=0;";
                Log.d(TAG, "Ticket query:\n" + TICKET_SELECT_QUERY);
                cursor = instance.writableDb.rawQuery(TICKET_SELECT_QUERY, null);
                int count = 0;

                // moveToFirst returns false on an empty result, so a table with no unsent tickets
                // yields an empty list.
                if (cursor.moveToFirst()) {
                    do {
                        count++;
                        Log.d(TAG, "Ticket: " + count);
                        int id = cursor.getInt(cursor.getColumnIndex("id"));
                        // timestamp holds seconds, as written by getTicketContentValues.
                        long time = cursor.getInt(cursor.getColumnIndex("timestamp"));
                        String json = cursor.getString(cursor.getColumnIndex("json"));
                        TicketLogic.UnsentTicket unsentTicket = new TicketLogic.UnsentTicket(id, time, json);
                        unsentTickets.add(unsentTicket);
                    }
                    while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Log.w(TAG, "Error while fetching unsent Ticket JSONs:\n" + e.toString());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return unsentTickets;
        }

        /**
         * Runs on the main thread after doInBackground and passes the list straight to the
         * listener.
         */
        protected void onPostExecute(ArrayList<TicketLogic.UnsentTicket> result) {
            dbQueryListener.onResults(result);
        }
    }

    /**
     * Fills zoom_tiles for every tile id already stored in the measurement tables after an upgrade
     * creates that table.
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
                //Get all distinct tile_id across tables
                cursor = db.rawQuery("select distinct tile_id from (select distinct tile_id from " +
                        "radio_gsm UNION ALL select distinct tile_id from missing_coverage UNION ALL " +
                        "select distinct tile_id from " +
                        "radio_wcdma UNION ALL select distinct tile_id from radio_lte UNION ALL " +
                        "select distinct tile_id from radio_nr UNION ALL select distinct tile_id " +
                        "from radio_wifi UNION ALL select distinct tile_id from session) WHERE " +
                        "tile_id is not null AND tile_id > 0", null);

                // Each distinct positive tile id is collected once; NULL and non-positive ids are
                // filtered out by the query.
                if (cursor.moveToFirst()) {
                    do {
                        long tileId = cursor.getLong(0);
                        Log.d(TAG, "Tile id to populate: " + tileId);
                        tileIds.add(tileId);
                    }
                    while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Log.w(TAG, "Error while fetching tile ids:\n" + e.toString());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return tileIds;
        }

        /**
         * Runs on the main thread and queues one UpdateZoomTileTask per id, all using the database
         * handle given to this task.
         */
        protected void onPostExecute(ArrayList<Long> result) {
            for (long tileId : result) {
                Log.d(TAG, "Updating zoom tiles for tile id: " + tileId);
                new UpdateZoomTileTask(db).execute(tileId);
            }
        }
    }

    /**
     * Adds a zoom_tiles row for each given tile id that has none yet.
     */
    @SuppressLint("Range")
    private class UpdateZoomTileTask extends AsyncTask<Long, Void, Void> {
        SQLiteDatabase db;

        /**
         * A passed handle takes priority; otherwise the shared handle is used and is opened first
         * if needed.
         */
        UpdateZoomTileTask(SQLiteDatabase db) {
            if (db != null)
                this.db = db;
            else {
                if (instance.writableDb != null) {
                    this.db = instance.writableDb;
                } else {
                    instance.writableDb = getWritableDatabase();
                    this.db = instance.writableDb;
                }
            }
        }

        @Override
        protected Void doInBackground(Long... longs) {
            for (Long tileId : longs) {
                Cursor cursor = null;
                boolean isTileIdAvailable = false;
                // Tracks a failed lookup, so that a query error never leads to an insert for that
                // tile.
                boolean cursorException = false;
                try {
                    cursor = db.rawQuery("SELECT * FROM zoom_tiles WHERE tile_id=" + tileId, null);
                    if (cursor.moveToFirst()) {
                        do {
                            long tileIdFromDB = cursor.getLong(cursor.getColumnIndex("tile_id"));
                            Log.d(TAG, "tileIdFromDB:" + tileIdFromDB);
                            isTileIdAvailable = true;
                        }
                        while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to get tile data from zoom_tiles table:\n" + e.toString());
                    cursorException = true;
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
                Log.d(TAG, "tileFound:" + isTileIdAvailable);
                // Inserts only when the lookup succeeded and found no row, so an existing mapping
                // is never overwritten.
                if (!isTileIdAvailable && !cursorException) {
                    // Tile rebuilds the base tile from its id; its latitude and longitude then
                    // give the ids of the tiles covering the same point at zoom 16, 15, 13, 11 and
                    // 10.
                    Tile zoomLevel0Tile = new Tile(tileId);
                    long zoomLevel0 = zoomLevel0Tile.getTileId();
                    long zoomLevel1 = Tile.calculateTileId(zoomLevel0Tile.getLat(), zoomLevel0Tile.getLng(), 16.0);
                    long zoomLevel2 = Tile.calculateTileId(zoomLevel0Tile.getLat(), zoomLevel0Tile.getLng(), 15.0);
                    long zoomLevel3 = Tile.calculateTileId(zoomLevel0Tile.getLat(), zoomLevel0Tile.getLng(), 13.0);
                    long zoomLevel4 = Tile.calculateTileId(zoomLevel0Tile.getLat(), zoomLevel0Tile.getLng(), 11.0);
                    long zoomLevel5 = Tile.calculateTileId(zoomLevel0Tile.getLat(), zoomLevel0Tile.getLng(), 10.0);
                    ContentValues contentValues = getZoomTilesContentValues(zoomLevel0, zoomLevel1, zoomLevel2, zoomLevel3, zoomLevel4, zoomLevel5);
                    DatabaseEntry dbData = new DatabaseEntry(contentValues, "zoom_tiles");
                    // Plain insert: if a row for this tile already exists, the UNIQUE(tile_id)
                    // constraint makes it fail, returning -1 rather than throwing, so no duplicate
                    // is stored.
                    db.insert(dbData.table, null, dbData.contentValues);
                }
            }
            return null;
        }
    }

    /**
     * Closes the shared handle if any task has opened it.
     */
    void closeDbConnection() {
        if (instance.writableDb != null)
            instance.writableDb.close();
    }
}
