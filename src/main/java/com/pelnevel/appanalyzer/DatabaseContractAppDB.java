/*
 * Defines the SQLite layout of the app's local database as string constants: for each table a
 * name, column names, a declared type per column, and a SCHEMA field holding the full CREATE TABLE
 * statement. Each SCHEMA is assembled with String.format or string concatenation when its nested
 * class is first initialized, pairing every column name with its type in the order the arguments
 * are listed. Two parent classes share columns. TilesEntry supplies a comma-terminated column list
 * through getCommonSchema for the radio and speed tile tables, and RadioEntry supplies
 * BASE_SCHEMA, also comma-terminated, for the per-technology cellular tables. Every field is a
 * static final String, so nothing here changes after class initialization.
 */
package com.pelnevel.appanalyzer;

import android.provider.BaseColumns;

/**
 * Holder of constants only; with the private constructor below, no code outside this class can
 * create an instance, so everything is reached through static members and the nested classes. The
 * class is package-private, so only code in this package can refer to these table and column
 * names.
 */
final class DatabaseContractAppDB {
    /**
     * Empty and private because no member needs per-instance state; every field below is static.
     */
    private DatabaseContractAppDB() {}

    /**
     * Declared column types reused by every COLUMN_TYPE constant; SQLite treats a declared type as
     * an affinity, not a strict check, so a column declared TEXT or INTEGER can still hold a value
     * of another kind if one is inserted.
     */
    public final static String TYPE_TEXT = "TEXT";
    /**
     * INTEGER affinity converts a text value that looks like a whole number, such as "42", into
     * the integer 42 on insert, and keeps a real value with a fractional part, such as 4.5, as a
     * real.
     */
    public final static String TYPE_INTEGER = "INTEGER";
    /**
     * REAL affinity stores an inserted integer as a floating value, so 3 written here reads back
     * as 3.0.
     */
    public final static String TYPE_REAL = "REAL";

    /**
     * Table pairing each tile_id with five zoom-level integers. Implementing BaseColumns only adds
     * the inherited _ID and _COUNT name constants; SCHEMA declares no _id column, so the only
     * built-in row key is SQLite's implicit rowid.
     */
    public static class ZoomTilesEntry implements BaseColumns {
        public final static String TABLE_NAME = "zoom_tiles";
        /**
         * The single column covered by the UNIQUE table constraint in SCHEMA, so at most one row
         * per non-null tile_id.
         */
        public final static String COLUMN_NAME_TILE_ID = "tile_id";
        public final static String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;
        /**
         * Five zoom-level columns follow, all INTEGER; TilesEntry declares same-named columns for
         * levels one to four only.
         */
        public final static String COLUMN_NAME_ZOOM_LEVEL_1 = "zoom_level_1";
        public final static String COLUMN_TYPE_ZOOM_LEVEL_1 = TYPE_INTEGER;
        public final static String COLUMN_NAME_ZOOM_LEVEL_2 = "zoom_level_2";
        public final static String COLUMN_TYPE_ZOOM_LEVEL_2 = TYPE_INTEGER;
        public final static String COLUMN_NAME_ZOOM_LEVEL_3 = "zoom_level_3";
        public final static String COLUMN_TYPE_ZOOM_LEVEL_3 = TYPE_INTEGER;
        public final static String COLUMN_NAME_ZOOM_LEVEL_4 = "zoom_level_4";
        public final static String COLUMN_TYPE_ZOOM_LEVEL_4 = TYPE_INTEGER;
        public final static String COLUMN_NAME_ZOOM_LEVEL_5 = "zoom_level_5";
        public final static String COLUMN_TYPE_ZOOM_LEVEL_5 = TYPE_INTEGER;

        /**
         * Expands to CREATE TABLE zoom_tiles(tile_id INTEGER,zoom_level_1 INTEGER,...,zoom_level_5
         * INTEGER,CONSTRAINT constraint_name UNIQUE(tile_id)); every column pair ends in a comma
         * because the table constraint comes after them. Inserting a second row with an existing
         * tile_id violates the constraint and fails unless the insert picks another conflict
         * action such as replace or ignore, while several rows with a NULL tile_id are still
         * accepted, as SQLite's UNIQUE allows.
         */
        public final static String SCHEMA = String.format("CREATE TABLE %s(" +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "CONSTRAINT constraint_name UNIQUE(%s)" +
                        ")",
                TABLE_NAME,
                COLUMN_NAME_TILE_ID, COLUMN_TYPE_TILE_ID,
                COLUMN_NAME_ZOOM_LEVEL_1, COLUMN_TYPE_ZOOM_LEVEL_1,
                COLUMN_NAME_ZOOM_LEVEL_2, COLUMN_TYPE_ZOOM_LEVEL_2,
                COLUMN_NAME_ZOOM_LEVEL_3, COLUMN_TYPE_ZOOM_LEVEL_3,
                COLUMN_NAME_ZOOM_LEVEL_4, COLUMN_TYPE_ZOOM_LEVEL_4,
                COLUMN_NAME_ZOOM_LEVEL_5, COLUMN_TYPE_ZOOM_LEVEL_5,
                COLUMN_NAME_TILE_ID
        );
    }
    /**
     * Table app_data holds rows with a timestamp, type and tech_type text, a signal strength, four
     * speed-related integers and a tile_id. No key, UNIQUE or NOT NULL clause is declared, so
     * identical rows and NULLs in any column are accepted.
     */
    public static class AppDataEntry implements BaseColumns {
        public final static String TABLE_NAME = "app_data";
        /**
         * Declared INTEGER; nothing here fixes the time unit, which is set by whatever writes the
         * row.
         */
        public final static String COLUMN_NAME_TIMESTAMP = "timestamp";
        public final static String COLUMN_TYPE_TIMESTAMP = TYPE_INTEGER;
        public final static String COLUMN_NAME_TYPE = "type";
        public final static String COLUMN_TYPE_TYPE = TYPE_TEXT;
        public final static String COLUMN_NAME_TECH_TYPE = "tech_type";
        public final static String COLUMN_TYPE_TECH_TYPE = TYPE_TEXT;
        public final static String COLUMN_NAME_SIGNAL_STRENGTH = "signal_strength";
        public final static String COLUMN_TYPE_SIGNAL_STRENGTH = TYPE_INTEGER;
        /**
         * Both unconstrained speeds are INTEGER in this table, while SpeedTilesEntry declares
         * same-named columns REAL, so copying a value from speed_tiles into app_data turns 12.0
         * into 12 but keeps 12.5 as a real under INTEGER affinity.
         */
        public final static String COLUMN_NAME_DL_UNCONSTRAINED_SPEED = "dl_unconstrained_speed";
        public final static String COLUMN_TYPE_DL_UNCONSTRAINED_SPEED = TYPE_INTEGER;
        public final static String COLUMN_NAME_UL_UNCONSTRAINED_SPEED = "ul_unconstrained_speed";
        public final static String COLUMN_TYPE_UL_UNCONSTRAINED_SPEED = TYPE_INTEGER;
        /**
         * These two are named dl_constrained and ul_constrained, without the _speed suffix the
         * other tables use, so SQL that spells names by hand must match this form.
         */
        public final static String COLUMN_NAME_DL_CONSTRAINED = "dl_constrained";
        public final static String COLUMN_TYPE_DL_CONSTRAINED = TYPE_INTEGER;
        public final static String COLUMN_NAME_UL_CONSTRAINED = "ul_constrained";
        public final static String COLUMN_TYPE_UL_CONSTRAINED = TYPE_INTEGER;
        public final static String COLUMN_NAME_TILE_ID = "tile_id";
        public final static String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;

        /**
         * Nine name-type pairs, the last without a trailing comma so the statement closes cleanly:
         * CREATE TABLE app_data(timestamp INTEGER,type TEXT,tech_type TEXT,...,tile_id INTEGER).
         * Adding a column means adding one %s %s segment and its two arguments together; one
         * argument short throws MissingFormatArgumentException while this class initializes, and
         * extra arguments are silently ignored, leaving the column out.
         */
        public final static String SCHEMA = String.format("CREATE TABLE %s(" +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s" +
                        ")",
                TABLE_NAME,
                COLUMN_NAME_TIMESTAMP, COLUMN_TYPE_TIMESTAMP,
                COLUMN_NAME_TYPE, COLUMN_TYPE_TYPE,
                COLUMN_NAME_TECH_TYPE, COLUMN_TYPE_TECH_TYPE,
                COLUMN_NAME_SIGNAL_STRENGTH, COLUMN_TYPE_SIGNAL_STRENGTH,
                COLUMN_NAME_DL_UNCONSTRAINED_SPEED, COLUMN_TYPE_DL_UNCONSTRAINED_SPEED,
                COLUMN_NAME_UL_UNCONSTRAINED_SPEED, COLUMN_TYPE_UL_UNCONSTRAINED_SPEED,
                COLUMN_NAME_DL_CONSTRAINED, COLUMN_TYPE_DL_CONSTRAINED,
                COLUMN_NAME_UL_CONSTRAINED, COLUMN_TYPE_UL_CONSTRAINED,
                COLUMN_NAME_TILE_ID, COLUMN_TYPE_TILE_ID
        );
    }

    /**
     * Parent for the radio and speed tile tables; it has no table name or SCHEMA of its own and
     * does not implement BaseColumns, so only its subclasses map to tables. Subclasses reach these
     * constants as inherited static fields, so RadioTilesEntry.COLUMN_NAME_LATITUDE resolves to
     * the field declared here.
     */
    public static class TilesEntry {
        public final static String COLUMN_NAME_TILE_ID = "tile_id";
        public final static String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;
        /**
         * Coordinates are REAL, so they keep their fractional degrees as floating values.
         */
        public final static String COLUMN_NAME_LATITUDE = "latitude";
        public final static String COLUMN_TYPE_LATITUDE = TYPE_REAL;
        public final static String COLUMN_NAME_LONGITUDE = "longitude";
        public final static String COLUMN_TYPE_LONGITUDE = TYPE_REAL;
        /**
         * Text column, so values are compared as strings in SQL; "LTE" and "lte" are different
         * values under SQLite's default binary collation.
         */
        public final static String COLUMN_NAME_TECH_TYPE = "tech_type";
        public final static String COLUMN_TYPE_TECH_TYPE = TYPE_TEXT;
        /**
         * A column literally named count; SQLite accepts the name of its aggregate function as a
         * plain column identifier, so it can be created and selected like any other column.
         */
        public final static String COLUMN_NAME_COUNT = "count";
        public final static String COLUMN_TYPE_COUNT = TYPE_INTEGER;
        public final static String COLUMN_NAME_TIMESTAMP = "year";
        public final static String COLUMN_TYPE_TIMESTAMP = TYPE_INTEGER;
        /**
         * Four zoom-level columns shared by both tile tables; ZoomTilesEntry has a fifth that
         * these tables do not.
         */
        public final static String COLUMN_NAME_ZOOM_LEVEL_1 = "zoom_level_1";
        public final static String COLUMN_TYPE_ZOOM_LEVEL_1 = TYPE_INTEGER;
        public final static String COLUMN_NAME_ZOOM_LEVEL_2 = "zoom_level_2";
        public final static String COLUMN_TYPE_ZOOM_LEVEL_2 = TYPE_INTEGER;
        public final static String COLUMN_NAME_ZOOM_LEVEL_3 = "zoom_level_3";
        public final static String COLUMN_TYPE_ZOOM_LEVEL_3 = TYPE_INTEGER;
        public final static String COLUMN_NAME_ZOOM_LEVEL_4 = "zoom_level_4";
        public final static String COLUMN_TYPE_ZOOM_LEVEL_4 = TYPE_INTEGER;


