/*
 * Runs the SDK's monitoring as a scheduled job. onStartJob checks the platform level and the
 * blacklist. It stands aside while this job or PelnevelService holds the static started or
 * starting flags. Otherwise it prepares shared preferences, settings, databases and directories,
 * then asks the shared PelnevelServiceHelper to start the service. onDestroy undoes that setup and
 * clears the flags so a later job run can start again.
 */
package com.pelnevel.appanalyzer;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.SystemClock;
import android.security.NetworkSecurityPolicy;

import androidx.annotation.RequiresApi;

import java.util.UUID;

/**
 * A job service that runs the monitoring used by the sdk.
 */

@SuppressLint("SpecifyJobSchedulerIdRange")
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class PelnevelJobService extends JobService {
    private static final String TAG = "PelnevelJobService";
    private final static String VERSION_2 = "2.6.11";
    /**
     * Helper that onStartJob fills with settings and a database, and that onDestroy stops.
     */
    PelnevelServiceHelper serviceHelper = PelnevelServiceHelper.getInstance(this);
    private String instanceId = UUID.randomUUID().toString();
    /**
     * Static flags checked together with PelnevelService's, so the job and the service do not both
     * monitor at once.
     */
    static boolean started = false;
    static boolean starting = false;

    static final String ACTION_SERVICE_STARTED = "actionPelnevelServiceStarted";

    private long startTime = 0l;

    private boolean terminateComponents = false;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // set up handling for uncaught exceptions
        PelnevelServiceExceptionHandler exHandler = new PelnevelServiceExceptionHandler(this);
        // This handler is process-wide, so an uncaught exception on any thread, not only in this
        // job, reaches it.
        Thread.setDefaultUncaughtExceptionHandler(exHandler);
        serviceHelper.setExceptionHandler(exHandler);


        // Below Android 6.0 the job does nothing, and returning false tells JobScheduler that no
        // work is pending for this run.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            terminateComponents = false;
            this.stopSelf();
            return false;
        }

        if (InternalSettings.isBlacklisted(this)) {
            Log.i("QoE monitor", "Service disabled, terminating...");
            stopSelf();
            terminateComponents = true;
            return false;
        }
        starting = true;
        Log.d(TAG, "Starting...");

        // Yields when either component is running or starting. jobFinished with true asks the
        // scheduler to retry later, and the flags are reset because this run will not proceed.
        if (isPelnevelServiceRunning()) {
                Log.d(TAG, "Pelnevel service already running, won't start job service");
                terminateComponents = false;
                started = false;
                starting = false;
                jobFinished(jobParameters, true);
                return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
        }

        try {

            Util.initializeSharedPreferences(getApplicationContext());
            serviceHelper.internalSettings = new InternalSettings(this, Util.getSharedpreferences());
            // Checked again once settings are loaded from shared preferences. Here jobFinished is
            // called with false, so the scheduler is not asked to retry this run.
            if (InternalSettings.isBlacklisted()) {
                starting = false;
                started = false;
                jobFinished(jobParameters, false);
                return false;
            }
            serviceHelper.dbHelper = DatabaseHelperAppDB.getInstance(this);

            serviceHelper.dbHelper.populateZoomLevelDB(this);
            // Marks the shared settings as job-driven before the helper starts the service.
            InternalSettings.isJobService = true;

            Util.createDirectories(this);

            PelnevelServiceHelper.pelnevelSDKInternalListener = PelnevelSDKInternalListener.getInstance(this);
            startTime = SystemClock.elapsedRealtime();

            //Let the service launch itself.
            serviceHelper.tryToStartService();
        } catch (IllegalStateException ex) {
            // If setup throws IllegalStateException, both flags are left cleared and the scheduler
            // is asked to retry the job.
            starting = false;
            started = false;
            jobFinished(jobParameters, true);
            return true;
        }

        // Returning true tells JobScheduler that the job is still running after this method
        // returns.
        return true;
    }

    private boolean isPelnevelServiceRunning() {
        return started
                || PelnevelService.started
                || PelnevelService.starting;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d(TAG, "On stop job");
        // Returning true asks JobScheduler to reschedule the job when the system stops it early.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Terminating service...");
        Log.d(TAG, "Terminating service components...");
        if (serviceHelper != null) {
            serviceHelper.stop();
        }

        PelnevelServiceHelper.serviceRunning = false;
        AppActivityMonitor.stop();
        if (PelnevelServiceHelper.commonBroadcastReceiver != null) {
            try {
                // Guarded because unregistering a receiver that was never registered through this
                // context throws IllegalArgumentException.
                unregisterReceiver(PelnevelServiceHelper.commonBroadcastReceiver);
            } catch (Exception e) {
                Log.w(TAG, "Failed to unregister broadcast receiver:\n" + e.toString());
            }
        }
        NetInfo.reset();
        DatabaseHelperDataDB.getInstance(this).closeDbConnection();
        // The flags are cleared after all teardown, so a later onStartJob no longer sees this job
        // as running.
        started = false;
        starting = false;
    }

    private void stopComponents() {
        serviceHelper.reportsSender.stop();
        serviceHelper.monitorThread.stopMonitoring();
        serviceHelper.monitorThread.stopMonitorThread(false);
        serviceHelper.locationLogic.stop();
        serviceHelper.radioLogic.stop();
        serviceHelper.reportsSender.stop();
        PelnevelServiceHelper.serviceRunning = false;
    }
}
