/*
 * Brings a background monitoring service up and tears it down, holding the hosting Service and all
 * of its logic components in one process-wide helper returned by getInstance. Startup begins in
 * tryToStartService, which takes one of two paths: local mode stores installation ids itself, and
 * otherwise requestInstallationNumber fetches a number over HTTPS on an AsyncTask when none is
 * stored. Both paths end in onInstallationNumberReceived, which on success runs
 * initializeComponents and then startTracking and marks the hosting service class as started, and
 * on failure stops the service and clears those flags. requestServerTime adds a time-sync step
 * before the installation-number step, and registerAndSyncTime is a register path whose response
 * is checked against a hash. The static flags initialized, initializing and serviceRunning stop
 * the components from being built or started twice, and stop() releases components and resets
 * those flags so that a later start rebuilds them.
 */
package com.pelnevel.appanalyzer;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is private, so the only way to get an instance is getInstance.
 */
public class PelnevelServiceHelper {
    private static final String TAG = "PelnevelServiceHelper";
    /**
     * Created lazily by getInstance and never cleared here, not even by stop(), so later calls
     * reuse the same object and its fields.
     */
    private static PelnevelServiceHelper INSTANCE = null;
    /**
     * Started by registerAndSyncTime to run the register request off the calling thread; the
     * completion callback quits it.
     */
    HandlerThread taskHandlerThread = new HandlerThread("ServiceHelperThread");
    /**
     * Selects which service class, PelnevelService or PelnevelJobService, has its static
     * started/starting flags updated on success or failure.
     */
    boolean isJobService;
    MonitorThread monitorThread;
    LiveStripe liveStripe;
    DeviceLogic deviceLogic;
    GnssLogic gnssLogic;
    ProbeLogic probeLogic;
    VoiceRadioLogic voiceRadioLogic;
    ProbeClient probeClient;
    IRadioLogic radioLogic;
    NetInfo netInfo;
    SessionLogic sessionLogic;
    Reporter reporter;
    HostApplicationLogic hostApplicationLogic;
    IndependentEchoLogic independentEchoLogic;
    Handler mainHandler;
    /**
     * Dereferenced without a null check in initializeComponents and tryToStartService, so it must
     * be assigned before either runs.
     */
    InternalSettings internalSettings;
    // DAO for accessing the SQLite database
    DatabaseHelperAppDB dbHelper;
    DataUsageLogic dataUsageLogic;
    Thread.UncaughtExceptionHandler exceptionHandler;
    static CommonBroadcastReceiver commonBroadcastReceiver;
    /**
     * Static and dereferenced without a null check in initializeComponents (addListener calls), so
     * it has to be assigned before initialization.
     */
    static PelnevelSDKInternalListener pelnevelSDKInternalListener;
    private Service service;
    /**
     * Set to true in onInstallationNumberReceived before components are built; a second successful
     * callback then returns early instead of initializing again.
     */
    static boolean serviceRunning = false;
    /**
     * initialized becomes true only at the end of initializeComponents, and initializing covers
     * the time in between, so a nested or repeated call is rejected.
     */
    private static boolean initialized = false;
    private static boolean initializing = false;

    ILocationLogic locationLogic;
    ReportsSender reportsSender;
    KeepAwake keepAwake;
    private PelnevelServiceHelper() {
    }

    /**
     * One instance per process. The service reference and isJobService are overwritten on every
     * call, so the latest caller owns the helper. Below API 21 isJobService is always false, so
     * later code touches PelnevelJobService only on API 21 and up.
     */
    static PelnevelServiceHelper getInstance(Service service) {
        if (INSTANCE == null) {
            INSTANCE = new PelnevelServiceHelper();
        }
        INSTANCE.service = service;
        if (Build.VERSION.SDK_INT >= 21) {
            INSTANCE.isJobService = service instanceof PelnevelJobService;
        } else {
            INSTANCE.isJobService = false;
        }
        return INSTANCE;
    }

    /**
     * Takes effect only if called before initializeComponents; otherwise that method creates a
     * PelnevelServiceExceptionHandler for the service.
     */
    void setExceptionHandler(Thread.UncaughtExceptionHandler eh) {
        exceptionHandler = eh;
    }

