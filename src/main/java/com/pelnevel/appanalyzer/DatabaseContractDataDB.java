/*
 * Names the columns of a session table and five radio_* tables in one SQLite database, and builds
 * the CREATE TABLE statement for each. Each nested class pairs every column's COLUMN_NAME string
 * with a COLUMN_TYPE taken from the three shared type strings. Its SCHEMA joins those pairs into
 * comma-separated "name TYPE" entries inside one parenthesised list. Everything is built from
 * literals, so nothing is computed or stored at run time. A caller runs SCHEMA to create a table,
 * and inserts and queries must use the same name constants, or the SQL names a column the table
 * lacks.
 */
package com.pelnevel.appanalyzer;

import android.provider.BaseColumns;

/**
 * Package-private holder for the table names, column names, declared types and CREATE TABLE
 * statements of one SQLite database. Each nested class describes one table. Because the outer
 * class is not public, only code in com.pelnevel.appanalyzer can reach it or its nested classes.
 */
final class DatabaseContractDataDB {

    /**
     * SCHEMA writes this literal after a column name, which gives the column TEXT affinity in
     * SQLite. A number inserted into such a column is stored as text: integer 262 reads back as
     * the string "262", while NULL and blobs stay as they are. Editing this literal retypes every
     * TEXT column in all six tables at once, but only tables created from the new SCHEMA strings
     * see the change.
     */
    public static final String TYPE_TEXT = "TEXT";
    /**
     * Gives INTEGER affinity. Text that reads as a whole number is converted, so "17" is stored as
     * 17. A real with no fraction is converted too, so 3.0 becomes 3, but 3.5 has no lossless
     * integer form and stays REAL. Text such as "abc" stays text. Integers are 64-bit signed, so
     * any Java long fits whole.
     */
    public static final String TYPE_INTEGER = "INTEGER";
    /**
     * Gives REAL affinity, which turns integers and numeric text into floating point: inserting 5
     * reads back as 5.0, and "2.5" becomes 2.5. Values are 8-byte IEEE doubles, so a Java double
     * round-trips exactly. A Java float is widened first, so 0.1f reads back as
     * 0.10000000149011612.
     */
    public static final String TYPE_REAL = "REAL";

    /**
     * Private, so the holder itself cannot be instantiated. Its members are static and are reached
     * through the class name, for example DatabaseContractDataDB.SessionEntry.SCHEMA.
     */
    private DatabaseContractDataDB() {}

    /**
     * Implementing BaseColumns only brings in the _ID and _COUNT name constants; SCHEMA below
     * declares no column for either, so rows keep only SQLite's implicit rowid. No column carries
     * a key, NOT NULL, UNIQUE, CHECK or DEFAULT clause. A column left out of an insert is
     * therefore NULL, any whole or fractional value is accepted, and identical rows may be stored
     * more than once.
     */
    public static class SessionEntry implements BaseColumns {
        /**
         * Spliced unquoted into SCHEMA right after "CREATE TABLE ", so it must stay a plain
         * identifier. A space or reserved word here would break the statement, because nothing
         * escapes it.
         */
        public static final String TABLE_NAME = "session";

        /**
         * Every table here declares batch_id with the same string and INTEGER type. SQL joining
         * session with a radio_* table must therefore qualify the column, as in session.batch_id,
         * or SQLite reports an ambiguous column name.
         */
        public static final String COLUMN_NAME_BATCH_ID = "batch_id";
        public static final String COLUMN_TYPE_BATCH_ID = TYPE_INTEGER;

        /**
         * Declared INTEGER here and in every radio_* table. A text "1" bound through ContentValues
         * is converted to integer 1 by INTEGER affinity, so a filter such as sent = 1 matches
         * values written either way.
         */
        public static final String COLUMN_NAME_SENT = "sent";
        public static final String COLUMN_TYPE_SENT = TYPE_INTEGER;

        /**
         * INTEGER in session, but TEXT under the same name in the radio_gsm, radio_wcdma,
         * radio_lte, radio_nr and radio_wifi tables. Writing the number 42 into each gives integer
         * 42 here and the string "42" there, so Cursor.getType reports different storage classes
         * depending on which table the row came from.
         */
        public static final String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public static final String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_INTEGER;

        /**
         * INTEGER in all six tables. A join such as session.session_number =
         * radio_lte.session_number therefore compares integers with integers, unlike
         * installation_number, whose declared type differs between session and the radio tables.
         */
        public static final String COLUMN_NAME_SESSION_NUMBER = "session_number";
        public static final String COLUMN_TYPE_SESSION_NUMBER = TYPE_INTEGER;

        /**
         * Declared INTEGER with no CHECK clause, like every column in this file. Any whole number,
         * negative or very large, is accepted, as is NULL, so any range rules must be applied
         * before the insert.
         */
        public static final String COLUMN_NAME_USER_SESSION = "user_session";
        public static final String COLUMN_TYPE_USER_SESSION = TYPE_INTEGER;

        /**
         * REAL keeps a Java double exactly, so 12.345678 reads back as the same double. longitude
         * below uses the same type, and both names appear with REAL in every radio_* table.
         */
        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_TYPE_LATITUDE = TYPE_REAL;

        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_TYPE_LONGITUDE = TYPE_REAL;

        /**
         * The only TEXT column among the location columns. A number written here becomes its
         * decimal text, so SQL comparisons on it are string comparisons, under which "10" sorts
         * before "9".
         */
        public static final String COLUMN_NAME_LOCATION_SOURCE = "location_source";
        public static final String COLUMN_TYPE_LOCATION_SOURCE = TYPE_TEXT;

        /**
         * INTEGER holds a Java long without loss; a value such as 123456789012 is far below the
         * limit of 9223372036854775807. The same name and type appear in every radio_* table.
         */
        public static final String COLUMN_NAME_LOCATION_TIME = "location_time";
        public static final String COLUMN_TYPE_LOCATION_TIME = TYPE_INTEGER;

        public static final String COLUMN_NAME_LOCATION_SPEED = "location_speed";
        public static final String COLUMN_TYPE_LOCATION_SPEED = TYPE_REAL;

        /**
         * location_speed, location_accuracy, altitude and altitude_accuracy are all REAL, so an
         * integer 3 written to any of them reads back as 3.0. Cursor.getInt on such a cell drops
         * any fraction, so 7.9 comes back as 7.
         */
        public static final String COLUMN_NAME_LOCATION_ACCURACY = "location_accuracy";
        public static final String COLUMN_TYPE_LOCATION_ACCURACY = TYPE_REAL;

        public static final String COLUMN_NAME_ALTITUDE = "altitude";
        public static final String COLUMN_TYPE_ALTITUDE = TYPE_REAL;

        public static final String COLUMN_NAME_ALTITUDE_ACCURACY = "altitude_accuracy";
        public static final String COLUMN_TYPE_ALTITUDE_ACCURACY = TYPE_REAL;

        /**
         * Same name and INTEGER type in all six tables. Read large values with Cursor.getLong:
         * getInt keeps only the low 32 bits, so 4294967297 comes back as 1.
         */
        public static final String COLUMN_NAME_TILE_ID = "tile_id";
        public static final String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;

        /**
         * duration is INTEGER, while the download and upload *_DURATION columns below are REAL.
         * Writing 1500.0 here stores integer 1500, whereas 1500.75 has no lossless integer form
         * and stays REAL even in this INTEGER column.
         */
        public static final String COLUMN_NAME_DURATION = "duration";
        public static final String COLUMN_TYPE_DURATION = TYPE_INTEGER;

        /**
         * started_monotonic and started_wallclock are both INTEGER. Arithmetic between them in
         * SQL, such as a difference, stays in integer arithmetic instead of mixing in floating
         * point.
         */
        public static final String COLUMN_NAME_STARTED_MONOTONIC = "started_monotonic";
        public static final String COLUMN_TYPE_STARTED_MONOTONIC = TYPE_INTEGER;

        public static final String COLUMN_NAME_STARTED_WALLCLOCK = "started_wallclock";
        public static final String COLUMN_TYPE_STARTED_WALLCLOCK = TYPE_INTEGER;

        /**
         * Download speed, duration (constrained and unconstrained) and total bytes are all REAL,
         * and the upload group below mirrors them name for name with identical types. Comparing a
         * download value with its upload counterpart in SQL therefore never mixes storage classes.
         */
        public static final String COLUMN_NAME_DOWNLOAD_CONSTRAINED_SPEED = "download_constrained_speed";
        public static final String COLUMN_TYPE_DOWNLOAD_CONSTRAINED_SPEED = TYPE_REAL;

        public static final String COLUMN_NAME_DOWNLOAD_CONSTRAINED_DURATION = "download_constrained_duration";
        public static final String COLUMN_TYPE_DOWNLOAD_CONSTRAINED_DURATION = TYPE_REAL;

        public static final String COLUMN_NAME_DOWNLOAD_UNCONSTRAINED_SPEED = "download_unconstrained_speed";
        public static final String COLUMN_TYPE_DOWNLOAD_UNCONSTRAINED_SPEED = TYPE_REAL;

        public static final String COLUMN_NAME_DOWNLOAD_UNCONSTRAINED_DURATION = "download_unconstrained_duration";
        public static final String COLUMN_TYPE_DOWNLOAD_UNCONSTRAINED_DURATION = TYPE_REAL;

        /**
         * Stored as a double, which represents every integer only up to 9007199254740992. A byte
         * count of 9007199254740993 written here reads back as 9007199254740992.
         * download_total_Packets further down is INTEGER and has no such limit below the 64-bit
         * maximum.
         */
        public static final String COLUMN_NAME_DOWNLOAD_TOTAL_BYTES = "download_total_bytes";
        public static final String COLUMN_TYPE_DOWNLOAD_TOTAL_BYTES = TYPE_REAL;

        public static final String COLUMN_NAME_UPLOAD_CONSTRAINED_SPEED = "upload_constrained_speed";
        public static final String COLUMN_TYPE_UPLOAD_CONSTRAINED_SPEED = TYPE_REAL;

        public static final String COLUMN_NAME_UPLOAD_CONSTRAINED_DURATION = "upload_constrained_duration";
        public static final String COLUMN_TYPE_UPLOAD_CONSTRAINED_DURATION = TYPE_REAL;

        public static final String COLUMN_NAME_UPLOAD_UNCONSTRAINED_SPEED = "upload_unconstrained_speed";
        public static final String COLUMN_TYPE_UPLOAD_UNCONSTRAINED_SPEED = TYPE_REAL;

        public static final String COLUMN_NAME_UPLOAD_UNCONSTRAINED_DURATION = "upload_unconstrained_duration";
        public static final String COLUMN_TYPE_UPLOAD_UNCONSTRAINED_DURATION = TYPE_REAL;

        /**
         * SUM over this REAL column returns a floating-point total even when every value has no
         * fraction. SUM over the INTEGER packet columns further down returns an integer.
         */
        public static final String COLUMN_NAME_UPLOAD_TOTAL_BYTES = "upload_total_bytes";
        public static final String COLUMN_TYPE_UPLOAD_TOTAL_BYTES = TYPE_REAL;

        /**
         * latency, latency_average_deviation and latency_max are REAL, but latency_min, declared
         * much further down, is INTEGER. A minimum of 12.0 is stored there as integer 12, while
         * 12.0 in latency_max stays 12.0. This matters to readers that branch on Cursor.getType.
         */
        public static final String COLUMN_NAME_LATENCY = "latency";
        public static final String COLUMN_TYPE_LATENCY = TYPE_REAL;

        public static final String COLUMN_NAME_LATENCY_AVERAGE_DEVIATION = "latency_average_deviation";
        public static final String COLUMN_TYPE_LATENCY_AVERAGE_DEVIATION = TYPE_REAL;

        public static final String COLUMN_NAME_LATENCY_MAX = "latency_max";
        public static final String COLUMN_TYPE_LATENCY_MAX = TYPE_REAL;

        /**
         * ip_address and probe_server_ip_address are TEXT and keep whatever string is written.
         * ORDER BY on them sorts character by character rather than by address value.
         */
        public static final String COLUMN_NAME_IP_ADDRESS = "ip_address";
        public static final String COLUMN_TYPE_IP_ADDRESS = TYPE_TEXT;

        public static final String COLUMN_NAME_PROBE_SERVER_IP_ADDRESS = "probe_server_ip_address";
        public static final String COLUMN_TYPE_PROBE_SERVER_IP_ADDRESS = TYPE_TEXT;

        /**
         * REAL, so an integer level of 80 written through ContentValues reads back as 80.0.
         * Cursor.getString then returns "80.0", not "80".
         */
        public static final String COLUMN_NAME_BATTERY_LEVEL = "battery_level";
        public static final String COLUMN_TYPE_BATTERY_LEVEL = TYPE_REAL;

        /**
         * tech_type is TEXT, while cell_tech just below is INTEGER. Each keeps values in its own
         * storage class, and comparing the two in SQL needs an explicit CAST to line them up.
         */
        public static final String COLUMN_NAME_TECH_TYPE = "tech_type";
        public static final String COLUMN_TYPE_TECH_TYPE = TYPE_TEXT;

        public static final String COLUMN_NAME_CELL_TECH = "cell_tech";
        public static final String COLUMN_TYPE_CELL_TECH = TYPE_INTEGER;

        /**
         * ssid and bssid are TEXT here and, with the same strings and type, in RadioWifiEntry. A
         * join between session and radio_wifi on these columns compares strings exactly, so case
         * differences stop rows from matching.
         */
        public static final String COLUMN_NAME_SSID = "ssid";
        public static final String COLUMN_TYPE_SSID = TYPE_TEXT;

        public static final String COLUMN_NAME_BSSID = "bssid";
        public static final String COLUMN_TYPE_BSSID = TYPE_TEXT;

        /**
         * host_application_active and screen_on are INTEGER. SQLite has no separate boolean
         * storage class, so whatever a caller writes here is kept as a number, or as text if it
         * cannot be read as one.
         */
        public static final String COLUMN_NAME_HOST_APPLICATION_ACTIVE = "host_application_active";
        public static final String COLUMN_TYPE_HOST_APPLICATION_ACTIVE = TYPE_INTEGER;

        public static final String COLUMN_NAME_SCREEN_ON = "screen_on";
        public static final String COLUMN_TYPE_SCREEN_ON = TYPE_INTEGER;

        /**
         * device_id and host_application_id are INTEGER here and also close the radio_gsm,
         * radio_wcdma, radio_lte and radio_nr tables. radio_wifi declares neither, so a join from
         * radio_wifi back to these columns has to go through another shared column such as
         * batch_id or session_number.
         */
        public static final String COLUMN_NAME_DEVICE_ID = "device_id";
        public static final String COLUMN_TYPE_DEVICE_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_HOST_APPLICATION_ID = "host_application_id";
        public static final String COLUMN_TYPE_HOST_APPLICATION_ID = TYPE_INTEGER;

        /**
         * sim_card_id, sim_changed, job_service and is_roaming are all INTEGER with no constraint.
         * SCHEMA accepts NULL for each, so readers must check Cursor.isNull before trusting a 0
         * from getInt, which also returns 0 for NULL.
         */
        public static final String COLUMN_NAME_SIM_CARD_ID = "sim_card_id";
        public static final String COLUMN_TYPE_SIM_CARD_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_SIM_CHANGED = "sim_changed";
        public static final String COLUMN_TYPE_SIM_CHANGED = TYPE_INTEGER;

        public static final String COLUMN_NAME_JOB_SERVICE = "job_service";
        public static final String COLUMN_TYPE_JOB_SERVICE = TYPE_INTEGER;

        public static final String COLUMN_NAME_IS_ROAMING = "is_roaming";
        public static final String COLUMN_TYPE_IS_ROAMING = TYPE_INTEGER;

