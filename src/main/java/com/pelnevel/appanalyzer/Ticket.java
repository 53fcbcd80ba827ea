/*
 * Holds one user-reported network issue together with the radio, location, connection-test and
 * speed-test readings taken around it. It turns that data into a JSON object for sending, or into
 * an Android Parcel for passing between components. Callers fill it through grouped setters such
 * as setRadioContextInfo, setLocation, setConnectionTestResults and setSpeedTestResults, or one
 * field at a time. Readings that were never set keep sentinel values (Integer.MAX_VALUE,
 * Long.MAX_VALUE, -1 or negative infinity), and toJSONObject checks for these to leave keys out.
 * The Parcel constructor and writeToParcel must read and write the same fields in the same order.
 */
package com.pelnevel.appanalyzer;

import android.location.Location;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Setters write straight into the fields with no range checks, so leaving a key out of the JSON
 * depends on callers passing the sentinel values the fields are declared with.
 */
public class Ticket implements Parcelable {

    /**
     * These are the values of speedTestStatus. The constructor sets NOT_RUN,
     * setConnectionTestResults sets one of the two CONNECTION_TEST values, and setSpeedTestResults
     * sets SUCCESS or FAILED. In this class, ABORTED can only be reached through
     * setSpeedTestStatus.
     */
    public final static String SPEED_TEST_STATUS_FAILED                     = "FAILED";
    public final static String SPEED_TEST_STATUS_CONNECTION_TEST_FAILED     = "CONNECTION_TEST_FAILED";
    public final static String SPEED_TEST_STATUS_CONNECTION_TEST_SUCCESS    = "CONNECTION_TEST_SUCCESS";
    public final static String SPEED_TEST_STATUS_SUCCESS                    = "SUCCESS";
    public final static String SPEED_TEST_STATUS_NOT_RUN                    = "NOT_RUN";
    public final static String SPEED_TEST_STATUS_ABORTED                    = "ABORTED";

    /**
     * Three-state encoding for the connection* results, whose fields start at UNKNOWN.
     * carrierAggregation uses the same 1/0/-1 numbers but is written to JSON as a boolean.
     */
    public final static int TRUE = 1;
    public final static int FALSE = 0;
    public final static int UNKNOWN = -1;

    /**
     * Both ids are set only through their setters. If either is still null when toJSONObject runs,
     * JSONObject.put with a null value removes the key, so installation_id or ticket_id is simply
     * absent.
     */
    private String installationId;
    private String ticketId;

    /**
     * Passed to Util.getUTCTimestampStringFromMicros in toJSONObject, so callers must supply
     * microseconds, not the milliseconds used for locationTime.
     */
    private long timestamp;                             // MicroSeconds

    private String radioTech                = null;     // GPRS, EDGE, UMTS, LTE, 5G
    private String networkMnc               = null;     // Network MNC
    private String networkMcc               = null;     // Network MCC
    private String subscriberMnc            = null;     // Subscriber MNC
    private String subscriberMcc            = null;     // Subscriber MCC
    private String cellMnc                  = null;     // Cell MNC
    private String cellMcc                  = null;     // Cell MCC
    /**
     * Long.MAX_VALUE here and Integer.MAX_VALUE on the int fields mark readings that were never
     * set. toJSONObject writes a key only when the value is strictly below the maximum, and the
     * Parcel carries the sentinel through unchanged.
     */
    private long   cellId                   = Long.MAX_VALUE;     // Cell id
    private int    areaCode                 = Integer.MAX_VALUE;  // Cell area code (LAC older tech, tracking area code for LTE and 5G)
    private int    baseStationId            = Integer.MAX_VALUE;  // Base station (Node B, eNode B, gNode B)
    private int    sectorId                 = Integer.MAX_VALUE;  // Sector ID (within the basestation)
    /**
     * Package-visible rather than private, so other classes in this package can write it without
     * going through setArfcn or setRadioSignalInfo.
     */
    int            arfcn                    = Integer.MAX_VALUE;  // Radio frequency channel
    /**
     * Gates every location key in toJSONObject. setLocation fills the location fields below as one
     * group; until then they keep Java's zero defaults.
     */
    private boolean hasLocation             = false;    // Has the valid location values
    private double locationLatitude;                    // Location latitude
    private double locationLongitude;                   // Location longitude
    private long   locationTime;                        // Location timestamp in milliseconds
    private float  locationSpeed;                       // Location speed, meter/sec
    private float  locationAccuracy;                    // Location horizontal accuracy, meters
    private double locationAltitude;                    // Altitude, meters
    private float  locationAltitudeAccuracy;            // Altitude vertical accuracy, meters
    /**
     * Derived in setLocation from latitude and longitude via Tile. setLatitude and setLongitude do
     * not recompute it, so changing the coordinates afterwards also needs setTileId.
     */
    private long   tileId;                              // Unique identifier for location tile (informing approximation of location)
    private int    rsrp                     = Integer.MAX_VALUE;  // RSRP signal level in dBm
    private int    rsrq                     = Integer.MAX_VALUE;  // RSRQ signal quality in dB
    private int    rssnr                    = Integer.MAX_VALUE;
    private int    cqi                      = Integer.MAX_VALUE;  // Channel Quality Index
    private int    nrRsrp                   = Integer.MAX_VALUE;  // RSRP
    private int    nrRsrq                   = Integer.MAX_VALUE;  // RSRQ
    private int    nrSinr                   = Integer.MAX_VALUE;  // Signal-to-Interference-plus-Noise Ratio
    private int    nrCsiRsrp                = Integer.MAX_VALUE;  // RSRP
    private int    nrCsiRsrq                = Integer.MAX_VALUE;  // RSRQ
    private int    nrCsiSinr                = Integer.MAX_VALUE;  // Signal-to-Interference-plus-Noise Ratio
    private String nrState                  = null;               // NSA, SA(stand alone)
    /**
     * With -1 the carrier_aggregation key is left out of the JSON. 1 is sent as true, and 0 or any
     * other non-negative value is sent as false.
     */
    private int    carrierAggregation       = -1;       // Carrier aggregation ON/OFF/UNKNOWN (1/0/-1)
    private int    timingAdvance            = Integer.MAX_VALUE;  // Timing advance
    /**
     * These start at UNKNOWN (-1) and are always written to the JSON, so a ticket with no
     * connection test reports -1 for each of them.
     */
    private int    connectionPhone          = UNKNOWN;
    private int    connectionDns            = UNKNOWN;
    private int    connectionNetwork        = UNKNOWN;
    private String connectionCustomNetworkAddress = null;
    private int    connectionCustomNetwork  = UNKNOWN;
    private int    connectionInternet       = UNKNOWN;

