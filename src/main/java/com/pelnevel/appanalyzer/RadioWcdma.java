/*
 * Holds one WCDMA cell reading on the shared Radio record, adding asu, received power and a
 * channel number to the base identity and location fields. The full constructor and setRadioInfo
 * fill these fields in. reset() sets them to the Integer.MAX_VALUE marker that the getters turn
 * into null, and copyValues clones another reading.
 */
package com.pelnevel.appanalyzer;

class RadioWcdma extends Radio implements Report {

    /**
     * These start at 0, not at the marker, so the getters return 0 on a new object until a setter,
     * the full constructor or reset() runs. Declaring asu here hides the inherited Radio field of
     * the same name: base-class code reads that one, while getAsu below reads this one.
     */
    public int asu;
    public int receivePower;
    public int uarfcn;

    RadioWcdma() {
    }

    RadioWcdma(boolean fromSystem) {
        super(fromSystem);
    }

    /**
     * Sets identity through Radio.setCellInfo first and then the measurements. Here asu, received
     * power and uarfcn follow the identity codes, and netType comes last.
     */
    public RadioWcdma(int siglev, int baseStationId, int cellId, int areaCode, String cellMCC, String cellMNC, String subscriberMCC, String subscriberMNC, String networkMCC, String networkMNC,
                      int asul, int rp, int uarfcnl, int netType) {
        super.setCellInfo(baseStationId, cellId, areaCode, cellMCC, cellMNC, subscriberMCC, subscriberMNC, networkMCC, networkMNC, netType);
        this.signalStrength = siglev;
        this.asu = asul;
        this.uarfcn = uarfcnl;
        this.receivePower = rp;
    }

    @Override
    void reset() {
        asu = Integer.MAX_VALUE;
        receivePower = Integer.MAX_VALUE;
        uarfcn = Integer.MAX_VALUE;
    }

    /**
     * rp comes before uarfcnl in the argument list, and each is still stored under its own field.
     */
    public void setRadioInfo(int siglev, int asul, int rp, int uarfcnl) {
        this.signalStrength = siglev;
        this.asu = asul;
        this.uarfcn = uarfcnl;
        this.receivePower = rp;
    }

    /**
     * Copies the shared Radio fields up to firstNRSA and then the three WCDMA fields.
     * connectionNumber and the bandwidth and band fields are not copied and keep this object's
     * values. this.asu here is the field declared in this class, so the inherited Radio asu is not
     * copied.
     */
    void copyValues(RadioWcdma n) {
        this.installationNumber = n.installationNumber;
        this.sessionNumber = n.sessionNumber;
        this.timeStamp = n.timeStamp;
        this.cellId = n.cellId;
        this.areaCode = n.areaCode;
        this.baseStationId = n.baseStationId;
        this.netType = n.netType;
        this.signalStrength = n.signalStrength;
        this.cellInfoTimestamp = n.cellInfoTimestamp;
        this.cellMNC = n.cellMNC;
        this.cellMCC = n.cellMCC;
        this.subscriberMNC = n.subscriberMNC;
        this.subscriberMCC = n.subscriberMCC;
        this.networkMNC = n.networkMNC;
        this.networkMCC = n.networkMCC;
        this.latitude = n.latitude;
        this.longitude = n.longitude;
        this.locationAccuracy = n.locationAccuracy;
        this.locationTime = n.locationTime;
        this.locationSpeed = n.locationSpeed;
        this.altitude = n.altitude;
        this.altitudeAccuracy = n.altitudeAccuracy;
        this.tileId = n.tileId;
        this.wifi = n.wifi;
        this.reported = n.reported;
        this.hasLocation = n.hasLocation;
        this.first2G = n.first2G;
        this.first3G = n.first3G;
        this.first4G = n.first4G;
        this.firstNR = n.firstNR;
        this.firstNRSA = n.firstNRSA;

        this.asu = n.asu;
        this.receivePower = n.receivePower;
        this.uarfcn = n.uarfcn;
    }

    @Override
    public Integer getAsu() {
        return asu != Integer.MAX_VALUE ? asu : null;
    }

    public Integer getReceivePower() {
        return receivePower != Integer.MAX_VALUE ? receivePower : null;
    }

    public Integer getUarfcn() {
        return uarfcn != Integer.MAX_VALUE ? uarfcn : null;
    }

    @Override
    public String getType() {
        return "radio_wcdma";
    }

    @Override
    public String toString() {
        // Prints raw values, so unset fields show as 2147483647, or as 0 before any setter or
        // reset() has run.
        return "RadioWcdma{" +
                super.toString() +
                ", asu=" + asu +
                ", receivePower=" + receivePower +
                ", uarfcn=" + uarfcn +
                '}';
    }
}
