package com.pelnevel.appanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;

/**
 * Test helper playing the host's part: it hands the service intent that the SDK sent to
 * PelnevelService as Android would, and runs the main looper while the SDK's own threads work.
 * The SDK keeps its state in statics, so surefire runs each test class in a fresh JVM.
 */
final class SdkHost {
    private SdkHost() {
    }

    /** Runs the main looper until the SDK has sent a service intent; fails after 10 s. */
    static Intent awaitStartedService(Application app) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) return intent;
            sleep(20);
        }
        throw new AssertionError("the SDK sent no service intent");
    }

    /** Creates PelnevelService and hands it the intent, as the system does for startService. */
    static ServiceController<PelnevelService> startService(Intent intent) {
        ServiceController<PelnevelService> controller = Robolectric.buildService(PelnevelService.class, intent);
        controller.create().startCommand(0, 1);
        return controller;
    }

    /** The local start of PelnevelSDK, carried through to a running service. */
    static ServiceController<PelnevelService> localStart(Application app, String probeServer, int probePort) {
        PelnevelSDK.start(app, probeServer, probePort, true, false);
        return startService(awaitStartedService(app));
    }

    /**
     * The licensed start of PelnevelSDK behind a stored installation number, as a successful
     * registration leaves it (so no API server is asked), carried through to a running service.
     * The last results sending time is stored as now, so the sender does not batch the reports
     * away at once. The API address is a closed loopback port. It runs in background mode: the
     * foreground notification would need a launcher activity, which the test host lacks. No probe
     * address is given: with one, the monitor thread's ProbeClient.connect waits on the socket
     * lock that the probe receiver thread holds in receive and takes again at once, so under the
     * JVM the first session hangs there (the probe job's ground, not these jobs').
     */
    static ServiceController<PelnevelService> licensedStart(Application app, String licenceKey) {
        app.getSharedPreferences("PelnevelTrafficMonitorPrefs", 0).edit()
                .putInt("installationNumber", INSTALLATION_NUMBER)
                .putString("installationId", "test-installation")
                .putLong("resultsSendingTime", System.currentTimeMillis())
                .commit();
        PelnevelSDK.start(app, licenceKey, "127.0.0.1:9", "", -1, true);
        return startService(awaitStartedService(app));
    }

    static final int INSTALLATION_NUMBER = 7;

    /**
     * Lets device time pass: the main looper advances in steps while real time passes for the
     * SDK's background threads, until the condition holds or the device time is up.
     */
    static boolean runUntil(long deviceMillis, java.util.function.BooleanSupplier condition) {
        for (long t = 0; t < deviceMillis; t += 100) {
            if (condition.getAsBoolean()) return true;
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            sleep(10);
        }
        return condition.getAsBoolean();
    }

    static void run(long deviceMillis) {
        runUntil(deviceMillis, () -> false);
    }

    private static int trafficBytes, trafficPackets;

    /**
     * Traffic on the cellular network: at each step the total and mobile counters of
     * ShadowTrafficStats grow by the given bytes and packets both ways, onStep runs (when given)
     * and the main looper runs 100 ms of device time, until the real time is up.
     */
    static void cellTraffic(long realMillis, int bytesPerStep, int packetsPerStep, Runnable onStep) {
        long end = System.currentTimeMillis() + realMillis;
        while (System.currentTimeMillis() < end) {
            trafficBytes += bytesPerStep;
            trafficPackets += packetsPerStep;
            ShadowTrafficStats.setTotalTxBytes(trafficBytes);
            ShadowTrafficStats.setTotalRxBytes(trafficBytes);
            ShadowTrafficStats.setMobileTxBytes(trafficBytes);
            ShadowTrafficStats.setMobileRxBytes(trafficBytes);
            ShadowTrafficStats.setTotalTxPackets(trafficPackets);
            ShadowTrafficStats.setTotalRxPackets(trafficPackets);
            ShadowTrafficStats.setMobileTxPackets(trafficPackets);
            ShadowTrafficStats.setMobileRxPackets(trafficPackets);
            if (onStep != null) onStep.run();
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            sleep(50);
        }
    }

    /** The CSV files written for one report type, e.g. "session". */
    static File[] reportFiles(Application app, String type) {
        File dir = new File(app.getFilesDir(), "pelnevel_qoe_monitor/reports/" + type);
        File[] files = dir.listFiles();
        return files == null ? new File[0] : files;
    }

    /** All rows of the CSV files written for one report type. */
    static java.util.List<String[]> csvRows(Application app, String type) {
        java.util.List<String[]> rows = new java.util.ArrayList<>();
        for (File file : reportFiles(app, type)) {
            try (com.opencsv.CSVReader reader = new com.opencsv.CSVReader(new java.io.FileReader(file))) {
                rows.addAll(reader.readAll());
            } catch (Exception e) {
                throw new AssertionError("unreadable " + file, e);
            }
        }
        return rows;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
