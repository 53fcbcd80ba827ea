package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runtime settings of the service. Most values are static so every component reads the same
 * ones; they are kept in Util's shared preferences under the AppAnalyzerSettings keys, restored by
 * the constructor and stored again whenever a setter, a start or an action changes them.
 */
class InternalSettings extends AppAnalyzerSettings {
    private static final String TAG = "InternalSettings";

    // Action extras as PelnevelSDK and PelnevelAppAnalyzer write them.
    private static final String ACTION_SET_LICENCE_KEY = "actionSetLicenceKey";
    private static final String ACTION_SET_LICENCE_KEY_ADDRESS = "actionSetLicenceKeyAddress";
    private static final String ACTION_SET_LICENCE_KEY_PROBE_ADDRESS = "actionSetLicenceKeyProbeAddress";
    private static final String ACTION_SET_LICENCE_KEY_PROBE_PORT = "actionSetLicenceKeyProbePort";
    private static final String ACTION_BLACKLIST = "actionBlacklist";
    // Written by PelnevelService.shouldRun.
    private static final String IS_ALLOWED_TO_RUN = "isAllowedToRun";

    /**
     * Read by Log when it loads, before any instance exists.
     */
    static boolean debugMode = false;

    static boolean localMode = false;
    static boolean isJobService = false;
    static boolean ticketsEnabled = true;
    static boolean saveTrafficSamples = true;
    static boolean saveEchoSamples = true;
    static boolean saveExceptions = true;
    static boolean saveActiveAppData = true;
    static boolean saveAppUsageData = true;
    static boolean reportUnregisteredCells = false;
    static boolean extendedNotification = false;

    /**
     * Aggressive mode switches itself off aggressiveModeDuration ms after aggressiveModeEnabledOn
     * (wall clock ms).
     */
    static boolean aggressiveMode = false;
    static long aggressiveModeEnabledOn = 0;
    static long aggressiveModeDuration = 60 * 60 * 1000L; // 1 hour

    // Milliseconds, counts and bytes as Settings sends them.
    static int locationUpdateFrequency = Settings.DEFAULT_LOCATION_UPDATE_FREQUENCY;
    static int radioSamplingFrequency = Settings.DEFAULT_RADIO_SAMPLING_FREQUENCY;
    static int reportSendingFrequencyCell = Settings.DEFAULT_REPORT_SENDING_FREQUENCY_CELL;
    static int reportSendingFrequencyWifi = Settings.DEFAULT_REPORT_SENDING_FREQUENCY_WIFI;
    static int sessionReportBytesThreshold = Settings.DEFAULT_SESSION_REPORT_BYTES_THRESHOLD;
    static int sessionReportPacketsThreshold = Settings.DEFAULT_SESSION_REPORT_PACKETS_THRESHOLD;

    /**
     * "fg" or "bg", set by PelnevelService when it starts.
     */
    static String serviceMode = "";
    static String optional1 = "";
    static String optional2 = "";
    static String optional3 = "";

    private static SharedPreferences preferences;
    private static Context appContext;

    // The licence key is also the key sent to the API: nothing sends a separate apiKey.
    private static String licenseKey = "";
    private static String apiURL = "";
    private static String probeURL = null;
    private static int probePort = -1;
    private static volatile boolean blacklisted = false;
    private static boolean monitoringEnabled = true;
    private static boolean showNotification = false;
    private static int hudPlacement = 0;
    private static boolean reportDevice = false;
    private static boolean reportSimCard = false;
    private static boolean reportHostApplication = false;
    private static long databaseAgeLimit = StaticSettings.DEFAULT_DATABASE_AGE_LIMIT;
    private static long databaseSizeLimit = StaticSettings.DEFAULT_DATABASE_SIZE_LIMIT;
    private static boolean collectRadioData = true;
    private static boolean useDefaultEndpoints = false;
    private static boolean bandwidthStatistics = false;
    private static volatile List<String> datasetsToOmit = Collections.emptyList();

    private static boolean saveProbeSamples = true;
    private static boolean logRadios = false;
    private static boolean collectRadioWifiData = true;
    private final boolean rapidSending = false;
    private final int rapidSendingInterval = StaticSettings.ResultsSender.RAPID_SENDING_INTERVAL;
    private final boolean reportAllRadios = false;

