/*
 * Gathers the string keys that name each AppAnalyzer option and splits them into three visibility
 * tiers. Public keys are usable from any package, protected keys are reachable by subclasses and
 * by this package, and package-private keys stay inside com.pelnevel.appanalyzer. The class has no
 * state or behaviour, and because it is abstract it cannot be instantiated directly. At runtime
 * only the string values matter, so renaming a constant leaves the key itself unchanged.
 */
package com.pelnevel.appanalyzer;

/**
 * Definitions for AppAnalyzer settings.
 */
public abstract class AppAnalyzerSettings {

    public static final String SETTINGS = "settings";

    /**
     * Some values differ from their constant names, for example BANDWIDTH_STATS holds
     * "bandwidthStatistics", so trace keys by their value rather than by the constant name.
     */
    public static final String SETTINGS_CHANGED = "settingsChanged";
    public static final String MONITORING_ENABLED = "monitoringEnabled";
    public static final String NOTIFICATION_TYPE = "notificationType";
    public static final String SETTINGS_ACTIVITY = "settingsActivity";
    public static final String NOTIFICATION_TITLE = "notificationTitle";
    public static final String BANDWIDTH_STATS = "bandwidthStatistics";
    public static final String NOTIFICATION_ICON = "notificationIcon";
    public static final String HUD = "hud";


    /**
     * Protected keys are visible to subclasses of this class in other packages as well as to this
     * package.
     */
    protected static final String DEBUG_MODE = "debugMode";
    protected static final String LICENSE_KEY = "licenseKey";
    protected static final String API_KEY = "apiKey";
    protected static final String API_URL = "apiURL";
    protected static final String PROBE_URL = "probeURL";
    protected static final String RAPID_SENDING = "rapidSending";
    protected static final String RAPID_SENDING_INTERVAL = "rapidSendingInterval";
    protected static final String USE_AIDL = "useAIDL";
    protected static final String SAVE_TO_DB = "saveToDb";
    protected static final String BLACKLISTED = "blacklisted";
    protected static final String GNSS = "gnss";
    protected static final String USE_DEFAULT_ENDPOINTS = "useDefaultEndpoints";
    protected static final String PROBE_LIMIT = "probeLimit";
    protected static final String PROBE_PORT = "probePort";
    /**
     * Five of the save flags drop the "save" prefix from their constant names; for example,
     * TRAFFIC_SAMPLES is "saveTrafficSamples", while SAVE_TO_DB and SAVE_EXCEPTIONS keep the
     * prefix.
     */
    protected static final String TRAFFIC_SAMPLES = "saveTrafficSamples";
    protected static final String PROBE_SAMPLES = "saveProbeSamples";
    protected static final String ECHO_SAMPLES = "saveEchoSamples";
    protected static final String ACTIVE_APP_DATA = "saveActiveAppData";
    protected static final String APP_USAGE_DATA = "saveAppUsageData";
    protected static final String APPLICATIONS_DATA = "saveApplicationsData";
    protected static final String SHOW_NOTIFICATION = "showNotification";
    protected static final String EXTENDED_NOTIFICATION = "extendedNotification";
    protected static final String REPORT_DEVICE = "reportDevice";
    protected static final String REPORT_HOST_APPLICATION = "reportHostApplication";
    protected static final String REPORT_SIM_CARD = "reportSimCard";
    /**
     * These are three separate keys that share a prefix, and each must be read or written on its
     * own.
     */
    protected static final String AGGRESSIVE_MODE = "aggressiveMode";
    protected static final String AGGRESSIVE_MODE_ENABLED_ON = "aggressiveModeEnabledOn";
    protected static final String AGGRESSIVE_MODE_DURATION = "aggressiveModeDuration";
    protected static final String SAVE_EXCEPTIONS = "saveExceptions";

    /**
     * Package-private: visible only inside com.pelnevel.appanalyzer. DISABLE_LOCATION is stored as
     * "locationDisabled".
     */
    static final String DISABLE_LOCATION = "locationDisabled";
    static final String OPTIONAL_1 = "optional1";
    static final String OPTIONAL_2 = "optional2";
    static final String OPTIONAL_3 = "optional3";
    static final String DB_MAX_AGE = "dbMaxAge";
    static final String DB_MAX_SIZE = "dbMaxSize";
    static final String COLLECT_RADIO_DATA = "collectRadioData";
    static final String LOCAL_MODE = "localMode";
    static final String LOG_RADIOS = "logRadios";
    static final String COLLECT_RADIO_WIFI_DATA = "collectRadioWifiData";
}