    /**
     * -1 means the value was not measured. toJSONObject writes each of these only when it is
     * greater than -1, so a measured 0 is still sent.
     */
    private double dlBps                    = -1;       // Download speed
    private long   dlTransferred            = -1;       // Total data downloaded
    private double ulBps                    = -1;       // Upload speed
    private long   ulTransferred            = -1;       // Total data uploaded
    private double ping                     = -1;       // Ping

    private String ipAddress;

    /**
     * Package-visible like arfcn. Always put into the JSON, where a null value removes the key.
     */
    String deviceVendor;
    String deviceModel;
    String deviceOsVersion;
    String applicationVersion;
    private String issueType;
    /**
     * Has no sentinel: an unset criticality stays 0 and is always written to the JSON.
     */
    private int    issueCriticality;
    private String issueDescription;
    /**
     * The public constructor sets this to NOT_RUN; the Parcel constructor overwrites it with the
     * parcelled value.
     */
    private String speedTestStatus;
    private boolean speedTestRun;
    /**
     * Carried through the Parcel and toString, but not written to the JSON.
     */
    private boolean sent;

    /**
     * Only the timestamp (in microseconds) and the NOT_RUN status are set here. Every reading
     * keeps its declared sentinel, so a fresh ticket serializes with no radio, location or speed
     * keys.
     */
    public Ticket(long timestamp){
        this.timestamp = timestamp;
        this.speedTestStatus = SPEED_TEST_STATUS_NOT_RUN;
    }

    /**
     * Overwrites all three issue fields together. A null type or description drops that key from
     * the JSON, while criticality is always sent.
     */
    public void setIssue(String issueType, int issueCriticality, String issueDescription){
        this.issueType = issueType;
        this.issueCriticality = issueCriticality;
        this.issueDescription = issueDescription;
    }