    // Initialize all logic and listeners
    void initializeComponents() {
        // A repeat call is a no-op until stop() clears initialized; initializing also rejects a
        // call made while a build is still running.
        if (initialized || initializing) {
            Log.d(TAG, "Already initialized (" + initialized + ") / initializing (" + initializing + ")");
            return;
        }
        initializing = true;

        // Set exception handler
        if (exceptionHandler == null) {
            exceptionHandler = new PelnevelServiceExceptionHandler(service);
        }
        // The same handler is installed on the task thread, as the process-wide default, and on
        // the calling thread, so uncaught exceptions from any of these end up in one place.
        taskHandlerThread.setUncaughtExceptionHandler(exceptionHandler);
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        Thread.currentThread().setUncaughtExceptionHandler(exceptionHandler);

        PowerLogic.initialize(service);
        InterfaceStats.initialize();

        netInfo = new NetInfo(service);

        // The CSV manager is handed only to the Reporter; that single Reporter is then shared by
        // the device, host, GNSS, radio, data usage, session and monitor components, so it must
        // exist before they are constructed.
        IReportManager csvReportManager = new ReportManagerCSV(service, internalSettings);

        reportsSender = new ReportsSender(service, internalSettings, exceptionHandler);

        reporter = new Reporter(service, internalSettings, csvReportManager);

        // Handler bound to the service's main looper; location start is posted to it, and it is
        // passed to GNSS, radio, session and monitor logic.
        mainHandler = new Handler(service.getMainLooper());
        // stop() ends and drops the instance, so each initialization after it creates a new one.
        if (keepAwake == null) {
            keepAwake = new KeepAwake(service, exceptionHandler);
        }
        deviceLogic = new DeviceLogic(service, reporter);

        hostApplicationLogic = new HostApplicationLogic(service, reporter);

        // Select the location method to use depending on if the phone has the Huawei or Google database
        // available
        if (Util.isFusedLocationAvailable()) {
            Log.d(TAG, "Using Google fused location");
            locationLogic = new LocationLogicFused(service, internalSettings);
        } else {
            Log.d(TAG, "Google / Huawei fused location client is not available, legacy location logic will be used");
            locationLogic = new LocationLogicLegacy(service);
        }
        new HostActivityLogic(reporter, locationLogic);

        gnssLogic = new GnssLogic(service, reporter, this.mainHandler);

        Log.w(TAG, "Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
        // API 30 alone gets RadioLogicR; the Q branch below excludes 30, so this assignment is not
        // overwritten.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) { // 30
            radioLogic = new RadioLogicR(service, mainHandler, exceptionHandler, reporter, netInfo, locationLogic);
        }

        // Together with the R case above, these ranges cover every API level: below 24, 24 to 28,
        // and 29 and up except 30. radioLogic is therefore assigned on every device.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            radioLogic = new RadioLogicLegacy(service, internalSettings, reporter, locationLogic, netInfo, pelnevelSDKInternalListener, mainHandler);
        }

