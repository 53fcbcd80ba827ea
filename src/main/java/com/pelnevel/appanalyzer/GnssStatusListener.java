/*
 * Gathers per-session carrier-to-noise density (C/N0) and satellite visibility from GnssStatus
 * updates for GPS and Galileo. On each update, every satellite with a positive C/N0 feeds the
 * all-satellites average, and its svid is added to a list of distinct satellites seen. Satellites
 * used in the fix are also added to a second list, and their positive C/N0 feeds the fix average
 * and the maximum. onSessionEnd writes the averages and the two distinct counts into the shared
 * Gnss records; GnssLogic checks satelliteCountAll before reporting. onSessionStart must come
 * first, or updates are ignored.
 */
package com.pelnevel.appanalyzer;

import android.location.GnssStatus;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.N)
public class GnssStatusListener extends GnssStatus.Callback {
    private boolean session;

    private double sessionGpsCn0DbHzSum;
    private int sessionGpsCn0DbHzCount;
    private double sessionGpsFixCn0DbHzSum;
    private int sessionGpsFixCn0DbHzCount;
    /**
     * These satellite lists are static, so every instance shares them, and each construction
     * replaces them with new empty lists.
     */
    private static List<Integer> sessionGpsSatellites;
    private static List<Integer> sessionGpsSatellitesInFix;
    private Gnss sessionGpsGnss;

    private static List<Integer> sessionGalileoSatellites;
    private static List<Integer> sessionGalileoSatellitesInFix;
    private double sessionGalileoCn0DbHzSum;
    private int sessionGalileoCn0DbHzCount;
    private double sessionGalileoFixCn0DbHzSum;
    private int sessionGalileoFixCn0DbHzCount;
    private Gnss sessionGalileoGnss;

    int sessionGpsSatelliteCount;
    int sessionGalileoSatelliteCount;
    int sessionGpsSatelliteFixCount;
    int sessionGalileoSatelliteFixCount;
    private Gnss periodicalGnss;

    private static final String TAG = "GnssStatusListener";

