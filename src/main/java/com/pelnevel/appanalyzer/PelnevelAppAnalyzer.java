package com.pelnevel.appanalyzer;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Class that starts operations of Pelnevel App Analyzer through PelnevelSDK
 */
public class PelnevelAppAnalyzer {
    private static String TAG = "PelnevelAppAnalyzer";
    private static Messenger receivingMessenger;
    /**
     * Created and registered only once per process; later starts reuse the same listener.
     */
    static HostApplicationListener hostApplicationListener;

    // Guards against running more than one wifi speed task at a time.
    private static boolean wifiSpeedTaskRunning = false;

    private PelnevelAppAnalyzer() {
    }

    private static class IncomingMessageHandler extends Handler {
    }

    @Deprecated
    public interface ResultListener<T> {
        void onResult(T result);
    }

    @Deprecated
    static void connectMessenger(Context context) {
    }

    @Deprecated
    static void disconnectMessenger(Context context) {
    }

    @Deprecated
    static void startEvent(String eventName) {
    }

    @Deprecated
    static void startEvent(String eventName, long timeoutTime) {
    }

    @Deprecated
    static void endEvent(String eventName) {
    }

    /**
     * Sent through the settings intent, so the service receives the settings flag, the actions
     * flag and the key together.
     */
    static void setLicenceKey(Context context, String licenceKey) {
        Log.d(TAG, "Setting licence key");
        Intent serviceIntent = getSettingsIntent(context);
        serviceIntent.putExtra("actions", true);
        serviceIntent.putExtra("actionSetLicenceKey", licenceKey);
        context.startService(serviceIntent);
    }

    /**
     * Returns this app's installation ID.
     *
     * @param context Application context
     * @return Installation ID
     */
    static String getInstallationId(Context context) {
        // Preferences must be initialized before Util can read the stored ID.
        Util.initializeSharedPreferences(context);
        return Util.getInstallationId();
    }
    static int getInstallationNumber(Context context) {
        Util.initializeSharedPreferences(context);
        return Util.getInstallationNumber();
    }
    static String getLicenseKey() {
        return Util.getLicenseKey();
    }
    static String getPrivacyPolicyUrl() {
        return "https://www.analyzer-vendor.example/privacy-policy/";
    }
    /**
     * No longer does anything; use {@link #send(Context)} instead.
     */
    @Deprecated
    static void sendResultsNow() {
    }

    /**
     * Sends the current results immediately.
     * @param context Used to find the application
     */
    static void send(Context context) {
        Context ac = context.getApplicationContext();
        Intent serviceIntent = getServiceIntent(ac);
        serviceIntent.putExtra("actions", true);
        serviceIntent.putExtra("actionSendNow", true);
        ac.startService(serviceIntent);
    }

