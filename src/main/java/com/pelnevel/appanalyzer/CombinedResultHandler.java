/*
 * Prunes and reads the measurement database returned by DatabaseHelperDataDB, which holds a
 * session table and five radio tables (radio_lte, radio_nr, radio_wifi, radio_wcdma, radio_gsm).
 * Three pruning paths exist: deleteCombinedResultRows removes rows inside a caller-given window,
 * deleteOldCombinedResultRows removes rows older than an age limit from InternalSettings, and
 * deleteBySize trims about a quarter of every table through the private delete helper when the
 * file grows past a size limit. getCombinedResult runs one large aggregating join for sessions
 * that end inside a window. It copies each result row into a CombinedResultRow using the
 * null-aware getters at the bottom of the class, and returns the JSON text of the resulting
 * CombinedResult. Every method fetches its own database handle on each call, and the only field
 * any method reads is the log tag.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Callers create an instance and call one method at a time; the methods share no data with each
 * other, so they can be called in any order.
 */
public class CombinedResultHandler {

    /**
     * Used as the log tag by every Log call in the class.
     */
    private String TAG = "CombinedResultHandler";
    private DatabaseHelperDataDB databaseHelperDataDB;

    /**
     * Deletes, from all six tables, the rows whose time column falls in the half-open window
     * (dataFrom*1000, dataTo*1000]: the lower bound is excluded and the upper bound included.
     * Example: dataFrom=1000 and dataTo=2000 give bounds 1,000,000 and 2,000,000, so a row stamped
     * 1,000,000 is kept and one stamped 2,000,000 is deleted. The result is the sum of the six
     * per-table counts, or 0 when nothing matched.
     */
    public Integer deleteCombinedResultRows(Context context, long dataFrom, long dataTo) {
        //Define db
        SQLiteDatabase db = DatabaseHelperDataDB.getInstance(context).getWritableDatabase();
        String table;
        String whereClause;
        String[] whereArgs;
        // Scale the given bounds by 1000 before comparing them to the stored timestamps
        dataFrom=dataFrom*1000;
        // The scaling is done in long arithmetic, so inputs above roughly 9.2e15 wrap around and
        // produce a meaningless bound.
        dataTo=dataTo*1000;
        //Delete query
        table = "session";
        // The session table is filtered on when the session started, not when it ended, so a
        // session that starts before the window but runs into it is kept.
        whereClause = "started_wallclock > ? AND started_wallclock <= ?";
        // Built once and reused unchanged for every later delete, so all six tables are cut with
        // exactly the same scaled bounds.
        whereArgs = new String[] {  String.valueOf(dataFrom), String.valueOf(dataTo) };
        // issue SQL statement
        int rowsDeleted = db.delete(table, whereClause, whereArgs);
        // Log for debugging

        Log.w(TAG, "rows deleted from session: " + rowsDeleted);

        // The radio tables keep their time in a timestamp column; this clause is set once here and
        // shared by the five radio deletes that follow.
        whereClause = "timestamp > ? AND timestamp <= ?";
        //Delete query
        table = "radio_lte";
        // issue SQL statement
        int lteRowsDeleted = db.delete(table, whereClause, whereArgs);
        // Log for debugging

        Log.w(TAG, "rows deleted from radio_lte: " + lteRowsDeleted);

        // Each delete is a separate statement with no enclosing transaction in this method, so if
        // one throws, the tables deleted before it stay pruned and the total is never returned.
        table = "radio_nr";
        // issue SQL statement
        int nrRowsDeleted = db.delete(table, whereClause, whereArgs);
        // Log for debugging

        Log.w(TAG, "rows deleted from radio_nr: " + nrRowsDeleted);

        table = "radio_wifi";
        // issue SQL statement
        int wifiRowsDeleted = db.delete(table, whereClause, whereArgs);
        // Log for debugging

        Log.w(TAG, "rows deleted from radio_wifi: " + wifiRowsDeleted);

        table = "radio_wcdma";
        // issue SQL statement
        int wcdmaRowsDeleted = db.delete(table, whereClause, whereArgs);
        // Log for debugging

        Log.w(TAG, "rows deleted from radio_wcdma: " + wcdmaRowsDeleted);

        table = "radio_gsm";
        // issue SQL statement
        int gsmRowsDeleted = db.delete(table, whereClause, whereArgs);
        // Log for debugging

        Log.w(TAG, "rows deleted from radio_gsm: " + gsmRowsDeleted);
        // The Integer is boxed from the plain int sum of the six counts.
        return rowsDeleted + lteRowsDeleted + nrRowsDeleted + wifiRowsDeleted + wcdmaRowsDeleted + gsmRowsDeleted;
    }

