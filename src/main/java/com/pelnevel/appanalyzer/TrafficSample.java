/*
 * Holds the traffic counters of one measurement sample for a session and direction, reported with
 * the type "traffic_sample". The constructor fixes the installation number, direction and session
 * start. setTraffic overwrites all counters for the current sample and sets report to true. reset
 * clears only the report flag, so the same object can be refilled for the next sample. init
 * changes the session and direction of a reused object.
 */
package com.pelnevel.appanalyzer;

class TrafficSample implements Report {
    int installationNumber;
    /**
     * 0 means download and 1 means upload; any other value gives an empty direction string.
     */
    int direction;  // DOWNLOAD OR UPLOAD
    String directionString;
    int sessionNumber;
    long startedWallclock; // wallclock when the session was started
    int sample; // sample number
    long duration; // sample duration
    long startedMonotonic; // when the current sample was started counting monotonic time
    /**
     * bytes and packets count only the current sample, while the total fields carry running totals
     * supplied by the caller.
     */
    long bytes; // how many bytes transferred in this sample
    long packets;// how many packets transferred in this sample
    long totalBytes; // total bytes
    long totalPackets; // total packets

    long totalCellBytes; // only cellular data
    long totalCellPackets; // only cellular packets

    long totalWifiBytes; // only wifi data
    long totalWifiPackets; // only wifi packets

    long totalAllBytes; // cell + wifi
    long totalAllPackets; // cell + wifi


    /**
     * True after setTraffic and false after reset, so callers can tell whether the object holds
     * fresh data.
     */
    boolean report;

    long firstSampleDuration = 0;

    TrafficSample(int direction, int sessionNumber, long startedWallclock) {
        this.startedWallclock = startedWallclock;
        this.installationNumber = Util.getInstallationNumber();
        this.direction = direction;
        // Computed once here from direction and reused by toString.
        this.directionString = getDirectionString();
        this.sessionNumber = sessionNumber;
    }

    /**
     * Set or update traffic
     */
    void setTraffic(final int sample,
                    final long startedMonotonic,
                    final long duration,
                    final long bytes,
                    final long packets,
                    final long totalBytes,
                    final long totalPackets,
                    final long totalCellBytes,
                    final long totalCellPackets,
                    final long totalWifiBytes,
                    final long totalWifiPackets,
                    final long totalAllBytes,
                    final long totalAllPackets) {
        // Every field is replaced rather than added to, so the caller must pass the cumulative
        // totals itself.
        this.startedMonotonic = startedMonotonic;
        this.report = true;
        this.sample = sample;
        this.duration = duration;
        this.bytes = bytes;
        this.packets = packets;
        this.totalBytes = totalBytes;
        this.totalPackets = totalPackets;
        this.totalCellBytes = totalCellBytes;
        this.totalCellPackets = totalCellPackets;
        this.totalWifiBytes = totalWifiBytes;
        this.totalWifiPackets = totalWifiPackets;
        this.totalAllBytes = totalAllBytes;
        this.totalAllPackets = totalAllPackets;
    }

    /**
     * Maps direction 0 to "down" and 1 to "up"; any other value falls through to "".
     */
    public String getDirectionString() {
        switch (this.direction) {
            case 0: // download
                return "down";
            case 1: // upload
                return "up";
        }
        return "";
    }

    void init(final int sessionNumber, final int direction) {
        this.sessionNumber = sessionNumber;
        this.direction = direction;
    }

    void reset() {
        // The counters are left as they are; only the flag changes until the next setTraffic.
        this.report = false;
    }

    @Override
    public String getType() {
        return "traffic_sample";
    }

    @Override
    public String toString() {
        // Shows directionString rather than the numeric direction; the type and report flag are
        // not included.
        return "TrafficSample{" +
                "installationNumber=" + installationNumber +
                ", direction=" + directionString +
                ", sessionNumber=" + sessionNumber +
                ", startedWallclock=" + startedWallclock +
                ", sample=" + sample +
                ", duration=" + duration +
                ", startedMonotonic=" + startedMonotonic +
                ", bytes=" + bytes +
                ", packets=" + packets +
                ", totalBytes=" + totalBytes +
                ", totalPackets=" + totalPackets +
                ", totalCellBytes=" + totalCellBytes +
                ", totalCellPackets=" + totalCellPackets +
                ", totalWifiBytes=" + totalWifiBytes +
                ", totalWifiPackets=" + totalWifiPackets +
                ", totalAllBytes=" + totalAllBytes +
                ", totalAllPackets=" + totalAllPackets +
                '}';
    }
}
