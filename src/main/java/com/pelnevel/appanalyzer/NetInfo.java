package com.pelnevel.appanalyzer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.RequiresApi;

import java.util.concurrent.locks.ReentrantLock;

/**
 * NetInfo exposes network (mobile and wifi) information via a static
 * API. Collected data includes following properties:<br/>
 * <ul>
 *   <li>{@link #getNetworkMcc()} network MCC (like 244 for Finland)
 *   <li>{@link #getNetworkMnc()} network MNC (like 3 for Radiolinja)
 *   <li>{@link #getSubscriberMcc()} SIM MCC (like 244 for Finland)
 *   <li>{@link #getSubscriberMnc()} SIM MNC (like 3 for Radiolinja)
 *   <li>{@link #getSimOperatorName()} SIM operator name (Radiolinja 240)
 *   <li>{@link #getSimCount()} 0 on Marshmallow or older, otherwise 1 for single SIM and 2 for dual SIM phone
 *   <li>{@link #isRoaming()} returns if phone is considered to be roaming or not (mobile phone could have roaming setting on / off)
 *   <li>{@link #getSSID()} WiFi SSID, should be network name or "<unknown ssid>"
 *   <li>{@link #getBSSID()} access point mac address, used to uniquely identify and resolve location of the AP
 *   <li>{@link #getWifiLinkSpeed()} WiFi link speed in Mbps
 *   <li>{@link #isWifiConnected()} is wifi connected
 *   <li>{@link #getLastNetworkType()} get last know network type like
 *              TelephonyManager.NETWORK_TYPE_UMTS or NETWORK_TYPE_GPRS
 * </ul>
 * <p>
 * It is expected that {@link #setTelephonyManager(TelephonyManager)} is injected.
 * On API 24+ NetInfo listens default network changes to keep internal values updated.
 * NetInfo also keeps track of WiFi info and last known network type.
 */
@SuppressWarnings({"deprecation", "WeakerAccess", "unused"})
class NetInfo {

    private static final String TAG = "NetInfo";
    private static final long WIFI_UPDATE_INTERVAL = 30000L;

    // Return values of isRoaming; UNKNOWN is returned when no TelephonyManager is set.
    static final int UNKNOWN   = 0;
    static final int NOT_ROAMING  = 1;
    static final int ROAMING   = 2;

    // Return values of getSimCount; 0 means the count was not checked.
    static final int SINGLE_SIM   = 1;
    static final int MULTI_SIM    = 2;

    private static TelephonyManager telephonyManager;
    private static WifiManager wifiManager;
    private static ConnectivityManager connectivityManager;
    private static WifiInfo wifiInfo;

    private static String netMccMnc = "";
    private static int netMccInt = -1;
    private static int netMncInt = -1;
    private static String subMccMnc = "";
    private static int subMccInt = -1;
    private static int subMncInt = -1;
    private static long lastWifiUpdate = 0;

    // -1 is a distinct state from NETWORK_TYPE_UNKNOWN: it makes getLastNetworkType ask
    // TelephonyManager directly while cell is connected.
    static volatile int lastNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    static volatile boolean wifiConnected = false;
    static volatile boolean cellConnected = false;

    static String netMcc = "";
    static String netMnc = "";
    static String subMcc = "";
    static String subMnc = "";
    static String nrState = "";

    // Cell info
    static long cellInfoUpdated = 0L;
    static int areaCode = -1;
    static long cellId = -1;  // mCID in GSM, nci in 5G (48 bit)
    static long cellIdSecondary = -1;  // secondary cell identifier, -1 if not set
    static int cellTechType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    // Integer.MAX_VALUE marks signal strength and ARFCN as not known, matching the WiFi getters.
    static int signalStrength = Integer.MAX_VALUE;
    static int arfcn = Integer.MAX_VALUE;  // EARFCN in LTE, NRARFCN in 5G NR
    static String cellMCC = "";
    static String cellMNC = "";

    // Per instance, unlike the static network state, so each instance tracks its own SIM change.
    private boolean simChanged = false;  // sim changed since last check

    private static final ReentrantLock mutex = new ReentrantLock();

