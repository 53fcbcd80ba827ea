/*
 * Checks that per-app traffic from the platform's network stats service reaches an app_usage_total
 * report. A netstats binder published here returns one cellular bucket for the app's own uid.
 * Usage-stats access, a package lookup for that uid and a licensed start are set up first.
 * Cellular traffic then runs until a report file appears.
 */
package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppUsageTest {

    /**
     * Robolectric 4.18.1 has no NetworkStatsManager shadow and publishes no "netstats" service, so
     * the platform's service is stood in here: its sessions hand NetworkStatsManager one bucket
     * for the given uid.
     */
    private static void publishNetworkStats(int uid) {
        // A plain object whose methods match the session interface by name and parameters; the
        // delegating proxy forwards the interface calls to it.
        Object session = new Object() {
            public NetworkStats getSummaryForAllUid(NetworkTemplate template, long start, long end, boolean tags) {
                // One entry on rmnet0, default set, no tag: 5000 rx bytes, 50 rx packets, 3000 tx
                // bytes and 30 tx packets, the numbers the report row is compared against.
                return new NetworkStats(SystemClock.elapsedRealtime(), 1)
                        .insertEntry("rmnet0", uid, NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE, 5000, 50, 3000, 30, 0);
            }

            public void close() {
            }
        };
        Object service = new Object() {
            public INetworkStatsSession openSessionForUsageStats(int flags, String callingPackage) {
                return ReflectionHelpers.createDelegatingProxy(INetworkStatsSession.class, session);
            }
        };
        // Registering the proxy under the name "netstats" makes it the service that
        // NetworkStatsManager binds to.
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService.class,
                ReflectionHelpers.createDelegatingProxy(INetworkStatsService.class, service));
    }

    @Test
    public void networkStatsBucketsGiveAppUsageTotalRowsAtSessionEnd() {
        Application app = RuntimeEnvironment.getApplication();
        int uid = app.getApplicationInfo().uid;
        String packageName = app.getPackageName();
        shadowOf(app).grantPermissions(Manifest.permission.QUERY_ALL_PACKAGES);
        // Allows the usage-stats app-op for this uid and package, so that the SDK's stats queries
        // are permitted.
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, packageName, AppOpsManager.MODE_ALLOWED);
        // Maps the uid back to the package, so the report row can carry the package name.
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
        publishNetworkStats(uid);
        SdkHost.licensedStart(app, "licence-1");

        SdkHost.cellTraffic(2000, 20000, 20, null);
        assertTrue(SdkHost.runUntil(60000, () -> SdkHost.reportFiles(app, "app_usage_total").length > 0));

        // Picks the row whose column 9 is "cell"; get() throws if no such row was written.
        String[] cell = SdkHost.reportRows(app, "app_usage_total").stream()
                .filter(row -> row[9].equals("cell")).findFirst().get();
        // Columns 2, 5 to 8 and 10 must carry the package name, the bucket's four counters and the
        // uid.
        assertArrayEquals(new String[] {"7", packageName, "5000", "50", "3000", "30", Integer.toString(uid)},
                new String[] {cell[0], cell[2], cell[5], cell[6], cell[7], cell[8], cell[10]});
    }
}
