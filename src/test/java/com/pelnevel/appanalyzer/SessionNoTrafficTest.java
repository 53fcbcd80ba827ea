/*
 * Feeds two small traffic bursts to a locally started service and checks that the session they
 * open closes again with no session row and no request sent to the probe server.
 */
package com.pelnevel.appanalyzer;

import static com.pelnevel.appanalyzer.SessionHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionNoTrafficTest {

    @Test
    public void noTrafficOrTooLittleGivesNoSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PelnevelService service = SdkHost.localStart(app, "127.0.0.1", probeServer(app, false)).get();
        awaitIdleProbeClient(service);
        // -1 marks that no session is open; the idle wait just above makes sure the start itself
        // opened none.
        assertEquals(-1, SessionLogic.currentSessionNumber);

        // a few packets start a session, which stays under the reporting thresholds
        SdkHost.addTraffic(0, 0, 200, 2);
        assertTrue(SdkHost.runInRealTime(2000, () -> SessionLogic.currentSessionNumber >= 0));
        SdkHost.addTraffic(1000, 4, 240, 4);
        // The second burst still stays under the thresholds, so the session closes by itself
        // within 4 s and the number goes back to -1.
        assertTrue(SdkHost.runInRealTime(4000, () -> SessionLogic.currentSessionNumber == -1));

        assertEquals(0, SdkHost.reportRows(app, "session").size());
        // no echo or probe was asked for outside a reported session
        assertFalse(probeServerEvents(app).contains("REQUEST"));
    }
}
