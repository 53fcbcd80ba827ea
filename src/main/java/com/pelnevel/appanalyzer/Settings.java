/*
 * Holds user-adjustable collection and reporting settings, clamps each value passed to a setter
 * into a fixed range, and copies the results into an Intent as extras. Every numeric field starts
 * at -1 meaning unset, and injectSettingsToIntent adds an extra only for fields above -1, so a
 * receiver gets only the values that were set plus the two the constructor fills in. Setters take
 * minutes, seconds, milliseconds, packets or bytes, and convert to milliseconds where needed
 * before getValidValue clamps them. The dataset constants are the type names that report objects
 * such as SimCard return from getType and that the omit list carries.
 */
package com.pelnevel.appanalyzer;

import android.content.Intent;

import java.util.ArrayList;

/**
 * Settings object combines all user-changeable settings.
 *
 */
public class Settings {

    /**
     * Key under which injectSettingsToIntent stores this value; the MIN and MAX pair below bounds
     * what the setter can store, in milliseconds.
     */
    static final String REPORT_SENDING_FREQUENCY_CELL = "reportSendingFrequencyCell";
    public static final int DEFAULT_REPORT_SENDING_FREQUENCY_CELL = 60*60*1000;//60 min
    private static final int MIN_REPORT_SENDING_FREQUENCY_CELL = 60*1000;//60 sec
    private static final int MAX_REPORT_SENDING_FREQUENCY_CELL = 7*24*60*60*1000;//7 days
    /**
     * Stays -1 until setReportSendingFrequencyCell runs, because the DEFAULT constant is never
     * copied here, so an untouched Settings sends no cell frequency extra. The wifi, packets,
     * bytes and echo fields below follow the same pattern.
     */
    private int reportSendingFrequencyCell = -1;

    static final String REPORT_SENDING_FREQUENCY_WIFI = "reportSendingFrequencyWifi";
    public static final int DEFAULT_REPORT_SENDING_FREQUENCY_WIFI = 60*60*1000;//60 min
    private static final int MIN_REPORT_SENDING_FREQUENCY_WIFI = 60*1000;//60 sec
    private static final int MAX_REPORT_SENDING_FREQUENCY_WIFI = 7*24*60*60*1000;//7 days
    private int reportSendingFrequencyWifi = -1;

    static final String LOCATION_UPDATE_FREQUENCY = "locationUpdateFrequency";
    public static final int DEFAULT_LOCATION_UPDATE_FREQUENCY = 120*1000;//120 sec
    private static final int MIN_LOCATION_UPDATE_FREQUENCY = 1*1000;//1 sec
    private static final int MAX_LOCATION_UPDATE_FREQUENCY = 600*1000;//10 min
    /**
     * This field and radioSamplingFrequency are overwritten by the constructor with their
     * defaults, so they are never -1 and are always put into the intent.
     */
    private int locationUpdateFrequency = -1;

    static final String RADIO_SAMPLING_FREQUENCY = "radioSamplingFrequency";
    public static final int DEFAULT_RADIO_SAMPLING_FREQUENCY = 1*1000;//1 sec
    private static final int MIN_RADIO_SAMPLING_FREQUENCY = 60*1000;//60 sec
    private static final int MAX_RADIO_SAMPLING_FREQUENCY = 3600*1000;//60 min
    private int radioSamplingFrequency = -1;

    static final String SESSION_REPORT_PACKETS_THRESHOLD = "sessionReportPacketsThreshold";
    public static final int DEFAULT_SESSION_REPORT_PACKETS_THRESHOLD = 10;
    private static final int MIN_SESSION_REPORT_PACKETS_THRESHOLD = 1;
    private static final int MAX_SESSION_REPORT_PACKETS_THRESHOLD = 1000;
    private int sessionReportPacketsThreshold = -1;

    static final String SESSION_REPORT_BYTES_THRESHOLD = "sessionReportBytesThreshold";
    public static final int DEFAULT_SESSION_REPORT_BYTES_THRESHOLD = 10000;
    private static final int MIN_SESSION_REPORT_BYTES_THRESHOLD = 1;
    private static final int MAX_SESSION_REPORT_BYTES_THRESHOLD = 1000000;
    private int sessionReportBytesThreshold = -1;

    static final String REPORT_UNREGISTERED_CELLS = "reportUnregisteredCells";
    static final String ECHO_INTERVAL = "echoInterval";
    public static final int DEFAULT_ECHO_INTERVAL = 1*1000;//1 sec
    /**
     * With a 1 ms floor, setEchoInterval keeps nearly any positive input, while zero or negative
     * values become 1.
     */
    private static final int MIN_ECHO_INTERVAL = 1;//1 ms!!!
    private static final int MAX_ECHO_INTERVAL = 30*1000;//30 sec
    private int echoInterval = -1;

    /**
     * Holds -1 until setRunInForegroundMode is called, then 1 or 0. injectSettingsToIntent does
     * not carry it, so it is read only through the getter.
     */
    private int runInForegroundMode = -1;

