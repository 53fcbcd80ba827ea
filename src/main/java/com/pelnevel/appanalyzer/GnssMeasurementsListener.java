/*
 * Gathers automatic gain control (AGC) levels from raw GNSS measurement events for GPS and Galileo
 * during one session. Minimum and maximum are written straight into the shared Gnss records as
 * each sample arrives. Sum, count and the full sample list are kept here until onSessionEnd turns
 * them into mean and variance. Events are ignored unless onSessionStart was called after the last
 * onSessionEnd. Calling onSessionEnd(false) stops collection without writing the mean or variance.
 */
package com.pelnevel.appanalyzer;

import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.N)
public class GnssMeasurementsListener extends GnssMeasurementsEvent.Callback {
    /**
     * Gate for incoming events; only onSessionStart sets it and only onSessionEnd clears it.
     */
    private boolean session = false;

    private double sessionGpsAgcLevelDbSum = 0.0;
    private int sessionGpsAgcLevelDbCount = 0;
    private double sessionGpsCn0DbHzSum = 0.0;
    private int sessionGpsCn0DbHzCount = 0;
    /**
     * Every sample is kept, not just a running sum, because variance needs a second pass over the
     * samples once the mean is known.
     */
    private List<Double> sessionGpsAgcLevelDbs = new ArrayList<Double>();
    private List<Integer> sessionGpsSatellites = new ArrayList<Integer>();
    private Gnss sessionGpsGnss;


    private double sessionGalileoAgcLevelDbSum = 0.0;
    private int sessionGalileoAgcLevelDbCount = 0;
    private double sessionGalileoCn0DbHzSum = 0.0;
    private int sessionGalileoCn0DbHzCount = 0;
    private List<Double> sessionGalileoAgcLevelDbs = new ArrayList<Double>();
    private List<Integer> sessionGalileoSatellites = new ArrayList<Integer>();
    private Gnss sessionGalileoGnss;

    private Gnss periodicalGnss;
    private static final String TAG = "GnssMeasurementsListener";

    GnssMeasurementsListener(Gnss sessionGpsGnss, Gnss sessionGalileoGnss, Gnss periodicalGnss) {
        this.sessionGpsGnss = sessionGpsGnss;
        this.sessionGalileoGnss = sessionGalileoGnss;
        this.periodicalGnss = periodicalGnss;
    }

