/*
 * Keeps per-installation speed totals and counters in static fields, loads them from a private
 * SharedPreferences file on the first initialize call and writes them back only when save is
 * called. addSpeed adds each positive sample to one of four sums and counts chosen by type and
 * subtype, and getAverageSpeed divides them back out. initialize and resetStats also record the
 * current Wi-Fi and cellular byte totals from InterfaceStats as baselines, which
 * getMeasurementStats subtracts to report data used since then. Call initialize first: save does
 * nothing until it has run, and values added before it are replaced by the stored ones.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/****
 * Class for maintaining count and average download/upload speed for every user installation.
 *
 * Can be called to add new speed measurement, which will be an average calculated from all previous measurements for measurement type.
 * Counters are persisted in shared preferences.
 *
 */
public enum Stats {
    /**
     * The single enum constant; it holds no state of its own, as every field and method here is
     * static.
     */
    INITIALIZE;
    public static final String TAG = "Stats";
    /**
     * Null until initialize runs; both initialize and save test it, so it doubles as the loaded
     * flag.
     */
    private static SharedPreferences statsSharedPreferences;

    /**
     * Counts of accepted samples, one per type and direction; each pairs with the sum of the same
     * name below, and the average is sum divided by count.
     */
    private static int constrainedUlMeasurementsCount;
    private static int constrainedDlMeasurementsCount;
    private static int unconstrainedUlMeasurementsCount;
    private static int unconstrainedDlMeasurementsCount;

    /**
     * Running totals of accepted speeds, in whatever unit callers pass to addSpeed.
     */
    private static double constrainedDlSpeedSum;
    private static double unconstrainedUlSpeedSum;
    private static double constrainedUlSpeedSum;
    private static double unconstrainedDlSpeedSum;

    /**
     * Loaded and saved with the other values; nothing in this file assigns them.
     */
    public static long monitoringStarted;
    public static long monitoringEnded;
    /**
     * Persisted as is; nothing in this file changes it.
     */
    private static long lastUpdate;
    private static int sessionCount;

    /**
     * Changed by addRadio and resetRadioCount and passed into each MeasurementStats.
     */
    private static int radioCount;

    /**
     * Interface byte totals at the last initialize or resetStats; getMeasurementStats reports
     * usage as the current total minus these.
     */
    private static long initialWifiTxBytes;
    private static long initialWifiRxBytes;
    private static long initialCellTxBytes;
    private static long initialCellRxBytes;

    public static void initialize(Context context) {
        // Loads only once per process: later calls with any context return at once because the
        // preferences are already set.
        if (statsSharedPreferences == null) {
            statsSharedPreferences = context.getSharedPreferences("PelnevelTrafficMonitorStatsPrefs", Context.MODE_PRIVATE);

            monitoringStarted = statsSharedPreferences.getLong("monitoringStarted", 0);
            monitoringEnded = statsSharedPreferences.getLong("monitoringEnded", 0);

            lastUpdate = statsSharedPreferences.getLong("lastUpdate", 0);

            constrainedUlMeasurementsCount = statsSharedPreferences.getInt("constrainedUlMeasurementsCount", 0);
            constrainedDlMeasurementsCount = statsSharedPreferences.getInt("constrainedDlMeasurementsCount", 0);

            // Sums are stored as the raw bits of the double in a long, since SharedPreferences has
            // no double getter; a missing key gives 0L, which decodes to 0.0.
            constrainedDlSpeedSum = Double.longBitsToDouble(statsSharedPreferences.getLong("constrainedDlSpeedSum", 0));
            constrainedUlSpeedSum = Double.longBitsToDouble(statsSharedPreferences.getLong("constrainedUlSpeedSum", 0));

            unconstrainedUlMeasurementsCount = statsSharedPreferences.getInt("unconstrainedUlMeasurementsCount", 0);
            unconstrainedDlMeasurementsCount = statsSharedPreferences.getInt("unconstrainedDlMeasurementsCount", 0);

            unconstrainedDlSpeedSum = Double.longBitsToDouble(statsSharedPreferences.getLong("unconstrainedDlSpeedSum", 0));
            unconstrainedUlSpeedSum = Double.longBitsToDouble(statsSharedPreferences.getLong("unconstrainedUlSpeedSum", 0));

            // Session and radio counts are loaded here but only reach disk again through save.
            sessionCount = statsSharedPreferences.getInt("sessionCount", 0);
            radioCount = statsSharedPreferences.getInt("radioCount", 0);

            /* Always reset given initial values */
            initialWifiTxBytes = InterfaceStats.getWifiTxBytes();
            // The byte baselines are not stored, so after a process restart data usage counts from
            // the moment initialize ran, not from the stored monitoring start.
            initialWifiRxBytes = InterfaceStats.getWifiRxBytes();
            initialCellTxBytes = InterfaceStats.getCellularTxBytes();
            initialCellRxBytes = InterfaceStats.getCellularRxBytes();
        }
    }

