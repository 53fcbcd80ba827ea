/*
 * Tracks the phone's cellular and Wi-Fi radio state on Android 10 and later and turns it into
 * radio records for a Reporter, with location attached when one is available. Telephony events
 * arrive through a PhoneStateListener below Android 12 and a TelephonyCallback from 12 on. Each
 * signal-strength event requests a fresh cell-info list, and the result posts a cell pass to a
 * dedicated radio thread. That pass fills reusable per-technology radio objects and, during a
 * session, fixed session slots. Service-state parsing supplies the carrier-aggregation, 5G and
 * operator codes those passes use, while a periodic thread re-registers stale listeners and
 * reports Wi-Fi.
 */
package com.pelnevel.appanalyzer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.HandlerThread;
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
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Work spans four threads: the caller of the constructor, the periodic report thread, the
 * single-thread executor that receives telephony and cell-info callbacks, and the radio handler
 * thread that runs cell passes, service-state parsing and session start and end. Replacing
 * activeTelephonyManager or re-registering its listener is guarded by telephonyManagerMutex,
 * because both the periodic thread and the radio thread do it.
 */
@RequiresApi(api = Build.VERSION_CODES.Q)
public class RadioLogicR implements IRadioLogic {

    private static final String TAG = "RadioLogicR";

    /**
     * LISTEN_CELL_LOCATION is left out of the first set because that event needs location access.
     * Every registration picks one of the two sets from the precise-location permission held at
     * that moment.
     */
    private static final int EVENTS_TO_LISTEN_NO_LOCATION = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SERVICE_STATE;
    private static final int EVENTS_TO_LISTEN = EVENTS_TO_LISTEN_NO_LOCATION | PhoneStateListener.LISTEN_CELL_LOCATION;
    /**
     * Compared against the difference of two microsecond wall-clock values: 120 * 1000 * 1000 =
     * 120,000,000 µs = 120 s. In reportRadios a cell entry stamped 90 s ago therefore passes, and
     * one stamped 150 s ago is skipped.
     */
    private static int GOOD_CELL_INFO_TIME_THRESHOLD = 120 * 1000 * 1000; // 120 seconds, max time difference between wall clock time and cell info timestamp

    /**
     * Reusable latest-value radios, one per technology. Each cell pass resets and refills them,
     * and createReport sends them outside the session arrays.
     */
    private RadioGsm radioGsm;
    private RadioWcdma radioWcdma;
    private RadioLte radioLte;
    private RadioNr radioNr;
    private RadioWifi radioWifi;

    /**
     * Each technology has this many preallocated session slots. Records beyond the limit within
     * one session are dropped, because the report methods check the count before taking a slot.
     */
    private static final int MAX_SESSION_RADIOS = 30;
    private RadioGsm sessionRadioGsmArray[];
    private RadioWcdma sessionRadioWcdmaArray[];
    private RadioLte sessionRadioLteArray[];
    private RadioNr sessionRadioNrArray[];
    /**
     * Index of the next free slot in the matching session array; each is reset to 0 when a session
     * ends.
     */
    int sessionNrRadioCount = 0;
    int sessionLteRadioCount = 0;
    int sessionGsmRadioCount = 0;
    int sessionWcdmaRadioCount = 0;

    /**
     * Last cellular radio written by a report method. It is set for any registered, fresh cell,
     * whether or not that cell matched the active operator.
     */
    private Radio latestRadio;

    /**
     * Tri-state values produced by getState: 1 true, 0 false, -1 unknown. They are copied into
     * every LTE record.
     */
    private int nrAvailable = -1;
    private int enDcAvailable = -1;
    private int carrierAggregation = -1;
    /**
     * NR state word parsed from the registration text, or empty when unknown.
     */
    private String nrState = "";
    /**
     * Network type and override type from the last TelephonyDisplayInfo; both stay -1 until the
     * first one arrives.
     */
    private int displayInfo = -1;
    private int overrideDisplayInfo = -1;
    /**
     * Network type from the last data connection state change, or 0 when data is neither
     * connecting nor connected. getNetType falls back to it.
     */
    private int cellNetType;
    /**
     * Current session number, -1 outside a session. The report methods fill session slots only
     * while it is above -1.
     */
    private int sessionId = -1;

    /**
     * getLastRadioUpdateTime and the periodic check divide this by 1000 to get milliseconds.
     */
    private long lastRadioUpdateTime; // microseconds, wall clock time
    private long lastRadioReportTime;
    /**
     * Also the delay with which the periodic reporter reposts itself.
     */
    private long reportInterval; // milliseconds
    /**
     * Minimum gap, in wall-clock milliseconds, between periodic Wi-Fi reports made outside a
     * session.
     */
    private long wifiReportInterval;
    private long missingCoverageReportInterval; // milliseconds
    private long missingCoverageReportedOn;
    private boolean hasCellularRadio;
    /**
     * When true, a session end reports the Wi-Fi record instead of the cellular session arrays.
     */
    private boolean wifiUpdatedOnSessionStart; // was wifi info updated on session start
    private Handler mainHandler;
    /**
     * Runs periodicalReporter on its own thread, so the timer keeps going even while the radio
     * thread is busy or being restarted.
     */
    private Handler periodicalReportHandler;
    private HandlerThread periodicalReportThread;
    /**
     * Serializes cell passes, service-state and data-state handling, and session start and end.
     * start() recreates it after stop() has quit its thread.
     */
    private Handler radioHandler;
    private HandlerThread radioHandlerThread;
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    private Runnable periodicalReporter = null;

    /**
     * Latest NR signal strength that has at least one SS measure available, or null when there is
     * none. It is written by onSignalStrengthsChanged on the callback thread, and read by LTE
     * record building and by setNrStateOnAndroid12AndUp.
     */
    CellSignalStrengthNr cellSignalStrengthNr = null;
    CellSignalStrengthLte cellSignalStrengthLte = null;
    CellSignalStrengthGsm cellSignalStrengthGsm = null;
    CellSignalStrengthWcdma cellSignalStrengthWcdma = null;
    /**
     * Wall-clock microseconds of the last SignalStrength, set only on API 30 and up. It is the
     * timestamp for NR records built from signal strength alone.
     */
    long signalStrengthTime;
    /**
     * The default manager is used to count SIMs and to derive the active one. Listeners are
     * registered on the active manager.
     */
    TelephonyManager defaultTelephonyManager;
    TelephonyManager activeTelephonyManager;

    /**
     * Monotonic milliseconds of the last createReport. Each cell pass compares it with
     * InternalSettings.radioSamplingFrequency to decide whether that pass sends reports.
     */
    private long radioReportedOn = 0;
    /**
     * Device wall-clock milliseconds of the last periodic Wi-Fi attempt. It is updated even when
     * Wi-Fi turns out to be disconnected.
     */
    private long wifiReportedOn = 0;
    private ILocationLogic locationLogic;
    /**
     * Cache that lets consecutive radios at exactly the same coordinates reuse the tile id instead
     * of recomputing it.
     */
    private Location previousLocation = null;
    private long previousTileId;
    private SimCardLogic simCardLogic;
    private boolean started;

    /**
     * Data subscription id the active manager was built for. It starts at 0, so the first
     * setActiveTelephonyManager call sees a change unless the default data id is also 0.
     */
    int currentDataSubscriptionId;
    private Reporter reporter;

    /**
     * Microsecond wall-clock times at which each technology was first seen, where 0 means never.
     * They are loaded from and saved to the radio-info preferences, and the matching date strings
     * are copied into every record.
     */
    private long firstGSMRadioDetected = 0L;
    private String firstGSMRadioDetectedDateString = "";
    private long firstWCDMARadioDetected = 0L;
    private String firstWCDMARadioDetectedDateString = "";
    private long firstLTERadioDetected = 0L;
    private String firstLTERadioDetectedDateString = "";
    private long firstNRRadioDetected = 0L;
    private String firstNRRadioDetectedDateString = "";
    private long firstNRSARadioDetected = 0L;
    private String firstNRSARadioDetectedDateString = "";

    private static final String TECH_GSM = "gsm";
    private static final String TECH_WCDMA = "wcdma";
    private static final String TECH_LTE = "lte";
    private static final String TECH_NR = "nr";

    /**
     * True from the moment start() posts its registration until that registration finishes or
     * fails, so that a second start() call does not post another one.
     */
    private boolean starting = false;

    /**
     * Last call state passed to onCallStateChanged, -1 until one arrives.
     */
    private int callState = -1;
    private int radioSamplingFrequency;

    /**
     * Operator codes from the last service-state pass, for the data and the voice registration:
     * the registered PLMN and the MCC+MNC of the registered cell. They are cleared when service is
     * out or powered off, or when no matching registration is found.
     */
    String dataMCCMNC = "";
    String dataCellMCCMNC = "";
    String voiceMCCMNC = "";
    String voiceCellMCCMNC = "";
    /**
     * Per-carrier bandwidths from the last ServiceState, in kHz. Record building copies them into
     * bandwidth1..5 of LTE and NR records.
     */
    int bandwidths[];
    private boolean dataConnected;

    int nrFrequencyRange = -1;

    private TicketLogic ticketLogic;
    private MissingCoverageLogic missingCoverageLogic;
    /**
     * Active-cell summaries gathered during one cell pass. The list is cleared at the start of
     * each pass, and afterwards used to pick the primary and secondary cell for NetInfo.
     */
    private List<ConnectionInfo> connectionInfoList;

    /**
     * Single thread that receives TelephonyCallback events and cell-info results, so those
     * handlers never run at the same time as each other.
     */
    private Executor executor;

    private MyCellInfoCallBack myCellInfoCallBack; // CellInfo update when state changes
    private MyCellInfoCallBack mySignalStrengthCellInfoCallBack;

    private MyPhoneStateListener myPhoneStateListener; // android < 12
    private LocationTelephonyCallback locationTelephonyCallback; // android >= 12, has location permission
    private NoLocationTelephonyCallback noLocationTelephonyCallback; // android >= 12, does not have location permission
    private TelephonyCallback activeTelephonyCallback; // android >= 12

    private Context context;

    /**
     * Held while activeTelephonyManager is replaced or its listener is re-registered, because both
     * the periodic thread and the radio thread do these things.
     */
    private ReentrantLock telephonyManagerMutex;

    /**
     * Sets up threads, callbacks and radio objects, then starts listening and schedules the first
     * periodic run immediately. The order matters: start() needs the telephony manager, handlers
     * and callbacks, and the periodic runnable must exist before it is posted.
     */
    public RadioLogicR(Context context, Handler mainHandler, Thread.UncaughtExceptionHandler uncaughtExceptionHandler, Reporter reporter, NetInfo netInfo, ILocationLogic locationLogic) {

        this.context = context;
        this.reporter = reporter;
        this.mainHandler = mainHandler;
        this.defaultTelephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        this.locationLogic = locationLogic;
        this.simCardLogic = new SimCardLogic(context, netInfo, reporter);
        this.hasCellularRadio = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        telephonyManagerMutex = new ReentrantLock();

        this.periodicalReportThread = new HandlerThread("PeriodicalReportThread");
        periodicalReportThread.start();
        periodicalReportThread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
        // Bound to the looper of its own thread, so periodicalReporter never runs on the thread
        // that called the constructor.
        this.periodicalReportHandler = new Handler(periodicalReportThread.getLooper());

        // Reports every 1,000 ms, handles missing coverage every 30,000 ms (30 s), and reports
        // Wi-Fi at most every 300,000 ms (5 min).
        this.reportInterval = 1000;
        this.missingCoverageReportInterval = 30000;
        this.wifiReportInterval = 300000;

        this.uncaughtExceptionHandler = uncaughtExceptionHandler;

        this.ticketLogic = TicketLogic.getInstance(context, locationLogic);
        this.missingCoverageLogic = new MissingCoverageLogic(context, locationLogic, reporter);
        this.connectionInfoList = new ArrayList<>();

        Log.d(TAG, "Has precise location: " + Util.hasPreciseLocationPermission(context));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            myPhoneStateListener = new MyPhoneStateListener(this);
        } else {
            locationTelephonyCallback = new LocationTelephonyCallback(this);
            noLocationTelephonyCallback = new NoLocationTelephonyCallback(this);
            // Chosen by the current precise-location permission. The choice is re-evaluated on
            // each re-registration, so a permission change takes effect at that point.
            activeTelephonyCallback = Util.hasPreciseLocationPermission(context) ? locationTelephonyCallback : noLocationTelephonyCallback;
        }
        myCellInfoCallBack = new MyCellInfoCallBack();
        mySignalStrengthCellInfoCallBack = new MyCellInfoCallBack();

