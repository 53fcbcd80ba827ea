/*
 * Holds one sample of network and location data tagged with a record type and a technology type,
 * and declares string constants for those tags.
 */
package com.pelnevel.appanalyzer;

class AppData {

    static final String TYPE_SESSION = "session";
    static final String TECH_WIFI = "wifi";
    static final String TECH_2G = "cell_2g";
    static final String TECH_3G = "cell_3g";
    static final String TECH_4G = "cell_4g";
    static final String TECH_5G = "cell_5g";
    static final String TYPE_RADIO = "radio";

    String type;
    long tileId;
    String techType;
    String SSID;
    String networkMCC;
    String networkMNC;
    long timestamp;
    double latitude;
    double longitude;
    long dlUnconstrainedSpeed;
    long ulUnconstrainedSpeed;
    int signalStrength;
    int dlConstrained;
    int ulConstrained;

    AppData(String type, String techType) {
        // this() runs reset first, so the type and techType assigned next are not wiped by it.
        this();
        this.type = type;
        this.techType = techType;
    }

    AppData() {
        reset();
    }

    /**
     * Marks fields as unset with sentinels instead of zero: Long.MIN_VALUE for tileId and the
     * speeds, negative infinity for the coordinates, and -1 for the constrained values.
     */
    void reset() {
        type = null;
        techType = null;
        networkMCC = null;
        networkMNC = null;
        SSID = null;
        tileId = Long.MIN_VALUE;
        latitude = Double.NEGATIVE_INFINITY;
        longitude = Double.NEGATIVE_INFINITY;
        dlUnconstrainedSpeed = Long.MIN_VALUE;
        ulUnconstrainedSpeed = Long.MIN_VALUE;
        dlConstrained = -1;
        ulConstrained = -1;
        timestamp = 0;
    }
}
