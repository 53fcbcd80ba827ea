package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import stubs.ProbeServerStub;

/**
 * Runs one measurement session the way the device makes it: a download on the cell interface
 * while the service runs, then the session row Reporter wrote. Columns as ReportManagerCSV writes
 * them.
 */
final class SessionHost {
    static final int INSTALLATION = 0;
    static final int DOWNLOAD_UNCONSTRAINED_SPEED = 17;
    static final int DOWNLOAD_TOTAL_BYTES = 19;
    static final int LATENCY = 25;
    static final int LATENCY_MAX = 27;
    static final int IP_ADDRESS = 28;
    static final int PROBE_SERVER_IP_ADDRESS = 29;
    static final int LICENCE_KEY = 61;
    static final int PROBES_RECEIVED = 64;
    static final int ECHOS_SENT = 66;
    static final int ECHOS_RECEIVED = 67;
    static final int END_REASON = 77;
    static final int LATENCY_MIN = 78;

    /** One-way delay of the path to the probe stand-in, in ms. */
    static final int LINK_DELAY = 25;

    private SessionHost() {
    }

    /** Starts the probe stand-in (answering, or denying probe requests) behind a path with LINK_DELAY. */
    static int probeServer(Application app, boolean deny) throws IOException {
        ProbeServerStub stub = ProbeServerStub.start(0, new File(app.getFilesDir(), "stub"), deny);
        return SdkHost.delayedLink(stub.port(), LINK_DELAY);
    }

    /** What the probe stand-in logged. */
    static String probeServerEvents(Application app) throws IOException {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "stub/probe-events.log").toPath()));
    }

    /**
     * ProbeClient's receiver starts with a receive of up to 5 s on its socket, and the connect a
     * session starts with waits for a receive in progress on the same socket: waits until the
     * receiver idles.
     */
    static void awaitIdleProbeClient(PelnevelService service) {
        assertTrue(SdkHost.runInRealTime(6000, () -> service.serviceHelper.probeClient.receiver.getState() == Thread.State.WAITING));
    }

    /** A download of 4 s while the service runs; returns the one session row written for it. */
    static String[] download(Application app, PelnevelService service) {
        awaitIdleProbeClient(service);
        SdkHost.runWithTraffic(4000);
        assertTrue("no session row", SdkHost.runInRealTime(5000, () -> !SdkHost.reportRows(app, "session").isEmpty()));
        List<String[]> rows = SdkHost.reportRows(app, "session");
        assertEquals(1, rows.size());
        return rows.get(0);
    }
}
