/*
 * Starts the service through the background local start, checks its scheduled job and held wake
 * lock, then calls PelnevelSDK.stop and checks that the job is cancelled, the service stops
 * itself, its shared flags and monitor thread are cleared once destroyed, the wake lock is
 * released and a termination broadcast went out.
 */
package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class StopTest {

    @Test
    public void stopUnschedulesTheJobAndTheServiceStopsAndBroadcastsTermination() {
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Granted up front so the service can take the wake lock checked below.
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        // the background local start schedules the job and starts the service
        PelnevelSDK.start(app, "127.0.0.1", 4500, true, true);
        ServiceController<PelnevelService> controller = SdkHost.startService(SdkHost.awaitStartedService(app));
        // Exactly one pending job: the start scheduled it once.
        assertEquals(1, jobs.getAllPendingJobs().size());
        assertTrue(PelnevelServiceHelper.serviceRunning);
        // the service keeps the device awake while it runs
        assertTrue(SdkHost.runUntil(1000, () -> ShadowPowerManager.getLatestWakeLock() != null
                && ShadowPowerManager.getLatestWakeLock().isHeld()));

        PelnevelSDK.stop(app);
        SdkHost.deliver(app, controller);

        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // The flags and monitor thread are checked only after destroy, because they are cleared
        // when the service is destroyed, not by stopping itself.
        controller.destroy();
        assertFalse(PelnevelServiceHelper.serviceRunning);
        assertFalse(PelnevelService.started);
        assertNull(controller.get().serviceHelper.monitorThread);
        // and lets it sleep once stopped
        assertTrue(SdkHost.runUntil(1000, () -> !ShadowPowerManager.getLatestWakeLock().isHeld()
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("KeepAwakeHandlerThread"))));
        boolean terminated = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // |= keeps the flag once any broadcast matched, so the order and number of other
            // broadcasts do not matter.
            terminated |= InternalBroadcastReceiver.ACTION_SERVICE_TERMINATED.equals(i.getAction());
        }
        assertTrue(terminated);
    }
}