    /**
     * Only logged by PelnevelServiceHelper; the key itself is checked by the API server.
     */
    final boolean validateLicenseKey = true;

    private final Context context;

    /**
     * Restores the stored values, so a service that never gets loadSettings (the job service)
     * runs with what the last start and actions stored.
     */
    InternalSettings(Context context, SharedPreferences sharedPreferences) {
        this.context = context;
        appContext = context.getApplicationContext();
        preferences = sharedPreferences;
        SharedPreferences sp = sharedPreferences;

        licenseKey = sp.getString(LICENSE_KEY, "");
        apiURL = sp.getString(API_URL, "");
        probeURL = sp.getString(PROBE_URL, null);
        probePort = sp.getInt(PROBE_PORT, -1);
        blacklisted = sp.getBoolean(BLACKLISTED, false);
        monitoringEnabled = sp.getBoolean(MONITORING_ENABLED, true);
        showNotification = sp.getBoolean(SHOW_NOTIFICATION, false);
        hudPlacement = sp.getInt(HUD, 0);
        reportDevice = sp.getBoolean(REPORT_DEVICE, false);
        reportSimCard = sp.getBoolean(REPORT_SIM_CARD, false);
        reportHostApplication = sp.getBoolean(REPORT_HOST_APPLICATION, false);
        databaseAgeLimit = sp.getLong(DB_MAX_AGE, StaticSettings.DEFAULT_DATABASE_AGE_LIMIT);
        databaseSizeLimit = sp.getLong(DB_MAX_SIZE, StaticSettings.DEFAULT_DATABASE_SIZE_LIMIT);
        localMode = sp.getBoolean(LOCAL_MODE, false);
        collectRadioData = sp.getBoolean(COLLECT_RADIO_DATA, true);
        useDefaultEndpoints = sp.getBoolean(USE_DEFAULT_ENDPOINTS, false);
        bandwidthStatistics = sp.getBoolean(BANDWIDTH_STATS, false);
        aggressiveMode = sp.getBoolean(AGGRESSIVE_MODE, false);
        aggressiveModeEnabledOn = sp.getLong(AGGRESSIVE_MODE_ENABLED_ON, 0);
        aggressiveModeDuration = sp.getLong(AGGRESSIVE_MODE_DURATION, 60 * 60 * 1000L);
        optional1 = sp.getString(OPTIONAL_1, "");
        optional2 = sp.getString(OPTIONAL_2, "");
        optional3 = sp.getString(OPTIONAL_3, "");
        locationUpdateFrequency = sp.getInt(Settings.LOCATION_UPDATE_FREQUENCY, Settings.DEFAULT_LOCATION_UPDATE_FREQUENCY);
        radioSamplingFrequency = sp.getInt(Settings.RADIO_SAMPLING_FREQUENCY, Settings.DEFAULT_RADIO_SAMPLING_FREQUENCY);
        reportSendingFrequencyCell = sp.getInt(Settings.REPORT_SENDING_FREQUENCY_CELL, Settings.DEFAULT_REPORT_SENDING_FREQUENCY_CELL);
        reportSendingFrequencyWifi = sp.getInt(Settings.REPORT_SENDING_FREQUENCY_WIFI, Settings.DEFAULT_REPORT_SENDING_FREQUENCY_WIFI);
        sessionReportBytesThreshold = sp.getInt(Settings.SESSION_REPORT_BYTES_THRESHOLD, Settings.DEFAULT_SESSION_REPORT_BYTES_THRESHOLD);
        sessionReportPacketsThreshold = sp.getInt(Settings.SESSION_REPORT_PACKETS_THRESHOLD, Settings.DEFAULT_SESSION_REPORT_PACKETS_THRESHOLD);
        reportUnregisteredCells = sp.getBoolean(Settings.REPORT_UNREGISTERED_CELLS, false);
        Set<String> omitted = sp.getStringSet(Settings.DATASETS_TO_OMIT, null);
        datasetsToOmit = omitted == null ? Collections.<String>emptyList() : new ArrayList<>(omitted);
    }

