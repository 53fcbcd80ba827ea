/*
 * Report record for one period of host activity, holding identifiers, start location and tile,
 * wall-clock start and monotonic duration. reset sets the per-activity fields back to -1 and keeps
 * the device and application ids.
 */
package com.pelnevel.appanalyzer;

class HostActivity implements Report {

    int hostActivityId;
    int deviceId;
    int installationNumber;
    int hostApplicationId;
    double latitude;
    double longitude;
    long tileId;
    long timeStamp;
    long duration;
    long startedMonotonic;


    HostActivity() {
        reset();
    }

    void reset() {
        hostActivityId = -1;
        timeStamp = -1;
        duration = -1;
        latitude = -1;
        longitude = -1;
        tileId = -1;
    }

    @Override
    public String getType() {
        return "host_activity";
    }

}