    /* measurementType: 1 = constrained, 0 = unconstrained; measurementSubType: 1 = upload, 0 = download */
    public static void addSpeed(int measurementType, int measurementSubType, double speed) {
        // Zero and negative speeds are dropped without counting, so they never pull down an
        // average; the same holds for a type or subtype other than 0 or 1, which matches none of
        // the four branches.
        if (speed <= 0) {
            return;
        }

        /* Add to appropriate counters */
        if (measurementType == 1 && measurementSubType == 1) {
            // Example: samples 10.0 and 20.0 for type 1, subtype 1 leave this sum at 30.0 and the
            // count at 2, so getAverageSpeed(1, 1) returns 15.0.
            constrainedUlSpeedSum += speed;
            constrainedUlMeasurementsCount++;
        }

        if (measurementType == 1 && measurementSubType == 0) {
            constrainedDlSpeedSum += speed;
            constrainedDlMeasurementsCount++;
        }

        if (measurementType == 0 && measurementSubType == 1) {
            unconstrainedUlSpeedSum += speed;
            unconstrainedUlMeasurementsCount++;
        }

        if (measurementType == 0 && measurementSubType == 0) {
            unconstrainedDlSpeedSum += speed;
            unconstrainedDlMeasurementsCount++;
        }

    }

    /**
     * Changes memory only; the new count reaches preferences on the next save.
     */
    static void addSession() {
        sessionCount++;
    }

    static void addRadio() {
        radioCount++;
    }

    static void resetRadioCount() {
        radioCount = 0;
    }

