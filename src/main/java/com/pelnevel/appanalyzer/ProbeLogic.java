/*
 * Decides, on each processActiveProbing call with the current downlink and uplink TrafficSampler
 * readings, whether to start or stop active downlink or uplink probing through a ProbeClient, or
 * only to send an echo. It moves the MonitorThread between PROBING and POST_PROBING to match.
 * Start decisions compare sample speeds with two dynamic thresholds, which shrink slightly on each
 * qualifying sample and are raised from the sampler maximum after a probing run. setMonitorThread
 * must be called before processActiveProbing. With a null client, or after stop, every operation
 * returns without doing anything.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;

import java.net.SocketException;

class ProbeLogic {

    @SuppressWarnings("unused")
    private static final String TAG = "ProbeLogic";

    private ProbeClient probe;
    private MonitorThread monitorThread;
    /**
     * Direction of the last probing run started here; it picks which threshold to raise when the
     * client leaves the probing state on its own.
     */
    private int probeDirection = 0;

    protected static final double DOWNLINK_SCAN_BASE = 50 * 1024;
    private static final double UPLINK_SCAN_BASE = 50 * 1024;
    private static final double UPLINK_DOWNLINK_RATIO = 3.0;
    private static final double TIMEDIVISOR = 1e6;

    /**
     * Start thresholds in the same units as sampler speeds, initially 102,400; they fall with each
     * back-off and rise only in the update methods.
     */
    private double downlinkScanDynamicThreshold = 100 * 1024;
    private double uplinkScanDynamicThreshold = 100 * 1024;

    private boolean probingDisabled = false;

    ProbeLogic(ProbeClient probeClient, Context context) {
        if (probeClient == null) {
            probingDisabled = true;
        } else {
            probe = probeClient;
        }
    }

    public void setMonitorThread(MonitorThread monitorThread) { this.monitorThread = monitorThread; }

    void stop() {
        // Disabling first makes every later call return early, so none of them touches the client
        // that is nulled below.
        probingDisabled = true;

        if (probe != null) {
            probe.removeListeners();
            probe.stopProbing();
            probe.close();
            probe = null;
        }
    }

    void processActiveProbing(TrafficSampler downT, TrafficSampler upT, SessionLogic currentSession) {
        if (probingDisabled)
            return;

        // No two phases of active probing can be active at the same time, so we can safely transition to
        // 'MonitorThread.POST_PROBING'.
        if (monitorThread.getPhase() == MonitorThread.Phase.PROBING &&
                probe.getState() != ProbeClient.DOWNLINKPROBING &&
                probe.getState() != ProbeClient.UPLINKPROBING) {
            // The client stopped probing without being told to here, so the phase is closed and
            // the threshold for probeDirection is raised.
            monitorThread.setPhase(MonitorThread.Phase.POST_PROBING);

            if (probeDirection == ProbeClient.DOWNLINKPROBING)
                updateDownlinkThreshold(downT.getMaxSpeed(), probe.getMaxDownSpeed());
            else
                updateUplinkThreshold(upT.getMaxSpeed(), probe.getMaxUpSpeed());

        } else {
            if (shouldEcho(currentSession) && probe.getState() != ProbeClient.UPLINKPROBING) {
                // Uplink probing is considered only for large packets, and the threshold backs off
                // by the sample duration over 1e6; for example, a duration of 500,000 turns
                // 102,400 into about 68,267.
                if (upT.getLastSampleAveragePacketSize() > 1200) {
                    uplinkThresholdBackOff((double) upT.getLastSampleDuration() / TIMEDIVISOR);

                    if (upT.getRecentAverageSpeed() > uplinkScanDynamicThreshold &&
                            (upT.getLastSampleSpeed() / downT.getLastSampleSpeed() >= UPLINK_DOWNLINK_RATIO)) {
                        monitorThread.setPhase(MonitorThread.Phase.PROBING);
                        probeDirection = ProbeClient.UPLINKPROBING;
                        probe.startUplinkProbing(1, 0);
                    } else if (currentSession.echosSent < (double)monitorThread.getCurrentPhaseLifetime() / 1e3) {
                        // At most one echo per 1,000 units of phase lifetime: at a lifetime of
                        // 4,500, echoes continue while echosSent is 4 or less.
                        probe.sendEcho(0, 0);
                    }
                } else if (monitorThread.getPhase() != MonitorThread.Phase.PROBING &&
                        upT.getLastSamplePacketsPerSecond() > 10 &&
                        currentSession.echosSent < monitorThread.getCurrentPhaseLifetime() / 5000L) {
                    // Small uplink packets at a high rate: send an occasional echo.
                    probe.sendEcho(0, 0);
                }
            }

            // Downlink probing needs packets averaging over 1,300 bytes, and no probing run in
            // either direction.
            if (shouldProbe(currentSession) && probe.getState() != ProbeClient.UPLINKPROBING &&
                    probe.getState() != ProbeClient.DOWNLINKPROBING && downT.getLastSampleAveragePacketSize() > 1300) {
                downlinkThresholdBackOff((double) downT.getLastSampleDuration() / TIMEDIVISOR);
                if (downT.getLastSampleSpeed() > downlinkScanDynamicThreshold) {
                    monitorThread.setPhase(MonitorThread.Phase.PROBING);
                    probeDirection = ProbeClient.DOWNLINKPROBING;
                    probe.startDownlinkProbing(1, 0);
                } else if (currentSession.echosSent < (double)monitorThread.getCurrentPhaseLifetime() / 1e3) {
                    probe.sendEcho(0, 0);
                }
            }
        }

        // Stop conditions for an ongoing probing session are checked separately from the start conditions.

        boolean shouldProbe = shouldProbe(currentSession);
        // A downlink run stops once the recent average drops below half its threshold; with a
        // threshold of 102,400 that is 51,200.
        boolean speedUnderThreshold = downT.getRecentAverageSpeed() < downlinkScanDynamicThreshold / 2.0;
        boolean packetSizeUnderThreshold = downT.getLastSampleAveragePacketSize() < 600;

        if (probe.getState() == ProbeClient.DOWNLINKPROBING && (!shouldProbe || speedUnderThreshold || packetSizeUnderThreshold)) {
            probe.stopDownlinkProbing();
            monitorThread.setPhase(MonitorThread.Phase.POST_PROBING);
            updateDownlinkThreshold(downT.getMaxSpeed(), probe.getMaxDownSpeed());
        } else if (probe.getState() == ProbeClient.UPLINKPROBING && (!shouldEcho(currentSession) ||
                upT.getRecentAverageSpeed() < uplinkScanDynamicThreshold / 4.0 ||
                upT.getLastSampleAveragePacketSize() < 600)) {
            // An uplink run stops below a quarter of its threshold, at packets under 600 bytes, or
            // when the session's echo budget is spent.
            probe.stopUplinkProbing();
            monitorThread.setPhase(MonitorThread.Phase.POST_PROBING);
            updateUplinkThreshold(upT.getMaxSpeed(), probe.getMaxUpSpeed());
        } else if (upT.getRecentAverageSpeed() > 0.0 && downT.getRecentAverageSpeed() == 0.0 &&
                monitorThread.getCurrentPhaseLifetime() >= 1750L &&
                currentSession.echosSent < monitorThread.getCurrentPhaseLifetime() / 1000L) {
            // Uplink-only traffic: send at most one echo per second of phase lifetime.
            probe.sendEcho(0, 0);
        }

        // Instruct probe client not to close probing receiver.
        if (probe.getState() == ProbeClient.DOWNLINKPROBING)
            probe.keepAlive(false);
    }

    void setProbeClientState(int state) { if (!probingDisabled) probe.setState(state); }

    void reconstructProbeClientSocket() {
        if (probingDisabled)
            return;

        try {
            probe.socketReconstruct();
        } catch (SocketException e) {
            Log.w(TAG, "Failed to reconstruct socket:\n" + e.toString());
        }
    }

    void triggerProbeClientReceiver() {
        if (probingDisabled)
            return;

        try {
            probe.triggerReceiver();
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }

    void removeListener(ProbeListener probeListener) { if (!probingDisabled) probe.removeListener(probeListener); }

    void addListener(ProbeListener probeListener) { if (!probingDisabled) probe.addListener(probeListener); }

    void onSessionInit() {
        if (probingDisabled)
            return;

        probe.connect();
        probe.clear();
    }

    private void updateDownlinkThreshold(double downSamplerMax, double probeMax) {
        // The threshold only rises: a sampler maximum of 307,200 gives 204,800, while 60,000 gives
        // 40,000, below the 51,200 base, so the candidate is 51,200. A candidate lower than the
        // current threshold is ignored.
        double newDownlinkScanDynamicThreshold = Math.max(DOWNLINK_SCAN_BASE, downSamplerMax / 1.5);
        if (downlinkScanDynamicThreshold < newDownlinkScanDynamicThreshold) {
            downlinkScanDynamicThreshold = newDownlinkScanDynamicThreshold;
        }
    }

    private void updateUplinkThreshold(double upSamplerMax, double probeMax) {
        double newUplinkScanDynamicThreshold = Math.max(UPLINK_SCAN_BASE, upSamplerMax / 1.5);
        if (uplinkScanDynamicThreshold < newUplinkScanDynamicThreshold) {
            uplinkScanDynamicThreshold = newUplinkScanDynamicThreshold;
        }
    }

    private boolean shouldProbe(SessionLogic currentSession) {
        // Per-session cap: probing starts or continues only until 2,000 probes have been received.
        return currentSession.probesReceived < 2000;
    }

    private boolean shouldEcho(SessionLogic currentSession) {
        // Echoes sent and received share a per-session cap of 2,000.
        return currentSession.echosSent + currentSession.echosReceived < 2000;
    }

    private void downlinkThresholdBackOff(double ratio) {
        // Dividing by 1 + ratio makes the threshold decay geometrically while large-packet traffic
        // is sampled without probing.
        downlinkScanDynamicThreshold = downlinkScanDynamicThreshold / (1.0 + ratio);
    }

    private void uplinkThresholdBackOff(double ratio) {
        uplinkScanDynamicThreshold = uplinkScanDynamicThreshold / (1.0 + ratio);
    }
}