        /**
         * The only session column whose name is upper case. SQLite matches unquoted identifiers
         * regardless of case, so SQL may write multi_sim. Java code that compares cursor column
         * names as strings must use this constant exactly.
         */
        public static final String COLUMN_NAME_MULTI_SIM = "MULTI_SIM";
        public static final String COLUMN_TYPE_MULTI_SIM = TYPE_INTEGER;

        /**
         * network_mcc and network_mnc are TEXT, like subscriber_mcc, subscriber_mnc, cell_mcc and
         * cell_mnc. A code written as the string "05" keeps its leading zero, whereas an INTEGER
         * column would store 5.
         */
        public static final String COLUMN_NAME_NETWORK_MCC = "network_mcc";
        public static final String COLUMN_TYPE_NETWORK_MCC = TYPE_TEXT;

        public static final String COLUMN_NAME_NETWORK_MNC = "network_mnc";
        public static final String COLUMN_TYPE_NETWORK_MNC = TYPE_TEXT;

        /**
         * Three free TEXT columns with identical type and no constraint. SCHEMA lists them in this
         * order, between network_mnc and cell_id.
         */
        public static final String COLUMN_NAME_OPTIONAL_1 = "optional_1";
        public static final String COLUMN_TYPE_OPTIONAL_1 = TYPE_TEXT;
        public static final String COLUMN_NAME_OPTIONAL_2 = "optional_2";
        public static final String COLUMN_TYPE_OPTIONAL_2 = TYPE_TEXT;
        public static final String COLUMN_NAME_OPTIONAL_3 = "optional_3";
        public static final String COLUMN_TYPE_OPTIONAL_3 = TYPE_TEXT;

        /**
         * cell_id is INTEGER here and in every cellular radio_* table, so joins on it compare
         * integers directly. The last session column, cell_id_secondary, has the same type.
         */
        public static final String COLUMN_NAME_CELL_ID = "cell_id";
        public static final String COLUMN_TYPE_CELL_ID = TYPE_INTEGER;

        /**
         * area_code, arfcn and signal_strength are INTEGER. A fractional input such as -97.5
         * cannot convert without loss and is stored as REAL despite the declared type.
         */
        public static final String COLUMN_NAME_AREA_CODE = "area_code";
        public static final String COLUMN_TYPE_AREA_CODE = TYPE_INTEGER;

        public static final String COLUMN_NAME_ARFCN = "arfcn";
        public static final String COLUMN_TYPE_ARFCN = TYPE_INTEGER;

        public static final String COLUMN_NAME_SIGNAL_STRENGTH = "signal_strength";
        public static final String COLUMN_TYPE_SIGNAL_STRENGTH = TYPE_INTEGER;

        /**
         * device_model through sdk_version are TEXT and store values as given: integer 10 becomes
         * "10", while the string "10.0" stays "10.0". Nothing normalises them, so equal-looking
         * versions can differ as strings.
         */
        public static final String COLUMN_NAME_DEVICE_MODEL = "device_model";
        public static final String COLUMN_TYPE_DEVICE_MODEL = TYPE_TEXT;

        public static final String COLUMN_NAME_DEVICE_OS_VERSION = "device_os_version";
        public static final String COLUMN_TYPE_DEVICE_OS_VERSION = TYPE_TEXT;

        public static final String COLUMN_NAME_DEVICE_VENDOR = "device_vendor";
        public static final String COLUMN_TYPE_DEVICE_VENDOR = TYPE_TEXT;

        public static final String COLUMN_NAME_HOST_APPLICATION_NAME = "host_application_name";
        public static final String COLUMN_TYPE_HOST_APPLICATION_NAME = TYPE_TEXT;

        public static final String COLUMN_NAME_HOST_APPLICATION_PACKAGE_NAME = "host_application_package_name";
        public static final String COLUMN_TYPE_HOST_APPLICATION_PACKAGE_NAME = TYPE_TEXT;

        public static final String COLUMN_NAME_HOST_APPLICATION_VERSION = "host_application_version";
        public static final String COLUMN_TYPE_HOST_APPLICATION_VERSION = TYPE_TEXT;

        public static final String COLUMN_NAME_SDK_VERSION = "sdk_version";
        public static final String COLUMN_TYPE_SDK_VERSION = TYPE_TEXT;

        /**
         * TEXT with no length limit or constraint. SQLite stores the string exactly as bound,
         * including any surrounding spaces.
         */
        public static final String COLUMN_NAME_LICENCE_KEY = "licence_key";
        public static final String COLUMN_TYPE_LICENCE_KEY = TYPE_TEXT;

        /**
         * The stored name ends in "_Packets" with a capital P, as does upload_total_Packets below.
         * SQL may use any case, but the cursor reports this spelling for SELECT *, so string
         * comparisons in Java must use the constant.
         */
        public static final String COLUMN_NAME_DOWNLOAD_TOTAL_PACKETS = "download_total_Packets";
        public static final String COLUMN_TYPE_DOWNLOAD_TOTAL_PACKETS = TYPE_INTEGER;

        public static final String COLUMN_NAME_UPLOAD_TOTAL_PACKETS = "upload_total_Packets";
        public static final String COLUMN_TYPE_UPLOAD_TOTAL_PACKETS = TYPE_INTEGER;

        /**
         * probes_received, probes_lost, echos_sent and echos_received are INTEGER. SUM over them
         * returns an integer and raises an error on 64-bit overflow, whereas TOTAL returns a
         * floating-point result.
         */
        public static final String COLUMN_NAME_PROBES_RECEIVED = "probes_received";
        public static final String COLUMN_TYPE_PROBES_RECEIVED = TYPE_INTEGER;

        public static final String COLUMN_NAME_PROBES_LOST = "probes_lost";
        public static final String COLUMN_TYPE_PROBES_LOST = TYPE_INTEGER;

        public static final String COLUMN_NAME_ECHOS_SENT = "echos_sent";
        public static final String COLUMN_TYPE_ECHOS_SENT = TYPE_INTEGER;

        public static final String COLUMN_NAME_ECHOS_RECEIVED = "echos_received";
        public static final String COLUMN_TYPE_ECHOS_RECEIVED = TYPE_INTEGER;

        /**
         * download_average_speed and upload_average_speed are REAL, unlike the INTEGER packet
         * counts just above. A division written into them keeps its fraction: 7 divided by 2 in
         * Java double arithmetic stores 3.5.
         */
        public static final String COLUMN_NAME_DOWNLOAD_AVERAGE_SPEED = "download_average_speed";
        public static final String COLUMN_TYPE_DOWNLOAD_AVERAGE_SPEED = TYPE_REAL;

        public static final String COLUMN_NAME_UPLOAD_AVERAGE_SPEED = "upload_average_speed";
        public static final String COLUMN_TYPE_UPLOAD_AVERAGE_SPEED = TYPE_REAL;

        /**
         * nr_state is TEXT here and again, with the same string, in RadioLteEntry. Values written
         * by either table compare as strings.
         */
        public static final String COLUMN_NAME_NR_STATE = "nr_state";
        public static final String COLUMN_TYPE_NR_STATE = TYPE_TEXT;

        /**
         * location_request_time is INTEGER and appears with that name and type in all six tables,
         * so one long value can be written unchanged to the session row and to any radio row.
         */
        public static final String COLUMN_NAME_LOCATION_REQUEST_TIME = "location_request_time";
        public static final String COLUMN_TYPE_LOCATION_REQUEST_TIME = TYPE_INTEGER;

        public static final String COLUMN_NAME_SUBSCRIBER_MCC = "subscriber_mcc";
        public static final String COLUMN_TYPE_SUBSCRIBER_MCC = TYPE_TEXT;

        public static final String COLUMN_NAME_SUBSCRIBER_MNC = "subscriber_mnc";
        public static final String COLUMN_TYPE_SUBSCRIBER_MNC = TYPE_TEXT;

        /**
         * TEXT and unconstrained. An empty string and NULL are distinct values, so a query for
         * missing names must test both = '' and IS NULL.
         */
        public static final String COLUMN_NAME_SIM_CARD_NAME = "sim_card_name";
        public static final String COLUMN_TYPE_SIM_CARD_NAME = TYPE_TEXT;

        /**
         * service_uptime and service_started_on are INTEGER, so a Java long fits whole.
         * Cursor.getInt would cut either down to its low 32 bits.
         */
        public static final String COLUMN_NAME_SERVICE_UPTIME = "service_uptime";
        public static final String COLUMN_TYPE_SERVICE_UPTIME = TYPE_INTEGER;

        public static final String COLUMN_NAME_SERVICE_STARTED_ON = "service_started_on";
        public static final String COLUMN_TYPE_SERVICE_STARTED_ON = TYPE_INTEGER;

        /**
         * TEXT. Comparisons in SQL are case-sensitive by default, so "timeout" and "Timeout" would
         * count as different values.
         */
        public static final String COLUMN_NAME_END_REASON = "end_reason";
        public static final String COLUMN_TYPE_END_REASON = TYPE_TEXT;

        /**
         * Declared INTEGER, while latency and latency_max are REAL. Because SCHEMA follows field
         * order, it sits after end_reason rather than beside the other latency columns, and SELECT
         * * returns it in that position.
         */
        public static final String COLUMN_NAME_LATENCY_MIN = "latency_min";
        public static final String COLUMN_TYPE_LATENCY_MIN = TYPE_INTEGER;

        /**
         * The six dl_/ul_ deviation columns are REAL. Their prefixes differ from the
         * download_/upload_ columns above, so code that gathers one direction's columns by name
         * prefix must look for both spellings.
         */
        public static final String COLUMN_NAME_DL_SPEED_AVERAGE_DEVIATION = "dl_speed_average_deviation";
        public static final String COLUMN_TYPE_DL_SPEED_AVERAGE_DEVIATION = TYPE_REAL;

        public static final String COLUMN_NAME_UL_SPEED_AVERAGE_DEVIATION = "ul_speed_average_deviation";
        public static final String COLUMN_TYPE_UL_SPEED_AVERAGE_DEVIATION = TYPE_REAL;

        public static final String COLUMN_NAME_DL_BYTES_AVERAGE_DEVIATION = "dl_bytes_average_deviation";
        public static final String COLUMN_TYPE_DL_BYTES_AVERAGE_DEVIATION = TYPE_REAL;

        public static final String COLUMN_NAME_UL_BYTES_AVERAGE_DEVIATION = "ul_bytes_average_deviation";
        public static final String COLUMN_TYPE_UL_BYTES_AVERAGE_DEVIATION = TYPE_REAL;

        public static final String COLUMN_NAME_DL_PACKETS_AVERAGE_DEVIATION = "dl_packets_average_deviation";
        public static final String COLUMN_TYPE_DL_PACKETS_AVERAGE_DEVIATION = TYPE_REAL;

        public static final String COLUMN_NAME_UL_PACKETS_AVERAGE_DEVIATION = "ul_packets_average_deviation";
        public static final String COLUMN_TYPE_UL_PACKETS_AVERAGE_DEVIATION = TYPE_REAL;

        /**
         * INTEGER with no constraint, placed between the deviation group and the probe columns in
         * SCHEMA.
         */
        public static final String COLUMN_NAME_VOICE_CALL = "voice_call";
        public static final String COLUMN_TYPE_VOICE_CALL = TYPE_INTEGER;

        /**
         * probe_relative_owd_avg and its deviation are REAL, while probe_relative_owd_min and
         * probe_relative_owd_max below are INTEGER. A min of 4.0 reads back as integer 4, but an
         * avg of 4.0 stays 4.0.
         */
        public static final String COLUMN_NAME_PROBE_RELATIVE_OWD_AVG = "probe_relative_owd_avg";
        public static final String COLUMN_TYPE_PROBE_RELATIVE_OWD_AVG = TYPE_REAL;

        public static final String COLUMN_NAME_PROBE_RELATIVE_OWD_AVG_DEVIATION = "probe_relative_owd_avg_deviation";
        public static final String COLUMN_TYPE_PROBE_RELATIVE_OWD_AVG_DEVIATION = TYPE_REAL;

        public static final String COLUMN_NAME_PROBE_RELATIVE_OWD_MIN = "probe_relative_owd_min";
        public static final String COLUMN_TYPE_PROBE_RELATIVE_OWD_MIN = TYPE_INTEGER;

        public static final String COLUMN_NAME_PROBE_RELATIVE_OWD_MAX = "probe_relative_owd_max";
        public static final String COLUMN_TYPE_PROBE_RELATIVE_OWD_MAX = TYPE_INTEGER;

        /**
         * echos_out_of_order and echo_duplicates are INTEGER, while echos_jitter between them is
         * REAL. The last of these columns starts with "echo_", not "echos_".
         */
        public static final String COLUMN_NAME_ECHOS_OUT_OF_ORDER = "echos_out_of_order";
        public static final String COLUMN_TYPE_ECHOS_OUT_OF_ORDER = TYPE_INTEGER;

        public static final String COLUMN_NAME_ECHOS_JITTER = "echos_jitter";
        public static final String COLUMN_TYPE_ECHOS_JITTER = TYPE_REAL;

        public static final String COLUMN_NAME_ECHO_DUPLICATES = "echo_duplicates";
        public static final String COLUMN_TYPE_ECHO_DUPLICATES = TYPE_INTEGER;

        /**
         * The column string spells the middle word differently from the constant name; all three
         * offset columns share that spelling. A table created from SCHEMA has a column named
         * exactly by this string, so SQL must go through the constant rather than a retyped name.
         */
        public static final String COLUMN_NAME_ECHO_SERVER_PROCESSING_OFFSET_MIN = "echo_server_proseccing_offset_min";
        public static final String COLUMN_TYPE_ECHO_SERVER_PROCESSING_OFFSET_MIN = TYPE_REAL;

        public static final String COLUMN_NAME_ECHO_SERVER_PROCESSING_OFFSET_MAX = "echo_server_proseccing_offset_max";
        public static final String COLUMN_TYPE_ECHO_SERVER_PROCESSING_OFFSET_MAX = TYPE_REAL;

        public static final String COLUMN_NAME_ECHO_SERVER_PROCESSING_OFFSET_AVG = "echo_server_proseccing_offset_avg";
        public static final String COLUMN_TYPE_ECHO_SERVER_PROCESSING_OFFSET_AVG = TYPE_REAL;

        /**
         * cell_mcc and cell_mnc are TEXT, matching network_mcc and subscriber_mcc, so all three
         * pairs keep leading zeros and compare as strings.
         */
        public static final String COLUMN_NAME_CELL_MCC = "cell_mcc";
        public static final String COLUMN_TYPE_CELL_MCC = TYPE_TEXT;

        public static final String COLUMN_NAME_CELL_MNC = "cell_mnc";
        public static final String COLUMN_TYPE_CELL_MNC = TYPE_TEXT;

        /**
         * The last column in SCHEMA. Its entry is the one that ends in ")" instead of ",".
         */
        public static final String COLUMN_NAME_CELL_ID_SECONDARY = "cell_id_secondary";
        public static final String COLUMN_TYPE_CELL_ID_SECONDARY = TYPE_INTEGER;


