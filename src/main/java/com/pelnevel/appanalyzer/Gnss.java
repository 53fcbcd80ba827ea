/*
 * Holds one constellation's GNSS statistics for one measurement session, ready to hand to a
 * reporter. The listeners write into the same instance as data arrives and at session end. Every
 * statistic starts at a sentinel value that means "nothing measured": -1 for counts and times,
 * negative infinity for averages, maxima and variance, and positive infinity for the AGC minimum.
 * reset puts those sentinels back but keeps type, installationNumber and sessionNumber.
 */
package com.pelnevel.appanalyzer;

public class Gnss implements Report {
    long timestamp = -1;
    int installationNumber = -1;
    int sessionNumber = -1;
    int satelliteCount = -1;
    int satelliteCountAll = -1;
    String type = "";
    double avgCn0DbHz = Double.NEGATIVE_INFINITY;
    double avgAgcLevelDb = Double.NEGATIVE_INFINITY;
    double maxCn0DbHz = Double.NEGATIVE_INFINITY;
    double avgCn0DbHzAll = Double.NEGATIVE_INFINITY;
    /**
     * Starts at positive infinity so the first AGC sample compared with it always becomes the
     * minimum; maxAgcLevelDb does the same from the other side.
     */
    double minAgcLevelDb = Double.POSITIVE_INFINITY;
    double maxAgcLevelDb = Double.NEGATIVE_INFINITY;
    double agcLevelDbVariance = Double.NEGATIVE_INFINITY;

    Gnss(String type) {
        this.type = type;
        installationNumber = Util.getInstallationNumber();
    }

    /**
     * Leaves sessionNumber untouched, so GnssLogic assigns the new session's number separately
     * after calling this.
     */
    void reset() {
        timestamp = -1;
        satelliteCount = -1;
        satelliteCountAll = -1;
        maxCn0DbHz = Double.NEGATIVE_INFINITY;
        avgCn0DbHz = Double.NEGATIVE_INFINITY;
        avgCn0DbHzAll = Double.NEGATIVE_INFINITY;
        avgAgcLevelDb = Double.NEGATIVE_INFINITY;
        minAgcLevelDb = Double.POSITIVE_INFINITY;
        maxAgcLevelDb = Double.NEGATIVE_INFINITY;
        agcLevelDbVariance = Double.NEGATIVE_INFINITY;
    }

    @Override
    public String getType() {
        // Fixed report kind for every instance; the GPS or Galileo distinction travels only in the
        // type field.
        return "gnss";
    }

        @Override
    public String toString() {
        return "Gnss{" +
                "type=" + type +
                ", satelliteCount=" + satelliteCount +
                ", GPSSatelliteCountAll=" + satelliteCountAll +
                ", maxCn0DbHz=" + maxCn0DbHz +
                ", avgCn0DbHz=" + avgCn0DbHz +
                ", avgCn0DbHzAll=" + avgCn0DbHzAll +
                ", GPSMinAgcLevelDb=" + minAgcLevelDb +
                ", GPSMaxAgcLevelDb=" + maxAgcLevelDb +
                ", avgAgcLevelDb=" + avgAgcLevelDb +
                ", agcLevelDbVariance=" + agcLevelDbVariance +
                '}';
    }
}
