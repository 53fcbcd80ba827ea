package com.pelnevel.appanalyzer;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the service, the logics and the report managers. Never instantiated.
 * Logs only through Log, never DiskLog, because DiskLog formats its timestamps here.
 */
final class Util {
    private static final String TAG = "Util";

    private static final String PREFERENCES_NAME = "PelnevelTrafficMonitorPrefs";
    private static final String JOB_SERVICE_PREFERENCES_NAME = "PelnevelTrafficMonitorJobServicePrefs";
    private static final String NOTIFICATION_PREFERENCES_NAME = "PelnevelTrafficMonitorNotificationPrefs";
    private static final String RADIO_INFO_PREFERENCES_NAME = "PelnevelTrafficMonitorRadioInfo";
    /**
     * The app process writes settings the :QoEMonitor process reads and the other way round, so
     * every lookup reloads a file another process has changed.
     */
    @SuppressWarnings("deprecation")
    private static final int PREFERENCES_MODE = Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS;

    /**
     * A blacklisted installation asks the server again at most once a day (in millis).
     */
    private static final long BLACKLIST_CHECK_INTERVAL = 24 * 60 * 60 * 1000L;

    /**
     * Held by every read-modify-write of the general preferences.
     */
    static final WriteLock sharedPreferencesWriteLock = new WriteLock();

