package com.pelnevel.appanalyzer;

import static com.pelnevel.appanalyzer.SessionHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A session measured in local mode reaches pelnevel_data.db: the session callback hears of it,
 * PelnevelSDK.getData returns it for its time range, with the serving LTE cell's values, and
 * PelnevelSDK.deleteData removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class DataDbTest {

    private static final List<String> answers = new ArrayList<>();

    private static final DataListener dataListener = new DataListener() {
        @Override
        public void onData(String data, long fromDateMillis, long toDateMillis) {
            answers.add(Looper.myLooper() == Looper.getMainLooper() ? data : "off the main thread");
        }

        @Override
        public void onDataDeleted(Integer deletedRows, long fromDateMillis, long toDateMillis) {
            answers.add("deleted " + deletedRows);
        }
    };

    /** getData as the host calls it: the query runs on the SDK's executor, the answer comes on the main looper. */
    static String getData(Application app, long from, long to) {
        answers.clear();
        PelnevelSDK.getData(app, from, to, dataListener);
        assertTrue(SdkHost.runUntil(3000, () -> !answers.isEmpty()));
        return answers.get(0);
    }

    private static String deleteData(Application app, long from, long to) {
        answers.clear();
        PelnevelSDK.deleteData(app, from, to, dataListener);
        return answers.get(0);
    }

    private static long sessionsFinished(Application app) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> InternalBroadcastReceiver.ACTION_SESSION_FINISHED.equals(i.getAction())).count();
    }

    /** An LTE cell serves the device from now on (RSRP -97, RSRQ -10, EARFCN 3100). */
    static void lteCell(Application app) {
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        CellSignalStrengthLte signal = CellSignalStrengthLteBuilder.newBuilder().setRsrp(-97).setRsrq(-10).build();
        telephony.setCallbackCellInfos(Collections.<CellInfo>singletonList(CellInfoLteBuilder.newBuilder()
                .setRegistered(true).setTimeStampNanos(SystemClock.elapsedRealtimeNanos())
                .setCellConnectionStatus(CellInfo.CONNECTION_PRIMARY_SERVING).setCellSignalStrength(signal)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("244").setMnc("91")
                        .setCi(0x1A2B3C).setTac(4321).setPci(77).setEarfcn(3100).build()).build()));
        // a signal strength update makes the radio logic ask for fresh cell info
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.<android.telephony.CellSignalStrength>singletonList(signal)).build());
    }

    @Test
    public void sessionIsHeardReadAndDeleted() throws Exception {
        // as Android 14 does for a host targeting it: a receiver of app broadcasts must say whether it is exported
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        Application app = RuntimeEnvironment.getApplication();
        List<long[]> heard = new ArrayList<>();
        SessionListener listener = (sessionId, endedAt) -> heard.add(new long[]{sessionId, endedAt});
        PelnevelSDK.registerSessionCallback(app, listener);
        long before = System.currentTimeMillis();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        PelnevelService service = SdkHost.localStart(app, "127.0.0.1", probeServer(app, false)).get();
        SdkHost.run(1500); // past the radio sampling interval
        lteCell(app);

        String[] session = download(app, service);
        long after = System.currentTimeMillis() + 1000;

        // the listener hears of the session written to the data database
        assertTrue(SdkHost.runUntil(3000, () -> heard.size() == 1));
        assertEquals(Long.parseLong(session[1]), heard.get(0)[0]);
        assertTrue(heard.get(0)[1] >= before && heard.get(0)[1] <= after); // ended at, in ms

        // getData returns the session for its time range, with its cell's RSRP once the session's
        // radio rows are written, and nothing for a range before it
        assertTrue(SdkHost.runUntil(3000, () -> getData(app, before, after).contains("\"rsrp\":-97")));
        JSONArray rows = new JSONArray(getData(app, before, after));
        assertEquals(1, rows.length());
        assertEquals(Long.parseLong(session[1]), rows.getJSONObject(0).getLong("session_id"));
        assertEquals(Long.parseLong(session[DOWNLOAD_TOTAL_BYTES]), rows.getJSONObject(0).getLong("download_total_bytes"));
        // columns that the query selects under other names than the ones first read
        assertEquals("127.0.0.1", rows.getJSONObject(0).getString("probe_server_ip_address"));
        assertFalse(rows.getJSONObject(0).getBoolean("roaming"));
        assertEquals("[]", getData(app, before - 3_600_000, before));

        // deleteData leaves rows outside its range and removes those in it
        assertEquals("deleted 0", deleteData(app, before - 3_600_000, before));
        assertNotEquals("deleted 0", deleteData(app, before, after)); // the session and its radio rows
        assertEquals("[]", getData(app, before, after));

        // once unregistered, the listener no longer hears of the next session
        PelnevelSDK.unregisterSessionCallback(app, listener);
        awaitIdleProbeClient(service);
        SdkHost.runWithTraffic(4000);
        assertTrue(SdkHost.runInRealTime(5000, () -> sessionsFinished(app) == 2));
        SdkHost.run(500);
        assertEquals(1, heard.size());
    }
}
