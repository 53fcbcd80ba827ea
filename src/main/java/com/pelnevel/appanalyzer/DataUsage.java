package com.pelnevel.appanalyzer;

/**
 * Cumulative traffic counters of one technology, reported under the data_usage dataset name.
 * tech is 0 for cell and 1 for wifi, as DataUsageLogic uses it. timestamp is in microseconds and
 * moves with every counter update.
 */
class DataUsage implements Report {

    private int installationNumber;
    private short tech;
    private long timestamp;
    private long dlBytes;
    private long dlPackets;
    private long ulBytes;
    private long ulPackets;

    DataUsage() {
        this.installationNumber = Util.getInstallationNumber();
    }

    /**
     * @param update time of the last update in ms
     */
    void setValues(short tech, long update, long dlBytes, long dlPackets, long ulBytes, long ulPackets) {
        this.tech = tech;
        this.timestamp = update * 1000;
        this.dlBytes = dlBytes;
        this.dlPackets = dlPackets;
        this.ulBytes = ulBytes;
        this.ulPackets = ulPackets;
    }

    void updateUlCounters(long bytes, long packets) {
        this.ulBytes = bytes;
        this.ulPackets = packets;
        this.timestamp = Time.getWallClockTimeInMicros();
    }

    void updateDlCounters(long bytes, long packets) {
        this.dlBytes = bytes;
        this.dlPackets = packets;
        this.timestamp = Time.getWallClockTimeInMicros();
    }

    int getInstallationNumber() {
        return installationNumber;
    }

    long getTimestamp() {
        return timestamp;
    }

    /**
     * "cell" for tech 0 and "wifi" for tech 1, the names NetInfo uses for the connection types.
     */
    String getTechString() {
        return tech == 1 ? "wifi" : "cell";
    }

    long getDlBytes() {
        return dlBytes;
    }

    long getDlPackets() {
        return dlPackets;
    }

    long getUlBytes() {
        return ulBytes;
    }

    long getUlPackets() {
        return ulPackets;
    }

    @Override
    public String toString() {
        return "DataUsage{" +
                "installationNumber=" + installationNumber +
                ", tech=" + tech +
                ", timestamp=" + timestamp +
                ", dlBytes=" + dlBytes +
                ", dlPackets=" + dlPackets +
                ", ulBytes=" + ulBytes +
                ", ulPackets=" + ulPackets +
                '}';
    }

    @Override
    public String getType() {
        return "data_usage";
    }
}
