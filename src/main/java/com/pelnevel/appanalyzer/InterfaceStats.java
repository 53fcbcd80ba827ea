package com.pelnevel.appanalyzer;

import android.annotation.SuppressLint;
import android.net.TrafficStats;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * A class for getting accurate interface level network usage statistics
 */

public class InterfaceStats {
    private static final String TAG = "InterfaceStats";
    private static final String STATS_PATH_PREFIX = "/sys/class/net/";
    private static final String STATS_PATH_SUFFIX = "/statistics/";
    private static final int MY_UID = android.os.Process.myUid();
    private static String wifiStatsFilePath = null;
    private static String wifiStatsFileFullName;
    private static String wifiRxBytesFileName;
    private static String wifiTxBytesFileName;
    private static String wifiRxPacketsFileName;
    private static String wifiTxPacketsFileName;
    private static String wifiInterface;
    private static String cellInterface;
    private static RandomAccessFile wifiRxBytesFile;
    private static RandomAccessFile wifiTxBytesFile;
    private static RandomAccessFile wifiRxPacketsFile;
    private static RandomAccessFile wifiTxPacketsFile;
    private static boolean reflectionSupported = false; // not supported by default
    private static Method getCellularIfaces;
    private static Method getRxBytes;
    private static Method getTxBytes;
    private static Method getRxPackets;
    private static Method getTxPackets;

    public static Mode mode = Mode.UNKNOWN;

    public enum Mode {
        WIFI,
        CELL,
        HOSTUID,
        UNKNOWN
    }

    /**
     * Initializes the reflected methods, the wifi interface and its statistics files
     * and the cellular interface.
     */

    public static void initialize() {
        // From API 29 the hidden per-interface methods are not looked up, so no cellular interface
        // is found and cellular counts fall back to the TrafficStats mobile totals.
        if (Build.VERSION.SDK_INT >= 29) {
            reflectionSupported = false;
        } else {
            reflectionSupported = initializeReflectedMethods();
        }

        wifiInterface = getWifiInterfaceName();

        try {
            if (wifiInterface != null) {
                // Probes rx_bytes first, and records the stats directory only if it parses to a
                // non-negative number.
                RandomAccessFile procFile = new RandomAccessFile(STATS_PATH_PREFIX + wifiInterface + STATS_PATH_SUFFIX + "rx_bytes", "r");
                if (getProcLong(procFile) >= 0) {
                    wifiStatsFilePath = STATS_PATH_PREFIX + wifiInterface + STATS_PATH_SUFFIX;
                }
                procFile.close();
            }
            // The four counter files are opened once and kept open; getProcLong rewinds them on
            // every read.
            if (wifiStatsFilePath != null) {
                wifiRxBytesFile = new RandomAccessFile(wifiStatsFilePath + "rx_bytes", "r");
                wifiTxBytesFile = new RandomAccessFile(wifiStatsFilePath + "tx_bytes", "r");
                wifiRxPacketsFile = new RandomAccessFile(wifiStatsFilePath + "rx_packets", "r");
                wifiTxPacketsFile = new RandomAccessFile(wifiStatsFilePath + "tx_packets", "r");
            }
        } catch (IOException e) {
            // Clearing the path stops later runs of this block from reopening files; a counter
            // whose file did not open stays null and reads as -1.
            Log.d(TAG, "WiFi stat file(s) couldn't be opened: " + e.toString());
            wifiStatsFilePath = null;
        }

        // This must run after reflectionSupported is set, because the interface list comes from a
        // reflected method.
        updateCellularInterface();
    }

    /**
     * Gets received bytes using the current mode
     *
     * @return Rx bytes
     */
    public static long getRxBytes() {
        // Mode is read on every call, so changing it takes effect on the next read. UNKNOWN, and
        // any unlisted value, uses device-wide totals.
        switch (mode) {
            case WIFI:
                return getWifiRxBytes();
            case CELL:
                return getCellularRxBytes();
            case HOSTUID:
                // HOSTUID counts only traffic of this app's own uid.
                return TrafficStats.getUidRxBytes(MY_UID);
            default:
                return TrafficStats.getTotalRxBytes();
        }
    }

