/*
 * Flattens one Echo into a report record of type echo_sample for a given session. Send and receive
 * times are stored as offsets from the session's monotonic start, and the session's wall-clock
 * start is kept beside them. Server-side values come from the echo's evalue, and the IP address
 * passes through Util.obscureIP before it is stored. The constructor and setValues fill the same
 * fields, so an existing instance can be refilled for another echo.
 */
package com.pelnevel.appanalyzer;

class EchoSample implements Report {
    private static final String TYPE_PROBE_CLIENT = "probe";
    private static final String TYPE_INDEPENDENT = "independent";

    int sessionNumber;
    long sessionStartedWallClock;
    int installationNumber;
    long rtt;
    long seq;
    /**
     * Example: an echo sent at monotonic 12,500 in a session started at 10,000 is stored as 2,500.
     */
    long sentAt; // relative to session start
    long receivedAt; // relative to session start
    long srvReceiveTimestamp;
    int serverProcessingOffset;

    int sentNetworkType;
    int receivedNetworkType;
    int sentState;
    String ipAddress;
    String type;

    /**
     * Set to true both by the constructor and by setValues.
     */
    boolean report;

    EchoSample(Session s, Echo e) {
        // Pulls the installation number, session number and both session start times from the
        // Session and delegates to the full constructor.
        this(s.getInstallationNumber(), s.sessionNumber, s.startedWallclock, s.startedMonotonic, e);
    }

    EchoSample(int installationNumber, int sessionNumber, long sessionStartedWallClock, long sessionStartMonotonic, Echo e) {
        this.installationNumber = installationNumber;
        this.sessionNumber = sessionNumber;
        this.sessionStartedWallClock = sessionStartedWallClock;
        this.rtt = e.rtt();
        this.seq = e.seq;
        this.sentAt = e.sentAt - sessionStartMonotonic;
        this.srvReceiveTimestamp = e.evalue.srvReceiveTimestamp;
        this.receivedAt = e.receivedAt - sessionStartMonotonic;
        this.ipAddress = Util.obscureIP(e.evalue.ipaddr);
        this.sentNetworkType = e.sentNetworkType;
        this.receivedNetworkType = e.receivedNetworkType;
        this.serverProcessingOffset = e.evalue.srvProcessingOffset;
        // Only a ProbeClient.Echo supplies a sending state here; any other echo gets -1 and the
        // type independent.
        if (e instanceof ProbeClient.Echo) {
            sentState = ((ProbeClient.Echo) e).state;
            type = TYPE_PROBE_CLIENT;
        } else {
            sentState = -1;
            type = TYPE_INDEPENDENT;
        }
        report = true;
    }

    void setValues(Session s, Echo e) {
        this.installationNumber = s.getInstallationNumber();
        this.sessionNumber = s.sessionNumber;
        this.sessionStartedWallClock = s.startedWallclock;
        this.rtt = e.rtt();
        this.seq = e.seq;
        this.sentAt = e.sentAt - s.startedMonotonic;
        this.srvReceiveTimestamp = e.evalue.srvReceiveTimestamp;
        this.receivedAt = e.receivedAt - s.startedMonotonic;
        this.ipAddress = Util.obscureIP(e.evalue.ipaddr);
        this.sentNetworkType = e.sentNetworkType;
        this.receivedNetworkType = e.receivedNetworkType;
        this.serverProcessingOffset = e.evalue.srvProcessingOffset;
        // Unlike the constructor, this copies e.state whatever the echo's class.
        this.sentState = e.state;
        if (e instanceof ProbeClient.Echo) {
            this.type = TYPE_PROBE_CLIENT;
        } else {
            this.type = TYPE_INDEPENDENT;
        }
        report = true;
    }

    @Override
    public String getType() {
        return "echo_sample";
    }

    @Override
    public String toString() {
        return "EchoSample{" +
                "sessionNumber=" + sessionNumber +
                ", sessionStartedWallClock=" + sessionStartedWallClock +
                ", installationNumber=" + installationNumber +
                ", rtt=" + rtt +
                ", seq=" + seq +
                ", sentAt=" + sentAt +
                ", receivedAt=" + receivedAt +
                ", srvReceiveTimestamp=" + srvReceiveTimestamp +
                ", serverProcessingOffset=" + serverProcessingOffset +
                ", sentNetworkType=" + sentNetworkType +
                ", receivedNetworkType=" + receivedNetworkType +
                ", sentState=" + sentState +
                ", ipAddress='" + ipAddress + '\'' +
                ", type='" + type + '\'' +
                ", report=" + report +
                '}';
    }
}