    /**
     * Needs a non-null Location. Sets hasLocation to true and copies the fix, replacing readings
     * the Location lacks with sentinels: -1 for accuracy, speed and vertical accuracy, and
     * negative infinity for altitude. toJSONObject drops keys that hold these sentinels.
     */
    public void setLocation(Location location){
        hasLocation = true;
        locationLatitude = location.getLatitude();
        locationLongitude = location.getLongitude();
        locationTime = location.getTime();
        locationAccuracy = location.hasAccuracy() ? location.getAccuracy() : -1;
        locationSpeed = location.hasSpeed() ? location.getSpeed() : -1;
        locationAltitude = location.hasAltitude() ? location.getAltitude() : Double.NEGATIVE_INFINITY;
        // Vertical accuracy needs API level 26 (Android O). On older devices the Location method
        // is never called and the value stays -1, which toJSONObject leaves out.
        locationAltitudeAccuracy = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy())? location.getVerticalAccuracyMeters(): -1;
        // Computed last, from the same latitude and longitude just stored, so tile_id in the JSON
        // matches the coordinates sent beside it.
        tileId = new Tile(locationLatitude, locationLongitude).getTileId();
    }

    // The last two network values are ignored; no custom network test is recorded
    public void setConnectionTestResults(int connectionPhone, int connectionDns,
                                         int connectionNetwork,
                                         int connectionNetwork1, int connectionNetwork2,
                                         int connectionInternet, boolean success){
        // Forwards a null address and -1 (UNKNOWN) for the custom network, so connection_network_1
        // in the JSON comes out as -1.
        setConnectionTestResults(connectionPhone, connectionDns, connectionNetwork,
                null, -1, connectionInternet,
                success);
    }


    /**
     * Records the connection-test results and sets the status from success alone. Calling it after
     * setSpeedTestResults replaces a SUCCESS or FAILED status with a CONNECTION_TEST value, so
     * speed-test results must be recorded after this call.
     */
    public void setConnectionTestResults(int connectionPhone, int connectionDns,
                  int connectionNetwork, String connectionCustomNetworkAddress, int connectionCustomNetwork,
                  int connectionInternet, boolean success){
        // The individual TRUE/FALSE/UNKNOWN results are stored as given and are not checked
        // against success.
        speedTestStatus = success ? SPEED_TEST_STATUS_CONNECTION_TEST_SUCCESS : SPEED_TEST_STATUS_CONNECTION_TEST_FAILED;
        this.connectionPhone = connectionPhone;
        this.connectionInternet = connectionInternet;
        this.connectionDns = connectionDns;
        this.connectionNetwork = connectionNetwork;
        this.connectionCustomNetworkAddress = connectionCustomNetworkAddress;
        this.connectionCustomNetwork = connectionCustomNetwork;
    }

    /**
     * Sets the status to SUCCESS or FAILED and stores each measurement as given; pass -1 for
     * anything not measured. An infinite or NaN speed passes the > -1 checks and makes
     * JSONObject.put throw, so toJSONObject then returns null.
     */
    public void setSpeedTestResults(boolean success, double ping,
                   double dlBps, long dlTransferred,
                   double ulBps, long ulTransferred, String ipAddress){
        this.speedTestStatus = success ? SPEED_TEST_STATUS_SUCCESS : SPEED_TEST_STATUS_FAILED;
        this.ping = ping;
        this.dlBps = dlBps;
        this.dlTransferred = dlTransferred;
        this.ulBps = ulBps;
        this.ulTransferred = ulTransferred;
        this.ipAddress = ipAddress;
    }

    /**
     * Overwrites every radio-context field together. Pass null for unknown codes, and
     * Long.MAX_VALUE or Integer.MAX_VALUE for unknown cell, area, base-station and sector ids, so
     * that toJSONObject leaves them out.
     */
    public void setRadioContextInfo(String radioTech,
            String networkMcc, String networkMnc,
            String subscriberMcc, String subscriberMnc,
            String cellMcc, String cellMnc,
            long cellId, int areaCode, int baseStationId, int sectorId){
        this.radioTech = radioTech;
        this.networkMcc = networkMcc;
        this.networkMnc = networkMnc;
        this.subscriberMcc = subscriberMcc;
        this.subscriberMnc = subscriberMnc;
        this.cellMcc = cellMcc;
        this.cellMnc = cellMnc;
        this.cellId = cellId;
        this.areaCode = areaCode;
        this.baseStationId = baseStationId;
        this.sectorId = sectorId;
    }

    /**
     * csiRsrp, csiRsrq and csiSinr are stored as the nrCsi* fields.
     * Pass Integer.MAX_VALUE for readings the radio did not report and -1 for unknown carrier
     * aggregation.
     */
    public void setRadioSignalInfo(int arfcn, int rsrp, int rsrq, int rssnr, int cqi, int timingAdvance, int carrierAggregation, int nrRsrp, int nrRsrq, int nrSinr, int csiRsrp, int csiRsrq,
                                   int csiSinr, String nrState) {
        // All fourteen values replace earlier ones, including any set through single-field setters
        // such as setRsrp. A later correction made with those setters must therefore come after
        // this call.
        this.arfcn = arfcn;
        this.rsrp = rsrp;
        this.rsrq = rsrq;
        this.rssnr = rssnr;
        this.cqi = cqi;

        this.nrState = nrState;
        this.nrRsrp = nrRsrp;
        this.nrRsrq = nrRsrq;
        this.nrSinr = nrSinr;
        this.nrCsiRsrp = csiRsrp;
        this.nrCsiRsrq = csiRsrq;
        this.nrCsiSinr = csiSinr;

        this.carrierAggregation = carrierAggregation;
        this.timingAdvance = timingAdvance;
    }

    public String getInstallationId() {
        return installationId;
    }

    public void setInstallationId(String installationId) {
        this.installationId = installationId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getRadioTech() {
        return radioTech;
    }

    public void setRadioTech(String radioTech) {
        this.radioTech = radioTech;
    }

    public long getCellId() {
        return cellId;
    }

    /**
     * Long.MAX_VALUE marks an unknown cell; any smaller value, including 0 or a negative one, is
     * written as cell_id.
     */
    public void setCellId(long cellId) {
        this.cellId = cellId;
    }

    public int getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(int areaCode) {
        this.areaCode = areaCode;
    }

    public int getBaseStationId() {
        return baseStationId;
    }

    public void setBaseStationId(int baseStationId) {
        this.baseStationId = baseStationId;
    }

    public int getSectorId() {
        return sectorId;
    }

    public void setSectorId(int sectorId) {
        this.sectorId = sectorId;
    }

    public int getArfcn() {
        return arfcn;
    }

    public void setArfcn(int arfcn) {
        this.arfcn = arfcn;
    }

    public double getLatitude() {
        return locationLatitude;
    }

    /**
     * Does not set hasLocation or recompute tileId. The value reaches the JSON only once
     * hasLocation is true.
     */
    public void setLatitude(double locationLatitude) {
        this.locationLatitude = locationLatitude;
    }

    public double getLongitude() {
        return locationLongitude;
    }

    public void setLongitude(double locationLongitude) {
        this.locationLongitude = locationLongitude;
    }

    public long getLocationTime() {
        return locationTime;
    }

    public void setLocationTime(long locationTime) {
        this.locationTime = locationTime;
    }

    public float getLocationSpeed() {
        return locationSpeed;
    }

    public void setLocationSpeed(float locationSpeed) {
        this.locationSpeed = locationSpeed;
    }

    public float getLocationAccuracy() {
        return locationAccuracy;
    }

    public void setLocationAccuracy(float locationAccuracy) {
        this.locationAccuracy = locationAccuracy;
    }

    public double getAltitude() {
        return locationAltitude;
    }

    /**
     * Pass Double.NEGATIVE_INFINITY for "no altitude". toJSONObject writes altitude only when the
     * value is greater than negative infinity, which also excludes NaN.
     */
    public void setAltitude(double altitude) {
        this.locationAltitude = altitude;
    }

    /**
     * -1 means unknown. toJSONObject writes altitude_accuracy only when the value is greater than
     * -1, so a reported 0 is kept.
     */
    public float getAltitudeAccuracy(){ return  locationAltitudeAccuracy;}
    public void setAltitudeAccuracy( float altitudeAccuracy){this.locationAltitudeAccuracy = altitudeAccuracy;}

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public long getTileId() {
        return tileId;
    }

    /**
     * Stored independently of the coordinates; in this class, only setLocation derives it from
     * them.
     */
    public void setTileId(long tileId) {
        this.tileId = tileId;
    }

    public int getRsrp() {
        return rsrp;
    }

    public void setRsrp(int rsrp) {
        this.rsrp = rsrp;
    }

    public int getRsrq() {
        return rsrq;
    }

    public void setRsrq(int rsrq) {
        this.rsrq = rsrq;
    }

    public int getRssnr() {
        return rssnr;
    }

    public void setRssnr(int rssnr) {
        this.rssnr = rssnr;
    }

    public int getCqi() {
        return cqi;
    }

    public void setCqi(int cqi) {
        this.cqi = cqi;
    }

    public String getIssueType() {
        return issueType;
    }

    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }

    public int getIssueCriticality() {
        return issueCriticality;
    }

    public void setIssueCriticality(int issueCriticality) {
        this.issueCriticality = issueCriticality;
    }

    public String getIssueDescription() {
        return issueDescription;
    }

    public void setIssueDescription(String issueDescription) {
        this.issueDescription = issueDescription;
    }

    public String getNetworkMnc() {
        return networkMnc;
    }

    public void setNetworkMnc(String networkMnc) {
        this.networkMnc = networkMnc;
    }

    public String getNetworkMcc() {
        return networkMcc;
    }

    public void setNetworkMcc(String networkMcc) {
        this.networkMcc = networkMcc;
    }

    public String getSubscriberMnc() {
        return subscriberMnc;
    }

    public void setSubscriberMnc(String subscriberMnc) {
        this.subscriberMnc = subscriberMnc;
    }

    public String getSubscriberMcc() {
        return subscriberMcc;
    }

    public void setSubscriberMcc(String subscriberMcc) {
        this.subscriberMcc = subscriberMcc;
    }

    public String getCellMnc() {
        return cellMnc;
    }

    public void setCellMnc(String cellMnc) {
        this.cellMnc = cellMnc;
    }

    public String getCellMcc() {
        return cellMcc;
    }

    public void setCellMcc(String cellMcc) {
        this.cellMcc = cellMcc;
    }

    /**
     * Returns the same field as hasLocation().
     */
    public boolean isHasLocation() {
        return hasLocation;
    }

    /**
     * Setting this to true without setLocation makes toJSONObject send whatever coordinates are
     * stored, which is zero if setLocation never ran.
     */
    public void setHasLocation(boolean hasLocation) {
        this.hasLocation = hasLocation;
    }

    public int getNrRsrp() {
        return nrRsrp;
    }

    public void setNrRsrp(int nrRsrp) {
        this.nrRsrp = nrRsrp;
    }

    public int getNrRsrq() {
        return nrRsrq;
    }

    public void setNrRsrq(int nrRsrq) {
        this.nrRsrq = nrRsrq;
    }

    public int getNrSinr() {
        return nrSinr;
    }

    public void setNrSinr(int nrSinr) {
        this.nrSinr = nrSinr;
    }

    public String getNrState() {
        return nrState;
    }

    public void setNrState(String nrState) {
        this.nrState = nrState;
    }

    public int getCarrierAggregation() {
        return carrierAggregation;
    }

    /**
     * Expects 1, 0 or -1, matching TRUE, FALSE and UNKNOWN; see the field for how each value maps
     * to JSON.
     */
    public void setCarrierAggregation(int carrierAggregation) {
        this.carrierAggregation = carrierAggregation;
    }

    public int getTimingAdvance() {
        return timingAdvance;
    }

    public void setTimingAdvance(int timingAdvance) {
        this.timingAdvance = timingAdvance;
    }


    public int getConnectionPhone() {
        return connectionPhone;
    }

    public void setConnectionPhone(int connectionPhone) {
        this.connectionPhone = connectionPhone;
    }

    public int getConnectionDns() {
        return connectionDns;
    }

    public void setConnectionDns(int connectionDns) {
        this.connectionDns = connectionDns;
    }

    public int getConnectionNetwork() {
        return connectionNetwork;
    }

    public void setConnectionNetwork(int connectionNetwork) {
        this.connectionNetwork = connectionNetwork;
    }

    /**
     * Stored, parcelled and printed by toString, but toJSONObject writes only
     * connectionCustomNetwork, under the key connection_network_1.
     */
    public void setConnectionCustomNetworkAddress(String connectionCustomNetworkAddress){
        this.connectionCustomNetworkAddress = connectionCustomNetworkAddress;
    }

    public void setConnectionCustomNetwork(int connectionCustomNetwork){
        this.connectionCustomNetwork = connectionCustomNetwork;
    }

    public int getConnectionInternet() {
        return connectionInternet;
    }

    public void setConnectionInternet(int connectionInternet) {
        this.connectionInternet = connectionInternet;
    }

    public double getDlBps() {
        return dlBps;
    }

    public void setDlBps(double dlBps) {
        this.dlBps = dlBps;
    }

    public long getDlTransferred() {
        return dlTransferred;
    }

    public void setDlTransferred(long dlTransferred) {
        this.dlTransferred = dlTransferred;
    }

    public double getUlBps() {
        return ulBps;
    }

    public void setUlBps(double ulBps) {
        this.ulBps = ulBps;
    }

    public long getUlTransferred() {
        return ulTransferred;
    }

    public void setUlTransferred(long ulTransferred) {
        this.ulTransferred = ulTransferred;
    }

    public double getPing() {
        return ping;
    }

    public void setPing(double ping) {
        this.ping = ping;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getDeviceVendor() {
        return deviceVendor;
    }

    public void setDeviceVendor(String deviceVendor) {
        this.deviceVendor = deviceVendor;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceOsVersion() {
        return deviceOsVersion;
    }

    public void setDeviceOsVersion(String deviceOsVersion) {
        this.deviceOsVersion = deviceOsVersion;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public String getSpeedTestStatus() {
        return speedTestStatus;
    }

    /**
     * Takes any string, which goes to the JSON as speed_test_status unchanged. This is the only
     * way in this class to record ABORTED.
     */
    public void setSpeedTestStatus(String speedTestStatus) {
        this.speedTestStatus = speedTestStatus;
    }

    public boolean isSpeedTestRun() {
        return speedTestRun;
    }

    public void setSpeedTestRun(boolean speedTestRun) {
        this.speedTestRun = speedTestRun;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    /**
     * Same field as isHasLocation().
     */
    public boolean hasLocation() {
        return hasLocation;
    }

    public int getNrCsiRsrp() {
        return nrCsiRsrp;
    }

    public void setNrCsiRsrp(int nrCsiRsrp) {
        this.nrCsiRsrp = nrCsiRsrp;
    }

    public int getNrCsiRsrq() {
        return nrCsiRsrq;
    }

    public void setNrCsiRsrq(int nrCsiRsrq) {
        this.nrCsiRsrq = nrCsiRsrq;
    }

    public int getNrCsiSinr() {
        return nrCsiSinr;
    }

    public void setNrCsiSinr(int nrCsiSinr) {
        this.nrCsiSinr = nrCsiSinr;
    }

    public String getConnectionCustomNetworkAddress() {
        return connectionCustomNetworkAddress;
    }

    public int getConnectionCustomNetwork() {
        return connectionCustomNetwork;
    }

    /**
     * Builds a flat JSON object with snake_case keys. Identity, issue, device, status and
     * connection fields are always put, while optional readings are added only when they differ
     * from their sentinels. Any exception is caught and null is returned, for example the
     * JSONException that Android's JSONObject throws for NaN or infinite doubles. Callers must
     * therefore handle a null result.
     */
    public JSONObject toJSONObject(){
        try {
            JSONObject data = new JSONObject();
            data.put("installation_id", this.installationId);
            // The microsecond timestamp is formatted by Util; location_time below uses the
            // millisecond variant.
            data.put("timestamp", Util.getUTCTimestampStringFromMicros(this.timestamp));
            // Put without a null check. JSONObject.put removes the key for a null value, so a
            // missing radio tech just leaves radio_tech out.
            data.put("radio_tech", this.radioTech);
            if (subscriberMcc != null) {
                data.put("subscriber_mcc", this.subscriberMcc);
            }
            if (subscriberMnc != null) {
                data.put("subscriber_mnc", this.subscriberMnc);
            }
            if (networkMcc != null) {
                data.put("network_mcc", this.networkMcc);
            }
            if (networkMnc != null) {
                data.put("network_mnc", this.networkMnc);
            }
            if (cellMcc != null) {
                data.put("cell_mcc", this.cellMcc);
            }
            if (cellMnc != null) {
                data.put("cell_mnc", this.cellMnc);
            }
            // The check is strictly below the maximum, so only Long.MAX_VALUE means unset; a
            // cellId of 0 is still written.
            if (cellId < Long.MAX_VALUE) {
                data.put("cell_id", this.cellId);
            }
            if (ipAddress != null){
                data.put("ip_address", ipAddress);
            }
            if (areaCode < Integer.MAX_VALUE) {
                data.put("area_code", this.areaCode);
            }
            if (baseStationId < Integer.MAX_VALUE) {
                data.put("basestation_id", this.baseStationId);
            }
            if (sectorId < Integer.MAX_VALUE) {
                data.put("sector_id", this.sectorId);
            }
            // Runs once setLocation or setHasLocation(true) has been called. Latitude, longitude,
            // tile_id and location_time are then always written, and the four optional readings
            // follow their sentinels. For example, a fix with accuracy 12.5 and no speed writes
            // location_accuracy 12.5 and leaves out location_speed, which was stored as -1.
            if (hasLocation) {
                data.put("latitude", this.locationLatitude);
                data.put("longitude", this.locationLongitude);
                data.put("tile_id", this.tileId);

                data.put("location_time", Util.getUTCTimestampStringFromMillis(this.locationTime));
                // Missing altitude is marked with negative infinity; altitudes below sea level are valid
                if (this.locationAltitude > Double.NEGATIVE_INFINITY) {
                    data.put("altitude", this.locationAltitude);
                }
                // The strict greater-than drops the -1 sentinel and anything below it, while 0
                // passes.
                if (locationAltitudeAccuracy > -1) {
                    data.put("altitude_accuracy", this.locationAltitudeAccuracy);
                }
                if (locationAccuracy > -1) {
                    data.put("location_accuracy", this.locationAccuracy);
                }
                if (locationSpeed > -1) {
                    data.put("location_speed", this.locationSpeed);
                }
            }
            if (this.rsrp < Integer.MAX_VALUE) {
                data.put("rsrp", this.rsrp);
            }
            if (this.rsrq < Integer.MAX_VALUE) {
                data.put("rsrq", this.rsrq);
            }
            if (this.rssnr < Integer.MAX_VALUE) {
                data.put("rssnr", this.rssnr);
            }
            if (this.cqi < Integer.MAX_VALUE) {
                data.put("cqi", this.cqi);
            }
            if (this.arfcn < Integer.MAX_VALUE) {
                data.put("arfcn", this.arfcn);
            }
            if (this.timingAdvance < Integer.MAX_VALUE) {
                data.put("timing_advance", this.timingAdvance);
            }
            // For example, 1 is written as true, 0 as false, and -1 leaves carrier_aggregation
            // out.
            if (carrierAggregation > -1) {
                data.put("carrier_aggregation", (this.carrierAggregation == 1));
            }
            // Always put: criticality always appears, while a null type or description is removed
            // by put.
            data.put("issue_type", this.issueType);
            data.put("issue_criticality", this.issueCriticality);
            data.put("issue_description", this.issueDescription);
            if (this.nrRsrp < Integer.MAX_VALUE) {
                data.put("nr_rsrp", this.nrRsrp);
            }
            if (this.nrRsrq < Integer.MAX_VALUE) {
                data.put("nr_rsrq", this.nrRsrq);
            }
            if (this.nrSinr < Integer.MAX_VALUE) {
                data.put("nr_sinr", this.nrSinr);
            }
            if (this.nrCsiRsrp < Integer.MAX_VALUE) {
                data.put("csi_rsrp", this.nrCsiRsrp);
            }
            if (this.nrCsiRsrq < Integer.MAX_VALUE) {
                data.put("csi_rsrq", this.nrCsiRsrq);
            }
            if (this.nrCsiSinr < Integer.MAX_VALUE) {
                data.put("csi_sinr", this.nrCsiSinr);
            }
            if (nrState != null) {
                data.put("nr_state", this.nrState);
            }
            // Always present; it is NOT_RUN when neither result setter has run.
            data.put("speed_test_status", this.speedTestStatus);
            // For example, a speed test stored with dlBps -1 and ulBps 2.5e6 sends upload_speed
            // only and no download_speed.
            if (dlBps > -1) {
                data.put("download_speed", this.dlBps);
            }
            if (dlTransferred > -1){
                data.put("download_data_transferred", this.dlTransferred);
            }
            if (ulBps > -1) {
                data.put("upload_speed", this.ulBps);
            }
            if (ulTransferred > -1) {
                data.put("upload_data_transferred", this.ulTransferred);
            }
            if (ping > -1) {
                data.put("ping", this.ping);
            }
            // Device and version strings are put unconditionally, so any that are null drop out of
            // the JSON.
            data.put("device_vendor", this.deviceVendor);
            data.put("device_model", this.deviceModel);
            data.put("device_os_version", this.deviceOsVersion);
            data.put("application_version", this.applicationVersion);
            // Connection results are always sent, with -1 (UNKNOWN) for any that were not tested.
            data.put("connection_phone", this.connectionPhone);
            data.put("connection_dns", this.connectionDns);
            data.put("connection_network", this.connectionNetwork);
            // The key connection_network_1 carries connectionCustomNetwork.
            data.put("connection_network_1", this.connectionCustomNetwork);
            data.put("connection_internet", this.connectionInternet);
            data.put("ticket_id", this.ticketId);

            return data;
        } catch (Exception ex){
            return null;
        }
    }

    /**
     * Returns null whenever toJSONObject fails, so callers need the same null check.
     */
    public String toJSONString(){
        JSONObject data = this.toJSONObject();
        return data != null ? data.toString() : null;
    }

    @Override
    public String toString() {
        // Debug text listing the fields with their raw values, so unset readings show their
        // sentinels, for example 2147483647 for rsrp.
        return "Ticket{" +
                "installationId='" + installationId + '\'' +
                ", ticketId='" + ticketId + '\'' +
                ", timestamp=" + timestamp +
                ", radioTech='" + radioTech + '\'' +
                ", networkMnc='" + networkMnc + '\'' +
                ", networkMcc='" + networkMcc + '\'' +
                ", subscriberMnc='" + subscriberMnc + '\'' +
                ", subscriberMcc='" + subscriberMcc + '\'' +
                ", cellMnc='" + cellMnc + '\'' +
                ", cellMcc='" + cellMcc + '\'' +
                ", cellId=" + cellId +
                ", areaCode=" + areaCode +
                ", baseStationId=" + baseStationId +
                ", sectorId=" + sectorId +
                ", arfcn=" + arfcn +
                ", hasLocation=" + hasLocation +
                ", latitude=" + locationLatitude +
                ", longitude=" + locationLongitude +
                ", locationTime=" + locationTime +
                ", locationSpeed=" + locationSpeed +
                ", locationAccuracy=" + locationAccuracy +
                ", altitude=" + locationAltitude +
                ", altitudeAccuracy=" + locationAltitudeAccuracy +
                ", tileId=" + tileId +
                ", rsrp=" + rsrp +
                ", rsrq=" + rsrq +
                ", rssnr=" + rssnr +
                ", cqi=" + cqi +
                ", nrRsrp=" + nrRsrp +
                ", nrRsrq=" + nrRsrq +
                ", nrSinr=" + nrSinr +
                ", nrCsiRsrp=" + nrCsiRsrp +
                ", nrCsiRsrq=" + nrCsiRsrq +
                ", nrCsiSinr=" + nrCsiSinr +
                ", nrState='" + nrState + '\'' +
                ", carrierAggregation=" + carrierAggregation +
                ", timingAdvance=" + timingAdvance +
                ", dlBps=" + dlBps +
                ", dlTransferred=" + dlTransferred +
                ", ulBps=" + ulBps +
                ", ulTransferred=" + ulTransferred +
                ", ping=" + ping +
                ", ipAddress='" + ipAddress + '\'' +
                ", deviceVendor='" + deviceVendor + '\'' +
                ", deviceModel='" + deviceModel + '\'' +
                ", deviceOsVersion='" + deviceOsVersion + '\'' +
                ", applicationVersion='" + applicationVersion + '\'' +
                ", issueType='" + issueType + '\'' +
                ", issueCriticality=" + issueCriticality +
                ", issueDescription='" + issueDescription + '\'' +
                ", speedTestStatus='" + speedTestStatus + '\'' +
                ", connectionPhone=" + connectionPhone +
                ", connectionDns=" + connectionDns +
                ", connectionNetwork=" + connectionNetwork +
                ", connectionCustomNetworkAddress=" + connectionCustomNetworkAddress + '\'' +
                ", connectionCustomNetwork=" + connectionCustomNetwork +
                ", connectionInternet=" + connectionInternet +
                ", sent=" + sent +
                '}';
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so adding, removing or reordering a field on only one side shifts every later read
     * and corrupts the restored ticket.
     */
    public Ticket(Parcel src) {
        installationId = src.readString();
        ticketId = src.readString();
        timestamp = src.readLong();
        connectionPhone = src.readInt();
        connectionNetwork = src.readInt();
        connectionCustomNetworkAddress = src.readString();
        connectionCustomNetwork = src.readInt();
        connectionInternet = src.readInt();
        connectionDns = src.readInt();
        radioTech = src.readString();
        networkMnc = src.readString();
        networkMcc = src.readString();
        subscriberMnc = src.readString();
        subscriberMcc = src.readString();
        cellMnc = src.readString();
        cellMcc = src.readString();
        cellId = src.readLong();
        areaCode = src.readInt();
        baseStationId = src.readInt();
        sectorId = src.readInt();
        arfcn = src.readInt();
        // Booleans travel as ints. hasLocation is read as true for any positive value and sent
        // only for exactly 1; writeToParcel always writes 1 or 0, so the two sides agree.
        hasLocation = src.readInt() > 0;
        locationLatitude = src.readDouble();
        locationLongitude= src.readDouble();

        locationTime = src.readLong();
        locationSpeed = src.readFloat();
        locationAccuracy = src.readFloat();
        locationAltitude = src.readDouble();
        locationAltitudeAccuracy = src.readFloat();
        tileId = src.readLong();
        rsrp = src.readInt();
        rsrq = src.readInt();
        rssnr = src.readInt();
        cqi = src.readInt();

        nrRsrp = src.readInt();
        nrRsrq = src.readInt();
        nrSinr = src.readInt();
        nrCsiRsrp = src.readInt();
        nrCsiRsrq = src.readInt();
        nrCsiSinr = src.readInt();
        nrState = src.readString();

        carrierAggregation = src.readInt();
        timingAdvance = src.readInt();

        dlBps = src.readDouble();
        dlTransferred = src.readLong();
        ulBps = src.readDouble();
        ulTransferred = src.readLong();
        ping = src.readDouble();
        ipAddress = src.readString();

        deviceVendor = src.readString();
        deviceModel = src.readString();
        deviceOsVersion = src.readString();
        applicationVersion = src.readString();

        issueType = src.readString();
        issueCriticality = src.readInt();
        issueDescription = src.readString();
        // Restores the parcelled status directly instead of the NOT_RUN default that the other
        // constructor sets.
        speedTestStatus = src.readString();
        sent = src.readInt() == 1;
    }

    /**
     * No special objects such as file descriptors are written, so no content flags are reported.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Must mirror the Parcel constructor field by field. Sentinels are written as they are, so
     * readings that were unset stay unset after unparcelling.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(installationId);
        dest.writeString(ticketId);
        dest.writeLong(timestamp);

        // Connection results come right after the timestamp and before the radio context, and the
        // reading side follows the same grouping.
        dest.writeInt(connectionPhone);
        dest.writeInt(connectionNetwork);
        dest.writeString(connectionCustomNetworkAddress);
        dest.writeInt(connectionCustomNetwork);
        dest.writeInt(connectionInternet);
        dest.writeInt(connectionDns);

        dest.writeString(radioTech);
        dest.writeString(networkMnc);
        dest.writeString(networkMcc);
        dest.writeString(subscriberMnc);
        dest.writeString(subscriberMcc);
        dest.writeString(cellMnc);
        dest.writeString(cellMcc);
        dest.writeLong(cellId);
        dest.writeInt(areaCode);
        dest.writeInt(baseStationId);
        dest.writeInt(sectorId);
        dest.writeInt(arfcn);
        dest.writeInt(hasLocation ? 1 : 0);
        dest.writeDouble(locationLatitude);
        dest.writeDouble(locationLongitude);
        dest.writeLong(locationTime);
        dest.writeFloat(locationSpeed);
        dest.writeFloat(locationAccuracy);
        dest.writeDouble(locationAltitude);
        dest.writeFloat(locationAltitudeAccuracy);
        dest.writeLong(tileId);

        dest.writeInt(rsrp);
        dest.writeInt(rsrq);
        dest.writeInt(rssnr);
        dest.writeInt(cqi);
        dest.writeInt(nrRsrp);
        dest.writeInt(nrRsrq);
        dest.writeInt(nrSinr);
        dest.writeInt(nrCsiRsrp);
        dest.writeInt(nrCsiRsrq);
        dest.writeInt(nrCsiSinr);
        dest.writeString(nrState);

        dest.writeInt(carrierAggregation);
        dest.writeInt(timingAdvance);

        dest.writeDouble(dlBps);
        dest.writeLong(dlTransferred);
        dest.writeDouble(ulBps);
        dest.writeLong(ulTransferred);
        dest.writeDouble(ping);
        dest.writeString(ipAddress);

        dest.writeString(deviceVendor);
        dest.writeString(deviceModel);
        dest.writeString(deviceOsVersion);
        dest.writeString(applicationVersion);

        dest.writeString(issueType);
        dest.writeInt(issueCriticality);
        dest.writeString(issueDescription);
        dest.writeString(speedTestStatus);
        dest.writeInt(sent ? 1 : 0);
    }

    /**
     * Required by the Parcelable contract. The platform calls createFromParcel with the parcel
     * positioned at the data writeToParcel produced.
     */
    public static final Parcelable.Creator<Ticket> CREATOR =new Parcelable.Creator<Ticket>(){

        public Ticket createFromParcel(Parcel source) {
            return new Ticket(source);
        }

        // Only allocates the array; its elements stay null until the caller fills them.
        public Ticket[] newArray(int size) {
            return new Ticket[size];
        }
    };

}