        // Example: API 28 takes this branch; API 29 does not, because N is 24 and Q is 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { // 24 < 29
            radioLogic = new RadioLogicN(service, locationLogic, netInfo, reporter, exceptionHandler, mainHandler);
        }

        // Example: API 29 and API 31 land here, while API 30 skips this branch and keeps
        // RadioLogicR.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT != Build.VERSION_CODES.R) { // 29
            radioLogic = new RadioLogicQ(service, mainHandler, exceptionHandler, reporter, netInfo, locationLogic);
        }

        // Below API 24 voiceRadioLogic stays null; stop() checks for null before using it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            voiceRadioLogic = new VoiceRadioLogic(service, exceptionHandler);
        }

        dataUsageLogic = new DataUsageLogic(service, reporter);

        DatabaseHelperAppDB databaseHelper = DatabaseHelperAppDB.getInstance(service);
        databaseHelper.populateZoomLevelDB(service);


        AppActivityMonitor.initialize(service, reporter, exceptionHandler);

        // Add App Info Listener
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SharedPreferences preferences = Util.getSharedpreferences(service);
            pelnevelSDKInternalListener.addListener(new AppUsageLogic(service, reporter, preferences));
        }

        liveStripe = LiveStripe.getInstance(service.getApplication().getApplicationContext());


        String probe_server_ip = internalSettings.getProbeURL();
        // A null or empty probe URL leaves probeClient null, and that null is what ProbeLogic and
        // IndependentEchoLogic receive.
        if (probe_server_ip != null && probe_server_ip.isEmpty() == false) {
            probeClient = new ProbeClient(service, probe_server_ip);
        } else {
            probeClient = null;
        }
        probeLogic = new ProbeLogic(probeClient, service);

        independentEchoLogic = new IndependentEchoLogic(
                service,
                internalSettings.getProbeURL(),
                InternalSettings.getProbePort(),
                probeClient,
                exceptionHandler);

        // Uses the radioLogic and locationLogic chosen above, together with the host application
        // and device objects, so those selections must already be made.
        sessionLogic = new SessionLogic(
                pelnevelSDKInternalListener,
                locationLogic,
                radioLogic,
                liveStripe,
                hostApplicationLogic.getHostApplication(),
                deviceLogic.getDevice(),
                netInfo,
                reporter,
                mainHandler, service);

        // Built from the same shared components but not started here; startTracking starts the
        // thread and its monitoring.
        monitorThread = new MonitorThread(
                pelnevelSDKInternalListener,
                sessionLogic,
                reporter,
                radioLogic,
                locationLogic,
                probeLogic,
                independentEchoLogic,
                liveStripe,
                netInfo,
                internalSettings,
                mainHandler, service);

        monitorThread.setUncaughtExceptionHandler(exceptionHandler);

        pelnevelSDKInternalListener.addListener(independentEchoLogic);

        // The receiver is static and created only while null, so later initializations reuse the
        // one built from the first monitorThread's probeLogic and netInfo; registration is still
        // performed on every initialization.
        if (commonBroadcastReceiver == null) {
            commonBroadcastReceiver = new CommonBroadcastReceiver(monitorThread.probeLogic, netInfo);
        }
        Log.d(TAG, "Registering CommonBroadCastReceiver:" + commonBroadcastReceiver.hashCode());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Need to add flag RECEIVER_NOT_EXPORTED to Android 8+
            service.registerReceiver(commonBroadcastReceiver, CommonBroadcastReceiver.getIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            service.registerReceiver(commonBroadcastReceiver, CommonBroadcastReceiver.getIntentFilter());
        }

        // Very important, mark as initialized
        initialized = true;
        initializing = false;
    }


    /**
     * Entry point for starting. Local mode skips the network entirely; otherwise the start goes
     * ahead only when an API URL is configured. The API key is logged only as set or not set.
     */
    void tryToStartService() {
        String api_url = internalSettings.getApiURL();
        String api_key = InternalSettings.getApiKey();
        Log.d(TAG, "Trying to start service, api URL: " + api_url + ", api key set: " + (api_key != null && !api_key.isEmpty()));

        // Little debug hack for local mode, no remote api needed
        if (InternalSettings.localMode) {
            Log.d(TAG, "Starting service in local mode");
            startServiceInLocalMode();
            return;
        }

        if (api_url != null && api_url.isEmpty() == false) {
            Log.d(TAG, "Validate license key: " + internalSettings.validateLicenseKey);
            requestInstallationNumber();
        } else {
            Log.d(TAG, "API address is empty & service not requested to start in local mode, service won't be started!!!");
        }

    }

    /**
     * Stops and nulls the radio, voice, location, monitor thread, report sender and keep-awake
     * components in that order, so a second stop skips them. It clears PelnevelService's flags
     * whatever isJobService is, and it resets initialized so that initializeComponents can
     * rebuild.
     */
    void stop() {
        Log.d(TAG, "Stopping service");

        if (radioLogic != null) {
            radioLogic.stop();
            radioLogic = null;
        }

        if (voiceRadioLogic != null) {
            // voiceRadioLogic is only created on API 24 and up, so the stop call is limited to the
            // same levels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                voiceRadioLogic.stop();
            }
            voiceRadioLogic = null;
        }

        if (locationLogic != null) {
            locationLogic.stop();
            locationLogic = null;
        }

        if (monitorThread != null) {
            monitorThread.stopMonitorThread(true);
            monitorThread = null;
        }

        if (reportsSender != null) {
            reportsSender.stop();
            reportsSender = null;
        }

        if (keepAwake != null) {
            keepAwake.stop();
            keepAwake = null;
        }

        PelnevelService.started = false;
        PelnevelService.starting = false;
        serviceRunning = false;

        initialized = false;
    }

    /**
     * Requires initializeComponents to have run first: radioLogic, monitorThread, reportsSender
     * and liveStripe are dereferenced without null checks.
     */
    void startTracking() {
        Log.i("QoE monitor", "v2.6.11 started");

        // Location start is posted to the main looper, so it runs there later rather than inline
        // in this call.
        startLocationUpdates();

        radioLogic.start();

        // Start monitoring thread
        monitorThread.start();

        monitorThread.startMonitoring();

        reportsSender.start();

        // liveStripe is only told to start on API 23 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            liveStripe.onStart();
        }
    }

    /**
     * commit() writes synchronously, so the installation values are persisted before the write
     * lock is released.
     */
    @SuppressLint("ApplySharedPref")
    private void writeInstallationIdsToSharedPreferences(SharedPreferences sharedPreferences, int installationNumberFromResponse, String installationUUID) throws InterruptedException {
        // A null argument falls back to the service's shared preferences. An InterruptedException
        // from lockWrite propagates to the caller before anything is written.
        if (sharedPreferences == null) {
            sharedPreferences = Util.getSharedpreferences(service);
        }
        Util.sharedPreferencesWriteLock.lockWrite();
        SharedPreferences.Editor spe = sharedPreferences.edit();
        spe.putInt("installationNumber", installationNumberFromResponse);
        spe.putString("installationId", installationUUID);
        spe.commit();
        Util.sharedPreferencesWriteLock.unlockWrite();
    }

    private void startServiceInLocalMode() {
        // In local mode, if no installation number exists yet, persist one together with a random
        // installation id to shared prefs to reuse in consequent launches.
        SharedPreferences sharedPreferences = Util.getSharedpreferences(service);
        // -1 is the sentinel for "no installation number stored yet".
        int installationNumber = sharedPreferences.getInt("installationNumber", -1);

        // Only the first local-mode launch writes ids; later launches keep the stored number and
        // id unchanged.
        if (installationNumber == -1) {
            try {
                // In local mode, we always want to use installationNumber 1
                writeInstallationIdsToSharedPreferences(sharedPreferences, 1, UUID.randomUUID().toString());
            } catch (InterruptedException e) {
                Log.e(TAG, e.toString());
            }
        }

        // Start service
        onInstallationNumberReceived(true);
    }

    /**
     * Short-circuits when a positive installation number is already stored. Otherwise it POSTs to
     * /register on taskHandlerThread through TaskRunner, makes up to 5 attempts and forwards the
     * boolean result to onInstallationNumberReceived.
     */
    private void registerAndSyncTime() {

        // Installation number is only requested if none has been stored yet
        int installationNumber = Util.getInstallationNumber();
        if (installationNumber > 0) {
            onInstallationNumberReceived(true);
            return;
        }

        // Create a callable task, which returns a boolean
        taskHandlerThread.start();
        TaskRunner taskRunner = new TaskRunner(taskHandlerThread.getLooper());
        Callable<Boolean> callable = new Callable<Boolean>() {
            SharedPreferences sharedPreferences;

            @Override
            public Boolean call() throws Exception {
                sharedPreferences = Util.getSharedpreferences(service);
                int installationNumber = sharedPreferences.getInt("installationNumber", -1);
                final String licenseKey = InternalSettings.getLicenseKey();
                // requestTime is fixed before the loop, so every attempt sends the same time and
                // hash, and the response check uses that same value.
                long requestTime = Time.getWallClockTimeInMillis();
                final int maxRetryCount = 5;
                int retries = 0;
                // Each failed attempt that reaches the end of the loop body sleeps for 2 seconds,
                // so five such failures add about 10 seconds of waiting before false is returned.
                while (retries < maxRetryCount) {
                    retries++;
                    try {
                        // Generate url
                        URL url = new URL(internalSettings.getApiURL() + "/register");
                        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setRequestProperty("Accept", "application/json");
                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        conn.connect();
                        // create request JSON and send it to server
                        DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                        os.writeBytes(createJSONRequestString(licenseKey, requestTime, installationNumber));
                        os.flush();
                        os.close();
                        // wait response and read response JSON
                        InputStream in = new BufferedInputStream(conn.getInputStream());
                        String response = Util.readResponse(in);
                        in.close();
                        Log.i(TAG, "RegisterTask STATUS: " + String.valueOf(conn.getResponseCode()));
                        Log.i(TAG, "RegisterTask MSG: " + conn.getResponseMessage());
                        Log.i(TAG, "RegisterTask RESPONSE: " + response);
                        // continue jumps straight to the next attempt, which also skips the
                        // 2-second sleep below.
                        if (response == null) {
                            continue;
                        }
                        // parse and check received values
                        JSONObject rjson = new JSONObject(response);
                        long time = rjson.getLong("time");
                        // Server time is applied before the key check, so it is set even when the
                        // check below fails.
                        Time.setServerTime(time);
                        String val = rjson.getString("val");
                        String key = rjson.getString("key");
                        // The expected key is the hex hash of the three values joined as strings;
                        // for example, license key "abc", requestTime 1000 and val "x" hash the
                        // string "abc1000x".
                        String mkey = Util.getHexHash(licenseKey + requestTime + val);
                        // A mismatch returns false at once; it is not retried.
                        if (key.equals(mkey) == false) {
                            return false;
                        }

                        // In case of new installation, we will get a installationNumber & uuid
                        // which we persist to shared preferences. This will then be reused on consequent launches
                        if (installationNumber == -1) {
                            installationNumber = rjson.getInt("id");
                            writeInstallationIdsToSharedPreferences(sharedPreferences, installationNumber, val);
                        }
                        return true;
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (ProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }

            // Sends key = hash(licenseKey + requestTime) and the time. With a stored number it
            // adds "id"; with -1 it adds a fresh random "uuid", which is regenerated on every
            // attempt because the string is rebuilt each time.
            private String createJSONRequestString(String licenseKey, long requestTime, int installationNumber) throws JSONException {
                // create request JSON and convert to String
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("key", Util.getHexHash(licenseKey + requestTime));
                jsonParam.put("time", requestTime);
                if (installationNumber > -1) {
                    jsonParam.put("id", installationNumber);
                } else {
                    jsonParam.put("uuid", UUID.randomUUID().toString());
                }
                return jsonParam.toString();
            }

        };

        // Define the code block to be executed after the callable is computed
        TaskRunner.Callback<Boolean> completeCallback = result -> {
            // Boolean result computed in '`callable`'
            // is received here
            taskHandlerThread.quit(); // Job complete
            // The task thread is quit before the result is passed on; a false result stops the
            // service.
            onInstallationNumberReceived(result);
        };

        // Execute the callable in background
        taskRunner.executeAsync(callable, completeCallback);


    }

    /**
     * Does nothing when no location logic exists, for example after stop() has nulled it.
     */
    private void startLocationUpdates() {
        if (locationLogic != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    locationLogic.start();
                }
            });
        }
    }

    /**
     * If server time is already known, this goes straight to the installation-number step.
     * Otherwise TimeSyncTask runs, and its result continues through onTimeSet.
     */
    void requestServerTime() {
        if (Time.isServerTimeSet()) {
            requestInstallationNumber();
        } else {
            new TimeSyncTask().execute();
        }
    }

    private class TimeSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Kept on the task instance so the retry loop can read the outcome of the last attempt;
         * returned as the task's result.
         */
        boolean timeSet = false;

        @Override
        protected Boolean doInBackground(Void... voids) {

            Log.i("QoE monitor", "Syncing time...");
            // Up to 3 attempts, back to back, with no delay between them.
            final int maxRetryCount = 3;
            int retries = 0;
            while (retries < maxRetryCount) {
                retries++;

                HttpsURLConnection urlConnection = null;
                InputStream i = null;
                try {
                    String key = InternalSettings.getApiKey();
                    int id = Util.getInstallationNumber();
                    String version = StaticSettings.VERSION;
                    // The query carries the API key, installation number and SDK version; the log
                    // line below prints only host and path, leaving out the query.
                    URL url = new URL(internalSettings.getApiURL() + "/time?key=" + key + "&id=" + id + "&sdk=" + version);
                    Log.d(TAG, "Requesting time from: " + url.getHost() + url.getPath());
                    urlConnection = (HttpsURLConnection) url.openConnection();

                    i = new BufferedInputStream(urlConnection.getInputStream());

                    String response = Util.readResponse(i);

                    // check response and disable app according to this
                    Log.d(TAG, "Cipher suite: " + urlConnection.getCipherSuite());
                    Log.d(TAG, "Response: " + response);
                    Log.d(TAG, "Trying to parse response");
                    JSONObject jObject = new JSONObject(response);
                    long time = jObject.getLong("time");
                    // When "blacklisted" is absent, getBoolean throws, the exception is swallowed
                    // and the value stays false.
                    boolean blacklisted = false;
                    try {
                        blacklisted = jObject.getBoolean("blacklisted");
                    } catch (Exception e) {
                        // blacklisted not set -> all ok
                    }
                    // A blacklisted response ends the loop immediately and returns false, so
                    // onTimeSet stops the service.
                    if (blacklisted) {
                        // service / license blacklisted -> stop this app
                        retries = maxRetryCount;
                        InternalSettings.setBlacklisted(true);
                        Log.i("QoE monitor", "Service blacklisted, terminating...");
                        timeSet = false;
                    } else {
                        // all well -> set time
                        Time.setServerTime(time);
                        timeSet = true;
                    }
                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                } finally {

                    // The connection and the stream are released after every attempt, whether it
                    // succeeded or failed.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }

                    try {
                        if (i != null) {
                            i.close();
                        }
                    } catch (Exception e) {
                        Log.w(TAG, e.toString());
                    }

                }

                if (timeSet) {
                    // Setting done
                    retries = maxRetryCount;
                }
            }

            return timeSet;
        }

        /**
         * Runs on the main thread as AsyncTask delivers results, so the next step happens there.
         */
        protected void onPostExecute(Boolean timeSet) {
            onTimeSet(timeSet);
        }
    }

    /**
     * On failure this stops the service and clears started/starting on whichever class
     * isJobService selects; the LOLLIPOP check matches the API guard in getInstance.
     */
    private void onTimeSet(boolean timeSet) {
        if (timeSet) {
            Log.i("QoE Monitor", "Time synced");
            requestInstallationNumber();
        } else { // Stop the service
            Log.i("QoE Monitor", "Failed to start service");
            service.stopSelf();
            if (isJobService == false) {
                PelnevelService.starting = false;
                PelnevelService.started = false;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PelnevelJobService.starting = false;
                PelnevelJobService.started = false;
            }
        }
    }

    private void requestInstallationNumber() {
        // Only a stored value of exactly 0 triggers the network request; any other value goes
        // straight to onInstallationNumberReceived(true).
        if (Util.getInstallationNumber() == 0) {
            Log.i("QoE Monitor", "Registering new installation...");
            new InstallationNumberRequestTask(internalSettings, Util.getSharedpreferences(service)).execute();
        } else {
            onInstallationNumberReceived(true);
        }
    }

    /**
     * GETs /installation_number with the API key and a fresh random UUID on each attempt, up to 3
     * attempts with no delay, then reports success or failure through
     * onInstallationNumberReceived.
     */
    private class InstallationNumberRequestTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * These fields shadow the outer helper's internalSettings; the constructor argument is
         * what the request uses.
         */
        private InternalSettings internalSettings;
        private SharedPreferences sharedPreferences;

        InstallationNumberRequestTask(InternalSettings internalSettings, SharedPreferences sharedPreferences) {
            this.internalSettings = internalSettings;
            this.sharedPreferences = sharedPreferences;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            boolean installationNumberSet = false;
            final int maxRetryCount = 3;
            int retries = 0;
            while (retries < maxRetryCount) {
                retries++;

                HttpsURLConnection urlConnection = null;
                try {
                    String key = InternalSettings.getApiKey();
                    final String id = UUID.randomUUID().toString();
                    URL url = new URL(internalSettings.getApiURL() + "/installation_number?key=" + key + "&id=" + id);
                    Log.i(TAG, "Requesting installation number from: " + url.getHost() + url.getPath());
                    urlConnection = (HttpsURLConnection) url.openConnection();

                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    // readResponse returns null on a read failure; the JSONObject constructor then
                    // throws, and the catch below turns that into a retry.
                    JSONObject jObject = new JSONObject(readResponse(in));
                    final int installationNumber = jObject.getInt("installationNumber");
                    final String installationId = jObject.getString("installationId");

                    // An installation number that is already stored is kept, yet the attempt still
                    // counts as a success.
                    if (!this.sharedPreferences.contains("installationNumber")) {
                        Util.sharedPreferencesWriteLock.lockWrite();
                        SharedPreferences.Editor spe = this.sharedPreferences.edit();
                        spe.putInt("installationNumber", installationNumber);
                        spe.putString("installationId", installationId);
                        spe.commit();
                        Util.sharedPreferencesWriteLock.unlockWrite();
                    }

                    Log.d(TAG, "Installation number received: \n" + jObject.toString());
                    installationNumberSet = true;

                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }

                if (installationNumberSet) {
                    // Setting done
                    retries = maxRetryCount;
                }
            }
            return installationNumberSet;
        }

        /**
         * Joins lines without separators, so "{\"a\":" followed by "1}" becomes "{\"a\":1}". It
         * returns null on an IOException and closes both the reader and the stream either way.
         */
        private String readResponse(InputStream i) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(i));
                StringBuilder responseString = new StringBuilder();
                String output;
                while ((output = reader.readLine()) != null) {
                    responseString.append(output);
                }
                return responseString.toString();
            } catch (IOException e) {
                Log.w(TAG, "Failed to read response: " + e.toString());
                return null;
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                }
                try {
                    if (i != null) {
                        i.close();
                    }
                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                }
            }
        }

        /**
         * Both outcomes go to onInstallationNumberReceived, which starts tracking or stops the
         * service.
         */
        protected void onPostExecute(Boolean installationNumberSet) {
            if (installationNumberSet) {
                Log.i("QoE monitor", "Success");
            } else {
                Log.i("QoE monitor", "Failed to register installation");
            }
            onInstallationNumberReceived(installationNumberSet);
        }

    }

    /**
     * The common continuation of every start path. On success it builds and starts everything
     * once, guarded by serviceRunning, and marks the selected service class as started; on failure
     * it stops the service and clears that class's flags.
     */
    private void onInstallationNumberReceived(boolean installationNumberSet) {
        if (installationNumberSet) {
            if (serviceRunning) {
                Log.d(TAG, "Service already running");
                return;
            }
            // Set before initializeComponents and startTracking, so a second success arriving
            // during startup returns early at the check above.
            serviceRunning = true;
            initializeComponents();
            startTracking();

            if (isJobService == false) {
                PelnevelService.started = true;
                PelnevelService.starting = false;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PelnevelJobService.starting = false;
                PelnevelJobService.started = true;
            }

        } else { // Stop the service
            Log.i("QoE Monitor", "Failed to start service");

            service.stopSelf();
            if (isJobService == false) {
                PelnevelService.started = false;
                PelnevelService.starting = false;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PelnevelJobService.starting = false;
                PelnevelJobService.started = false;
            }
        }
    }

}