        /**
         * Builds one statement by appending "name TYPE" for each column, in field order, as in
         * "CREATE TABLE session(batch_id INTEGER,sent INTEGER,installation_number INTEGER,..."
         * ending with "cell_id_secondary INTEGER)". Adding a column takes both a new constant pair
         * and an entry here; the previous last entry's ")" must become "," and the new one must
         * close with ")". Without IF NOT EXISTS, running this on a database that already has the
         * table fails with an error.
         */
        public static final String SCHEMA = "CREATE TABLE " + SessionEntry.TABLE_NAME + "(" +
            SessionEntry.COLUMN_NAME_BATCH_ID + " " + SessionEntry.COLUMN_TYPE_BATCH_ID + "," +
            SessionEntry.COLUMN_NAME_SENT + " " + SessionEntry.COLUMN_TYPE_SENT + "," +
            SessionEntry.COLUMN_NAME_INSTALLATION_NUMBER + " " + SessionEntry.COLUMN_TYPE_INSTALLATION_NUMBER + "," +
            SessionEntry.COLUMN_NAME_SESSION_NUMBER + " " + SessionEntry.COLUMN_TYPE_SESSION_NUMBER + "," +
            SessionEntry.COLUMN_NAME_USER_SESSION + " " + SessionEntry.COLUMN_TYPE_USER_SESSION + "," +
            SessionEntry.COLUMN_NAME_LATITUDE + " " + SessionEntry.COLUMN_TYPE_LATITUDE + "," +
            SessionEntry.COLUMN_NAME_LONGITUDE + " " + SessionEntry.COLUMN_TYPE_LONGITUDE + "," +
            SessionEntry.COLUMN_NAME_LOCATION_SOURCE + " " + SessionEntry.COLUMN_TYPE_LOCATION_SOURCE + "," +
            SessionEntry.COLUMN_NAME_LOCATION_TIME + " " + SessionEntry.COLUMN_TYPE_LOCATION_TIME + "," +
            SessionEntry.COLUMN_NAME_LOCATION_SPEED + " " + SessionEntry.COLUMN_TYPE_LOCATION_SPEED + "," +
            SessionEntry.COLUMN_NAME_LOCATION_ACCURACY + " " + SessionEntry.COLUMN_TYPE_LOCATION_ACCURACY + "," +
            SessionEntry.COLUMN_NAME_ALTITUDE + " " + SessionEntry.COLUMN_TYPE_ALTITUDE + "," +
            SessionEntry.COLUMN_NAME_ALTITUDE_ACCURACY + " " + SessionEntry.COLUMN_TYPE_ALTITUDE_ACCURACY + "," +
            SessionEntry.COLUMN_NAME_TILE_ID + " " + SessionEntry.COLUMN_TYPE_TILE_ID + "," +
            SessionEntry.COLUMN_NAME_DURATION + " " + SessionEntry.COLUMN_TYPE_DURATION + "," +
            SessionEntry.COLUMN_NAME_STARTED_MONOTONIC + " " + SessionEntry.COLUMN_TYPE_STARTED_MONOTONIC + "," +
            SessionEntry.COLUMN_NAME_STARTED_WALLCLOCK + " " + SessionEntry.COLUMN_TYPE_STARTED_WALLCLOCK + "," +
            SessionEntry.COLUMN_NAME_DOWNLOAD_CONSTRAINED_SPEED + " " + SessionEntry.COLUMN_TYPE_DOWNLOAD_CONSTRAINED_SPEED + "," +
            SessionEntry.COLUMN_NAME_DOWNLOAD_CONSTRAINED_DURATION + " " + SessionEntry.COLUMN_TYPE_DOWNLOAD_CONSTRAINED_DURATION + "," +
            SessionEntry.COLUMN_NAME_DOWNLOAD_UNCONSTRAINED_SPEED + " " + SessionEntry.COLUMN_TYPE_DOWNLOAD_UNCONSTRAINED_SPEED + "," +
            SessionEntry.COLUMN_NAME_DOWNLOAD_UNCONSTRAINED_DURATION + " " + SessionEntry.COLUMN_TYPE_DOWNLOAD_UNCONSTRAINED_DURATION + "," +
            SessionEntry.COLUMN_NAME_DOWNLOAD_TOTAL_BYTES + " " + SessionEntry.COLUMN_TYPE_DOWNLOAD_TOTAL_BYTES + "," +
            SessionEntry.COLUMN_NAME_UPLOAD_CONSTRAINED_SPEED + " " + SessionEntry.COLUMN_TYPE_UPLOAD_CONSTRAINED_SPEED + "," +
            SessionEntry.COLUMN_NAME_UPLOAD_CONSTRAINED_DURATION + " " + SessionEntry.COLUMN_TYPE_UPLOAD_CONSTRAINED_DURATION + "," +
            SessionEntry.COLUMN_NAME_UPLOAD_UNCONSTRAINED_SPEED + " " + SessionEntry.COLUMN_TYPE_UPLOAD_UNCONSTRAINED_SPEED + "," +
            SessionEntry.COLUMN_NAME_UPLOAD_UNCONSTRAINED_DURATION + " " + SessionEntry.COLUMN_TYPE_UPLOAD_UNCONSTRAINED_DURATION + "," +
            SessionEntry.COLUMN_NAME_UPLOAD_TOTAL_BYTES + " " + SessionEntry.COLUMN_TYPE_UPLOAD_TOTAL_BYTES + "," +
            SessionEntry.COLUMN_NAME_LATENCY + " " + SessionEntry.COLUMN_TYPE_LATENCY + "," +
            SessionEntry.COLUMN_NAME_LATENCY_AVERAGE_DEVIATION + " " + SessionEntry.COLUMN_TYPE_LATENCY_AVERAGE_DEVIATION + "," +
            SessionEntry.COLUMN_NAME_LATENCY_MAX + " " + SessionEntry.COLUMN_TYPE_LATENCY_MAX + "," +
            SessionEntry.COLUMN_NAME_IP_ADDRESS + " " + SessionEntry.COLUMN_TYPE_IP_ADDRESS + "," +
            SessionEntry.COLUMN_NAME_PROBE_SERVER_IP_ADDRESS + " " + SessionEntry.COLUMN_TYPE_PROBE_SERVER_IP_ADDRESS + "," +
            SessionEntry.COLUMN_NAME_BATTERY_LEVEL + " " + SessionEntry.COLUMN_TYPE_BATTERY_LEVEL + "," +
            SessionEntry.COLUMN_NAME_TECH_TYPE + " " + SessionEntry.COLUMN_TYPE_TECH_TYPE + "," +
            SessionEntry.COLUMN_NAME_CELL_TECH + " " + SessionEntry.COLUMN_TYPE_CELL_TECH + "," +
            SessionEntry.COLUMN_NAME_SSID + " " + SessionEntry.COLUMN_TYPE_SSID + "," +
            SessionEntry.COLUMN_NAME_BSSID + " " + SessionEntry.COLUMN_TYPE_BSSID + "," +
            SessionEntry.COLUMN_NAME_HOST_APPLICATION_ACTIVE + " " + SessionEntry.COLUMN_TYPE_HOST_APPLICATION_ACTIVE + "," +
            SessionEntry.COLUMN_NAME_SCREEN_ON + " " + SessionEntry.COLUMN_TYPE_SCREEN_ON + "," +
            SessionEntry.COLUMN_NAME_DEVICE_ID + " " + SessionEntry.COLUMN_TYPE_DEVICE_ID + "," +
            SessionEntry.COLUMN_NAME_HOST_APPLICATION_ID + " " + SessionEntry.COLUMN_TYPE_HOST_APPLICATION_ID + "," +
            SessionEntry.COLUMN_NAME_SIM_CARD_ID + " " + SessionEntry.COLUMN_TYPE_SIM_CARD_ID + "," +
            SessionEntry.COLUMN_NAME_SIM_CHANGED + " " + SessionEntry.COLUMN_TYPE_SIM_CHANGED + "," +
            SessionEntry.COLUMN_NAME_JOB_SERVICE + " " + SessionEntry.COLUMN_TYPE_JOB_SERVICE + "," +
            SessionEntry.COLUMN_NAME_IS_ROAMING + " " + SessionEntry.COLUMN_TYPE_IS_ROAMING + "," +
            SessionEntry.COLUMN_NAME_MULTI_SIM + " " + SessionEntry.COLUMN_TYPE_MULTI_SIM + "," +
            SessionEntry.COLUMN_NAME_NETWORK_MCC + " " + SessionEntry.COLUMN_TYPE_NETWORK_MCC + "," +
            SessionEntry.COLUMN_NAME_NETWORK_MNC + " " + SessionEntry.COLUMN_TYPE_NETWORK_MNC + "," +
            SessionEntry.COLUMN_NAME_OPTIONAL_1 + " " + SessionEntry.COLUMN_TYPE_OPTIONAL_1 + "," +
            SessionEntry.COLUMN_NAME_OPTIONAL_2 + " " + SessionEntry.COLUMN_TYPE_OPTIONAL_2 + "," +
            SessionEntry.COLUMN_NAME_OPTIONAL_3 + " " + SessionEntry.COLUMN_TYPE_OPTIONAL_3 + "," +
            SessionEntry.COLUMN_NAME_CELL_ID + " " + SessionEntry.COLUMN_TYPE_CELL_ID + "," +
            SessionEntry.COLUMN_NAME_AREA_CODE + " " + SessionEntry.COLUMN_TYPE_AREA_CODE + "," +
            SessionEntry.COLUMN_NAME_ARFCN + " " + SessionEntry.COLUMN_TYPE_ARFCN + "," +
            SessionEntry.COLUMN_NAME_SIGNAL_STRENGTH + " " + SessionEntry.COLUMN_TYPE_SIGNAL_STRENGTH + "," +
            SessionEntry.COLUMN_NAME_DEVICE_MODEL + " " + SessionEntry.COLUMN_TYPE_DEVICE_MODEL + "," +
            SessionEntry.COLUMN_NAME_DEVICE_OS_VERSION + " " + SessionEntry.COLUMN_TYPE_DEVICE_OS_VERSION + "," +
            SessionEntry.COLUMN_NAME_DEVICE_VENDOR + " " + SessionEntry.COLUMN_TYPE_DEVICE_VENDOR + "," +
            SessionEntry.COLUMN_NAME_HOST_APPLICATION_NAME + " " + SessionEntry.COLUMN_TYPE_HOST_APPLICATION_NAME + "," +
            SessionEntry.COLUMN_NAME_HOST_APPLICATION_PACKAGE_NAME + " " + SessionEntry.COLUMN_TYPE_HOST_APPLICATION_PACKAGE_NAME + "," +
            SessionEntry.COLUMN_NAME_HOST_APPLICATION_VERSION + " " + SessionEntry.COLUMN_TYPE_HOST_APPLICATION_VERSION + "," +
            SessionEntry.COLUMN_NAME_SDK_VERSION + " " + SessionEntry.COLUMN_TYPE_SDK_VERSION + "," +
            SessionEntry.COLUMN_NAME_LICENCE_KEY + " " + SessionEntry.COLUMN_TYPE_LICENCE_KEY + "," +
            SessionEntry.COLUMN_NAME_DOWNLOAD_TOTAL_PACKETS + " " + SessionEntry.COLUMN_TYPE_DOWNLOAD_TOTAL_PACKETS + "," +
            SessionEntry.COLUMN_NAME_UPLOAD_TOTAL_PACKETS + " " + SessionEntry.COLUMN_TYPE_UPLOAD_TOTAL_PACKETS + "," +
            SessionEntry.COLUMN_NAME_PROBES_RECEIVED + " " + SessionEntry.COLUMN_TYPE_PROBES_RECEIVED + "," +
            SessionEntry.COLUMN_NAME_PROBES_LOST + " " + SessionEntry.COLUMN_TYPE_PROBES_LOST + "," +
            SessionEntry.COLUMN_NAME_ECHOS_SENT + " " + SessionEntry.COLUMN_TYPE_ECHOS_SENT + "," +
            SessionEntry.COLUMN_NAME_ECHOS_RECEIVED + " " + SessionEntry.COLUMN_TYPE_ECHOS_RECEIVED + "," +
            SessionEntry.COLUMN_NAME_DOWNLOAD_AVERAGE_SPEED + " " + SessionEntry.COLUMN_TYPE_DOWNLOAD_AVERAGE_SPEED + "," +
            SessionEntry.COLUMN_NAME_UPLOAD_AVERAGE_SPEED + " " + SessionEntry.COLUMN_TYPE_UPLOAD_AVERAGE_SPEED + "," +
            SessionEntry.COLUMN_NAME_NR_STATE + " " + SessionEntry.COLUMN_TYPE_NR_STATE + "," +
            SessionEntry.COLUMN_NAME_LOCATION_REQUEST_TIME + " " + SessionEntry.COLUMN_TYPE_LOCATION_REQUEST_TIME + "," +
            SessionEntry.COLUMN_NAME_SUBSCRIBER_MCC + " " + SessionEntry.COLUMN_TYPE_SUBSCRIBER_MCC + "," +
            SessionEntry.COLUMN_NAME_SUBSCRIBER_MNC + " " + SessionEntry.COLUMN_TYPE_SUBSCRIBER_MNC + "," +
            SessionEntry.COLUMN_NAME_SIM_CARD_NAME + " " + SessionEntry.COLUMN_TYPE_SIM_CARD_NAME + "," +
            SessionEntry.COLUMN_NAME_SERVICE_UPTIME + " " + SessionEntry.COLUMN_TYPE_SERVICE_UPTIME + "," +
            SessionEntry.COLUMN_NAME_SERVICE_STARTED_ON + " " + SessionEntry.COLUMN_TYPE_SERVICE_STARTED_ON + "," +
            SessionEntry.COLUMN_NAME_END_REASON + " " + SessionEntry.COLUMN_TYPE_END_REASON + "," +
            SessionEntry.COLUMN_NAME_LATENCY_MIN + " " + SessionEntry.COLUMN_TYPE_LATENCY_MIN + "," +
            SessionEntry.COLUMN_NAME_DL_SPEED_AVERAGE_DEVIATION + " " + SessionEntry.COLUMN_TYPE_DL_SPEED_AVERAGE_DEVIATION + "," +
            SessionEntry.COLUMN_NAME_UL_SPEED_AVERAGE_DEVIATION + " " + SessionEntry.COLUMN_TYPE_UL_SPEED_AVERAGE_DEVIATION + "," +
            SessionEntry.COLUMN_NAME_DL_BYTES_AVERAGE_DEVIATION + " " + SessionEntry.COLUMN_TYPE_DL_BYTES_AVERAGE_DEVIATION + "," +
            SessionEntry.COLUMN_NAME_UL_BYTES_AVERAGE_DEVIATION + " " + SessionEntry.COLUMN_TYPE_UL_BYTES_AVERAGE_DEVIATION + "," +
            SessionEntry.COLUMN_NAME_DL_PACKETS_AVERAGE_DEVIATION + " " + SessionEntry.COLUMN_TYPE_DL_PACKETS_AVERAGE_DEVIATION + "," +
            SessionEntry.COLUMN_NAME_UL_PACKETS_AVERAGE_DEVIATION + " " + SessionEntry.COLUMN_TYPE_UL_PACKETS_AVERAGE_DEVIATION + "," +
            SessionEntry.COLUMN_NAME_VOICE_CALL + " " + SessionEntry.COLUMN_TYPE_VOICE_CALL + "," +
            SessionEntry.COLUMN_NAME_PROBE_RELATIVE_OWD_AVG + " " + SessionEntry.COLUMN_TYPE_PROBE_RELATIVE_OWD_AVG + "," +
            SessionEntry.COLUMN_NAME_PROBE_RELATIVE_OWD_AVG_DEVIATION + " " + SessionEntry.COLUMN_TYPE_PROBE_RELATIVE_OWD_AVG_DEVIATION + "," +
            SessionEntry.COLUMN_NAME_PROBE_RELATIVE_OWD_MIN + " " + SessionEntry.COLUMN_TYPE_PROBE_RELATIVE_OWD_MIN + "," +
            SessionEntry.COLUMN_NAME_PROBE_RELATIVE_OWD_MAX + " " + SessionEntry.COLUMN_TYPE_PROBE_RELATIVE_OWD_MAX + "," +
            SessionEntry.COLUMN_NAME_ECHOS_OUT_OF_ORDER + " " + SessionEntry.COLUMN_TYPE_ECHOS_OUT_OF_ORDER + "," +
            SessionEntry.COLUMN_NAME_ECHOS_JITTER + " " + SessionEntry.COLUMN_TYPE_ECHOS_JITTER + "," +
            SessionEntry.COLUMN_NAME_ECHO_DUPLICATES + " " + SessionEntry.COLUMN_TYPE_ECHO_DUPLICATES + "," +
            SessionEntry.COLUMN_NAME_ECHO_SERVER_PROCESSING_OFFSET_MIN + " " + SessionEntry.COLUMN_TYPE_ECHO_SERVER_PROCESSING_OFFSET_MIN + "," +
            SessionEntry.COLUMN_NAME_ECHO_SERVER_PROCESSING_OFFSET_MAX + " " + SessionEntry.COLUMN_TYPE_ECHO_SERVER_PROCESSING_OFFSET_MAX + "," +
            SessionEntry.COLUMN_NAME_ECHO_SERVER_PROCESSING_OFFSET_AVG + " " + SessionEntry.COLUMN_TYPE_ECHO_SERVER_PROCESSING_OFFSET_AVG + "," +
            SessionEntry.COLUMN_NAME_CELL_MCC + " " + SessionEntry.COLUMN_TYPE_CELL_MCC + "," +
            SessionEntry.COLUMN_NAME_CELL_MNC + " " + SessionEntry.COLUMN_TYPE_CELL_MNC + "," +
            SessionEntry.COLUMN_NAME_CELL_ID_SECONDARY + " " + SessionEntry.COLUMN_TYPE_CELL_ID_SECONDARY + ")";

    }

