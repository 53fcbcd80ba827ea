/*
 * Checks that starting and stopping a plain activity of the host app after a licensed start writes
 * one host_activity row. The row holds the installation number, the time the activity ran in
 * microseconds, and the latitude and longitude of the latest network location. No row appears
 * while the activity is still running.
 */
package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostActivityTest {

    @Test
    public void anActivityOfTheHostStartedAndStoppedGivesAHostActivityRow() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SdkHost.licensedStart(app, "licence-1");
        assertTrue(SdkHost.runUntil(3000, () -> PelnevelService.started));

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start().resume();
        SdkHost.run(2000);
        // After 2 s in the resumed state no row exists yet; the row is expected once the activity
        // is paused and stopped.
        assertEquals(0, SdkHost.reportRows(app, "host_activity").size());
        activity.pause().stop();
        assertTrue(SdkHost.runUntil(1000, () -> !SdkHost.reportRows(app, "host_activity").isEmpty()));

        List<String[]> rows = SdkHost.reportRows(app, "host_activity");
        assertEquals(1, rows.size());
        // the installation number, and the 2 s the activity ran as its duration (µs)
        assertEquals(String.valueOf(SdkHost.INSTALLATION_NUMBER), rows.get(0)[0]);
        long duration = Long.parseLong(rows.get(0)[5]);
        // The 2 s of run time give 2 000 000 µs; the check allows up to 500 ms more for the time
        // the lifecycle steps take.
        assertTrue(String.valueOf(duration), duration >= 2_000_000 && duration < 2_500_000);

        // the next activity starts after a fix west of Greenwich, and its row keeps the negative longitude
        SdkHost.networkFix(app, 40.4168, -3.7038);
        // Lets the location reach the SDK before the second activity starts.
        SdkHost.run(100);
        Robolectric.buildActivity(Activity.class).create().start().resume().pause().stop();
        assertTrue(SdkHost.runUntil(1000, () -> SdkHost.reportRows(app, "host_activity").size() == 2));
        // Columns 6 and 7 carry latitude and longitude as the same decimal text that was given.
        String[] second = SdkHost.reportRows(app, "host_activity").get(1);
        assertEquals("40.4168", second[6]);
        assertEquals("-3.7038", second[7]);
    }
}