    static final String DATASETS_TO_OMIT = "datasetsToOmit";
    /**
     * Null means no omit list was given, and the extra is then left out of the intent.
     */
    private ArrayList<String> dataSetsToOmit = null;

    public static final int FOREGROUND_MODE = 0;
    public static final int BACKGROUND_MODE = 1;

    public static final String DATASET_DEVICE = "device";
    public static final String DATASET_SIM_CARD = "sim_card";
    public static final String DATASET_DATA_USAGE = "data_usage";
    public static final String DATASET_RADIO_GSM = "radio_gsm";
    public static final String DATASET_RADIO_WIFI = "radio_wifi";
    public static final String DATASET_RADIO_WCDMA = "radio_wcdma";
    public static final String DATASET_RADIO_LTE = "radio_lte";
    public static final String DATASET_RADIO_NR = "radio_nr";
    public static final String DATASET_SESSION = "session";
    public static final String DATASET_EVENT = "event";
    public static final String DATASET_HOST_APPLICATION = "host_application";
    public static final String DATASET_HOST_ACTIVITY = "host_activity";
    public static final String DATASET_ACTIVE_APP = "active_app";
    public static final String DATASET_ACTIVE_APP_CONNECTION = "active_app_connection";
    public static final String DATASET_GNSS = "gnss";
    public static final String DATASET_TRAFFIC_SAMPLE = "traffic_sample";
    public static final String DATASET_APP_USAGE_TOTAL = "app_usage_total";
    public static final String DATASET_PROBE_SAMPLE = "probe_sample";
    public static final String DATASET_MISSING_COVERAGE = "missing_coverage";
    public static final String DATASET_ECHO_SAMPLE = "echo_sample";


    /**
     * Fills only the location and radio values; every other setting stays unset until its setter
     * is called.
     */
    public Settings() {
        locationUpdateFrequency = DEFAULT_LOCATION_UPDATE_FREQUENCY;
        radioSamplingFrequency = DEFAULT_RADIO_SAMPLING_FREQUENCY;
    }

    /**
     * true maps to 1 and false to 0, replacing the initial -1.
     */
    public void setRunInForegroundMode(boolean enabled) {
        runInForegroundMode = enabled ? 1 : 0;
    }

    public int getRunInForegroundMode() {
        return runInForegroundMode;
    }

