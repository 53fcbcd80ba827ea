/*
 * Keeps cumulative cellular, Wi-Fi and device-wide byte and packet counts that survive resets of
 * the platform's interface counters, and stores them in a private SharedPreferences file. The
 * constructor loads the stored timestamps and builds the shared DataUsage objects. update(mode)
 * then runs at most once per collection interval for each mode: it reads live counters, folds them
 * into stored base and current values through updateCounter, commits the edits in one step and
 * passes any changed DataUsage to the reporter. The preference handle, timestamps and DataUsage
 * objects are all static, so the static accessors read what the most recently constructed instance
 * loaded and need one to exist first.
 */
package com.pelnevel.appanalyzer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Build;

/**
 * Detects data usage and contains data usage objects.
 */
class DataUsageLogic {

	private static final String TAG = "DataUsageLogic";

	/**
	 * Receives the wlan or cell DataUsage object whenever one of its counters was stored.
	 */
	private Reporter reporter;

	/**
	 * Static and reassigned by each constructor call, so all instances and the static accessors
	 * share one preference handle.
	 */
	private static SharedPreferences dataUsageSharedPreferences;

	// timestamps of the last counter updates in ms
	private static long lastWlanUpdate, lastCellUpdate, lastTotalUpdate;

	/**
	 * Running totals exposed to other code, created in initializeDataUsageObject and adjusted in
	 * place by updateCounter; the Wi-Fi object is created only below API 28.
	 */
	private static DataUsage cellDataUsage, wlanDataUsage;


	DataUsageLogic(Context context, Reporter reporter) {
		this.reporter = reporter;
		// Mode 0 is Context.MODE_PRIVATE. Missing timestamps default to 0, so the first update on
		// a fresh install is never throttled.
		dataUsageSharedPreferences = context.getSharedPreferences("PelnevelTrafficMonitorDataUsage", 0);
		lastWlanUpdate = dataUsageSharedPreferences.getLong("last_wlan_update", 0);
		lastCellUpdate = dataUsageSharedPreferences.getLong("last_cell_update", 0);
		lastTotalUpdate = dataUsageSharedPreferences.getLong("last_total_update", 0);


		// Must follow the timestamp loads, since the DataUsage objects are stamped with
		// lastCellUpdate and lastWlanUpdate.
		initializeDataUsageObjects();
	}

	/**
	 * Updates wlan counters. Should be called only when mode is WIFI
	 *
	 * @param dataUsageSharedPreferencesEditor editor
	 */
	private void updateWlan(SharedPreferences.Editor dataUsageSharedPreferencesEditor) {

		boolean wlanTxUpdated = false;
		boolean wlanRxUpdated = false;
		// Wi-Fi counters are read only below API 28; on newer releases both flags stay false, so
		// nothing is written or reported.
		if (Build.VERSION.SDK_INT < 28) {
			wlanTxUpdated = updateCounter(dataUsageSharedPreferencesEditor, "wifi_tx",
					InterfaceStats.getWifiTxBytes(), InterfaceStats.getWifiTxPackets());
			wlanRxUpdated = updateCounter(dataUsageSharedPreferencesEditor, "wifi_rx",
					InterfaceStats.getWifiRxBytes(), InterfaceStats.getWifiRxPackets());
		}
		// The timestamp advances only when at least one direction was stored, so a zero reading
		// leaves the next call free to try again.
		if (wlanRxUpdated || wlanTxUpdated) {
			lastWlanUpdate = Time.getWallClockTimeInMillis();
			dataUsageSharedPreferencesEditor.putLong("last_wlan_update", lastWlanUpdate);

			reporter.report(wlanDataUsage);
		}
	}


	/**
	 * Updates cell counters. Should be called only when mode is CELL
	 *
	 * @param dataUsageSharedPreferencesEditor editor
	 */
	private void updateCell(SharedPreferences.Editor dataUsageSharedPreferencesEditor) {

		// try to fetch data only once a day
		long lastUpdate = dataUsageSharedPreferences.getLong("last_cell_update", 0);
		// Uses the persisted timestamp rather than the field; update() has already checked the
		// field against the same interval, so this differs only if the two disagree.
		if (lastUpdate + StaticSettings.DataUsageLogic.COLLECTION_INTERVAL > Time.getWallClockTimeInMillis()) {
			return;
		}

		boolean cellTxUpdated = updateCounter(dataUsageSharedPreferencesEditor, "cellular_tx",
				InterfaceStats.getCellularTxBytes(), InterfaceStats.getCellularTxPackets());
		boolean cellRxUpdated = updateCounter(dataUsageSharedPreferencesEditor, "cellular_rx",
				InterfaceStats.getCellularRxBytes(), InterfaceStats.getCellularRxPackets());

		if (cellRxUpdated || cellTxUpdated) {
			lastCellUpdate = Time.getWallClockTimeInMillis();
			dataUsageSharedPreferencesEditor.putLong("last_cell_update", lastCellUpdate);

			reporter.report(cellDataUsage);
		}
	}


