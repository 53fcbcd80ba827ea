/*
 * Checks that a blacklisting disable stops a locally started service. The SDK's serviceTerminating
 * flag is raised until the termination broadcast clears it. The disabled and blacklisted state
 * then outlasts both a boot broadcast and a second local start.
 */
package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DisableTest {

    @Test
    public void blacklistingDisableStopsTheServiceWhichThenStaysStopped() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<PelnevelService> controller = SdkHost.localStart(app, "127.0.0.1", 4500);

        PelnevelSDK.disable(app, true);
        // Passes the intent raised by disable to the running service through its controller, so
        // the service acts on it.
        SdkHost.deliver(app, controller);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(PelnevelSDK.serviceTerminating);
        // The flag is still true after the self-stop; it drops once the service is destroyed and
        // the main looper has run.
        controller.destroy();
        // the termination broadcast reaches the SDK and clears the flag the local start waits on
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(PelnevelSDK.serviceTerminating);
        assertTrue(PelnevelSDK.isDisabled(app));
        assertTrue(InternalSettings.isBlacklisted(app));

        // neither a boot nor a new local start brings it back
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The boot broadcast must not have scheduled any job.
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        SdkHost.run(1000);
        ServiceController<PelnevelService> again = SdkHost.localStart(app, "127.0.0.1", 4500);
        // The fresh service stops itself right after starting, so neither static running flag is
        // left set.
        assertTrue(shadowOf(again.get()).isStoppedBySelf());
        assertFalse(PelnevelService.started);
        assertFalse(PelnevelServiceHelper.serviceRunning);
    }
}