    /**
     * Its first twenty columns, batch_id through tile_id, share names, types and SCHEMA order with
     * radio_wcdma, radio_lte and radio_nr. Then come the columns only this table has, followed by
     * the shared location_request_time, first_* and MCC/MNC columns and the identifier tail. Like
     * every table here, it has no key or constraint.
     */
    public static class RadioGsmEntry implements BaseColumns {
        /**
         * Spliced unquoted into SCHEMA after "CREATE TABLE ", so it must stay a plain identifier.
         */
        public static final String TABLE_NAME = "radio_gsm";

        public static final String COLUMN_NAME_BATCH_ID = "batch_id";
        public static final String COLUMN_TYPE_BATCH_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_SENT = "sent";
        public static final String COLUMN_TYPE_SENT = TYPE_INTEGER;

        /**
         * TEXT here and in every radio_* table, but INTEGER in SessionEntry. Writing 42 stores the
         * string "42" in this table.
         */
        public static final String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public static final String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_TEXT;

        public static final String COLUMN_NAME_SESSION_NUMBER = "session_number";
        public static final String COLUMN_TYPE_SESSION_NUMBER = TYPE_INTEGER;

        /**
         * INTEGER, so a Java long is stored whole. The name recurs with the same type in all five
         * radio_* tables but not in session.
         */
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_TYPE_TIMESTAMP = TYPE_INTEGER;

        /**
         * basestation_id, cell_id and area_code are INTEGER. Large identifiers must be read with
         * Cursor.getLong, since getInt keeps only 32 bits.
         */
        public static final String COLUMN_NAME_BASESTATION_ID = "basestation_id";
        public static final String COLUMN_TYPE_BASESTATION_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_ID = "cell_id";
        public static final String COLUMN_TYPE_CELL_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_AREA_CODE = "area_code";
        public static final String COLUMN_TYPE_AREA_CODE = TYPE_INTEGER;

        /**
         * net_type and signal_strength are INTEGER with no CHECK clause, so any whole number, or
         * NULL when omitted, is accepted.
         */
        public static final String COLUMN_NAME_NET_TYPE = "net_type";
        public static final String COLUMN_TYPE_NET_TYPE = TYPE_INTEGER;

        public static final String COLUMN_NAME_SIGNAL_STRENGTH = "signal_strength";
        public static final String COLUMN_TYPE_SIGNAL_STRENGTH = TYPE_INTEGER;

        /**
         * TEXT, so a code written as "05" keeps its leading zero. The name matches the session
         * column, and joins on it compare strings.
         */
        public static final String COLUMN_NAME_NETWORK_MCC = "network_mcc";
        public static final String COLUMN_TYPE_NETWORK_MCC = TYPE_TEXT;

        public static final String COLUMN_NAME_NETWORK_MNC = "network_mnc";
        public static final String COLUMN_TYPE_NETWORK_MNC = TYPE_TEXT;

        /**
         * The location columns repeat SessionEntry's names and types, REAL for coordinates, speed,
         * accuracy and altitude and INTEGER for location_time, but in a different order, with
         * location_accuracy before location_time.
         */
        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_TYPE_LATITUDE = TYPE_REAL;

        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_TYPE_LONGITUDE = TYPE_REAL;

        public static final String COLUMN_NAME_LOCATION_ACCURACY = "location_accuracy";
        public static final String COLUMN_TYPE_LOCATION_ACCURACY = TYPE_REAL;

        public static final String COLUMN_NAME_LOCATION_TIME = "location_time";
        public static final String COLUMN_TYPE_LOCATION_TIME = TYPE_INTEGER;

        public static final String COLUMN_NAME_LOCATION_SPEED = "location_speed";
        public static final String COLUMN_TYPE_LOCATION_SPEED = TYPE_REAL;

        public static final String COLUMN_NAME_ALTITUDE = "altitude";
        public static final String COLUMN_TYPE_ALTITUDE = TYPE_REAL;

        public static final String COLUMN_NAME_ALTITUDE_ACCURACY = "altitude_accuracy";
        public static final String COLUMN_TYPE_ALTITUDE_ACCURACY = TYPE_REAL;

        public static final String COLUMN_NAME_TILE_ID = "tile_id";
        public static final String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;

        /**
         * rssi, ber, receive_power, arfcn and asu are INTEGER and appear in this order right after
         * tile_id in SCHEMA. radio_wcdma puts asu, receive_power and uarfcn in the same slot.
         */
        public static final String COLUMN_NAME_RSSI = "rssi";
        public static final String COLUMN_TYPE_RSSI = TYPE_INTEGER;

        public static final String COLUMN_NAME_BER = "ber";
        public static final String COLUMN_TYPE_BER = TYPE_INTEGER;

        public static final String COLUMN_NAME_RECEIVE_POWER = "receive_power";
        public static final String COLUMN_TYPE_RECEIVE_POWER = TYPE_INTEGER;

        public static final String COLUMN_NAME_ARFCN = "arfcn";
        public static final String COLUMN_TYPE_ARFCN = TYPE_INTEGER;

        public static final String COLUMN_NAME_ASU = "asu";
        public static final String COLUMN_TYPE_ASU = TYPE_INTEGER;

        /**
         * Begins the tail that radio_gsm and radio_wcdma share in the same order:
         * location_request_time, the three first_* columns, the four MCC/MNC columns,
         * cell_info_timestamp, connection_number, device_id and host_application_id.
         */
        public static final String COLUMN_NAME_LOCATION_REQUEST_TIME = "location_request_time";
        public static final String COLUMN_TYPE_LOCATION_REQUEST_TIME = TYPE_INTEGER;

        /**
         * first_nr_sa, first_nr and first_4g are TEXT in all four cellular radio tables. A number
         * written to any of them is kept as its decimal text.
         */
        public static final String COLUMN_NAME_FIRST_NR_SA = "first_nr_sa";
        public static final String COLUMN_TYPE_FIRST_NR_SA = TYPE_TEXT;

        public static final String COLUMN_NAME_FIRST_NR = "first_nr";
        public static final String COLUMN_TYPE_FIRST_NR = TYPE_TEXT;

        public static final String COLUMN_NAME_FIRST_4G = "first_4g";
        public static final String COLUMN_TYPE_FIRST_4G = TYPE_TEXT;

        /**
         * subscriber_mcc, subscriber_mnc, cell_mcc and cell_mnc are TEXT, so values keep leading
         * zeros and compare as strings with the matching session columns.
         */
        public static final String COLUMN_NAME_SUBSCRIBER_MCC = "subscriber_mcc";
        public static final String COLUMN_TYPE_SUBSCRIBER_MCC = TYPE_TEXT;

        public static final String COLUMN_NAME_SUBSCRIBER_MNC = "subscriber_mnc";
        public static final String COLUMN_TYPE_SUBSCRIBER_MNC = TYPE_TEXT;

        public static final String COLUMN_NAME_CELL_MCC = "cell_mcc";
        public static final String COLUMN_TYPE_CELL_MCC = TYPE_TEXT;

        public static final String COLUMN_NAME_CELL_MNC = "cell_mnc";
        public static final String COLUMN_TYPE_CELL_MNC = TYPE_TEXT;

        /**
         * INTEGER and separate from timestamp above. The table stores both with no rule linking
         * their values.
         */
        public static final String COLUMN_NAME_CELL_INFO_TIMESTAMP = "cell_info_timestamp";
        public static final String COLUMN_TYPE_CELL_INFO_TIMESTAMP = TYPE_INTEGER;

        /**
         * device_id and host_application_id are INTEGER and end SCHEMA here, matching the session
         * columns of the same names and types.
         */
        public static final String COLUMN_NAME_DEVICE_ID = "device_id";
        public static final String COLUMN_TYPE_DEVICE_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_HOST_APPLICATION_ID = "host_application_id";
        public static final String COLUMN_TYPE_HOST_APPLICATION_ID = TYPE_INTEGER;

        /**
         * Declared last among the fields, but SCHEMA places it before device_id. The table's
         * column order, which SELECT * and a positional INSERT without a column list follow, comes
         * from SCHEMA and not from field order.
         */
        public static final String COLUMN_NAME_CONNECTION_NUMBER = "connection_number";
        public static final String COLUMN_TYPE_CONNECTION_NUMBER = TYPE_INTEGER;

        /**
         * Expands to "CREATE TABLE radio_gsm(batch_id INTEGER,sent INTEGER,installation_number
         * TEXT,..." and ends with "host_application_id INTEGER)". A new column must be added both
         * as a constant pair and as an entry here, with the closing ")" moved to the new last
         * entry. Running it against an existing radio_gsm table fails, since there is no IF NOT
         * EXISTS.
         */
        public static final String SCHEMA = "CREATE TABLE " + RadioGsmEntry.TABLE_NAME + "(" +
                RadioGsmEntry.COLUMN_NAME_BATCH_ID + " " + RadioGsmEntry.COLUMN_TYPE_BATCH_ID + "," +
                RadioGsmEntry.COLUMN_NAME_SENT + " " + RadioGsmEntry.COLUMN_TYPE_SENT + "," +
                RadioGsmEntry.COLUMN_NAME_INSTALLATION_NUMBER + " " + RadioGsmEntry.COLUMN_TYPE_INSTALLATION_NUMBER + "," +
                RadioGsmEntry.COLUMN_NAME_SESSION_NUMBER + " " + RadioGsmEntry.COLUMN_TYPE_SESSION_NUMBER + "," +
                RadioGsmEntry.COLUMN_NAME_TIMESTAMP + " " + RadioGsmEntry.COLUMN_TYPE_TIMESTAMP + "," +
                RadioGsmEntry.COLUMN_NAME_BASESTATION_ID + " " + RadioGsmEntry.COLUMN_TYPE_BASESTATION_ID + "," +
                RadioGsmEntry.COLUMN_NAME_CELL_ID + " " + RadioGsmEntry.COLUMN_TYPE_CELL_ID + "," +
                RadioGsmEntry.COLUMN_NAME_AREA_CODE + " " + RadioGsmEntry.COLUMN_TYPE_AREA_CODE + "," +
                RadioGsmEntry.COLUMN_NAME_NET_TYPE + " " + RadioGsmEntry.COLUMN_TYPE_NET_TYPE + "," +
                RadioGsmEntry.COLUMN_NAME_SIGNAL_STRENGTH + " " + RadioGsmEntry.COLUMN_TYPE_SIGNAL_STRENGTH + "," +
                RadioGsmEntry.COLUMN_NAME_NETWORK_MCC + " " + RadioGsmEntry.COLUMN_TYPE_NETWORK_MCC + "," +
                RadioGsmEntry.COLUMN_NAME_NETWORK_MNC + " " + RadioGsmEntry.COLUMN_TYPE_NETWORK_MNC + "," +
                RadioGsmEntry.COLUMN_NAME_LATITUDE + " " + RadioGsmEntry.COLUMN_TYPE_LATITUDE + "," +
                RadioGsmEntry.COLUMN_NAME_LONGITUDE + " " + RadioGsmEntry.COLUMN_TYPE_LONGITUDE + "," +
                RadioGsmEntry.COLUMN_NAME_LOCATION_ACCURACY + " " + RadioGsmEntry.COLUMN_TYPE_LOCATION_ACCURACY + "," +
                RadioGsmEntry.COLUMN_NAME_LOCATION_TIME + " " + RadioGsmEntry.COLUMN_TYPE_LOCATION_TIME + "," +
                RadioGsmEntry.COLUMN_NAME_LOCATION_SPEED + " " + RadioGsmEntry.COLUMN_TYPE_LOCATION_SPEED + "," +
                RadioGsmEntry.COLUMN_NAME_ALTITUDE + " " + RadioGsmEntry.COLUMN_TYPE_ALTITUDE + "," +
                RadioGsmEntry.COLUMN_NAME_ALTITUDE_ACCURACY + " " + RadioGsmEntry.COLUMN_TYPE_ALTITUDE_ACCURACY + "," +
                RadioGsmEntry.COLUMN_NAME_TILE_ID + " " + RadioGsmEntry.COLUMN_TYPE_TILE_ID + "," +
                RadioGsmEntry.COLUMN_NAME_RSSI + " " + RadioGsmEntry.COLUMN_TYPE_RSSI + "," +
                RadioGsmEntry.COLUMN_NAME_BER + " " + RadioGsmEntry.COLUMN_TYPE_BER + "," +
                RadioGsmEntry.COLUMN_NAME_RECEIVE_POWER + " " + RadioGsmEntry.COLUMN_TYPE_RECEIVE_POWER + "," +
                RadioGsmEntry.COLUMN_NAME_ARFCN + " " + RadioGsmEntry.COLUMN_TYPE_ARFCN + "," +
                RadioGsmEntry.COLUMN_NAME_ASU + " " + RadioGsmEntry.COLUMN_TYPE_ASU+ "," +
                RadioGsmEntry.COLUMN_NAME_LOCATION_REQUEST_TIME + " " + RadioGsmEntry.COLUMN_TYPE_LOCATION_REQUEST_TIME + "," +
                RadioGsmEntry.COLUMN_NAME_FIRST_NR_SA + " " + RadioGsmEntry.COLUMN_TYPE_FIRST_NR_SA + "," +
                RadioGsmEntry.COLUMN_NAME_FIRST_NR + " " + RadioGsmEntry.COLUMN_TYPE_FIRST_NR + "," +
                RadioGsmEntry.COLUMN_NAME_FIRST_4G + " " + RadioGsmEntry.COLUMN_TYPE_FIRST_4G + "," +
                RadioGsmEntry.COLUMN_NAME_SUBSCRIBER_MCC + " " + RadioGsmEntry.COLUMN_TYPE_SUBSCRIBER_MCC + "," +
                RadioGsmEntry.COLUMN_NAME_SUBSCRIBER_MNC + " " + RadioGsmEntry.COLUMN_TYPE_SUBSCRIBER_MNC + "," +
                RadioGsmEntry.COLUMN_NAME_CELL_MCC + " " + RadioGsmEntry.COLUMN_TYPE_CELL_MCC + "," +
                RadioGsmEntry.COLUMN_NAME_CELL_MNC + " " + RadioGsmEntry.COLUMN_TYPE_CELL_MNC + "," +
                RadioGsmEntry.COLUMN_NAME_CELL_INFO_TIMESTAMP + " " + RadioGsmEntry.COLUMN_TYPE_CELL_INFO_TIMESTAMP + "," +
                RadioGsmEntry.COLUMN_NAME_CONNECTION_NUMBER + " " + RadioGsmEntry.COLUMN_TYPE_CONNECTION_NUMBER + "," +
                RadioGsmEntry.COLUMN_NAME_DEVICE_ID + " " + RadioGsmEntry.COLUMN_TYPE_DEVICE_ID + "," +
                RadioGsmEntry.COLUMN_NAME_HOST_APPLICATION_ID + " " + RadioGsmEntry.COLUMN_TYPE_HOST_APPLICATION_ID + ")";
    }

