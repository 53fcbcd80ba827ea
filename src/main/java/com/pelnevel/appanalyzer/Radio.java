/*
 * Abstract base for a radio and location snapshot that is emitted as a Report. Fields start at
 * sentinel values (mostly -1, Integer.MAX_VALUE for signal and asu, "" for the operator-code
 * strings). Most numeric getters turn those sentinels into null, so a report leaves unknown values
 * empty. The constructor stamps installation, device and host-application ids from static helpers.
 * Callers then fill the record through setTimeStampAndSessionNumber, setCellInfo, setLocationInfo
 * and setDisplayInfo. reset() and resetLocation() put the values back to their sentinels.
 */
package com.pelnevel.appanalyzer;

abstract class Radio implements Report {
    /**
     * timeStamp defaults to 0, while the other two default to -1; their getters return null for
     * anything not above 0, so 0 and -1 both read as absent.
     */
    public long timeStamp, cellInfoTimestamp = -1L, signalStrengthTimestamp = -1L;
    /**
     * For cellId, areaCode, baseStationId and signalStrength, the getters treat both -1 and
     * Integer.MAX_VALUE as absent. The band, cell and display fields treat only -1 that way.
     * deviceId and hostApplicationId have no sentinel and are set by the constructor.
     */
    public int sessionNumber = -1, installationNumber = -1, deviceId, hostApplicationId, cellId = -1, areaCode = -1, baseStationId = -1, netType = -1, cellBand1 = -1, cellBand2 = -1, cellBand3 = -1, cellBand4 = -1, cellBand5 = -1, primaryCell = -1, signalStrength = Integer.MAX_VALUE, displayInfo = -1, overrideDisplayInfo = -1;
    /**
     * Getters return these strings unchanged, so an empty string reaches the report as empty text
     * rather than null.
     */
    public String cellMNC = "", cellMCC = "", networkMCC = "", networkMNC = "", subscriberMCC = "", subscriberMNC = "";
    /**
     * Latitude and longitude default to 0.0. They are only exposed while hasLocation is true, so
     * their value otherwise does not matter to callers.
     */
    public double latitude, longitude, altitude = -1.0d;
    public float locationAccuracy = -1.0f, locationSpeed = -1.0f, altitudeAccuracy = -1.0f;
    public long locationTime=-1, tileId = -1,locationRequestTime=-1;
    /**
     * getAsu treats any negative value and Integer.MAX_VALUE as absent.
     */
    public int asu = Integer.MAX_VALUE;
    public String first2G = "", first3G = "", first4G = "", firstNR = "", firstNRSA = "";
    public int connectionNumber = -1;
    public int bandwidth1 = -1,bandwidth2 = -1,bandwidth3 = -1,bandwidth4 = -1,bandwidth5 = -1,bandwidthSum = -1,bandwidthCount = -1;
    /**
     * reset() never touches this flag, and no getter for it appears here; only toString reads it.
     */
    public boolean registered;

    public boolean wifi = false, reported = false;
    /**
     * Gates every location getter: while false, each of them returns null whatever the stored
     * values are.
     */
    public boolean hasLocation = false;

    /**
     * Reads SessionLogic.currentSessionNumber at call time, so the record carries whichever
     * session is current when this runs, not when the object was built.
     */
    public void setTimeStampAndSessionNumber() {
        timeStamp = Time.getWallClockTimeInMicros();
        sessionNumber = SessionLogic.currentSessionNumber;
    }

    /**
     * Stores the values as given; null strings pass straight through the string getters.
     * cellInfoTimestamp is not updated here.
     */
    public void setCellInfo(int baseStationId, int cellId, int areaCode,
                            String cellMCC, String cellMNC, String subscriberMCC, String subscriberMNC, String networkMCC, String networkMNC,
                            int netType) {
        this.baseStationId = baseStationId;
        this.cellId = cellId;
        this.areaCode = areaCode;
        this.cellMCC = cellMCC;
        this.cellMNC = cellMNC;
        this.subscriberMCC = subscriberMCC;
        this.subscriberMNC = subscriberMNC;
        this.networkMCC = networkMCC;
        this.networkMNC = networkMNC;
        this.netType = netType;
    }

