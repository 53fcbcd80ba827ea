/*
 * Records one download and one upload measurement (bytes, duration and capacity for each
 * direction) together with the moment the entry was made, and parcels it the same way as
 * WifiConnectionInfo. The public constructor sets the timestamp itself from the wall clock, so it
 * marks when the entry was created rather than a time the caller supplies.
 */
package com.pelnevel.appanalyzer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wifi throughput values, timestamp and capacity values
 */

public class WifiHistoryEntry implements Parcelable {

    public double dlBytes;
    public double dlDuration;
    public double dlCapacity;
    public double ulBytes;
    public double ulDuration;
    public double ulCapacity;
    public long timestamp;

    public WifiHistoryEntry(double dlBytes, double dlDuration, double dlCapacity, double ulBytes, double ulDuration, double ulCapacity) {
        timestamp = Time.getWallClockTimeInMillis();
        this.dlBytes = dlBytes;
        this.dlDuration = dlDuration;
        this.dlCapacity = dlCapacity;
        this.ulBytes = ulBytes;
        this.ulDuration = ulDuration;
        this.ulCapacity = ulCapacity;
    }

    /**
     * Restores the fields in writeToParcel's order, with the timestamp read last as a long. This
     * path does not go through the public constructor, so a parcelled copy keeps its original
     * timestamp and is not restamped.
     */
    protected WifiHistoryEntry(Parcel in) {
        dlBytes = in.readDouble();
        dlDuration = in.readDouble();
        dlCapacity = in.readDouble();
        ulBytes = in.readDouble();
        ulDuration = in.readDouble();
        ulCapacity = in.readDouble();
        timestamp = in.readLong();
    }

    public static final Creator<WifiHistoryEntry> CREATOR = new Creator<WifiHistoryEntry>() {
        @Override
        public WifiHistoryEntry createFromParcel(Parcel in) {
            return new WifiHistoryEntry(in);
        }

        @Override
        public WifiHistoryEntry[] newArray(int size) {
            return new WifiHistoryEntry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(dlBytes);
        dest.writeDouble(dlDuration);
        dest.writeDouble(dlCapacity);
        dest.writeDouble(ulBytes);
        dest.writeDouble(ulDuration);
        dest.writeDouble(ulCapacity);
        dest.writeLong(timestamp);
    }

    @Override
    public String toString() {
        return "WifiHistoryEntry{" +
                "dlBytes=" + dlBytes +
                ", dlDuration=" + dlDuration +
                ", dlCapacity=" + dlCapacity +
                ", ulBytes=" + ulBytes +
                ", ulDuration=" + ulDuration +
                ", ulCapacity=" + ulCapacity +
                ", timestamp=" + timestamp +
                '}';
    }

}
