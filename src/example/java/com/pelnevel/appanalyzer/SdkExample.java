/*
 * Runs the SDK end to end inside a Robolectric JUnit test. It reads system properties, starts
 * ProbeServerStub (and ApiServerStub in api mode) on a fresh directory under target, calls
 * PelnevelSDK.start, and then starts the service from the intent the SDK sent. It then feeds
 * device input (one serving LTE cell, a GPS fix and TrafficStats counters) while advancing the
 * main looper in step with real time. This goes on until the device time plus 3 s has passed or
 * the service stops itself. Afterwards it stops the stubs and prints the SDK log lines, CSV
 * reports, database table counts, session rows and every file the stubs stored.
 */
package com.pelnevel.appanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import stubs.ApiServerStub;
import stubs.ProbeServerStub;

/**
 * The SDK in its host: an app in the foreground starts it, Robolectric plays Android and the device,
 * the stand-ins from stubs/ (started here, on 127.0.0.1) play the servers. Run with mvn -Pexample
 * (see README); input: -Dmode=local|api -Dprobe=host:port -Dapi=host:port (port 0: any free port)
 * -Dminutes=device minutes, -Dlog=true writes the SDK's log to target/example-sdk.log.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Total ms of traffic fed so far. addTraffic derives cumulative counters from it, because
     * TrafficStats values are running totals rather than increments.
     */
    private long fedMillis;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With -Dlog=true the SDK's debug mode is switched on and Robolectric's log output goes to
        // a file. The PrintStream needs the target directory to exist.
        if (Boolean.getBoolean("log")) {
            InternalSettings.debugMode = true;
            ShadowLog.stream = new PrintStream("target/example-sdk.log");
        }
        // Any mode other than exactly "api", including a misspelling, runs the local start.
        boolean api = System.getProperty("mode", "local").equals("api");
        // Addresses are split on ':' and only elements 0 and 1 are used, so a value without a port
        // fails when probe[1] or apiAddress[1] is read.
        String[] probe = System.getProperty("probe", "127.0.0.1:0").split(":");
        String[] apiAddress = System.getProperty("api", "127.0.0.1:0").split(":");
        // Minutes may be fractional: -Dminutes=0.5 gives 30000 ms, and the cast drops any fraction
        // of a millisecond.
        long deviceMillis = (long) (Double.parseDouble(System.getProperty("minutes", "1")) * 60_000);
        // One new directory per run, created under target (which must exist). Both stubs share it,
        // and it is walked and printed at the end.
        File stubData = Files.createTempDirectory(new File("target").toPath(), "example-stubs-").toFile();
        // A requested port of 0 lets the stub pick any free port; probeServer.port() returns the
        // port actually bound, and that is the one passed to the SDK.
        ProbeServerStub probeServer = ProbeServerStub.start(Integer.parseInt(probe[1]), stubData, false);
        ApiServerStub apiServer = api ? ApiServerStub.start(Integer.parseInt(apiAddress[1]), stubData) : null;
        // In local mode apiServer is null and apiHost stays empty, so apiServer.port() is only
        // reached in api mode.
        String apiHost = api ? apiAddress[0] + ":" + apiServer.port() : "";
        System.out.println("== " + (api ? "API start against https://" + apiHost : "local start") + ", probe server "
                + probe[0] + ":" + probeServer.port() + ", " + deviceMillis / 1000 + " s device time");

        // The device has telephony and a SIM; the app in the foreground starts the SDK, and the
        // host (Android) starts PelnevelService with the intent the SDK sent.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setNetworkOperator("24491");
        telephony.setSimOperator("24491");
        // The api start passes a key and the API server's host:port besides the probe address; the
        // local start passes only the probe address.
        if (api) {
            PelnevelSDK.start(app, "EXAMPLE-KEY", apiHost, probe[0], probeServer.port(), false);
        } else {
            PelnevelSDK.start(app, probe[0], probeServer.port(), true, false);
        }
        // This must follow PelnevelSDK.start, since the service is started from the intent that
        // start sent. The controller is kept so the loop can ask whether the service stopped
        // itself.
        ServiceController<PelnevelService> service = SdkHost.startService(SdkHost.awaitStartedService(app));

        // Device input: a serving LTE cell with its signal, and a GPS fix.
        long nanos = SystemClock.elapsedRealtimeNanos();
        // The cell timestamp and the location's elapsed-realtime share the same nanos value, so
        // both inputs carry the same moment.
        telephony.setCallbackCellInfos(Collections.<CellInfo>singletonList(CellInfoLteBuilder.newBuilder()
                .setRegistered(true).setTimeStampNanos(nanos).setCellConnectionStatus(CellInfo.CONNECTION_PRIMARY_SERVING)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("244").setMnc("91")
                        .setCi(0x1A2B3C).setTac(4321).setPci(77).setEarfcn(6300).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRsrq(-11).setRssnr(12).build())
                .build()));
        // The SignalStrength reports the same RSRP of -95 as the cell info, so both sources agree.
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.<CellSignalStrength>
                singletonList(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build())).build());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(60.1699);
        location.setLongitude(24.9384);
        location.setAccuracy(8);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(nanos);
        // The fix is delivered once here and is not repeated inside the loop.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);

        // Device time follows real time, since the SDK's threads sleep in real time. A download runs
        // 20 s of every 30 s; 3 s without traffic at the end let the last session end.
        long start = System.currentTimeMillis();
        // Each pass sleeps about 10 ms and then advances by the measured gap now - last, so device
        // time keeps up even when a pass runs long. With minutes=1 the loop lasts 63000 ms unless
        // the service stops earlier.
        for (long last = start, now; last - start < deviceMillis + 3000; last = now) {
            SdkHost.sleep(10);
            now = System.currentTimeMillis();
            // Traffic is added only while the offset modulo 30000 is below 20000. For example,
            // nothing is added at 25000 ms and traffic resumes at 31000 ms; after deviceMillis
            // nothing is added at all.
            if (now - start < deviceMillis && (now - start) % 30_000 < 20_000) addTraffic(now - last);
            // Runs the main-looper tasks that fall due within the elapsed gap.
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            if (shadowOf(service.get()).isStoppedBySelf()) break;
        }
        probeServer.stop();
        if (apiServer != null) apiServer.stop();

        System.out.println("== service: started=" + PelnevelService.started + ", stopped itself="
                + shadowOf(service.get()).isStoppedBySelf() + ", installation number " + Util.getInstallationNumber());
        // Only entries whose tag matches "QoE monitor", ignoring case, are shown.
        ShadowLog.getLogs().stream().filter(log -> log.tag.equalsIgnoreCase("QoE monitor"))
                .forEach(log -> System.out.println("    SDK: " + log.msg));
        System.out.println("== CSV reports (files/pelnevel_qoe_monitor/reports/<type>/)");
        StringBuilder omitted = new StringBuilder();
        // Dataset names that InternalSettings says this start does not report are collected in
        // omitted, but their files are still listed if any exist.
        for (String type : IReportManager.reports) {
            if (!InternalSettings.shouldReportDataset(type)) omitted.append(' ').append(type);
            for (File file : SdkHost.reportFiles(app, type)) {
                List<String> rows = Files.readAllLines(file.toPath());
                System.out.println(type + ": " + rows.size() + " rows in " + file.getName());
                // Only the first two rows of each file are echoed.
                rows.stream().limit(2).forEach(row -> System.out.println("    " + row));
            }
        }
        if (omitted.length() > 0) System.out.println("not reported by this start:" + omitted);
        System.out.println("== databases (table=rows)");
        // A database the SDK never created is reported and skipped, since opening a missing file
        // read-only would throw.
        for (String name : new String[]{"pelnevel_data.db", "pelnevel_traffic_monitor.db"}) {
            File path = app.getDatabasePath(name);
            if (!path.exists()) {
                System.out.println(name + ": not created");
                continue;
            }
            // Both the database and the cursor are closed by try-with-resources. sqlite_master
            // lists every table, including ones Android itself adds.
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
                StringBuilder line = new StringBuilder(name + ":");
                while (tables.moveToNext()) {
                    line.append(' ').append(tables.getString(0)).append('=').append(DatabaseUtils.queryNumEntries(db, tables.getString(0)));
                }
                System.out.println(line);
                // Session details are printed only for the data database.
                if (name.equals("pelnevel_data.db")) printSessions(db);
            }
        }
        System.out.println("== what the stand-ins stored in " + stubData);
        try (Stream<Path> files = Files.walk(stubData.toPath())) {
            // The stream's iterator is wrapped as an Iterable so that readAllLines can throw
            // IOException from a plain loop, which a forEach lambda could not.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                List<String> lines = Files.readAllLines(file);
                // Paths are printed relative to the stub directory.
                System.out.println(stubData.toPath().relativize(file) + ": " + lines.size() + " lines");
                lines.forEach(line -> System.out.println("    " + line));
            }
        }
    }

    /** The session rows: length, end reason, speeds, and the probes and echoes behind their latency. */
    private static void printSessions(SQLiteDatabase db) {
        // Every selected column is printed as name=value through getString, so numbers appear as
        // text and a NULL column appears as "null".
        try (Cursor c = db.rawQuery("SELECT session_number, duration, end_reason, download_average_speed,"
                + " upload_average_speed, probes_received, probes_lost, echos_sent, echos_received, latency,"
                + " latency_min, latency_max, echos_jitter FROM session", null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder("    session:");
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(' ').append(c.getColumnName(i)).append('=').append(c.getString(i));
                }
                System.out.println(row);
            }
        }
    }

    /** Cell (mobile) traffic as TrafficStats reports it: per ms one 1500-byte packet down, per 2 ms a 60-byte one up. */
    private void addTraffic(long ms) {
        // fedMillis grows only during traffic windows, so the counters stay flat during the 10 s
        // pauses rather than jumping when traffic resumes.
        fedMillis += ms;
        // Example: after 1001 ms fed, down is 1001 packets and 1501500 bytes, and up is 500
        // packets and 30000 bytes.
        int down = (int) fedMillis, up = (int) (fedMillis / 2);
        // Mobile and total counters get the same values, so all device traffic appears as cell
        // traffic.
        ShadowTrafficStats.setMobileRxBytes(down * 1500);
        ShadowTrafficStats.setTotalRxBytes(down * 1500);
        ShadowTrafficStats.setMobileRxPackets(down);
        ShadowTrafficStats.setTotalRxPackets(down);
        ShadowTrafficStats.setMobileTxBytes(up * 60);
        ShadowTrafficStats.setTotalTxBytes(up * 60);
        ShadowTrafficStats.setMobileTxPackets(up);
        ShadowTrafficStats.setTotalTxPackets(up);
    }
}
