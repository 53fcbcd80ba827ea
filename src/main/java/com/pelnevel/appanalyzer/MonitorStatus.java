/*
 * Holds whether monitoring is enabled, when it was last started and stopped, and an installation
 * id. It can be passed between components as a Parcelable. Start and stop changes are also written
 * to shared preferences under Util's shared write lock, while the installation id travels only
 * inside the parcel. The private Parcel constructor must read fields in the same order
 * writeToParcel writes them.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

public class MonitorStatus implements Parcelable {
	private boolean monitoringEnabled;
	private long monitoringStarted;
	private long monitoringStopped;
	private String installationId = null;

	public MonitorStatus(boolean monitoringEnabled, long monitoringStarted, long monitoringStopped) {
		this.monitoringEnabled = monitoringEnabled;
		this.monitoringStarted = monitoringStarted;
		this.monitoringStopped = monitoringStopped;
	}

	/**
	 * The read order (int flag, start, stop, id) mirrors writeToParcel exactly; reordering either
	 * side corrupts every field after the change.
	 */
	private MonitorStatus(Parcel in) {
		monitoringEnabled = in.readInt() != 0;
		monitoringStarted = in.readLong();
		monitoringStopped = in.readLong();
		installationId = in.readString();
	}

	/**
	 * Updates the in-memory fields first, then persists them with a synchronous commit while
	 * holding the write lock. Any exception is swallowed, so memory and storage can disagree after
	 * a failure; finally always releases the lock.
	 */
	public void setMonitoringStopped(long t, Context c) {
		monitoringStopped = t;
		monitoringEnabled = false;

		try {
			Util.sharedPreferencesWriteLock.lockWrite();
			SharedPreferences.Editor spe = Util.getSharedpreferences(c).edit();
			spe.putLong("monitoringStopped", t);
			spe.putBoolean("monitoringEnabled", false);
			spe.commit();
		} catch (Exception e) {

		} finally {
			Util.sharedPreferencesWriteLock.unlockWrite();
		}
	}

	/**
	 * Same pattern as setMonitoringStopped, but apply queues the write asynchronously instead of
	 * blocking until it is stored.
	 */
	public void setMonitoringStarted(long t, Context c) {
		monitoringStarted = t;
		monitoringEnabled = true;

		try {
			Util.sharedPreferencesWriteLock.lockWrite();
			SharedPreferences.Editor spe = Util.getSharedpreferences(c).edit();
			spe.putLong("monitoringStarted", t);
			spe.putBoolean("monitoringEnabled", true);
			spe.apply();
		} catch (Exception e) {

		} finally {
			Util.sharedPreferencesWriteLock.unlockWrite();
		}
	}



	public void setInstallationId(String installationId) {
		this.installationId = installationId;
	}

	public boolean isMonitoringEnabled() {
		return monitoringEnabled;
	}

	public long getMonitoringStarted() {
		return monitoringStarted;
	}

	public long getMonitoringStopped() {
		return monitoringStopped;
	}

	public String getInstallationId() {
		return installationId;
	}

	public static final Parcelable.Creator<MonitorStatus> CREATOR
			= new Parcelable.Creator<MonitorStatus>() {
		@Override
		public MonitorStatus createFromParcel(Parcel in) {
			return new MonitorStatus(in);
		}

		@Override
		public MonitorStatus[] newArray(int size) {
			return new MonitorStatus[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel has no boolean writer used here, so the flag is encoded as 1 or 0 and decoded as
		// non-zero.
		dest.writeInt(monitoringEnabled ? 1 : 0);
		dest.writeLong(monitoringStarted);
		dest.writeLong(monitoringStopped);
		dest.writeString(installationId);
	}

	@Override
	public String toString() {
		return "Monitoring enabled: " + monitoringEnabled + ", Monitoring started: " + monitoringStarted + ", Monitoring stopped: " + monitoringStopped;
	}
}