    /**
     * The parameter order puts locationRequestTime before tileId, unlike the field order. Setting
     * hasLocation is what makes the location getters return values at all.
     */
    public void setLocationInfo(double latitude, double longitude, float locationAccuracy, long locationTime, float locationSpeed,
                                double altitude, float altitudeAccuracy,long locationRequestTime, long tileId) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.locationAccuracy = locationAccuracy;
        this.locationTime = locationTime;
        this.locationSpeed = locationSpeed;
        this.altitude = altitude;
        this.altitudeAccuracy = altitudeAccuracy;
        this.tileId = tileId;
        this.locationRequestTime = locationRequestTime;
        hasLocation = true;
    }
    /**
     * A value of -1 in either argument makes the matching getter return null.
     */
    public void setDisplayInfo(int displayInfo,int overrideDisplayInfo){
        this.displayInfo = displayInfo;
        this.overrideDisplayInfo = overrideDisplayInfo;
    }
    /**
     * Clears only the location part and leaves cell and signal data intact. Latitude and longitude
     * become -1.0 here, but 0.0 in reset(); either way they are hidden because hasLocation is
     * false.
     */
    public void resetLocation() {
        hasLocation = false;
        latitude = -1.0d;
        longitude = -1.0d;
        locationAccuracy = -1.0f;
        locationTime = -1;
        locationSpeed = -1.0f;
        altitude = -1.0d;
        altitudeAccuracy = -1.0f;
        locationRequestTime = -1;
        tileId = -1;
    }

    /**
     * The three ids are fetched once at construction; reset() keeps them, so a reused object keeps
     * its original ids.
     */
    public Radio() {
        installationNumber = Util.getInstallationNumber();
        deviceId = DeviceLogic.getDeviceId();
        hostApplicationId = HostApplicationLogic.getHostApplicationId();
    }

    /**
     * Chains to the no-arg constructor first, so the ids are filled before reported is set.
     */
    public Radio(boolean reported) {
        this();
        this.reported = reported;
    }

    /**
     * Restores every sentinel, including wifi and reported. It keeps installationNumber, deviceId,
     * hostApplicationId and registered unchanged.
     */
    void reset() {
        sessionNumber = -1;
        timeStamp = -1;
        cellInfoTimestamp = -1;
        signalStrengthTimestamp = -1;
        cellId = -1;
        areaCode = -1;
        baseStationId = -1;
        netType = -1;
        signalStrength = Integer.MAX_VALUE;
        cellMNC = "";
        cellMCC = "";
        networkMCC = "";
        networkMNC = "";
        subscriberMCC = "";
        subscriberMNC="";
        hasLocation = false;
        latitude = 0.0d;
        longitude = 0.0d;
        locationAccuracy = -1.0f;
        locationTime = -1;
        locationSpeed = -1.0f;
        altitude = -1.0d;
        altitudeAccuracy = -1.0f;
        tileId = -1;
        locationRequestTime = -1;
        asu = Integer.MAX_VALUE;
        first2G = "";
        first3G = "";
        first4G = "";
        firstNR = "";
        firstNRSA = "";
        connectionNumber=-1;
        bandwidth1 = -1;
        bandwidth2 = -1;
        bandwidth3 = -1;
        bandwidth4 = -1;
        bandwidth5 = -1;
        bandwidthSum = -1;
        bandwidthCount = -1;
        cellBand1 = -1;
        cellBand2 = -1;
        cellBand3 = -1;
        cellBand4 = -1;
        cellBand5 = -1;
        primaryCell = -1;
        displayInfo = -1;
        overrideDisplayInfo = -1;

        wifi = false;
        reported = false;
    }

    /**
     * Overloads rather than overrides Object.equals, so it is only chosen when the argument's
     * static type is Radio; it returns false for every argument.
     */
    public boolean equals(Radio r) {
        return false;
    }

    @Override
    public String toString() {
        // Prints raw field values, sentinels included, and adds no class name or braces, so
        // subclasses can wrap it in their own.
        return "installationNumber=" + installationNumber +
                ", sessionNumber=" + sessionNumber +
                ", timeStamp=" + timeStamp +
                ", cellInfoTimestamp=" + cellInfoTimestamp +
                ", cellId=" + cellId +
                ", areaCode=" + areaCode +
                ", baseStationId=" + baseStationId +
                ", netType=" + netType +
                ", signalStrength=" + signalStrength +
                ", cellMNC='" + cellMNC + '\'' +
                ", cellMCC='" + cellMCC + '\'' +
                ", networkMCC='" + networkMCC + '\'' +
                ", networkMNC='" + networkMNC + '\'' +
                ", subscriberMCC='" + subscriberMCC + '\'' +
                ", subscriberMNC='" + subscriberMNC + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", locationAccuracy=" + locationAccuracy +
                ", locationTime=" + locationTime +
                ", locationSpeed=" + locationSpeed +
                ", altitude=" + altitude +
                ", altitudeAccuracy=" + altitudeAccuracy +
                ", tileId=" + tileId +
                ", locationRequestTime=" + locationRequestTime +
                ", asu=" + asu +
                ", first2G='" + first2G + '\'' +
                ", first3G='" + first3G + '\'' +
                ", first4G='" + first4G + '\'' +
                ", firstNR='" + firstNR + '\'' +
                ", firstNRSA='" + firstNRSA + '\'' +
                ", connectionNumber=" + connectionNumber +
                ", bandwidth1=" + bandwidth1 +
                ", bandwidth2=" + bandwidth2 +
                ", bandwidth3=" + bandwidth3 +
                ", bandwidth4=" + bandwidth4 +
                ", bandwidth5=" + bandwidth5 +
                ", cellBand1=" + cellBand1 +
                ", cellBand2=" + cellBand2 +
                ", cellBand3=" + cellBand3 +
                ", cellBand4=" + cellBand4 +
                ", cellBand5=" + cellBand5 +
                ", displayInfo='" + displayInfo + '\'' +
                ", overrideDisplayInfo='" + overrideDisplayInfo + '\'' +
                ", deviceId=" + deviceId +
                ", hostApplicationId=" + hostApplicationId +
                ", wifi=" + wifi +
                ", registered=" + registered +
                ", reported=" + reported +
                ", hasLocation=" + hasLocation;
    }

    public int getInstallationNumber() {
        return installationNumber;
    }

    /**
     * Returns null only for the -1 sentinel; any other session number, including 0, is returned.
     */
    public Integer getSessionNumber() {
        return sessionNumber != -1 ? sessionNumber : null;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Example: a default of -1 or a value of 0 gives null, and 1700 gives 1700.
     */
    public Long getCellInfoTimestamp() {
        return cellInfoTimestamp > 0 ? cellInfoTimestamp : null;
    }

    public Long getSignalStrengthTimestamp() {
        return signalStrengthTimestamp > 0 ? signalStrengthTimestamp : null;
    }

    /**
     * Example: -1 gives null, Integer.MAX_VALUE gives null, and 12345 gives 12345.
     */
    public Integer getCellId() {
        return cellId != -1 && cellId != Integer.MAX_VALUE ? cellId : null;
    }

    public Integer getAreaCode() {
        return areaCode != -1 && areaCode != Integer.MAX_VALUE ? areaCode : null;
    }

    public Integer getBaseStationId() {
        return baseStationId != -1 && baseStationId != Integer.MAX_VALUE ? baseStationId : null;
    }

    /**
     * Returned raw, so the -1 default reaches callers as -1 rather than null.
     */
    public int getNetType() {
        return netType;
    }

    public Integer getSignalStrength() {
        return signalStrength != -1 && signalStrength != Integer.MAX_VALUE ? signalStrength : null;
    }

    public String getCellMNC() {
        return cellMNC;
    }

    public String getCellMCC() {
        return cellMCC;
    }

    public String getNetworkMCC() {
        return networkMCC;
    }

    public String getNetworkMNC() {
        return networkMNC;
    }

    public String getSubscriberMCC() {
        return subscriberMCC;
    }

    public String getSubscriberMNC() {
        return subscriberMNC;
    }

    /**
     * With hasLocation true, 0.0 is returned as a real coordinate; there is no sentinel check on
     * latitude or longitude.
     */
    public Double getLatitude() {
        return hasLocation ? latitude : null;
    }

    public Double getLongitude() {
        return hasLocation ? longitude : null;
    }

    /**
     * Exact float comparison with -1.0f; any other negative accuracy passes through.
     */
    public Float getLocationAccuracy() {
        return hasLocation && locationAccuracy != -1.0f ? locationAccuracy : null;
    }

    /**
     * Both the default of -1 and a time of 0 read as absent.
     */
    public Long getLocationTime() {
        return hasLocation && locationTime > 0 ? locationTime : null;
    }

    public Float getLocationSpeed() {
        return hasLocation && locationSpeed != -1.0f ? locationSpeed : null;
    }

    public Double getAltitude() {
        return hasLocation && altitude != -1.0d ? altitude : null;
    }

    public Float getAltitudeAccuracy() {
        return hasLocation && altitudeAccuracy != -1.0f ? altitudeAccuracy : null;
    }

    /**
     * Only hasLocation is checked, so a tileId of -1 is returned as -1 when a location is present.
     */
    public Long getTileId() {
        return hasLocation ? tileId : null;
    }

    public Long getLocationRequestTime() {
        return hasLocation && locationRequestTime > 0 ? locationRequestTime : null;
    }

    /**
     * Example: -1 gives null, 0 gives 0, and Integer.MAX_VALUE gives null.
     */
    public Integer getAsu() {
        return asu > -1 && asu != Integer.MAX_VALUE ? asu : null;
    }

    public String getFirst2G() {
        return first2G;
    }

    public String getFirst3G() {
        return first3G;
    }

    public String getFirst4G() {
        return first4G;
    }

    public String getFirstNR() {
        return firstNR;
    }

    public String getFirstNRSA() {
        return firstNRSA;
    }
    public Integer getConnectionNumber(){
        return connectionNumber!=-1 ? connectionNumber:null;
    }
    /**
     * Only -1 counts as absent for the bandwidth values; Integer.MAX_VALUE would be returned as
     * is.
     */
    public Integer getBandwidth1() {
        return bandwidth1 != -1 ? bandwidth1 : null;
    }
    public Integer getBandwidth2() {
        return bandwidth2 != -1 ? bandwidth2 : null;
    }
    public Integer getBandwidth3() {
        return bandwidth3 != -1 ? bandwidth3 : null;
    }
    public Integer getBandwidth4() {
        return bandwidth4 != -1 ? bandwidth4 : null;
    }
    public Integer getBandwidth5() {
        return bandwidth5 != -1 ? bandwidth5 : null;
    }
    public Integer getBandwidthSum() {
        return bandwidthSum != -1 ? bandwidthSum : null;
    }
    public Integer getBandwidthCount() {
        return bandwidthCount != -1 ? bandwidthCount : null;
    }
    public Integer getCellBand1() {
        return cellBand1 != -1 ? cellBand1 : null;
    }
    public Integer getCellBand2() {
        return cellBand2 != -1 ? cellBand2 : null;
    }
    public Integer getCellBand3() {
        return cellBand3 != -1 ? cellBand3 : null;
    }
    public Integer getCellBand4() {
        return cellBand4 != -1 ? cellBand4 : null;
    }
    public Integer getCellBand5() {
        return cellBand5 != -1 ? cellBand5 : null;
    }
    public Integer getPrimaryCell(){
        return primaryCell != -1 ? primaryCell : null;
    }
    public Integer getDisplayInfo() {
        return displayInfo != -1 ? displayInfo : null;

    }
    public Integer getOverrideDisplayInfo() {
        return overrideDisplayInfo != -1 ? overrideDisplayInfo : null;

    }
    public boolean isWifi() {
        return wifi;
    }

    public boolean isReported() {
        return reported;
    }

    public boolean isHasLocation() {
        return hasLocation;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public int getHostApplicationId() {
        return hostApplicationId;
    }
}
