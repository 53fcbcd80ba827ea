/*
 * Captures standard output to read the request log of ApiServerStub. It then starts the SDK with
 * no installation number stored, against that server, and expects the service to stop itself after
 * a 403 on installation_number. Nothing is stored and the started flag is cleared. The finally
 * block stops the server and restores standard output even when an assertion fails.
 */
package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import stubs.ApiServerStub;

/** With no installation number stored, a start registers first, and the stand-in refuses. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationRefusedTest {
    /**
     * The folder gives ApiServerStub a fresh root for each test and is deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void refusedRegistrationStopsTheServiceBeforeAnythingIsSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes each log line reach the buffer before the contains check reads it.
        System.setOut(new PrintStream(log, true));
        // Port 0 lets the system pick a free port, which is read back with port().
        ApiServerStub stub = ApiServerStub.start(0, tmp.getRoot());
        try {
            // An empty probe server and port -1 give no probe address.
            PelnevelSDK.start(app, "KEY", "localhost:" + stub.port(), "", -1, true);
            PelnevelService service = SdkHost.startService(SdkHost.awaitStartedService(app)).get();

            // 100,000 ms of device time is 1000 steps, each with a 10 ms real sleep, which leaves
            // the registration thread about ten real seconds.
            assertTrue(SdkHost.runUntil(100_000, () -> shadowOf(service).isStoppedBySelf()));
            assertTrue(log.toString().contains("GET /installation_number -> 403"));
            // 0 is the value when no installation number has been stored.
            assertEquals(0, Util.getInstallationNumber());
            assertFalse(PelnevelService.started);
        } finally {
            stub.stop();
            System.setOut(out);
        }
    }
}
