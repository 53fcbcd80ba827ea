/*
 * Turns Android network usage statistics into per-app traffic reports handed to a Reporter. On
 * construction it checks usage-access and package-visibility permissions. Session callbacks
 * re-check access, and at session end they trigger a daily total report that queries cumulative
 * mobile and Wi-Fi summaries and merges buckets per UID. Session reports take two cumulative
 * snapshots, from time zero to the session start and to its end, subtract them per UID, then fill
 * in package and app names and compute each app's share and the top consumers. A SecurityException
 * from a stats query clears the cached access flag, so the next session start checks again.
 */
package com.pelnevel.appanalyzer;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.RemoteException;
import android.os.health.HealthStats;
import android.os.health.SystemHealthManager;
import android.util.LongSparseArray;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.M)
public class AppUsageLogic implements InternalListener {
    private static final String TAG = "AppUsageLogic";
    /**
     * Minimum time that must pass after a queued session's end before
     * createSessionUsageReportIfShould builds its report.
     */
    private static final int SESSION_REPORT_DELAY = 30 * 1000; // 30 seconds in millis

    private LongSparseArray<AppUsage> apps;
    private NetworkStatsManager networkStatsManager = null;
    private PackageManager packageManager = null;
    private AppOpsManager appOpsManager = null;

    private int sessionNumber = -1; // initial value indicates that value has not been set yet
    private int installationNumber = -1;
    private long sessionStartTime = 0;
    private SharedPreferences sharedPreferences;
    private Reporter reporter;
    private LongSparseArray<String> packageNamesForUid;
    private boolean packageNamesForUidPopulated;
    /**
     * UIDs that get fixed labels from getPackageNameForSpecialUid instead of a PackageManager
     * lookup; every entry needs a matching case there or it gets an empty name.
     */
    private final int[] SPECIAL_UIDS = {-5, -4, -1, 0, 1000, 1001, 1002, 2000};

    /**
     * Cached result of the usage-access check: set at construction, re-checked at session start
     * while false, and cleared when a stats query throws SecurityException.
     */
    private boolean hasUsageAccessPermission;
    /**
     * Stays true below API 30; from API 30 it reflects whether QUERY_ALL_PACKAGES is granted, and
     * while it is false the usage-access check fails too.
     */
    private boolean hasQueryAllPackagesPermission;

    /**
     * A queued session awaiting its usage report: session number, network type and start time are
     * fixed on creation, and endTime stays 0 until setSessionEndTime is called.
     */
    private class SessionToProcess {
        int sessionNumber;
        int networkType;
        long startTime;
        long endTime;

        SessionToProcess(int sessionNumber, int networkType, long startTime) {
            this.sessionNumber = sessionNumber;
            this.networkType = networkType;
            this.startTime = startTime;
        }

        void setSessionEndTime(long endTime) {
            this.endTime = endTime;
        }

        @Override
        public String toString() {
            return "SessionToProcess{" +
                    "sessionNumber=" + sessionNumber +
                    ", networkType=" + networkType +
                    ", startTime=" + startTime +
                    ", endTime=" + endTime +
                    '}';
        }
    }

    /**
     * FIFO queue of finished sessions; only the head is examined, and it is removed once its
     * report is made.
     */
    private Deque<SessionToProcess> sessionsToProcesses;
    private SessionToProcess sessionToProcess;

    private int networkType = -1;

    private boolean shouldCreateTotalUsageReport = false;
    /**
     * Wall-clock millis of the last total report, loaded from SharedPreferences under
     * CREATED_ON_KEY; it is 0 when nothing was saved, so the first check passes.
     */
    private long totalUsageReportCreatedOn;
    private static final String CREATED_ON_KEY =  "totalUsageReportCreatedOn";
    private static final int TOTAL_USAGE_REPORT_INTERVAL = 24 * 60 * 60 * 1000; // 24 hours
    private String ownPackageName = "";