    GnssStatusListener(Gnss sessionGpsGnss, Gnss sessionGalileoGnss, Gnss periodicalGnss) {
        this.sessionGpsGnss = sessionGpsGnss;
        this.sessionGalileoGnss = sessionGalileoGnss;
        this.periodicalGnss = periodicalGnss;
        sessionGpsSatellites = new ArrayList<Integer>();
        sessionGpsSatellitesInFix = new ArrayList<Integer>();
        sessionGalileoSatellites = new ArrayList<Integer>();
        sessionGalileoSatellitesInFix = new ArrayList<Integer>();
    }
    @Override
    public void onStarted() {
        super.onStarted();
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    @Override
    public void onFirstFix(int ttffMillis) {
        super.onFirstFix(ttffMillis);
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        // Checked before anything else, so updates outside a session cost almost nothing and
        // change no state.
        if (!session) {
            return;
        }
        super.onSatelliteStatusChanged(status);
            int statusCount = status.getSatelliteCount();
            int svid;
            double cn0dbHz;
            // Averages are taken per sample, not per satellite. If satellite A reports 30 in two
            // updates and satellite B reports 40 once, avgCn0DbHzAll is (30 + 30 + 40) / 3 ≈ 33.3.
            for (int i = 0; i < statusCount; i++) {
                if ((GnssStatus.CONSTELLATION_GPS == status.getConstellationType(i))) {
                    svid = status.getSvid(i);
                    cn0dbHz = status.getCn0DbHz(i);
                    // A C/N0 of 0 or below is left out of the averages, but the satellite is still
                    // counted among those seen.
                    if (cn0dbHz > 0) {
                        sessionGpsCn0DbHzSum += cn0dbHz;
                        sessionGpsCn0DbHzCount++;
                    }
                        // Runs for every GPS entry before the fix check, so each svid used in the
                        // fix is also in the seen list, and satelliteCount can never exceed
                        // satelliteCountAll.
                        if (!sessionGpsSatellites.contains(svid)) {
                            sessionGpsSatellites.add(svid);
                        }
                        if (status.usedInFix(i)) {
                            if (!sessionGpsSatellitesInFix.contains(svid)) {
                                sessionGpsSatellitesInFix.add(svid);
                            }
                            if (cn0dbHz > 0) {
                                sessionGpsFixCn0DbHzSum += cn0dbHz;
                                sessionGpsFixCn0DbHzCount++;

                                // The maximum comes only from satellites used in the fix with a
                                // positive C/N0, starting from negative infinity.
                                if (cn0dbHz > sessionGpsGnss.maxCn0DbHz)
                                    sessionGpsGnss.maxCn0DbHz = cn0dbHz;
                            }
                        }
                }
                // Same bookkeeping for Galileo, into its own sums, lists and record.
                if ((GnssStatus.CONSTELLATION_GALILEO == status.getConstellationType(i))) {
                    svid = status.getSvid(i);
                    cn0dbHz = status.getCn0DbHz(i);
                    if (cn0dbHz > 0) {
                        sessionGalileoCn0DbHzSum += cn0dbHz;
                        sessionGalileoCn0DbHzCount++;
                    }
                        if (!sessionGalileoSatellites.contains(svid)) {
                            sessionGalileoSatellites.add(svid);
                        }
                        if (status.usedInFix(i)) {
                            if (!sessionGalileoSatellitesInFix.contains(svid)) {
                                sessionGalileoSatellitesInFix.add(svid);
                            }
                            if (cn0dbHz > 0) {
                                sessionGalileoFixCn0DbHzSum += cn0dbHz;
                                sessionGalileoFixCn0DbHzCount++;

                                if (cn0dbHz > sessionGalileoGnss.maxCn0DbHz)
                                    sessionGalileoGnss.maxCn0DbHz = cn0dbHz;
                            }
                        }
                }
            }
        }

    /**
     * Also puts the sentinels back into the shared records, so a session that gets no updates ends
     * with negative infinity for all three C/N0 fields.
     */
    void onSessionStart() {
        sessionGpsSatellites.clear();
        sessionGpsSatellitesInFix.clear();
        sessionGpsCn0DbHzSum = 0.0;
        sessionGpsCn0DbHzCount = 0;
        sessionGpsGnss.avgCn0DbHzAll = Double.NEGATIVE_INFINITY;
        sessionGpsFixCn0DbHzSum = 0.0;
        sessionGpsFixCn0DbHzCount = 0;
        sessionGpsGnss.avgCn0DbHz = Double.NEGATIVE_INFINITY;
        sessionGpsGnss.maxCn0DbHz = Double.NEGATIVE_INFINITY;
        sessionGpsSatelliteCount = -1;
        sessionGpsSatelliteFixCount = -1;
        sessionGalileoSatellites.clear();
        sessionGalileoSatellitesInFix.clear();
        sessionGalileoCn0DbHzSum = 0.0;
        sessionGalileoCn0DbHzCount = 0;
        sessionGalileoGnss.avgCn0DbHzAll = Double.NEGATIVE_INFINITY;
        sessionGalileoFixCn0DbHzSum = 0.0;
        sessionGalileoFixCn0DbHzCount = 0;
        sessionGalileoGnss.avgCn0DbHz = Double.NEGATIVE_INFINITY;
        sessionGalileoGnss.maxCn0DbHz = Double.NEGATIVE_INFINITY;
        sessionGalileoSatelliteCount = -1;
        sessionGalileoSatelliteFixCount = -1;
        session = true;

    }

    /**
     * Does nothing unless a session is open, so a second call cannot overwrite the values with
     * those of a cleared state.
     */
    void onSessionEnd() {
        if (!session) {
            return;
        }
        session = false;
        // A count of zero gives negative infinity instead of 0/0. Example: fix samples 35 and 45
        // give avgCn0DbHz 40.
        sessionGpsGnss.avgCn0DbHzAll = sessionGpsCn0DbHzCount > 0 ? sessionGpsCn0DbHzSum / sessionGpsCn0DbHzCount : Double.NEGATIVE_INFINITY;
        sessionGpsGnss.avgCn0DbHz = sessionGpsFixCn0DbHzCount > 0 ? sessionGpsFixCn0DbHzSum / sessionGpsFixCn0DbHzCount : Double.NEGATIVE_INFINITY;
        // Distinct satellites seen at all versus distinct satellites used in the fix. An empty
        // session gives 0, which stops GnssLogic from reporting it.
        sessionGpsGnss.satelliteCountAll = sessionGpsSatellites.size();
        sessionGpsGnss.satelliteCount = sessionGpsSatellitesInFix.size();
        sessionGalileoGnss.avgCn0DbHzAll = sessionGalileoCn0DbHzCount > 0 ? sessionGalileoCn0DbHzSum / sessionGalileoCn0DbHzCount : Double.NEGATIVE_INFINITY;
        sessionGalileoGnss.avgCn0DbHz = sessionGalileoFixCn0DbHzCount > 0 ? sessionGalileoFixCn0DbHzSum / sessionGalileoFixCn0DbHzCount : Double.NEGATIVE_INFINITY;
        sessionGalileoGnss.satelliteCountAll = sessionGalileoSatellites.size();
        sessionGalileoGnss.satelliteCount = sessionGalileoSatellitesInFix.size();

    }
}
