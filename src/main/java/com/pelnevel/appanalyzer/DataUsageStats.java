/*
 * Carries a snapshot of cellular and Wi-Fi byte and packet counts, as filled by
 * DataUsageLogic.getStats, so it can be passed across a Parcel.
 */
package com.pelnevel.appanalyzer;

import android.os.Parcel;
import android.os.Parcelable;

public class DataUsageStats implements Parcelable {
	public long cellDlBytes;
	public long cellDlPackets;
	public long cellUlBytes;
	public long cellUlPackets;
	public long wifiDlBytes;
	public long wifiDlPackets;
	public long wifiUlBytes;
	public long wifiUlPackets;

	public DataUsageStats() {
	}

	/**
	 * Must read the fields in exactly the order writeToParcel writes them, since a Parcel is read
	 * by position; adding a field means changing both methods.
	 */
	public DataUsageStats(Parcel in) {
		cellDlBytes = in.readLong();
		cellDlPackets = in.readLong();
		cellUlBytes = in.readLong();
		cellUlPackets = in.readLong();
		wifiDlBytes = in.readLong();
		wifiDlPackets = in.readLong();
		wifiUlBytes = in.readLong();
		wifiUlPackets = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(cellDlBytes);
		dest.writeLong(cellDlPackets);
		dest.writeLong(cellUlBytes);
		dest.writeLong(cellUlPackets);
		dest.writeLong(wifiDlBytes);
		dest.writeLong(wifiDlPackets);
		dest.writeLong(wifiUlBytes);
		dest.writeLong(wifiUlPackets);
	}

	/**
	 * Parcelable requires this static CREATOR to rebuild instances and arrays from a parcel.
	 */
	public static final Parcelable.Creator<DataUsageStats> CREATOR = new Parcelable.Creator<DataUsageStats>() {
		public DataUsageStats createFromParcel(Parcel in) {
			return new DataUsageStats(in);
		}

		public DataUsageStats[] newArray(int size) {
			return new DataUsageStats[size];
		}
	};
}
