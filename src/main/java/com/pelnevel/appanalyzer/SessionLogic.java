/*
 * Collects network measurements for one session at a time and hands finished sessions to a
 * Reporter. startSession takes a snapshot of device, SIM, radio and interface counters into a
 * reused Session object and starts a downlink and an uplink TrafficSampler. addTraffic is then
 * called repeatedly: it feeds counters to the samplers, marks the session reportable once either
 * direction passes 10 packets, and then asks for location, Wi-Fi and radio data. Probe, echo and
 * bandwidth-estimate callbacks build up counters in fields that are partly guarded by
 * synchronized(this). endSession works out the aggregates, reports if the session qualifies, and
 * then resets everything for the next startSession.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.util.LongSparseArray;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Receives callbacks from two echo sources: the probe client's echoes and independent echoes. Each
 * source has its own sequence tracking, but both feed the same latency list, RTT sum and
 * duplicate/out-of-order counters on the Session.
 */
class SessionLogic implements ProbeListener, IndependentEchoListener {

    private static final String TAG = "SessionLogic";
    private static final String UUID = java.util.UUID.randomUUID().toString();
    private static final int INSTALLATION_NUMBER = Util.getInstallationNumber();
    private static final int APP_MONITORING_TRAFFIC_THRESHOLD = 10000;
    private PelnevelSDKInternalListener pelnevelSDKInternalListener;
    /**
     * True when at least one sampler returned 1 on the latest addTraffic call, which is the same
     * condition that lets that direction's sample speed go to the listener.
     */
    private boolean bytesWereAddedOnLastTrafficUpdate = false;

    private Context context;

    /**
     * Counters for the current session, all zeroed in resetProbeVariables. The sum of the two
     * "received" counters also serves as the slot index into echoSamples.
     */
    public volatile int echosReceived = 0;
    public volatile int independentEchosReceived = 0;
    public volatile int validEchosReceived = 0;
    public volatile int echosSent = 0;
    public volatile int independentEchosSent = 0;
    public volatile int probesReceived = 0;

    /**
     * Starts at -1 so a first probe with sequence 0 passes the lastProbeSeq+1 check and is not
     * counted as lost.
     */
    private long lastProbeSeq = -1;
    private long loss = 0;
    /**
     * Sum of RTTs from in-order echoes with a positive RTT, from both sources; endSession divides
     * it by validEchosReceived to get session.latency.
     */
    private volatile long rttSum = 0; // for rttAvg

    /**
     * Set once probesReceived+echosReceived goes above 5 or an estimation duration passes the
     * PowerSave threshold; cleared only by resetProbeVariables.
     */
    private boolean worthyEstimationTriggered = false;

    /**
     * Session-long totals of bandwidth-estimate bytes and microseconds. setSpeeds reads them to
     * produce the constrained speeds.
     */
    private volatile int downEstimationDuration = 0;
    private volatile int upEstimationDuration = 0;
    private volatile int downEstimationBytes = 0;
    private volatile int upEstimationBytes = 0;
    private volatile int lastEstimationNetType = 0;

    /**
     * Per-interval copies of the estimate totals. updateLiveStrip reads them and
     * resetCurrentEstimates zeroes them after every addTraffic, so the live strip shows only what
     * arrived since the previous traffic update.
     */
    private volatile int currentDownEstimationDuration = 0;
    private volatile int currentUpEstimationDuration = 0;
    private volatile int currentDownEstimationBytes = 0;
    private volatile int currentUpEstimationBytes = 0;

    /**
     * Gates every callback and addTraffic; startSession sets it and endSession clears it.
     */
    private boolean sessionStarted = false;
    /**
     * RTTs that were also added to rttSum, so their mean equals session.latency and
     * calculateLatencyAverageDeviation can measure spread around it.
     */
    private List<Long> latencies;
    private List<Long> latencySequences; // used for duplicate checks
    private List<Long> independentLatencySequences; // independent echos sequence numbers
    private LiveStripe liveStripe;
    private String instanceId = java.util.UUID.randomUUID().toString();
    private Session session;

    private Reporter reporter;

    private NetInfo netInfo;
    /**
     * Static copy of the running session number for other code to read; -1 while no session is
     * active.
     */
    static int currentSessionNumber = -1;
    /**
     * Becomes true once either sampler has counted more than 10 packets. endSession forces it back
     * to false on error or when total bytes fall under the reporting threshold.
     */
    private boolean report;
    private Handler mainHandler;
    
    private IRadioLogic radioLogic;
    private ILocationLogic locationLogic;
    private StatusLogic statusLogic;
    public TrafficSampler dlTrafficSampler;
    public TrafficSampler ulTrafficSampler;

    /**
     * Seconds since the epoch when this object was built, used to derive session.serviceUptime.
     */
    private long serviceStartedOn;

    /**
     * True while a voice call that was active at session start is still active; once the call is
     * seen to end it stays false for the rest of the session.
     */
    private boolean voiceCallOnSessionStart;
    private long lastWifiUlBytes;
    private long lastWifiDlBytes;
    private long lastCellUlBytes;
    private long lastCellDlBytes;
    private long lastTotalUlBytes;
    private long lastTotalDlBytes;
    private boolean locationUpdateRequested;
    private boolean wifiInfoSet;
    /**
     * Probe samples keyed by sequence number plus probeSeqAdder; a LongSparseArray keeps its keys
     * sorted, so index 0 is the lowest key.
     */
    private LongSparseArray<ProbeSample> probeSamples;

    /**
     * Grows as echoes arrive and is not emptied between sessions; older entries are flagged
     * report=false and their slots are overwritten by later echoes.
     */
    private final List<EchoSample> echoSamples;


    private SharedPreferences optionalDataSP;


