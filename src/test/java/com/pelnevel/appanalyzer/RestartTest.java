/*
 * Checks how system broadcasts bring monitoring back. Boot schedules one PelnevelJobService job,
 * and starting that job starts monitoring. An update of this app schedules the job, but an update
 * of another app does not. With runAsJobService false, boot starts PelnevelService directly. After
 * disable, boot does neither.
 */
package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RestartTest {

    /**
     * sendBroadcast only queues delivery, so idling the main looper runs the receivers before the
     * caller asserts on their effects.
     */
    private static void broadcast(Application app, Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lists the jobs that are scheduled and have not yet run or been cancelled.
     */
    private static List<JobInfo> pendingJobs(Application app) {
        return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
    }

    @Test
    public void bootSchedulesTheJobWhoseStartBeginsMonitoring() {
        Application app = RuntimeEnvironment.getApplication();
        // as a registration and an earlier setLicenceKey leave the installation
        app.getSharedPreferences("PelnevelTrafficMonitorPrefs", Context.MODE_PRIVATE).edit()
                .putInt("installationNumber", 7).commit();
        PelnevelSDK.setLicenceKey(app, "key", "127.0.0.1:1");
        // The intent sent by setLicenceKey is handed to a created PelnevelService, as the system
        // would do.
        SdkHost.startService(SdkHost.awaitStartedService(app));

        // Boot must leave exactly one pending job, and it must target PelnevelJobService.
        broadcast(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<JobInfo> jobs = pendingJobs(app);
        assertEquals(1, jobs.size());
        assertEquals(PelnevelJobService.class.getName(), jobs.get(0).getService().getClassName());

        // The job service is built and called directly with null parameters. Returning true from
        // onStartJob means the work continues after the call returns.
        PelnevelJobService job = Robolectric.buildService(PelnevelJobService.class).create().get();
        assertTrue(job.onStartJob(null));
        assertTrue(PelnevelJobService.started);
        assertTrue(PelnevelServiceHelper.serviceRunning);
        assertTrue(InternalSettings.isJobService);
        assertTrue(job.serviceHelper.monitorThread.isAlive());
    }

    @Test
    public void updateOrBootStartsTheServiceInItsModeUnlessDisabled() {
        Application app = RuntimeEnvironment.getApplication();
        // an update of this app starts it again; one of another app does not
        broadcast(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")));
        assertTrue(pendingJobs(app).isEmpty());
        broadcast(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(1, pendingJobs(app).size());

        // foreground mode: the service is started directly
        Util.getJobServicePreferences(app).edit().putBoolean("runAsJobService", false).commit();
        broadcast(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The extra defaults to true here, so a missing extra would fail as well as a true one.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PelnevelService.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra("runAsJobService", true));

        // Disabling is expected to cancel the pending job and to block any start on boot.
        PelnevelSDK.disable(app);
        assertTrue(PelnevelSDK.isDisabled(app));
        assertTrue(pendingJobs(app).isEmpty());
        broadcast(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Null means that the boot sent no service intent.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
