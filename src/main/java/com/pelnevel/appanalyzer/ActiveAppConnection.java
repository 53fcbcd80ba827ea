/*
 * Collects statistics for one network connection of an app within a session. Queue readings are
 * summed and their peaks tracked, while the TCP timing values keep only their largest sample. The
 * address passes through Util.obscureIP before it is stored. connectionNumber starts at -1, and no
 * method here changes it.
 */
package com.pelnevel.appanalyzer;

public class ActiveAppConnection implements Report {
    int installationNumber;
    int sessionNumber;
    int connectionNumber;
    long startedWallclock;
    int uid;
    String type;
    String address;
    int port;
    int txQueueMax;
    int rxQueueMax;
    int txQueueSum;
    int rxQueueSum;
    /**
     * These three fields start at -1, so any sample of zero or more replaces them, and a field
     * still at -1 means no larger sample was recorded.
     */
    int retransmitTimeout = -1;
    int congestionWindow = -1;
    int slowStartThreshold = -1;
    String state;
    int sampleCount;

    ActiveAppConnection(int installationNumber, int sessionNumber, long startedWallclock, int uid, String type, String
            address, int port) {
        this.installationNumber = installationNumber;
        this.sessionNumber = sessionNumber;
        this.connectionNumber = -1;
        this.startedWallclock = startedWallclock;
        this.type = type;
        this.uid = uid;
        this.address = Util.obscureIP(address);
        this.port = port;
    }

    /**
     * Peaks start at 0, so negative readings still go into the sums but never become a maximum;
     * for example, readings 4, then 9, then 2 leave txQueueMax at 9 and txQueueSum at 15.
     */
    void setValues(int txQueue, int rxQueue) {
        txQueueSum += txQueue;
        rxQueueSum += rxQueue;
        if (txQueue > txQueueMax) txQueueMax = txQueue;
        if (rxQueue > rxQueueMax) rxQueueMax = rxQueue;
    }

    /**
     * Each argument can only raise its field: retransmitTimeout samples of 200 and then 150 leave
     * 200.
     */
    void setValues(int retransmitTimeout, int congestionWindow, int slowStartThreshold) {
        if (retransmitTimeout > this.retransmitTimeout) this.retransmitTimeout = retransmitTimeout;
        if (congestionWindow > this.congestionWindow) this.congestionWindow = congestionWindow;
        if (slowStartThreshold > this.slowStartThreshold) this.slowStartThreshold = slowStartThreshold;
    }

    void setState(String state) {
        this.state = state;
    }

    /**
     * The count is stored as given, and neither setValues overload increments it.
     */
    void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }


    @Override
    public String toString() {
        return "ActiveAppConnection{" +
                "installationNumber=" + installationNumber +
                ", sessionNumber=" + sessionNumber +
                ", connectionNumber=" + connectionNumber +
                ", startedWallclock=" + startedWallclock +
                ", uid=" + uid +
                ", type='" + type + '\'' +
                ", address='" + address + '\'' +
                ", port=" + port +
                ", txQueueMax=" + txQueueMax +
                ", rxQueueMax=" + rxQueueMax +
                ", txQueueSum=" + txQueueSum +
                ", rxQueueSum=" + rxQueueSum +
                ", retransmitTimeout=" + retransmitTimeout +
                ", congestionWindow=" + congestionWindow +
                ", slowStartThreshold=" + slowStartThreshold +
                ", state=" + state +
                ", sampleCount=" + sampleCount +
                '}';
    }

    @Override
    public String getType() {
        return "active_app_connection";
    }
}