    private List<Long> probeRelativeOWDs;
    /**
     * Offset added to probe sequence numbers so that a repeated sequence gets a new key; it grows
     * by 10000 each time a collision is found.
     */
    private int probeSeqAdder = 0;
    /**
     * Server send time and local receive time of a first probe with sequence 0; they are the
     * baseline for relative one-way delays and stay -1 if the session's first probe has another
     * sequence.
     */
    private long firstProbeSendAt = -1;
    private long firstProbeReceivedAt = -1;
    /**
     * Highest echo sequence seen for each source; an echo whose sequence is not above this value
     * is counted as out of order.
     */
    private long lastReceivedEchoSeq = -1;
    private long lastReceivedIndependentEchoSeq = -1;
    /**
     * Sum of server processing offsets from every echo of both sources, whether in order or not.
     */
    private int echoServerProcessingOffsetSum = 0;
    /**
     * In-order RTTs keyed by echo sequence, one map per source, so jitter compares only
     * neighbouring sequences from the same source.
     */
    private LongSparseArray<Long> latenciesWithSeq;
    private LongSparseArray<Long> independentLatenciesWithSeq;
    /**
     * Monotonic milliseconds of the last setLocation attempt; addTraffic retries once 5000 ms have
     * passed since then.
     */
    private long locationSetOn;
    /**
     * Packet count of the uplink sampler's latest sample, copied in addTraffic.
     */
    private int lastUlPacketsAdded = 0;

    /**
     * Stores the collaborators and builds a Session stamped with the service start time. The
     * latency lists are created later, in startSession, so startSession has to run before
     * endSession or resetProbeVariables can use them.
     */
    SessionLogic(PelnevelSDKInternalListener pelnevelSDKInternalListener, ILocationLogic locationLogic, IRadioLogic radioLogic,
                 LiveStripe liveStripe, HostApplication hostApplication, Device device,
                 NetInfo netInfo, Reporter reporter, Handler handler, Context context) {

        this.context = context;
        this.pelnevelSDKInternalListener = pelnevelSDKInternalListener;
        long serviceStartedOn = Time.getWallClockTimeInMillis() / 1000;
        this.serviceStartedOn = serviceStartedOn;
        session = new Session(serviceStartedOn);
        this.liveStripe = liveStripe;


        this.mainHandler = handler;

        this.reporter = reporter;

        this.radioLogic = radioLogic;
        this.locationLogic = locationLogic;
        
        // One sampler per direction; the rest of the class passes receive counters to
        // dlTrafficSampler and transmit counters to ulTrafficSampler.
        dlTrafficSampler = new TrafficSampler(0);
        ulTrafficSampler = new TrafficSampler(1);

        this.netInfo = netInfo;

        // Wrapped as synchronized because echo callbacks and endSession both touch it. Iteration
        // still needs an explicit lock on the list, which is why every loop takes one.
        this.echoSamples = Collections.synchronizedList(new ArrayList<EchoSample>());

        session.setDeviceInfo(device.getModel(), device.getOsVersion(), device.getVendor());
        session.setHostApplicationInfo(hostApplication.getName(), hostApplication.getPackageName(), hostApplication.getVersion());

        
        // The sparse-array structures exist only on API 16+, so every later use of them is behind
        // the same SDK check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            latenciesWithSeq = new LongSparseArray<>();
            independentLatenciesWithSeq = new LongSparseArray<>();
            probeSamples = new LongSparseArray<>();
            probeRelativeOWDs = new ArrayList<>();
        }

