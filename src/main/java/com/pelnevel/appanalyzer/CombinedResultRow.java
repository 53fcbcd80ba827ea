/*
 * Holds one flat record of measurements, one boxed field per value so that null can mean absent,
 * and turns it into a JSON object or string with snake_case keys. Callers fill the row through the
 * setters, or from inside the package by assigning the package-private fields directly, and then
 * call toJSON() or toJSONObject(). During serialization, Float values pass through finiteOrNull()
 * and four microsecond timestamps pass through getISOTimeStampStringOrNull(), and any null result
 * leaves its key out. The row keeps no state beyond its fields and does no synchronization.
 */
package com.pelnevel.appanalyzer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private, so its public accessors are reachable only from classes in
 * com.pelnevel.appanalyzer. It declares no constructor, so the implicit no-argument one leaves
 * every field null, and a fresh row serializes to {}.
 */
class CombinedResultRow {

    /**
     * Every field below is a boxed type so that null can mean no value, and toJSONObject() writes
     * no key for a null. A caller of a getter must null-check before unboxing, since unboxing null
     * throws NullPointerException.
     */
    Float altitude;
    Float altitudeAccuracy;
    String areaCode;
    String bssid;
    Long cellId;
    String cellMcc;
    String cellMnc;
    Integer cellTech;
    /**
     * Float fields such as this one may hold NaN or an infinity; they are kept as set and are
     * filtered only when serialized.
     */
    Float downloadAverageSpeed;
    Float downloadBytesAverageDeviation;
    Boolean downloadConstrained;
    Float downloadPacketsAverageDeviation;
    Float downloadSpeedAverageDeviation;
    /**
     * A byte total kept as a Float has 24 significant bits, so totals above 16,777,216 are held as
     * the nearest representable float; for example, 16,777,217 is stored as 16,777,216.
     */
    Float downloadTotalBytes;
    Integer downloadTotalPackets;
    Float downloadTopSpeed;
    Float duration;
    Integer echoDuplicates;
    Integer echosReceived;
    Integer echosSent;
    String endReason;
    /**
     * Read by getISOTimeStampStringOrNull() as microseconds since the epoch; zero or a negative
     * value counts as unset, and its key is omitted.
     */
    Long endedWallclock;
    Integer latency;
    Float latencyAverageDeviation;
    Float latencyJitter;
    Integer latencyMax;
    Integer latencyMin;
    Integer latencyOutOfOrder;
    Float latitude;
    Float locationAccuracy;
    /**
     * Uses the same microsecond convention as endedWallclock.
     */
    Long locationRequestTime;
    String locationSource;
    Float locationSpeed;
    /**
     * Set either directly as a Long or through the Float overload of setLocationTime, which
     * truncates its argument.
     */
    Long locationTime;
    Float longitude;
    String networkMcc;
    String networkMnc;
    Float probeRelativeOWDAverage;
    Float probeRelativeOWDAverageDeviation;
    Integer probeRelativeOWDMax;
    Integer probeRelativeOWDMin;
    String probeServerIPAddress;
    Integer probesLost;
    Integer probesReceived;
    /**
     * Boolean fields become JSON true or false when set and are left out when null, so a missing
     * key is distinct from false.
     */
    Boolean roaming;
    Boolean screenOn;
    String simCardName;
    String ssid;
    /**
     * Unlike startedWallclock, this value is not turned into a timestamp string; it is written as
     * a plain number after the finite check.
     */
    Float startedMonotonic;
    Long startedWallclock;
    String subscriberMcc;
    String subscriberMnc;
    String techType;
    Long tileId;
    Float uploadAverageSpeed;
    Float uploadBytesAverageDeviation;
    Boolean uploadConstrained;
    Float uploadPacketsAverageDeviation;
    Float uploadSpeedAverageDeviation;
    Float uploadTotalBytes;
    Integer uploadTotalPackets;
    Float uploadTopSpeed;
    String userSession;
    Integer voiceCall;
    String sessionId;
    Float signalStrength;
    Integer arfcn;
    Integer ber;
    Integer receivePower;
    Integer rssi;
    Integer uarfcn;
    Integer asu;
    Integer baseStationId;
    Boolean carrierAggregation;
    Integer cqi;
    Integer dbm;
    Integer earfcn;
    Boolean endcAvailable;
    Boolean nrAvailable;
    String nrState;
    Integer rsrp;
    Integer rsrq;
    Integer rssnr;
    Integer sectorId;
    Integer timingAdvance;

