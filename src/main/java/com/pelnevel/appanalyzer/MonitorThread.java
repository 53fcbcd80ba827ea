/*
 * A background thread that, while monitoring is on, waits for uplink activity, opens a traffic
 * session, samples it repeatedly and closes it. A session closes when the network mode or cell
 * info changes, the duration limit passes, sampling fails or traffic goes idle. startMonitoring
 * and continueMonitoring set the volatile monitoring flag and notify the thread parked in run.
 * stopMonitoring clears the flag so the session loops unwind, and stopMonitorThread also sets
 * stopped and calls notifyAll so run exits. The current Phase sets the sampling interval (250 ms
 * just after traffic appears, 1000 ms otherwise). Probe and echo logic are attached to the session
 * as listeners for its duration.
 */
package com.pelnevel.appanalyzer;

import android.app.Service;
import android.content.Context;
import android.os.Handler;

import java.util.UUID;

class MonitorThread extends Thread {
    private static final String TAG = "MonitorThread";
    private static final int INTERVAL = 5 * 1000;
    private volatile boolean monitoring;
    private Service serviceContext;
    private InternalSettings internalSettings;
    private long phaseTransitionTime;
    private int samplingInterval = 1000;
    private Handler mainHandler;
    private DataUsageLogic dataUsageLogic;
    private SessionLogic sessionLogic;
    private ILocationLogic locationLogic;
    ProbeLogic probeLogic;
    IndependentEchoLogic independentEchoLogic;
    private IRadioLogic radioLogic;
    private PelnevelSDKInternalListener pelnevelSDKInternalListener;
    private Reporter reporter;
    private LiveStripe liveStripe;
    private NetInfo netInfo;
    private int sessionMaxDuration;

    /**
     * Changed only through setPhase so that the transition time and sampling interval stay
     * consistent with it.
     */
    private Phase phase = Phase.IDLE;

    private volatile boolean stopped = false;

    public enum Phase {
        IDLE,
        INITIAL_TRAFFIC_DETECTED,
        TRAFFIC_DETECTED,
        PROBING,
        POST_PROBING
    }

    @SuppressWarnings("ConstantConditions")
    private String instanceId = UUID.randomUUID().toString();

    public MonitorThread(PelnevelSDKInternalListener pelnevelSDKInternalListener,
                         SessionLogic sessionLogic,
                         Reporter reporter,
                         IRadioLogic radioLogic,
                         ILocationLogic locationLogic,
                         ProbeLogic probeLogic,
                         IndependentEchoLogic independentEchoLogic,
                         LiveStripe liveStripe,
                         NetInfo netInfo,
                         InternalSettings internalSettings,
                         Handler mainHandler, Service service) {
        super();
        Context context = service.getApplicationContext();
        this.serviceContext = service;
        this.pelnevelSDKInternalListener = pelnevelSDKInternalListener;
        this.sessionLogic = sessionLogic;
        this.liveStripe = liveStripe;
        this.mainHandler = mainHandler;
        this.internalSettings = internalSettings;
        this.reporter = reporter;
        this.locationLogic = locationLogic;
        this.netInfo = netInfo;




        // ProbeLogic receives a back-reference to this thread so it can read or drive the phase.
        probeLogic.setMonitorThread(this);

        this.probeLogic = probeLogic;

        this.independentEchoLogic = independentEchoLogic;


        dataUsageLogic = new DataUsageLogic(context, reporter);

        // Compared against elapsed session time in microseconds. Without rapid sending the limit
        // is 30,000,000, which is 30 s; with rapid sending it is the interval times 1000, so an
        // interval of 5 gives 5000.
        this.sessionMaxDuration = (this.internalSettings.isRapidSendingEnabled() ?
                (this.internalSettings.getRapidSendingInterval() * 1000)
                : 30*1000*1000);

        Log.d(TAG, "Created");
    }

    public void startMonitoring() {
        this.independentEchoLogic.start();
        continueMonitoring();
    }

    public void stopMonitoring() {
        this.independentEchoLogic.end(false);
        this.sessionLogic.endSession();
        this.monitoring = false;
        reportStatus();
    }

    /**
     * The flag is set before notify so that the parked thread, re-checking under the same monitor,
     * sees monitoring as true and leaves its wait.
     */
    public void continueMonitoring() {
        this.monitoring = true;
        updateNetworkState();

        synchronized (this) {
            this.notify();
        }

        Log.d(TAG, "Monitor thread started");
    }

    private void reportStatus() {
    }