    /**
     * Applies a start intent's extras (PelnevelSDK.start, its local start and
     * PelnevelAppAnalyzer.start). A null bundle or settingsChanged false keeps the restored values.
     * Absent keys leave values unchanged, except that a start without localMode leaves local mode
     * and drops the local start's dataset omissions unless it lists its own.
     */
    void loadSettings(Bundle bundle) {
        if (bundle == null || !bundle.getBoolean(SETTINGS_CHANGED, false)) {
            Log.d(TAG, "No settings changes, using stored settings");
            return;
        }
        boolean wasLocalMode = localMode;
        localMode = bundle.getBoolean(LOCAL_MODE, false);
        store(context, LOCAL_MODE, localMode);
        if (bundle.containsKey(COLLECT_RADIO_DATA) || wasLocalMode && !localMode) {
            collectRadioData = bundle.getBoolean(COLLECT_RADIO_DATA, true);
            store(context, COLLECT_RADIO_DATA, collectRadioData);
        }
        if (wasLocalMode && !localMode && !bundle.containsKey(Settings.DATASETS_TO_OMIT)) {
            setDatasetsToOmit(context, new ArrayList<String>());
        }

        if (bundle.containsKey(LICENSE_KEY)) {
            licenseKey = bundle.getString(LICENSE_KEY, "");
            store(context, LICENSE_KEY, licenseKey);
        }
        if (bundle.containsKey(USE_DEFAULT_ENDPOINTS)) {
            useDefaultEndpoints = bundle.getBoolean(USE_DEFAULT_ENDPOINTS, false);
            store(context, USE_DEFAULT_ENDPOINTS, useDefaultEndpoints);
        }
        // With default endpoints the stored addresses (set with the licence key) are kept.
        if (!useDefaultEndpoints) {
            if (bundle.containsKey(API_URL)) {
                apiURL = bundle.getString(API_URL, "");
                store(context, API_URL, apiURL);
            }
            if (bundle.containsKey(PROBE_URL)) {
                probeURL = bundle.getString(PROBE_URL);
                store(context, PROBE_URL, probeURL);
            }
            if (bundle.getInt(PROBE_PORT, -1) > 0) {
                probePort = bundle.getInt(PROBE_PORT);
                store(context, PROBE_PORT, probePort);
            }
        }
        // The local start sends blacklisted false; only a true value is taken here, so a start
        // never lifts a blacklisting.
        if (bundle.getBoolean(BLACKLISTED, false)) {
            setBlacklisted(true);
        }
        if (bundle.containsKey(MONITORING_ENABLED)) {
            setMonitoringEnabled(bundle.getBoolean(MONITORING_ENABLED, true));
        }
        if (bundle.containsKey(SHOW_NOTIFICATION)) {
            setShowNotification(context, bundle.getBoolean(SHOW_NOTIFICATION, false));
        }
        if (bundle.containsKey(BANDWIDTH_STATS)) {
            bandwidthStatistics = bundle.getBoolean(BANDWIDTH_STATS, false);
            store(context, BANDWIDTH_STATS, bandwidthStatistics);
        }
        if (bundle.containsKey(DB_MAX_AGE)) {
            setDatabaseAgeLimit(context, bundle.getLong(DB_MAX_AGE, StaticSettings.DEFAULT_DATABASE_AGE_LIMIT));
        }
        if (bundle.containsKey(DB_MAX_SIZE)) {
            setDatabaseSizeLimit(context, bundle.getLong(DB_MAX_SIZE, StaticSettings.DEFAULT_DATABASE_SIZE_LIMIT));
        }
        updateSettings(bundle, context);
        Log.d(TAG, "Settings loaded, local mode: " + localMode + ", api URL: " + apiURL + ", probe URL: " + probeURL);
    }