    /**
     * Gets transferred bytes using the current mode
     *
     * @return Tx bytes
     */
    public static long getTxBytes() {
        switch (mode) {
            case WIFI:
                return getWifiTxBytes();
            case CELL:
                return getCellularTxBytes();
            case HOSTUID:
                return TrafficStats.getUidTxBytes(MY_UID);
            default:
                return TrafficStats.getTotalTxBytes();
        }
    }

    /**
     * Returns received packets using the current mode
     *
     * @return Rx packets
     */
    public static long getRxPackets() {
        switch (mode) {
            case WIFI:
                return getWifiRxPackets();
            case CELL:
                return getCellularRxPackets();
            case HOSTUID:
                return TrafficStats.getUidRxPackets(MY_UID);
            default:
                return TrafficStats.getTotalRxPackets();
        }
    }

    /**
     * Returns transferred packets using the current mode
     *
     * @return Tx packets
     */
    public static long getTxPackets() {
        switch (mode) {
            case WIFI:
                return getWifiTxPackets();
            case CELL:
                return getCellularTxPackets();
            case HOSTUID:
                return TrafficStats.getUidTxPackets(MY_UID);
            default:
                return TrafficStats.getTotalTxPackets();
        }
    }

    /**
     * Returns received bytes using the given interface name
     *
     * @param iface Name of the interface
     * @return Rx bytes
     */
    public static long getRxBytes(String iface) {
        // Returns -1 if the reflected call throws an access or invocation error.
        return invokeReflectedMethod(getRxBytes, iface);
    }

    /**
     * Returns transferred bytes using the given interface name
     *
     * @param iface Name of the interface
     * @return Tx bytes
     */
    public static long getTxBytes(String iface) {
        return invokeReflectedMethod(getTxBytes, iface);
    }

    /**
     * Returns received packets using the given interface name
     *
     * @param iface Name of the interface
     * @return Rx packets
     */
    public static long getRxPackets(String iface) {
        return invokeReflectedMethod(getRxPackets, iface);
    }

    /**
     * Returns transferred packets using the given interface name
     *
     * @param iface Name of the interface
     * @return Tx packets
     */
    public static long getTxPackets(String iface) {
        return invokeReflectedMethod(getTxPackets, iface);
    }

    /**
     * Returns received bytes by the active cellular interface
     *
     * @return Rx bytes
     */
    public static long getCellularRxBytes() {
        // The interface is cached and looked up only while it is null; once set it is not
        // re-checked here.
        if (cellInterface == null) {
            updateCellularInterface();
        }

        if (cellInterface != null) {
            return getRxBytes(cellInterface);
        } else {
            // Used when no cellular interface is known, for example when reflection is
            // unsupported.
            return TrafficStats.getMobileRxBytes();
        }
    }

    /**
     * Returns transferred bytes by the active cellular interface
     *
     * @return Tx bytes
     */
    public static long getCellularTxBytes() {
        if (cellInterface == null) {
            updateCellularInterface();
        }

        if (cellInterface != null) {
            return getTxBytes(cellInterface);
        } else {
            return TrafficStats.getMobileTxBytes();
        }
    }

    /**
     * Returns transferred packets by the active cellular interface
     *
     * @return Tx packets
     */
    public static long getCellularTxPackets() {
        if (cellInterface == null) {
            updateCellularInterface();
        }

        if (cellInterface != null) {
            return getTxPackets(cellInterface);
        } else {
            return TrafficStats.getMobileTxPackets();
        }
    }

    /**
     * Returns received packets by the active cellular interface
     *
     * @return Rx packets
     */
    public static long getCellularRxPackets() {
        if (cellInterface == null) {
            updateCellularInterface();
        }

        if (cellInterface != null) {
            return getRxPackets(cellInterface);
        } else {
            return TrafficStats.getMobileRxPackets();
        }
    }

    /**
     * Returns received bytes by the active wifi interface
     *
     * @return Rx bytes
     */
    static long getWifiRxBytes() {
        // From API 28, wifi is derived as total minus mobile, so it includes any non-mobile
        // interface. Example: total 1000 and mobile 300 give 700.
        if (Build.VERSION.SDK_INT >= 28) {
            long mobileBytes = TrafficStats.getMobileRxBytes();
            long totalBytes = TrafficStats.getTotalRxBytes();
            return totalBytes - mobileBytes;
        }

        // Below API 28 this uses the reflected per-interface counter if available, otherwise the
        // sysfs file, which reads -1 if it never opened.
        return reflectionSupported ? getRxBytes(wifiInterface) : getProcLong(wifiRxBytesFile);
    }