    /**
     * Converts minutes to milliseconds before clamping: 30 gives 1,800,000, which is inside the
     * range; 0 gives 0 and is raised to 60,000; 20,000 gives 1,200,000,000 and is cut to
     * 604,800,000. The product is an int, so inputs above 35,791 minutes wrap before the clamp
     * sees them.
     */
    public void setReportSendingFrequencyCell(int minutes) {
        int milliSec = minutes*60*1000;
        reportSendingFrequencyCell = getValidValue(milliSec, MIN_REPORT_SENDING_FREQUENCY_CELL, MAX_REPORT_SENDING_FREQUENCY_CELL);
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up in the next injected
     * intent. Passing null drops the extra again.
     */
    public void setDatasetsToOmit(ArrayList<String> dataSetsToOmit) {
        this.dataSetsToOmit = dataSetsToOmit;
    }

    public ArrayList<String> getDataSetsToOmit() {
        return dataSetsToOmit;
    }

    /**
     * Takes milliseconds directly, so 45,000 is cut to 30,000 and 0 is raised to 1.
     */
    public void setEchoInterval(int milliSec) {
        this.echoInterval = getValidValue(milliSec, MIN_ECHO_INTERVAL, MAX_ECHO_INTERVAL);
    }

    public int getEchoInterval() {
        return echoInterval;
    }

    /**
     * Uses the same minute conversion, wrap limit and bounds as the cell setter.
     */
    public void setReportSendingFrequencyWifi(int minutes) {
        int milliSec = minutes*60*1000;
        reportSendingFrequencyWifi = getValidValue(milliSec, MIN_REPORT_SENDING_FREQUENCY_WIFI, MAX_REPORT_SENDING_FREQUENCY_WIFI);
    }

    /**
     * Multiplies seconds by 1000 and clamps to 1,000..600,000: 30 gives 30,000, while 900 gives
     * 900,000 and is cut to 600,000.
     */
    public void setLocationUpdateFrequency(int seconds) {
        int milliSec = seconds*1000;
        locationUpdateFrequency = getValidValue(milliSec, MIN_LOCATION_UPDATE_FREQUENCY, MAX_LOCATION_UPDATE_FREQUENCY);
    }

    /**
     * Multiplies minutes by 60,000 and clamps to 60,000..3,600,000, so 0 becomes one minute and 90
     * becomes one hour.
     */
    public void setRadioSamplingFrequency(int minutes) {
        int milliSec = minutes*1000*60;
        radioSamplingFrequency = getValidValue(milliSec, MIN_RADIO_SAMPLING_FREQUENCY, MAX_RADIO_SAMPLING_FREQUENCY);
    }

    /**
     * Counts are clamped without conversion: 0 becomes 1 and 5,000 becomes 1,000.
     */
    public void setSessionReportPacketsThreshold(int packets) {
        sessionReportPacketsThreshold = getValidValue(packets, MIN_SESSION_REPORT_PACKETS_THRESHOLD, MAX_SESSION_REPORT_PACKETS_THRESHOLD);
    }

    /**
     * 0 becomes 1 and 2,000,000 becomes 1,000,000.
     */
    public void setSessionReportBytesThreshold(int bytes) {
        sessionReportBytesThreshold = getValidValue(bytes, MIN_SESSION_REPORT_BYTES_THRESHOLD, MAX_SESSION_REPORT_BYTES_THRESHOLD);
    }

    /**
     * Getters return the stored value, which is -1 for anything never set.
     */
    public int getReportSendingFrequencyCell() {
        return reportSendingFrequencyCell;
    }

    public int getReportSendingFrequencyWifi() {
        return reportSendingFrequencyWifi;
    }

    public int getLocationUpdateFrequency() {
        return locationUpdateFrequency;
    }

    public int getRadioSamplingFrequency() {
        return radioSamplingFrequency;
    }

    public int getSessionReportPacketsThreshold() {
        return sessionReportPacketsThreshold;
    }

    public int getSessionReportBytesThreshold() {
        return sessionReportBytesThreshold;
    }


    /**
     * Builds a new list on each call holding the echo, probe and traffic sample datasets. Nothing
     * applies it automatically; the caller has to pass it to setDatasetsToOmit.
     */
    public ArrayList<String> getDefaultDatasetsOmit() {
        ArrayList<String> defaultDatasetsToOmit = new ArrayList<>();
        defaultDatasetsToOmit.add(DATASET_ECHO_SAMPLE);
        defaultDatasetsToOmit.add(DATASET_PROBE_SAMPLE);
        defaultDatasetsToOmit.add(DATASET_TRAFFIC_SAMPLE);
        return defaultDatasetsToOmit;
    }

    /**
     * These return the constants, not the current values, so they stay the same whatever the
     * setters did.
     */
    public int getDefaultEchoInterval() {
        return DEFAULT_ECHO_INTERVAL;
    }

    public int getDefaultReportSendingFrequencyCell() {
        return DEFAULT_REPORT_SENDING_FREQUENCY_CELL;
    }

    public int getDefaultReportSendingFrequencyWifi() {
        return DEFAULT_REPORT_SENDING_FREQUENCY_WIFI;
    }

    public int getDefaultLocationUpdateFrequency() {
        return DEFAULT_LOCATION_UPDATE_FREQUENCY;
    }

    public int getDefaultRadioSamplingFrequency() {
        return DEFAULT_RADIO_SAMPLING_FREQUENCY;
    }

    public int getDefaultSessionReportPacketsThreshold() {
        return DEFAULT_SESSION_REPORT_PACKETS_THRESHOLD;
    }

    public int getDefaultSessionReportBytesThreshold() {
        return DEFAULT_SESSION_REPORT_BYTES_THRESHOLD;
    }


    /**
     * Mutates and returns the given intent, so the call can be chained.
     */
    public Intent injectSettingsToIntent(Intent intent) {
        // The update flag is added even when no setting is set.
        intent.putExtra("actionUpdateSettings", true);
        if(reportSendingFrequencyCell > -1) {
            intent.putExtra(REPORT_SENDING_FREQUENCY_CELL, reportSendingFrequencyCell);
        }
        if(reportSendingFrequencyWifi > -1) {
            intent.putExtra(REPORT_SENDING_FREQUENCY_WIFI, reportSendingFrequencyWifi);
        }
        if(radioSamplingFrequency > -1) {
            intent.putExtra(RADIO_SAMPLING_FREQUENCY, radioSamplingFrequency);
        }
        if(locationUpdateFrequency > -1) {
            intent.putExtra(LOCATION_UPDATE_FREQUENCY, locationUpdateFrequency);
        }
        if(sessionReportPacketsThreshold > -1) {
            intent.putExtra(SESSION_REPORT_PACKETS_THRESHOLD, sessionReportPacketsThreshold);
        }
        if(sessionReportBytesThreshold > -1) {
            intent.putExtra(SESSION_REPORT_BYTES_THRESHOLD, sessionReportBytesThreshold);
        }
        if(echoInterval > -1) {
            intent.putExtra(ECHO_INTERVAL, echoInterval);
        }
        // The list goes in as a string array list extra under DATASETS_TO_OMIT.
        if(dataSetsToOmit != null) {
            intent.putStringArrayListExtra(DATASETS_TO_OMIT, dataSetsToOmit);
        }
        return intent;
    }
    /**
     * Checks max before min, which gives a plain clamp because every min here is not above its
     * max. A value equal to a bound is returned unchanged.
     */
    private int getValidValue(int value, int min, int max) {
        if(value > max) {
            return max;
        } else if(value < min) {
            return min;
        } else {
            return value;
        }
    }
}
