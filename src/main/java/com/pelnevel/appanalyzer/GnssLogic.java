/*
 * Ties Android GNSS callbacks to the app's session lifecycle. All of its state is static, so the
 * objects made by the most recent constructor are the ones every static call uses. The constructor
 * creates three Gnss records and gives the same objects to both listeners: the measurements
 * listener fills the AGC fields and the status listener fills C/N0 and satellite counts.
 * onSessionStart resets the records and registers both callbacks. onSessionEnd unregisters them,
 * has each listener finalize its values, timestamps the records and reports each one that saw at
 * least one satellite.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.RequiresApi;

class GnssLogic {

    private static LocationManager locationManager;
    private static boolean initialized = false;
    private static boolean session = false;
    private static Gnss sessionGpsGnss;
    private static Gnss sessionGalileoGnss;
    private static Gnss periodicalGnss;

    private static Reporter reporter;
    private static final String TAG = "GnssLogic";
    private static GnssMeasurementsListener gnssMeasurementsListener;
    private static GnssStatusListener gnssStatusListener;
    private static Handler handler;

    GnssLogic(Context context, Reporter mReporter, Handler mHandler) {
        // Below API 24 initialized stays false, so onSessionStart and onSessionEnd do nothing
        // beyond the AGC variance clear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            handler = mHandler;
            reporter = mReporter;
            sessionGpsGnss = new Gnss("GPS");
            sessionGalileoGnss = new Gnss("Galileo");
            periodicalGnss = new Gnss("GPS");
            gnssMeasurementsListener = new GnssMeasurementsListener(sessionGpsGnss, sessionGalileoGnss, periodicalGnss);
            // Both listeners hold the very same Gnss objects, so whatever either one writes is
            // part of the single record reported at session end.
            gnssStatusListener = new GnssStatusListener(sessionGpsGnss, sessionGalileoGnss, periodicalGnss);
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            initialized = true;
            Log.d(TAG, "GNSS data will be recorded " + Build.VERSION.SDK_INT);
        } else {
            Log.d(TAG, "GNSS data disabled " + Build.VERSION.SDK_INT);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    static void onSessionStart(int sessionNumber) {
        // Runs before the initialized and session checks, so it happens on every call, including
        // repeated starts.
        NotificationLogic.clearAgcVariance();
        if (initialized && !session) {
            // Clears the last session's statistics, so a session that gets no samples ends with
            // the sentinels in place.
            sessionGpsGnss.reset();
            sessionGpsGnss.sessionNumber = sessionNumber;
            sessionGalileoGnss.reset();
            sessionGalileoGnss.sessionNumber = sessionNumber;
            try {
                // Set before registering, so even when registration throws SecurityException a
                // later onSessionEnd still runs its unregister path. In that case the listeners
                // were never started: their ends return early and satelliteCountAll stays -1, so
                // nothing is reported.
                session = true;
                locationManager.registerGnssMeasurementsCallback(gnssMeasurementsListener);
                locationManager.registerGnssStatusCallback(gnssStatusListener, handler);
                // Listener accumulators are reset only after registration; until each listener's
                // own flag is set, its callbacks drop incoming data.
                gnssMeasurementsListener.onSessionStart();
                gnssStatusListener.onSessionStart();
            } catch (SecurityException exception) {
                Log.w(TAG, exception.toString());
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    static void onSessionEnd(boolean calculateValues) {
        if (initialized && session) {
            try {
                // Any exception from unregistering is only logged, so the listeners still finalize
                // and the session flag is still cleared.
                locationManager.unregisterGnssMeasurementsCallback(gnssMeasurementsListener);
                locationManager.unregisterGnssStatusCallback(gnssStatusListener);
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
            // Listeners must finalize before the checks below, because the status listener is what
            // sets satelliteCountAll.
            gnssMeasurementsListener.onSessionEnd(calculateValues);
            gnssStatusListener.onSessionEnd();
            sessionGpsGnss.timestamp = Time.getWallClockTimeInMicros();
            sessionGalileoGnss.timestamp = Time.getWallClockTimeInMicros();
            // satelliteCountAll is -1 after reset and becomes 0 or more only when the status
            // listener ends its session, so only a constellation that was actually seen gets
            // reported.
            if (sessionGpsGnss.satelliteCountAll > 0 && calculateValues) {
                reporter.report(sessionGpsGnss);
            }
            if (sessionGalileoGnss.satelliteCountAll > 0 && calculateValues) {
                reporter.report(sessionGalileoGnss);
            }
            session = false;
        }
    }
}
