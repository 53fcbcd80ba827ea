/*
 * Tracks the device's serving cell through Android telephony callbacks and turns each
 * signal-strength update into a GSM, WCDMA, LTE or unknown radio record, stamped with the current
 * location and tile id. A self-rescheduling runnable on reportHandler reports the latest radio,
 * plus a Wi-Fi snapshot when Wi-Fi is connected, every reportInterval while the listener is
 * started and no session runs. During a session, cell snapshots are copied into fixed pools of 20
 * per type and reported together when the session ends. The current radio, the Wi-Fi radio, the
 * previous location and tile, the reporter, netInfo and the location logic are static, so every
 * instance shares them. start() registers the listener and stop() unregisters it and halts the
 * loop, while session changes are moved onto reportHandler's thread.
 */
package com.pelnevel.appanalyzer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

/**
 * Listens to radio/cell information
 */
class RadioLogicLegacy extends PhoneStateListener implements IRadioLogic {

    private static final String TAG = "RadioLogicLegacy";

    /**
     * Current radio information. valid only for last update time.
     */
    private static Radio radio;

    /**
     * Previous tile creation
     */
    private static Location previousLocation;
    /**
     * Tile id computed for previousLocation; it is reused when the next fix has exactly the same
     * latitude and longitude.
     */
    private static long previousTileId;

    /**
     * Shared Wi-Fi snapshot, created lazily by updateWifiRadio the first time Wi-Fi is found
     * connected and refilled in place after that; it stays null until then.
     */
    private static RadioWifi radioWifi;

    /**
     * Static, so the constructor of each new instance replaces the value used by all instances.
     */
    private static NetInfo netInfo;

    /**
     * For sending rapid radio samples
     */
    private static ILocationLogic locationLogic;
    /**
     * Read from settings in the constructor. When true, the loop also reports RadioUnknown samples
     * and the interval comes from settings.
     */
    private static boolean rapidSendingEnabled;
    /**
     * Delay in milliseconds between loop ticks, as passed to postDelayed: the rapid-sending
     * interval, or 1000 otherwise.
     */
    private long reportInterval;

    private static Reporter reporter;

    private TelephonyManager telephonyManager;
    /**
     * started becomes true only when start() registers the listener; stop() clears it and the loop
     * reports nothing while it is false.
     */
    private boolean started = false;
    /**
     * False until a listen() call succeeds. The loop retries registration on every tick while it
     * is false, so the listener gets registered on the first tick even before start() is called.
     */
    private boolean listening = false;
    /**
     * Bitmask of PhoneStateListener events passed to listen(), built in the constructor.
     */
    private int events;
    /**
     * Monotonic milliseconds of the last radio change, set on every signal-strength report and
     * when loss of service replaces the radio.
     */
    private long lastRadioUpdate;

    private boolean reportAllChanges;

    private Radio lastRadio;

    /**
     * Monotonic milliseconds of the last periodic report made by the loop.
     */
    private static long lastRadioReport;
    private PelnevelSDKInternalListener pelnevelSDKInternalListener;
    /**
     * Location requests are posted to mainHandler, so locationLogic.requestLocationUpdate runs on
     * that handler's looper.
     */
    private Handler mainHandler;
    /**
     * Created with new Handler() in the constructor, so it is bound to the constructing thread's
     * Looper. That thread runs the loop and every session change.
     */
    private Handler reportHandler;

    private Context context;

    private SimCardLogic simCardLogic;

    private String instanceId = UUID.randomUUID().toString();

    /**
     * Radios collected during a running session, reported when the session ends.
     */
    private RadioWcdma[] radioWcdmas;
    /**
     * Each pool is preallocated with 20 entries whose reported flag is true, meaning the slot is
     * empty.
     */
    private RadioGsm[] radioGsms;
    private RadioLte[] radioLtes;

    /**
     * True when Wi-Fi was connected at session start. The session then pools no cells, and session
     * end reports only the Wi-Fi radio.
     */
    private boolean wifUpdatedOnSessionStart = false;

    /**
     * Number of the running session, -1 if no session is running
     */
    private int sessionNumber = -1;

    /**
     * Next free slot in each pool. At 20 the pool is full and further cells of that type are
     * dropped until the session ends.
     */
    private int radioGsmIndex;
    private int radioWcdmaIndex;
    private int radioLteIndex;

    /**
     * Cell last seen by requestLocationUpdateIfShould; -1 until a radio has been passed to it.
     */
    private int lastAreaCode = -1;
    private int lastCellId = -1;

    /**
     * Time when each radio type was first detected, 0 if not yet detected
     */
    private long firstGSMRadioDetected = 0;
    /**
     * UTC date strings derived from the microsecond values; setFirstRadioDetectedInfo copies them
     * onto radios only when the matching time is above 0.
     */
    private String firstGSMRadioDetectedDateString;
    private long firstWCDMARadioDetected = 0;
    private String firstWCDMARadioDetectedDateString;
    private long firstLTERadioDetected = 0;
    private String firstLTERadioDetectedDateString;

    private String lastSSID = "";
    private String lastBSSID = "";

    /**
     * Periodic loop that reports radios and posts requestLocationUpdate
     */
    private Runnable reportRadio = new Runnable() {
        // Runs every reportInterval on reportHandler and always reschedules itself through
        // handleRadioReports. stop() removes it and start() posts it again.
        @Override public void run() {
            // A registration that failed earlier, or was never made, is retried on each tick.
            if (!listening) {
                tryToStartListener();
            }

            if (started && sessionNumber == -1) {
                // Without a running session the radios are reported periodically here.
                setLocation();
                // Taken before the report is sent, whether or not anything is actually reported.
                lastRadioReport = Time.getMonotonicTimeInMillis();

                // A RadioUnknown sample is skipped unless rapid sending is on. For example, with
                // rapid sending off and no cell found, only the Wi-Fi snapshot below can go out.
                if (rapidSendingEnabled || !(RadioLogicLegacy.radio instanceof RadioUnknown)) {
                    // lets set session number to be sure
                    radio.sessionNumber = -1;
                    reporter.report(radio);
                }

                // updateWifiRadio returns true only when Wi-Fi is connected and zeroes the
                // coordinates, so setLocation must fill them before the report.
                if (updateWifiRadio()) {
                    setLocation(radioWifi);
                    reporter.report(radioWifi);
                }
            }
            // Reschedules on every tick, including while a session runs, and also posts a location
            // request so a fix is ready for the next tick.
            handleRadioReports();
        }
    };

