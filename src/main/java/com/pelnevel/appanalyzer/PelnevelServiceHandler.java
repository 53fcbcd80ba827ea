/*
 * Keeps an older static entry point working on top of PelnevelAppAnalyzer, with most methods
 * forwarding their arguments unchanged. The Application overloads of startTracker first make sure
 * one HostApplicationListener is created and registered for activity lifecycle callbacks. Where no
 * mode is given they read the runAsJobService preference, then funnel through the four-argument
 * Application overload or straight into PelnevelAppAnalyzer.startTracker. A separate private path
 * starts the service directly from a Context and is reached from
 * startTrackerFromBroadcastReceiver.
 */
package com.pelnevel.appanalyzer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

@SuppressWarnings("DeprecatedIsStillUsed")
public class PelnevelServiceHandler {

    private static final String TAG = "PelnevelServiceHandler";

    private PelnevelServiceHandler() { }

    @Deprecated
    public static void setNotificationSettings(
            Context context,
            String notificationText,
            Integer priority,
            Integer visibility,
            String pendingIntentActivityClassName) {
        PelnevelAppAnalyzer.setNotificationSettings(
                context,
                notificationText,
                priority,
                visibility,
                pendingIntentActivityClassName);
    }

    @Deprecated
    public static void startTracker(Context context, boolean testCapacity, boolean runInBackground, Intent foregroundServiceIntent) {
        PelnevelAppAnalyzer.startTracker(context, testCapacity, runInBackground, foregroundServiceIntent);
    }

    @Deprecated
    public static void startTracker(Application application) {
        startTracker(application, false);
    }

    @Deprecated
    public static void startTracker(Application application, boolean testCapacity) {
        SharedPreferences preferences = Util.getJobServicePreferences(application.getApplicationContext());
        Context context = application.getApplicationContext();
        // An absent preference reads as false here, unlike startTrackerFromBroadcastReceiver,
        // where it defaults to true.
        boolean isMonitoringEnabled = preferences.getBoolean("runAsJobService", false);

        // The null check on the shared static field keeps the listener from being registered twice
        // when several startTracker overloads run in a row.
        if (PelnevelAppAnalyzer.hostApplicationListener == null) {
            PelnevelAppAnalyzer.hostApplicationListener = new HostApplicationListener(context);
            application.registerActivityLifecycleCallbacks(PelnevelAppAnalyzer.hostApplicationListener);
        }

        // The primitive boolean is boxed and matches the (Application, boolean, Boolean) overload,
        // which passes a null foreground intent on to the four-argument Application overload.
        startTracker(application, testCapacity, isMonitoringEnabled);
    }

    @Deprecated
    public static void startTracker(Application application, boolean testCapacity, Intent foregroundServiceIntent) {
        SharedPreferences preferences = Util.getJobServicePreferences(application.getApplicationContext());
        Context context = application.getApplicationContext();

        boolean isMonitoringEnabled = preferences.getBoolean("runAsJobService", false);

        if (PelnevelAppAnalyzer.hostApplicationListener == null) {
            PelnevelAppAnalyzer.hostApplicationListener = new HostApplicationListener(context);
            application.registerActivityLifecycleCallbacks(PelnevelAppAnalyzer.hostApplicationListener);
        }
        // Goes straight to the public Context overload, which delegates to PelnevelAppAnalyzer.
        startTracker(application.getApplicationContext(), testCapacity, isMonitoringEnabled, foregroundServiceIntent);
    }

    @Deprecated
    static void startTracker(Application application, boolean testCapacity, boolean runAsJobService, Intent foregroundServiceIntent) {

        Context context = application.getApplicationContext();
        if (PelnevelAppAnalyzer.hostApplicationListener == null) {
            PelnevelAppAnalyzer.hostApplicationListener = new HostApplicationListener(context);
            application.registerActivityLifecycleCallbacks(PelnevelAppAnalyzer.hostApplicationListener);
        }

        startTracker(context, testCapacity, runAsJobService, foregroundServiceIntent);
    }

    @Deprecated
    public static void startTracker(Application app, boolean testCapacity, Boolean runAsJobService) {
        // The Boolean is unboxed for the four-argument call, which picks the Application overload
        // because it is more specific than the Context one; a null runAsJobService throws
        // NullPointerException.
        startTracker(app, testCapacity, runAsJobService, null);
    }