    private static SharedPreferences sharedPreferences;
    private static SharedPreferences radioInfoPreferences;
    private static Context applicationContext;

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own. All are UTC with Locale.US,
     * e.g. 0 gives "1970-01-01T00:00:00.000+0000".
     */
    private static final ThreadLocal<DateFormat> timestampFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            return df;
        }
    };

    private static final ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            return df;
        }
    };

    private Util() {
    }

    // ---- Preferences and ids ----

    static void initializeSharedPreferences(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, PREFERENCES_MODE);
    }

    static SharedPreferences getSharedpreferences(Context context) {
        initializeSharedPreferences(context);
        return sharedPreferences;
    }

    /**
     * Null until initializeSharedPreferences or getSharedpreferences(Context) has run.
     */
    static SharedPreferences getSharedpreferences() {
        return sharedPreferences;
    }

    /**
     * Keys: runAsJobService, disabled.
     */
    static SharedPreferences getJobServicePreferences(Context context) {
        return context.getSharedPreferences(JOB_SERVICE_PREFERENCES_NAME, PREFERENCES_MODE);
    }

    /**
     * Keys: notificationTitle, notificationIcon, notificationType, settingsActivity.
     */
    static SharedPreferences getNotificationPreferences(Context context) {
        return context.getSharedPreferences(NOTIFICATION_PREFERENCES_NAME, PREFERENCES_MODE);
    }

    /**
     * First time (micros) each radio type was seen, keys GSM, WCDMA, LTE, NR, NRSA; 0 = never.
     * The returned preferences are kept for setRadioInfoPref.
     */
    static SharedPreferences getRadioInfoPref(Context context) {
        radioInfoPreferences = context.getSharedPreferences(RADIO_INFO_PREFERENCES_NAME, PREFERENCES_MODE);
        return radioInfoPreferences;
    }

    /**
     * Does nothing before getRadioInfoPref has been called.
     */
    static void setRadioInfoPref(String key, long micros) {
        if (radioInfoPreferences == null) {
            Log.w(TAG, "Radio info preferences not initialized, " + key + " not stored");
            return;
        }
        radioInfoPreferences.edit().putLong(key, micros).apply();
    }

    /**
     * 0 until the installation has been registered, and also before the preferences exist (static
     * initializers call this).
     */
    static int getInstallationNumber() {
        if (sharedPreferences == null) {
            return 0;
        }
        return sharedPreferences.getInt("installationNumber", 0);
    }

    static String getInstallationId() {
        if (sharedPreferences == null) {
            return null;
        }
        return sharedPreferences.getString("installationId", null);
    }

    static String getLicenseKey() {
        return InternalSettings.getLicenseKey();
    }

    static int getSessionNumber() {
        return getAndIncrement("sessionNumber");
    }

    static int getBatchNumber() {
        return getAndIncrement("batchNumber");
    }

    static int getHostActivityId() {
        return getAndIncrement("hostActivityId");
    }

    /**
     * Returns the stored counter (0 at first) and stores the next value, so numbers survive
     * restarts and never repeat.
     */
    private static synchronized int getAndIncrement(String key) {
        if (sharedPreferences == null) {
            Log.w(TAG, "Preferences not initialized, " + key + " not stored");
            return 0;
        }
        int value = sharedPreferences.getInt(key, 0);
        sharedPreferences.edit().putInt(key, value + 1).apply();
        return value;
    }

    /**
     * Wall-clock millis of the last successful upload, 0 if none.
     */
    static long getResultsSendingTime() {
        if (sharedPreferences == null) {
            return 0;
        }
        return sharedPreferences.getLong("resultsSendingTime", 0);
    }

    static void setResultsSendingTime(long time) {
        if (sharedPreferences != null) {
            sharedPreferences.edit().putLong("resultsSendingTime", time).apply();
        }
    }

    /**
     * Wall-clock millis of the last failed upload, 0 if none.
     */
    static long getResultsSendingFailedTime() {
        if (sharedPreferences == null) {
            return 0;
        }
        return sharedPreferences.getLong("resultsSendingFailedTime", 0);
    }

    static void setResultsSendingFailedTime(long time) {
        if (sharedPreferences != null) {
            sharedPreferences.edit().putLong("resultsSendingFailedTime", time).apply();
        }
    }

    /**
     * True when a blacklisted installation (not in local mode) has not asked the server for a day.
     * The check time is stored here, so the server is asked at most once per interval. Only the
     * server's answer can lift the blacklisting.
     */
    static boolean shouldCheckBlacklistStatus() {
        if (sharedPreferences == null || InternalSettings.localMode || !InternalSettings.isBlacklisted()) {
            return false;
        }
        long now = Time.getDeviceWallClockTimeInMillis();
        long lastCheck = sharedPreferences.getLong("blacklistCheckTime", 0);
        if (lastCheck <= now && now - lastCheck < BLACKLIST_CHECK_INTERVAL) {
            return false;
        }
        sharedPreferences.edit().putLong("blacklistCheckTime", now).apply();
        return true;
    }

    // ---- Time ----

    static String getUTCTimestampStringFromMicros(long micros) {
        return getUTCTimestampStringFromMillis(micros / 1000);
    }

    static String getUTCTimestampStringFromMillis(long millis) {
        return timestampFormat.get().format(new Date(millis));
    }

    /**
     * e.g. "2024-05-01".
     */
    static String getUTCDateStringFromMicros(long micros) {
        return dateFormat.get().format(new Date(micros / 1000));
    }

    // ---- Network ----

    /**
     * Drops the host part: "192.168.1.23" gives "192.168.1.0" and an IPv6 address keeps its first
     * four groups, "2001:db8:1:2:3:4:5:6" gives "2001:db8:1:2::". Hex fragments from /proc/net
     * (already cut by AppActivityMonitor) and null are returned as they are.
     */
    static String obscureIP(String ip) {
        if (ip == null || ip.isEmpty()) {
            return ip;
        }
        int lastDot = ip.lastIndexOf('.');
        if (lastDot >= 0) {
            // IPv4, also in IPv4-mapped IPv6 form such as "::ffff:10.0.0.5"
            return ip.substring(0, lastDot + 1) + "0";
        }
        if (ip.indexOf(':') < 0) {
            return ip;
        }
        String address = ip;
        int zone = address.indexOf('%');
        if (zone >= 0) {
            address = address.substring(0, zone);
        }
        String[] groups = new String[8];
        int doubleColon = address.indexOf("::");
        String[] head = doubleColon >= 0 ? splitGroups(address.substring(0, doubleColon)) : splitGroups(address);
        String[] tail = doubleColon >= 0 ? splitGroups(address.substring(doubleColon + 2)) : new String[0];
        if (head.length + tail.length > 8) {
            return "";
        }
        for (int i = 0; i < 8; i++) {
            groups[i] = "0";
        }
        System.arraycopy(head, 0, groups, 0, head.length);
        System.arraycopy(tail, 0, groups, 8 - tail.length, tail.length);
        return groups[0] + ":" + groups[1] + ":" + groups[2] + ":" + groups[3] + "::";
    }

    private static String[] splitGroups(String part) {
        return part.isEmpty() ? new String[0] : part.split(":");
    }

    /**
     * DhcpInfo stores addresses as little-endian ints: 0x0101A8C0 is 192.168.1.1.
     */
    static InetAddress intAddressToInetAddress(int address) {
        byte[] bytes = {
                (byte) (address & 0xff),
                (byte) ((address >> 8) & 0xff),
                (byte) ((address >> 16) & 0xff),
                (byte) ((address >> 24) & 0xff)};
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            // Only thrown for a wrong array length, which cannot happen with 4 bytes.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Same grouping as StatusLogic.getNetType; any type not listed gives an empty string.
     */
    static String getNetType(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GSM:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "";
        }
    }

    /**
     * Lower-case hex SHA-256 of the UTF-8 bytes, or null if the digest is unavailable.
     */
    static String getHexHash(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.w(TAG, "Failed to hash: " + e.toString());
            return null;
        }
    }

    /**
     * Lines are joined without separators. Returns null on a read error and always closes both
     * the reader and the stream (as InstallationNumberRequestTask.readResponse).
     */
    static String readResponse(InputStream i) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(i));
            StringBuilder responseString = new StringBuilder();
            String output;
            while ((output = reader.readLine()) != null) {
                responseString.append(output);
            }
            return responseString.toString();
        } catch (IOException e) {
            Log.w(TAG, "Failed to read response: " + e.toString());
            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
            try {
                if (i != null) {
                    i.close();
                }
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        }
    }

    /**
     * Bits per second; 0 for a duration of 0 or less. 50000 bytes over 100000 µs gives 4000000.
     */
    static double getBPS(int bytes, int durationMicros) {
        if (durationMicros <= 0) {
            return 0;
        }
        return (bytes * 8L) / (durationMicros / 1000000.0);
    }

    /**
     * Bits per second as Mbps with two decimals, like the notification text, e.g. "4.00 Mbps".
     * Values that are not finite or below zero show as 0.
     */
    static String formatSpeed(double bps) {
        if (Double.isNaN(bps) || Double.isInfinite(bps) || bps < 0) {
            bps = 0;
        }
        return String.format(Locale.getDefault(), "%.2f", bps / 1000000.0) + " Mbps";
    }

    // ---- Files ----

    /**
     * Creates every folder the CSV writer (reports/<type>/), the batcher (batches/) and the
     * exception handler (error_reports/) write into.
     */
    static void createDirectories(Context context) {
        String filesDir = context.getFilesDir().toString();
        for (String report : IReportManager.reports) {
            makeDirectory(filesDir + StaticSettings.CSV_REPORTS_DIR + report + "/");
        }
        makeDirectory(filesDir + StaticSettings.BATCHES_DIR);
        makeDirectory(filesDir + StaticSettings.ERROR_REPORTS_DIR);
    }

    static void initializeTicketsDir(Context context) {
        makeDirectory(context.getFilesDir() + StaticSettings.TICKETS_DIR);
    }

    private static void makeDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "Failed to create directory " + path);
        }
    }

    /**
     * Java serialization; failures are logged and the object is not written.
     */
    static void saveObjectToDisk(Object object, String fileName) {
        ObjectOutputStream out = null;
        FileOutputStream fileOut = null;
        try {
            fileOut = new FileOutputStream(fileName);
            out = new ObjectOutputStream(fileOut);
            out.writeObject(object);
        } catch (Exception e) {
            Log.w(TAG, "Failed to save object to " + fileName + ": " + e.toString());
        } finally {
            try {
                if (out != null) {
                    out.close();
                } else if (fileOut != null) {
                    fileOut.close();
                }
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        }
    }

    /**
     * Null when the file is missing or cannot be read.
     */
    static Object loadObjectFromDisk(String fileName) {
        ObjectInputStream in = null;
        FileInputStream fileIn = null;
        try {
            fileIn = new FileInputStream(fileName);
            in = new ObjectInputStream(fileIn);
            return in.readObject();
        } catch (Exception e) {
            Log.w(TAG, "Failed to load object from " + fileName + ": " + e.toString());
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                } else if (fileIn != null) {
                    fileIn.close();
                }
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        }
    }

    // ---- Platform ----

    static boolean hasPreciseLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when Google Play services can serve the fused location client. Uses the context kept by
     * initializeSharedPreferences; false without it, without Play services or on any error.
     */
    static boolean isFusedLocationAvailable() {
        if (applicationContext == null) {
            return false;
        }
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext)
                    == ConnectionResult.SUCCESS;
        } catch (Throwable t) {
            Log.d(TAG, "Play services not available: " + t.toString());
            return false;
        }
    }

    /**
     * Number of SIM slots whose card is ready. Below API 26 the state of each slot cannot be read,
     * so the slot count is returned when a SIM is ready.
     */
    @SuppressWarnings("deprecation")
    static int getActiveSimCount(TelephonyManager telephonyManager) {
        if (telephonyManager == null) {
            return 0;
        }
        int slots = telephonyManager.getPhoneCount();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY ? slots : 0;
        }
        int active = 0;
        for (int slot = 0; slot < slots; slot++) {
            if (telephonyManager.getSimState(slot) == TelephonyManager.SIM_STATE_READY) {
                active++;
            }
        }
        return active;
    }

    /**
     * Name of the calling process (as PelnevelSDK.isPelnevelProcess finds it), or "" if unknown.
     */
    static String getProcessName(Context context) {
        if (context == null) return "";
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null || activityManager.getRunningAppProcesses() == null) return "";
        for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid() && processInfo.processName != null) {
                return processInfo.processName;
            }
        }
        return "";
    }

    /**
     * True when the two points are at most radius metres apart.
     */
    static boolean isInRadius(double lat1, double lon1, double lat2, double lon2, int radius) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0] <= radius;
    }

    /**
     * A broadcast with the given action for the requesting package; an empty package leaves the
     * intent without one.
     */
    static Intent getReturnIntent(String packageName, String action) {
        Intent intent = new Intent(action);
        if (packageName != null && !packageName.isEmpty()) {
            intent.setPackage(packageName);
        }
        return intent;
    }

    /**
     * Null when the name is null or no such class exists.
     */
    static Class<?> getClassByName(String className) {
        if (className == null) return null;
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "Class not found: " + className);
            return null;
        }
    }
}
