/*
 * Checks that aggressive mode requested through PelnevelSDK reaches InternalSettings once the
 * running service handles the request, and that switching it off clears it. It also checks that an
 * explicitly given start time is stored unchanged, and that a start time older than the mode's
 * duration ends the mode by itself.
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

@RunWith(RobolectricTestRunner.class)
public class AggressiveModeTest {

    @Test
    public void aggressiveModeIsSwitchedOnAndOffAndExpiresAfterItsDuration() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<PelnevelService> controller = SdkHost.localStart(app, "127.0.0.1", 4500);

        // Read before the call, so the enable time stamped while the request is handled can only
        // be equal to it or later.
        long before = Time.getWallClockTimeInMillis();
        PelnevelSDK.setAggressiveMode(app, true);
        SdkHost.deliver(app, controller);
        assertTrue(InternalSettings.aggressiveMode);
        assertTrue(InternalSettings.aggressiveModeEnabledOn >= before);
        PelnevelSDK.setAggressiveMode(app, false);
        SdkHost.deliver(app, controller);
        assertFalse(InternalSettings.aggressiveMode);

        // enabled two hours ago: the radio logic's check every 10 s ends it (duration 1 h)
        long since = Time.getWallClockTimeInMillis() - 2 * 3600000L;
        PelnevelSDK.setAggressiveMode(app, true, since);
        SdkHost.deliver(app, controller);
        assertTrue(InternalSettings.aggressiveMode);
        assertEquals(since, InternalSettings.aggressiveModeEnabledOn);
        // The 15000 ms bound leaves room for a full 10 s check interval, wherever the first check
        // falls.
        assertTrue(SdkHost.runUntil(15000, () -> !InternalSettings.aggressiveMode));
    }
}
