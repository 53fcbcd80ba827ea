/*
 * Tracks one app's transmitted and received bytes and packets for a session, either as running
 * totals or as the difference between a start and an end counter snapshot. In the snapshot path,
 * callers add start counters with addInitialTraffic and end counters with addEndTraffic, then call
 * calculateTraffic, which overwrites the totals with end minus start. A second constructor builds
 * a record without a uid, marked by hasUid false and counts of -1.
 */
package com.pelnevel.appanalyzer;

class AppUsage implements Report {
    int uid;
    int installationNumber;
    int sessionNumber;
    long timeStamp;
    String appName;
    String packageName;
    long txBytes;
    long rxBytes;
    long txPackets;
    long rxPackets;
    boolean rxMax;
    boolean txMax;
    int rxPercent;
    int txPercent;
    private long initialTxBytes;
    private long initialTxPackets;
    private long initialRxBytes;
    private long initialRxPackets;
    private long endTxBytes;
    private long endTxPackets;
    private long endRxBytes;
    private long endRxPackets;
    /**
     * Defaults to true, and the constructor without a uid sets it false.
     */
    boolean hasUid = true;

    /**
     * The start counters are seeded from the given values, so a later calculateTraffic measures
     * growth since creation plus anything addInitialTraffic adds.
     */
    public AppUsage(int installationNumber, int sessionNumber, long timeStamp, int uid, long txPackets, long
            txBytes, long rxPackets, long rxBytes) {
        this.installationNumber = installationNumber;
        this.sessionNumber = sessionNumber;
        this.timeStamp = timeStamp;
        this.appName = "";
        this.uid = uid;
        this.packageName = "";
        this.txBytes = txBytes;
        this.txPackets = txPackets;
        this.rxBytes = rxBytes;
        this.rxPackets = rxPackets;
        this.endTxBytes = 0;
        this.endTxPackets = 0;
        this.endRxBytes = 0;
        this.endRxPackets = 0;
        this.initialTxBytes = txBytes;
        this.initialTxPackets = txPackets;
        this.initialRxBytes = rxBytes;
        this.initialRxPackets = rxPackets;
    }

    /**
     * Without a uid, the counters and percents are set to -1 and packageName to "NO_PERMISSION",
     * while uid and every start and end counter keep their default of 0.
     */
    public AppUsage(int installationNumber, int sessionNumber, long timeStamp) {
        this.installationNumber = installationNumber;
        this.sessionNumber = sessionNumber;
        this.timeStamp = timeStamp;
        this.appName = "";
        this.packageName = "NO_PERMISSION";
        this.txBytes = -1;
        this.txPackets = -1;
        this.rxBytes = -1;
        this.rxPackets = -1;
        this.txPercent = -1;
        this.rxPercent = -1;
        this.hasUid = false;
    }


    /**
     * Adds straight into the reported totals without touching the snapshot counters, and a later
     * calculateTraffic replaces whatever it summed.
     */
    void addTraffic(long txPackets, long txBytes, long rxPackets, long rxBytes) {
        this.rxBytes += rxBytes;
        this.txBytes += txBytes;
        this.rxPackets += rxPackets;
        this.txPackets += txPackets;
    }

    void addInitialTraffic(long txPackets, long txBytes, long rxPackets, long rxBytes) {
        this.initialRxBytes += rxBytes;
        this.initialTxBytes += txBytes;
        this.initialRxPackets += rxPackets;
        this.initialTxPackets += txPackets;
    }

    void addEndTraffic(long txPackets, long txBytes, long rxPackets, long rxBytes) {
        this.endTxBytes += txBytes;
        this.endRxBytes += rxBytes;
        this.endTxPackets += txPackets;
        this.endRxPackets += rxPackets;
    }

    /**
     * Returns true only when all four differences are non-negative and at least one is positive.
     * For example, a start tx byte count of 1000 and an end count of 1500 give txBytes 500. A
     * counter that ends below its start gives a negative value and false.
     */
    boolean calculateTraffic() {
        this.txBytes = this.endTxBytes - this.initialTxBytes;
        this.rxBytes = this.endRxBytes - this.initialRxBytes;
        this.txPackets = this.endTxPackets - this.initialTxPackets;
        this.rxPackets = this.endRxPackets - this.initialRxPackets;
        return this.txBytes >= 0 && this.rxBytes >= 0 && this.txPackets >= 0 && this.rxPackets >= 0
                && this.txBytes + this.rxBytes + this.rxPackets + this.txPackets > 0;
    }

    @Override
    public String getType() {
        return "app_usage";
    }

    @Override
    public String toString() {
        // Byte totals are shown in millions with two decimals, so 2,500,000 prints as 2.50,
        // formatted in the default locale.
        return "AppUsage{" +
                "uid=" + uid +
                ", sessionNumber=" + sessionNumber +
                ", installationNumber=" + installationNumber +
                ", timeStamp=" + timeStamp +
                ", appName='" + appName + '\'' +
                ", packageName='" + packageName + '\'' +
                ", txPackets=" + txPackets +
                ", txBytes=" + String.format("%.2f", txBytes/1000000.0) + "MBps" +
                ", rxPackets=" + rxPackets +
                ", rxBytes=" + String.format("%.2f", rxBytes/1000000.0) + "MBps" +
                ", txMax=" + txMax +
                ", rxMax=" + rxMax +
                ", txPercent=" + txPercent +
                ", rxPercent=" + rxPercent +
                '}';
    }
}
