/*
 * Records one named event for reporting: when and where it started, on which network, and how long
 * it ran and how much data moved until it ended or timed out. Duration and the byte deltas start
 * at -1 and are filled from the times and counter values the caller passes in.
 */
package com.pelnevel.appanalyzer;

class Event implements Report {
    int installationNumber;
    int hostApplicationId;
    int deviceId;
    String name;
    int id;
    String networkMcc;
    int techType;
    double latitude;
    double longitude;
    long tileId;
    int firstSession = -1;
    int lastSession = -1;
    long duration = -1;
    long startTime;
    long dlBytes = -1;
    long ulBytes = -1;
    long timeoutTime;
    boolean timeout;
    boolean orphaned = false;

    private long startDlBytes;
    private long startUlBytes;

    public Event(int installationNumber, int hostApplicationId, int deviceId, String name, int id, long timeoutTime, double latitude, double longitude, long tileId, String networkMcc, int techType, long startTime, long startDlBytes, long startUlBytes) {
        this.timeoutTime = timeoutTime;
        this.startDlBytes = startDlBytes;
        this.startUlBytes = startUlBytes;
        this.installationNumber = installationNumber;
        this.hostApplicationId = hostApplicationId;
        this.deviceId = deviceId;
        this.name = name;
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.tileId = tileId;
        this.networkMcc = networkMcc;
        this.techType = techType;
        this.startTime = startTime;
        this.timeout = false;
    }

    public void setSession(int sessionNumber) {
        firstSession = sessionNumber;
    }

    /**
     * The return value of isExpired is ignored here; the call only updates duration while the
     * event has not timed out.
     */
    public void setEndValues(long endTime, long dlByteEnd, long ulByteEnd) {
        isExpired(endTime);
        setEndBytes(dlByteEnd, ulByteEnd);
    }

    /**
     * Each delta is computed only while it is still negative, from the counter baseline captured
     * at construction; e.g. start 5,000 and end 12,000 give 7,000.
     */
    public void setEndBytes(long dlByteEnd, long ulByteEnd) {
        if (dlBytes < 0) {
            dlBytes = dlByteEnd - startDlBytes;
        }
        if (ulBytes < 0) {
            ulBytes = ulByteEnd - startUlBytes;
        }
    }

    /**
     * Once duration exceeds timeoutTime, timeout latches and duration freezes; e.g. start 1,000
     * with timeout 500 gives false at 1,400 and true at 1,600, keeping 600 afterwards.
     */
    public boolean isExpired(long time) {
        if (!timeout) {
            duration = time - startTime;
            timeout = duration > timeoutTime;
        }
        return timeout;
    }

    @Override
    public String getType() {
        return "event";
    }
}