    /**
     * Follows radio_gsm exactly except for the columns after tile_id: asu, receive_power and
     * uarfcn instead of rssi, ber, receive_power, arfcn and asu. From location_request_time
     * onward, the names, types and SCHEMA order match radio_gsm.
     */
    public static class RadioWcdmaEntry implements BaseColumns {
        public static final String TABLE_NAME = "radio_wcdma";

        public static final String COLUMN_NAME_BATCH_ID = "batch_id";
        public static final String COLUMN_TYPE_BATCH_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_SENT = "sent";
        public static final String COLUMN_TYPE_SENT = TYPE_INTEGER;

        /**
         * TEXT, as in the other radio tables and unlike SessionEntry's INTEGER column of the same
         * name.
         */
        public static final String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public static final String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_TEXT;

        public static final String COLUMN_NAME_SESSION_NUMBER = "session_number";
        public static final String COLUMN_TYPE_SESSION_NUMBER = TYPE_INTEGER;

        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_TYPE_TIMESTAMP = TYPE_INTEGER;

        public static final String COLUMN_NAME_BASESTATION_ID = "basestation_id";
        public static final String COLUMN_TYPE_BASESTATION_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_ID = "cell_id";
        public static final String COLUMN_TYPE_CELL_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_AREA_CODE = "area_code";
        public static final String COLUMN_TYPE_AREA_CODE = TYPE_INTEGER;

        public static final String COLUMN_NAME_NET_TYPE = "net_type";
        public static final String COLUMN_TYPE_NET_TYPE = TYPE_INTEGER;

        public static final String COLUMN_NAME_SIGNAL_STRENGTH = "signal_strength";
        public static final String COLUMN_TYPE_SIGNAL_STRENGTH = TYPE_INTEGER;

        public static final String COLUMN_NAME_NETWORK_MCC = "network_mcc";
        public static final String COLUMN_TYPE_NETWORK_MCC = TYPE_TEXT;

        public static final String COLUMN_NAME_NETWORK_MNC = "network_mnc";
        public static final String COLUMN_TYPE_NETWORK_MNC = TYPE_TEXT;

        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_TYPE_LATITUDE = TYPE_REAL;

        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_TYPE_LONGITUDE = TYPE_REAL;

        public static final String COLUMN_NAME_LOCATION_ACCURACY = "location_accuracy";
        public static final String COLUMN_TYPE_LOCATION_ACCURACY = TYPE_REAL;

        public static final String COLUMN_NAME_LOCATION_TIME = "location_time";
        public static final String COLUMN_TYPE_LOCATION_TIME = TYPE_INTEGER;

        public static final String COLUMN_NAME_LOCATION_SPEED = "location_speed";
        public static final String COLUMN_TYPE_LOCATION_SPEED = TYPE_REAL;

        public static final String COLUMN_NAME_ALTITUDE = "altitude";
        public static final String COLUMN_TYPE_ALTITUDE = TYPE_REAL;

        public static final String COLUMN_NAME_ALTITUDE_ACCURACY = "altitude_accuracy";
        public static final String COLUMN_TYPE_ALTITUDE_ACCURACY = TYPE_REAL;

        public static final String COLUMN_NAME_TILE_ID = "tile_id";
        public static final String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;

        /**
         * asu comes first here, while radio_gsm lists it last of its specific columns. Code that
         * copies rows between the two tables by position would misalign them, but copying by
         * column name is unaffected.
         */
        public static final String COLUMN_NAME_ASU = "asu";
        public static final String COLUMN_TYPE_ASU = TYPE_INTEGER;

        public static final String COLUMN_NAME_RECEIVE_POWER = "receive_power";
        public static final String COLUMN_TYPE_RECEIVE_POWER = TYPE_INTEGER;

        /**
         * INTEGER, and the only column name that radio_wcdma has and the other radio tables do
         * not.
         */
        public static final String COLUMN_NAME_UARFCN = "uarfcn";
        public static final String COLUMN_TYPE_UARFCN = TYPE_INTEGER;

        public static final String COLUMN_NAME_LOCATION_REQUEST_TIME = "location_request_time";
        public static final String COLUMN_TYPE_LOCATION_REQUEST_TIME = TYPE_INTEGER;

        public static final String COLUMN_NAME_FIRST_NR_SA = "first_nr_sa";
        public static final String COLUMN_TYPE_FIRST_NR_SA = TYPE_TEXT;

        public static final String COLUMN_NAME_FIRST_NR = "first_nr";
        public static final String COLUMN_TYPE_FIRST_NR = TYPE_TEXT;

        public static final String COLUMN_NAME_FIRST_4G = "first_4g";
        public static final String COLUMN_TYPE_FIRST_4G = TYPE_TEXT;

        public static final String COLUMN_NAME_SUBSCRIBER_MCC = "subscriber_mcc";
        public static final String COLUMN_TYPE_SUBSCRIBER_MCC = TYPE_TEXT;

        public static final String COLUMN_NAME_SUBSCRIBER_MNC = "subscriber_mnc";
        public static final String COLUMN_TYPE_SUBSCRIBER_MNC = TYPE_TEXT;

        public static final String COLUMN_NAME_CELL_MCC = "cell_mcc";
        public static final String COLUMN_TYPE_CELL_MCC = TYPE_TEXT;

        public static final String COLUMN_NAME_CELL_MNC = "cell_mnc";
        public static final String COLUMN_TYPE_CELL_MNC = TYPE_TEXT;

        /**
         * INTEGER, kept separate from timestamp; the schema places no ordering rule between them.
         */
        public static final String COLUMN_NAME_CELL_INFO_TIMESTAMP = "cell_info_timestamp";
        public static final String COLUMN_TYPE_CELL_INFO_TIMESTAMP = TYPE_INTEGER;

        public static final String COLUMN_NAME_DEVICE_ID = "device_id";
        public static final String COLUMN_TYPE_DEVICE_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_HOST_APPLICATION_ID = "host_application_id";
        public static final String COLUMN_TYPE_HOST_APPLICATION_ID = TYPE_INTEGER;

        /**
         * As in radio_gsm, declared after host_application_id but placed by SCHEMA before
         * device_id, so the table's column order differs from the field order.
         */
        public static final String COLUMN_NAME_CONNECTION_NUMBER = "connection_number";
        public static final String COLUMN_TYPE_CONNECTION_NUMBER = TYPE_INTEGER;

        /**
         * Concatenates the WCDMA columns into "CREATE TABLE radio_wcdma(batch_id
         * INTEGER,...,host_application_id INTEGER)". The last entry closes the list with ")", and
         * every earlier entry ends with ",".
         */
        public static final String SCHEMA = "CREATE TABLE " + RadioWcdmaEntry.TABLE_NAME + "(" +
                RadioWcdmaEntry.COLUMN_NAME_BATCH_ID + " " + RadioWcdmaEntry.COLUMN_TYPE_BATCH_ID + "," +
                RadioWcdmaEntry.COLUMN_NAME_SENT + " " + RadioWcdmaEntry.COLUMN_TYPE_SENT + "," +
                RadioWcdmaEntry.COLUMN_NAME_INSTALLATION_NUMBER + " " + RadioWcdmaEntry.COLUMN_TYPE_INSTALLATION_NUMBER + "," +
                RadioWcdmaEntry.COLUMN_NAME_SESSION_NUMBER + " " + RadioWcdmaEntry.COLUMN_TYPE_SESSION_NUMBER + "," +
                RadioWcdmaEntry.COLUMN_NAME_TIMESTAMP + " " + RadioWcdmaEntry.COLUMN_TYPE_TIMESTAMP + "," +
                RadioWcdmaEntry.COLUMN_NAME_BASESTATION_ID + " " + RadioWcdmaEntry.COLUMN_TYPE_BASESTATION_ID + "," +
                RadioWcdmaEntry.COLUMN_NAME_CELL_ID + " " + RadioWcdmaEntry.COLUMN_TYPE_CELL_ID + "," +
                RadioWcdmaEntry.COLUMN_NAME_AREA_CODE + " " + RadioWcdmaEntry.COLUMN_TYPE_AREA_CODE + "," +
                RadioWcdmaEntry.COLUMN_NAME_NET_TYPE + " " + RadioWcdmaEntry.COLUMN_TYPE_NET_TYPE + "," +
                RadioWcdmaEntry.COLUMN_NAME_SIGNAL_STRENGTH + " " + RadioWcdmaEntry.COLUMN_TYPE_SIGNAL_STRENGTH + "," +
                RadioWcdmaEntry.COLUMN_NAME_NETWORK_MCC + " " + RadioWcdmaEntry.COLUMN_TYPE_NETWORK_MCC + "," +
                RadioWcdmaEntry.COLUMN_NAME_NETWORK_MNC + " " + RadioWcdmaEntry.COLUMN_TYPE_NETWORK_MNC + "," +
                RadioWcdmaEntry.COLUMN_NAME_LATITUDE + " " + RadioWcdmaEntry.COLUMN_TYPE_LATITUDE + "," +
                RadioWcdmaEntry.COLUMN_NAME_LONGITUDE + " " + RadioWcdmaEntry.COLUMN_TYPE_LONGITUDE + "," +
                RadioWcdmaEntry.COLUMN_NAME_LOCATION_ACCURACY + " " + RadioWcdmaEntry.COLUMN_TYPE_LOCATION_ACCURACY + "," +
                RadioWcdmaEntry.COLUMN_NAME_LOCATION_TIME + " " + RadioWcdmaEntry.COLUMN_TYPE_LOCATION_TIME + "," +
                RadioWcdmaEntry.COLUMN_NAME_LOCATION_SPEED + " " + RadioWcdmaEntry.COLUMN_TYPE_LOCATION_SPEED + "," +
                RadioWcdmaEntry.COLUMN_NAME_ALTITUDE + " " + RadioWcdmaEntry.COLUMN_TYPE_ALTITUDE + "," +
                RadioWcdmaEntry.COLUMN_NAME_ALTITUDE_ACCURACY + " " + RadioWcdmaEntry.COLUMN_TYPE_ALTITUDE_ACCURACY + "," +
                RadioWcdmaEntry.COLUMN_NAME_TILE_ID + " " + RadioWcdmaEntry.COLUMN_TYPE_TILE_ID + "," +
                RadioWcdmaEntry.COLUMN_NAME_ASU + " " + RadioWcdmaEntry.COLUMN_TYPE_ASU+ "," +
                RadioWcdmaEntry.COLUMN_NAME_RECEIVE_POWER + " " + RadioWcdmaEntry.COLUMN_TYPE_RECEIVE_POWER + "," +
                RadioWcdmaEntry.COLUMN_NAME_UARFCN + " " + RadioWcdmaEntry.COLUMN_TYPE_UARFCN + "," +
                RadioWcdmaEntry.COLUMN_NAME_LOCATION_REQUEST_TIME + " " + RadioWcdmaEntry.COLUMN_TYPE_LOCATION_REQUEST_TIME + "," +
                RadioWcdmaEntry.COLUMN_NAME_FIRST_NR_SA + " " + RadioWcdmaEntry.COLUMN_TYPE_FIRST_NR_SA + "," +
                RadioWcdmaEntry.COLUMN_NAME_FIRST_NR + " " + RadioWcdmaEntry.COLUMN_TYPE_FIRST_NR + "," +
                RadioWcdmaEntry.COLUMN_NAME_FIRST_4G + " " + RadioWcdmaEntry.COLUMN_TYPE_FIRST_4G + "," +
                RadioWcdmaEntry.COLUMN_NAME_SUBSCRIBER_MCC + " " + RadioWcdmaEntry.COLUMN_TYPE_SUBSCRIBER_MCC + "," +
                RadioWcdmaEntry.COLUMN_NAME_SUBSCRIBER_MNC + " " + RadioWcdmaEntry.COLUMN_TYPE_SUBSCRIBER_MNC + "," +
                RadioWcdmaEntry.COLUMN_NAME_CELL_MCC + " " + RadioWcdmaEntry.COLUMN_TYPE_CELL_MCC + "," +
                RadioWcdmaEntry.COLUMN_NAME_CELL_MNC + " " + RadioWcdmaEntry.COLUMN_TYPE_CELL_MNC + "," +
                RadioWcdmaEntry.COLUMN_NAME_CELL_INFO_TIMESTAMP + " " + RadioWcdmaEntry.COLUMN_TYPE_CELL_INFO_TIMESTAMP + "," +
                RadioWcdmaEntry.COLUMN_NAME_CONNECTION_NUMBER + " " + RadioWcdmaEntry.COLUMN_TYPE_CONNECTION_NUMBER + "," +
                RadioWcdmaEntry.COLUMN_NAME_DEVICE_ID + " " + RadioWcdmaEntry.COLUMN_TYPE_DEVICE_ID + "," +
                RadioWcdmaEntry.COLUMN_NAME_HOST_APPLICATION_ID + " " + RadioWcdmaEntry.COLUMN_TYPE_HOST_APPLICATION_ID + ")";
    }

    /**
     * Shares the twenty leading columns with radio_gsm. Then come LTE-specific measurement,
     * availability, bandwidth and band columns, mixed in with the shared first_*, MCC/MNC and
     * identifier columns. Here SCHEMA follows field order throughout.
     */
    public static class RadioLteEntry implements BaseColumns {
        public static final String TABLE_NAME = "radio_lte";

        public static final String COLUMN_NAME_BATCH_ID = "batch_id";
        public static final String COLUMN_TYPE_BATCH_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_SENT = "sent";
        public static final String COLUMN_TYPE_SENT = TYPE_INTEGER;

        /**
         * TEXT, matching the other radio tables; SessionEntry declares INTEGER under this name.
         */
        public static final String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public static final String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_TEXT;

        public static final String COLUMN_NAME_SESSION_NUMBER = "session_number";
        public static final String COLUMN_TYPE_SESSION_NUMBER = TYPE_INTEGER;

        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_TYPE_TIMESTAMP = TYPE_INTEGER;

        public static final String COLUMN_NAME_BASESTATION_ID = "basestation_id";
        public static final String COLUMN_TYPE_BASESTATION_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_ID = "cell_id";
        public static final String COLUMN_TYPE_CELL_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_AREA_CODE = "area_code";
        public static final String COLUMN_TYPE_AREA_CODE = TYPE_INTEGER;

        public static final String COLUMN_NAME_NET_TYPE = "net_type";
        public static final String COLUMN_TYPE_NET_TYPE = TYPE_INTEGER;

        public static final String COLUMN_NAME_SIGNAL_STRENGTH = "signal_strength";
        public static final String COLUMN_TYPE_SIGNAL_STRENGTH = TYPE_INTEGER;

        public static final String COLUMN_NAME_NETWORK_MCC = "network_mcc";
        public static final String COLUMN_TYPE_NETWORK_MCC = TYPE_TEXT;

        public static final String COLUMN_NAME_NETWORK_MNC = "network_mnc";
        public static final String COLUMN_TYPE_NETWORK_MNC = TYPE_TEXT;

        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_TYPE_LATITUDE = TYPE_REAL;

        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_TYPE_LONGITUDE = TYPE_REAL;

        public static final String COLUMN_NAME_LOCATION_ACCURACY = "location_accuracy";
        public static final String COLUMN_TYPE_LOCATION_ACCURACY = TYPE_REAL;

        public static final String COLUMN_NAME_LOCATION_TIME = "location_time";
        public static final String COLUMN_TYPE_LOCATION_TIME = TYPE_INTEGER;

        public static final String COLUMN_NAME_LOCATION_SPEED = "location_speed";
        public static final String COLUMN_TYPE_LOCATION_SPEED = TYPE_REAL;

