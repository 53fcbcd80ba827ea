/*
 * Holds one timing sample that pairs a server send timestamp with the device's receive timestamp,
 * tagged with installation, session and sequence numbers. The constructor stores the raw monotonic
 * receive time and also turns it into an offset from the session's monotonic start. The session
 * start itself is not kept, so that offset cannot be recomputed later. relativeOWD starts at
 * Long.MIN_VALUE, and nothing in this class assigns it afterwards.
 */
package com.pelnevel.appanalyzer;

class ProbeSample {
    long relativeOWD;
    long receivedAt;
    long receivedAtMonotonic;
    long sendAt;
    long seq;
    long sessionStartedWallclock;
    int sessionNumber;
    int installationNumber;
    long relativeToMinimumOWD;

    ProbeSample(int installationNumber,
                int sessionNumber,
                long sessionStartedWallclock,
                long sessionStartedMonotonic,
                long seq,
                long serverTimestamp,
                long deviceTimestamp,
                long relativeToMinimumOWD) {
        this.installationNumber = installationNumber;
        this.sessionNumber = sessionNumber;
        this.seq = seq;
        this.sendAt = serverTimestamp;
        // Offset of the receive time from the session start, in the same units as the inputs; for
        // example, deviceTimestamp 5000250 with sessionStartedMonotonic 5000000 gives 250.
        this.receivedAt = deviceTimestamp - sessionStartedMonotonic;
        this.receivedAtMonotonic = deviceTimestamp;
        // Long.MIN_VALUE is the initial value; this class never computes the one-way delay.
        this.relativeOWD = Long.MIN_VALUE;
        this.sessionStartedWallclock = sessionStartedWallclock;
        this.relativeToMinimumOWD = relativeToMinimumOWD;
    }

    @Override
    public String toString() {
        return "ProbeSample{" +
                "installationNumber=" + installationNumber +
                ", sessionNumber=" + sessionNumber +
                ", sendAt=" + sendAt +
                ", seq=" + seq +
                ", receivedAt=" + receivedAt +
                ", receivedAtMonotonic=" + receivedAtMonotonic +
                ", relativeOWD=" + relativeOWD +
                ", sessionStartedWallclock=" + sessionStartedWallclock +
                ", relativeToMinimumOWD=" + relativeToMinimumOWD +
                '}';
    }
}
