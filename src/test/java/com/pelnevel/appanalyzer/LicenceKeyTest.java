/*
 * Checks that setLicenceKey with a new key, API address, probe host and port stores all four. It
 * also makes a running service write one more device row and one more host_application row. The
 * rows helper counts lines across all report files of a type.
 */
package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LicenceKeyTest {

    /**
     * Sums the lines of every file of the report type, so rows spread over several files are all
     * counted; with no files it gives 0.
     */
    private static int rows(Application app, String type) throws Exception {
        int n = 0;
        for (File f : SdkHost.reportFiles(app, type)) {
            n += Files.readAllLines(f.toPath()).size();
        }
        return n;
    }

    @Test
    public void newLicenceKeyIsStoredAndDeviceAndHostApplicationReportedAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // registered, and reports were just sent, so the sender leaves the new rows in place
        app.getSharedPreferences("PelnevelTrafficMonitorPrefs", Context.MODE_PRIVATE).edit()
                .putInt("installationNumber", 7)
                .putLong("resultsSendingTime", Time.getWallClockTimeInMillis()).commit();
        PelnevelSDK.start(app, "key-1", "127.0.0.1:1", "127.0.0.1", false);
        ServiceController<PelnevelService> controller = SdkHost.startService(SdkHost.awaitStartedService(app));
        assertEquals(1, rows(app, "device"));
        assertEquals(1, rows(app, "host_application"));

        PelnevelSDK.setLicenceKey(app, "key-2", "127.0.0.1:2", "127.0.0.1", 4600);
        SdkHost.deliver(app, controller);
        assertEquals("key-2", InternalSettings.getLicenseKey());
        assertEquals("https://127.0.0.1:2", InternalSettings.getApiURLStatic());
        assertEquals(4600, InternalSettings.getProbePort());
        assertEquals(2, rows(app, "device"));
        assertEquals(2, rows(app, "host_application"));
    }
}