    /**
     * These fields map to keys formed by putting underscores between the words of the name; for
     * example, csiRsrp becomes csi_rsrp and dbmNr becomes dbm_nr.
     */
    Integer asuNr;
    Integer csiRsrp;
    Integer csiRsrq;
    Integer csiSinr;
    Integer dbmNr;
    Long nci;
    Integer netType;
    Integer nrarfcn;
    Integer pci;
    Float signalStrengthNr;
    Integer ssRsrp;
    Integer ssRsrq;
    Integer ssSinr;
    Integer tac;

    /**
     * signalStrengthWifi is an Integer, unlike signalStrength and signalStrengthNr, so it skips
     * the finite check and is written as stored.
     */
    Integer frequency;
    Integer linkSpeed;
    Integer signalStrengthWifi;


    /**
     * Maps each field to a snake_case key. In org.json, put() with a null value stores nothing (it
     * removes the key), so consumers must treat a missing key as "no value". Four timestamp fields
     * go through getISOTimeStampStringOrNull(); every other value is written as stored, with no
     * conversion or unit change, except that NaN or infinite floats are left out.
     */
    JSONObject toJSONObject() {
        // A new object is built on each call, so later changes to this row do not alter objects
        // already returned.
        JSONObject jsonObject = new JSONObject();
        // One try block covers every put. If any put throws, the remaining keys are skipped, and
        // the partly filled object is still returned after the stack trace is printed.
        try {
            // finiteOrNull() is needed before each Float put because JSONObject.put rejects NaN
            // and infinite numbers with a JSONException, which here would end the whole block.
            // With the check, altitude = NaN just leaves out the altitude key.
            jsonObject.put("altitude", finiteOrNull(altitude));
            jsonObject.put("altitude_accuracy", finiteOrNull(altitudeAccuracy));
            // Strings are written unchanged; only a null string drops the key.
            jsonObject.put("area_code", areaCode);
            jsonObject.put("bssid", bssid);
            // Long and Integer values go in as JSON numbers with no finite check, since integral
            // boxes cannot hold NaN or infinity.
            jsonObject.put("cell_id", cellId);
            jsonObject.put("cell_mcc", cellMcc);
            jsonObject.put("cell_mnc", cellMnc);
            jsonObject.put("cell_tech", cellTech);
            jsonObject.put("download_average_speed", finiteOrNull(downloadAverageSpeed));
            jsonObject.put("download_bytes_average_deviation", finiteOrNull(downloadBytesAverageDeviation));
            jsonObject.put("download_constrained", downloadConstrained);
            jsonObject.put("download_packets_average_deviation", finiteOrNull(downloadPacketsAverageDeviation));
            jsonObject.put("download_speed_average_deviation", finiteOrNull(downloadSpeedAverageDeviation));
            jsonObject.put("download_total_bytes", finiteOrNull(downloadTotalBytes));
            jsonObject.put("download_total_packets", downloadTotalPackets);
            jsonObject.put("download_top_speed", finiteOrNull(downloadTopSpeed));
            jsonObject.put("duration", finiteOrNull(duration));
            jsonObject.put("echo_duplicates", echoDuplicates);
            jsonObject.put("echos_received", echosReceived);
            jsonObject.put("echos_sent", echosSent);
            jsonObject.put("end_reason", endReason);
            // endedWallclock is written as a formatted string, not a number; for 0 or a negative
            // value the helper returns null and the key is absent.
            jsonObject.put("ended_wallclock", getISOTimeStampStringOrNull(endedWallclock));
            jsonObject.put("latency", latency);
            jsonObject.put("latency_average_deviation", finiteOrNull(latencyAverageDeviation));
            jsonObject.put("latency_jitter", finiteOrNull(latencyJitter));
            jsonObject.put("latency_max", latencyMax);
            jsonObject.put("latency_min", latencyMin);
            jsonObject.put("latency_out_of_order", latencyOutOfOrder);
            jsonObject.put("latitude", finiteOrNull(latitude));
            jsonObject.put("location_accuracy", finiteOrNull(locationAccuracy));
            jsonObject.put("location_request_time", getISOTimeStampStringOrNull(locationRequestTime));
            jsonObject.put("location_source", locationSource);
            jsonObject.put("location_speed", finiteOrNull(locationSpeed));
            jsonObject.put("location_time", getISOTimeStampStringOrNull(locationTime));
            jsonObject.put("longitude", finiteOrNull(longitude));
            jsonObject.put("network_mcc", networkMcc);
            jsonObject.put("network_mnc", networkMnc);
            jsonObject.put("probe_relative_owd_average", finiteOrNull(probeRelativeOWDAverage));
            jsonObject.put("probe_relative_owd_average_deviation", finiteOrNull(probeRelativeOWDAverageDeviation));
            jsonObject.put("probe_relative_owd_max", probeRelativeOWDMax);
            jsonObject.put("probe_relative_owd_min", probeRelativeOWDMin);
            jsonObject.put("probe_server_ip_address", probeServerIPAddress);
            jsonObject.put("probes_lost", probesLost);
            jsonObject.put("probes_received", probesReceived);
            jsonObject.put("roaming", roaming);
            jsonObject.put("screen_on", screenOn);
            jsonObject.put("sim_card_name", simCardName);
            jsonObject.put("ssid", ssid);
            jsonObject.put("started_monotonic", finiteOrNull(startedMonotonic));
            jsonObject.put("started_wallclock", getISOTimeStampStringOrNull(startedWallclock));
            jsonObject.put("subscriber_mcc", subscriberMcc);
            jsonObject.put("subscriber_mnc", subscriberMnc);
            jsonObject.put("tech_type", techType);
            jsonObject.put("tile_id", tileId);
            jsonObject.put("upload_average_speed", finiteOrNull(uploadAverageSpeed));
            jsonObject.put("upload_bytes_average_deviation", finiteOrNull(uploadBytesAverageDeviation));
            jsonObject.put("upload_constrained", uploadConstrained);
            jsonObject.put("upload_packets_average_deviation", finiteOrNull(uploadPacketsAverageDeviation));
            jsonObject.put("upload_speed_average_deviation", finiteOrNull(uploadSpeedAverageDeviation));
            jsonObject.put("upload_total_bytes", finiteOrNull(uploadTotalBytes));
            jsonObject.put("upload_total_packets", uploadTotalPackets);
            jsonObject.put("upload_top_speed", finiteOrNull(uploadTopSpeed));
            jsonObject.put("user_session", userSession);
            jsonObject.put("voice_call", voiceCall);

            // Keys from here on follow the same rules; of these, only signal_strength and
            // signal_strength_nr go through finiteOrNull().
            jsonObject.put("session_id", sessionId);
            jsonObject.put("signal_strength", finiteOrNull(signalStrength));
            jsonObject.put("arfcn", arfcn);
            jsonObject.put("ber", ber);
            jsonObject.put("receive_power", receivePower);
            jsonObject.put("rssi", rssi);
            jsonObject.put("uarfcn", uarfcn);
            jsonObject.put("asu", asu);
            jsonObject.put("base_station_id", baseStationId);
            jsonObject.put("carrier_aggregation", carrierAggregation);
            jsonObject.put("cqi", cqi);
            jsonObject.put("dbm", dbm);
            jsonObject.put("earfcn", earfcn);
            jsonObject.put("endc_available", endcAvailable);
            jsonObject.put("nr_available", nrAvailable);
            jsonObject.put("nr_state", nrState);
            jsonObject.put("rsrp", rsrp);
            jsonObject.put("rsrq", rsrq);
            jsonObject.put("rssnr", rssnr);
            jsonObject.put("sector_id", sectorId);
            jsonObject.put("timing_advance", timingAdvance);

            jsonObject.put("asu_nr", asuNr);
            jsonObject.put("csi_rsrp", csiRsrp);
            jsonObject.put("csi_rsrq", csiRsrq);
            jsonObject.put("csi_sinr", csiSinr);
            jsonObject.put("dbm_nr", dbmNr);
            jsonObject.put("nci", nci);
            jsonObject.put("net_type", netType);
            jsonObject.put("nrarfcn", nrarfcn);
            jsonObject.put("pci", pci);
            jsonObject.put("signal_strength_nr", finiteOrNull(signalStrengthNr));
            jsonObject.put("ss_rsrp", ssRsrp);
            jsonObject.put("ss_rsrq", ssRsrq);
            jsonObject.put("ss_sinr", ssSinr);
            jsonObject.put("tac", tac);
            jsonObject.put("frequency", frequency);
            jsonObject.put("link_speed", linkSpeed);
            jsonObject.put("signal_strength_wifi", signalStrengthWifi);
        } catch (JSONException e) {
            // The exception is only printed, so a caller cannot tell from the returned object that
            // keys were skipped.
            e.printStackTrace();
        }
        // Never null; with every field null it is an empty object.
        return jsonObject;
    }