	/**
	 * Throttled by its own timestamp, separate from the cell one. It advances that timestamp even
	 * when both readings were zero and nothing was stored, and reports nothing because no
	 * DataUsage object holds totals.
	 */
	private void updateTotal(SharedPreferences.Editor dataUsageSharedPreferencesEditor) {
		if (lastTotalUpdate + StaticSettings.DataUsageLogic.COLLECTION_INTERVAL > Time.getWallClockTimeInMillis())
			return;

		updateCounter(dataUsageSharedPreferencesEditor, "total_tx",
				TrafficStats.getTotalTxBytes(), TrafficStats.getTotalTxPackets());
		updateCounter(dataUsageSharedPreferencesEditor, "total_rx",
				TrafficStats.getTotalRxBytes(), TrafficStats.getTotalRxPackets());

		lastTotalUpdate = Time.getWallClockTimeInMillis();
		dataUsageSharedPreferencesEditor.putLong("last_total_update", lastTotalUpdate);
	}


	/**
	 * Synchronized with this instance's byte getters so they never interleave with an update.
	 * Returns early when the given mode ran within COLLECTION_INTERVAL; other modes skip that
	 * check and just commit an empty editor. commit() writes synchronously before returning, and
	 * the lint suppression silences the hint to prefer apply().
	 */
	@SuppressLint("ApplySharedPref")
	public synchronized void update(InterfaceStats.Mode mode) {


		// don't update data usage too often
        if (mode == InterfaceStats.Mode.CELL && (lastCellUpdate + StaticSettings.DataUsageLogic.COLLECTION_INTERVAL > Time.getWallClockTimeInMillis())
                || mode == InterfaceStats.Mode.WIFI && (lastWlanUpdate + StaticSettings.DataUsageLogic.COLLECTION_INTERVAL > Time.getWallClockTimeInMillis()))
			return;

		// Every change below goes into this one editor, so a single commit stores counters and
		// timestamps together.
		SharedPreferences.Editor dataUsageSharedPreferencesEditor
				= dataUsageSharedPreferences.edit();

		// Cellular mode also refreshes the device-wide totals, subject to their own interval.
		if (mode == InterfaceStats.Mode.CELL) {
			updateCell(dataUsageSharedPreferencesEditor);
			updateTotal(dataUsageSharedPreferencesEditor);
		}

		if (mode == InterfaceStats.Mode.WIFI)
			updateWlan(dataUsageSharedPreferencesEditor);

		dataUsageSharedPreferencesEditor.commit();
	}


