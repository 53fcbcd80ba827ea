/*
 * Runs two download sessions on a licensed start and groups the traffic_sample rows by session
 * number, checking that all rows of one session share a single start time and that the two
 * sessions' start times differ.
 */
package com.pelnevel.appanalyzer;

import static com.pelnevel.appanalyzer.SessionHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** A second session reuses the first one's TrafficSample objects, and its rows carry its own start time. */
@RunWith(RobolectricTestRunner.class)
public class TrafficSampleTest {

    @Test
    public void aSecondSessionsTrafficSamplesCarryItsOwnStartTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // registered, as a successful registration leaves it
        app.getSharedPreferences("PelnevelTrafficMonitorPrefs", 0).edit().putInt("installationNumber", 7).commit();
        Settings settings = new Settings();
        settings.setRunInForegroundMode(true);
        // A licensed start, unlike localStart, does not omit the sample datasets, so
        // traffic_sample rows are written here.
        PelnevelSDK.start(app, "test-key", "127.0.0.1:9", "127.0.0.1", probeServer(app, false), settings);
        PelnevelService service = SdkHost.startService(SdkHost.awaitStartedService(app)).get();

        download(app, service);
        // The second session also needs the probe client idle first, as download ensures for the
        // first one.
        awaitIdleProbeClient(service);
        SdkHost.runWithTraffic(4000);
        assertTrue("no second session row", SdkHost.runInRealTime(5000, () -> SdkHost.reportRows(app, "session").size() == 2));

        // session number (column 1) -> the started wallclocks (column 16) its sample rows carry
        Map<String, Set<String>> started = new TreeMap<>();
        for (String[] row : SdkHost.reportRows(app, "traffic_sample")) {
            // A set per session collects the distinct start values, so a set of size one means
            // every row of that session agreed.
            started.computeIfAbsent(row[1], k -> new TreeSet<>()).add(row[16]);
        }
        assertEquals(started.toString(), 2, started.size());
        for (Set<String> values : started.values()) {
            assertEquals(started.toString(), 1, values.size());
        }
        // The map holds exactly two sets of one value each, so comparing the two sets compares the
        // two sessions' start times.
        assertNotEquals(started.toString(), started.values().toArray()[0], started.values().toArray()[1]);
    }
}
