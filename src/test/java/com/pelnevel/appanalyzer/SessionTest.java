package com.pelnevel.appanalyzer;

import static com.pelnevel.appanalyzer.SessionHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void downloadWithProbeServerAnsweringEndsInSessionRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PelnevelService service = SdkHost.localStart(app, "127.0.0.1", probeServer(app, false)).get();

        String[] session = download(app, service);

        assertEquals("NO_DATA", session[END_REASON]);
        assertTrue(Double.parseDouble(session[DOWNLOAD_UNCONSTRAINED_SPEED]) > 0);
        assertTrue(Long.parseLong(session[DOWNLOAD_TOTAL_BYTES]) > 0);
        // downlink probes were asked for and counted
        assertTrue(Integer.parseInt(session[PROBES_RECEIVED]) > 0);
        // latency from the echoes: at least the path's round trip
        assertTrue(Integer.parseInt(session[ECHOS_RECEIVED]) > 0);
        assertTrue(Long.parseLong(session[LATENCY_MIN]) >= 2 * LINK_DELAY * 1000 - 20_000);
        assertTrue(Double.parseDouble(session[LATENCY]) >= Long.parseLong(session[LATENCY_MIN]));
        // and the first echo's reply is timed when it arrives, as the later ones
        assertTrue(session[LATENCY_MAX], Long.parseLong(session[LATENCY_MAX]) < 2 * LINK_DELAY * 1000 + 150_000);
        // the client address as the probe server saw it, obscured, and the server's address
        assertEquals("127.0.0.0", session[IP_ADDRESS]);
        assertEquals("127.0.0.1", session[PROBE_SERVER_IP_ADDRESS]);
        // the local start omits the sample datasets
        for (String type : new String[]{"probe_sample", "echo_sample", "traffic_sample"}) {
            assertEquals(type, 0, SdkHost.reportRows(app, type).size());
        }
    }
}
