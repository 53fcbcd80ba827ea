/*
 * Starts the service through PelnevelSDK.start with Settings, then sends a second start and three
 * action calls, each handed to the running service by SdkHost.deliver, and checks the static
 * InternalSettings values after each step. The last step zeroes those statics and builds a new
 * InternalSettings from the shared preferences, so every value checked earlier must also have been
 * written there.
 */
package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;

/** Settings sent by the SDK reach the running service's InternalSettings and its preferences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    @Test
    public void startSettingsAndActionsReachTheServiceAndAreRestoredFromPreferences() {
        Application app = RuntimeEnvironment.getApplication();
        // Registered before, as a successful registration leaves it: the start needs no API server.
        Util.getSharedpreferences(app).edit().putInt("installationNumber", 7).commit();
        Settings settings = new Settings();
        // Frequencies are given in minutes and kept in milliseconds: 90 becomes 90 * 60 * 1000 =
        // 5,400,000.
        settings.setReportSendingFrequencyWifi(90);
        settings.setDatasetsToOmit(new ArrayList<>(Collections.singletonList(Settings.DATASET_RADIO_LTE)));
        PelnevelSDK.start(app, "KEY", "127.0.0.1:9", "127.0.0.1", 4501, settings);
        ServiceController<PelnevelService> controller = SdkHost.startService(SdkHost.awaitStartedService(app));

        assertTrue(PelnevelServiceHelper.serviceRunning);
        assertEquals(90 * 60 * 1000, InternalSettings.reportSendingFrequencyWifi);
        assertFalse(InternalSettings.shouldReportDataset("radio_lte"));
        assertTrue(InternalSettings.shouldReportDataset("radio_nr"));
        assertEquals("https://127.0.0.1:9", controller.get().serviceHelper.internalSettings.getApiURL());
        assertEquals(4501, InternalSettings.getProbePort());
        assertEquals("KEY", Util.getLicenseKey());

        // A later start reaches the running service: its keys apply, absent keys leave values unchanged.
        Settings next = new Settings();
        next.setReportSendingFrequencyCell(5);
        PelnevelSDK.start(app, "KEY", "127.0.0.1:9", "127.0.0.1", 4501, next);
        // Each SDK call below is followed by deliver, which hands its intent to the already
        // running controller before anything is checked.
        SdkHost.deliver(app, controller);
        assertEquals(5 * 60 * 1000, InternalSettings.reportSendingFrequencyCell);
        // The second Settings set neither a Wi-Fi frequency nor omitted datasets, so the first
        // start's values survive it.
        assertEquals(90 * 60 * 1000, InternalSettings.reportSendingFrequencyWifi);
        assertFalse(InternalSettings.shouldReportDataset("radio_lte"));

        // Actions change the stored values.
        PelnevelSDK.setAggressiveMode(app, true);
        SdkHost.deliver(app, controller);
        PelnevelSDK.setLocationUpdateInterval(app, 5000);
        SdkHost.deliver(app, controller);
        // The index picks the slot: 2 lands in optional2.
        PelnevelSDK.setOptional(app, "area 51", 2);
        SdkHost.deliver(app, controller);
        assertTrue(InternalSettings.aggressiveMode);
        assertEquals(5000, InternalSettings.locationUpdateFrequency);
        assertEquals("area 51", InternalSettings.optional2);

        // The job-service path never gets loadSettings: a fresh instance restores all from the preferences.
        InternalSettings.aggressiveMode = false;
        InternalSettings.locationUpdateFrequency = 0;
        InternalSettings.reportSendingFrequencyCell = 0;
        InternalSettings.reportSendingFrequencyWifi = 0;
        InternalSettings.optional2 = "";
        // The statics were zeroed just above, so each value checked next can only have come from
        // the preferences; the new instance itself is discarded, since its constructor is what
        // refills the static fields.
        new InternalSettings(app, Util.getSharedpreferences(app));
        assertTrue(InternalSettings.aggressiveMode);
        assertEquals(5000, InternalSettings.locationUpdateFrequency);
        assertEquals(5 * 60 * 1000, InternalSettings.reportSendingFrequencyCell);
        assertEquals(90 * 60 * 1000, InternalSettings.reportSendingFrequencyWifi);
        assertEquals("area 51", InternalSettings.optional2);
        assertFalse(InternalSettings.shouldReportDataset("radio_lte"));
        assertEquals("KEY", Util.getLicenseKey());
    }
}