    SystemHealthManager mSystemHealthManager;

    /**
     * Resolves the system services and computes both permission flags once. The last total-report
     * time is restored from preferences, so the 24-hour gate carries over between runs.
     */
    public AppUsageLogic(Context context, Reporter reporter, final SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        this.reporter = reporter;
        apps = new LongSparseArray<>();
        networkStatsManager = (NetworkStatsManager) context.getSystemService(NetworkStatsManager.class);
        packageManager = context.getPackageManager();
        appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ownPackageName = context.getPackageName();
        hasQueryAllPackagesPermission = true;
        if(Build.VERSION.SDK_INT >= 30) {
            hasQueryAllPackagesPermission = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.QUERY_ALL_PACKAGES) == PackageManager.PERMISSION_GRANTED;
        }
        // Must follow the QUERY_ALL_PACKAGES check above, because hasUsageAccessPermission()
        // returns false while that flag is false.
        hasUsageAccessPermission = hasUsageAccessPermission();
        packageNamesForUid = new LongSparseArray<>();
        installationNumber = Util.getInstallationNumber();
        sessionsToProcesses = new ArrayDeque<>();
        totalUsageReportCreatedOn = sharedPreferences.getLong(CREATED_ON_KEY, 0);
    }


    /**
     * Linear scan of the eight SPECIAL_UIDS entries.
     */
    private boolean isSpecialUid(int uid) {
        for (int specialUid : SPECIAL_UIDS) {
            if (specialUid == uid) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fixed labels for the UIDs in SPECIAL_UIDS; any other UID gets an empty string.
     */
    private String getPackageNameForSpecialUid(int uid) {
        switch (uid) {
            case -5:
                return "tethering";
            case -4:
                return "removed";
            case -1:
                return "all";
            case 0:
                return "root";
            case 1000:
                return "system";
            case 1001:
                return "phone";
            case 1002:
                return "bluetooth";
            case 2000:
                return "shell";
            default:
                return "";
        }
    }

    /**
     * Builds a one-time UID-to-package map from the installed application list. The populated flag
     * is set only when at least one entry was stored, so an empty or failed listing lets a later
     * call try again.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void populatePackageNamesForUid() {
        Log.d(TAG, "Getting list of installed apps");
        if (packageNamesForUidPopulated) {
            return;
        }
        List<ApplicationInfo> packages = null;
        try {
            packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
        if (packages == null || packages.size() == 0) {
            Log.d(TAG, "Couldn't get list of installed packages");
            return;
        }
        for (ApplicationInfo applicationInfo : packages) {
            int uid = applicationInfo.uid;
            HealthStats healthStats = mSystemHealthManager.takeUidSnapshot(uid);
            long bytes = healthStats.getMeasurement(10048);
            Log.d(TAG, "Package:" + applicationInfo.packageName + ", mobile bytes: " + bytes);
            if (isSpecialUid(uid)) {
                Log.d(TAG, "UID:" + uid + " is special UID");
                continue;
            }
            // When several packages share a UID, the first one listed is kept.
            if(packageNamesForUid.indexOfKey(uid) < 0) {
                packageNamesForUid.put(uid, applicationInfo.packageName);
            }else {
                Log.d(TAG, "UID:" + uid + " already in the list");
            }
        }
        if(packageNamesForUid.size() > 0) {
            packageNamesForUidPopulated = true;
        }
    }

    /**
     * Access counts as granted only when the usage-stats app op for this app's own UID and package
     * is MODE_ALLOWED. Any other mode counts as denied, and so does a missing entry for the app's
     * own package.
     */
    private boolean hasUsageAccessPermission() {
        if(!hasQueryAllPackagesPermission) {
            return false;
        }
        int mode;
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ownPackageName, 0);
            mode = AppOpsManager.MODE_ALLOWED;
            if(Build.VERSION.SDK_INT > 19) {
                mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Only a false flag is re-checked, so access granted in system settings after startup is
     * picked up at the next session start.
     */
    @Override
    public void onSessionStart(Session session) {
        if(!hasUsageAccessPermission) {
            // if permission wasn't granted before, check again here
            hasUsageAccessPermission = hasUsageAccessPermission();
        }
    }

    /**
     * Returns early unless usage access is held and InternalSettings.saveAppUsageData is on;
     * otherwise the 24-hour gate in createTotalUsageReportIfShould decides whether a total report
     * is built.
     */
    @Override
    public void onSessionEnd(Session session, boolean shouldCreateReport) {
        Log.d(TAG, "Session ended: " + session.sessionNumber + ", report: " + shouldCreateReport);
        if(!hasUsageAccessPermission || !InternalSettings.saveAppUsageData) {
            return;
        }
        createTotalUsageReportIfShould();
    }

    /**
     * Handles at most one queued session per call: the head is reported and removed only once its
     * end time lies more than SESSION_REPORT_DELAY before now. Example: with an end at 100000 ms
     * and now at 125000 ms only 25 s have passed, so it stays queued; at 131000 ms it is reported.
     */
    private void createSessionUsageReportIfShould() {
        SessionToProcess stp = sessionsToProcesses.getFirst();
        Log.d(TAG, "STP:\n" + stp);
        if(stp != null) {
            long nowInMillis = Time.getWallClockTimeInMillis();
            if(stp.endTime < (nowInMillis - SESSION_REPORT_DELAY)) {
                Log.d(TAG, "Creating session usage report: " + (Time.getWallClockTimeInMillis() - stp.endTime));
                createSessionUsageReport(stp.sessionNumber, stp.startTime, stp.endTime, stp.networkType);
                sessionsToProcesses.removeFirst();
            }
        }
    }

    /**
     * Sends a single AppUsage that carries only the installation number, session number and end
     * time, with no traffic figures.
     */
    private void createSessionNoPermissionReport(int installationNumber, int sessionNumber, long endTime) {
        List<AppUsage> appsToReport = new ArrayList<>();
        AppUsage appUsage = new AppUsage(installationNumber, sessionNumber, endTime);
        appsToReport.add(appUsage);
        reporter.reportAppUsages(appsToReport);
    }

    /**
     * Works on an already filled map: only entries whose calculateTraffic() returns true are named
     * and reported, with the same share and maximum rules as the snapshot-based report below.
     */
    private void createSessionUsageReport(LongSparseArray<AppUsage> apps) {
        List<AppUsage> appsToReport = new ArrayList<>();
        int uid = -1;

        long totalRxBytes = 0;
        long totalTxBytes = 0;
        long maxRxBytes = 0;
        long maxTxBytes = 0;
        AppUsage appUsage;

        for(int index = 0; index < apps.size(); index++) {
            appUsage = apps.valueAt(index);
            if(appUsage.calculateTraffic()) {
                uid = appUsage.uid;
                String packageName = getPackageName(uid);
                appUsage.packageName = packageName;
                appUsage.appName = getAppNameFromPackageName(packageName, uid);
                long rxBytes = appUsage.rxBytes;
                long txBytes = appUsage.txBytes;
                if (rxBytes > maxRxBytes) {
                    maxRxBytes = rxBytes;
                }
                if (txBytes > maxTxBytes) {
                    maxTxBytes = txBytes;
                }
                totalRxBytes += rxBytes;
                totalTxBytes += txBytes;
                appsToReport.add(appUsage);
            }
        }

        for(AppUsage usage : appsToReport) {
            // Rounded to whole percents. Example: 300 of 1200 sent bytes gives 0.25 × 100 = 25.
            usage.txPercent = (int)Math.round(((usage.txBytes*1.0 / totalTxBytes*1.0) * 100));
            usage.rxPercent = (int)Math.round(((usage.rxBytes*1.0 / totalRxBytes*1.0) * 100));

            // Using >= means that ties for the largest value all get the flag; if every value is 0
            // the maximum stays 0 and every entry is flagged.
            if (usage.txBytes >= maxTxBytes) {
                usage.txMax = true;
            }
            if (usage.rxBytes >= maxRxBytes) {
                usage.rxMax = true;
            }
        }
        reporter.reportAppUsages(appsToReport);
    }

    /**
     * Looks up a label only for real package names. UIDs 0, -5, -4 and -1 (labelled root,
     * tethering, removed and all by getPackageNameForSpecialUid) and the "unknown" placeholder
     * from getPackageName are skipped. Returns an empty string when skipped or when the package is
     * not found.
     */
    private String getAppNameFromPackageName(String packageName, int uid) {
        String appName = "";
        if(packageName != null && !packageName.isEmpty() && !packageName.equals("unknown")
                && uid != 0 && uid != -5 && uid != -4 && uid != -1) {
            try {
                ApplicationInfo ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                appName = String.valueOf(packageManager.getApplicationLabel(ai));
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "Failed to get application name for package name " + packageName + ":\n" + e.toString());
            }
        }
        return appName;
    }

    /**
     * Appends one AppUsageTotal per UID for the given network type to appUsageTotals and returns
     * that same list, so the mobile and Wi-Fi calls fill one list. Each call has its own UID map,
     * so a UID can appear once per network type.
     */
    private List<AppUsageTotal> createTotalUsageReport(List<AppUsageTotal> appUsageTotals, long timestamp,
                                                       long timestampMonotonic, int networkType) {
        LongSparseArray<AppUsageTotal> appUsages =  new LongSparseArray<>();
        try {
            // Here timestamp is in microseconds (see createTotalUsageReportIfShould), so dividing
            // by 1000 gives the millisecond end of a summary that covers all traffic since time 0.
            NetworkStats networkStats = networkStatsManager.querySummary(networkType, null, 0, (timestamp / 1000));
            NetworkStats.Bucket bucket;
            int uid;
            long txPackets;
            long rxPackets;
            long txBytes;
            long rxBytes;
            AppUsageTotal appUsage;
            while (networkStats.hasNextBucket()) {
                bucket = new NetworkStats.Bucket();
                networkStats.getNextBucket(bucket);
                uid = bucket.getUid();
                txPackets = bucket.getTxPackets();
                rxPackets = bucket.getRxPackets();
                txBytes = bucket.getTxBytes();
                rxBytes = bucket.getRxBytes();
                // A UID can come back in several buckets: the first one creates the entry and
                // resolves its names once, and later ones are summed into it.
                appUsage = appUsages.get(uid);
                if (appUsage == null) {
                    String packageName;
                    String appName;
                    if (!isSpecialUid(uid)) {
                        packageName = getPackageName(uid);
                        appName = getAppNameFromPackageName(packageName, uid);
                    } else {
                        packageName = getPackageNameForSpecialUid(uid);
                        appName = "";
                    }
                    String networkTypeStr = getNetworkTypeString(networkType);
                    AppUsageTotal temp = new AppUsageTotal(installationNumber,timestamp, timestampMonotonic, appName, packageName,
                                    rxBytes, rxPackets, txBytes, txPackets, networkTypeStr);
                    // uid is not a constructor argument, so it is set here.
                    temp.uid = uid;
                    appUsages.put(uid, temp);
                    appUsageTotals.add(temp);
                } else {
                    appUsage.addTraffic(rxBytes, rxPackets, txBytes, txPackets);
                }
            }
            networkStats.close();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        } catch (SecurityException se) {
            Log.e(TAG, se.toString());
            hasUsageAccessPermission = false;
        }
        return appUsageTotals;
    }


    /**
     * Returns cumulative per-UID traffic from time 0 up to endTime for one network type;
     * createSessionUsageReport subtracts two of these snapshots. Negative UIDs and buckets with no
     * packets in either direction are skipped, and several buckets for one UID are summed. On any
     * exception, the map built so far is returned.
     */
    LongSparseArray<AppUsage> getSessionAppUsages(int sessionNumber, int networkType, long endTime) {
        String net = "unknown";
        if(networkType == ConnectivityManager.TYPE_WIFI)
            net = "wifi";
        if(networkType == ConnectivityManager.TYPE_MOBILE)
            net = "cell";

        LongSparseArray<AppUsage> appUsages = new LongSparseArray<>();
        int uid = -1;
        long txPackets;
        long rxPackets;
        long txBytes;
        long rxBytes;

        AppUsage appUsage;

        // Used only by the log line below, to show the bounds of the last counted bucket.
        long startTimeStamp = -1;
        long endTimeStamp = -1;

        Log.d(TAG, "Getting " + net + " app usages from 0 to " + Util.getUTCTimestampStringFromMillis(endTime));
        try {
            NetworkStats networkStats = networkStatsManager.querySummary(networkType, null, 0, endTime);
            NetworkStats.Bucket bucket;
            do {
                bucket = new NetworkStats.Bucket();
                networkStats.getNextBucket(bucket);
                uid = bucket.getUid();
                txPackets = bucket.getTxPackets();
                rxPackets = bucket.getRxPackets();
                txBytes = bucket.getTxBytes();
                rxBytes =  bucket.getRxBytes();
                Log.d(TAG, "UID:" + uid + ", txBytes:" + txBytes + ", rxBytes:" + rxBytes);

                if(uid < 0) {
                    continue;
                }

                if ((txPackets != 0 || rxPackets != 0)) {
                    appUsage = appUsages.get(uid);
                    startTimeStamp = bucket.getStartTimeStamp();
                    endTimeStamp = bucket.getEndTimeStamp();
                    if (appUsage == null) {
                        appUsages.put(uid, new AppUsage(installationNumber, sessionNumber, 0L, uid, txPackets, txBytes,
                                rxPackets, rxBytes));
                    } else {
                        appUsage.addTraffic(txPackets, txBytes, rxPackets, rxBytes);
                    }
                }
            } while (networkStats.hasNextBucket());
            networkStats.close();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        Log.d(TAG, "Buckets were from " + startTimeStamp + " to " + Util.getUTCTimestampStringFromMillis(endTimeStamp));
        return appUsages;
    }

    /**
     * Session traffic is the per-UID difference of two cumulative snapshots, end minus start.
     * Example: 5000 sent bytes at the end and 3000 at the start give 2000 for the session. UIDs
     * missing from the start snapshot are dropped, as are those whose sent and received byte
     * deltas are both 0.
     */
    private void createSessionUsageReport(int sessionNumber, long startTime, long endTime, int networkType) {
        Log.d(TAG, "Creating usage report for interval: " + Util.getUTCTimestampStringFromMillis(startTime) +
                    " - " + Util.getUTCTimestampStringFromMillis(endTime));
        LongSparseArray<AppUsage> appUsagesAtEnd;
        appUsagesAtEnd = getSessionAppUsages(sessionNumber, networkType, endTime);

        LongSparseArray<AppUsage> appUsagesAtStart;
        appUsagesAtStart = getSessionAppUsages(sessionNumber, networkType, startTime);

        Log.d(TAG, "App usages at start: " + appUsagesAtStart.size());
        Log.d(TAG, "App usages at end: " + appUsagesAtEnd.size());

        AppUsage appUsageAtEnd, appUsageAtStart;
        long key;
        int noTrafficApps = 0;
        for(int index = 0; index < appUsagesAtEnd.size(); index++) {
            appUsageAtEnd = appUsagesAtEnd.valueAt(index);
            key = appUsagesAtEnd.keyAt(index);
            appUsageAtStart = appUsagesAtStart.get(key);
            if(appUsageAtStart == null) {
                Log.d(TAG, "No usage at session start for " + key);
                // Overwriting the value of an existing key keeps the array's size and order, so
                // the loop index stays valid; null marks the entry to skip in the next loop.
                appUsagesAtEnd.put(key, null);
            }else {
                appUsageAtEnd.txBytes = appUsageAtEnd.txBytes - appUsageAtStart.txBytes;
                appUsageAtEnd.txPackets = appUsageAtEnd.txPackets - appUsageAtStart.txPackets;
                appUsageAtEnd.rxBytes = appUsageAtEnd.rxBytes - appUsageAtStart.rxBytes;
                appUsageAtEnd.rxPackets = appUsageAtEnd.rxPackets - appUsageAtStart.rxPackets;
                if(appUsageAtEnd.txBytes == 0 && appUsageAtEnd.rxBytes == 0) {
                    noTrafficApps++;
                    appUsagesAtEnd.put(key, null);
                }
            }
        }
        Log.d(TAG, "No traffic for " + noTrafficApps + " apps ");

        List<AppUsage> appsToReport = new ArrayList<>();
        long totalRxBytes = 0;
        long totalTxBytes = 0;
        long maxRxBytes = 0;
        long maxTxBytes = 0;
        for(int index = 0; index < appUsagesAtEnd.size(); index++) {
            AppUsage appUsage = appUsagesAtEnd.valueAt(index);
            if(appUsage != null) {
                int uid = appUsage.uid;
                String packageName;
                String appName;
                // Special UIDs get fixed labels and no app name; all others are looked up through
                // PackageManager.
                if (isSpecialUid(uid)) {
                    packageName = getPackageNameForSpecialUid(uid);
                    appName = "";
                } else {
                    packageName = getPackageName(uid);
                    appName = getAppNameFromPackageName(packageName, uid);
                }
                appUsage.packageName = packageName;
                appUsage.appName = appName;
                long rxBytes = appUsage.rxBytes;
                long txBytes = appUsage.txBytes;
                if (rxBytes > maxRxBytes) {
                    maxRxBytes = rxBytes;
                }
                if (txBytes > maxTxBytes) {
                    maxTxBytes = txBytes;
                }
                totalRxBytes += rxBytes;
                totalTxBytes += txBytes;
                appsToReport.add(appUsage);
            }
        }

        for(AppUsage usage : appsToReport) {
            // Shares are rounded separately, so they need not add up to exactly 100. Example: 300
            // of 1200 sent bytes gives 25.
            usage.txPercent = (int)Math.round(((usage.txBytes*1.0 / totalTxBytes*1.0) * 100));
            usage.rxPercent = (int)Math.round(((usage.rxBytes*1.0 / totalRxBytes*1.0) * 100));

            // Ties for the largest value all get the flag, and the Log calls name each flagged
            // package.
            if (usage.txBytes >= maxTxBytes) {
                usage.txMax = true;
                Log.d(TAG, "txMax: " + usage.packageName + " - " + usage.txBytes);
            }
            if (usage.rxBytes >= maxRxBytes) {
                usage.rxMax = true;
                Log.d(TAG, "rxMax: " + usage.packageName + " - " + usage.rxBytes);
            }
        }
        reporter.reportAppUsages(appsToReport);
    }

    /**
     * Returns the first package registered for the UID. When none is registered, it falls back to
     * getNameForUid and then to "unknown". Any exception yields an empty string.
     */
    private String getPackageName(int uid) {
        try {
            String packageName;
            packageName = packageManager.getNameForUid(uid);
            packageName = packageManager.getNameForUid(uid);
            String[] packageNames = packageManager.getPackagesForUid(uid);
            if (packageNames == null || packageNames.length <= 0) {
                if (packageName == null || packageName.isEmpty()) {
                    packageName = "unknown";
                }
                packageNames = new String[1];
                packageNames[0] = packageName;
            } else {
                Log.d(TAG, "No package name(s) found for UID " + uid);
            }
            return packageNames[0];
        } catch (Exception e) {
            Log.w(TAG, "Failed to get package name for uid " + uid + ":\n" + e.toString());
        }
        return "";
    }


    /**
     * Same labels as in the log of getSessionAppUsages: "cell", "wifi", otherwise "unknown".
     */
    private String getNetworkTypeString(int networkType) {
        switch (networkType) {
            case ConnectivityManager.TYPE_MOBILE:
                return "cell";
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            default:
                return "unknown";
        }
    }

    /**
     * Builds the daily totals at most once per TOTAL_USAGE_REPORT_INTERVAL. Example: with the last
     * report at 1000000 ms, a call 23 h later returns early, and one 24 h later reports. The new
     * time is stored before the queries run, so a failed query brings no retry until the next
     * interval, and the in-memory field is updated even when saving fails.
     */
    private void createTotalUsageReportIfShould() {
        // This value is in microseconds; the millisecond value drives the gate and the saved time,
        // and the microsecond value goes into the report.
        long timestamp = Time.getWallClockTimeInMicros();
        long timestampInMillis = timestamp / 1000;
        long timeDiffInMillis = timestampInMillis - totalUsageReportCreatedOn;

        if (timeDiffInMillis < TOTAL_USAGE_REPORT_INTERVAL) {
            return;
        }
        try {
            sharedPreferences.edit().putLong(CREATED_ON_KEY, timestampInMillis).apply();
        }catch(Exception e) {
            Log.w(TAG, "Couldn't save total usage creation time");
        }
        totalUsageReportCreatedOn = timestampInMillis;
        List<AppUsageTotal> appUsageTotals = new ArrayList<>();
        long timestampMonotonic = Time.getMonotonicTimeInMillis();
        // Mobile totals go in first, then Wi-Fi, all into one list sent in a single
        // reportAppUsageTotals call.
        createTotalUsageReport(appUsageTotals, timestamp, timestampMonotonic, ConnectivityManager.TYPE_MOBILE);
        createTotalUsageReport(appUsageTotals, timestamp, timestampMonotonic, ConnectivityManager.TYPE_WIFI);
        reporter.reportAppUsageTotals(appUsageTotals);
    }

    /**
     * With isInitial set, it records cumulative traffic up to the query end for every UID,
     * creating entries or adding to them. Otherwise it adds end traffic only to UIDs already
     * present, so UIDs first seen at the end are ignored. sessionStartTime is divided by 1000
     * before it is used as the query end. Exceptions are logged, and the map is returned as filled
     * so far.
     */
    private LongSparseArray<AppUsage> setUsage(int networkType, LongSparseArray<AppUsage> appUsages, boolean isInitial, long sessionStartTime) {
        int uid = -1;
        long txPackets;
        long rxPackets;
        long txBytes;
        long rxBytes;
        AppUsage appUsage;
        try {
            NetworkStats networkStats = networkStatsManager.querySummary(networkType, null, 0, sessionStartTime / 1000);
            NetworkStats.Bucket bucket;
            do {
                bucket = new NetworkStats.Bucket();
                networkStats.getNextBucket(bucket);
                uid = bucket.getUid();
                appUsage = appUsages.get(uid);
                txPackets = bucket.getTxPackets();
                rxPackets = bucket.getRxPackets();
                txBytes = bucket.getTxBytes();
                rxBytes =  bucket.getRxBytes();

                if (isInitial) {
                    if (appUsage == null) {
                        appUsages.put(uid, new AppUsage(installationNumber, sessionNumber, sessionStartTime, uid, txPackets, txBytes, rxPackets, rxBytes));
                    } else {
                        appUsage.addInitialTraffic(txPackets, txBytes, rxPackets, rxBytes);
                    }
                } else {
                    if(appUsage != null) {
                        appUsage.addEndTraffic(txPackets, txBytes, rxPackets, rxBytes);
                    }
                }
            } while (networkStats.hasNextBucket());
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        return appUsages;
    }
}