        public static final String COLUMN_NAME_ALTITUDE = "altitude";
        public static final String COLUMN_TYPE_ALTITUDE = TYPE_REAL;

        public static final String COLUMN_NAME_ALTITUDE_ACCURACY = "altitude_accuracy";
        public static final String COLUMN_TYPE_ALTITUDE_ACCURACY = TYPE_REAL;

        public static final String COLUMN_NAME_TILE_ID = "tile_id";
        public static final String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_ASU = "asu";
        public static final String COLUMN_TYPE_ASU = TYPE_INTEGER;

        /**
         * rsrq, rsrp, cqi, rssnr and dbm are INTEGER. A fractional value such as -10.5 cannot
         * convert without loss and is stored as REAL, so Cursor.getType can vary between rows.
         */
        public static final String COLUMN_NAME_RSRQ = "rsrq";
        public static final String COLUMN_TYPE_RSRQ = TYPE_INTEGER;

        public static final String COLUMN_NAME_RSRP = "rsrp";
        public static final String COLUMN_TYPE_RSRP = TYPE_INTEGER;

        public static final String COLUMN_NAME_CQI = "cqi";
        public static final String COLUMN_TYPE_CQI = TYPE_INTEGER;

        public static final String COLUMN_NAME_RSSNR = "rssnr";
        public static final String COLUMN_TYPE_RSSNR = TYPE_INTEGER;

        public static final String COLUMN_NAME_DBM = "dbm";
        public static final String COLUMN_TYPE_DBM = TYPE_INTEGER;

        /**
         * INTEGER. Appears only in this table; each other cellular table has its own differently
         * named column in this place.
         */
        public static final String COLUMN_NAME_EARFCN = "earfcn";
        public static final String COLUMN_TYPE_EARFCN = TYPE_INTEGER;

        /**
         * INTEGER with no CHECK clause, so any whole number or NULL is accepted.
         */
        public static final String COLUMN_NAME_CARRIER_AGGREGATION = "carrier_aggregation";
        public static final String COLUMN_TYPE_CARRIER_AGGREGATION = TYPE_INTEGER;

        public static final String COLUMN_NAME_LOCATION_REQUEST_TIME = "location_request_time";
        public static final String COLUMN_TYPE_LOCATION_REQUEST_TIME = TYPE_INTEGER;

        /**
         * INTEGER, placed after location_request_time in SCHEMA, unlike radio_gsm where
         * location_request_time is followed directly by first_nr_sa.
         */
        public static final String COLUMN_NAME_TIMING_ADVANCE = "timing_advance";
        public static final String COLUMN_TYPE_TIMING_ADVANCE = TYPE_INTEGER;

        /**
         * endc_available and nr_available are INTEGER. SQLite has no boolean storage class, so
         * whatever is written is kept as a number.
         */
        public static final String COLUMN_NAME_ENDC_AVAILABLE = "endc_available";
        public static final String COLUMN_TYPE_ENDC_AVAILABLE = TYPE_INTEGER;

        public static final String COLUMN_NAME_NR_AVAILABLE = "nr_available";
        public static final String COLUMN_TYPE_NR_AVAILABLE = TYPE_INTEGER;

        /**
         * TEXT, the same name and type as in SessionEntry, so values from both tables compare as
         * strings.
         */
        public static final String COLUMN_NAME_NR_STATE = "nr_state";
        public static final String COLUMN_TYPE_NR_STATE = TYPE_TEXT;

        /**
         * INTEGER, stored independently of basestation_id and cell_id; the schema links no column
         * to another.
         */
        public static final String COLUMN_NAME_SECTOR_ID = "sector_id";
        public static final String COLUMN_TYPE_SECTOR_ID = TYPE_INTEGER;

        /**
         * first_nr_sa, first_nr and first_4g are TEXT, as in the other cellular radio tables.
         */
        public static final String COLUMN_NAME_FIRST_NR_SA = "first_nr_sa";
        public static final String COLUMN_TYPE_FIRST_NR_SA = TYPE_TEXT;

        public static final String COLUMN_NAME_FIRST_NR = "first_nr";
        public static final String COLUMN_TYPE_FIRST_NR = TYPE_TEXT;

        public static final String COLUMN_NAME_FIRST_4G = "first_4g";
        public static final String COLUMN_TYPE_FIRST_4G = TYPE_TEXT;

        /**
         * subscriber_mcc, subscriber_mnc, cell_mcc and cell_mnc are TEXT and keep leading zeros.
         */
        public static final String COLUMN_NAME_SUBSCRIBER_MCC = "subscriber_mcc";
        public static final String COLUMN_TYPE_SUBSCRIBER_MCC = TYPE_TEXT;

        public static final String COLUMN_NAME_SUBSCRIBER_MNC = "subscriber_mnc";
        public static final String COLUMN_TYPE_SUBSCRIBER_MNC = TYPE_TEXT;

        public static final String COLUMN_NAME_CELL_MCC = "cell_mcc";
        public static final String COLUMN_TYPE_CELL_MCC = TYPE_TEXT;

        public static final String COLUMN_NAME_CELL_MNC = "cell_mnc";
        public static final String COLUMN_TYPE_CELL_MNC = TYPE_TEXT;

        /**
         * INTEGER, separate from timestamp, and placed right before bandwidth_1 in SCHEMA.
         */
        public static final String COLUMN_NAME_CELL_INFO_TIMESTAMP = "cell_info_timestamp";
        public static final String COLUMN_TYPE_CELL_INFO_TIMESTAMP = TYPE_INTEGER;

        /**
         * bandwidth_1 through bandwidth_5 are five separate INTEGER columns rather than a list.
         * Any that an insert omits are NULL, so a reader must handle NULL in each slot.
         */
        public static final String COLUMN_NAME_BANDWIDTH_1 = "bandwidth_1";
        public static final String COLUMN_TYPE_BANDWIDTH_1 = TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH_2 = "bandwidth_2";
        public static final String COLUMN_TYPE_BANDWIDTH_2 = TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH_3 = "bandwidth_3";
        public static final String COLUMN_TYPE_BANDWIDTH_3 = TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH_4 = "bandwidth_4";
        public static final String COLUMN_TYPE_BANDWIDTH_4 = TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH_5 = "bandwidth_5";
        public static final String COLUMN_TYPE_BANDWIDTH_5 = TYPE_INTEGER;

        /**
         * bandwidth_sum and bandwidth_count are plain INTEGER columns like the five above. Nothing
         * in the schema ties their values to those columns, so any agreement between them depends
         * on the code that writes the row.
         */
        public static final String COLUMN_NAME_BANDWIDTH_SUM = "bandwidth_sum";
        public static final String COLUMN_TYPE_BANDWIDTH_SUM = TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH_COUNT = "bandwidth_count";
        public static final String COLUMN_TYPE_BANDWIDTH_COUNT = TYPE_INTEGER;

        /**
         * INTEGER, placed after bandwidth_count in SCHEMA.
         */
        public static final String COLUMN_NAME_PCI = "pci";
        public static final String COLUMN_TYPE_PCI = TYPE_INTEGER;

        /**
         * INTEGER with no constraint; the same name and type appear in radio_nr.
         */
        public static final String COLUMN_NAME_PRIMARY_CELL = "primary_cell";
        public static final String COLUMN_TYPE_PRIMARY_CELL = TYPE_INTEGER;

        /**
         * Here the field order and SCHEMA order agree, so connection_number sits after
         * primary_cell. In radio_gsm and radio_wcdma it comes just before device_id.
         */
        public static final String COLUMN_NAME_CONNECTION_NUMBER = "connection_number";
        public static final String COLUMN_TYPE_CONNECTION_NUMBER = TYPE_INTEGER;

        /**
         * cell_band_1 through cell_band_5 are INTEGER and follow connection_number in SCHEMA. Any
         * slot left out of an insert is NULL.
         */
        public static final String COLUMN_NAME_CELL_BAND_1 = "cell_band_1";
        public static final String COLUMN_TYPE_CELL_BAND_1 = TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_BAND_2 = "cell_band_2";
        public static final String COLUMN_TYPE_CELL_BAND_2 = TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_BAND_3 = "cell_band_3";
        public static final String COLUMN_TYPE_CELL_BAND_3 = TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_BAND_4 = "cell_band_4";
        public static final String COLUMN_TYPE_CELL_BAND_4 = TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_BAND_5 = "cell_band_5";
        public static final String COLUMN_TYPE_CELL_BAND_5 = TYPE_INTEGER;

        /**
         * Distinct from bandwidth_1 through bandwidth_5 and bandwidth_sum; SELECT bandwidth
         * returns only this column, never one of the numbered ones.
         */
        public static final String COLUMN_NAME_BANDWIDTH = "bandwidth";
        public static final String COLUMN_TYPE_BANDWIDTH = TYPE_INTEGER;

        /**
         * display_info and override_display_info are INTEGER and appear with the same names and
         * types in radio_nr.
         */
        public static final String COLUMN_NAME_DISPLAY_INFO = "display_info";
        public static final String COLUMN_TYPE_DISPLAY_INFO = TYPE_INTEGER;

        public static final String COLUMN_NAME_OVERRIDE_DISPLAY_INFO = "override_display_info";
        public static final String COLUMN_TYPE_OVERRIDE_DISPLAY_INFO = TYPE_INTEGER;

        /**
         * device_id and host_application_id close SCHEMA here, with the same names and INTEGER
         * type as in session.
         */
        public static final String COLUMN_NAME_DEVICE_ID = "device_id";
        public static final String COLUMN_TYPE_DEVICE_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_HOST_APPLICATION_ID = "host_application_id";
        public static final String COLUMN_TYPE_HOST_APPLICATION_ID = TYPE_INTEGER;


        /**
         * Produces "CREATE TABLE radio_lte(batch_id INTEGER,...,override_display_info
         * INTEGER,device_id INTEGER,host_application_id INTEGER)". Every constant pair above has
         * an entry here, in field order. A new column needs a matching entry, and the closing ")"
         * has to move to the new last entry.
         */
        public static final String SCHEMA = "CREATE TABLE " + RadioLteEntry.TABLE_NAME + "(" +
                RadioLteEntry.COLUMN_NAME_BATCH_ID + " " + RadioLteEntry.COLUMN_TYPE_BATCH_ID + "," +
                RadioLteEntry.COLUMN_NAME_SENT + " " + RadioLteEntry.COLUMN_TYPE_SENT + "," +
                RadioLteEntry.COLUMN_NAME_INSTALLATION_NUMBER + " " + RadioLteEntry.COLUMN_TYPE_INSTALLATION_NUMBER + "," +
                RadioLteEntry.COLUMN_NAME_SESSION_NUMBER + " " + RadioLteEntry.COLUMN_TYPE_SESSION_NUMBER + "," +
                RadioLteEntry.COLUMN_NAME_TIMESTAMP + " " + RadioLteEntry.COLUMN_TYPE_TIMESTAMP + "," +
                RadioLteEntry.COLUMN_NAME_BASESTATION_ID + " " + RadioLteEntry.COLUMN_TYPE_BASESTATION_ID + "," +
                RadioLteEntry.COLUMN_NAME_CELL_ID + " " + RadioLteEntry.COLUMN_TYPE_CELL_ID + "," +
                RadioLteEntry.COLUMN_NAME_AREA_CODE + " " + RadioLteEntry.COLUMN_TYPE_AREA_CODE + "," +
                RadioLteEntry.COLUMN_NAME_NET_TYPE + " " + RadioLteEntry.COLUMN_TYPE_NET_TYPE + "," +
                RadioLteEntry.COLUMN_NAME_SIGNAL_STRENGTH + " " + RadioLteEntry.COLUMN_TYPE_SIGNAL_STRENGTH + "," +
                RadioLteEntry.COLUMN_NAME_NETWORK_MCC + " " + RadioLteEntry.COLUMN_TYPE_NETWORK_MCC + "," +
                RadioLteEntry.COLUMN_NAME_NETWORK_MNC + " " + RadioLteEntry.COLUMN_TYPE_NETWORK_MNC + "," +
                RadioLteEntry.COLUMN_NAME_LATITUDE + " " + RadioLteEntry.COLUMN_TYPE_LATITUDE + "," +
                RadioLteEntry.COLUMN_NAME_LONGITUDE + " " + RadioLteEntry.COLUMN_TYPE_LONGITUDE + "," +
                RadioLteEntry.COLUMN_NAME_LOCATION_ACCURACY + " " + RadioLteEntry.COLUMN_TYPE_LOCATION_ACCURACY + "," +
                RadioLteEntry.COLUMN_NAME_LOCATION_TIME + " " + RadioLteEntry.COLUMN_TYPE_LOCATION_TIME + "," +
                RadioLteEntry.COLUMN_NAME_LOCATION_SPEED + " " + RadioLteEntry.COLUMN_TYPE_LOCATION_SPEED + "," +
                RadioLteEntry.COLUMN_NAME_ALTITUDE + " " + RadioLteEntry.COLUMN_TYPE_ALTITUDE + "," +
                RadioLteEntry.COLUMN_NAME_ALTITUDE_ACCURACY + " " + RadioLteEntry.COLUMN_TYPE_ALTITUDE_ACCURACY + "," +
                RadioLteEntry.COLUMN_NAME_TILE_ID + " " + RadioLteEntry.COLUMN_TYPE_TILE_ID + "," +
                RadioLteEntry.COLUMN_NAME_ASU + " " + RadioLteEntry.COLUMN_TYPE_ASU + "," +
                RadioLteEntry.COLUMN_NAME_RSRQ + " " + RadioLteEntry.COLUMN_TYPE_RSRQ + "," +
                RadioLteEntry.COLUMN_NAME_RSRP + " " + RadioLteEntry.COLUMN_TYPE_RSRP + "," +
                RadioLteEntry.COLUMN_NAME_CQI + " " + RadioLteEntry.COLUMN_TYPE_CQI + "," +
                RadioLteEntry.COLUMN_NAME_RSSNR + " " + RadioLteEntry.COLUMN_TYPE_RSSNR + "," +
                RadioLteEntry.COLUMN_NAME_DBM + " " + RadioLteEntry.COLUMN_TYPE_DBM + "," +
                RadioLteEntry.COLUMN_NAME_EARFCN + " " + RadioLteEntry.COLUMN_TYPE_EARFCN + "," +
                RadioLteEntry.COLUMN_NAME_CARRIER_AGGREGATION + " " + RadioLteEntry.COLUMN_TYPE_CARRIER_AGGREGATION + "," +
                RadioLteEntry.COLUMN_NAME_LOCATION_REQUEST_TIME + " " + RadioLteEntry.COLUMN_TYPE_LOCATION_REQUEST_TIME + "," +
                RadioLteEntry.COLUMN_NAME_TIMING_ADVANCE + " " + RadioLteEntry.COLUMN_TYPE_TIMING_ADVANCE + "," +
                RadioLteEntry.COLUMN_NAME_ENDC_AVAILABLE + " " + RadioLteEntry.COLUMN_TYPE_ENDC_AVAILABLE + "," +
                RadioLteEntry.COLUMN_NAME_NR_AVAILABLE + " " + RadioLteEntry.COLUMN_TYPE_NR_AVAILABLE + "," +
                RadioLteEntry.COLUMN_NAME_NR_STATE + " " + RadioLteEntry.COLUMN_TYPE_NR_STATE + "," +
                RadioLteEntry.COLUMN_NAME_SECTOR_ID + " " + RadioLteEntry.COLUMN_TYPE_SECTOR_ID + "," +
                RadioLteEntry.COLUMN_NAME_FIRST_NR_SA + " " + RadioLteEntry.COLUMN_TYPE_FIRST_NR_SA + "," +
                RadioLteEntry.COLUMN_NAME_FIRST_NR + " " + RadioLteEntry.COLUMN_TYPE_FIRST_NR + "," +
                RadioLteEntry.COLUMN_NAME_FIRST_4G + " " + RadioLteEntry.COLUMN_TYPE_FIRST_4G + "," +
                RadioLteEntry.COLUMN_NAME_SUBSCRIBER_MCC + " " + RadioLteEntry.COLUMN_TYPE_SUBSCRIBER_MCC + "," +
                RadioLteEntry.COLUMN_NAME_SUBSCRIBER_MNC + " " + RadioLteEntry.COLUMN_TYPE_SUBSCRIBER_MNC + "," +
                RadioLteEntry.COLUMN_NAME_CELL_MCC + " " + RadioLteEntry.COLUMN_TYPE_CELL_MCC + "," +
                RadioLteEntry.COLUMN_NAME_CELL_MNC + " " + RadioLteEntry.COLUMN_TYPE_CELL_MNC + "," +
                RadioLteEntry.COLUMN_NAME_CELL_INFO_TIMESTAMP + " " + RadioLteEntry.COLUMN_TYPE_CELL_INFO_TIMESTAMP + "," +
                RadioLteEntry.COLUMN_NAME_BANDWIDTH_1 + " " + RadioLteEntry.COLUMN_TYPE_BANDWIDTH_1 + "," +
                RadioLteEntry.COLUMN_NAME_BANDWIDTH_2 + " " + RadioLteEntry.COLUMN_TYPE_BANDWIDTH_2 + "," +
                RadioLteEntry.COLUMN_NAME_BANDWIDTH_3 + " " + RadioLteEntry.COLUMN_TYPE_BANDWIDTH_3 + "," +
                RadioLteEntry.COLUMN_NAME_BANDWIDTH_4 + " " + RadioLteEntry.COLUMN_TYPE_BANDWIDTH_4 + "," +
                RadioLteEntry.COLUMN_NAME_BANDWIDTH_5 + " " + RadioLteEntry.COLUMN_TYPE_BANDWIDTH_5 + "," +
                RadioLteEntry.COLUMN_NAME_BANDWIDTH_SUM + " " + RadioLteEntry.COLUMN_TYPE_BANDWIDTH_SUM + "," +
                RadioLteEntry.COLUMN_NAME_BANDWIDTH_COUNT + " " + RadioLteEntry.COLUMN_TYPE_BANDWIDTH_COUNT + "," +
                RadioLteEntry.COLUMN_NAME_PCI + " " + RadioLteEntry.COLUMN_TYPE_PCI + "," +
                RadioLteEntry.COLUMN_NAME_PRIMARY_CELL + " " + RadioLteEntry.COLUMN_TYPE_PRIMARY_CELL + "," +
                RadioLteEntry.COLUMN_NAME_CONNECTION_NUMBER + " " + RadioLteEntry.COLUMN_TYPE_CONNECTION_NUMBER + "," +
                RadioLteEntry.COLUMN_NAME_CELL_BAND_1 + " " + RadioLteEntry.COLUMN_TYPE_CELL_BAND_1 + "," +
                RadioLteEntry.COLUMN_NAME_CELL_BAND_2 + " " + RadioLteEntry.COLUMN_TYPE_CELL_BAND_2 + "," +
                RadioLteEntry.COLUMN_NAME_CELL_BAND_3 + " " + RadioLteEntry.COLUMN_TYPE_CELL_BAND_3 + "," +
                RadioLteEntry.COLUMN_NAME_CELL_BAND_4 + " " + RadioLteEntry.COLUMN_TYPE_CELL_BAND_4 + "," +
                RadioLteEntry.COLUMN_NAME_CELL_BAND_5 + " " + RadioLteEntry.COLUMN_TYPE_CELL_BAND_5 + "," +
                RadioLteEntry.COLUMN_NAME_BANDWIDTH + " " + RadioLteEntry.COLUMN_TYPE_BANDWIDTH + "," +
                RadioLteEntry.COLUMN_NAME_DISPLAY_INFO + " " + RadioLteEntry.COLUMN_TYPE_DISPLAY_INFO + "," +
                RadioLteEntry.COLUMN_NAME_OVERRIDE_DISPLAY_INFO + " " + RadioLteEntry.COLUMN_TYPE_OVERRIDE_DISPLAY_INFO + "," +
                RadioLteEntry.COLUMN_NAME_DEVICE_ID + " " + RadioLteEntry.COLUMN_TYPE_DEVICE_ID + "," +
                RadioLteEntry.COLUMN_NAME_HOST_APPLICATION_ID + " " + RadioLteEntry.COLUMN_TYPE_HOST_APPLICATION_ID + ")";
    }

