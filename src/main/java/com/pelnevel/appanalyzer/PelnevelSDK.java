/*
 * Exposes the SDK's public static entry points, which mostly build an Intent from
 * getServiceIntent, add an "actions" flag plus one action-specific extra, and hand it to
 * startService or startForegroundService so that the running service does the work. The start
 * paths fill the intent with configuration extras. On Android O and later they choose between a
 * scheduled job and a foreground service, and they record that choice in the job service
 * preferences, which startFromBroadcastReceiver reads back on a later restart. Several pieces of
 * static state are shared across calls: a lazily created single-thread executor with a main-thread
 * handler, a cached preferences instance, an activity lifecycle listener registered once, and the
 * session listener list. The database age and size limits are both saved in preferences and pushed
 * to the service.
 */
package com.pelnevel.appanalyzer;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PelnevelSDK {
    /**
     * Set by disable(context, true) and read by start(Context, ...), which waits while it is true before
     * starting the service again.
     */
    static volatile boolean serviceTerminating = false;
    /**
     * The default size is kept in bytes, the same unit setMaximumDatabaseSize stores, so
     * getMaximumDatabaseSize reports it as 50,000,000 / 1,000,000 = 50.
     */
    private static final int DEFAULT_DATABASE_SIZE = 50000000;
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which fits in an int. getDataExpiration reports it
     * as 7, the same value setDataExpiration enforces as its minimum.
     */
    private static final int DEFAULT_DATABASE_DATA_AGE = 604800000; // 7 days
    /**
     * Both keys live in the pelnevelSDKPrefs file. Their values are written as longs by the
     * setters and read with getLong by the getters and by start(Context, ...), so the stored types
     * must stay long.
     */
    private static final String dbDataSizeKey = "dataBaseDataMaxSize";
    private static final String dbDataAgeKey = "dataBaseDataMaxAge";
    private static final String TAG = "QoE Monitor";
    /**
     * Created and registered as activity lifecycle callbacks on the first start(Application,
     * Intent, boolean). The null check keeps repeated starts from registering a second listener.
     */
    private static HostApplicationListener hostApplicationListener;
    /**
     * initializeExecutor creates executor and handler together. Because the executor has a single
     * thread, getData queries and the wait loop in start(Context, ...) run one after another.
     */
    private static ExecutorService executor;
    private static Handler handler;
    /**
     * Filled by the first getPelnevelSDKPrefs call, and later calls reuse it whatever context they
     * pass.
     */
    private static SharedPreferences pelnevelSDKPrefs;
    /**
     * Null until the first registerSessionCallback. The contains check there keeps each listener
     * in the list at most once.
     */
    static List<SessionListener> sessionListeners;

    public static void send(Context context) {
        PelnevelAppAnalyzer.send(context);
    }

    /**
     * Without blacklisting, this only cancels the pending job on Android O and later and stores
     * the disabled flag. No intent is sent, so a service that is already running is not told
     * anything.
     */
    public static void disable(Context context) {
        disable(context, false);
    }

    public static void disable(Context context, boolean blacklist) {
        if (serviceTerminating) {
            Log.i("QoE monitor", "disable() called while service terminating, this is a no-op");
        }
        // The terminated action is registered before the flag is raised, so the termination
        // broadcast is not missed. Only the blacklisting disable stops the service, whose
        // termination broadcast clears the flag.
        InternalBroadcastReceiver.getInstance().registerAction(context, InternalBroadcastReceiver.ACTION_SERVICE_TERMINATED);
        if (blacklist) serviceTerminating = true;

        Log.d(TAG, "disable called");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PelnevelAppAnalyzer.unscheduleJobService(context);
        }
        // Any failure while writing the preference is swallowed, so the blacklist intent below is
        // still sent.
        try {
            SharedPreferences sharedPreferences = Util.getJobServicePreferences(context);
            SharedPreferences.Editor spe = sharedPreferences.edit();
            // isDisabled reads this key, and when it is true startFromBroadcastReceiver refuses to
            // start the service.
            spe.putBoolean("disabled", true);
            spe.apply();
        } catch (Exception e) {
        }

        // Only the blacklisting variant goes on to send actionBlacklist to the service.
        if (!blacklist) return;
        Intent serviceIntent = getServiceIntent(context);
        serviceIntent.putExtra("actions", true);
        serviceIntent.putExtra("actionBlacklist", true);
        context.startService(serviceIntent);
    }

    /**
     * Cancels the job on Android O and later and sends actionStop. Unlike disable, it stores no
     * disabled flag, so isDisabled stays false and startFromBroadcastReceiver can start the
     * service again.
     */
    public static void stop(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PelnevelAppAnalyzer.unscheduleJobService(context);
        }
        Intent serviceIntent = getServiceIntent(context);
        serviceIntent.putExtra("actions", true);
        serviceIntent.putExtra("actionStop", true);
        context.startService(serviceIntent);
    }

    public static void enable(Context context) {
        // Lifts the flag disable() stores, so isDisabled() is false again and a boot restarts it.
        Util.getJobServicePreferences(context).edit().putBoolean("disabled", false).apply();
        PelnevelAppAnalyzer.enable(context);
    }

    /**
     * The shorter overloads pass null addresses and a port of -1. The full version treats these as
     * absent and adds no extra for them.
     */
    public static void setLicenceKey(Context context,
                                     String licenceKey) {
        setLicenceKey(context, licenceKey, null, null, -1);
    }

    public static void setLicenceKey(Context context,
                                     String licenceKey, String address) {
        setLicenceKey(context, licenceKey, address, null, -1);
    }

    public static void setLicenceKey(Context context,
                                     String licenceKey, String address, String probeAddress) {
        setLicenceKey(context, licenceKey, address, probeAddress, -1);
    }

    public static void setLicenceKey(Context context,
                                     String licenceKey, String address, String probeAddress,
                                     int probePort) {
        Log.d(TAG, "Setting licence key");
        Intent serviceIntent = getServiceIntent(context);
        serviceIntent.putExtra("actions", true);
        serviceIntent.putExtra("actionSetLicenceKey", licenceKey);
        // Null or empty strings and ports of zero or below are left out of the intent. For
        // example, passing ("key", "", null, 0) sends only actionSetLicenceKey.
        if (address != null && !address.isEmpty()) {
            serviceIntent.putExtra("actionSetLicenceKeyAddress", address);
        }
        if (probeAddress != null && !probeAddress.isEmpty()) {
            serviceIntent.putExtra("actionSetLicenceKeyProbeAddress", probeAddress);
        }
        if (probePort > 0) {
            serviceIntent.putExtra("actionSetLicenceKeyProbePort", probePort);
        }
        context.startService(serviceIntent);
    }

    /**
     * Looks through the running processes for the entry whose pid equals this process's pid, and
     * reports true only if that entry's name ends with ":QoEMonitor". A null context or a missing
     * ActivityManager yields false. The start paths use this check to refuse starting from that
     * process.
     */
    public static boolean isPelnevelProcess(Context context) {
        if (context == null) return false;

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) return false;

        for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
            Log.d(TAG, "Process name: " + processInfo.processName);
            if (processInfo.pid == android.os.Process.myPid()) {
                if (processInfo.processName != null && processInfo.processName.endsWith(":QoEMonitor"))
                    return true;
            }
        }
        return false;
    }

    /**
     * Before Jelly Bean this always reports true. Otherwise getMyMemoryState fills in the
     * importance of the calling process, and either the foreground or the visible level counts as
     * in foreground.
     */
    static boolean isInForeground() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return true;
        }
        ActivityManager.RunningAppProcessInfo appProcessInfo =
                new ActivityManager.RunningAppProcessInfo();

        ActivityManager.getMyMemoryState(appProcessInfo);
        return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
    }

    /**
     * Starts Pelnevel SDK to run as a background process.
     *
     * @param application The calling application instance
     * @param licenseKey  Companys Pelnevel licence key
     * @param apiAddress  Address where Pelnevel API is located
     * @param probeAddress   Address to send reachability probes to
     * @return true if start succeeds
     */
    public static boolean start(Application application,
                                String licenseKey,
                                String apiAddress,
                                String probeAddress) {
        // Uses no probe port (-1, so no probePort extra) and runs in the background.
        return start(application, licenseKey, apiAddress, probeAddress, -1, true, null);
    }

    /**
     * Starts Pelnevel SDK to run.
     *
     * @param application The calling application instance
     * @param licenseKey  Companys Pelnevel licence key
     * @param apiAddress  Address where Pelnevel API is located
     * @param probeAddress   Address to send reachability probes to
     * @param runInBackground Run as a background process
     * @return true if start succeeds
     */
    public static boolean start(Application application,
                                String licenseKey,
                                String apiAddress,
                                String probeAddress,
                                boolean runInBackground) {
        return start(application, licenseKey, apiAddress, probeAddress, -1, runInBackground, null);
    }

    /**
     * Starts Pelnevel SDK to run with provided custom settings.
     *
     * @param application The calling application instance
     * @param licenseKey  Companys Pelnevel licence key
     * @param apiAddress  Address where Pelnevel API is located
     * @param probeAddress   Address to send reachability probes to
     * @param settings  Custom settings to be use instead of defaults
     * @return true if start succeeds
     */
    public static boolean start(Application application,
                                String licenseKey,
                                String apiAddress,
                                String probeAddress,
                                Settings settings) {
        // settings is dereferenced here, outside any try, so a null Settings throws
        // NullPointerException. A run-in-foreground mode below 1 selects the background, so 0
        // means background and 1 means foreground.
        return start(application, licenseKey, apiAddress, probeAddress, -1, settings.getRunInForegroundMode() < 1, settings);
    }

    /**
     * Starts Pelnevel SDK to run.
     *
     * @param application       The calling application instance
     * @param licenseKey        Companys Pelnevel licence key
     * @param apiAddress        Address where Pelnevel API is located
     * @param probeAddress          host or IP address where user reachability probes are sent
     * @param probePort          destination port where user reachability probes are sent
     * @param runInBackground   Run as a background process
     * @return true if start succeeds
     */
    public static boolean start(Application application,
                                String licenseKey,
                                String apiAddress,
                                String probeAddress,
                                int probePort,
                                boolean runInBackground) {
        return start(application, licenseKey, apiAddress, probeAddress, probePort, runInBackground, null);
    }

    /**
     * Starts Pelnevel SDK to run with provided custom settings.
     *
     * @param application       The calling application instance
     * @param licenseKey        Companys Pelnevel licence key
     * @param apiAddress        Address where Pelnevel API is located
     * @param probeAddress          host or IP address where user reachability probes are sent
     * @param probePort          destination port where user reachability probes are sent
     * @param settings          Custom settings to be use instead of defaults
     * @return true if start succeeds
     */
    public static boolean start(Application application,
                                String licenseKey,
                                String apiAddress,
                                String probeAddress,
                                int probePort,
                                Settings settings) {
        return start(application, licenseKey, apiAddress, probeAddress, probePort, settings.getRunInForegroundMode() < 1, settings);
    }

    /**
     * Refuses to start when called from the ":QoEMonitor" process. Any exception while building or
     * starting the intent is logged and turned into false. A result of true only means the start
     * request was issued.
     */
    private static boolean start(Application application,
                                String licenseKey,
                                String apiAddress,
                                String probeAddress,
                                int probePort,
                                boolean runInBackground,
                                Settings settings) {
        Log.d(TAG, "Start 212 called");
        if (isPelnevelProcess(application)) {
            Log.d(TAG, "Not starting service, caller was own process");
            return false;
        }

        try {
            Intent intent = getServiceIntent(application.getApplicationContext());
            intent.putExtra("licenseKey", licenseKey);
            intent.putExtra("apiURL", "https://" + apiAddress);
            intent.putExtra("probeURL", probeAddress);
            // settingsChanged is true for these explicit starts, while startFromBroadcastReceiver
            // sends false.
            intent.putExtra("settingsChanged", true);
            // The settings extras are added only when settings are given, together with the
            // actionUpdateSettings flag.
            if (settings != null) {
                intent.putExtra("actionUpdateSettings", true);
                settings.injectSettingsToIntent(intent);
            }
            intent.putExtra("useDefaultEndpoints", false);
            if (probePort > 0) {
                intent.putExtra("probePort", probePort);
            }
            start(application, intent, runInBackground);
        } catch (Exception e) {
            Log.i(TAG, "Failed to start Pelnevel SDK");
            return false;
        }
        return true;
    }

    /**
     * The lint suppression is for the commit() below, which writes synchronously so that
     * runAsJobService is stored before the job is scheduled or the service started.
     */
    @SuppressLint("ApplySharedPref")
    public static void start(Application application, Intent intent, boolean runInBackground) {
        // The lifecycle listener is registered at most once per process, however many start calls
        // arrive.
        if (hostApplicationListener == null) {
            hostApplicationListener = new HostApplicationListener(application);
            application.registerActivityLifecycleCallbacks(hostApplicationListener);
        }
        intent.putExtra("monitoringEnabled", true);
        // Before Android O there is no job path: the service is always started directly, with a
        // notification requested only when runInBackground is false, and no preference is written.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            intent.putExtra("showNotification", !runInBackground);
            application.startService(intent);
        } else {
            SharedPreferences sharedPreferences = Util.getJobServicePreferences(application);
            try {
                // startFromBroadcastReceiver reads this value back, defaulting to true, to choose
                // between the job and a foreground service on restart. A failed write is only
                // logged.
                sharedPreferences.edit().putBoolean("runAsJobService", runInBackground).commit();
            } catch (Exception e) {
                Log.w(TAG, "Failed to set job service preferences:\n" + e.toString());
            }

            // The background path both schedules the job and starts the service at once with
            // runAsJobService set to true. A failure to start is only printed.
            if (runInBackground) {
                PelnevelAppAnalyzer.scheduleJobService(application);
                intent.putExtra("runAsJobService", true);
                try {
                    application.startService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The foreground path first cancels this package's pending job, so that a job
                // scheduled by an earlier background start is not left pending, and then uses
                // startForegroundService.
                Log.d(TAG, "Starting in foreground");
                unscheduleJobService(application.getApplicationContext());
                intent.putExtra("runAsJobService", false);
                try {
                    application.startForegroundService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static Intent getServiceIntent(Context context) {
        return PelnevelAppAnalyzer.getServiceIntent(context);
    }

    /**
     * Sends the host application's package name as the value of actionDbVersionQuery, using the
     * application context.
     */
    public static void queryDBVersion(Context context) {
        String packageName = context.getApplicationInfo().packageName;
        Context applicationContext = context.getApplicationContext();
        Intent serviceIntent = getServiceIntent(applicationContext);
        serviceIntent.putExtra("actions", true);
        serviceIntent.putExtra("actionDbVersionQuery", packageName);
        applicationContext.startService(serviceIntent);
    }

    /**
     * The ticket travels as an intent extra, so Ticket must be one of the types putExtra accepts,
     * such as Parcelable or Serializable.
     */
    public static void sendTicket(Context context, Ticket ticket) {
        String packageName = context.getApplicationInfo().packageName;
        Intent intent = getServiceIntent(context);
        intent.putExtra("actions", true);
        intent.putExtra("actionSendTicket", packageName);
        intent.putExtra("ticket", ticket);
        context.startService(intent);
    }

    public static String getVersion() {
        return StaticSettings.VERSION;
    }

    /**
     * Reports true if either the "blacklisted" flag in the general preferences or the "disabled"
     * flag in the job service preferences is set. Any exception yields false, which lets
     * startFromBroadcastReceiver go ahead.
     */
    public static boolean isDisabled(Context context) {
        try {
            SharedPreferences sp = Util.getSharedpreferences(context);
            boolean disabled = sp.getBoolean("blacklisted", false);
            sp = Util.getJobServicePreferences(context);
            disabled = disabled || sp.getBoolean("disabled", false);
            Log.d(TAG, "Service disabled: " + disabled);
            return disabled;
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return false;
        }
    }

    /**
     * Only columns 1 to 3 are accepted. Column 2, for example, sends the value under "optional2",
     * and any other column returns false without sending. The intent is flagged with
     * "optionalValues" instead of "actions".
     */
    public static boolean setOptional(Context context,
                                      String value,
                                      int column) {
        if (column < 1 || column > 3)
            return false;
        Log.i(TAG, "Setting optional value " + value + " column: " + column);
        Context applicationContext = context.getApplicationContext();
        Intent intent = getServiceIntent(applicationContext);
        intent.putExtra("optionalValues", true);
        intent.putExtra("optional" + column, value);
        applicationContext.startService(intent);
        return true;
    }

    public static void getLatency(Context context,
                                  String target,
                                  int sampleCount,
                                  int sampleInterval,
                                  int timeoutSec,
                                  LatencyListener listener) {
        // Probes go to ProbeClient.PROBE_PORT when no port is given.
        getLatency(context, target, ProbeClient.PROBE_PORT, sampleCount, sampleInterval, timeoutSec, listener);
    }

    public static void getLatency(Context context,
                                  String target,
                                  int destinationPort,
                                  int sampleCount,
                                  int sampleInterval,
                                  int timeoutSec,
                                  LatencyListener listener) {

        // Out-of-range inputs are clamped rather than rejected. The port falls back to the default
        // outside 1 to 65535, a sampleCount of 0 becomes 1 and 5000 becomes 2000, sampleInterval
        // is kept within 1 to 1000, and timeoutSec within 1 to 60.
        if (destinationPort < 1 || destinationPort > 65535)
            destinationPort = ProbeClient.PROBE_PORT;
        if (sampleCount < 1) sampleCount = 1;
        if (sampleCount > 2000) sampleCount = 2000;
        if (sampleInterval < 1) sampleInterval = 1;
        if (sampleInterval > 1000) sampleInterval = 1000;
        if (timeoutSec < 1) timeoutSec = 1;
        if (timeoutSec > 60) timeoutSec = 60;

        // When offline, a NETWORK error is delivered synchronously on the caller's thread and no
        // probing starts. If the check itself throws, the exception is logged and measurement goes
        // ahead.
        try {
            if (!isNetworkConnected(context)) {
                LatencyResult latencyResult = new LatencyResult();
                latencyResult.error = LatencyResult.Error.NETWORK;
                latencyResult.errorMessage = "No network connection";
                listener.onResult(latencyResult);
                return;
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        // The request time is captured here and passed to EchoClient together with the clamped
        // parameters.
        long timeStamp = System.currentTimeMillis();
        EchoClient echoClient = new EchoClient(context,
                target,
                destinationPort,
                sampleInterval,
                sampleCount,
                timeoutSec,
                listener,
                timeStamp);
        echoClient.start(false);
    }

    /**
     * Passes -1, so no aggressiveModeEnabledOn extra is added. The result is always true.
     */
    public static boolean setAggressiveMode(Context context, boolean enabled) {
        setAggressiveMode(context, enabled, -1);
        return true;
    }

    public static boolean setAggressiveMode(Context context, boolean enabled, long enabledOnMillis) {
        Context applicationContext = context.getApplicationContext();
        Intent intent = getServiceIntent(applicationContext);
        intent.putExtra("actions", true);
        intent.putExtra("actionAggressiveMode", enabled);
        // Only a positive time is attached, and the method returns true whether or not the service
        // acts on the request.
        if (enabledOnMillis > 0) {
            intent.putExtra("aggressiveModeEnabledOn", enabledOnMillis);
        }
        applicationContext.startService(intent);
        return true;
    }

    /**
     * The long frequency is narrowed to an int without a range check, so values above
     * Integer.MAX_VALUE wrap around.
     */
    public static void setLocationFrequency(Context context, long frequency) {
        Context applicationContext = context.getApplicationContext();
        setLocationUpdateInterval(applicationContext, (int) frequency);
    }

    /**
     * Starts the service in local mode. It refuses when the app is not in the foreground or when
     * called from the ":QoEMonitor" process. The stored database limits and a list of omitted
     * datasets go into the intent. The actual start runs later on the main thread, after the
     * executor has waited out any termination, so a result of true only means the start was
     * queued.
     */
    public static boolean start(Context context,
                                String probeServer,
                                int probePort,
                                boolean collectRadioData,
                                boolean runInBackgroundMode) {
        Log.d(TAG, "Start 618 called");
        if (!isInForeground()) {
            Log.d(TAG, "App not in foreground, can not start Pelnevel service");
            return false;
        }
        if (isPelnevelProcess(context.getApplicationContext())) {
            Log.d(TAG, "Not starting service, caller was own process");
            return false;
        }
        try {
            SharedPreferences sharedPreferences = PelnevelSDK.getPelnevelSDKPrefs(context);
            // If the limits were never set, the defaults are used, widened from int to long. A
            // value stored under these keys with another type would make getLong throw, and the
            // catch below would then return false.
            long dbMaxAge = sharedPreferences.getLong(dbDataAgeKey, DEFAULT_DATABASE_DATA_AGE);
            long dbMaxSize = sharedPreferences.getLong(dbDataSizeKey, DEFAULT_DATABASE_SIZE);

            // The 18 fixed names are always omitted in local mode, and 5 radio datasets are added
            // when collectRadioData is false, for 23 in total.
            ArrayList<String> omittedDatasets = new ArrayList<>();
            omittedDatasets.add("active_app");
            omittedDatasets.add("active_app_connection");
            omittedDatasets.add("app_usage");
            omittedDatasets.add("app_usage_total");
            omittedDatasets.add("applications");
            omittedDatasets.add("device");
            omittedDatasets.add("data_usage");
            omittedDatasets.add("echo_sample");
            omittedDatasets.add("event");
            omittedDatasets.add("gnss");
            omittedDatasets.add("host_application");
            omittedDatasets.add("host_activity");
            omittedDatasets.add("missing_coverage");
            omittedDatasets.add("probe_sample");
            omittedDatasets.add("radio_unknown");
            omittedDatasets.add("sim_card");
            omittedDatasets.add("status");
            omittedDatasets.add("traffic_sample");
            if (!collectRadioData) {
                omittedDatasets.add("radio_gsm");
                omittedDatasets.add("radio_lte");
                omittedDatasets.add("radio_nr");
                omittedDatasets.add("radio_wcdma");
                omittedDatasets.add("radio_wifi");
            }

            Log.d(TAG, "Getting service intent");
            Intent intent = getServiceIntent(context.getApplicationContext());
            intent.putExtra("settingsChanged", true);
            intent.putExtra("localMode", true);
            intent.putExtra("collectRadioData", collectRadioData);
            // Sets the blacklisted extra to false in the intent.
            intent.putExtra("blacklisted", false);
            intent.putExtra("probeURL", probeServer);
            intent.putExtra("probePort", probePort);
            intent.putExtra("dbMaxAge", dbMaxAge);
            intent.putExtra("dbMaxSize", dbMaxSize);
            intent.putStringArrayListExtra("datasetsToOmit", omittedDatasets);
            intent.putExtra("useDefaultEndpoints", false);

            // initializeExecutor also creates the handler that the inner post relies on.
            PelnevelSDK.initializeExecutor();
            executor.execute(() -> {
                // disable() sets serviceTerminating; the serviceTerminated broadcast sent from
                // PelnevelService.onDestroy clears it (InternalBroadcastReceiver), so this worker
                // thread polls once a second until then. The loop runs on the executor so the
                // caller's thread is not blocked.
                while (PelnevelSDK.serviceTerminating) {
                    try {
                        Log.i("QoE monitor", "Service terminating, waiting for completion before starting the service again");
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                // The start is posted back to the main looper, so start(Application, Intent,
                // boolean) registers callbacks and starts services on the main thread rather than
                // on the executor. The context's application context is cast to Application here.
                handler.post(() -> {
                    Log.d(TAG, "Starting pelnevel service...");
                    PelnevelSDK.start((Application) context.getApplicationContext(), intent, runInBackgroundMode);
                });
            });

            Log.d(TAG, "Service start..");
        } catch (Exception e) {
            Log.i("QoE monitor", "Failed to start");
            return false;
        }
        return true;
    }

    /**
     * Values below 7 days are raised to 7. The 24L forces long arithmetic, because 30 days gives
     * 2,592,000,000 ms, which is above the int maximum. The value is both stored and sent to the
     * service.
     */
    public static void setDataExpiration(Context context, int days) {
        if (days < 7) {
            days = 7;
        }
        long mSeconds = days * 24L * 60 * 60 * 1000;
        PelnevelSDK.getPelnevelSDKPrefs(context).edit().putLong(dbDataAgeKey, mSeconds).apply();

        Intent intent = getServiceIntent(context);
        intent.putExtra("actions", true);
        intent.putExtra("actionSetDbMaxAge", mSeconds);
        context.startService(intent);
    }

    /**
     * The interval is stored as an int under "locationUpdateFrequency" and sent to the service,
     * with no clamping.
     */
    public static void setLocationUpdateInterval(Context context, int mSeconds) {
        PelnevelSDK.getPelnevelSDKPrefs(context).edit().putInt("locationUpdateFrequency", mSeconds).apply();

        Intent intent = getServiceIntent(context);
        intent.putExtra("actions", true);
        intent.putExtra("actionLocationUpdateFrequency", mSeconds);
        context.startService(intent);
    }

    /**
     * Integer division by 86,400,000 ms per day truncates partial days, so 2,592,000,000 gives 30.
     * If nothing is stored, the default gives 7.
     */
    public static int getDataExpiration(Context context) {
        long mSecs = PelnevelSDK.getPelnevelSDKPrefs(context).getLong(dbDataAgeKey, DEFAULT_DATABASE_DATA_AGE);
        return (int) (mSecs / (24 * 60 * 60 * 1000));
    }

    public static void setMaximumDatabaseSize(Context context, int megaBytes) {
        // Minimum of 10 MB. The preference and the intent both carry bytes (20 → 20000000), the
        // unit the service's size limit is kept in.
        if (megaBytes < 10) {
            megaBytes = 10;
        }
        // The 1000L keeps the multiplication in long, so 3000 MB gives 3,000,000,000 bytes without
        // int overflow.
        long bytes = megaBytes * 1000L * 1000;
        PelnevelSDK.getPelnevelSDKPrefs(context).edit().putLong(dbDataSizeKey, bytes).apply();

        Intent intent = getServiceIntent(context);
        intent.putExtra("actions", true);
        intent.putExtra("actionSetDbMaxSize", bytes);
        context.startService(intent);
    }

    /**
     * Divides by 1,000,000, the same factor setMaximumDatabaseSize multiplies by. If nothing is
     * stored, the result is 50.
     */
    public static int getMaximumDatabaseSize(Context context) {
        long bytes = PelnevelSDK.getPelnevelSDKPrefs(context).getLong(dbDataSizeKey, DEFAULT_DATABASE_SIZE);
        return (int) (bytes / (1000 * 1000));
    }

    /**
     * Duplicates are detected with contains, so by equals. The session-finished action is
     * registered on every call, even when the listener was already present.
     */
    public static void registerSessionCallback(Context context, SessionListener listener) {
        if (sessionListeners == null) {
            sessionListeners = new ArrayList<>();
        }
        if (!sessionListeners.contains(listener))
            sessionListeners.add(listener);
        InternalBroadcastReceiver.getInstance().registerAction(context, InternalBroadcastReceiver.ACTION_SESSION_FINISHED);
    }

    /**
     * Does nothing when no listeners exist. The broadcast action is unregistered only when the
     * last listener has been removed.
     */
    public static void unregisterSessionCallback(Context context, SessionListener listener) {
        if (sessionListeners == null || sessionListeners.size() == 0)
            return;

        try {
            sessionListeners.remove(listener);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        if (sessionListeners.size() == 0) {
            InternalBroadcastReceiver.getInstance().unregisterAction(context, InternalBroadcastReceiver.ACTION_SESSION_FINISHED);
        }
    }

    /**
     * The query runs on the single executor thread, and the result is delivered on the main
     * thread. The local CombinedResultHandler named handler hides the static field, which is why
     * the post qualifies it as PelnevelSDK.handler.
     */
    public static void getData(Context context, long fromDateMillis, long toDateMillis, DataListener dataListener) {
        initializeExecutor();
        executor.execute(() -> {
            CombinedResultHandler handler = new CombinedResultHandler();
            String result = handler.getCombinedResult(context, fromDateMillis, toDateMillis);
            PelnevelSDK.handler.post(() -> dataListener.onData(result, fromDateMillis, toDateMillis));
        });
    }

    /**
     * Unlike getData, this deletes and calls the listener synchronously on the caller's thread.
     */
    public static void deleteData(Context context, long fromDateMillis, long toDateMillis, DataListener dataListener) {
        CombinedResultHandler handler = new CombinedResultHandler();
        dataListener.onDataDeleted(handler.deleteCombinedResultRows(context, fromDateMillis, toDateMillis),
                fromDateMillis, toDateMillis);
    }

    /**
     * Start from BroadcastReceiver
     */
    static void startFromBroadcastReceiver(Context context) {
        // A blacklisted or disabled SDK is not restarted, and nothing else happens.
        if (isDisabled(context)) {
            Log.i(TAG, "Pelnevel service is disabled/blacklisted. Won't be started");
            return;
        }

        Log.i(TAG, "Starting QoE monitor");

        SharedPreferences sharedPreferences = Util.getJobServicePreferences(context.getApplicationContext());

        Intent intent = getServiceIntent(context);
        // settingsChanged is false, so restarts carry none of the configuration extras that the
        // explicit starts add.
        intent.putExtra("settingsChanged", false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean restart;
            try {
                // The default of true, which is also used when reading fails, favours the job path
                // when no earlier start stored a choice.
                restart = sharedPreferences.getBoolean("runAsJobService", true);
            } catch (Exception e) {
                Log.w(TAG, e.toString());
                restart = true;
            }

            // When true, only the job is rescheduled and no service is started directly. When
            // false, a foreground service is started instead.
            if (restart) {
                Log.i(TAG, "Re-scheduling Job");
                PelnevelAppAnalyzer.scheduleJobService(context);
            } else {
                Log.i(TAG, "Starting in foreground");
                intent.putExtra("runAsJobService", false);
                context.startForegroundService(intent);
                return;
            }
        } else {
            // Before Android O the service is always started directly, marked as not a job, and a
            // failure is only printed.
            intent.putExtra("runAsJobService", false);
            try {
                context.startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * true maps to position 3 and false to -1, which the int overload turns into 0.
     */
    public static void showHud(Context context, boolean show) {
        showHud(context, show ? 3 : -1);
    }

    /**
     * Positions 1 to 6 are passed through, and any other value becomes 0.
     */
    public static void showHud(Context context, int place) {
        if (place < 1 || place > 6)
            place = 0;

        Intent intent = getServiceIntent(context);
        intent.putExtra("actions", true);
        intent.putExtra("actionShowHUD", place);
        context.startService(intent);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected static void unscheduleJobService(Context context) {
        // If the service was started as JobService, unschedule it.
        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Each pending job is logged and then checked with jobServiceScheduled, and only the
        // matches are cancelled by id.
        List<JobInfo> scheduledJobs = jobScheduler.getAllPendingJobs();

        for (JobInfo pendingJob : scheduledJobs) {
            Log.d(TAG, "PendingJob.getService().getClassName(): " + pendingJob.getService().getClassName());
            Log.d(TAG, "PendingJob.getService().getShortClassName(): " + pendingJob.getService().getShortClassName());
            Log.d(TAG, "PendingJob.getService().getPackageName(): " + pendingJob.getService().getPackageName());
            boolean isPelnevelJobService = pendingJob.getService() != null &&
                    pendingJob.getService().getShortClassName() != null &&
                    pendingJob.getService().getShortClassName().endsWith("PelnevelJobService");
            // Only this package's PelnevelJobService jobs are cancelled; other pending jobs of the
            // host app are left in place.
            if (jobServiceScheduled(pendingJob, context)) {
                jobScheduler.cancel(pendingJob.getId());
            }
        }
    }

    /**
     * Executor and handler are created together on first use and reused by every later call.
     */
    private static void initializeExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
            handler = new Handler(Looper.getMainLooper());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static boolean jobServiceScheduled(JobInfo jobInfo, Context context) {
        String jobServiceName = jobInfo.getService().getClassName();
        String appPackageName = jobInfo.getService().getPackageName();
        Log.d(TAG, "JobInfo: className: " + jobServiceName + ", packageName: " + appPackageName);

        return jobServiceName != null && appPackageName != null &&
                jobServiceName.equals("com.pelnevel.appanalyzer.PelnevelJobService") &&
                appPackageName.equals(context.getPackageName());
    }

    /**
     * The first caller's context opens the private "pelnevelSDKPrefs" file, and the result is
     * cached for every later call.
     */
    private static SharedPreferences getPelnevelSDKPrefs(Context context) {
        if (pelnevelSDKPrefs == null) {
            pelnevelSDKPrefs = context.getSharedPreferences("pelnevelSDKPrefs", Context.MODE_PRIVATE);
        }
        return pelnevelSDKPrefs;
    }

    /**
     * A network that is connecting also counts as connected, and no active network gives false.
     */
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNW = cm.getActiveNetworkInfo();
        return activeNW != null && activeNW.isConnectedOrConnecting();
    }

}
