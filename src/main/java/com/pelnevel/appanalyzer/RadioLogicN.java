/*
 * Tracks the device's serving cellular cells and Wi-Fi link and turns them into radio records for
 * the reporter. As a PhoneStateListener it receives signal-strength, service-state and
 * data-connection events and defers their work to a dedicated radio HandlerThread. There
 * reportRadio reads every cell info and fills one reusable live record per technology, plus,
 * during a session, a slot in a fixed per-technology array. A self-reposting runnable on
 * periodicalReportHandler runs every 5 seconds: it forces a poll when updates have gone quiet,
 * polls Wi-Fi outside sessions and requests location updates. Location comes from locationLogic,
 * matched to each record's timestamp. onSessionStart switches from immediate, rate-limited reports
 * to collecting session slots, and onSessionEnd sends and resets them.
 */
package com.pelnevel.appanalyzer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.annotation.RequiresApi;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Registered with the active TelephonyManager for EVENTS_TO_LISTEN. The callbacks hand their state
 * updates to radioHandler, so cell reading and the report state mostly change on one thread.
 */
@RequiresApi(api = Build.VERSION_CODES.N)
public class RadioLogicN extends PhoneStateListener implements IRadioLogic {

    private static final String TAG = "RadioLogicN";

    /**
     * The same mask is registered in start() and again on the new manager after a data
     * subscription change; LISTEN_NONE is used to unregister.
     */
    private static final int EVENTS_TO_LISTEN =
            PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                    | PhoneStateListener.LISTEN_SERVICE_STATE
                    | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;

    /**
     * Built once, lazily, by createPeriodicalReporter. It reposts itself through
     * handlePeriodicalReports, and stop() removes it.
     */
    private Runnable periodicalReporter = null;
    private Handler periodicalReportHandler;
    /**
     * Minimum gap in monotonic milliseconds between out-of-session Wi-Fi polls. The reporter ticks
     * every 5000 ms, so with 1000 here every tick qualifies.
     */
    private long reportInterval;
    /**
     * Monotonic time of the last Wi-Fi poll that found a connection; it is not advanced while
     * Wi-Fi is down.
     */
    private long lastWifiUpdateTime;
    /**
     * Monotonic time of the last immediate report. It is shared by all technologies, so one
     * sampling window covers GSM, WCDMA, LTE and unknown alike.
     */
    private long lastRadioReportTime;
    private Context context;
    private NetInfo netInfo;
    private ILocationLogic locationLogic;
    /**
     * While false, reportRadio only records an unknown radio as latestRadio and never passes it to
     * reportRadioIfShould.
     */
    private boolean reportUnknownRadios = false;
    /**
     * True when the current session began on Wi-Fi. Cell updates then fill no session slots, and
     * onSessionEnd reports the Wi-Fi record instead of the cell arrays.
     */
    private boolean wifiUpdatedOnSessionStart = false;
    private SimCardLogic simCardLogic;
    private Handler mainHandler;
    private Handler radioHandler;
    private HandlerThread radioHandlerThread;
    /**
     * Without the telephony feature, start() registers no listener and updateNetInfo skips the
     * operator codes.
     */
    private boolean hasCellularRadio;
    private boolean isNrSupported;
    /**
     * Cached tile for previousLocation, reused by setLocation when the coordinates repeat exactly.
     */
    private long previousTileId;

    /** This holds all GSM radios encountered during session*/
    private RadioGsm[] radioGsms;
    /** Holds the index of the initialized GSM radios during the session*/
    private int radioGsmIndex;

    /** This holds all WCDMA radios encountered during session*/
    private RadioWcdma[] radioWcdmas;
    /** Holds the index of the initialized WCDMA radios during the session*/
    private int radioWcdmaIndex;

    /** This holds all LTE radios encountered during session*/
    private RadioLte[] radioLtes;
    /** Holds the index of the initialized LTE radios during the session*/
    private int radioLteIndex;

    /** This holds all NR radios encountered during session*/
    private RadioNr[] radioNrs;
    /** Holds the index of the initialized NR radios during the session*/
    private int radioNrIndex;

    /**
     * Capacity of each per-technology session array. Once 30 slots are used, further updates in
     * that session refresh only the live record and are not kept for session end.
     */
    private static final int MAX_SESSION_RADIO_REPORTS = 30;
    /**
     * Wall-clock milliseconds of the last reportRadio call, whether or not it found cells. The
     * periodic reporter forces a poll once it is more than 5000 ms old.
     */
    private long lastRadioUpdateTime;

    /**
     * The following are used to keep track of the latest radio used
     * */
    private RadioLte radioLte = null;
    /**
     * Each live record is a single object that is overwritten on every update, so a reference
     * obtained from getLatestRadio changes in place on later polls.
     */
    private RadioGsm radioGsm = null;
    private RadioWcdma radioWcdma = null;
    private RadioNr radioNr = null;
    private RadioUnknown radioUnknown = null;
    private Radio latestRadio = null;
    private RadioWifi radioWifi = null;

    /**
     * Stays -1 until the first data-connection event. Only after that does getAndRefreshNetType
     * replace an unknown network type with the stored last type.
     */
    private int lastDetectedNetType = -1;

    /**
     * First-seen times in microseconds, loaded from preferences; 0 means the technology has not
     * been seen. The date strings are copied into records by setFirstRadioDetectedInfo.
     */
    private long firstGSMRadioDetected = 0;
    private String firstGSMRadioDetectedDateString = "";

    private long firstWCDMARadioDetected = 0;
    private String firstWCDMARadioDetectedDateString = "";

    private long firstLTERadioDetected = 0;
    private String firstLTERadioDetectedDateString = "";

    /**
     * Becomes true only once listener registration has run on the radio thread, or at once when
     * there is no telephony feature.
     */
    private boolean started;
    private TelephonyManager telephonyManager;
    /**
     * Bound to the default data subscription when more than one SIM is active; otherwise the same
     * object as defaultTelephonyManager.
     */
    private TelephonyManager activeTelephonyManager;
    private TelephonyManager defaultTelephonyManager;
    /**
     * -1 means no session. Reports are then sent at once and rate-limited, instead of being
     * collected per session.
     */
    private int sessionNumber;
    /**
     * -1 forces the first refreshTelephonyManagerIfSimIsChanged call to rebuild the manager,
     * whatever the current data subscription is.
     */
    private int subscriptionId;
    /**
     * 1 when the serving cell uses carrier aggregation, 0 when it does not, -1 when unknown. It is
     * copied into every LTE record.
     */
    private int carrierAggregation = -1;

    private Reporter reporter;
    private TicketLogic ticketLogic;

    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    private int lastAreaCode = -1;
    private int lastCellId = -1;
    private String lastSSID = "";
    private String lastBSSID = "";

    /**
     * The order matters here. The radio lists must exist before any update can fill them, and
     * start() blocks until the radio thread's looper is ready. createPeriodicalReporter must run
     * before handlePeriodicalReports posts the runnable, or a null runnable would be posted.
     */
    RadioLogicN(Context context,
                ILocationLogic locationLogic,
                NetInfo netInfo,
                Reporter reporter,
                Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
                Handler mainHandler) {
        sessionNumber = -1;
        subscriptionId = -1;
        telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(
                Context.TELEPHONY_SERVICE);
        defaultTelephonyManager = telephonyManager;
        activeTelephonyManager = telephonyManager;
        this.context = context;
        this.simCardLogic = new SimCardLogic(context, netInfo, reporter);
        this.locationLogic = locationLogic;
        this.reporter = reporter;
        this.netInfo = netInfo;
        reportInterval = 1000;
        initializeRadioLists();
        // A Handler built without an explicit Looper binds to the constructing thread's looper and
        // throws if that thread has none, so the periodic reporter runs on the constructor's
        // thread.
        periodicalReportHandler = new Handler();
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
        this.mainHandler = mainHandler;
        hasCellularRadio = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        ticketLogic = TicketLogic.getInstance(context, locationLogic);
        // Probed once per instance. The field shadows the method name, but both resolve
        // unambiguously.
        isNrSupported = isNrSupported();
        Log.d("RadioLogicN", "NR supported: " + isNrSupported);
        initializeRadioDetectedFields(context);
        start();

        // Update radio info and start periodical reporter
        updateNetInfo();
        createPeriodicalReporter();
        handlePeriodicalReports();
    }

