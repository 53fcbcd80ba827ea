/*
 * Runs the monitoring SDK as an Android service. onStartCommand sorts each start intent into one
 * of four outcomes: command extras handled by processActions, a notification or job-mode switch
 * for a service that is already started, a repeated call that is swallowed, or a real start. A
 * real start may first run BlacklistCheckTask, which queries the API's /time endpoint off the main
 * thread and then either stops the service or continues into prepareServiceForStarting. That
 * method loads settings, picks foreground or background mode and hands off to the shared
 * PelnevelServiceHelper. The static flags started, starting and runningInForeground, along with
 * PelnevelJobService's flags, are shared state that terminateService partly resets when the
 * service is destroyed.
 */
package com.pelnevel.appanalyzer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.security.NetworkSecurityPolicy;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class PelnevelService extends Service {
    private static final String TAG = "PelnevelService";
    private static final String VERSION_2 = "2.6.11";

    /**
     * Helper singleton that holds internalSettings, the logic objects and mainHandler used
     * throughout. onCreate fills internalSettings, so every path below relies on onCreate having
     * run first.
     */
    PelnevelServiceHelper serviceHelper = PelnevelServiceHelper.getInstance(this);
    private MonitorStatus monitorStatus;
    private String instanceId = UUID.randomUUID().toString();
    /**
     * Set by pauseMonitoring and cleared by continueMonitoring. initializeAndStartService reads it
     * to decide which toggle applies when the service is already running.
     */
    private boolean monitoringPaused = false;
    private Context serviceContext = this;
    /**
     * Static, so it outlives a single service instance. startServiceInForeground sets it, the
     * blacklisted path clears it, and terminateService reads it to decide whether stopForeground
     * is needed.
     */
    static boolean runningInForeground = false; // To check if permanent notification is visible or not

    private Executor executor;
    private Handler handler;
    /**
     * starting is raised once a real start is accepted and cleared on the blacklisted path, in
     * initializeAndStartService's early returns and in terminateService. started is raised by the
     * mode-switch paths and cleared on blacklisting and termination.
     */
    static boolean starting = false;
    static boolean started = false;
    private final Messenger mMessenger = null;
    private boolean serviceTerminating = false;
    private boolean blacklisted = false;

    @Override
    public IBinder onBind(Intent intent) {
        if (mMessenger != null)
            return mMessenger.getBinder();
        else
            return null;
    }

    @Override
    public void onCreate() {
        SharedPreferences sharedPreferences = Util.getSharedpreferences(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isCleartextTrafficPermitted = NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
        }
        Util.createDirectories(this);

        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());

        // Must be created here, because processActions, loadSettings and the blacklist URL lookup
        // all read serviceHelper.internalSettings during onStartCommand.
        serviceHelper.internalSettings = new InternalSettings(this, sharedPreferences);
        // The listener is kept in a static field on the helper and wired to the LiveStripe
        // singleton, so later code can reach both through PelnevelServiceHelper.
        PelnevelServiceHelper.pelnevelSDKInternalListener = PelnevelSDKInternalListener.getInstance(this);

        PelnevelServiceHelper.pelnevelSDKInternalListener.setLiveStripe(LiveStripe.getInstance(this));
    }

    /**
     * Static, and written only while it is still 0, so every later call is measured against the
     * very first recorded call rather than the previous one.
     */
    private static long onStartCommandCalledMonotonic = 0; // To track start command calling
    private boolean startedSticky;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand called:\nStarted: " + started + "\nStarting: " + starting);
        Log.d(TAG, intent + "");

        // A new handler is built and installed as the process-wide default on every start command.
        // It is also handed to the helper, and if the helper throws, the service gives up.
        PelnevelServiceExceptionHandler exceptionHandler = new PelnevelServiceExceptionHandler(this);
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

        try {
            serviceHelper.setExceptionHandler(exceptionHandler);
        } catch (Exception e) {
            // On Lollipop and later the job-service flags are cleared and the service stops
            // itself. Earlier versions only return START_NOT_STICKY.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PelnevelJobService.started = false;
                InternalSettings.isJobService = false;
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        // Below Marshmallow the service never runs. It still installs the exception handler first,
        // then stops.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // An intent carrying any of these three extras is treated as a command. It is handled in
        // the order optional values, settings, actions and never reaches the start logic. For
        // example, an actions-only intent that arrives before any start returns START_NOT_STICKY
        // because startedSticky is still false.
        if (intent != null && (intent.hasExtra("optionalValues") || intent.hasExtra("actions") || intent.hasExtra("settings"))) {
            Log.d(TAG, intent.toString());
            Bundle extras = intent.getExtras();
            Log.d(TAG, extras.toString());
            if (intent.hasExtra("optionalValues")) {
                Log.d(TAG, "Setting optional values");
                InternalSettings.setOptionalValues(this, extras);
            }
            if (intent.hasExtra("settings")) {
                InternalSettings.updateSettings(extras, this);
            }
            if (intent.hasExtra("actions")) {
                processActions(intent, extras);
            }
            return startedSticky && !InternalSettings.isBlacklisted() ? START_STICKY : START_NOT_STICKY;
        }

        SharedPreferences sharedPreferences = Util.getSharedpreferences(this);

        // The intent extra wins over the stored preference. The API 26+ branch below may overwrite
        // this value from the same extra.
        boolean runAsJobService = checkIfShouldRunAsJobService(intent);

        // Mode switches apply only once this service or the job service has started. Otherwise an
        // intent with these extras falls through to the normal start path.
        if ((started || PelnevelJobService.started) && intent != null && (intent.hasExtra("showNotification") || intent.hasExtra("runAsJobService"))) {
            Bundle extras = intent.getExtras();
            if (intent.hasExtra("actionUpdateSettings")) InternalSettings.updateSettings(extras, this);
            // Below API 26 only the notification toggles and the service stays in the background.
            // From API 26 the switch is between a foreground service and job-service mode.
            if (Build.VERSION.SDK_INT < 26) {
                boolean showNotification = extras.getBoolean("showNotification", false);
                InternalSettings.setShowNotification(this, showNotification);
                if (showNotification) {
                    Log.d(TAG, "Notification should be shown");
                    NotificationLogic.getNotification(getApplicationContext(), serviceHelper.internalSettings, true);
                } else {
                    Log.d(TAG, "Notification should be hidden");
                    NotificationLogic.setActive(this, false);
                }
                started = true;
                PelnevelJobService.started = false;
                return START_STICKY;
            } else { // Handle API >= 26 cases, intent.hasExtra("runAsJobService")
                runAsJobService = extras.getBoolean("runAsJobService", false);
                Log.d(TAG, "runAsJobService: " + runAsJobService);
                // Job mode drops foreground status and marks the notification inactive. A failure
                // here is only logged and the service still reports started.
                if (runAsJobService) { // Notification should be hidden and foreground service should be stopped

                    Log.d(TAG, "Notification should be hidden, trying to stop foreground service...");
                    try {
                        stopForeground(true);
                        NotificationLogic.setActive(this, false);
                    } catch (Exception e) {
                        Log.d(TAG, "Failed to move the service to background:\n" + e.toString());
                    }

                } else { // Move service to foreground again
                    Log.d(TAG, "Moving service to foreground\n");
                    try {
                        // If the foreground start throws, the service clears the job flags and
                        // stops rather than running half-configured.
                        startServiceInForeground();
                    } catch (Exception e) {

                        PelnevelJobService.started = false;
                        InternalSettings.isJobService = false;
                        stopSelf();
                        return START_NOT_STICKY;
                    }
                }
                started = true;
                PelnevelJobService.started = false;
                InternalSettings.isJobService = false;
                return START_STICKY;
            }
        }
        // Throttles bursts of start calls. If the first call records 10,000 ms, a call at 10,150
        // ms gives 150 < 200 and returns START_STICKY without starting, while a call at 10,300 ms
        // proceeds.
        if (onStartCommandCalledMonotonic == 0) {
            onStartCommandCalledMonotonic = Time.getMonotonicTimeInMillis();
        } else if (onStartCommandCalledMonotonic > 0) {
            long msFromLastTime = Time.getMonotonicTimeInMillis() - onStartCommandCalledMonotonic;
            if (msFromLastTime < 200) {
                startedSticky = true;
                return START_STICKY; // Ignore extra calls to onStartCommand
            }
        }

        starting = true;

        // When a blacklist check is due, the start continues asynchronously and START_STICKY is
        // returned at once. onPostExecute later either stops the service or calls
        // prepareServiceForStarting.
        if (Util.shouldCheckBlacklistStatus()) {
            new BlacklistCheckTask(intent, sharedPreferences, runAsJobService, startId).execute(serviceHelper.internalSettings.getApiURL());
            return START_STICKY;
        } else {
            return prepareServiceForStarting(intent, sharedPreferences, runAsJobService, startId);
        }
    }

    /**
     * Each action extra is checked on its own, so one intent can carry several and they run in
     * this order. actionStop does not return, so actions after it in the same intent still run.
     */
    private void processActions(Intent intent, Bundle extras) {
        Log.d(TAG, "Processing action");
        if (intent.hasExtra("actionSendNow")) {
            Log.d(TAG, "Processing SEND_NOW action");
            ReportsSender.sendReportsNow();
        }
        // The notification action is honoured only below API 26; on newer versions the extra is
        // ignored here.
        if (intent.hasExtra("actionShowNotification") && Build.VERSION.SDK_INT < 26) {
            boolean showNotification = extras.getBoolean("actionShowNotification");
            Util.getSharedpreferences(getApplicationContext());
            InternalSettings.setShowNotification(this, showNotification);
            if (showNotification) {
                NotificationLogic.showNotification(getApplicationContext(), serviceHelper.internalSettings);
            } else {
                NotificationLogic.removeNotification();
            }
        }
        if (intent.hasExtra("actionShowHUD")) {
            int placement = extras.getInt("actionShowHUD");
            // Placements outside 0..6 fall back to 0, so 9 becomes 0 while 6 is kept. The value is
            // persisted first, then applied live if the HUD stripe exists.
            if (placement < 0 || placement > 6) {
                placement = 0;
            }
            InternalSettings.setHUDPlacement(this, placement);
            if (serviceHelper != null && serviceHelper.liveStripe != null) {
                serviceHelper.liveStripe.setPlacement(placement);
            }
        }
        if (intent.hasExtra("actionStop")) {
            Log.i("QoE monitor", "Stop command given, terminating service...");
            stopSelf();
        }
        if (intent.hasExtra("actionSetLicenceKey")) {
            if (intent.hasExtra("actionSetLicenceKeyAddress")) {
                // If storing the key together with its address fails, processActions returns
                // early. Every action checked after this point in the same intent is then skipped.
                if (!serviceHelper.internalSettings.setLicenceKeyAndAddress(this, extras))
                    return;
            }

            serviceHelper.internalSettings.setLicenceKey(this, extras);

            // Because licence key has now been set, report data must be collected and sent. If logics has already been initialized, report().
            if (serviceHelper.deviceLogic != null) {
                serviceHelper.deviceLogic.report();
            } else {
                // in case init happens afterwards use this
                InternalSettings.setReportDevice(true, this);
            }

            if (serviceHelper.hostApplicationLogic != null) {
                serviceHelper.hostApplicationLogic.report();
            } else {
                // in case init happens afterwards use this
                InternalSettings.setReportHostApplication(true, this);
            }

            // The SIM card logic hangs off radioLogic, so both must exist for an immediate report;
            // otherwise a flag is persisted instead.
            if (serviceHelper.radioLogic != null && serviceHelper.radioLogic.getSimCardLogic() != null) {
                serviceHelper.radioLogic.getSimCardLogic().report();
            } else {
                // in case init happens afterwards use this
                InternalSettings.setReportSimCard(true, this);
            }
        }

        if (intent.hasExtra("actionBlacklist")) {
            // setBlacklisted decides from the extras whether the service must stop; only a true
            // result terminates it.
            if (InternalSettings.setBlacklisted(this, extras)) {
                Log.i("QoE monitor", "Service disabled, terminating...");
                stopSelf();
            }
        }
        if (intent.hasExtra("actionSendTicket")) {
            if (InternalSettings.ticketsEnabled) {
                Util.initializeTicketsDir(this);
                // The reply intent is addressed using the package name carried in the
                // actionSendTicket extra, and TicketLogic receives both the ticket and that
                // intent.
                Ticket ticket = extras.getParcelable("ticket");
                Log.d(TAG, ticket.toJSONString());
                TicketLogic ticketLogic = TicketLogic.getInstance(this, null);
                String packageName = intent.getExtras().getString("actionSendTicket", "");
                Intent returnIntent = Util.getReturnIntent(packageName, "actionSendTicket");
                ticketLogic.addTicket(ticket, returnIntent);
            } else {
                Log.i(TAG, "Ticket not added, tickets disabled");
            }
        }
        if (intent.hasExtra("actionSendTimeQuery")) {
            Log.d(TAG, "Send time query 2");
            String packageName = intent.getExtras().getString("actionSendTimeQuery", "");
            Intent returnIntent = Util.getReturnIntent(packageName, "actionSendTimeQuery");
            // The reply broadcast carries the last successful and the last failed results-sending
            // times.
            returnIntent.putExtra("successTime", Util.getResultsSendingTime());
            returnIntent.putExtra("failTime", Util.getResultsSendingFailedTime());
            Log.d(TAG, "Sending broadcast:\n" + returnIntent.toString());
            sendBroadcast(returnIntent);
        }
        if (intent.hasExtra("actionAggressiveMode")) {
            if (intent.getExtras().getBoolean("actionAggressiveMode", false)) {
                if (intent.hasExtra("aggressiveModeEnabledOn")) {
                    // If no explicit start time is supplied, the current wall-clock time is used
                    // as the default.
                    InternalSettings.enableAggressiveMode(this, intent.getLongExtra("aggressiveModeEnabledOn", Time.getWallClockTimeInMillis()));
                } else {
                    InternalSettings.enableAggressiveMode(this);
                }
            } else {
                InternalSettings.disableAggressiveMode(this);
            }
        }

        if (intent.hasExtra("actionUpdateSettings")) {
            InternalSettings.updateSettings(extras, this);
        }
        if (intent.hasExtra("actionDbVersionQuery")) {
            String packageName = intent.getExtras().getString("actionDbVersionQuery", "");
            Intent returnIntent = Util.getReturnIntent(packageName, "actionDbVersionQuery");

            // The database version is read from its own preferences file; -1 means no version has
            // been stored.
            SharedPreferences sp = getSharedPreferences("PelnevelTrafficMonitorPrefs", Context.MODE_PRIVATE);
            int dbVersion = sp.getInt("dbVersion", -1);

            returnIntent.putExtra("dbVersion", dbVersion);
            Log.d(TAG, "Sending db version (" + dbVersion + ") broadcast for package " + packageName);
            sendBroadcast(returnIntent);
        }
        if (intent.hasExtra("actionSetDbMaxAge")) {
            // The default is 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which still fits in int
            // arithmetic before widening to long.
            long maxAge = intent.getExtras().getLong("actionSetDbMaxAge", 7 * 24 * 60 * 60 * 1000); // 7 days
            InternalSettings.setDatabaseAgeLimit(this, maxAge);
        }

        if (intent.hasExtra("actionSetDbMaxSize")) {
            // The default limit is 50,000,000 bytes.
            long maxSize = intent.getExtras().getLong("actionSetDbMaxSize", 50000000); //50MB
            InternalSettings.setDatabaseSizeLimit(this, maxSize);
        }

        if (intent.hasExtra("actionLocationUpdateFrequency")) {
            // The default update interval is 120,000 ms, i.e. two minutes.
            int locationUpdateFrequency = intent.getExtras().getInt("actionLocationUpdateFrequency", 120000);
            InternalSettings.setLocationUpdateFrequency(this, locationUpdateFrequency);
        }
    }

    /**
     * Reached either directly from onStartCommand or from BlacklistCheckTask.onPostExecute on the
     * main thread. Settings from the intent are loaded first so the blacklist and notification
     * checks below see them.
     */
    private int prepareServiceForStarting(Intent intent, SharedPreferences sharedPreferences, boolean runAsJobService, int startId) {
        loadSettings(intent);

        if (InternalSettings.isBlacklisted()) {
            Log.i(TAG, "Service disabled/blacklisted, won't start the service");
            starting = false;
            started = false;
            // On API 26+ a non-job start may already be in the foreground, so it is taken out
            // before stopping and the flags are reset.
            if (Build.VERSION.SDK_INT >= 26) { // Take the service out from foreground if still there
                if (!runAsJobService) {
                    stopForeground(true);
                    NotificationLogic.setActive(this, false);
                    runningInForeground = false;
                }
            }

            stopSelf();
            return START_NOT_STICKY;
        }

        if (serviceHelper.hostApplicationLogic != null)
            serviceHelper.hostApplicationLogic.updateHostApplication(this);

        // Any existing foreground state is dropped before startServiceInForeground posts it again.
        // A failure here is only logged so the foreground start can still go ahead.
        if (Build.VERSION.SDK_INT >= 26 && !runAsJobService) {
            Log.d(TAG, "Stopping foreground");
            try {
                stopForeground(true);
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        }
        // API26 starting in foreground
        if (Build.VERSION.SDK_INT >= 26 && !runAsJobService) { // If build is O+ and JobService is not handling the mode, start in foreground mode
            Log.d(TAG, "Starting foreground mode");
            startServiceInForeground();
            // serviceMode records "fg" or "bg" in InternalSettings for the mode chosen here.
            InternalSettings.serviceMode = "fg";
        } else {
            Log.d(TAG, "Starting in background mode");
            if (Build.VERSION.SDK_INT < 26 && InternalSettings.shouldShowNotification()) {
                Log.d(TAG, "Notification should be visible");
                NotificationLogic.getNotification(getApplicationContext(), serviceHelper.internalSettings, true);
            }
            InternalSettings.serviceMode = "bg";
        }

        broadcastServiceStarted();
        initializeAndStartService(intent, startId);
        // Marks the start as accepted, so later command-only intents can return START_STICKY.
        startedSticky = true;
        return START_STICKY;
    }

    /**
     * An explicit runAsJobService extra takes precedence. Otherwise the stored job-service
     * preference is used, and false is the result when neither is present.
     */
    private boolean checkIfShouldRunAsJobService(Intent intent) {
        SharedPreferences jobServicePreferences = Util.getJobServicePreferences(this);
        boolean runAsJobService;

        if (intent != null && intent.getExtras() != null && intent.hasExtra("runAsJobService")) {
            runAsJobService = intent.getExtras().getBoolean("runAsJobService", false);
        } else {
            runAsJobService = jobServicePreferences.getBoolean("runAsJobService", false);
        }
        return runAsJobService;
    }

    private boolean isJobServiceRunning() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (PelnevelJobService.started || PelnevelJobService.starting)
                return true;
        }
        return false;
    }

    /**
     * Decides between toggling monitoring and a full start. An alarm restart while the service
     * runs does nothing. If already running with monitoring enabled and paused, monitoring
     * resumes; if disabled, it is paused. Enabled and not paused falls through to
     * tryToStartService.
     */
    private void initializeAndStartService(Intent intent, int startId) {
        if (intent != null && intent.getBooleanExtra("ALARM_RESTART_SERVICE_DIED", false) && PelnevelServiceHelper.serviceRunning) {
            starting = false;
            return;
        }
        if (HostActivityLogic.hostActive(getApplicationContext())) {
            HostActivityLogic.HostActivityStarted();
        }
        if (PelnevelServiceHelper.serviceRunning) {
            starting = false;
            if (InternalSettings.isMonitoringEnabled() && monitoringPaused) {
                continueMonitoring();
                return;
            } else if (!InternalSettings.isMonitoringEnabled()) {
                if (!monitoringPaused) pauseMonitoring();
                return;
            }
        }

        serviceHelper.tryToStartService();
    }

    private void broadcastServiceStarted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent("actionPelnevelServiceStarted");
        }
    }

    /**
     * The service is promoted with the fixed notification id and a freshly built notification,
     * then the static foreground flag is raised.
     */
    private void startServiceInForeground() {
        startForeground(StaticSettings.Notification.NOTIFICATION_ID, NotificationLogic.getNotification(this, serviceHelper.internalSettings, false));
        runningInForeground = true;
    }

    // Called when the service is being destroyed
    @Override
    public void onDestroy() {
        // Cleanup runs first, then ACTION_SERVICE_TERMINATED is broadcast so receivers learn the
        // service has ended.
        super.onDestroy();
        terminateService();
        Intent intent = new Intent();
        intent.setAction(InternalBroadcastReceiver.ACTION_SERVICE_TERMINATED);
        sendBroadcast(intent);
    }

    private void continueMonitoring() {
        // Does nothing unless monitoring was paused, so repeated calls cannot restart location or
        // radio twice.
        if (!monitoringPaused) return;

        monitoringPaused = false;
        startLocationUpdates();
        serviceHelper.radioLogic.start();
        serviceHelper.internalSettings.setMonitoringEnabled(true);
    }

    private void pauseMonitoring() {
        monitoringPaused = true;
        serviceHelper.internalSettings.setMonitoringEnabled(false);
        serviceHelper.locationLogic.stop();
        serviceHelper.radioLogic.stop();
        // Listeners are told monitoring stopped after the location and radio logic have been
        // halted.
        PelnevelServiceHelper.pelnevelSDKInternalListener.onMonitorStatusChanged(monitorStatus, false);
    }

    private void terminateService() {
        Log.d(TAG, "Terminating service...");
        NotificationLogic.removeNotification();

        // The helper is stopped first. Foreground status is dropped only if this service had set
        // it, and a receiver that fails to unregister is logged rather than aborting the rest of
        // the cleanup.
        if (serviceHelper != null)
            serviceHelper.stop();

        if (runningInForeground) {
            stopForeground(true);
        }

        PelnevelServiceHelper.serviceRunning = false;
        AppActivityMonitor.stop();
        NotificationLogic.setActive(getApplicationContext(), false);
        if (PelnevelServiceHelper.commonBroadcastReceiver != null) {
            try {
                unregisterReceiver(PelnevelServiceHelper.commonBroadcastReceiver);
            } catch (Exception e) {
                Log.w(TAG, "Failed to unregister broadcast receiver:\n" + e.toString());
            }
        }
        NetInfo.reset();
        startedSticky = false;
        // The data database connection is closed before the started and starting flags are
        // cleared.
        DatabaseHelperDataDB.getInstance(this).closeDbConnection();
        started = false;
        starting = false;
    }

    @SuppressWarnings("unused")
    private boolean shouldRun() { // Checks whether any other Pelnevel SDK app on the device reports a state that blocks this one
        List<String> providerAuthorities = new ArrayList<>();
        PackageManager packageManager = getPackageManager();
        final int flags = PackageManager.GET_PROVIDERS;
        SharedPreferences sharedPreferences = Util.getSharedpreferences();
        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(flags);
        for (PackageInfo packageInfo : installedPackages) {
            if (this.getPackageName().equals(packageInfo.packageName)) continue; // Ignore own package
            ProviderInfo[] providerInfoArray = packageInfo.providers;
            if (providerInfoArray == null || providerInfoArray.length <= 0) continue;
            for (ProviderInfo providerInfo : providerInfoArray) {
                if (providerInfo.name.endsWith("PelnevelSDKProvider")) {
                    Log.d(TAG, providerInfo.authority);
                    providerAuthorities.add(providerInfo.authority);
                }
            }
        }
        for (String authority : providerAuthorities) {

            Cursor cursor = null;
            try {
                Uri uri = Uri.parse("content://" + authority + "/state");
                Log.d(TAG, uri.getLastPathSegment());
                cursor = getContentResolver().query(uri, null, null, null, null);
            } catch (Exception e) {
                android.util.Log.w(TAG, "Failed to query " + authority + ":\n" + e.toString());
            }
            if (cursor == null) {
                android.util.Log.w(TAG, "Error getting query response from " + authority);
            } else if (cursor.getCount() < 1) {
                android.util.Log.d(TAG, "Nothing found from " + authority);
            } else {
                cursor.moveToFirst();
                int state = cursor.getInt(0);
                Log.d(TAG, "State: " + state);
                if (state == 1) {
                    Log.d(TAG, "Setting allowed to run to false");
                    sharedPreferences.edit().putBoolean("isAllowedToRun", false).apply();
                    return false;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d(TAG, "Setting allowed to run to true");
        sharedPreferences.edit().putBoolean("isAllowedToRun", true).apply();
        return true;
    }

    private boolean isAllowedToRun() {
        return serviceHelper.internalSettings.isServiceEnabled();
    }

    private void initializeMonitorStatus(SharedPreferences sharedPreferences) {
        if (monitorStatus != null) return;
        monitorStatus = new MonitorStatus(InternalSettings.isMonitoringEnabled(), sharedPreferences.getLong("monitorStarted", -1), sharedPreferences.getLong("monitorStopped", -1));
    }

    private void startLocationUpdates() {
        // Skipped when there is no location logic or it is already running. The start is posted to
        // mainHandler so it runs on that handler's thread.
        if (serviceHelper.locationLogic != null && !serviceHelper.locationLogic.isStarted()) {
            serviceHelper.mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            serviceHelper.locationLogic.start();
                        }
                    });
        }
    }

    private void loadSettings(Intent intent) {
        Bundle settingsBundle = null;
        if (intent != null) {
            // A null intent, which a sticky restart delivers, passes null to loadSettings. An
            // alarm restart while the service is running returns without loading anything.
            if (!intent.getBooleanExtra("ALARM_RESTART_SERVICE_DIED", false) || !PelnevelServiceHelper.serviceRunning) {
                settingsBundle = intent.getExtras();
            } else return; // If the service is already running, no need to load settings
        }
        serviceHelper.internalSettings.loadSettings(settingsBundle);
    }

    /**
     * Carries the original start arguments so prepareServiceForStarting can be called with them
     * after the network check.
     */
    private class BlacklistCheckTask extends AsyncTask<String, Void, Boolean> {
        Intent intent;
        SharedPreferences sharedPreferences;
        boolean runAsJobService;
        int startId;

        BlacklistCheckTask(Intent intent, SharedPreferences sharedPreferences, boolean runAsJobService, int startId) {
            this.intent = intent;
            this.sharedPreferences = sharedPreferences;
            this.runAsJobService = runAsJobService;
            this.startId = startId;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            Log.d(TAG, "Checking blacklisted status...");
            // Starts from the stored state. Only a successful response with "blacklisted" false
            // clears it, so network or parse errors and a missing field, which defaults to true,
            // keep the stored value.
            boolean blacklisted = InternalSettings.isBlacklisted();

            HttpsURLConnection urlConnection = null;
            InputStream in = null;
            String apiURL = urls[0];
            try {
                String key = InternalSettings.getApiKey();
                int installationNumber = Util.getInstallationNumber();

                // The request carries the API key and installation number as query parameters;
                // only the base address and path are logged.
                URL url = new URL(apiURL + "/time" + "?key=" + key + "&id=" + installationNumber);
                // The API key is left out of the log
                Log.d(TAG, "Requesting time from: " + apiURL + "/time");

                urlConnection = (HttpsURLConnection) url.openConnection();
                in = new BufferedInputStream(urlConnection.getInputStream());
                String response = Util.readResponse(in);
                Log.d(TAG, "Cipher suite: " + urlConnection.getCipherSuite());
                Log.d(TAG, "Response: " + response);
                Log.d(TAG, "Trying to parse response");
                JSONObject jObject = new JSONObject(response);
                long serverTime = jObject.getLong("time");
                boolean blacklist = true;
                try {
                    blacklist = jObject.getBoolean("blacklisted");
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                }

                // Server time is adopted only together with a non-blacklisted answer.
                if (!blacklist) {
                    InternalSettings.setBlacklisted(false);
                    Time.setServerTime(serverTime);
                    blacklisted = false;
                }
                Log.d(TAG, "Blacklisted: " + blacklist + ", time: " + serverTime);
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                }
            }
            return blacklisted;
        }

        @Override
        protected void onPostExecute(Boolean isBlacklisted) {
            // Runs on the main thread, so prepareServiceForStarting runs there exactly as in the
            // synchronous path.
            if (isBlacklisted) {
                Log.d("QoE monitor", "Service blacklisted, terminating...");
                stopSelf();
            } else {
                Log.d(TAG, "Not blacklisted, starting service");
                prepareServiceForStarting(intent, sharedPreferences, runAsJobService, startId);
            }
        }
    }

    /**
     * Keeps a restart alarm from ever firing while the handler's thread lives. Each message sets
     * the alarm 3 minutes ahead and reposts itself after 2 minutes. For example, at t=0 the alarm
     * is due at 180 s, and at 120 s it is pushed to 300 s. The same PendingIntent replaces the
     * earlier alarm each time.
     */
    static void ensureServiceStaysRunning(final Context ctx) {
        final int alarmRepeatInterval = 3 * 60000;
        final int resetAlarmTimer = 2 * 60000;

        // The ALARM_RESTART_SERVICE_DIED extra lets loadSettings and initializeAndStartService
        // skip their work when the service is still running.
        final Intent restartService = new Intent(ctx,
                PelnevelService.class);
        // Add an extra param so you can differentiate between user calling the service and the alarmmanager
        restartService.putExtra("ALARM_RESTART_SERVICE_DIED", true);

        final AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (restartServiceHandler == null) {
            // Created once. The no-argument Handler constructor binds it to the looper of the
            // thread that first calls this method.
            restartServiceHandler = new Handler() {
                public void handleMessage(Message m) {
                    PendingIntent servicePendingIntent = PendingIntent.getService(ctx, 0, restartService, 0);

                    // Schedule to restart in 3 min
                    alarms.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + alarmRepeatInterval, servicePendingIntent);
                    // Restart alarm
                    this.sendEmptyMessageDelayed(0, resetAlarmTimer);
                }
            };
        }
        // Sends an immediate message, so the alarm is scheduled right away and the 2-minute repeat
        // chain begins.
        restartServiceHandler.sendEmptyMessageDelayed(0, 0);
    }

    /**
     * Static, so the handler is shared across calls; it stays null until the first call to
     * ensureServiceStaysRunning.
     */
    private static Handler restartServiceHandler = null;
}
