/*
 * Declares data fields only: network details, speed and signal-strength histories, connection
 * checks, device and battery state, a rating and a location. It has no methods, and nothing shown
 * sets its fields, so they keep Java defaults, with null lists.
 */
package com.pelnevel.appanalyzer;

import java.util.List;

public class SelfHelpReport {

    private class MobileNet {
        String subscriberMnc;
        String subscriberMcc;
        String simOperatorName;
        String networkMcc;
        String networkMnc;

        String tech;
        int band;

        String ipAddress;
        int RSRP;
        int RSRQ;
    }

    private class WifiNet {
        String SSID;
        double band;
        double publicIp;
        double gatewayIp;
        double maxSpeed;
        double localNetSpeed;

        String SignalStrength;

    }

    /**
     * These nested classes are inner, not static, so each instance needs an enclosing
     * SelfHelpReport.
     */
    public class SpeedSample {
    }
    public class SignalStrengthSample {
        double signalStrength;
        double cellTech;
    }

    List<SpeedSample> speedHistory;

    List<SignalStrengthSample> signalStrengthHistory;

    boolean connection;
    boolean noNetwork;
    boolean dns;

    double dlConstrainedSpeed;
    double ulConstrainedSpeed;

    String vendor;
    String model;
    String androidVersion;
    double signalStrength;
    double batteryLevel;
    boolean charging;

    int rating;
    private int netPromoterScore;


    double latitude;
    double longitude;
    double locationAccuracy;


}
