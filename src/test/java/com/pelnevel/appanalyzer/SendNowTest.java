/*
 * Starts licensed with the last sending time set to now, so no periodic round is due. It lets 20 s
 * of device time pass and checks that nothing was uploaded. Then it calls send(), delivers the
 * resulting intent to the running service, and expects one zip at ApiServerStub and the local
 * device CSV removed.
 */
package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

import stubs.ApiServerStub;

/** PelnevelSDK.send() uploads the reports at once, before the sending interval is due. */
@RunWith(RobolectricTestRunner.class)
public class SendNowTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sendUploadsTheReportsBeforeTheIntervalIsDue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiServerStub stub = ApiServerStub.start(0, tmp.getRoot());
        try {
            // sent a moment ago: the next periodic round is an hour away
            ServiceController<PelnevelService> service =
                    SdkHost.licensedStart(app, "KEY", "localhost:" + stub.port(), System.currentTimeMillis());
            // The path is built from licence key KEY and installation number 7, the layout in
            // which ApiServerStub stores received zips.
            File received = new File(tmp.getRoot(), "KEY/7/batches");
            // No zip after 20 s shows that the stored sending time held back the periodic round.
            SdkHost.run(20_000);
            assertEquals(0, SdkHost.files(received).length);

            PelnevelSDK.send(app);
            // send() only sends a service intent, and deliver hands it to the running service with
            // start id 2, as a second startService would.
            SdkHost.deliver(app, service);
            assertTrue(SdkHost.runUntil(100_000, () -> SdkHost.files(received).length == 1));
            assertEquals(0, SdkHost.reportFiles(app, "device").length);
        } finally {
            stub.stop();
        }
    }
}