    /**
     * @param context any context will do
     */
    NetInfo(Context context) {
        // WifiManager is taken from the application context so the caller's context is not held in
        // a static field.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Each constructed instance registers its own callback, while the state it updates is
        // static and shared by all instances.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && connectivityManager != null) {
            connectivityManager.registerDefaultNetworkCallback(new ConnectivityListener(this));
        }
        // Forced so the flags are filled once even on API 24+, before the first callback arrives.
        refresh(true);
    }

    static void setTelephonyManager(TelephonyManager mgr) {
        telephonyManager = mgr;
    }

    /**
     * Sets cell info values
     * @param mAreaCode LAC or TAC
     * @param mCellId cell identifier cid or nci (5G has 48 bit)
     * @param mTechType network type
     * @param mArfcn ARFCN or EARFCN
     * @param mAsu signal strength ASU or dBm
     * @param mCellMCC cell MCC
     * @param mCellMNC cell MNC
     */
    static void setCellInfo(int mAreaCode, long mCellId, int mTechType, int mArfcn,
                            int mAsu, String mCellMCC, String mCellMNC) {
        setCellInfo(mAreaCode, mCellId, mTechType, mArfcn, mAsu, mCellMCC, mCellMNC, -1);
    }

    /**
     * Sets cell info values
     * @param mAreaCode LAC or TAC
     * @param mCellId cell identifier cid or nci (5G has 48 bit)
     * @param mTechType network type
     * @param mArfcn ARFCN or EARFCN
     * @param mAsu signal strength ASU or dBm
     * @param mCellMCC cell MCC
     * @param mCellMNC cell MNC
     * @param mCellIdSecondary secondary cell identifier
     */
    static void setCellInfo(int mAreaCode, long mCellId, int mTechType, int mArfcn,
                            int mAsu, String mCellMCC, String mCellMNC, long mCellIdSecondary) {
        Log.d(TAG, "Setting cell info: areaCode:" + mAreaCode +
                ", cellId:" + mCellId +
                ", techType:" + mTechType +
                ", arfcn:" + mArfcn +
                ", asu:" + mAsu);
        cellInfoUpdated = Time.getWallClockTimeInMicros();
        areaCode = mAreaCode;
        cellId = mCellId;
        // An unknown tech type keeps the previous cellTechType and lastNetworkType, so a partial
        // cell report does not erase a known type.
        if (mTechType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            cellTechType = mTechType;
            // A lastNetworkType of -1 is left as it is, because getLastNetworkType asks
            // TelephonyManager directly only while the value is -1. Only setLastNetworkType can
            // move it away from -1.
            if (lastNetworkType > -1) {
                lastNetworkType = mTechType;
            }

        }
        arfcn = mArfcn;
        signalStrength = mAsu;
        cellMCC = mCellMCC;
        cellMNC = mCellMNC;
        cellIdSecondary = mCellIdSecondary;
    }

    /**
     * Sets current network MCC and MNC from MCC+MNC combined string
     * @param mNetMccMnc mobile network MCC+MNC
     */
    static void setNetworkMccMnc(String mNetMccMnc) {
        // Skips only when the same string arrives again and both parts were parsed non-empty, so a
        // value that left the MNC empty (for example "244") is split again on every call. A null
        // input leaves all stored values unchanged.
        if (mNetMccMnc == null || (netMccMnc.equals(mNetMccMnc) && !netMcc.isEmpty() && !netMnc.isEmpty()) ) {
            return;
        }
        netMccMnc = mNetMccMnc;
        // The first three characters are the MCC and the rest is the MNC. For example "24405"
        // gives netMcc "244", netMnc "05", netMccInt 244 and netMncInt 5; "244" gives an empty MNC
        // whose parse fails, so netMncInt becomes -1.
        if (mNetMccMnc.length() >= 3) {
            netMcc = mNetMccMnc.substring(0, 3);
            netMnc = mNetMccMnc.substring(3);
            try {
                netMccInt = Integer.parseInt(netMcc);
            } catch (Exception e) {
                netMccInt = -1;
            }
            try {
                netMncInt = Integer.parseInt(netMnc);
            } catch (Exception e) {
                netMncInt = -1;
            }
        }
        else {
            // Input shorter than three characters clears both strings and sets both integers to 0.
            netMcc = "";
            netMnc = "";
            netMccInt = 0;
            netMncInt = 0;
        }
    }

    /**
     * Sets SIM MCC and MNC from MCC+MNC combined string
     * @param mSubMccMnc SIM's MCC+MNC
     * @return true if MccMnc was set
     */
    static boolean setSubscriberMccMnc(String mSubMccMnc) {
        // Same skip rule as setNetworkMccMnc: null or an unchanged, fully parsed value returns
        // false and changes nothing. Any other input is stored and returns true, even when it is
        // too short to split.
        if (mSubMccMnc == null || (subMccMnc.equals(mSubMccMnc) && !subMcc.isEmpty() && !subMnc.isEmpty())) {
            return false;
        }
        subMccMnc = mSubMccMnc;
        // For example "24491" gives subMcc "244", subMnc "91", subMccInt 244 and subMncInt 91; a
        // non-numeric part parses to -1.
        if (mSubMccMnc.length() >= 3) {
            subMcc = mSubMccMnc.substring(0, 3);
            subMnc = mSubMccMnc.substring(3);
            try {
                subMccInt = Integer.parseInt(subMcc);
            } catch (Exception e) {
                subMccInt = -1;
            }
            try {
                subMncInt = Integer.parseInt(subMnc);
            } catch (Exception e) {
                subMncInt = -1;
            }
        }
        else {
            subMcc = "";
            subMnc = "";
            subMccInt = -1;
            subMncInt = -1;
        }
        return true;
    }

    /**
     * SIM has changed in this phone session
     */
    void setSimChanged() {
        simChanged = true;
    }

    /**
     * Marks that SIM status is known to caller
     */
    void resetSimChanged() {
        simChanged = false;
    }

    /**
     * SIM has changed in this phone session
     * @return true if sim has been changed in this session
     */
    boolean getSimChanged() {
        return simChanged;
    }

    /**
     * Updates internal state from ConnectivityManager
     * Does refresh only if force is set true or API version is < N
     * @param force to force refresh
     */
    void refresh(boolean force) {

        // On API 24+ the default network callback registered in the constructor keeps the flags
        // current, so only a forced call refreshes there.
        if (!force && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return;
        }

        // Shares the lock with setConnectionType so the callback and a refresh do not interleave
        // their writes to wifiConnected and cellConnected. The unlock at the end is reached only
        // because both blocks inside catch Exception.
        mutex.lock();

        // Wifi and mobile network info
        NetworkInfo networkInfoWifi = null;
        NetworkInfo networkinfoCell = null;
        try {
            if (connectivityManager != null) {
                //noinspection deprecation
                networkInfoWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                networkinfoCell =
                        connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            }
            if (networkInfoWifi != null) {
                //noinspection deprecation
                wifiConnected = networkInfoWifi.isConnectedOrConnecting();
            } else {
                wifiConnected = false;
            }
            if (networkinfoCell != null) {
                //noinspection deprecation
                cellConnected = networkinfoCell.isConnectedOrConnecting();
            } else {
                cellConnected = false;
            }
        }
        catch (Exception e) {
            Log.w(TAG, e.toString()); // Unknown and unexpected reason
            wifiConnected = false;
            cellConnected = false;
            lastNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        // Fallback when ConnectivityManager reports neither transport. The data state is checked
        // first; when that also shows no connection, a metered active network is counted as cell,
        // and otherwise an enabled WiFi radio is counted as WiFi even if it is not associated.
        if (!wifiConnected && !cellConnected) {
            try {
                // use data state to get cell connection
                final int dataState = telephonyManager != null
                        ? telephonyManager.getDataState() : TelephonyManager.DATA_DISCONNECTED;

                if (dataState == TelephonyManager.DATA_CONNECTED
                        || dataState == TelephonyManager.DATA_CONNECTING) {
                    cellConnected = true;
                }
                else {
                    lastNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
                }

                // no active connection, use metered
                if (!cellConnected && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                        connectivityManager != null) {
                    //noinspection deprecation
                    if (connectivityManager.isActiveNetworkMetered()) {
                        cellConnected = true;
                    } else if (wifiManager != null
                            && wifiManager.isWifiEnabled()) {
                        wifiConnected = true;
                    } else {
                        cellConnected = false;
                        wifiConnected = false;
                    }
                }
            }
            catch (Exception e) {
                Log.w(TAG, e.toString());  // Unknown and unexpected reason
                lastNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
            }
        }

        mutex.unlock();
        // Runs after the unlock, so the WiFi info read is not covered by the lock.
        refreshWifiInfo();

        Log.d(TAG, "Refreshed, cell connected: " + cellConnected +
                ", wifi connected: " + wifiConnected);
    }

    /**
     * Sets values based on connection type
     * @param connectionType -1 for wifi, 1 for cell, anything else is unknown
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    void setConnectionType(int connectionType) {
        mutex.lock();

        String connectionTypeString = "unknown";
        // At most one of wifiConnected and cellConnected is true after this switch; any value
        // other than -1 or 1 clears both.
        switch (connectionType) {
            case -1:
                cellConnected = false;
                wifiConnected = true;
                connectionTypeString = "wifi";
                break;
            case 1:
                cellConnected = true;
                wifiConnected = false;
                connectionTypeString = "cell";
                break;
            default:
                cellConnected = false;
                wifiConnected = false;
                break;
        }
        Log.d(TAG, "Connection type: " + connectionTypeString);
        mutex.unlock();
    }

    /**
     * Network MCC (mobile country code), e.g. 244
     * @return Returns MCC
     */
    String getNetworkMcc() { return netMcc; }

    /**
     * Network MNC (mobile network code), e.g. 5
     * @return Returns MNC
     */
    String getNetworkMnc() { return netMnc; }

    /**
     * Network MCC (mobile country code), e.g. 244
     * @return Returns MCC
     */
    int getNetworkMccInteger() { return netMccInt; }

    /**
     * Network MNC (mobile network code), e.g. 5
     * @return Returns MNC
     */
    int getNetworkMncInteger() { return netMncInt; }

    /**
     * Mobile MCC and MNC, combined (LTE compatible), eg. 244123
     * @return Returns MCC/MNC
     */
    String getNetworkMccMnc() { return netMccMnc; }

    /**
     * SIM MCC (mobile country code), e.g. 244
     * @return Returns MCC
     */
    String getSubscriberMcc() { return subMcc; }

    /**
     * SIM MNC (mobile network code), e.g. 5
     * @return Returns MNC
     */
    String getSubscriberMnc() { return subMnc; }

    /**
     * SIM MCC (mobile country code), e.g. 244
     * @return Returns MCC
     */
    int getSubscriberMccInteger() { return subMccInt; }

    /**
     * SIM MNC (mobile network code), e.g. 5
     * @return Returns MNC
     */
    int getSubscriberMncInteger() { return subMncInt; }

    /**
     * SIM MCC and MNC, combined (LTE compatible), eg. 244123
     * @return Returns MCC/MNC
     */
    String getSubscriberMccMnc() { return subMccMnc; }

    /**
     * SIM operator name e.g. DNA Finland
     * @return Returns sim operator name
     */
    String getSimOperatorName() {
        return telephonyManager != null ? telephonyManager.getSimOperatorName() : "";
    }

    /**
     * Wifi SSID or null if it has not been set. WiFi needs to be enabled
     * ACCESS_WIFI_STATE permission. If SSID can not be retrieved due to missing
     * permission "<unknown ssid>" is returned.
     * @return Returns wifi SSID or null
     */
    static String getSSID() {
        // Returns null only when no WiFi info has been read or reading it failed.
        return wifiInfo != null ? wifiInfo.getSSID() : null;
    }

    /**
     * Wifi BSSID or null if it has not been set. Wifi needs to be enabled
     * ACCESS_WIFI_STATE permission.
     * @return Returns wifi BSSID or null
     */
    static String getBSSID() {
        return wifiInfo != null ? wifiInfo.getBSSID() : null;
    }

    /**
     * Returns wifi frequency but does not work on older than Android 21 so
     * user needs to check before calling that the version is 21 or higher.
     * @return Integer.MAX_VALUE if not known
     */
    static int getWifiFrequency() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && wifiInfo != null
                ? wifiInfo.getFrequency() : Integer.MAX_VALUE;
    }

    /**
     * Returns wifi frequency as String 2.4 or 5
     * @return an empty string if the band is not known
     */
    static String getWifiFrequencyString() {
        int freq = getWifiFrequency();
        // Frequencies are in MHz: 2437 gives "2.4" and 5180 gives "5". Integer.MAX_VALUE, meaning
        // unknown, falls through to the empty string.
        if (freq >= 2400 && freq < 2500) {
            return "2.4";
        }
        if (freq >= 5000 && freq < 6000) {
            return "5";
        }
        return "";
    }

    /**
     * Returns rssi (signal strength)
     * @return Integer.MAX_VALUE if not known
     */
    static int getWifiSignalStrength() {
        return wifiInfo != null ? wifiInfo.getRssi() : Integer.MAX_VALUE;
    }

    /**
     * Returns wifi link speed in mbps
     * @return Integer.MAX_VALUE if not known
     */
    static int getWifiLinkSpeed() {
        return wifiInfo != null ? wifiInfo.getLinkSpeed() : Integer.MAX_VALUE;
    }

    /**
     * Sets when the last wifi update was done
     * @param time last update time in milliseconds
     */
    static void setLastWifiUpdate(long time) {
        // Stored in milliseconds.
        lastWifiUpdate = time;
    }

    /**
     * Is wifi connected in this moment;
     */
    static boolean isWifiConnected() {
        return wifiConnected;
    }

    /**
     * Is mobile connected in this moment;
     */
    boolean isCellConnected() {
        return cellConnected;
    }

    /**
     * Updates wifi info
     */
    static void refreshWifiInfo() {
        Log.d("wifireport", "netinfo refreshWifiInfo()");
        try {
            wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        }
        catch (Exception e) {
            Log.w(TAG, e.toString());  // Unknown and unexpected reason
            wifiInfo = null;
        }
    }

    /**
     * Sets last know network type (could be via intent extra
     * or ServiceState or PhoneStateListener)
     * @param networkType from TelephonyManager like
     *                    TelephonyManager.NETWORK_TYPE_UMTS
     */
    static void setLastNetworkType(int networkType) {
        Log.d(TAG, "Radio Setting last network type: " + networkType);
        try {
            // A null TelephonyManager throws here and is only logged; the network type below is
            // still stored.
            final int dataState = telephonyManager.getDataState();
            // Only promotes cell to connected and never clears a flag, so a WiFi connection found
            // earlier keeps priority.
            if (!wifiConnected && !cellConnected &&
                    (dataState == TelephonyManager.DATA_CONNECTED
                            || dataState == TelephonyManager.DATA_CONNECTING)) {
                cellConnected = true;
            }
        }
        catch (Exception e) {
            Log.w(TAG, e.toString());
        }
        lastNetworkType = networkType;
    }

    /**
     * Get network type. Updated from ServiceState and PhoneStateListener
     * which might be delayed. Updates from TelephonyManager.getNetworkType()
     * if cell is connected and lastNetworkType is -1.
     * @return last known network type or unknown
     */
    @SuppressLint("MissingPermission")
    static int getLastNetworkType() {
        // Only the -1 state triggers a live query, and only while cell is connected and a
        // TelephonyManager is set; a failing query reports NETWORK_TYPE_UNKNOWN without storing
        // it.
        if (lastNetworkType == -1 &&
                cellConnected && telephonyManager != null) {
            try {
                return telephonyManager.getNetworkType();
            }
            catch(Exception e) {
                Log.w(TAG, e.toString());
                // Unknown and unexpected reason
            }
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        return lastNetworkType;
    }

    /**
     * Checks if phone is roaming
     * @return Returns NetInfo.NOT_ROAMING, NetInfo.ROAMING or NetInfo.UNKNOWN
     */
    static int isRoaming() {
        // Without a TelephonyManager roaming is reported as UNKNOWN rather than NOT_ROAMING.
        if (telephonyManager != null) {
            return telephonyManager.isNetworkRoaming() ? ROAMING : NOT_ROAMING;
        }
        return UNKNOWN;
    }

    /**
     * Does the phone supports multiple SIMs. Checked only on API newer
     * than 23 / Marshmallow.
     * @return 1 for single SIM, 2 multi SIM or 0 if not checked
     */
    static int getSimCount() {
        // Greater than M means API 24 or newer; on older versions, or without a TelephonyManager,
        // 0 is returned.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && telephonyManager != null) {
            return telephonyManager.getPhoneCount() > 1 ? MULTI_SIM : SINGLE_SIM;
        }
        return 0;
    }

    /**
     * Resets values
     */
    static void reset() {
        // The managers are cleared too, so setTelephonyManager has to be called again and a new
        // instance created before the system services are used. The instance field simChanged and
        // the shared mutex are not touched here.
        telephonyManager = null;
        wifiManager = null;
        connectivityManager = null;
        wifiInfo = null;

        netMccMnc = "";
        netMccInt = -1;
        netMncInt = -1;
        subMccMnc = "";
        subMccInt = -1;
        subMncInt = -1;
        lastWifiUpdate = 0;

        lastNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        wifiConnected = false;
        cellConnected = false;

        netMcc = "";
        netMnc = "";
        subMcc = "";
        subMnc = "";
        nrState = "";

        // Cell info
        cellInfoUpdated = 0L;
        areaCode = -1;
        cellId = -1;
        cellIdSecondary = -1;
        cellTechType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        signalStrength = Integer.MAX_VALUE;
        arfcn = Integer.MAX_VALUE;
        cellMCC = "";
        cellMNC = "";
    }

    static TelephonyManager getTelephonyManager() {
        return telephonyManager;
    }

}