    /**
     * Builds a fresh object each time, so the string reflects the fields at the moment of the
     * call; an all-null row gives "{}". JSONObject.toString() emits compact JSON without added
     * whitespace.
     */
    public String toJSON(){
        return toJSONObject().toString();
    }

    /**
     * Returns null for null, NaN, positive infinity and negative infinity, and the same boxed
     * object otherwise. For example, 12.5f passes through and Float.NaN becomes null.
     */
    private static Float finiteOrNull(Float value) {
        return (value != null && !value.isNaN() && !value.isInfinite()) ? value : null;
    }

    /**
     * Accessors return the stored object unchanged, NaN included; filtering happens only in
     * toJSONObject().
     */
    public Float getAltitude() {
        return altitude;
    }

    /**
     * Setters store the value as given, with no validation or range check; for example, a latitude
     * of 200f is kept and serialized.
     */
    public void setAltitude(Float altitude) {
        this.altitude = altitude;
    }

    public Float getAltitudeAccuracy() {
        return altitudeAccuracy;
    }

    public void setAltitudeAccuracy(Float altitudeAccuracy) {
        this.altitudeAccuracy = altitudeAccuracy;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public Long getCellId() {
        return cellId;
    }

    public void setCellId(Long cellId) {
        this.cellId = cellId;
    }

    public String getCellMcc() {
        return cellMcc;
    }

    public void setCellMcc(String cellMcc) {
        this.cellMcc = cellMcc;
    }

    public String getCellMnc() {
        return cellMnc;
    }

    public void setCellMnc(String cellMnc) {
        this.cellMnc = cellMnc;
    }

    public Integer getCellTech() {
        return cellTech;
    }

    public void setCellTech(Integer cellTech) {
        this.cellTech = cellTech;
    }

    public Float getDownloadAverageSpeed() {
        return downloadAverageSpeed;
    }

    public void setDownloadAverageSpeed(Float downloadAverageSpeed) {
        this.downloadAverageSpeed = downloadAverageSpeed;
    }

    public Float getDownloadBytesAverageDeviation() {
        return downloadBytesAverageDeviation;
    }

    public void setDownloadBytesAverageDeviation(Float downloadBytesAverageDeviation) {
        this.downloadBytesAverageDeviation = downloadBytesAverageDeviation;
    }

    /**
     * Returns Boolean, not boolean, despite the is prefix. Null means unset, and using the result
     * directly in a condition unboxes it and throws NullPointerException when it is null.
     */
    public Boolean isDownloadConstrained() {
        return downloadConstrained;
    }

    public void setDownloadConstrained(Boolean downloadConstrained) {
        this.downloadConstrained = downloadConstrained;
    }

    public Float getDownloadPacketsAverageDeviation() {
        return downloadPacketsAverageDeviation;
    }

    public void setDownloadPacketsAverageDeviation(Float downloadPacketsAverageDeviation) {
        this.downloadPacketsAverageDeviation = downloadPacketsAverageDeviation;
    }

    public Float getDownloadSpeedAverageDeviation() {
        return downloadSpeedAverageDeviation;
    }

    public void setDownloadSpeedAverageDeviation(Float downloadSpeedAverageDeviation) {
        this.downloadSpeedAverageDeviation = downloadSpeedAverageDeviation;
    }

    public Float getDownloadTotalBytes() {
        return downloadTotalBytes;
    }

    public void setDownloadTotalBytes(Float downloadTotalBytes) {
        this.downloadTotalBytes = downloadTotalBytes;
    }

    public Integer getDownloadTotalPackets() {
        return downloadTotalPackets;
    }

    public void setDownloadTotalPackets(Integer downloadTotalPackets) {
        this.downloadTotalPackets = downloadTotalPackets;
    }

    public Float getDownloadTopSpeed() {
        return downloadTopSpeed;
    }

    public void setDownloadTopSpeed(Float downloadTopSpeed) {
        this.downloadTopSpeed = downloadTopSpeed;
    }

    public Float getDuration() {
        return duration;
    }

    public void setDuration(Float duration) {
        this.duration = duration;
    }

    public Integer getEchoDuplicates() {
        return echoDuplicates;
    }

    public void setEchoDuplicates(Integer echoDuplicates) {
        this.echoDuplicates = echoDuplicates;
    }

    public Integer getEchosReceived() {
        return echosReceived;
    }

    public void setEchosReceived(Integer echosReceived) {
        this.echosReceived = echosReceived;
    }

    public Integer getEchosSent() {
        return echosSent;
    }

    public void setEchosSent(Integer echosSent) {
        this.echosSent = echosSent;
    }

    public String getEndReason() {
        return endReason;
    }

    public void setEndReason(String endReason) {
        this.endReason = endReason;
    }

    /**
     * Returns the raw microsecond count; the ISO string exists only in the JSON output.
     */
    public Long getEndedWallclock() {
        return endedWallclock;
    }

    public void setEndedWallclock(Long endedWallclock) {
        this.endedWallclock = endedWallclock;
    }

    public Integer getLatency() {
        return latency;
    }

    public void setLatency(Integer latency) {
        this.latency = latency;
    }

    public Float getLatencyAverageDeviation() {
        return latencyAverageDeviation;
    }

    public void setLatencyAverageDeviation(Float latencyAverageDeviation) {
        this.latencyAverageDeviation = latencyAverageDeviation;
    }

    public Float getLatencyJitter() {
        return latencyJitter;
    }

    public void setLatencyJitter(Float latencyJitter) {
        this.latencyJitter = latencyJitter;
    }

    public Integer getLatencyMax() {
        return latencyMax;
    }

    public void setLatencyMax(Integer latencyMax) {
        this.latencyMax = latencyMax;
    }

    public Integer getLatencyMin() {
        return latencyMin;
    }

    public void setLatencyMin(Integer latencyMin) {
        this.latencyMin = latencyMin;
    }

    public Integer getLatencyOutOfOrder() {
        return latencyOutOfOrder;
    }

    public void setLatencyOutOfOrder(Integer latencyOutOfOrder) {
        this.latencyOutOfOrder = latencyOutOfOrder;
    }

    public Float getLatitude() {
        return latitude;
    }

    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public Float getLocationAccuracy() {
        return locationAccuracy;
    }

    public void setLocationAccuracy(Float locationAccuracy) {
        this.locationAccuracy = locationAccuracy;
    }

    public Long getLocationRequestTime() {
        return locationRequestTime;
    }

    public void setLocationRequestTime(Long locationRequestTime) {
        this.locationRequestTime = locationRequestTime;
    }

    public String getLocationSource() {
        return locationSource;
    }

    public void setLocationSource(String locationSource) {
        this.locationSource = locationSource;
    }

    public Float getLocationSpeed() {
        return locationSpeed;
    }

    public void setLocationSpeed(Float locationSpeed) {
        this.locationSpeed = locationSpeed;
    }

    public Long getLocationTime() {
        return locationTime;
    }

    /**
     * Two overloads share this name, so a call with a literal null does not compile without a cast
     * to Long or Float, because neither parameter type is more specific than the other.
     */
    public void setLocationTime(Long locationTime) {
        this.locationTime = locationTime;
    }

    /**
     * Converts with Float.longValue(), which drops the fraction toward zero, so 1234.9f becomes
     * 1234. NaN becomes 0, which the timestamp helper then treats as unset. A float keeps only 24
     * significant bits, so large inputs arrive already rounded.
     */
    public void setLocationTime(Float locationTime) {
        // Null is checked first because calling longValue() on null would throw
        // NullPointerException.
        this.locationTime = (locationTime != null) ? locationTime.longValue() : null;
    }

    public Float getLongitude() {
        return longitude;
    }

    public void setLongitude(Float longitude) {
        this.longitude = longitude;
    }

    public String getNetworkMcc() {
        return networkMcc;
    }

    public void setNetworkMcc(String networkMcc) {
        this.networkMcc = networkMcc;
    }

    public String getNetworkMnc() {
        return networkMnc;
    }

    public void setNetworkMnc(String networkMnc) {
        this.networkMnc = networkMnc;
    }

    public Float getProbeRelativeOWDAverage() {
        return probeRelativeOWDAverage;
    }

    public void setProbeRelativeOWDAverage(Float probeRelativeOWDAverage) {
        this.probeRelativeOWDAverage = probeRelativeOWDAverage;
    }

    public Float getProbeRelativeOWDAverageDeviation() {
        return probeRelativeOWDAverageDeviation;
    }

    public void setProbeRelativeOWDAverageDeviation(Float probeRelativeOWDAverageDeviation) {
        this.probeRelativeOWDAverageDeviation = probeRelativeOWDAverageDeviation;
    }

    public Integer getProbeRelativeOWDMax() {
        return probeRelativeOWDMax;
    }

    public void setProbeRelativeOWDMax(Integer probeRelativeOWDMax) {
        this.probeRelativeOWDMax = probeRelativeOWDMax;
    }

    public Integer getProbeRelativeOWDMin() {
        return probeRelativeOWDMin;
    }

    public void setProbeRelativeOWDMin(Integer probeRelativeOWDMin) {
        this.probeRelativeOWDMin = probeRelativeOWDMin;
    }

    public String getProbeServerIPAddress() {
        return probeServerIPAddress;
    }

    public void setProbeServerIPAddress(String probeServerIPAddress) {
        this.probeServerIPAddress = probeServerIPAddress;
    }

    public Integer getProbesLost() {
        return probesLost;
    }

    public void setProbesLost(Integer probesLost) {
        this.probesLost = probesLost;
    }

    public Integer getProbesReceived() {
        return probesReceived;
    }

    public void setProbesReceived(Integer probesReceived) {
        this.probesReceived = probesReceived;
    }

    /**
     * Follows the same nullable Boolean contract as isDownloadConstrained.
     */
    public Boolean isRoaming() {
        return roaming;
    }

    public void setRoaming(Boolean roaming) {
        this.roaming = roaming;
    }

    /**
     * screenOn has only this setter; within this class its value is read back only by
     * toJSONObject().
     */
    public void setScreenOn(Boolean screenOn) {
        this.screenOn = screenOn;
    }

    public String getSimCardName() {
        return simCardName;
    }

    public void setSimCardName(String simCardName) {
        this.simCardName = simCardName;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public Float getStartedMonotonic() {
        return startedMonotonic;
    }

    public void setStartedMonotonic(Float startedMonotonic) {
        this.startedMonotonic = startedMonotonic;
    }

    public Long getStartedWallclock() {
        return startedWallclock;
    }

    public void setStartedWallclock(Long startedWallclock) {
        this.startedWallclock = startedWallclock;
    }

    public String getSubscriberMcc() {
        return subscriberMcc;
    }

    public void setSubscriberMcc(String subscriberMcc) {
        this.subscriberMcc = subscriberMcc;
    }

    public String getSubscriberMnc() {
        return subscriberMnc;
    }

    public void setSubscriberMnc(String subscriberMnc) {
        this.subscriberMnc = subscriberMnc;
    }

    public String getTechType() {
        return techType;
    }

    public void setTechType(String techType) {
        this.techType = techType;
    }

    public Long getTileId() {
        return tileId;
    }

    public void setTileId(Long tileId) {
        this.tileId = tileId;
    }

    public Float getUploadAverageSpeed() {
        return uploadAverageSpeed;
    }

    public void setUploadAverageSpeed(Float uploadAverageSpeed) {
        this.uploadAverageSpeed = uploadAverageSpeed;
    }

    public Float getUploadBytesAverageDeviation() {
        return uploadBytesAverageDeviation;
    }

    public void setUploadBytesAverageDeviation(Float uploadBytesAverageDeviation) {
        this.uploadBytesAverageDeviation = uploadBytesAverageDeviation;
    }

    public Boolean isUploadConstrained() {
        return uploadConstrained;
    }

    public void setUploadConstrained(Boolean uploadConstrained) {
        this.uploadConstrained = uploadConstrained;
    }

    public Float getUploadPacketsAverageDeviation() {
        return uploadPacketsAverageDeviation;
    }

    public void setUploadPacketsAverageDeviation(Float uploadPacketsAverageDeviation) {
        this.uploadPacketsAverageDeviation = uploadPacketsAverageDeviation;
    }

    public Float getUploadSpeedAverageDeviation() {
        return uploadSpeedAverageDeviation;
    }

    public void setUploadSpeedAverageDeviation(Float uploadSpeedAverageDeviation) {
        this.uploadSpeedAverageDeviation = uploadSpeedAverageDeviation;
    }

    public Float getUploadTotalBytes() {
        return uploadTotalBytes;
    }

    public void setUploadTotalBytes(Float uploadTotalBytes) {
        this.uploadTotalBytes = uploadTotalBytes;
    }

    public Integer getUploadTotalPackets() {
        return uploadTotalPackets;
    }

    public void setUploadTotalPackets(Integer uploadTotalPackets) {
        this.uploadTotalPackets = uploadTotalPackets;
    }

    public Float getUploadTopSpeed() {
        return uploadTopSpeed;
    }

    public void setUploadTopSpeed(Float uploadTopSpeed) {
        this.uploadTopSpeed = uploadTopSpeed;
    }

    public String getUserSession() {
        return userSession;
    }

    public void setUserSession(String userSession) {
        this.userSession = userSession;
    }

    public Integer getVoiceCall() {
        return voiceCall;
    }

    public void setVoiceCall(Integer voiceCall) {
        this.voiceCall = voiceCall;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Float getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(Float signalStrength) {
        this.signalStrength = signalStrength;
    }

    public Integer getArfcn() {
        return arfcn;
    }

    public void setArfcn(Integer arfcn) {
        this.arfcn = arfcn;
    }

    public Integer getBer() {
        return ber;
    }

    public void setBer(Integer ber) {
        this.ber = ber;
    }

    public Integer getReceivePower() {
        return receivePower;
    }

    public void setReceivePower(Integer receivePower) {
        this.receivePower = receivePower;
    }

    public Integer getRssi() {
        return rssi;
    }

    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    public Integer getUarfcn() {
        return uarfcn;
    }

    public void setUarfcn(Integer uarfcn) {
        this.uarfcn = uarfcn;
    }

    public Integer getAsu() {
        return asu;
    }

    public void setAsu(Integer asu) {
        this.asu = asu;
    }

    public Integer getBaseStationId() {
        return baseStationId;
    }

    public void setBaseStationId(Integer baseStationId) {
        this.baseStationId = baseStationId;
    }

    public Boolean isCarrierAggregation() {
        return carrierAggregation;
    }

    public void setCarrierAggregation(Boolean carrierAggregation) {
        this.carrierAggregation = carrierAggregation;
    }

    public Integer getCqi() {
        return cqi;
    }

    public void setCqi(Integer cqi) {
        this.cqi = cqi;
    }

    public Integer getDbm() {
        return dbm;
    }

    public void setDbm(Integer dbm) {
        this.dbm = dbm;
    }

    public Integer getEarfcn() {
        return earfcn;
    }

    public void setEarfcn(Integer earfcn) {
        this.earfcn = earfcn;
    }

    public Boolean isEndcAvailable() {
        return endcAvailable;
    }

    public void setEndcAvailable(Boolean endcAvailable) {
        this.endcAvailable = endcAvailable;
    }

    public Boolean isNrAvailable() {
        return nrAvailable;
    }

    public void setNrAvailable(Boolean nrAvailable) {
        this.nrAvailable = nrAvailable;
    }

    public String getNrState() {
        return nrState;
    }

    public void setNrState(String nrState) {
        this.nrState = nrState;
    }

    public Integer getRsrp() {
        return rsrp;
    }

    public void setRsrp(Integer rsrp) {
        this.rsrp = rsrp;
    }

    public Integer getRsrq() {
        return rsrq;
    }

    public void setRsrq(Integer rsrq) {
        this.rsrq = rsrq;
    }

    public Integer getRssnr() {
        return rssnr;
    }

    public void setRssnr(Integer rssnr) {
        this.rssnr = rssnr;
    }

    public Integer getSectorId() {
        return sectorId;
    }

    public void setSectorId(Integer sectorId) {
        this.sectorId = sectorId;
    }

    public Integer getTimingAdvance() {
        return timingAdvance;
    }

    public void setTimingAdvance(Integer timingAdvance) {
        this.timingAdvance = timingAdvance;
    }

    public Integer getAsuNr() {
        return asuNr;
    }

    public void setAsuNr(Integer asuNr) {
        this.asuNr = asuNr;
    }

    public Integer getCsiRsrp() {
        return csiRsrp;
    }

    public void setCsiRsrp(Integer csiRsrp) {
        this.csiRsrp = csiRsrp;
    }

    public Integer getCsiRsrq() {
        return csiRsrq;
    }

    public void setCsiRsrq(Integer csiRsrq) {
        this.csiRsrq = csiRsrq;
    }

    public Integer getCsiSinr() {
        return csiSinr;
    }

    public void setCsiSinr(Integer csiSinr) {
        this.csiSinr = csiSinr;
    }

    public Integer getDbmNr() {
        return dbmNr;
    }

    public void setDbmNr(Integer dbmNr) {
        this.dbmNr = dbmNr;
    }

    public Long getNci() {
        return nci;
    }

    public void setNci(Long nci) {
        this.nci = nci;
    }

    public Integer getNetType() {
        return netType;
    }

    public void setNetType(Integer netType) {
        this.netType = netType;
    }

    public Integer getNrarfcn() {
        return nrarfcn;
    }

    public void setNrarfcn(Integer nrarfcn) {
        this.nrarfcn = nrarfcn;
    }

    public Integer getPci() {
        return pci;
    }

    public void setPci(Integer pci) {
        this.pci = pci;
    }

    public Float getSignalStrengthNr() {
        return signalStrengthNr;
    }

    public void setSignalStrengthNr(Float signalStrengthNr) {
        this.signalStrengthNr = signalStrengthNr;
    }

    public Integer getSsRsrp() {
        return ssRsrp;
    }

    public void setSsRsrp(Integer ssRsrp) {
        this.ssRsrp = ssRsrp;
    }

    public Integer getSsRsrq() {
        return ssRsrq;
    }

    public void setSsRsrq(Integer ssRsrq) {
        this.ssRsrq = ssRsrq;
    }

    public Integer getSsSinr() {
        return ssSinr;
    }

    public void setSsSinr(Integer ssSinr) {
        this.ssSinr = ssSinr;
    }

    public Integer getTac() {
        return tac;
    }

    public void setTac(Integer tac) {
        this.tac = tac;
    }

    public Integer getFrequency() {
        return frequency;
    }

    public void setFrequency(Integer frequency) {
        this.frequency = frequency;
    }

    public Integer getLinkSpeed() {
        return linkSpeed;
    }

    public void setLinkSpeed(Integer linkSpeed) {
        this.linkSpeed = linkSpeed;
    }

    public Integer getSignalStrengthWifi() {
        return signalStrengthWifi;
    }

    public void setSignalStrengthWifi(Integer signalStrengthWifi) {
        this.signalStrengthWifi = signalStrengthWifi;
    }

    /**
     * Treats the argument as microseconds since the epoch and formats it in the JVM's default time
     * zone, because the formatter's zone is never set. Only positive values produce a string:
     * micros = 2500 becomes Date(2), while 0 or -5 give null.
     */
    private String getISOTimeStampStringOrNull ( Long micros ){
        // micros != null is tested first so that unboxing for the > 0 comparison cannot throw.
        if (micros!=null && micros>0) {
            // A new formatter per call avoids sharing SimpleDateFormat, which keeps mutable state,
            // between threads. Locale.US keeps the digits ASCII, and Z renders the offset as +hhmm
            // or -hhmm, such as -0500.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            // Integer division drops sub-millisecond precision; for example, 1,999 micros becomes
            // 1 ms, so .SSS shows milliseconds and the last three microsecond digits are lost.
            return df.format(new Date(micros / 1000));
        }else{
            // Null makes put() leave the key out instead of writing a placeholder.
            return null;
        }
    }
}