        /**
         * Returns the nine shared column definitions as one fragment in which every pair,
         * including the last, ends in a comma: tile_id INTEGER,latitude REAL,longitude
         * REAL,tech_type TEXT,count INTEGER,zoom_level_1 INTEGER,...,zoom_level_4 INTEGER, so a
         * caller appends its own columns straight after it with no separator. Each call builds a
         * new string; being static and package-private, it is callable without qualification from
         * the subclasses' static initializers.
         */
        static String getCommonSchema() {
            return String.format("%s %s," +
                            "%s %s," +
                            "%s %s," +
                            "%s %s," +
                            "%s %s," +

                            "%s %s," +
                            "%s %s," +
                            "%s %s," +
                            "%s %s," +
                            "",
                    COLUMN_NAME_TILE_ID, COLUMN_TYPE_TILE_ID,
                    COLUMN_NAME_LATITUDE, COLUMN_TYPE_LATITUDE,
                    COLUMN_NAME_LONGITUDE, COLUMN_TYPE_LONGITUDE,
                    COLUMN_NAME_TECH_TYPE, COLUMN_TYPE_TECH_TYPE,
                    COLUMN_NAME_COUNT, COLUMN_TYPE_COUNT,

                    COLUMN_NAME_ZOOM_LEVEL_1, COLUMN_TYPE_ZOOM_LEVEL_1,
                    COLUMN_NAME_ZOOM_LEVEL_2, COLUMN_TYPE_ZOOM_LEVEL_2,
                    COLUMN_NAME_ZOOM_LEVEL_3, COLUMN_TYPE_ZOOM_LEVEL_3,
                    COLUMN_NAME_ZOOM_LEVEL_4, COLUMN_TYPE_ZOOM_LEVEL_4
                    );
        }

    }

    /**
     * Table radio_tiles: the nine shared tile columns followed by one signal_strength column.
     */
    public static class RadioTilesEntry extends TilesEntry implements BaseColumns {
        public final static String TABLE_NAME = "radio_tiles";

        /**
         * Declared INTEGER here; TilesEntry has no field of this name, so nothing is hidden.
         */
        public final static String COLUMN_NAME_SIGNAL_STRENGTH = "signal_strength";
        public final static String COLUMN_TYPE_SIGNAL_STRENGTH = TYPE_INTEGER;

        /**
         * The format places getCommonSchema's comma-ended fragment directly before the signal
         * column without adding a separator of its own, giving CREATE TABLE radio_tiles(tile_id
         * INTEGER,latitude REAL,...,zoom_level_4 INTEGER,signal_strength INTEGER). If the fragment
         * lost its trailing comma, the last shared column and signal_strength would merge into one
         * column definition instead of two.
         */
        public final static String SCHEMA = String.format(
                "CREATE TABLE %s(%s%s %s)",
                TABLE_NAME,
                getCommonSchema(),
                COLUMN_NAME_SIGNAL_STRENGTH, COLUMN_TYPE_SIGNAL_STRENGTH
        );
    }

    /**
     * Table speed_tiles: the nine shared tile columns followed by four REAL speed columns, with
     * the constrained ones carrying the _speed suffix.
     */
    public static class SpeedTilesEntry extends TilesEntry implements BaseColumns {
        public final static String TABLE_NAME = "speed_tiles";

        public final static String COLUMN_NAME_DL_UNCONSTRAINED_SPEED = "dl_unconstrained_speed";
        public final static String COLUMN_TYPE_DL_UNCONSTRAINED_SPEED = TYPE_REAL;
        public final static String COLUMN_NAME_UL_UNCONSTRAINED_SPEED = "ul_unconstrained_speed";
        public final static String COLUMN_TYPE_UL_UNCONSTRAINED_SPEED = TYPE_REAL;
        public final static String COLUMN_NAME_DL_CONSTRAINED_SPEED = "dl_constrained_speed";
        public final static String COLUMN_TYPE_DL_CONSTRAINED_SPEED = TYPE_REAL;
        public final static String COLUMN_NAME_UL_CONSTRAINED_SPEED = "ul_constrained_speed";
        public final static String COLUMN_TYPE_UL_CONSTRAINED_SPEED = TYPE_REAL;

        /**
         * The %s right after the opening parenthesis receives getCommonSchema, and the four speed
         * pairs follow it with only the last lacking a comma, giving CREATE TABLE
         * speed_tiles(tile_id INTEGER,...,zoom_level_4 INTEGER,dl_unconstrained_speed
         * REAL,ul_unconstrained_speed REAL,dl_constrained_speed REAL,ul_constrained_speed REAL).
         */
        public final static String SCHEMA = String.format(
                "CREATE TABLE %s(%s" +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s" +
                        ")",
                TABLE_NAME,
                getCommonSchema(),

                COLUMN_NAME_DL_UNCONSTRAINED_SPEED, COLUMN_TYPE_DL_UNCONSTRAINED_SPEED,
                COLUMN_NAME_UL_UNCONSTRAINED_SPEED, COLUMN_TYPE_UL_UNCONSTRAINED_SPEED,
                COLUMN_NAME_DL_CONSTRAINED_SPEED, COLUMN_TYPE_DL_CONSTRAINED_SPEED,
                COLUMN_NAME_UL_CONSTRAINED_SPEED, COLUMN_TYPE_UL_CONSTRAINED_SPEED
        );
    }

    /**
     * Table speed_history with the date split into year, month and day INTEGER columns, a tech
     * text, and four REAL speed values each paired with an INTEGER count. No key or UNIQUE clause
     * is declared, so several rows with the same date and tech are all kept.
     */
    public static class SpeedHistoryEntry implements BaseColumns {
        public final static String TABLE_NAME = "speed_history";

        /**
         * Year, month and day are separate integers, so filtering by a month is a plain equality
         * on two columns rather than parsing a date.
         */
        public final static String COLUMN_NAME_YEAR = "year";
        public final static String COLUMN_TYPE_YEAR = TYPE_INTEGER;
        public final static String COLUMN_NAME_MONTH = "month";
        public final static String COLUMN_TYPE_MONTH = TYPE_INTEGER;
        public final static String COLUMN_NAME_DAY = "day";
        public final static String COLUMN_TYPE_DAY = TYPE_INTEGER;
        public final static String COLUMN_NAME_TECH = "tech";
        public final static String COLUMN_TYPE_TECH = TYPE_TEXT;
        /**
         * Each REAL speed column is placed in SCHEMA directly before its INTEGER _count column, so
         * the table alternates value and count for dl unconstrained, ul unconstrained, dl
         * constrained and ul constrained, in that order.
         */
        public final static String COLUMN_NAME_DL_UNCONSTRAINED_SPEED = "dl_unconstrained_speed";
        public final static String COLUMN_TYPE_DL_UNCONSTRAINED_SPEED = TYPE_REAL;
        public final static String COLUMN_NAME_DL_UNCONSTRAINED_SPEED_COUNT = "dl_unconstrained_speed_count";
        public final static String COLUMN_TYPE_DL_UNCONSTRAINED_SPEED_COUNT = TYPE_INTEGER;
        public final static String COLUMN_NAME_UL_UNCONSTRAINED_SPEED = "ul_unconstrained_speed";
        public final static String COLUMN_TYPE_UL_UNCONSTRAINED_SPEED = TYPE_REAL;
        public final static String COLUMN_NAME_UL_UNCONSTRAINED_SPEED_COUNT = "ul_unconstrained_speed_count";
        public final static String COLUMN_TYPE_UL_UNCONSTRAINED_SPEED_COUNT = TYPE_INTEGER;
        public final static String COLUMN_NAME_DL_CONSTRAINED_SPEED = "dl_constrained_speed";
        public final static String COLUMN_TYPE_DL_CONSTRAINED_SPEED = TYPE_REAL;
        public final static String COLUMN_NAME_DL_CONSTRAINED_SPEED_COUNT = "dl_constrained_speed_count";
        public final static String COLUMN_TYPE_DL_CONSTRAINED_SPEED_COUNT = TYPE_INTEGER;
        public final static String COLUMN_NAME_UL_CONSTRAINED_SPEED = "ul_constrained_speed";
        public final static String COLUMN_TYPE_UL_CONSTRAINED_SPEED = TYPE_REAL;
        public final static String COLUMN_NAME_UL_CONSTRAINED_SPEED_COUNT = "ul_constrained_speed_count";
        public final static String COLUMN_TYPE_UL_CONSTRAINED_SPEED_COUNT = TYPE_INTEGER;



        /**
         * Twelve pairs, the last without a comma: CREATE TABLE speed_history(year INTEGER,month
         * INTEGER,day INTEGER,tech TEXT,dl_unconstrained_speed REAL,dl_unconstrained_speed_count
         * INTEGER,ul_unconstrained_speed REAL,...,ul_constrained_speed_count INTEGER). The
         * argument list, not the order of the field declarations, sets the column order of the
         * created table.
         */
        public final static String SCHEMA = String.format("CREATE TABLE %s(" +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s" +
                        ")",
                TABLE_NAME,
                COLUMN_NAME_YEAR, COLUMN_TYPE_YEAR,
                COLUMN_NAME_MONTH, COLUMN_TYPE_MONTH,
                COLUMN_NAME_DAY, COLUMN_TYPE_DAY,
                COLUMN_NAME_TECH, COLUMN_TYPE_TECH,
                COLUMN_NAME_DL_UNCONSTRAINED_SPEED, COLUMN_TYPE_DL_UNCONSTRAINED_SPEED,
                COLUMN_NAME_DL_UNCONSTRAINED_SPEED_COUNT, COLUMN_TYPE_DL_UNCONSTRAINED_SPEED_COUNT,

                COLUMN_NAME_UL_UNCONSTRAINED_SPEED, COLUMN_TYPE_UL_UNCONSTRAINED_SPEED,
                COLUMN_NAME_UL_UNCONSTRAINED_SPEED_COUNT, COLUMN_TYPE_UL_UNCONSTRAINED_SPEED_COUNT,
                COLUMN_NAME_DL_CONSTRAINED_SPEED, COLUMN_TYPE_DL_CONSTRAINED_SPEED,
                COLUMN_NAME_DL_CONSTRAINED_SPEED_COUNT, COLUMN_TYPE_DL_CONSTRAINED_SPEED_COUNT,
                        COLUMN_NAME_UL_CONSTRAINED_SPEED, COLUMN_TYPE_UL_CONSTRAINED_SPEED,
                COLUMN_NAME_UL_CONSTRAINED_SPEED_COUNT, COLUMN_TYPE_UL_CONSTRAINED_SPEED_COUNT
        );
    }

