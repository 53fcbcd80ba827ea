/*
 * Checks that a licensed start followed by cellular traffic produces a data_usage report row for
 * the cell network that carries the device's mobile counters.
 */
package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.TrafficStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataUsageTest {

    @Test
    public void cellularCountersGiveDataUsageRowAfterAReportedSession() {
        Application app = RuntimeEnvironment.getApplication();
        SdkHost.licensedStart(app, "licence-1");

        // The 60000 ms bound on the next line gives the traffic-driven session time to be reported
        // and written to a file.
        SdkHost.cellTraffic(2000, 20000, 20, null);
        assertTrue(SdkHost.runUntil(60000, () -> SdkHost.reportFiles(app, "data_usage").length > 0));

        String[] row = SdkHost.reportRows(app, "data_usage").get(0);
        // Columns 3 to 6 must equal the mobile rx bytes, rx packets, tx bytes and tx packets that
        // TrafficStats returns at this point, and column 2 must name the cell network.
        assertArrayEquals(new String[] {"7", "cell",
                        Long.toString(TrafficStats.getMobileRxBytes()), Long.toString(TrafficStats.getMobileRxPackets()),
                        Long.toString(TrafficStats.getMobileTxBytes()), Long.toString(TrafficStats.getMobileTxPackets())},
                new String[] {row[0], row[2], row[3], row[4], row[5], row[6]});
    }
}
