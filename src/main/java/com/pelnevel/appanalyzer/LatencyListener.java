package com.pelnevel.appanalyzer;

/**
 * Interface that allows the user to listen to latency events
 */
public interface LatencyListener {
    /**
     * Called when the IP address of the target server is resolved
     *
     * @param address address of the server the latency is measured with
     */
    void onIPAddressResolved(String address);

    /**
     * Called on each pong received
     *
     * @param latency the measured latency
     * @param number  number of the currently sent ping
     */
    void onMeasurement(double latency, int number);

    /**
     * Callback containing result of the measurement.
     *
     * @param result containing latency and loss values and the error, if any
     */
    void onResult(LatencyResult result);
}
