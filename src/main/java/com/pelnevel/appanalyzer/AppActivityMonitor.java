/*
 * Samples the kernel's /proc/net tcp, tcp6, udp and udp6 tables on a background thread during a
 * session. It attributes every socket line with queued send or receive bytes to its owning uid and
 * package. It hands per-app totals and per-connection records to a Reporter. initialize must
 * succeed before start, pause or stop have any effect. start wakes the thread, which samples at an
 * interval that doubles from 250 ms to 2000 ms; pause ends sampling and can request a report, and
 * stop ends the thread. All state is static and shared by the caller and the monitor thread
 * through volatile flags and plain fields.
 */
package com.pelnevel.appanalyzer;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.LongSparseArray;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;

@TargetApi(16)
class AppActivityMonitor {

    private static final String TAG = "AppActivityMonitor";
    private static PackageManager packageManager;
    private static Reporter reporter;
    private static int installationNumber;
    private static int sessionNumber;
    private static long startedWallclock;
    /**
     * True between start and pause; while it is false the monitor thread waits on its own monitor.
     */
    private static volatile boolean monitoring = false;
    /**
     * Set in initialize before the thread starts; once stop clears it, the thread leaves both
     * loops and empties the maps.
     */
    private static volatile boolean running = false;
    /**
     * Set by pause and consumed on the monitor thread by reportIfShould; while it is set,
     * readProcFile returns at once so the data waiting to be reported is not altered.
     */
    private static boolean report = false;
    /**
     * Set by start so that the monitor thread empties the maps before its next sample, instead of
     * the caller thread clearing maps the monitor thread may be reading.
     */
    private static boolean clearMaps = false;
    /**
     * Starts at 250 ms and doubles after each sample until it reaches 2000 ms; start resets it for
     * each session.
     */
    private static int samplingInterval = AppActivityMonitor.INITIAL_SAMPLING_INTERVAL;
    /**
     * Number of samples taken since start; every app and connection record gets this value at
     * report time.
     */
    private static int sampleCount = 0;
    /**
     * Totals over all apps, used as the denominators when each app's tx and rx percents are
     * computed.
     */
    private static int txQueueSum = 0;
    private static int rxQueueSum = 0;
    private static boolean initialized = false;
    private static int myUid = android.os.Process.myUid();
    private static List<Integer> uidBlacklist;
    private static SparseArray<String> uidPackageNameMap;
    /**
     * Keyed by uid; uids 0, 1000 and 1001, and any uid whose package resolves to "system", all
     * share the entry under -1.
     */
    private static SparseArray<ActiveApp> activeAppsMap;
    /**
     * Connection maps are keyed by (low 32 bits of remote address) * 100000 + uid, one map per
     * proc table.
     */
    private static LongSparseArray<ActiveAppConnection> activeAppsTcpConnectionsMap;
    private static LongSparseArray<ActiveAppConnection> activeAppsTcp6ConnectionsMap;
    private static LongSparseArray<ActiveAppConnection> activeAppsUdpConnectionsMap;
    private static LongSparseArray<ActiveAppConnection> activeAppsUdp6ConnectionsMap;
    /**
     * A single Thread instance, so it can be started only once; a second start throws
     * IllegalThreadStateException, which initialize catches and logs.
     */
    private static final Thread appMonitorThread = new AppMonitorThread();
    /**
     * Compile-time constant, so the forward use in samplingInterval's initializer already sees
     * 250.
     */
    private static final int INITIAL_SAMPLING_INTERVAL = 250;
    private AppActivityMonitor() {}

    /**
     * Creates fresh empty containers; initialize calls it before the thread starts, so the thread
     * never finds these fields null.
     */
    private static void initializeMaps() {
        uidPackageNameMap = new SparseArray<>();
        uidBlacklist = new ArrayList<>();
        activeAppsMap = new SparseArray<>();
        activeAppsTcpConnectionsMap = new LongSparseArray<>();
        activeAppsTcp6ConnectionsMap = new LongSparseArray<>();
        activeAppsUdpConnectionsMap = new LongSparseArray<>();
        activeAppsUdp6ConnectionsMap = new LongSparseArray<>();
    }

