package com.pelnevel.appanalyzer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One capacity sample: bytes moved over a duration at a location. On disk each sample is a fixed
 * 52-byte big-endian record: lat, lon, acc (3 x 8), bytes, duration, netType (3 x 4), totalBytes,
 * timestamp (2 x 8). The timestamp is therefore at offset 44 of its record.
 */
public class CapacityMeasurement implements Parcelable {

    private static final String TAG = "CapacityMeasurement";
    private static final int TIMESTAMP_OFFSET = 44;

    public double lat;
    public double lon;
    public double acc;
    public int bytes;
    public int duration;
    public int netType;
    public long totalBytes;
    public long timestamp;

    public CapacityMeasurement() {
    }

    public CapacityMeasurement(double lat, double lon, double acc, int bytes, int duration, int netType,
                               long totalBytes, long timestamp) {
        this.lat = lat;
        this.lon = lon;
        this.acc = acc;
        this.bytes = bytes;
        this.duration = duration;
        this.netType = netType;
        this.totalBytes = totalBytes;
        this.timestamp = timestamp;
    }

    /**
     * Read order must match writeToParcel.
     */
    protected CapacityMeasurement(Parcel in) {
        lat = in.readDouble();
        lon = in.readDouble();
        acc = in.readDouble();
        bytes = in.readInt();
        duration = in.readInt();
        netType = in.readInt();
        totalBytes = in.readLong();
        timestamp = in.readLong();
    }

    public static final Creator<CapacityMeasurement> CREATOR = new Creator<CapacityMeasurement>() {
        @Override
        public CapacityMeasurement createFromParcel(Parcel in) {
            return new CapacityMeasurement(in);
        }

        @Override
        public CapacityMeasurement[] newArray(int size) {
            return new CapacityMeasurement[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeDouble(acc);
        dest.writeInt(bytes);
        dest.writeInt(duration);
        dest.writeInt(netType);
        dest.writeLong(totalBytes);
        dest.writeLong(timestamp);
    }

    /**
     * Reads one whole record into this object. At the end of the input this throws EOFException.
     */
    void readFromDataInputStream(DataInput in) throws IOException {
        lat = in.readDouble();
        lon = in.readDouble();
        acc = in.readDouble();
        bytes = in.readInt();
        duration = in.readInt();
        netType = in.readInt();
        totalBytes = in.readLong();
        timestamp = in.readLong();
    }

    /**
     * Reads only the timestamp of the record that starts at the current position. The position
     * is left at the end of that record.
     */
    static long readTimestampFromDataInputStream(DataInput in) throws IOException {
        in.skipBytes(TIMESTAMP_OFFSET);
        return in.readLong();
    }

    /**
     * Appends this record to the given file in the app's files directory.
     */
    void saveToDisk(Context context, String fileName) {
        synchronized (CapacityMeasurement.class) {
            try {
                DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_APPEND));
                try {
                    out.writeDouble(lat);
                    out.writeDouble(lon);
                    out.writeDouble(acc);
                    out.writeInt(bytes);
                    out.writeInt(duration);
                    out.writeInt(netType);
                    out.writeLong(totalBytes);
                    out.writeLong(timestamp);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                Log.w(TAG, e.toString());
            }
        }
    }

    @Override
    public String toString() {
        return "CapacityMeasurement{" +
                "lat=" + lat +
                ", lon=" + lon +
                ", acc=" + acc +
                ", bytes=" + bytes +
                ", duration=" + duration +
                ", netType=" + netType +
                ", totalBytes=" + totalBytes +
                ", timestamp=" + timestamp +
                '}';
    }
}