    /**
     * Show notification
     *
     * @param context             Used to find the application
     * @param shownotification Show or not show ongoing notification
     */
    static void showNotification(Context context, boolean shownotification){
        // Returns before anything is sent on Android 8.0+, so a request to show is dropped as well
        // as a request to hide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Notifications cannot be hidden on Android 8.0+, so ignore the attempt to hide them
            return;
        }
        Context ac = context.getApplicationContext();
        Intent serviceIntent = getServiceIntent(ac);
        serviceIntent.putExtra("actions", true);
        serviceIntent.putExtra("actionShowNotification", shownotification);
        ac.startService(serviceIntent);
    }

    /**
     * On Android 8.0+ pending jobs are cancelled first, then the service is told to blacklist
     * itself.
     */
    static void disable(Context context) {
        Log.d(TAG, "disable called");

        //If jobservice, cancel it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Cancel all jobs scheduled by us
            unscheduleJobService(context);

        }

        //and the service as well
        Intent serviceIntent = getSettingsIntent(context);
        serviceIntent.putExtra("actions", true);
        serviceIntent.putExtra("actionBlacklist", true);
        context.startService(serviceIntent);

    }

    static void enable(Context context) {
        Log.d(TAG, "enable called");
        Intent serviceIntent = getSettingsIntent(context);
        serviceIntent.putExtra("actions", true);
        serviceIntent.putExtra("actionBlacklist", false);
        context.startService(serviceIntent);
    }

    /**
     * Starts tracker with default endpoints.
     *
     * @param application Reference back to your Application, get this by calling "getApplication()"
     *                    in your launch Activity.
     * @param licenseKey  License key passed to the service
     * @param runInBackground If true, runs as a job service without the ongoing notification
     */
    static boolean start(Application application, String licenseKey, boolean runInBackground) {
        // ensure process is not Pelnevel process
        try {
            // Returns false without starting when called from the Pelnevel process itself, so the
            // SDK's own activities do not start it again.
            if (isPelnevelProcess(application)) {
                Log.d(TAG, "Not starting service, caller was Pelnevel process");
                return false;
            }
            Intent startServiceIntent = getServiceIntent(application.getApplicationContext());
            startServiceIntent.putExtra("licenseKey", licenseKey);
            startServiceIntent.putExtra("useDefaultEndpoints", true);
            // The notification is shown only in foreground mode; startTracker writes the same
            // value again.
            startServiceIntent.putExtra("showNotification", !runInBackground);
            startTracker(application,
                    false,
                    runInBackground,
                    startServiceIntent);
            return true;
        }
        catch(Exception ex) {
            // Any exception during start is reported as false rather than propagated.
            Log.i(TAG, "Failed to start QoE monitor");
            return false;
        }
    }
    /**
     * Starts with a caller-built intent. A null intent makes startTracker build a default one.
     */
    static boolean start(Application application, boolean runInBackground, Intent intent) {
        Log.d(TAG, "start: " + Util.getProcessName(application));
        try {
            startTracker(application,
                    false,
                    runInBackground,
                    intent);
            return true;
        }
        catch(Exception ex) {
            Log.i(TAG, "Failed to start QoE monitor");
            return false;
        }
    }

    /**
     * Starts tracker with custom endpoints.
     *
     * @param application  Reference back to your Application, get this by calling "getApplication()"
     *                     in your launch Activity.
     * @param licenseKey   License key passed to the SDK
     * @param pingUrl      Server URL where to send Ping data
     * @param traceUrl     Server URL where to send Traceroute data
     * @param runInBackground If true, runs as a job service without the ongoing notification
     */
    static boolean start(Application application,
                         String licenseKey,
                         String pingUrl,
                         String traceUrl,
                         boolean runInBackground) {
        return PelnevelSDK.start(application,
                licenseKey,
                pingUrl,
                traceUrl,
                runInBackground);
    }

    /**
     * Set the values used for your app's notification when the foreground notification is shown.
     *
     * @param context         Used to find the application
     * @param title           Title text, e.g. "Gathering data"
     * @param drawableId      The drawable Id the icon uses
     * @param notificationId  The notification type stored for the notification
     * @param pluginMainClass The settings activity class name stored for the notification.
     */
    @SuppressLint("ApplySharedPref")
    static boolean setNotificationSettings(Context context, String title, Integer drawableId, Integer notificationId, String pluginMainClass) {
        try {
            SharedPreferences notificationSettings = Util.getNotificationPreferences(context.getApplicationContext());
            SharedPreferences.Editor notificationSettingsEditor = notificationSettings.edit();
            // A null argument leaves the previously stored value unchanged.
            if (title != null) {
                notificationSettingsEditor.putString("notificationTitle", title);
            }
            if (drawableId != null) {
                notificationSettingsEditor.putInt("notificationIcon", drawableId);
            }
            if (notificationId != null) {
                notificationSettingsEditor.putInt("notificationType", notificationId);
            }
            if (pluginMainClass != null) {
                notificationSettingsEditor.putString("settingsActivity", pluginMainClass);
            }
            // commit writes synchronously, so the values are stored before true is returned.
            notificationSettingsEditor.commit();
            return true;
        }
        catch (IllegalStateException ise) {
            // An editor failure is reported as false instead of being thrown.
            return false;
        }
    }

    /**
     * Set an optional field.
     *
     * @param context Used to find the application
     * @param data The string data to save into this preference
     * @param optionalNumber Number of the optional field being saved
     *
     * @return True if setting of optional succeeded, false otherwise
     */
    static boolean setOptional(Context context, String data, int optionalNumber) {
        return PelnevelSDK.setOptional(context, data, optionalNumber);
    }

    /**
     * Accepts only optional fields 1 to 3; other numbers return false without sending anything.
     * Otherwise returns true once the intent is sent, even if encoding failed.
     */
    static boolean setOptionalBase64(Context context, String data, int optionalNumber) {
        boolean result = false;
        //only allow for the first three optional keys
        if(optionalNumber < 1 || optionalNumber > 3)
            return result;
        // If encoding fails, an empty string is still sent for the field.
        String optionalEncoded = "";
        try {
            byte[] optionalData = data.getBytes("UTF-8");
            // Base64.DEFAULT wraps long output and ends with a newline, and the receiver gets that
            // form. Example: abc becomes YWJj followed by a newline.
            optionalEncoded = Base64.encodeToString(optionalData, Base64.DEFAULT);
        } catch(Exception ex) {
            Log.w("QoEMonitor", "Failed to Base64 encode optional string");
        }
        Context ac = context.getApplicationContext();
        Intent serviceIntent = getServiceIntent(ac);
        serviceIntent.putExtra("optionalValues", true);
        // The key is "optional" plus the number, e.g. optional2.
        serviceIntent.putExtra("optional" + optionalNumber, optionalEncoded);
        ac.startService(serviceIntent);
        return true;
    }

    static boolean isDisabled(Context context) {
        return PelnevelSDK.isDisabled(context);
    }

    /**
     * Returns whether the caller was Pelnevel process (i.e. immediate SDK calls from
     * own Pelnevel activities should be suppressed)
     *
     * @param context Application context
     * @return True if caller is Pelnevel process
     */
    static boolean isPelnevelProcess(Context context) {
        return PelnevelSDK.isPelnevelProcess(context);
    }


    /**
     * Explicit intent naming PelnevelService in the calling app's own package; callers add the
     * extras.
     */
    static Intent getServiceIntent(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), PelnevelService.class.getName());
        return intent;
    }

    @Deprecated
    static boolean sendMessage(int what) {
        return false;
    }

    @Deprecated
    static boolean sendMessage(int what, Bundle data) {
        return true;
    }

    /**
     * With checkMatchingPackageName false, any running service with this class name counts, even
     * one from another package. With true, only one in this app's package counts. A null manager
     * or any exception gives false.
     */
    static boolean isPelnevelServiceRunning(Context context, boolean checkMatchingPackageName) {
        String serviceName = PelnevelService.class.getName();
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo service : services) {
                if (serviceName.equals(service.service.getClassName())) {
                    boolean packageNameMatches = service.service.getPackageName().equals(context.getPackageName());
                    if (checkMatchingPackageName && packageNameMatches)
                        return true;
                    else if (!checkMatchingPackageName)
                        return true;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return false;
        }
        return false;
    }
    /**
     * Adds the settings flag to the plain service intent; action intents are built on top of this.
     */
    private static Intent getSettingsIntent(Context context) {
        Intent ret = getServiceIntent(context);
        ret.putExtra("settings", true);
        return ret;
    }

    /**
     * Stop is sent as an action through the settings intent.
     */
    static void stopService(Context context) {
        sendAction(context, "actionStop", true);
    }

    private static void stopService(Context context, Intent serviceIntent) {
        sendAction(context, "actionStop", true);
    }

    /**
     * Only one measurement runs at a time. A call made while one is running returns without ever
     * calling the listener. The flag is cleared in onPostExecute, or here when wifi is not
     * connected.
     */
    static void getWifiConnectionInfo(Context context, ResultListener<WifiConnectionInfo> listener) {
        //If wifi network speed is already being run, skip
        if(wifiSpeedTaskRunning)
            return;
        ConnectivityManager connMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (network.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            WifiConnectionInfo wifiConnectionInfo = new WifiConnectionInfo();
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            // The DHCP gateway comes as an int address; it becomes the UDP target of the
            // measurement.
            InetAddress address = Util.intAddressToInetAddress(dhcpInfo.gateway);
            wifiConnectionInfo.gatewayIp = address.getHostAddress();
            // getFrequency needs API 21; below that, frequency keeps its default value.
            if(Build.VERSION.SDK_INT >= 21) {
                wifiConnectionInfo.frequency = wInfo.getFrequency();
            }
            wifiConnectionInfo.linkSpeed = wInfo.getLinkSpeed();
            wifiConnectionInfo.signalStrength = wInfo.getRssi();
            String ssid = wInfo.getSSID();

            // Strip the surrounding quotes from the SSID
            if(ssid.startsWith("\"") && ssid.endsWith("\"")){
                // Example: the SSID "Home" reported with quotes becomes Home.
                ssid = ssid.substring(1, ssid.lastIndexOf("\"") );
            }
            wifiConnectionInfo.SSID = ssid;
            // The flag stays set until this task's onPostExecute runs.
            WifiSpeedTask wst = new WifiSpeedTask(address, wifiConnectionInfo, listener);
            wifiSpeedTaskRunning = true;
            wst.execute();
        } else {
            // No task was started, so allow later calls to run
            wifiSpeedTaskRunning = false;
        }
    }

    /**
     * Chooses the start mode from the stored runAsJobService preference; on Android 8.0+ a missing
     * value means job mode. settingsChanged is false because the stored configuration is reused.
     */
    static void startTrackerFromBroadcastReceiver(Context context) {
        Log.i(TAG, "Starting QoE monitor");
        SharedPreferences jobServicePrefs = Util.getJobServicePreferences(context.getApplicationContext());
        //Start the service from current configuration
        Intent serviceIntent = getServiceIntent(context);
        serviceIntent.putExtra("settingsChanged", false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean runAsJobService = jobServicePrefs.getBoolean("runAsJobService", true);
            if (runAsJobService) {
                Log.i(TAG, "Re-scheduling Job");
                scheduleJobService(context);
            } else {
                Log.i(TAG, "Starting in foreground");
                // Passing false means no pending job is cancelled on this path.
                startServiceAsAForegroundServiceOnAndroidOAndLater(context, serviceIntent, false);
            }

        } else {
            serviceIntent.putExtra("runAsJobService", false);
            context.startService(serviceIntent);
        }
    }

    /**
     * Registers the lifecycle listener once, then delegates to the context overload.
     */
    private static void startTracker(Application application, boolean saveToDisk, boolean runInBackground, Intent intent) {
        Context context = application.getApplicationContext();
        if(hostApplicationListener == null) {
            hostApplicationListener = new HostApplicationListener(context);
            application.registerActivityLifecycleCallbacks(hostApplicationListener);
        }
        startTracker(context, saveToDisk, runInBackground, intent);
    }

    static void startTracker(Context context, boolean saveToDisk, boolean runInBackground, Intent serviceIntent) {
        context = context.getApplicationContext();
        SharedPreferences jobServicePrefs = Util.getJobServicePreferences(context);
        // A null intent means a default service intent is built here.
        Boolean collectIntent = serviceIntent == null;
        // Read before the new mode is written below, so this holds the previous mode. A foreground
        // start uses it to cancel an earlier job.
        Boolean runAsJobService = jobServicePrefs.contains("runAsJobService") && jobServicePrefs.getBoolean("runAsJobService", false);
        if (collectIntent) {
            serviceIntent = getServiceIntent(context);
        }

        serviceIntent.putExtra("settingsChanged", true);
        serviceIntent.putExtra("monitoringEnabled", true);

        // A bandwidthStatistics value already set by the caller wins over saveToDisk.
        if(!serviceIntent.hasExtra("bandwidthStatistics")) {
            serviceIntent.putExtra("bandwidthStatistics", saveToDisk);
        }

        SharedPreferences.Editor jobServicePrefsEditor = jobServicePrefs.edit();
        jobServicePrefsEditor.putBoolean("runAsJobService", runInBackground);
        // commit writes synchronously, so startTrackerFromBroadcastReceiver later sees the new
        // mode.
        jobServicePrefsEditor.commit();
        serviceIntent.putExtra("showNotification", !runInBackground);

        // Android 8.0+ in background schedules a job; Android 8.0+ in foreground uses
        // startForegroundService; older versions use a plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && runInBackground) {
            startServiceAsAJobServiceOnAndroidOAndLater(context, serviceIntent, runAsJobService);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startServiceAsAForegroundServiceOnAndroidOAndLater(context, serviceIntent, runAsJobService);
        } else {
            serviceIntent.putExtra("runAsJobService", false);
            context.startService(serviceIntent);
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private static void startServiceAsAJobServiceOnAndroidOAndLater(Context context, Intent serviceIntent, boolean hasAnyConfiguration) {
        // The job is scheduled first. startService can throw while the app is in the background on
        // Android 8.0+, and the job still stands, so the error is only logged.
        serviceIntent.putExtra("runAsJobService", true);
        scheduleJobService(context);
        try {
            context.startService(serviceIntent);
        } catch (RuntimeException e) {
            Log.e(TAG, e.toString());
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private static void startServiceAsAForegroundServiceOnAndroidOAndLater(Context context, Intent serviceIntent, boolean hasAnyConfiguration) {
        // Pending jobs are cancelled only when the previously stored mode was job mode.
        if (hasAnyConfiguration) {
            unscheduleJobService(context);
        }
        serviceIntent.putExtra("runAsJobService", false);
        // The system expects PelnevelService to call startForeground within a few seconds of this
        // call.
        context.startForegroundService(serviceIntent);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static boolean jobServiceScheduled(JobInfo jobInfo, Context context) {
        String className = jobInfo.getService().getClassName();
        String packageName = jobInfo.getService().getPackageName();
        Log.d(TAG, "JobInfo: className: " + className + ", packageName: " + packageName);
        if (className.equals("com.pelnevel.appanalyzer.PelnevelJobService") && packageName.equals(context.getPackageName()))
            return true;
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected static void unscheduleJobService(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        for (JobInfo jobInfo : jobs) {
            if (jobServiceScheduled(jobInfo, context)) {
                jobScheduler.cancel(jobInfo.getId());
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    static void scheduleJobService(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        for (JobInfo jobInfo : jobs) {
            if (jobServiceScheduled(jobInfo, context)) {
                Log.i(TAG, "QoE monitor job already scheduled");
                return;
            }
        }

        ComponentName serviceComponent = new ComponentName(context, PelnevelJobService.class);
        // Random job ID
        Random generator = new Random();
        // Random in [0, Integer.MAX_VALUE). schedule() replaces any job of this app that has the
        // same ID.
        int newJobId = generator.nextInt(Integer.MAX_VALUE);
        JobInfo.Builder builder = new JobInfo.Builder(newJobId, serviceComponent)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(10000, 0)
                .setPersisted(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Periodic only on Android 7.0+, at the platform minimum period and flex. On older
            // versions the job runs once.
            builder.setPeriodic(JobInfo.getMinPeriodMillis(), JobInfo.getMinFlexMillis());
        }
        JobInfo jobInfo = builder.build();
        jobScheduler.schedule(jobInfo);
        Log.i(TAG, "QoE monitor job scheduled");
    }

    /**
     * An internal task to estimate wifi speed. Sends bursts of UDP packets to the gateway,
     * growing the burst until sending takes longer than MAX_DURATION, and averages the
     * resulting goodput and throughput over three rounds.
     */
    private static class WifiSpeedTask extends AsyncTask<Void, Void, WifiConnectionInfo> {
        private static final int PORT = 5000;
        /**
         * Each packet carries MESSAGE_SIZE bytes of random data, so j packets are j kilobytes of
         * payload.
         */
        private static final int MESSAGE_SIZE = 1000;

        /**
         * In milliseconds. A burst is recorded only once it takes longer than this.
         */
        private static final int MAX_DURATION = 250;
        private WifiConnectionInfo wifiConnectionInfo;
        private InetAddress address;
        private ResultListener<WifiConnectionInfo> listener;

        public WifiSpeedTask(InetAddress address, WifiConnectionInfo wifiConnectionInfo, ResultListener<WifiConnectionInfo> listener) {
            this.listener = listener;
            this.wifiConnectionInfo = wifiConnectionInfo;
            this.address = address;
        }

        @Override
        protected WifiConnectionInfo doInBackground(Void... voids) {
            ArrayList<Double> goodputs = new ArrayList<>();
            ArrayList<Double> throughputs = new ArrayList<>();
            byte[] message = new byte[MESSAGE_SIZE];

            Random random = new Random();
            random.nextBytes(message);

            DatagramSocket ds = null;

            try {

                ds = new DatagramSocket();
                DatagramPacket dp = new DatagramPacket(message, message.length, address, PORT);
                ds.setBroadcast(true);

                //Send packet bursts. The count grows by 500 on each run until duration exceeds MAX_DURATION (ms)
                int amountOfBytesSent = 500;
                long amountOfBytesSentStart = 0;
                long amountOfBytesSentEnd = 0;
                long duration = 0;
                long totalBytes = 0;

                // Three rounds. Each round starts from the burst size that crossed MAX_DURATION in
                // the previous round. A round that never crosses it below 100000 packets adds
                // nothing.
                for (int i = 0; i < 3; i++) {
                    for (int j = amountOfBytesSent; j < 100000; j += 500) {
                        // Total minus mobile transmit bytes counts everything sent on other
                        // interfaces, including headers and other traffic during the burst.
                        long ts = SystemClock.elapsedRealtime();
                        //Skip mobile tx bytes
                        amountOfBytesSentStart =
                                TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes();

                        for (int k = 0; k < j; k++) {
                            ds.send(dp);

                        }
                        duration = SystemClock.elapsedRealtime() - ts;
                        amountOfBytesSentEnd =
                                TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes();

                        totalBytes = amountOfBytesSentEnd - amountOfBytesSentStart;
                        // Packets times 8 gives kilobits for 1000-byte packets; kilobits per ms is
                        // Mbit/s. Example: 20000 packets in 400 ms gives 400.
                        double goodput = j * 8.0 / duration;
                        // Bytes to kilobits, then per ms, giving Mbit/s. Example: 20600000 bytes
                        // in 400 ms gives 412.
                        double throughput = totalBytes * 8.0 / 1000.0 / duration;
                        // Shorter bursts, including ones measured at 0 ms, are discarded, so their
                        // quotients never reach the results.
                        if (duration > MAX_DURATION) {
                            goodputs.add(goodput);
                            throughputs.add(throughput);
                            amountOfBytesSent = j;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                // An exception ends the measurement; rounds recorded before it still count.
                Log.w(TAG, ex.toString());
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
            // With no recorded rounds, both averages are NaN (0.0 / 0).
            wifiConnectionInfo.throughput = getAverageSpeed(throughputs);
            wifiConnectionInfo.goodput = getAverageSpeed(goodputs);

            return wifiConnectionInfo;
        }

        //Get the speed with smallest mean deviation, i.e. the element closest to all elements in list
        double getBestSpeed(ArrayList<Double> speeds) {

            // Example: for [10, 11, 30] the average distances are 7, 6.67 and 13, so 11 is
            // returned. An empty list returns 0, and ties keep the earlier element.
            double bestAverageDistance = Double.MAX_VALUE;
            double bestSpeed = 0;
            for (int i = 0; i < speeds.size(); i++) {
                double current = speeds.get(i);
                double totalDistance = 0;
                for (Double other : speeds) {
                    totalDistance += Math.abs(current - other);
                }
                double averageDistance = totalDistance / speeds.size();

                if (averageDistance < bestAverageDistance) {
                    bestAverageDistance = averageDistance;
                    bestSpeed = current;
                }
            }
            return bestSpeed;
        }

        /**
         * Example: [400, 420, 410] gives 410. An empty list gives NaN.
         */
        double getAverageSpeed(ArrayList<Double> speeds) {
            double totalSpeed = 0;
            for (double speed : speeds) {
                totalSpeed += speed;
            }
            return totalSpeed / speeds.size();
        }

        @Override
        protected void onPostExecute(WifiConnectionInfo info) {
            // Runs on the main thread. The flag is cleared only after the listener returns, so a
            // new request made inside the listener is ignored.
            listener.onResult(info);
            wifiSpeedTaskRunning = false;
        }
    }

    /**
     * Every action goes out on an intent carrying both the settings and actions flags.
     */
    private static void sendAction(Context context, String actionName, boolean value) {
        Intent startServiceIntent = getActionIntent(context);
        startServiceIntent.putExtra(actionName, value);
        context.startService(startServiceIntent);
    }

    private static Intent getActionIntent(Context context) {
        Intent startServiceIntent = getSettingsIntent(context);
        startServiceIntent.putExtra("actions", true);
        return startServiceIntent;
    }

    /**
     * Stores under the number as a decimal string, e.g. "2", with a synchronous commit.
     */
    @SuppressLint("ApplySharedPref")
    private static boolean setOptionalSP(Context context, int optionalNumber, String data) {
        try {
            Context ac = context.getApplicationContext();
            SharedPreferences optionalDataSP = ac.getSharedPreferences("PelnevelTrafficMonitorOptionalData", Context.MODE_PRIVATE);
            SharedPreferences.Editor optionalDataPreferencesEditor = optionalDataSP.edit();
            //Key is the order number for optional values
            optionalDataPreferencesEditor.putString(Integer.toString(optionalNumber), data).commit();
            Log.d(TAG, "Optional" + optionalNumber + ": " + data);
            return true;
        } catch (Exception ex) {
            Log.w(TAG, "Failed to set optional data");
            return false;
        }
    }
}
