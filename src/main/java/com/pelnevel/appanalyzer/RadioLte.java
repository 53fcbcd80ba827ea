/*
 * Holds one LTE cell reading on top of the shared Radio record. Cell identity and location come
 * from the base class, while the LTE measurements live in int fields that use Integer.MAX_VALUE or
 * -1 to mean not set. Values arrive through the constructors or through setLteCellInfo and
 * setRadioInfo; reset() puts the LTE fields back to their markers, and copyValues clones another
 * reading field by field. The getters turn a marker into null so callers never see it, while
 * toString prints the raw numbers.
 */
package com.pelnevel.appanalyzer;

class RadioLte extends Radio implements Report {
    /**
     * Integer.MAX_VALUE marks a measurement that was never reported, and each matching getter maps
     * it to null; any other value, including 0 or a negative dBm, passes through unchanged.
     */
    public int asu = Integer.MAX_VALUE;
    public int rsrq = Integer.MAX_VALUE;
    public int rsrp = Integer.MAX_VALUE;
    public int cqi = Integer.MAX_VALUE;
    public int rssnr = Integer.MAX_VALUE;
    public int rssi = Integer.MAX_VALUE;
    public int dbm = Integer.MAX_VALUE;
    public int pci = Integer.MAX_VALUE;
    /**
     * carrierAggregation, endcAvailable, nrAvailable and sectorId use -1 instead of
     * Integer.MAX_VALUE as their unset marker, so 0 is a real value for them and their getters
     * test for -1.
     */
    public int carrierAggregation = -1;
    public int earfcn = Integer.MAX_VALUE;
    public int timingAdvance = Integer.MAX_VALUE;
    public int endcAvailable = -1;
    public int nrAvailable = -1;
    /**
     * An empty string stands for an unknown NR state; getNrState returns it as is rather than
     * null.
     */
    public String nrState = "";
    public int sectorId = -1;
    public int bandwidth = Integer.MAX_VALUE;

    /**
     * Leaves every field at its declared marker and calls the base no-argument constructor
     * implicitly.
     */
    public RadioLte() {

    }

    /**
     * Passes the flag straight to the matching Radio constructor; the LTE fields keep their marker
     * defaults.
     */
    RadioLte(boolean fromSystem) {
        super(fromSystem);
    }

    /**
     * Sets the overall level and six LTE measurements in one step, while rssi, pci, earfcn and the
     * other fields stay at their markers. The argument list puts RSRQ before RSRP, and each is
     * stored under its own field, e.g. passing (3, 20, -10, -105, ...) stores rsrq=-10 and
     * rsrp=-105.
     */
    public RadioLte(int siglev, int mAsuLevel, int mRsrqLevel,
                    int mRsrpLevel, int mCqiLevel, int mRssnrLevel, int mDbm) {
        this.signalStrength = siglev;
        this.asu = mAsuLevel;
        this.rsrp = mRsrpLevel;
        this.rsrq = mRsrqLevel;
        this.cqi = mCqiLevel;
        this.rssnr = mRssnrLevel;
        this.dbm = mDbm;
    }

    /**
     * Forwards the shared identity fields to Radio.setCellInfo and keeps sectorId in this class,
     * since the base method takes no sector. The sector sits between baseStationId and cellId, and
     * all three are int, so swapped arguments still compile.
     */
    public void setLteCellInfo(int baseStationId, int sectorId, int cellId, int areaCode,
                               String cellMCC, String cellMNC,
                               String subscriberMCC, String subscriberMNC,
                               String networkMCC, String networkMNC,
                               int netType) {
        super.setCellInfo(baseStationId, cellId, areaCode, cellMCC, cellMNC, subscriberMCC, subscriberMNC,
                networkMCC, networkMNC, netType);
        this.sectorId = sectorId;
    }

    /**
     * Makes the same assignments as the seven-argument constructor on an existing object; fields
     * it does not take, such as rssi or pci, keep whatever value they had.
     */
    public void setRadioInfo(int siglev, int mAsuLevel, int mRsrqLevel,
                             int mRsrpLevel, int mCqiLevel, int mRssnrLevel, int mDbm) {
        this.signalStrength = siglev;
        this.asu = mAsuLevel;
        this.rsrp = mRsrpLevel;
        this.rsrq = mRsrqLevel;
        this.cqi = mCqiLevel;
        this.rssnr = mRssnrLevel;
        this.dbm = mDbm;
    }