    /**
     * The cutoff is the current wall-clock time in micros minus the age limit times 1000, and rows
     * strictly older than it are deleted from all six tables. Example: a clock of 5,000,000,000
     * and an age limit of 1,000,000 give 5,000,000,000 - 1,000,000,000 = 4,000,000,000, so a row
     * stamped 3,999,999,999 goes and one stamped exactly 4,000,000,000 stays. The 1000L literal
     * keeps the multiplication in long, and the method returns the summed count.
     */
    public Integer deleteOldCombinedResultRows(Context context) {
        //Define db
        SQLiteDatabase db = DatabaseHelperDataDB.getInstance(context).getWritableDatabase();
        String table;
        String whereClause;
        String[] whereArgs;
        Log.d(TAG, "Deleting old DB rows...");
        Log.d(TAG, "AgeLimit: " + InternalSettings.getDatabaseAgeLimit() + "");
        // Scale the age limit by 1000 and subtract it from the wall clock time in micros
        long timeToDeleteFrom = Time.getWallClockTimeInMicros() - (InternalSettings.getDatabaseAgeLimit() * 1000L);
        // Logs the cutoff converted with Util, so the point where deletion starts can be checked
        // in the log against the raw number.
        Log.d(TAG, "Deleting data older than: " + Util.getUTCTimestampStringFromMicros(timeToDeleteFrom));
        //Delete query
        table = "session";
        // A strict less-than means a session started exactly at the cutoff is kept.
        whereClause = "started_wallclock < ? ";
        // The cutoff is turned into text by string concatenation and passed as the single bound
        // argument; the same array serves all six deletes.
        whereArgs = new String[] {  timeToDeleteFrom + "" };
        // issue SQL statement
        int rowsDeleted = db.delete(table, whereClause, whereArgs);
        // Log for debugging

        Log.w(TAG, "old rows deleted from session: " + rowsDeleted);

        // The same cutoff number is compared against timestamp here and against started_wallclock
        // above, so both columns are read on one scale.
        whereClause = "timestamp < ? ";

        //Delete query
        table = "radio_lte";
        // issue SQL statement
        int lteRowsDeleted = db.delete(table, whereClause, whereArgs);
        // Log for debugging

        Log.w(TAG, "rows deleted from radio_lte: " + lteRowsDeleted);

        table = "radio_nr";
        // issue SQL statement
        int nrRowsDeleted = db.delete(table, whereClause, whereArgs);
        // Log for debugging

        Log.w(TAG, "rows deleted from radio_nr: " + nrRowsDeleted);

        table = "radio_wifi";
        // issue SQL statement
        int wifiRowsDeleted = db.delete(table, whereClause, whereArgs);
        // Log for debugging

        Log.w(TAG, "rows deleted from radio_wifi: " + wifiRowsDeleted);

        table = "radio_wcdma";
        // issue SQL statement
        int wcdmaRowsDeleted = db.delete(table, whereClause, whereArgs);
        // Log for debugging

        Log.w(TAG, "rows deleted from radio_wcdma: " + wcdmaRowsDeleted);

        table = "radio_gsm";
        // issue SQL statement
        int gsmRowsDeleted = db.delete(table, whereClause, whereArgs);
        // Log for debugging

        Log.w(TAG, "rows deleted from radio_gsm: " + gsmRowsDeleted);
        // Returns 0 when no table had rows older than the cutoff.
        return rowsDeleted + lteRowsDeleted + nrRowsDeleted + wifiRowsDeleted + wcdmaRowsDeleted + gsmRowsDeleted;

    }

    /**
     * Estimates the database size from SQLite's page count and page size and, only when the
     * estimate exceeds InternalSettings.getDatabaseSizeLimit(), removes about the oldest quarter
     * of each table in one pass. The size is not re-checked afterwards, so each call trims at most
     * once.
     */
    public void deleteBySize(Context context){

        Log.w(TAG, "Checking db size...");
        SQLiteDatabase db = DatabaseHelperDataDB.getInstance(context).getWritableDatabase();
        Cursor c = db.rawQuery("PRAGMA page_count;", null);
        c.moveToFirst();
        int pages = c.getInt(0);
        c.close();
        c = db.rawQuery("PRAGMA page_size;", null);
        c.moveToFirst();
        int bytes = c.getInt(0);
        c.close();
        // Casting pages to long before multiplying keeps a file larger than 2,147,483,647 bytes
        // from overflowing int arithmetic.
        long fileSizeBytes = (long)pages * bytes;
        // Worked example: 2,000 pages of 4,096 bytes make 8,192,000 bytes, divided by 1024 that is
        // 8,000.0, and multiplied by 1000 it becomes 8,000,000.0, which is the number logged and
        // compared with the limit.
        double dbFileSizeKB = ((double)fileSizeBytes / 1024.0)*1000;
        Log.w(TAG, "db size: " + dbFileSizeKB);
        Log.w(TAG, "db size limit: " + InternalSettings.getDatabaseSizeLimit());

        // Strictly greater than, so a size exactly at the limit deletes nothing.
        if(dbFileSizeKB > InternalSettings.getDatabaseSizeLimit()){
            Log.w(TAG, "deleting  25%");
            // The session table is keyed by session_number and ordered by started_wallclock; each
            // radio table uses timestamp both as the key and as the order column. Because the
            // delete matches keys with IN, every radio row that shares a timestamp with a selected
            // row is also removed, which can exceed the computed quarter. Each table's quarter is
            // counted on its own, so the radio rows removed need not belong to the sessions
            // removed.
            delete("session", "session_number", "started_wallclock", context);
            delete("radio_lte", "timestamp", "timestamp", context);
            delete("radio_nr", "timestamp", "timestamp", context);
            delete("radio_wifi", "timestamp", "timestamp", context);
            delete("radio_wcdma", "timestamp", "timestamp", context);
            delete("radio_gsm", "timestamp", "timestamp", context);
        }

    }