    /**
     * Called only on the monitor thread: from readProcFile, from reportIfShould, and when run
     * ends.
     */
    private static void clearMaps() {
        txQueueSum = 0;
        rxQueueSum = 0;
        uidBlacklist.clear();
        uidPackageNameMap.clear();
        activeAppsMap.clear();
        activeAppsTcpConnectionsMap.clear();
        activeAppsTcp6ConnectionsMap.clear();
        activeAppsUdpConnectionsMap.clear();
        activeAppsUdp6ConnectionsMap.clear();
    }

    /**
     * Returns without setting initialized when the API level is outside 16 to 28, when the setting
     * is off, or when any proc table is unreadable; start, pause and stop are then no-ops. The
     * package manager and reporter are kept from the first call.
     */
    static void initialize(Context context, Reporter mReporter, Thread.UncaughtExceptionHandler exceptionHandler) {
        if(Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 28) {
            if(!InternalSettings.saveActiveAppData) {
                Log.d(TAG, "Active app monitoring disabled");
                return;
            }
            if(!procFilesReadable()) {
                Log.d(TAG, "Proc files cannot be read");
                return;
            }
            if(packageManager == null) {
                packageManager = context.getPackageManager();
            }
            if(reporter == null) {
                reporter = mReporter;
            }
            initializeMaps();
            installationNumber = Util.getInstallationNumber();
            appMonitorThread.setUncaughtExceptionHandler(exceptionHandler);
            // Must be true before the thread starts; otherwise run would skip its loop and return
            // at once.
            running = true;
            try {
                appMonitorThread.start();
                // Set only after the thread has started, so a failed start leaves the other entry
                // points inert.
                initialized = true;
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        } else {
            Log.d(TAG, "Unsupported Android SDK version");
        }
    }

    /**
     * Returns false as soon as any one of the four tables cannot be read.
     */
    private static boolean procFilesReadable() {
        final String[] fileNames = new String[] { "/proc/net/tcp", "/proc/net/tcp6", "/proc/net/udp", "/proc/net/udp6" };
        for(String fileName : fileNames) {
            File file = new File(fileName);
            if(!file.canRead()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resets the per-session state and defers map clearing to the monitor thread. It notifies
     * under the thread object's lock, which is the monitor run waits on.
     */
    static void start(int mSessionNumber, long sessionStartedWallclock) {
        if (!initialized) {
            return;
        }
        clearMaps = true;
        sessionNumber = mSessionNumber;
        startedWallclock = sessionStartedWallclock;
        monitoring = true;
        samplingInterval = INITIAL_SAMPLING_INTERVAL;
        sampleCount = 0;
        synchronized (appMonitorThread) {
            appMonitorThread.notify();
        }
    }

    static void pause(boolean shouldReport) {
        if (!initialized) {
            return;
        }
        // Assigned before monitoring is cleared, so the thread finds the request in reportIfShould
        // once it leaves its sampling loop.
        report = shouldReport;
        monitoring = false;
    }

    static void stop() {
        if (!initialized) {
            return;
        }
        // Only clears the flag; the thread leaves its loops when it next checks running.
        running = false;
    }

    /**
     * Type codes select both the proc file, through getTypeString, and the column offsets; 0 and 2
     * are the IPv4 layouts, 1 and 3 the IPv6 layouts.
     */
    private static final int UDP = 2;
    private static final int UDP6 = 3;
    private static final String UDP_STRING = "udp";
    private static final String UDP6_STRING = "udp6";
    private static final int TCP = 0;
    private static final int TCP6 = 1;
    private static final String TCP_STRING = "tcp";
    private static final String TCP6_STRING = "tcp6";

    /**
     * Appends the map's records to the list and numbers them from the list's current size, so
     * numbering runs on across calls. For example, three tcp entries become 0 to 2 and two tcp6
     * entries then become 3 and 4.
     */
    private static List<ActiveAppConnection> activeAppConnectionsToList(LongSparseArray<ActiveAppConnection> sparseArray, List<ActiveAppConnection> list) {
        int rowNumber = list.size();
        int arraySize = sparseArray.size();
        for(int i = 0; i < arraySize; i++) {
            long key = sparseArray.keyAt(i);
            ActiveAppConnection activeAppConnection = sparseArray.get(key);
            activeAppConnection.connectionNumber = rowNumber + i;
            activeAppConnection.setSampleCount(sampleCount);
            list.add(activeAppConnection);
        }
        return list;
    }

    /**
     * Resolves each app's label, stamps the sample count and computes its percents against the
     * global sums. Only apps with a positive tx or rx percent are appended. It tracks the largest
     * rx and tx queue sums, using the count added so far as the list index, and flags the entries
     * at those indexes.
     */
    private static List<ActiveApp> activeAppsToList(SparseArray<ActiveApp> sparseArray, List<ActiveApp> list) {
        int maxRx = 0, maxRxIndex = 0, maxTx = 0, maxTxIndex = 0, added = 0;
        int arraySize = sparseArray.size();
        for(int i = 0; i < arraySize; i++) {
            int key = sparseArray.keyAt(i);
            ActiveApp activeApp = sparseArray.get(key);
            if(activeApp == null) {
                continue;
            }
            String name = getApplicationNameFromPackageName(activeApp.packageName);
            activeApp.setName(name);
            activeApp.sampleCount = sampleCount;
            if(activeApp.rxQueueSum > maxRx) {
                maxRxIndex = added;
                maxRx = activeApp.rxQueueSum;
            }
            if(activeApp.txQueueSum > maxTx) {
                maxTxIndex = added;
                maxTx = activeApp.txQueueSum;
            }
            activeApp.setTxAndRxPercents(txQueueSum, rxQueueSum);
            if(activeApp.txPercent > 0 || activeApp.rxPercent > 0) {
                list.add(activeApp);
                added++;
            }
        }
        // When no app had a positive sum no index was recorded, and the list may be empty, so
        // nothing is flagged.
        if(maxRx > 0) {
            list.get(maxRxIndex).rxMax = true;
        }
        if(maxTx > 0) {
            list.get(maxTxIndex).txMax = true;
        }
        return list;
    }

    /**
     * The two try blocks are independent, so a failure building or sending the app list does not
     * stop the connections from being reported. The four appends fix the connection numbering
     * order: tcp, tcp6, udp, udp6.
     */
    static void report() {
        List<ActiveApp> activeApps = new ArrayList<>();
        try {
            activeAppsToList(activeAppsMap, activeApps);
            reporter.reportActiveApps(activeApps);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
        try {
            List<ActiveAppConnection> activeAppConnections = new ArrayList<>();
            activeAppConnectionsToList(activeAppsTcpConnectionsMap, activeAppConnections);
            activeAppConnectionsToList(activeAppsTcp6ConnectionsMap, activeAppConnections);
            activeAppConnectionsToList(activeAppsUdpConnectionsMap, activeAppConnections);
            activeAppConnectionsToList(activeAppsUdp6ConnectionsMap, activeAppConnections);
            reporter.reportActiveAppConnections(activeAppConnections);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }

    /**
     * A negative uid maps to "system", and a null name or an exception maps to "". Shared system
     * uids are renamed "system", which createOrUpdateActiveApp uses to fold them into uid -1.
     */
    private static String getPackageNameFromUid(final int uid) {
        if (uid < 0) {
            return "system";
        }
        try {
            String packageName = packageManager.getNameForUid(uid);
            if(packageName == null) {
                return "";
            }
            if(packageName.startsWith("com.google.uid.shared")||
                    packageName.startsWith("android.uid.system")){
                packageName = "system";
            }
            return packageName;
        } catch (Exception ignore) {
        }
        return "";

    }

    /**
     * Returns the application label, or "" for null, for "system" or for a package the manager
     * cannot find.
     */
    private static String getApplicationNameFromPackageName(String packageName) {
        if (packageName != null && !packageName.equals("system")) {
            try {
                ApplicationInfo info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                return String.valueOf(packageManager.getApplicationLabel(info));
            } catch (PackageManager.NameNotFoundException ignore) {
                return "";
            }
        } else {
            return "";
        }
    }

    // Offsets used by the parsers below are relative to the ':' following the slot number of a /proc/net line.

    private static boolean isIPv4mappedIPv6address(int startedIndex, String line) throws IndexOutOfBoundsException {
        // From the colon, columns 40 to 71 hold the 32-hex remote address in 8-character words.
        // This checks that the third word, at 56 to 63, reads FFFF0000.
        int start = startedIndex + 56;
        int end = startedIndex + 60;
        for(int i = start; i < end; i++) {
            if(line.charAt(i) != 'F') {
                return false;
            }
        }
        start = end;
        end += 4;
        for(int i = start; i < end; i++) {
            if(line.charAt(i) != '0') {
                return false;
            }
        }
        return true;
    }

    /**
     * IPv4 tables take the 8 hex remote-address characters at 16 to 23, and slice drops the first
     * two. IPv6 tables take only the last word (64 to 71) of a mapped address, otherwise the whole
     * address from 40, or just its first three words with slice. Example: IPv4 "0100007F" with
     * slice gives "00007F".
     */
    private static String getHexAddress(final int type, int startedIndex, boolean slice, String line) throws IndexOutOfBoundsException {
        if(type == 0 || type == 2) {
            if(slice)
                return line.substring(startedIndex + 18, startedIndex + 24);
            else
                return line.substring(startedIndex + 16, startedIndex + 24);
        } else if(type == 1 || type == 3) {
            boolean mapped = isIPv4mappedIPv6address(startedIndex, line); // IPv4-mapped IPv6 address
            if(mapped) {
                final int start;
                if(slice)
                    start = 66;
                else
                    start = 64;
                return line.substring(startedIndex + start, startedIndex + 72);
            }
            final int end;
            if(slice)
                end = 64;
            else
                end = 72;
            return line.substring(startedIndex + 40, startedIndex + end);
        }
        return "";
    }

    // Returns the last 32 bits of a hexadecimal IP address
    private static long getLast32BitsFromHexIp(final int type, int startedIndex, String line) throws IndexOutOfBoundsException {
        // Parses 8 hex characters: the whole remote address for IPv4, its last word for IPv6. The
        // result is unsigned, up to 4294967295.
        long remoteHexIp = 0;
        if(type == 0 || type == 2) {
            remoteHexIp = hexStringToLong(CharBuffer.wrap(line, startedIndex + 16, startedIndex + 24));
        }
        if(type == 1 || type == 3) {
            remoteHexIp = hexStringToLong(CharBuffer.wrap(line, startedIndex + 64, startedIndex + 72));
        }
        return remoteHexIp;
    }

    /**
     * Reads the 4-hex remote port that follows the address's ':'; returns -1 for an unknown type.
     */
    private static int getPort(final int type, int startedIndex, String line) throws IndexOutOfBoundsException {
        int port = -1;
        if(type == 0 || type == 2) {
            port = hexStringToInt(CharBuffer.wrap(line, startedIndex + 25, startedIndex + 29));
        }
        if(type == 1 || type == 3) {
            port = hexStringToInt(CharBuffer.wrap(line, startedIndex + 73, startedIndex + 77));
        }
        return port;
    }

    /**
     * Builds a record only on the first sighting of a key, fixing its session, uid, type label,
     * sliced remote address and port then. Every sighting, including the first, passes the queue
     * sizes to setValues.
     */
    @NonNull
    private static ActiveAppConnection createOrUpdateActiveAppConnection(ActiveAppConnection activeAppConnection, final int type, int startedIndex, int uid, int port, int txQueue, int rxQueue, String line) throws IndexOutOfBoundsException {
        if(activeAppConnection == null) {
            String remoteHexString = getHexAddress(type, startedIndex, true, line);
            activeAppConnection = new ActiveAppConnection(installationNumber, sessionNumber, startedWallclock, uid, getTypeString(type), remoteHexString, port);
        }
        activeAppConnection.setValues(txQueue, rxQueue);
        return activeAppConnection;
    }

    private static boolean createOrUpdateActiveApp(int uid, int type, int port, int txQueue, int rxQueue) {
        // Skip this app's own UDP traffic on port 4500
        if((type == UDP || type == UDP6) && uid == android.os.Process.myUid() && port == ProbeClient.PROBE_PORT) {
            return false;
        }
        // Added before the uid fold, so every line not skipped above counts toward the totals that
        // app percents are computed from.
        txQueueSum += txQueue;
        rxQueueSum += rxQueue;
        // Example: uid 1000 becomes -1, getPackageNameFromUid(-1) returns "system", and the
        // traffic goes to the shared -1 entry.
        if(uid == 1000 || uid == 1001 || uid == 0) {
            uid = -1;
        }
        String packageName = getPackageNameFromUid(uid);
        if(packageName.equals("system")) {
            uid = -1;
        }
        ActiveApp activeApp = activeAppsMap.get(uid);
        if (activeApp == null) {
            activeApp = new ActiveApp(installationNumber, sessionNumber, startedWallclock, uid, packageName);
            activeAppsMap.put(uid, activeApp);
        }
        activeApp.addValues(txQueue, rxQueue);
        // True only for a positive uid, so folded system traffic counts toward app totals but gets
        // no connection record.
        return uid > 0;
    }

    /**
     * Each readProcFile call checks the pending-report and clear flags itself, so either takes
     * effect before the first table is read.
     */
    private static void readAppConnections() {
        readProcFile(TCP, activeAppsTcpConnectionsMap);
        readProcFile(TCP6, activeAppsTcp6ConnectionsMap);
        readProcFile(UDP, activeAppsUdpConnectionsMap);
        readProcFile(UDP6, activeAppsUdp6ConnectionsMap);
    }

    /**
     * tx_queue is the 8 hex characters after the state. IPv6 columns sit 48 later because each of
     * the two addresses is 32 hex characters instead of 8, so 33 becomes 81.
     */
    private static int getTxQueue(int type, int startedIndex, String line) throws IndexOutOfBoundsException {
        int txQueue = 0;
        if(type == TCP || type == UDP) {
            int start = 33;
            final int end = 41;
            txQueue = hexStringToInt(CharBuffer.wrap(line, startedIndex + start,startedIndex + end));
        }
        if(type == TCP6 || type == UDP6) {
            int start = 81;
            final int end = 89;
            txQueue = hexStringToInt(CharBuffer.wrap(line, startedIndex + start,startedIndex + end));
        }
        return txQueue;
    }

    /**
     * rx_queue follows tx_queue after a ':' and uses the same 48-column IPv6 shift, so 42 becomes
     * 90.
     */
    private static int getRxQueue(int type, int startedIndex, String line) throws IndexOutOfBoundsException {
        int rxQueue = 0;
        if(type == TCP || type == UDP) {
            int start = 42;
            final int end = 50;
            rxQueue = hexStringToInt(CharBuffer.wrap(line, startedIndex + start, startedIndex + end));
        }
        if(type == TCP6 || type == UDP6) {
            int start = 90;
            final int end = 98;
            rxQueue = hexStringToInt(CharBuffer.wrap(line, startedIndex + start, startedIndex + end));
        }
        return rxQueue;
    }

    /**
     * The state is the two hex characters just before the queues.
     */
    private static String getState(int type, int startedIndex, String line) throws IndexOutOfBoundsException {
        String state = "";
        if(type == TCP || type == UDP) {
            int start = 30;
            final int end = 32;
            state = line.substring(startedIndex + start, startedIndex + end);
        }
        if(type == TCP6 || type == UDP6) {
            int start = 78;
            final int end = 80;
            state = line.substring(startedIndex + start, startedIndex + end);
        }
        return state;
    }

    /**
     * The uid field is 5 characters, right-aligned and space-padded; decStringToInt reads the
     * padding as zeros, so "  123" gives 123.
     */
    private static int getUid(int type, int startedIndex, String line) throws IndexOutOfBoundsException {
        int uid = 0;
        if(type == TCP || type == UDP) {
            int start = 72;
            final int end = 77;
            uid = decStringToInt(CharBuffer.wrap(line, startedIndex + start,startedIndex + end));
        }
        if(type == TCP6 || type == UDP6) {
            int start = 120;
            final int end = 125;
            uid = decStringToInt(CharBuffer.wrap(line, startedIndex + start,startedIndex + end));
        }
        return uid;
    }

    /**
     * Checking starts one past startedIndex; returns -1 when no space remains before the end of
     * the line.
     */
    private static int getIndexOfNextSpaceChar(int startedIndex, String line) {
        int index = startedIndex;
        do {
            index = index + 1;
            if(index > line.length()-1) {
                return -1;
            } else if(line.charAt(index) != ' ') {

            } else {
                break;
            }
        } while(true);
        return index;
    }

    private static int getIndexOfNextNonSpaceChar(int startedIndex, String line) {
        int index = startedIndex;
        do {
            index = index + 1;
            if(index > line.length()-1) {
                return -1;
            } else if(line.charAt(index) == ' ') {

            } else {
                break;
            }
        } while(true);
        return index;
    }

    // Reads retransmit timeout, congestion window and slow start threshold from the trailing fields of a TCP line
    private static void setTcpValues(int type, int startedIndex, String line, ActiveAppConnection appConnection) throws IndexOutOfBoundsException {
        // The fixed offset points at the first field after the timeout column. Counting
        // whitespace-separated fields from there, the fourth is read as rto, the seventh as cwnd
        // and the eighth, which may end the line, as ssthresh. UDP types return early. A missing
        // field leaves an index at -1, and CharBuffer.wrap then throws IndexOutOfBoundsException,
        // which readProcFile catches for that line.
        int start = startedIndex;

        switch (type) {
            case TCP:
                start += 87;
                break;
            case TCP6:
                start += 135;
                break;
            default:
                return;
        }
        start = getIndexOfNextSpaceChar(start, line);

        start = getIndexOfNextSpaceChar(start+1, line);

        start = getIndexOfNextSpaceChar(start+1, line);
        int end = getIndexOfNextSpaceChar(start+1, line);
        int rto = decStringToInt(CharBuffer.wrap(line, start+1, end));

        start = getIndexOfNextSpaceChar(end+1, line);

        start = getIndexOfNextSpaceChar(start+1, line);

        end = getIndexOfNextSpaceChar(start+1, line);
        int cwnd = decStringToInt(CharBuffer.wrap(line, start+1, end));

        start = end+1;
        end = getIndexOfNextSpaceChar(start, line);
        if(end == -1) {
            end = line.length();
        }
        int ssTh = decStringToInt(CharBuffer.wrap(line, start, end));

        appConnection.setValues(rto, cwnd, ssTh);
    }

    /**
     * Waits while not monitoring, samples while monitoring, and reports after each pause that asks
     * for it; it runs until running is cleared.
     */
    private static class AppMonitorThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            } catch (Exception ignore) {
            }
            while(running) {
                // The while re-checks the flags, so a notify sent before wait is reached is not
                // lost: start sets monitoring first.
                synchronized (this) {
                    while(!monitoring && running) {
                        try {
                            wait();
                        } catch (InterruptedException ignore) {
                        }
                    }
                }
                // Taken at wake-up, so the first sample comes only after a full interval has
                // passed.
                long lastSampleTime = Time.getMonotonicTimeInMillis();
                while(monitoring && running) {
                    reportIfShould();
                    try {
                        // Every pass sleeps 250 ms, so samples fall on 250 ms ticks; with a 500 ms
                        // interval the elapsed check passes every second tick.
                        sleep(250);
                    } catch (InterruptedException ignore) {}
                    if((Time.getMonotonicTimeInMillis() - lastSampleTime) >= samplingInterval) {
                        // Checked again because pause may have cleared monitoring during the
                        // sleep.
                        if(monitoring) {
                            lastSampleTime = Time.getMonotonicTimeInMillis();
                            sampleCount++;
                            readAppConnections();
                            // 250 doubles to 500, 1000 and 2000; 2000 is not below 2000, so it
                            // stays there.
                            if(samplingInterval < 2000) {
                                samplingInterval *= 2;
                            }
                        }
                    }
                }
                // Handles a report requested by a pause that ended the sampling loop.
                reportIfShould();
            }
            clearMaps();
        }
        /**
         * Reports, then empties the maps so the next session starts clean, and drops any pending
         * clear request since that work is done.
         */
        private void reportIfShould() {
            if(report) {
                AppActivityMonitor.report();
                report = false;
                clearMaps();
                clearMaps = false;
            }
        }
    }

    /**
     * Reads one table and merges each line that has queued bytes into the per-app map and into
     * this table's connection map.
     */
    private static void readProcFile(int type, @NonNull LongSparseArray<ActiveAppConnection> map) {
        if(report) {
            return;
        }
        if(clearMaps) {
            clearMaps();
            clearMaps = false;
        }
        FileInputStream is = null;
        BufferedReader reader = null;
        String fileName = "/proc/net/" + getTypeString(type);
        File file = new File(fileName);
        if (file.exists()) {
            try {
                try {
                    is = new FileInputStream(file);
                    reader = new BufferedReader(new InputStreamReader(is));
                    // The first line is the column header and is discarded.
                    String line = reader.readLine();
                    while((line = reader.readLine()) != null) {
                        try {
                            // Every parser offset is relative to this colon after the slot number.
                            int startedIndex = line.indexOf(":");
                            int txQueue = getTxQueue(type, startedIndex, line);
                            int rxQueue = getRxQueue(type, startedIndex, line);
                            // Lines with empty send and receive queues are ignored completely,
                            // including in the totals.
                            if(txQueue > 0 || rxQueue > 0) {
                                int uid = getUid(type, startedIndex, line);
                                int port = getPort(type, startedIndex, line);
                                // False for the skipped probe traffic and for non-positive uids;
                                // those lines get no connection record.
                                if(!createOrUpdateActiveApp(uid, type, port, txQueue, rxQueue)) {
                                    continue;
                                }
                                long last32BitsFromHexIp = getLast32BitsFromHexIp(type, startedIndex, line);
                                // Multiplying by 100000 leaves five decimal digits for the uid.
                                // Example: 0x0100007F = 16777343 and uid 10123 give 1677734310123.
                                // The port is not part of the key.
                                long key = last32BitsFromHexIp * 100000 + uid;
                                ActiveAppConnection activeAppConnection = map.get(key);
                                activeAppConnection = createOrUpdateActiveAppConnection(activeAppConnection, type, startedIndex, uid, port, txQueue, rxQueue, line);
                                setTcpValues(type, startedIndex, line, activeAppConnection);
                                // Set connection state only during the first 1.5 seconds of the session
                                if (Time.getWallClockTimeInMicros() - startedWallclock < 1500000) {
                                    activeAppConnection.setState(getState(type, startedIndex, line));
                                }
                                map.put(key, activeAppConnection);
                            }
                        } catch (IndexOutOfBoundsException iooe) {
                            Log.w(TAG, "Failed to parse connection values:\n" + iooe.toString());
                        }
                    }
                } catch(FileNotFoundException fnfe) {
                    Log.d(TAG, "File not found: " + fileName);
                } catch(IOException ioe) {
                    Log.d(TAG, "Error reading " + fileName + "\n" + ioe.toString());
                } catch (IllegalArgumentException iae) {
                    Log.d(TAG, iae.toString());
                }
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        Log.w(TAG, e.toString());
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        Log.w(TAG, e.toString());
                    }
                }
            }
        }
    }

    /**
     * Upper-case only; the kernel prints these columns in upper-case hex.
     */
    static final String hexDigits = "0123456789ABCDEF";

    /**
     * Spaces count as zero digits. Example: "0000001A" gives 1*16 + 10 = 26.
     */
    static int hexStringToInt(CharBuffer chars) {
        int val = 0;
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            int d;
            if (c == ' ') {
                d = 0;
            } else {
                d = hexDigits.indexOf(c);
            }
            val = 16*val + d;
        }
        return val;
    }

