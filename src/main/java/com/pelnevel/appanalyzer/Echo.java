/*
 * Records one echo probe: a sequence number, the send time on the monotonic microsecond clock, and
 * packet and byte counters at send. On reply it also keeps the EchoValue, its receive time and the
 * counters at receive. successful() reports whether a reply was recorded, and rtt() is the receive
 * time minus the send time.
 */
package com.pelnevel.appanalyzer;

public class Echo {
    ProbeProtocolHandler.EchoValue evalue;
    /**
     * Static and volatile, so its value is shared by all instances and visible across threads.
     */
    static volatile long seqCounter = 0;
    long seq;
    int state;
    long sentAt;
    /**
     * Boxed so null can mean "no reply yet", which successful() tests.
     */
    Long receivedAt = null;
    int sentNetworkType;
    int receivedNetworkType;
    long sntPacketCounter = 0;
    long rcvPacketCounter = 0;
    long sntByteCounter = 0;
    long rcvByteCounter = 0;

    Echo(long seq, int state, long sntPackets, long sntBytes) {
        this.seq = seq;
        this.state = state;
        evalue = null;
        this.sentNetworkType = -1;
        this.sentAt = Time.getMonotonicTimeInMicros();
        this.sntByteCounter = sntBytes;
        this.sntPacketCounter = sntPackets;
    }

    /**
     * True only when this echo was sent and received on the same network type and e was sent on
     * that type too.
     */
    boolean isComparableTo(Echo e) {
        if (this.sentNetworkType != this.receivedNetworkType) return false;
        if (e.sentNetworkType != this.sentNetworkType) return false;
        return true;
    }

    boolean successful() {
        return receivedAt != null;
    }

    void received(ProbeProtocolHandler.EchoValue e, long rcvPackets, long rcvBytes) {
        this.receivedNetworkType = -1;
        this.rcvByteCounter = rcvBytes;
        this.rcvPacketCounter = rcvPackets;
        this.evalue = e;
        // rtt() assumes e.receivedAt is on the same microsecond clock as sentAt.
        this.receivedAt = e.receivedAt;
    }

    /**
     * Throws NullPointerException while unboxing if no reply was recorded, so check successful()
     * first. Example: sentAt 1,000,000 and receivedAt 1,045,000 give 45000. The cast truncates
     * differences beyond the int range.
     */
    public int rtt() {
        return (int) (this.receivedAt - this.sentAt);
    }

    int getNetworkType() {
        return sentNetworkType;
    }

    @Override
    public String toString() {
        return "Echo{" +
                "receivedAt=" + receivedAt +
                ", sentAt=" + sentAt +
                ", seq=" + seq +
                ", evalue=" + evalue +
                ", sntPacketCounter=" + sntPacketCounter +
                ", rcvPacketCounter=" + rcvPacketCounter +
                ", sntByteCounter=" + sntByteCounter +
                ", rcvByteCounter=" + rcvByteCounter +
                ", sentNetworkType=" + sentNetworkType +
                ", receivedNetworkType=" + receivedNetworkType +
                '}';
    }
}
