/*
 * Holds one cell throughput record: operator codes plus downlink and uplink bytes, duration and
 * capacity, stamped with the wall-clock time when it is built. The record is Parcelable. The
 * Parcel constructor and writeToParcel must keep the same field order (mcc, mnc, the six doubles,
 * then timestamp), since a Parcel stores values without names and a mismatch would shift every
 * later field.
 */
package com.pelnevel.appanalyzer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Cellular throughput values, operator codes, timestamp and capacity values
 */

public class CellHistoryEntry implements Parcelable {

    /**
     * mcc and mnc are strings and may be null; writeString and readString carry a null through a
     * parcel.
     */
    public String mcc;
    public String mnc;
    public double dlBytes;
    public double dlDuration;
    public double dlCapacity;
    public double ulBytes;
    public double ulDuration;
    public double ulCapacity;
    /**
     * Wall-clock ms taken at construction. A copy made from a parcel keeps the sender's value,
     * because the Parcel constructor reads it instead of calling the clock.
     */
    public long timestamp;

    /**
     * The timestamp comes from the wall clock at construction and cannot be passed in.
     */
    public CellHistoryEntry(String mcc, String mnc, double dlBytes, double dlDuration, double dlCapacity, double ulBytes, double ulDuration, double ulCapacity) {
        // Taken before the fields are assigned, so two entries built at once can share the same
        // millisecond.
        timestamp = Time.getWallClockTimeInMillis();
        this.mcc = mcc;
        this.mnc = mnc;
        this.dlBytes = dlBytes;
        this.dlDuration = dlDuration;
        this.dlCapacity = dlCapacity;
        this.ulBytes = ulBytes;
        this.ulDuration = ulDuration;
        this.ulCapacity = ulCapacity;
    }

    /**
     * Read order must match writeToParcel, with the timestamp last.
     */
    protected CellHistoryEntry(Parcel in) {
        mcc = in.readString();
        mnc = in.readString();
        dlBytes = in.readDouble();
        dlDuration = in.readDouble();
        dlCapacity = in.readDouble();
        ulBytes = in.readDouble();
        ulDuration = in.readDouble();
        ulCapacity = in.readDouble();
        // The timestamp is read last because writeToParcel writes it last.
        timestamp = in.readLong();
    }

    public static final Creator<CellHistoryEntry> CREATOR = new Creator<CellHistoryEntry>() {
        @Override
        public CellHistoryEntry createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, so unparceling never restamps the entry.
            return new CellHistoryEntry(in);
        }

        @Override
        public CellHistoryEntry[] newArray(int size) {
            return new CellHistoryEntry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mcc);
        dest.writeString(mnc);
        dest.writeDouble(dlBytes);
        dest.writeDouble(dlDuration);
        dest.writeDouble(dlCapacity);
        dest.writeDouble(ulBytes);
        dest.writeDouble(ulDuration);
        dest.writeDouble(ulCapacity);
        dest.writeLong(timestamp);
    }

}