    /**
     * Applies the keys Settings.injectSettingsToIntent writes. A key that is absent leaves its
     * value unchanged, so action intents that carry "settings" change nothing here.
     */
    static void updateSettings(Bundle bundle, Context context) {
        if (bundle == null) return;
        if (bundle.containsKey(Settings.REPORT_SENDING_FREQUENCY_CELL)) {
            reportSendingFrequencyCell = bundle.getInt(Settings.REPORT_SENDING_FREQUENCY_CELL);
            store(context, Settings.REPORT_SENDING_FREQUENCY_CELL, reportSendingFrequencyCell);
        }
        if (bundle.containsKey(Settings.REPORT_SENDING_FREQUENCY_WIFI)) {
            reportSendingFrequencyWifi = bundle.getInt(Settings.REPORT_SENDING_FREQUENCY_WIFI);
            store(context, Settings.REPORT_SENDING_FREQUENCY_WIFI, reportSendingFrequencyWifi);
        }
        if (bundle.containsKey(Settings.LOCATION_UPDATE_FREQUENCY)) {
            setLocationUpdateFrequency(context, bundle.getInt(Settings.LOCATION_UPDATE_FREQUENCY));
        }
        if (bundle.containsKey(Settings.RADIO_SAMPLING_FREQUENCY)) {
            radioSamplingFrequency = bundle.getInt(Settings.RADIO_SAMPLING_FREQUENCY);
            store(context, Settings.RADIO_SAMPLING_FREQUENCY, radioSamplingFrequency);
        }
        if (bundle.containsKey(Settings.SESSION_REPORT_PACKETS_THRESHOLD)) {
            sessionReportPacketsThreshold = bundle.getInt(Settings.SESSION_REPORT_PACKETS_THRESHOLD);
            store(context, Settings.SESSION_REPORT_PACKETS_THRESHOLD, sessionReportPacketsThreshold);
        }
        if (bundle.containsKey(Settings.SESSION_REPORT_BYTES_THRESHOLD)) {
            sessionReportBytesThreshold = bundle.getInt(Settings.SESSION_REPORT_BYTES_THRESHOLD);
            store(context, Settings.SESSION_REPORT_BYTES_THRESHOLD, sessionReportBytesThreshold);
        }
        if (bundle.containsKey(Settings.REPORT_UNREGISTERED_CELLS)) {
            reportUnregisteredCells = bundle.getBoolean(Settings.REPORT_UNREGISTERED_CELLS);
            store(context, Settings.REPORT_UNREGISTERED_CELLS, reportUnregisteredCells);
        }
        if (bundle.containsKey(Settings.DATASETS_TO_OMIT)) {
            ArrayList<String> omitted = bundle.getStringArrayList(Settings.DATASETS_TO_OMIT);
            setDatasetsToOmit(context, omitted == null ? new ArrayList<String>() : omitted);
        }
    }

    private static void setDatasetsToOmit(Context context, List<String> omitted) {
        datasetsToOmit = Collections.unmodifiableList(new ArrayList<>(omitted));
        store(context, Settings.DATASETS_TO_OMIT, new HashSet<>(omitted));
    }

    /**
     * False for a dataset listed in datasetsToOmit (e.g. "radio_lte").
     */
    static boolean shouldReportDataset(String name) {
        return !datasetsToOmit.contains(name);
    }

    static void setOptionalValues(Context context, Bundle bundle) {
        if (bundle.containsKey(OPTIONAL_1)) {
            optional1 = bundle.getString(OPTIONAL_1, "");
            store(context, OPTIONAL_1, optional1);
        }
        if (bundle.containsKey(OPTIONAL_2)) {
            optional2 = bundle.getString(OPTIONAL_2, "");
            store(context, OPTIONAL_2, optional2);
        }
        if (bundle.containsKey(OPTIONAL_3)) {
            optional3 = bundle.getString(OPTIONAL_3, "");
            store(context, OPTIONAL_3, optional3);
        }
    }

    /**
     * Takes the key from "actionSetLicenceKey"; a missing or empty key changes nothing.
     */
    void setLicenceKey(Context context, Bundle bundle) {
        String key = bundle.getString(ACTION_SET_LICENCE_KEY);
        if (key == null || key.isEmpty()) {
            Log.w(TAG, "Licence key missing, not set");
            return;
        }
        licenseKey = key;
        store(context, LICENSE_KEY, licenseKey);
    }

