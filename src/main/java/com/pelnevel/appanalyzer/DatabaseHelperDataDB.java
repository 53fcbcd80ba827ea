/*
 * Stores measurement reports in a local SQLite database, with one table per report kind: a session
 * summary table plus LTE, NR, Wi-Fi, WCDMA and GSM radio tables. One process-wide helper comes
 * from getInstance. writeToDb picks a table name and builds a column-to-value set from the
 * report's runtime class, then hands the pair to an AsyncTask that inserts it on a background
 * thread. All writes share the connection in writableDb: the task opens it when it is constructed,
 * the insert uses it under a lock on the singleton, and closeDbConnection closes it. After each
 * session row is stored, the task passes that row's session number, wall-clock start and duration
 * to the internal listener fetched in the constructor.
 */
package com.pelnevel.appanalyzer;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import java.util.List;

/**
 * The framework calls onCreate the first time the file is opened and has no schema version yet. It
 * calls onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
@SuppressWarnings({"EmptyCatchBlock", "ConstantConditions"})
class DatabaseHelperDataDB extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHelperDataDB";
    // Shared writable connection. It is null until the first write task is constructed, and null
    // again after closeDbConnection. The nested static task reads and replaces it through the
    // static instance rather than through a helper reference of its own.
    private SQLiteDatabase writableDb;
    private static final String DATABASE_NAME = "pelnevel_data.db";
    // Passed to the framework as the schema version and copied into shared preferences by
    // onCreate. Raising it only makes the framework call onUpgrade, which logs and alters nothing,
    // so a device that already has the file keeps its old tables.
    private static final int DATABASE_VERSION = 1;
    // In the shown code this is used only to record dbVersion at the end of onCreate.
    private SharedPreferences sharedPreferences;
    // Fetched once in the constructor and handed to every write task built for a session report.
    private PelnevelSDKInternalListener pelnevelSDKInternalListener;
    // Lazily created singleton. closeDbConnection and the write task dereference it directly, so
    // getInstance must have run before either is used.
    private static DatabaseHelperDataDB instance;

    // Synchronized so that concurrent first calls cannot build two helpers over the same file.
    // Only the first call's context matters; later calls return the existing helper and ignore
    // their argument.
    public static synchronized DatabaseHelperDataDB getInstance(Context context) {

        if (instance == null) {
            // Holding the application context rather than the caller's context means the
            // long-lived singleton keeps no Activity or Service alive.
            instance = new DatabaseHelperDataDB(context.getApplicationContext());
        }
        return instance;
    }

    // Callback contract for database work. In the write path only onWriteComplete is invoked, and
    // it runs on the AsyncTask's background thread, not the main thread.
    public interface DBQueryListener {
        /**
         * Receives the row ID returned by insertWithOnConflict for the entry just written.
         */
        void onWriteComplete(long id);

        void onResults(List<?> results);

        void onError(String errorMsg);
    }

    // Private so that getInstance is the only way to obtain a helper. The super call only records
    // the file name and version; the file is opened or created later, on the first
    // getWritableDatabase call.
    private DatabaseHelperDataDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.sharedPreferences = Util.getSharedpreferences(context);

        // Taken once here so each session write can reuse the same listener instead of looking it
        // up per report.
        pelnevelSDKInternalListener = PelnevelSDKInternalListener.getInstance(context);

        Log.d(TAG, "Instance created, version: " + DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "Creating tables");

        try {
            // Session summary table, one row per written Session report. No column is declared as
            // a key, unique or NOT NULL, so the table accepts NULLs and identical rows.
            // installation_number is INTEGER here but TEXT in every radio table. Each column name
            // must match a key used in getSessionContentValues, and the reverse.
            db.execSQL("CREATE TABLE session(" +
                    "batch_id INTEGER," +
                    "sent INTEGER," +
                    "installation_number INTEGER," +
                    "session_number INTEGER," +
                    "user_session INTEGER," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "location_source TEXT," +
                    "location_time INTEGER," +
                    "location_speed REAL," +
                    "location_accuracy REAL," +
                    "altitude REAL," +
                    "altitude_accuracy REAL," +
                    "tile_id INTEGER," +
                    "duration INTEGER," +
                    "started_monotonic INTEGER," +
                    "started_wallclock INTEGER," +
                    "download_constrained_speed REAL," +
                    "download_constrained_duration REAL," +
                    "download_unconstrained_speed REAL," +
                    "download_unconstrained_duration REAL," +
                    "download_total_bytes REAL," +
                    "upload_constrained_speed REAL," +
                    "upload_constrained_duration REAL," +
                    "upload_unconstrained_speed REAL," +
                    "upload_unconstrained_duration REAL," +
                    "upload_total_bytes REAL," +
                    "latency REAL," +
                    "latency_average_deviation REAL," +
                    "latency_max REAL," +
                    "ip_address TEXT," +
                    "probe_server_ip_address TEXT," +
                    "battery_level REAL," +
                    "tech_type TEXT," +
                    "cell_tech INTEGER," +
                    "ssid TEXT," +
                    "bssid TEXT," +
                    "host_application_active INTEGER," +
                    "screen_on INTEGER," +
                    "device_id INTEGER," +
                    "host_application_id INTEGER," +
                    "sim_card_id INTEGER," +
                    "sim_changed INTEGER," +
                    "job_service INTEGER," +
                    "is_roaming INTEGER," +
                    "MULTI_SIM INTEGER," +
                    "network_mcc TEXT," +
                    "network_mnc TEXT," +
                    "optional_1 TEXT," +
                    "optional_2 TEXT," +
                    "optional_3 TEXT," +
                    "cell_id INTEGER," +
                    "area_code INTEGER," +
                    "arfcn INTEGER," +
                    "signal_strength INTEGER," +
                    "device_model TEXT," +
                    "device_os_version TEXT," +
                    "device_vendor device_vendor," +
                    "host_application_name TEXT," +
                    "host_application_package_name TEXT," +
                    "host_application_version TEXT," +
                    "sdk_version TEXT," +
                    "licence_key TEXT," +
                    "download_total_Packets INTEGER," +
                    "upload_total_Packets INTEGER," +
                    "probes_received INTEGER," +
                    "probes_lost INTEGER," +
                    "echos_sent INTEGER," +
                    "echos_received TEXT," +
                    "download_average_speed REAL," +
                    "upload_average_speed REAL," +
                    "nr_state TEXT," +
                    "location_request_time INTEGER," +
                    "subscriber_mcc TEXT," +
                    "subscriber_mnc TEXT," +
                    "sim_card_name TEXT," +
                    "service_uptime INTEGER," +
                    "service_started_on INTEGER," +
                    "end_reason TEXT," +
                    "latency_min INTEGER," +
                    "dl_speed_average_deviation REAL," +
                    "ul_speed_average_deviation REAL," +
                    "dl_bytes_average_deviation REAL," +
                    "ul_bytes_average_deviation REAL," +
                    "dl_packets_average_deviation REAL," +
                    "ul_packets_average_deviation REAL," +
                    "voice_call INTEGER," +
                    "probe_relative_owd_avg REAL," +
                    "probe_relative_owd_avg_deviation REAL," +
                    "probe_relative_owd_min INTEGER," +
                    "probe_relative_owd_max INTEGER," +
                    "echos_out_of_order INTEGER," +
                    "echos_jitter REAL," +
                    "echo_duplicates INTEGER," +
                    "echo_server_proseccing_offset_min REAL," +
                    "echo_server_proseccing_offset_max REAL," +
                    "echo_server_proseccing_offset_avg REAL," +
                    "cell_mcc TEXT," +
                    "cell_mnc TEXT," +
                    "cell_id_secondary INTEGER)");

            // LTE cell snapshot table. Its first twenty columns (batch bookkeeping, installation
            // and session link, cell identity, operator codes, location) follow the same order as
            // radio_nr, radio_wcdma and radio_gsm. The LTE-specific measurements come after them.
            // Keep it in step with getRadioLteContentValues.
            db.execSQL("CREATE TABLE radio_lte(" +
                    "batch_id INTEGER," +
                    "sent INTEGER," +
                    "installation_number TEXT," +
                    "session_number INTEGER," +
                    "timestamp INTEGER," +
                    "basestation_id INTEGER," +
                    "cell_id INTEGER," +
                    "area_code INTEGER," +
                    "net_type INTEGER," +
                    "signal_strength INTEGER," +
                    "network_mcc TEXT," +
                    "network_mnc TEXT," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "location_accuracy REAL," +
                    "location_time INTEGER," +
                    "location_speed REAL," +
                    "altitude REAL," +
                    "altitude_accuracy REAL," +
                    "tile_id INTEGER," +
                    "asu INTEGER," +
                    "rsrq INTEGER," +
                    "rsrp INTEGER," +
                    "cqi INTEGER," +
                    "rssnr INTEGER," +
                    "dbm INTEGER," +
                    "earfcn INTEGER," +
                    "carrier_aggregation INTEGER," +
                    "location_request_time INTEGER," +
                    "timing_advance INTEGER," +
                    "endc_available INTEGER," +
                    "nr_available INTEGER," +
                    "nr_state TEXT," +
                    "sector_id INTEGER," +
                    "first_nr_sa TEXT," +
                    "first_nr TEXT," +
                    "first_4g TEXT," +
                    "subscriber_mcc TEXT," +
                    "subscriber_mnc TEXT," +
                    "cell_mcc TEXT," +
                    "cell_mnc TEXT," +
                    "cell_info_timestamp INTEGER," +
                    "bandwidth_1 INTEGER," +
                    "bandwidth_2 INTEGER," +
                    "bandwidth_3 INTEGER," +
                    "bandwidth_4 INTEGER," +
                    "bandwidth_5 INTEGER," +
                    "bandwidth_sum INTEGER," +
                    "bandwidth_count INTEGER," +
                    "pci INTEGER," +
                    "primary_cell INTEGER," +
                    "connection_number INTEGER," +
                    "cell_band_1 INTEGER," +
                    "cell_band_2 INTEGER," +
                    "cell_band_3 INTEGER," +
                    "cell_band_4 INTEGER," +
                    "cell_band_5 INTEGER," +
                    "bandwidth INTEGER," +
                    "display_info INTEGER," +
                    "override_display_info INTEGER," +
                    "device_id INTEGER," +
                    "host_application_id INTEGER)");

            // NR cell snapshot table. It shares the leading columns of radio_lte but stores
            // separate CSI and SS signal measurements plus nci and nrarfcn. It has no pci,
            // timing_advance or single bandwidth column. Keep it in step with
            // getRadioNrContentValues.
            db.execSQL("CREATE TABLE radio_nr(" +
                    "batch_id INTEGER," +
                    "sent INTEGER," +
                    "installation_number TEXT," +
                    "session_number INTEGER," +
                    "timestamp INTEGER," +
                    "basestation_id INTEGER," +
                    "cell_id INTEGER," +
                    "area_code INTEGER," +
                    "net_type INTEGER," +
                    "signal_strength INTEGER," +
                    "network_mcc TEXT," +
                    "network_mnc TEXT," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "location_accuracy REAL," +
                    "location_time INTEGER," +
                    "location_speed REAL," +
                    "altitude REAL," +
                    "altitude_accuracy REAL," +
                    "tile_id INTEGER," +
                    "nci INTEGER," +
                    "asu INTEGER," +
                    "csi_rsrq INTEGER," +
                    "csi_rsrp INTEGER," +
                    "csi_sinr INTEGER," +
                    "ss_rsrq INTEGER," +
                    "ss_rsrp INTEGER," +
                    "ss_sinr INTEGER," +
                    "dbm INTEGER," +
                    "nrarfcn INTEGER," +
                    "location_request_time INTEGER," +
                    "first_nr_sa TEXT," +
                    "first_nr TEXT," +
                    "first_4g TEXT," +
                    "subscriber_mcc TEXT," +
                    "subscriber_mnc TEXT," +
                    "cell_mcc TEXT," +
                    "cell_mnc TEXT," +
                    "cell_info_timestamp INTEGER," +
                    "primary_cell INTEGER," +
                    "bandwidth_1 INTEGER," +
                    "bandwidth_2 INTEGER," +
                    "bandwidth_3 INTEGER," +
                    "bandwidth_4 INTEGER," +
                    "bandwidth_5 INTEGER," +
                    "bandwidth_sum INTEGER," +
                    "bandwidth_count INTEGER," +
                    "connection_number INTEGER," +
                    "cell_band_1 INTEGER," +
                    "cell_band_2 INTEGER," +
                    "cell_band_3 INTEGER," +
                    "cell_band_4 INTEGER," +
                    "cell_band_5 INTEGER," +
                    "display_info INTEGER," +
                    "override_display_info INTEGER," +
                    "device_id INTEGER," +
                    "host_application_id INTEGER)");

            // Wi-Fi snapshot table. It has only the session link, location, access point and link
            // fields. Unlike the cellular tables it has no cell identity, operator codes, device
            // ID or host application ID columns.
            db.execSQL("CREATE TABLE radio_wifi(" +
                    "batch_id INTEGER," +
                    "sent INTEGER," +
                    "installation_number TEXT," +
                    "session_number INTEGER," +
                    "timestamp INTEGER," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "location_accuracy REAL," +
                    "location_time INTEGER," +
                    "location_speed REAL," +
                    "altitude REAL," +
                    "altitude_accuracy REAL," +
                    "tile_id INTEGER," +
                    "ssid TEXT," +
                    "bssid TEXT," +
                    "link_speed INTEGER," +
                    "frequency INTEGER," +
                    "location_request_time INTEGER)");

            // WCDMA cell snapshot table. After the shared leading columns it adds only asu,
            // receive_power and uarfcn, then the same first-seen, subscriber and cell operator
            // fields as the other cellular tables.
            db.execSQL("CREATE TABLE radio_wcdma(" +
                    "batch_id INTEGER," +
                    "sent INTEGER," +
                    "installation_number TEXT," +
                    "session_number INTEGER," +
                    "timestamp INTEGER," +
                    "basestation_id INTEGER," +
                    "cell_id INTEGER," +
                    "area_code INTEGER," +
                    "net_type INTEGER," +
                    "signal_strength INTEGER," +
                    "network_mcc TEXT," +
                    "network_mnc TEXT," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "location_accuracy REAL," +
                    "location_time INTEGER," +
                    "location_speed REAL," +
                    "altitude REAL," +
                    "altitude_accuracy REAL," +
                    "tile_id INTEGER," +
                    "asu INTEGER," +
                    "receive_power INTEGER," +
                    "uarfcn INTEGER," +
                    "location_request_time INTEGER," +
                    "first_nr_sa TEXT," +
                    "first_nr TEXT," +
                    "first_4g TEXT," +
                    "subscriber_mcc TEXT," +
                    "subscriber_mnc TEXT," +
                    "cell_mcc TEXT," +
                    "cell_mnc TEXT," +
                    "cell_info_timestamp INTEGER," +
                    "connection_number INTEGER," +
                    "device_id INTEGER," +
                    "host_application_id INTEGER)");

            // GSM cell snapshot table. It mirrors radio_wcdma but adds rssi and ber and uses arfcn
            // instead of uarfcn. The column order here does not have to match the order of the put
            // calls, because inserts name each column by key.
            db.execSQL("CREATE TABLE radio_gsm(" +
                    "batch_id INTEGER," +
                    "sent INTEGER," +
                    "installation_number TEXT," +
                    "session_number INTEGER," +
                    "timestamp INTEGER," +
                    "basestation_id INTEGER," +
                    "cell_id INTEGER," +
                    "area_code INTEGER," +
                    "net_type INTEGER," +
                    "signal_strength INTEGER," +
                    "network_mcc TEXT," +
                    "network_mnc TEXT," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "location_accuracy REAL," +
                    "location_time INTEGER," +
                    "location_speed REAL," +
                    "altitude REAL," +
                    "altitude_accuracy REAL," +
                    "tile_id INTEGER," +
                    "rssi INTEGER," +
                    "ber INTEGER," +
                    "receive_power INTEGER," +
                    "arfcn INTEGER," +
                    "asu INTEGER," +
                    "location_request_time INTEGER," +
                    "first_nr_sa TEXT," +
                    "first_nr TEXT," +
                    "first_4g TEXT," +
                    "subscriber_mcc TEXT," +
                    "subscriber_mnc TEXT," +
                    "cell_mcc TEXT," +
                    "cell_mnc TEXT," +
                    "cell_info_timestamp INTEGER," +
                    "connection_number INTEGER," +
                    "device_id INTEGER," +
                    "host_application_id INTEGER)");

        } catch (Exception e) {
            // Logging is the only reaction to a failure, so the caller of getWritableDatabase
            // still gets an open connection even if some tables are missing.
            Log.w(TAG, "Failed to create tables:\n" + e.toString());
        }
        // Runs after the try block, so dbVersion is recorded whether or not every table was
        // created. apply() stores the value in memory at once and writes it to disk
        // asynchronously.
        sharedPreferences.edit().putInt("dbVersion", DATABASE_VERSION).apply();
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.d(TAG, "On upgrade: " + oldVersion + "-> " + newVersion);
    }

    // Takes the same singleton lock that doInBackground holds around each insert, so the
    // connection cannot be closed in the middle of an insert. A later write task reopens it,
    // because the task constructor checks for a null or closed handle.
    void closeDbConnection() {
        synchronized (instance) {
            if (instance.writableDb != null) {
                instance.writableDb.close();
            }
            // Clearing the field makes the next task constructor call getWritableDatabase again
            // instead of reusing a closed handle. A task constructed before the close finds null
            // here and skips its entries.
            instance.writableDb = null;
        }
    }

    /*
     * Writes report to the local database in the background.
     */
    public void writeToDb(Report report) {
        // Mapping runs on the caller's thread before the task starts. A report of any class
        // outside the six mapped ones yields an entry with null values and a null table, which
        // doInBackground skips without a callback.
        DatabaseHelperDataDB.DatabaseEntry databaseEntry = getDatabaseEntry(report);
        Log.w(TAG, report.getType());
        boolean shouldWriteToDb = true;

        if (shouldWriteToDb) {
            Log.d(TAG, "Writing " + report.getType() + " to local db");

            // Only session reports get the internal listener. This choice depends on getType(),
            // while the table comes from the runtime class in getDatabaseEntry. The callback also
            // fires only when the table equals "session", so the type string and the class must
            // agree for the listener to hear about a session.
            if (report.getType().equals("session")) {
                // A new task is created per report. Since API 11, AsyncTask.execute runs tasks on
                // a serial executor, so these writes run one after another in the order they were
                // submitted.
                new WriteReportToDbTask(pelnevelSDKInternalListener).execute(databaseEntry);
            } else {
                new WriteReportToDbTask().execute(databaseEntry);
            }
        }
    }

    // Static, so it holds no hidden reference to the helper and reaches the database through the
    // static instance. Each listener constructor sets one of the two callback fields and leaves
    // the other null.
    private static class WriteReportToDbTask extends AsyncTask<DatabaseEntry, Void, Void> {

        /**
         * When set, it is told the row ID after every successful insert, for both session and
         * radio entries.
         */
        DBQueryListener dbQueryListener;
        /**
         * When set, it is given session details only for entries whose table is "session".
         */
        PelnevelSDKInternalListener pelnevelSDKInternalListener;

        WriteReportToDbTask(DBQueryListener dbQueryListener) {
            // Chaining to the no-argument constructor first ensures the shared connection is open
            // before the listener is stored.
            this();

            this.dbQueryListener = dbQueryListener;
        }

        WriteReportToDbTask(PelnevelSDKInternalListener pelnevelSDKInternalListener) {
            this();

            this.pelnevelSDKInternalListener = pelnevelSDKInternalListener;
        }

        WriteReportToDbTask() {
            // Runs on the thread that constructs the task, not in the background. The first
            // getWritableDatabase call, which may create the file and run onCreate, therefore
            // happens on that caller's thread.
            if (instance.writableDb == null || !instance.writableDb.isOpen()) {
                instance.writableDb = instance.getWritableDatabase();
            }
        }

        @Override
        protected Void doInBackground(DatabaseEntry... params) {
            long id;
            for (DatabaseEntry entry : params) {
                synchronized (instance) {
                    if (entry.contentValues != null &&
                            entry.table != null &&
                            instance != null &&
                            instance.writableDb != null) {
                        // None of the tables created in onCreate declares a key or unique
                        // constraint, so REPLACE never finds a row to replace and every call adds
                        // a new row. The returned id is the new row's rowid. A key in the
                        // ContentValues that names no column makes this call fail instead of
                        // inserting.
                        id = instance.writableDb.insertWithOnConflict(entry.table, null, entry.contentValues, SQLiteDatabase.CONFLICT_REPLACE);

                        if (pelnevelSDKInternalListener != null) {
                            if (entry.table.equals("session")) {
                                // These values are read back from the ContentValues just inserted,
                                // so getSessionContentValues must have put them under exactly
                                // these keys. Each must be non-null, because the getters return
                                // boxed values that are unboxed into primitives here.
                                int sessionNumber = entry.contentValues.getAsInteger("session_number");
                                long startedWallclock = entry.contentValues.getAsLong("started_wallclock");
                                long duration = entry.contentValues.getAsLong("duration");

                                // This runs on the background thread, still inside the singleton
                                // lock, so a slow listener delays every other insert and any
                                // close.
                                pelnevelSDKInternalListener.onSessionReported(sessionNumber, startedWallclock, duration);
                            }
                        }
                        if (dbQueryListener != null) {
                            // The id is passed through unchanged from the insert above.
                            dbQueryListener.onWriteComplete(id);
                        }
                    }
                }
            }
            // The Void result is unused.
            return null;
        }
    }

    // Pairs one row's values with its target table. Both fields are null when the report class is
    // not one of the mapped types.
    private class DatabaseEntry {

        ContentValues contentValues;
        String table;

        DatabaseEntry(ContentValues contentValues, String table) {
            this.contentValues = contentValues;
            this.table = table;
        }
    }

    // Tests the report's runtime class in a fixed order and takes the first match. For example, a
    // Session report gets its values from getSessionContentValues and the table "session". If one
    // of these classes ever extended another in the chain, the earlier test would win.
    private DatabaseHelperDataDB.DatabaseEntry getDatabaseEntry(Report report) {
        ContentValues contentValues = null;
        String table = null;

        if (report instanceof Session) {
            contentValues = getSessionContentValues((Session) report);
            table = "session";
        } else if (report instanceof RadioLte) {
            contentValues = getRadioLteContentValues((RadioLte) report);
            table = "radio_lte";
        } else if (report instanceof RadioNr) {
            contentValues = getRadioNrContentValues((RadioNr) report);
            table = "radio_nr";
        } else if (report instanceof RadioWifi) {
            contentValues = getRadioWifiContentValues((RadioWifi) report);
            table = "radio_wifi";
        } else if (report instanceof RadioWcdma) {
            contentValues = getRadioWcdmaContentValues((RadioWcdma) report);
            table = "radio_wcdma";
        } else if (report instanceof RadioGsm) {
            contentValues = getRadioGsmContentValues((RadioGsm) report);
            table = "radio_gsm";
        }
        // Always returns a non-null entry, though both of its fields may be null.
        return new DatabaseHelperDataDB.DatabaseEntry(contentValues, table);
    }

    // Builds the radio_wifi row. Every key must be a radio_wifi column, because a key that names
    // no column makes the insert fail. Wi-Fi rows carry no cell identity, operator codes, device
    // ID or host application ID.
    private ContentValues getRadioWifiContentValues(RadioWifi radioWifi) {
        ContentValues contentValues = new ContentValues();

        // The casts to Integer are needed because a bare null would match several put overloads
        // and not compile. Every new row starts with NULL in batch_id and sent.
        contentValues.put("batch_id", (Integer) null);
        contentValues.put("sent", (Integer) null);
        contentValues.put("installation_number", radioWifi.getInstallationNumber());
        contentValues.put("session_number", radioWifi.getSessionNumber());
        contentValues.put("timestamp", radioWifi.getTimeStamp());
        contentValues.put("latitude", radioWifi.getLatitude());
        contentValues.put("longitude", radioWifi.getLongitude());
        contentValues.put("location_accuracy", radioWifi.getLocationAccuracy());
        contentValues.put("location_time", radioWifi.getLocationTime());
        contentValues.put("location_speed", radioWifi.getLocationSpeed());
        contentValues.put("altitude", radioWifi.getAltitude());
        contentValues.put("altitude_accuracy", radioWifi.getAltitudeAccuracy());
        contentValues.put("tile_id", radioWifi.getTileId());
        contentValues.put("ssid", radioWifi.getSSID());
        contentValues.put("bssid", radioWifi.getBSSID());
        contentValues.put("link_speed", radioWifi.getLinkSpeed());
        contentValues.put("frequency", radioWifi.getFrequency());
        contentValues.put("location_request_time", radioWifi.getLocationRequestTime());

        return contentValues;
    }

    // Builds the radio_gsm row. It covers every radio_gsm column, in a different order from the
    // CREATE statement, which is fine because values are matched by name.
    private ContentValues getRadioGsmContentValues(RadioGsm radioGsm) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("batch_id", (Integer) null);
        contentValues.put("sent", (Integer) null);
        contentValues.put("installation_number", radioGsm.getInstallationNumber());
        contentValues.put("session_number", radioGsm.getSessionNumber());
        contentValues.put("timestamp", radioGsm.getTimeStamp());
        contentValues.put("basestation_id", radioGsm.getBaseStationId());
        contentValues.put("cell_id", radioGsm.getCellId());
        contentValues.put("area_code", radioGsm.getAreaCode());
        contentValues.put("net_type", radioGsm.getNetType());
        contentValues.put("signal_strength", radioGsm.getSignalStrength());
        contentValues.put("network_mcc", radioGsm.getNetworkMCC());
        contentValues.put("network_mnc", radioGsm.getNetworkMNC());
        contentValues.put("latitude", radioGsm.getLatitude());
        contentValues.put("longitude", radioGsm.getLongitude());
        contentValues.put("location_accuracy", radioGsm.getLocationAccuracy());
        contentValues.put("location_time", radioGsm.getLocationTime());
        contentValues.put("location_speed", radioGsm.getLocationSpeed());
        contentValues.put("altitude", radioGsm.getAltitude());
        contentValues.put("altitude_accuracy", radioGsm.getAltitudeAccuracy());
        contentValues.put("tile_id", radioGsm.getTileId());
        // These five GSM-specific fields are the ones that set this row apart from the WCDMA row
        // built below.
        contentValues.put("rssi", radioGsm.getRssi());
        contentValues.put("ber", radioGsm.getBer());
        contentValues.put("receive_power", radioGsm.getReceivePower());
        contentValues.put("arfcn", radioGsm.getArfcn());
        contentValues.put("asu", radioGsm.getAsu());
        contentValues.put("location_request_time", radioGsm.getLocationRequestTime());
        contentValues.put("first_nr_sa", radioGsm.getFirstNRSA());
        contentValues.put("first_nr", radioGsm.getFirstNR());
        contentValues.put("first_4g", radioGsm.getFirst4G());
        contentValues.put("subscriber_mcc", radioGsm.getSubscriberMCC());
        contentValues.put("subscriber_mnc", radioGsm.getSubscriberMNC());
        contentValues.put("cell_mcc", radioGsm.getCellMCC());
        contentValues.put("cell_mnc", radioGsm.getCellMNC());
        contentValues.put("cell_info_timestamp", radioGsm.getCellInfoTimestamp());
        contentValues.put("connection_number", radioGsm.getConnectionNumber());
        contentValues.put("device_id", radioGsm.getDeviceId());
        contentValues.put("host_application_id", radioGsm.getHostApplicationId());

        return contentValues;
    }

    // Builds the radio_wcdma row. It is the same as the GSM mapping except that rssi, ber and
    // arfcn are replaced by uarfcn, and asu comes before receive_power.
    private ContentValues getRadioWcdmaContentValues(RadioWcdma radioWcdma) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("batch_id", (Integer) null);
        contentValues.put("sent", (Integer) null);
        contentValues.put("installation_number", radioWcdma.getInstallationNumber());
        contentValues.put("session_number", radioWcdma.getSessionNumber());
        contentValues.put("timestamp", radioWcdma.getTimeStamp());
        contentValues.put("basestation_id", radioWcdma.getBaseStationId());
        contentValues.put("cell_id", radioWcdma.getCellId());
        contentValues.put("area_code", radioWcdma.getAreaCode());
        contentValues.put("net_type", radioWcdma.getNetType());
        contentValues.put("signal_strength", radioWcdma.getSignalStrength());
        contentValues.put("network_mcc", radioWcdma.getNetworkMCC());
        contentValues.put("network_mnc", radioWcdma.getNetworkMNC());
        contentValues.put("latitude", radioWcdma.getLatitude());
        contentValues.put("longitude", radioWcdma.getLongitude());
        contentValues.put("location_accuracy", radioWcdma.getLocationAccuracy());
        contentValues.put("location_time", radioWcdma.getLocationTime());
        contentValues.put("location_speed", radioWcdma.getLocationSpeed());
        contentValues.put("altitude", radioWcdma.getAltitude());
        contentValues.put("altitude_accuracy", radioWcdma.getAltitudeAccuracy());
        contentValues.put("tile_id", radioWcdma.getTileId());
        contentValues.put("asu", radioWcdma.getAsu());
        contentValues.put("receive_power", radioWcdma.getReceivePower());
        contentValues.put("uarfcn", radioWcdma.getUarfcn());
        contentValues.put("location_request_time", radioWcdma.getLocationRequestTime());
        contentValues.put("first_nr_sa", radioWcdma.getFirstNRSA());
        contentValues.put("first_nr", radioWcdma.getFirstNR());
        contentValues.put("first_4g", radioWcdma.getFirst4G());
        contentValues.put("subscriber_mcc", radioWcdma.getSubscriberMCC());
        contentValues.put("subscriber_mnc", radioWcdma.getSubscriberMNC());
        contentValues.put("cell_mcc", radioWcdma.getCellMCC());
        contentValues.put("cell_mnc", radioWcdma.getCellMNC());
        contentValues.put("cell_info_timestamp", radioWcdma.getCellInfoTimestamp());
        contentValues.put("connection_number", radioWcdma.getConnectionNumber());
        contentValues.put("device_id", radioWcdma.getDeviceId());
        contentValues.put("host_application_id", radioWcdma.getHostApplicationId());

        return contentValues;
    }

    // Builds the radio_nr row. The keys cover every radio_nr column, so no column is left to its
    // default.
    private ContentValues getRadioNrContentValues(RadioNr radioNr) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("batch_id", (Integer) null);
        contentValues.put("sent", (Integer) null);
        contentValues.put("installation_number", radioNr.getInstallationNumber());
        contentValues.put("session_number", radioNr.getSessionNumber());
        contentValues.put("timestamp", radioNr.getTimeStamp());
        contentValues.put("basestation_id", radioNr.getBaseStationId());
        contentValues.put("cell_id", radioNr.getCellId());
        contentValues.put("area_code", radioNr.getAreaCode());
        contentValues.put("net_type", radioNr.getNetType());
        contentValues.put("signal_strength", radioNr.getSignalStrength());
        contentValues.put("network_mcc", radioNr.getNetworkMCC());
        contentValues.put("network_mnc", radioNr.getNetworkMNC());
        contentValues.put("latitude", radioNr.getLatitude());
        contentValues.put("longitude", radioNr.getLongitude());
        contentValues.put("location_accuracy", radioNr.getLocationAccuracy());
        contentValues.put("location_time", radioNr.getLocationTime());
        contentValues.put("location_speed", radioNr.getLocationSpeed());
        contentValues.put("altitude", radioNr.getAltitude());
        contentValues.put("altitude_accuracy", radioNr.getAltitudeAccuracy());
        contentValues.put("tile_id", radioNr.getTileId());
        contentValues.put("asu", radioNr.getAsu());
        contentValues.put("nci", radioNr.getNci());
        // CSI and SS measurements go to separate columns. Each pair of getter and column must stay
        // matched, because swapping two keys would store a value in the wrong column with no
        // error.
        contentValues.put("csi_rsrq", radioNr.getCsiRsrq());
        contentValues.put("csi_rsrp", radioNr.getCsiRsrp());
        contentValues.put("csi_sinr", radioNr.getCsiSinr());
        contentValues.put("ss_rsrq", radioNr.getSsRsrq());
        contentValues.put("ss_rsrp", radioNr.getSsRsrp());
        contentValues.put("ss_sinr", radioNr.getSsSinr());
        contentValues.put("dbm", radioNr.getDbm());
        contentValues.put("nrarfcn", radioNr.getNrarfcn());
        contentValues.put("location_request_time", radioNr.getLocationRequestTime());
        contentValues.put("first_nr_sa", radioNr.getFirstNRSA());
        contentValues.put("first_nr", radioNr.getFirstNR());
        contentValues.put("first_4g", radioNr.getFirst4G());
        contentValues.put("subscriber_mcc", radioNr.getSubscriberMCC());
        contentValues.put("subscriber_mnc", radioNr.getSubscriberMNC());
        contentValues.put("cell_mcc", radioNr.getCellMCC());
        contentValues.put("cell_mnc", radioNr.getCellMNC());
        contentValues.put("cell_info_timestamp", radioNr.getCellInfoTimestamp());
        contentValues.put("primary_cell", radioNr.getPrimaryCell());
        contentValues.put("connection_number", radioNr.getConnectionNumber());
        // The five bandwidth slots, their sum and their count are copied as the report holds them.
        // No arithmetic relating them is done here.
        contentValues.put("bandwidth_1", radioNr.getBandwidth1());
        contentValues.put("bandwidth_2", radioNr.getBandwidth2());
        contentValues.put("bandwidth_3", radioNr.getBandwidth3());
        contentValues.put("bandwidth_4", radioNr.getBandwidth4());
        contentValues.put("bandwidth_5", radioNr.getBandwidth5());
        contentValues.put("bandwidth_sum", radioNr.getBandwidthSum());
        contentValues.put("bandwidth_count", radioNr.getBandwidthCount());
        contentValues.put("cell_band_1", radioNr.getCellBand1());
        contentValues.put("cell_band_2", radioNr.getCellBand2());
        contentValues.put("cell_band_3", radioNr.getCellBand3());
        contentValues.put("cell_band_4", radioNr.getCellBand4());
        contentValues.put("cell_band_5", radioNr.getCellBand5());
        contentValues.put("display_info", radioNr.getDisplayInfo());
        contentValues.put("override_display_info", radioNr.getOverrideDisplayInfo());
        contentValues.put("device_id", radioNr.getDeviceId());
        contentValues.put("host_application_id", radioNr.getHostApplicationId());

        return contentValues;
    }

    // Builds the radio_lte row. Besides the columns it shares with radio_nr, it adds pci,
    // timing_advance, the ENDC and NR availability flags, sector_id and a single bandwidth value.
    private ContentValues getRadioLteContentValues(RadioLte radioLte) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("batch_id", (Integer) null);
        contentValues.put("sent", (Integer) null);
        contentValues.put("installation_number", radioLte.getInstallationNumber());
        contentValues.put("session_number", radioLte.getSessionNumber());
        contentValues.put("timestamp", radioLte.getTimeStamp());
        contentValues.put("basestation_id", radioLte.getBaseStationId());
        contentValues.put("cell_id", radioLte.getCellId());
        contentValues.put("area_code", radioLte.getAreaCode());
        contentValues.put("net_type", radioLte.getNetType());
        contentValues.put("signal_strength", radioLte.getSignalStrength());
        contentValues.put("network_mcc", radioLte.getNetworkMCC());
        contentValues.put("network_mnc", radioLte.getNetworkMNC());
        contentValues.put("latitude", radioLte.getLatitude());
        contentValues.put("longitude", radioLte.getLongitude());
        contentValues.put("location_accuracy", radioLte.getLocationAccuracy());
        contentValues.put("location_time", radioLte.getLocationTime());
        contentValues.put("location_speed", radioLte.getLocationSpeed());
        contentValues.put("altitude", radioLte.getAltitude());
        contentValues.put("altitude_accuracy", radioLte.getAltitudeAccuracy());
        contentValues.put("tile_id", radioLte.getTileId());
        contentValues.put("asu", radioLte.getAsu());
        contentValues.put("rsrq", radioLte.getRsrq());
        contentValues.put("rsrp", radioLte.getRsrp());
        contentValues.put("cqi", radioLte.getCqi());
        contentValues.put("rssnr", radioLte.getRssnr());
        contentValues.put("dbm", radioLte.getDbm());
        contentValues.put("earfcn", radioLte.getEarfcn());
        contentValues.put("carrier_aggregation", radioLte.getCarrierAggregation());
        contentValues.put("location_request_time", radioLte.getLocationRequestTime());
        contentValues.put("timing_advance", radioLte.getTimingAdvance());
        contentValues.put("endc_available", radioLte.getEndcAvailable());
        contentValues.put("nr_available", radioLte.getNrAvailable());
        // NR state is stored on the LTE row as well as on the session row, taken from this
        // report's own getter.
        contentValues.put("nr_state", radioLte.getNrState());
        contentValues.put("sector_id", radioLte.getSectorId());
        contentValues.put("first_nr_sa", radioLte.getFirstNRSA());
        contentValues.put("first_nr", radioLte.getFirstNR());
        contentValues.put("first_4g", radioLte.getFirst4G());
        contentValues.put("subscriber_mcc", radioLte.getSubscriberMCC());
        contentValues.put("subscriber_mnc", radioLte.getSubscriberMNC());
        contentValues.put("cell_mcc", radioLte.getCellMCC());
        contentValues.put("cell_mnc", radioLte.getCellMNC());
        contentValues.put("cell_info_timestamp", radioLte.getCellInfoTimestamp());
        contentValues.put("bandwidth_1", radioLte.getBandwidth1());
        contentValues.put("bandwidth_2", radioLte.getBandwidth2());
        contentValues.put("bandwidth_3", radioLte.getBandwidth3());
        contentValues.put("bandwidth_4", radioLte.getBandwidth4());
        contentValues.put("bandwidth_5", radioLte.getBandwidth5());
        contentValues.put("bandwidth_sum", radioLte.getBandwidthSum());
        contentValues.put("bandwidth_count", radioLte.getBandwidthCount());
        contentValues.put("pci", radioLte.getPci());
        contentValues.put("primary_cell", radioLte.getPrimaryCell());
        contentValues.put("connection_number", radioLte.getConnectionNumber());
        contentValues.put("cell_band_1", radioLte.getCellBand1());
        contentValues.put("cell_band_2", radioLte.getCellBand2());
        contentValues.put("cell_band_3", radioLte.getCellBand3());
        contentValues.put("cell_band_4", radioLte.getCellBand4());
        contentValues.put("cell_band_5", radioLte.getCellBand5());
        contentValues.put("bandwidth", radioLte.getBandwidth());
        contentValues.put("display_info", radioLte.getDisplayInfo());
        contentValues.put("override_display_info", radioLte.getOverrideDisplayInfo());
        contentValues.put("device_id", radioLte.getDeviceId());
        contentValues.put("host_application_id", radioLte.getHostApplicationId());

        return contentValues;
    }

    // Builds the session row. Its keys must match the session columns. After the insert,
    // doInBackground reads session_number, started_wallclock and duration back from this object.
    private ContentValues getSessionContentValues(Session session) {
        ContentValues contentValues = new ContentValues();

        // Logs the wall-clock start on its own line before mapping begins. This is the same value
        // doInBackground later reads from the started_wallclock key.
        Log.w(TAG, String.valueOf(session.getStartedWallclock()));

        contentValues.put("batch_id", (Integer) null);
        contentValues.put("sent", (Integer) null);
        // Stored in an INTEGER column here, whereas the radio tables declare installation_number
        // as TEXT. Each table gets this value according to its own column type affinity.
        contentValues.put("installation_number", session.getInstallationNumber());
        contentValues.put("session_number", session.getSessionNumber());
        contentValues.put("user_session", session.getUserSession());
        contentValues.put("latitude", session.getLatitude());
        contentValues.put("longitude", session.getLongitude());
        contentValues.put("location_source", session.getLocationSource());
        contentValues.put("location_time", session.getLocationTime());
        contentValues.put("location_speed", session.getLocationSpeed());
        contentValues.put("location_accuracy", session.getLocationAccuracy());
        contentValues.put("altitude", session.getAltitude());
        contentValues.put("altitude_accuracy", session.getAltitudeAccuracy());
        contentValues.put("tile_id", session.getTileId());
        // duration and started_wallclock are two of the three values later read back with
        // getAsLong and passed to the internal listener.
        contentValues.put("duration", session.getDuration());
        contentValues.put("started_monotonic", session.getStartedMonotonic());
        contentValues.put("started_wallclock", session.getStartedWallclock());
        contentValues.put("download_constrained_speed", session.getDownloadConstrainedSpeed());
        contentValues.put("download_constrained_duration", session.getDownloadConstrainedDuration());
        contentValues.put("download_unconstrained_speed", session.getDownloadUnconstrainedSpeed());
        contentValues.put("download_unconstrained_duration", session.getDownloadUnconstrainedDuration());
        contentValues.put("download_total_bytes", session.getDownloadTotalBytes());
        contentValues.put("upload_constrained_speed", session.getUploadConstrainedSpeed());
        contentValues.put("upload_constrained_duration", session.getUploadConstrainedDuration());
        contentValues.put("upload_unconstrained_speed", session.getUploadUnconstrainedSpeed());
        contentValues.put("upload_unconstrained_duration", session.getUploadUnconstrainedDuration());
        contentValues.put("upload_total_bytes", session.getUploadTotalBytes());
        contentValues.put("latency", session.getLatency());
        contentValues.put("latency_average_deviation", session.getLatencyAverageDeviation());
        contentValues.put("latency_max", session.getLatencyMax());
        contentValues.put("ip_address", session.getIpAddress());
        contentValues.put("probe_server_ip_address", session.getProbeServerIpAddress());
        contentValues.put("battery_level", session.getBatteryLevel());
        contentValues.put("tech_type", session.getTechType());
        contentValues.put("cell_tech", session.getCellTech());
        contentValues.put("ssid", session.getSsid());
        contentValues.put("bssid", session.getBssid());
        contentValues.put("host_application_active", session.isHostApplicationActive());
        contentValues.put("screen_on", session.isScreenOn());
        contentValues.put("device_id", session.getDeviceId());
        contentValues.put("host_application_id", session.getHostApplicationId());
        contentValues.put("sim_card_id", session.getSimCardId());
        contentValues.put("sim_changed", session.isSimChanged());
        contentValues.put("job_service", session.isJobService());
        contentValues.put("is_roaming", session.getIsRoaming());
        // SQLite matches column names without regard to case, so this upper-case key matches the
        // MULTI_SIM column.
        contentValues.put("MULTI_SIM", session.getMultiSim());
        contentValues.put("network_mcc", session.getNetworkMCC());
        contentValues.put("network_mnc", session.getNetworkMNC());
        contentValues.put("optional_1", session.getOptional1());
        contentValues.put("optional_2", session.getOptional2());
        contentValues.put("optional_3", session.getOptional3());
        contentValues.put("cell_id", session.getCellId());
        contentValues.put("area_code", session.getAreaCode());
        contentValues.put("arfcn", session.getArfcn());
        contentValues.put("signal_strength", session.getSignalStrength());
        contentValues.put("device_model", session.getDeviceModel());
        contentValues.put("device_os_version", session.getDeviceOsVersion());
        contentValues.put("device_vendor", session.getDeviceVendor());
        contentValues.put("host_application_name", session.getHostApplicationName());
        contentValues.put("host_application_package_name", session.getHostApplicationPackageName());
        contentValues.put("host_application_version", session.getHostApplicationVersion());
        contentValues.put("sdk_version", session.getSdkVersion());
        contentValues.put("licence_key", session.getLicenceKey());
        // The capital P in this key and in upload_total_Packets matches the declared column names.
        // Because SQLite ignores case in column names, a lower-case spelling would also work.
        contentValues.put("download_total_Packets", session.getDownloadTotalPackets());
        contentValues.put("upload_total_Packets", session.getUploadTotalPackets());
        contentValues.put("probes_received", session.getProbesReceived());
        contentValues.put("probes_lost", session.getProbesLost());
        contentValues.put("echos_sent", session.getEchosSent());
        contentValues.put("echos_received", session.getEchosReceived());
        contentValues.put("download_average_speed", session.getDownloadAverageSpeed());
        contentValues.put("upload_average_speed", session.getUploadAverageSpeed());
        contentValues.put("nr_state", session.getNrState());
        contentValues.put("location_request_time", session.getLocationRequestTime());
        contentValues.put("subscriber_mcc", session.getSubscriberMCC());
        contentValues.put("subscriber_mnc", session.getSubscriberMNC());
        contentValues.put("sim_card_name", session.getSimCardName());
        contentValues.put("service_uptime", session.getServiceUptime());
        contentValues.put("service_started_on", session.getServiceStartedOn());
        contentValues.put("end_reason", session.getEndReason());
        contentValues.put("latency_min", session.getLatencyMin());
        contentValues.put("dl_speed_average_deviation", session.getDlSpeedAverageDeviation());
        contentValues.put("ul_speed_average_deviation", session.getUlSpeedAverageDeviation());
        contentValues.put("dl_bytes_average_deviation", session.getDlBytesAverageDeviation());
        contentValues.put("ul_bytes_average_deviation", session.getUlBytesAverageDeviation());
        contentValues.put("dl_packets_average_deviation", session.getDlPacketsAverageDeviation());
        contentValues.put("ul_packets_average_deviation", session.getUlPacketsAverageDeviation());
        contentValues.put("voice_call", session.getVoiceCall());
        contentValues.put("probe_relative_owd_avg", session.getProbeRelativeOWDAvg());
        contentValues.put("probe_relative_owd_avg_deviation", session.getProbeRelativeOWDAverageDeviation());
        contentValues.put("probe_relative_owd_min", session.getProbeRelativeOWDMin());
        contentValues.put("probe_relative_owd_max", session.getProbeRelativeOWDMax());
        contentValues.put("echos_out_of_order", session.getEchosOutOfOrder());
        contentValues.put("echos_jitter", session.getEchosJitter());
        // These three keys keep the exact spelling of the declared columns, which differs from the
        // getter names. Renaming the column or the key on its own breaks the insert.
        contentValues.put("echo_server_proseccing_offset_min", session.getEchoServerProcessingOffsetMin());
        contentValues.put("echo_server_proseccing_offset_max", session.getEchoServerProcessingOffsetMax());
        contentValues.put("echo_server_proseccing_offset_avg", session.getEchoServerProcessingOffsetAvg());
        contentValues.put("cell_mcc", session.getCellMCC());
        contentValues.put("cell_mnc", session.getCellMNC());
        // Last session column. A column added to the CREATE statement needs a put here too,
        // otherwise it stays NULL in every row.
        contentValues.put("cell_id_secondary", session.getCellIdSecondary());

        return contentValues;
    }

}