    /**
     * Week of the year for a millisecond timestamp, computed in the device's default time zone and
     * locale, so week boundaries follow the locale's first day of the week.
     */
    private static int getWeekNumber(long timeStamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Zeroes every counter and sum and moves the byte baselines to the current totals, so the next
     * getMeasurementStats reports usage from this point; monitoringStarted, monitoringEnded and
     * lastUpdate are left alone, and nothing is written until save runs.
     */
    static void resetStats() {
        constrainedUlMeasurementsCount = 0;
        constrainedDlMeasurementsCount = 0;
        constrainedDlSpeedSum = 0;
        constrainedUlSpeedSum = 0;

        unconstrainedUlMeasurementsCount = 0;
        unconstrainedDlMeasurementsCount = 0;
        unconstrainedDlSpeedSum = 0;
        unconstrainedUlSpeedSum = 0;

        sessionCount = 0;
        radioCount = 0;

        /* Reset initial values */
        initialWifiTxBytes = InterfaceStats.getWifiTxBytes();
        initialWifiRxBytes = InterfaceStats.getWifiRxBytes();
        initialCellTxBytes = InterfaceStats.getCellularTxBytes();
        initialCellRxBytes = InterfaceStats.getCellularRxBytes();
    }

    /*
    Method returns the average speed of everything measured by the application for the given measurement type.
    Returns -1 for an unknown type/sub type combination.
     */
    public static double getAverageSpeed(short measurementType, short measurementSubType) {
        // count starts at -1 as a marker that no branch matched; it is a double so sum / count is
        // floating-point division.
        double sum = 0, count = -1;


        if (measurementType == 1 && measurementSubType == 1) {
            sum = constrainedUlSpeedSum;
            count = constrainedUlMeasurementsCount;
        }

        if (measurementType == 1 && measurementSubType == 0) {
            sum = constrainedDlSpeedSum;
            count = constrainedDlMeasurementsCount;
        }

        if (measurementType == 0 && measurementSubType == 1) {
            sum = unconstrainedUlSpeedSum;
            count = unconstrainedUlMeasurementsCount;
        }

        if (measurementType == 0 && measurementSubType == 0) {
            sum = unconstrainedDlSpeedSum;
            count = unconstrainedDlMeasurementsCount;
        }

        // Three outcomes: with a sum of 45.0 over 3 samples the result is 15.0, with no samples it
        // is 0, and for an unmatched pair such as (2, 0) the -1 marker itself is returned.
        if (count > 0) {
            return sum / count;
        } else if (count == 0) {
            return 0;
        } else {
            return count;
        }
    }

    /**
     * Same type and subtype mapping as getAverageSpeed; -1 marks an unmatched pair, while 0 means
     * a valid pair with no samples yet.
     */
    public static int getMeasurementCount(short measurementType, short measurementSubType) {
        if (measurementType == 1 && measurementSubType == 1) {
            return constrainedUlMeasurementsCount;
        }

        if (measurementType == 1 && measurementSubType == 0) {
            return constrainedDlMeasurementsCount;
        }

        if (measurementType == 0 && measurementSubType == 1) {
            return unconstrainedUlMeasurementsCount;
        }

        if (measurementType == 0 && measurementSubType == 0) {
            return unconstrainedDlMeasurementsCount;
        }

        return -1;
    }

    static int getSessionCount() {
        return sessionCount;
    }

    /**
     * Silently skipped before initialize. apply updates the in-memory preferences at once and
     * writes to disk in the background, without reporting failure.
     */
    public static void save() {
        if (statsSharedPreferences == null) {
            return;
        }

        SharedPreferences.Editor statsSharedPreferencesEditor = statsSharedPreferences.edit();

        statsSharedPreferencesEditor.putLong("monitoringStarted", monitoringStarted);
        statsSharedPreferencesEditor.putLong("monitoringEnded", monitoringEnded);

        statsSharedPreferencesEditor.putLong("lastUpdate", lastUpdate);

        statsSharedPreferencesEditor.putInt("constrainedUlMeasurementsCount", constrainedUlMeasurementsCount);
        statsSharedPreferencesEditor.putInt("constrainedDlMeasurementsCount", constrainedDlMeasurementsCount);

        // Stored as raw double bits to match how initialize reads them back with longBitsToDouble.
        statsSharedPreferencesEditor.putLong("constrainedDlSpeedSum", Double.doubleToLongBits(constrainedDlSpeedSum));
        statsSharedPreferencesEditor.putLong("constrainedUlSpeedSum", Double.doubleToLongBits(constrainedUlSpeedSum));

        statsSharedPreferencesEditor.putInt("unconstrainedUlMeasurementsCount", unconstrainedUlMeasurementsCount);
        statsSharedPreferencesEditor.putInt("unconstrainedDlMeasurementsCount", unconstrainedDlMeasurementsCount);

        statsSharedPreferencesEditor.putLong("unconstrainedDlSpeedSum", Double.doubleToLongBits(unconstrainedDlSpeedSum));
        statsSharedPreferencesEditor.putLong("unconstrainedUlSpeedSum", Double.doubleToLongBits(unconstrainedUlSpeedSum));

        statsSharedPreferencesEditor.putInt("sessionCount", sessionCount);
        statsSharedPreferencesEditor.putInt("radioCount", radioCount);

        statsSharedPreferencesEditor.apply();
    }

    /**
     * Builds a snapshot for one type: upload (subtype 1) average and count, then download (subtype
     * 0), plus installation number, session count and radio count. An unmatched type gives -1 for
     * all four speed and count values.
     */
    public static MeasurementStats getMeasurementStats(int measurementType) {
        /* Measurement stats will hold all the values. */
        MeasurementStats measurementStats = new MeasurementStats(measurementType, getAverageSpeed((short) measurementType, (short) 1),
                getAverageSpeed((short) measurementType, (short) 0), 
                    getMeasurementCount((short) measurementType, (short) 1), getMeasurementCount((short) measurementType, (short) 0),
                            Util.getInstallationNumber(), getSessionCount(), radioCount);

        /* Data usage */
        measurementStats.setCellDataUsage(InterfaceStats.getCellularRxBytes() - initialCellRxBytes, 0, InterfaceStats.getCellularTxBytes() - initialCellTxBytes, 0);
        // Usage is the current interface total minus the baseline, for example 1,500 received
        // bytes now against a baseline of 1,000 gives 500; the second and fourth arguments are
        // always 0 here.
        measurementStats.setWifiDataUsage(InterfaceStats.getWifiRxBytes() - initialWifiRxBytes, 0, InterfaceStats.getWifiTxBytes() - initialWifiTxBytes, 0);

        return measurementStats;

    }


}