    /**
     * Table capacity_measurements: location with accuracy, an INTEGER net_type and direction,
     * bytes, duration, total_bytes and a single INTEGER timestamp, with no key or uniqueness
     * declared.
     */
    public static class CapacityMeasurementEntry implements BaseColumns {
        public final static String TABLE_NAME = "capacity_measurements";

        /**
         * Latitude, longitude and accuracy are all REAL, matching the location columns of the
         * other tables here.
         */
        public final static String COLUMN_NAME_LATITUDE = "latitude";
        public final static String COLUMN_TYPE_LATITUDE = TYPE_REAL;
        public final static String COLUMN_NAME_LONGITUDE = "longitude";
        public final static String COLUMN_TYPE_LONGITUDE = TYPE_REAL;
        public final static String COLUMN_NAME_LOCATION_ACCURACY = "location_accuracy";
        public final static String COLUMN_TYPE_LOCATION_ACCURACY = TYPE_REAL;
        public final static String COLUMN_NAME_NET_TYPE = "net_type";
        public final static String COLUMN_TYPE_NET_TYPE = TYPE_INTEGER;
        /**
         * SQLite stores an INTEGER in up to eight signed bytes, so byte counts beyond 2^31 fit in
         * the column; reading them back into a Java int instead of a long would cut them short.
         */
        public final static String COLUMN_NAME_BYTES = "bytes";
        public final static String COLUMN_TYPE_BYTES = TYPE_INTEGER;
        public final static String COLUMN_NAME_DURATION = "duration";
        public final static String COLUMN_TYPE_DURATION = TYPE_INTEGER;
        public final static String COLUMN_NAME_TOTAL_BYTES = "total_bytes";
        public final static String COLUMN_TYPE_TOTAL_BYTES = TYPE_INTEGER;
        public final static String COLUMN_NAME_TIMESTAMP = "timestamp";
        public final static String COLUMN_TYPE_TIMESTAMP = TYPE_INTEGER;
        public final static String COLUMN_NAME_DIRECTION = "direction";
        public final static String COLUMN_TYPE_DIRECTION = TYPE_INTEGER;



        /**
         * Nine pairs in declaration order, the last without a comma: CREATE TABLE
         * capacity_measurements(latitude REAL,longitude REAL,location_accuracy REAL,net_type
         * INTEGER,bytes INTEGER,duration INTEGER,total_bytes INTEGER,timestamp INTEGER,direction
         * INTEGER).
         */
        public final static String SCHEMA = String.format("CREATE TABLE %s(" +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s" +
                        ")",
                TABLE_NAME,
                COLUMN_NAME_LATITUDE, COLUMN_TYPE_LATITUDE,
                COLUMN_NAME_LONGITUDE, COLUMN_TYPE_LONGITUDE,
                COLUMN_NAME_LOCATION_ACCURACY, COLUMN_TYPE_LOCATION_ACCURACY,
                COLUMN_NAME_NET_TYPE, COLUMN_TYPE_NET_TYPE,
                COLUMN_NAME_BYTES, COLUMN_TYPE_BYTES,
                COLUMN_NAME_DURATION, COLUMN_TYPE_DURATION,
                COLUMN_NAME_TOTAL_BYTES, COLUMN_TYPE_TOTAL_BYTES,
                COLUMN_NAME_TIMESTAMP, COLUMN_TYPE_TIMESTAMP,
                COLUMN_NAME_DIRECTION, COLUMN_TYPE_DIRECTION
        );
    }

    /**
     * Table session, the widest here: identifiers for installation, session, user session, device,
     * host application and SIM card, network codes, location with its source, time, speed and
     * accuracy, start times, per-direction constrained and unconstrained speeds with durations,
     * totals and averages, latency figures, addresses, battery level and connection details.
     * Nothing is declared as a key.
     */
    public static class SessionEntry implements BaseColumns {
        public final static String TABLE_NAME = "session";
        public final static String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public final static String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_INTEGER;
        public final static String COLUMN_NAME_SESSION_NUMBER = "session_number";
        public final static String COLUMN_TYPE_SESSION_NUMBER = TYPE_INTEGER;
        public final static String COLUMN_NAME_USER_SESSION = "user_session";
        public final static String COLUMN_TYPE_USER_SESSION = TYPE_INTEGER;
        /**
         * Network codes are TEXT, so a value such as "01" keeps its leading zero; INTEGER affinity
         * would store it as 1.
         */
        public final static String COLUMN_NAME_NETWORK_MCC = "network_mcc";
        public final static String COLUMN_TYPE_NETWORK_MCC = TYPE_TEXT;
        public final static String COLUMN_NAME_NETWORK_MNC = "network_mnc";
        public final static String COLUMN_TYPE_NETWORK_MNC = TYPE_TEXT;
        public final static String COLUMN_NAME_LATITUDE = "latitude";
        public final static String COLUMN_TYPE_LATITUDE = TYPE_REAL;
        public final static String COLUMN_NAME_LONGITUDE = "longitude";
        public final static String COLUMN_TYPE_LONGITUDE = TYPE_REAL;
        public final static String COLUMN_NAME_LOCATION_SOURCE = "location_source";
        public final static String COLUMN_TYPE_LOCATION_SOURCE = TYPE_TEXT;
        /**
         * Location time is split into a seconds column and a micros column, both INTEGER;
         * combining them into one instant is left to the code that reads them.
         */
        public final static String COLUMN_NAME_LOCATION_TIME_SECONDS = "location_time_seconds";
        public final static String COLUMN_TYPE_LOCATION_TIME_SECONDS = TYPE_INTEGER;
        public final static String COLUMN_NAME_LOCATION_TIME_MICROS = "location_time_micros";
        public final static String COLUMN_TYPE_LOCATION_TIME_MICROS = TYPE_INTEGER;
        public final static String COLUMN_NAME_LOCATION_SPEED = "location_speed";
        public final static String COLUMN_TYPE_LOCATION_SPEED = TYPE_REAL;
        public final static String COLUMN_NAME_LOCATION_ACCURACY = "location_accuracy";
        public final static String COLUMN_TYPE_LOCATION_ACCURACY = TYPE_REAL;
        public final static String COLUMN_NAME_TILE_ID = "tile_id";
        public final static String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;
        public final static String COLUMN_NAME_DURATION = "duration";
        public final static String COLUMN_TYPE_DURATION = TYPE_INTEGER;
        public final static String COLUMN_NAME_STARTED_MONOTONIC = "started_monotonic";
        public final static String COLUMN_TYPE_STARTED_MONOTONIC = TYPE_INTEGER;
        /**
         * Wall-clock start time uses the same two-column seconds and micros split as the location
         * time above.
         */
        public final static String COLUMN_NAME_STARTED_WALLCLOCK_SECONDS = "started_wallclock_seconds";
        public final static String COLUMN_TYPE_STARTED_WALLCLOCK_SECONDS = TYPE_INTEGER;
        public final static String COLUMN_NAME_STARTED_WALLCLOCK_MICROS = "started_wallclock_micros";
        public final static String COLUMN_TYPE_STARTED_WALLCLOCK_MICROS = TYPE_INTEGER;
        /**
         * Each direction has constrained and unconstrained speed and duration, a total byte count
         * and an average speed; speeds and the average are REAL, while durations and totals are
         * INTEGER.
         */
        public final static String COLUMN_NAME_DOWNLOAD_CONSTRAINED_SPEED = "download_constrained_speed";
        public final static String COLUMN_TYPE_DOWNLOAD_CONSTRAINED_SPEED = TYPE_REAL;
        public final static String COLUMN_NAME_DOWNLOAD_CONSTRAINED_DURATION = "download_constrained_duration";
        public final static String COLUMN_TYPE_DOWNLOAD_CONSTRAINED_DURATION = TYPE_INTEGER;
        public final static String COLUMN_NAME_DOWNLOAD_UNCONSTRAINED_SPEED = "download_unconstrained_speed";
        public final static String COLUMN_TYPE_DOWNLOAD_UNCONSTRAINED_SPEED = TYPE_REAL;
        public final static String COLUMN_NAME_DOWNLOAD_UNCONSTRAINED_DURATION = "download_unconstrained_duration";
        public final static String COLUMN_TYPE_DOWNLOAD_UNCONSTRAINED_DURATION = TYPE_INTEGER;
        public final static String COLUMN_NAME_DOWNLOAD_TOTAL_BYTES = "download_total_bytes";
        public final static String COLUMN_TYPE_DOWNLOAD_TOTAL_BYTES = TYPE_INTEGER;
        public final static String COLUMN_NAME_DOWNLOAD_AVERAGE_SPEED = "download_average_speed";
        public final static String COLUMN_TYPE_DOWNLOAD_AVERAGE_SPEED = TYPE_REAL;
        public final static String COLUMN_NAME_UPLOAD_CONSTRAINED_SPEED = "upload_constrained_speed";
        public final static String COLUMN_TYPE_UPLOAD_CONSTRAINED_SPEED = TYPE_REAL;
        public final static String COLUMN_NAME_UPLOAD_CONSTRAINED_DURATION = "upload_constrained_duration";
        public final static String COLUMN_TYPE_UPLOAD_CONSTRAINED_DURATION = TYPE_INTEGER;
        public final static String COLUMN_NAME_UPLOAD_UNCONSTRAINED_SPEED = "upload_unconstrained_speed";
        public final static String COLUMN_TYPE_UPLOAD_UNCONSTRAINED_SPEED = TYPE_REAL;
        public final static String COLUMN_NAME_UPLOAD_UNCONSTRAINED_DURATION = "upload_unconstrained_duration";
        public final static String COLUMN_TYPE_UPLOAD_UNCONSTRAINED_DURATION = TYPE_INTEGER;
        public final static String COLUMN_NAME_UPLOAD_TOTAL_BYTES = "upload_total_bytes";
        public final static String COLUMN_TYPE_UPLOAD_TOTAL_BYTES = TYPE_INTEGER;
        public final static String COLUMN_NAME_UPLOAD_AVERAGE_SPEED = "upload_average_speed";
        public final static String COLUMN_TYPE_UPLOAD_AVERAGE_SPEED = TYPE_REAL;
        public final static String COLUMN_NAME_LATENCY = "latency";
        public final static String COLUMN_TYPE_LATENCY = TYPE_REAL;
        public final static String COLUMN_NAME_LATENCY_AVERAGE_DEVIATION = "latency_average_deviation";
        public final static String COLUMN_TYPE_LATENCY_AVERAGE_DEVIATION = TYPE_REAL;
        /**
         * Both addresses are TEXT, so any textual form fits and SQLite does no format check.
         */
        public final static String COLUMN_NAME_IP_ADDRESS = "ip_address";
        public final static String COLUMN_TYPE_IP_ADDRESS = TYPE_TEXT;
        public final static String COLUMN_NAME_PROBE_SERVER_IP_ADDRESS = "probe_server_ip_address";
        public final static String COLUMN_TYPE_PROBE_SERVER_IP_ADDRESS = TYPE_TEXT;
        public final static String COLUMN_NAME_BATTERY_LEVEL = "battery_level";
        public final static String COLUMN_TYPE_BATTERY_LEVEL = TYPE_REAL;
        public final static String COLUMN_NAME_TECH_TYPE = "tech_type";
        public final static String COLUMN_TYPE_TECH_TYPE = TYPE_TEXT;
        public final static String COLUMN_NAME_CELL_TECH = "cell_tech";
        public final static String COLUMN_TYPE_CELL_TECH = TYPE_INTEGER;
        public final static String COLUMN_NAME_SSID = "ssid";
        public final static String COLUMN_TYPE_SSID = TYPE_TEXT;
        public final static String COLUMN_NAME_BSSID = "bssid";
        public final static String COLUMN_TYPE_BSSID = TYPE_TEXT;
        /**
         * SQLite has no separate boolean type; these columns are declared INTEGER, so any flag
         * kept in them is stored as a number.
         */
        public final static String COLUMN_NAME_HOST_ACTIVE = "host_active";
        public final static String COLUMN_TYPE_HOST_ACTIVE = TYPE_INTEGER;
        public final static String COLUMN_NAME_SCREEN_ON = "screen_on";
        public final static String COLUMN_TYPE_SCREEN_ON = TYPE_INTEGER;
        public final static String COLUMN_NAME_DEVICE_ID = "device_id";
        public final static String COLUMN_TYPE_DEVICE_ID = TYPE_INTEGER;
        public final static String COLUMN_NAME_HOST_APPLICATION_ID = "host_application_id";
        public final static String COLUMN_TYPE_HOST_APPLICATION_ID = TYPE_INTEGER;
        public final static String COLUMN_NAME_SIM_CARD_ID = "sim_card_id";
        public final static String COLUMN_TYPE_SIM_CARD_ID = TYPE_INTEGER;
        public final static String COLUMN_NAME_SIM_CHANGED = "sim_changed";
        public final static String COLUMN_TYPE_SIM_CHANGED = TYPE_INTEGER;
        /**
         * Declared INTEGER, unlike latency and latency_average_deviation which are REAL; under
         * INTEGER affinity a value like 120.0 is stored as 120 while 120.5 stays a real.
         */
        public final static String COLUMN_NAME_LATENCY_MAX = "latency_max";
        public final static String COLUMN_TYPE_LATENCY_MAX = TYPE_INTEGER;


