/*
 * Keeps an in-memory, process-wide log of network measurements in three static lists: cellular
 * throughput, Wi-Fi throughput, and signal strength samples from both radios. The add methods
 * append entries, and the getters hand out the same live lists.
 */
package com.pelnevel.appanalyzer;

import java.util.ArrayList;

/**
 * Used to keep a log of recent network info
 */
class NetworkHistory {

    // cellular DL/UL speeds
    private static ArrayList<CellHistoryEntry> cellHistory = new ArrayList<>();

    // WiFi DL/UL speeds
    private static ArrayList<WifiHistoryEntry> wifiHistory = new ArrayList<>();

    // cellular and WiFi signal strength
    private static ArrayList<SignalStrengthHistoryEntry> signalStrengthHistory = new ArrayList<>();

    /**
     * Appends every call, with no throttling or size limit, so the list grows for the life of the
     * process.
     */
    public static void addCellMeasurement(String mcc, String mnc, double dl_bytes, double dl_duration, double dl_capacity,
                                          double ul_bytes, double ul_duration, double ul_capacity) {
        CellHistoryEntry cellHistoryEntry = new CellHistoryEntry(mcc, mnc, dl_bytes, dl_duration, dl_capacity,
                ul_bytes, ul_duration, ul_capacity);

        cellHistory.add(cellHistoryEntry);
    }

    public static void addWifiMeasurement(double dl_bytes, double dl_duration, double dl_capacity,
                                          double ul_bytes, double ul_duration, double ul_capacity) {
        WifiHistoryEntry wifiHistoryEntry = new WifiHistoryEntry(dl_bytes, dl_duration, dl_capacity, ul_bytes, ul_duration, ul_capacity);
        wifiHistory.add(wifiHistoryEntry);
    }

    /**
     * Cellular signal samples are rate-limited. A sample is kept only when the history is empty or
     * the newest entry is more than 60000 ms (one minute) older on the monotonic clock.
     */
    public static void addSignalStrength(String mcc, String mnc, int type, int dbm) {

        // The newest entry can come from either the cellular or the Wi-Fi method, so a recent
        // Wi-Fi sample also holds back the next cellular one.
        if (signalStrengthHistory.size() == 0 ||
                Time.getMonotonicTimeInMillis() - signalStrengthHistory.get(signalStrengthHistory.size() - 1).timestamp > 60000) {

            SignalStrengthHistoryEntry signalStrengthHistoryEntry = new SignalStrengthHistoryEntry(mcc, mnc, type, dbm);
            signalStrengthHistory.add(signalStrengthHistoryEntry);

        }
    }

    /**
     * Wi-Fi samples skip the one-minute check and are stored with null mcc/mnc and type -1, which
     * marks them apart from cellular entries.
     */
    public static void addWifiSignalStrength(int rssi) {

        SignalStrengthHistoryEntry signalStrengthHistoryEntry = new SignalStrengthHistoryEntry(null, null, -1, rssi);
        signalStrengthHistory.add(signalStrengthHistoryEntry);

    }

    /**
     * Returns the live list rather than a copy, so a caller's changes alter the stored history.
     */
    public static ArrayList<SignalStrengthHistoryEntry> getSignalStrengthHistory() {
        return signalStrengthHistory;
    }

    public static ArrayList<CellHistoryEntry> getCellHistory() {
        return cellHistory;
    }

    public static ArrayList<WifiHistoryEntry> getWifiHistory() {
        return wifiHistory;
    }

}