    /**
     * Shares the twenty leading columns with the other cellular tables and, with radio_lte, the
     * primary_cell, bandwidth, cell_band and display_info columns. SCHEMA moves connection_number
     * to after bandwidth_count, away from its field position.
     */
    public static class RadioNrEntry implements BaseColumns {
        public static final String TABLE_NAME = "radio_nr";

        public static final String COLUMN_NAME_BATCH_ID = "batch_id";
        public static final String COLUMN_TYPE_BATCH_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_SENT = "sent";
        public static final String COLUMN_TYPE_SENT = TYPE_INTEGER;

        /**
         * TEXT, as in the other radio tables, while SessionEntry uses INTEGER.
         */
        public static final String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public static final String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_TEXT;

        public static final String COLUMN_NAME_SESSION_NUMBER = "session_number";
        public static final String COLUMN_TYPE_SESSION_NUMBER = TYPE_INTEGER;

        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_TYPE_TIMESTAMP = TYPE_INTEGER;

        public static final String COLUMN_NAME_BASESTATION_ID = "basestation_id";
        public static final String COLUMN_TYPE_BASESTATION_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_ID = "cell_id";
        public static final String COLUMN_TYPE_CELL_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_AREA_CODE = "area_code";
        public static final String COLUMN_TYPE_AREA_CODE = TYPE_INTEGER;

        public static final String COLUMN_NAME_NET_TYPE = "net_type";
        public static final String COLUMN_TYPE_NET_TYPE = TYPE_INTEGER;

        public static final String COLUMN_NAME_SIGNAL_STRENGTH = "signal_strength";
        public static final String COLUMN_TYPE_SIGNAL_STRENGTH = TYPE_INTEGER;

        public static final String COLUMN_NAME_NETWORK_MCC = "network_mcc";
        public static final String COLUMN_TYPE_NETWORK_MCC = TYPE_TEXT;

        public static final String COLUMN_NAME_NETWORK_MNC = "network_mnc";
        public static final String COLUMN_TYPE_NETWORK_MNC = TYPE_TEXT;

        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_TYPE_LATITUDE = TYPE_REAL;

        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_TYPE_LONGITUDE = TYPE_REAL;

        public static final String COLUMN_NAME_LOCATION_ACCURACY = "location_accuracy";
        public static final String COLUMN_TYPE_LOCATION_ACCURACY = TYPE_REAL;

        public static final String COLUMN_NAME_LOCATION_TIME = "location_time";
        public static final String COLUMN_TYPE_LOCATION_TIME = TYPE_INTEGER;

        public static final String COLUMN_NAME_LOCATION_SPEED = "location_speed";
        public static final String COLUMN_TYPE_LOCATION_SPEED = TYPE_REAL;

        public static final String COLUMN_NAME_ALTITUDE = "altitude";
        public static final String COLUMN_TYPE_ALTITUDE = TYPE_REAL;

        public static final String COLUMN_NAME_ALTITUDE_ACCURACY = "altitude_accuracy";
        public static final String COLUMN_TYPE_ALTITUDE_ACCURACY = TYPE_REAL;

        public static final String COLUMN_NAME_TILE_ID = "tile_id";
        public static final String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;

        /**
         * INTEGER; read it with Cursor.getLong, because getInt keeps only the low 32 bits and
         * 4294967297 would come back as 1.
         */
        public static final String COLUMN_NAME_NCI = "nci";
        public static final String COLUMN_TYPE_NCI = TYPE_INTEGER;

        public static final String COLUMN_NAME_ASU = "asu";
        public static final String COLUMN_TYPE_ASU = TYPE_INTEGER;

        /**
         * csi_rsrq, csi_rsrp and csi_sinr are INTEGER, followed in SCHEMA by ss_rsrq, ss_rsrp and
         * ss_sinr of the same type.
         */
        public static final String COLUMN_NAME_CSI_RSRQ = "csi_rsrq";
        public static final String COLUMN_TYPE_CSI_RSRQ = TYPE_INTEGER;

        public static final String COLUMN_NAME_CSI_RSRP = "csi_rsrp";
        public static final String COLUMN_TYPE_CSI_RSRP = TYPE_INTEGER;

        public static final String COLUMN_NAME_CSI_SINR = "csi_sinr";
        public static final String COLUMN_TYPE_CSI_SINR = TYPE_INTEGER;

        /**
         * The ss_* trio mirrors the csi_* trio name for name. Both sets are stored independently,
         * so NULL in one set says nothing about the other.
         */
        public static final String COLUMN_NAME_SS_RSRQ = "ss_rsrq";
        public static final String COLUMN_TYPE_SS_RSRQ = TYPE_INTEGER;

        public static final String COLUMN_NAME_SS_RSRP = "ss_rsrp";
        public static final String COLUMN_TYPE_SS_RSRP = TYPE_INTEGER;

        public static final String COLUMN_NAME_SS_SINR = "ss_sinr";
        public static final String COLUMN_TYPE_SS_SINR = TYPE_INTEGER;

        /**
         * INTEGER, the same name and type as in radio_lte.
         */
        public static final String COLUMN_NAME_DBM = "dbm";
        public static final String COLUMN_TYPE_DBM = TYPE_INTEGER;

        /**
         * INTEGER, and a name found only in this table.
         */
        public static final String COLUMN_NAME_NRARFCN = "nrarfcn";
        public static final String COLUMN_TYPE_NRARFCN = TYPE_INTEGER;

        public static final String COLUMN_NAME_LOCATION_REQUEST_TIME = "location_request_time";
        public static final String COLUMN_TYPE_LOCATION_REQUEST_TIME = TYPE_INTEGER;

        /**
         * first_nr_sa, first_nr and first_4g are TEXT, as in the other cellular radio tables.
         */
        public static final String COLUMN_NAME_FIRST_NR_SA = "first_nr_sa";
        public static final String COLUMN_TYPE_FIRST_NR_SA = TYPE_TEXT;

        public static final String COLUMN_NAME_FIRST_NR = "first_nr";
        public static final String COLUMN_TYPE_FIRST_NR = TYPE_TEXT;

        public static final String COLUMN_NAME_FIRST_4G = "first_4g";
        public static final String COLUMN_TYPE_FIRST_4G = TYPE_TEXT;

        /**
         * subscriber_mcc, subscriber_mnc, cell_mcc and cell_mnc are TEXT, keeping leading zeros.
         */
        public static final String COLUMN_NAME_SUBSCRIBER_MCC = "subscriber_mcc";
        public static final String COLUMN_TYPE_SUBSCRIBER_MCC = TYPE_TEXT;

        public static final String COLUMN_NAME_SUBSCRIBER_MNC = "subscriber_mnc";
        public static final String COLUMN_TYPE_SUBSCRIBER_MNC = TYPE_TEXT;

        public static final String COLUMN_NAME_CELL_MCC = "cell_mcc";
        public static final String COLUMN_TYPE_CELL_MCC = TYPE_TEXT;

        public static final String COLUMN_NAME_CELL_MNC = "cell_mnc";
        public static final String COLUMN_TYPE_CELL_MNC = TYPE_TEXT;

        public static final String COLUMN_NAME_CELL_INFO_TIMESTAMP = "cell_info_timestamp";
        public static final String COLUMN_TYPE_CELL_INFO_TIMESTAMP = TYPE_INTEGER;

        /**
         * SCHEMA places primary_cell directly after cell_info_timestamp, ahead of the bandwidth
         * columns. In radio_lte it comes after pci.
         */
        public static final String COLUMN_NAME_PRIMARY_CELL = "primary_cell";
        public static final String COLUMN_TYPE_PRIMARY_CELL = TYPE_INTEGER;

        /**
         * Declared before the bandwidth fields, but SCHEMA places it after bandwidth_count. SELECT
         * * and positional inserts follow the SCHEMA order.
         */
        public static final String COLUMN_NAME_CONNECTION_NUMBER = "connection_number";
        public static final String COLUMN_TYPE_CONNECTION_NUMBER = TYPE_INTEGER;

        /**
         * bandwidth_1 through bandwidth_5, bandwidth_sum and bandwidth_count are INTEGER with no
         * rule linking them. Unlike radio_lte, this table has no plain bandwidth column.
         */
        public static final String COLUMN_NAME_BANDWIDTH_1 = "bandwidth_1";
        public static final String COLUMN_TYPE_BANDWIDTH_1 = TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH_2 = "bandwidth_2";
        public static final String COLUMN_TYPE_BANDWIDTH_2 = TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH_3 = "bandwidth_3";
        public static final String COLUMN_TYPE_BANDWIDTH_3 = TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH_4 = "bandwidth_4";
        public static final String COLUMN_TYPE_BANDWIDTH_4 = TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH_5 = "bandwidth_5";
        public static final String COLUMN_TYPE_BANDWIDTH_5 = TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH_SUM = "bandwidth_sum";
        public static final String COLUMN_TYPE_BANDWIDTH_SUM = TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH_COUNT = "bandwidth_count";
        public static final String COLUMN_TYPE_BANDWIDTH_COUNT = TYPE_INTEGER;

        /**
         * cell_band_1 through cell_band_5 are INTEGER and follow connection_number in SCHEMA;
         * omitted slots are NULL.
         */
        public static final String COLUMN_NAME_CELL_BAND_1 = "cell_band_1";
        public static final String COLUMN_TYPE_CELL_BAND_1 = TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_BAND_2 = "cell_band_2";
        public static final String COLUMN_TYPE_CELL_BAND_2 = TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_BAND_3 = "cell_band_3";
        public static final String COLUMN_TYPE_CELL_BAND_3 = TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_BAND_4 = "cell_band_4";
        public static final String COLUMN_TYPE_CELL_BAND_4 = TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_BAND_5 = "cell_band_5";
        public static final String COLUMN_TYPE_CELL_BAND_5 = TYPE_INTEGER;

        /**
         * display_info and override_display_info are INTEGER, matching radio_lte.
         */
        public static final String COLUMN_NAME_DISPLAY_INFO = "display_info";
        public static final String COLUMN_TYPE_DISPLAY_INFO = TYPE_INTEGER;

        public static final String COLUMN_NAME_OVERRIDE_DISPLAY_INFO = "override_display_info";
        public static final String COLUMN_TYPE_OVERRIDE_DISPLAY_INFO = TYPE_INTEGER;

        /**
         * device_id and host_application_id end SCHEMA, as in the other cellular tables.
         */
        public static final String COLUMN_NAME_DEVICE_ID = "device_id";
        public static final String COLUMN_TYPE_DEVICE_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_HOST_APPLICATION_ID = "host_application_id";
        public static final String COLUMN_TYPE_HOST_APPLICATION_ID = TYPE_INTEGER;