    @Deprecated
    public static void startMonitorInBackground(Application application) {
        // Runs with capacity testing off and runAsJobService true, boxed into the Boolean
        // overload.
        startTracker(application, false, true);
    }

    /**
     * Returns whether the service reports as running right after the start call, or false if
     * starting threw. A failed cast or listener registration is only logged, and the start goes
     * ahead.
     */
    private static boolean startTracker(Context context, Intent foregroundServiceIntent) {
        boolean isForegroundService = false;

        try {
            if (PelnevelAppAnalyzer.hostApplicationListener == null) {
                PelnevelAppAnalyzer.hostApplicationListener = new HostApplicationListener(context);
                ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(PelnevelAppAnalyzer.hostApplicationListener);
            }
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
        Intent serviceIntent;
        if (foregroundServiceIntent == null) {
            serviceIntent = getServiceIntent(context);
            serviceIntent.putExtra("settingsChanged", false);
        } else {
            serviceIntent = foregroundServiceIntent;
            // With a caller-supplied intent, its runAsJobService extra (default false) decides
            // which start method is used below.
            isForegroundService = foregroundServiceIntent.getBooleanExtra("runAsJobService", false);
        }

        try {
            // On API 26 and up, unless that extra was true, startForegroundService is used; older
            // versions and intents flagged runAsJobService use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isForegroundService) {
                startServiceInForeground(context, serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            return isMyServiceRunning(context);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    static boolean startTrackerFromBroadcastReceiver(Context context) {
        SharedPreferences preferences = Util.getJobServicePreferences(context.getApplicationContext());
        // A missing preference counts as true, so on API 26 and up this returns false without
        // starting anything unless runAsJobService was stored as false.
        boolean isJobService = preferences.getBoolean("runAsJobService", true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isJobService) {
            return false;
        }

        Intent serviceIntent = getServiceIntent(context);
        serviceIntent.putExtra("settingsChanged", false);
        // A non-null intent is always passed here, so the private startTracker uses it as is and
        // reads its runAsJobService extra.
        return startTracker(context, serviceIntent);
    }

    @Deprecated
    public static void startEvent(String eventName, long timeout) {
        PelnevelAppAnalyzer.startEvent(eventName, timeout);
    }

    @Deprecated
    public static void startEvent(String eventName) {
        startEvent(eventName, -1);
    }

    @Deprecated
    public static void endEvent(String eventName) {
        PelnevelAppAnalyzer.endEvent(eventName);
    }

    /**
     * TargetApi only silences lint; startForegroundService exists from API 26, so callers must
     * check the version first, as the private startTracker does.
     */
    @TargetApi(26)
    private static void startServiceInForeground(Context context, Intent serviceIntent) {
        context.startForegroundService(serviceIntent);
    }

    @Deprecated
    public static String getInstallationId(Context context) { return PelnevelAppAnalyzer.getInstallationId(context); }

    @Deprecated
    public static int getInstallationNumber(Context context) { return PelnevelAppAnalyzer.getInstallationNumber(context); }

    @Deprecated
    public static String getLicenseKey() {
        return PelnevelAppAnalyzer.getLicenseKey();
    }

    @Deprecated
    public static String getPrivacyPolicyUrl() {
        return PelnevelAppAnalyzer.getPrivacyPolicyUrl();
    }

    @Deprecated
    public static void sendResultsNow() {
        PelnevelAppAnalyzer.sendResultsNow();
    }

    @Deprecated
    public static Intent getServiceIntent(Context context) { return PelnevelAppAnalyzer.getServiceIntent(context); }

    @Deprecated
    public static boolean isMyServiceRunning(Context context) {
        return PelnevelAppAnalyzer.isPelnevelServiceRunning(context, false);
    }

    @Deprecated
    public static void getWifiConnectionInfo(Context context,
                                             PelnevelAppAnalyzer.ResultListener<WifiConnectionInfo> resultListener) {
        PelnevelAppAnalyzer.getWifiConnectionInfo(context, resultListener);
    }

    /**
     * Both host activity hooks have empty bodies and do nothing when called.
     */
    static void notifyHostActivityStart(Context context, Activity activity) { }

    static void notifyHostActivityStop(Context context, Activity activity, boolean isServiceConnected) { }
}