        /**
         * One %s %s segment per column, the last without a comma. The arguments do not follow the
         * declaration order: latency_max comes right after latency_average_deviation, and after
         * cell_tech the order is sim_changed, ssid, sim_card_id, screen_on, bssid, host_active,
         * host_application_id, device_id. That argument order is the column order of the created
         * table, so code reading columns by position must follow it, and a new column needs a
         * segment plus two arguments in matching places.
         */
        public final static String SCHEMA = String.format("CREATE TABLE %s(" +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s" +
                        ")",
                TABLE_NAME,
                COLUMN_NAME_INSTALLATION_NUMBER, COLUMN_TYPE_INSTALLATION_NUMBER,
                COLUMN_NAME_SESSION_NUMBER, COLUMN_TYPE_SESSION_NUMBER,
                COLUMN_NAME_USER_SESSION, COLUMN_TYPE_USER_SESSION,
                COLUMN_NAME_NETWORK_MCC, COLUMN_TYPE_NETWORK_MCC,
                COLUMN_NAME_NETWORK_MNC, COLUMN_TYPE_NETWORK_MNC,
                COLUMN_NAME_LATITUDE, COLUMN_TYPE_LATITUDE,
                COLUMN_NAME_LONGITUDE, COLUMN_TYPE_LONGITUDE,
                COLUMN_NAME_LOCATION_SOURCE, COLUMN_TYPE_LOCATION_SOURCE,
                COLUMN_NAME_LOCATION_TIME_SECONDS, COLUMN_TYPE_LOCATION_TIME_SECONDS,
                COLUMN_NAME_LOCATION_TIME_MICROS, COLUMN_TYPE_LOCATION_TIME_MICROS,
                COLUMN_NAME_LOCATION_SPEED, COLUMN_TYPE_LOCATION_SPEED,
                COLUMN_NAME_LOCATION_ACCURACY, COLUMN_TYPE_LOCATION_ACCURACY,
                COLUMN_NAME_TILE_ID, COLUMN_TYPE_TILE_ID,
                COLUMN_NAME_DURATION, COLUMN_TYPE_DURATION,
                COLUMN_NAME_STARTED_MONOTONIC, COLUMN_TYPE_STARTED_MONOTONIC,
                COLUMN_NAME_STARTED_WALLCLOCK_SECONDS, COLUMN_TYPE_STARTED_WALLCLOCK_SECONDS,
                COLUMN_NAME_STARTED_WALLCLOCK_MICROS, COLUMN_TYPE_STARTED_WALLCLOCK_MICROS,
                COLUMN_NAME_DOWNLOAD_CONSTRAINED_SPEED, COLUMN_TYPE_DOWNLOAD_CONSTRAINED_SPEED,
                COLUMN_NAME_DOWNLOAD_CONSTRAINED_DURATION, COLUMN_TYPE_DOWNLOAD_CONSTRAINED_DURATION,
                COLUMN_NAME_DOWNLOAD_UNCONSTRAINED_SPEED, COLUMN_TYPE_DOWNLOAD_UNCONSTRAINED_SPEED,
                COLUMN_NAME_DOWNLOAD_UNCONSTRAINED_DURATION, COLUMN_TYPE_DOWNLOAD_UNCONSTRAINED_DURATION,
                COLUMN_NAME_DOWNLOAD_TOTAL_BYTES, COLUMN_TYPE_DOWNLOAD_TOTAL_BYTES,
                COLUMN_NAME_DOWNLOAD_AVERAGE_SPEED, COLUMN_TYPE_DOWNLOAD_AVERAGE_SPEED,
                COLUMN_NAME_UPLOAD_CONSTRAINED_SPEED, COLUMN_TYPE_UPLOAD_CONSTRAINED_SPEED,
                COLUMN_NAME_UPLOAD_CONSTRAINED_DURATION, COLUMN_TYPE_UPLOAD_CONSTRAINED_DURATION,
                COLUMN_NAME_UPLOAD_UNCONSTRAINED_SPEED, COLUMN_TYPE_UPLOAD_UNCONSTRAINED_SPEED,
                COLUMN_NAME_UPLOAD_UNCONSTRAINED_DURATION, COLUMN_TYPE_UPLOAD_UNCONSTRAINED_DURATION,
                COLUMN_NAME_UPLOAD_TOTAL_BYTES, COLUMN_TYPE_UPLOAD_TOTAL_BYTES,
                COLUMN_NAME_UPLOAD_AVERAGE_SPEED, COLUMN_TYPE_UPLOAD_AVERAGE_SPEED,
                COLUMN_NAME_LATENCY, COLUMN_TYPE_LATENCY,
                COLUMN_NAME_LATENCY_AVERAGE_DEVIATION, COLUMN_TYPE_LATENCY_AVERAGE_DEVIATION,
                COLUMN_NAME_LATENCY_MAX, COLUMN_TYPE_LATENCY_MAX,
                COLUMN_NAME_IP_ADDRESS, COLUMN_TYPE_IP_ADDRESS,
                COLUMN_NAME_PROBE_SERVER_IP_ADDRESS, COLUMN_TYPE_PROBE_SERVER_IP_ADDRESS,
                COLUMN_NAME_BATTERY_LEVEL, COLUMN_TYPE_BATTERY_LEVEL,
                COLUMN_NAME_TECH_TYPE, COLUMN_TYPE_TECH_TYPE,
                COLUMN_NAME_CELL_TECH, COLUMN_TYPE_CELL_TECH,
                COLUMN_NAME_SIM_CHANGED, COLUMN_TYPE_SIM_CHANGED,
                COLUMN_NAME_SSID, COLUMN_TYPE_SSID,
                COLUMN_NAME_SIM_CARD_ID, COLUMN_TYPE_SIM_CARD_ID,
                COLUMN_NAME_SCREEN_ON, COLUMN_TYPE_SCREEN_ON,
                COLUMN_NAME_BSSID, COLUMN_TYPE_BSSID,
                COLUMN_NAME_HOST_ACTIVE, COLUMN_TYPE_HOST_ACTIVE,
                COLUMN_NAME_HOST_APPLICATION_ID, COLUMN_TYPE_HOST_APPLICATION_ID,
                COLUMN_NAME_DEVICE_ID, COLUMN_TYPE_DEVICE_ID
        );
    }

    /**
     * Table ticket: each row holds a JSON text payload with a timestamp and an INTEGER sent
     * column, keyed by id.
     */
    public static class TicketEntry implements BaseColumns {
        public final static String TABLE_NAME = "ticket";
        public final static String COLUMN_NAME_ID = "id";
        public final static String COLUMN_TYPE_ID = TYPE_INTEGER;
        public final static String COLUMN_NAME_TIMESTAMP = "timestamp";
        public final static String COLUMN_TYPE_TIMESTAMP = TYPE_INTEGER;
        /**
         * Stored as plain TEXT; SQLite does not check that the content is well-formed JSON.
         */
        public final static String COLUMN_NAME_JSON = "json";
        public final static String COLUMN_TYPE_JSON = TYPE_TEXT;
        public final static String COLUMN_NAME_SENT = "sent";
        public final static String COLUMN_TYPE_SENT = TYPE_INTEGER;