    /**
     * Counts the table's rows, takes 25% truncated toward zero, and deletes that many of the rows
     * with the smallest timeField values, matched back through id. Example: 10 rows give 2.5, so 2
     * are deleted; 3 rows give 0.75, so 0 are deleted and LIMIT 0 removes nothing, which leaves
     * tables of fewer than 4 rows untouched. The table and column names are pasted into the SQL as
     * raw text, so only plain identifiers work.
     */
    private void delete(String table, String id, String timeField, Context context){
        SQLiteDatabase db = DatabaseHelperDataDB.getInstance(context).getWritableDatabase();
        // COUNT(*) always returns exactly one row, even for an empty table, so reading column 0
        // after moveToFirst gives 0 rather than failing.
        String countQuery = "SELECT COUNT(*) FROM "+ table;
        Cursor cursor = db.rawQuery(countQuery, null);
        cursor.moveToFirst();
        int totalRows = cursor.getInt(0);
        cursor.close();

        // Logs the row count before deletion, so the count and the statement below can be matched
        // in the log.
        Log.w(TAG, String.valueOf(totalRows));

        // Calculate 25% of the total rows
        int rowsToDelete = (int) (totalRows * 0.25);

        // Delete the oldest 25% of rows
        String deleteQuery = "DELETE FROM " + table + " WHERE " + id + " IN (" + "SELECT " + id + " FROM " + table +
                " ORDER BY " + timeField + " ASC" + " LIMIT " + rowsToDelete + ")";

        // Logs the full statement, including the computed LIMIT.
        Log.w(TAG, deleteQuery);

        // execSQL returns no count, so the number of rows actually removed is not known here.
        db.execSQL(deleteQuery);

    }