    /**
     * stopped is set before notifyAll, so a woken run loop breaks out instead of waiting again;
     * the session is ended both before and after stopping probes.
     */
    public void stopMonitorThread(boolean wasDisabled) {
        Log.d(TAG, "Stopping monitor thread");
        sessionLogic.endSession();
        this.monitoring = false;
        this.stopped = true;
        try {
            synchronized (this) {
                this.notifyAll();
            }
        }
        catch (Exception e) {
            // Can ignore notify exception
        }

        probeLogic.stop();

        sessionLogic.endSession();
    }

    @Override
    public void run() {
        setName("MonitorThread");
        try {
            // -20 is the highest Linux thread priority; failure to apply it is only logged and
            // monitoring proceeds.
            android.os.Process.setThreadPriority(-20);
            this.setPriority(Thread.MAX_PRIORITY);
        } catch (Exception e) {
            Log.e(TAG, "Error setting thread priority: " + e.toString());
        }
        while (!this.stopped) {
            // The condition is re-tested inside the synchronized block, so a notify sent between
            // the outer test and wait cannot be missed. After an interrupt the loop simply
            // re-checks the flags.
            while (!this.monitoring && !this.stopped) {
                try {
                    synchronized (this) {
                        if (!this.monitoring && !this.stopped) {
                            this.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    Log.w(TAG, "wait interrupted: " + e.toString());
                }
            }

            if (this.stopped) {
                break;
            }

            PowerLogic.updateBatteryLevel();

            // Returns only once monitoring is cleared, after which the outer loop parks again or
            // exits if stopped.
            activeMonitoringCycle();


        }

        Log.d(TAG, "Monitor thread exited");
    }


    private long lastNetInfoRefresh = 0;
    private long netInfoRefreshInterval = 0;
    /**
     * While the mode is unknown, NetInfo is refreshed with a growing back-off: the allowed gap
     * grows by 500 ms on every call, up to 5000 ms. For example, the first call refreshes and sets
     * the gap to 500; a call 200 ms later skips the refresh and raises the gap to 1000. Wi-Fi is
     * checked first and wins over cell, and either connection resets the back-off.
     */
    private void updateNetworkState() {
        if (InterfaceStats.mode == InterfaceStats.Mode.UNKNOWN) {
            if (Time.getMonotonicTimeInMillis() - lastNetInfoRefresh > netInfoRefreshInterval) {
                netInfo.refresh(true);
                lastNetInfoRefresh = Time.getMonotonicTimeInMillis();
            }
            if (netInfoRefreshInterval < 5000) {
                netInfoRefreshInterval += 500;
            }
        }
        if (NetInfo.isWifiConnected()) {
            // The Wi-Fi notification is only updated on a transition into Wi-Fi, not on every
            // poll.
            if (InterfaceStats.mode != InterfaceStats.Mode.WIFI) {
                NotificationLogic.updateWifiInfo(true, NetInfo.getSSID());
            }
            pelnevelSDKInternalListener.setConnectionType(InterfaceStats.Mode.WIFI);
            InterfaceStats.mode = InterfaceStats.Mode.WIFI;
            lastNetInfoRefresh = 0;
            netInfoRefreshInterval = 0;
        }
        else {
            if (netInfo.isCellConnected()) {
                pelnevelSDKInternalListener.setConnectionType(InterfaceStats.Mode.CELL);
                InterfaceStats.mode = InterfaceStats.Mode.CELL;
                lastNetInfoRefresh = 0;
                netInfoRefreshInterval = 0;
            }
            else {
                pelnevelSDKInternalListener.setConnectionType(InterfaceStats.Mode.UNKNOWN);
                InterfaceStats.mode = InterfaceStats.Mode.UNKNOWN;
            }
        }
    }

    /**
     * An interrupt only cuts the sleep short and is logged, so callers continue their loops.
     */
    private void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Log.e(TAG, "Sleep interrupted: " + e.toString());
        }
    }

    private InterfaceStats.Mode getMode() {
        updateNetworkState();
        return InterfaceStats.mode;
    }

    public Phase getPhase() {
        return phase;
    }

    /**
     * Repeated calls with the same phase leave the transition time untouched, so
     * getCurrentPhaseLifetime keeps counting from the real change.
     */
    public void setPhase(Phase phase) {
        if (this.phase != phase) {
            this.phase = phase;
            this.phaseTransitionTime = Time.getMonotonicTimeInMillis();
            this.samplingInterval = getSamplingInterval();
        }
    }

    public long getCurrentPhaseLifetime() {
        return Time.getMonotonicTimeInMillis() - phaseTransitionTime;
    }

    private int getSamplingInterval() {
        if (this.phase == Phase.INITIAL_TRAFFIC_DETECTED) {
            return 250;
        }
        return 1000;
    }