        /**
         * Expands to CREATE TABLE ticket(id INTEGER PRIMARY KEY,timestamp INTEGER,json TEXT,sent
         * INTEGER). Spelled exactly INTEGER PRIMARY KEY, id becomes the rowid: inserting a row
         * with id NULL or absent assigns the next free integer, and inserting an id already
         * present fails with a constraint error unless the insert picks another conflict action.
         */
        public final static String SCHEMA = String.format("CREATE TABLE %s(" +
                        "%s %s PRIMARY KEY," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s" +
                        ")",
                TABLE_NAME,

                COLUMN_NAME_ID, COLUMN_TYPE_ID,
                COLUMN_NAME_TIMESTAMP, COLUMN_TYPE_TIMESTAMP,
                COLUMN_NAME_JSON, COLUMN_TYPE_JSON,
                COLUMN_NAME_SENT, COLUMN_TYPE_SENT);
    }

    /**
     * Parent for the cellular radio tables; like TilesEntry it has no table name or SCHEMA of its
     * own and does not implement BaseColumns. It holds the sixteen columns each subclass table
     * starts with, and subclasses reach BASE_SCHEMA and these names as inherited static fields.
     */
    public static class RadioEntry {

        public final static String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public final static String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_INTEGER;
        public final static String COLUMN_NAME_SESSION_NUMBER = "session_number";
        public final static String COLUMN_TYPE_SESSION_NUMBER = TYPE_INTEGER;
        /**
         * Timestamp split into seconds and micros INTEGER columns, the same two-column form used
         * by session, radio_wifi, sim_card and the other tables.
         */
        public final static String COLUMN_NAME_TIMESTAMP_SECONDS = "timestamp_seconds";
        public final static String COLUMN_TYPE_TIMESTAMP_SECONDS = TYPE_INTEGER;
        public final static String COLUMN_NAME_TIMESTAMP_MICROS = "timestamp_micros";
        public final static String COLUMN_TYPE_TIMESTAMP_MICROS = TYPE_INTEGER;
        /**
         * Base station, cell and area identifiers are all INTEGER; SQLite holds up to 64-bit
         * signed values, so a cell id larger than a Java int fits in the column.
         */
        public final static String COLUMN_NAME_BASE_STATION_ID = "base_station_id";
        public final static String COLUMN_TYPE_BASE_STATION_ID = TYPE_INTEGER;
        public final static String COLUMN_NAME_CELL_ID = "cell_id";
        public final static String COLUMN_TYPE_CELL_ID = TYPE_INTEGER;
        public final static String COLUMN_NAME_AREA_CODE = "area_code";
        public final static String COLUMN_TYPE_AREA_CODE = TYPE_INTEGER;
        public final static String COLUMN_NAME_NET_TYPE = "net_type";
        public final static String COLUMN_TYPE_NET_TYPE = TYPE_INTEGER;
        public final static String COLUMN_NAME_SIGNAL_STRENGTH = "signal_strength";
        public final static String COLUMN_TYPE_SIGNAL_STRENGTH = TYPE_INTEGER;
        public final static String COLUMN_NAME_NETWORK_MCC = "network_mcc";
        public final static String COLUMN_TYPE_NETWORK_MCC = TYPE_TEXT;
        public final static String COLUMN_NAME_NETWORK_MNC = "network_mnc";
        public final static String COLUMN_TYPE_NETWORK_MNC = TYPE_TEXT;
        public final static String COLUMN_NAME_LATITUDE = "latitude";
        public final static String COLUMN_TYPE_LATITUDE = TYPE_REAL;
        public final static String COLUMN_NAME_LONGITUDE = "longitude";
        public final static String COLUMN_TYPE_LONGITUDE = TYPE_REAL;
        public final static String COLUMN_NAME_LOCATION_ACCURACY = "location_accuracy";
        public final static String COLUMN_TYPE_LOCATION_ACCURACY = TYPE_REAL;
        public final static String COLUMN_NAME_TILE_ID = "tile_id";
        public final static String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;
        /**
         * Stored in every cellular radio table; the separate radio_wifi table does not have this
         * column.
         */
        public final static String COLUMN_NAME_WIFI_CONNECTED = "wifi_connected";
        public final static String COLUMN_TYPE_WIFI_CONNECTED = TYPE_INTEGER;

        /**
         * Built once when RadioEntry initializes; Java always initializes a superclass before its
         * subclass, so BASE_SCHEMA is set before any subclass SCHEMA reads it. It lists sixteen
         * pairs, each ending in a comma including the last (the closing empty literal adds
         * nothing), from installation_number INTEGER, through wifi_connected INTEGER, with
         * area_code placed before cell_id, the reverse of their declarations above.
         */
        public final static String BASE_SCHEMA = String.format(
                "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "",
                COLUMN_NAME_INSTALLATION_NUMBER, COLUMN_TYPE_INSTALLATION_NUMBER,
                COLUMN_NAME_SESSION_NUMBER, COLUMN_TYPE_SESSION_NUMBER,
                COLUMN_NAME_TIMESTAMP_SECONDS, COLUMN_TYPE_TIMESTAMP_SECONDS,
                COLUMN_NAME_TIMESTAMP_MICROS, COLUMN_TYPE_TIMESTAMP_MICROS,
                COLUMN_NAME_BASE_STATION_ID, COLUMN_TYPE_BASE_STATION_ID,
                COLUMN_NAME_AREA_CODE, COLUMN_TYPE_AREA_CODE,
                COLUMN_NAME_CELL_ID, COLUMN_TYPE_CELL_ID,
                COLUMN_NAME_NET_TYPE, COLUMN_TYPE_NET_TYPE,
                COLUMN_NAME_SIGNAL_STRENGTH, COLUMN_TYPE_SIGNAL_STRENGTH,
                COLUMN_NAME_NETWORK_MCC, COLUMN_TYPE_NETWORK_MCC,
                COLUMN_NAME_NETWORK_MNC, COLUMN_TYPE_NETWORK_MNC,
                COLUMN_NAME_LATITUDE, COLUMN_TYPE_LATITUDE,
                COLUMN_NAME_LONGITUDE, COLUMN_TYPE_LONGITUDE,
                COLUMN_NAME_LOCATION_ACCURACY, COLUMN_TYPE_LOCATION_ACCURACY,
                COLUMN_NAME_TILE_ID, COLUMN_TYPE_TILE_ID,
                COLUMN_NAME_WIFI_CONNECTED, COLUMN_TYPE_WIFI_CONNECTED
        );
    }


    /**
     * Table radio_wcdma: the sixteen base radio columns followed by asu, receive_power and uarfcn.
     */
    public static class RadioWcdmaEntry extends RadioEntry implements BaseColumns {
        public final static String TABLE_NAME = "radio_wcdma";

        /**
         * Separate field from RadioLteEntry's asu even though both hold the same column name;
         * changing one does not change the other.
         */
        public final static String COLUMN_NAME_ASU = "asu";
        public final static String COLUMN_TYPE_ASU = TYPE_INTEGER;
        public final static String COLUMN_NAME_RECEIVE_POWER = "receive_power";
        public final static String COLUMN_TYPE_RECEIVE_POWER = TYPE_INTEGER;
        public final static String COLUMN_NAME_UARFCN = "uarfcn";
        public final static String COLUMN_TYPE_UARFCN = TYPE_INTEGER;

        /**
         * The extra columns are joined by plain concatenation and passed as the single %s
         * argument, with commas only between the added pairs, so with BASE_SCHEMA's trailing comma
         * the result is CREATE TABLE radio_wcdma(installation_number INTEGER,...,wifi_connected
         * INTEGER,asu INTEGER,receive_power INTEGER,uarfcn INTEGER). Because the fragment is an
         * argument and not part of the format string, a percent sign inside it would not be read
         * as a directive.
         */
        public final static String SCHEMA = String.format(
                "CREATE TABLE %s(%s" +
                ")",
                TABLE_NAME, BASE_SCHEMA
                        + COLUMN_NAME_ASU + " " + COLUMN_TYPE_ASU
                        + "," + COLUMN_NAME_RECEIVE_POWER + " " + COLUMN_TYPE_RECEIVE_POWER
                        + "," + COLUMN_NAME_UARFCN + " " + COLUMN_TYPE_UARFCN
        );
    }

    /**
     * Table radio_gsm: the sixteen base radio columns followed by rssi, ber, receive_power and
     * arfcn.
     */
    public static class RadioGsmEntry extends RadioEntry implements BaseColumns {
        public final static String TABLE_NAME = "radio_gsm";

        public final static String COLUMN_NAME_RSSI = "rssi";
        public final static String COLUMN_TYPE_RSSI = TYPE_INTEGER;
        public final static String COLUMN_NAME_BER = "ber"; //bit error rate
        public final static String COLUMN_TYPE_BER = TYPE_INTEGER;
        public final static String COLUMN_NAME_RECEIVE_POWER = "receive_power";
        public final static String COLUMN_TYPE_RECEIVE_POWER = TYPE_INTEGER;
        public final static String COLUMN_NAME_ARFCN = "arfcn";
        public final static String COLUMN_TYPE_ARFCN = TYPE_INTEGER; //absolute radio-frequency channel number

        /**
         * Built the same way as radio_wcdma: CREATE TABLE radio_gsm(installation_number
         * INTEGER,...,wifi_connected INTEGER,rssi INTEGER,ber INTEGER,receive_power INTEGER,arfcn
         * INTEGER). The receive_power constant here is its own field, so a rename in radio_wcdma
         * would leave this table unchanged.
         */
        public final static String SCHEMA = String.format(
                "CREATE TABLE %s(%s" +
                        ")",
                TABLE_NAME, BASE_SCHEMA
                        + COLUMN_NAME_RSSI + " " + COLUMN_TYPE_RSSI
                        + "," + COLUMN_NAME_BER + " " + COLUMN_TYPE_BER
                        + "," + COLUMN_NAME_RECEIVE_POWER + " " + COLUMN_TYPE_RECEIVE_POWER
                        + "," + COLUMN_NAME_ARFCN + " " + COLUMN_TYPE_ARFCN
        );
    }

    /**
     * Table radio_lte: the sixteen base radio columns followed by seven LTE columns, all INTEGER.
     */
    public static class RadioLteEntry extends RadioEntry implements BaseColumns {
        public final static String TABLE_NAME = "radio_lte";