	/**
	 * Update single counter. If current counter is bigger than counter to be set counter is assumed reset and base
	 * counter is updated with current counter
	 *
	 * @param dataUsageSharedPreferencesEditor editor
	 * @param prefix                           shared preferences prefix
	 * @param bytes                            current bytes
	 * @param packets                          current packets
	 * @return true if updated
	 */
	private boolean updateCounter(SharedPreferences.Editor dataUsageSharedPreferencesEditor,
								  String prefix, long bytes, long packets) {

		// don't change counters if no bytes are reported
		if (bytes <= 0)
			return false;

		// Each prefix owns four keys: a base that accumulates values from before counter resets,
		// and the last raw reading. Values are read from stored preferences, not from the pending
		// editor, so a second call for the same prefix before commit would still see the old
		// values.
		long t_base_bytes = dataUsageSharedPreferences.getLong(prefix + "_base_bytes", 0);
		long t_base_packets = dataUsageSharedPreferences.getLong(prefix + "_base_packets", 0);

		long t_current_bytes = dataUsageSharedPreferences.getLong(prefix + "_current_bytes", 0);
		long t_current_packets = dataUsageSharedPreferences.getLong(prefix + "_current_packets", 0);

		// A drop in both bytes and packets counts as a counter reset, and the last reading is
		// folded into the base. Example: base 0, stored 1000 bytes and 10 packets, new reading 200
		// and 3 gives base 1000 and 10, current 200 and 3, and a reported total of 1200 and 13. If
		// only one of the two drops, the base stays as it was.
		if (t_current_bytes > bytes && t_current_packets > packets) {
			t_base_bytes += t_current_bytes;
			t_base_packets += t_current_packets;
		}
		t_current_bytes = bytes;
		t_current_packets = packets;

		dataUsageSharedPreferencesEditor.putLong(prefix + "_base_bytes", t_base_bytes);
		dataUsageSharedPreferencesEditor.putLong(prefix + "_base_packets", t_base_packets);
		dataUsageSharedPreferencesEditor.putLong(prefix + "_current_bytes", t_current_bytes);
		dataUsageSharedPreferencesEditor.putLong(prefix + "_current_packets", t_current_packets);

		// update objects only if success
		switch (prefix) {
			// The total_tx and total_rx prefixes match no case, so for them only the stored keys
			// change.
			case "cellular_tx":
				cellDataUsage.updateUlCounters(t_base_bytes + t_current_bytes, t_base_packets + t_current_packets);
				break;
			case "cellular_rx":
				cellDataUsage.updateDlCounters(t_base_bytes + t_current_bytes, t_base_packets + t_current_packets);
				break;
			case "wifi_tx":
				wlanDataUsage.updateUlCounters(t_base_bytes + t_current_bytes, t_base_packets + t_current_packets);
				break;
			case "wifi_rx":
				wlanDataUsage.updateDlCounters(t_base_bytes + t_current_bytes, t_base_packets + t_current_packets);
				break;
		}


		return true;
	}


	/**
	 * Sets values to DataUsage object from SharedPreferences
	 *
	 * @param technology cell (0) or wifi (1)
	 * @param update     timestamp of update in ms
	 */
	private void initializeDataUsageObject(short technology, long update) {

		// Allocates a fresh object on each call and replaces the static one. A technology other
		// than 0 or 1 leaves both objects untouched and reads nothing.
		DataUsage dataUsage = new DataUsage();
		String prefix;

		if (technology == 0) {
			cellDataUsage = dataUsage;
			prefix = "cellular";
		} else if (technology == 1) {
			wlanDataUsage = dataUsage;
			prefix = "wifi";
		} else
			return;

		// Keys are built as prefix, direction and suffix, which gives the same names updateCounter
		// writes for prefixes such as cellular_tx.
		long bytes_tx_base = dataUsageSharedPreferences.getLong(prefix + "_tx_base_bytes", 0);
		long packets_tx_base = dataUsageSharedPreferences.getLong(prefix + "_tx_base_packets", 0);

		long bytes_rx_base = dataUsageSharedPreferences.getLong(prefix + "_rx_base_bytes", 0);
		long packets_rx_base = dataUsageSharedPreferences.getLong(prefix + "_rx_base_packets", 0);

		long bytes_tx_current = dataUsageSharedPreferences.getLong(prefix + "_tx_current_bytes", 0);
		long packets_tx_current = dataUsageSharedPreferences.getLong(prefix + "_tx_current_packets", 0);

		long bytes_rx_current = dataUsageSharedPreferences.getLong(prefix + "_rx_current_bytes", 0);
		long packets_rx_current = dataUsageSharedPreferences.getLong(prefix + "_rx_current_packets", 0);

		// Same base plus current sums that updateCounter passes to the DataUsage objects, so
		// restored and updated totals agree.
		long dl_bytes = bytes_rx_base + bytes_rx_current;
		long dl_packets = packets_rx_base + packets_rx_current;
		long ul_bytes = bytes_tx_base + bytes_tx_current;
		long ul_packets = packets_tx_base + packets_tx_current;

		dataUsage.setValues(technology, update, dl_bytes, dl_packets, ul_bytes, ul_packets);
	}


	/**
	 * Initializes member dataUsage objects with values in dataUsageSharedPreferences
	 */
	void initializeDataUsageObjects() {
		initializeDataUsageObject((short) 0, lastCellUpdate);
		// Below API 28 only; on newer releases wlanDataUsage stays unset unless it was set
		// earlier.
		if (Build.VERSION.SDK_INT < 28) {
			initializeDataUsageObject((short) 1, lastWlanUpdate);
		}
	}