    /**
     * Sets the API address (a bare host, given the same "https://" that PelnevelSDK.start adds)
     * and, when sent, the probe address and port. Returns false, changing nothing, when the key or
     * the address is missing.
     */
    boolean setLicenceKeyAndAddress(Context context, Bundle bundle) {
        String key = bundle.getString(ACTION_SET_LICENCE_KEY);
        String address = bundle.getString(ACTION_SET_LICENCE_KEY_ADDRESS);
        if (key == null || key.isEmpty() || address == null || address.isEmpty()) {
            Log.w(TAG, "Licence key or address missing, not set");
            return false;
        }
        apiURL = "https://" + address;
        store(context, API_URL, apiURL);
        String probeAddress = bundle.getString(ACTION_SET_LICENCE_KEY_PROBE_ADDRESS);
        if (probeAddress != null && !probeAddress.isEmpty()) {
            probeURL = probeAddress;
            store(context, PROBE_URL, probeURL);
        }
        if (bundle.getInt(ACTION_SET_LICENCE_KEY_PROBE_PORT, -1) > 0) {
            probePort = bundle.getInt(ACTION_SET_LICENCE_KEY_PROBE_PORT);
            store(context, PROBE_PORT, probePort);
        }
        return true;
    }

    static String getLicenseKey() {
        return licenseKey;
    }

    static String getApiKey() {
        return licenseKey;
    }

    String getApiURL() {
        return apiURL;
    }

    static String getApiURLStatic() {
        return apiURL;
    }

    String getProbeURL() {
        return probeURL;
    }

    static int getProbePort() {
        return probePort > 0 ? probePort : ProbeClient.PROBE_PORT;
    }

    static boolean isBlacklisted() {
        return blacklisted;
    }

    /**
     * Reads the stored flag, for callers that run before an instance has restored it.
     */
    static boolean isBlacklisted(Context context) {
        return blacklisted || Util.getSharedpreferences(context).getBoolean(BLACKLISTED, false);
    }

    static void setBlacklisted(boolean value) {
        blacklisted = value;
        store(null, BLACKLISTED, value);
    }

    /**
     * Applies "actionBlacklist" and returns true when the service is now blacklisted.
     */
    static boolean setBlacklisted(Context context, Bundle bundle) {
        boolean value = bundle.getBoolean(ACTION_BLACKLIST, false);
        blacklisted = value;
        store(context, BLACKLISTED, value);
        return value;
    }

    static boolean isMonitoringEnabled() {
        return monitoringEnabled;
    }

    void setMonitoringEnabled(boolean enabled) {
        monitoringEnabled = enabled;
        store(context, MONITORING_ENABLED, enabled);
    }

    boolean isServiceEnabled() {
        SharedPreferences sp = getPreferences(context);
        return !blacklisted && (sp == null || sp.getBoolean(IS_ALLOWED_TO_RUN, true));
    }

    static void setShowNotification(Context context, boolean show) {
        showNotification = show;
        store(context, SHOW_NOTIFICATION, show);
    }

    static boolean shouldShowNotification() {
        return showNotification;
    }

    /**
     * 0 hides the HUD, 1 to 6 place it.
     */
    static void setHUDPlacement(Context context, int placement) {
        hudPlacement = placement;
        store(context, HUD, placement);
    }

    static int getHUDPlacement() {
        return hudPlacement;
    }

    /**
     * The icon set with PelnevelAppAnalyzer.setNotificationSettings; below 0 when none is set.
     */
    static int getNotificationIcon() {
        if (appContext == null) return -1;
        return Util.getNotificationPreferences(appContext).getInt(NOTIFICATION_ICON, -1);
    }

    static void setReportDevice(boolean report, Context context) {
        reportDevice = report;
        store(context, REPORT_DEVICE, report);
    }

    static boolean shouldReportDevice() {
        return reportDevice;
    }

    static void setReportSimCard(boolean report, Context context) {
        reportSimCard = report;
        store(context, REPORT_SIM_CARD, report);
    }

    static boolean shouldReportSimCard() {
        return reportSimCard;
    }

    static void setReportHostApplication(boolean report, Context context) {
        reportHostApplication = report;
        store(context, REPORT_HOST_APPLICATION, report);
    }

    static boolean shouldReportHostApplication() {
        return reportHostApplication;
    }