        public final static String COLUMN_NAME_ASU = "asu";
        public final static String COLUMN_TYPE_ASU = TYPE_INTEGER;
        public final static String COLUMN_NAME_RSRQ = "rsrq"; //reference signal received quality - quality of signal
        public final static String COLUMN_TYPE_RSRQ = TYPE_INTEGER;
        public final static String COLUMN_NAME_RSRP = "rsrp"; //reference signal received power - strength of signal
        public final static String COLUMN_TYPE_RSRP = TYPE_INTEGER;
        public final static String COLUMN_NAME_CQI = "cqi"; //Channel Quality Index
        public final static String COLUMN_TYPE_CQI = TYPE_INTEGER;
        public final static String COLUMN_NAME_RSSNR = "rssnr"; // Signal to Noise Ratio
        public final static String COLUMN_TYPE_RSSNR = TYPE_INTEGER;
        /**
         * A dbm column in addition to the inherited signal_strength, so a row can hold two
         * separate strength figures.
         */
        public final static String COLUMN_NAME_DBM = "dbm";
        public final static String COLUMN_TYPE_DBM = TYPE_INTEGER;
        public final static String COLUMN_NAME_EARFCN = "earfcn";
        public final static String COLUMN_TYPE_EARFCN = TYPE_INTEGER;

        /**
         * Appends asu, rsrq, rsrp, cqi, rssnr, dbm and earfcn after the base fragment, giving
         * CREATE TABLE radio_lte(installation_number INTEGER,...,wifi_connected INTEGER,asu
         * INTEGER,rsrq INTEGER,rsrp INTEGER,cqi INTEGER,rssnr INTEGER,dbm INTEGER,earfcn INTEGER).
         */
        public final static String SCHEMA = String.format(
                "CREATE TABLE %s(%s" +
                ")",
                TABLE_NAME, BASE_SCHEMA
                        + COLUMN_NAME_ASU + " " + COLUMN_TYPE_ASU
                        + "," + COLUMN_NAME_RSRQ + " " + COLUMN_TYPE_RSRQ
                        + "," + COLUMN_NAME_RSRP + " " + COLUMN_TYPE_RSRP
                        + "," + COLUMN_NAME_CQI + " " + COLUMN_TYPE_CQI
                        + "," + COLUMN_NAME_RSSNR + " " + COLUMN_TYPE_RSSNR
                        + "," + COLUMN_NAME_DBM + " " + COLUMN_TYPE_DBM
                        + "," + COLUMN_NAME_EARFCN + " " + COLUMN_TYPE_EARFCN
        );
    }

    /**
     * Table radio_nr: the sixteen base radio columns followed by nine columns, all INTEGER, for
     * the csi and ss measurements, dbm, a channel number and nci.
     */
    public static class RadioNrEntry extends RadioEntry implements BaseColumns {
        public final static String TABLE_NAME = "radio_nr";

        public final static String COLUMN_NAME_CSI_RSRQ = "csi_rsrq"; //reference signal received quality - quality of signal
        public final static String COLUMN_TYPE_CSI_RSRQ = TYPE_INTEGER;
        public final static String COLUMN_NAME_CSI_RSRP = "csi_rsrp"; //reference signal received power - strength of signal
        public final static String COLUMN_TYPE_CSI_RSRP = TYPE_INTEGER;
        public final static String COLUMN_NAME_CSI_SINR = "csi_sinr"; //signal to interference plus noise ratio
        public final static String COLUMN_TYPE_CSI_SINR = TYPE_INTEGER;
        public final static String COLUMN_NAME_SS_RSRQ = "ss_rsrq"; //reference signal received quality - quality of signal
        public final static String COLUMN_TYPE_SS_RSRQ = TYPE_INTEGER;
        public final static String COLUMN_NAME_SS_RSRP = "ss_rsrp"; //reference signal received power - strength of signal
        public final static String COLUMN_TYPE_SS_RSRP = TYPE_INTEGER;
        public final static String COLUMN_NAME_SS_SINR = "ss_sinr"; //signal to interference plus noise ratio
        public final static String COLUMN_TYPE_SS_SINR = TYPE_INTEGER;
        public final static String COLUMN_NAME_DBM = "dbm";
        public final static String COLUMN_TYPE_DBM = TYPE_INTEGER;
        /**
         * The column created for this constant is named earfcn; SQL should refer to it through
         * this constant rather than spell a name by hand.
         */
        public final static String COLUMN_NAME_NRARFCN = "earfcn";
        public final static String COLUMN_TYPE_NRARFCN = TYPE_INTEGER;
        public final static String COLUMN_NAME_NCI = "nci"; //Cell's identifier
        public final static String COLUMN_TYPE_NCI = TYPE_INTEGER;

        /**
         * Appends nine pairs after the base fragment, the last without a comma: CREATE TABLE
         * radio_nr(installation_number INTEGER,...,wifi_connected INTEGER,csi_rsrq
         * INTEGER,csi_rsrp INTEGER,csi_sinr INTEGER,ss_rsrq INTEGER,ss_rsrp INTEGER,ss_sinr
         * INTEGER,dbm INTEGER,earfcn INTEGER,nci INTEGER).
         */
        public final static String SCHEMA = String.format(
                "CREATE TABLE %s(%s" +
                        ")",
                TABLE_NAME, BASE_SCHEMA
                        + COLUMN_NAME_CSI_RSRQ + " " + COLUMN_TYPE_CSI_RSRQ
                        + "," + COLUMN_NAME_CSI_RSRP + " " + COLUMN_TYPE_CSI_RSRP
                        + "," + COLUMN_NAME_CSI_SINR + " " + COLUMN_TYPE_CSI_SINR
                        + "," + COLUMN_NAME_SS_RSRQ + " " + COLUMN_TYPE_SS_RSRQ
                        + "," + COLUMN_NAME_SS_RSRP + " " + COLUMN_TYPE_SS_RSRP
                        + "," + COLUMN_NAME_SS_SINR + " " + COLUMN_TYPE_SS_SINR
                        + "," + COLUMN_NAME_DBM + " " + COLUMN_TYPE_DBM
                        + "," + COLUMN_NAME_NRARFCN + " " + COLUMN_TYPE_NRARFCN
                        + "," + COLUMN_NAME_NCI + " " + COLUMN_TYPE_NCI
        );
    }

    /**
     * Table radio_wifi stands alone instead of extending RadioEntry, so it repeats the session,
     * time, location and tile columns it needs and has none of the cellular ones such as cell_id,
     * net_type or wifi_connected.
     */
    public static class RadioWifiEntry implements BaseColumns {

        public final static String TABLE_NAME = "radio_wifi";

        public final static String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public final static String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_INTEGER;
        public final static String COLUMN_NAME_SESSION_NUMBER = "session_number";
        public final static String COLUMN_TYPE_SESSION_NUMBER = TYPE_INTEGER;
        public final static String COLUMN_NAME_TIMESTAMP_SECONDS = "timestamp_seconds";
        public final static String COLUMN_TYPE_TIMESTAMP_SECONDS = TYPE_INTEGER;
        public final static String COLUMN_NAME_TIMESTAMP_MICROS = "timestamp_micros";
        public final static String COLUMN_TYPE_TIMESTAMP_MICROS = TYPE_INTEGER;
        public final static String COLUMN_NAME_LATITUDE = "latitude";
        public final static String COLUMN_TYPE_LATITUDE = TYPE_REAL;
        public final static String COLUMN_NAME_LONGITUDE = "longitude";
        public final static String COLUMN_TYPE_LONGITUDE = TYPE_REAL;
        public final static String COLUMN_NAME_LOCATION_ACCURACY = "location_accuracy";
        public final static String COLUMN_TYPE_LOCATION_ACCURACY = TYPE_REAL;
        public final static String COLUMN_NAME_TILE_ID = "tile_id";
        public final static String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;

        /**
         * Declared among the constants before the link and network columns, but SCHEMA places it
         * last in the table.
         */
        public final static String COLUMN_NAME_SIGNAL_STRENGTH = "signal_strength";
        public final static String COLUMN_TYPE_SIGNAL_STRENGTH = TYPE_INTEGER;
        /**
         * Link speed is REAL while frequency is INTEGER; ssid and bssid are TEXT.
         */
        public final static String COLUMN_NAME_LINK_SPEED = "link_speed";
        public final static String COLUMN_TYPE_LINK_SPEED = TYPE_REAL;
        public final static String COLUMN_NAME_FREQUENCY = "frequency";
        public final static String COLUMN_TYPE_FREQUENCY = TYPE_INTEGER;
        public final static String COLUMN_NAME_SSID = "ssid";
        public final static String COLUMN_TYPE_SSID = TYPE_TEXT;
        public final static String COLUMN_NAME_BSSID = "bssid";
        public final static String COLUMN_TYPE_BSSID = TYPE_TEXT;

        /**
         * Thirteen pairs, the last without a comma. The table starts with session_number then
         * installation_number, the reverse of the declarations, and ends with signal_strength:
         * CREATE TABLE radio_wifi(session_number INTEGER,installation_number
         * INTEGER,timestamp_seconds INTEGER,...,tile_id INTEGER,link_speed REAL,frequency
         * INTEGER,ssid TEXT,bssid TEXT,signal_strength INTEGER).
         */
        public final static String SCHEMA = String.format(
                "CREATE TABLE %s(" +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s" +
                        ")",
                TABLE_NAME,

                COLUMN_NAME_SESSION_NUMBER, COLUMN_TYPE_SESSION_NUMBER,
                COLUMN_NAME_INSTALLATION_NUMBER, COLUMN_TYPE_INSTALLATION_NUMBER,
                COLUMN_NAME_TIMESTAMP_SECONDS, COLUMN_TYPE_TIMESTAMP_SECONDS,
                COLUMN_NAME_TIMESTAMP_MICROS, COLUMN_TYPE_TIMESTAMP_MICROS,
                COLUMN_NAME_LATITUDE, COLUMN_TYPE_LATITUDE,
                COLUMN_NAME_LONGITUDE, COLUMN_TYPE_LONGITUDE,
                COLUMN_NAME_LOCATION_ACCURACY, COLUMN_TYPE_LOCATION_ACCURACY,
                COLUMN_NAME_TILE_ID, COLUMN_TYPE_TILE_ID,

                COLUMN_NAME_LINK_SPEED, COLUMN_TYPE_LINK_SPEED,
                COLUMN_NAME_FREQUENCY, COLUMN_TYPE_FREQUENCY,
                COLUMN_NAME_SSID, COLUMN_TYPE_SSID,
                COLUMN_NAME_BSSID, COLUMN_TYPE_BSSID,
                COLUMN_NAME_SIGNAL_STRENGTH, COLUMN_TYPE_SIGNAL_STRENGTH

        );
    }