        /**
         * Expands to "CREATE TABLE radio_nr(batch_id INTEGER,...,device_id
         * INTEGER,host_application_id INTEGER)". Its column order differs from field order around
         * connection_number, so check this list, not the fields, when writing positional SQL.
         */
        public static final String SCHEMA = "CREATE TABLE " + RadioNrEntry.TABLE_NAME + "(" +
                RadioNrEntry.COLUMN_NAME_BATCH_ID + " " + RadioNrEntry.COLUMN_TYPE_BATCH_ID + "," +
                RadioNrEntry.COLUMN_NAME_SENT + " " + RadioNrEntry.COLUMN_TYPE_SENT + "," +
                RadioNrEntry.COLUMN_NAME_INSTALLATION_NUMBER + " " + RadioNrEntry.COLUMN_TYPE_INSTALLATION_NUMBER + "," +
                RadioNrEntry.COLUMN_NAME_SESSION_NUMBER + " " + RadioNrEntry.COLUMN_TYPE_SESSION_NUMBER + "," +
                RadioNrEntry.COLUMN_NAME_TIMESTAMP + " " + RadioNrEntry.COLUMN_TYPE_TIMESTAMP + "," +
                RadioNrEntry.COLUMN_NAME_BASESTATION_ID + " " + RadioNrEntry.COLUMN_TYPE_BASESTATION_ID + "," +
                RadioNrEntry.COLUMN_NAME_CELL_ID + " " + RadioNrEntry.COLUMN_TYPE_CELL_ID + "," +
                RadioNrEntry.COLUMN_NAME_AREA_CODE + " " + RadioNrEntry.COLUMN_TYPE_AREA_CODE + "," +
                RadioNrEntry.COLUMN_NAME_NET_TYPE + " " + RadioNrEntry.COLUMN_TYPE_NET_TYPE + "," +
                RadioNrEntry.COLUMN_NAME_SIGNAL_STRENGTH + " " + RadioNrEntry.COLUMN_TYPE_SIGNAL_STRENGTH + "," +
                RadioNrEntry.COLUMN_NAME_NETWORK_MCC + " " + RadioNrEntry.COLUMN_TYPE_NETWORK_MCC + "," +
                RadioNrEntry.COLUMN_NAME_NETWORK_MNC + " " + RadioNrEntry.COLUMN_TYPE_NETWORK_MNC + "," +
                RadioNrEntry.COLUMN_NAME_LATITUDE + " " + RadioNrEntry.COLUMN_TYPE_LATITUDE + "," +
                RadioNrEntry.COLUMN_NAME_LONGITUDE + " " + RadioNrEntry.COLUMN_TYPE_LONGITUDE + "," +
                RadioNrEntry.COLUMN_NAME_LOCATION_ACCURACY + " " + RadioNrEntry.COLUMN_TYPE_LOCATION_ACCURACY + "," +
                RadioNrEntry.COLUMN_NAME_LOCATION_TIME + " " + RadioNrEntry.COLUMN_TYPE_LOCATION_TIME + "," +
                RadioNrEntry.COLUMN_NAME_LOCATION_SPEED + " " + RadioNrEntry.COLUMN_TYPE_LOCATION_SPEED + "," +
                RadioNrEntry.COLUMN_NAME_ALTITUDE + " " + RadioNrEntry.COLUMN_TYPE_ALTITUDE + "," +
                RadioNrEntry.COLUMN_NAME_ALTITUDE_ACCURACY + " " + RadioNrEntry.COLUMN_TYPE_ALTITUDE_ACCURACY + "," +
                RadioNrEntry.COLUMN_NAME_TILE_ID + " " + RadioNrEntry.COLUMN_TYPE_TILE_ID + "," +
                RadioNrEntry.COLUMN_NAME_NCI + " " + RadioNrEntry.COLUMN_TYPE_NCI + "," +
                RadioNrEntry.COLUMN_NAME_ASU + " " + RadioNrEntry.COLUMN_TYPE_ASU + "," +
                RadioNrEntry.COLUMN_NAME_CSI_RSRQ + " " + RadioNrEntry.COLUMN_TYPE_CSI_RSRQ + "," +
                RadioNrEntry.COLUMN_NAME_CSI_RSRP + " " + RadioNrEntry.COLUMN_TYPE_CSI_RSRP + "," +
                RadioNrEntry.COLUMN_NAME_CSI_SINR + " " + RadioNrEntry.COLUMN_TYPE_CSI_SINR + "," +
                RadioNrEntry.COLUMN_NAME_SS_RSRQ + " " + RadioNrEntry.COLUMN_TYPE_SS_RSRQ + "," +
                RadioNrEntry.COLUMN_NAME_SS_RSRP + " " + RadioNrEntry.COLUMN_TYPE_SS_RSRP + "," +
                RadioNrEntry.COLUMN_NAME_SS_SINR + " " + RadioNrEntry.COLUMN_TYPE_SS_SINR + "," +
                RadioNrEntry.COLUMN_NAME_DBM + " " + RadioNrEntry.COLUMN_TYPE_DBM + "," +
                RadioNrEntry.COLUMN_NAME_NRARFCN + " " + RadioNrEntry.COLUMN_TYPE_NRARFCN + "," +
                RadioNrEntry.COLUMN_NAME_LOCATION_REQUEST_TIME + " " + RadioNrEntry.COLUMN_TYPE_LOCATION_REQUEST_TIME + "," +
                RadioNrEntry.COLUMN_NAME_FIRST_NR_SA + " " + RadioNrEntry.COLUMN_TYPE_FIRST_NR_SA + "," +
                RadioNrEntry.COLUMN_NAME_FIRST_NR + " " + RadioNrEntry.COLUMN_TYPE_FIRST_NR + "," +
                RadioNrEntry.COLUMN_NAME_FIRST_4G + " " + RadioNrEntry.COLUMN_TYPE_FIRST_4G + "," +
                RadioNrEntry.COLUMN_NAME_SUBSCRIBER_MCC + " " + RadioNrEntry.COLUMN_TYPE_SUBSCRIBER_MCC + "," +
                RadioNrEntry.COLUMN_NAME_SUBSCRIBER_MNC + " " + RadioNrEntry.COLUMN_TYPE_SUBSCRIBER_MNC + "," +
                RadioNrEntry.COLUMN_NAME_CELL_MCC + " " + RadioNrEntry.COLUMN_TYPE_CELL_MCC + "," +
                RadioNrEntry.COLUMN_NAME_CELL_MNC + " " + RadioNrEntry.COLUMN_TYPE_CELL_MNC + "," +
                RadioNrEntry.COLUMN_NAME_CELL_INFO_TIMESTAMP + " " + RadioNrEntry.COLUMN_TYPE_CELL_INFO_TIMESTAMP + "," +
                RadioNrEntry.COLUMN_NAME_PRIMARY_CELL + " " + RadioNrEntry.COLUMN_TYPE_PRIMARY_CELL + "," +
                RadioNrEntry.COLUMN_NAME_BANDWIDTH_1 + " " + RadioNrEntry.COLUMN_TYPE_BANDWIDTH_1 + "," +
                RadioNrEntry.COLUMN_NAME_BANDWIDTH_2 + " " + RadioNrEntry.COLUMN_TYPE_BANDWIDTH_2 + "," +
                RadioNrEntry.COLUMN_NAME_BANDWIDTH_3 + " " + RadioNrEntry.COLUMN_TYPE_BANDWIDTH_3 + "," +
                RadioNrEntry.COLUMN_NAME_BANDWIDTH_4 + " " + RadioNrEntry.COLUMN_TYPE_BANDWIDTH_4 + "," +
                RadioNrEntry.COLUMN_NAME_BANDWIDTH_5 + " " + RadioNrEntry.COLUMN_TYPE_BANDWIDTH_5 + "," +
                RadioNrEntry.COLUMN_NAME_BANDWIDTH_SUM + " " + RadioNrEntry.COLUMN_TYPE_BANDWIDTH_SUM + "," +
                RadioNrEntry.COLUMN_NAME_BANDWIDTH_COUNT + " " + RadioNrEntry.COLUMN_TYPE_BANDWIDTH_COUNT + "," +
                RadioNrEntry.COLUMN_NAME_CONNECTION_NUMBER + " " + RadioNrEntry.COLUMN_TYPE_CONNECTION_NUMBER + "," +
                RadioNrEntry.COLUMN_NAME_CELL_BAND_1 + " " + RadioNrEntry.COLUMN_TYPE_CELL_BAND_1 + "," +
                RadioNrEntry.COLUMN_NAME_CELL_BAND_2 + " " + RadioNrEntry.COLUMN_TYPE_CELL_BAND_2 + "," +
                RadioNrEntry.COLUMN_NAME_CELL_BAND_3 + " " + RadioNrEntry.COLUMN_TYPE_CELL_BAND_3 + "," +
                RadioNrEntry.COLUMN_NAME_CELL_BAND_4 + " " + RadioNrEntry.COLUMN_TYPE_CELL_BAND_4 + "," +
                RadioNrEntry.COLUMN_NAME_CELL_BAND_5 + " " + RadioNrEntry.COLUMN_TYPE_CELL_BAND_5 + "," +
                RadioNrEntry.COLUMN_NAME_DISPLAY_INFO + " " + RadioNrEntry.COLUMN_TYPE_DISPLAY_INFO + "," +
                RadioNrEntry.COLUMN_NAME_OVERRIDE_DISPLAY_INFO + " " + RadioNrEntry.COLUMN_TYPE_OVERRIDE_DISPLAY_INFO + "," +
                RadioNrEntry.COLUMN_NAME_DEVICE_ID + " " + RadioNrEntry.COLUMN_TYPE_DEVICE_ID + "," +
                RadioNrEntry.COLUMN_NAME_HOST_APPLICATION_ID + " " + RadioNrEntry.COLUMN_TYPE_HOST_APPLICATION_ID + ")";
    }

    /**
     * Keeps the first four shared columns, timestamp and the location columns, then adds ssid,
     * bssid, link_speed, frequency and location_request_time. It has no cell, signal, MCC/MNC,
     * device_id or host_application_id columns, so it joins to session only through the shared
     * columns it does have.
     */
    public static class RadioWifiEntry implements BaseColumns {
        public static final String TABLE_NAME = "radio_wifi";

        public static final String COLUMN_NAME_BATCH_ID = "batch_id";
        public static final String COLUMN_TYPE_BATCH_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_SENT = "sent";
        public static final String COLUMN_TYPE_SENT = TYPE_INTEGER;

        /**
         * TEXT, like every radio table, while SessionEntry declares INTEGER under this name.
         */
        public static final String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public static final String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_TEXT;

        public static final String COLUMN_NAME_SESSION_NUMBER = "session_number";
        public static final String COLUMN_TYPE_SESSION_NUMBER = TYPE_INTEGER;

        /**
         * INTEGER, so a Java long is stored whole; the other radio tables use the same name and
         * type.
         */
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_TYPE_TIMESTAMP = TYPE_INTEGER;

        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_TYPE_LATITUDE = TYPE_REAL;

        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_TYPE_LONGITUDE = TYPE_REAL;

        public static final String COLUMN_NAME_LOCATION_ACCURACY = "location_accuracy";
        public static final String COLUMN_TYPE_LOCATION_ACCURACY = TYPE_REAL;

        public static final String COLUMN_NAME_LOCATION_TIME = "location_time";
        public static final String COLUMN_TYPE_LOCATION_TIME = TYPE_INTEGER;

        public static final String COLUMN_NAME_LOCATION_SPEED = "location_speed";
        public static final String COLUMN_TYPE_LOCATION_SPEED = TYPE_REAL;

        public static final String COLUMN_NAME_ALTITUDE = "altitude";
        public static final String COLUMN_TYPE_ALTITUDE = TYPE_REAL;

        public static final String COLUMN_NAME_ALTITUDE_ACCURACY = "altitude_accuracy";
        public static final String COLUMN_TYPE_ALTITUDE_ACCURACY = TYPE_REAL;

        public static final String COLUMN_NAME_TILE_ID = "tile_id";
        public static final String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;

        /**
         * ssid and bssid are TEXT with the same names as in SessionEntry. Matches between the two
         * tables are exact string comparisons.
         */
        public static final String COLUMN_NAME_SSID = "ssid";
        public static final String COLUMN_TYPE_SSID = TYPE_TEXT;

        public static final String COLUMN_NAME_BSSID = "bssid";
        public static final String COLUMN_TYPE_BSSID = TYPE_TEXT;

        /**
         * link_speed and frequency are INTEGER, so a fractional input such as 72.2 stays REAL and
         * Cursor.getInt returns 72.
         */
        public static final String COLUMN_NAME_LINK_SPEED = "link_speed";
        public static final String COLUMN_TYPE_LINK_SPEED = TYPE_INTEGER;

        public static final String COLUMN_NAME_FREQUENCY = "frequency";
        public static final String COLUMN_TYPE_FREQUENCY = TYPE_INTEGER;

        /**
         * The last column, so its SCHEMA entry is the one that closes the list with ")".
         */
        public static final String COLUMN_NAME_LOCATION_REQUEST_TIME = "location_request_time";
        public static final String COLUMN_TYPE_LOCATION_REQUEST_TIME = TYPE_INTEGER;

        /**
         * Produces "CREATE TABLE radio_wifi(batch_id INTEGER,sent INTEGER,installation_number
         * TEXT,session_number INTEGER,timestamp INTEGER,latitude REAL,...,frequency
         * INTEGER,location_request_time INTEGER)", eighteen columns in field order. Running it a
         * second time on the same database fails, because the statement has no IF NOT EXISTS.
         */
        public static final String SCHEMA = "CREATE TABLE " + RadioWifiEntry.TABLE_NAME + "(" +
            RadioWifiEntry.COLUMN_NAME_BATCH_ID + " " + RadioWifiEntry.COLUMN_TYPE_BATCH_ID + "," +
            RadioWifiEntry.COLUMN_NAME_SENT + " " + RadioWifiEntry.COLUMN_TYPE_SENT + "," +
            RadioWifiEntry.COLUMN_NAME_INSTALLATION_NUMBER + " " + RadioWifiEntry.COLUMN_TYPE_INSTALLATION_NUMBER + "," +
            RadioWifiEntry.COLUMN_NAME_SESSION_NUMBER + " " + RadioWifiEntry.COLUMN_TYPE_SESSION_NUMBER + "," +
            RadioWifiEntry.COLUMN_NAME_TIMESTAMP + " " + RadioWifiEntry.COLUMN_TYPE_TIMESTAMP + "," +
            RadioWifiEntry.COLUMN_NAME_LATITUDE + " " + RadioWifiEntry.COLUMN_TYPE_LATITUDE + "," +
            RadioWifiEntry.COLUMN_NAME_LONGITUDE + " " + RadioWifiEntry.COLUMN_TYPE_LONGITUDE + "," +
            RadioWifiEntry.COLUMN_NAME_LOCATION_ACCURACY + " " + RadioWifiEntry.COLUMN_TYPE_LOCATION_ACCURACY + "," +
            RadioWifiEntry.COLUMN_NAME_LOCATION_TIME + " " + RadioWifiEntry.COLUMN_TYPE_LOCATION_TIME + "," +
            RadioWifiEntry.COLUMN_NAME_LOCATION_SPEED + " " + RadioWifiEntry.COLUMN_TYPE_LOCATION_SPEED + "," +
            RadioWifiEntry.COLUMN_NAME_ALTITUDE + " " + RadioWifiEntry.COLUMN_TYPE_ALTITUDE + "," +
            RadioWifiEntry.COLUMN_NAME_ALTITUDE_ACCURACY + " " + RadioWifiEntry.COLUMN_TYPE_ALTITUDE_ACCURACY + "," +
            RadioWifiEntry.COLUMN_NAME_TILE_ID + " " + RadioWifiEntry.COLUMN_TYPE_TILE_ID + "," +
            RadioWifiEntry.COLUMN_NAME_SSID + " " + RadioWifiEntry.COLUMN_TYPE_SSID + "," +
            RadioWifiEntry.COLUMN_NAME_BSSID + " " + RadioWifiEntry.COLUMN_TYPE_BSSID + "," +
            RadioWifiEntry.COLUMN_NAME_LINK_SPEED + " " + RadioWifiEntry.COLUMN_TYPE_LINK_SPEED + "," +
            RadioWifiEntry.COLUMN_NAME_FREQUENCY + " " + RadioWifiEntry.COLUMN_TYPE_FREQUENCY + "," +
            RadioWifiEntry.COLUMN_NAME_LOCATION_REQUEST_TIME + " " + RadioWifiEntry.COLUMN_TYPE_LOCATION_REQUEST_TIME + ")";
    }
}