    static void enableAggressiveMode(Context context) {
        enableAggressiveMode(context, Time.getWallClockTimeInMillis());
    }

    static void enableAggressiveMode(Context context, long enabledOn) {
        aggressiveMode = true;
        aggressiveModeEnabledOn = enabledOn;
        store(context, AGGRESSIVE_MODE, true);
        store(context, AGGRESSIVE_MODE_ENABLED_ON, enabledOn);
    }

    /**
     * The context may be null; the preferences given to the constructor are used then.
     */
    static void disableAggressiveMode(Context context) {
        aggressiveMode = false;
        store(context, AGGRESSIVE_MODE, false);
    }

    /**
     * A duration above 0 enables aggressive mode from now for that many ms; 0 or less disables it.
     */
    static void setAggressiveMode(Context context, long duration) {
        if (duration <= 0) {
            disableAggressiveMode(context);
            return;
        }
        aggressiveModeDuration = duration;
        store(context, AGGRESSIVE_MODE_DURATION, duration);
        enableAggressiveMode(context);
    }

    /**
     * In ms.
     */
    static void setDatabaseAgeLimit(Context context, long limit) {
        databaseAgeLimit = limit;
        store(context, DB_MAX_AGE, limit);
    }

    static long getDatabaseAgeLimit() {
        return databaseAgeLimit;
    }

    /**
     * In bytes (decimal, 50000000 is 50 MB).
     */
    static void setDatabaseSizeLimit(Context context, long limit) {
        databaseSizeLimit = limit;
        store(context, DB_MAX_SIZE, limit);
    }

    static long getDatabaseSizeLimit() {
        return databaseSizeLimit;
    }

    /**
     * In ms.
     */
    static void setLocationUpdateFrequency(Context context, int frequency) {
        locationUpdateFrequency = frequency;
        store(context, Settings.LOCATION_UPDATE_FREQUENCY, frequency);
    }

    static boolean shouldSaveProbeSamples() {
        return saveProbeSamples;
    }

    static boolean shouldLogRadios() {
        return logRadios;
    }

    /**
     * Off when the local start was told not to collect radio data.
     */
    static boolean shouldCollectRadioWifiData() {
        return collectRadioWifiData && collectRadioData;
    }

    /**
     * The app DB also keeps the measurements when a start asked for bandwidth statistics.
     */
    boolean shouldWriteToAppDB() {
        return bandwidthStatistics;
    }

    /**
     * The data DB (pelnevel_data.db) is what PelnevelSDK.getData reads in local mode.
     */
    boolean shouldWriteToDataDB() {
        return localMode;
    }

    boolean isRapidSendingEnabled() {
        return rapidSending;
    }

    /**
     * In ms.
     */
    int getRapidSendingInterval() {
        return rapidSendingInterval;
    }

    boolean shouldReportAllRadios() {
        return reportAllRadios;
    }

    private static SharedPreferences getPreferences(Context context) {
        if (preferences != null) return preferences;
        if (context != null) return Util.getSharedpreferences(context);
        return Util.getSharedpreferences();
    }

    /**
     * Stores one value under the shared-preferences write lock. A failed write is logged and the
     * in-memory value stays.
     */
    private static void store(Context context, String key, Object value) {
        SharedPreferences sp = getPreferences(context);
        if (sp == null) {
            Log.w(TAG, "Preferences not initialized, " + key + " not stored");
            return;
        }
        try {
            Util.sharedPreferencesWriteLock.lockWrite();
        } catch (InterruptedException e) {
            Log.w(TAG, "Interrupted, " + key + " not stored");
            return;
        }
        try {
            SharedPreferences.Editor spe = sp.edit();
            if (value instanceof Boolean) {
                spe.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                spe.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                spe.putLong(key, (Long) value);
            } else if (value instanceof Set) {
                @SuppressWarnings("unchecked")
                Set<String> set = (Set<String>) value;
                spe.putStringSet(key, set);
            } else {
                spe.putString(key, (String) value);
            }
            spe.commit();
        } catch (Exception e) {
            Log.w(TAG, "Failed to store " + key + ":\n" + e.toString());
        } finally {
            Util.sharedPreferencesWriteLock.unlockWrite();
        }
    }
}