    /**
     * Polls in 500 ms windows and returns once more than 100 bytes were sent in one window, or
     * when monitoring is cleared. A blacklisted install stops the service and clears monitoring,
     * and speeds are shown as zero while idle.
     */
    private InterfaceStats.Mode waitDataActivityPhase() {
        while (this.monitoring) {

            InterfaceStats.mode = getMode();

            if (InternalSettings.isBlacklisted()) {
                Log.i("QoE monitor", "Service disabled, terminating...");
                this.monitoring = false;
                this.serviceContext.stopSelf();
                break;
            }

            long initialTx = InterfaceStats.getTxBytes();

            sleep(500);

            if (InterfaceStats.getTxBytes() - initialTx > 100) {
                break;
            }

            NotificationLogic.setSpeeds(0, 0);

        }
        return InterfaceStats.mode;
    }

    private void activeMonitoringCycle() {
        while (this.monitoring) {
            // The mode returned here is the one the session is bound to; any later difference ends
            // the session as a mode change.
            InterfaceStats.Mode monitorMode = waitDataActivityPhase();
            if (!this.monitoring) {
                break;
            }

            PowerLogic.updateBatteryLevel();

            int netType = NetInfo.getLastNetworkType();

            probeLogic.onSessionInit();
            sessionLogic.startSession(monitorMode, netType);
            setPhase(Phase.INITIAL_TRAFFIC_DETECTED);

            long sessionStartTime = Time.getWallClockTimeInMillis();

            // Listeners are attached per session and detached again after endSession, so the
            // session logic only hears probe and echo events while a session is open.
            probeLogic.addListener(sessionLogic);
            independentEchoLogic.addListener(sessionLogic);

            boolean timeLimit = false;
            boolean modeChange = false;
            boolean error = false;
            boolean cellInfoSet = false;
            boolean cellInfoChanged = false;
            boolean noData = false;
            long dataInactivityDuration = 0;
            while (this.monitoring) {

                if (InternalSettings.isBlacklisted()) {
                    monitoring = false;
                    break;
                }

                // Taken before the sleep, so the inactivity added below covers the sleep plus the
                // sampling work.
                long now = Time.getWallClockTimeInMillis();

                sleep(samplingInterval);

                if (!cellInfoSet) {
                    cellInfoSet = sessionLogic.setCellInfo();
                }

                if (cellInfoSet) {
                    cellInfoChanged = sessionLogic.cellInfoChanged();
                }

                modeChange = monitorMode != getMode();
                // Elapsed session time in microseconds, measured from the session's own monotonic
                // start.
                long monotonicTimeUSec = Time.getMonotonicTimeInMicros() - sessionLogic.getSessionStartedMonotonic();
                timeLimit = monotonicTimeUSec > this.sessionMaxDuration;

                if (modeChange
                        || cellInfoChanged
                        || timeLimit
                ) {
                    break;
                }

                if (this.sessionLogic.addTraffic(monotonicTimeUSec) == false) {
                    error = true;
                    break;
                }

                // After one second of wall time the phase moves on, which raises the sampling
                // interval from 250 to 1000 ms.
                if (Time.getWallClockTimeInMillis() - sessionStartTime > 1000
                        && phase == Phase.INITIAL_TRAFFIC_DETECTED) {
                    setPhase(Phase.TRAFFIC_DETECTED);
                }
                probeLogic.processActiveProbing(this.sessionLogic.dlTrafficSampler, this.sessionLogic.ulTrafficSampler, this.sessionLogic);

                // Idle time accumulates only across consecutive samples without new bytes. At 1000
                // ms sampling, two idle samples (about 2000 ms) exceed the 1000 ms limit; at 250
                // ms sampling, about five are needed.
                if (!this.sessionLogic.bytesWereAddedOnLastTrafficUpdate()) {
                    dataInactivityDuration += (Time.getWallClockTimeInMillis()-now);
                }
                else {
                    dataInactivityDuration = 0;
                }

                // Only a few uplink packets in the last update: treat the session as idle
                if (this.sessionLogic.bytesWereAddedOnLastTrafficUpdate() && this.sessionLogic.getLastUlPacketsAdded() <= 2) {
                    noData = true;
                    break;
                }

                if (dataInactivityDuration > 1000) {
                    noData = true;
                    break;
                }
            }

            // The flags tell endSession why the session closed, and its result says whether the
            // session was reported.
            boolean sessionReported = sessionLogic.endSession(timeLimit, modeChange, error, cellInfoChanged, noData);

            // When monitoring was cleared during the session, the cycle returns right after
            // closing it.
            if (!this.monitoring) {
                break;
            }

            probeLogic.removeListener(sessionLogic);
            independentEchoLogic.removeListener(sessionLogic);
            setPhase(Phase.IDLE);

            probeLogic.setProbeClientState(ProbeClient.IDLE);

            // Data usage is only updated after a session that endSession reported.
            if (sessionReported) {
                dataUsageLogic.update(monitorMode);
            }
        }
    }
}
