package com.pelnevel.appanalyzer;

import static com.pelnevel.appanalyzer.SessionHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthNr;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;

/**
 * A session measured in local mode on an NR (SA) cell: PelnevelSDK.getData returns it with the
 * cell's 36-bit identity as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class DataDbNrTest {

    @Test
    public void nrSessionKeepsItsCellIdentity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long before = System.currentTimeMillis();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setNetworkOperator("24491");
        PelnevelService service = SdkHost.localStart(app, "127.0.0.1", probeServer(app, false)).get();
        SdkHost.run(1500); // past the radio sampling interval

        // the display network type is NR, and an NR cell with a 36-bit identity serves the device
        telephony.setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(
                TelephonyManager.NETWORK_TYPE_NR, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE));
        CellSignalStrengthNr signal = CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-88).setSsRsrq(-12).setSsSinr(15).build();
        telephony.setCallbackCellInfos(Collections.<CellInfo>singletonList(CellInfoNrBuilder.newBuilder()
                .setRegistered(true).setTimeStampNanos(SystemClock.elapsedRealtimeNanos())
                .setCellConnectionStatus(CellInfo.CONNECTION_PRIMARY_SERVING).setCellSignalStrength(signal)
                .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("244").setMnc("91")
                        .setNci(0x987654321L).setTac(4321).setPci(301).setNrarfcn(632628).build()).build()));
        // a signal strength update makes the radio logic ask for fresh cell info
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(signal)).build());

        download(app, service);
        long after = System.currentTimeMillis() + 1000;

        // once the session's NR radio rows are written, getData returns its nci unrounded
        assertTrue(SdkHost.runUntil(3000, () -> DataDbTest.getData(app, before, after).contains("\"ss_rsrp\":-88")));
        JSONArray rows = new JSONArray(DataDbTest.getData(app, before, after));
        assertEquals(1, rows.length());
        assertEquals(40926266145L, rows.getJSONObject(0).getLong("nci"));
    }
}