    /**
     * Reads the persisted first-seen times under the keys "GSM", "WCDMA" and "LTE", defaulting to
     * 0. The date strings are formatted even for 0, but setFirstRadioDetectedInfo uses them only
     * for positive times.
     */
    private void initializeRadioDetectedFields(Context context) {
        SharedPreferences info = Util.getRadioInfoPref(context);
        this.firstGSMRadioDetected = info.getLong("GSM", 0);
        this.firstGSMRadioDetectedDateString = Util.getUTCDateStringFromMicros(this.firstGSMRadioDetected);
        this.firstWCDMARadioDetected = info.getLong("WCDMA", 0);
        this.firstWCDMARadioDetectedDateString = Util.getUTCDateStringFromMicros(this.firstWCDMARadioDetected);
        this.firstLTERadioDetected = info.getLong("LTE", 0);
        this.firstLTERadioDetectedDateString = Util.getUTCDateStringFromMicros(this.firstLTERadioDetected);
    }

    /**
     * Probes the three NR classes in turn and returns false at the first one the runtime lacks,
     * logging which one. It checks class presence only, not the API level.
     */
    private boolean isNrSupported() {
        try {
            Class.forName("android.telephony.CellInfoNr");
        } catch (ClassNotFoundException e) {
            Log.w("RadioLogicN", "android.telephony.CellInfoNr not found, NR support disabled.");
            return false;
        }
        try {
            Class.forName("android.telephony.CellIdentityNr");
        } catch (ClassNotFoundException e) {
            Log.w("RadioLogicN", "android.telephony.CellIdentityNr not found, NR support disabled.");
            return false;
        }
        try {
            Class.forName("android.telephony.CellSignalStrengthNr");
        } catch (ClassNotFoundException e) {
            Log.w("RadioLogicN", "android.telephony.CellSignalStrengthNr not found, NR support disabled.");
            return false;
        }
        return true;
    }

    /**
     * Preallocates one live record and MAX_SESSION_RADIO_REPORTS session slots per technology and
     * zeroes each index. The slots are reused across sessions; onSessionEnd resets their flags and
     * indices rather than reallocating them.
     */
    private void initializeRadioLists() {
        radioNr = new RadioNr();
        radioNrs = new RadioNr[MAX_SESSION_RADIO_REPORTS];
        for (int i = 0; i < MAX_SESSION_RADIO_REPORTS; i++) {
            radioNrs[i] = new RadioNr();
            // Mark them reported so we don't accidentally report whole lists
            radioNrs[i].reported = true;
        }
        radioNrIndex = 0;

        radioLte = new RadioLte();
        radioLtes = new RadioLte[MAX_SESSION_RADIO_REPORTS];
        for (int i = 0; i < MAX_SESSION_RADIO_REPORTS; i++) {
            radioLtes[i] = new RadioLte();
            radioLtes[i].reported = true;
        }
        radioLteIndex = 0;

        radioGsm = new RadioGsm();
        radioGsms = new RadioGsm[MAX_SESSION_RADIO_REPORTS];
        for (int i = 0; i < MAX_SESSION_RADIO_REPORTS; i++) {
            radioGsms[i] = new RadioGsm();
            radioGsms[i].reported = true;
        }
        radioGsmIndex = 0;

        radioWcdma = new RadioWcdma();
        radioWcdmas = new RadioWcdma[MAX_SESSION_RADIO_REPORTS];
        for (int i = 0; i < MAX_SESSION_RADIO_REPORTS; i++) {
            radioWcdmas[i] = new RadioWcdma();
            radioWcdmas[i].reported = true;
        }
        radioWcdmaIndex = 0;
    }

    /**
     * Publishes the active manager to NetInfo and, with telephony present, the network and SIM
     * operator codes. The MCC/MNC that NetInfo derives from these are what setRadioValues copies
     * into records and what shouldReport compares against.
     */
    private void updateNetInfo() {
        NetInfo.setTelephonyManager(activeTelephonyManager);
        if (hasCellularRadio) {
            NetInfo.setNetworkMccMnc(activeTelephonyManager.getNetworkOperator());
            NetInfo.setSubscriberMccMnc(activeTelephonyManager.getSimOperator());
        }
    }

