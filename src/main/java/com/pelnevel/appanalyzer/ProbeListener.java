/*
 * Callbacks for probe traffic events: probes, denied requests, sent and received echoes, bandwidth
 * estimates in each direction with sample counts, and timestamped info updates.
 */
package com.pelnevel.appanalyzer;

interface ProbeListener {
    void onProbeReceived(ProbeClient.Probe probe, int counter);
    void onProbeRequestDenied();
    void onEchoReceived(ProbeClient.Echo echo);
    void onEchoSent(ProbeClient.Echo echo);
    void onDownlinkBandwidthEstimateCalculated(long timeStamp, long bandwidth, int sampleCount);
    void onUplinkBandwidthEstimateCalculated(long timeStamp, long bandwidth, int sampleCount);
    void onInfoUpdate(String key, String value, long timestamp);
}
