/*
 * Turns periodic readings of cumulative byte and packet counters for one direction into per-sample
 * deltas, speeds and average packet sizes, and can keep a TrafficSample record for each reading.
 * start fixes the baseline counters, then addTraffic is called repeatedly with a rising monotonic
 * time and the current totals. Each call feeds three shared accumulators: running sums and lists
 * for deviation statistics, a four-slot ring of recent speeds, and a ten-slot ascending array of
 * the largest speeds. The getters read these accumulators, and reset zeroes them so the same
 * instance and its sample objects can serve the next session.
 */
package com.pelnevel.appanalyzer;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class TrafficSamplerUl {
    private static final String TAG     = "TrafficSampler";

    static final int ERROR              = -1;
    static final int NO_TRAFFIC         = 0;
    static final int TRAFFIC            = 1;

    /**
     * Starts at -1, the same value as ERROR, which reset also restores.
     */
    int sessionNumber             = -1;
    /**
     * Ring buffer of the four most recent sample speeds, written at speedIndex and read by
     * getRecentAverageSpeed.
     */
    private double[]   speeds                   = new double[4];
    private int        speedIndex               = 0;
    private double     maxSpeed                 = 0.0;
    private double     bulkMaxSpeed             = 0.0;
    private long       bulkMaxSpeedDuration     = 0;

    private long       startTime;
    private long       totalSampleDuration;
    private long       previousUpdateTime;
    private long       initialPackets;
    private long       initialBytes;
    private long       totalBytesInLastUpdate;
    private long       totalPacketsInLastUpdate;
    private long       totalSampleBytes;
    private long       totalSamplePackets;
    private double     lastSampleAveragePacketSize = 0.0;
    private long       lastSampleDuration          = 0;
    private double     lastSampleSpeed             = 0.0;
    private long       lastSamplePackets           = 0;

    private int        speedUpdateCount         = 0;
    private int        sampleCount              = 0;
    private int        packetSizeSum            = 0;
    List<TrafficSample> samples;
    /**
     * Holds the ten largest qualifying sample speeds in ascending order, so index 0 is always the
     * smallest one and the one to replace.
     */
    private BulkMaxSpeed[] bulkMaxSpeeds        = new BulkMaxSpeed[10];
    private long[]     bulkMaxDurations         = new long[5];
    private int        bulkMaxCount;

    /**
     * These lists and sums skip the first two samples and feed the mean absolute deviation
     * getters.
     */
    private List<Double> bytesList;
    private long byteSum                     = 0;
    private List<Double> packetsList;
    private long packetSum                   = 0;
    List<Double> speedsList;
    double speedSum                          = 0.0;
    boolean saveTrafficSamples               = false;

    private int direction;

    TrafficSamplerUl(int direction) {
        super();

        // The setting is copied once here, so changing it later does not affect an existing
        // sampler.
        this.saveTrafficSamples = InternalSettings.saveTrafficSamples;

        this.direction = direction;
        samples = new ArrayList<TrafficSample>();
        bytesList = new ArrayList<Double>();
        packetsList = new ArrayList<Double>();
        speedsList = new ArrayList<Double>();

        Log.d(TAG, "Reporting traffic samples: " + saveTrafficSamples);
    }

    void start(int traceNumber, long packets, long bytes) {
        start(traceNumber, 0, packets, bytes);
    }

    /**
     * The two-argument overload passes 0 as the wall-clock start, which is stored on every
     * TrafficSample.
     */
    void start(int traceNumber, long startTime, long packets, long bytes) {
        this.sessionNumber = traceNumber;
        this.startTime = startTime;
        // With a zero previous time, the first addTraffic measures its duration from monotonic
        // zero, so nowMonotonic is the duration.
        previousUpdateTime = 0;
        totalBytesInLastUpdate = bytes;
        totalPacketsInLastUpdate = packets;
        initialPackets = packets;
        initialBytes = bytes;
        // Fresh zero objects are needed because getBulkMaxSpeed may have handed out references to
        // the old entries.
        for (int i = 0; i < bulkMaxSpeeds.length; i++) {
            bulkMaxSpeeds[i] = new BulkMaxSpeed(0.0, 0);
        }
    }

    // Return 0 if no change in traffic
    int addTraffic(long nowMonotonic,
                   long totalBytes, long totalPackets,
                   long cellBytes, long cellPackets,
                   long wifiBytes, long wifiPackets,
                   long allBytes, long allPackets) {
        long bytesAdded = totalBytes - totalBytesInLastUpdate;
        // A counter that moved backwards or below the baseline returns early, so no state changes
        // and the next call still compares against the last good totals.
        if (bytesAdded < 0 || totalBytes < initialBytes) {
            return ERROR;
        }
        // The packet delta is not checked for being negative, unlike the byte delta.
        lastSamplePackets = totalPackets - totalPacketsInLastUpdate;
        totalBytesInLastUpdate = totalBytes;
        totalPacketsInLastUpdate = totalPackets;
        totalSampleBytes = totalBytesInLastUpdate - initialBytes;
        totalSamplePackets = totalPacketsInLastUpdate - initialPackets;

        lastSampleDuration = nowMonotonic - previousUpdateTime;
        // The duration is divided by 1e6 before the division, so 1000 bytes over a duration of
        // 500000 gives 8000 / 0.5 = 16000. With no new bytes the speed is 0 without dividing.
        lastSampleSpeed = (bytesAdded > 0) ? (bytesAdded * 8 / (lastSampleDuration / 1e6)) : 0.0;
        // For example, 3000 bytes in 2 packets gives 1500.0, and the result is 0.0 unless both
        // deltas are positive.
        lastSampleAveragePacketSize = (lastSamplePackets > 0 && bytesAdded > 0) ? (bytesAdded / (double) lastSamplePackets) : 0.0;

        // The start timestamp passed here equals previousUpdateTime, the end of the previous
        // sample.
        addSample(sampleCount, nowMonotonic - lastSampleDuration, lastSampleDuration, bytesAdded, lastSamplePackets, totalBytes, totalPackets, cellBytes, cellPackets, wifiBytes, wifiPackets, allBytes, allPackets);
        addSpeed(sampleCount, lastSampleSpeed);
        setMaxSpeeds(lastSamplePackets, lastSampleSpeed, lastSampleDuration);

        // The total duration is the latest monotonic time rather than a sum, so it also counts
        // from zero.
        totalSampleDuration = nowMonotonic;
        previousUpdateTime = nowMonotonic;

        ++sampleCount;
        return (bytesAdded > 0) ? TRAFFIC : NO_TRAFFIC;
    }

    private void addSample(int order,
                           long sessionMonotonicTimestampAtStart, long sampleDuration,
                           long bytes, long packets,
                           long totalBytes, long totalPackets,
                           long cellBytes, long cellPackets,
                           long wifiBytes, long wifiPackets,
                           long allBytes, long allPackets) {

        TrafficSample sample;

        // Orders 0 and 1 are left out of the deviation data. The first sample spans from monotonic
        // zero, so it does not cover a normal interval.
        if (order > 1) {
            byteSum += bytes;
            bytesList.add((double)bytes);
            packetSum += packets;
            packetsList.add((double)packets);
        }

        if (!saveTrafficSamples) {
            return;
        }

        // After reset the list keeps its objects, so an existing slot for this order is
        // re-initialised instead of adding a new entry.
        if ((order+1) <= samples.size()) {
            sample = samples.get(order);
            sample.init(sessionNumber, direction);
            sample.startedWallclock = startTime;
        }
        else {
            sample = new TrafficSample(direction, sessionNumber, startTime);
            samples.add(sample);
        }

        sample.setTraffic(order, sessionMonotonicTimestampAtStart, sampleDuration, bytes, packets, totalBytes, totalPackets, cellBytes, cellPackets, wifiBytes, wifiPackets, allBytes, allPackets);
    }


    private void addSpeed(int order, double speed) {
        // This keeps speedsList in step with bytesList and packetsList by skipping the same first
        // two orders.
        if (order > 1) {
            speedSum += speed;
            speedsList.add(speed);
        }
        ++speedUpdateCount;
        // The index wraps after slot 3, so each fifth update overwrites the oldest of the four
        // speeds.
        speeds[speedIndex] = speed;
        ++speedIndex;
        if (speedIndex > 3) {
            speedIndex = 0;
        }
    }

    private void setMaxSpeeds(long lastSamplePackets, double speed, long duration) {
        if (speed > maxSpeed) {
            maxSpeed = speed;
        }
        // The compound assignment narrows to int, so each average loses its fractional part, and
        // samples with no packets add 0.
        packetSizeSum += lastSampleAveragePacketSize;
        Log.d("SpeedDebug2", "packetsAdded: " + lastSamplePackets + " lastSampleAveragePacketSize: " + lastSampleAveragePacketSize + " speed: " + speed + " duration: " + duration);
        if (lastSamplePackets > 0 && lastSampleAveragePacketSize > 0.0) {
            // The new speed replaces slot 0 only if it beats the current smallest, and the sort
            // then moves it into place. Because of this the array keeps the ten largest speeds
            // seen.
            if (speed > bulkMaxSpeeds[0].speed) {
                bulkMaxSpeeds[0].speed = speed;
                bulkMaxSpeeds[0].duration = duration;
            }
            // The sort uses compareTo, which orders by speed only. Zero-speed unused slots with
            // duration 0 therefore stay at the front.
            Arrays.sort(bulkMaxSpeeds);
        }
    }

    private void printBulkMaxSpeeds(String calculated) {
        Log.d(TAG + direction, "Bulkmaxspeeds: " + calculated);
        for (int i = 0; i < bulkMaxSpeeds.length; i++) {
            Log.d(TAG + direction, Double.toString(bulkMaxSpeeds[i].speed));
        }
    }

    double getAverageSpeed() {
        // Before any addTraffic, both bytes and duration are 0, and the double division yields
        // NaN.
        return (totalSampleBytes * 8) / (totalSampleDuration / 1e6);
    }

    double getLastSampleAveragePacketSize() {
        return lastSampleAveragePacketSize;
    }

    long getLastSampleDuration() {
        return lastSampleDuration;
    }

    double getLastSampleSpeed() {
        return lastSampleSpeed;
    }

    double getLastSamplePacketsPerSecond() {
        // This uses the same scaling as the speed: 4 packets over a duration of 500000 gives 8.0.
        return lastSamplePackets / (lastSampleDuration / 1e6);
    }

    double getMaxSpeed() {
        return maxSpeed;
    }

    // Median of the filled entries; the array is sorted ascending, unused entries (duration 0) come first
    BulkMaxSpeed getBulkMaxSpeed() {
        // Counts the unused leading slots. The remaining 10 - topsZero entries lie at the top of
        // the array.
        int topsZero = 0;
        for(int i = 0; i < bulkMaxSpeeds.length && bulkMaxSpeeds[i].duration == 0; i++) {
            topsZero++;
        }

        // For example, with 3 unused slots, 7 entries sit at 3..9 and the median is index 6. With
        // 0 unused slots, the two middle entries 4 and 5 are averaged. Odd counts return the
        // array's own element, which later updates and reset change in place.
        switch(topsZero) {
            case 0:
                return new BulkMaxSpeed((bulkMaxSpeeds[4].speed + bulkMaxSpeeds[5].speed) / 2, (bulkMaxSpeeds[4].duration + bulkMaxSpeeds[5].duration) / 2);
            case 1:
                return bulkMaxSpeeds[5];
            case 2:
                return new BulkMaxSpeed((bulkMaxSpeeds[5].speed + bulkMaxSpeeds[6].speed) / 2, (bulkMaxSpeeds[5].duration + bulkMaxSpeeds[6].duration) / 2);
            case 3:
                return bulkMaxSpeeds[6];
            case 4:
                return new BulkMaxSpeed((bulkMaxSpeeds[6].speed + bulkMaxSpeeds[7].speed) / 2, (bulkMaxSpeeds[6].duration + bulkMaxSpeeds[7].duration) / 2);
            case 5:
                return bulkMaxSpeeds[7];
            case 6:
                return new BulkMaxSpeed((bulkMaxSpeeds[7].speed + bulkMaxSpeeds[8].speed) / 2, (bulkMaxSpeeds[7].duration + bulkMaxSpeeds[8].duration) / 2);
            case 7:
                return bulkMaxSpeeds[8];
            case 8:
                return new BulkMaxSpeed((bulkMaxSpeeds[8].speed + bulkMaxSpeeds[9].speed) / 2, (bulkMaxSpeeds[8].duration + bulkMaxSpeeds[9].duration) / 2);
            default:
                return bulkMaxSpeeds[9];
        }
    }

    long getBulkMaxSpeedDuration() {
        return 0;
    }

    long getDuration() {
        return totalSampleDuration;
    }

    long getTotalBytes() {
        return totalSampleBytes;
    }

    long getTotalPackets() { return totalSamplePackets; }

    double getAveragePacketSize() {
        // The divisor counts every sample, including ones with no packets, so idle samples pull
        // the average down.
        return (sampleCount > 0) ? packetSizeSum / (sampleCount * 1.0) : 0.0;
    }

    double getRecentAverageSpeed() {
        double sum = 0.0;
        int speedUpdateCountForAverage =
                (speedUpdateCount > speeds.length) ? speeds.length : speedUpdateCount;
        for (int i=0; i < speedUpdateCountForAverage; i++) {
            sum += speeds[i];
        }
        return (speedUpdateCountForAverage > 0) ? sum / speedUpdateCountForAverage : 0.0;
    }

    List<TrafficSample> getTrafficSamples() {
        return samples;
    }

    void reset() {
        // Direction and the saveTrafficSamples choice survive reset, but start must be called
        // again to set new baselines.
        sessionNumber = ERROR;
        for (int i=0; i < speeds.length; i++) {
            speeds[i] = 0.0;
        }
        for (int i=0; i < bulkMaxSpeeds.length; i++) {
            bulkMaxSpeeds[i].speed = 0.0;
            bulkMaxSpeeds[i].duration = 0;
        }
        // Sample objects are reset rather than removed, so getTrafficSamples still returns the
        // same list with the old entries reset.
        for (TrafficSample trafficSample : samples) {
            trafficSample.reset();
        }

        speedIndex = 0;
        maxSpeed = 0.0;
        bulkMaxSpeed = 0.0;
        bulkMaxSpeedDuration = 0;

        startTime = 0;
        totalSampleDuration = 0;
        previousUpdateTime = 0;
        initialPackets = 0;
        initialBytes = 0;
        totalBytesInLastUpdate = 0;
        totalPacketsInLastUpdate = 0;
        totalSampleBytes = 0;
        totalSamplePackets = 0;
        lastSampleAveragePacketSize = 0;
        lastSampleDuration = 0;
        lastSampleSpeed = 0.0;
        lastSamplePackets = 0;

        speedUpdateCount = 0;
        sampleCount = 0;
        packetSizeSum = 0;

        packetsList.clear();
        packetSum = 0;
        bytesList.clear();
        byteSum = 0;
        speedsList.clear();
        speedSum = 0.0;
    }

    double getPacketsAverageDeviation() {
        return calculateAverageDeviation(packetSum, packetsList);
    }

    double getBytesAverageDeviation() {
        return calculateAverageDeviation(byteSum, bytesList);
    }

    double getSpeedAverageDeviation() {
        return calculateAverageDeviation(speedSum, speedsList);
    }

    /**
     * Computes the mean absolute deviation. For the values 2, 4 and 6 the mean is 4, the distances
     * are 2, 0 and 2, and the result is 4/3.
     */
    private double calculateAverageDeviation(double sum, List<Double> samples) {
        int sampleCount = samples.size();
        if (sampleCount == 0) {
            // A value of -1 marks no data, which is the case until the third sample has been
            // added.
            return -1;
        }
        double distanceSum = 0.0;
        double mean = sum/sampleCount;

        for (int i = 0; i < sampleCount; ++i) {
            distanceSum += Math.abs(samples.get(i) - mean);
        }

        return distanceSum / sampleCount;
    }

    long getLastPackets() {
        return lastSamplePackets;
    }

    /**
     * Inner class whose mutable fields are changed in place by setMaxSpeeds and reset, and which
     * sorts only by speed.
     */
    class BulkMaxSpeed implements Comparable<BulkMaxSpeed> {
        public double speed;
        public long duration;

        BulkMaxSpeed(double speed, long duration) {
            this.speed = speed;
            this.duration = duration;
        }

        @Override
        public String toString() {
            return "Speed: " + speed/1000/1000 + ", Duration: " + duration;
        }

        @Override
        public int compareTo(@NonNull BulkMaxSpeed o) {
            // Comparing explicitly avoids casting a double difference to int, which would map
            // small differences to 0.
            if (this.speed < o.speed) {
                return -1;
            }
            else if (this.speed > o.speed) {
                return 1;
            }
            else {
                return 0;
            }
        }
    }
}