    /**
     * Same digit rules as hexStringToInt, but it accumulates in a long, so "FFFFFFFF" gives
     * 4294967295.
     */
    static long hexStringToLong(CharBuffer chars) {
        long val = 0;
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            int d;
            if (c == ' ') {
                d = 0;
            } else {
                d = AppActivityMonitor.hexDigits.indexOf(c);
            }
            val = 16 * val + d;
        }
        return val;
    }

    static final String decDigits = "0123456789";
    /**
     * Spaces and a '-' add zero digits; a '-' anywhere makes the result negative, so "   -1" gives
     * -1.
     */
    static int decStringToInt(CharBuffer chars) {
        int val = 0;
        boolean negative = false;
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            int d;
            switch (c) {
                case ' ':
                    d = 0;
                    break;
                case '-' :
                    d = 0;
                    negative = true;
                    break;
                default :
                    d = decDigits.indexOf(c);
                    break;
            }
            val = 10 * val + d;
        }
        return negative ? val*-1 : val;
    }

    static long decStringToLong(CharBuffer chars) {
        long val = 0;
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            int d;
            if (c == ' ') {
                d = 0;
            } else {
                d = decDigits.indexOf(c);
            }
            val = 10 * val + d;
        }
        return val;
    }

    /**
     * The string names both the /proc/net file and the connection's type label; an unknown code
     * gives "".
     */
    private static String getTypeString(int type) {
        String typeString;
        switch(type) {
            case TCP:
                typeString = TCP_STRING;
                break;
            case TCP6:
                typeString = TCP6_STRING;
                break;
            case UDP:
                typeString = UDP_STRING;
                break;
            case UDP6:
                typeString = UDP6_STRING;
                break;
            default:
                typeString = "";
        }
        return typeString;
    }

    private static String hexAddressToIPv6Address(String hexAddress) {
        StringBuilder result = new StringBuilder();
        for(int i = 0; i < hexAddress.length(); i += 8) {
            String word = hexAddress.substring(i, i+8);
            for(int j = word.length()-1; j >= 0; j -= 2) {
                result.append(word.substring(j-1, j+1));
                result.append((j == 5) ? ":" : "");
            }
            result.append(":");
        }
        return result.substring(0, result.length()-1);
    }

    private static String hexAddressToIPv4Address(String hexAddress) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < hexAddress.length(); i += 2) {

            String dot = "";
            if(i != 0) {
                dot = ".";
            }
            String part = hexAddress.substring(i, i+2);
            int value = Integer.parseInt(part, 16);
            sb.insert(0, value + dot);
        }
        return sb.toString();
    }

    private static int hexPortToIntPort(String hexa) {
        return Integer.parseInt(hexa, 16);
    }

}