        Log.d(TAG, "Created. Reporting thresholds, bytes: " + InternalSettings.sessionReportBytesThreshold + ", packets: " + InternalSettings.sessionReportPacketsThreshold);
    }

    /**
     * radioLogic.start() runs on every call, but a call made while a session is already running
     * does nothing else.
     */
    void startSession(InterfaceStats.Mode currentMode, int cellTech) {
        Log.d("bugs", "radioLogic is null" + (radioLogic == null));
        radioLogic.start();

        if (sessionStarted) {
            return;
        }


        // Zero means no location has been set in this session yet, so addTraffic's elapsed-time
        // check counts from zero.
        locationSetOn = 0; // no time
        session.jobService = InternalSettings.isJobService;
        session.licenceKey = Util.getLicenseKey();

        // Per-session flags that addTraffic uses to run its one-time steps once per session.
        locationUpdateRequested = false;
        report = false;
        wifiInfoSet = false;

        session.setSessionNumbers(Util.getSessionNumber());
        currentSessionNumber = session.sessionNumber;

        // Initialize the list of latencies
        if (latencies == null) {
            latencies = new ArrayList<Long>();
        }
        if (latencySequences == null) {
            latencySequences = new ArrayList<Long>();
        }
        if (independentLatencySequences == null) {
            independentLatencySequences = new ArrayList<Long>();
        }
        session.jobService = InternalSettings.isJobService;
        session.techType = InterfaceStats.getModeString(currentMode);
        session.optional1 = InternalSettings.optional1;
        session.optional2 = InternalSettings.optional2;
        session.optional3 = InternalSettings.optional3;
        Log.i("OPTIONAL",session.optional1);
        session.hostApplicationActive = HostActivityLogic.isHostActive();
        session.startedMonotonic = Time.getMonotonicTimeInMicros();
        session.startedWallclock = Time.getWallClockTimeInMicros();
        // Whole-device packet and byte counters at session start become the samplers' starting
        // point.
        long ulPacket = InterfaceStats.getTotalTxPackets();
        long ulByte = InterfaceStats.getTotalTxBytes();
        long dlPacket = InterfaceStats.getTotalRxPackets();
        long dlByte = InterfaceStats.getTotalRxBytes();


        ulTrafficSampler.start(session.sessionNumber, session.startedWallclock , ulPacket, ulByte);
        dlTrafficSampler.start(session.sessionNumber, session.startedWallclock , dlPacket, dlByte);
        session.batteryLevel = PowerLogic.getBatteryLevel();
        session.screenOn = PowerLogic.isScreenOn();
        // Set before the SIM, device and radio details below are filled in.
        sessionStarted = true;
        session.simCardId = SimCardLogic.getSimCardId();
        session.deviceId = DeviceLogic.getDeviceId();
        session.hostApplicationId = HostApplicationLogic.getHostApplicationId();
        session.hostActivityId = HostActivityLogic.hostActivityId;
        session.multiSim = NetInfo.getSimCount();
        session.isRoaming = NetInfo.isRoaming();


        setCellTech(cellTech);
        // Radio logic is told about the session here only in cellular mode; addTraffic also calls
        // radioLogic.onSessionStart once the session becomes reportable, whatever the mode.
        if (session.techType.equals(InterfaceStats.getModeString(InterfaceStats.Mode.CELL))) {
            radioLogic.onSessionStart(session.sessionNumber);
        }

        // Whole seconds between object creation and this session's start.
        session.serviceUptime = (Time.getWallClockTimeInMillis() / 1000) - serviceStartedOn;

        // If no call is active now, updateVoiceCallStatus does nothing for the whole session.
        voiceCallOnSessionStart = radioLogic.voiceCallOn();

        AppActivityMonitor.start(session.sessionNumber, session.startedWallclock);

        setSimAndCellNetworkInfo(netInfo.getNetworkMcc(), netInfo.getNetworkMnc(), netInfo.getSubscriberMcc(), netInfo.getSubscriberMnc(), netInfo.getSimOperatorName(), netInfo.getSimChanged());

    }


    private void setCellTech(int cellTech) {
        session.cellTech = cellTech;
    }

    double getLatitude()
    {
        return session.latitude;
    }

    double getLongitude()
    {
        return session.longitude;
    }

    long getSessionStartedMonotonic()
    {
        return  session.startedMonotonic;
    }

    void setSimAndCellNetworkInfo(String networkMCC, String networkMNC, String subscriberMCC, String subscriberMNC, String simCardName, boolean simChanged) {
        session.networkMCC = networkMCC;
        session.networkMNC = networkMNC;
        session.subscriberMCC = subscriberMCC;
        session.subscriberMNC = subscriberMNC;
        session.simCardName = simCardName;
        // isSimChanged is worked out from the subscriber MCC/MNC just stored; the simChanged
        // argument is not used for it.
        session.isSimChanged = SimCardLogic.isSimChanged(session.subscriberMCC, session.subscriberMNC);
    }

    void setWifiNetworkInfo(String ssid, String bssid) {
        // SSID and BSSID are stored only when the session's tech type is Wi-Fi.
        if (session.techType != null && session.techType.equals(InterfaceStats.getModeString(InterfaceStats.Mode.WIFI))) {
            NetInfo.refreshWifiInfo();

            session.ssid = ssid;
            session.bssid = bssid;
        }
    }

    /**
     * Copies NetInfo's cell fields into the session only if they were updated no more than
     * 120,000,000 units before session start, which is the two minutes in the existing note.
     * Example: an update 150 s before start gives a difference of 150,000,000, so it returns false
     * and the session keeps its old cell fields.
     */
    boolean setCellInfo() {


        if(((session.startedWallclock - NetInfo.cellInfoUpdated) > (120*1000000))) { // older than 2 minutes
            return false;
        }

        session.cellId = NetInfo.cellId;
        session.areaCode = NetInfo.areaCode;
        session.arfcn = NetInfo.arfcn;
        session.signalStrength = NetInfo.signalStrength;
        session.nrState = NetInfo.nrState;
        session.cellMCC = NetInfo.cellMCC;
        session.cellMNC = NetInfo.cellMNC;
        session.cellIdSecondary = NetInfo.cellIdSecondary;

        Log.d(TAG, "Setting cell info to session "+session.getSessionNumber()+": cellId:"+session.cellId+", areaCode:"+session.areaCode+", arfcn:"+session.arfcn);

        return true;
    }

    /**
     * True when the primary or secondary cell id, area code or ARFCN differs, or when the NR state
     * moves into or out of "CONNECTED". A change between two non-connected NR states does not
     * count.
     */
    boolean cellInfoChanged() {
        if ((session.cellId != NetInfo.cellId) || (session.cellIdSecondary != NetInfo.cellIdSecondary) ||
                session.areaCode != NetInfo.areaCode || session.arfcn != NetInfo.arfcn || (session.nrState.equals("CONNECTED")&&!NetInfo.nrState.equals("CONNECTED")) || (NetInfo.nrState.equals("CONNECTED")&&!session.nrState.equals("CONNECTED"))) {
            return true;
        }
        return false;
    }

    /**
     * Called repeatedly with elapsed time, which is stored as session.duration. It returns false
     * before a session starts, or when either sampler returns -1; the other sampler has still been
     * given the sample in that case.
     */
    boolean addTraffic(long requestRealTime) {

        if(!sessionStarted) {
            return false;
        }

        session.duration = requestRealTime;
        updateVoiceCallStatus();

        long tempWifiRxBytes = InterfaceStats.getWifiRxBytes();
        long tempWifiTxBytes = InterfaceStats.getWifiTxBytes();
        long tempCellularRxBytes = InterfaceStats.getCellularRxBytes();
        long tempCellularTxBytes = InterfaceStats.getCellularTxBytes();
        long tempTotalUlBytes = InterfaceStats.getTotalTxBytes();
        long tempTotalDlBytes = InterfaceStats.getTotalRxBytes();

        long tempWifiRxPackets = InterfaceStats.getWifiRxPackets();
        long tempWifiTxPackets = InterfaceStats.getWifiTxPackets();
        long tempCellularRxPackets = InterfaceStats.getCellularRxPackets();
        long tempCellularTxPackets = InterfaceStats.getCellularTxPackets();
        long tempTotalUlPackets = InterfaceStats.getTotalTxPackets();
        long tempTotalDlPackets = InterfaceStats.getTotalRxPackets();

        // The device-wide totals are used both as the direction's sampled values and as its
        // totals; the Wi-Fi and cellular splits go in as separate arguments.
        long tempUlPackets = tempTotalUlPackets;
        long tempUlBytes  = tempTotalUlBytes;
        long tempDlPackets  =tempTotalDlPackets;
        long tempDlBytes = tempTotalDlBytes;
        int saveStatusDlTraffic = dlTrafficSampler.addTraffic(requestRealTime,  tempDlBytes, tempDlPackets, tempCellularRxBytes, tempCellularRxPackets, tempWifiRxBytes, tempWifiRxPackets, tempTotalDlBytes, tempTotalDlPackets);
        int saveStatusUlTraffic = ulTrafficSampler.addTraffic(requestRealTime, tempUlBytes, tempUlPackets, tempCellularTxBytes, tempCellularTxPackets, tempWifiTxBytes, tempWifiTxPackets, tempTotalUlBytes, tempTotalUlPackets);

        if (saveStatusDlTraffic==-1||saveStatusUlTraffic==-1) {
            return false;
        }


        // Reportability is decided once per session: the first time either direction has more than
        // 10 packets, the listener gets onSessionStart, and the flag stays set until endSession.
        if (!report) {

            report = (dlTrafficSampler.getTotalPackets() > 10 || ulTrafficSampler.getTotalPackets() > 10);

            if(report) {
                pelnevelSDKInternalListener.onSessionStart(session);
            }
        }

        if (report) {


            // Runs only once the session is reportable, so sessions with very little traffic never
            // trigger location, GNSS, Wi-Fi or radio work.
            if(!locationUpdateRequested) {
                requestLocationUpdate();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    GnssLogic.onSessionStart(session.sessionNumber);
                }
                locationUpdateRequested = true;
            }

            // setLocation updates locationSetOn even when no location is found, so this retries at
            // most every 5000 ms.
            if(Time.getMonotonicTimeInMillis()-locationSetOn>5000) {
                setLocation();
            }

            if(!wifiInfoSet) {


                setWifiNetworkInfo(NetInfo.getSSID(), NetInfo.getBSSID());
                wifiInfoSet = true;
                radioLogic.onSessionStart(session.sessionNumber);
            }
        }

        // Only a sampler that returned 1 passes its last sample speed to the listener; otherwise
        // that direction shows 0.
        bytesWereAddedOnLastTrafficUpdate = saveStatusDlTraffic == 1 || saveStatusUlTraffic == 1;
        lastUlPacketsAdded = (int)ulTrafficSampler.getLastPackets();

        double lastDlSpeed = saveStatusDlTraffic == 1 ? dlTrafficSampler.getLastSampleSpeed() : 0;
        double lastUlSpeed = saveStatusUlTraffic == 1 ? ulTrafficSampler.getLastSampleSpeed() : 0;

        pelnevelSDKInternalListener.onUnconstrainedSpeeds(lastDlSpeed, lastUlSpeed);
        // updateLiveStrip has to read the per-interval estimates before resetCurrentEstimates
        // zeroes them.
        updateLiveStrip();
        resetCurrentEstimates();

        return true;
    }

    /**
     * Copies the per-interval estimate fields under the same lock the estimate callbacks use, so
     * bytes and duration come from one consistent moment.
     */
    private void updateLiveStrip() {
        final double TIMEDIVISOR = 1000000;

        int tempDownEstimationBytes = 0;
        int tempDownEstimationDuration = 0;
        int tempUpEstimationBytes = 0;
        int tempUpEstimationDuration = 0;
        synchronized (this) {
            tempDownEstimationBytes =  currentDownEstimationBytes;
            tempDownEstimationDuration = currentDownEstimationDuration;
            tempUpEstimationBytes = currentUpEstimationBytes;
            tempUpEstimationDuration = currentUpEstimationDuration;
        }

        double downEstimationBps = 0;
        double upEstimationBps = 0;

        // Durations are in microseconds, and an estimate is shown only for more than 20,000 µs of
        // measurement. Example: 50,000 bytes over 400,000 µs gives 400,000 bits / 0.4 s =
        // 1,000,000 bps.
        if (tempDownEstimationDuration > 20000) {
            downEstimationBps = (tempDownEstimationBytes*8)/(tempDownEstimationDuration / TIMEDIVISOR);
        }

        if (tempUpEstimationDuration > 20000) {
            upEstimationBps = (tempUpEstimationBytes*8)/(tempUpEstimationDuration / TIMEDIVISOR);
        }

        liveStripe.onScanUpdate(dlTrafficSampler.getAverageSpeed(),ulTrafficSampler.getAverageSpeed(), downEstimationBps, upEstimationBps);
    }

    /**
     * While the call from session start is still active, session.voiceCall follows the latest
     * duration, so in the end it holds the last duration at which the call was seen active.
     */
    private void updateVoiceCallStatus() {
        if(!voiceCallOnSessionStart) {
            return;
        }

        boolean voiceCallOn = radioLogic.voiceCallOn();
        if(voiceCallOn) {
            session.voiceCall = session.duration;
        } else {
            Log.d("SessionLogic", "Voice call ended: " + session.voiceCall);
            voiceCallOnSessionStart = false;
        }
    }
    // endSession() is called each time when you want to create session instance and report data

    void endSession() {
        // Passes error=true, so endSession forces report to false and this overload never reports
        // the session.
        endSession(false, false, true, false, false);
    }

    /**
     * Returns whether the session was reported. Calls made while no session is running return
     * false and change nothing.
     */
    boolean endSession(boolean timeLimit, boolean modeChanged, boolean error, boolean cellInfoChanged, boolean noData) {
        if (!sessionStarted) {
            return false;
        }

        // A time limit counts as the end reason only when no other reason applies
        boolean wasTimeLimit = !modeChanged && !cellInfoChanged && !noData && !error && timeLimit;
        // The user session is reset unless the session ended by plain time limit or by a cell
        // change. Example: timeLimit=true with every other flag false makes wasTimeLimit true, so
        // resetUserSession is false.
        boolean resetUserSession = !wasTimeLimit && !cellInfoChanged;

        // Cleared before the work below, so probe and echo callbacks that arrive during reporting
        // stop at their sessionStarted checks.
        currentSessionNumber = -1;
        sessionStarted = false;

        if(error) {
            report = false;
        }

        session.downloadTotalBytes = dlTrafficSampler.getTotalBytes();
        session.uploadTotalBytes = ulTrafficSampler.getTotalBytes();

        // Not reporting sessions with very little traffic
        if(session.downloadTotalBytes+session.uploadTotalBytes < InternalSettings.sessionReportBytesThreshold) {
            report = false;
        }

        if (report) {
            updateVoiceCallStatus();
            session.endReason = getSessionEndReason(wasTimeLimit, modeChanged, cellInfoChanged, noData);
            Log.d(TAG, "Session ended: "+session.sessionNumber+", will be reported");

            // Speeds are set first so the hasSpeeds check further down sees them.
            setSpeeds();
            // Traffic sampler data
            session.uploadAverageSpeed = ulTrafficSampler.getAverageSpeed();
            session.uploadTotalPackets = ulTrafficSampler.getTotalPackets();

            session.downloadAverageSpeed = dlTrafficSampler.getAverageSpeed();
            session.downloadTotalPackets = dlTrafficSampler.getTotalPackets();



            // Average latency and echo counts
            session.latency = validEchosReceived>0?(double) rttSum / (double) validEchosReceived: -1;
            session.echosReceived = echosReceived + independentEchosReceived;
            session.echosSent = echosSent + independentEchosSent;
            session.echoServerProcessingOffsetAvg = (echosReceived + independentEchosReceived)>0?((double)echoServerProcessingOffsetSum) / (echosReceived + independentEchosReceived):-1;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                GnssLogic.onSessionEnd(true);
                setGnssValues();
            }


            // Runs after session.latency is set, because the latency deviation is measured against
            // it.
            calculateAverageDeviations();

            updateStats();
            // One more location attempt so the session gets a location that covers its full
            // duration.
            setLocation();


            // OWDs are computed before the probe samples are reported, because the calculation
            // writes relativeOWD into each sample.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && probeSamples.size()>0) {
                calculateProbeRelativeOWDs();

                if(InternalSettings.shouldSaveProbeSamples())
                {
                    reporter.reportProbeSamples(probeSamples);
                }
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && (latenciesWithSeq.size()>0 || independentLatenciesWithSeq.size()>0)) {
                calculateLatencyJitter();
            }

            SimCardLogic.setLastReportedSessionSim(session.subscriberMCC, session.subscriberMNC);


            reporter.report(session);
            Log.i(TAG, "Session created");

            if(InternalSettings.saveTrafficSamples) {
                reporter.reportTrafficSamples(dlTrafficSampler.getTrafficSamples());
                reporter.reportTrafficSamples(ulTrafficSampler.getTrafficSamples());
            }

            if(InternalSettings.saveEchoSamples) {
                // The lock keeps echo callbacks from changing the list while the reporter reads
                // it.
                synchronized (echoSamples){
                    reporter.reportEchoSamples(echoSamples);
                }
            }

            Log.d(TAG, session.toString());

            netInfo.resetSimChanged();
            AppActivityMonitor.pause(true);
            radioLogic.onSessionEnd(true);

            // True if any of the four speeds was set by setSpeeds, which happens only for a
            // reported session.
            boolean hasSpeeds = session.uploadConstrainedSpeed != 0 || session.downloadConstrainedSpeed != 0 || session.uploadUnconstrainedSpeed != 0 || session.downloadUnconstrainedSpeed != 0;
            pelnevelSDKInternalListener.onSessionEnd(session, hasSpeeds, true);
        }
        else {
            // For an unreported session the listener, activity monitor, radio and GNSS logic are
            // all told with a false flag.
            AppActivityMonitor.pause(false);
            pelnevelSDKInternalListener.onSessionEnd(session, false, false);
            radioLogic.onSessionEnd(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                GnssLogic.onSessionEnd(false);
            }
        }


        // Reset traffic samplers
        dlTrafficSampler.reset();
        ulTrafficSampler.reset();
        pelnevelSDKInternalListener.onUnconstrainedSpeeds(0, 0);

        // Reset session
        session.reset(resetUserSession);
        resetProbeVariables();

        return report;
    }
    /**
     * Precedence is time limit, then no data, then mode change, then cell change. Errors and calls
     * with no flags give an empty string.
     */
    private String getSessionEndReason(boolean timeLimit, boolean modeChanged, boolean cellInfoChanged, boolean noData)
    {
        if (timeLimit) {
            return Session.EndReason.TIME_LIMIT;
        }
        else if (noData)
        {
            return Session.EndReason.NO_DATA;
        }
        else if (modeChanged)
        {
            return Session.EndReason.TECH;
        }
        else if (cellInfoChanged)
        {
            return Session.EndReason.HANDOVER;
        }
        else
        {
            return "";
        }
    }

    /**
     * Unconstrained speeds are set first because each constrained speed needs that direction's
     * unconstrained speed to be above 0 and more than 10 packets.
     */
    private void setSpeeds() {
        if (dlTrafficSampler.getBulkMaxSpeed().speed > 0) {
            setUnconstrainedDownSpeeds();
        }
        if (downEstimationBytes>0 && dlTrafficSampler.getTotalPackets() > 10 && session.downloadUnconstrainedSpeed>0) {
            setConstrainedDownSpeeds();
        }
        if (ulTrafficSampler.getBulkMaxSpeed().speed > 0) {
            setUnconstrainedUpSpeeds();
        }
        if (upEstimationBytes>0 && ulTrafficSampler.getTotalPackets() > 10 && session.uploadUnconstrainedSpeed>0) {
            setConstrainedUpSpeeds();
        }
    }

    boolean bytesWereAddedOnLastTrafficUpdate() {
        return bytesWereAddedOnLastTrafficUpdate;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void setGnssValues() {
    }



    /**
     * Runs after every addTraffic so the next live-strip update covers only new estimates.
     */
    private void resetCurrentEstimates() {
        synchronized (this) {
            currentDownEstimationDuration = 0;
            currentUpEstimationDuration = 0;
            currentDownEstimationBytes = 0;
            currentUpEstimationBytes = 0;
        }
    }


    /**
     * Needs the lists created in startSession. Echo samples are flagged report=false instead of
     * being removed, so their slots can be reused in the next session.
     */
    private void resetProbeVariables() {
        echosReceived = 0;
        independentEchosReceived = 0;
        validEchosReceived = 0;
        echosSent = 0;
        independentEchosSent = 0;
        probesReceived = 0;

        lastProbeSeq = -1;
        loss = 0;
        rttSum = 0;

        downEstimationDuration = 0;
        upEstimationDuration = 0;
        downEstimationBytes = 0;
        upEstimationBytes = 0;
        lastEstimationNetType = 0;
        latencies.clear();
        latencySequences.clear();
        independentLatencySequences.clear();
        worthyEstimationTriggered = false;
        firstProbeSendAt = -1;
        firstProbeReceivedAt = -1;
        echoServerProcessingOffsetSum = 0;
        synchronized (echoSamples) {
            for (EchoSample es :echoSamples) {
                es.report = false;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            probeSamples.clear();
            probeRelativeOWDs.clear();
            probeSeqAdder = 0;

            latenciesWithSeq.clear();
            independentLatenciesWithSeq.clear();
        }

    }

    public int getLastUlPacketsAdded() {
        return lastUlPacketsAdded;
    }

    private void setConstrainedUpSpeeds() {
        session.uploadConstrainedSpeed = Util.getBPS(upEstimationBytes, upEstimationDuration);
        session.uploadConstrainedDuration = upEstimationDuration;
    }

    private void setConstrainedDownSpeeds() {
        session.downloadConstrainedSpeed = Util.getBPS(downEstimationBytes, downEstimationDuration);
        session.downloadConstrainedDuration = downEstimationDuration;
    }

    /**
     * Unconstrained speed and duration come from the sampler's bulk maximum speed sample.
     */
    private void setUnconstrainedUpSpeeds() {
        session.uploadUnconstrainedSpeed = ulTrafficSampler.getBulkMaxSpeed().speed;
        session.uploadUnconstrainedDuration = ulTrafficSampler.getBulkMaxSpeed().duration;
    }

    private void setUnconstrainedDownSpeeds() {
        session.downloadUnconstrainedSpeed = dlTrafficSampler.getBulkMaxSpeed().speed;
        session.downloadUnconstrainedDuration = dlTrafficSampler.getBulkMaxSpeed().duration;
    }

    private void updateStats() {
    }

    /**
     * Asks locationLogic for a location that fits the session's start and duration. When a value
     * is missing, accuracy and speed become -1, altitude becomes negative infinity, and vertical
     * accuracy is read only on API 26+. The location time is converted from milliseconds to
     * microseconds.
     */
    private boolean setLocation() {
        locationSetOn = Time.getMonotonicTimeInMillis();
        Log.d(TAG, "Setting location");
        Location l = locationLogic.getGoodSessionLocation(session.startedWallclock, session.duration);
        if(l != null) {
            Log.d(TAG, "Location set");
            session.hasLocation = true;

            // Use last good location
            session.latitude = l.getLatitude();
            session.longitude = l.getLongitude();
            session.locationAccuracy = l.hasAccuracy() ? l.getAccuracy() : -1;
            session.locationSpeed = l.hasSpeed() ? l.getSpeed(): -1;
            session.locationSource = l.getProvider()!=null?l.getProvider():"";
            session.locationTime = Time.getLocationWallClockTimeInMillis(l)*1000;
            session.altitude = l.hasAltitude() ? l.getAltitude() : Double.NEGATIVE_INFINITY;
            session.altitudeAccuracy = Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && l.hasVerticalAccuracy() ? l.getVerticalAccuracyMeters() :-1;

            // The tile id is computed from the chosen coordinates at zoom level 17.5.
            double zoomLevel = 17.5;
            session.tileId = Tile.calculateTileId(session.latitude, session.longitude, zoomLevel);

            session.locationRequestTime = locationLogic.getLocationRequestTime();


            return true;
        } else {
            Log.d(TAG, "Not a good location, location not set. Session already has a location: "+session.hasLocation);
        }

        return false;
    }

    /**
     * Mean absolute deviation from the given mean, or 0 for an empty list. Example: latencies 10,
     * 20, 30 with mean 20 give (10+0+10)/3 ≈ 6.67.
     */
    private double calculateLatencyAverageDeviation(double latency) {
        double total = 0;
        for (int i = 0; i < latencies.size(); i++) {
            total += Math.abs((double)latencies.get(i)-latency);
        }
        return latencies.size()>0?total/(double)latencies.size():0;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void calculateLatencyJitter() {
        long totalDeviation = 0;
        int deviationCount = 0;
        double latencyJitter = -1;

        // Calculate all measured latencies
        for (int i = 0; i < latenciesWithSeq.size(); i++) {

            long latency = latenciesWithSeq.valueAt(i);

            long seq = latenciesWithSeq.keyAt(i);
            Long secondLatency = latenciesWithSeq.get(seq-1);
            if (null != secondLatency) {
                long deviation = Math.abs(latency-secondLatency);
                totalDeviation += deviation;
                deviationCount++;
            }
        }

        // Calculate all independent measured latencies
        for (int i = 0; i < independentLatenciesWithSeq.size(); i++) {

            long latency = independentLatenciesWithSeq.valueAt(i);

            long seq = independentLatenciesWithSeq.keyAt(i);
            Long secondLatency = independentLatenciesWithSeq.get(seq-1);
            if (null != secondLatency) {
                long deviation = Math.abs(latency-secondLatency);
                totalDeviation += deviation;
                deviationCount++;
            }
        }

        latencyJitter = deviationCount>0 ? (double)totalDeviation*1.0/(double)deviationCount : -1;
        session.echosJitter = latencyJitter;

    }

    private void worthyMeasurementStart() {
        worthyEstimationTriggered = true;
    }

    /**
     * Posted to the handler given to the constructor, so the location request runs on that
     * handler's thread, not the caller's.
     */
    private void requestLocationUpdate() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                locationLogic.requestLocationUpdate(false);
            }
        });
    }

    /**
     * Latency deviation is set only when an average latency exists; otherwise it is -1. The
     * traffic deviations come straight from the samplers.
     */
    private void calculateAverageDeviations() {

        session.latencyAverageDeviation = (session.latency>0) ? calculateLatencyAverageDeviation(session.latency) : -1;


        session.dlSpeedAverageDeviation = dlTrafficSampler.getSpeedAverageDeviation();
        session.dlBytesAverageDeviation = dlTrafficSampler.getBytesAverageDeviation();
        session.dlPacketsAverageDeviation = dlTrafficSampler.getPacketsAverageDeviation();

        session.ulSpeedAverageDeviation = ulTrafficSampler.getSpeedAverageDeviation();
        session.ulBytesAverageDeviation = ulTrafficSampler.getBytesAverageDeviation();
        session.ulPacketsAverageDeviation = ulTrafficSampler.getPacketsAverageDeviation();

    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private void calculateProbeRelativeOWDs() {

        if(firstProbeReceivedAt<0 || firstProbeSendAt<0) {
            return;
        }

        long owd_max = Long.MIN_VALUE;
        long owd_min = Long.MAX_VALUE;
        int counter = 0;
        long owdTotal = 0;

        // Starts at index 1, skipping the lowest-keyed sample, which is the baseline probe.
        // Relative OWD = (receive − first receive) − (send − first send), which removes any fixed
        // clock offset. Example: baseline sent 1000 and received 5000, sample sent 1100 and
        // received 5130, so the relative OWD is 130 − 100 = 30.
        for (int i = 1; i < probeSamples.size(); i++) {
            ProbeSample sample = probeSamples.valueAt(i);
            long sendDiff = sample.sendAt - firstProbeSendAt;
            long receiveDiff = sample.receivedAtMonotonic - firstProbeReceivedAt;
            long relativeOWD = receiveDiff-sendDiff;

            Log.d(TAG, sample.toString());
            Log.d(TAG, "ProbeSammple - sendDoff: "+sendDiff + ", receiveDiff: "+ receiveDiff+", relativeOWD: "+relativeOWD);


            counter ++;
            owdTotal+=relativeOWD;

            if(relativeOWD>owd_max) {
                owd_max = relativeOWD;
            }
            if(relativeOWD<owd_min) {
                owd_min = relativeOWD;
            }
            probeRelativeOWDs.add(relativeOWD);
            sample.relativeOWD = relativeOWD;
        }

        // With no samples after the baseline, the average and deviation become Double.MAX_VALUE
        // and min/max keep their Long extremes.
        double owd_avg = counter>0 ? ((double)owdTotal*1.0/((double)counter*1.0)) : Double.MAX_VALUE;

        double total = 0;
        for (int i = 0; i < probeRelativeOWDs.size(); i++) {
            total += Math.abs((double)probeRelativeOWDs.get(i)-owd_avg);
        }
        double averageDeviation = probeRelativeOWDs.size()>0 ? total/(double)probeRelativeOWDs.size() : Double.MAX_VALUE;

        session.probeRelativeOWDMin = owd_min;
        session.probeRelativeOWDMax = owd_max;
        session.probeRelativeOWDAvg =  owd_avg;
        session.probeRelativeOWDAverageDeviation = averageDeviation;
    }

    @Override
    public void onProbeReceived(ProbeClient.Probe p, int dlArrivalInterval) {
        p.getRelativeToMinimumOWD();

        if (!sessionStarted) {
            return;
        }

        long probeSeq = p.pvalue.seq;

        // The baseline is taken only when the session's very first probe has sequence 0.
        if(probesReceived == 0 && probeSeq == 0 && firstProbeReceivedAt < 0) {
            firstProbeReceivedAt = p.pvalue.receivedAt;
            firstProbeSendAt = p.pvalue.srvSendTimestamp;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            long sampleSeq = probeSeq + probeSeqAdder;

            // A sequence that is already a key moves the offset up by 10000, and every later probe
            // keeps that offset. Example: seq 5 arrives twice, so the second one is stored as
            // 10005, and seq 6 after it as 10006.
            if(probeSamples.indexOfKey(sampleSeq)>=0) {
                probeSeqAdder+=10000;
                sampleSeq = probeSeq + probeSeqAdder;
            }
            probeSamples.put(sampleSeq, new ProbeSample(session.getInstallationNumber(), session.sessionNumber, session.startedWallclock, session.startedMonotonic, sampleSeq, p.pvalue.srvSendTimestamp, p.pvalue.receivedAt, p.getRelativeToMinimumOWD()));
        }

        synchronized (this) {
            probesReceived++; // synced
            session.probesReceived++;
        }

        // Each forward gap counts as one loss, whatever its size, and a sequence lower than the
        // last one is not counted. Example: last 3 then 7 adds 1, not 3; a first probe with seq 4
        // adds 1 because -1+1 ≠ 4.
        if (lastProbeSeq+1 != probeSeq && lastProbeSeq < probeSeq) {
            session.probesLost++;
            loss++;

        }
        lastProbeSeq = probeSeq;
        if(!worthyEstimationTriggered) {
            if((probesReceived+echosReceived)>5) {
                worthyMeasurementStart();
            }
        }
    }

    @Override
    public void onProbeRequestDenied() {
        // If probe logic fails/halts the probe bandwidth test
        session.probesReceived = -1; // -1 probe were received
    }


    @Override
    public void onEchoReceived(ProbeClient.Echo e) {
        Log.d(TAG, "Probe logic echo received");
        Log.d(TAG, "Echo received, seq: "+e.seq+", sentAt: "+e.sentAt);

        boolean isInOrder = false;

        // -1 on the Session marks "no echo yet", and the first echo turns it into a real count of
        // 0.
        if (session.echosOutOfOrder == -1) {
            session.echosOutOfOrder = 0;
        }

        if (session.echoDuplicates == -1) {
            session.echoDuplicates = 0;
        }

        // Echo samples are recorded before the sessionStarted check, so they fill in even without
        // a session. The slot at the count of both kinds of echoes received is reused when present.
        if (InternalSettings.saveEchoSamples) {
            synchronized (echoSamples) {
                if (echoSamples.size() > echosReceived + independentEchosReceived) {
                    EchoSample es = echoSamples.get(echosReceived + independentEchosReceived);
                    es.setValues(session, e);
                    es.report = true;
                } else {
                    EchoSample es = new EchoSample(session, e);
                    echoSamples.add(es);
                }
            }
        }


        if (!sessionStarted) {
            return;
        }

        synchronized (this) {
            echosReceived++; //synced
        }

        long latency = e.rtt();

        long currentSeq = e.seq;
        // A sequence seen before is counted as a duplicate but still processed. Since it can never
        // be above the highest sequence, it is also counted as out of order.
        if (latencySequences.contains(currentSeq)) {
            session.echoDuplicates++;
        } else {
            latencySequences.add(currentSeq);
        }

        // Min, max and sum of the server processing offset include every echo, whether it is in
        // order or not.
        int echoOffset = e.evalue.srvProcessingOffset;
        if (session.echoServerProcessingOffsetMax < echoOffset) {
            session.echoServerProcessingOffsetMax = echoOffset;
        }

        if (session.echoServerProcessingOffsetMin > echoOffset) {
            session.echoServerProcessingOffsetMin = echoOffset;
        }

        echoServerProcessingOffsetSum+= echoOffset;

        if(currentSeq > lastReceivedEchoSeq) {
            lastReceivedEchoSeq = currentSeq;
            isInOrder = true;
        } else {
            session.echosOutOfOrder++;
        }

        // Only in-order echoes with a positive RTT feed the average, min/max, deviation and jitter
        // data.
        if(isInOrder && latency>0) {
            synchronized (this) {
                rttSum += e.rtt(); //synced
                validEchosReceived++;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                latenciesWithSeq.put(currentSeq,latency);
            }
            latencies.add(latency);
            if (latency > session.latencyMax) {
                session.latencyMax = latency;
            }
            if (latency < session.latencyMin) {
                session.latencyMin = latency;
            }
        }


        if(!worthyEstimationTriggered) {
            if((probesReceived+echosReceived)>5) {
                worthyMeasurementStart();
            }
        }

    }

    @Override
    public void onEchoSent(ProbeClient.Echo e) {
        Log.d(TAG, "Probe logic echo sent");
        if (!sessionStarted) {
            return;
        }
        synchronized (this) {
            echosSent++;
        }
    }

    @Override
    public void onDownlinkBandwidthEstimateCalculated(long bytes, long timeInMicros, int netType) {

        if(!sessionStarted || bytes == 0) {
            return;
        }

        synchronized (this) {
            downEstimationDuration += timeInMicros; //synced
            downEstimationBytes += bytes;
            currentDownEstimationDuration += timeInMicros;
            currentDownEstimationBytes += bytes;
            lastEstimationNetType = netType;
        }

        NotificationLogic.dlConstrained(); // callback

        // Only the downlink duration counts toward the trigger here; the uplink callback checks
        // its own total.
        if(!worthyEstimationTriggered) {
            if(downEstimationDuration > PowerSave.getGoodEstimationDurationThreshold()) {
                worthyMeasurementStart();
            }
        }
    }

    @Override
    public void onUplinkBandwidthEstimateCalculated(long bytes, long timeInMicros, int netType) {

        if(!sessionStarted || bytes == 0) {
            return;
        }

        synchronized (this) {
            upEstimationDuration += timeInMicros;
            upEstimationBytes += bytes;
            currentUpEstimationDuration += timeInMicros;
            currentUpEstimationBytes += bytes;
            lastEstimationNetType = netType;
        }

        NotificationLogic.ulConstrained(); // callback
        if(!worthyEstimationTriggered) {
            if(upEstimationDuration > PowerSave.getGoodEstimationDurationThreshold()) {
                worthyMeasurementStart();
            }
        }
    }

    @Override
    public void onInfoUpdate(String clientipaddr, String srvipaddress, long srvUtcTimestamp) {

        if(sessionStarted && session.ipAddress == null) {
            session.ipAddress = clientipaddr;
            session.probeServerIpAddress = srvipaddress;
        }
    }



    //-----------------------Echo------------------------------------///
    @Override
    public void onEchoReceived(Echo e) {
        Log.d(TAG, "Independent echo received");
        boolean isInOrder = false;

        if (session.echosOutOfOrder == -1) {
            session.echosOutOfOrder = 0;
        }

        if (session.echoDuplicates == -1) {
            session.echoDuplicates = 0;
        }

        if (InternalSettings.saveEchoSamples) {
            synchronized (echoSamples) {
                // The slot index counts both echo kinds, so both handlers write into one sequence
                // of samples.
                if (echoSamples.size() > echosReceived + independentEchosReceived) {
                    EchoSample es = echoSamples.get(echosReceived + independentEchosReceived);
                    es.setValues(session, e);
                    es.report = true;
                } else {
                    EchoSample es = new EchoSample(session, e);
                    echoSamples.add(es);
                }
            }
        }


        if (!sessionStarted) {
            return;
        }

        synchronized (this) {
            independentEchosReceived++; //synced
        }

        long latency = e.rtt();

        long currentSeq = e.seq;
        // Duplicates are checked only against independent sequences, so a probe-client echo with
        // the same number does not count.
        if (independentLatencySequences.contains(currentSeq)) {
            session.echoDuplicates++;
        } else {
            independentLatencySequences.add(currentSeq);
        }

        int echoOffset = e.evalue.srvProcessingOffset;
        if (session.echoServerProcessingOffsetMax < echoOffset) {
            session.echoServerProcessingOffsetMax = echoOffset;
        }

        if (session.echoServerProcessingOffsetMin > echoOffset) {
            session.echoServerProcessingOffsetMin = echoOffset;
        }

        echoServerProcessingOffsetSum+= echoOffset;

        if(currentSeq > lastReceivedIndependentEchoSeq) {
            lastReceivedIndependentEchoSeq = currentSeq;
            isInOrder = true;
        } else {
            session.echosOutOfOrder++;
        }

        // Valid independent echoes go into the same rttSum, validEchosReceived and latencies as
        // probe-client echoes, so session.latency averages over both.
        if(isInOrder && latency>0) {
            synchronized (this) {
                rttSum += e.rtt(); //synced
                validEchosReceived++;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                independentLatenciesWithSeq.put(currentSeq,latency);
            }
            latencies.add(latency);
            if (latency > session.latencyMax) {
                session.latencyMax = latency;
            }
            if (latency < session.latencyMin) {
                session.latencyMin = latency;
            }
        }
    }

    @Override
    public void onEchoSent(Echo e) {
        Log.d(TAG, "Independent echo sent");
        if (!sessionStarted) {
            return;
        }
        synchronized (this) {
            independentEchosSent++;
        }
    }
}
