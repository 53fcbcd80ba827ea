/*
 * Decides whether the device lacks both mobile data and cellular service and, if so, builds a
 * MissingCoverage record and hands it to the reporter. The record carries the current location and
 * counts of visible and registered cells per generation. Callers feed radio state in through
 * setDataConnectionState and setServiceState, and each value is stamped with monotonic time. They
 * then call reportMissingCoverageIfShould with the current cell list, and state older than 15
 * seconds is treated as not showing an outage. Airplane mode suppresses reporting, and a repeat
 * report for the same rounded location is skipped.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;

import androidx.annotation.RequiresApi;

import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.Q)
class MissingCoverageLogic {
    private static final String TAG = "MissingCoverageLogic";
    private Context context;
    private ILocationLogic locationLogic;
    private Reporter reporter;

    boolean radioOutOfService;
    boolean dataConnected;

    private CellLocation cellLocation;
    private long cellLocationUpdated;

    int missingCoverageCount;

    private int dataConnectionState;
    private int dataConnectionNetworkType;
    private long dataConnectionStateUpdated;

    private int serviceState;
    private long serviceStateUpdated;

    int lastReportedLatitude;
    int lastReportedLongitude;

    MissingCoverageLogic(Context context, ILocationLogic locationLogic, Reporter reporter) {
        this.context = context;
        this.locationLogic = locationLogic;
        this.reporter = reporter;
    }

    /**
     * Stamps the record with wall-clock microseconds and the current static subscriber and network
     * MCC/MNC from NetInfo, then fills the location fields through setLocation, so location must
     * be non-null.
     */
    MissingCoverage createMissingCoverage(String type, Location location) {
        MissingCoverage missingCoverage = new MissingCoverage();
        missingCoverage.timestamp = Time.getDeviceWallClockTimeInMicros();
        missingCoverage.subscriberMCC = NetInfo.subMcc;
        missingCoverage.subscriberMNC = NetInfo.subMnc;
        missingCoverage.networkMCC = NetInfo.netMcc;
        missingCoverage.networkMNC = NetInfo.netMnc;
        missingCoverage.type = type;
        setLocation(missingCoverage, location);
        return missingCoverage;
    }

    void reportNoCells() {
        Log.d(TAG, "Reporting no cells");
        boolean airPlaneModeOn = false;
        if (isAirplaneModeOn()) {
            Log.d(TAG, "Reporting no cells - airplane mode is on");
            airPlaneModeOn = true;
        }
    }

    void reportOutOfService() {
        Log.d(TAG, "Reporting out of service");
        boolean airPlaneModeOn = false;
        if (isAirplaneModeOn()) {
            Log.d(TAG, "Reporting out of service - airplane mode is on");
            airPlaneModeOn = true;
        }
    }

    void reportNoData(boolean voiceAvailable, int cellTech, List<CellInfo> cellInfoList) {
        Log.d(TAG, "Reporting no data - "+
                "voiceAvailable:" + voiceAvailable +
                " cellTech:" + cellTech
        );
        boolean airPlaneModeOn = false;
        if (isAirplaneModeOn()) {
            Log.d(TAG, "Reporting no data - mobile data is off");
            airPlaneModeOn = true;
        }
    }

    @SuppressWarnings("deprecation")
    boolean isAirplaneModeOn() {
        // The airplane-mode flag is read from Settings.System before API 17 and from
        // Settings.Global afterwards; an unset value defaults to 0 and reads as off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;

        } else {
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

        }
    }

    boolean isMobileDataOn() {
        return true;
    }

    /**
     * Expects a non-null location; reportMissingCoverageIfShould only reaches this after its null
     * check on getGoodLocation.
     */
    private MissingCoverage setLocation(MissingCoverage missingCoverage, Location location) {
        missingCoverage.hasLocation = true;
        missingCoverage.latitude = location.getLatitude();
        missingCoverage.longitude = location.getLongitude();
        missingCoverage.locationTime = Time.getLocationWallClockTimeInMicros(location);
        // Absent optional readings use sentinels rather than zero: NEGATIVE_INFINITY for altitude
        // and -1 for vertical accuracy, speed and horizontal accuracy, so a real zero stays
        // distinguishable.
        missingCoverage.altitude = (location.hasAltitude()) ? location.getAltitude() : Double.NEGATIVE_INFINITY;
        // Vertical accuracy only exists from API 26, so the version test comes first and
        // short-circuits before hasVerticalAccuracy is called.
        missingCoverage.altitudeAccuracy = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) ? location.getVerticalAccuracyMeters() : -1f;
        missingCoverage.locationSpeed = (location.hasSpeed()) ? location.getSpeed() : -1.0;
        missingCoverage.locationAccuracy = (location.hasAccuracy()) ? location.getAccuracy() : -1.0f;
        // The tile id is derived from the same latitude and longitude already stored on the
        // record.
        missingCoverage.tileId = Tile.calculateTileId(missingCoverage.latitude, missingCoverage.longitude);
        return missingCoverage;
    }

    /**
     * The timestamp stored here is what the 15-second freshness test in
     * reportMissingCoverageIfShould compares against.
     */
    void setDataConnectionState(int state, int networkType) {
        Log.d(TAG, "Setting data connection state: " + state + " - " + networkType);
        this.dataConnectionState = state;
        this.dataConnectionNetworkType = networkType;
        this.dataConnectionStateUpdated = Time.getMonotonicTimeInMillis();
    }

    /**
     * Like the data connection setter, this records the monotonic update time used for the
     * freshness window.
     */
    void setServiceState(int state) {
        Log.d(TAG, "Setting service state: " + state);
        this.serviceState = state;
        this.serviceStateUpdated = Time.getMonotonicTimeInMillis();
    }

    void setCellLocation(CellLocation cellLocation) {
        this.cellLocation = cellLocation;
        this.cellLocationUpdated = Time.getMonotonicTimeInMillis();
    }

    void reportMissingCoverageIfShould(List<CellInfo> cellInfoList) {
        String type = "NEW";
        Log.d(TAG, "reportMissing coverage called");

        if (isAirplaneModeOn()) return;

        long monotonicTimeNow = Time.getMonotonicTimeInMillis();
        // True only when the data state was updated less than 15000 ms ago, the state is 0 or 3,
        // and the network type is 0. For example, with an update at 100000 ms, a check at 110000
        // ms is fresh, but one at 116000 ms is stale and gives false whatever the state.
        boolean noDataConnection = (monotonicTimeNow - this.dataConnectionStateUpdated) < 15000 && (this.dataConnectionState == 0 || this.dataConnectionState == 3) && this.dataConnectionNetworkType == 0;
        // Same 15000 ms freshness rule, requiring the last service state value to be 1.
        boolean noService = (monotonicTimeNow - this.serviceStateUpdated) < 15000 && this.serviceState == 1;

        if (noDataConnection && noService) {
            Location location = locationLogic.getGoodLocation();
            if (location == null) {
                Log.d(TAG, "No location");
                return;
            }
            double lat = location.getLatitude();
            double lon = location.getLongitude();

            // Multiplying by 10000 and casting truncates toward zero, giving a grid of 0.0001
            // degrees. For example, 52.123456 becomes 521234 and 52.123499 also becomes 521234, so
            // both count as one spot.
            int lastReportedLatitude = (int)(lat*10000);
            int lastReportedLongitude = (int)(lon*10000);

            if (this.lastReportedLatitude == lastReportedLatitude && this.lastReportedLongitude == lastReportedLongitude) {
                // We already reported the missing coverage at this location
                return;
            }
            // The rounded position is stored before the record is built, so a later call at the
            // same spot is skipped even if this report is not delivered.
            this.lastReportedLatitude = lastReportedLatitude;
            this.lastReportedLongitude = lastReportedLongitude;

            MissingCoverage missingCoverage = createMissingCoverage(type, location);
            missingCoverage.outOfService = true;
            missingCoverage.dataAvailable = false;

            // Each cell is counted by its concrete class into the 5G/4G/3G/2G totals, and
            // registered cells are counted again in the registered totals. Cell types other than
            // these four add nothing, and a null list leaves all counts at their initial values.
            if (cellInfoList != null) {
                for (CellInfo cellInfo : cellInfoList) {
                    if (cellInfo instanceof CellInfoNr) {
                        missingCoverage.cells5G += 1;
                        if (cellInfo.isRegistered()) missingCoverage.registeredCells5G += 1;
                    }
                    if (cellInfo instanceof CellInfoLte) {
                        missingCoverage.cells4G += 1;
                        if (cellInfo.isRegistered()) missingCoverage.registeredCells4G += 1;
                    }
                    if (cellInfo instanceof CellInfoWcdma) {
                        missingCoverage.cells3G += 1;
                        if (cellInfo.isRegistered()) missingCoverage.registeredCells3G += 1;
                    }
                    if (cellInfo instanceof CellInfoGsm) {
                        missingCoverage.cells2G += 1;
                        if (cellInfo.isRegistered()) missingCoverage.registeredCells2G += 1;
                    }
                }
            }

            Log.d(TAG, "Reporting missing coverage:\n" + missingCoverage.toString());

            this.reporter.report(missingCoverage);

        }
        else {
            Log.d(TAG, "noDataConnection: " + noDataConnection + ", noService: " + noService);
        }
    }

}