	/**
	 * Adds the stored base to the larger of the live counter and the last stored reading, so the
	 * result never drops below what was recorded. Example: with base 5000 and stored current 800,
	 * a live 1200 gives 6200, while a live 300 after a reset gives 5800 until the next update
	 * folds it in.
	 */
	synchronized long getCellularRxBytes() {
		return dataUsageSharedPreferences.getLong("cellular_rx_base_bytes", 0)
				+ Math.max(InterfaceStats.getCellularRxBytes(),
				dataUsageSharedPreferences.getLong("cellular_rx_current_bytes", 0));
	}

	synchronized long getCellularTxBytes() {
		return dataUsageSharedPreferences.getLong("cellular_tx_base_bytes", 0)
				+ Math.max(InterfaceStats.getCellularTxBytes(),
				dataUsageSharedPreferences.getLong("cellular_tx_current_bytes", 0));
	}

	/**
	 * Same formula for Wi-Fi; the Wi-Fi keys are written only below API 28, so on newer releases
	 * the stored parts stay 0.
	 */
	synchronized long getWifiRxBytes() {
		return dataUsageSharedPreferences.getLong("wifi_rx_base_bytes", 0)
				+ Math.max(InterfaceStats.getWifiRxBytes(),
				dataUsageSharedPreferences.getLong("wifi_rx_current_bytes", 0));
	}

	synchronized long getWifiTxBytes() {
		return dataUsageSharedPreferences.getLong("wifi_tx_base_bytes", 0)
				+ Math.max(InterfaceStats.getWifiTxBytes(),
				dataUsageSharedPreferences.getLong("wifi_tx_current_bytes", 0));
	}

	/**
	 * Same formula with device-wide TrafficStats values, whose stored parts are refreshed only in
	 * cellular mode.
	 */
	synchronized long getTotalRxBytes() {
		return dataUsageSharedPreferences.getLong("total_rx_base_bytes", 0)
				+ Math.max(TrafficStats.getTotalRxBytes(),
				dataUsageSharedPreferences.getLong("total_rx_current_bytes", 0));
	}

	synchronized long getTotalTxBytes() {
		return dataUsageSharedPreferences.getLong("total_tx_base_bytes", 0)
				+ Math.max(TrafficStats.getTotalTxBytes(),
				dataUsageSharedPreferences.getLong("total_tx_current_bytes", 0));
	}


	/**
	 * Sums only stored values for a prefix such as cellular, wifi or total, with no live counter,
	 * so traffic since the last commit is not included.
	 */
	static long getTotalDataUsage(String pname) {

		return dataUsageSharedPreferences.getLong(pname + "_rx_base_bytes", 0)
				+ dataUsageSharedPreferences.getLong(pname + "_tx_base_bytes", 0)
				+ dataUsageSharedPreferences.getLong(pname + "_rx_current_bytes", 0)
				+ dataUsageSharedPreferences.getLong(pname + "_tx_current_bytes", 0);

	}


	/**
	 * 0 selects cellular and 1 selects Wi-Fi below API 28; any other value, and Wi-Fi on API 28
	 * and above, yields null.
	 */
	static DataUsage getDataUsage(short technology) {
		if (technology == 0)
			return cellDataUsage;
		if (technology == 1 && Build.VERSION.SDK_INT < 28)
			return wlanDataUsage;
		return null;
	}


	/**
	 * Returns data usage stats
	 *
	 * @return stats
	 */
	static DataUsageStats getStats() {
		// Reads the static objects, so an instance must have been constructed first. On API 28 and
		// above the Wi-Fi fields keep their default of 0.
		DataUsageStats stats = new DataUsageStats();
		stats.cellDlBytes = cellDataUsage.getDlBytes();
		stats.cellUlBytes = cellDataUsage.getUlBytes();
		stats.cellDlPackets = cellDataUsage.getDlPackets();
		stats.cellUlPackets = cellDataUsage.getUlPackets();
		if (Build.VERSION.SDK_INT < 28) {
			stats.wifiDlBytes = wlanDataUsage.getDlBytes();
			stats.wifiUlBytes = wlanDataUsage.getUlBytes();
			stats.wifiDlPackets = wlanDataUsage.getDlPackets();
			stats.wifiUlPackets = wlanDataUsage.getUlPackets();
		}
		return stats;
	}

}
