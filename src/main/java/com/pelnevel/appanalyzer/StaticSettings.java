/*
 * Collects fixed constants for the SDK: a version string, the minimum Android level, database file
 * names and limits, data directory paths built from one base, and intervals and thresholds grouped
 * into nested classes named after components. The class is abstract and holds only static members,
 * so it cannot be instantiated directly.
 */
package com.pelnevel.appanalyzer;

import android.os.Build;

import androidx.core.app.NotificationCompat;

abstract class StaticSettings {
    static final String VERSION = "2.6.11";
    static final int MIN_SUPPORTED_ANDROID_VERSION = Build.VERSION_CODES.M;

    static final String DB_NAME = "pelnevel_traffic_monitor.db";
    static final String SDK_DB_NAME = "pelnevel_data.db";

    static final int LOCATION_RADIUS = 200;// in meters
    static final int MAX_INSTALLATION_NUMBER_REQUEST_RETRIES = 10;

    /**
     * 604,800,000 ms is 7 × 24 × 3,600 × 1,000, one week; the size limit is 50,000,000 bytes.
     */
    public static final int DEFAULT_DATABASE_AGE_LIMIT = 604800000; // a week
    public static final int DEFAULT_DATABASE_SIZE_LIMIT = 50000000; // 50 Mb
    //Data folder paths
    static final String BASE_DATA_DIR = "/pelnevel_qoe_monitor/";
    /**
     * These paths are concatenated onto BASE_DATA_DIR, so changing the base moves all five.
     * REPORTS_DIR and OLD_DATA_DIR stand apart from it.
     */
    static final String BATCHES_DIR = BASE_DATA_DIR + "batches/";
    static final String ERROR_REPORTS_DIR = BASE_DATA_DIR + "error_reports/";
    static final String TICKETS_DIR = BASE_DATA_DIR + "tickets/";
    static final String CSV_REPORTS_DIR = BASE_DATA_DIR + "reports/";
    static final String REPORTS_DIR = "/reports/";
    static final String OLD_DATA_DIR = "/data/";
    static final String DATA_DIR = BASE_DATA_DIR + "data/";

    static class Notification {
        static final int NOTIFICATION_ID = 11111;
        static final String TITLE = "Pelnevel Traffic Monitor";
        /**
         * A mutable static shared across the process, null until some code assigns it.
         */
        static NotificationCompat.Builder builder;
    }

    static class DataUsageLogic {
        /**
         * 86,400,000 ms is one day.
         */
        static final int COLLECTION_INTERVAL = 86400000;// in millis
    }

    static class IndependentEchoLogic {
        static final int ECHO_INTERVAL = 500;// in millis
    }

    static class MonitorThread {
        static final int WIFI_SAMPLING_INTERVAL = 1000;// in millis
        static final int INITIAL_SAMPLING_INTERVAL = 250; // in millis
        static final int IDLE_SAMPLING_INTERVAL = 1000; // in millis

        static final int DATA_INACTIVITY_DURATION = 500; // in millis
        static final int SESSION_END_INACTIVITY_DURATION = 1000; // in millis
        static final int SESSION_MAX_DURATION = 30000000;
    }

    static class SessionLogic {
        /**
         * These are the same numbers as the Settings defaults but separate constants, so changing
         * one set does not change the other.
         */
        static final int SESSION_REPORT_PACKETS_THRESHOLD = 10;
        static final int SESSION_REPORT_BYTES_THRESHOLD = 10000;
    }

    static class ResultsReporter {
        /**
         * Both intervals are one week.
         */
        static final Long HOST_APPLICATION_REPORT_INTERVAL = 604800000L; // in millis
        static final Long DEVICE_REPORT_INTERVAL = 604800000L; // in millis
        static final int MAX_REPORT_SIZE = 1024 * 1024; // 1 MB
    }

    static class ResultsSender {
        static final int MAX_BATCHES_TO_SEND = 20;
        static final long BATCH_EXPIRY_TIME = 604800000L; // in millis
        /**
         * 120,000 ms is two minutes. The cell and wifi intervals are one hour, matching the
         * Settings defaults, and the checking pair spans one minute to 30 minutes.
         */
        static final int RAPID_SENDING_INTERVAL = 120000;// in millis
        static final int CELL_SENDING_INTERVAL = 3600000; // in millis
        static final int WIFI_SENDING_INTERVAL = 3600000; // in millis
        static final int CHECKING_INTERVAL = 60000; // in millis
        static final int MAX_CHECKING_INTERVAL = 1800000; // in millis
    }

    static class ProbeLogic {
        static final int PROBE_PACKET_SIZE_THRESHOLD = 1200;
        static final int PROBE_PACKET_SIZE_BACKOFF_THRESHOLD = 1300;
        static final int PROBE_LIMIT_PER_SESSION = 2000;
    }

    static class ApplicationsLogic {
        static final long REPORT_INTERVAL = 604800000L; // in millis
    }

    static class LocationLogic {
        /**
         * A distance in meters, even though it is declared long.
         */
        static final long ACCURATE_LOCATION = 500; // in meters
        static final int MIN_LOCATION_REQUEST_INTERVAL = 5000000;
        static final long GOOD_LOCATION_TIME_INTERVAL = 120000000L;
    }

    static class RadioLogic {
        /**
         * These are two minutes and one minute; REPORT_INTERVAL is one second and
         * FAST_REPORT_INTERVAL is 30 seconds.
         */
        static final int GOOD_CELL_INFO_TIME_THRESHOLD = 2 * 60 * 1000;    // in millis
        static final int LOCATION_UPDATE_INTERVAL = 1 * 60 * 1000;        // in millis
        static final int REPORT_INTERVAL = 1 * 1000;        //In millis
        static final int FAST_REPORT_INTERVAL = 30 * 1000;        //In millis
        /**
         * Not final, so any code in the package can change it at runtime and every reader sees the
         * new value.
         */
        static boolean FREQUENT_UPDATES = false;
    }

    static class BandwidthStatistics {
        static final String CAPACITY_UP_STATS_FILE_NAME = "CapacityUpStats_v1.bin";
        static final String CAPACITY_DOWN_STATS_FILE_NAME = "CapacityDownStats_v1.bin";
    }
}
