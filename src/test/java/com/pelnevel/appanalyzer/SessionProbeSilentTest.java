/*
 * Runs a download session against a UDP socket that is bound but never read, so no echo or probe
 * request gets an answer, and checks the session row that results.
 */
package com.pelnevel.appanalyzer;

import static com.pelnevel.appanalyzer.SessionHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class SessionProbeSilentTest {

    @Test
    public void silentProbeServerLeavesSessionWithoutLatencyOrProbes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // try-with-resources keeps the port bound, and silent, until the session is over.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            PelnevelService service = SdkHost.localStart(app, "127.0.0.1", silent.getLocalPort()).get();

            String[] session = download(app, service);

            assertEquals("NO_DATA", session[END_REASON]);
            assertTrue(Integer.parseInt(session[ECHOS_SENT]) > 0);
            assertEquals("0", session[ECHOS_RECEIVED]);
            // With no echo reply the latency column is left empty, not zero; the client address,
            // learned only from the probe server, stays empty too.
            assertEquals("", session[LATENCY]);
            assertEquals("0", session[PROBES_RECEIVED]);
            assertEquals("", session[IP_ADDRESS]);
        }
    }
}
