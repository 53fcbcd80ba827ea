/*
 * Starts licensed with a last sending time of 0, so the first sending round at start is due. It
 * waits until a sending time has been recorded, then expects exactly one zip at ApiServerStub
 * under the licence key and installation number, and no zip left in the local batches folder. Each
 * zip entry is named after a CSV report, and the sent device and host_application files are gone
 * from the device.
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

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubs.ApiServerStub;

/** ReportsSender batches the CSV reports and uploads them to the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SendBatchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dueReportsReachTheServerAsOneZipOfTheCsvFilesAndAreDeletedAfterThe201() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port for the server.
        ApiServerStub stub = ApiServerStub.start(0, tmp.getRoot());
        try {
            // never sent before: the first round at start is due
            SdkHost.licensedStart(app, "KEY", "localhost:" + stub.port(), 0);
            // The path is built from licence key KEY and installation number 7, which
            // licensedStart stores.
            File received = new File(tmp.getRoot(), "KEY/7/batches");
            File batches = new File(app.getFilesDir(), "pelnevel_qoe_monitor/batches");
            // Start stored 0, so a positive sending time shows that a round has finished and
            // recorded its time.
            assertTrue(SdkHost.runUntil(300_000, () -> Util.getResultsSendingTime() > 0));

            assertEquals(1, SdkHost.files(received).length);
            assertEquals(0, SdkHost.files(batches).length);
            Map<String, String> entries = new HashMap<>();
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(SdkHost.files(received)[0]))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    // readAllBytes reads only to the end of the current entry. The regex removes a
                    // leading "v", digits and a dash, so "v3-device" becomes "device".
                    entries.put(e.getName().replaceFirst("^v\\d+-", ""), new String(zip.readAllBytes()));
                }
            }
            // each entry is a CSV file by its name without extension, its rows those Reporter wrote
            String device = entries.get("device");
            // The row starts with installation number 7, and the whole entry is the failure
            // message.
            assertTrue(device, device.startsWith("7,200,"));
            assertTrue(entries.containsKey("host_application"));
            // The local CSV files are expected to be removed once the upload is answered.
            assertEquals(0, SdkHost.reportFiles(app, "device").length);
            assertEquals(0, SdkHost.reportFiles(app, "host_application").length);
        } finally {
            stub.stop();
        }
    }
}