    /**
     * Restores only the fields declared in this class; super.reset() is not called, so cell
     * identity, location and signalStrength stay as they were.
     */
    @Override
    void reset() {
        asu = Integer.MAX_VALUE;
        rsrq = Integer.MAX_VALUE;
        rsrp = Integer.MAX_VALUE;
        cqi = Integer.MAX_VALUE;
        rssnr = Integer.MAX_VALUE;
        rssi = Integer.MAX_VALUE;
        dbm = Integer.MAX_VALUE;
        pci = Integer.MAX_VALUE;
        carrierAggregation = -1;
        earfcn = Integer.MAX_VALUE;
        timingAdvance = Integer.MAX_VALUE;
        endcAvailable = -1;
        nrAvailable = -1;
        nrState = "";
        sectorId = -1;
        bandwidth = Integer.MAX_VALUE;
    }

    /**
     * Copies the shared Radio fields first and then the LTE ones, so this object ends up matching
     * n. Reference-typed fields end up pointing at the same objects as in n, and a null n throws
     * NullPointerException on the first read.
     */
    void copyValues(RadioLte n) {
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
        this.connectionNumber = n.connectionNumber;
        this.primaryCell = n.primaryCell;
        this.bandwidth1 = n.bandwidth1;
        this.bandwidth2 = n.bandwidth2;
        this.bandwidth3 = n.bandwidth3;
        this.bandwidth4 = n.bandwidth4;
        this.bandwidth5 = n.bandwidth5;
        this.bandwidthCount = n.bandwidthCount;
        this.bandwidthSum = n.bandwidthSum;
        this.cellBand1 = n.cellBand1;
        this.cellBand2 = n.cellBand2;
        this.cellBand3 = n.cellBand3;
        this.cellBand4 = n.cellBand4;
        this.cellBand5 = n.cellBand5;
        this.displayInfo = n.displayInfo;
        this.overrideDisplayInfo = n.overrideDisplayInfo;

        // Covers each of the sixteen fields declared in this class, so a new field needs a line
        // here as well as in reset().
        this.asu = n.asu;
        this.rsrq = n.rsrq;
        this.rsrp = n.rsrp;
        this.cqi = n.cqi;
        this.rssnr = n.rssnr;
        this.rssi = n.rssi;
        this.dbm = n.dbm;
        this.carrierAggregation = n.carrierAggregation;
        this.earfcn = n.earfcn;
        this.timingAdvance = n.timingAdvance;
        this.nrAvailable = n.nrAvailable;
        this.endcAvailable = n.endcAvailable;
        this.nrState = n.nrState;
        this.sectorId = n.sectorId;
        this.subscriberMCC = n.subscriberMCC;
        this.subscriberMNC = n.subscriberMNC;
        this.networkMCC = n.networkMCC;
        this.networkMNC = n.networkMNC;
        this.pci = n.pci;
        this.bandwidth = n.bandwidth;
    }

    /**
     * Takes a Radio, so it overloads Object.equals(Object) rather than overriding it, and
     * collections that call equals(Object) do not reach it. A null or non-LTE argument returns
     * false through the instanceof test. Reference fields are compared with their own equals, so
     * they must be non-null on this object. Ints are compared with ==, so two unset values (both
     * Integer.MAX_VALUE) count as equal. timeStamp, sessionNumber and installationNumber are not
     * compared, so readings taken at different times with the same values are equal.
     */
    @Override
    public boolean equals(Radio n) {
        if (!(n instanceof RadioLte))
            return false;
        RadioLte nn = (RadioLte) n;
        return (this.cellId == nn.cellId
                && this.areaCode == nn.areaCode
                && this.baseStationId == nn.baseStationId
                && this.netType == nn.netType
                && this.signalStrength == nn.signalStrength
                && this.cellMNC.equals(nn.cellMNC)
                && this.cellMCC.equals(nn.cellMCC)
                && this.latitude == nn.latitude
                && this.longitude == nn.longitude
                && this.locationAccuracy == nn.locationAccuracy
                && this.tileId == nn.tileId
                && this.asu == nn.asu
                && this.first2G.equals(nn.first2G)
                && this.first3G.equals(nn.first3G)
                && this.first4G.equals(nn.first4G)
                && this.firstNR.equals(nn.firstNR)
                && this.firstNRSA.equals(nn.firstNRSA)
                && this.connectionNumber == nn.connectionNumber
                && this.primaryCell == nn.primaryCell
                && this.bandwidth1 == nn.bandwidth1
                && this.bandwidth2 == nn.bandwidth2
                && this.bandwidth3 == nn.bandwidth3
                && this.bandwidth4 == nn.bandwidth4
                && this.bandwidth5 == nn.bandwidth5
                && this.cellBand1 == nn.cellBand1
                && this.cellBand2 == nn.cellBand2
                && this.cellBand3 == nn.cellBand3
                && this.cellBand4 == nn.cellBand4
                && this.cellBand5 == nn.cellBand5
                && this.displayInfo == nn.displayInfo
                && this.overrideDisplayInfo == nn.overrideDisplayInfo

                && this.rsrq == nn.rsrq
                && this.rsrp == nn.rsrp
                && this.cqi == nn.cqi
                && this.rssnr == nn.rssnr
                && this.rssi == nn.rssi
                && this.dbm == nn.dbm
                && this.carrierAggregation == nn.carrierAggregation
                && this.timingAdvance == nn.timingAdvance
                && this.nrAvailable == nn.nrAvailable
                && this.endcAvailable == nn.endcAvailable
                && this.nrState.equals(nn.nrState)
                && this.subscriberMCC.equals(nn.subscriberMCC)
                && this.subscriberMNC.equals(nn.subscriberMNC)
                && this.networkMCC.equals(nn.networkMCC)
                && this.networkMNC.equals(nn.networkMNC)
                && this.pci == nn.pci
                && this.bandwidth == nn.bandwidth);
    }

