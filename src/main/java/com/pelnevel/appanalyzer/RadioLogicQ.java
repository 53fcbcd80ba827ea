/*
 * Gathers cellular and Wi-Fi radio measurements on Android 10 and later for a Reporter, and keeps
 * NetInfo, the SDK listener and the notification in step with the serving network. Telephony
 * events reach the single-thread executor through a PhoneStateListener below Android 12, or
 * through a TelephonyCallback from 12 on. A signal strength event stores per-technology strengths
 * and requests a cell info update, whose callback feeds reportRadios. Report passes, service state
 * parsing and session bookkeeping run on the radio HandlerThread. A task on a second HandlerThread
 * reschedules itself every 10 s to retry start, sample Wi-Fi and re-register listeners that have
 * gone quiet.
 */
package com.pelnevel.appanalyzer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.AccessNetworkConstants;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance owns the periodic and radio HandlerThreads and the callback executor. The
 * constructor starts all three and stop() winds them down. After stop() the periodic task ends,
 * because it checks stopped before doing anything else and returns without rescheduling.
 */
@RequiresApi(api = Build.VERSION_CODES.Q)
public class RadioLogicQ implements IRadioLogic {

    private static final String TAG = "RadioLogicQ";
    /**
     * Event mask for the PhoneStateListener path below Android 12, used when
     * Util.hasPreciseLocationPermission is true. It adds cell location events to the mask below,
     * which is otherwise identical.
     */
    private static final int EVENTS_TO_LISTEN = PhoneStateListener.LISTEN_SERVICE_STATE
            | PhoneStateListener.LISTEN_CELL_LOCATION
            | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
            | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
            | PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED;
    /**
     * Same mask without cell location, chosen whenever precise location permission is missing at
     * the moment of registration.
     */
    private static final int EVENTS_TO_LISTEN_NO_LOCATION = PhoneStateListener.LISTEN_SERVICE_STATE
            | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
            | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
            | PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED;

    /**
     * Compared in reportRadios with the absolute difference of two microsecond wall-clock values.
     * 120,000,000 µs is 120 s, so a CellInfo stamped 121 s away from the pass time, in either
     * direction, is skipped.
     */
    private static final int GOOD_CELL_INFO_TIME_THRESHOLD = 120000000;
    /**
     * Random per-instance id that the TelephonyCallback classes write into their log lines, so log
     * output shows which RadioLogicQ a callback forwarded to.
     */
    final String instanceId;

    /**
     * Serialises changes to activeTelephonyManager and activeTelephonyCallback. The periodic
     * thread and the radio thread can both unregister and register listeners, and this lock keeps
     * them from doing so at the same time.
     */
    private ReentrantLock telephonyManagerMutex;
    private Context context;
    /**
     * Capacity of each per-technology session array. Once a session counter reaches 30, further
     * session samples of that technology are dropped until onSessionEnd resets the counters.
     */
    private static final int MAX_SESSION_RADIOS = 30;
    private Reporter reporter;
    private Handler mainHandler;
    private Handler radioHandler;
    private HandlerThread radioHandlerThread;

    /**
     * The single radio objects are overwritten on every report pass and handed to the Reporter.
     * The session arrays are allocated once in initializeRadioObjects and reused from one session
     * to the next.
     */
    private RadioGsm radioGsm, sessionRadioGsmArray[];
    private RadioWcdma radioWcdma, sessionRadioWcdmaArray[];
    private RadioLte radioLte, sessionRadioLteArray[];
    private RadioNr radioNr, sessionRadioNrArray[];
    private RadioWifi radioWifi;

    /**
     * Each counter is the next free slot in its session array, and so also the number of slots
     * filled in the current session. The report methods advance it and onSessionEnd sets it back
     * to 0.
     */
    int sessionNrRadioCount = 0;
    int sessionLteRadioCount = 0;
    int sessionGsmRadioCount = 0;
    int sessionWcdmaRadioCount = 0;

    /**
     * Last radio object filled by a report method, whatever its technology; getLatestRadio returns
     * it as is.
     */
    private Radio latestRadio;

    /**
     * Tri-state values from getState: -1 unknown, 0 false, 1 true. They are copied into LTE
     * radios. nrState holds the text parsed after "nrState=", or "" when unknown.
     */
    private int nrAvailable = -1;
    private int enDcAvailable = -1;
    private int carrierAggregation = -1;
    private String nrState = "";
    /**
     * Network type and override type from the last TelephonyDisplayInfo. Both stay -1 until the
     * first onDisplayInfoChanged, which only happens on API 30 and later.
     */
    private int displayInfo = -1,
            overrideDisplayInfo = -1;
    /**
     * Network type from the last data connection callback, or 0 when data is not connected or
     * connecting. getNetType falls back to it, and the report methods overwrite it with
     * displayInfo when that value matches a cell.
     */
    private int cellNetType;
    /**
     * -1 means no session. onSessionStart sets the caller's number on the radio thread and
     * onSessionEnd restores -1. The report methods fill session slots only while it is above -1.
     */
    private int sessionId = -1;

    /**
     * Wall-clock milliseconds of the last usable WCDMA signal strength. The WCDMA setRadioValues
     * accepts that strength only within 15 s of the cell info time.
     */
    long cellSignalStrengthWcdmaUpdatedOn;

    /**
     * Microsecond timestamps of the first sighting of each technology, where 0 means never seen.
     * They are loaded from preferences in the constructor and written once by the matching report
     * method.
     */
    private long firstGSMRadioDetected = 0,
            firstWCDMARadioDetected = 0,
            firstLTERadioDetected = 0,
            firstNRRadioDetected = 0,
            firstNRSARadioDetected = 0;
    /**
     * Date strings made from the timestamps above. setFirstRadioDetectedInfo copies one into a
     * radio only when its timestamp is above 0.
     */
    private String firstGSMRadioDetectedDateString = "",
            firstWCDMARadioDetectedDateString = "",
            firstLTERadioDetectedDateString = "",
            firstNRRadioDetectedDateString = "",
            firstNRSARadioDetectedDateString = "";

    /**
     * Set in microseconds from the pass time of reportRadios. getLastRadioUpdateTime and the
     * periodic check divide it by 1000 to get milliseconds.
     */
    private long lastRadioUpdateTime;
    private long lastRadioReportTime;
    /**
     * reportInterval is copied from InternalSettings at construction. wifiReportInterval is 5
     * minutes between periodic Wi-Fi samples, and missingCoverageReportInterval is 30 s.
     */
    private long reportInterval,
            wifiReportInterval,
            missingCoverageReportInterval,
            missingCoverageReportedOn;
    /**
     * True when the device has FEATURE_TELEPHONY. Without it, start() only brings up the radio
     * thread, and the periodic task never re-registers telephony listeners.
     */
    private boolean hasCellularRadio;

    private Handler periodicalReportHandler;
    private HandlerThread periodicalReportThread;
    /**
     * Delay in milliseconds between runs of the periodic task: 10 × 1000 = 10,000 ms.
     */
    private static final int periodicalCheckInterval = 10 * 1000;
    private Runnable periodicalReporter = null;
    /**
     * starting blocks a second start() while a registration is still posted. started becomes true
     * only after registration succeeds on the radio thread. stopped ends the periodic loop for
     * good.
     */
    private boolean started;
    private boolean starting = false;
    private boolean stopped;

    /**
     * Last call state from onCallStateChanged, or -1 before the first one. voiceCallOn is true
     * only when this equals CALL_STATE_OFFHOOK.
     */
    private int callState = -1;
    private int radioSamplingFrequency;

    /**
     * Default data subscription id recorded by the last TelephonyManager switch.
     * setActiveTelephonyManager compares each new default against it to detect a change of data
     * SIM.
     */
    int currentDataSubscriptionId;
    /**
     * True when Wi-Fi was connected at onSessionStart. onSessionEnd then reports the Wi-Fi radio
     * instead of the cellular session arrays, and the NR signal-strength path mostly skips session
     * slots.
     */
    private boolean wifiUpdatedOnSessionStart;
    TelephonyManager defaultTelephonyManager;
    private PelnevelSDKInternalListener sdkInternalListener;
    private NoLocationTelephonyCallback noLocationTelephonyCallback;
    private LocationTelephonyCallback locationTelephonyCallback;
    private ILocationLogic locationLogic;
    private Location previousLocation = null;
    private long previousTileId; // only need to calculate if the current and previous locations are different
    /**
     * The TelephonyCallback currently registered on Android 12 and later.
     * unregisterTelephonyCallback must get this same object, so it is reassigned only next to a
     * register call.
     */
    private TelephonyCallback activeTelephonyCallback;
    private SimCardLogic simCardLogic;
    /**
     * Single-thread executor that delivers TelephonyCallback events and requestCellInfoUpdate
     * results, so those callbacks never overlap each other. stop() swaps in a new one.
     */
    private Executor executor;
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    private MissingCoverageLogic missingCoverageLogic;
    private TicketLogic ticketLogic;

    /**
     * Operator codes per service type. The network code comes from the registered PLMN (empty on
     * Android 10) and the cell code from the serving cell identity. handleCellIdentity fills them;
     * they are cleared when a service is missing or the radio is out of service or off.
     */
    String dataMCCMNC = "";
    String dataCellMCCMNC = "";
    String voiceMCCMNC = "";
    String voiceCellMCCMNC = "";
    int nrFrequencyRange = -1;

    /**
     * Loads the five first-seen timestamps, each defaulting to 0, and turns each into a date
     * string. The strings made from 0 are never copied into a radio, because
     * setFirstRadioDetectedInfo checks for values above 0.
     */
    private void initializeRadioDetectedFields(Context context) {
        SharedPreferences sharedPreferences = Util.getRadioInfoPref(context);
        firstGSMRadioDetected = sharedPreferences.getLong("GSM", 0);
        firstGSMRadioDetectedDateString = Util.getUTCDateStringFromMicros(firstGSMRadioDetected);
        firstWCDMARadioDetected = sharedPreferences.getLong("WCDMA", 0);
        firstWCDMARadioDetectedDateString = Util.getUTCDateStringFromMicros(firstWCDMARadioDetected);
        firstLTERadioDetected = sharedPreferences.getLong("LTE", 0);
        firstLTERadioDetectedDateString = Util.getUTCDateStringFromMicros(firstLTERadioDetected);
        firstNRRadioDetected = sharedPreferences.getLong("NR", 0);
        firstNRRadioDetectedDateString = Util.getUTCDateStringFromMicros(firstNRRadioDetected);
        firstNRSARadioDetected = sharedPreferences.getLong("NRSA", 0);
        firstNRSARadioDetectedDateString = Util.getUTCDateStringFromMicros(firstNRSARadioDetected);
    }

    /**
     * Builds the periodic Runnable once and keeps it in periodicalReporter. Each run ends by
     * posting itself again with a 10 s delay, so the loop lasts until a run returns early on
     * stopped or the thread's looper quits.
     */
    private void createPeriodicalReporter() {
        if (periodicalReporter == null) {
            RadioLogicQ self = this;
            periodicalReporter = new Runnable() {
                @Override
                public void run() {
                    if (stopped) {
                        // Destroyed
                        return;
                    }
                    // Retries start() on every tick until it succeeds. While an earlier start is
                    // still pending, start() returns immediately because starting is set.
                    if (!started) {
                        start();
                    }
                    long timeNow = Time.getDeviceWallClockTimeInMillis();
                    // Turns aggressive mode off once its duration has passed. For example, enabled
                    // at 1,000,000 ms with a duration of 600,000 ms, a tick at 1,700,000 ms sees
                    // 700,000 > 600,000 and calls setAggressiveMode(null, 0).
                    if (InternalSettings.aggressiveMode &&
                            (timeNow - InternalSettings.aggressiveModeEnabledOn) > InternalSettings.aggressiveModeDuration) {
                        InternalSettings.setAggressiveMode(null, 0);
                    }
                    // Samples Wi-Fi only outside sessions, and at most once per
                    // wifiReportInterval. wifiReportedOn starts at 0, so the first tick samples at
                    // once. It is updated before the check, so a tick without Wi-Fi still waits
                    // the full 5 minutes.
                    if (sessionId == -1 && timeNow - wifiReportedOn > wifiReportInterval) {
                        wifiReportedOn = timeNow;
                        if (updateWifiRadio(true) && InternalSettings.shouldCollectRadioWifiData()) {
                            setLocationAndReport(radioWifi);
                        }
                    }
                    // Both stored times are in microseconds, so they are divided by 1000 before
                    // being compared with milliseconds. For example, a last signal update at
                    // 10,000,000,000 µs is 10,000,000 ms, and a tick at 10,031,000 ms is 31,000 ms
                    // later, which is over 30,000, so the listeners are registered again. Until
                    // the first report pass, lastRadioUpdateTime is 0, so this happens on every
                    // tick.
                    if (hasCellularRadio) {
                        if (timeNow - lastSignalStrengthUpdateReceivedOn / 1000 > 30 * 1000
                                || timeNow - lastRadioUpdateTime / 1000 > 30 * 1000) {
                            // Re-register the telephony listeners if no updates have arrived for 30 seconds
                            try {
                                // refresh=true forces an unregister and register even when the
                                // data subscription is unchanged.
                                setActiveTelephonyManager(true);
                            } catch (SecurityException ignore) {
                                Log.d(TAG, ignore.getMessage());
                                // Without permission, NetInfo gets the no-cell values: -1 for area
                                // and cell, 0 for net type, MAX_VALUE for ARFCN and ASU, empty MCC
                                // and MNC, and -1 for the second cell. NR state and cached
                                // bandwidths are dropped too.
                                NetInfo.setCellInfo(-1, -1, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, "", "", -1);
                                nrState = "";
                                NetInfo.nrState = nrState;
                                bandwidths = null;
                            }
                        }
                    }
                    Log.d(TAG, "Periodical report called: ");

                    // Rescheduling is the last step of a run, so the next tick starts 10 s after
                    // this one finishes.
                    handlePeriodicalReports(periodicalCheckInterval);
                }};
        }
    }

    /**
     * Clears the four reusable cellular radios at the start of each report pass, so values from a
     * cell missing from the new list are not carried over. The Wi-Fi radio is not touched.
     */
    private void resetRadios() {
        if (radioGsm != null) {
            radioGsm.reset();
        }
        if (radioWcdma != null) {
            radioWcdma.reset();
        }
        if (radioLte != null) {
            radioLte.reset();
        }
        if (radioNr != null) {
            radioNr.reset();
        }
    }

    /**
     * Posts the shared Runnable on the periodic thread. The constructor passes 0 so the first tick
     * runs straight away; later ticks pass periodicalCheckInterval.
     */
    private void handlePeriodicalReports(long reportInterval) {
        periodicalReportHandler.postDelayed(periodicalReporter, reportInterval);
    }

    private long lastSignalStrengthUpdateReceivedOn;

    private long wifiReportedOn = 0;

    /**
     * Returns true only when NetInfo reports Wi-Fi as connected, after creating radioWifi if
     * needed and filling it from NetInfo. The periodic path refreshes NetInfo first;
     * onSessionStart passes false and uses the cached state. Location is set to 0, 0 with accuracy
     * -1 here, and setLocationAndReport fills the real fix later.
     */
    private boolean updateWifiRadio(boolean updateNetInfo) {
        if (updateNetInfo) {
            NetInfo.refreshWifiInfo();
        }
        if (NetInfo.isWifiConnected()) {
            if (radioWifi == null) {
                radioWifi = new RadioWifi();
            }
            radioWifi.sessionNumber = sessionId;
            radioWifi.timeStamp = Time.getWallClockTimeInMicros();
            radioWifi.BSSID = NetInfo.getBSSID();
            radioWifi.SSID = NetInfo.getSSID();
            radioWifi.linkSpeed = NetInfo.getWifiLinkSpeed();
            radioWifi.signalStrength = NetInfo.getWifiSignalStrength();
            radioWifi.frequency = NetInfo.getWifiFrequency();
            radioWifi.latitude = 0.0;
            radioWifi.longitude = 0.0;
            radioWifi.locationAccuracy = -1;
            NetInfo.setLastWifiUpdate(Time.getWallClockTimeInMillis());
            return true;
        }
        return false;
    }

