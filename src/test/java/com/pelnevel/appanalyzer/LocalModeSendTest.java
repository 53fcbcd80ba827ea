/*
 * Checks that a local start uploads nothing, even with an API address and key stored, a device
 * report file on disk and sending long overdue. After a send request and 30 s of running, the stub
 * server has received no files. The report file still exists, and no batch files have been made.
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
import java.nio.file.Files;

import stubs.ApiServerStub;

/** A local start sends nothing, not even reports and an API address left by a licensed run. */
@RunWith(RobolectricTestRunner.class)
public class LocalModeSendTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void localStartUploadsNothingEvenWhenAskedTo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiServerStub stub = ApiServerStub.start(0, tmp.getRoot());
        try {
            // what a licensed run left: its API address, a report never sent, sending long due
            Util.getSharedpreferences(app).edit().putString("apiURL", "https://localhost:" + stub.port())
                    .putString("licenseKey", "KEY").putLong("resultsSendingTime", 0).commit();
            File left = new File(app.getFilesDir(), "pelnevel_qoe_monitor/reports/device/v1-device.csv");
            left.getParentFile().mkdirs();
            Files.writeString(left.toPath(), "7,200\n");

            ServiceController<PelnevelService> service = SdkHost.localStart(app, "127.0.0.1", 4500);
            PelnevelSDK.send(app);
            SdkHost.deliver(app, service);
            SdkHost.run(30_000);

            // The stub writes what it receives under its root folder, so an empty root shows that
            // no upload reached it.
            assertEquals(0, SdkHost.files(tmp.getRoot()).length);
            assertTrue(left.exists());
            assertEquals(0, SdkHost.files(new File(app.getFilesDir(), "pelnevel_qoe_monitor/batches")).length);
        } finally {
            stub.stop();
        }
    }
}