    /**
     * Returns transferred bytes by the active wifi interface
     *
     * @return Tx bytes
     */
    static long getWifiTxBytes() {
        if (Build.VERSION.SDK_INT >= 28) {
            long mobileBytes = TrafficStats.getMobileTxBytes();
            long totalBytes = TrafficStats.getTotalTxBytes();
            return totalBytes - mobileBytes;
        }

        return reflectionSupported ? getTxBytes(wifiInterface) : getProcLong(wifiTxBytesFile);
    }

    /**
     * Returns received packets by the active wifi interface
     *
     * @return Rx packets
     */
    static long getWifiRxPackets() {
        if (Build.VERSION.SDK_INT >= 28) {
            long mobilePackets = TrafficStats.getMobileRxPackets();
            long totalPackets = TrafficStats.getTotalRxPackets();
            return totalPackets - mobilePackets;
        }

        return reflectionSupported ? getRxPackets(wifiInterface) : getProcLong(wifiRxPacketsFile);
    }

    /**
     * Returns transferred packets by the active wifi interface
     *
     * @return Tx packets
     */
    static long getWifiTxPackets() {
        if (Build.VERSION.SDK_INT >= 28) {
            long mobilePackets = TrafficStats.getMobileTxPackets();
            long totalPackets = TrafficStats.getTotalTxPackets();
            return totalPackets - mobilePackets;
        }

        return reflectionSupported ? getTxPackets(wifiInterface) : getProcLong(wifiTxPacketsFile);
    }

    /**
     * Returns total transferred bytes of this device
     *
     * @return All Tx bytes
     */
    static long getTotalTxBytes() {
        return TrafficStats.getTotalTxBytes();
    }

    /**
     * Returns total received bytes of this device
     *
     * @return All Rx bytes
     */
    static long getTotalRxBytes() {
        return TrafficStats.getTotalRxBytes();
    }

    /**
     * Returns total transferred packets of this device
     *
     * @return All Tx packets
     */
    static long getTotalTxPackets() {
        return TrafficStats.getTotalTxPackets();
    }

    /**
     * Returns total received packets of this device
     *
     * @return All Rx packets
     */
    static long getTotalRxPackets() {
        return TrafficStats.getTotalRxPackets();
    }


    /**
     * Returns result of the given method
     *
     * @param method Method to be invoked
     * @param iface  Interface name
     * @return long result of given method with given interface name. -1 if exceptions occur
     */
    private static long invokeReflectedMethod(Method method, String iface) {
        try {
            // The static hidden method takes a null receiver, and its boxed result is unboxed to
            // long.
            return (Long) method.invoke(null, iface);
        } catch (IllegalAccessException e) {
            Log.w(TAG, e.toString());
        } catch (InvocationTargetException e) {
            Log.w(TAG, e.toString());
        }
        return -1;
    }

    /**
     * Tries to reflect methods in TrafficStats that are used for getting accurate data
     * using specific interface name.
     *
     * @return True if reflection succeeded
     */
    @SuppressLint("SoonBlockedPrivateApi")
    private static boolean initializeReflectedMethods() {
        try {
            // All five methods must resolve; a single NoSuchMethodException makes the whole
            // reflection path unsupported.
            getCellularIfaces = TrafficStats.class.getDeclaredMethod("getMobileIfaces");
            getCellularIfaces.setAccessible(true);

            getRxBytes = TrafficStats.class.getDeclaredMethod("getRxBytes", String.class);
            getRxBytes.setAccessible(true);

            getTxBytes = TrafficStats.class.getDeclaredMethod("getTxBytes", String.class);
            getTxBytes.setAccessible(true);

            getRxPackets = TrafficStats.class.getDeclaredMethod("getRxPackets", String.class);
            getRxPackets.setAccessible(true);

            getTxPackets = TrafficStats.class.getDeclaredMethod("getTxPackets", String.class);
            getTxPackets.setAccessible(true);

            // Reflection wasn't successful if any method returns null
            return (getRxBytes.invoke(null, "") != null &&
                    getRxPackets.invoke(null, "") != null &&
                    getTxBytes.invoke(null, "") != null &&
                    getTxPackets.invoke(null, "") != null &&
                    getCellularIfaces.invoke(null) != null);
        } catch (IllegalAccessException e) {
            Log.w(TAG, e.toString());
            return false;
        } catch (InvocationTargetException e) {
            Log.w(TAG, e.toString());
            return false;
        } catch (NoSuchMethodException e) {
            Log.w(TAG, e.toString());
            return false;
        }
    }

