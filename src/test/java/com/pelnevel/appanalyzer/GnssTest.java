/*
 * Checks that satellite status seen during a cellular data session is turned into one gnss report
 * row per constellation. A GnssStatus with two GPS satellites and one Galileo satellite is built
 * once. It is handed to the simulated location manager alongside simulated cell traffic after a
 * licensed start. The rows are read once a session report file exists.
 */
package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.GnssStatus;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GnssTest {

    /**
     * Adds one satellite with the given constellation, id, C/N0 and used flag. Its elevation is 45
     * and azimuth 90, ephemeris and almanac are present, and it has no carrier frequency or
     * baseband C/N0.
     */
    private static void satellite(GnssStatus.Builder status, int constellation, int svid, float cn0, boolean usedInFix) {
        status.addSatellite(constellation, svid, cn0, 45, 90, true, true, usedInFix, false, 0, false, 0);
    }

    @Test
    public void satelliteStatusDuringASessionGivesGnssRows() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager location = shadowOf(app.getSystemService(LocationManager.class));
        GnssStatus.Builder builder = new GnssStatus.Builder();
        satellite(builder, GnssStatus.CONSTELLATION_GPS, 5, 30, true);
        satellite(builder, GnssStatus.CONSTELLATION_GPS, 12, 20, false);
        satellite(builder, GnssStatus.CONSTELLATION_GALILEO, 7, 25, true);
        GnssStatus status = builder.build();
        SdkHost.licensedStart(app, "licence-1");

        SdkHost.cellTraffic(2000, 20000, 20, () -> location.simulateGnssStatus(status));
        assertTrue(SdkHost.runUntil(60000, () -> SdkHost.reportFiles(app, "session").length > 0));

        List<String[]> rows = SdkHost.reportRows(app, "gnss");
        assertEquals(2, rows.size());
        String[] gps = rows.get(0);
        // Column 0 is expected to be 7 and column 12 the constellation name. For GPS, satellite 5
        // is the only one used, so the used count is 1 and its 30 dB-Hz is the highest C/N0 among
        // used satellites. The mean over both seen satellites is (30 + 20) / 2 = 25.
        assertEquals("7", gps[0]);
        assertEquals("GPS", gps[12]);
        assertEquals("1", gps[3]);                                 // satellites used in fix
        assertEquals("2", gps[4]);                                 // satellites seen
        assertEquals(30.0, Double.parseDouble(gps[5]), 0.001);     // max C/N0 in fix
        assertEquals(25.0, Double.parseDouble(gps[7]), 0.001);     // average C/N0 of all
        String[] galileo = rows.get(1);
        assertEquals("Galileo", galileo[12]);
        assertEquals("1", galileo[4]);
        assertEquals(gps[1], galileo[1]);                          // same session
    }
}
