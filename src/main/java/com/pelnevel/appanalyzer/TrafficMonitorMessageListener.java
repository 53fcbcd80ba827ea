/*
 * Callback contract receiving one capacity measurement plus a short direction value.
 */
package com.pelnevel.appanalyzer;

public interface TrafficMonitorMessageListener {
    void onResult(CapacityMeasurement measurement, short direction);
}
