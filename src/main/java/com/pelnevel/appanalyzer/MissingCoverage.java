/*
 * Records a coverage problem as a report: one of the TYPE_ kinds, subscriber and network codes,
 * counts of seen and registered cells per generation, service flags and optional location details.
 * The constructor stamps the installation number and the sdk version; the other fields are
 * package-visible and filled by callers. toString gives a one-line dump for logging and getType
 * names the report kind.
 */
package com.pelnevel.appanalyzer;

class MissingCoverage implements Report {

    /**
     * Candidate values for the type field; nothing in this class checks the field against them.
     */
    static final String TYPE_NO_CELLS = "NO_CELLS";
    static final String TYPE_NO_DATA = "NO_DATA";
    static final String TYPE_OUT_OF_SERVICE = "OUT_OF_SERVICE";
    static final String TYPE_MNC = "MNC";
    int installationNumber;
    long timestamp;
    String type;
    String subscriberMCC;
    String subscriberMNC;
    String networkMCC;
    String networkMNC;

    int cells2G;
    int cells3G;
    int cells4G;
    int cells5G;
    int registeredCells2G;
    int registeredCells3G;
    int registeredCells4G;
    int registeredCells5G;
    int cellTech;
    boolean voiceAvailable;

    /**
     * latitude and longitude default to 0.0, so this flag is what marks a real position.
     */
    boolean hasLocation = false;
    double latitude;
    double longitude;
    /**
     * Unset location extras keep sentinels: -1 for time, speed and the accuracies, negative
     * infinity for altitude, so 0 remains a valid reading.
     */
    long locationTime = -1;
    long tileId;
    double locationSpeed = -1;
    double altitude = Double.NEGATIVE_INFINITY;
    float altitudeAccuracy = -1;
    float locationAccuracy = -1;

    boolean dataAvailable = false;
    boolean outOfService = false;

    String sdkVersion = "";

    MissingCoverage() {
        installationNumber = Util.getInstallationNumber();
        sdkVersion = StaticSettings.VERSION;
    }

    @Override
    public String toString() {
        return "MissingCoverage{" +
                "installationNumber=" + installationNumber +
                ", timestamp=" + timestamp +
                ", type='" + type + '\'' +
                ", subscriberMCC='" + subscriberMCC + '\'' +
                ", subscriberMNC='" + subscriberMNC + '\'' +
                ", networkMCC='" + networkMCC + '\'' +
                ", networkMNC='" + networkMNC + '\'' +
                ", cells2G=" + cells2G +
                ", cells3G=" + cells3G +
                ", cells4G=" + cells4G +
                ", cells5G=" + cells5G +
                ", registeredCells2G=" + registeredCells2G +
                ", registeredCells3G=" + registeredCells3G +
                ", registeredCells4G=" + registeredCells4G +
                ", registeredCells5G=" + registeredCells5G +
                ", cellTech=" + cellTech +
                ", voiceAvailable=" + voiceAvailable +
                ", hasLocation=" + hasLocation +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", locationTime=" + locationTime +
                ", tileId=" + tileId +
                ", locationSpeed=" + locationSpeed +
                ", altitude=" + altitude +
                ", altitudeAccuracy=" + altitudeAccuracy +
                ", locationAccuracy=" + locationAccuracy +
                ", dataAvailable=" + dataAvailable +
                ", outOfService=" + outOfService +
                ", sdkVersion='" + sdkVersion + '\'' +
                '}';
    }

    @Override
    public String getType() {
        // Fixed for every instance, independent of the type field.
        return "missing_coverage";
    }
}
