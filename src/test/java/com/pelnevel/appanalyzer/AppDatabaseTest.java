/*
 * Drives the SDK through two starts: a licensed start whose service is destroyed at once, then a
 * background start with capacity testing on. It then checks that the second service writes an NR
 * radio row and a session row to the app database. The network location fix and the NR cell are
 * fed in through shadows. Each read is polled with runUntil, because the rows are written some
 * time after the inputs change. The cell identity must come back intact, and the session must name
 * the network provider as its location source.
 */
package com.pelnevel.appanalyzer;

import static com.pelnevel.appanalyzer.SessionHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthNr;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;

/**
 * The host's deprecated start with capacity testing on makes the running service keep its radio
 * and session reports in pelnevel_traffic_monitor.db as well.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    /**
     * Returns the first column of the first row as text, or null when no row matches, so callers
     * can poll on null until a writer has run. The try-with-resources closes the cursor on every
     * poll.
     */
    private static String appDb(Application app, String query) {
        try (Cursor cursor = DatabaseHelperAppDB.getInstance(app).getReadableDatabase().rawQuery(query, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void nrRadioAndSessionRowsKeepTheirCellIdentityAndLocationSource() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting fine location lets the service use the network fix given below, which the
        // session's location_source is later checked against.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Declares telephony hardware, so that the telephony shadow set up below is what the
        // service reads its radio information from.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // registered, as a successful registration leaves it
        app.getSharedPreferences("PelnevelTrafficMonitorPrefs", 0).edit().putInt("installationNumber", 7).commit();
        PelnevelSDK.start(app, "test-key", "127.0.0.1:9", "127.0.0.1", probeServer(app, false), new Settings());
        // The first service is started and destroyed straight away, and 1000 ms are then run
        // before the background start is made.
        SdkHost.startService(SdkHost.awaitStartedService(app)).destroy();
        SdkHost.run(1000);
        // the next time, the host starts the SDK in the background with capacity testing on; the
        // stored licence stays
        PelnevelServiceHandler.startTracker(app, true, true);
        // This second service is the one whose radio and session rows the assertions below wait
        // for.
        ServiceController<PelnevelService> controller = SdkHost.startService(SdkHost.awaitStartedService(app));

        SdkHost.networkFix(app, 60.1699, 24.9384);
        SdkHost.run(1500); // past the radio sampling interval

        // an NR cell with a 36-bit identity
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        CellSignalStrengthNr signal = CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-88).setSsRsrq(-12).setSsSinr(15).build();
        telephony.setCallbackCellInfos(Collections.<CellInfo>singletonList(CellInfoNrBuilder.newBuilder()
                .setRegistered(true).setTimeStampNanos(SystemClock.elapsedRealtimeNanos()).setCellSignalStrength(signal)
                .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("244").setMnc("91")
                        .setNci(0x987654321L).setTac(4321).setPci(301).setNrarfcn(632628).build()).build()));
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(signal)).build());

        assertTrue(SdkHost.runUntil(5000, () -> appDb(app, "SELECT nci FROM radio_nr") != null));
        // 0x987654321 is 40926266145, which is above the 32-bit int maximum of 2147483647, so the
        // stored text must match the full long value.
        assertEquals(String.valueOf(0x987654321L), appDb(app, "SELECT nci FROM radio_nr"));

        // A download session on this service is what writes the session row awaited next.
        download(app, controller.get());
        assertTrue(SdkHost.runUntil(3000, () -> appDb(app, "SELECT location_source FROM session") != null));
        assertEquals(LocationManager.NETWORK_PROVIDER, appDb(app, "SELECT location_source FROM session"));
    }
}
