/*
 * Starts locally, lets the radio sampling interval pass, then offers one LTE cell and one NR cell
 * through the telephony shadow. A signal strength change triggers a fresh cell-info read. The test
 * then checks the radio_lte and radio_nr CSV rows field by field, the same values in the data
 * database, the first-seen times in the radio info preferences, and that no SIM card report was
 * written.
 */
package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    /**
     * Runs a raw query on the readable data database and returns the first column of the first row
     * as text, or null when there is no row. The try-with-resources closes the cursor. Inside
     * runUntil, a null simply keeps the polling going.
     */
    private static String dataDb(Application app, String query) {
        try (android.database.Cursor cursor = DatabaseHelperDataDB.getInstance(app).getReadableDatabase()
                .rawQuery(query, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void lteAndNrCellInfoGiveRadioRowsAndFirstSeenTimes() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setNetworkOperator("24491");
        telephony.setSimOperator("24491");

        // get() is not needed here, because the test reads only files, the database and
        // preferences.
        SdkHost.localStart(app, "127.0.0.1", 4500);
        SdkHost.run(1500); // past the radio sampling interval

        // The time is taken once, so both cells carry the same elapsed-realtime timestamp.
        long nanos = SystemClock.elapsedRealtimeNanos();
        // The LTE cell is registered and primary serving. Its ci 0x1A2B3C is 1715004 in decimal,
        // the value expected in lte[4].
        List<CellInfo> cells = Arrays.asList(
                CellInfoLteBuilder.newBuilder().setRegistered(true).setTimeStampNanos(nanos)
                        .setCellConnectionStatus(CellInfo.CONNECTION_PRIMARY_SERVING)
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("244").setMnc("91")
                                .setCi(0x1A2B3C).setTac(4321).setPci(77).setEarfcn(6300).build())
                        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder()
                                .setRsrp(-95).setRsrq(-11).setRssnr(12).build())
                        .build(),
                CellInfoNrBuilder.newBuilder().setRegistered(true).setTimeStampNanos(nanos)
                        .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("244").setMnc("91")
                                .setNci(123456789L).setTac(4321).setPci(301).setNrarfcn(632628).build())
                        .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder()
                                .setSsRsrp(-88).setSsRsrq(-12).setSsSinr(15).build())
                        .build());
        // These are the cells the shadow will deliver the next time the SDK asks for cell info.
        telephony.setCallbackCellInfos(cells);
        // A signal strength update makes RadioLogicQ ask TelephonyManager for fresh cell info.
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.<CellSignalStrength>singletonList(
                        CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build())).build());

        // Both report types must have a file before either row is read, and 5000 ms allows 50
        // checks.
        assertTrue(SdkHost.runUntil(5000, () -> SdkHost.reportFiles(app, "radio_lte").length > 0
                && SdkHost.reportFiles(app, "radio_nr").length > 0));

        // get(0) takes the first row across all radio_lte files.
        String[] lte = SdkHost.reportRows(app, "radio_lte").get(0);
        assertEquals("1715004", lte[4]);   // cell id
        // 1715004 = 6699 × 256 + 60, so shifting right by 8 gives 6699. The low byte, 60, is what
        // lte[31] holds as the sector id.
        assertEquals("6699", lte[3]);      // base station id, cell id >> 8
        assertEquals("4321", lte[5]);      // tac
        assertEquals("-11", lte[19]);      // rsrq
        assertEquals("-95", lte[20]);      // rsrp
        assertEquals("12", lte[22]);       // rssnr
        assertEquals("6300", lte[24]);     // earfcn
        assertEquals("60", lte[31]);       // sector id
        // MCC and MNC come out as text, matching the cell identity and the operator code set
        // above.
        assertEquals("244", lte[8]);
        assertEquals("91", lte[9]);

        String[] nr = SdkHost.reportRows(app, "radio_nr").get(0);
        // The NCI is a long and is compared as its decimal text.
        assertEquals("123456789", nr[18]); // nci
        assertEquals("-88", nr[23]);       // ss-rsrp
        assertEquals("-12", nr[24]);       // ss-rsrq
        assertEquals("15", nr[25]);        // ss-sinr
        assertEquals("632628", nr[27]);    // nrarfcn

        // local mode also keeps them in the data database that PelnevelSDK.getData reads
        assertTrue(SdkHost.runUntil(3000, () -> "-95".equals(dataDb(app, "SELECT rsrp FROM radio_lte"))
                && "-88".equals(dataDb(app, "SELECT ss_rsrp FROM radio_nr"))));

        // first 4G and first NR SA seen are stored once
        assertTrue(Util.getRadioInfoPref(app).getLong("LTE", 0) > 0);
        // The default 0 means that nothing is stored, so a positive value shows that the
        // first-seen time was written for both LTE and NR SA.
        assertTrue(Util.getRadioInfoPref(app).getLong("NRSA", 0) > 0);
        // the local start omits the SIM card dataset although a SIM was seen
        assertEquals(0, SdkHost.reportFiles(app, "sim_card").length);
    }
}