    @Override
    public String getType() {
        // Fixed tag that identifies this record type.
        return "radio_lte";
    }

    /**
     * Overrides the base getter to read the asu declared in this class: a stored 31 returns 31,
     * and after reset() it returns null.
     */
    @Override
    public Integer getAsu() {
        return asu != Integer.MAX_VALUE ? asu : null;
    }

    public Integer getRsrq() {
        return rsrq != Integer.MAX_VALUE ? rsrq : null;
    }

    public Integer getRsrp() {
        return rsrp != Integer.MAX_VALUE ? rsrp : null;
    }

    public Integer getCqi() {
        return cqi != Integer.MAX_VALUE ? cqi : null;
    }

    public Integer getRssnr() {
        return rssnr != Integer.MAX_VALUE ? rssnr : null;
    }

    public Integer getRssi() {
        return rssi != Integer.MAX_VALUE ? rssi : null;
    }

    public Integer getDbm() {
        return dbm != Integer.MAX_VALUE ? dbm : null;
    }

    public Integer getPci() {
        return pci != Integer.MAX_VALUE ? pci : null;
    }

    /**
     * Only -1 maps to null, so a stored 0 comes back as 0.
     */
    public Integer getCarrierAggregation() {
        return carrierAggregation != -1 ? carrierAggregation : null;
    }

    public Integer getEarfcn() {
        return earfcn != Integer.MAX_VALUE ? earfcn : null;
    }

    public Integer getTimingAdvance() {
        return timingAdvance != Integer.MAX_VALUE ? timingAdvance : null;
    }

    public Integer getEndcAvailable() {
        return endcAvailable != -1 ? endcAvailable : null;
    }

    public Integer getNrAvailable() {
        return nrAvailable != -1 ? nrAvailable : null;
    }

    /**
     * Returns the field as stored, so an unset state reads as an empty string, not null.
     */
    public String getNrState() {
        return nrState;
    }

    public Integer getSectorId() {
        return sectorId != -1 ? sectorId : null;
    }

    public Integer getBandwidth() {
        return bandwidth != Integer.MAX_VALUE ? bandwidth : null;
    }

    /**
     * Prints raw field values, so unset measurements show as 2147483647 or -1; the getters give
     * the null-mapped values.
     */
    @Override
    public String toString() {
        return "RadioLte{" +
                super.toString() +
                ", sectorId='" + sectorId +
                ", asu=" + asu +
                ", rsrq=" + rsrq +
                ", rsrp=" + rsrp +
                ", cqi=" + cqi +
                ", rssnr=" + rssnr +
                ", rssi=" + rssi +
                ", dbm=" + dbm +
                ", carrierAggregation=" + carrierAggregation +
                ", earfcn=" + earfcn +
                ", timingAdvance=" + timingAdvance +
                ", endcAvailabe=" + endcAvailable +
                ", nrAvailable=" + nrAvailable +
                ", nrState='" + nrState + '\'' +
                ", bandwidthSum=" + bandwidthSum +
                ", bandwidthCount=" + bandwidthCount +
                ", bandwidth=" + bandwidth +
                ", primaryCell=" + primaryCell +
                ", displayInfo=" + displayInfo +
                ", overrideDisplayInfo=" + overrideDisplayInfo +
                ", pci=" + pci +
                '}';
    }
}
