/*
 * With a probe server that denies every probe request, a download session still ends with a
 * session row in which probes are marked as refused while echo replies still give a latency.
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

@RunWith(RobolectricTestRunner.class)
public class SessionProbeDeniedTest {

    @Test
    public void deniedProbesAreMarkedWhileEchoesStillMeasureLatency() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PelnevelService service = SdkHost.localStart(app, "127.0.0.1", probeServer(app, true)).get();

        String[] session = download(app, service);

        // The server logs the denial it sent; -1 in the probe count, unlike the 0 an unanswering
        // server leaves, records that the request was refused.
        assertTrue(probeServerEvents(app).contains("REQUESTDENIED reason=1"));
        assertEquals("-1", session[PROBES_RECEIVED]);
        assertEquals("NO_DATA", session[END_REASON]);
        assertTrue(Integer.parseInt(session[ECHOS_RECEIVED]) > 0);
        assertTrue(Double.parseDouble(session[LATENCY]) > 0);
    }
}
