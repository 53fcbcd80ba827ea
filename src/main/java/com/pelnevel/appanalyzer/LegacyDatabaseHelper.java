/*
 * Opens the measurements.db SQLite file at version 1 through one process-wide helper whose create
 * and upgrade steps do nothing, so it only reads tables that other code created. readTable checks
 * the name against a fixed list, runs SELECT * on that table, steps through the rows without
 * reading any column, then closes the cursor and the database.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class LegacyDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "LegacyDatabaseHelper";

    // If you change the database schema, you must increment the database version
    private static final String DATABASE_NAME = "measurements.db";
    private static final int DATABASE_VERSION = 1;
    private static LegacyDatabaseHelper instance;

    /**
     * Synchronized so that concurrent first calls build a single helper; keeping the application
     * context means no Activity is held for the life of the process.
     */
    public static synchronized LegacyDatabaseHelper getInstance(Context context) {
        if (instance == null)
            instance = new LegacyDatabaseHelper(context.getApplicationContext());
        return instance;
    }

    private LegacyDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
    }

    // Database upgrade is not implemented
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The name is formatted into the SQL text because table names cannot be bound as query
     * arguments, so only listed names get this far.
     */
    public void readTable(String tableName) {
        if (!isValidTableName(tableName)) { return; }
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = String.format("SELECT * FROM %s", tableName);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return;
        }

        try {
            // moveToFirst places the cursor on the first row and each moveToNext moves it one row
            // further, so a table of 4 rows loops 3 times; an empty table skips the loop.
            if (cursor.moveToFirst()) {
            while (cursor.moveToNext()) {
                // do nothing
            }}
        } catch (Exception e) {
            Log.w(TAG, "Error while trying to get sessions from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        db.close();
    }

    /**
     * Exact, case-sensitive match against eleven table names.
     */
    private boolean isValidTableName(String tableName) {
        return  (tableName.equals("capacity_measurements") ||
                tableName.equals("applications") ||
                tableName.equals("data_usage") ||
                tableName.equals("device") ||
                tableName.equals("host_application") ||
                tableName.equals("radio_gsm") ||
                tableName.equals("radio_lte") ||
                tableName.equals("radio_wcdma") ||
                tableName.equals("radio_wifi") ||
                tableName.equals("session") ||
                tableName.equals("sim_card"));
    }
}
