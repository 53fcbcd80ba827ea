/*
 * Holds one app's cumulative traffic on one network type at a report time, as sent in the daily
 * total report. createTotalUsageReport creates one per UID and network type, sets uid afterwards
 * and folds that UID's later buckets in through addTraffic.
 */
package com.pelnevel.appanalyzer;

public class AppUsageTotal implements Report {
    int uid;
    int installationNumber;
    long timestamp;
    long timestampMonotonic;

    String appName;
    String packageName;
    long txPackets;
    long txBytes;
    long rxPackets;
    long rxBytes;

    String networkType;

    /**
     * Parameters run received before sent (rxBytes, rxPackets, txBytes, txPackets); uid is not
     * taken here and stays 0 until the caller sets it.
     */
    AppUsageTotal(int installationNumber, long timestamp, long timestampMonotonic, String appName, String packageName, long rxBytes,
                  long rxPackets, long txBytes, long txPackets, String networkType) {
        this.installationNumber = installationNumber;
        this.timestamp = timestamp;
        this.timestampMonotonic = timestampMonotonic;
        this.packageName = packageName;
        this.appName = appName;
        this.rxBytes = rxBytes;
        this.rxPackets = rxPackets;
        this.txBytes = txBytes;
        this.txPackets = txPackets;
        this.networkType = networkType;
    }

    /**
     * Uses the same received-first order as the constructor; values are summed, so each bucket
     * must be added only once.
     */
    void addTraffic(long rxBytes, long rxPackets, long txBytes, long txPackets) {
        this.rxBytes += rxBytes;
        this.rxPackets += rxPackets;
        this.txBytes += txBytes;
        this.txPackets += txPackets;
    }

    @Override
    public String getType() {
        return "app_usage_total";
    }

    @Override
    public String toString() {
        return "AppUsageTotal{" +
                "uid=" + uid +
                ", installationNumber=" + installationNumber +
                ", timestamp=" + timestamp +
                ", timestampMonotonic=" + timestampMonotonic +
                ", appName='" + appName + '\'' +
                ", packageName='" + packageName + '\'' +
                ", txPackets=" + txPackets +
                ", txBytes=" + txBytes +
                ", rxPackets=" + rxPackets +
                ", rxBytes=" + rxBytes +
                ", networkType='" + networkType + '\'' +
                '}';
    }
}