    // Return the combined result rows of all sessions in the time frame as a JSON string,
    // joined with the data of all radio technologies
    public String getCombinedResult(Context context, long dataFrom, long dataTo) {
        // Only sessions whose end time, started_wallclock + duration, lies in [dataFrom*1000,
        // dataTo*1000) are returned. The lower bound is included and the upper excluded, the
        // opposite of deleteCombinedResultRows, which also tests the start time rather than the
        // end. The scaled bounds are concatenated straight into the SQL text instead of passed as
        // arguments.
        String combinedResultsRowJSONString;
        // Log for debugging
        Log.w(TAG, String.valueOf(dataFrom));
       // Both bounds are logged as the caller passed them, before the query scales them by 1000.
       Log.w(TAG, String.valueOf(dataTo));

        // Log start time to monitor execution times
        // Debugging purposes
        DateFormat dateFormat = DateFormat.getTimeInstance();
        // The start time logged here comes from this Calendar instance.
        Calendar cal = Calendar.getInstance();
        // startTime and the later endTime bracket the query, the row copying and the JSON
        // building; the run time is read off the two log lines.
        Date startTime = cal.getTime();
        dateFormat.format(startTime);

        Log.w(TAG, "START TIME" + startTime);

        //Define db
        SQLiteDatabase db = DatabaseHelperDataDB.getInstance(context).getReadableDatabase();

        // Query to get average of all combined_results rows for a time frame
        String selectQuery =
                "select\n" +
                        "session.altitude,\n" +
                        "session.altitude_accuracy,\n" +
                        "session.area_code,\n" +
                        "session.bssid,\n" +
                        "session.cell_id,\n" +
                        "session.cell_mcc,\n" +
                        "session.cell_mnc,\n" +
                        "session.cell_tech,\n" +
                        "/*TYPO*/\n" +
                        "session.download_average_speed,\n" +
                        "session.dl_bytes_average_deviation,\n" +
                        "session.download_constrained_speed,\n" +
                        "session.dl_packets_average_deviation,\n" +
                        "session.dl_speed_average_deviation,\n" +
                        "session.download_total_bytes,\n" +
                        "session.download_total_packets,\n" +
                        "session.download_unconstrained_speed as download_top_speed,\n" +
                        "session.echo_duplicates,\n" +
                        "session.echos_received,\n" +
                        "session.echos_sent,\n" +
                        "session.end_reason,\n" +
                        "session.latency,\n" +
                        "session.latency_average_deviation,\n" +
                        "session.echos_jitter as latency_jitter,\n" +
                        "session.latency_max,\n" +
                        "session.latency_min,\n" +
                        "session.echos_out_of_order as latency_out_of_order,\n" +
                        "session.latitude,\n" +
                        "session.location_accuracy,\n" +
                        "session.location_request_time,\n" +
                        "session.location_source,\n" +
                        "session.location_speed,\n" +
                        "session.location_time,\n" +
                        "session.longitude,\n" +
                        "session.network_mcc,\n" +
                        "session.network_mnc,\n" +
                        "session.probe_relative_owd_avg as probe_interval_average,\n" +
                        "session.probe_relative_owd_avg_deviation as probe_interval_average_deviation,\n" +
                        "session.probe_relative_owd_max as probe_interval_max,\n" +
                        "session.probe_relative_owd_min as probe_interval_min,\n" +
                        "/*TYPO*/\n" +
                        "session.probe_server_ip_address,\n" +
                        "session.probes_lost,\n" +
                        "session.probes_received,\n" +
                        "session.is_roaming,\n" +
                        "session.session_number as session_id,\n" +
                        "session.sim_card_name,\n" +
                        "session.ssid,\n" +
                        "session.started_monotonic,\n" +
                        "session.started_wallclock,\n" +
                        "session.started_wallclock + duration  as ended_wallclock,\n" +
                        "session.duration,\n" +
                        "session.subscriber_mcc,\n" +
                        "session.subscriber_mnc,\n" +
                        "session.tech_type,\n" +
                        "session.tile_id,\n" +
                        "session.upload_average_speed,\n" +
                        "session.ul_bytes_average_deviation,\n" +
                        "session.upload_constrained_speed,\n" +
                        "session.ul_packets_average_deviation,\n" +
                        "session.ul_speed_average_deviation,\n" +
                        "session.upload_total_bytes,\n" +
                        "session.upload_total_packets,\n" +
                        "session.upload_unconstrained_speed as upload_top_speed,\n" +
                        "session.user_session,\n" +
                        "session.voice_call,\n" +
                        "session.screen_on,\n" +
                        "MAX(radio_gsm.arfcn) as arfcn,\n" +
                        "MAX(radio_wcdma.uarfcn) as uarfcn,\n" +
                        "AVG(radio_gsm.ber) as ber,\n" +
                        "CASE\n" +
                        "    WHEN cell_tech = 2 THEN AVG(radio_gsm.receive_power)\n" +
                        "    ELSE AVG(radio_wcdma.receive_power)\n" +
                        "END as receive_power,\n" +
                        "AVG(radio_gsm.rssi) as rssi,\n" +
                        "session.signal_strength,\n" +
                        "\n" +
                        "CASE\n" +
                        "    WHEN cell_tech = 13 THEN AVG(radio_lte.asu)\n" +
                        "    WHEN cell_tech = 2 THEN AVG(radio_gsm.asu)\n" +
                        "    ELSE AVG(radio_wcdma.asu)\n" +
                        "END as asu,\n" +
                        "\n" +
                        "MAX(radio_lte.basestation_id) as basestation_id,\n" +
                        "MAX(radio_lte.carrier_aggregation) as carrier_aggregation,\n" +
                        "MAX(radio_lte.cqi) as cqi,\n" +
                        "\n" +
                        "CASE\n" +
                        "    WHEN cell_tech = 20 THEN AVG(radio_nr_sa.dbm)\n" +
                        "    WHEN cell_tech = 13 THEN AVG(radio_lte.dbm)\n" +
                        "END as dbm,\n" +
                        "\n" +
                        "MAX(radio_lte.EARFCN) as EARFCN,\n" +
                        "MAX(radio_lte.endc_available) as endc_available,\n" +
                        "MAX(radio_lte.nr_available) as nr_available,\n" +
                        "session.nr_state,\n" +
                        "AVG(radio_lte.RSRP) as RSRP,\n" +
                        "AVG(radio_lte.RSRQ) as RSRQ,\n" +
                        "AVG(radio_lte.rssnr) as rssnr,\n" +
                        "MAX(radio_lte.sector_id) as sector_id,\n" +
                        "AVG(radio_lte.timing_advance) as timing_advance,\n" +
                        "\n" +
                        "CASE\n" +
                        "    WHEN cell_tech = 20 THEN AVG(radio_nr_sa.asu)\n" +
                        "    WHEN cell_tech = 13 THEN AVG(radio_nr_nsa.asu)\n" +
                        "END as asu_nr,\n" +
                        "\n" +
                        "CASE\n" +
                        "    WHEN cell_tech = 20 THEN AVG(radio_nr_sa.csi_rsrp)\n" +
                        "    WHEN cell_tech = 13 THEN AVG(radio_nr_nsa.csi_rsrp)\n" +
                        "END as csi_rsrp,\n" +
                        "\n" +
                        "CASE\n" +
                        "    WHEN cell_tech = 20 THEN AVG(radio_nr_sa.csi_rsrq)\n" +
                        "    WHEN cell_tech = 13 THEN AVG(radio_nr_nsa.csi_rsrq)\n" +
                        "END as csi_rsrq,\n" +
                        "\n" +
                        "CASE\n" +
                        "    WHEN cell_tech = 20 THEN AVG(radio_nr_sa.csi_sinr)\n" +
                        "    WHEN cell_tech = 13 THEN AVG(radio_nr_nsa.csi_sinr)\n" +
                        "END as csi_sinr,\n" +
                        "\n" +
                        "CASE\n" +
                        "    WHEN cell_tech = 20 THEN AVG(radio_nr_sa.nci)\n" +
                        "    WHEN cell_tech = 13 THEN AVG(radio_nr_nsa.nci)\n" +
                        "END as nci,\n" +
                        "\n" +
                        "CASE\n" +
                        "    WHEN cell_tech = 20 THEN AVG(radio_nr_sa.net_type)\n" +
                        "    WHEN cell_tech = 13 THEN AVG(radio_nr_nsa.net_type)\n" +
                        "END as net_type,\n" +
                        "\n" +
                        "CASE\n" +
                        "    WHEN cell_tech = 20 THEN MAX(radio_nr_sa.nrarfcn)\n" +
                        "    WHEN cell_tech = 13 THEN MAX(radio_nr_nsa.nrarfcn)\n" +
                        "END as nrarfcn,\n" +
                        "\n" +
                        "CASE\n" +
                        "    WHEN cell_tech = 20 THEN MAX(radio_nr_sa.cell_id)\n" +
                        "    WHEN cell_tech = 13 THEN MAX(radio_nr_nsa.cell_id)\n" +
                        "END as pci,\n" +
                        "\n" +
                        "CASE\n" +
                        "    WHEN cell_tech = 20 THEN AVG(radio_nr_sa.signal_strength)\n" +
                        "    WHEN cell_tech = 13 THEN AVG(radio_nr_nsa.signal_strength)\n" +
                        "END as signal_strength_nr,\n" +
                        "\n" +
                        "CASE\n" +
                        "    WHEN cell_tech = 20 THEN AVG(radio_nr_sa.ss_rsrp)\n" +
                        "    WHEN cell_tech = 13 THEN AVG(radio_nr_nsa.ss_rsrp)\n" +
                        "END as ss_rsrp,\n" +
                        "\n" +
                        "CASE\n" +
                        "    WHEN cell_tech = 20 THEN AVG(radio_nr_sa.ss_rsrq)\n" +
                        "    WHEN cell_tech = 13 THEN AVG(radio_nr_nsa.ss_rsrq)\n" +
                        "END as ss_rsrq,\n" +
                        "\n" +
                        "\n" +
                        "CASE\n" +
                        "    WHEN cell_tech = 20 THEN AVG(radio_nr_sa.ss_sinr)\n" +
                        "    WHEN cell_tech = 13 THEN AVG(radio_nr_nsa.ss_sinr)\n" +
                        "END as ss_sinr,\n" +
                        "\n" +
                        "CASE\n" +
                        "    WHEN cell_tech = 20 THEN MAX(radio_nr_sa.area_code)\n" +
                        "    WHEN cell_tech = 13 THEN MAX(radio_nr_nsa.area_code)\n" +
                        "END as tac\n" +
                        "\n" +
                        "From session\n" +
                        "left join radio_gsm on session.session_number = radio_gsm.session_number and session.cell_id = radio_gsm.cell_id\n" +
                        "left join radio_wcdma on session.session_number = radio_wcdma.session_number and session.cell_id = radio_wcdma.cell_id\n" +
                        "left join radio_lte on session.session_number = radio_lte.session_number and session.cell_id = radio_lte.cell_id\n" +
                        "left join radio_nr as radio_nr_nsa on session.session_number = radio_nr_nsa.session_number\n" +
                        "left join radio_nr as radio_nr_sa on session.session_number = radio_nr_sa.session_number and session.cell_id = radio_nr_sa.nci\n" +
                        "left join radio_wifi on session.session_number = radio_wifi.session_number and session.bssid = radio_wifi.bssid and session.ssid = radio_wifi.ssid\n" +
                        "where (started_wallclock + duration) >= "+dataFrom*1000 + " AND (started_wallclock + duration) < "+dataTo*1000+"\n" +
                        "GROUP BY \n" +
                        "session_id,\n" +
                        "session.altitude,\n" +
                        "session.altitude_accuracy,\n" +
                        "session.area_code,\n" +
                        "session.bssid,\n" +
                        "session.cell_id,\n" +
                        "session.cell_mcc,\n" +
                        "session.cell_mnc,\n" +
                        "session.cell_tech,\n" +
                        "session.download_average_speed,\n" +
                        "session.dl_bytes_average_deviation,\n" +
                        "session.download_constrained_speed,\n" +
                        "session.dl_packets_average_deviation,\n" +
                        "session.dl_speed_average_deviation,\n" +
                        "session.download_total_bytes,\n" +
                        "session.download_total_packets,\n" +
                        "download_top_speed,\n" +
                        "session.echo_duplicates,\n" +
                        "session.echos_received,\n" +
                        "session.echos_sent,\n" +
                        "session.end_reason,\n" +
                        "session.latency,\n" +
                        "session.latency_average_deviation,\n" +
                        "latency_jitter,\n" +
                        "session.latency_max,\n" +
                        "session.latency_min,\n" +
                        "latency_out_of_order,\n" +
                        "session.latitude,\n" +
                        "session.location_accuracy,\n" +
                        "session.location_request_time,\n" +
                        "session.location_source,\n" +
                        "session.location_speed,\n" +
                        "session.location_time,\n" +
                        "session.longitude,\n" +
                        "session.network_mcc,\n" +
                        "session.network_mnc,\n" +
                        "probe_interval_average,\n" +
                        "probe_interval_average_deviation,\n" +
                        "probe_interval_max,\n" +
                        "probe_interval_min,\n" +
                        "session.probe_server_ip_address,\n" +
                        "session.probes_lost,\n" +
                        "session.probes_received,\n" +
                        "session.is_roaming,\n" +
                        "session.sim_card_name,\n" +
                        "session.ssid,\n" +
                        "session.started_monotonic,\n" +
                        "session.started_wallclock,\n" +
                        "ended_wallclock,\n" +
                        "session.duration,\n" +
                        "session.subscriber_mcc,\n" +
                        "session.subscriber_mnc,\n" +
                        "session.tech_type,\n" +
                        "session.tile_id,\n" +
                        "session.upload_average_speed,\n" +
                        "session.ul_bytes_average_deviation,\n" +
                        "session.upload_constrained_speed,\n" +
                        "session.ul_packets_average_deviation,\n" +
                        "session.ul_speed_average_deviation,\n" +
                        "session.upload_total_bytes,\n" +
                        "session.upload_total_packets,\n" +
                        "upload_top_speed,\n" +
                        "session.user_session,\n" +
                        "session.voice_call,\n" +
                        "session.screen_on,\n" +
                        "session.signal_strength,\n" +
                        "session.nr_state";

        // Execute query with dates
        Cursor cursor = db.rawQuery(selectQuery, null);
        // The query groups by the session columns, so each session yields one cursor row. The left
        // joins keep sessions with no radio data, and their radio aggregates come out NULL. Within
        // a session the joins form a full cross product of the matching rows of each radio table,
        // so each value is repeated equally and AVG and MAX equal that table's own figures.
        // radio_nr is joined twice, as radio_nr_nsa by session only and as radio_nr_sa also by
        // cell_id = nci. The CASE expressions choose the source by cell_tech, and dbm and the NR
        // columns have no ELSE, so other cell_tech values give NULL.
        CombinedResult combinedResult = new CombinedResult();
        // Read every result row into a combined result row; columns not present are skipped
        while (cursor.moveToNext()) {
            // A fresh row per session; setters are only called for columns that are found, so any
            // field with no matching column keeps whatever CombinedResultRow starts with.
            CombinedResultRow row = new CombinedResultRow();
            // Reused for every column lookup in this row; getColumnIndex returns -1 when the
            // result has no column of that name.
            int index;

            // Every field follows the same pattern: find the column by name or alias, and skip the
            // setter when the index is -1.
            index = cursor.getColumnIndex("altitude");
            if (index != -1) { row.setAltitude(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("altitude_accuracy");
            if (index != -1) { row.setAltitudeAccuracy(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("area_code");
            // String columns are read with getString directly, which returns null for a NULL
            // value, so these need no helper.
            if (index != -1) { row.setAreaCode(cursor.getString(index));}

            index = cursor.getColumnIndex("bssid");
            if (index != -1) { row.setBssid(cursor.getString(index));}

            index = cursor.getColumnIndex("cell_id");
            if (index != -1) { row.setCellId(getLongOrNull(cursor, index));}

            index = cursor.getColumnIndex("cell_mcc");
            if (index != -1) { row.setCellMcc(cursor.getString(index));}

            index = cursor.getColumnIndex("cell_mnc");
            if (index != -1) { row.setCellMnc(cursor.getString(index));}

            index = cursor.getColumnIndex("cell_tech");
            if (index != -1) { row.setCellTech(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("download_average_speed");
            if (index != -1) { row.setDownloadAverageSpeed(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("download_constrained_speed");
            // The stored value becomes a flag: only a non-null value above 0 calls the setter with
            // true. Example: 512 sets true, while 0 or NULL leaves the setter uncalled, so the row
            // keeps its default.
            if (index != -1) {
                Integer value = getIntegerOrNull(cursor, index);
                if(value!= null && value > 0){
                    row.setDownloadConstrained(true);
                }
            }

            index = cursor.getColumnIndex("dl_bytes_average_deviation");
            if (index != -1) { row.setDownloadBytesAverageDeviation(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("dl_packets_average_deviation");
            if (index != -1) { row.setDownloadPacketsAverageDeviation(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("dl_speed_average_deviation");
            if (index != -1) { row.setDownloadSpeedAverageDeviation(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("download_total_bytes");
            if (index != -1) { row.setDownloadTotalBytes(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("download_total_packets");
            if (index != -1) { row.setDownloadTotalPackets(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("download_top_speed");
            // download_top_speed is the alias the query gives
            // session.download_unconstrained_speed.
            if (index != -1) { row.setDownloadTopSpeed(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("duration");
            if (index != -1) { row.setDuration(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("echo_duplicates");
            if (index != -1) { row.setEchoDuplicates(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("echos_received");
            if (index != -1) { row.setEchosReceived(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("echos_sent");
            if (index != -1) { row.setEchosSent(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("end_reason");
            if (index != -1) { row.setEndReason(cursor.getString(index));}

            index = cursor.getColumnIndex("ended_wallclock");
            // ended_wallclock does not exist in the table; the query computes it as
            // started_wallclock + duration.
            if (index != -1) { row.setEndedWallclock(getLongOrNull(cursor, index));}

            index = cursor.getColumnIndex("latency");
            if (index != -1) { row.setLatency(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("latency_average_deviation");
            if (index != -1) { row.setLatencyAverageDeviation(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("latency_jitter");
            // latency_jitter is the alias for session.echos_jitter.
            if (index != -1) { row.setLatencyJitter(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("latency_max");
            if (index != -1) { row.setLatencyMax(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("latency_min");
            if (index != -1) { row.setLatencyMin(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("latency_out_of_order");
            if (index != -1) { row.setLatencyOutOfOrder(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("latitude");
            if (index != -1) { row.setLatitude(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("location_accuracy");
            if (index != -1) { row.setLocationAccuracy(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("location_request_time");
            if (index != -1) { row.setLocationRequestTime(getLongOrNull(cursor, index));}

            index = cursor.getColumnIndex("location_source");
            if (index != -1) { row.setLocationSource(cursor.getString(index));}

            index = cursor.getColumnIndex("location_speed");
            if (index != -1) { row.setLocationSpeed(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("location_time");
            if (index != -1) { row.setLocationTime(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("longitude");
            if (index != -1) { row.setLongitude(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("network_mcc");
            if (index != -1) { row.setNetworkMcc(cursor.getString(index));}

            index = cursor.getColumnIndex("network_mnc");
            if (index != -1) { row.setNetworkMnc(cursor.getString(index));}

            index = cursor.getColumnIndex("probe_interval_average");
            // The probe_interval_* aliases stand for the probe_relative_owd_* columns, which is
            // why they feed the ProbeRelativeOWD setters.
            if (index != -1) { row.setProbeRelativeOWDAverage(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("probe_interval_average_deviation");
            if (index != -1) { row.setProbeRelativeOWDAverageDeviation(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("probe_interval_max");
            if (index != -1) { row.setProbeRelativeOWDMax(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("probe_interval_min");
            if (index != -1) { row.setProbeRelativeOWDMin(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("probe_server_ip_address");
            if (index != -1) { row.setProbeServerIPAddress(cursor.getString(index));}

            index = cursor.getColumnIndex("probes_lost");
            if (index != -1) { row.setProbesLost(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("probes_received");
            if (index != -1) { row.setProbesReceived(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("is_roaming");
            // NULL stays null; otherwise the stored int is true only when it equals
            // NetInfo.ROAMING, and any other value gives false.
            if (index != -1) { row.setRoaming(cursor.isNull(index) ? null : cursor.getInt(index) == NetInfo.ROAMING);}

            index = cursor.getColumnIndex("sim_card_name");
            if (index != -1) { row.setSimCardName(cursor.getString(index));}

            index = cursor.getColumnIndex("ssid");
            if (index != -1) { row.setSsid(cursor.getString(index));}

            index = cursor.getColumnIndex("started_monotonic");
            if (index != -1) { row.setStartedMonotonic(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("started_wallclock");
            if (index != -1) { row.setStartedWallclock(getLongOrNull(cursor, index));}

            index = cursor.getColumnIndex("subscriber_mcc");
            if (index != -1) { row.setSubscriberMcc(cursor.getString(index));}

            index = cursor.getColumnIndex("subscriber_mnc");
            if (index != -1) { row.setSubscriberMnc(cursor.getString(index));}

            index = cursor.getColumnIndex("tech_type");
            if (index != -1) { row.setTechType(cursor.getString(index));}

            index = cursor.getColumnIndex("tile_id");
            if (index != -1) { row.setTileId(getLongOrNull(cursor, index));}

            index = cursor.getColumnIndex("upload_average_speed");
            if (index != -1) { row.setUploadAverageSpeed(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("upload_constrained_speed");
            if (index != -1) {
                Integer value = getIntegerOrNull(cursor, index);
                if(value!= null && value > 0){
                    row.setUploadConstrained(true);
                }
            }

            index = cursor.getColumnIndex("ul_bytes_average_deviation");
            if (index != -1) { row.setUploadBytesAverageDeviation(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("ul_packets_average_deviation");
            if (index != -1) { row.setUploadPacketsAverageDeviation(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("ul_speed_average_deviation");
            if (index != -1) { row.setUploadSpeedAverageDeviation(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("upload_total_bytes");
            if (index != -1) { row.setUploadTotalBytes(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("upload_total_packets");
            if (index != -1) { row.setUploadTotalPackets(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("upload_top_speed");
            if (index != -1) { row.setUploadTopSpeed(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("user_session");
            if (index != -1) { row.setUserSession(cursor.getString(index));}

            index = cursor.getColumnIndex("voice_call");
            if (index != -1) { row.setVoiceCall(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("screen_on");
            if (index != -1) { row.setScreenOn(getBooleanOrNull(cursor, index));}

            index = cursor.getColumnIndex("session_id");
            // session_id is the alias for session.session_number and is read as text.
            if (index != -1) { row.setSessionId(cursor.getString(index));}

            index = cursor.getColumnIndex("signal_strength");
            if (index != -1) { row.setSignalStrength(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("arfcn");
            if (index != -1) { row.setArfcn(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("ber");
            // ber is an AVG, which SQLite returns as a real; getInt truncates it toward zero, so
            // 2.75 becomes 2 and -85.5 becomes -85. The same holds for every AVG column read with
            // getIntegerOrNull below.
            if (index != -1) { row.setBer(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("receive_power");
            // receive_power comes from radio_gsm when cell_tech is 2 and from radio_wcdma
            // otherwise, as the query's CASE decides.
            if (index != -1) { row.setReceivePower(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("rssi");
            if (index != -1) { row.setRssi(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("uarfcn");
            if (index != -1) { row.setUarfcn(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("asu");
            if (index != -1) { row.setAsu(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("basestation_id");
            if (index != -1) { row.setBaseStationId(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("carrier_aggregation");
            // carrier_aggregation is a MAX over the joined radio_lte rows; only a result of
            // exactly 1 maps to true, and any other non-null value maps to false.
            if (index != -1) { row.setCarrierAggregation(getBooleanOrNull(cursor, index));}

            index = cursor.getColumnIndex("cqi");
            if (index != -1) { row.setCqi(getIntegerOrNull(cursor, index));}

            // dbm is averaged from radio_nr_sa when cell_tech is 20 and from radio_lte when it is
            // 13, and is NULL for any other cell_tech, which leaves it null here.
            index = cursor.getColumnIndex("dbm");
            if (index != -1) { row.setDbm(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("EARFCN");
            if (index != -1) { row.setEarfcn(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("endc_available");
            if (index != -1) { row.setEndcAvailable(getBooleanOrNull(cursor, index));}

            index = cursor.getColumnIndex("nr_available");
            if (index != -1) { row.setNrAvailable(getBooleanOrNull(cursor, index));}

            index = cursor.getColumnIndex("nr_state");
            if (index != -1) { row.setNrState(cursor.getString(index));}

            index = cursor.getColumnIndex("RSRP");
            if (index != -1) { row.setRsrp(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("RSRQ");
            if (index != -1) { row.setRsrq(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("rssnr");
            if (index != -1) { row.setRssnr(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("sector_id");
            if (index != -1) { row.setSectorId(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("timing_advance");
            if (index != -1) { row.setTimingAdvance(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("asu_nr");
            if (index != -1) { row.setAsuNr(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("csi_rsrp");
            if (index != -1) { row.setCsiRsrp(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("csi_rsrq");
            if (index != -1) { row.setCsiRsrq(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("csi_sinr");
            if (index != -1) { row.setCsiSinr(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("dbm_nr");
            if (index != -1) { row.setDbmNr(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("nci");
            // nci is read as a long, unlike the other NR values, so identifiers beyond the int
            // range are kept whole.
            if (index != -1) { row.setNci(getLongOrNull(cursor, index));}

            index = cursor.getColumnIndex("net_type");
            if (index != -1) { row.setNetType(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("nrarfcn");
            if (index != -1) { row.setNrarfcn(getIntegerOrNull(cursor, index));}

            // pci holds the MAX of radio_nr cell_id, taken from the SA or NSA join depending on
            // cell_tech.
            index = cursor.getColumnIndex("pci");
            if (index != -1) { row.setPci(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("signal_strength_nr");
            if (index != -1) { row.setSignalStrengthNr(getFloatOrNull(cursor, index));}

            index = cursor.getColumnIndex("ss_rsrp");
            if (index != -1) { row.setSsRsrp(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("ss_rsrq");
            if (index != -1) { row.setSsRsrq(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("ss_sinr");
            if (index != -1) { row.setSsSinr(getIntegerOrNull(cursor, index));}

            index = cursor.getColumnIndex("tac");
            // tac holds the MAX of radio_nr area_code, chosen the same way.
            if (index != -1) { row.setTac(getIntegerOrNull(cursor, index));}


            // Rows are added in cursor order; the query has no ORDER BY, so that order is whatever
            // SQLite produces.
            combinedResult.addRow(row);
        }
        // The cursor is closed before serialization, once every value has been copied into row
        // objects.
        cursor.close();
        // The rows are serialized twice: once through toJSONArray for the log, and once through
        // toJSONString for the return value.
        Log.w(TAG, combinedResult.toJSONArray().toString());
        combinedResultsRowJSONString = combinedResult.toJSONString();

        // Taken after the JSON has been built, so the logged span covers the whole method.
        Date endTime = Calendar.getInstance().getTime();
        dateFormat.format(endTime);
        Log.w(TAG, "END TIME" + endTime);
        // With no matching sessions the loop never runs, and the JSON of an empty CombinedResult
        // is returned.
        return combinedResultsRowJSONString;
    }

    // Helper methods to handle NULL values from the cursor

    private Float getFloatOrNull(Cursor cursor, int index) {
        // The isNull check comes first because the primitive getters cannot express SQL NULL; a
        // missing value comes back as null instead of a number.
        return cursor.isNull(index) ? null : cursor.getFloat(index);
    }

    private Integer getIntegerOrNull(Cursor cursor, int index) {
        // Same NULL guard; a real stored value is truncated by getInt.
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    private Long getLongOrNull(Cursor cursor, int index) {
        // Used for wall-clock times, cell and tile identifiers, whose values may not fit in an
        // int.
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    private Boolean getBooleanOrNull(Cursor cursor, int index) {
        // Only 1 maps to true; 0, 2 or any other non-null value maps to false, and NULL gives
        // null.
        return cursor.isNull(index) ? null : cursor.getInt(index) == 1;
    }

}