    private void createPeriodicalReporter() {
        if (periodicalReporter == null) {
            periodicalReporter = new Runnable() {
                @Override
                public void run() {
                    // Self-heals after a failed or stopped start; start() returns at once if it is
                    // already started or starting.
                    if (!started) {
                        start();
                    }


                    // start Wifi polling if not currently in a session
                    if (sessionNumber == -1) {
                        long currentMonoTime = Time.getMonotonicTimeInMillis();
                        // Because lastWifiUpdateTime advances only on success, a disconnected
                        // Wi-Fi is re-polled on every 5 s tick.
                        if (currentMonoTime - lastWifiUpdateTime > reportInterval) {
                            // update and report wifi info if not in a session
                            runOnRadioThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Re-checks sessionNumber on the radio thread, because a
                                    // session may have started between the post and the run;
                                    // refreshWifiInfo is requested because this is a periodic
                                    // poll.
                                    if (sessionNumber == -1 && updateWifiRadio(true)) {
                                        lastWifiUpdateTime = Time.getMonotonicTimeInMillis();
                                        report(radioWifi);
                                    }
                                }
                            });
                        }
                    }

                    // Signal-strength callbacks refresh lastRadioUpdateTime through reportRadio.
                    // This fires only when they have gone quiet, e.g. last update at 10_000 ms and
                    // now 15_001 ms gives a gap of 5001 ms, so a poll is queued.
                    if (Time.getWallClockTimeInMillis() - lastRadioUpdateTime > 5000) {
                        runOnRadioThread(new Runnable() {
                            @Override
                            public void run() {
                                // With no SignalStrength, GSM bit error rate becomes
                                // Integer.MAX_VALUE and LTE skips the per-technology strength
                                // list.
                                reportRadio(null);
                            }
                        });
                    }

                    // Reschedules the next tick. stop() cancels it with removeCallbacks, and
                    // start() reposts it if stop() had halted it.
                    handlePeriodicalReports();
                }
            };
        }
    }

    /**
     * Each tick also posts a location request, so a recent fix is more likely to be available when
     * records are stamped.
     */
    private void handlePeriodicalReports() {
        requestLocationUpdate();
        periodicalReportHandler.postDelayed(periodicalReporter, 5000);
    }

    /**
     * Runs inline on the caller's thread when no radio thread exists, for instance after stop()
     * nulled radioHandler, so the work is still done.
     */
    private void runOnRadioThread(Runnable runnable) {
        Handler handler = radioHandler;
        if (handler != null) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Copies only the first-seen dates that exist; for a technology never seen, the record's field
     * is left as it was.
     */
    private void setFirstRadioDetectedInfo(Radio radio) {
        if (this.firstGSMRadioDetected > 0) {
            radio.first2G = this.firstGSMRadioDetectedDateString;
        }
        if (this.firstWCDMARadioDetected > 0) {
            radio.first3G = this.firstWCDMARadioDetectedDateString;
        }
        if (this.firstLTERadioDetected > 0) {
            radio.first4G = this.firstLTERadioDetectedDateString;
        }
    }

    /**
     * Sends only records whose sessionNumber is -1, and only after radioSamplingFrequency ms since
     * the last immediate report of any type. E.g. with 10000 and a last report at 50_000, an
     * update at 58_000 is skipped and one at 60_001 is sent.
     */
    private void reportRadioIfShould(Radio radio) {
        Log.d(TAG, "Aggressive mode: " + InternalSettings.aggressiveMode + ", radioSamplingFrequency: " + InternalSettings.radioSamplingFrequency);

        long currentMonoTime = Time.getMonotonicTimeInMillis();
        if (radio.sessionNumber == -1 &&
                currentMonoTime - lastRadioReportTime > InternalSettings.radioSamplingFrequency) {
            reporter.report(radio);
            radio.reported = true;
            lastRadioReportTime = currentMonoTime;
            Log.d(TAG, "Creating radio report:\n" + radio.toString());
        }
    }

    /**
     * Null is ignored. Otherwise a location matched to the Wi-Fi timestamp is attached before
     * sending.
     */
    private void report(RadioWifi radioWifi) {
        if (radioWifi == null) return;
        setLocation(null, radioWifi);
        reporter.report(radioWifi);
    }

    private void setLocation(Radio radio) {
        setLocation(radio, null);
    }

    private void setLocation(RadioWifi radioWifi) {
        setLocation(null, radioWifi);
    }

    /**
     * The timestamp for the location lookup comes from radio when given, else from radioWifi. If
     * both are null, reading the timestamp throws NullPointerException, so callers always pass at
     * least one.
     */
    private void setLocation(Radio radio, RadioWifi radioWifi) {
        long radioTimeStamp = radio == null ? radioWifi.timeStamp : radio.timeStamp;
        final Location location = locationLogic.getGoodRadioLocation(radioTimeStamp);
        // Without a fitting location, stale coordinates are cleared from the record and a fresh
        // fix is requested for later records.
        if (location == null) {
            if (radio != null) {
                radio.resetLocation();
            }
            if (radioWifi != null) {
                radioWifi.resetLocation();
            }
            requestLocationUpdate();
            return;
        }

        long locationRequestTime = locationLogic.getLocationRequestTime();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // The sentinels -1 and NEGATIVE_INFINITY mark accuracy, speed and altitude the fix does
        // not carry.
        float locationAccuracy = location.hasAccuracy() ? location.getAccuracy() : -1.0f;
        // Converts milliseconds to microseconds to match the record timestamps, e.g. 2_000 ms
        // becomes 2_000_000 µs.
        long locationTimeStamp = Time.getLocationWallClockTimeInMillis(location) * 1000;
        float locationSpeed = location.hasSpeed() ? location.getSpeed() : -1.0f;
        double locationAltitude = location.hasAltitude() ? location.getAltitude() : Double.NEGATIVE_INFINITY;
        // Vertical accuracy exists only from API 26; below that it is reported as -1.
        float locationAltitudeAccuracy = Build.VERSION.SDK_INT >= 26
                ? (location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : -1.0f)
                : -1.0f;

        long tileId;
        // Exactly repeated coordinates reuse the cached tile and skip Tile.calculateTileId; any
        // change in latitude or longitude recomputes it.
        if (null != previousLocation &&
                (previousLocation.getLatitude() == latitude && previousLocation.getLongitude() == longitude)) {
            tileId = previousTileId;
        } else {
            tileId = Tile.calculateTileId(latitude, longitude);
            previousTileId = tileId;
        }

        // Updated even on a cache hit, so the next call compares against this fix.
        previousLocation = location;

        if (radio != null) {
            radio.setLocationInfo(latitude, longitude,
                    locationAccuracy, locationTimeStamp,
                    locationSpeed, locationAltitude,
                    locationAltitudeAccuracy, locationRequestTime,
                    tileId);
        }
        if (radioWifi != null) {
            radioWifi.setLocationInfo(latitude, longitude,
                    locationAccuracy, locationTimeStamp,
                    locationSpeed, locationAltitude,
                    locationAltitudeAccuracy, locationRequestTime,
                    tileId);
        }
    }

    /**
     * Fills one GSM record, either the live one or a session slot. The timestamp is set before
     * setLocation because the location lookup is keyed on it. Setting reported to false is what
     * onSessionEnd checks on slot 0.
     */
    private void setRadioValues(RadioGsm radioGsm2, long currentTime, int netType,
                                CellIdentityGsm cellIdentityGsm, CellInfoGsm cellInfoGsm,
                                SignalStrength signalStrength) {
        CellSignalStrengthGsm cellSignalStrengthGsm = cellInfoGsm.getCellSignalStrength();
        radioGsm2.timeStamp = currentTime;

        setLocation(radioGsm2);

        radioGsm2.reported = false;
        // Before API 28 the integer MCC/MNC getters are turned into strings. From API 28 the
        // string getters are used, so the format differs by platform.
        radioGsm2.cellMCC = Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                ? Integer.toString(cellIdentityGsm.getMcc()) : cellIdentityGsm.getMccString();
        radioGsm2.cellMNC = Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                ? Integer.toString(cellIdentityGsm.getMnc()) : cellIdentityGsm.getMncString();
        radioGsm2.subscriberMCC = netInfo.getSubscriberMcc();
        radioGsm2.subscriberMNC = netInfo.getSubscriberMnc();
        radioGsm2.networkMCC = netInfo.getNetworkMcc();
        radioGsm2.networkMNC = netInfo.getNetworkMnc();
        radioGsm2.netType = netType;
        // Bit error rate comes from the whole SignalStrength; periodic polls pass null and get
        // Integer.MAX_VALUE.
        radioGsm2.ber = signalStrength != null
                ? signalStrength.getGsmBitErrorRate()
                : Integer.MAX_VALUE;
        radioGsm2.cellId = cellIdentityGsm.getCid();
        radioGsm2.areaCode = cellIdentityGsm.getLac();
        radioGsm2.arfcn = cellIdentityGsm.getArfcn();
        radioGsm2.receivePower = cellSignalStrengthGsm.getDbm();
        // RSSI is not read for GSM here, so it always carries the Integer.MAX_VALUE sentinel.
        radioGsm2.rssi = Integer.MAX_VALUE;
        radioGsm2.asu = getValidAsu(cellSignalStrengthGsm.getAsuLevel());
        radioGsm2.signalStrength = cellSignalStrengthGsm.getLevel();
        setFirstRadioDetectedInfo(radioGsm2);
    }

    /**
     * Handles one registered GSM cell from a poll. It persists the first-seen time and reads the
     * network type, then claims a session slot if allowed and fills the live record and the slot.
     * It publishes cell info only if no earlier cell in this poll did, then applies the sampled
     * immediate report. It returns whether cell info is now published.
     */
    @SuppressLint({"WrongConstant", "MissingPermission"})
    private boolean reportGsm(CellInfoGsm cellInfoGsm, SignalStrength signalStrength, long currentTime, boolean cellInfoUpdated) {
        Log.d(TAG, "GSM signal detected");

        // Runs once per install: the first GSM time in microseconds is persisted and then loaded
        // by initializeRadioDetectedFields.
        if (firstGSMRadioDetected == 0) {
            firstGSMRadioDetected = currentTime;
            firstGSMRadioDetectedDateString = Util.getUTCDateStringFromMicros(currentTime);
            Util.setRadioInfoPref("GSM", currentTime);
        }

        CellIdentityGsm cellIdentityGsm = cellInfoGsm.getCellIdentity();

        int netType = getAndRefreshNetType();

        // Always true here, so every condition that tests it passes.
        boolean report = true;

        // GSM
        RadioGsm radioGsm2 = radioGsm;
        RadioGsm sessionRadioGsm = null;

        // A slot is claimed only during a session that did not start on Wi-Fi, while slots remain.
        // E.g. the 31st GSM update in a session finds radioGsmIndex 30 and fills only the live
        // record.
        if (sessionNumber > -1 && !wifiUpdatedOnSessionStart && report
                && radioGsmIndex < MAX_SESSION_RADIO_REPORTS) {
            sessionRadioGsm = radioGsms[radioGsmIndex];
            sessionRadioGsm.sessionNumber = sessionNumber;
            radioGsmIndex++;
        }

        setRadioValues(radioGsm2, currentTime, netType, cellIdentityGsm, cellInfoGsm,
                signalStrength);

        if (sessionRadioGsm != null) {
            setRadioValues(sessionRadioGsm, currentTime, netType, cellIdentityGsm,
                    cellInfoGsm, signalStrength);
        }

        latestRadio = radioGsm2;

        // cellInfoUpdated is passed in from reportRadio, so when several registered cells appear
        // in one poll, only the first one sets NetInfo and the notification.
        if (report && !cellInfoUpdated) {
            NetInfo.setCellInfo(radioGsm2.areaCode, radioGsm2.cellId, radioGsm2.netType,
                    radioGsm2.arfcn, radioGsm2.asu, radioGsm2.cellMCC, radioGsm2.cellMNC);
            Log.d(TAG, "Operator:" + activeTelephonyManager.getNetworkOperatorName());
            NotificationLogic.updateOperator(activeTelephonyManager.getNetworkOperatorName());
            if (!NetInfo.isWifiConnected()) {
                // The notification shows cellular generation and power only when Wi-Fi is not the
                // active link.
                NotificationLogic.updateNetworkInfo("2G", radioGsm2.receivePower);
            }
            cellInfoUpdated = true;
        }

        reportRadioIfShould(radioGsm2);
        return cellInfoUpdated;
    }

    /**
     * Same steps as the GSM variant, but signal values come from CellSignalStrengthWcdma, and
     * there is no bit error rate or RSSI.
     */
    private void setRadioValues(RadioWcdma radioWcdma2, long currentTime, int netType,
                                CellIdentityWcdma cellIdentityWcdma, CellInfoWcdma cellInfoWcdma,
                                CellSignalStrengthWcdma cellSignalStrengthWcdma) {
        radioWcdma2.timeStamp = currentTime;

        setLocation(radioWcdma2);

        radioWcdma2.reported = false;
        radioWcdma2.cellMCC = Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                ? Integer.toString(cellIdentityWcdma.getMcc()) : cellIdentityWcdma.getMccString();
        radioWcdma2.cellMNC = Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                ? Integer.toString(cellIdentityWcdma.getMnc()) : cellIdentityWcdma.getMncString();
        radioWcdma2.subscriberMCC = netInfo.getSubscriberMcc();
        radioWcdma2.subscriberMNC = netInfo.getSubscriberMnc();
        radioWcdma2.networkMCC = netInfo.getNetworkMcc();
        radioWcdma2.networkMNC = netInfo.getNetworkMnc();
        radioWcdma2.netType = netType;
        radioWcdma2.cellId = cellIdentityWcdma.getCid();
        radioWcdma2.areaCode = cellIdentityWcdma.getLac();
        radioWcdma2.uarfcn = cellIdentityWcdma.getUarfcn();
        radioWcdma2.signalStrength = cellSignalStrengthWcdma.getLevel();
        radioWcdma2.receivePower = cellSignalStrengthWcdma.getDbm();
        radioWcdma2.asu = getValidAsu(cellSignalStrengthWcdma.getAsuLevel());
        setFirstRadioDetectedInfo(radioWcdma2);
    }

    /**
     * Mirrors reportGsm for WCDMA: it persists the first-seen time, claims a slot within a
     * non-Wi-Fi session, fills the records, publishes cell info once per poll and applies the
     * sampled report.
     */
    @SuppressLint({"WrongConstant", "MissingPermission"})
    private boolean reportWcdma(CellInfoWcdma cellInfoWcdma, SignalStrength signalStrength, long currentTime, boolean cellInfoUpdated) {
        Log.d(TAG, "WCDMA signal detected");
        if (firstWCDMARadioDetected == 0) {
            firstWCDMARadioDetected = currentTime;
            firstWCDMARadioDetectedDateString = Util.getUTCDateStringFromMicros(currentTime);
            Util.setRadioInfoPref("WCDMA", currentTime);
        }

        CellIdentityWcdma cellIdentityWcdma = cellInfoWcdma.getCellIdentity();
        CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();

        int netType = getAndRefreshNetType();

        boolean report = true;

        // WCDMA
        RadioWcdma radioWcdma2 = radioWcdma;
        RadioWcdma sessionRadioWcdma = null;

        if (sessionNumber > -1 && report && !wifiUpdatedOnSessionStart
                && radioWcdmaIndex < MAX_SESSION_RADIO_REPORTS) {
            sessionRadioWcdma = radioWcdmas[radioWcdmaIndex];
            sessionRadioWcdma.sessionNumber = sessionNumber;
            radioWcdmaIndex++;
        }

        setRadioValues(radioWcdma2, currentTime, netType, cellIdentityWcdma, cellInfoWcdma,
                cellSignalStrengthWcdma);

        if (sessionRadioWcdma != null) {
            setRadioValues(sessionRadioWcdma, currentTime, netType, cellIdentityWcdma,
                    cellInfoWcdma, cellSignalStrengthWcdma);
        }

        latestRadio = radioWcdma2;

        if (report && !cellInfoUpdated) {
            NetInfo.setCellInfo(radioWcdma2.areaCode, radioWcdma2.cellId, radioWcdma2.netType,
                    radioWcdma2.uarfcn, radioWcdma2.asu, radioWcdma2.cellMCC, radioWcdma2.cellMNC);
            Log.d(TAG, "Operator:" + activeTelephonyManager.getNetworkOperatorName());
            NotificationLogic.updateOperator(activeTelephonyManager.getNetworkOperatorName());
            if (!NetInfo.isWifiConnected()) {
                NotificationLogic.updateNetworkInfo("3G", radioWcdma2.receivePower);
            }
            cellInfoUpdated = true;
        }

        reportRadioIfShould(radioWcdma2);
        return cellInfoUpdated;
    }

    /**
     * Fills an LTE record. From API 29 the LTE entry of the SignalStrength list is kept as a
     * fallback, used when the CellInfo's own strength lacks RSSNR or RSSI.
     */
    private void setRadioValues(RadioLte radioLte2, long currentTime, int netType,
                                CellIdentityLte cellIdentityLte, CellInfoLte cellInfoLte,
                                SignalStrength signalStrength) {
        radioLte2.timeStamp = currentTime;

        setLocation(radioLte2);

        radioLte2.reported = false;
        final CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();

        CellSignalStrengthLte cellSignalStrengthLtePostQ = null;
        // The last LTE entry in the list wins. Any error leaves the fallback null, so only the
        // CellInfo values are used.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && signalStrength != null) {
                List<CellSignalStrength> list = signalStrength.getCellSignalStrengths();
                for (CellSignalStrength strength : list) {
                    if (strength instanceof CellSignalStrengthLte) {
                        cellSignalStrengthLtePostQ = (CellSignalStrengthLte) strength;
                    }
                }
            }
        } catch (NoSuchMethodError error) {
            android.util.Log.d("RadioLogicN", error.toString());
        } catch (Exception ignore) {
        }

        radioLte2.cellMCC = Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                ? Integer.toString(cellIdentityLte.getMcc()) : cellIdentityLte.getMccString();
        radioLte2.cellMNC = Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                ? Integer.toString(cellIdentityLte.getMnc()) : cellIdentityLte.getMncString();
        radioLte2.subscriberMCC = netInfo.getSubscriberMcc();
        radioLte2.subscriberMNC = netInfo.getSubscriberMnc();
        radioLte2.networkMCC = netInfo.getNetworkMcc();
        radioLte2.networkMNC = netInfo.getNetworkMnc();
        radioLte2.netType = netType;

        radioLte2.cellId = cellIdentityLte.getCi();
        // Splits the 28-bit cell identity into base station and sector. E.g. 107187 (0x1A2B3)
        // gives baseStationId 418 (0x1A2) and sectorId 179 (0xB3). An unavailable CI
        // (Integer.MAX_VALUE) marks both as unavailable.
        if (radioLte2.cellId < Integer.MAX_VALUE) {
            radioLte2.baseStationId = radioLte2.cellId >> 8;
            radioLte2.sectorId = radioLte2.cellId & 0xff;
        } else {
            radioLte2.baseStationId = Integer.MAX_VALUE;
            radioLte2.sectorId = Integer.MAX_VALUE;
        }
        radioLte2.areaCode = cellIdentityLte.getTac();
        radioLte2.earfcn = cellIdentityLte.getEarfcn();
        radioLte2.signalStrength = cellSignalStrengthLte.getLevel();
        radioLte2.asu = getValidAsu(cellSignalStrengthLte.getAsuLevel());
        radioLte2.dbm = cellSignalStrengthLte.getDbm();

        // Reflection magic for API level < 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            radioLte2.rssnr = cellSignalStrengthLte.getRssnr();
            // When the CellInfo reports no RSSNR, CQI, RSRP, RSRQ and RSSNR are all taken together
            // from the fallback entry; otherwise the first three come from the CellInfo, and RSSNR
            // is the value read just above.
            if (radioLte2.rssnr == Integer.MAX_VALUE && cellSignalStrengthLtePostQ != null) {
                radioLte2.cqi = cellSignalStrengthLtePostQ.getCqi();
                radioLte2.rsrp = cellSignalStrengthLtePostQ.getRsrp();
                radioLte2.rsrq = cellSignalStrengthLtePostQ.getRsrq();
                radioLte2.rssnr = cellSignalStrengthLtePostQ.getRssnr();
            } else {
                radioLte2.cqi = cellSignalStrengthLte.getCqi();
                radioLte2.rsrp = cellSignalStrengthLte.getRsrp();
                radioLte2.rsrq = cellSignalStrengthLte.getRsrq();
            }
        } else {
            // The private field values are read by name; any field that cannot be read becomes
            // Integer.MAX_VALUE.
            radioLte2.rsrp = getIntValueOfReflectedField(cellSignalStrengthLte, "mRsrp");
            radioLte2.rsrq = getIntValueOfReflectedField(cellSignalStrengthLte, "mRsrq");
            radioLte2.cqi = getIntValueOfReflectedField(cellSignalStrengthLte, "mCqi");
            radioLte2.rssnr = getIntValueOfReflectedField(cellSignalStrengthLte, "mRssnr");
        }

        // getRssi exists from API 29. Below that, the private field is read, and the fallback
        // entry is used only when the public value is unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            radioLte2.rssi = cellSignalStrengthLte.getRssi();
            if (radioLte2.rssi == Integer.MAX_VALUE && cellSignalStrengthLtePostQ != null) {
                radioLte2.rssi = cellSignalStrengthLtePostQ.getRssi();
            }
        } else {
            radioLte2.rssi = getIntValueOfReflectedField(cellSignalStrengthLte, "mRssi");
        }

        // Copies the latest value set by onServiceStateChanged, 1, 0 or -1.
        radioLte2.carrierAggregation = carrierAggregation;
        setFirstRadioDetectedInfo(radioLte2);
    }

    /**
     * Mirrors reportGsm for LTE. The notification shows RSRP instead of dBm, and latestRadio is
     * set after the NetInfo update. reportRadio treats a true return as both cell and ticket info
     * updated.
     */
    @SuppressLint({"WrongConstant", "MissingPermission"})
    private boolean reportLte(CellInfoLte cellInfoLte, SignalStrength signalStrength,
                              long currentTime, boolean cellInfoUpdated) {
        Log.d(TAG, "LTE signal detected");
        if (firstLTERadioDetected == 0) {
            firstLTERadioDetected = currentTime;
            firstLTERadioDetectedDateString = Util.getUTCDateStringFromMicros(currentTime);
            Util.setRadioInfoPref("LTE", currentTime);
        }

        int netType = getAndRefreshNetType();
        CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();

        boolean report = true;

        Log.d(TAG, "RadioLte, should report: " + report);
        Log.d(TAG, "Radio lte should be reported: " + report);
        // LTE
        RadioLte radioLte2 = radioLte;
        RadioLte sessionRadioLte = null;

        Log.d(TAG, "Session number: " + sessionNumber
                + ", wifiUpdatedOnSessionStart: " + wifiUpdatedOnSessionStart
                + ", shouldReport: " + report + " radioLteIndex: " + radioLteIndex);
        if (sessionNumber > -1 && !wifiUpdatedOnSessionStart && report
                && radioLteIndex < MAX_SESSION_RADIO_REPORTS) {
            Log.d(TAG, "radioLteIndex: " + radioLteIndex);
            sessionRadioLte = radioLtes[radioLteIndex];
            sessionRadioLte.sessionNumber = sessionNumber;
            radioLteIndex++;
        }

        setRadioValues(radioLte2, currentTime, netType, cellIdentityLte, cellInfoLte, signalStrength);

        if (sessionRadioLte != null) {
            setRadioValues(sessionRadioLte, currentTime, netType, cellIdentityLte, cellInfoLte,
                    signalStrength);
        }

        if (report && !cellInfoUpdated) {
            NetInfo.setCellInfo(radioLte2.areaCode, radioLte2.cellId, radioLte2.netType,
                    radioLte2.earfcn, radioLte2.asu, radioLte2.cellMCC, radioLte2.cellMNC);
            Log.d(TAG, "Operator:" + activeTelephonyManager.getNetworkOperatorName());
            NotificationLogic.updateOperator(activeTelephonyManager.getNetworkOperatorName());
            if (!NetInfo.isWifiConnected()) {
                NotificationLogic.updateNetworkInfo("4G", radioLte2.rsrp);
            }
            cellInfoUpdated = true;
        }

        latestRadio = radioLte2;
        reportRadioIfShould(radioLte2);
        return cellInfoUpdated;
    }

    /**
     * The shouldReport overloads accept a cell identity only when the network type belongs to that
     * technology's set and its MCC/MNC match the current network. From API 28 the string codes are
     * compared, and before that the integer codes.
     */
    boolean shouldReport(CellIdentityGsm cellIdentityGsm, int netType) {
        if (GSM_NET_TYPES.contains(netType)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return shouldReport(cellIdentityGsm.getMccString(), cellIdentityGsm.getMncString());
            } else {
                return shouldReport(cellIdentityGsm.getMcc(), cellIdentityGsm.getMnc());
            }
        }
        return false;
    }

    boolean shouldReport(CellIdentityWcdma cellIdentityWcdma, int netType) {
        if (WCDMA_NET_TYPES.contains(netType)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return shouldReport(cellIdentityWcdma.getMccString(), cellIdentityWcdma.getMncString());
            } else {
                return shouldReport(cellIdentityWcdma.getMcc(), cellIdentityWcdma.getMnc());
            }
        }
        return false;
    }

    boolean shouldReport(CellIdentityLte cellIdentityLte, int netType) {
        if (LTE_NET_TYPES.contains(netType)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return shouldReport(cellIdentityLte.getMccString(), cellIdentityLte.getMncString());
            } else {
                return shouldReport(cellIdentityLte.getMcc(), cellIdentityLte.getMnc());
            }
        }
        return false;
    }

    /**
     * The NR variant needs API 29 for CellIdentityNr and always uses the string form.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    boolean shouldReport(CellIdentityNr cellIdentityNr, int netType) {
        if (NR_NET_TYPES.contains(netType)) {
            return shouldReport(cellIdentityNr.getMccString(), cellIdentityNr.getMncString());
        }
        return false;
    }

    /**
     * Null codes never match. Otherwise a cell matches on exact equality with the network MCC and
     * MNC, or in one accepted case: network MCC "244" with network MNC "45" or "46" also accepts a
     * cell with MCC "244" and MNC "05".
     */
    boolean shouldReport(String mcc, String mnc) {
        Log.d("RadioLogicN", mcc + ":" + netInfo.getNetworkMcc() + " - " + mnc + ":" + netInfo.getNetworkMnc());
        return (mcc != null && mnc != null) &&
                ((netInfo.getNetworkMcc().equals(mcc) &&
                        netInfo.getNetworkMnc().equals(mnc)) ||
                        ((netInfo.getNetworkMcc().equals("244") && mcc.equals("244")) &&
                                (netInfo.getNetworkMnc().equals("45") || netInfo.getNetworkMnc().equals("46")) &&
                                mnc.equals("05")));
    }

    /**
     * The integer form matches on exact equality only; it has no extra accepted case.
     */
    boolean shouldReport(int mcc, int mnc) {
        Log.d("RadioLogicN", mcc + ":" + netInfo.getNetworkMccInteger() + " - " + mnc + ":" + netInfo.getNetworkMncInteger());
        return (netInfo.getNetworkMccInteger() == mcc && netInfo.getNetworkMncInteger() == mnc);
    }

    /**
     * A failed query leaves 0, which equals NETWORK_TYPE_UNKNOWN. An unknown type is replaced by
     * NetInfo's last type once a data-connection event has set lastDetectedNetType. Otherwise the
     * new type is stored, so an unknown type before any such event is stored as well.
     */
    @SuppressLint("MissingPermission")
    private int getAndRefreshNetType() {
        int netType = 0;
        try {
            netType = activeTelephonyManager.getNetworkType();
        } catch (Exception ex) {
            Log.w("RadioLogicN", ex.toString());
        }

        if (netType == TelephonyManager.NETWORK_TYPE_UNKNOWN && lastDetectedNetType > -1) {
            netType = NetInfo.getLastNetworkType();
        } else {
            refreshLastNetworkType(netType);
        }

        return netType;
    }

    /**
     * Returns false and leaves the existing record untouched when Wi-Fi is not connected.
     * Otherwise it fills the single reusable record with the current sessionNumber and link
     * details, and resets the coordinates to 0 with accuracy -1 until setLocation runs. Session
     * start passes false to skip the refresh.
     */
    private boolean updateWifiRadio(boolean refreshWifiInfo) {
        if (refreshWifiInfo) NetInfo.refreshWifiInfo();
        if (NetInfo.isWifiConnected()) {
            if (radioWifi == null) radioWifi = new RadioWifi();
            radioWifi.sessionNumber = sessionNumber;
            radioWifi.timeStamp = Time.getWallClockTimeInMicros();
            radioWifi.BSSID = NetInfo.getBSSID();
            radioWifi.SSID = NetInfo.getSSID();
            radioWifi.linkSpeed = NetInfo.getWifiLinkSpeed();
            radioWifi.signalStrength = NetInfo.getWifiSignalStrength();
            radioWifi.frequency = NetInfo.getWifiFrequency();
            radioWifi.latitude = 0.0d;
            radioWifi.longitude = 0.0d;
            radioWifi.locationAccuracy = -1f;

            NetInfo.setLastWifiUpdate(Time.getWallClockTimeInMillis());
            return true;
        }
        return false;
    }

    /**
     * One polling pass. Without fine location permission, getAllCellInfo is not called and the
     * pass behaves as if no cells were found. Each usable registered cell is sent to its
     * technology handler. If none published cell info, the unknown radio becomes latest and the
     * NetInfo cell info is cleared.
     */
    private void reportRadio(SignalStrength signalStrength) {
        List<CellInfo> cellInfoList;
        boolean cellInfoUpdated = false;
        boolean cellTicketUpdated = false;

        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            cellInfoList = null;
        } else {
            cellInfoList = activeTelephonyManager.getAllCellInfo();
        }

        // currentTime is in device wall-clock microseconds and is used both as the record
        // timestamp and for the age check.
        long currentTime = Time.getDeviceWallClockTimeInMicros();
        lastRadioUpdateTime = Time.getWallClockTimeInMillis();

        if (cellInfoList != null) {
            Log.d(TAG, "Got " + cellInfoList.size() + " cell infos");
            for (CellInfo cellInfo : cellInfoList) {
                if (cellInfo == null) continue;

                long cellInfoTime = Time.getCellInfoWallClockTimeInMicros(cellInfo);

                Log.d(TAG, "Cell info registered: " + cellInfo.isRegistered()
                        + ", time difference (s): " + (currentTime - cellInfoTime) / 1000000);
                // Skip if not registered cell or old info
                if (!cellInfo.isRegistered()
                        || (currentTime - cellInfoTime) / 1000 > 120000) {
                    continue;
                }

                // A failure while handling one cell is logged, and the loop continues with the
                // next cell.
                try {
                    if (cellInfo instanceof CellInfoGsm) {
                        boolean reportedGsm = reportGsm((CellInfoGsm) cellInfo, signalStrength, currentTime, cellInfoUpdated);
                        cellInfoUpdated = reportedGsm || cellInfoUpdated;
                    } else if (cellInfo instanceof CellInfoWcdma) {
                        boolean reportedWcdma = reportWcdma((CellInfoWcdma) cellInfo, signalStrength, currentTime, cellInfoUpdated);
                        cellInfoUpdated = reportedWcdma || cellInfoUpdated;
                    } else if (cellInfo instanceof CellInfoLte) {
                        boolean reportedLte = reportLte((CellInfoLte) cellInfo, signalStrength, currentTime, cellInfoUpdated);
                        if (reportedLte) {
                            cellInfoUpdated = true;
                            cellTicketUpdated = true;
                        }
                    } else if (cellInfo instanceof CellInfoCdma) {

                    } else {
                        Log.d(TAG, "Couldn't recognize cell info type");
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        } else {
            Log.w(TAG, "Unable to get cell infos");
        }

        // Reached when no registered, recent GSM, WCDMA or LTE cell published info, including when
        // permission is missing or the list is null.
        if (!cellInfoUpdated) {

            if (radioUnknown == null) {
                radioUnknown = new RadioUnknown(netInfo.isWifiConnected());
            } else {
                radioUnknown.wifi = netInfo.isWifiConnected();
            }
            radioUnknown.sessionNumber = sessionNumber;
            latestRadio = radioUnknown;

            // -1 and Integer.MAX_VALUE are the same unavailable sentinels used elsewhere; the
            // empty strings clear MCC and MNC.
            NetInfo.setCellInfo(-1, -1, TelephonyManager.NETWORK_TYPE_UNKNOWN, Integer.MAX_VALUE, Integer.MAX_VALUE, "", "");
            if (!NetInfo.isWifiConnected()) {
                NotificationLogic.updateNetworkInfo("", 1);
            }
            if (reportUnknownRadios) {
                reportRadioIfShould(radioUnknown);
            }
        }
    }

    /**
     * Reads a private int field by name with reflection. A missing field, an access failure or a
     * type mismatch all yield Integer.MAX_VALUE, the same value used for unavailable readings.
     */
    private int getIntValueOfReflectedField(CellSignalStrengthLte cellSignalStrengthLte, String fieldName) {
        try {
            Field field = cellSignalStrengthLte.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.getInt(cellSignalStrengthLte);
        } catch (Exception ex) {
            return Integer.MAX_VALUE;
        }
    }

    private void refreshTelephonyManagerIfSimIsChanged() {
        refreshTelephonyManagerIfSimIsChanged(true);
    }

    /**
     * Rebuilds the active manager when no subscription is recorded yet or the default data
     * subscription changed. The old registration is removed first so events do not arrive twice.
     * start() passes false because it registers on the refreshed manager itself. If the data
     * subscription is -1, subscriptionId stays -1 and every call refreshes again.
     */
    private void refreshTelephonyManagerIfSimIsChanged(boolean newListener) {
        int dataSubId = SubscriptionManager.getDefaultDataSubscriptionId();
        boolean subIdChanged = subscriptionId != dataSubId;
        if (subscriptionId == -1 || subIdChanged) {
            if (subIdChanged && activeTelephonyManager != null) {
                activeTelephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
            }
            subscriptionId = dataSubId;
            refreshTelephonyManager();

            if (subIdChanged && newListener) {
                activeTelephonyManager.listen(this, EVENTS_TO_LISTEN);
            }

            // Runs on every refresh, including the first, so the operator name and the SIM change
            // report follow each rebuild.
            NotificationLogic.updateOperator(activeTelephonyManager.getNetworkOperatorName());
            simCardLogic.reportSimChange(context, subscriptionId);
        }
    }

    /**
     * With more than one active SIM, a manager scoped to the data subscription is created;
     * otherwise the default one is reused. NetInfo is pointed at the result either way.
     */
    private void refreshTelephonyManager() {
        if (Util.getActiveSimCount(defaultTelephonyManager) > 1) {
            activeTelephonyManager = telephonyManager.createForSubscriptionId(subscriptionId);
        } else {
            activeTelephonyManager = defaultTelephonyManager;
        }
        NetInfo.setTelephonyManager(activeTelephonyManager);
    }

    private void refreshLastNetworkType(int networkType) {
        NetInfo.setLastNetworkType(networkType);
    }

    /**
     * Always goes through mainHandler, so callers on the radio thread or the periodic handler
     * never call locationLogic directly.
     */
    private void requestLocationUpdate() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                locationLogic.requestLocationUpdate();
            }
        });
    }

    /**
     * Lets start() reuse a thread that is already running. stopListening clears it together with
     * the thread reference.
     */
    private boolean radioHandlerThreadStarted = false;
    /**
     * True from the start of start() until the posted registration runs or a failure is caught,
     * blocking a second start in that window.
     */
    private boolean starting = false;
    /**
     * Set by stop() so that a later start() reposts the periodic reporter, which stop() removed.
     */
    private boolean periodicalReporterStopped = false;

    /**
     * Idempotent while started or starting. Each HandlerThread is created and started only once,
     * and a new one replaces it after stop(); calling start() twice on a Java thread throws.
     * getLooper() waits until that thread's looper is ready.
     */
    @Override
    @SuppressLint("MissingPermission")
    public boolean start() {
        // Checked before the started guard, so the periodic reporter resumes even if listening
        // never stopped.
        if (periodicalReporterStopped) {
            periodicalReporterStopped = false;
            handlePeriodicalReports();
        }
        if (started || starting) {
            return true;
        }

        starting = true;
        final RadioLogicN radioLogic = this;

        if (radioHandlerThread == null) {
            radioHandlerThread = new HandlerThread("RadioHandlerThread");
            radioHandlerThread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
        }
        try {
            // Don't start the thread if it has been already started
            if (!radioHandlerThreadStarted) {
                radioHandlerThread.start();
                radioHandlerThreadStarted = true;
            }
            if (radioHandler == null) {
                Looper looper = radioHandlerThread.getLooper();
                radioHandler = new Handler(looper);
            }

            // Without telephony there is nothing to listen to, so the class counts as started with
            // only the radio thread running.
            if (!hasCellularRadio) {
                started = true;
                starting = false;
                return true;
            }

            // Registration happens on the radio thread, so started stays false until this runs. An
            // onSessionStart arriving earlier returns without effect.
            radioHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshTelephonyManagerIfSimIsChanged(false);
                    int networkType = 0;
                    try {
                        networkType = activeTelephonyManager.getNetworkType();
                    } catch (Exception ex) {
                        Log.w(TAG, ex.toString());
                    }

                    refreshLastNetworkType(networkType);
                    try {
                        activeTelephonyManager.listen(radioLogic, EVENTS_TO_LISTEN);
                        starting = false;
                        started = true;
                    } catch(Exception ex) {
                        Log.w(TAG, ex.toString());
                        starting = false;
                        started = false;
                    }

                }
            });
        } catch (Exception ex) {
            Log.w(TAG, ex.toString());
            starting = false;
            started = false;
        }
        // Returns true on every path, including a failure that leaves started false, so callers
        // cannot learn the outcome from the result.
        return true;
    }

    /**
     * Unregistering is posted to the radio thread. quitSafely still runs messages already due, so
     * the posted LISTEN_NONE runs before the looper ends. Nulling the thread and handler makes the
     * next start() create a fresh thread. started becomes false even if an exception is caught.
     */
    private void stopListening(boolean closeHandlerThread) {
        if (!started) return;

        final RadioLogicN radioLogic = this;
        try {
            if (hasCellularRadio && radioHandler != null) {
                radioHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        activeTelephonyManager.listen(radioLogic, PhoneStateListener.LISTEN_NONE);
                    }
                });
            }
            if (closeHandlerThread && radioHandlerThread != null) {
                radioHandlerThread.quitSafely();
                radioHandlerThread = null;
                radioHandler = null;
                radioHandlerThreadStarted = false;
            }
        } catch (Exception ex) {
            Log.w(TAG, ex.toString());
        }
        started = false;
    }

    @Override
    public void stop() {
        // The pending tick is removed before listening stops; periodicalReporterStopped lets
        // start() repost it.
        periodicalReportHandler.removeCallbacks(periodicalReporter);
        periodicalReporterStopped = true;
        stopListening(true);
    }

    @Override
    public Radio getLatestRadio() {
        return latestRadio;
    }

    @Override
    public long getLastRadioUpdateTime() {
        return lastRadioUpdateTime;
    }

    /**
     * Ignored until started. Posting to the radio thread orders the session switch after updates
     * already queued there. If Wi-Fi is connected at that moment, the Wi-Fi record is located now
     * and cell updates fill no session slots.
     */
    @Override
    public void onSessionStart(final int newSessionNumber) {
        if (!started) return;

        try {
            radioHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateNetInfo();
                    sessionNumber =  newSessionNumber;
                    wifiUpdatedOnSessionStart = updateWifiRadio(false);
                    if (wifiUpdatedOnSessionStart) {
                        setLocation(radioWifi);
                    }
                }
            });
        } catch (Exception ex) {
            Log.w(TAG, ex.toString());
        }
    }

    /**
     * Runs on the radio thread, after the session start posted there. When
     * wifiUpdatedOnSessionStart is true, radioWifi is non-null, because that flag is set only
     * after updateWifiRadio created it.
     */
    @Override
    public void onSessionEnd(final boolean reportSessionRadios) {
        // Calls from other threads are re-posted onto the radio thread so the arrays are reset
        // there. If there is no handler or the post fails, it runs inline on the caller's thread.
        Handler handler = radioHandler;
        if (handler != null && Looper.myLooper() != handler.getLooper()
                && handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSessionEnd(reportSessionRadios);
                    }
                })) {
            return;
        }
        Log.d("RadioLogicN", "Session ended: " + reportSessionRadios);
        if (reportSessionRadios) {
            // A session on Wi-Fi sends only the Wi-Fi record. Otherwise each technology whose slot
            // 0 was filled gets its whole array sent, with unused slots still flagged as reported.
            if (wifiUpdatedOnSessionStart) {
                radioWifi.sessionNumber = sessionNumber;
                setLocation(radioWifi);
                reporter.report(radioWifi);
            } else {
                if (!radioWcdmas[0].reported) {
                    Log.d("RadioLogicN", "Reporting session radio wcdmas");
                    reporter.report(radioWcdmas);
                }
                if (!radioGsms[0].reported) {
                    Log.d("RadioLogicN", "Reporting session radio gsms");
                    reporter.report(radioGsms);
                }
                if (!radioLtes[0].reported) {
                    Log.d("RadioLogicN", "Reporting session radio ltes");
                    reporter.report(radioLtes);
                }
                if (!radioNrs[0].reported) {
                    Log.d("RadioLogicN", "Reporting session radio nrs");
                    reporter.report(radioNrs);
                }
            }
        }

        // Reset reported flags
        for (RadioWcdma radioWcdma2: radioWcdmas) {
            radioWcdma2.reported = true;
        }

        for (RadioNr radioNr2: radioNrs) {
            radioNr2.reported = true;
        }

        for (RadioLte radioLte2: radioLtes) {
            radioLte2.reported = true;
        }

        for (RadioGsm radioGsm2: radioGsms) {
            radioGsm2.reported = true;
        }

        wifiUpdatedOnSessionStart = false;
        radioWcdmaIndex = 0;
        radioLteIndex = 0;
        radioGsmIndex = 0;
        radioNrIndex = 0;
        // Back to -1, so later records are again reported at once, subject to the sampling window.
        sessionNumber = -1;
    }

    @Override
    public boolean voiceCallOn() {
        return false;
    }

    @Override
    public SimCardLogic getSimCardLogic() {
        return this.simCardLogic;
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);

        // The state is logged, and from API 28 the cell bandwidths, on the callback thread; all
        // state changes happen in the posted runnable.
        String s = serviceState.toString();
        Log.d(TAG, s);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int[] bandwidths = serviceState.getCellBandwidths();
            if (bandwidths != null) {
                for (int i = 0; i < bandwidths.length; i++) {
                    Log.d(TAG, Integer.toString(bandwidths[i]));
                }
            }
        }

        try {
            // If radioHandler is null (before start or after stop), post throws, the event is
            // dropped and carrierAggregation falls back to -1.
            radioHandler.post(new Runnable() {
                @Override
                public void run() {
                    // In service or emergency-only, carrier aggregation is read from a private
                    // field, then from the state string, and is -1 when neither gives it. Before
                    // API 25 the value is left unchanged. The SIM and NetInfo are then refreshed.
                    if (serviceState.getState() == ServiceState.STATE_IN_SERVICE
                            || serviceState.getState() == ServiceState.STATE_EMERGENCY_ONLY) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                            try {
                                Field isUsingCAField =
                                        serviceState.getClass().getDeclaredField("mIsUsingCarrierAggregation");
                                isUsingCAField.setAccessible(true);
                                boolean using = isUsingCAField.getBoolean(serviceState);
                                if (using) {
                                    carrierAggregation = 1;
                                } else {
                                    carrierAggregation = 0;
                                }

                            } catch (Exception e) {
                                // Fall back to parsing the state string
                                String stateString = serviceState.toString();
                                if (stateString.contains("UsingCarrierAggregation=true")) {
                                    carrierAggregation = 1;
                                } else if (stateString.contains("UsingCarrierAggregation=false")) {
                                    carrierAggregation = 0;
                                } else {
                                    carrierAggregation = -1;
                                }
                            }
                        }
                        refreshTelephonyManagerIfSimIsChanged();
                        updateNetInfo();

                    } else {
                        // Any other state makes the unknown radio the latest one, without sending
                        // a report.
                        if (radioUnknown == null) {
                            radioUnknown = new RadioUnknown(netInfo.isWifiConnected());
                        } else {
                            radioUnknown.wifi = netInfo.isWifiConnected();
                        }
                        latestRadio = radioUnknown;
                    }

                }
            });
        } catch (Exception ignore) {
            carrierAggregation = -1;
        }
    }

    /**
     * Connecting or connected keeps the event's network type; any other state records
     * NETWORK_TYPE_UNKNOWN. Either way lastDetectedNetType becomes at least 0, which enables the
     * fallback in getAndRefreshNetType. The notification is then updated to match the connection.
     */
    @Override
    public void onDataConnectionStateChanged(final int state, final int networkType) {
        super.onDataConnectionStateChanged(state, networkType);

        try {
            radioHandler.post(new Runnable() {
                @Override
                public void run() {
                    int currentNetworkType;
                    boolean connected = false;

                    if (state == TelephonyManager.DATA_CONNECTING
                            || state == TelephonyManager.DATA_CONNECTED) {
                        currentNetworkType = networkType;
                        connected = true;
                    } else {
                        currentNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
                    }
                    lastDetectedNetType = currentNetworkType;
                    refreshLastNetworkType(currentNetworkType);

                    refreshTelephonyManagerIfSimIsChanged();
                    updateNetInfo();
                    if (connected) {
                        NotificationLogic.updateOperator(activeTelephonyManager.getNetworkOperatorName());
                    } else {
                        NotificationLogic.updateOperator("");
                    }
                    // Without Wi-Fi, both the Wi-Fi and the network entries of the notification
                    // are cleared.
                    if (!NetInfo.isWifiConnected()) {
                        NotificationLogic.updateWifiInfo(false, "");
                        NotificationLogic.updateNetworkInfo("", 1);
                    }
                }
            });
        } catch (Exception ex) {
            Log.w(TAG, ex.toString());
        }
    }

    /**
     * One runnable is reused for every signal callback. Each callback overwrites its
     * SignalStrength before posting, so several queued runs all read whichever value was set last.
     */
    private RadioUpdateRunnable radioUpdateRunnable = new RadioUpdateRunnable(this);
    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);

        radioUpdateRunnable.setSignalStrength(signalStrength);
        try {
            radioHandler.post(radioUpdateRunnable);
        } catch (Exception ex) {
            Log.w(TAG, ex.toString());
        }
    }


    /**
     * Used only by setLocation to decide whether the cached tile can be reused.
     */
    private Location previousLocation;

    /**
     * Runs one full poll on the radio thread. The SIM refresh comes first so reportRadio queries
     * the current subscription's manager, and NetInfo's operator codes are updated before they are
     * copied into records.
     */
    private class RadioUpdateRunnable implements Runnable {
        private RadioLogicN radioLogic;
        private SignalStrength signalStrength;

        RadioUpdateRunnable(RadioLogicN radioLogic) {
            this.radioLogic = radioLogic;
        }

        /**
         * Written on the listener callback thread and read when the runnable later runs on the
         * radio thread.
         */
        void setSignalStrength(SignalStrength signalStrength) {
            this.signalStrength = signalStrength;
        }

        @Override
        public void run() {
            radioLogic.refreshTelephonyManagerIfSimIsChanged();
            radioLogic.updateNetInfo();
            radioLogic.reportRadio(signalStrength);
        }
    }


    /**
     * Returns ASU if it is in range, otherwise Integer.MAX_VALUE.
     * */
    private int getValidAsu(int asu) {
        // Accepts 0 to 31 and the value 99 unchanged; anything else, e.g. 45 or -1, becomes
        // Integer.MAX_VALUE.
        if ((asu >= 0 && asu <= 31) || asu == 99) {
            return asu;
        }
        return Integer.MAX_VALUE;
    }
}
