/*
 * Holds one 5G NR cell reading on top of the shared Radio record, adding CSI and SS signal
 * quality, dBm, a channel number, a long cell identity and PCI. Each added field starts at
 * Integer.MAX_VALUE, or Long.MAX_VALUE for nci, to mean not reported. reset() restores those
 * markers, and the getters return null for them. copyValues clones a whole reading, equals
 * compares two readings, and toString prints the raw values. asu is not declared here, so the
 * inherited Radio field is used throughout.
 */
package com.pelnevel.appanalyzer;

class RadioNr extends Radio implements Report {
    /**
     * The three CSI-based and three SS-based measurements each have their own getter, and every
     * getter applies the same marker rule.
     */
    public int csiRsrq = Integer.MAX_VALUE;
    public int csiRsrp = Integer.MAX_VALUE;
    public int csiSinr = Integer.MAX_VALUE;

    public int ssRsrq = Integer.MAX_VALUE;
    public int ssRsrp = Integer.MAX_VALUE;
    public int ssSinr = Integer.MAX_VALUE;

    public int dbm = Integer.MAX_VALUE;

    public int nrarfcn = Integer.MAX_VALUE;
    /**
     * nci is a long, so its unset marker is Long.MAX_VALUE and getNci returns a Long.
     */
    public long nci = Long.MAX_VALUE;
    public int pci = Integer.MAX_VALUE;

    /**
     * Leaves every NR field at its marker and calls the base no-argument constructor implicitly.
     */
    public RadioNr() {
    }

    /**
     * Passes the flag to the matching Radio constructor; the NR fields keep their markers.
     */
    RadioNr(boolean fromSystem) {
        super(fromSystem);
    }

    /**
     * Restores only the ten NR fields; super.reset() is not called, so base fields, including the
     * inherited asu, keep their values.
     */
    @Override
    void reset() {
        csiRsrq = Integer.MAX_VALUE;
        csiRsrp = Integer.MAX_VALUE;
        csiSinr = Integer.MAX_VALUE;
        ssRsrq = Integer.MAX_VALUE;
        ssRsrp = Integer.MAX_VALUE;
        ssSinr = Integer.MAX_VALUE;
        dbm = Integer.MAX_VALUE;
        nrarfcn = Integer.MAX_VALUE;
        nci = Long.MAX_VALUE;
        pci = Integer.MAX_VALUE;
    }

    /**
     * Copies every shared Radio field, including the inherited asu, and then the ten NR fields.
     * Reference fields end up pointing at the same objects as in n, and a null n throws
     * NullPointerException.
     */
    void copyValues(RadioNr n) {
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
        this.asu = n.asu;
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

        // NR-specific part, covering each of the ten fields declared in this class; a new field
        // needs a line here as well as in reset().
        this.nci = n.nci;
        this.dbm = n.dbm;
        this.csiRsrq = n.csiRsrq;
        this.csiRsrp = n.csiRsrp;
        this.csiSinr = n.csiSinr;
        this.ssRsrq = n.ssRsrq;
        this.ssRsrp = n.ssRsrp;
        this.ssSinr = n.ssSinr;
        this.nrarfcn = n.nrarfcn;
        this.pci = n.pci;
    }

    /**
     * This is an overload taking a Radio, not Object.equals(Object). It returns false for null or
     * for any radio that is not NR. Reference fields, such as the MCC and MNC codes and the
     * first2G to firstNRSA values, must be non-null on this object because their equals is called.
     * Ints and the long nci are compared with ==, so two unset markers match. timeStamp and
     * sessionNumber are not compared.
     */
    @Override
    public boolean equals(Radio n) {
        if (!(n instanceof RadioNr))
            return false;
        RadioNr nn = (RadioNr) n;
        return (this.cellId == nn.cellId
                && this.areaCode == nn.areaCode
                && this.baseStationId == nn.baseStationId
                && this.netType == nn.netType
                && this.signalStrength == nn.signalStrength
                && this.cellMNC.equals(nn.cellMNC)
                && this.cellMCC.equals(nn.cellMCC)
                && this.subscriberMNC.equals(nn.subscriberMNC)
                && this.subscriberMCC.equals(nn.subscriberMCC)
                && this.networkMNC.equals(nn.networkMNC)
                && this.networkMCC.equals(nn.networkMCC)
                && this.latitude == nn.latitude
                && this.longitude == nn.longitude
                && this.locationAccuracy == nn.locationAccuracy
                && this.tileId == nn.tileId
                && this.first2G.equals(nn.first2G)
                && this.first3G.equals(nn.first3G)
                && this.first4G.equals(nn.first4G)
                && this.firstNR.equals(nn.firstNR)
                && this.firstNRSA.equals(nn.firstNRSA)
                && this.asu == nn.asu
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

                && this.nci == nn.nci
                && this.dbm == nn.dbm
                && this.csiRsrq == nn.csiRsrq
                && this.csiRsrp == nn.csiRsrp
                && this.csiSinr == nn.csiSinr
                && this.ssRsrq == nn.ssRsrq
                && this.ssRsrp == nn.ssRsrp
                && this.ssSinr == nn.ssSinr
                && this.nrarfcn == nn.nrarfcn
                && this.pci == nn.pci);
    }

    @Override
    public String getType() {
        return "radio_nr";
    }

    @Override
    public String toString() {
        // Prints raw values, so unset fields show as 2147483647 or 9223372036854775807; pci does
        // not appear in the output.
        return "RadioNr{" +
                super.toString() +
                "asu=" + asu +
                ", csiRsrq=" + csiRsrq +
                ", csiRsrp=" + csiRsrp +
                ", csiSinr=" + csiSinr +
                ", ssRsrq=" + ssRsrq +
                ", ssRsrp=" + ssRsrp +
                ", ssSinr=" + ssSinr +
                ", dbm=" + dbm +
                ", nrarfcn=" + nrarfcn +
                ", nci=" + nci +
                '}';
    }

    /**
     * Tests with < rather than != against the marker, and the two agree because no int exceeds
     * Integer.MAX_VALUE: -12 returns -12, and the marker returns null.
     */
    public Integer getCsiRsrq() {
        return csiRsrq < Integer.MAX_VALUE ? csiRsrq : null;
    }

    public Integer getCsiRsrp() {
        return csiRsrp < Integer.MAX_VALUE ? csiRsrp : null;
    }

    public Integer getCsiSinr() {
        return csiSinr < Integer.MAX_VALUE ? csiSinr : null;
    }

    public Integer getSsRsrq() {
        return ssRsrq < Integer.MAX_VALUE ? ssRsrq : null;
    }

    public Integer getSsRsrp() {
        return ssRsrp < Integer.MAX_VALUE ? ssRsrp : null;
    }

    public Integer getSsSinr() {
        return ssSinr < Integer.MAX_VALUE ? ssSinr : null;
    }

    public Integer getDbm() {
        return dbm < Integer.MAX_VALUE ? dbm : null;
    }

    public Integer getNrarfcn() {
        return nrarfcn < Integer.MAX_VALUE ? nrarfcn : null;
    }

    /**
     * Boxes to Long; the unset marker Long.MAX_VALUE returns null.
     */
    public Long getNci() {
        return nci < Long.MAX_VALUE ? nci : null;
    }

    public Integer getPci() {
        return pci < Integer.MAX_VALUE ? pci : null;
    }
}
