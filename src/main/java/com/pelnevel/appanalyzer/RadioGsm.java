/*
 * GSM form of the radio snapshot that adds RSSI, bit error rate, receive power and ARFCN, each
 * using Integer.MAX_VALUE as its absent value. The full constructor first runs Radio's no-arg
 * constructor, which stamps the ids. It then sets the cell fields and the signal fields. Getters
 * map the sentinel to null, and getType labels reports as "radio_gsm".
 */
package com.pelnevel.appanalyzer;

class RadioGsm extends Radio implements Report {
    int rssi = Integer.MAX_VALUE;
    int ber = Integer.MAX_VALUE;
    int receivePower = Integer.MAX_VALUE;
    int arfcn = Integer.MAX_VALUE;

    RadioGsm() {
        super();
    }

    RadioGsm(boolean reported) {
        super(reported);
    }

    /**
     * The implicit super() fills the ids, but timeStamp and sessionNumber are not set here;
     * callers need setTimeStampAndSessionNumber for those.
     */
    RadioGsm(int signalStrength,
             int baseStationId,int cellId,
             int areaCode,
             String cellMCC,String cellMNC,
             String subscriberMCC,String subscriberMNC,
             String networkMCC,String networkMNC,
             int arfcn, int rssi, int ber, int receivePower,
             int netType, int asu) {
        super.setCellInfo(baseStationId,cellId,areaCode,cellMCC,cellMNC,subscriberMCC,subscriberMNC,networkMCC,networkMNC,netType);
        setSignalInfo(signalStrength, arfcn, rssi, ber, receivePower, asu);

    }


    /**
     * Clears only the four GSM fields and does not call super.reset(), so every inherited cell,
     * location and session value stays as it was.
     */
    @Override
    void reset() {
        rssi = Integer.MAX_VALUE;
        ber = Integer.MAX_VALUE;
        receivePower = Integer.MAX_VALUE;
        arfcn = Integer.MAX_VALUE;
    }

    /**
     * Copies most inherited fields plus the four GSM fields. deviceId, hostApplicationId,
     * signalStrengthTimestamp, locationRequestTime, asu, connectionNumber, bandwidths, cell bands,
     * primaryCell, display info and registered are not copied and keep this object's own values.
     */
    void copyValues(RadioGsm source) {
        installationNumber = source.installationNumber;
        sessionNumber = source.sessionNumber;
        timeStamp = source.timeStamp;
        cellId = source.cellId;
        areaCode = source.areaCode;
        baseStationId = source.baseStationId;
        netType = source.netType;
        signalStrength = source.signalStrength;
        cellInfoTimestamp = source.cellInfoTimestamp;
        cellMNC = source.cellMNC;
        cellMCC = source.cellMCC;
        subscriberMNC = source.subscriberMNC;
        subscriberMCC = source.subscriberMCC;
        networkMNC = source.networkMNC;
        networkMCC = source.networkMCC;
        latitude = source.latitude;
        longitude = source.longitude;
        locationAccuracy = source.locationAccuracy;
        locationTime = source.locationTime;
        locationSpeed = source.locationSpeed;
        altitude = source.altitude;
        altitudeAccuracy = source.altitudeAccuracy;
        tileId = source.tileId;
        wifi = source.wifi;
        reported = source.reported;
        hasLocation = source.hasLocation;
        first2G = source.first2G;
        first3G = source.first3G;
        first4G = source.first4G;
        firstNR = source.firstNR;
        firstNRSA = source.firstNRSA;
        rssi = source.rssi;
        ber = source.ber;
        receivePower = source.receivePower;
        arfcn = source.arfcn;
    }


    /**
     * Writes signalStrength and asu into the inherited fields alongside the GSM-specific values.
     */
    void setSignalInfo(int signalStrength, int arfcn, int rssi, int ber, int receivePower, int asu) {
        this.signalStrength = signalStrength;
        this.arfcn = arfcn;
        this.rssi = rssi;
        this.asu = asu;
        this.ber = ber;
        this.receivePower = receivePower;
    }

    /**
     * Only Integer.MAX_VALUE counts as absent here, so -1 or any other negative reading is
     * returned.
     */
    public Integer getRssi() {
        return rssi != Integer.MAX_VALUE ? rssi : null;
    }

    public Integer getBer() {
        return ber != Integer.MAX_VALUE ? ber : null;
    }

    public Integer getReceivePower() {
        return receivePower != Integer.MAX_VALUE ? receivePower : null;
    }

    public Integer getArfcn() {
        return arfcn != Integer.MAX_VALUE ? arfcn : null;
    }

    /**
     * Type label for this report kind.
     */
    @Override
    public String getType() {
        return "radio_gsm";
    }

    /**
     * Wraps Radio's unbraced field list in this class's name and appends the GSM fields.
     */
    @Override
    public String toString() {
        return "RadioGsm{" +
                super.toString() +
                ", rssi=" + rssi +
                ", ber=" + ber +
                ", receivePower=" + receivePower +
                ", arfcn=" + arfcn +
                '}';
    }


}
