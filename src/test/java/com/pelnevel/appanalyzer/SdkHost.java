package com.pelnevel.appanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.opencsv.CSVReader;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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

    /** Hands the next intent the SDK sent to the service already running, as the system does. */
    static Intent deliver(Application app, ServiceController<PelnevelService> controller) {
        Intent intent = awaitStartedService(app);
        controller.withIntent(intent).startCommand(0, 2);
        return intent;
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
        return licensedStart(app, licenceKey, "127.0.0.1:9", System.currentTimeMillis());
    }

    /** As above, with the API address (host:port) and the last results sending time given. */
    static ServiceController<PelnevelService> licensedStart(Application app, String licenceKey,
                                                            String apiAddress, long lastSent) {
        app.getSharedPreferences("PelnevelTrafficMonitorPrefs", 0).edit()
                .putInt("installationNumber", INSTALLATION_NUMBER)
                .putString("installationId", "test-installation")
                .putLong("resultsSendingTime", lastSent)
                .commit();
        PelnevelSDK.start(app, licenceKey, apiAddress, "", -1, true);
        return startService(awaitStartedService(app));
    }

    static final int INSTALLATION_NUMBER = 7;

    /** A network fix at the given coordinates (accuracy 20 m) reaches the device now. */
    static void networkFix(Application app, double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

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

    /**
     * Lets device time follow real time in small steps, for what the SDK times on both clocks
     * (its threads sleep in real time, sessions and echoes are timed on SystemClock).
     */
    static boolean runInRealTime(long millis, BooleanSupplier condition) {
        return pace(millis, condition, false);
    }

    /**
     * As runInRealTime while a download flows on the cell interface: per millisecond one
     * 1500-byte packet down and every other millisecond one 60-byte acknowledgement up.
     */
    static void runWithTraffic(long millis) {
        pace(millis, () -> false, true);
    }

    private static boolean pace(long millis, BooleanSupplier condition, boolean traffic) {
        long start = System.currentTimeMillis();
        long last = start;
        long fed = 0;
        while (last - start < millis) {
            if (condition.getAsBoolean()) return true;
            sleep(10);
            long now = System.currentTimeMillis();
            if (traffic) {
                long ms = now - start;
                int down = (int) (ms - fed);
                int up = (int) (ms / 2 - fed / 2);
                addTraffic(down * 1500, down, up * 60, up);
                fed = ms;
            }
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
        }
        return condition.getAsBoolean();
    }

    private static int rxBytes, rxPackets, txBytes, txPackets;

    /** Adds traffic to the device's cell (mobile) and total counters, as TrafficStats reports them. */
    static void addTraffic(int rxBytes, int rxPackets, int txBytes, int txPackets) {
        SdkHost.rxBytes += rxBytes;
        SdkHost.rxPackets += rxPackets;
        SdkHost.txBytes += txBytes;
        SdkHost.txPackets += txPackets;
        ShadowTrafficStats.setMobileRxBytes(SdkHost.rxBytes);
        ShadowTrafficStats.setTotalRxBytes(SdkHost.rxBytes);
        ShadowTrafficStats.setMobileRxPackets(SdkHost.rxPackets);
        ShadowTrafficStats.setTotalRxPackets(SdkHost.rxPackets);
        ShadowTrafficStats.setMobileTxBytes(SdkHost.txBytes);
        ShadowTrafficStats.setTotalTxBytes(SdkHost.txBytes);
        ShadowTrafficStats.setMobileTxPackets(SdkHost.txPackets);
        ShadowTrafficStats.setTotalTxPackets(SdkHost.txPackets);
    }

    /** The rows of every CSV file written for one report type. */
    static List<String[]> reportRows(Application app, String type) {
        List<String[]> rows = new ArrayList<>();
        for (File file : reportFiles(app, type)) {
            try (CSVReader reader = new CSVReader(new FileReader(file))) {
                rows.addAll(reader.readAll());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return rows;
    }

    /**
     * Traffic on the cellular network: at each step the counters grow by the given bytes and
     * packets both ways, onStep runs (when given) and the main looper runs 100 ms of device time,
     * until the real time is up.
     */
    static void cellTraffic(long realMillis, int bytesPerStep, int packetsPerStep, Runnable onStep) {
        long end = System.currentTimeMillis() + realMillis;
        while (System.currentTimeMillis() < end) {
            addTraffic(bytesPerStep, packetsPerStep, bytesPerStep, packetsPerStep);
            if (onStep != null) onStep.run();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            sleep(50);
        }
    }

    /** The CSV files written for one report type, e.g. "session". */
    static File[] reportFiles(Application app, String type) {
        return files(new File(app.getFilesDir(), "pelnevel_qoe_monitor/reports/" + type));
    }

    /** The files in a folder, none when it does not exist. */
    static File[] files(File dir) {
        File[] files = dir.listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * A network path with latency on loopback: datagrams sent to the returned port reach the
     * target port, and its answers come back, each way after delayMillis. Runs until the JVM ends.
     */
    static int delayedLink(int targetPort, int delayMillis) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        DatagramSocket front = new DatagramSocket(0, loopback);
        ScheduledExecutorService delay = Executors.newSingleThreadScheduledExecutor(SdkHost::daemon);
        Map<SocketAddress, DatagramSocket> backs = new ConcurrentHashMap<>();
        relay(front, p -> {
            SocketAddress client = p.getSocketAddress();
            DatagramSocket back = backs.get(client);
            if (back == null) {
                back = new DatagramSocket(0, loopback);
                backs.put(client, back);
                relay(back, q -> later(delay, delayMillis, front, q, client));
            }
            later(delay, delayMillis, back, p, new InetSocketAddress(loopback, targetPort));
        });
        return front.getLocalPort();
    }

    private interface Receiver {
        void on(DatagramPacket p) throws IOException;
    }

    private static void relay(DatagramSocket in, Receiver receiver) {
        daemon(() -> {
            while (true) {
                DatagramPacket p = new DatagramPacket(new byte[65535], 65535);
                try {
                    in.receive(p);
                    receiver.on(p);
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    private static void later(ScheduledExecutorService delay, int delayMillis, DatagramSocket out,
                              DatagramPacket p, SocketAddress to) {
        DatagramPacket copy = new DatagramPacket(Arrays.copyOf(p.getData(), p.getLength()), p.getLength(), to);
        delay.schedule(() -> {
            out.send(copy);
            return null;
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "delayedLink");
        t.setDaemon(true);
        return t;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
