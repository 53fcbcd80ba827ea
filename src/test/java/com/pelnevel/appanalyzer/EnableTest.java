package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class EnableTest {

    @Test
    public void enableAfterABlacklistingDisableLetsTheServiceRunAgain() {
        Application app = RuntimeEnvironment.getApplication();
        PelnevelSDK.disable(app, true);
        // the service handles the blacklisting, stops itself and is destroyed
        SdkHost.startService(SdkHost.awaitStartedService(app)).destroy();

        PelnevelSDK.enable(app);
        SdkHost.startService(SdkHost.awaitStartedService(app));
        assertFalse(InternalSettings.isBlacklisted(app));
        assertFalse(PelnevelSDK.isDisabled(app));

        // the termination broadcast has cleared the flag the local start waits on
        ServiceController<PelnevelService> controller = SdkHost.localStart(app, "127.0.0.1", 4500);
        assertTrue(PelnevelService.started);
        assertTrue(PelnevelServiceHelper.serviceRunning);

        // a disable that does not blacklist, an enable, and a start reaches the service again
        PelnevelSDK.disable(app);
        PelnevelSDK.enable(app);
        SdkHost.deliver(app, controller);
        PelnevelSDK.start(app, "127.0.0.1", 4500, true, false);
        assertTrue(SdkHost.deliver(app, controller).getBooleanExtra("localMode", false));
        assertTrue(PelnevelServiceHelper.serviceRunning);
    }
}
