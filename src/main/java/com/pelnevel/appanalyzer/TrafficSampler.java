/*
 * Turns cumulative byte and packet counters, read again and again during a session, into
 * per-interval samples for one traffic direction. The caller first calls start with the counter
 * values at the baseline, then calls addTraffic with each new cumulative reading and the elapsed
 * session time. addTraffic works out the bytes, packets, duration and bit rate of the interval and
 * passes them to addSample, addSpeed and setMaxSpeeds, which update shared running totals, a ring
 * of recent speeds and a sorted top-five of bulk speeds. Getters then report overall, peak, recent
 * and bulk speeds, packet sizes and mean absolute deviations, and reset clears everything so the
 * instance can be reused.
 */
package com.pelnevel.appanalyzer;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class TrafficSampler {

    private static final String TAG = "TrafficSampler";
    /**
     * Ring buffer of the last four sample speeds; speedIndex is the slot the next speed will
     * overwrite.
     */
    private double[] speeds = new double[4];
    private int speedIndex = 0;
    private double maxSpeed = 0;
    private double bulkMaxSpeed = 0;
    private long bulkMaxSpeedDuration = 0;
    private long startTime;
    private long totalSampleDuration;
    private long previousUpdateTime;
    private long initialPackets;
    private long initialBytes;
    private long totalBytesInLastUpdate;
    private long totalPacketsInLastUpdate;
    private long totalSampleBytes;
    private long totalSamplePackets;
    private double lastSampleAveragePacketSize = 0;
    private long lastSampleDuration = 0;
    private double lastSampleSpeed = 0;
    private int speedUpdateCount = 0;
    private int direction;
    private long lastSamplePackets = 0;
    /**
     * The five largest bulk-sample speeds, kept sorted in ascending order so that slot 0 always
     * holds the smallest one, which is the one to replace.
     */
    private BulkMaxSpeed bulkMaxSpeeds[] = new BulkMaxSpeed[5];
    private long[] bulkMaxDurations = new long[5];
    private int bulkMaxCount;
    private int sampleCount = 0;
    /**
     * Each per-sample average is added with a compound assignment, which narrows the double to int
     * and drops its fraction.
     */
    private int packetSizeSum = 0;
    int sessionNumber = -1;

    private List<Double> bytesList;
    private long byteSum = 0;
    private List<Double> packetsList;
    private long packetSum = 0;
    List<Double> speedsList;
    double speedSum = 0;

    List<TrafficSample> samples;
    boolean saveTrafficSamples = false;

    /**
     * Return codes of addTraffic: ERROR means the reading was rejected and no state changed;
     * NO_TRAFFIC and TRAFFIC mean a sample was recorded with zero or some bytes.
     */
    final static int ERROR = -1;
    final static int NO_TRAFFIC = 0;
    final static int TRAFFIC = 1;

    TrafficSampler(int direction) {
        // The setting is read once here, so changing it later does not affect an existing sampler.
        saveTrafficSamples = InternalSettings.saveTrafficSamples;
        this.direction = direction;
        samples = new ArrayList<>();
        bytesList = new ArrayList<>();
        packetsList = new ArrayList<>();
        speedsList = new ArrayList<>();
        Log.d(TAG,"Reporting traffic samples: "+ saveTrafficSamples);
    }

    /**
     * Uses 0 as the wall-clock start time that is copied into each stored sample.
     */
    void start(int session, long packets, long byteCount) {
        start(session, 0, packets, byteCount);
    }

    void start(int session, long startTime, long packets, long byteCount) {
        this.sessionNumber = session;
        this.startTime = startTime;
        // Zeroing the previous update time makes the first interval run from session time 0 up to
        // the first addTraffic call.
        this.previousUpdateTime = 0;
        this.totalBytesInLastUpdate = byteCount;
        this.totalPacketsInLastUpdate = packets;
        this.initialPackets = packets;
        this.initialBytes = byteCount;

        // Fresh zero entries, where duration 0 marks an empty slot for getBulkMaxSpeed.
        for (int i = 0; i < bulkMaxSpeeds.length; i++) {
            bulkMaxSpeeds[i] = new BulkMaxSpeed(0, 0);
        }
    }

    int addTraffic(long sessionDuration, long totalBytes, long totalPackets, long totalCellBytes, long totalCellPackets, long totalWifiBytes, long totalWifiPackets, long totalAllBytes, long totalAllPackets)
    {
        long bytes = totalBytes - totalBytesInLastUpdate;
        // A reading below the previous one or below the baseline, as after a counter reset, is
        // rejected without changing any state.
        if (bytes >= 0 && totalBytes >= initialBytes) {
            lastSamplePackets = totalPackets - totalPacketsInLastUpdate;

            totalBytesInLastUpdate = totalBytes;
            totalPacketsInLastUpdate = totalPackets;
            totalSampleBytes = totalBytesInLastUpdate - initialBytes;
            totalSamplePackets = totalPacketsInLastUpdate - initialPackets;
            lastSampleDuration = sessionDuration - previousUpdateTime;
            // Bits per unit time scaled by one million; for example, 125,000 bytes over a duration
            // of 1,000,000 gives 8 × 125,000 / 1.0 = 1,000,000.
            lastSampleSpeed = (bytes > 0) ? 8 * bytes / (lastSampleDuration / 1000000.0) : 0;
            lastSampleAveragePacketSize = (lastSamplePackets > 0 && bytes > 0) ? (bytes / (double) lastSamplePackets) : 0;

            // sessionDuration minus lastSampleDuration equals previousUpdateTime, so this is the
            // start of the interval.
            addSample(sampleCount, sessionDuration - lastSampleDuration, lastSampleDuration, bytes, lastSamplePackets, totalBytes, totalPackets, totalCellBytes, totalCellPackets, totalWifiBytes, totalWifiPackets, totalAllBytes, totalAllPackets);
            addSpeed(sampleCount, lastSampleSpeed);
            setMaxSpeeds(lastSamplePackets, lastSampleSpeed, lastSampleDuration);

            totalSampleDuration = sessionDuration;
            // This must be updated only after lastSampleDuration and the helper calls have used
            // the old value.
            previousUpdateTime = sessionDuration;
            sampleCount += 1;
            return bytes > 0 ? TRAFFIC : NO_TRAFFIC;
        }
        else {
            return ERROR;
        }
    }

    private void addSample(int sampleNumber, long sessionMonotonicTime, long duration, long totalBytes, long packets, long totalTxBytes, long txPackets, long totalCellBytes, long totalCellPackets, long totalWifiBytes, long totalWifiPackets, long rxTotalBytes, long rxTotalPackets) {
        // the first two samples are left out of the deviation statistics
        if (sampleNumber > 1){
            byteSum += totalBytes;
            bytesList.add((double) totalBytes);
            packetSum += packets;
            packetsList.add((double) packets);
        }
        if (!saveTrafficSamples)
            return;

        TrafficSample sample;
        // Samples kept from before a reset are reinitialised and reused by index; a new one is
        // allocated only when the list is too short.
        if (sampleNumber + 1 <= samples.size()) {
            sample = samples.get(sampleNumber);
            sample.init(sessionNumber, direction);
            sample.startedWallclock = startTime;
        } else {
            sample = new TrafficSample(direction, sessionNumber, startTime);
            samples.add(sample);
        }
        sample.setTraffic(sampleNumber, sessionMonotonicTime, duration, totalBytes, packets, totalTxBytes, txPackets, totalCellBytes, totalCellPackets, totalWifiBytes, totalWifiPackets, rxTotalBytes, rxTotalPackets);
    }

    private void addSpeed(int sampleNumber, double lastSampleSpeed) {
        // the first two samples are left out of the deviation statistics
        if (sampleNumber > 1) {
            speedSum += lastSampleSpeed;
            speedsList.add(lastSampleSpeed);
        }
        speedUpdateCount++;
        speeds[speedIndex] = lastSampleSpeed;
        speedIndex += 1;
        
        // Wraps the index after slot 3, so writes cycle 0, 1, 2, 3, 0 and so on.
        if (speedIndex > 3) {
            speedIndex = 0;
        }
    }

    private void setMaxSpeeds(long lastSamplePackets, double lastSampleSpeed, long lastSampleDuration) {
        if (lastSampleSpeed > maxSpeed) {
            maxSpeed = lastSampleSpeed;
        }

        // This is a per-sample average, so it adds 0 for samples with no traffic.
        packetSizeSum += lastSampleAveragePacketSize;

        // bulk speed calculation needs more than 10 packets in the sample and an average packet size over 1200 bytes
        if (lastSamplePackets > 10 && lastSampleAveragePacketSize > 1200L) {
            // Replacing the smallest entry and then re-sorting keeps the five largest in ascending
            // order; for example, with 0, 0, 0, 5, 9 a speed of 7 replaces slot 0 and the sort
            // gives 0, 0, 5, 7, 9.
            if (lastSampleSpeed > bulkMaxSpeeds[0].speed) {
                bulkMaxSpeeds[0].speed = lastSampleSpeed;
                bulkMaxSpeeds[0].duration = lastSampleDuration;
            }
            Arrays.sort(bulkMaxSpeeds);
        }
    }

    private void printBulkMaxSpeeds(String heading) {
        Log.d(TAG+direction, "Bulkmaxspeeds: "+heading);
        for (int i = 0; i < bulkMaxSpeeds.length; i++) {
            Log.d(TAG+direction,Double.toString(bulkMaxSpeeds[i].speed));
        }
    }

    double getAverageSpeed() {
        // Before any interval has a nonzero duration, the double division gives NaN or Infinity.
        return (totalSampleBytes * (long)8) / (totalSampleDuration / 1000000.0);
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
        return lastSamplePackets / (lastSampleDuration / 1000000.0);
    }


    /**
     * Ordered only by speed, and duration is ignored, so Arrays.sort ranks bulk entries by speed.
     */
    class BulkMaxSpeed implements Comparable<BulkMaxSpeed>
    {
        public double speed;
        public long duration;
        BulkMaxSpeed(double speed, long duration){
            this.speed = speed;
            this.duration = duration;
        }
        @Override
        public String toString(){
            // Prints the speed divided by one million.
            return "Speed: " + speed/1000/1000 + ", Duration: " + duration;
        }
        @Override
        public int compareTo(@NonNull BulkMaxSpeed o) {
            if (speed < o.speed)
                return -1;
            return speed > o.speed? 1 : 0;
        }
    }

    double getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * Empty slots (duration 0) sort first, so pos is the first filled slot and 5 − pos entries are
     * filled. Each case returns their median, either a middle entry or the mean of the two middle
     * entries. For example, at pos 1 the filled slots 1–4 give the mean of slots 2 and 3. With no
     * filled slot, the zero entry in slot 4 is returned.
     */
    BulkMaxSpeed getBulkMaxSpeed() {
        int pos = 0;
        for (; pos < bulkMaxSpeeds.length; pos++) {
            if (bulkMaxSpeeds[pos].duration != 0) {
                switch (pos) {
                    case 0:
                        return bulkMaxSpeeds[2];
                    case 1:
                        return new BulkMaxSpeed((bulkMaxSpeeds[2].speed + bulkMaxSpeeds[3].speed) / 2, (bulkMaxSpeeds[2].duration + bulkMaxSpeeds[3].duration) / 2);
                    case 2:
                        return bulkMaxSpeeds[3];
                    case 3:
                        return new BulkMaxSpeed((bulkMaxSpeeds[3].speed + bulkMaxSpeeds[4].speed) / 2, (bulkMaxSpeeds[3].duration + bulkMaxSpeeds[4].duration) / 2);
                    case 4:
                    default:
                        return bulkMaxSpeeds[4];
                }
            }
        }
        return bulkMaxSpeeds[4];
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

    long getTotalPackets() {
        return totalSamplePackets;
    }

    double getAveragePacketSize() {
        // The mean of the per-sample averages, with zero-traffic samples counted as 0; for
        // example, averages 1500 and 0 give 750.
        return sampleCount > 0 ? packetSizeSum/(sampleCount*1.0) : 0;
    }

    double getRecentAverageSpeed() {
        // Averages all filled ring slots, at most four; their order does not matter for a mean.
        int lastIndex = speedUpdateCount > speeds.length ? speeds.length : speedUpdateCount;
        double lastSpeedsSum = 0;
        for (int i = 0; i < lastIndex; i++) {
            lastSpeedsSum += speeds[i];
        }
        return lastIndex > 0 ? lastSpeedsSum / lastIndex : 0;
    }

    List<TrafficSample> getTrafficSamples() {
        return samples;
    }

    void reset() {
        sessionNumber = -1;
        for (int i = 0; i < speeds.length; i++) {
            speeds[i] = 0;
        }
        for (int i = 0; i < bulkMaxSpeeds.length; i++) {
            bulkMaxSpeeds[i].speed = 0;
            bulkMaxSpeeds[i].duration = 0;
        }
        // Stored samples are cleared but kept, so addSample can reuse them in the next session.
        for (TrafficSample ts: samples) {
            ts.reset();
        }

        speedIndex = 0;
        maxSpeed = 0;
        bulkMaxSpeed = 0;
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
        lastSampleSpeed = 0;
        lastSamplePackets = 0;
        speedUpdateCount = 0;
        sampleCount = 0;
        packetSizeSum = 0;

        packetsList.clear();
        packetSum = 0L;
        bytesList.clear();
        byteSum = 0L;
        speedsList.clear();
        speedSum = 0;

    }

    double getPacketsAverageDeviation(){
        return calculateAverageDeviation(packetSum, packetsList);
    }

    double getBytesAverageDeviation(){
        return calculateAverageDeviation(byteSum, bytesList);
    }

    double getSpeedAverageDeviation(){
        return calculateAverageDeviation(speedSum, speedsList);
    }

    /**
     * Mean absolute deviation from the mean; for example, 2, 4, 6 have a mean of 4 and deviations
     * 2, 0, 2, giving 4/3. It returns -1 when the list is empty, which holds until a third sample
     * has been added.
     */
    private double calculateAverageDeviation(double variableSum, List<Double> values){
        int count = values.size();
        if (count == 0){
            return -1;
        }
        double deviationSum = 0;
        double avg = variableSum/count;
        for (int i = 0; i < count; i++){
            deviationSum += Math.abs(values.get(i) - avg);
        }
        return deviationSum/count;
    }

    long getLastPackets() {
        return lastSamplePackets;
    }

}