    /**
     * The order matters: the pools exist before any callback can add to them, NetInfo gets the
     * TelephonyManager before SimCardLogic runs its first SIM check, and the loop is posted last,
     * once every field it reads has been set.
     */
    RadioLogicLegacy(Context context, InternalSettings settings, Reporter reporter, ILocationLogic locationLogic,
                     NetInfo netInfo,
                     PelnevelSDKInternalListener pelnevelSDKInternalListener,
                     Handler mainHandler)
    {
        initializeRadioArrays();
        this.context = context;
        // Obtained through the application context so the service reference does not hold the
        // passed context.
        this.telephonyManager =
                (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        NetInfo.setTelephonyManager(telephonyManager);
        RadioLogicLegacy.netInfo = netInfo;
        simCardLogic = new SimCardLogic(context, RadioLogicLegacy.netInfo, reporter);
        simCardLogic.reportSimChange(telephonyManager);
        events = PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                | PhoneStateListener.LISTEN_SERVICE_STATE
                | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;

        // LISTEN_CELL_INFO is added only on API 18 and later.
        if (Build.VERSION.SDK_INT >= 18) {
            events |= PhoneStateListener.LISTEN_CELL_INFO;
        }
        this.pelnevelSDKInternalListener = pelnevelSDKInternalListener;

        reportHandler = new Handler();
        this.mainHandler = mainHandler;

        reportAllChanges = settings.shouldReportAllRadios();
        rapidSendingEnabled = settings.isRapidSendingEnabled();
        this.locationLogic = locationLogic;
        this.reporter = reporter;
        // The shared radio starts unknown, carrying the current Wi-Fi state, until the first
        // signal-strength callback builds a real radio.
        radio = new RadioUnknown(NetInfo.isWifiConnected());

        // With rapid sending off, the interval is fixed at 1000 ms, one tick per second.
        if (rapidSendingEnabled) {
            this.reportInterval = settings.getRapidSendingInterval();
        } else {
            this.reportInterval = 1000;
        }
        // Restores first-detection times stored by earlier runs, so they survive restarts.
        initializeRadioDetectedFields(context);
        // Starts the report loop right away; its first tick comes one interval later.
        handleRadioReports();
    }

    /**
     * Populate first radio detection fields
     */
    private void initializeRadioDetectedFields(Context context) {
        // Keys "GSM", "WCDMA" and "LTE" hold microsecond timestamps written by
        // Util.setRadioInfoPref; a default of 0 means the type has never been seen.
        SharedPreferences prefs = Util.getRadioInfoPref(context);
        firstGSMRadioDetected = prefs.getLong("GSM", 0);
        firstWCDMARadioDetected = prefs.getLong("WCDMA", 0);
        firstLTERadioDetected = prefs.getLong("LTE", 0);
        firstGSMRadioDetectedDateString = Util.getUTCDateStringFromMicros(firstGSMRadioDetected);
        firstWCDMARadioDetectedDateString = Util.getUTCDateStringFromMicros(firstWCDMARadioDetected);
        firstLTERadioDetectedDateString = Util.getUTCDateStringFromMicros(firstLTERadioDetected);
    }

    /**
     * Initialize session radio information. Report should contain only new cells, which are marked with reported field
     */
    private void initializeRadioArrays() {
        // Fixed capacity of each pool. addReportIfSessionIsRunning repeats this limit as the
        // literal 20, so the two values must change together.
        int maxSize = 20;
        this.radioGsmIndex = 0;
        this.radioGsms = new RadioGsm[maxSize];
        for (int i=0; i<maxSize; i++) {
            radioGsms[i] = new RadioGsm();
            // reported = true marks a slot as empty. onSessionEnd reports a pool only when its
            // slot 0 has been filled and marked false.
            radioGsms[i].reported = true;
        }

        this.radioWcdmaIndex = 0;
        this.radioWcdmas = new RadioWcdma[maxSize];
        for (int i=0; i<maxSize; i++) {
            radioWcdmas[i] = new RadioWcdma();
            radioWcdmas[i].reported = true;
        }

        this.radioLteIndex = 0;
        this.radioLtes = new RadioLte[maxSize];
        for (int i=0; i<maxSize; i++) {
            radioLtes[i] = new RadioLte();
            radioLtes[i].reported = true;
        }
    }

    /**
     * Stores the network type for NetInfo, using -1 when Wi-Fi is connected. For example, type 13
     * reported while on Wi-Fi is stored as -1. netInfo is refreshed first so the Wi-Fi check uses
     * current state.
     */
    private void refreshLastNetworkType(int lastNetworkType) {
        netInfo.refresh(false);
        if (NetInfo.isWifiConnected()) {
            lastNetworkType = -1;
        }
        NetInfo.setLastNetworkType(lastNetworkType);
    }

    /**
     * Protection from recursive starts
     */
    private boolean starting = false;

    /**
     * If stop() halted the loop, it is reposted once here before the started check, so a restart
     * resumes reporting even when the listener is still marked started. The starting flag makes a
     * start() call made while registration is in progress return true instead of registering
     * twice. The return value tells whether listen() succeeded.
     */
    @SuppressLint("MissingPermission")
    @Override
    public boolean start() {
        if (reportLoopStopped) {
            reportLoopStopped = false;
            handleRadioReports();
        }
        if (started || starting) {
            return true;
        }
        starting = true;

        // Operator codes and the network type are captured before registration, so NetInfo has
        // values before the first callback.
        updateNetInfo();
        refreshLastNetworkType(telephonyManager.getNetworkType());
        started = tryToStartListener();
        starting = false;
        return started;
    }

    /**
     * Unregisters every event and removes the pending tick. The flag lets start() repost the loop;
     * listening keeps its value, because start() calls tryToStartListener directly.
     */
    public void stop() {
        telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
        reportHandler.removeCallbacks(reportRadio);
        reportLoopStopped = true;
        started = false;
    }

    /**
     * Set by stop() and cleared by start(). It keeps start() from posting a second loop chain
     * while one is already pending.
     */
    private boolean reportLoopStopped = false;

    /**
     * Returns the static radio shared by all instances. Callbacks replace or change it in place,
     * so the object returned can change after the call.
     */
    public Radio getLatestRadio() {
        return radio;
    }

    public long getLastRadioUpdateTime() {
        return lastRadioUpdate;
    }

    /**
     * Callers on other threads are re-posted, so sessionNumber and the pools are only touched on
     * reportHandler's looper.
     */
    public void onSessionStart(final int sessionNumber){
        // Session changes run on reportHandler's thread, which also fills the session pools.
        if (Looper.myLooper() != reportHandler.getLooper()) {
            reportHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSessionStart(sessionNumber);
                }
            });
            return;
        }
        // A value of 0 or more stops the loop's periodic reports and enables pooling in
        // addReportIfSessionIsRunning.
        this.sessionNumber = sessionNumber;
        netInfo.refresh(false);
        // With Wi-Fi connected, the session is treated as a Wi-Fi session: its location is set now
        // and no cells are pooled.
        wifUpdatedOnSessionStart = updateWifiRadio();
        if (wifUpdatedOnSessionStart) {
            setLocation(radioWifi);
        }
    }

    /**
     * reset all previous session radio reports.
     */
    public void onSessionEnd(final boolean shouldSend) {
        // Re-posted onto reportHandler's looper for the same reason as onSessionStart.
        if (Looper.myLooper() != reportHandler.getLooper()) {
            reportHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSessionEnd(shouldSend);
                }
            });
            return;
        }
        // With shouldSend false, the collected data is discarded, though the pools are still reset
        // below.
        if (shouldSend) {
            // A session reports either the Wi-Fi radio or the cell pools, not both, depending on
            // the state captured at session start.
            if (wifUpdatedOnSessionStart) {
                radioWifi.sessionNumber = sessionNumber;
                setLocation(radioWifi);
                reporter.report(radioWifi);
            } else {
                // Slot 0 unreported means at least one cell of that type was collected. The whole
                // 20-slot array is passed, with the filled slots marked reported false.
                if (!radioWcdmas[0].reported) {
                    reporter.report(radioWcdmas);
                }
                if (!radioLtes[0].reported) {
                    reporter.report(radioLtes);
                }
                if (!radioGsms[0].reported) {
                    reporter.report(radioGsms);
                }
            }
        }
        // Every slot is marked empty again, whether or not anything was sent, so the next session
        // starts with clean pools.
        for (RadioWcdma radio : radioWcdmas) {
            radio.reported = true;
        }
        for (RadioLte radio : radioLtes) {
            radio.reported = true;
        }
        for (RadioGsm radio : radioGsms) {
            radio.reported = true;
        }
        wifUpdatedOnSessionStart = false;
        radioWcdmaIndex = 0;
        radioLteIndex = 0;
        radioGsmIndex = 0;
        // -1 returns the loop to periodic reporting on its next tick.
        sessionNumber = -1;
    }

    /**
     * @return is voice call on
     */
    @Override
    public boolean voiceCallOn() {
        return false;
    }

    @Override
    public SimCardLogic getSimCardLogic() {
        return simCardLogic;
    }

    /**
     * listen() can throw, for example a SecurityException. Any exception is logged and listening
     * stays false, so the loop retries on its next tick.
     */
    boolean tryToStartListener() {
        try {
            telephonyManager.listen(this, events);
            listening = true;
            return true;
        } catch (Exception e) {
            listening = false;
            Log.w(TAG, e.toString());
        }
        return false;
    }

    /**
     * Main entry for radio updates: it refreshes operator codes, takes a wall-clock timestamp in
     * microseconds, and rebuilds the shared radio from it.
     */
    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        updateNetInfo();
        long timeStamp = Time.getWallClockTimeInMicros();
        reportSignalStrength(signalStrength, timeStamp);
    }

    /**
     * Records the new network type, or -1 on Wi-Fi, refreshes operator codes and checks whether
     * the SIM changed.
     */
    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        super.onDataConnectionStateChanged(state, networkType);
        refreshLastNetworkType(networkType);
        updateNetInfo();
        simCardLogic.reportSimChange(telephonyManager);
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
        // Only out-of-service and power-off states are handled; other states leave the radio alone
        // until the next signal-strength callback rebuilds it.
        if (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE ||
                serviceState.getState() == ServiceState.STATE_POWER_OFF) {
            // The radio is replaced only on the transition to unknown, so lastRadioUpdate moves
            // once per loss of service and not on each repeated callback.
            if (!(radio instanceof RadioUnknown)) {
                radio = new RadioUnknown(netInfo.isWifiConnected());
                lastRadioUpdate = Time.getMonotonicTimeInMillis();
            }
            // The Wi-Fi flag on the unknown radio is refreshed on every such callback.
            radio.wifi = netInfo.isWifiConnected();
        }
    }

    /**
     * Called from the constructor, from start() after stop(), and at the end of every tick. Each
     * call adds one pending tick.
     */
    private void handleRadioReports() {
        requestLocationUpdate();
        reportHandler.postDelayed(reportRadio, this.reportInterval);
    }

    @TargetApi(17)
    @Override @SuppressLint("MissingPermission")
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        super.onCellInfoChanged(cellInfo);
    }

    /**
     * Fills the single shared RadioWifi in place from NetInfo. Coordinates are zeroed and accuracy
     * set to -1 so an earlier location is not reused; the caller adds the current one.
     * sessionNumber is reset to -1, and onSessionEnd sets it again before a session report.
     */
    private boolean updateWifiRadio() {
        if (netInfo.isWifiConnected()) {
            if (radioWifi == null) {
                radioWifi = new RadioWifi();
            }

            radioWifi.sessionNumber = -1;
            radioWifi.timeStamp = Time.getWallClockTimeInMicros();
            radioWifi.BSSID = NetInfo.getBSSID();
            radioWifi.SSID = NetInfo.getSSID();
            radioWifi.linkSpeed = NetInfo.getWifiLinkSpeed();
            radioWifi.signalStrength = NetInfo.getWifiSignalStrength();
            radioWifi.frequency = NetInfo.getWifiFrequency();
            radioWifi.latitude = 0.0d;
            radioWifi.longitude = 0.0d;
            radioWifi.locationAccuracy = -1;
            // Milliseconds here, while the radio timestamp above is in microseconds.
            NetInfo.setLastWifiUpdate(Time.getWallClockTimeInMillis());
            return true;
        }
        return false;
    }

    /**
     * Operator strings are MCC followed by MNC; NetInfo keeps both the serving network and the SIM
     * issuer.
     */
    private void updateNetInfo() {
        NetInfo.setNetworkMccMnc(telephonyManager.getNetworkOperator());
        NetInfo.setSubscriberMccMnc(telephonyManager.getSimOperator());
    }

    @SuppressLint({"WrongConstant", "MissingPermission"})
    void reportSignalStrength(SignalStrength signalStrength, long timeStamp) {
        Log.d(TAG, ""+Build.VERSION.SDK_INT);
        // Updated even when the result turns out to be an unknown radio.
        lastRadioUpdate = Time.getMonotonicTimeInMillis();
        // Used only to record first-detection times; the sample itself carries the timeStamp
        // argument.
        long timeStampInMicroSec = Time.getWallClockTimeInMicros();
        // API 17 and later read the registered CellInfo; older levels use GsmCellLocation and
        // SignalStrength.
        if (Build.VERSION.SDK_INT >= 17) {
            reportSignalStrengthOnApi17AndLater(signalStrength, timeStamp);
        } else {
            Log.d(TAG,
                    "Reporting on " + Build.VERSION.SDK_INT + ", TELEPHONY_SERVICE: "
                            + context.getPackageManager().hasSystemFeature(Context.TELEPHONY_SERVICE));
            try {
                // The cast throws ClassCastException when the device returns a CDMA cell location,
                // which lands in the generic catch and yields an unknown radio. When the location
                // is null, the current radio is kept unchanged.
                GsmCellLocation gsmCellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
                if (gsmCellLocation != null) {
                    int cid = gsmCellLocation.getCid();
                    int lac = gsmCellLocation.getLac();
                    int networkType = telephonyManager.getNetworkType();


                    String networkOperator = telephonyManager.getNetworkOperator();
                    String networkMCC = null;
                    String networkMNC = null;
                    // The first three characters are the MCC and the rest the MNC; for example
                    // "00101" gives "001" and "01". A non-empty string shorter than three
                    // characters throws, which falls into the generic catch.
                    if (networkOperator != null && !networkOperator.isEmpty()) {
                        networkMCC = networkOperator.substring(0, 3);
                        networkMNC = networkOperator.substring(3);
                    }

                    String simOperator = telephonyManager.getSimOperator();
                    String simMCC = null;
                    String simMNC = null;
                    if (simOperator != null && !simOperator.isEmpty()) {
                        simMCC = simOperator.substring(0, 3);
                        simMNC = simOperator.substring(3);
                    }

                    boolean updated = false;
                    // The LTE read by reflection is tried first. When it succeeds,
                    // setOrCreateLteRadio has already made the shared radio a RadioLte, which is
                    // what makes the cast below valid.
                    updated = setOrUpdateLteRadio(signalStrength, timeStamp, -1);
                    // 13 is the value of TelephonyManager.NETWORK_TYPE_LTE.
                    if (networkType == 13 && updated) {
                        int bs = Integer.MAX_VALUE;
                        int sec = Integer.MAX_VALUE;
                        // Integer.MAX_VALUE means the cell id is unknown and both parts stay
                        // MAX_VALUE. Otherwise the low 8 bits are the sector and the rest the base
                        // station; for example cid 74565 (0x12345) gives bs 291 (0x123) and sec 69
                        // (0x45).
                        if (cid < Integer.MAX_VALUE) {
                            bs = cid >> 8;
                            sec = cid & 0xff;
                        }

                        if (firstLTERadioDetected == 0) {
                            firstLTERadioDetected = timeStampInMicroSec;
                            Util.setRadioInfoPref("LTE", timeStampInMicroSec);
                        }
                        // lac & tac are 16bit integers
                        ((RadioLte) radio).setLteCellInfo(bs, sec, cid, lac, "", "", simMCC, simMNC, networkMCC, networkMNC, networkType);
                        // Frequency and strength for NetInfo are read back from the updated radio.
                        NetInfo.setCellInfo(lac, cid, networkType, ((RadioLte)radio).earfcn, radio.signalStrength, "", "");
                        setLocation(radio);
                        addReportIfSessionIsRunning(radio);
                    } else if (signalStrength.getGsmSignalStrength() <= 31
                            && Util.getNetType(networkType)
                            .equals("2G")) {
                        int arfcn = Integer.MAX_VALUE;
                        int rssi = Integer.MAX_VALUE;
                        int asu = signalStrength.getGsmSignalStrength();
                        int ber = signalStrength.getGsmBitErrorRate();
                        // Converts ASU to dBm: asu 20 gives 2*20-113 = -73 dBm, asu 0 gives -113
                        // and asu 31 gives -51.
                        int dbm = 2 * asu - 113;
                        int level = Integer.MAX_VALUE;
                        if (Build.VERSION.SDK_INT >= 23) {
                            level = signalStrength.getLevel();
                        }
                        // -1 for the base station and empty cell MCC/MNC, since GsmCellLocation
                        // exposes neither; arfcn and rssi stay unknown.
                        setOrCreateGsmRadio(level, -1, cid, lac, "", "", simMCC, simMNC, networkMCC, networkMNC, arfcn,
                                            rssi, ber, dbm, networkType, asu, timeStamp);
                        setLocation(radio);
                        NetInfo.setCellInfo(radio.areaCode, radio.cellId, radio.netType, arfcn, asu, "", "");
                        addReportIfSessionIsRunning(radio);
                    } else if (signalStrength.getGsmSignalStrength() <= 31
                            && Util.getNetType(networkType).equals(
                            "3G")) {
                        // Same ASU-to-dBm rule as 2G; no channel number is available on this path,
                        // so uarfcn stays unknown.
                        int uarfcn = Integer.MAX_VALUE;
                        int asu = signalStrength.getGsmSignalStrength();
                        int rssi = Integer.MAX_VALUE; // No rssi
                        int dbm = 2 * asu - 113;
                        // -1 is passed as the cell-info timestamp because this path has no
                        // CellInfo.
                        setOrCreateWcdmaRadio(rssi, -1, cid, lac, "", "",
                                simMCC, simMNC, networkMCC, networkMNC, asu, dbm, uarfcn, networkType, timeStamp, -1);
                        // here cellInfo timeStamp is not available
                        NetInfo.setCellInfo(radio.areaCode, radio.cellId, radio.netType, uarfcn, asu, "", "");
                        setLocation(radio);
                        addReportIfSessionIsRunning(radio);
                    } else {
                        // Reached when no type matched, including when the LTE read worked but the
                        // network type is not 13; NetInfo gets the unknown-cell values.
                        radio = new RadioUnknown(InterfaceStats.mode == InterfaceStats.Mode.WIFI);
                        NetInfo.setCellInfo(-1, -1, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, "", "");
                    }
                }
            } catch (SecurityException e) {
                radio = new RadioUnknown(InterfaceStats.mode == InterfaceStats.Mode.WIFI);
                NetInfo.setCellInfo(-1, -1, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, "", "");
            } catch (Exception e) {
                radio = new RadioUnknown(InterfaceStats.mode == InterfaceStats.Mode.WIFI);
                NetInfo.setCellInfo(-1, -1, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, "", "");
            }
        }
    }

    /**
     * Builds the radio from the registered CellInfo, with LTE checked first, then GSM, then WCDMA.
     * No registered cell, CDMA, or any other CellInfo type gives an unknown radio. A GSM or WCDMA
     * sample with ASU above 31 returns early and keeps the previous radio.
     */
    @TargetApi(17)
    @SuppressLint("MissingPermission")
    private void reportSignalStrengthOnApi17AndLater(SignalStrength signalStrength,
            long timeStamp) {
        Log.d(TAG, "Reporting on SDK level " + Build.VERSION.SDK_INT);
        CellInfo currentCellInfo = getCurrentCellInfo();
        boolean updated;
        int networkType = telephonyManager.getNetworkType();
        if (currentCellInfo == null) {
            radio = new RadioUnknown(InterfaceStats.mode == InterfaceStats.Mode.WIFI);
            NetInfo.setCellInfo(-1, -1, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, "", "");
            return;
        }
        // The same value as timeStamp, kept under this name for the first-detection writes.
        long timeStampInMicroSec = timeStamp;
        if (currentCellInfo instanceof CellInfoLte) {
            Log.d(TAG, "Lte");
            // First tries the CellInfoLte's own strength values, then falls back to reflection on
            // SignalStrength using the cell info's own timestamp.
            updated = setOrUpdateLteRadio(currentCellInfo, timeStamp);
            // Get the cellinfo timeStamp here...
            if (!updated) {
                updated = setOrUpdateLteRadio(signalStrength, timeStamp, Time.getCellInfoWallClockTimeInMicros(currentCellInfo));
            }
            // If both reads fail, the radio becomes unknown.
            if (updated) {
                if (firstLTERadioDetected == 0) {
                    firstLTERadioDetected = timeStampInMicroSec;
                    Util.setRadioInfoPref("LTE", timeStampInMicroSec);
                }
                CellInfoLte cellInfoLte = (CellInfoLte) currentCellInfo;
                CellIdentityLte cellIdentity = cellInfoLte.getCellIdentity();
                int earfcn = Integer.MAX_VALUE;
                // EARFCN is available only on API 24 and later; otherwise it stays
                // Integer.MAX_VALUE.
                if (Build.VERSION.SDK_INT >= 24) {
                    earfcn = cellIdentity.getEarfcn();
                }
                // The platform returns Integer.MAX_VALUE for an unknown MCC or MNC, which becomes
                // its decimal string here.
                String mcc = Integer.toString(cellIdentity.getMcc());
                String mnc = Integer.toString(cellIdentity.getMnc());
                String networkOperator = telephonyManager.getNetworkOperator();
                String netMCC = null;
                String netMNC = null;
                if (networkOperator != null && !networkOperator.isEmpty()) {
                    netMCC = networkOperator.substring(0, 3);
                    netMNC = networkOperator.substring(3);
                }

                String simOperator = telephonyManager.getSimOperator();
                String simMCC = null;
                String simMNC = null;
                if (simOperator != null && !simOperator.isEmpty()) {
                    simMCC = simOperator.substring(0, 3);
                    simMNC = simOperator.substring(3);
                }

                int ci = cellIdentity.getCi();
                int bs = Integer.MAX_VALUE;
                int sec = Integer.MAX_VALUE;
                // Same base-station/sector split as the pre-API-17 path, applied to the LTE cell
                // identity.
                if (ci < Integer.MAX_VALUE) {
                    bs = ci >> 8;
                    sec = ci & 0xff;
                }
                // lac & tac are 16bit integers
                ((RadioLte) radio).setLteCellInfo(bs, sec, ci, cellIdentity.getTac(), mcc, mnc, simMCC, simMNC, netMCC, netMNC, networkType);
                setLocation(radio);
                addReportIfSessionIsRunning(radio);
                // NetInfo is updated after the location is set and the cell is pooled; it uses the
                // cell's MCC/MNC, not the operator string.
                NetInfo.setCellInfo(radio.areaCode, radio.cellId, radio.netType, earfcn, radio.asu, mcc, mnc);
            } else {
                radio = new RadioUnknown(InterfaceStats.mode == InterfaceStats.Mode.WIFI);
                NetInfo.setCellInfo(-1, -1, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, "", "");
            }
            return;
        } else if (currentCellInfo instanceof CellInfoGsm) {
            // Is this GSM at all?
            if (signalStrength.getGsmSignalStrength() > 31) { // Some android phones return 99 when not registered to a network
                return;
            }
            // Recorded only after the ASU check above has passed, and persisted together with its
            // date string.
            if (firstGSMRadioDetected == 0) {
                firstGSMRadioDetected = timeStampInMicroSec;
                firstGSMRadioDetectedDateString = Util.getUTCDateStringFromMicros(timeStampInMicroSec);
                Util.setRadioInfoPref("GSM", timeStampInMicroSec);
            }
            CellInfoGsm cellInfoGsm = (CellInfoGsm) currentCellInfo;
            CellIdentityGsm cellIdentityGsm = cellInfoGsm.getCellIdentity();
            CellSignalStrengthGsm cellSignalStrengthGsm = cellInfoGsm.getCellSignalStrength();
            // Holds the BSIC on API 24 and later, or -1 otherwise; it is passed as the
            // base-station argument of setOrCreateGsmRadio.
            int networkId = -1;
            if (Build.VERSION.SDK_INT >= 24) {
                networkId = cellIdentityGsm.getBsic();
            }
            int cid = cellIdentityGsm.getCid();
            int areaCode = cellIdentityGsm.getLac();
            int arfcn = Integer.MAX_VALUE;
            // No RSSI is read on this path, so it stays unknown.
            int rssi = Integer.MAX_VALUE;
            // The bit error rate comes from the overall SignalStrength, while dBm and ASU come
            // from the cell.
            int ber = signalStrength.getGsmBitErrorRate();
            int dbm = cellSignalStrengthGsm.getDbm();
            int asu = cellSignalStrengthGsm.getAsuLevel();

            String mcc = Integer.toString(cellIdentityGsm.getMcc());
            String mnc = Integer.toString(cellIdentityGsm.getMnc());
            String networkOperator = telephonyManager.getNetworkOperator();
            String netMCC = null;
            String netMNC = null;
            if (networkOperator != null && !networkOperator.isEmpty()) {
                netMCC = networkOperator.substring(0, 3);
                netMNC = networkOperator.substring(3);
            }

            String simOperator = telephonyManager.getSimOperator();
            String simMCC = null;
            String simMNC = null;
            if (simOperator != null && !simOperator.isEmpty()) {
                simMCC = simOperator.substring(0, 3);
                simMNC = simOperator.substring(3);
            }
            if (Build.VERSION.SDK_INT >= 24) {
                arfcn = cellIdentityGsm.getArfcn();
            }
            // Level comes from the overall SignalStrength and only on API 23 and later.
            int level = Integer.MAX_VALUE;
            if (Build.VERSION.SDK_INT >= 23) {
                level = signalStrength.getLevel();
            }
            setOrCreateGsmRadio(level, networkId, cid, areaCode, mcc, mnc, simMCC, simMNC,
                    netMCC, netMNC, arfcn, rssi, ber, dbm, networkType, asu, timeStamp);
            NetInfo.setCellInfo(radio.areaCode, radio.cellId, radio.netType, arfcn, radio.asu, mcc, mnc);
            setLocation(radio);
            addReportIfSessionIsRunning(radio);
            return;
        }
        // CellInfoWcdma needs API 18 or later.
        if (Build.VERSION.SDK_INT >= 18 && currentCellInfo instanceof CellInfoWcdma) {
            CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) currentCellInfo;
            CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();
            int asu = cellSignalStrengthWcdma.getAsuLevel();
            // ASU above 31, such as 99, means no usable reading; the previous radio is kept.
            if (asu > 31) {
                return;
            }
            int dbm = cellSignalStrengthWcdma.getDbm();
            CellIdentityWcdma cellIdentityWcdma = cellInfoWcdma.getCellIdentity();
            int uarfcn = Integer.MAX_VALUE;
            if (Build.VERSION.SDK_INT >= 24) {
                uarfcn = cellIdentityWcdma.getUarfcn();
            }
            int cid = cellIdentityWcdma.getCid();
            int areaCode = cellIdentityWcdma.getLac();
            String mcc = Integer.toString(cellIdentityWcdma.getMcc());
            String mnc = Integer.toString(cellIdentityWcdma.getMnc());
            String networkOperator = telephonyManager.getNetworkOperator();
            String netMCC = null;
            String netMNC = null;
            if (networkOperator != null && !networkOperator.isEmpty()) {
                netMCC = networkOperator.substring(0, 3);
                netMNC = networkOperator.substring(3);
            }

            String simOperator = telephonyManager.getSimOperator();
            String simMCC = null;
            String simMNC = null;
            if (simOperator != null && !simOperator.isEmpty()) {
                simMCC = simOperator.substring(0, 3);
                simMNC = simOperator.substring(3);
            }

            // The cell's own level is passed as the first argument of setOrCreateWcdmaRadio.
            int level = cellSignalStrengthWcdma.getLevel();
            setOrCreateWcdmaRadio(level, -1, cid, areaCode, mcc, mnc, simMCC, simMNC,
                    netMCC, netMNC, asu, dbm, uarfcn, networkType, timeStamp, Time.getCellInfoWallClockTimeInMicros(currentCellInfo));
            NetInfo.setCellInfo(radio.areaCode, radio.cellId, radio.netType, uarfcn, radio.asu, mcc, mnc);
            setLocation(radio);
            addReportIfSessionIsRunning(radio);
            return;
        } else if (currentCellInfo instanceof CellInfoCdma) {
            radio = new RadioUnknown(InterfaceStats.mode == InterfaceStats.Mode.WIFI);
            NetInfo.setCellInfo(-1, -1, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, "", "");
            return;
        }
        // Any other CellInfo subclass also becomes an unknown radio.
        radio = new RadioUnknown(InterfaceStats.mode == InterfaceStats.Mode.WIFI);
        NetInfo.setCellInfo(-1, -1, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, "", "");
    }

    /**
     * Returns false when the LTE ASU is outside 0..97 (99 means unknown) or when the pre-API-26
     * private fields cannot be read; the caller then tries the SignalStrength path.
     */
    @TargetApi(17)
    @SuppressLint("SoonBlockedPrivateApi")
    private boolean setOrUpdateLteRadio(CellInfo cellInfo, long timeStamp) {
        CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
        CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
        int asu = cellSignalStrengthLte.getAsuLevel();
        int dbm = cellSignalStrengthLte.getDbm();
        if (asu < 0 || asu > 97) {
            return false;
        }
        // API 26 and later expose RSRP, RSRQ, CQI and RSSNR through public getters.
        if (Build.VERSION.SDK_INT >= 26) {
            int mRsrp = cellSignalStrengthLte.getRsrp();
            int mRsrq = cellSignalStrengthLte.getRsrq();
            int mCqi = cellSignalStrengthLte.getCqi();
            int mRssnr = cellSignalStrengthLte.getRssnr();
            int level = cellSignalStrengthLte.getLevel();
            setOrCreateLteRadio(level, asu, mRsrq, mRsrp, mCqi, mRssnr, dbm, timeStamp, Time.getCellInfoWallClockTimeInMicros(cellInfoLte));
            return true;
        }
            // Earlier levels read the same values from private fields by reflection; a missing
            // field is logged and gives false.
            try {

                Field fRsrp = cellSignalStrengthLte.getClass().getDeclaredField("mRsrp");
                Field fRsrq = cellSignalStrengthLte.getClass().getDeclaredField("mRsrq");
                Field fCqi = cellSignalStrengthLte.getClass().getDeclaredField("mCqi");
                Field fRssnr = cellSignalStrengthLte.getClass().getDeclaredField("mRssnr");

                fRsrp.setAccessible(true);
                fRsrq.setAccessible(true);
                fCqi.setAccessible(true);
                fRssnr.setAccessible(true);

                Integer mRsrq = fRsrq.getInt(cellSignalStrengthLte);
                Integer mRsrp = fRsrp.getInt(cellSignalStrengthLte);
                Integer mCqi = fCqi.getInt(cellSignalStrengthLte);
                Integer mRssnr = fRssnr.getInt(cellSignalStrengthLte);
                int level = cellSignalStrengthLte.getLevel();
                setOrCreateLteRadio(level, asu, mRsrq, mRsrp, mCqi, mRssnr, dbm, timeStamp, Time.getCellInfoWallClockTimeInMicros(cellInfoLte));
                return true;
            } catch (NoSuchFieldException e) {
                Log.w(TAG, e.toString());
            } catch (IllegalAccessException e) {
                Log.w(TAG, e.toString());
            }
        return false;
    }

    /**
     * Reads LTE values from hidden SignalStrength members by reflection. A missing getLteDbm
     * leaves dbm at Integer.MAX_VALUE, but any other missing member or failed call gives false.
     * cellInfoTimeStamp is stored on the radio as given, for example -1 on the pre-API-17 path.
     */
    private boolean setOrUpdateLteRadio(SignalStrength signalStrength, long timeStamp, long cellInfoTimeStamp) {
        try {
            Method LteAsuLevel =
                    signalStrength.getClass().getDeclaredMethod("getLteAsuLevel", (Class<?>[]) null);
            LteAsuLevel.setAccessible(true);
            Integer asu = (Integer) LteAsuLevel.invoke(signalStrength, (Object[]) null);
            Integer dbm = Integer.MAX_VALUE;
            try {
                Method LteDbm =
                        signalStrength.getClass().getDeclaredMethod("getLteDbm", (Class<?>[]) null);
                LteDbm.setAccessible(true);
                dbm = (Integer) LteDbm.invoke(signalStrength, (Object[]) null);
            } catch (NoSuchMethodException e) {
                Log.w(TAG, e.toString());
            }
            // Same ASU range as the CellInfo path: 0..97 is accepted, so for example 99 is
            // rejected.
            if (asu < 0 || asu > 97) {
                return false;
            }

            Field fLteSignalStrength =
                    signalStrength.getClass().getDeclaredField("mLteSignalStrength");
            Field fLteRsrp = signalStrength.getClass().getDeclaredField("mLteRsrp");
            Field fLteRsrq = signalStrength.getClass().getDeclaredField("mLteRsrq");
            Field fLteCqi = signalStrength.getClass().getDeclaredField("mLteCqi");
            Field fLteRssnr = signalStrength.getClass().getDeclaredField("mLteRssnr");

            fLteSignalStrength.setAccessible(true);
            fLteRsrp.setAccessible(true);
            fLteRsrq.setAccessible(true);
            fLteCqi.setAccessible(true);
            fLteRssnr.setAccessible(true);

            Integer mLteSignalStrength = fLteSignalStrength.getInt(signalStrength);
            Integer mLteRsrp = fLteRsrp.getInt(signalStrength);
            Integer mLteRsrq = fLteRsrq.getInt(signalStrength);
            Integer mLteCqi = fLteCqi.getInt(signalStrength);
            Integer mLteRssnr = fLteRssnr.getInt(signalStrength);

            // Rejects readings where strength, RSRP, RSRQ and CQI are all -1, or all
            // Integer.MAX_VALUE, or where the strength alone is 99; any other combination builds
            // the radio.
            if (!((mLteSignalStrength == -1 && mLteRsrp == -1 && mLteRsrq == -1
                    && mLteCqi == -1) || (mLteSignalStrength == Integer.MAX_VALUE
                    && mLteRsrp == Integer.MAX_VALUE && mLteRsrq == Integer.MAX_VALUE
                    && mLteCqi == Integer.MAX_VALUE) || (mLteSignalStrength == 99))) {
                int level = Integer.MAX_VALUE;
                if (Build.VERSION.SDK_INT >= 23) {
                    level = signalStrength.getLevel();
                }
                setOrCreateLteRadio(level, asu, mLteRsrq, mLteRsrp, mLteCqi, mLteRssnr, dbm,
                        timeStamp, cellInfoTimeStamp);
                return true;
            }
        } catch (NoSuchMethodException e) {
            Log.w(TAG, e.toString());
        } catch (NoSuchFieldException e) {
            Log.w(TAG, e.toString());
        } catch (IllegalAccessException e) {
            Log.w(TAG, e.toString());
        } catch (InvocationTargetException e) {
            Log.w(TAG, e.toString());
        }
        return false;
    }

    /**
     * Returns null when coarse location permission is denied on API 23 and later, when the list is
     * null or empty, or when no cell is registered. With several registered cells, the first in
     * the list wins.
     */
    @TargetApi(17)
    private CellInfo getCurrentCellInfo() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
        }
        List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
        if (cellInfoList == null || cellInfoList.size() == 0) {
            return null;
        }
        for (CellInfo info : cellInfoList) {
            if (info.isRegistered()) {
                return info;
            }
        }
        return null;
    }

    /**
     * Requests a fix when the radio is null or its area code or cell id differs from the last one
     * seen. For example, going from area 100 cell 5 to area 100 cell 6 triggers a request, while a
     * repeat of cell 6 does not.
     */
    void requestLocationUpdateIfShould(Radio radio) {
        if (radio == null || lastAreaCode != radio.areaCode || lastCellId != radio.cellId) {
            requestLocationUpdate();
        }
        if (radio != null) {
            lastAreaCode = radio.areaCode;
            lastCellId = radio.cellId;
        }
    }

    /**
     * Posted to mainHandler, so the location logic runs on that handler's looper instead of the
     * caller's thread.
     */
    private void requestLocationUpdate() {
        mainHandler.post(new Runnable() {
            @Override public void run() {
                locationLogic.requestLocationUpdate();
            }
        });
    }

    /**
     * Fills only the given cell radio.
     */
    private void setLocation(Radio radio) {
        setLocation(radio, null);
    }

    /**
     * Fills only the given Wi-Fi radio.
     */
    private void setLocation(RadioWifi radioWifi) {
        setLocation(null, radioWifi);
    }

    /**
     * Update all locations of radios.
     */
    private void setLocation(Radio radio, RadioWifi radioWifi) {
        // Without a usable fix, the shared radio and Wi-Fi radio are cleared, not the arguments,
        // and a new fix is requested so a later report can carry one.
        Location location = locationLogic.getGoodLocation();
        if (location == null) {
            // Without a location the current radios are reset
            if (RadioLogicLegacy.radio != null) {
                RadioLogicLegacy.radio.resetLocation();
            }
            if (RadioLogicLegacy.radioWifi != null) {
                RadioLogicLegacy.radioWifi.resetLocation();
            }
            requestLocationUpdate();
            return;
        }
        // Passed on with the fix so each sample records when its location was requested.
        long locationRequestTime = locationLogic.getLocationRequestTime();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // -1 marks a missing horizontal accuracy, as it does for speed and vertical accuracy
        // below.
        float latitudeAccuracy = -1;
        if (location.hasAccuracy()) {
            latitudeAccuracy = location.getAccuracy();
        }
        // Location time converted from milliseconds to microseconds
        long locationTimeInMicrosStamp = Time.getLocationWallClockTimeInMillis(location) * 1000;
        float speed = -1;
        if (location.hasSpeed()) {
            speed = location.getSpeed();
        }
        // Negative infinity marks a missing altitude.
        double altitude = Double.NEGATIVE_INFINITY;
        if (location.hasAltitude()) {
            altitude = location.getAltitude();
        }
        float altitudeAccuracy = -1;
        // Vertical accuracy needs both an altitude and API 26 or later.
        if (location.hasAltitude() && Build.VERSION.SDK_INT >= 26) {
            altitudeAccuracy = location.getVerticalAccuracyMeters();
        }
        long tileId;

        // The previous tile id is reused when both coordinates equal the previous location's.
        // Otherwise it is recomputed and stored.
        if (previousLocation != null && (previousLocation.getLatitude() == latitude && previousLocation.getLongitude() == longitude)) {
            tileId = previousTileId;
        } else {
            tileId = Tile.calculateTileId(latitude, longitude);
            previousTileId = tileId;
        }
        // The new fix replaces previousLocation on every call, so the tile cache only matches the
        // most recent fix, and only on exact double equality.
        previousLocation = location;

        if (radio != null) {
            radio.setLocationInfo(
                    latitude, longitude, latitudeAccuracy, locationTimeInMicrosStamp, speed, altitude, altitudeAccuracy, locationRequestTime, tileId);
        }
        if (radioWifi != null) {
            radioWifi.setLocationInfo(
                    latitude, longitude, latitudeAccuracy, locationTimeInMicrosStamp, speed, altitude, altitudeAccuracy, locationRequestTime, tileId);
        }
    }

    /**
     * Uses both shared radios, so one fix is written to the current cell and to the Wi-Fi
     * snapshot.
     */
    private void setLocation(){
        setLocation(radio, radioWifi);
    }

    /**
     * A null string gives Integer.MAX_VALUE; a non-numeric one throws NumberFormatException from
     * parseInt.
     */
    private int getMxCIntegerFromMxCString(String MxC) {
        if (MxC != null) {
            return Integer.parseInt(MxC);
        }
        return Integer.MAX_VALUE;
    }

    private void setRadio(Radio otherRadio) {
        this.radio = otherRadio;
    }

    private void reportRadio() {
        setLocation();
        radio.timeStamp = Time.getWallClockTimeInMicros();
        radio.sessionNumber = sessionNumber;
        reporter.report(radio);
    }

    /**
     * Add cell to radios in current session if sessionNumber is >= 0, that is session is running
     */
    private void addReportIfSessionIsRunning(Radio radioToReport) {
        // Pools only during a cell session. Values are copied into preallocated slots because the
        // shared radio is changed in place by later updates, so storing the reference would make
        // every slot show the latest cell. A sample is dropped once its type has 20 entries.
        if (sessionNumber >= 0 && !wifUpdatedOnSessionStart) {
            // Add to list for later reporting to have all cells reported during session
            if (radioToReport instanceof RadioGsm && radioGsmIndex < 20) {
                RadioGsm radio = radioGsms[radioGsmIndex];
                radio.copyValues((RadioGsm) radioToReport);
                radio.sessionNumber = sessionNumber;
                radio.reported = false;
                radioGsmIndex++;
            } else if (radioToReport instanceof RadioWcdma && radioWcdmaIndex < 20) {
                RadioWcdma radio = radioWcdmas[radioWcdmaIndex];
                radio.copyValues((RadioWcdma) radioToReport);
                radio.reported = false;
                radio.sessionNumber = sessionNumber;
                radioWcdmaIndex++;
            } else if (radioToReport instanceof RadioLte && radioLteIndex < 20) {
                RadioLte radio = radioLtes[radioLteIndex];
                radio.copyValues((RadioLte) radioToReport);
                radio.reported = false;
                radio.sessionNumber = sessionNumber;
                radioLteIndex++;
            }
        }
    }

    /**
     * Copies the stored first-seen date strings onto the radio, one per type, only for types
     * already seen.
     */
    private void setFirstRadioDetectedInfo(Radio radio) {
        // If we know when first radio freq is reported... add it
        if (firstGSMRadioDetected > 0) {
            radio.first2G = firstGSMRadioDetectedDateString;
        }
        if (firstWCDMARadioDetected > 0) {
            radio.first3G = firstWCDMARadioDetectedDateString;
        }
        if (firstLTERadioDetected > 0) {
            radio.first4G = firstLTERadioDetectedDateString;
        }
    }

    /**
     * An existing RadioLte is updated in place; any other radio is replaced by a new object.
     * Pooled copies are not affected either way.
     */
    private void setOrCreateLteRadio(int level, int asu, int rsrq, int rsrp, int cqi, int rssnr, int dbm, long timeStamp, long cellInfoTimeStamp) {
        if (radio instanceof RadioLte) {
            ((RadioLte) radio).setRadioInfo(level, asu, rsrq, rsrp, cqi, rssnr, dbm);
        } else {
            radio = new RadioLte(level, asu, rsrq, rsrp, cqi, rssnr, dbm);
        }
        // timeStamp is the callback time, while cellInfoTimestamp is the cell's own time, or -1
        // when none was available.
        radio.timeStamp = timeStamp;
        radio.cellInfoTimestamp = cellInfoTimeStamp;
        // Set started time
        if (firstLTERadioDetected == 0) {
            // The first-detection time is the current wall clock, not the sample's timeStamp; it
            // is persisted under "LTE" so later runs keep it.
            long timeStampInMicroSec = Time.getWallClockTimeInMicros();
            firstLTERadioDetected = timeStampInMicroSec;
            firstLTERadioDetectedDateString = Util.getUTCDateStringFromMicros(timeStampInMicroSec);
            Util.setRadioInfoPref("LTE", timeStampInMicroSec);
        }

        // ok if we have record of radio logic earlier, use that
        setFirstRadioDetectedInfo(radio);
    }

    /**
     * Same in-place or replace rule as for LTE. The cell identity is refreshed as well, so a
     * handover within WCDMA updates the existing object.
     */
    private void setOrCreateWcdmaRadio(int level, int networkId, int cid, int areaCode, String cellMCC, String cellMNC,
            String simMCC, String simMNC, String netMCC, String netMNC,
            int asu, int dbm, int uarfcn, int netType, long timeStamp, long cellInfoTimestamp) {
        if (radio instanceof RadioWcdma) {
            ((RadioWcdma) radio).setRadioInfo(level, asu, dbm, uarfcn);
            radio.setCellInfo(networkId, cid, areaCode, cellMCC, cellMNC, simMCC, simMNC, netMCC, netMNC, netType);
        } else {
            radio = new RadioWcdma(level, networkId, cid, areaCode, cellMCC, cellMNC, simMCC, simMNC, netMCC, netMNC, asu, dbm, uarfcn, netType);
        }
        // Set started time
        if (firstWCDMARadioDetected == 0) {
            // Persisted under "WCDMA" the first time, together with its date string.
            long timeStampInMicroSec = Time.getWallClockTimeInMicros();
            firstWCDMARadioDetected = timeStampInMicroSec;
            firstWCDMARadioDetectedDateString = Util.getUTCDateStringFromMicros(timeStampInMicroSec);
            Util.setRadioInfoPref("WCDMA", timeStampInMicroSec);
        }
        // The pre-API-17 path passes -1 for cellInfoTimestamp.
        radio.timeStamp = timeStamp;
        radio.cellInfoTimestamp = cellInfoTimestamp;

        // ok if we have record of radio logic earlier, use that
        setFirstRadioDetectedInfo(radio);
    }

    /**
     * Same in-place or replace rule for GSM; only the callback timestamp is stored, with no
     * cell-info timestamp set.
     */
    private void setOrCreateGsmRadio(int level, int baseStationInt, int cid, int areaCode, String cellMCC, String cellMNC,
            String simMCC, String simMNC, String netMCC, String netMNC,
            int arfcn, int rssi, int ber, int dbm, int netType, int asu, long timeStamp) {
        if (radio instanceof RadioGsm) {
            ((RadioGsm) radio).setSignalInfo(level, arfcn, rssi, ber, dbm, asu);
            radio.setCellInfo(baseStationInt, cid, areaCode, cellMCC, cellMNC, simMCC, simMNC, netMCC, netMNC, netType);
        } else {
            radio = new RadioGsm(level, baseStationInt, cid, areaCode, cellMCC, cellMNC, simMCC, simMNC, netMCC, netMNC, arfcn, rssi, ber, dbm, netType, asu);
        }
        if (firstGSMRadioDetected == 0) {
            // Persisted under "GSM" unless the GSM branch of the API 17 path has already recorded
            // it earlier in the same call.
            long timeStampInMicroSec = Time.getWallClockTimeInMicros();
            firstGSMRadioDetected = timeStampInMicroSec;
            firstGSMRadioDetectedDateString = Util.getUTCDateStringFromMicros(timeStampInMicroSec);
            Util.setRadioInfoPref("GSM", timeStampInMicroSec);
        }
        radio.timeStamp = timeStamp;

        // ok if we have record of radio logic earlier, use that
        setFirstRadioDetectedInfo(radio);
    }
}
