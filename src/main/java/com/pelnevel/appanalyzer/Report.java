/*
 * Declares the contract all reports share: each report names its kind by returning one of the
 * string constants in Type from getType, as RadioWifi returns RADIO_WIFI.
 */
package com.pelnevel.appanalyzer;

public interface Report {
    /**
     * Returns the kind tag of the report, expected to be one of the Type constants.
     */
    String getType();

    /**
     * Because it is abstract, it cannot be instantiated directly; its fields have no access
     * modifier, so only classes in this package can reference them.
     */
    abstract class Type {
        static final String DATA_USAGE = "data_usage";
        static final String DEVICE = "device";
        static final String HOST_APPLICATION = "host_application";
        static final String RADIO_GSM = "radio_gsm";
        static final String RADIO_LTE = "radio_lte";
        static final String RADIO_NR = "radio_nr";
        static final String RADIO_UNKNOWN = "radio_unknown";
        static final String RADIO_WCDMA = "radio_wcdma";
        static final String SESSION = "session";
        static final String STATUS = "status";
        static final String SIM_CARD = "sim_card";
        static final String APPLICATIONS = "applications";
        static final String RADIO_WIFI = "radio_wifi";
        static final String EVENT = "event";
        static final String HOST_ACTIVITY = "host_activity";
        static final String ACTIVE_APP = "active_app";
        static final String ACTIVE_APP_CONNECTION = "active_app_connection";
        static final String GNSS = "gnss";
        static final String TRAFFIC_SAMPLE = "traffic_sample";
        static final String APP_USAGE = "app_usage";
        static final String APP_USAGE_TOTAL = "app_usage_total";
        static final String PROBE_SAMPLE = "probe_sample";
        static final String MISSING_COVERAGE = "missing_coverage";
        static final String ECHO_SAMPLE = "echo_sample";
    }
}