    /**
     * Table missing_coverage: an installation number, a single INTEGER timestamp rather than a
     * seconds and micros pair, a type text, both subscriber and network code pairs, location with
     * accuracy, and tile_id.
     */
    public static class MissingCoverageEntry implements BaseColumns {

        public final static String TABLE_NAME = "missing_coverage";

        public final static String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public final static String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_INTEGER;
        public final static String COLUMN_NAME_TIMESTAMP = "timestamp";
        public final static String COLUMN_TYPE_TIMESTAMP = TYPE_INTEGER;
        public final static String COLUMN_NAME_TYPE = "type";
        public final static String COLUMN_TYPE_TYPE = TYPE_TEXT;
        /**
         * Subscriber and network codes are both TEXT pairs, kept as separate columns so a row can
         * hold two different code pairs side by side.
         */
        public final static String COLUMN_NAME_SUBSCRIBER_MCC = "subscriber_mcc";
        public final static String COLUMN_TYPE_SUBSCRIBER_MCC = TYPE_TEXT;
        public final static String COLUMN_NAME_SUBSCRIBER_MNC = "subscriber_mnc";
        public final static String COLUMN_TYPE_SUBSCRIBER_MNC = TYPE_TEXT;
        public final static String COLUMN_NAME_NETWORK_MCC = "network_mcc";
        public final static String COLUMN_TYPE_NETWORK_MCC = TYPE_TEXT;
        public final static String COLUMN_NAME_NETWORK_MNC = "network_mnc";
        public final static String COLUMN_TYPE_NETWORK_MNC = TYPE_TEXT;
        public final static String COLUMN_NAME_LATITUDE = "latitude";
        public final static String COLUMN_TYPE_LATITUDE = TYPE_REAL;
        public final static String COLUMN_NAME_LONGITUDE = "longitude";
        public final static String COLUMN_TYPE_LONGITUDE = TYPE_REAL;
        public final static String COLUMN_NAME_LOCATION_ACCURACY = "location_accuracy";
        public final static String COLUMN_TYPE_LOCATION_ACCURACY = TYPE_REAL;
        public final static String COLUMN_NAME_TILE_ID = "tile_id";
        public final static String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;

        /**
         * Eleven pairs in declaration order, the last without a comma: CREATE TABLE
         * missing_coverage(installation_number INTEGER,timestamp INTEGER,type TEXT,subscriber_mcc
         * TEXT,...,location_accuracy REAL,tile_id INTEGER).
         */
        public final static String SCHEMA = String.format(
                "CREATE TABLE %s(" +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s" +
                        ")",
                TABLE_NAME,

                COLUMN_NAME_INSTALLATION_NUMBER, COLUMN_TYPE_INSTALLATION_NUMBER,
                COLUMN_NAME_TIMESTAMP, COLUMN_TYPE_TIMESTAMP,
                COLUMN_NAME_TYPE, COLUMN_TYPE_TYPE,
                COLUMN_NAME_SUBSCRIBER_MCC, COLUMN_TYPE_SUBSCRIBER_MCC,
                COLUMN_NAME_SUBSCRIBER_MNC, COLUMN_TYPE_SUBSCRIBER_MNC,
                COLUMN_NAME_NETWORK_MCC, COLUMN_TYPE_NETWORK_MCC,
                COLUMN_NAME_NETWORK_MNC, COLUMN_TYPE_NETWORK_MNC,
                COLUMN_NAME_LATITUDE, COLUMN_TYPE_LATITUDE,
                COLUMN_NAME_LONGITUDE, COLUMN_TYPE_LONGITUDE,
                COLUMN_NAME_LOCATION_ACCURACY, COLUMN_TYPE_LOCATION_ACCURACY,
                COLUMN_NAME_TILE_ID, COLUMN_TYPE_TILE_ID

        );
    }

    /**
     * Table sim_card: an installation number, an INTEGER sim_card_id, a text name, a seconds and
     * micros timestamp, and the subscriber code pair.
     */
    public static class SimCardEntry implements BaseColumns {

        public final static String TABLE_NAME = "sim_card";

        public final static String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public final static String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_INTEGER;
        public final static String COLUMN_NAME_SUBSCRIBER_MCC = "subscriber_mcc";
        public final static String COLUMN_TYPE_SUBSCRIBER_MCC = TYPE_TEXT;
        public final static String COLUMN_NAME_SUBSCRIBER_MNC = "subscriber_mnc";
        public final static String COLUMN_TYPE_SUBSCRIBER_MNC = TYPE_TEXT;
        /**
         * Same name and INTEGER type as SessionEntry's sim_card_id column, so the two tables can
         * be joined on it in SQL.
         */
        public final static String COLUMN_NAME_SIM_CARD_ID = "sim_card_id";
        public final static String COLUMN_TYPE_SIM_CARD_ID = TYPE_INTEGER;
        public final static String COLUMN_NAME_SIM_CARD_NAME = "sim_card_name";
        public final static String COLUMN_TYPE_SIM_CARD_NAME = TYPE_TEXT;
        public final static String COLUMN_NAME_TIMESTAMP_SECONDS = "timestamp_seconds";
        public final static String COLUMN_TYPE_TIMESTAMP_SECONDS = TYPE_INTEGER;
        public final static String COLUMN_NAME_TIMESTAMP_MICROS = "timestamp_micros";
        public final static String COLUMN_TYPE_TIMESTAMP_MICROS = TYPE_INTEGER;

        /**
         * Seven pairs in an order different from the declarations: id and name come before the
         * timestamp pair and the subscriber codes come last, giving CREATE TABLE
         * sim_card(installation_number INTEGER,sim_card_id INTEGER,sim_card_name
         * TEXT,timestamp_seconds INTEGER,timestamp_micros INTEGER,subscriber_mcc
         * TEXT,subscriber_mnc TEXT).
         */
        public final static String SCHEMA = String.format(
                "CREATE TABLE %s(" +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s" +
                        ")",
                TABLE_NAME,

                COLUMN_NAME_INSTALLATION_NUMBER, COLUMN_TYPE_INSTALLATION_NUMBER,
                COLUMN_NAME_SIM_CARD_ID, COLUMN_TYPE_SIM_CARD_ID,
                COLUMN_NAME_SIM_CARD_NAME, COLUMN_TYPE_SIM_CARD_NAME,
                COLUMN_NAME_TIMESTAMP_SECONDS, COLUMN_TYPE_TIMESTAMP_SECONDS,
                COLUMN_NAME_TIMESTAMP_MICROS, COLUMN_TYPE_TIMESTAMP_MICROS,
                COLUMN_NAME_SUBSCRIBER_MCC, COLUMN_TYPE_SUBSCRIBER_MCC,
                COLUMN_NAME_SUBSCRIBER_MNC, COLUMN_TYPE_SUBSCRIBER_MNC
        );
    }

    /**
     * Declares the same seven columns, types and order as SimCardEntry; its SCHEMA differs from
     * that one only in the table name.
     */
    public static class SppedHistoryEntry implements BaseColumns {

        public final static String TABLE_NAME = "speed_history";

        public final static String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public final static String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_INTEGER;
        public final static String COLUMN_NAME_SUBSCRIBER_MCC = "subscriber_mcc";
        public final static String COLUMN_TYPE_SUBSCRIBER_MCC = TYPE_TEXT;
        public final static String COLUMN_NAME_SUBSCRIBER_MNC = "subscriber_mnc";
        public final static String COLUMN_TYPE_SUBSCRIBER_MNC = TYPE_TEXT;
        public final static String COLUMN_NAME_SIM_CARD_ID = "sim_card_id";
        public final static String COLUMN_TYPE_SIM_CARD_ID = TYPE_INTEGER;
        public final static String COLUMN_NAME_SIM_CARD_NAME = "sim_card_name";
        public final static String COLUMN_TYPE_SIM_CARD_NAME = TYPE_TEXT;
        public final static String COLUMN_NAME_TIMESTAMP_SECONDS = "timestamp_seconds";
        public final static String COLUMN_TYPE_TIMESTAMP_SECONDS = TYPE_INTEGER;
        public final static String COLUMN_NAME_TIMESTAMP_MICROS = "timestamp_micros";
        public final static String COLUMN_TYPE_TIMESTAMP_MICROS = TYPE_INTEGER;

        /**
         * Same argument order as SimCardEntry.SCHEMA, so a column added to one class does not
         * appear in the other unless added to both.
         */
        public final static String SCHEMA = String.format(
                "CREATE TABLE %s(" +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s" +
                        ")",
                TABLE_NAME,

                COLUMN_NAME_INSTALLATION_NUMBER, COLUMN_TYPE_INSTALLATION_NUMBER,
                COLUMN_NAME_SIM_CARD_ID, COLUMN_TYPE_SIM_CARD_ID,
                COLUMN_NAME_SIM_CARD_NAME, COLUMN_TYPE_SIM_CARD_NAME,
                COLUMN_NAME_TIMESTAMP_SECONDS, COLUMN_TYPE_TIMESTAMP_SECONDS,
                COLUMN_NAME_TIMESTAMP_MICROS, COLUMN_TYPE_TIMESTAMP_MICROS,
                COLUMN_NAME_SUBSCRIBER_MCC, COLUMN_TYPE_SUBSCRIBER_MCC,
                COLUMN_NAME_SUBSCRIBER_MNC, COLUMN_TYPE_SUBSCRIBER_MNC
        );
    }

    /**
     * Table applications: an installation number, a seconds and micros timestamp, an app name, a
     * package name and an INTEGER system_app column.
     */
    public static class ApplicationsEntry implements BaseColumns {
        public final static String TABLE_NAME = "applications";
        public final static String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public final static String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_INTEGER;
        public final static String COLUMN_NAME_TIMESTAMP_SECONDS = "timestamp_seconds";
        public final static String COLUMN_TYPE_TIMESTAMP_SECONDS = TYPE_INTEGER;
        public final static String COLUMN_NAME_TIMESTAMP_MICROS = "timestamp_micros";
        public final static String COLUMN_TYPE_TIMESTAMP_MICROS = TYPE_INTEGER;
        public final static String COLUMN_NAME_NAME = "name";
        public final static String COLUMN_TYPE_NAME = TYPE_TEXT;
        public final static String COLUMN_NAME_PACKAGE_NAME = "package_name";
        public final static String COLUMN_TYPE_PACKAGE_NAME = TYPE_TEXT;
        /**
         * SQLite has no boolean type, so this column stores whatever number is written to it.
         */
        public final static String COLUMN_NAME_SYSTEM_APP = "system_app";
        public final static String COLUMN_TYPE_SYSTEM_APP = TYPE_INTEGER;