        executor = Executors.newSingleThreadExecutor();

        // Must run before any record is built, because records carry a technology's date only when
        // its stored time is above 0.
        initializeRadioDetectedFields(context);

        initializeRadioObjects();

        this.start();
        this.createPeriodicalReporter();
        handlePeriodicalReports(0);

        Log.d(TAG, "Using RadioLogicR");
    }

    /**
     * Reads the stored first-detection times, in microseconds, under the keys GSM, WCDMA, LTE, NR
     * and NRSA. A missing key yields 0, which the report methods treat as never seen and overwrite
     * on the first detection.
     */
    private void initializeRadioDetectedFields(Context context) {
        SharedPreferences preferences = Util.getRadioInfoPref(context);

        firstGSMRadioDetected = preferences.getLong("GSM", 0);
        firstGSMRadioDetectedDateString = Util.getUTCDateStringFromMicros(firstGSMRadioDetected);
        firstWCDMARadioDetected = preferences.getLong("WCDMA", 0);
        firstWCDMARadioDetectedDateString = Util.getUTCDateStringFromMicros(firstWCDMARadioDetected);
        firstLTERadioDetected = preferences.getLong("LTE", 0);
        firstLTERadioDetectedDateString = Util.getUTCDateStringFromMicros(firstLTERadioDetected);
        firstNRRadioDetected = preferences.getLong("NR", 0);
        firstNRRadioDetectedDateString = Util.getUTCDateStringFromMicros(firstNRRadioDetected);
        firstNRSARadioDetected = preferences.getLong("NRSA", 0);
        firstNRSARadioDetectedDateString = Util.getUTCDateStringFromMicros(firstNRSARadioDetected);
    }

    /**
     * Builds the runnable only once. Each run reschedules itself through
     * handlePeriodicalReports(reportInterval), so a single post keeps it running about every
     * second.
     */
    private void createPeriodicalReporter()	{
        if (this.periodicalReporter == null) {
            this.periodicalReporter = new Runnable() {
                @Override
                public void run() {
                    // Retries start() while the radio logic is stopped or a previous start attempt
                    // failed.
                    if (!started) {
                        start();
                    }
                    long timeNow = Time.getDeviceWallClockTimeInMillis();
                    // aggressive mode is turned off after an hour
                    if (InternalSettings.aggressiveMode) {
                        // 3,600,000 ms is one hour after aggressive mode was enabled.
                        if (timeNow - InternalSettings.aggressiveModeEnabledOn > 3600000L) {
                            InternalSettings.disableAggressiveMode(null);
                        }
                    }

                    // Wi-Fi is reported here only outside a session. The time is stamped before
                    // the check, so a disconnected Wi-Fi is not checked again for another five
                    // minutes.
                    if (sessionId == -1 && (timeNow - wifiReportedOn) > wifiReportInterval) {
                        wifiReportedOn = timeNow;
                        if (updateWifiRadio(true)) {
                            setLocationAndReport(radioWifi);
                        }
                    }

                    // lastRadioUpdateTime is in microseconds, so it is divided by 1000 before the
                    // subtraction. Example: a last update at 10,000,000,000 µs with now at
                    // 10,002,000 ms gives 2,000 ms, which reaches the 1,000 ms interval. Listeners
                    // are then re-registered if a session with a positive id is on, or if the last
                    // report is older than the sampling frequency.
                    if (hasCellularRadio &&
                            (Time.getWallClockTimeInMillis() - lastRadioUpdateTime / 1000) >= reportInterval && (sessionId > 0 ||
                                (Time.getMonotonicTimeInMillis() - radioReportedOn) > InternalSettings.radioSamplingFrequency)) {
                        // it has been a while since last radio update, and either a session is on
                        // or it has been a while since last radio report: re-register the listeners
                        telephonyManagerMutex.lock();
                        try {
                            // The listener is unregistered and then registered again, and the
                            // permission is read anew, so the listened set follows the current
                            // grant.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                                activeTelephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                                activeTelephonyManager.listen(myPhoneStateListener, Util.hasPreciseLocationPermission(context) ? EVENTS_TO_LISTEN : EVENTS_TO_LISTEN_NO_LOCATION);
                            } else {
                                activeTelephonyManager.unregisterTelephonyCallback(activeTelephonyCallback);
                                activeTelephonyCallback = Util.hasPreciseLocationPermission(context) ? locationTelephonyCallback : noLocationTelephonyCallback;
                                activeTelephonyManager.registerTelephonyCallback(executor, activeTelephonyCallback);
                            }
                        } catch (SecurityException e) {
                        } finally {
                            // The lock is released whether or not registration threw. A
                            // SecurityException, as raised when a permission is gone, is ignored,
                            // and the next run tries again.
                            telephonyManagerMutex.unlock();
                        }
                    }

                    handlePeriodicalReports(reportInterval);
                }
            };
        }
    }

    /**
     * Calls reset on each reusable cellular radio at the start of a cell pass; the Wi-Fi radio is
     * left as it is.
     */
    private void resetRadios() {
        if (radioGsm != null) radioGsm.reset();
        if (radioWcdma != null) radioWcdma.reset();
        if (radioLte != null) radioLte.reset();
        if (radioNr != null) radioNr.reset();
    }

    /**
     * Delay in milliseconds; 0 runs the reporter as soon as its thread is free.
     */
    private void handlePeriodicalReports(long reportInterval) {
        periodicalReportHandler.postDelayed(periodicalReporter, reportInterval);
    }

    /**
     * Fills radioWifi from NetInfo and returns true only when Wi-Fi is connected; otherwise the
     * radio keeps its old values and false is returned. Location fields are cleared here and
     * filled later by setLocation.
     */
    private boolean updateWifiRadio(boolean refreshNetInfo) {
        if (refreshNetInfo) {
            NetInfo.refreshWifiInfo();
        }
        if (NetInfo.isWifiConnected()) {
            if (radioWifi == null) {
                radioWifi = new RadioWifi();
            }
            // -1 when no session is active.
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

    private void requestLocationUpdate(boolean force)    {
        mainHandler.post(new Runnable() { // has to run on main thread
            @Override
            public void run() {
                locationLogic.requestLocationUpdate(force);
            }
        });
    }

    /**
     * Publishes the active manager to NetInfo and, on devices with telephony, the network and SIM
     * operator codes. setRadioValues reads NetInfo.netMcc and the other code fields, so this has
     * to run before records are built.
     */
    private void updateNetInfo() {
        NetInfo.setTelephonyManager(activeTelephonyManager);
        if (hasCellularRadio) {
            NetInfo.setNetworkMccMnc(activeTelephonyManager.getNetworkOperator());
            NetInfo.setSubscriberMccMnc(activeTelephonyManager.getSimOperator());
        }
    }

    /**
     * Points activeTelephonyManager at the default data subscription and returns whether that id
     * changed. With forceUpdate, a changed id, or no manager yet, it rebuilds the manager, reports
     * the SIM to simCardLogic and refreshes NetInfo. Listeners move only when the id changed.
     * Example: with two active SIMs and the id going from 1 to 2, it unregisters from the manager
     * for 1, creates a manager for 2 and registers there.
     */
    private boolean setActiveTelephonyManager(boolean forceUpdate) {
        // active telephony manager is targeted to active data subscription

        telephonyManagerMutex.lock();
        try {
        int subscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
        boolean subscriptionIdChanged = subscriptionId != currentDataSubscriptionId;
        Log.d(TAG, "Subscription ID changed: " + subscriptionIdChanged);

        if (forceUpdate || subscriptionIdChanged || activeTelephonyManager == null) {

            // The listener is removed from the old manager before that manager is replaced;
            // otherwise it would keep firing for the previous subscription.
            if (subscriptionIdChanged && activeTelephonyManager != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    activeTelephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                } else {
                    activeTelephonyManager.unregisterTelephonyCallback(activeTelephonyCallback);
                }
            }

            // active telephony manager follows the SIM card slot used for mobile data connectivity

            if (Util.getActiveSimCount(defaultTelephonyManager) > 1) { // several SIM cards, so active telephony manager is created for the data subscription ID
                activeTelephonyManager = defaultTelephonyManager.createForSubscriptionId(subscriptionId);
            } else {  // single SIM card
                activeTelephonyManager = defaultTelephonyManager;
            }
            SubscriptionManager.getDefaultVoiceSubscriptionId();
            // Stored before registering, so later calls compare against the new id.
            currentDataSubscriptionId = subscriptionId;

            simCardLogic.reportSimChange(activeTelephonyManager);

            if (subscriptionIdChanged) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    activeTelephonyManager.listen(myPhoneStateListener, Util.hasPreciseLocationPermission(context) ? EVENTS_TO_LISTEN : EVENTS_TO_LISTEN_NO_LOCATION);
                } else {
                    activeTelephonyCallback = Util.hasPreciseLocationPermission(context) ? locationTelephonyCallback : noLocationTelephonyCallback;
                    activeTelephonyManager.registerTelephonyCallback(executor, activeTelephonyCallback);
                }
            }
            // NetInfo is refreshed from the new manager on every rebuild, whether or not the id
            // changed.
            updateNetInfo();
        }

        // The finally block releases the lock on every path, including exceptions thrown by the
        // manager calls.
        return subscriptionIdChanged;
        } finally {
            telephonyManagerMutex.unlock();
        }
    }

    /**
     * Preallocates every session slot, so a session only overwrites existing objects. Session
     * slots are built with the true constructor argument; the latest-value radios are built
     * without it.
     */
    private void initializeRadioObjects() {

        radioGsm = new RadioGsm();
        radioWcdma = new RadioWcdma();
        radioLte = new RadioLte();
        radioNr = new RadioNr();
        radioWifi = new RadioWifi();

        sessionRadioGsmArray = new RadioGsm[MAX_SESSION_RADIOS];
        for (int i = 0; i < MAX_SESSION_RADIOS; i++) {
            sessionRadioGsmArray[i] = new RadioGsm(true);
        }

        sessionRadioWcdmaArray = new RadioWcdma[MAX_SESSION_RADIOS];
        for (int i = 0; i < MAX_SESSION_RADIOS; i++) {
            sessionRadioWcdmaArray[i] = new RadioWcdma(true);
        }

        sessionRadioLteArray = new RadioLte[MAX_SESSION_RADIOS];
        for (int i = 0; i < MAX_SESSION_RADIOS; i++) {
            sessionRadioLteArray[i] = new RadioLte(true);
        }

        sessionRadioNrArray = new RadioNr[MAX_SESSION_RADIOS];
        for (int i = 0; i < MAX_SESSION_RADIOS; i++) {
            sessionRadioNrArray[i] = new RadioNr(true);
        }
    }

    /**
     * Finds the first occurrence of property and returns 1 if the text right after it starts with
     * valueToCheck, 0 if not, and -1 if the text is null or lacks the property. Example:
     * "isNrAvailable = true" with property "isNrAvailable = " and value "true" gives 1, while
     * "isNrAvailable = false" gives 0.
     */
    private int getState(String stringToParse, String property, String valueToCheck) {
        if (stringToParse == null) return -1;
        int indexOfProperty = stringToParse.indexOf(property);
        if (indexOfProperty == -1) return -1;
        return stringToParse.substring(indexOfProperty + property.length()).startsWith(valueToCheck) ? 1 : 0;
    }

    /**
     * Returns the word after the first "nrState=", limited to the known words. Anything else, a
     * null text, or a missing property gives an empty string.
     */
    private String getNrState(String stringToParse) {
        if (stringToParse == null) return "";
        String property = "nrState=";
        int indexOfProperty = stringToParse.indexOf(property);
        if (indexOfProperty == -1) return "";
        stringToParse = stringToParse.substring(indexOfProperty + property.length());
        // NONE is tested first. NOT_RESTRICTED cannot match RESTRICTED, because startsWith anchors
        // at the start of the value.
        if (stringToParse.startsWith("NONE")) return "NONE";
        if (stringToParse.startsWith("RESTRICTED")) return "RESTRICTED";
        if (stringToParse.startsWith("NOT_RESTRICTED")) return "NOT_RESTRICTED";
        if (stringToParse.startsWith("CONNECTED")) return "CONNECTED";
        if (stringToParse.startsWith("*")) return "*";
        return "";
    }

    /**
     * Marks each bandwidth field, the sum and the count as unknown before the current bandwidths
     * are copied in.
     */
    private void resetBandwidthInfo(Radio r) {
        r.bandwidth1 = -1;
        r.bandwidth2 = -1;
        r.bandwidth3 = -1;
        r.bandwidth4 = -1;
        r.bandwidth5 = -1;
        r.bandwidthSum = -1;
        r.bandwidthCount = -1;
    }

    /**
     * Copies the CSI and SS measures, ASU, level and dBm of an NR signal strength into the record,
     * and returns that same record.
     */
    private RadioNr setValuesFromSignalStrength(RadioNr radio, CellSignalStrengthNr cellSignalStrengthNr) {

        radio.csiRsrp = cellSignalStrengthNr.getCsiRsrp();
        radio.csiRsrq = cellSignalStrengthNr.getCsiRsrq();
        radio.csiSinr = cellSignalStrengthNr.getCsiSinr();
        radio.ssRsrp = cellSignalStrengthNr.getSsRsrp();
        radio.ssRsrq = cellSignalStrengthNr.getSsRsrq();
        radio.ssSinr = cellSignalStrengthNr.getSsSinr();
        radio.asu = cellSignalStrengthNr.getAsuLevel();
        radio.signalStrength = cellSignalStrengthNr.getLevel();
        radio.dbm = cellSignalStrengthNr.getDbm();

        return radio;
    }

    /**
     * Builds an NR record from signal strength alone, with no cell identity. Cell MCC and MNC are
     * set empty, the network and SIM codes come from NetInfo, and the cell timestamp is replaced
     * only when a positive signal-strength time is known; that time stays 0 below API 30.
     */
    private void setRadioValues(RadioNr radio, int netType, long wallClockTimeMicros, CellSignalStrengthNr cellSignalStrengthNr, long signalStrengthTimestamp) {

        radio.reported = false;
        radio.netType = netType;
        radio.timeStamp = wallClockTimeMicros;

        // The location lookup uses the timestamp just written, so the timestamp must be set first.
        setLocation(radio, null);

        setValuesFromSignalStrength(radio, cellSignalStrengthNr);
        radio.networkMCC = NetInfo.netMcc;
        radio.networkMNC = NetInfo.netMnc;
        radio.subscriberMCC = NetInfo.subMcc;
        radio.subscriberMNC = NetInfo.subMnc;
        if (signalStrengthTimestamp > 0) {
            radio.cellInfoTimestamp = signalStrengthTimestamp;
        }

        radio.displayInfo = this.displayInfo;
        radio.overrideDisplayInfo = this.overrideDisplayInfo;

        radio.cellMCC = "";
        radio.cellMNC = "";

        setFirstRadioDetectedInfo(radio);
    }

    /**
     * Records NR that appears only in the signal strength, with no NR cell in the list. It marks
     * the first NR detection, updates radioNr and, during a session, a session slot, then reports
     * radioNr when report is true. It returns true in every case.
     */
    private boolean report(CellSignalStrengthNr cellSignalStrengthNr, long wallClockTimeMicros, long signalStrengthTimestamp, boolean report) {

        if (firstNRRadioDetected == 0) {
            firstNRRadioDetected = wallClockTimeMicros;
            firstNRRadioDetectedDateString = Util.getUTCDateStringFromMicros(firstNRRadioDetected);
            Util.setRadioInfoPref("NR", firstNRRadioDetected);
        }

        int netType = getNetType();

        // send NR session
        RadioNr sessionRadio = null;
        // A record built without a cell entry has no connection number.
        radioNr.connectionNumber = -1;
        // A session slot is taken only when a session is on, the session did not start on Wi-Fi or
        // the cell network type is IWLAN, and free slots remain.
        if (sessionId > -1 && (!wifiUpdatedOnSessionStart || cellNetType == TelephonyManager.NETWORK_TYPE_IWLAN) && sessionNrRadioCount < MAX_SESSION_RADIOS) {
            sessionRadio = sessionRadioNrArray[sessionNrRadioCount];
            sessionRadio.sessionNumber = this.sessionId;
        }

        setRadioValues(radioNr, netType, wallClockTimeMicros, cellSignalStrengthNr, signalStrengthTimestamp);
        if (sessionRadio != null) {
            setRadioValues(sessionRadio, netType, wallClockTimeMicros, cellSignalStrengthNr, signalStrengthTimestamp);
            // If the new slot equals the previous one by equals, it is marked reported and the
            // count does not advance, so the next such record overwrites the same slot. Example:
            // with sessionNrRadioCount at 1, an identical reading fills slot 1, matches slot 0,
            // and the count stays at 1.
            if (sessionNrRadioCount > 0 && sessionRadioNrArray[sessionNrRadioCount - 1].equals(sessionRadio)) {
                sessionRadio.reported = true;
            }
            else {
                sessionNrRadioCount++;
            }
        }

        if (report) {
            createReport(radioNr);
        }

        return true;
    }

    /**
     * Copies at most the first five bands into cellBand1..5 and leaves the rest at -1; a null
     * array leaves all five at -1. Example: [3, 7] gives cellBand1 = 3, cellBand2 = 7, and -1 for
     * the other three.
     */
    private void setBands(int[] bands, Radio radio) {
        radio.cellBand1 = -1;
        radio.cellBand2 = -1;
        radio.cellBand3 = -1;
        radio.cellBand4 = -1;
        radio.cellBand5 = -1;

        if (bands == null) return;
        if (bands.length >= 1) {
            radio.cellBand1 = bands[0];
        }
        if (bands.length >= 2) {
            radio.cellBand2 = bands[1];
        }
        if (bands.length >= 3) {
            radio.cellBand3 = bands[2];
        }
        if (bands.length >= 4) {
            radio.cellBand4 = bands[3];
        }
        if (bands.length >= 5) {
            radio.cellBand5 = bands[4];
        }
    }

    private void setBands(CellIdentityNr cellIdentityNr, Radio radio) {
        // getBands exists only from API 30; on API 29 the band fields keep their previous values.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;

        int[] bands = cellIdentityNr.getBands();
        setBands(bands, radio);
    }

    private void setBands(CellIdentityLte cellIdentityLte, Radio radio) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;

        int[] bands = cellIdentityLte.getBands();
        setBands(bands, radio);
    }

    /**
     * Fills an NR record from a registered cell in this order: signal values, then the shared
     * fields (with the PCI passed as cell id and the TAC as area code), then NCI, NR-ARFCN, PCI
     * and bands.
     */
    private void setRadioValues(RadioNr radio, int netType, long wallClockTimeMicros, String simMCC, String simMNC, CellIdentityNr cellIdentityNr, CellInfoNr cellInfoNr, int connectionNumber, boolean activeCell) {
        CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) cellInfoNr.getCellSignalStrength();

        setValuesFromSignalStrength(radio, cellSignalStrengthNr);

        setRadioValues(radio, netType, wallClockTimeMicros, simMCC, simMNC, cellIdentityNr.getPci(), cellIdentityNr.getTac(), connectionNumber);

        radio.nci = cellIdentityNr.getNci();
        radio.nrarfcn = cellIdentityNr.getNrarfcn();
        radio.pci = cellIdentityNr.getPci();
        setBands(cellIdentityNr, radio);
        // Replaces the pass time with the cell entry's own wall-clock time, after setLocation has
        // already used the pass time.
        radio.cellInfoTimestamp = Time.getCellInfoWallClockTimeInMicros(cellInfoNr);
        setFirstRadioDetectedInfo(radio);
    }

    /**
     * Handles a registered NR cell, which means standalone NR. It marks the first NRSA detection,
     * decides whether the cell belongs to the active operator and network type, fills radioNr and,
     * for active cells, a session slot, and returns whether the cell is active. Connection info
     * and the notification are updated only for the first active cell of a pass.
     */
    private boolean report(CellInfoNr cellInfoNr, boolean primaryConnectionUpdated, int connectionNumber, long wallClockTimeMicros, boolean report) {
        Log.d(TAG, "Reporting Radio NR");
        Log.d(TAG, cellInfoNr.toString());

        int netType = getNetType();

        if (firstNRSARadioDetected == 0) {
            firstNRSARadioDetected = wallClockTimeMicros;
            firstNRSARadioDetectedDateString = Util.getUTCDateStringFromMicros(firstNRSARadioDetected);
            Util.setRadioInfoPref("NRSA", firstNRSARadioDetected);
        }

        CellIdentityNr cellIdentityNr = (CellIdentityNr) cellInfoNr.getCellIdentity();
        String simMCC = cellIdentityNr.getMccString();
        String simMNC = cellIdentityNr.getMncString();

        boolean activeCell = shouldReport(simMCC, simMNC, netType, TECH_NR);

        RadioNr sessionRadio = null;
        // Unlike the signal-strength path, this path fills session slots only for active cells,
        // and the count always advances.
        if (sessionId > -1 && activeCell && sessionNrRadioCount < MAX_SESSION_RADIOS) {
            sessionRadio = sessionRadioNrArray[sessionNrRadioCount];
            sessionRadio.sessionNumber = this.sessionId;
            sessionNrRadioCount++;
        }

        setRadioValues(radioNr, netType, wallClockTimeMicros, simMCC, simMNC, cellIdentityNr, cellInfoNr, connectionNumber, activeCell);
        if (sessionRadio != null) {
            setRadioValues(sessionRadio, netType, wallClockTimeMicros, simMCC, simMNC, cellIdentityNr, cellInfoNr, connectionNumber, activeCell);
        }

        latestRadio = radioNr;
        lastRadioUpdateTime = wallClockTimeMicros;

        // Example: bandwidths [20000, 10000] give bandwidth1 20000, bandwidth2 10000, bandwidthSum
        // 30000 and bandwidthCount 2, with bandwidth3..5 left at -1. An empty array gives a count
        // of 0 and a sum of -1; null gives a count of -1.
        resetBandwidthInfo(radioNr);
        if (bandwidths != null) {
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
        radioNr.bandwidthCount = bandwidths != null ? bandwidths.length : -1;
        int primaryCell = cellInfoNr.getCellConnectionStatus();
        // CONNECTION_NONE, CONNECTION_UNKNOWN and any other value all map to -1.
        switch(primaryCell) {
            case CellInfo.CONNECTION_PRIMARY_SERVING:
                radioNr.primaryCell = 1; // is primary connection
                break;
            case CellInfo.CONNECTION_SECONDARY_SERVING:
                radioNr.primaryCell = 0; // is secondary connection
                break;
            case CellInfo.CONNECTION_NONE:
            case CellInfo.CONNECTION_UNKNOWN:
            default:
                radioNr.primaryCell = -1; // not known
        }

        // Entries are added only while no earlier cell of this pass was active, so the first
        // active cell is the one summarized.
        if (activeCell && !primaryConnectionUpdated) {
            connectionInfoList.add(new ConnectionInfo(radioNr.areaCode, radioNr.nci, radioNr.netType, radioNr.nrarfcn, radioNr.asu, simMCC, simMNC, false));
            // SA marks standalone NR for NetInfo. reportRadios clears it after a pass with no NR
            // cell, and setNrStateOnAndroid12AndUp leaves it as it is.
            NetInfo.nrState = "SA";

            NotificationLogic.updateNetworkInfo("5G-SA", radioNr.ssRsrp);
        }

        if (report) {
            createReport(radioNr);
        }

        return activeCell;
    }

    /**
     * Fills an LTE record in this order: shared fields (CI as cell id, TAC as area code), EARFCN
     * and location, signal measures, 5G and carrier-aggregation flags from the last service state,
     * bandwidths, serving status, bands and PCI.
     */
    private void setRadioValues(RadioLte radio, int netType, long wallClockTimeMicros, String simMCC, String simMNC, CellIdentityLte cellIdentityLte, CellInfoLte cellInfoLte, int connectionNumber, boolean activeCell) {
        setRadioValues(radio, netType, wallClockTimeMicros, simMCC, simMNC, cellIdentityLte.getCi(), cellIdentityLte.getTac(), connectionNumber);
        // cell identity info
        radio.earfcn = cellIdentityLte.getEarfcn();
        setLocation(radio, null);
        // A cell id of Integer.MAX_VALUE means unavailable, so both derived ids stay unavailable.
        // Otherwise the low 8 bits give the sector and the remaining bits the base station.
        // Example: cellId 74565 (0x12345) gives baseStationId 291 (0x123) and sectorId 69 (0x45).
        if (radio.cellId < Integer.MAX_VALUE) {
            radio.baseStationId = radio.cellId >> 8;
            radio.sectorId = radio.cellId & 0xFF;
        } else {
            radio.baseStationId = Integer.MAX_VALUE;
            radio.sectorId = Integer.MAX_VALUE;
        }

        // signal strength info
        CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
        radio.signalStrength = cellSignalStrengthLte.getLevel();
        radio.dbm = cellSignalStrengthLte.getDbm();
        radio.asu = cellSignalStrengthLte.getAsuLevel();
        radio.timingAdvance = cellSignalStrengthLte.getTimingAdvance();
        radio.rsrp = cellSignalStrengthLte.getRsrp();
        radio.rsrq = cellSignalStrengthLte.getRsrq();
        radio.rssnr = cellSignalStrengthLte.getRssnr();
        radio.cqi = cellSignalStrengthLte.getCqi();
        radio.rssi = cellSignalStrengthLte.getRssi();

        // additional netType
        radio.netType = netType;

        radio.endcAvailable = enDcAvailable;
        radio.nrAvailable = nrAvailable;
        // On API 31 and up, a stored NR signal strength means CONNECTED; otherwise the NR state
        // parsed from the service state is used. This reads the field, not the NR strength passed
        // to report.
        radio.nrState = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && cellSignalStrengthNr != null) ? "CONNECTED" : nrState;
        radio.carrierAggregation = carrierAggregation;

        radio.cellInfoTimestamp = Time.getCellInfoWallClockTimeInMicros(cellInfoLte);

        radio.bandwidth = cellIdentityLte.getBandwidth();

        // The same bandwidth rule as for NR records applies to every LTE record, session slots
        // included.
        resetBandwidthInfo(radio);
        if (bandwidths != null) {
            if (bandwidths.length > 0) {
                radio.bandwidth1 = bandwidths[0];
                radio.bandwidthSum = radio.bandwidth1;
            }
            if (bandwidths.length > 1) {
                radio.bandwidth2 = bandwidths[1];
                radio.bandwidthSum += radio.bandwidth2;
            }
            if (bandwidths.length > 2) {
                radio.bandwidth3 = bandwidths[2];
                radio.bandwidthSum += radio.bandwidth3;
            }
            if (bandwidths.length > 3) {
                radio.bandwidth4 = bandwidths[3];
                radio.bandwidthSum += radio.bandwidth4;
            }
            if (bandwidths.length > 4) {
                radio.bandwidth5 = bandwidths[4];
                radio.bandwidthSum += radio.bandwidth5;
            }
        }
        radio.bandwidthCount = bandwidths != null ? bandwidths.length : -1;

        int primaryCell = cellInfoLte.getCellConnectionStatus();
        switch(primaryCell) {
            case CellInfo.CONNECTION_PRIMARY_SERVING:
                radio.primaryCell = 1;
                break;
            case CellInfo.CONNECTION_SECONDARY_SERVING:
                radio.primaryCell = 0;
                break;
            case CellInfo.CONNECTION_NONE:
            case CellInfo.CONNECTION_UNKNOWN:
            default:
                radio.primaryCell = -1;
        }

        setBands(cellIdentityLte, radio);
        radio.pci = cellIdentityLte.getPci();
        setFirstRadioDetectedInfo(radio);
    }

    /**
     * Handles a registered LTE cell in the same way as the NR version and returns whether it is
     * active. The NR strength passed in only chooses the notification label and the value shown.
     */
    @SuppressLint("MissingPermission")
    private boolean report(CellInfoLte cellInfoLte, CellSignalStrengthNr cellSignalStrengthNr, boolean primaryConnectionUpdated, int connectionNumber, long wallClockTimeMicros, boolean report) {
        Log.d(TAG, "Reporting Radio LTE");

        // first detected date
        if (firstLTERadioDetected == 0) {
            firstLTERadioDetected = wallClockTimeMicros;
            firstLTERadioDetectedDateString = Util.getUTCDateStringFromMicros(firstLTERadioDetected);
            Util.setRadioInfoPref("LTE", firstLTERadioDetected);
        }

        int netType = getNetType();

        long cellInfoTimestamp;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            cellInfoTimestamp = (cellInfoLte.getTimeStamp() / (1000*1000));
        } else {
            cellInfoTimestamp = cellInfoLte.getTimestampMillis();
        }

        CellIdentityLte cellIdentityLte = (CellIdentityLte) cellInfoLte.getCellIdentity();
        String simMCC = cellIdentityLte.getMccString();
        String simMNC = cellIdentityLte.getMncString();

        boolean activeCell = shouldReport(simMCC, simMNC, netType, TECH_LTE);

        RadioLte sessionRadio = null;
        if (sessionId > -1 && activeCell && sessionLteRadioCount < MAX_SESSION_RADIOS) {
            sessionRadio = sessionRadioLteArray[sessionLteRadioCount];
            sessionRadio.sessionNumber = this.sessionId;
            sessionLteRadioCount++;
        }

        setRadioValues(radioLte, netType, wallClockTimeMicros, simMCC, simMNC, cellIdentityLte, cellInfoLte, connectionNumber, activeCell);
        if (sessionRadio != null) {
            setRadioValues(sessionRadio, netType, wallClockTimeMicros, simMCC, simMNC, cellIdentityLte, cellInfoLte, connectionNumber, activeCell);
        }
        latestRadio = radioLte;
        lastRadioUpdateTime = wallClockTimeMicros;


        if (activeCell && !primaryConnectionUpdated) {
            connectionInfoList.add(new ConnectionInfo(radioLte.areaCode, radioLte.cellId, radioLte.netType, radioLte.earfcn, radioLte.asu, simMCC, simMNC, radioLte.primaryCell == 1 ? true : false));
            String networkType;
            // Label choice: nrState CONNECTED with no NR strength gives 4G(5G), any NR strength
            // gives 5G-NSA, and otherwise 4G. For 5G-NSA the notification shows SS-RSRP; for the
            // other two it shows LTE RSRP.
            if (radioLte.nrState.equals("CONNECTED") && cellSignalStrengthNr == null) {
                networkType = "4G(5G)";
            }
            else if (cellSignalStrengthNr != null) {
                networkType = "5G-NSA";
            }
            else {
                networkType = "4G";
            }
            int signalStrength = 1;
            switch (networkType) {
                case "5G-NSA":
                    signalStrength = cellSignalStrengthNr.getSsRsrp();
                    break;
                case "4G(5G)":
                case "4G":
                    signalStrength = radioLte.rsrp;
                    break;
            }

            NotificationLogic.updateNetworkInfo(networkType, signalStrength, nrState);
        }

        if (report) {
            createReport(radioLte);
        }

        return activeCell;
    }

    /**
     * Sets the fields that all cellular records share and clears reported, so the record counts as
     * new. Location is looked up last because it needs the timestamp written here.
     */
    private void setRadioValues(Radio radio, int netType, long wallClockTimeMicros, String simMCC, String simMNC, int ci, int tac, int connectionNumber) {
        radio.reported = false;
        radio.netType = netType;
        radio.timeStamp = wallClockTimeMicros;
        radio.cellMCC = simMCC;
        radio.cellMNC = simMNC;

        radio.networkMCC = NetInfo.netMcc;
        radio.networkMNC = NetInfo.netMnc;
        radio.subscriberMCC = NetInfo.subMcc;
        radio.subscriberMNC = NetInfo.subMnc;

        // cell identity info
        radio.cellId = ci;
        radio.areaCode = tac;
        radio.connectionNumber = connectionNumber;

        // Display info is applied only on API 30 and up, where onDisplayInfoChanged can supply it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            radio.setDisplayInfo(this.displayInfo, this.overrideDisplayInfo);
        }

        setLocation(radio, null);
    }


    /**
     * Fills a WCDMA record with CID as cell id, LAC as area code, UARFCN, level and ASU, and
     * stores dBm as receivePower.
     */
    private void setRadioValues(RadioWcdma radio, int netType, long wallClockTimeMicros, String simMCC, String simMNC, CellIdentityWcdma cellIdentityWcdma, CellInfoWcdma cellInfoWcdma, int connectionNumber, boolean activeCell) {
        setRadioValues(radio, netType, wallClockTimeMicros, simMCC, simMNC, cellIdentityWcdma.getCid(), cellIdentityWcdma.getLac(), connectionNumber);
        // cell identity info
        radio.uarfcn = cellIdentityWcdma.getUarfcn();

        // signal strength info
        CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();
        radio.signalStrength = cellSignalStrengthWcdma.getLevel();
        radio.asu = cellSignalStrengthWcdma.getAsuLevel();
        radio.receivePower = cellSignalStrengthWcdma.getDbm();

        radio.cellInfoTimestamp = Time.getCellInfoWallClockTimeInMicros(cellInfoWcdma);
        setFirstRadioDetectedInfo(radio);
    }

    /**
     * Handles a registered WCDMA cell like the LTE path, labels the notification 3G with the
     * receive power, and returns whether the cell is active.
     */
    private boolean report(CellInfoWcdma cellInfoWcdma, boolean primaryConnectionUpdated, int connectionNumber, long wallClockTimeMicros, boolean report) {
        Log.d(TAG, "Reporting Radio WCDMA");

        if (firstWCDMARadioDetected == 0) {
            firstWCDMARadioDetected = wallClockTimeMicros;
            firstWCDMARadioDetectedDateString = Util.getUTCDateStringFromMicros(firstWCDMARadioDetected);
            Util.setRadioInfoPref("WCDMA", firstWCDMARadioDetected);
        }

        int netType = getNetType();

        CellIdentityWcdma cellIdentityWcdma = (CellIdentityWcdma) cellInfoWcdma.getCellIdentity();
        String simMCC = cellIdentityWcdma.getMccString();
        String simMNC = cellIdentityWcdma.getMncString();

        boolean activeCell = shouldReport(simMCC, simMNC, netType, TECH_WCDMA);

        RadioWcdma sessionRadio = null;
        if (sessionId > -1 && activeCell && sessionWcdmaRadioCount < MAX_SESSION_RADIOS) {
            sessionRadio = sessionRadioWcdmaArray[sessionWcdmaRadioCount];
            sessionRadio.sessionNumber = this.sessionId;
            sessionWcdmaRadioCount++;
        }

        setRadioValues(radioWcdma, netType, wallClockTimeMicros, simMCC, simMNC, cellIdentityWcdma, cellInfoWcdma, connectionNumber, activeCell);
        if (sessionRadio != null) {
            setRadioValues(sessionRadio, netType, wallClockTimeMicros, simMCC, simMNC, cellIdentityWcdma, cellInfoWcdma, connectionNumber, activeCell);
        }
        latestRadio = radioWcdma;
        lastRadioUpdateTime = wallClockTimeMicros;

        if (activeCell && !primaryConnectionUpdated) {
            connectionInfoList.add(new ConnectionInfo(radioWcdma.areaCode, radioWcdma.cellId, radioWcdma.netType, radioWcdma.uarfcn, radioWcdma.asu, simMCC, simMNC, false));
            NotificationLogic.updateNetworkInfo("3G", radioWcdma.receivePower);
        }

        if (report) {
            createReport(radioWcdma);
        }

        return activeCell;
    }

    /**
     * Fills a GSM record with CID, LAC and ARFCN. RSSI is set to Integer.MAX_VALUE, the
     * unavailable marker, and dBm goes into receivePower.
     */
    private void setRadioValues(RadioGsm radio, int netType, long wallClockTimeMicros, String simMCC, String simMNC, CellIdentityGsm cellIdentityGsm, CellInfoGsm cellInfoGsm, int connectionNumber, boolean activeCell) {
        setRadioValues(radio, netType, wallClockTimeMicros, simMCC, simMNC, cellIdentityGsm.getCid(), cellIdentityGsm.getLac(), connectionNumber);
        radio.arfcn = cellIdentityGsm.getArfcn();

        // signal strength info
        CellSignalStrengthGsm cellSignalStrengthGsm = cellInfoGsm.getCellSignalStrength();
        radio.signalStrength = cellSignalStrengthGsm.getLevel();
        radio.receivePower = cellSignalStrengthGsm.getDbm();
        radio.rssi = Integer.MAX_VALUE;
        radio.asu = cellSignalStrengthGsm.getAsuLevel();

        radio.cellInfoTimestamp = Time.getCellInfoWallClockTimeInMicros(cellInfoGsm);

        setFirstRadioDetectedInfo(radio);
    }

    /**
     * Handles a registered GSM cell like the WCDMA path, with the 2G label, and returns whether
     * the cell is active.
     */
    private boolean report(CellInfoGsm cellInfoGsm, boolean primaryConnectionUpdated, int connectionNumber, long wallClockTimeMicros, boolean report) {
        Log.d(TAG, "Reporting Radio GSM");

        if (firstGSMRadioDetected == 0) {
            firstGSMRadioDetected = wallClockTimeMicros;
            firstGSMRadioDetectedDateString = Util.getUTCDateStringFromMicros(firstGSMRadioDetected);
            Util.setRadioInfoPref("GSM", firstGSMRadioDetected);
        }

        int netType = getNetType();

        CellIdentityGsm cellIdentityGsm = (CellIdentityGsm) cellInfoGsm.getCellIdentity();
        String simMCC = cellIdentityGsm.getMccString();
        String simMNC = cellIdentityGsm.getMncString();

        boolean activeCell = shouldReport(simMCC, simMNC, netType, TECH_GSM);

        RadioGsm sessionRadio = null;
        if (sessionId > -1 && activeCell && sessionGsmRadioCount < MAX_SESSION_RADIOS) {
            sessionRadio = sessionRadioGsmArray[sessionGsmRadioCount];
            sessionRadio.sessionNumber = this.sessionId;
            sessionGsmRadioCount++;
        }

        setRadioValues(radioGsm, netType, wallClockTimeMicros, simMCC, simMNC, cellIdentityGsm, cellInfoGsm, connectionNumber, activeCell);
        if (sessionRadio != null) {
            setRadioValues(sessionRadio, netType, wallClockTimeMicros, simMCC, simMNC, cellIdentityGsm, cellInfoGsm, connectionNumber, activeCell);
        }
        latestRadio = radioGsm;
        lastRadioUpdateTime = wallClockTimeMicros;

        if (activeCell && !primaryConnectionUpdated) {
            connectionInfoList.add(new ConnectionInfo(radioGsm.areaCode, radioGsm.cellId, radioGsm.netType, radioGsm.arfcn, radioGsm.asu, simMCC, simMNC, false));
            NotificationLogic.updateNetworkInfo("2G", radioGsm.receivePower);
        }

        if (report) {
            createReport(radioGsm);
        }

        return activeCell;
    }

    /**
     * On API 29 it asks the manager for the network type and swallows failures. From API 30, or
     * when that call gives 0, it uses the type saved with the last data connection change.
     * Example: with data disconnected on API 30 the result is 0.
     */
    @SuppressLint("MissingPermission")
    private int getNetType() {
        int netType = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            try {
                netType = activeTelephonyManager.getNetworkType();
            } catch (Exception e) {}
        }
        if (netType == 0) {
            netType = cellNetType; // cell net type when changed
        }
        return  netType;
    }

    /**
     * A cell is active when the current network type is in the technology's NET_TYPES set and its
     * MCC and MNC, joined as one string, match the network operator, the data registration's cell
     * code, or a fixed code pairing. An unknown tech string returns false.
     */
    private boolean shouldReport(String simMCC, String simMNC, int netType, String tech) {
        boolean techSupported = true;

        switch(tech) {
            case TECH_GSM:
                techSupported = GSM_NET_TYPES.contains(netType);
                break;
            case TECH_WCDMA:
                techSupported = WCDMA_NET_TYPES.contains(netType);
                break;
            case TECH_LTE:
                techSupported = LTE_NET_TYPES.contains(netType);
                break;
            case TECH_NR:
                techSupported = NR_NET_TYPES.contains(netType);
                break;
            default:
                return false;
        }

        if (techSupported) {
            String simMCCMNC = simMCC + simMNC;

            // Empty while not registered, in which case only the data cell code or nothing can
            // match.
            String networkOperator = activeTelephonyManager.getNetworkOperator();

            // The last clause accepts a cell with either of two listed codes while registered on
            // either of two other listed codes.
            boolean activeCell = simMCCMNC.equals(networkOperator) ||
                    simMCCMNC.equals(dataCellMCCMNC) ||
                    ((networkOperator.equals("24445") || networkOperator.equals("24446")) && (simMCCMNC.equals("24405") || simMCCMNC.equals("24414")));

            return activeCell;
        } else {
            return false;
        }
    }

    /**
     * Hands the record to the reporter, marks it reported, and stamps the monotonic time that
     * gates the next reporting pass.
     */
    private void createReport(Radio radio) {
        long monotonicTimeNow = Time.getMonotonicTimeInMillis();
        reporter.report(radio);
        radio.reported = true;
        radioReportedOn = monotonicTimeNow;
    }

    /**
     * Attaches location, then reports Wi-Fi; a null radio is ignored.
     */
    private void setLocationAndReport(RadioWifi radioWifi) {
        if (radioWifi == null) return;
        setLocation(null, radioWifi);
        reporter.report(radioWifi);
    }

    /**
     * Attaches the location that locationLogic judges good for the record's timestamp to the
     * cellular radio or the Wi-Fi radio, whichever is non-null. It asks for a fresh fix when there
     * is none or, in aggressive mode, when the fix is older than the update frequency. The request
     * is forced only in aggressive mode and only for cellular records.
     */
    private void setLocation(Radio radio, RadioWifi radioWifi) {

        long radioTimeStamp = radio == null ? radioWifi.timeStamp : radio.timeStamp;

        Location location = locationLogic.getGoodRadioLocation(radioTimeStamp);

        long timeNow = Time.getWallClockTimeInMillis();

        // get location update if no location or location is older than current location request interval
        if (location == null || (InternalSettings.aggressiveMode &&
                (timeNow - Time.getLocationWallClockTimeInMillis(location)) > InternalSettings.locationUpdateFrequency)) {
            requestLocationUpdate(InternalSettings.aggressiveMode && radioWifi == null);
        }

        // without a location, the radio goes out without location info
        if (location == null) {
            if (radio != null) radio.resetLocation();
            if (radioWifi != null) radioWifi.resetLocation();
            return;
        }

        long locationRequestTime = locationLogic.getLocationRequestTime();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // -1 marks missing accuracy, speed and vertical accuracy; negative infinity marks a
        // missing altitude.
        float accuracy = location.hasAccuracy() ? location.getAccuracy() : -1;
        // Milliseconds times 1000 gives microseconds, the unit of radio timestamps; for example,
        // 5,000 ms becomes 5,000,000 µs.
        long locationTimestamp = Time.getLocationWallClockTimeInMillis(location) * 1000;
        float speed = location.hasSpeed() ? location.getSpeed() : -1;
        double altitude = location.hasAltitude() ? location.getAltitude() : Double.NEGATIVE_INFINITY;
        float altitudeAccuracy = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) ? location.getVerticalAccuracyMeters() : -1;

        long tileId;

        // Exact equality reuses the cached tile id; any change in the coordinates, however small,
        // recomputes it.
        if (previousLocation != null && (previousLocation.getLatitude() == latitude && previousLocation.getLongitude() == longitude)) {
            tileId = previousTileId;
        } else {
            tileId = Tile.calculateTileId(latitude, longitude);
            previousTileId = tileId;
        }
        previousLocation = location;

        if (radio != null) radio.setLocationInfo(latitude, longitude, accuracy, locationTimestamp, speed, altitude, altitudeAccuracy, locationRequestTime, tileId);
        if (radioWifi != null) radioWifi.setLocationInfo(latitude, longitude, accuracy, locationTimestamp, speed, altitude, altitudeAccuracy, locationRequestTime, tileId);
    }

    /**
     * A HandlerThread can be started only once, so this tracks whether the current radio thread
     * has been started.
     */
    private boolean radioHandlerThreadStarted = false;

    /**
     * Returns true when already started or starting, or when the device has no telephony.
     * Otherwise it returns false and finishes asynchronously: the listener is registered on the
     * radio thread, which then sets started. A failure clears starting, so the periodic reporter
     * retries.
     */
    @Override
    public boolean start() {
        if (!started && !starting) {
            Log.d(TAG, "Starting");
            starting = true;
            // A thread quit by stop() is dead and is replaced with a new one.
            if (radioHandlerThread == null || !radioHandlerThread.isAlive()) {
                radioHandlerThread = new HandlerThread("RadioHandlerThread");
                radioHandlerThread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
                radioHandlerThreadStarted = false;
            }
            try {
                if (!radioHandlerThreadStarted) {
                    radioHandlerThread.start();
                    radioHandlerThreadStarted = true;
                    radioHandler = new Handler(radioHandlerThread.getLooper());
                }
                if (!hasCellularRadio) {
                    started = true;
                    starting = false;
                    return true;
                }
                // Forcing the update builds the active manager before the posted registration uses
                // it.
                setActiveTelephonyManager(true);
                radioHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                                activeTelephonyManager.listen(myPhoneStateListener, Util.hasPreciseLocationPermission(context) ? EVENTS_TO_LISTEN : EVENTS_TO_LISTEN_NO_LOCATION);
                            } else {
                                activeTelephonyCallback = Util.hasPreciseLocationPermission(context) ? locationTelephonyCallback : noLocationTelephonyCallback;
                                activeTelephonyManager.registerTelephonyCallback(executor, activeTelephonyCallback);
                            }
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
                // False tells the caller that startup is still in progress.
                return false;
            } catch(Exception e) {
                Log.w(TAG, e.toString());
                starting = false;
                return false;
            }
        }
        return true;
    }

    /**
     * The unregistration is posted before quitSafely, and quitSafely still handles messages that
     * are already due, so the listener is removed on the radio thread before that thread ends.
     * started is cleared at once, so the next periodic run calls start() again.
     */
    @Override
    public void stop() {
        Log.d(TAG, "Stopping");
        if (!started) return;
        try {
            if (hasCellularRadio && radioHandler != null) {
                radioHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            activeTelephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                        } else {
                            activeTelephonyManager.unregisterTelephonyCallback(activeTelephonyCallback);
                        }
                    }
                });
            }
            if (radioHandlerThread != null) {
                radioHandlerThread.quitSafely();
                radioHandlerThreadStarted = false;
            }
        } catch(Exception e) {
            Log.w(TAG, e.toString());
        }
        started = false;
    }

    @Override
    public Radio getLatestRadio() {
        return latestRadio;
    }

    /**
     * Converts the stored microseconds to milliseconds.
     */
    @Override
    public long getLastRadioUpdateTime() {
        return lastRadioUpdateTime / 1000;
    }

    /**
     * Ignored unless started. The session id and the Wi-Fi check are set on the radio thread, so
     * they take effect between cell passes rather than during one. Wi-Fi is not refreshed here;
     * updateWifiRadio reads NetInfo's current state.
     */
    @Override
    public void onSessionStart(int sessionNumber) {
        Log.d(TAG, "Session started: " + sessionNumber);
        if (!started) return;
        try {
            radioHandler.post(new Runnable() {
                @Override
                public void run() {
                    sessionId = sessionNumber;
                    wifiUpdatedOnSessionStart = updateWifiRadio(false);
                }
            });
        } catch(Exception e) {
            Log.w(TAG, e.toString());
        }
    }

    @Override
    public void onSessionEnd(boolean report) {
        // Run on the radio thread, after the session start posted there and never during a cell
        // info pass, which fills the session slots this resets.
        Handler handler = radioHandler;
        // If the post succeeds, the call returns and runs again on the radio thread. If there is
        // no handler, if the call is already on that thread, or if the post fails because the
        // looper has quit, the work runs here directly.
        if (handler != null && Looper.myLooper() != handler.getLooper()
                && handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSessionEnd(report);
                    }
                })) {
            return;
        }
        Log.d(TAG, "Session ended, report: " + report);

        // A session that began on Wi-Fi reports only the Wi-Fi record. Otherwise each technology's
        // array is sent when its first slot holds an unreported record, since slots fill from
        // index 0.
        if (report) {
            if (wifiUpdatedOnSessionStart) {
                radioWifi.sessionNumber = this.sessionId;
                setLocation(null, radioWifi);
                reporter.report(radioWifi);
            } else {
                if (!sessionRadioWcdmaArray[0].reported) reporter.report(sessionRadioWcdmaArray);
                if (!sessionRadioGsmArray[0].reported) reporter.report(sessionRadioGsmArray);
                if (!sessionRadioLteArray[0].reported) reporter.report(sessionRadioLteArray);
                if (!sessionRadioNrArray[0].reported) reporter.report(sessionRadioNrArray);
            }
        }

        // Every slot is reset and marked reported, so an array whose first slot is not refilled in
        // the next session is not sent.
        for (RadioWcdma r : sessionRadioWcdmaArray) {
            r.reset();
            r.reported = true;
        }
        for (RadioNr r : sessionRadioNrArray) {
            r.reset();
            r.reported = true;
        }
        for (RadioLte r : sessionRadioLteArray) {
            r.reset();
            r.reported = true;
        }
        for (RadioGsm r : sessionRadioGsmArray) {
            r.reset();
            r.reported = true;
        }

        wifiUpdatedOnSessionStart = false;

        sessionNrRadioCount = 0;
        sessionLteRadioCount = 0;
        sessionWcdmaRadioCount = 0;
        sessionGsmRadioCount = 0;
        sessionId = -1;
    }

    private void refreshLastNetworkType(int cellNetType) {
        NetInfo.setLastNetworkType(cellNetType);
    }

    /**
     * Calls the ServiceState method by reflection, which is how the API 29 path reads
     * registrations. Any failure returns null, which the caller treats as no registrations.
     */
    @SuppressLint("PrivateApi")
    private List<Object> getNetworkRegistrationInfoList(ServiceState s) {
        List<Object> networkRegistrationInfoList = null;
        try {
            Method method = s.getClass().getDeclaredMethod("getNetworkRegistrationInfoList");
            method.setAccessible(true);
            networkRegistrationInfoList = (List<Object>) method.invoke(s);
        } catch (Exception e) {
            Log.w(TAG, "Failed to get NetworkRegistrationInfo list from ServiceState:\n" + e.toString());
        }
        return networkRegistrationInfoList;
    }

    /**
     * Returns null when the reflective call fails; callers then skip the service checks for that
     * entry.
     */
    @SuppressLint("PrivateApi")
    private List<Integer> getAvailableServices(Object networkRegistrationInfo) {
        List<Integer> availableServices = null;
        try {
            Method method = networkRegistrationInfo.getClass().getDeclaredMethod("getAvailableServices");
            method.setAccessible(true);
            availableServices = (List<Integer>) method.invoke(networkRegistrationInfo);
        } catch (Exception e) {
            Log.w(TAG, "Failed to get available services list from NetworkRegistrationInfo:\n" + e.toString());
        }
        return availableServices;
    }

    /**
     * Returns 0 on failure, which never equals the WWAN value 1 the caller checks, so that
     * registration is skipped.
     */
    @SuppressLint("PrivateApi")
    private int getTransportType(Object networkRegistrationInfo) {
        int transportType = 0;
        try {
            Method method = networkRegistrationInfo.getClass().getDeclaredMethod("getTransportType");
            method.setAccessible(true);
            transportType = (int) method.invoke(networkRegistrationInfo);
        } catch (Exception e) {
            Log.w(TAG, "Failed to get transport type from NetworkRegistrationInfo:\n" + e.toString());
        }
        return transportType;
    }

    /**
     * Unlike the other reflective helpers, this one throws. That lets
     * handleServiceStateOnAndroid10 tell a failed lookup from a false answer and fall back to
     * parsing the text form.
     */
    @SuppressLint("PrivateApi")
    private boolean isInService(Object networkRegistrationInfo) throws Exception {
        Method isInServiceMethod = networkRegistrationInfo.getClass().getDeclaredMethod("isInService");
        isInServiceMethod.setAccessible(true);
        return (boolean)isInServiceMethod.invoke(networkRegistrationInfo);
    }

    /**
     * Returns null on failure; handleCellIdentity then records an empty cell code.
     */
    @SuppressLint("PrivateApi")
    private CellIdentity getCellIdentity(Object networkRegistrationInfo) {
        CellIdentity cellIdentity = null;
        try {
            Method method = networkRegistrationInfo.getClass().getDeclaredMethod("getCellIdentity");
            method.setAccessible(true);
            cellIdentity = (CellIdentity)method.invoke(networkRegistrationInfo);
        } catch (Exception e) {
            Log.w(TAG, "Failed to get cell identity from NetworkRegistrationInfo:\n" + e.toString());
        }
        return cellIdentity;
    }

    /**
     * Sets all 5G and carrier-aggregation info to unknown. NetInfo.nrState is written here only
     * below API 31, where its value comes from this parsing.
     */
    private void set5GAndCarrierAggregationInfoToUnknown() {
        nrAvailable = -1;
        enDcAvailable = -1;
        carrierAggregation = -1;
        nrState = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            NetInfo.nrState = nrState;
        }
    }

    /**
     * Reads the data-specific registration info by reflection and parses its text, together with
     * the registration's own text, for carrier aggregation, NR availability, EN-DC availability
     * and NR state. Carrier aggregation falls back to the registration text when the data-specific
     * text lacks it. If any reflective step throws, it returns false and the fields keep their
     * values.
     */
    @SuppressLint("PrivateApi")
    private boolean set5GAndCarrierAggregationInfo(Object networkRegistrationInfo) {
        try {
            Method method = networkRegistrationInfo.getClass().getDeclaredMethod("getDataSpecificInfo");
            method.setAccessible(true);
            Object dataSpecificRegistrationInfo = method.invoke(networkRegistrationInfo);
            String dsri = null;
            if (dataSpecificRegistrationInfo != null) {
                dsri = dataSpecificRegistrationInfo.toString();
            }
            String networkRegistrationInfoString = networkRegistrationInfo.toString();

            carrierAggregation = getState(dsri, "mIsUsingCarrierAggregation = ", "true");
            if (carrierAggregation == -1) carrierAggregation = getState(networkRegistrationInfoString, "isUsingCarrierAggregation=", "true");
            nrAvailable = getState(dsri, "isNrAvailable = ", "true");
            enDcAvailable = getState(dsri, "isEnDcAvailable = ", "true");
            nrState = getNrState(networkRegistrationInfoString);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                NetInfo.nrState = nrState;
            }
            Log.d(TAG, "NR_STATE: " + nrState);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Failed to set carrier aggregation and 5G info:\n" + e.toString());
            return false;
        }
    }

    /**
     * Joins the cell identity's MCC and MNC into one code, which stays empty for CDMA or a null
     * identity. The code is stored together with the registered PLMN under data or voice,
     * depending on serviceType; other service types are ignored.
     */
    private void handleCellIdentity(CellIdentity cellIdentity, int serviceType, String registeredPlmn) {
        String cellMCCMNC = "";
        if (cellIdentity != null) {
            if (cellIdentity instanceof CellIdentityCdma) {
            } else if (cellIdentity instanceof CellIdentityGsm) {
                CellIdentityGsm cellIdentityGsm = (CellIdentityGsm) cellIdentity;
                cellMCCMNC = cellIdentityGsm.getMccString() + cellIdentityGsm.getMncString();
            } else if (cellIdentity instanceof CellIdentityWcdma) {
                CellIdentityWcdma cellIdentityWcdma = (CellIdentityWcdma) cellIdentity;
                cellMCCMNC = cellIdentityWcdma.getMccString() + cellIdentityWcdma.getMncString();
            } else if (cellIdentity instanceof CellIdentityLte) {
                CellIdentityLte cellIdentityLte = (CellIdentityLte) cellIdentity;
                cellMCCMNC = cellIdentityLte.getMccString() + cellIdentityLte.getMncString();
            } else if (cellIdentity instanceof CellIdentityNr) {
                CellIdentityNr cellIdentityNr = (CellIdentityNr) cellIdentity;
                cellMCCMNC = cellIdentityNr.getMccString() + cellIdentityNr.getMncString();
            } else if (cellIdentity instanceof CellIdentityTdscdma) {
                CellIdentityTdscdma cellIdentityTdscdma = (CellIdentityTdscdma) cellIdentity;
                cellMCCMNC = cellIdentityTdscdma.getMccString() + cellIdentityTdscdma.getMncString();
            }
        }
        if (serviceType == NetworkRegistrationInfo.SERVICE_TYPE_DATA) {
            dataMCCMNC = registeredPlmn;
            dataCellMCCMNC = cellMCCMNC;
        }
        else if (serviceType == NetworkRegistrationInfo.SERVICE_TYPE_VOICE) {
            voiceMCCMNC = registeredPlmn;
            voiceCellMCCMNC = cellMCCMNC;
        }
    }

    /**
     * API 29 path: walks the registrations by reflection and takes in-service WWAN entries that
     * offer data or voice. After the loop, any service that was not found has its codes cleared,
     * and 5G info becomes unknown unless the last data registration parsed successfully.
     */
    private void handleServiceStateOnAndroid10(ServiceState serviceState) {
        boolean carrierAggregationAndState5GinfoSet = false;
        boolean dataDetected = false;
        boolean voiceDetected = false;
        List<Object> networkRegistrationInfoList = getNetworkRegistrationInfoList(serviceState);
        if (networkRegistrationInfoList != null) {
            for (Object networkRegistrationInfo : networkRegistrationInfoList) {
                if (networkRegistrationInfo == null) continue;

                boolean isInService = false;
                boolean getIsInServiceFailed = false;
                try {
                    isInService = isInService(networkRegistrationInfo);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to get isInService info with reflection:\n" + e.toString());
                    getIsInServiceFailed = true;
                }

                if (getIsInServiceFailed) {
                    // fall back to parsing the available services from the string form

                    String networkRegistrationInfoString = networkRegistrationInfo.toString();

                    // Fallback used when isInService cannot be called: only WWAN entries are
                    // taken, their in-service state is not checked, and no 5G info is parsed for
                    // them.
                    if (!networkRegistrationInfoString.contains("transportType=WWAN")) {
                        Log.d(TAG, "Not WWAN");
                        continue;
                    }
                    Log.d(TAG, "WWAN");
                    CellIdentity cellIdentity = getCellIdentity(networkRegistrationInfo);

                    // The services list is cut from availableServices= up to the first closing
                    // bracket and searched for DATA and VOICE. Example:
                    // "...availableServices=[VOICE, DATA]..." yields "availableServices=[VOICE,
                    // DATA", which matches both. An index of 0, or no bracket, skips the entry.
                    int availableServicesListIndex = networkRegistrationInfoString.indexOf("availableServices=");
                    if (availableServicesListIndex > 0) {
                        networkRegistrationInfoString = networkRegistrationInfoString.substring(availableServicesListIndex);
                        int bracketIndex = networkRegistrationInfoString.indexOf("]");
                        if (bracketIndex > 0) {
                            networkRegistrationInfoString = networkRegistrationInfoString.substring(0, bracketIndex);
                            if (networkRegistrationInfoString.contains("DATA")) {
                                handleCellIdentity(cellIdentity, NetworkRegistrationInfo.SERVICE_TYPE_DATA, "");
                                dataDetected = true;
                            }
                            if (networkRegistrationInfoString.contains("VOICE")) {
                                handleCellIdentity(cellIdentity, NetworkRegistrationInfo.SERVICE_TYPE_VOICE, "");
                                voiceDetected = true;
                            }
                        }
                    }
                    continue;
                }

                List<Integer> availableServices = getAvailableServices(networkRegistrationInfo);
                int transportType = getTransportType(networkRegistrationInfo);
                CellIdentity cellIdentity = getCellIdentity(networkRegistrationInfo);

                Log.d(TAG, "Is in service: " + isInService + ", transport type: " + transportType);

                if (isInService && transportType == 1) { // WWAN transport

                    if (availableServices != null && availableServices.contains(NetworkRegistrationInfo.SERVICE_TYPE_DATA)) {
                        // Assigned rather than combined, so the result of the last data
                        // registration decides whether the 5G info is kept.
                        carrierAggregationAndState5GinfoSet = set5GAndCarrierAggregationInfo(networkRegistrationInfo);

                        handleCellIdentity(cellIdentity, NetworkRegistrationInfo.SERVICE_TYPE_DATA, "");
                        dataDetected = true;
                    }
                    if (availableServices != null && availableServices.contains(NetworkRegistrationInfo.SERVICE_TYPE_VOICE)) {
                        handleCellIdentity(cellIdentity, NetworkRegistrationInfo.SERVICE_TYPE_VOICE, "");
                        voiceDetected = true;
                    }
                }
            }
        }

        if (!carrierAggregationAndState5GinfoSet) {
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
        Log.d(TAG, "dataMCCMNC: " + dataMCCMNC + ", dataCellMCCMNC: " + dataCellMCCMNC + ", voiceMCCMNC: " + voiceMCCMNC + ", voiceCellMCCMNC: " + voiceCellMCCMNC);
    }

    /**
     * API 30 and up, using the public NetworkRegistrationInfo API. It follows the same rules as
     * the API 29 path, but also stores the registered PLMN, and once parsing succeeds the || skips
     * further 5G parsing.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    @SuppressLint("NewApi")
    void handleServiceStateOnAndroid11(ServiceState serviceState) {
        boolean carrierAggregationAndState5GinfoSet = false;
        boolean voiceDetected = false;
        boolean dataDetected = false;
        List<NetworkRegistrationInfo> networkRegistrationInfoList = serviceState.getNetworkRegistrationInfoList();
        if (networkRegistrationInfoList != null) {
            for (NetworkRegistrationInfo networkRegistrationInfo : networkRegistrationInfoList) {
                boolean isInService = networkRegistrationInfo.isRegistered();
                int transportType = networkRegistrationInfo.getTransportType();
                if (isInService && transportType == 1) { // WWAN transport
                    int accessNetworkTechnology = networkRegistrationInfo.getAccessNetworkTechnology();
                    String registeredPlmn = networkRegistrationInfo.getRegisteredPlmn();
                    List<Integer> availableServiceList = networkRegistrationInfo.getAvailableServices();
                    CellIdentity cellIdentity = networkRegistrationInfo.getCellIdentity();
                    if (availableServiceList.contains(NetworkRegistrationInfo.SERVICE_TYPE_DATA)) {
                        handleCellIdentity(cellIdentity, NetworkRegistrationInfo.SERVICE_TYPE_DATA, registeredPlmn);
                        dataDetected = true;
                        carrierAggregationAndState5GinfoSet = carrierAggregationAndState5GinfoSet || set5GAndCarrierAggregationInfo(networkRegistrationInfo);
                    }
                    if (availableServiceList.contains(NetworkRegistrationInfo.SERVICE_TYPE_VOICE)) {
                        handleCellIdentity(cellIdentity, NetworkRegistrationInfo.SERVICE_TYPE_VOICE, registeredPlmn);
                        voiceDetected = true;
                    }
                }
            }
        }

        if (!carrierAggregationAndState5GinfoSet) {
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
        Log.d(TAG, "dataMCCMNC: " + dataMCCMNC + ", dataCellMCCMNC: " + dataCellMCCMNC + ", voiceMCCMNC: " + voiceMCCMNC + ", voiceCellMCCMNC: " + voiceCellMCCMNC);
    }

    /**
     * Posts one cell pass to the radio thread. The pass resets the reusable radios, refreshes
     * NetInfo, and walks registered entries no older than 120 s, numbering them from 1 and
     * building records. The first active cell then feeds NetInfo and the notification, NR seen
     * only through signal strength is added afterwards, and the NR state and cell summary are
     * updated.
     */
    void reportRadios(List<CellInfo> cellInfoList, CellSignalStrengthNr cellSignalStrengthNr, boolean reportRadios) {
        Log.d(TAG, "reportRadios, cell info count " + (cellInfoList != null ? cellInfoList.size() : "null"));

        try {
            radioHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        resetRadios();
                        int connectionNumber = 0;
                        connectionInfoList.clear();

                        updateNetInfo();

                        List<CellInfo> cellInfos;
                        // A null list, as passed from onError, is treated as empty, so the pass
                        // ends with unknown cell info.
                        if (cellInfoList == null) {
                            cellInfos = new ArrayList<>();
                        } else {
                            cellInfos = cellInfoList;
                        }

                        updateNetInfo();

                        boolean primaryConnectionUpdated = false;
                        boolean ticketLogicUpdated = false;

                        boolean reportRadio = false;
                        boolean nrDetected = false;
                        boolean lteDetected = false; // for 5G-NSA

                        // Decided once per pass, so every record in the pass is either reported or
                        // not.
                        boolean shouldReportRadios = Time.getMonotonicTimeInMillis() - radioReportedOn > InternalSettings.radioSamplingFrequency;

                        // One timestamp for the whole pass; it is also the reference for the 120 s
                        // freshness check.
                        long wallClockTimeMicros = Time.getWallClockTimeInMicros();

                        try {
                            int cells2G = 0;
                            int cells3G = 0;
                            int cells4G = 0;
                            int cells5G = 0;
                            // Example: a registered LTE entry followed by a registered NR entry
                            // gets connection numbers 1 and 2. Unregistered or stale entries, and
                            // CDMA or TD-SCDMA ones, get no number.
                            for (CellInfo cellInfo : cellInfos) {
                                long cellInfoTimestamp = Time.getCellInfoWallClockTimeInMicros(cellInfo);
                                if (cellInfo.isRegistered() && Math.abs(wallClockTimeMicros - cellInfoTimestamp) <= GOOD_CELL_INFO_TIME_THRESHOLD) {
                                    if (cellInfo instanceof CellInfoGsm) {
                                        ++cells2G;
                                        ++connectionNumber;
                                        reportRadio = report((CellInfoGsm) cellInfo, primaryConnectionUpdated, connectionNumber, wallClockTimeMicros, shouldReportRadios);
                                        // After an active cell has been seen, later cells in the
                                        // pass still build records but add no connection info.
                                        primaryConnectionUpdated = primaryConnectionUpdated || reportRadio;
                                    }
                                    if (cellInfo instanceof CellInfoWcdma) {
                                        ++connectionNumber;
                                        reportRadio = report((CellInfoWcdma) cellInfo, primaryConnectionUpdated, connectionNumber, wallClockTimeMicros, shouldReportRadios);
                                        primaryConnectionUpdated = primaryConnectionUpdated || reportRadio;
                                    }

                                    if (cellInfo instanceof CellInfoNr) {
                                        ++connectionNumber;
                                        ++cells5G;
                                        // Set for any fresh registered NR entry, active or not; it
                                        // suppresses the signal-strength-only NR record below.
                                        nrDetected = true;
                                        reportRadio = report((CellInfoNr) cellInfo, primaryConnectionUpdated,
                                                             connectionNumber, wallClockTimeMicros, shouldReportRadios);
                                        if (reportRadio) {
                                            primaryConnectionUpdated = true;
                                            ticketLogicUpdated = true;
                                        }
                                    }
                                    if (cellInfo instanceof CellInfoLte) {
                                        ++connectionNumber;
                                        ++cells4G;
                                        reportRadio = report((CellInfoLte) cellInfo, cellSignalStrengthNr,
                                                             primaryConnectionUpdated, connectionNumber,
                                                             wallClockTimeMicros, shouldReportRadios);
                                        if (reportRadio) {
                                            primaryConnectionUpdated = true;
                                            lteDetected = true;
                                            ticketLogicUpdated = true;
                                        }
                                    }
                                    if (cellInfo instanceof CellInfoCdma) {
                                        Log.d(TAG, "Cdma");
                                    }
                                    if (cellInfo instanceof CellInfoTdscdma) {
                                        Log.d(TAG, "Tdscdma");
                                    }
                                }
                            }

                            Log.d(TAG, "NR detected: " + nrDetected + ", NR signal strength not null: " + (cellSignalStrengthNr != null));
                            // An NR signal without an NR cell entry is recorded through the
                            // signal-strength path.
                            if (!nrDetected && cellSignalStrengthNr != null) {
                                Log.d(TAG, "Reporting NR signal strength");
                                report(cellSignalStrengthNr, wallClockTimeMicros, RadioLogicR.this.signalStrengthTime, shouldReportRadios);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, e.toString());
                        }

                        // if NR (5G-SA) is no longer detected, set nrState empty
                        if (!nrDetected && NetInfo.nrState != null && NetInfo.nrState.equals("SA")) {
                            NetInfo.nrState = "";
                        }

                        if (!lteDetected) { // if 4G is no longer reported (for 5G NSA), set nrState empty
                            if (NetInfo.nrState != null && NetInfo.nrState.equals("CONNECTED")) { // 5G-NSA
                                NetInfo.nrState = "";
                            }
                        } else { // 4G is reported
                            // With an active LTE cell, the NR state is recomputed from the NR
                            // signal strength and the display info.
                            setNrStateOnAndroid12AndUp();
                        }

                        if (primaryConnectionUpdated) {

                            lastRadioUpdateTime = wallClockTimeMicros;

                            ConnectionInfo primaryCell = null;
                            ConnectionInfo secondaryCell = null;

                            // A primary-flagged entry takes the primary place and pushes any
                            // earlier one to secondary; other entries fill the primary place
                            // first, then the secondary one. Example: [A, B flagged] ends with B
                            // primary and A secondary. Because entries are added only before the
                            // first active cell, the list holds at most one entry per pass.
                            for (ConnectionInfo connection : connectionInfoList) {
                                if (connection.primaryCell) {
                                    if (primaryCell == null) {
                                        primaryCell = connection;
                                    } else {
                                        secondaryCell = primaryCell;
                                        primaryCell = connection;
                                    }
                                } else {
                                    if (primaryCell == null) {
                                        primaryCell = connection;
                                    } else if (secondaryCell == null) {
                                        secondaryCell = connection;
                                    }
                                }
                            }

                            try {
                                NetInfo.setCellInfo(primaryCell.areaCode, primaryCell.cellId, primaryCell.netType,
                                                    primaryCell.arfcn, primaryCell.asu, primaryCell.mcc, primaryCell.mnc,
                                                    secondaryCell != null ? secondaryCell.cellId : -1);
                            } catch (Exception e) {
                                Log.w(TAG, e.toString());
                                // Any failure while publishing falls back to unknown values: -1
                                // for the ids, type 0, and Integer.MAX_VALUE for channel and ASU.
                                NetInfo.setCellInfo(-1, -1, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, "", "", -1);
                            }
                        } else {
                            // With no active cell, the cell info becomes unknown and, without
                            // Wi-Fi, the network shown in the notification is cleared.
                            NetInfo.setCellInfo(-1, -1, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, "", "", -1);
                            if (!NetInfo.isWifiConnected()) NotificationLogic.updateNetworkInfo("", 1);
                        }
                    }
                });
        } catch(Exception e) {
            Log.w(TAG, e.toString());
            // Reached when radioHandler is null or the post throws; the cell summary is then reset
            // right away on the calling thread.
            NetInfo.setCellInfo(-1, -1, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, "", "", -1);
            if (NetInfo.nrState != null && NetInfo.nrState.equals("SA")) {
                NetInfo.nrState = "";
            }
        }
    }

    /**
     * Copies the first-detection date of each technology seen so far into the record; fields of
     * technologies never seen keep their current value.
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
     * Label for logging; unexpected values map to Unknown with the raw number.
     */
    private String getDataStateString(int state) {
        switch(state){
            case TelephonyManager.DATA_DISCONNECTED: return "Disconnected (" + state + ")";
            case TelephonyManager.DATA_CONNECTING: return "Connecting (" + state + ")";
            case TelephonyManager.DATA_CONNECTED: return "Connected (" + state + ")";
            case TelephonyManager.DATA_SUSPENDED: return "Suspended (" + state + ")";
            default: return "Unknown (" + state + ")";
        }
    }

    /**
     * True only while the last call state seen is off-hook. callState is updated only through
     * MyPhoneStateListener, which is registered below API 31.
     */
    @Override
    public boolean voiceCallOn() {
        Log.d(TAG, "callState " + (callState == TelephonyManager.CALL_STATE_OFFHOOK));
        return callState == TelephonyManager.CALL_STATE_OFFHOOK;
    }

    @Override
    public SimCardLogic getSimCardLogic() {
        return simCardLogic;
    }

    /**
     * Summary of one active cell, used to pick the primary and secondary cell for
     * NetInfo.setCellInfo. cellId is a long so that NR NCI values fit.
     */
    private class ConnectionInfo {
        int areaCode;
        long cellId;
        int netType;
        int arfcn;
        int asu;
        String mcc;
        String mnc;
        boolean primaryCell;
        boolean updated;

        ConnectionInfo(int areaCode, long cellId, int netType, int arfcn, int asu, String mcc, String mnc, boolean primaryCell) {
            update(areaCode, cellId, netType, arfcn, asu, mcc, mnc, primaryCell);
        }

        void update(int areaCode, long cellId, int netType, int arfcn, int asu, String mcc, String mnc, boolean primaryCell) {
            this.updated = true;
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
         * Sentinel values: Integer.MAX_VALUE or Long.MAX_VALUE mark unavailable ids, channel and
         * ASU, and updated is false.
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
     * Stores the state for voiceCallOn; the switch only logs. incomingNumber is not used.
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
        }
    }

    /**
     * Only logs; records come from the cell-info request issued in onSignalStrengthsChanged.
     */
    void onCellInfoChanged(List<CellInfo> cellInfoList) {
        Log.d(TAG, "Cell info changed (signal strength will be updated): " + (cellInfoList != null ? cellInfoList.size() : "null"));
    }

    /**
     * Stores the network type and the override type. Later records take them through
     * setDisplayInfo, and an NR-NSA override with no NR signal gives nrState UNKNOWN.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    @SuppressLint({"WrongConstant", "NewApi"})
    void onDisplayInfoChanged(@NonNull TelephonyDisplayInfo telephonyDisplayInfo) {
        Log.d(TAG, "onDisplayInfoChanged, override net type: " + telephonyDisplayInfo.getOverrideNetworkType());
        this.displayInfo = telephonyDisplayInfo.getNetworkType();
        this.overrideDisplayInfo = telephonyDisplayInfo.getOverrideNetworkType();

    }

    void onCellLocationChanged(CellLocation cellLocation) {
    }


    /**
     * Forwards the state to the missing-coverage logic. On the radio thread it then saves the
     * network type (0 unless data is connecting or connected), follows any data-subscription
     * change, refreshes NetInfo, and updates the operator shown in the notification.
     */
    void onDataConnectionStateChanged(int state, int networkType) {

        Log.d(TAG, "Data connection state changed, state: " + state + " networkType: " + networkType);

        missingCoverageLogic.setDataConnectionState(state, networkType);

        Log.d(TAG, "Data connection state changed: " + getDataStateString(state) + " " + networkType);

        try {
            radioHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (state != TelephonyManager.DATA_CONNECTING && state != TelephonyManager.DATA_CONNECTED) {
                        dataConnected = false;
                        cellNetType = 0;
                    } else {
                        cellNetType = networkType;
                        dataConnected = true;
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


    /**
     * Runs on the callback thread: it updates missing-coverage state, clears operator codes when
     * out of service or powered off, and stores the cell bandwidths. Parsing is posted to the
     * radio thread, where setActiveTelephonyManager runs first so that a subscription change is
     * handled before the new registrations are read.
     */
    @SuppressLint("MissingPermission")
    void onServiceStateChanged(ServiceState serviceState) {
        Log.d(TAG, "Service state changed");

        missingCoverageLogic.setServiceState(serviceState.getState());

        if (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE || serviceState.getState() == ServiceState.STATE_POWER_OFF) {
            voiceCellMCCMNC = "";
            voiceMCCMNC = "";
            dataCellMCCMNC = "";
            dataMCCMNC = "";
            Log.d(TAG, "out of service");
            if (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE) {
            }
            missingCoverageLogic.radioOutOfService = true;
        } else {
            missingCoverageLogic.radioOutOfService = false;
        }

        // Read on the callback thread and used by cell passes on the radio thread.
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

                    // Runs after parsing, so it sees the display info and NR strength current at
                    // that point.
                    setNrStateOnAndroid12AndUp();
                }
            });
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            // If posting fails, the 5G and carrier-aggregation info is set to unknown right here.
            carrierAggregation = -1;
            nrAvailable = -1;
            enDcAvailable = -1;
            nrState = "";
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                NetInfo.nrState = nrState;
            } else {
                setNrStateOnAndroid12AndUp();
            }
            Log.d(TAG, "nrAvailable: " + nrAvailable + ", enDcAvailable: " + enDcAvailable + ", carrierAggregation: " + carrierAggregation + ", nrState: " + nrState);
        }
    }

    /**
     * Decides NetInfo.nrState from the latest NR signal strength and display info. An SA value is
     * kept; an NR strength gives CONNECTED; an NR-NSA override without NR strength gives UNKNOWN;
     * anything else gives empty.
     */
    private void setNrStateOnAndroid12AndUp() {
        Log.d(TAG, "Setting nr_state");

        if (NetInfo.nrState != null && NetInfo.nrState.equals("SA")) {
            return;
        }

        if (cellSignalStrengthNr != null) {
            NetInfo.nrState = "CONNECTED";
        }
        else {
            if (overrideDisplayInfo == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA) {
                NetInfo.nrState = "UNKNOWN";
            }
            else {
                NetInfo.nrState = "";
            }
        }
        Log.d(TAG, "nr_state: " + NetInfo.nrState);
    }

    /**
     * Keeps the newest usable NR signal strength. Each call then requests a fresh cell-info list,
     * whose result carries that NR strength into a cell pass; this is the event that drives cell
     * passes.
     */
    @SuppressLint("MissingPermission")
    void onSignalStrengthsChanged(SignalStrength signalStrength) {

        // Fills NetInfo's operator codes when the network MCC has not been set yet.
        if (NetInfo.netMcc.isEmpty()) {
            updateNetInfo();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            signalStrengthTime = Time.getSignalStrengthWallClockTimeInMicros(signalStrength);
        }
        List<CellSignalStrength> cellSignalStrengthList = signalStrength.getCellSignalStrengths();

        boolean nrNull = true;
        boolean lteNull = true;
        boolean gsmNull = true;
        boolean wcdmaNull = true;

        for (CellSignalStrength cellSignalStrength : cellSignalStrengthList) {
            if (cellSignalStrength instanceof CellSignalStrengthNr) {

                CellSignalStrengthNr cssnr = (CellSignalStrengthNr) cellSignalStrength;

                // An NR entry counts only if at least one SS measure is not Integer.MAX_VALUE, the
                // unavailable marker. With several usable NR entries, the last one wins.
                if (cssnr.getSsRsrp() < Integer.MAX_VALUE || cssnr.getSsRsrq() < Integer.MAX_VALUE || cssnr.getSsSinr() < Integer.MAX_VALUE) {
                    cellSignalStrengthNr = cssnr;
                    nrNull = false;
                }

            } else if (cellSignalStrength instanceof CellSignalStrengthLte) {

                CellSignalStrengthLte cellSignalStrengthLte = (CellSignalStrengthLte) cellSignalStrength;
                if (cellSignalStrengthLte.getDbm() < Integer.MAX_VALUE) {
                    lteNull = false;
                }
            } else if (cellSignalStrength instanceof CellSignalStrengthGsm) {

                CellSignalStrengthGsm cellSignalStrengthGsm = (CellSignalStrengthGsm) cellSignalStrength;
                if (cellSignalStrengthGsm.getDbm() < Integer.MAX_VALUE) {
                    gsmNull = false;
                }
            } else if (cellSignalStrength instanceof CellSignalStrengthWcdma) {

                CellSignalStrengthWcdma cellSignalStrengthWcdma = (CellSignalStrengthWcdma) cellSignalStrength;
                if (cellSignalStrengthWcdma.getDbm() < Integer.MAX_VALUE) {
                    wcdmaNull = false;
                }
            }
        }

        // Without a usable NR entry the stored NR strength is dropped, so later LTE records and
        // nrState no longer show NR.
        if (nrNull) {
            cellSignalStrengthNr = null;
        }

        if (lteNull) {
            cellSignalStrengthLte = null;
        }

        if (gsmNull) {
            cellSignalStrengthGsm = null;
        }

        if (wcdmaNull) {
            cellSignalStrengthWcdma = null;
        }

        // request a cell info update that goes out together with the latest NR signal strength
        try {
            // One callback object is shared by all requests, so a result is reported with the NR
            // strength set by the most recent call.
            myCellInfoCallBack.setNRSignalStrength(cellSignalStrengthNr, signalStrengthTime);
            activeTelephonyManager.requestCellInfoUpdate(executor, myCellInfoCallBack);
        } catch (SecurityException e) {
            // reacts nicely on location permission removal
        }
    }

    /**
     * Receives requested cell-info lists on the executor and starts a cell pass with the NR
     * strength stored by setNRSignalStrength. The missing-coverage logic gets the same list.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private class MyCellInfoCallBack extends TelephonyManager.CellInfoCallback {

        CellSignalStrengthNr signalStrength;
        long signalStrengthTimestamp;

        public void onCellInfo(@NonNull List<CellInfo> cellInfoList) {
            reportRadios(cellInfoList, signalStrength, false);
            long timeNow = Time.getWallClockTimeInMillis();
            missingCoverageLogic.reportMissingCoverageIfShould(cellInfoList);
        }
        public void setNRSignalStrength(CellSignalStrengthNr signalStrengthNr, long signalStrengthTimestamp) {
            this.signalStrength = signalStrengthNr;
            this.signalStrengthTimestamp = signalStrengthTimestamp;
        }
        /**
         * An error runs a pass with no cells and no NR strength, so the cell summary becomes
         * unknown.
         */
        public void onError(int errorCode, Throwable detail) {reportRadios(null, null, false);}
    }

    /**
     * Used below API 31: forwards each event to the matching RadioLogicR method after calling the
     * base implementation.
     */
    private class MyPhoneStateListener extends PhoneStateListener {
        RadioLogicR radioLogic;

        MyPhoneStateListener(RadioLogicR radioLogic){
            this.radioLogic = radioLogic;
        }
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            radioLogic.onCallStateChanged(state, incomingNumber);
        }

        @Override
        @SuppressLint("MissingPermission")
        public void onCellInfoChanged(List<CellInfo> cellInfoList) {
            super.onCellInfoChanged(cellInfoList);
            radioLogic.onCellInfoChanged(cellInfoList);
        }

        @Override
        @SuppressLint("MissingPermission")
        public void onCellLocationChanged (CellLocation cellLocation) {
            super.onCellLocationChanged(cellLocation);
            radioLogic.onCellLocationChanged(cellLocation);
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

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            radioLogic.onSignalStrengthsChanged(signalStrength);
        }
    }

    /**
     * API 31 and up, used when precise location permission is held. Beyond the events of the
     * no-location variant it listens for cell location, which needs location access. Data
     * activation, data activity and user data state are only logged or ignored.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    @SuppressLint("NewApi")
    private class LocationTelephonyCallback extends TelephonyCallback implements TelephonyCallback.CellLocationListener,
                                                                                 TelephonyCallback.DataActivationStateListener,
                                                                                 TelephonyCallback.DataActivityListener,
                                                                                 TelephonyCallback.DataConnectionStateListener,
                                                                                 TelephonyCallback.DisplayInfoListener,
                                                                                 TelephonyCallback.ServiceStateListener,
                                                                                 TelephonyCallback.SignalStrengthsListener,
                                                                                 TelephonyCallback.UserMobileDataStateListener {
        RadioLogicR radioLogic;

        LocationTelephonyCallback(RadioLogicR radioLogic) {
            this.radioLogic = radioLogic;
        }

        @Override
        public void onCellLocationChanged (@NonNull CellLocation cellLocation) {
            Log.d(TAG, "LocationTelephonyCallback.onCellLocationChanged");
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
            Log.d(TAG, "LocationTelephonyCallback.onServiceStateChanged");
            radioLogic.onServiceStateChanged(serviceState);
        }

        @Override
        public void onSignalStrengthsChanged(@NonNull SignalStrength signalStrength) {
            Log.d(TAG, "LocationTelephonyCallback.onSignalStrengthsChanged");
            radioLogic.onSignalStrengthsChanged(signalStrength);
        }

        @Override
        public void onUserMobileDataStateChanged(boolean b) {
            Log.d(TAG, "LocationTelephonyCallback.onUserMobileDataStateChanged");
        }
    }

    /**
     * API 31 and up, used without precise location permission. It forwards the same events as the
     * location variant except cell location.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    @SuppressLint("NewApi")
    private class NoLocationTelephonyCallback extends TelephonyCallback implements TelephonyCallback.DataActivationStateListener,
                                                                                   TelephonyCallback.DataActivityListener,
                                                                                   TelephonyCallback.DataConnectionStateListener,
                                                                                   TelephonyCallback.DisplayInfoListener,
                                                                                   TelephonyCallback.ServiceStateListener,
                                                                                   TelephonyCallback.SignalStrengthsListener,
                                                                                   TelephonyCallback.UserMobileDataStateListener {
        RadioLogicR radioLogic;

        NoLocationTelephonyCallback(RadioLogicR radioLogic) {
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
            Log.d(TAG, "LocationTelephonyCallback.onDataConnectionStateChanged");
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
            Log.d(TAG, "NoLocationTelephonyCallback.onServiceStateChanged");
            radioLogic.onServiceStateChanged(serviceState);
        }

        @Override
        public void onSignalStrengthsChanged(@NonNull SignalStrength signalStrength) {
            Log.d(TAG, "NoLocationTelephonyCallback.onSignalStrengthsChanged");
            radioLogic.onSignalStrengthsChanged(signalStrength);
        }

        @Override
        public void onUserMobileDataStateChanged(boolean b) {
            Log.d(TAG, "NoLocationTelephonyCallback.onUserMobileDataStateChanged: " + b);
        }

    }
}
