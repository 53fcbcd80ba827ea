package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import stubs.ProbeServerStub;

/** PelnevelSDK.getLatency → EchoClient against the UDP echo stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class LatencyTest {
    static {
        // names resolve only from this file (read once, at the first lookup): no network needed
        System.setProperty("jdk.net.hosts.file", "stubs/hosts");
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Records what EchoClient reports; the result arrives on its receiver thread. */
    static class Recorder implements LatencyListener {
        volatile String address;
        final List<Integer> numbers = new ArrayList<>();
        volatile LatencyResult result;

        public void onIPAddressResolved(String address) {
            this.address = address;
        }

        public synchronized void onMeasurement(double latency, int number) {
            numbers.add(number);
        }

        public void onResult(LatencyResult result) {
            this.result = result;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void echoesToTheStandInGiveOneMeasurementPerReplyAndAResult() throws Exception {
        ProbeServerStub stub = ProbeServerStub.start(0, tmp.getRoot(), false);
        Recorder r = new Recorder();
        try {
            PelnevelSDK.getLatency(app, "localhost", stub.port(), 5, 10, 5, r);
            assertTrue(SdkHost.runUntil(3_000, () -> r.result != null));
        } finally {
            stub.stop();
        }
        assertEquals("127.0.0.1", r.address);
        assertEquals(List.of(0, 1, 2, 3, 4), r.numbers);
        LatencyResult result = r.result;
        assertNull(result.getError());
        assertEquals(0.0, result.getLoss(), 0);
        assertEquals(5, result.getLatencies().size());
        assertEquals("127.0.0.1", result.getServerIPv4());
        // the mean of the replies' RTTs (µs) in whole ms; device time may step while an echo is out
        double meanMicros = result.getLatencies().stream().mapToInt(LatencyResult.LatencySample::getRTT).average().getAsDouble();
        assertEquals(Math.round(meanMicros / 1000.0), result.getLatencyRT());
    }

    @Test
    public void anUnknownHostGivesNotFound() throws Exception {
        Recorder r = new Recorder();
        PelnevelSDK.getLatency(app, "nonexistent.invalid", 4500, 3, 10, 1, r);
        assertTrue(SdkHost.runUntil(3_000, () -> r.result != null));
        assertEquals(LatencyResult.Error.NOT_FOUND, r.result.getError());
        assertNull(r.address);
    }

    @Test
    public void aSilentServerGivesNotRespondingAfterTheTimeout() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Recorder r = new Recorder();
            PelnevelSDK.getLatency(app, "127.0.0.1", silent.getLocalPort(), 3, 10, 1, r);
            // the receiver checks the timeout (device time) when its 1 s socket timeout (real time) ends
            assertTrue(SdkHost.runUntil(60_000, () -> r.result != null));
            assertEquals(LatencyResult.Error.NOT_RESPONDING, r.result.getError());
            assertTrue(r.numbers.isEmpty());
        }
    }
}