        /**
         * Six pairs in declaration order, the last without a comma: CREATE TABLE
         * applications(installation_number INTEGER,timestamp_seconds INTEGER,timestamp_micros
         * INTEGER,name TEXT,package_name TEXT,system_app INTEGER).
         */
        public final static String SCHEMA = String.format("CREATE TABLE %s(" +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s" +
                        ")",
                TABLE_NAME,

                COLUMN_NAME_INSTALLATION_NUMBER, COLUMN_TYPE_INSTALLATION_NUMBER,
                COLUMN_NAME_TIMESTAMP_SECONDS, COLUMN_TYPE_TIMESTAMP_SECONDS,
                COLUMN_NAME_TIMESTAMP_MICROS, COLUMN_TYPE_TIMESTAMP_MICROS,
                COLUMN_NAME_NAME, COLUMN_TYPE_NAME,
                COLUMN_NAME_PACKAGE_NAME, COLUMN_TYPE_PACKAGE_NAME,
                COLUMN_NAME_SYSTEM_APP, COLUMN_TYPE_SYSTEM_APP
        );
    }

    /**
     * Table host_application: installation number, timestamp pair, an INTEGER host_application_id
     * matching the same-named session column, and text version, package name, name, license key
     * and core SDK version.
     */
    public static class HostApplicationEntry implements BaseColumns {
        public final static String TABLE_NAME = "host_application";
        public final static String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public final static String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_INTEGER;
        public final static String COLUMN_NAME_HOST_APPLICATION_ID = "host_application_id";
        public final static String COLUMN_TYPE_HOST_APPLICATION_ID = TYPE_INTEGER;
        /**
         * TEXT, so version values compare as strings in SQL: "10" sorts before "9" because
         * comparison goes character by character.
         */
        public final static String COLUMN_NAME_VERSION = "version";
        public final static String COLUMN_TYPE_VERSION = TYPE_TEXT;
        public final static String COLUMN_NAME_PACKAGE_NAME = "package_name";
        public final static String COLUMN_TYPE_PACKAGE_NAME = TYPE_TEXT;
        public final static String COLUMN_NAME_NAME = "name";
        public final static String COLUMN_TYPE_NAME = TYPE_TEXT;
        public final static String COLUMN_NAME_LICENSE_KEY = "license_key";
        public final static String COLUMN_TYPE_LICENSE_KEY = TYPE_TEXT;
        public final static String COLUMN_NAME_CORE_SDK_VERSION = "core_sdk_version";
        public final static String COLUMN_TYPE_CORE_SDK_VERSION = TYPE_TEXT;
        public final static String COLUMN_NAME_TIMESTAMP_SECONDS = "timestamp_seconds";
        public final static String COLUMN_TYPE_TIMESTAMP_SECONDS = TYPE_INTEGER;
        public final static String COLUMN_NAME_TIMESTAMP_MICROS = "timestamp_micros";
        public final static String COLUMN_TYPE_TIMESTAMP_MICROS = TYPE_INTEGER;

        /**
         * Nine pairs with the timestamp pair moved before the id and text columns: CREATE TABLE
         * host_application(installation_number INTEGER,timestamp_seconds INTEGER,timestamp_micros
         * INTEGER,host_application_id INTEGER,version TEXT,package_name TEXT,name TEXT,license_key
         * TEXT,core_sdk_version TEXT).
         */
        public final static String SCHEMA = String.format("CREATE TABLE %s(" +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s" +
                        ")",
                TABLE_NAME,

                COLUMN_NAME_INSTALLATION_NUMBER, COLUMN_TYPE_INSTALLATION_NUMBER,
                COLUMN_NAME_TIMESTAMP_SECONDS, COLUMN_TYPE_TIMESTAMP_SECONDS,
                COLUMN_NAME_TIMESTAMP_MICROS, COLUMN_TYPE_TIMESTAMP_MICROS,
                COLUMN_NAME_HOST_APPLICATION_ID, COLUMN_TYPE_HOST_APPLICATION_ID,
                COLUMN_NAME_VERSION, COLUMN_TYPE_VERSION,
                COLUMN_NAME_PACKAGE_NAME, COLUMN_TYPE_PACKAGE_NAME,
                COLUMN_NAME_NAME, COLUMN_TYPE_NAME,
                COLUMN_NAME_LICENSE_KEY, COLUMN_TYPE_LICENSE_KEY,
                COLUMN_NAME_CORE_SDK_VERSION, COLUMN_TYPE_CORE_SDK_VERSION
        );
    }

    /**
     * Table device: installation number, timestamp pair, an INTEGER device_id matching the
     * same-named session column, an INTEGER android_sdk_version, and text vendor, model,
     * os_version and platform.
     */
    public static class DeviceEntry implements BaseColumns {
        public final static String TABLE_NAME = "device";
        public final static String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public final static String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_INTEGER;
        public final static String COLUMN_NAME_DEVICE_ID = "device_id";
        public final static String COLUMN_TYPE_DEVICE_ID = TYPE_INTEGER;
        /**
         * INTEGER, so a numeric comparison such as android_sdk_version >= 29 works directly in
         * SQL, unlike the TEXT os_version column.
         */
        public final static String COLUMN_NAME_ANDROID_SDK_VERSION = "android_sdk_version";
        public final static String COLUMN_TYPE_ANDROID_SDK_VERSION = TYPE_INTEGER;
        public final static String COLUMN_NAME_VENDOR = "vendor";
        public final static String COLUMN_TYPE_VENDOR = TYPE_TEXT;
        public final static String COLUMN_NAME_MODEL = "model";
        public final static String COLUMN_TYPE_MODEL = TYPE_TEXT;
        public final static String COLUMN_NAME_OS_VERSION = "os_version";
        public final static String COLUMN_TYPE_OS_VERSION = TYPE_TEXT;
        public final static String COLUMN_NAME_PLATFORM = "platform";
        public final static String COLUMN_TYPE_PLATFORM = TYPE_TEXT;
        public final static String COLUMN_NAME_TIMESTAMP_SECONDS = "timestamp_seconds";
        public final static String COLUMN_TYPE_TIMESTAMP_SECONDS = TYPE_INTEGER;
        public final static String COLUMN_NAME_TIMESTAMP_MICROS = "timestamp_micros";
        public final static String COLUMN_TYPE_TIMESTAMP_MICROS = TYPE_INTEGER;

        /**
         * Nine pairs with the timestamp pair moved up behind installation_number: CREATE TABLE
         * device(installation_number INTEGER,timestamp_seconds INTEGER,timestamp_micros
         * INTEGER,device_id INTEGER,android_sdk_version INTEGER,vendor TEXT,model TEXT,os_version
         * TEXT,platform TEXT).
         */
        public final static String SCHEMA = String.format("CREATE TABLE %s(" +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s" +
                        ")",
                TABLE_NAME,

                COLUMN_NAME_INSTALLATION_NUMBER, COLUMN_TYPE_INSTALLATION_NUMBER,
                COLUMN_NAME_TIMESTAMP_SECONDS, COLUMN_TYPE_TIMESTAMP_SECONDS,
                COLUMN_NAME_TIMESTAMP_MICROS, COLUMN_TYPE_TIMESTAMP_MICROS,
                COLUMN_NAME_DEVICE_ID, COLUMN_TYPE_DEVICE_ID,
                COLUMN_NAME_ANDROID_SDK_VERSION, COLUMN_TYPE_ANDROID_SDK_VERSION,
                COLUMN_NAME_VENDOR, COLUMN_TYPE_VENDOR,
                COLUMN_NAME_MODEL, COLUMN_TYPE_MODEL,
                COLUMN_NAME_OS_VERSION, COLUMN_TYPE_OS_VERSION,
                COLUMN_NAME_PLATFORM, COLUMN_TYPE_PLATFORM
        );
    }

    /**
     * Table data_usage: installation number, timestamp pair, a tech text, and INTEGER byte and
     * packet counts for each direction.
     */
    public static class DataUsageEntry implements BaseColumns {
        public final static String TABLE_NAME = "data_usage";
        public final static String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public final static String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_INTEGER;
        public final static String COLUMN_NAME_TIMESTAMP_SECONDS = "timestamp_seconds";
        public final static String COLUMN_TYPE_TIMESTAMP_SECONDS = TYPE_INTEGER;
        public final static String COLUMN_NAME_TIMESTAMP_MICROS = "timestamp_micros";
        public final static String COLUMN_TYPE_TIMESTAMP_MICROS = TYPE_INTEGER;
        public final static String COLUMN_NAME_TECH = "tech";
        public final static String COLUMN_TYPE_TECH = TYPE_TEXT;
        /**
         * Byte and packet counters are INTEGER; SQLite keeps them as 64-bit signed values, so
         * large totals fit as long as they are read back as long in Java.
         */
        public final static String COLUMN_NAME_DL_BYTES = "dl_bytes";
        public final static String COLUMN_TYPE_DL_BYTES = TYPE_INTEGER;
        public final static String COLUMN_NAME_DL_PACKETS = "dl_packets";
        public final static String COLUMN_TYPE_DL_PACKETS = TYPE_INTEGER;
        public final static String COLUMN_NAME_UL_BYTES = "ul_bytes";
        public final static String COLUMN_TYPE_UL_BYTES = TYPE_INTEGER;
        public final static String COLUMN_NAME_UL_PACKETS = "ul_packets";
        public final static String COLUMN_TYPE_UL_PACKETS = TYPE_INTEGER;


        /**
         * Eight pairs in declaration order, the last without a comma: CREATE TABLE
         * data_usage(installation_number INTEGER,timestamp_seconds INTEGER,timestamp_micros
         * INTEGER,tech TEXT,dl_bytes INTEGER,dl_packets INTEGER,ul_bytes INTEGER,ul_packets
         * INTEGER).
         */
        public final static String SCHEMA = String.format("CREATE TABLE %s(" +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s," +
                        "%s %s" +
                        ")",
                TABLE_NAME,
                COLUMN_NAME_INSTALLATION_NUMBER, COLUMN_TYPE_INSTALLATION_NUMBER,
                COLUMN_NAME_TIMESTAMP_SECONDS, COLUMN_TYPE_TIMESTAMP_SECONDS,
                COLUMN_NAME_TIMESTAMP_MICROS, COLUMN_TYPE_TIMESTAMP_MICROS,
                COLUMN_NAME_TECH, COLUMN_TYPE_TECH,
                COLUMN_NAME_DL_BYTES, COLUMN_TYPE_DL_BYTES,
                COLUMN_NAME_DL_PACKETS, COLUMN_TYPE_DL_PACKETS,
                COLUMN_NAME_UL_BYTES, COLUMN_TYPE_UL_BYTES,
                COLUMN_NAME_UL_PACKETS, COLUMN_TYPE_UL_PACKETS
        );
    }


}
