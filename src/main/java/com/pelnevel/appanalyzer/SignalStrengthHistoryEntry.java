/*
 * Captures one signal-strength sample with operator codes, technology type, dBm and a wall-clock
 * time taken at construction, and can be passed between Android components as a Parcelable.
 */
package com.pelnevel.appanalyzer;

import android.os.Parcel;
import android.os.Parcelable;

//Entry for signal strength history
public class SignalStrengthHistoryEntry implements Parcelable {
    public long timestamp;
    public String mcc;
    public String mnc;
    public int techType;
    public int dbm;

    /**
     * The timestamp is read at construction rather than passed in.
     */
    public SignalStrengthHistoryEntry(String MCC, String MNC, int techType, int dbm){
        this.timestamp = Time.getWallClockTimeInMillis();
        this.mcc = MCC;
        this.mnc = MNC;
        this.techType = techType;
        this.dbm = dbm;
    }

    @Override
    public String toString() {
        return "MCC: " + mcc +
                ", MNC: " + mnc +
                ", TECH TYPE: " + techType +
                ", DBM: " + dbm +
                ", TIME: " + timestamp;
    }

    /**
     * Fields must be read in the exact order writeToParcel writes them: mcc, mnc, techType, dbm,
     * then timestamp. The timestamp is restored from the parcel, not re-stamped.
     */
    protected SignalStrengthHistoryEntry(Parcel in) {
        mcc = in.readString();
        mnc = in.readString();
        techType = in.readInt();
        dbm = in.readInt();
        timestamp = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mcc);
        dest.writeString(mnc);
        dest.writeInt(techType);
        dest.writeInt(dbm);
        dest.writeLong(timestamp);
    }

    /**
     * Android uses this CREATOR to rebuild entries and arrays from a Parcel.
     */
    public static final Creator<SignalStrengthHistoryEntry> CREATOR = new Creator<SignalStrengthHistoryEntry>() {
        @Override
        public SignalStrengthHistoryEntry createFromParcel(Parcel in) {
            return new SignalStrengthHistoryEntry(in);
        }

        @Override
        public SignalStrengthHistoryEntry[] newArray(int size) {
            return new SignalStrengthHistoryEntry[size];
        }
    };
}