    /**
     * Moves the call to locationLogic onto the main looper through mainHandler, so callers on the
     * radio or periodic threads return at once without waiting for the request.
     */
    private void requestLocationUpdate(final boolean force) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                locationLogic.requestLocationUpdate(force);
            }
        });
    }

    /**
     * Points NetInfo at the active manager and, on devices with telephony, stores network and SIM
     * operator codes. Report passes call it first, so the network and subscriber MCC/MNC copied
     * into radios are current.
     */
    private void updateNetInfo() {
        NetInfo.setTelephonyManager(activeTelephonyManager);
        if (hasCellularRadio) {
            NetInfo.setNetworkMccMnc(activeTelephonyManager.getNetworkOperator());
            NetInfo.setSubscriberMccMnc(activeTelephonyManager.getSimOperator());
        }
        Log.d(TAG, "NetInfo updated: " + NetInfo.netMcc + "-" + NetInfo.netMnc + ":" + NetInfo.subMcc + "-" + NetInfo.subMnc);
    }

    TelephonyManager activeTelephonyManager;

    /**
     * Under the lock, compares the default data subscription with the last one seen. If refresh is
     * set, the id changed, or there is no manager yet, it removes the old listener, picks a
     * manager when needed, registers again on refresh or id change, and updates NetInfo. Returns
     * whether the id changed.
     */
    private boolean setActiveTelephonyManager(boolean refresh) {
        telephonyManagerMutex.lock();
        boolean dataSubscriptionIdChanged;
        try {
            int dataSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
            dataSubscriptionIdChanged = dataSubscriptionId != currentDataSubscriptionId;
            Log.d(TAG, "Subscription ID changed: " + dataSubscriptionIdChanged);

            if (refresh || dataSubscriptionIdChanged || activeTelephonyManager == null) {
                // Stop listening prev. TelephonyManager
                if (activeTelephonyManager != null) {
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        Log.d(TAG, "Stopping PhoneStateListener");
                        activeTelephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                    } else {
                        Log.d(TAG, "Unregistering TelephonyCallback: " + activeTelephonyCallback);
                        activeTelephonyManager.unregisterTelephonyCallback(activeTelephonyCallback);
                    }
                }

                // A per-subscription manager is made only when more than one SIM is active. The id
                // is recorded and the SIM change is reported every time the manager is replaced,
                // including the first time.
                if (dataSubscriptionIdChanged || activeTelephonyManager == null) {
                    // New dataSubscriptionId or TelephonyManager
                    if (Util.getActiveSimCount(defaultTelephonyManager) > 1) {
                        activeTelephonyManager = defaultTelephonyManager.createForSubscriptionId(dataSubscriptionId);
                    } else {
                        // Single SIM device
                        activeTelephonyManager = defaultTelephonyManager;
                    }
                    currentDataSubscriptionId = dataSubscriptionId;
                    simCardLogic.reportSimChange(activeTelephonyManager);
                }

                // Start listening on the new TelephonyManager
                if (refresh || dataSubscriptionIdChanged) {
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        Log.d(TAG, "Starting PhoneStateListener");
                        activeTelephonyManager.listen(myPhoneStateListener, Util.hasPreciseLocationPermission(context)
                                ? EVENTS_TO_LISTEN
                                : EVENTS_TO_LISTEN_NO_LOCATION);
                    } else {
                        // The callback variant is picked from the permission at this moment, so
                        // precise location granted later moves registration to the location
                        // variant on the next refresh.
                        activeTelephonyCallback = Util.hasPreciseLocationPermission(context) ? locationTelephonyCallback : noLocationTelephonyCallback;
                        Log.d(TAG, "Registering TelephonyCallback: " + activeTelephonyCallback);
                        activeTelephonyManager.registerTelephonyCallback(executor, activeTelephonyCallback);
                    }
                }

                updateNetInfo();
            }
        } finally {
            telephonyManagerMutex.unlock();
        }
        // True only when the default data subscription differs from the recorded one. That
        // comparison is made before the recorded id is updated.
        return  dataSubscriptionIdChanged;
    }

    /**
     * Creates the reusable radios and 4 × 30 session objects. Later code assumes each slot is
     * non-null, because onSessionEnd and the report methods index the arrays without checks.
     */
    private void initializeRadioObjects() {
        radioGsm = new RadioGsm();
        radioWcdma = new RadioWcdma();
        radioLte = new RadioLte();
        radioNr = new RadioNr();
        radioWifi = new RadioWifi();

        sessionRadioGsmArray = new RadioGsm[MAX_SESSION_RADIOS];
        for (int x=0; x<MAX_SESSION_RADIOS; x++) {
            sessionRadioGsmArray[x] = new RadioGsm(true);
        }

        sessionRadioWcdmaArray = new RadioWcdma[MAX_SESSION_RADIOS];
        for (int x=0; x<MAX_SESSION_RADIOS; x++) {
            sessionRadioWcdmaArray[x] = new RadioWcdma(true);
        }

        sessionRadioLteArray = new RadioLte[MAX_SESSION_RADIOS];
        for (int x=0; x<MAX_SESSION_RADIOS; x++) {
            sessionRadioLteArray[x] = new RadioLte(true);
        }

        sessionRadioNrArray = new RadioNr[MAX_SESSION_RADIOS];
        for (int x=0; x<MAX_SESSION_RADIOS; x++) {
            sessionRadioNrArray[x] = new RadioNr(true);
        }
    }

    /**
     * The order matters. Callbacks and the executor must exist before start() registers them, the
     * radio objects must exist before the first report pass, and periodicalReporter must be built
     * before handlePeriodicalReports posts it with no delay.
     */
    public RadioLogicQ(Context context,
                       Handler mainHandler,
                       Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
                       Reporter reporter,
                       NetInfo netInfoProvider,
                       ILocationLogic locationLogic) {
        instanceId = UUID.randomUUID().toString();
        stopped = false;
        this.context = context;
        sdkInternalListener = PelnevelSDKInternalListener.getInstance(context);
        this.reporter = reporter;
        this.mainHandler = mainHandler;
        defaultTelephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        this.locationLogic = locationLogic;

        simCardLogic = new SimCardLogic(context, netInfoProvider, reporter);

        // Decides once, for the life of the instance, whether any telephony work is done.
        hasCellularRadio = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        telephonyManagerMutex = new ReentrantLock();

        // The periodic thread is started before its looper is read. getLooper on a thread that has
        // not started would not give a looper to bind the handler to.
        periodicalReportThread = new HandlerThread("PeriodicalReportThread");
        periodicalReportThread.start();
        periodicalReportThread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
        periodicalReportHandler = new Handler(periodicalReportThread.getLooper());

        // reportRadios does not use this copy. It reads InternalSettings.radioSamplingFrequency
        // directly on each pass, so changes to the setting take effect without a restart.
        reportInterval = InternalSettings.radioSamplingFrequency;
        missingCoverageReportInterval = 30 * 1000;
        wifiReportInterval = 5 * 60 * 1000;
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;

        ticketLogic = TicketLogic.getInstance(context, locationLogic);
        missingCoverageLogic = new MissingCoverageLogic(context, locationLogic, reporter);
        connectionInfoList = new ArrayList<>();

        Log.d(TAG, "Has precise location: " + Util.hasPreciseLocationPermission(context));
        Log.d(TAG, "Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
        Log.d(TAG, "Build.VERSION_CODES.S: " + Build.VERSION_CODES.S);

        // Below Android 12 one PhoneStateListener covers both permission cases through the event
        // masks. From 12 on, both callback variants are made up front so that either can be
        // registered later without allocating.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            myPhoneStateListener = new MyPhoneStateListener(this);
        } else {
            locationTelephonyCallback = new LocationTelephonyCallback(this);
            noLocationTelephonyCallback = new NoLocationTelephonyCallback(this);
            activeTelephonyCallback = (Util.hasPreciseLocationPermission(context)
                    ? locationTelephonyCallback : noLocationTelephonyCallback);
        }
        // myCellInfoCallBack is the instance passed to requestCellInfoUpdate, and it also holds
        // the NR signal strength that was current when the update was requested.
        myCellInfoCallBack = new MyCellInfoCallBack();
        mySignalStrengthCellInfoCallBack = new MyCellInfoCallBack();
        // A single thread delivers all telephony events in order, so onSignalStrengthsChanged and
        // onCellInfo never run at the same time.
        executor = Executors.newSingleThreadExecutor();

        initializeRadioDetectedFields(context);
        initializeRadioObjects();
        start();
        createPeriodicalReporter();
        handlePeriodicalReports(0);

        Log.d(TAG, "Created. Sampling interval: " + InternalSettings.radioSamplingFrequency);
    }

    private boolean radioHandlerThreadStarted = false;

    /**
     * Returns true when already started or starting, and when the device has no telephony.
     * Otherwise it starts the radio thread, registers listeners at once through
     * setActiveTelephonyManager, posts a second registration to the radio thread, and returns
     * false. started becomes true later, when the posted block succeeds, and the periodic task
     * retries start() every 10 s until then.
     */
    @Override
    public boolean start() {
        if (started || starting) {
            // Already running
            return true;
        }
        Log.d(TAG, "Starting");
        starting = true;

        RadioLogicQ self = this;
        // A HandlerThread that has quit cannot be started again, so a new one is created after
        // stop() or after the thread dies, and the flag is cleared so the next step starts it.
        if (radioHandlerThread == null || !radioHandlerThread.isAlive()) {
            radioHandlerThread = new HandlerThread("RadioHandlerThread");
            radioHandlerThread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
            radioHandlerThreadStarted = false;
        }

        try {
            // The flag keeps Thread.start from being called twice on the same HandlerThread, which
            // would throw IllegalThreadStateException.
            if (!radioHandlerThreadStarted) {
                radioHandlerThread.start();
                radioHandlerThreadStarted = true;
                Looper looper = radioHandlerThread.getLooper();
                radioHandler = new Handler(looper);
            }

            // Without telephony there is nothing to register, so the instance counts as started as
            // soon as the radio thread is up.
            if (!hasCellularRadio) {
                started = true;
                starting = false;
                return true;
            }

            // First registration, done synchronously on the caller's thread; this is where the
            // active manager and subscription are set.
            setActiveTelephonyManager(true);

                // The posted block registers again on the radio thread. On Android 12 and later it
                // unregisters first, so the callback registered just above is not left registered
                // twice.
                radioHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.S) {
                                activeTelephonyManager.listen(myPhoneStateListener, Util.hasPreciseLocationPermission(context)
                                        ? EVENTS_TO_LISTEN
                                        : EVENTS_TO_LISTEN_NO_LOCATION);
                            } else {
                                // Under the same lock as setActiveTelephonyManager, which the
                                // periodic thread calls, so the two never re-register at once.
                                telephonyManagerMutex.lock();
                                try {
                                    activeTelephonyManager.unregisterTelephonyCallback(activeTelephonyCallback);
                                    activeTelephonyCallback = (Util.hasPreciseLocationPermission(context)
                                            ? locationTelephonyCallback : noLocationTelephonyCallback);
                                    activeTelephonyManager.registerTelephonyCallback(executor, activeTelephonyCallback);
                                } finally {
                                    telephonyManagerMutex.unlock();
                                }
                            }
                            // Reached only when registration did not throw. If it throws, starting
                            // is cleared and started stays false, so the periodic task tries
                            // again.
                            started = true;
                            starting = false;
                        }
                        catch (Exception e) {
                            starting = false;
                            e.printStackTrace();
                            Log.w(TAG, e.toString());
                        }
                    }
                });
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            e.printStackTrace();
            starting = false;
            return false;
        }
        // Returned after the registration is posted, before it has run. Callers cannot treat false
        // as failure here.
        return false;
    }

    private MyPhoneStateListener myPhoneStateListener;
    private MyCellInfoCallBack myCellInfoCallBack;
    private MyCellInfoCallBack mySignalStrengthCellInfoCallBack;

    /**
     * Calls getNetworkRegistrationInfoList on the ServiceState by reflection, by name. Any failure
     * is logged and gives null, and handleServiceStateOnAndroid10 then skips its loop.
     */
    private List<Object> getNetworkRegistrationInfoList(ServiceState state) {
        List<Object> result = null;
        try {
            Method getCellIdentityMethod = state.getClass().getDeclaredMethod("getNetworkRegistrationInfoList", (Class[]) null);
            getCellIdentityMethod.setAccessible(true);
            result = (List<Object>) getCellIdentityMethod.invoke(state, (Object[]) null);
        } catch (Exception e) {
            Log.w(TAG, "Failed to get NetworkRegistrationInfo list from ServiceState:\n" + e.toString());
        }
        return result;
    }

    /**
     * Returns the services list of one registration entry by reflection, or null on any failure.
     * The caller checks for null before testing for data or voice.
     */
    private List<Integer> getAvailableServices(Object networkRegistrationInfo) {
        List<Integer> result = null;
        try {
            Method getAvailableServicesMethod = networkRegistrationInfo.getClass().getDeclaredMethod("getAvailableServices", (Class[]) null);
            getAvailableServicesMethod.setAccessible(true);
            result = (List<Integer>) getAvailableServicesMethod.invoke(networkRegistrationInfo, (Object[]) null);
        } catch (Exception e) {
            Log.w(TAG, "Failed to get available services list from NetworkRegistrationInfo:\n" + e.toString());
        }
        return result;
    }

    /**
     * Returns the transport type by reflection, or 0 on failure. 0 never equals
     * AccessNetworkConstants.TRANSPORT_TYPE_WWAN, so a failed lookup makes the caller ignore the
     * entry.
     */
    private int getTransportType(Object networkRegistrationInfo) {
        int result = 0;
        try {
            Method getAvailableServicesMethod = networkRegistrationInfo.getClass().getDeclaredMethod("getTransportType", (Class[]) null);
            getAvailableServicesMethod.setAccessible(true);
            result = (int) getAvailableServicesMethod.invoke(networkRegistrationInfo, (Object[]) null);
        } catch (Exception e) {
            Log.w(TAG, "Failed to get transport type from NetworkRegistrationInfo:\n" + e.toString());
        }
        return result;
    }

    /**
     * Unlike the other reflection helpers, this one lets the exception through, so the caller can
     * switch to parsing the entry's string form.
     */
    private boolean isInService(Object networkRegistrationInfo) throws Exception {
        Method getAvailableServicesMethod = networkRegistrationInfo.getClass().getDeclaredMethod("isInService", (Class[]) null);
        getAvailableServicesMethod.setAccessible(true);
        return (boolean) getAvailableServicesMethod.invoke(networkRegistrationInfo, (Object[]) null);
    }

    /**
     * Returns the entry's cell identity by reflection, or null on failure. handleCellIdentity
     * turns null into an empty cell code.
     */
    private CellIdentity getCellIdentity(Object networkRegistrationInfo) {
        CellIdentity result = null;
        try {
            Method getAvailableServicesMethod = networkRegistrationInfo.getClass().getDeclaredMethod("getCellIdentity", (Class[]) null);
            getAvailableServicesMethod.setAccessible(true);
            result = (CellIdentity) getAvailableServicesMethod.invoke(networkRegistrationInfo, (Object[]) null);
        } catch (Exception e) {
            Log.w(TAG, "Failed to get cell identity from NetworkRegistrationInfo:\n" + e.toString());
        }
        return result;
    }

    /**
     * Puts all four 5G and carrier aggregation values back to unknown. Service state handlers call
     * it when no data entry could be parsed.
     */
    private void set5GAndCarrierAggregationInfoToUnknown() {
        nrAvailable = -1;
        enDcAvailable = -1;
        carrierAggregation = -1;
        nrState = "";
    }

    /**
     * Reads the entry's data-specific info by reflection and parses text from both toString forms.
     * Carrier aggregation comes from the data info, falling back to the entry text. NR and EN-DC
     * availability come from the data info, and nrState from the entry. If the data info is null,
     * those three values become -1. Returns true unless something throws.
     */
    private boolean set5GAndCarrierAggregationInfo(Object networkRegistrationInfo) {
        boolean executed = false;
        try {
            Method getDataSpecificInfoMethod = networkRegistrationInfo.getClass().getDeclaredMethod("getDataSpecificInfo", (Class[]) null);
            getDataSpecificInfoMethod.setAccessible(true);
            Object dataSpecificInfo = getDataSpecificInfoMethod.invoke(networkRegistrationInfo, (Object[]) null);
            String dataSpecificInfoStr = null;
            if (dataSpecificInfo != null) {
                dataSpecificInfoStr = dataSpecificInfo.toString();
            }

            String networkRegistrationInfoStr = networkRegistrationInfo.toString();
            carrierAggregation = getState(dataSpecificInfoStr, "mIsUsingCarrierAggregation = ", "true");
            if (carrierAggregation == -1) {
                carrierAggregation = getState(networkRegistrationInfoStr, "isUsingCarrierAggregation=", "true");
            }
            nrAvailable = getState(dataSpecificInfoStr, "isNrAvailable = ", "true");
            enDcAvailable = getState(dataSpecificInfoStr, "isEnDcAvailable = ", "true");
            nrState = getNrState(networkRegistrationInfoStr);
            Log.d(TAG, "NR_STATE: " + nrState);
            executed = true;
        } catch (Exception e) {
            Log.w(TAG, "Failed to set carrier aggregation and 5G info:\n" + e.toString());
        }
        return executed;
    }

    /**
     * Builds the serving cell's MCC+MNC, for example "001" + "01" gives "00101". It stays "" for a
     * null or CDMA identity, and a null MCC or MNC string is joined as the text "null". The pair
     * is stored under data or voice, and other service types are ignored.
     */
    private void handleCellIdentity(CellIdentity cellIdentity, int serviceType, String networkOperator) {
        String cellMCCMNC = "";
        if (cellIdentity != null && !(cellIdentity instanceof CellIdentityCdma)) {
            if (cellIdentity instanceof CellIdentityGsm) {
                CellIdentityGsm gsm = (CellIdentityGsm)cellIdentity;
                cellMCCMNC = gsm.getMccString() + gsm.getMncString();
            } else if (cellIdentity instanceof CellIdentityWcdma) {
                CellIdentityWcdma wcdma = (CellIdentityWcdma)cellIdentity;
                cellMCCMNC = wcdma.getMccString() + wcdma.getMncString();
            } else if (cellIdentity instanceof CellIdentityLte) {
                CellIdentityLte lte = (CellIdentityLte)cellIdentity;
                cellMCCMNC = lte.getMccString() + lte.getMncString();
            } else if (cellIdentity instanceof CellIdentityNr) {
                CellIdentityNr nr = (CellIdentityNr)cellIdentity;
                cellMCCMNC = nr.getMccString() + nr.getMncString();
            } else if (cellIdentity instanceof CellIdentityTdscdma) {
                CellIdentityTdscdma tdScdma = (CellIdentityTdscdma)cellIdentity;
                cellMCCMNC = tdScdma.getMccString() + tdScdma.getMncString();
            }
        }

        if (serviceType == NetworkRegistrationInfo.SERVICE_TYPE_DATA) {
            dataMCCMNC = networkOperator;
            dataCellMCCMNC = cellMCCMNC;
        } else if (serviceType == NetworkRegistrationInfo.SERVICE_TYPE_VOICE) {
            voiceMCCMNC = networkOperator;
            voiceCellMCCMNC = cellMCCMNC;
        }
    }

    /**
     * Android 10 path. For each entry, isInService is read by reflection. If that throws, only
     * WWAN entries are kept and DATA or VOICE is looked for in the text after
     * "availableServices=", up to the first "]"; that route never sets 5G info. Otherwise an entry
     * counts only when in service and on WWAN. Services not found clear their operator codes
     * afterwards.
     */
    private void handleServiceStateOnAndroid10(ServiceState serviceState) {
        boolean set5GAndCAInfo = false;
        boolean dataDetected = false;
        boolean voiceDetected = false;

        List<Object> networkRegistrationInfoList = getNetworkRegistrationInfoList(serviceState);
        if (networkRegistrationInfoList != null) {
            for (Object networkRegistrationInfo: networkRegistrationInfoList) {
                if (networkRegistrationInfo == null) {
                    continue;
                }
                boolean isInService;
                boolean failedToGetIsInServiceInfoWithReflection = false;
                try {
                    isInService = isInService(networkRegistrationInfo);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to get isInService info with reflection:\n" + e.toString());
                    isInService = false;
                    failedToGetIsInServiceInfoWithReflection = true;
                }

                if (failedToGetIsInServiceInfoWithReflection) {
                    String networkRegistrationInfoStr = networkRegistrationInfo.toString();
                    if (!networkRegistrationInfoStr.contains("transportType=WWAN")) {
                        Log.d(TAG, "Not WWAN");
                        continue;
                    } else {
                        Log.d(TAG, "WWAN");
                    }

                    // Fall back to parsing the available services from the string form
                    CellIdentity cellIdentity = getCellIdentity(networkRegistrationInfo);

                    String availableServicesSubString = "availableServices=";
                    String availableServicesStr;
                    int availableServicesStartIndex = networkRegistrationInfoStr.indexOf(availableServicesSubString);

                    // indexOf gives -1 when the key is absent, so such entries add nothing. For
                    // example "availableServices=[VOICE, DATA]" is cut to
                    // "availableServices=[VOICE, DATA", which contains both names.
                    if (availableServicesStartIndex > 0) {
                        availableServicesStr = networkRegistrationInfoStr.substring(availableServicesStartIndex);
                        int availableServicesEndIndex = availableServicesStr.indexOf("]");

                        if (availableServicesEndIndex > 0) {
                            availableServicesStr = availableServicesStr.substring(0, availableServicesEndIndex);
                            if (availableServicesStr.contains("DATA")) {
                                dataDetected = true;
                                handleCellIdentity(cellIdentity, NetworkRegistrationInfo.SERVICE_TYPE_DATA, "");
                            }
                            if (availableServicesStr.contains("VOICE")) {
                                voiceDetected = true;
                                handleCellIdentity(cellIdentity, NetworkRegistrationInfo.SERVICE_TYPE_VOICE, "");
                            }
                        }
                    }
                    continue;
                }

                List<Integer> availableServices = getAvailableServices(networkRegistrationInfo);
                int transportType = getTransportType(networkRegistrationInfo);
                CellIdentity cellIdentity = getCellIdentity(networkRegistrationInfo);
                Log.d(TAG, "Is in service: " + isInService + ", transport type: " +  transportType);
                if (isInService && transportType == AccessNetworkConstants.TRANSPORT_TYPE_WWAN) {
                    if (availableServices != null) {
                        if (availableServices.contains(NetworkRegistrationInfo.SERVICE_TYPE_DATA)) {
                            dataDetected = true;
                            // The flag is assigned, not combined, so the outcome of the last data
                            // entry decides whether the values are reset to unknown after the
                            // loop.
                            set5GAndCAInfo = set5GAndCarrierAggregationInfo(networkRegistrationInfo);
                            handleCellIdentity(cellIdentity, NetworkRegistrationInfo.SERVICE_TYPE_DATA, "");
                        }
                    }
                    if (availableServices != null) {
                        if (availableServices.contains(NetworkRegistrationInfo.SERVICE_TYPE_VOICE)) {
                            voiceDetected = true;
                            handleCellIdentity(cellIdentity, NetworkRegistrationInfo.SERVICE_TYPE_VOICE, "");
                        }
                    }
                }
            }
        }

        if (!set5GAndCAInfo) {
            set5GAndCarrierAggregationInfoToUnknown();
        }

        if (!voiceDetected) {
            voiceMCCMNC = "";
            voiceCellMCCMNC = "";
        }
        if (!dataDetected) {
            dataMCCMNC = "";
            dataCellMCCMNC = "";
        }

        Log.d(TAG, "nrAvailable: " + nrAvailable + ", enDcAvailable: " + enDcAvailable + ", carrierAggregation: " + carrierAggregation + ", nrState: " + nrState);
        Log.d(TAG, "dataMCCMNC: " + dataMCCMNC + ", dataCellMCCMNC: " + dataCellMCCMNC + ", voiceMCCMNC: " +  voiceMCCMNC + ", voiceCellMCCMNC: " + voiceCellMCCMNC);
    }

    /**
     * Android 11 and later, using the public API. Only registered WWAN entries count, and the
     * registered PLMN becomes the network code. Because of the short-circuit OR, 5G info is parsed
     * from the first data entry that succeeds, and later data entries skip the parsing.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    @SuppressLint("NewApi")
    void handleServiceStateOnAndroid11(ServiceState serviceState) {
        boolean set5GAndCAInfo = false;
        boolean voiceDetected = false;
        boolean dataDetected = false;

        List<NetworkRegistrationInfo> networkRegistrationInfoList = serviceState.getNetworkRegistrationInfoList();
        if (networkRegistrationInfoList != null) {
            for (NetworkRegistrationInfo networkRegistrationInfo: networkRegistrationInfoList) {
                Log.d(TAG, networkRegistrationInfo.toString());
                boolean registered = networkRegistrationInfo.isRegistered();
                int transportType = networkRegistrationInfo.getTransportType();
                if(registered && transportType == AccessNetworkConstants.TRANSPORT_TYPE_WWAN) {
                    int accessNetworkTechnology = networkRegistrationInfo.getAccessNetworkTechnology();
                    String registeredPlmn = networkRegistrationInfo.getRegisteredPlmn();
                    Log.d(TAG, "NetworkRegistrationInfo{" +
                            " registered:" + registered +
                            ", transportType:" + transportType +
                            ", accessNetworkTechnology:" + accessNetworkTechnology +
                            ", registeredPlmn:" + registeredPlmn);
                    List<Integer> availableServices = networkRegistrationInfo.getAvailableServices();
                    CellIdentity cellIdentity = networkRegistrationInfo.getCellIdentity();
                    if(availableServices.contains(NetworkRegistrationInfo.SERVICE_TYPE_DATA)) {
                        dataDetected = true;
                        handleCellIdentity(cellIdentity, NetworkRegistrationInfo.SERVICE_TYPE_DATA,
                                registeredPlmn);
                        set5GAndCAInfo = set5GAndCAInfo || set5GAndCarrierAggregationInfo(networkRegistrationInfo);
                    }
                    if (availableServices.contains(NetworkRegistrationInfo.SERVICE_TYPE_VOICE)) {
                        voiceDetected = true;
                        handleCellIdentity(cellIdentity, NetworkRegistrationInfo.SERVICE_TYPE_VOICE,
                                registeredPlmn);
                    }
                }
            }
        }

        if (!set5GAndCAInfo) {
            set5GAndCarrierAggregationInfoToUnknown();
        }

        if (!voiceDetected) {
            voiceMCCMNC = "";
            voiceCellMCCMNC = "";
        }
        if (!dataDetected) {
            dataMCCMNC = "";
            dataCellMCCMNC = "";
        }

        Log.d(TAG, "nrAvailable: " + nrAvailable + ", enDcAvailable: " + enDcAvailable + ", carrierAggregation: " + carrierAggregation + ", nrState: " + nrState);
        Log.d(TAG, "dataMCCMNC: " + dataMCCMNC + ", dataCellMCCMNC: " + dataCellMCCMNC + ", voiceMCCMNC: " +  voiceMCCMNC + ", voiceCellMCCMNC: " + voiceCellMCCMNC);
    }

    /**
     * Filled by the report methods during a pass and cleared at the start of the next one.
     * reportRadios picks primary and secondary cells from it for NetInfo.
     */
    private List<ConnectionInfo> connectionInfoList;

    /**
     * Snapshot of one cell for NetInfo. Construction goes through update, so a new entry always
     * has updated set to true.
     */
    private class ConnectionInfo {
        int areaCode;
        long cellId;
        int netType;
        int arfcn;
        int asu;
        String mcc;
        String mnc;
        boolean primaryCell, updated;

        ConnectionInfo(int areaCode, long cellId, int netType, int arfcn, int asu, String mcc, String mnc, boolean primaryCell) {
            this.update(areaCode, cellId, netType, arfcn, asu, mcc, mnc, primaryCell);
        }

        void update(int areaCode, long cellId, int netType, int arfcn, int asu, String mcc, String mnc, boolean primaryCell) {
            updated = true;
            this.areaCode = areaCode;
            this.cellId = cellId;
            this.netType = netType;
            this.arfcn = arfcn;
            this.asu = asu;
            this.mcc = mcc;
            this.mnc = mnc;
            this.primaryCell = primaryCell;
        }

        /**
         * Puts the entry back to unknown values: MAX_VALUE for numeric identifiers and strength, 0
         * for net type, and empty codes.
         */
        void reset() {
            updated = false;
            areaCode = Integer.MAX_VALUE;
            cellId = Long.MAX_VALUE;
            netType = 0;
            arfcn = Integer.MAX_VALUE;
            asu = Integer.MAX_VALUE;
            mcc = "";
            mnc = "";
            primaryCell = false;
        }
    }

    /**
     * Handles NR that appears only in the signal strength, with no NR CellInfo, and always returns
     * true. radioNr is filled from the strength and NetInfo. A session slot is added only when it
     * differs from the slot before it. An equal sample is marked reported and the counter is not
     * moved, so the next sample overwrites that slot.
     */
    private boolean report(CellSignalStrengthNr cellSignalStrengthNr, List<Radio> radiosToReport, List<Radio> sessionRadiosToReport, long cellInfoTimeStamp, long signalStrengthTimeStamp, boolean report) {
        if (firstNRRadioDetected == 0) {
            firstNRRadioDetected = cellInfoTimeStamp;
            firstNRRadioDetectedDateString = Util.getUTCDateStringFromMicros(cellInfoTimeStamp);
            Util.setRadioInfoPref("NR", cellInfoTimeStamp);
        }
        RadioNr sessionRadio = null;
        int netType = getNetType();
        radioNr.connectionNumber = -1;
        radioNr.registered = true;
        // Session slots are filled only during a session and, when Wi-Fi was connected at the
        // start, only if cellNetType is 18.
        if (sessionId > -1 && (!wifiUpdatedOnSessionStart || cellNetType == 18)) {
            if (sessionNrRadioCount < MAX_SESSION_RADIOS) {
                sessionRadio = sessionRadioNrArray[sessionNrRadioCount];
                sessionRadio.sessionNumber = sessionId;
                sessionRadio.registered = true;
            }
        }
        setRadioValues(radioNr, netType, cellInfoTimeStamp, cellSignalStrengthNr, signalStrengthTimeStamp);
        if (sessionRadio != null) {
            setRadioValues(sessionRadio, netType, cellInfoTimeStamp, cellSignalStrengthNr, signalStrengthTimeStamp);
            if (sessionNrRadioCount > 0) {
                // Example: with three slots filled, slot 3 is written; if it equals slot 2 it is
                // not added and the count stays 3, so slot 3 is written again next time.
                if (sessionRadioNrArray[sessionNrRadioCount - 1].equals(sessionRadio)) {
                    sessionRadio.reported = true;
                } else {
                    sessionRadiosToReport.add(sessionRadio);
                    sessionNrRadioCount++;
                }
            } else {
                sessionRadiosToReport.add(sessionRadio);
                sessionNrRadioCount++;
            }

        }

        if (report) {
            radiosToReport.add(radioNr);
        }
        return true;
    }

    /**
     * Cell bandwidths from the last ServiceState, in kHz as ServiceState.getCellBandwidths reports
     * them. Copied into registered LTE and NR radios, and set to null when the periodic
     * re-registration hits a SecurityException.
     */
    int[] bandwidths;

    /**
     * Copies up to five band numbers and ignores the rest. For example {3, 7} sets band1 = 3 and
     * band2 = 7 and leaves bands 3 to 5 at -1. A null array leaves all five at -1.
     */
    private void setBands(int[] bandArray, Radio radio) {
        radio.cellBand1 = -1;
        radio.cellBand2 = -1;
        radio.cellBand3 = -1;
        radio.cellBand4 = -1;
        radio.cellBand5 = -1;

        if (bandArray == null) {
            return;
        }

        if (bandArray.length >= 1) {
            radio.cellBand1 = bandArray[0];
        }
        if (bandArray.length >= 2) {
            radio.cellBand2 = bandArray[1];
        }
        if (bandArray.length >= 3) {
            radio.cellBand3 = bandArray[2];
        }
        if (bandArray.length >= 4) {
            radio.cellBand4 = bandArray[3];
        }
        if (bandArray.length >= 5) {
            radio.cellBand5 = bandArray[4];
        }
    }

    /**
     * getBands exists from API 30. Below that the band fields of the radio are left as they were.
     */
    private void setBands(CellIdentityNr cellIdentityNr, Radio radio) {
        if (Build.VERSION.SDK_INT < 30) {
            return;
        }
        int[] bandArray = cellIdentityNr.getBands();
        setBands(bandArray, radio);
    }

    /**
     * Same API 30 limit for LTE: on older releases the radio's band fields keep whatever values
     * they already had.
     */
    private void setBands(CellIdentityLte cellIdentityLte, Radio radio) {
        if (Build.VERSION.SDK_INT < 30) {
            return;
        }
        int[] bandArray = cellIdentityLte.getBands();
        setBands(bandArray, radio);
    }

    /**
     * Fills an NR radio from its CellInfo. A registered radio takes the strength from that
     * CellInfo; an unregistered one takes the latest NR strength from onSignalStrengthsChanged and
     * keeps old values when that is null. PCI goes into cellId and TAC into areaCode, and the
     * timestamp is then replaced by the CellInfo time.
     */
    private void setRadioValues(RadioNr radioNr, int netType, long cellInfoTimestamp, String networkMCC, String networkMNC, CellIdentityNr cellIdentityNr, CellInfoNr cellInfoNr, int connectionNumber, boolean connected) {
        CellSignalStrengthNr cellSignalStrengthNr = null;
        if (radioNr.registered) {
            cellSignalStrengthNr = (CellSignalStrengthNr) cellInfoNr.getCellSignalStrength();
        } else {
            cellSignalStrengthNr = this.cellSignalStrengthNr;
        }
        if (cellSignalStrengthNr != null) {
            setValuesFromSignalStrength(radioNr, cellSignalStrengthNr);
        }
        setRadioValues(radioNr, netType, cellInfoTimestamp, networkMCC, networkMNC, cellIdentityNr.getPci(), cellIdentityNr.getTac(), connectionNumber);

        radioNr.nci = cellIdentityNr.getNci();
        radioNr.nrarfcn = cellIdentityNr.getNrarfcn();
        radioNr.pci = cellIdentityNr.getPci();
        setBands(cellIdentityNr, radioNr);

        radioNr.cellInfoTimestamp = Time.getCellInfoWallClockTimeInMicros(cellInfoNr);

        setFirstRadioDetectedInfo(radioNr);
    }

    /**
     * Handles one NR CellInfo and always returns true. It records the first standalone NR sighting
     * and takes a session slot without any duplicate check. For the first reported cell of a pass
     * it adds a ConnectionInfo, sets NetInfo.nrState to "SA", and reports 5G-SA with SS-RSRP to
     * the listener and the notification.
     */
    private boolean report(CellInfoNr cellInfoNr, boolean registered, List<Radio> radiosToReport, List<Radio> sessionRadiosToReport, boolean cellInfoUpdated, int cellInfoCount, int netType, long cellInfoTimestamp, boolean report) {
        Log.d(TAG, "Reporting Radio NR, net type: " + netType + ", displayInfo: " + displayInfo);
        Log.d(TAG, cellInfoNr.toString());
        RadioNr sessionRadio = null;
        if (firstNRSARadioDetected == 0) {
            firstNRSARadioDetected = cellInfoTimestamp;
            firstNRSARadioDetectedDateString = Util.getUTCDateStringFromMicros(cellInfoTimestamp);
            Util.setRadioInfoPref("NRSA", cellInfoTimestamp);
        }
        CellIdentityNr cellIdentityNr = (CellIdentityNr)cellInfoNr.getCellIdentity();
        String networkMCC = cellIdentityNr.getMccString();
        String networkMNC = cellIdentityNr.getMncString();
        // The match is tried with the polled net type, then with displayInfo. A match on
        // displayInfo replaces cellNetType and the net type written into the radio. The result is
        // overridden on the next line, so only this side effect carries through.
        boolean suitableRadio = isActiveDataRadio(networkMCC, networkMNC, netType, RAT_NR);
        if (!suitableRadio) {
            suitableRadio = isActiveDataRadio(networkMCC, networkMNC, displayInfo, RAT_NR);
            if (suitableRadio) {
                cellNetType = displayInfo;
                netType = cellNetType;
                refreshLastNetworkType(cellNetType);
            }
        }
        suitableRadio = true; // PASSTHROUGH MODE
        radioNr.registered = registered;
        if (sessionId > -1 && suitableRadio && sessionNrRadioCount < MAX_SESSION_RADIOS) {
            sessionRadio = sessionRadioNrArray[sessionNrRadioCount];
            sessionRadio.sessionNumber = sessionId;
            sessionRadio.registered = true;
            sessionNrRadioCount++;
            sessionRadiosToReport.add(sessionRadio);
        }
        setRadioValues(radioNr, netType, cellInfoTimestamp, networkMCC, networkMNC, cellIdentityNr, cellInfoNr, cellInfoCount, suitableRadio);
        if (sessionRadio != null) {
            setRadioValues(sessionRadio, netType, cellInfoTimestamp, networkMCC, networkMNC, cellIdentityNr, cellInfoNr, cellInfoCount, suitableRadio);
        }
        latestRadio = radioNr;
        lastRadioUpdateTime = cellInfoTimestamp;
        resetBandwidthInfo(radioNr);
        // Fills up to five bandwidths and their sum. For example {20000, 10000} gives 20000 and
        // 10000, a sum of 30000 and a count of 2. Six entries give a count of 6 with only the
        // first five summed.
        if (bandwidths != null && suitableRadio) {
            if (bandwidths.length > 0) {
                radioNr.bandwidth1 = bandwidths[0];
                radioNr.bandwidthSum = radioNr.bandwidth1;
            }
            if (bandwidths.length > 1) {
                radioNr.bandwidth2 = bandwidths[1];
                radioNr.bandwidthSum += radioNr.bandwidth2;
            }
            if (bandwidths.length > 2) {
                radioNr.bandwidth3 = bandwidths[2];
                radioNr.bandwidthSum += radioNr.bandwidth3;
            }
            if (bandwidths.length > 3) {
                radioNr.bandwidth4 = bandwidths[3];
                radioNr.bandwidthSum += radioNr.bandwidth4;
            }
            if (bandwidths.length > 4) {
                radioNr.bandwidth5 = bandwidths[4];
                radioNr.bandwidthSum += radioNr.bandwidth5;
            }
        }
        radioNr.bandwidthCount = (bandwidths != null && suitableRadio) ? bandwidths.length : -1;

        // 1 for the primary serving cell, 0 for a secondary serving cell, and -1 for any other
        // connection status.
        int connectionStatus = cellInfoNr.getCellConnectionStatus();
        switch (connectionStatus) {
            case CellInfo.CONNECTION_PRIMARY_SERVING:
                radioNr.primaryCell = 1;
                break;
            case CellInfo.CONNECTION_SECONDARY_SERVING:
                radioNr.primaryCell = 0;
                break;
            default:
                radioNr.primaryCell = -1;
                break;
        }

        Log.d(TAG, "Radio NR, should report: " + suitableRadio + ", cell info updated: " + cellInfoUpdated + ", report: " + report + ", registered: " + registered);
        // cellInfoUpdated is still false only for the first cell reported in the pass, so a single
        // cell drives NetInfo and the network-type notification.
        if (suitableRadio && !cellInfoUpdated) {
            connectionInfoList.add(new ConnectionInfo(radioNr.areaCode, radioNr.nci, radioNr.netType, radioNr.nrarfcn, radioNr.asu, networkMCC, networkMNC, false));
            NetInfo.nrState = "SA";
            sdkInternalListener.onNetworkInfoUpdated(NETWORK_TYPE_5G_SA, radioNr.ssRsrp);
            NotificationLogic.updateNetworkInfo(NETWORK_TYPE_5G_SA, radioNr.ssRsrp);
        }

        if (report) {
            radiosToReport.add(radioNr);
        }

        // Logs the cell with the current good location, at most once a second unless
        // shouldLogRadio's aggressive-mode clause applies.
        logRadio(radioNr, locationLogic.getGoodLocation());

        return suitableRadio;
    }

    /**
     * Sets every bandwidth field to -1, so a radio that gets no bandwidth list in this pass shows
     * none.
     */
    private void resetBandwidthInfo(Radio radio) {
        radio.bandwidth1 = -1;
        radio.bandwidth2 = -1;
        radio.bandwidth3 = -1;
        radio.bandwidth4 = -1;
        radio.bandwidth5 = -1;
        radio.bandwidthSum = -1;
        radio.bandwidthCount = -1;
    }

    /**
     * Copies the CSI and SS values, ASU, level and dBm. With a null strength every field becomes
     * Integer.MAX_VALUE, the same value Android uses for an unavailable measurement.
     */
    private RadioNr setValuesFromSignalStrength(RadioNr radioNr, CellSignalStrengthNr cellSignalStrengthNr) {
        if (cellSignalStrengthNr != null) {
            radioNr.csiRsrp = cellSignalStrengthNr.getCsiRsrp();
            radioNr.csiRsrq = cellSignalStrengthNr.getCsiRsrq();
            radioNr.csiSinr = cellSignalStrengthNr.getCsiSinr();
            radioNr.ssRsrp = cellSignalStrengthNr.getSsRsrp();
            radioNr.ssRsrq = cellSignalStrengthNr.getSsRsrq();
            radioNr.ssSinr = cellSignalStrengthNr.getSsSinr();
            radioNr.asu = cellSignalStrengthNr.getAsuLevel();
            radioNr.signalStrength = cellSignalStrengthNr.getLevel();
            radioNr.dbm = cellSignalStrengthNr.getDbm();
        } else {
            radioNr.csiRsrp = Integer.MAX_VALUE;
            radioNr.csiRsrq = Integer.MAX_VALUE;
            radioNr.csiSinr = Integer.MAX_VALUE;
            radioNr.ssRsrp = Integer.MAX_VALUE;
            radioNr.ssRsrq = Integer.MAX_VALUE;
            radioNr.ssSinr = Integer.MAX_VALUE;
            radioNr.asu = Integer.MAX_VALUE;
            radioNr.signalStrength = Integer.MAX_VALUE;
            radioNr.dbm = Integer.MAX_VALUE;
        }
        return radioNr;
    }

    /**
     * Fills an NR radio from signal strength alone, without a cell identity, so the cell MCC and
     * MNC are empty. The cell info time is replaced only when signalStrengthTimestamp is above 0,
     * which it is only on API 30 and later.
     */
    private void setRadioValues(RadioNr radioNr, int netType, long cellInfoTimestamp, CellSignalStrengthNr cellSignalStrengthNr, long signalStrengthTimestamp) {
        radioNr.reported = false;
        radioNr.netType = netType;
        radioNr.timeStamp = cellInfoTimestamp;
        setLocation(radioNr, null);
        setValuesFromSignalStrength(radioNr, cellSignalStrengthNr);
        radioNr.networkMCC = NetInfo.netMcc;
        radioNr.networkMNC = NetInfo.netMnc;
        radioNr.subscriberMCC = NetInfo.subMcc;
        radioNr.subscriberMNC = NetInfo.subMnc;
        if (signalStrengthTimestamp > 0) {
            radioNr.cellInfoTimestamp = signalStrengthTimestamp;
        }
        radioNr.displayInfo = displayInfo;
        radioNr.overrideDisplayInfo = overrideDisplayInfo;
        radioNr.cellMCC = "";
        radioNr.cellMNC = "";
        setFirstRadioDetectedInfo(radioNr);
    }

    /**
     * Last valid strength per technology from onSignalStrengthsChanged. Each is set to null when
     * the latest update had no valid entry for that technology, so a report pass never uses a
     * stale value from an earlier update.
     */
    CellSignalStrengthNr cellSignalStrengthNr = null;
    CellSignalStrengthLte cellSignalStrengthLte = null;
    CellSignalStrengthGsm cellSignalStrengthGsm = null;
    CellSignalStrengthWcdma cellSignalStrengthWcdma = null;

    /**
     * Fills an LTE radio: CI goes into cellId and TAC into areaCode. The base station is CI >> 8
     * and the sector is CI & 0xff; for example CI 0x1A2B3C (1,715,004) gives base station 6699 and
     * sector 60. When CI is unknown, both become MAX_VALUE.
     */
    private void setRadioValues(RadioLte radioLte, int netType, long cellInfoTimestamp, String networkMCC, String networkMNC, CellIdentityLte cellIdentityLte, CellInfoLte cellInfoLte, int connectionNumber, boolean suitableRadio) {
        CellSignalStrengthLte cellSignalStrength;
        setRadioValues(radioLte, netType, cellInfoTimestamp, networkMCC, networkMNC, cellIdentityLte.getCi(), cellIdentityLte.getTac(), connectionNumber);
        radioLte.earfcn = cellIdentityLte.getEarfcn();
        setLocation(radioLte, null);
        if (radioLte.cellId < Integer.MAX_VALUE) {
            radioLte.baseStationId = radioLte.cellId >> 8;
            radioLte.sectorId = radioLte.cellId & 0xff;
        } else {
            radioLte.baseStationId = Integer.MAX_VALUE;
            radioLte.sectorId = Integer.MAX_VALUE;
        }

        cellSignalStrength = cellInfoLte.getCellSignalStrength();
        radioLte.signalStrength = cellSignalStrength.getLevel();
        radioLte.dbm = cellSignalStrength.getDbm();
        radioLte.asu = cellSignalStrength.getAsuLevel();

        radioLte.timingAdvance = cellSignalStrength.getTimingAdvance();
        radioLte.rsrp = cellSignalStrength.getRsrp();
        radioLte.rsrq = cellSignalStrength.getRsrq();
        radioLte.rssnr = cellSignalStrength.getRssnr();
        radioLte.cqi = cellSignalStrength.getCqi();
        radioLte.rssi = cellSignalStrength.getRssi();

        // Fill in missing values of the registered cell from the latest signal strength update
        if (radioLte.registered) {
            if (cellSignalStrengthLte != null && suitableRadio) {
                if (radioLte.rsrq == Integer.MAX_VALUE) {
                    radioLte.rsrq = cellSignalStrengthLte.getRsrq();
                }
                if (radioLte.asu == Integer.MAX_VALUE) {
                    radioLte.asu = cellSignalStrengthLte.getAsuLevel();
                }
                if (radioLte.timingAdvance == Integer.MAX_VALUE) {
                    radioLte.timingAdvance = cellSignalStrengthLte.getTimingAdvance();
                }
                if (radioLte.rssnr == Integer.MAX_VALUE) {
                    radioLte.rssnr = cellSignalStrengthLte.getRssnr();
                }
                if (radioLte.cqi == Integer.MAX_VALUE) {
                    radioLte.cqi = cellSignalStrengthLte.getCqi();
                }
                if (radioLte.rssi == Integer.MAX_VALUE) {
                    radioLte.rssi = cellSignalStrengthLte.getRssi();
                }
            }
        }

        radioLte.netType = netType;
        radioLte.endcAvailable = enDcAvailable;
        radioLte.nrAvailable = nrAvailable;
        // Carrier aggregation applies only to the registered cell; neighbours get -1.
        radioLte.carrierAggregation = (radioLte.registered ? carrierAggregation : -1);
        radioLte.cellInfoTimestamp = Time.getCellInfoWallClockTimeInMicros(cellInfoLte);

        // The single bandwidth from the cell identity is stored apart from the ServiceState list,
        // which registered cells alone receive.
        radioLte.bandwidth = cellIdentityLte.getBandwidth();
        resetBandwidthInfo(radioLte);
        if (bandwidths != null && suitableRadio && radioLte.registered) {
            if (bandwidths.length > 0) {
                radioLte.bandwidth1 = bandwidths[0];
                radioLte.bandwidthSum = radioLte.bandwidth1;
            }
            if (bandwidths.length > 1) {
                radioLte.bandwidth2 = bandwidths[1];
                radioLte.bandwidthSum += radioLte.bandwidth2;
            }
            if (bandwidths.length > 2) {
                radioLte.bandwidth3 = bandwidths[2];
                radioLte.bandwidthSum += radioLte.bandwidth3;
            }
            if (bandwidths.length > 3) {
                radioLte.bandwidth4 = bandwidths[3];
                radioLte.bandwidthSum += radioLte.bandwidth4;
            }
            if (bandwidths.length > 4) {
                radioLte.bandwidth5 = bandwidths[4];
                radioLte.bandwidthSum += radioLte.bandwidth5;
            }
        }
        radioLte.bandwidthCount = (bandwidths != null && suitableRadio && radioLte.registered) ? bandwidths.length : -1;
        setBands(cellIdentityLte, radioLte);

        int connectionStatus = cellInfoLte.getCellConnectionStatus();
        switch (connectionStatus) {
            case CellInfo.CONNECTION_PRIMARY_SERVING:
                radioLte.primaryCell = 1;
                break;
            case CellInfo.CONNECTION_SECONDARY_SERVING:
                radioLte.primaryCell = 0;
                break;
            default:
                radioLte.primaryCell = -1;
                break;
        }

        radioLte.pci = cellIdentityLte.getPci();

        setFirstRadioDetectedInfo(radioLte);
    }

    private static final String REPORT_STATUS_TAG = "LTEReportStatus";

    /**
     * Handles one LTE CellInfo and always returns true, with the same suitability check and
     * session-slot steps as NR. For the first reported cell of a pass it picks the label: "4G(5G)"
     * when NR state is CONNECTED with no NR strength, "5G-NSA" with NR strength (using SS-RSRP),
     * and otherwise "4G" (using LTE RSRP).
     */
    @SuppressLint("MissingPermission")
    private boolean report(CellInfoLte cellInfoLte, boolean registered, List<Radio> radiosToReport, List<Radio> sessionRadiosToReport, CellSignalStrengthNr cellSignalStrengthNr, boolean cellInfoUpdated, int cellInfoCount, int netType, long cellInfoTimestamp, boolean report) {
        Log.d(REPORT_STATUS_TAG, "Reporting Radio LTE, net type: " + netType + ", displayInfo: " + displayInfo);
        if (firstLTERadioDetected == 0) {
            firstLTERadioDetected = cellInfoTimestamp;
            firstLTERadioDetectedDateString = Util.getUTCDateStringFromMicros(cellInfoTimestamp);
            Util.setRadioInfoPref("LTE", cellInfoTimestamp);
        }

        long cellInfoTimestampFromAPI;
        if (Build.VERSION.SDK_INT < 30) {
            cellInfoTimestampFromAPI = cellInfoLte.getTimeStamp() / 1000000;
        } else {
            cellInfoTimestampFromAPI = cellInfoLte.getTimestampMillis();
        }

        Log.d(REPORT_STATUS_TAG, "CellInfo:\n" + cellInfoLte);

        RadioLte sessionRadio = null;
        CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
        String networkMCC = cellIdentityLte.getMccString();
        String networkMNC = cellIdentityLte.getMncString();
        Log.d(REPORT_STATUS_TAG, "Registered: " + registered + " - Cell mcc: " + networkMCC + ", mnc: " + networkMNC);
        boolean suitableRadio = isActiveDataRadio(networkMCC, networkMNC, netType, RAT_LTE);

        if (!suitableRadio) {
            suitableRadio = isActiveDataRadio(networkMCC, networkMNC, displayInfo, RAT_LTE);
            if (suitableRadio) {
                cellNetType = displayInfo;
                netType = cellNetType;
                refreshLastNetworkType(cellNetType);
            }
        }

        suitableRadio = true; // PASSTHROUGH mode
        radioLte.registered = registered;
        if (sessionId > -1 && suitableRadio && sessionLteRadioCount < MAX_SESSION_RADIOS) {
            sessionRadio = sessionRadioLteArray[sessionLteRadioCount];
            sessionRadio.sessionNumber = sessionId;
            sessionRadio.registered = true;
            sessionLteRadioCount++;
            sessionRadiosToReport.add(sessionRadio);
        }
        setRadioValues(radioLte, netType, cellInfoTimestamp, networkMCC, networkMNC, cellIdentityLte, cellInfoLte, cellInfoCount, suitableRadio);
        if (sessionRadio != null) {
            setRadioValues(sessionRadio, netType, cellInfoTimestamp, networkMCC, networkMNC, cellIdentityLte, cellInfoLte, cellInfoCount, suitableRadio);
        }
        latestRadio = radioLte;
        lastRadioUpdateTime = cellInfoTimestamp;
        Log.d(REPORT_STATUS_TAG, "Radio LTE, should report: " + suitableRadio + ", cell info updated: " + cellInfoUpdated + ", report: " + report + ", registered: " + registered);
        if (suitableRadio && !cellInfoUpdated) {
            connectionInfoList.add(new ConnectionInfo(radioLte.areaCode, radioLte.cellId, radioLte.netType, radioLte.earfcn, radioLte.asu, networkMCC, networkMNC, radioLte.primaryCell == 1));
            String networkType;
            if (NetInfo.nrState.equals("CONNECTED") && cellSignalStrengthNr == null) {
                networkType = NETWORK_TYPE_4G_5G;
            } else if (cellSignalStrengthNr != null) {
                networkType = NETWORK_TYPE_5G_NSA;
            } else {
                networkType = NETWORK_TYPE_4G;
            }
            int signalStrength = 1;
            switch (networkType) {
                case NETWORK_TYPE_5G_NSA:
                    signalStrength = cellSignalStrengthNr.getSsRsrp();
                    break;
                case NETWORK_TYPE_4G_5G:
                case NETWORK_TYPE_4G:
                    signalStrength = radioLte.rsrp;
                    break;
            }
            NotificationLogic.updateNetworkInfo(networkType, signalStrength, nrState);
            Log.d(REPORT_STATUS_TAG, "Signal strength: " + signalStrength);
            sdkInternalListener.onNetworkInfoUpdated(networkType, signalStrength, nrState);
        }

        Log.w(REPORT_STATUS_TAG, "LTE reported: " + report + " registered: " + registered);

        if (report) {
            radiosToReport.add(radioLte);
        }
        logRadio(radioLte, locationLogic.getGoodLocation());
        return suitableRadio;
    }

    /**
     * Common fields for every technology. reported is cleared so createReport can mark it again,
     * the cell codes come from the identity, and the network and subscriber codes come from
     * NetInfo as refreshed at the start of the pass.
     */
    private void setRadioValues(Radio radio, int netType, long cellInfoTimestamp, String networkMCC, String networkMNC, int cellId, int areaCode, int connectionNumber) {
        radio.reported = false;
        radio.netType = netType;
        radio.timeStamp = cellInfoTimestamp;
        radio.cellMCC = networkMCC;
        radio.cellMNC = networkMNC;
        radio.networkMCC = NetInfo.netMcc;
        radio.networkMNC = NetInfo.netMnc;
        radio.subscriberMCC = NetInfo.subMcc;
        radio.subscriberMNC = NetInfo.subMnc;
        radio.cellId = cellId;
        radio.areaCode = areaCode;
        radio.connectionNumber = connectionNumber;
        // displayInfo and overrideDisplayInfo come from listener callback onDisplayInfoChanged
        if (Build.VERSION.SDK_INT >= 30) {
            radio.setDisplayInfo(displayInfo, overrideDisplayInfo);
        }
        setLocation(radio, null);
    }

    /**
     * Fills a WCDMA radio. An unregistered cell uses its own strength. A registered cell uses the
     * separate WCDMA strength only within 15 s: an update at 1,000,000 ms against a cell time of
     * 1,010,000,000 µs (1,010,000 ms) differs by 10,000, so it is used. Otherwise all three
     * strength fields become MAX_VALUE.
     */
    private void setRadioValues(RadioWcdma radioWcdma, int netType, long cellInfoTimestamp, String networkMCC, String networkMNC, CellIdentityWcdma cellIdentityWcdma, CellInfoWcdma cellInfoWcdma, int connectionNumber, boolean suitableRadio) {
        setRadioValues(radioWcdma, netType, cellInfoTimestamp, networkMCC, networkMNC, cellIdentityWcdma.getCid(), cellIdentityWcdma.getLac(), connectionNumber);
        radioWcdma.uarfcn = cellIdentityWcdma.getUarfcn();
        radioWcdma.cellInfoTimestamp = Time.getCellInfoWallClockTimeInMicros(cellInfoWcdma);

        CellSignalStrengthWcdma cellSignalStrength = null;
        Log.d(TAG, "WCDMA signal strength updated on: " + cellSignalStrengthWcdmaUpdatedOn);
        Log.d(TAG, "WCDMA CellInfo timestamp: " + radioWcdma.cellInfoTimestamp / 1000);
        Log.d(TAG, "WCDMA timestamp difference: " + Math.abs(cellSignalStrengthWcdmaUpdatedOn - radioWcdma.cellInfoTimestamp / 1000));
        if (!radioWcdma.registered) {
            cellSignalStrength = cellInfoWcdma.getCellSignalStrength();
        } else if (this.cellSignalStrengthWcdma != null && suitableRadio && (Math.abs(cellSignalStrengthWcdmaUpdatedOn - radioWcdma.cellInfoTimestamp / 1000) < 15000)) {
            cellSignalStrength = this.cellSignalStrengthWcdma;
        }
        if (cellSignalStrength != null) {
            radioWcdma.signalStrength = cellSignalStrength.getLevel();
            radioWcdma.asu = cellSignalStrength.getAsuLevel();
            radioWcdma.receivePower = cellSignalStrength.getDbm();
        } else {
            radioWcdma.signalStrength = Integer.MAX_VALUE;
            radioWcdma.asu = Integer.MAX_VALUE;
            radioWcdma.receivePower = Integer.MAX_VALUE;
        }
        Log.d(TAG, "WCDMA receivePower: " + radioWcdma.receivePower);
        Log.d(TAG, "WCDMA asu: " + radioWcdma.asu);

        setFirstRadioDetectedInfo(radioWcdma);
    }

    /**
     * Handles one WCDMA CellInfo and always returns true. The registered cell's UARFCN is added to
     * uarfcnList when known. The first reported cell of the pass updates NetInfo and sends "3G"
     * with the received power to the listener. WCDMA is not logged through logRadio.
     */
    private boolean report(CellInfoWcdma cellInfoWcdma, boolean isPrimaryRadio, List<Radio> radiosToReport, List<Radio> sessionRadiosToReport, List<Integer> uarfcnList, boolean cellInfoUpdated, int cellInfoCount, int netType, long cellInfoTimestamp, boolean report) {
        Log.d(TAG, "Reporting Radio WCDMA, net type: " + netType + ", displayInfo: " + displayInfo);
        if (firstWCDMARadioDetected == 0) {
            firstWCDMARadioDetected = cellInfoTimestamp;
            firstWCDMARadioDetectedDateString = Util.getUTCDateStringFromMicros(cellInfoTimestamp);
            Util.setRadioInfoPref("WCDMA", cellInfoTimestamp);
        }

        RadioWcdma sessionRadio = null;
        CellIdentityWcdma cellIdentityWcdma = cellInfoWcdma.getCellIdentity();
        String networkMCC = cellIdentityWcdma.getMccString();
        String networkMNC = cellIdentityWcdma.getMncString();
        boolean suitableRadio = (isActiveDataRadio(networkMCC, networkMNC, netType, RAT_WCDMA));

        if (!suitableRadio) {
            suitableRadio = isActiveDataRadio(networkMCC, networkMNC, displayInfo, RAT_WCDMA);
            if (suitableRadio) {
                cellNetType = displayInfo;
                netType = cellNetType;
                refreshLastNetworkType(cellNetType);
            }
        }

        suitableRadio = true; // PASSTHROUGH mode

        radioWcdma.registered = isPrimaryRadio;
        if (sessionId > -1 && suitableRadio && sessionWcdmaRadioCount < MAX_SESSION_RADIOS) {
            sessionRadio = sessionRadioWcdmaArray[sessionWcdmaRadioCount];
            sessionRadio.sessionNumber = sessionId;
            sessionRadio.registered = true;
            sessionWcdmaRadioCount++;
            sessionRadiosToReport.add(sessionRadio);
        }

        setRadioValues(radioWcdma, netType, cellInfoTimestamp, networkMCC, networkMNC, cellIdentityWcdma, cellInfoWcdma, cellInfoCount, suitableRadio);
        if (radioWcdma.registered) {
            if (radioWcdma.uarfcn != Integer.MAX_VALUE) {
                uarfcnList.add(radioWcdma.uarfcn);
            }
        }
        if (sessionRadio != null) {
            setRadioValues(sessionRadio, netType, cellInfoTimestamp, networkMCC, networkMNC, cellIdentityWcdma, cellInfoWcdma, cellInfoCount, suitableRadio);
        }

        latestRadio = radioWcdma;
        lastRadioUpdateTime = cellInfoTimestamp;

        Log.d(TAG, "Radio WCDMA, should report: " + suitableRadio + ", cell info updated: " + cellInfoUpdated + ", report: " + report + ", registered: " + isPrimaryRadio);
        if (suitableRadio && !cellInfoUpdated) {
            connectionInfoList.add(new ConnectionInfo(radioWcdma.areaCode, radioWcdma.cellId, radioWcdma.netType, radioWcdma.uarfcn, radioWcdma.asu, networkMCC, networkMNC, false));
            sdkInternalListener.onNetworkInfoUpdated(NETWORK_TYPE_3G, radioWcdma.receivePower);
        }

        if (report) {
            radiosToReport.add(radioWcdma);
        }

        return suitableRadio;
    }

    /**
     * Fills a GSM radio. A registered cell takes the latest separate GSM strength, and gets
     * MAX_VALUE values if there is none; other cells use their own. RSSI needs API 30 and is
     * MAX_VALUE below it.
     */
    private void setRadioValues(RadioGsm radioGsm, int netType, long cellInfoTimestamp, String networkMCC, String networkMNC, CellIdentityGsm cellIdentityGsm, CellInfoGsm cellInfoGsm, int connectionNumber, boolean suitableRadio) {
        setRadioValues(radioGsm, netType, cellInfoTimestamp, networkMCC, networkMNC, cellIdentityGsm.getCid(), cellIdentityGsm.getLac(), connectionNumber);
        radioGsm.arfcn = cellIdentityGsm.getArfcn();
        CellSignalStrengthGsm cellSignalStrengthGsm;
        if (suitableRadio && radioGsm.registered) {
            cellSignalStrengthGsm = this.cellSignalStrengthGsm;
        } else {
            cellSignalStrengthGsm = cellInfoGsm.getCellSignalStrength();
        }
        if (cellSignalStrengthGsm != null) {
            radioGsm.signalStrength = cellSignalStrengthGsm.getLevel();
            radioGsm.receivePower = cellSignalStrengthGsm.getDbm();
            radioGsm.rssi = (Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? Integer.MAX_VALUE : cellSignalStrengthGsm.getRssi());
            radioGsm.asu = cellSignalStrengthGsm.getAsuLevel();
        } else {
            radioGsm.signalStrength = Integer.MAX_VALUE;
            radioGsm.receivePower = Integer.MAX_VALUE;
            radioGsm.rssi = Integer.MAX_VALUE;
            radioGsm.asu = Integer.MAX_VALUE;
        }
        radioGsm.cellInfoTimestamp = Time.getCellInfoWallClockTimeInMicros(cellInfoGsm);
        setFirstRadioDetectedInfo(radioGsm);
    }

    /**
     * Handles one GSM CellInfo and always returns true. The registered cell's known ARFCN goes
     * into arfcnList, and the first reported cell of the pass sends "2G" with received power to
     * the listener.
     */
    private boolean report(CellInfoGsm cellInfoGsm, boolean registered, List<Radio> radiosToReport, List<Radio> sessionRadiosToReport, List<Integer>arfcnList, boolean cellInfoUpdated, int cellInfoCount, int netType, long cellInfoTimestamp, boolean shouldReport) {
        Log.d(TAG, "Reporting Radio GSM, net type: " + netType + ", displayInfo: " + displayInfo);

        if (firstGSMRadioDetected == 0) {
            firstGSMRadioDetected = cellInfoTimestamp;
            firstGSMRadioDetectedDateString = Util.getUTCDateStringFromMicros(cellInfoTimestamp);
            Util.setRadioInfoPref("GSM", cellInfoTimestamp);
        }

        RadioGsm sessionRadio = null;
        CellIdentityGsm cellIdentityGsm = cellInfoGsm.getCellIdentity();
        String networkMCC = cellIdentityGsm.getMccString();
        String networkMNC = cellIdentityGsm.getMncString();
        boolean suitableRadio = isActiveDataRadio(networkMCC, networkMNC, netType, RAT_GSM);

        if (!suitableRadio) {
            suitableRadio = isActiveDataRadio(networkMCC, networkMNC, displayInfo, RAT_GSM);
            if (suitableRadio) {
                cellNetType = displayInfo;
                netType = cellNetType;
                refreshLastNetworkType(cellNetType);
            }
        }
        suitableRadio = true; // PASSTHROUGH mode
        radioGsm.registered = registered;
        if (sessionId > -1 && suitableRadio && sessionGsmRadioCount < MAX_SESSION_RADIOS) {
            sessionRadio = sessionRadioGsmArray[sessionGsmRadioCount];
            sessionRadio.sessionNumber = sessionId;
            sessionRadio.registered = true;
            sessionGsmRadioCount++;
            sessionRadiosToReport.add(sessionRadio);
        }
        setRadioValues(radioGsm, netType, cellInfoTimestamp, networkMCC, networkMNC, cellIdentityGsm, cellInfoGsm, cellInfoCount, suitableRadio);
        if (radioGsm.registered) {
            if (radioGsm.arfcn < Integer.MAX_VALUE) {
                arfcnList.add(radioGsm.arfcn);
            }
        }
        if (sessionRadio != null) {
            setRadioValues(sessionRadio, netType, cellInfoTimestamp, networkMCC, networkMNC, cellIdentityGsm, cellInfoGsm, cellInfoCount, suitableRadio);
        }

        latestRadio = radioGsm;
        lastRadioUpdateTime = cellInfoTimestamp;

        Log.d(TAG, "Radio GSMA, should report: " + suitableRadio + ", cell info updated: " + cellInfoUpdated + ", report: " + shouldReport + ", registered: " + registered);
        if (suitableRadio && !cellInfoUpdated) {
            connectionInfoList.add(new ConnectionInfo(radioGsm.areaCode, radioGsm.cellId, radioGsm.netType, radioGsm.arfcn, radioGsm.asu, networkMCC, networkMNC, false));
            sdkInternalListener.onNetworkInfoUpdated(NETWORK_TYPE_2G, radioGsm.receivePower);
        }

        if (shouldReport) {
            radiosToReport.add(radioGsm);
        }
        return suitableRadio;
    }

    /**
     * Below API 30 this asks the active manager and ignores any exception. On API 30 and later, or
     * when the answer is 0, it returns cellNetType from the last data connection callback.
     */
    @SuppressLint("MissingPermission")
    private int getNetType() {
        int netType = 0;
        if(Build.VERSION.SDK_INT < 30) {
            try {
                netType = activeTelephonyManager.getNetworkType();
            } catch (Exception ignore) {
            }
        }
        if (netType == 0) {
            netType = cellNetType;
        }
        return netType;
    }

    /**
     * Keys for the switch in isActiveDataRadio, one per technology handled by a report method.
     */
    private static final String RAT_GSM = "gsm",
            RAT_WCDMA = "wcdma",
            RAT_LTE = "lte",
            RAT_NR = "nr";

    /**
     * True when the net type belongs to the technology's set and the cell MCC+MNC matches the
     * network operator, the data cell code, or one of the fixed pairs listed. For example LTE cell
     * "00101" with network "00101" and an LTE net type is true; an unknown technology key is
     * false.
     */
    private boolean isActiveDataRadio(String cellNetworkMCC, String cellNetworkMNC, int netType, String rat) {
        boolean result;
        switch (rat) {
            case RAT_GSM:
                result = GSM_NET_TYPES.contains(netType);
                break;
            case RAT_WCDMA:
                result = WCDMA_NET_TYPES.contains(netType);
                break;
            case RAT_LTE:
                result = LTE_NET_TYPES.contains(netType);
                break;
            case RAT_NR:
                result = NR_NET_TYPES.contains(netType);
                break;
            default:
                result = false;
        }
        if (!result) {
            return false;
        }
        String cellTechMCCMNC = cellNetworkMCC + cellNetworkMNC;
        String networkMCCMNC = activeTelephonyManager.getNetworkOperator();

        return (cellTechMCCMNC.equals(networkMCCMNC) ||
                cellTechMCCMNC.equals(dataCellMCCMNC) ||
                (
                        (networkMCCMNC.equals("24445") || networkMCCMNC.equals("24446")) &&
                                (cellTechMCCMNC.equals("24405") || cellTechMCCMNC.equals("24414"))
                ));
    }

    /**
     * Monotonic milliseconds of the last createReport. reportRadios sends the regular radios only
     * after more than radioSamplingFrequency has passed since then.
     */
    private long radioReportedOn = 0;

    /**
     * Copies each known first-seen date into the radio and leaves fields for technologies never
     * seen untouched.
     */
    private void setFirstRadioDetectedInfo(Radio radio) {
        if (firstGSMRadioDetected > 0) {
            radio.first2G = firstGSMRadioDetectedDateString;
        }
        if (firstWCDMARadioDetected > 0) {
            radio.first3G = firstWCDMARadioDetectedDateString;
        }
        if (firstLTERadioDetected > 0) {
            radio.first4G = firstLTERadioDetectedDateString;
        }
        if (firstNRRadioDetected > 0) {
            radio.firstNR = firstNRRadioDetectedDateString;
        }
        if (firstNRSARadioDetected > 0) {
            radio.firstNRSA = firstNRSARadioDetectedDateString;
        }
    }

    /**
     * Sends the radio, marks it reported, and stamps the monotonic time that gates the next
     * regular report pass.
     */
    private void createReport(Radio radio) {
        long mTime = Time.getMonotonicTimeInMillis();
        reporter.report(radio);
        radio.reported = true;
        radioReportedOn = mTime;
    }

    /**
     * Adds a location to the Wi-Fi radio and sends it straight away; nothing happens for null.
     */
    private void setLocationAndReport(RadioWifi radioWifi) {
        if (radioWifi == null) {
            return;
        }
        setLocation(null, radioWifi);
        reporter.report(radioWifi);
    }

    /**
     * Gives one radio a location. A cellular radio while Wi-Fi is connected returns at once with
     * its location fields left as they are. A new fix is requested when there is none, or in
     * aggressive mode when the fix is older than locationUpdateFrequency. Only cellular radios
     * force that request. With no fix, the location is reset.
     */
    private void setLocation(Radio radio, RadioWifi radioWifi) {
        if (radioWifi == null && NetInfo.isWifiConnected()) {
            return;
        }

        long radioTimeStamp = (radio == null ? radioWifi.timeStamp : radio.timeStamp);
        Location location = locationLogic.getGoodRadioLocation(radioTimeStamp);
        long timeNow = Time.getWallClockTimeInMillis();
        // && binds tighter than ||, so a missing location always asks for an update, while an old
        // one does so only in aggressive mode.
        if (location == null || InternalSettings.aggressiveMode && timeNow - (Time.getLocationWallClockTimeInMillis(location)) > InternalSettings.locationUpdateFrequency) {
            boolean forceUpdate = InternalSettings.aggressiveMode && radioWifi == null;
            requestLocationUpdate(forceUpdate);
        }

        if (location == null) {
            if (radio != null) {
                radio.resetLocation();
            }
            if (radioWifi != null) {
                radioWifi.resetLocation();
            }
            return;
        }
        long locationRequestTime = locationLogic.getLocationRequestTime();

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        float accuracy = location.hasAccuracy() ? location.getAccuracy() : -1;
        // Location time is turned from milliseconds into microseconds to match the radio
        // timestamps.
        long locationTimeStamp = Time.getLocationWallClockTimeInMillis(location) * 1000;
        float speed = location.hasSpeed() ? location.getSpeed() : -1;
        double altitude = location.hasAltitude() ? location.getAltitude() : Double.NEGATIVE_INFINITY;
        float verticalAccuracy = (Build.VERSION.SDK_INT < 26 || !location.hasVerticalAccuracy())
                    ? -1
                    : location.getVerticalAccuracyMeters();

        /* Tile calculation */
        long tileId;
        // The tile id is reused when latitude and longitude exactly equal the previous fix, and
        // computed again for any other value.
        if ((previousLocation != null) && ((previousLocation.getLatitude() == latitude) && (previousLocation.getLongitude() == longitude))) {
            tileId = previousTileId;
        } else {
            tileId = Tile.calculateTileId(latitude, longitude);
            previousTileId = tileId;
        }
        previousLocation = location;
        /* - end Tile calculation */

        if (radio != null) {
            radio.setLocationInfo(latitude, longitude, accuracy, locationTimeStamp,
                    speed, altitude, verticalAccuracy, locationRequestTime, tileId);
        }
        if (radioWifi != null) {
            radioWifi.setLocationInfo(latitude, longitude, accuracy, locationTimeStamp,
                    speed, altitude, verticalAccuracy, locationRequestTime, tileId);
        }
    }

    /**
     * Writes one debug line per radio, choosing cell id and strength field by subclass: NCI and
     * SS-RSRP for NR, RSRP for LTE, received power for WCDMA and GSM.
     */
    private void logRadio(Radio radio) {
        String networkMCC = radio.cellMCC;
        String networkMNC = radio.cellMNC;
        String areaCode = Integer.toString(radio.areaCode);
        String cellId = "", rsrp = "", tech = "";

        if (radio instanceof RadioNr) {
            cellId = Long.toString(((RadioNr) radio).nci);
            rsrp = Integer.toString(((RadioNr) radio).ssRsrp);
            tech = "5G";
        } else if (radio instanceof  RadioLte) {
            cellId = Integer.toString(radio.cellId);
            rsrp = Integer.toString(((RadioLte) radio).rsrp);
            tech = "4G";
        } else if (radio instanceof  RadioWcdma) {
            cellId = Integer.toString(radio.cellId);
            rsrp = Integer.toString(((RadioWcdma) radio).receivePower);
            tech = "3G";
        } else if (radio instanceof  RadioGsm) {
            cellId = Integer.toString(radio.cellId);
            rsrp = Integer.toString(((RadioGsm) radio).receivePower);
            tech = "2G";
        }

        Log.d(TAG, "Tech: " + tech + ", MCCMNC: " + networkMCC + networkMNC + ", area code: " + areaCode + ", cell ID: " + cellId + ", RSRP" + rsrp);
    }

    /**
     * Sets stopped so the periodic task ends on its next run. When never started it returns
     * straight after that. Otherwise the listener is unregistered on the radio thread and both
     * threads are quit. quitSafely lets messages already queued run first, so the posted
     * unregister runs before the radio looper stops.
     */
    @Override
    public void stop() {
        Log.d(TAG, "Stopping");
        stopped = true;
        if (!started) {
            return;
        }

        RadioLogicQ self = this;
        // The executor delivers the telephony callbacks, so it is shut down only after the
        // unregister below, and a later start() registers on a new one.
        final ExecutorService stoppingExecutor = (ExecutorService) executor;
        executor = Executors.newSingleThreadExecutor();

        try {
            if (hasCellularRadio && radioHandler != null) {
                radioHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            Log.d(TAG, "Stopping PhoneStateListener");
                            activeTelephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                        } else {
                            Log.d(TAG, "Unregistering TelephonyCallback");
                            activeTelephonyManager.unregisterTelephonyCallback(activeTelephonyCallback);
                        }
                        stoppingExecutor.shutdown();
                    }
                });
            }
            if (periodicalReportThread != null) {
                periodicalReportThread.quitSafely();
            }
            if (radioHandlerThread != null) {
                radioHandlerThread.quitSafely();
                radioHandlerThreadStarted = false;
            }
            if (radioHandler != null) {
                radioHandler.getLooper().quitSafely();
            }
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
        started = false;
    }

    /**
     * Returns the last radio written by any report method, or null before the first one.
     */
    @Override
    public Radio getLatestRadio() {
        return latestRadio;
    }

    /**
     * Microseconds divided by 1000, giving milliseconds; 0 until the first pass.
     */
    @Override
    public long getLastRadioUpdateTime() {
        return lastRadioUpdateTime / 1000;
    }

    /**
     * Ignored unless started. On the radio thread it records the session and whether Wi-Fi is up
     * without refreshing NetInfo, then replays the last cell list so the session arrays get a
     * first sample. reportRadios posts again, so the replay runs as a later message on the same
     * thread.
     */
    @Override
    public void onSessionStart(final int sessionNumber) {
        Log.d(TAG, "Session started: " + sessionNumber);

        if (!started) {
            return;
        }
        try {
            radioHandler.post(new Runnable() {
                @Override
                public void run() {
                    sessionId = sessionNumber;
                    wifiUpdatedOnSessionStart = updateWifiRadio(false);
                    if (lastDetectedCells != null) {
                        Log.d(TAG, "Reporting cells on session start");
                        reportRadios(lastDetectedCells, cellSignalStrengthNr, false);
                    }
                }
            });
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }

    @Override
    public void onSessionEnd(boolean shouldReport) {
        // When called off the radio thread, the same call is posted there and this one returns, so
        // session arrays and counters are only changed on that thread. If posting fails, for
        // example after the looper quit, the work runs here instead.
        Handler handler = radioHandler;
        if (handler != null && Looper.myLooper() != handler.getLooper()
                && handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSessionEnd(shouldReport);
                    }
                })) {
            return;
        }
        Log.d(TAG, "Session ended, report: " + shouldReport);
        if (shouldReport) {
            if (wifiUpdatedOnSessionStart) {
                radioWifi.sessionNumber = sessionId;
                setLocation(null, radioWifi);
                reporter.report(radioWifi);
            } else {
                // Every slot is marked reported at the end of each session and filling a slot
                // clears the flag, so an unreported slot 0 means this technology got at least one
                // sample in this session.
                if (!sessionRadioWcdmaArray[0].reported) {
                    reporter.report(sessionRadioWcdmaArray);
                }
                if (!sessionRadioGsmArray[0].reported) {
                    reporter.report(sessionRadioGsmArray);
                }
                if (!sessionRadioLteArray[0].reported) {
                    reporter.report(sessionRadioLteArray);
                }
                if (!sessionRadioNrArray[0].reported) {
                    reporter.report(sessionRadioNrArray);
                }
            }
        }
        // After the reset, each slot is marked reported so that slots left unfilled in the next
        // session are not mistaken for new samples.
        for (RadioWcdma radioWcdma : sessionRadioWcdmaArray) {
            radioWcdma.reset();
            radioWcdma.reported = true;
        }
        for (RadioNr radioNr : sessionRadioNrArray) {
            radioNr.reset();
            radioNr.reported = true;
        }
        for (RadioLte radioLte : sessionRadioLteArray) {
            radioLte.reset();
            radioLte.reported = true;
        }
        for (RadioGsm radioGsm : sessionRadioGsmArray) {
            radioGsm.reset();
            radioGsm.reported = true;
        }
        wifiUpdatedOnSessionStart = false;

        sessionNrRadioCount = 0;
        sessionLteRadioCount = 0;
        sessionWcdmaRadioCount = 0;
        sessionGsmRadioCount = 0;
        sessionId = -1;
    }

    /**
     * Passes the current network type to NetInfo so other readers see the latest value.
     */
    private void refreshLastNetworkType(int networkType) {
        NetInfo.setLastNetworkType(networkType);
    }

    /**
     * Result handler for requestCellInfoUpdate, run on the executor. Once started it caches the
     * list, runs a report pass with the NR strength stored by setNRSignalStrength, and lets the
     * missing-coverage logic check the same list. On error it runs a pass with no cells, which
     * clears the cell info in NetInfo.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private class MyCellInfoCallBack extends TelephonyManager.CellInfoCallback {
        CellSignalStrengthNr signalStrength;
        long signalStrengthTimestamp;

        @Override
        public void onCellInfo(@NonNull List<CellInfo> cellInfoList) {
            Log.d(TAG, "onCellInfo: " + cellInfoList.size());
            for (CellInfo cellInfo: cellInfoList) {
                Log.d(TAG, "onCellInfo:\n" + cellInfo.toString());
                if (Build.VERSION.SDK_INT >= 30) {
                    Log.d(TAG, "onCellInfo:\n" + cellInfo.getCellIdentity());
                }
            }

            if (!started) {
                return;
            }

            lastDetectedCells = cellInfoList;
            Log.d(TAG, "cellinfo update: " + cellInfoList.size());
            reportRadios(cellInfoList, signalStrength, false);
            long time = Time.getWallClockTimeInMillis();
            missingCoverageLogic.reportMissingCoverageIfShould(cellInfoList);
        }

        /**
         * Called just before each request, so the pass that follows pairs these cells with the NR
         * strength from the same signal strength event.
         */
        public void setNRSignalStrength(CellSignalStrengthNr cellSignalStrengthNr, long timestamp) {
            signalStrength = cellSignalStrengthNr;
            signalStrengthTimestamp = timestamp;
        }

        @Override
        public void onError(int errorCode, Throwable detail) {
            reportRadios(null, null, false);
        }
    }

    @Override
    public SimCardLogic getSimCardLogic() {
        return simCardLogic;
    }

    /**
     * Posts one report pass to the radio thread. The pass resets the radios, refreshes NetInfo,
     * skips cells that are old or unregistered, fills radios by technology, sets NR state, sends
     * the regular radios if the sampling interval has passed, and picks the primary cell for
     * NetInfo.
     */
    void reportRadios(final List<CellInfo> cellInfoList, final CellSignalStrengthNr cellSignalStrengthNr, final boolean radioParameterChanged) {
        Log.d(TAG, "reportRadios, cell info count " + (cellInfoList != null ? cellInfoList.size() : "null"));

        try {
            radioHandler.post(new Runnable() {
                @Override
                public void run() {
                    RadioLogicQ.this.resetRadios();
                    int cellInfoCount = 0;

                    int netType = getNetType();

                    connectionInfoList.clear();
                    // A null list is treated as empty, so the error callback still clears NetInfo
                    // through the no-cell branch.
                    List<CellInfo> cellInfoListUsedInReport = (cellInfoList == null ? new ArrayList<CellInfo>() : cellInfoList);

                    updateNetInfo();
                    boolean cellInfoUpdated = false, radioReportTicketLogicUpdated = false;
                    boolean nrReported = false,
                            nrDetected = false,
                            lteReported = false;

                    long mTime = Time.getMonotonicTimeInMillis();
                    // Example: with a frequency of 10,000 ms, a last report at 50,000 and now at
                    // 65,000, 15,000 > 10,000 so the radios go to the Reporter. At 55,000 they are
                    // only filled.
                    boolean shouldReportRadios =
                            Time.getMonotonicTimeInMillis() - radioReportedOn > InternalSettings.radioSamplingFrequency;
                    Log.d(TAG, "mTime: " + mTime + ", radioReportedOn: " + radioReportedOn +
                            ", difference: " + (mTime - radioReportedOn) + ", shouldReportRadios: " + shouldReportRadios + ", radioSamplingFrequency: " + InternalSettings.radioSamplingFrequency);
                    long cellInfoTimestamp = Time.getWallClockTimeInMicros();

                    List<Radio> sessionRadiosToReport = new ArrayList<>();
                    List<Radio> radiosToReport = new ArrayList<>();
                    List<Integer> wcdmaArfcnList = new ArrayList<>();
                    List<Integer> gsmArfcnList = new ArrayList<>();
                    List<Radio> latestRadios = new ArrayList<>();
                    List<Radio> latestRadiosTemp = new ArrayList<>();
                    try {
                        int cell2GCount = 0;
                        int cell3GCount = 0;
                        int cell4GCount = 0;
                        int cell5GCount = 0;
                        for (CellInfo cellInfo : cellInfoListUsedInReport) {
                            long cellTimeStamp = Time.getCellInfoWallClockTimeInMicros(cellInfo);
                            // The absolute value means timestamps far in the future are skipped as
                            // well as old ones.
                            long timeSinceSTART = Math.abs(cellInfoTimestamp - cellTimeStamp);
                            // Check if CellInfo age is under 2 minutes
                            if (timeSinceSTART > GOOD_CELL_INFO_TIME_THRESHOLD) {
                                continue;
                            }
                            boolean registered = cellInfo.isRegistered();
                            // Neighbour cells are included only when
                            // InternalSettings.reportUnregisteredCells is set.
                            if (!registered && !InternalSettings.reportUnregisteredCells) {
                                continue;
                            }

                            if (cellInfo instanceof CellInfoGsm) {
                                cell2GCount++;
                                cellInfoCount++;
                                // The report call comes first in the OR, so it runs for every GSM
                                // cell even after cellInfoUpdated is already true.
                                cellInfoUpdated = report((CellInfoGsm) cellInfo, registered, radiosToReport, sessionRadiosToReport, gsmArfcnList, cellInfoUpdated, cellInfoCount, netType, cellInfoTimestamp, shouldReportRadios) || cellInfoUpdated;
                            }
                            if (cellInfo instanceof CellInfoWcdma) {
                                cellInfoCount++;
                                cellInfoUpdated = report((CellInfoWcdma) cellInfo, registered, radiosToReport, sessionRadiosToReport, wcdmaArfcnList, cellInfoUpdated, cellInfoCount, netType, cellInfoTimestamp, shouldReportRadios) || cellInfoUpdated;
                            }
                            if (cellInfo instanceof CellInfoNr) {
                                cellInfoCount++;
                                cell5GCount++;
                                nrDetected = true;
                                if (report((CellInfoNr) cellInfo, registered, radiosToReport, sessionRadiosToReport, cellInfoUpdated, cellInfoCount, netType, cellInfoTimestamp, shouldReportRadios)) {
                                    cellInfoUpdated = true;
                                    nrReported = true;
                                    radioReportTicketLogicUpdated = true;
                                }
                            }
                            if (cellInfo instanceof CellInfoLte) {
                                cellInfoCount++;
                                cell4GCount++;
                                if (report((CellInfoLte) cellInfo, registered, radiosToReport, sessionRadiosToReport, cellSignalStrengthNr, cellInfoUpdated, cellInfoCount, netType, cellInfoTimestamp, shouldReportRadios)) {
                                    cellInfoUpdated = true;
                                    lteReported = true;
                                    radioReportTicketLogicUpdated = true;
                                }
                            }
                            if (cellInfo instanceof CellInfoCdma) {
                                Log.d(TAG, "Cdma");
                            }
                            if (cellInfo instanceof CellInfoTdscdma) {
                                Log.d(TAG, "Tdscdma");
                            }

                        }
                        Log.d(TAG, "NR detected: " + nrDetected + ", NR signal strength not null: " + (cellSignalStrengthNr != null));
                        // NR that shows up only in signal strength, as with NR alongside LTE, is
                        // added from that strength when no NR CellInfo was in the list.
                        if (!nrDetected && cellSignalStrengthNr != null) {
                            // Add NR to the report list if it is not already there
                            Log.d(TAG, "Reporting NR signal strength");
                            report(cellSignalStrengthNr, radiosToReport, sessionRadiosToReport, cellInfoTimestamp, signalStrengthTime, shouldReportRadios);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, e.toString());
                    }

                    // Below Android 12, "CONNECTED" is dropped when no LTE cell was reported and
                    // "SA" when no NR cell was. Android 12 and later derive the state from the net
                    // type and what this pass reported.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        // Clear outdated NR info
                        if (!lteReported && NetInfo.nrState != null && NetInfo.nrState.equals("CONNECTED")) {
                            NetInfo.nrState = "";
                        }
                        if (!nrReported && NetInfo.nrState != null && NetInfo.nrState.equals("SA")) {
                            NetInfo.nrState = "";
                        }
                        // Only NR cells were reported, so set nr_state to SA
                        if (nrReported && !lteReported) {
                            NetInfo.nrState = "SA";
                        }
                    } else {
                        // Android 12+
                        setNrStateOnAndroid12AndUp(netType, lteReported ? 1 : 0, nrReported ? 1 : 0);
                    }

                    // A registered LTE radio carries the NR state of this pass. createReport sends
                    // each radio in the order it was reported.
                    for (Radio radio: radiosToReport) {
                        if (radio instanceof RadioLte && radio.registered) {
                            ((RadioLte) radio).nrState = NetInfo.nrState;
                        }
                        createReport(radio);
                    }

                    // Session LTE radios get the same NR state now, because they are sent only at
                    // session end.
                    for (Radio radio: sessionRadiosToReport) {
                        if (radio instanceof RadioLte) {
                            ((RadioLte) radio).nrState = NetInfo.nrState;
                        }
                    }

                    // Picks cells for NetInfo. The first primary cell becomes primary, and a later
                    // one pushes it to secondary; a non-primary cell fills primary, then
                    // secondary, if those are empty. For example [A, B primary] gives primary B
                    // and secondary A. Entries are added only while cellInfoUpdated is false, so
                    // one pass adds at most one.
                    if (cellInfoUpdated) {
                        lastRadioUpdateTime = cellInfoTimestamp;
                        ConnectionInfo primaryConnectionInfo = null;
                        ConnectionInfo secondaryConnectionInfo = null;
                        for (ConnectionInfo connectionInfo: connectionInfoList) {
                            if (connectionInfo.primaryCell) {
                                if (primaryConnectionInfo == null) {
                                    primaryConnectionInfo = connectionInfo;
                                    continue;
                                } else {
                                    secondaryConnectionInfo = primaryConnectionInfo;
                                    primaryConnectionInfo = connectionInfo;
                                    continue;
                                }
                            }
                            // not primary cell
                            if (primaryConnectionInfo == null) {
                                primaryConnectionInfo = connectionInfo;
                                continue;
                            }
                            if (secondaryConnectionInfo == null) {
                                secondaryConnectionInfo = connectionInfo;
                            }
                        }
                        // Any exception, such as a null primary, falls back to the no-cell values.
                        try {
                            NetInfo.setCellInfo(primaryConnectionInfo.areaCode,
                                    primaryConnectionInfo.cellId, primaryConnectionInfo.netType,
                                    primaryConnectionInfo.arfcn, primaryConnectionInfo.asu,
                                    primaryConnectionInfo.mcc, primaryConnectionInfo.mnc,
                                    (secondaryConnectionInfo != null) ? secondaryConnectionInfo.cellId : -1);
                        } catch (Exception e) {
                            Log.w(TAG, e.toString());
                            NetInfo.setCellInfo(-1, -1, 0,Integer.MAX_VALUE, Integer.MAX_VALUE, "", "", -1);
                        }
                    } else {
                        // Nothing was reported in this pass, so NetInfo gets the no-cell values.
                        NetInfo.setCellInfo(-1, -1, 0,Integer.MAX_VALUE, Integer.MAX_VALUE, "", "", -1);
                        if (!NetInfo.isWifiConnected()) {
                            // No valid network
                            sdkInternalListener.onNetworkInfoUpdated("", 1);
                        }
                    }

                    Log.d(TAG, "NR STATE: " + NetInfo.nrState);
                }
            });

        } catch (Exception e) {
            // Reached when posting itself throws, for example before the radio handler exists. The
            // cell info is then cleared and the NR state is reset in the same way as in a pass.
            Log.w(TAG, e.toString());
            NetInfo.setCellInfo(-1, -1, 0,Integer.MAX_VALUE, Integer.MAX_VALUE, "", "", -1);
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.S) {
                if (NetInfo.nrState != null && NetInfo.nrState.equals("SA")) {
                    NetInfo.nrState = "";
                }
            } else {
                setNrStateOnAndroid12AndUp();
            }
        }
    }

    /**
     * Last list from onCellInfo, written on the executor and replayed by onSessionStart on the
     * radio thread.
     */
    private List<CellInfo> lastDetectedCells;

    /**
     * Stores the network and override types for the next passes and NR state decisions. It runs on
     * the callback thread with no post.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    @SuppressLint({"WrongConstant", "NewApi"})
    void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
        Log.d(TAG, "onDisplayInfoChanged, override net type: "  + telephonyDisplayInfo.getOverrideNetworkType());

        displayInfo = telephonyDisplayInfo.getNetworkType();
        overrideDisplayInfo = telephonyDisplayInfo.getOverrideNetworkType();
    }

    long lastLTERadioLogTime = 0;

    /**
     * Logs the LTE RSRP, cell id and base station id, limited by its own timestamp independently
     * of NR.
     */
    private void logRadio(RadioLte radioLte, Location location) {
        String rsrp = Integer.toString(radioLte.rsrp);
        String cellId = Integer.toString(radioLte.cellId);
        String eNBID = Integer.toString(radioLte.baseStationId);
        long timeNow = Time.getWallClockTimeInMillis();
        if (shouldLogRadio(lastLTERadioLogTime)) {
            lastLTERadioLogTime = timeNow;
            logRadio("4G", rsrp, cellId, eNBID, location);
        }
    }

    long lastNRRadioLogTime = 0;

    /**
     * An NCI of Long.MAX_VALUE, meaning unknown, is logged as an empty cell id; NR has no base
     * station id here.
     */
    private void logRadio(RadioNr radioNr, Location location) {
        String rsrp = Integer.toString(radioNr.ssRsrp);
        String cellId = radioNr.nci < Long.MAX_VALUE ? Long.toString(radioNr.nci) : "";
        String eNBID = "";
        long timeNow = Time.getWallClockTimeInMillis();
        if (shouldLogRadio(lastNRRadioLogTime)) {
            lastNRRadioLogTime = timeNow;
            logRadio("5G", rsrp, cellId, eNBID, location);
        }
    }

    /**
     * Writes one info line under tag "RadioLogSDK", with empty coordinates when the location is
     * null.
     */
    private void logRadio(String tech, String rsrp, String cellId, String eNBID, Location location) {
        String lat = "";
        String lng = "";
        if (location != null) {
            lat = Double.toString(location.getLatitude());
            lng = Double.toString(location.getLongitude());
        }
        Log.i("RadioLogSDK", "RSRP:" + rsrp + ";Cell-ID:" + cellId + ";eNB-ID:" + eNBID + ";Latitude:" + lat + ";Longitude:" + lng);
    }

    /**
     * && binds tighter than ||, so this is true when radio logging is on in aggressive mode with
     * an unlimited duration, or when more than 1000 ms have passed since the last log. For
     * example, a last log at 10,000 and now 10,800 gives 800, which is false unless the first
     * clause holds.
     */
    private boolean shouldLogRadio(long lastRadioLogTime) {
        return InternalSettings.shouldLogRadios() && InternalSettings.aggressiveMode
                && InternalSettings.aggressiveModeDuration == Long.MAX_VALUE
                || Time.getWallClockTimeInMillis() - lastRadioLogTime > 1000;
    }

    /**
     * PhoneStateListener used below Android 12. Each override calls the superclass and forwards to
     * the matching RadioLogicQ method, which runs on whatever thread the platform delivers the
     * callback on.
     */
    private class MyPhoneStateListener extends PhoneStateListener {
        RadioLogicQ radioLogic;

        MyPhoneStateListener(RadioLogicQ radioLogic) {
            this.radioLogic = radioLogic;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            radioLogic.onCallStateChanged(state,incomingNumber);
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfoList) {
            super.onCellInfoChanged(cellInfoList);
            radioLogic.onCellInfoChanged(cellInfoList);
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);
            radioLogic.onCellLocationChanged(location);
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            super.onDataConnectionStateChanged(state, networkType);
            radioLogic.onDataConnectionStateChanged(state, networkType);
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            radioLogic.onServiceStateChanged(serviceState);
        }

        @SuppressLint("MissingPermission")
        @RequiresApi(api = Build.VERSION_CODES.R)
        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
            super.onDisplayInfoChanged(telephonyDisplayInfo);
            radioLogic.onDisplayInfoChanged(telephonyDisplayInfo);
        }

        /*
        A signal strength update can't be matched to the current cells on its own, so a cell info update is requested after it.
         */
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            Log.d(TAG, "PhoneStateListener: onSignalStrengthsChanged");
            radioLogic.onSignalStrengthsChanged(signalStrength);
        }
    }

    /**
     * Microsecond time of the last SignalStrength on API 30 and later, otherwise 0. It is used
     * only when NR is built from signal strength alone.
     */
    long signalStrengthTime;

    /**
     * True only while callState is CALL_STATE_OFFHOOK, meaning a call is active.
     */
    @Override
    public boolean voiceCallOn() {
        Log.d(TAG, "callState " + (callState == TelephonyManager.CALL_STATE_OFFHOOK));
        return (callState == TelephonyManager.CALL_STATE_OFFHOOK);
    }

    /**
     * Tells the missing-coverage logic at once, then on the radio thread stores the network type
     * (0 when neither connected nor connecting), switches the manager if the data SIM changed, and
     * updates the notification. The final log line runs before the posted block, so it shows the
     * previous cellNetType.
     */
    void onDataConnectionStateChanged(int state, int networkType) {
        Log.d(TAG, "onDataConnectionStateChanged, state: " + state + " networkType: " + networkType);
        missingCoverageLogic.setDataConnectionState(state, networkType);
        Log.d(TAG, "onDataConnectionStateChanged: " + getDataStateString(state) + " " + networkType);
        try {
            radioHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (state == TelephonyManager.DATA_CONNECTED || state == TelephonyManager.DATA_CONNECTING) {
                        cellNetType = networkType;
                        dataConnected = true;
                    } else {
                        dataConnected = false;
                        cellNetType = 0;
                    }

                    refreshLastNetworkType(cellNetType);
                    setActiveTelephonyManager(false);
                    updateNetInfo();
                    if (dataConnected) {
                        NotificationLogic.updateOperator(activeTelephonyManager.getNetworkOperatorName());
                    } else {
                        NotificationLogic.updateOperator("");
                        if (!NetInfo.isWifiConnected()) {
                            NotificationLogic.updateWifiInfo(false, "");
                            NotificationLogic.updateNetworkInfo("", 1);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }

        Log.d(TAG, "cellNetType: " + cellNetType);
    }

    private boolean dataConnected;

    /**
     * Receives cell location events and does nothing with them; cell data comes from
     * requestCellInfoUpdate instead.
     */
    void onCellLocationChanged(CellLocation location) {
    }

    /**
     * Labels passed to the SDK listener and the notification to name the serving technology.
     */
    private static final String NETWORK_TYPE_4G_5G = "4G(5G)";
    private static final String NETWORK_TYPE_4G = "4G";
    private static final String NETWORK_TYPE_5G_SA = "5G-SA";
    private static final String NETWORK_TYPE_5G_NSA = "5G-NSA";
    private static final String NETWORK_TYPE_3G = "3G";
    private static final String NETWORK_TYPE_2G = "2G";

    /**
     * Only logs the list. Report passes are driven by requestCellInfoUpdate results, not by this
     * event.
     */
    void onCellInfoChanged(List<CellInfo> cellInfoList) {
        Log.d(TAG, "onCellInfoChanged (signal strength will be updated): " + (cellInfoList != null ? cellInfoList.size() : "null"));
        if (cellInfoList != null) {
            for (CellInfo cellInfo: cellInfoList) {
                Log.d(TAG, "onCellInfoChanged: " + cellInfo.toString());
            }
        }

    }

    /**
     * On the callback thread it updates missing coverage, resets NR state on Android 12 and later
     * when not in service, clears operator codes when out of service or powered off, and stores
     * the bandwidths. Parsing then runs on the radio thread, and below Android 12 it also copies
     * nrState into NetInfo.
     */
    @SuppressLint("MissingPermission")
    void onServiceStateChanged(ServiceState serviceState) {
        Log.d(TAG, "Service state changed");

        missingCoverageLogic.setServiceState(serviceState.getState());

        // With lte and nr both -1, only the last two branches of the Android 12 rule can match, so
        // the result is "UNKNOWN" while the override type is NR NSA and "" otherwise.
        if (serviceState.getState() != ServiceState.STATE_IN_SERVICE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            setNrStateOnAndroid12AndUp();
        }

        if ((serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE) || (serviceState.getState() == ServiceState.STATE_POWER_OFF)) {
            voiceCellMCCMNC = "";
            voiceMCCMNC = "";
            dataCellMCCMNC = "";
            dataMCCMNC = "";
            Log.d(TAG, "out of service");
            missingCoverageLogic.radioOutOfService = true;
        } else {
            missingCoverageLogic.radioOutOfService = false;
        }

        bandwidths = serviceState.getCellBandwidths();
        try {
            radioHandler.post(new Runnable() {
                @Override
                public void run() {
                    setActiveTelephonyManager(false);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        handleServiceStateOnAndroid10(serviceState);
                    } else {
                        handleServiceStateOnAndroid11(serviceState);
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        NetInfo.nrState = nrState;
                    }
                }
            });
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            carrierAggregation = -1;
            nrAvailable = -1;
            enDcAvailable = -1;
            nrState = "";
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                NetInfo.nrState = nrState;
            }
        }

        Log.d(TAG, "SERVICE STATE CHANGED - nrAvailable: " + nrAvailable + ", enDcAvailable: " + enDcAvailable + ", carrierAggregation: " + carrierAggregation + ", nrState: " + nrState);
    }

    /**
     * Returns 1 when the text right after the key starts with value, 0 when it starts with
     * anything else, and -1 for null text or a missing key. For example "isNrAvailable = true,
     * ..." gives 1 and "isNrAvailable = false" gives 0.
     */
    private int getState(String netRegInfo, String subString, String value) {
        if (netRegInfo == null) {
            return -1;
        }
        int index = netRegInfo.indexOf(subString);
        if (index == -1) {
            return -1;
        }
        netRegInfo = netRegInfo.substring(index + subString.length());
        if (netRegInfo.startsWith(value)) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Returns the known state word that directly follows "nrState=". Text that is missing, null or
     * unrecognised gives "". For example "nrState=CONNECTED, ..." gives "CONNECTED".
     */
    private String getNrState(String netRegInfo) {
        if (netRegInfo == null) {
            return "";
        }
        String subString = "nrState=";
        int index = netRegInfo.indexOf(subString);
        if (index == -1) {
            return "";
        }
        netRegInfo = netRegInfo.substring(index + subString.length());
        if (netRegInfo.startsWith("NONE")) {
            return "NONE";
        } else if (netRegInfo.startsWith("RESTRICTED")) {
            return "RESTRICTED";
        } else if (netRegInfo.startsWith("NOT_RESTRICTED")) {
            return "NOT_RESTRICTED";
        } else if (netRegInfo.startsWith("CONNECTED")) {
            return "CONNECTED";
        } else if (netRegInfo.startsWith("*")) {
            return "*";
        } else {
            return "";
        }
    }

    /**
     * Reworks the NR state from the current net type only, with both LTE and NR marked unknown.
     */
    private void setNrStateOnAndroid12AndUp() {
        int networkType = getNetType();
        setNrStateOnAndroid12AndUp(networkType, -1, -1);
    }

    /**
     * The first matching rule wins. NR reported without LTE on an LTE net type gives "NR_NO_LTE".
     * NR on an NR net type gives "SA". LTE with NR strength or an NR cell gives "CONNECTED". The
     * NR NSA override type alone gives "UNKNOWN". Anything else gives "".
     */
    private void setNrStateOnAndroid12AndUp(int networkType, int lte, int nr) {
        Log.d(TAG, "Setting nr_state, netType: " + networkType + ", lteConnected: " + lte + ", nrConnected: " + nr + ", cellSignalStrengthNr is not null: " + (cellSignalStrengthNr != null));
        if (lte == 0 && nr == 1 && networkType == TelephonyManager.NETWORK_TYPE_LTE) {
            NetInfo.nrState = "NR_NO_LTE";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_NR && nr == 1) {
            NetInfo.nrState = "SA";
        } else if (lte == 1 && (cellSignalStrengthNr != null || nr == 1)) {
            NetInfo.nrState = "CONNECTED";
        } else if (overrideDisplayInfo == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA) {
            NetInfo.nrState = "UNKNOWN";
        } else {
            NetInfo.nrState = "";
        }
        Log.d(TAG, "nr_state: " + NetInfo.nrState);
    }

    /**
     * Runs on the callback thread. It stamps the update time, keeps the last valid entry per
     * technology (NR when any SS value is known, the others when dBm is known), clears the
     * technologies that are missing, and requests a cell info update whose result starts a report
     * pass. A SecurityException means no pass follows.
     */
    void onSignalStrengthsChanged(SignalStrength signalStrength) {
        Log.d(TAG, "Signal strength changed (Signal strength will be updated): " + signalStrength.getGsmSignalStrength());
        if (NetInfo.netMcc.isEmpty()) {
            updateNetInfo();
        }
        lastSignalStrengthUpdateReceivedOn = Time.getDeviceWallClockTimeInMicros();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            signalStrengthTime = Time.getSignalStrengthWallClockTimeInMicros(signalStrength);
        }
        List<CellSignalStrength> cellSignalStrengths = signalStrength.getCellSignalStrengths();
        boolean hadNr = false;
        boolean hadLte = false;
        boolean hadGsm = false;
        boolean hadWcdma = false;
        for (CellSignalStrength cellSignalStrength : cellSignalStrengths) {
            if (cellSignalStrength instanceof CellSignalStrengthNr) {
                CellSignalStrengthNr signalStrengthNr = (CellSignalStrengthNr) cellSignalStrength;
                if (signalStrengthNr.getSsRsrp() < Integer.MAX_VALUE
                        || signalStrengthNr.getSsRsrq() < Integer.MAX_VALUE
                        || signalStrengthNr.getSsSinr() < Integer.MAX_VALUE) {
                    cellSignalStrengthNr = signalStrengthNr;
                    hadNr = true;
                }
            }
            if (cellSignalStrength instanceof CellSignalStrengthLte) {
                CellSignalStrengthLte signalStrengthLte = (CellSignalStrengthLte) cellSignalStrength;
                if (signalStrengthLte.getDbm() < Integer.MAX_VALUE) {
                    cellSignalStrengthLte = signalStrengthLte;
                    hadLte = true;
                }
            }
            if (cellSignalStrength instanceof CellSignalStrengthGsm) {
                CellSignalStrengthGsm signalStrengthGsm = (CellSignalStrengthGsm) cellSignalStrength;
                if (signalStrengthGsm.getDbm() < Integer.MAX_VALUE) {
                    cellSignalStrengthGsm = signalStrengthGsm;
                    hadGsm = true;
                }
            }
            if (cellSignalStrength instanceof CellSignalStrengthWcdma) {
                CellSignalStrengthWcdma signalStrengthWcdma = (CellSignalStrengthWcdma) cellSignalStrength;
                if (signalStrengthWcdma.getDbm() < Integer.MAX_VALUE) {
                    cellSignalStrengthWcdma = signalStrengthWcdma;
                    cellSignalStrengthWcdmaUpdatedOn = Time.getWallClockTimeInMillis();
                    hadWcdma = true;
                }
            }
        }
        if (!hadNr) {
            cellSignalStrengthNr = null;
        }
        if (!hadLte) {
            cellSignalStrengthLte = null;
        }
        if (!hadGsm) {
            cellSignalStrengthGsm = null;
        }
        if (!hadWcdma) {
            cellSignalStrengthWcdma = null;
        }
        try {
            myCellInfoCallBack.setNRSignalStrength(cellSignalStrengthNr, signalStrengthTime);
            Log.d(TAG, "Requesting cellinfo update");
            activeTelephonyManager.requestCellInfoUpdate(executor, myCellInfoCallBack);
        } catch (SecurityException ignore) {
        }
    }

   /**
    * Stores the state for voiceCallOn, and logs a name for it, with unknown values logged as
    * numbers.
    */
   public void onCallStateChanged(int state, String incomingNumber) {
       callState = state;
       switch (state) {
              case TelephonyManager.CALL_STATE_IDLE:
                  Log.d(TAG, "Call state: idle");
                  break;
              case TelephonyManager.CALL_STATE_RINGING:
                  Log.d(TAG, "Call state: ringing");
                  break;
              case TelephonyManager.CALL_STATE_OFFHOOK:
                  Log.d(TAG, "Call state: offhook");
                  break;
              default:
                  Log.d(TAG, "Call state: unknown (" + state + ")");
                  break;
       }
   }

   /**
    * Log text for a data state, with the raw number kept in parentheses, for example "Connected
    * (2)".
    */
   private String getDataStateString(int state) {
        String stateString;
        switch (state) {
            case TelephonyManager.DATA_DISCONNECTED:
                stateString = "Disconnected (" + state + ")";
                break;
            case TelephonyManager.DATA_CONNECTING:
                stateString = "Connecting (" + state + ")";
                break;
            case TelephonyManager.DATA_CONNECTED:
                stateString = "Connected (" + state + ")";
                break;
            case TelephonyManager.DATA_SUSPENDED:
                stateString = "Suspended (" + state + ")";
                break;
            default:
                stateString = "Unknown (" + state + ")";
        }
        return stateString;
    }

    /**
     * TelephonyCallback used from Android 12 when precise location is missing. It implements no
     * cell location listener. It forwards data connection, display info, service state and signal
     * strength events; the other methods only log or do nothing.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    @SuppressLint("NewApi")
    private static class NoLocationTelephonyCallback extends TelephonyCallback implements
            TelephonyCallback.DataActivationStateListener,
            TelephonyCallback.DataActivityListener,
            TelephonyCallback.DataConnectionStateListener,
            TelephonyCallback.DisplayInfoListener,
            TelephonyCallback.ServiceStateListener,
            TelephonyCallback.SignalStrengthsListener,
            TelephonyCallback.UserMobileDataStateListener {

        RadioLogicQ radioLogic;
        /**
         * Per-callback id written next to the owner's instanceId in logs, to tell the two callback
         * objects apart.
         */
        public final String instanceId = UUID.randomUUID().toString();

        NoLocationTelephonyCallback(RadioLogicQ radioLogic) {
            this.radioLogic = radioLogic;
        }

        @Override
        public void onDataActivationStateChanged(int i) {
            Log.d(TAG, "NoLocationTelephonyCallback.onDataActivationStateChanged: " + i);
        }

        @Override
        public void onDataActivity(int i) {

        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            Log.d(TAG, "NoLocationTelephonyCallback.onDataConnectionStateChanged, instanceId: " + instanceId + ", RadioLogic instanceId: " + radioLogic.instanceId);
            radioLogic.onDataConnectionStateChanged(state, networkType);
        }

        @RequiresApi(api = Build.VERSION_CODES.R)
        @Override
        public void onDisplayInfoChanged(@NonNull TelephonyDisplayInfo telephonyDisplayInfo) {
                Log.d(TAG, "NoLocationTelephonyCallback.onDisplayInfoChanged: " + telephonyDisplayInfo.toString());

            radioLogic.onDisplayInfoChanged(telephonyDisplayInfo);

        }

        @Override
        public void onServiceStateChanged(@NonNull ServiceState serviceState) {
            Log.d(TAG, "NoLocationTelephonyCallback.onServiceStateChanged, instanceId: " + instanceId + ", RadioLogic instanceId: " + radioLogic.instanceId);
            radioLogic.onServiceStateChanged(serviceState);
        }

        @Override
        public void onSignalStrengthsChanged(@NonNull SignalStrength signalStrength) {
            Log.d(TAG, "NoLocationTelephonyCallback.onSignalStrengthsChanged, instanceId: " + instanceId + ", RadioLogic instanceId: " + radioLogic.instanceId);
            radioLogic.onSignalStrengthsChanged(signalStrength);
        }

        @Override
        public void onUserMobileDataStateChanged(boolean b) {
            Log.d(TAG, "NoLocationTelephonyCallback.onUserMobileDataStateChanged: " + b);

        }
    }

    /**
     * TelephonyCallback for Android 12 and later with precise location. It is the variant above
     * plus cell location events, which are forwarded to the no-op onCellLocationChanged.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    @SuppressLint("NewApi")
    private static class LocationTelephonyCallback extends TelephonyCallback implements
            TelephonyCallback.CellLocationListener,
            TelephonyCallback.DataActivationStateListener,
            TelephonyCallback.DataActivityListener,
            TelephonyCallback.DataConnectionStateListener,
            TelephonyCallback.DisplayInfoListener,
            TelephonyCallback.ServiceStateListener,
            TelephonyCallback.SignalStrengthsListener,
            TelephonyCallback.UserMobileDataStateListener { // Need ACCESS_FINE_LOCATION
        RadioLogicQ radioLogic;
        public final String instanceId = UUID.randomUUID().toString();

        LocationTelephonyCallback(RadioLogicQ radioLogic) {
            this.radioLogic = radioLogic;
        }

        @Override
        public void onCellLocationChanged(@NonNull CellLocation cellLocation) {
            Log.d(TAG, "LocationTelephonyCallback.onCellLocationChanged, instanceId: " + instanceId + ", RadioLogic instanceId: " + radioLogic.instanceId);
            radioLogic.onCellLocationChanged(cellLocation);
        }

        @Override
        public void onDataActivationStateChanged(int i) {
            Log.d(TAG, "LocationTelephonyCallback.onDataActivationStateChanged: " + i);
        }

        @Override
        public void onDataActivity(int i) {

        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            Log.d(TAG, "LocationTelephonyCallback.onDataConnectionStateChanged");
            radioLogic.onDataConnectionStateChanged(state, networkType);
        }

        @RequiresApi(api = Build.VERSION_CODES.R)
        @Override
        public void onDisplayInfoChanged(@NonNull TelephonyDisplayInfo telephonyDisplayInfo) {
                Log.d(TAG, "LocationTelephonyCallback.onDisplayInfoChanged: " + telephonyDisplayInfo.toString());
                radioLogic.onDisplayInfoChanged(telephonyDisplayInfo);
        }

        @Override
        public void onServiceStateChanged(@NonNull ServiceState serviceState) {
            Log.d(TAG, "LocationTelephonyCallback.onServiceStateChanged, instanceId: " + instanceId + ", RadioLogic instanceId: " + radioLogic.instanceId);
            radioLogic.onServiceStateChanged(serviceState);
        }

        @Override
        public void onSignalStrengthsChanged(@NonNull SignalStrength signalStrength) {
            Log.d(TAG, "LocationTelephonyCallback.onSignalStrengthsChanged, instanceId: " + instanceId + ", RadioLogic instanceId: " + radioLogic.instanceId);
            radioLogic.onSignalStrengthsChanged(signalStrength);
        }

        @Override
        public void onUserMobileDataStateChanged(boolean b) {
            Log.d(TAG, "LocationTelephonyCallback.onUserMobileDataStateChanged");
        }

    }
}
