/*
 * Starts the SDK in local mode with a loopback probe address and checks the running service it
 * produces. The test checks several things together: the static started and running flags, the
 * local-mode dataset filter, every helper component on the service helper, a live monitor thread,
 * installation number 1, and one report folder per report type. All these flags are statics, so
 * they describe the single service this JVM started.
 */
package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalStartTest {

    @Test
    public void localStartBuildsEveryComponentAndStartsTracking() {
        Application app = RuntimeEnvironment.getApplication();
        // localStart sends the SDK's service intent and hands it to a Robolectric-built
        // PelnevelService, and get() returns that instance so its serviceHelper fields can be read
        // directly.
        PelnevelService service = SdkHost.localStart(app, "127.0.0.1", 4500).get();

        assertTrue(PelnevelService.started);
        assertTrue(PelnevelServiceHelper.serviceRunning);
        assertTrue(InternalSettings.localMode);
        // the datasets the local start lists are omitted, the others reported
        assertFalse(InternalSettings.shouldReportDataset("device"));
        assertTrue(InternalSettings.shouldReportDataset("radio_lte"));
        PelnevelServiceHelper helper = service.serviceHelper;
        assertNotNull(helper.reporter);
        assertNotNull(helper.deviceLogic);
        assertNotNull(helper.hostApplicationLogic);
        assertNotNull(helper.locationLogic);
        // This checks the concrete class and not just presence: the radio logic built under this
        // runtime must be RadioLogicQ.
        assertTrue(helper.radioLogic instanceof RadioLogicQ);
        assertNotNull(helper.voiceRadioLogic);
        assertNotNull(helper.keepAwake);
        assertNotNull(helper.dataUsageLogic);
        assertNotNull(helper.probeClient);
        assertNotNull(helper.probeLogic);
        assertNotNull(helper.independentEchoLogic);
        assertNotNull(helper.sessionLogic);
        // Being created is not enough here, because the monitor thread must already have been
        // started.
        assertTrue(helper.monitorThread.isAlive());
        assertNotNull(PelnevelServiceHelper.commonBroadcastReceiver);
        // local mode registers as installation 1 without asking the API server
        assertEquals(1, Util.getInstallationNumber());
        // the folders every report type is written into exist
        for (String type : IReportManager.reports) {
            // The report type is the assertion message, so a failure names the folder that is
            // missing under files/pelnevel_qoe_monitor/reports.
            assertTrue(type, new java.io.File(app.getFilesDir(), "pelnevel_qoe_monitor/reports/" + type).isDirectory());
        }
    }
}