    @Override
    public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
        super.onGnssMeasurementsReceived(event);
        if (!session) {
            return;
        }
        Collection<GnssMeasurement> gnssMeasurements = event.getMeasurements();
        Time.getWallClockTimeInMillis();
        int svid;
        double agcLevelDb;
        // Only the first AGC level of each event is recorded
        boolean agcDbRecorded = false;
        for (GnssMeasurement gnssMeasurement : gnssMeasurements) {

            if (GnssStatus.CONSTELLATION_GPS == gnssMeasurement.getConstellationType()) {
                svid = gnssMeasurement.getSvid();
                // A linear search on the list keeps each svid once per session.
                if (!sessionGpsSatellites.contains(svid)) {
                    sessionGpsSatellites.add(svid);
                }
                // agcDbRecorded is shared by the GPS and Galileo branches, so an event's single
                // AGC sample goes to whichever constellation's AGC-bearing measurement comes
                // first, and the other constellation gets nothing from that event.
                // hasAutomaticGainControlLevelDb needs API 26, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && gnssMeasurement.hasAutomaticGainControlLevelDb() && !agcDbRecorded) {
                    agcDbRecorded = true;
                    agcLevelDb = gnssMeasurement.getAutomaticGainControlLevelDb();
                    // Compares against the sentinels set by Gnss.reset, so the first sample of a
                    // session sets both the minimum and the maximum.
                    if (agcLevelDb < sessionGpsGnss.minAgcLevelDb)
                        sessionGpsGnss.minAgcLevelDb = agcLevelDb;
                    if (agcLevelDb > sessionGpsGnss.maxAgcLevelDb)
                        sessionGpsGnss.maxAgcLevelDb = agcLevelDb;
                    // The sum and count feed the mean at session end; the count also guards that
                    // division.
                    sessionGpsAgcLevelDbSum += agcLevelDb;
                    sessionGpsAgcLevelDbCount++;
                    sessionGpsAgcLevelDbs.add(agcLevelDb);
                }
            }
            // Written as a separate if rather than else-if, but a measurement has one
            // constellation type, so at most one branch runs.
            if (GnssStatus.CONSTELLATION_GALILEO == gnssMeasurement.getConstellationType()) {
                svid = gnssMeasurement.getSvid();
                if (!sessionGalileoSatellites.contains(svid)) {
                    sessionGalileoSatellites.add(svid);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && gnssMeasurement.hasAutomaticGainControlLevelDb() && !agcDbRecorded) {
                    agcDbRecorded = true;
                    agcLevelDb = gnssMeasurement.getAutomaticGainControlLevelDb();
                    if (agcLevelDb < sessionGalileoGnss.minAgcLevelDb)
                        sessionGalileoGnss.minAgcLevelDb = agcLevelDb;
                    if (agcLevelDb > sessionGalileoGnss.maxAgcLevelDb)
                        sessionGalileoGnss.maxAgcLevelDb = agcLevelDb;
                    sessionGalileoAgcLevelDbSum += agcLevelDb;
                    sessionGalileoAgcLevelDbCount++;
                    sessionGalileoAgcLevelDbs.add(agcLevelDb);
                }
            }
        }
    }

    @Override
    public void onStatusChanged(int status) {
        super.onStatusChanged(status);
    }

    /**
     * Must run before any data is wanted. session is set last, after every accumulator is cleared.
     */
    void onSessionStart() {
        sessionGpsAgcLevelDbSum = 0.0;
        sessionGpsAgcLevelDbCount = 0;
        sessionGpsCn0DbHzSum = 0.0;
        sessionGpsCn0DbHzCount = 0;
        sessionGpsAgcLevelDbs.clear();
        sessionGpsSatellites.clear();
        sessionGalileoAgcLevelDbSum = 0.0;
        sessionGalileoAgcLevelDbCount = 0;
        sessionGalileoCn0DbHzSum = 0.0;
        sessionGalileoCn0DbHzCount = 0;
        sessionGalileoAgcLevelDbs.clear();
        sessionGalileoSatellites.clear();
        session = true;
    }

    void onPeriodicalStart() {
    }

    /**
     * Clears the flag before checking calculateValues, so later events are ignored either way.
     * Collected samples stay in place until the next onSessionStart.
     */
    void onSessionEnd(boolean calculateValues) {
        if (!session) {
            return;
        }
        session = false;
        if (!calculateValues) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The count guard avoids 0/0 = NaN; a constellation with no samples keeps negative
            // infinity for both mean and variance.
            if (sessionGpsAgcLevelDbCount > 0) {
                sessionGpsGnss.avgAgcLevelDb = sessionGpsAgcLevelDbSum / sessionGpsAgcLevelDbCount;
                sessionGpsGnss.agcLevelDbVariance = calculateAgcVariance(sessionGpsGnss.avgAgcLevelDb, sessionGpsAgcLevelDbs);
            }
            if (sessionGalileoAgcLevelDbCount > 0) {
                sessionGalileoGnss.avgAgcLevelDb = sessionGalileoAgcLevelDbSum / sessionGalileoAgcLevelDbCount;
                sessionGalileoGnss.agcLevelDbVariance = calculateAgcVariance(sessionGalileoGnss.avgAgcLevelDb, sessionGalileoAgcLevelDbs);
            }
        }
    }

    // Population variance; fewer than 5 samples gives negative infinity
    private Double calculateAgcVariance(double avgAgcLevelDb, List<Double> agcLevelDbs) {
        // The caller passes the mean of this same list. Example: samples 1, 2, 3, 4, 5 with mean 3
        // give squared deviations 4, 1, 0, 1, 4; their sum 10 divided by 5 is 2.
        if (agcLevelDbs.size() < 5) {
            return Double.NEGATIVE_INFINITY;
        }
        double agcDbSum = 0;
        int agcDbCount = 0;
        Iterator<Double> iterator = agcLevelDbs.iterator();
        while (iterator.hasNext()) {
            agcDbSum += Math.pow(iterator.next() - avgAgcLevelDb, 2);
            agcDbCount++;
        }
        return agcDbSum / agcDbCount;
    }

    /**
     * Sets satelliteCount to the number of distinct svids in the given list.
     */
    private void calculateSatelliteCounts(List<Integer> sessionSatellites, Gnss gnss) {
        gnss.satelliteCount = sessionSatellites.size();
    }
}
