/*
 * Records throughput measurements for the download and upload directions and answers queries about
 * past ones. processUpdates passes byte and duration pairs through a filter. Each kept pair is
 * stamped with the current good location, the last network type, the interface byte counter and
 * wall-clock time, then written to the database helper and passed to the SDK listener. Queries
 * read fixed 52-byte records from a download file and an upload file under a static per-direction
 * read lock. They either sum bytes and durations into an average or copy matching records into a
 * list.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.location.Location;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class BandwidthStatistics {
    private static final String TAG = "BandwidthStatistics";
    private static final String CAPACITY_DOWN_STATS_FILE_NAME = "CapacityDownStats_v1.bin";
    private static final String CAPACITY_UP_STATS_FILE_NAME = "CapacityUpStats_v1.bin";

    private Context ctx;
    private ILocationLogic locationLogic;
    private DataUsageLogic dataVolume;
    /**
     * Set on every processUpdates call, even one with no traffic, and copied into each new
     * measurement; volatile so the latest value is seen across threads.
     */
    private volatile int lastNetType = 0;
    private DatabaseHelperApp databaseHelper;

    private PelnevelSDKInternalListener pelnevelSDKInternalListener;

    BandwidthStatistics(Context context, DataUsageLogic dataUsageLogic, ILocationLogic locationLogic, PelnevelSDKInternalListener pelnevelSDKInternalListener, DatabaseHelperApp databaseHelper) {
        this.ctx = context;
        this.locationLogic = locationLogic;
        this.dataVolume = dataUsageLogic;
        this.pelnevelSDKInternalListener = pelnevelSDKInternalListener;
        this.databaseHelper = databaseHelper;
    }

    void testStats() {
        // The sum is done in long, so Integer.MAX_VALUE + 10 logs 2147483657 rather than wrapping
        // negative.
        long x = Integer.MAX_VALUE;
        int z = 10;
        x = x + z;
        Log.i("LongTest", String.valueOf(x));

        // Inserts up to 9999 random pairs per direction. Durations of 100000 to 199999 always pass
        // the 20000 minimum, but a byte count that truncates to 0 is dropped.
        for (int i = 1; i < 10000; i++) {
            addDownStat((int) (Math.random() * 2000000), 100000 + (int) (Math.random() * 100000));
            addUpStat((int) (Math.random() * 2000000), 100000 + (int) (Math.random() * 100000));
        }
        Log.i("TestStats", "inserted");
    }

    /**
     * Mutable holder that lets getCapacityStats hand back an average through a parameter while
     * returning void.
     */
    static class OutPrimitive<T> {
        T internal;

        OutPrimitive(T init) { internal = init; }
        void set(T val) { internal = val; }
        T get() { return internal; }
    }

    void processUpdates(int downbytes, int downduration, int upbytes, int upduration, int netType) {
        Log.v(TAG, "processing updates");
        // Stored before the early return, so even an update with no traffic sets the type used for
        // later measurements.
        lastNetType = netType;
        // Returns only when neither direction moved data; otherwise each direction is filtered on
        // its own, so one side can be recorded while the other is dropped.
        if (downbytes <= 0 && upbytes <= 0) return;
        addDownStat(downbytes, downduration);
        addUpStat(upbytes, upduration);
    }

    protected void addDownStat(int bytes, int duration) {
        // Samples with no bytes or a duration under 20000 are discarded; exactly 20000 is kept.
        if (bytes <= 0 || duration < 20000) return;
        addDownCapacityStat(bytes, duration);
    }
    protected void addUpStat(int bytes, int duration) {
        if (bytes <= 0 || duration < 20000) return;
        addUpCapacityStat(bytes, duration);
    }

    private void addCapacityStat(String file, int bytes, int duration) {
        // With no good location the record is stored at 0,0 with accuracy -1.
        Location location = locationLogic.getGoodLocation();
        double lat = 0, lon = 0, acc = -1;
        if (location != null) {
            lat = location.getLatitude();
            lon = location.getLongitude();
            acc = location.getAccuracy();
        }

        final boolean isDownStat = isDownStat(file);
        // The file name picks the direction: the download name selects received bytes, direction 0
        // and message 101; any other name selects transmitted bytes, direction 1 and message 102.
        final long totalBytes = isDownStat ? dataVolume.getTotalRxBytes() : dataVolume.getTotalTxBytes();
        final short direction = isDownStat ? (short) 0 : (short) 1;

        CapacityMeasurement currentStat = new CapacityMeasurement(lat, lon, acc, bytes, duration, lastNetType, totalBytes, Time.getWallClockTimeInMillis());
        databaseHelper.writeToDb(currentStat, direction);
        int message = isDownStat ? 101 : 102;
        pelnevelSDKInternalListener.onCapacityMeasurement(currentStat, message);
    }

    private boolean isFileSane(String file) {
        File statsFile = new File(this.ctx.getFilesDir(), file);
        long fileSize = statsFile.length();
        // A length that is a multiple of the 52-byte record size holds only whole records; an
        // empty or absent file (length 0) also passes.
        return fileSize % 52 == 0;
    }

    private long getFileLength(String file) {
        File statsFile = new File(this.ctx.getFilesDir(), file);
        return statsFile.length();
    }

    private void recoverFile(String file) {
    }

    // Binary search over the fixed-size (52 byte) records for the first one at or after the given timestamp
    private void seekTimestamp(RandomAccessFile raf, long from) throws IOException {
        raf.length();
        // max is the last record index; an empty file gives -1, the loop is skipped and the seek
        // lands at offset 0.
        int row, min = 0, max = (int) raf.length() / 52 - 1;
        long timestamp;
        while (min < max) {
            row = min + (max - min) / 2;
            raf.seek(row * 52);
            timestamp = CapacityMeasurement.readTimestampFromDataInputStream(raf);
            // With timestamps 10, 20, 30, 40 and from 25: row 1 (20) moves min to 2, row 2 (30)
            // moves max to 1, and the seek lands on 30. With from 15, it lands on 10. For a file
            // in timestamp order the landing record is never past the first newer one, but it can
            // be earlier, so the caller still skips records not newer than from.
            if (from >= timestamp) {
                if (from > timestamp) {
                    min = row + 1;
                    continue;
                }
                min = row;
                break;
            }
            max = row - 1;
        }
        raf.seek(min * 52);
    }

    double getLocationDownAverage(double curlat, double curlon, int radius, long fromTimestamp) {
        return getLocationAverage(CAPACITY_DOWN_STATS_FILE_NAME, curlat, curlon, radius, fromTimestamp);
    }
    double getLocationUpAverage(double curlat, double curlon, int radius, long fromTimestamp) {
        return getLocationAverage(CAPACITY_UP_STATS_FILE_NAME, curlat, curlon, radius, fromTimestamp);
    }

    private CapacityMeasurement getLastMeasurement(String file) {
        Lock lock = isDownStat(file) ? downStatsReadLock : upStatsReadLock;
        CapacityMeasurement result = null;
        lock.lock();
        try (RandomAccessFile raf = new RandomAccessFile(ctx.getFileStreamPath(file), "r")) {
            // Jumps to the final 52 bytes to read only the last record; a missing file or one
            // shorter than a record ends in the catch and null is returned.
            raf.skipBytes((int) (raf.length() - 52));
            CapacityMeasurement measurement = new CapacityMeasurement();
            measurement.readFromDataInputStream(raf);
            raf.close();
            result = measurement;
        } catch (Exception e) {
        }
        lock.unlock();
        return result;
    }

    CapacityMeasurement getDownLatest() {
        return getLastMeasurement(CAPACITY_DOWN_STATS_FILE_NAME);
    }

    CapacityMeasurement getUpLatest() {
        return getLastMeasurement(CAPACITY_UP_STATS_FILE_NAME);
    }

    boolean isDownStat(String file) {
        return file.equals(CAPACITY_DOWN_STATS_FILE_NAME);
    }

    ArrayList<CapacityMeasurement> getAllDownCapacityMeasurements() {
        // Null coordinates turn off the radius filter and 0 turns off the seek, but records with a
        // timestamp of 0 or less are still skipped.
        return getDownCapacityMeasurements(null, null, null, 0);
    }
    ArrayList<CapacityMeasurement> getAllUpCapacityMeasurements() {
        return getUpCapacityMeasurements(null, null, null, 0);
    }
    ArrayList<CapacityMeasurement> getDownCapacityMeasurements(Double curlat, Double curlon, Integer radius, long from) {
        ArrayList<CapacityMeasurement> result = new ArrayList<CapacityMeasurement>();
        getCapacityStats(CAPACITY_DOWN_STATS_FILE_NAME, curlat, curlon, radius, from, null, result);
        return result;
    }
    ArrayList<CapacityMeasurement> getUpCapacityMeasurements(Double curlat, Double curlon, Integer radius, long from) {
        ArrayList<CapacityMeasurement> result = new ArrayList<CapacityMeasurement>();
        getCapacityStats(CAPACITY_UP_STATS_FILE_NAME, curlat, curlon, radius, from, null, result);
        return result;
    }
    private double getLocationAverage(String file, double curlat, double curlon, int radius, long fromTimestamp) {
        // Starts at 0.0, so a missing file yields 0 rather than null.
        OutPrimitive<Double> result = new OutPrimitive<>(.0);
        getCapacityStats(file, curlat, curlon, radius, fromTimestamp, result, null);
        return result.get();
    }
    private void getCapacityStats(String file, Double curlat, Double curlon, Integer radius, long fromTimestamp, OutPrimitive<Double> outResult, List<CapacityMeasurement> outMeasurements) {
        // One scratch record is reused for every read, which is why matches are copied before
        // being added to the list.
        CapacityMeasurement lm = new CapacityMeasurement();
        long totbytes = 0;
        long totduration = 0;
        Lock lock = isDownStat(file) ? downStatsReadLock : upStatsReadLock;
        lock.lock();
        try {
            RandomAccessFile raf = new RandomAccessFile(ctx.getFileStreamPath(file), "r");
            if (fromTimestamp > 0) seekTimestamp(raf, fromTimestamp);
            try {
                // Reads record after record until EOFException marks the end of the file.
                while (true) {
                    lm.readFromDataInputStream(raf);
                    if (lm.timestamp <= fromTimestamp) {
                        continue;
                    }
                    // radius is unboxed only when both coordinates are given, so a caller passing
                    // null coordinates may pass a null radius.
                    if (curlat != null && curlon != null && !Util.isInRadius(curlat.doubleValue(), curlon.doubleValue(), lm.lat, lm.lon, radius))
                        continue;
                    totbytes += lm.bytes;
                    totduration += lm.duration;
                    if (outMeasurements != null) {
                        CapacityMeasurement newMeasurement = new CapacityMeasurement(lm.lat, lm.lon, lm.acc, lm.bytes, lm.duration, lm.netType, lm.totalBytes, lm.timestamp);
                        outMeasurements.add(newMeasurement);
                    }
                }
            } catch (EOFException e) {
                raf.close();
            }
            // Bits over duration divided by 1000000: 500000 bytes with total duration 2000000
            // gives 4000000 / 2.0 = 2000000. If no record matched, 0 / 0.0 yields NaN.
            if (outResult != null) outResult.set((double)((totbytes * 8) / ((totduration / 1000000.0))));
        } catch (FileNotFoundException e) {
            // return 0
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Static, so all instances share one read/write lock pair per direction file; readers take
     * only the read lock and can run together.
     */
    private static final ReentrantReadWriteLock downStatsRwl = new ReentrantReadWriteLock();
    private static final Lock downStatsReadLock = downStatsRwl.readLock();
    private static final Lock downStatsWriteLock = downStatsRwl.writeLock();
    private static final ReentrantReadWriteLock upStatsRwl = new ReentrantReadWriteLock();
    private static final Lock upStatsReadLock = upStatsRwl.readLock();
    private static final Lock upStatsWriteLock = upStatsRwl.writeLock();
    private static final double TIME_DIVISOR = 1000000.0;

    /**
     * After deletion, reads hit FileNotFoundException, giving an average of 0, empty lists and
     * null latest records.
     */
    void purgeData() {
        synchronized(this) {
            ctx.getFileStreamPath(CAPACITY_DOWN_STATS_FILE_NAME).delete();
            ctx.getFileStreamPath(CAPACITY_UP_STATS_FILE_NAME).delete();
        }
    }

    private void addDownCapacityStat(int bytes, int duration) {
        addCapacityStat(CAPACITY_DOWN_STATS_FILE_NAME, bytes, duration);
    }
    private void addUpCapacityStat(int bytes, int duration) {
        addCapacityStat(CAPACITY_UP_STATS_FILE_NAME, bytes, duration);
    }

    /**
     * Upper bound on random bytes per test record, and the step by which cumulative totals are
     * counted backward.
     */
    private static long dlMaxBps = 7864320L;
    private static long ulMaxBps = 1572864L;

    /**
     * Spaces num records evenly up to now and writes them straight to the stats files. With from
     * 0, now 1000 and num 4 the step is 250, giving timestamps 0, 250, 500 and 750, and totals
     * equal to the current cellular counter minus 4, 3, 2 and 1 times the max.
     */
    void insertTestMeasurements(int num, long from) {
        long now = Time.getWallClockTimeInMillis();
        long curDlBytes = dataVolume.getCellularRxBytes();
        long curUlBytes = dataVolume.getCellularTxBytes();
        for (int i = 0; i < num; i++) {
            getTestMeasurement(dlMaxBps, from + i * ((now - from) / num), curDlBytes - (num - i) * dlMaxBps).saveToDisk(ctx, CAPACITY_DOWN_STATS_FILE_NAME);
            getTestMeasurement(ulMaxBps, from + i * ((now - from) / num), curUlBytes - (num - i) * ulMaxBps).saveToDisk(ctx, CAPACITY_UP_STATS_FILE_NAME);
        }
    }
    private CapacityMeasurement getTestMeasurement(long maxbps, long ts, long total) {
        // Coordinates spread uniformly within 2 of the center, so latitude falls in [60.5, 64.5).
        // Bytes fall in [0, maxbps) over a fixed duration of 1000000, so each record averages
        // bytes times 8.
        double lat = 62.5;
        double lon = 26.5;
        double var = 2;
        lon = (lon - var) + Math.random() * (2 * var);
        lat = (lat - var) + Math.random() * (2 * var);
        int bytes = (int)(maxbps * Math.random());
        int randNetType = Math.random() < 0.5 ? 15 : 13;
        return new CapacityMeasurement(lat, lon, 10, bytes, 1000000, randNetType, total, ts);
    }
}