    /**
     * Determines and returns the name of the wifi interface
     *
     * @return Name of the wifi interface
     */
    @SuppressLint("PrivateApi")
    public static String getWifiInterfaceName() {
        // From API 29 this default is returned without any lookup.
        String wifiInterface = "wlan0"; // Default
        if (Build.VERSION.SDK_INT >= 29) {
            return wifiInterface;
        }

        try {
            // Reads the wifi.interface property through reflection; any failure falls back to
            // running getprop.
            Class<?> serviceManagerClass = Class.forName("android.os.SystemProperties");
            Method getDeclaredMethod = serviceManagerClass.getDeclaredMethod("get", new Class<?>[]{String.class});
            getDeclaredMethod.setAccessible(true);
            wifiInterface = (String) getDeclaredMethod.invoke(null, "wifi.interface");
        } catch (Exception e) {
            BufferedReader in = null;
            try {
                Process process = Runtime.getRuntime().exec(new String[]{"/system/bin/getprop", "wifi.interface"});
                in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // readLine returns null if getprop prints nothing, and initialize then opens no
                // wifi files.
                wifiInterface = in.readLine();
                in.close();
            } catch (Exception e2) {
                Log.w(TAG, "Failed to execute /system/bin/getprop: " + e2.toString());
            } finally {
                try {
                    if (in != null)
                        in.close();
                } catch (Exception e1) {
                    Log.w(TAG, e1.toString());
                }
            }
        }
        return wifiInterface;
    }

    /**
     * Updates the name of the cellular interface currently in use, if reflection is supported.
     */
    static void updateCellularInterface() {
        // When reflection is unsupported this array is empty and cellInterface keeps its previous
        // value.
        String[] interfaces = getCellularIfacesIfReflectionIsSupported();
        for (String cellInterfaceCandidate : interfaces) {
            try {
                NetworkInterface cellularNetworkInterface = NetworkInterface.getByName(cellInterfaceCandidate);

                // The first candidate that exists and is up wins. If none is up, the previous
                // interface is kept.
                if (cellularNetworkInterface != null && cellularNetworkInterface.isUp()) {
                    cellInterface = cellInterfaceCandidate;
                    return;
                }
            } catch (SocketException e) {
                Log.w(TAG, "Couldn't get interface by name: " + e.toString());
            }
        }
    }

    /**
     * Returns cellular interfaces if reflection is supported, otherwise an empty String[].
     *
     * @return String[]
     */
    private static String[] getCellularIfacesIfReflectionIsSupported() {
        if (reflectionSupported) {
            try {
                return (String[]) getCellularIfaces.invoke(null);
            } catch (Exception e) {
                Log.w(TAG, "Couldn't get cellular interfaces: " + e.toString());
            }
        }
        return new String[0];
    }

    /**
     * Returns first line read from given RandomAccessFile as long.
     *
     * @param f RandomAccessFile to read from
     * @return Method returns -1 if given RandomAccessFile reference is null, an IOException occurs
     * or the line can't be parsed.
     */
    private static long getProcLong(RandomAccessFile f) {
        if (f == null) {
            return -1;
        }

        try {
            // Rewinding lets the same open handle be read again on each call.
            f.seek(0);
            String line = f.readLine();
            // At end of file readLine returns null, and parseLong then throws
            // NumberFormatException, which gives -1.
            return Long.parseLong(line);
        } catch (IOException ioe) {
            Log.w(TAG, "Couldn't read file: " + ioe.toString());
            return -1;
        } catch (NumberFormatException nfe) {
            Log.w(TAG, "Couldn't parse read value: " + nfe.toString());
            return -1;
        }
    }

    /**
     * Returns the current mode as string.
     *
     * @param mode current mode within the enum
     * @return current mode as string.
     */
    public static String getModeString(Mode mode) {
        // WIFI maps to "wlan", not "wifi".
        switch (mode) {
            case WIFI:
                return "wlan";
            case CELL:
                return "cell";
            case HOSTUID:
                return "hostuid";
            case UNKNOWN:
                return "unknown";
            default:
                return "unknown";
        }
    }
}
