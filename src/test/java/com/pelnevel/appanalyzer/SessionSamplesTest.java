package com.pelnevel.appanalyzer;

import static com.pelnevel.appanalyzer.SessionHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SessionSamplesTest {

    @Test
    public void licensedStartWritesTheSampleRowsItsSettingsAskFor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // registered, as a successful registration leaves it
        app.getSharedPreferences("PelnevelTrafficMonitorPrefs", 0).edit().putInt("installationNumber", 7).commit();
        Settings settings = new Settings();
        settings.setRunInForegroundMode(true);
        settings.setDatasetsToOmit(new ArrayList<>(Collections.singletonList(Settings.DATASET_TRAFFIC_SAMPLE)));
        PelnevelSDK.start(app, "test-key", "127.0.0.1:9", "127.0.0.1", probeServer(app, false), settings);
        PelnevelService service = SdkHost.startService(SdkHost.awaitStartedService(app)).get();

        String[] session = download(app, service);

        assertEquals("7", session[INSTALLATION]);
        assertEquals("test-key", session[LICENCE_KEY]);
        // one sample row for every probe and every echo the session counted
        assertTrue(Integer.parseInt(session[PROBES_RECEIVED]) > 0);
        assertEquals(Integer.parseInt(session[PROBES_RECEIVED]), SdkHost.reportRows(app, "probe_sample").size());
        assertTrue(Integer.parseInt(session[ECHOS_RECEIVED]) > 0);
        // an echo answered while the session closes is sampled too, but not counted
        assertTrue(SdkHost.reportRows(app, "echo_sample").size() >= Integer.parseInt(session[ECHOS_RECEIVED]));
        assertEquals(0, SdkHost.reportRows(app, "traffic_sample").size());
        // then data usage is updated for the cell interface
        assertTrue(SdkHost.runInRealTime(2000, () -> !SdkHost.reportRows(app, "data_usage").isEmpty()));
    }
}
