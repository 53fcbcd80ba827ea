/*
 * Tracks device location through the platform LocationManager, keeping a short list of recent
 * fixes and picking one on demand. start registers a passive listener, requestLocationUpdate
 * switches to a single active GPS or network request when the newest fix is stale, and
 * onLocationChanged stores each fix and drops back to passive mode. The getGood* methods copy the
 * shared history under its lock and walk it newest first, stopping at the first fix outside a
 * freshness window. mode records which registration is live, so registration must go through
 * start, stop and the request methods.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

class LocationLogicLegacy implements LocationListener, ILocationLogic {

    private static final String TAG = "LocLogicLegacy";
    private static final String GPS_PROVIDER = LocationManager.GPS_PROVIDER;
    private static final String NETWORK_PROVIDER = LocationManager.NETWORK_PROVIDER;
    /**
     * Same string as the platform passive provider; with it the listener receives fixes that other
     * requests produce, without starting a provider itself.
     */
    private static final String PASSIVE_PROVIDER = "passive";
    /**
     * Minimum interval in milliseconds and minimum distance in metres passed to
     * requestLocationUpdates; a distance of 0 applies no distance filter.
     */
    private static final int MIN_TIME = 5000;
    private static final int MIN_DISTANCE = 0;
    private LocationManager locationManager;
    private boolean started = false;
    private String provider;
    /**
     * Static, so every instance shares one history, ordered oldest to newest, capped at 10 in
     * onLocationChanged, and every access is synchronized on the list itself.
     */
    private static final List<Location> locationHistory = new ArrayList<Location>();
    /**
     * Monotonic time of the last active request, on the Time.getMonotonicTimeInMicros scale, used
     * to throttle repeat active requests.
     */
    private long lastLocationRequestTime = 0;
    /**
     * Wall-clock time of the last active request, returned by getLocationRequestTime; stays 0
     * until the first active request.
     */
    private long lastLocationRequestWallClockTime = 0;
    private long lastLocationUpdateTime = 0;
    /**
     * Which registration is live: PASSIVE, ACTIVE, or null before start and after stop.
     */
    private Mode mode;

    private enum Mode {
        PASSIVE, ACTIVE
    }

    LocationLogicLegacy(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean start() {

        // Repeated calls are no-ops while started; started only becomes true when passive
        // registration succeeds, so a refused permission leaves it false.
        if (started) {
            return true;
        }
        Log.d(TAG, "Location logic started");
        started = requestPassiveLocationMode();
        return started;
    }

    @Override
    public void stop() {
        started = false;
        // Clearing mode after removing updates makes the next start register again instead of
        // taking the early return in requestPassiveLocationMode.
        locationManager.removeUpdates(this);
        mode = null;
    }

    @Override
    public void requestLocationUpdate() {
        Log.d(TAG, "Requesting location update");
        Location lastKnownLocation = null;
        // Only the newest fix is checked; an empty history always leads to an active request.
        synchronized (locationHistory) {
            if (locationHistory.size() > 0) {
                lastKnownLocation = locationHistory.get(locationHistory.size() - 1);
            }
        }
        if (lastKnownLocation != null) {
            long currentTime = Time.getMonotonicTimeInMillis();
            // Dividing by 1000 puts both times in milliseconds before comparing with
            // InternalSettings.locationUpdateFrequency. Example: with a frequency of 60000, a fix
            // 90000 ms old triggers a request and one 30000 ms old does not.
            long locationTime = Time.getLocationMonotonicTimeInMicros(lastKnownLocation) / 1000;
            if (currentTime - locationTime > InternalSettings.locationUpdateFrequency) {
                Log.d(TAG, "No fresh location found, requesting update");
                requestSingleActiveLocation();
            }
        } else {
            Log.d(TAG, "No fresh location found, requesting update");
            requestSingleActiveLocation();
        }
    }

    @Override
    public void requestLocationUpdate(boolean force) {
        // force is ignored; freshness is checked the same way either way.
        requestLocationUpdate();
    }

    @Override
    public Location getGoodLocation() {
        Log.d(TAG, "trying to get good location");
        Location satisfyingLocation = null;
        long timeNowNanos = Time.getMonotonicTimeInMicros();
        List<Location> history;
        synchronized (locationHistory) {
            // Copying under the lock lets the walk run without holding it; the copy holds the same
            // Location objects, so setTime below also changes the entry kept in history.
            history = new ArrayList<Location>(locationHistory);
        }
        //get the last acceptable location
        for (int i = history.size() - 1; i > -1; i--) {
            // Walks newest to oldest. Example with A (accuracy 20), B (50), C (30), C newest: C
            // becomes the candidate, B is passed over as less accurate, and A at 20 <= 30 replaces
            // it and ends the walk. Fixes without accuracy on either side are passed over.
            Location orig = history.get(i);
            // The cut-off of 120000000 is on the same clock scale as each fix's time; the first
            // fix past it ends the walk and leaves older entries unexamined.
            if (timeNowNanos - Time.getLocationMonotonicTimeInMicros(orig) > 120000000L) {
                Log.d(TAG, "No fresh enough location available");
                break;
            }
            if (satisfyingLocation == null) {
                satisfyingLocation = orig;
                continue;
            }
            if (orig.hasAccuracy() && satisfyingLocation.hasAccuracy()) {
                //if the age is tolerable and the accuracy is better - this is good
                if (orig.getAccuracy() <= satisfyingLocation.getAccuracy()) {
                    satisfyingLocation = orig;
                    break;
                }
            }
        }
        if (satisfyingLocation != null) {
            String satProvider = satisfyingLocation.getProvider();
            // Fixes from any provider other than GPS, or with no provider, get their time
            // rewritten from Time.getLocationWallClockTimeInMillis before being returned.
            if (satisfyingLocation.getProvider() == null || !satProvider.equals(GPS_PROVIDER)) {
                satisfyingLocation.setTime(Time.getLocationWallClockTimeInMillis(satisfyingLocation));
            }
        }
        return satisfyingLocation;
    }

    @Override
    public Location getLastKnownLocation() {
        // Returns the newest fix whatever its age, or null before any fix arrives; the time
        // rewrite mutates the stored entry while the lock is held.
        synchronized (locationHistory) {
            if (locationHistory.size() > 0) {
                Location satisfyingLocation = locationHistory.get(locationHistory.size() - 1);
                String satProvider = satisfyingLocation.getProvider();
                if (satisfyingLocation.getProvider() == null || !satProvider.equals(GPS_PROVIDER)) {
                    satisfyingLocation.setTime(Time.getLocationWallClockTimeInMillis(satisfyingLocation));
                }
                return satisfyingLocation;
            }
        }
        return null;
    }

    @Override
    public Location getGoodSessionLocation(long sessionStartedWallclock, long sessionDuration) {
        Log.d(TAG, "trying to get good location");
        Location satisfyingLocation = null;
        List<Location> history;
        synchronized (locationHistory) {
            history = new ArrayList<Location>(locationHistory);
        }
        //get the last acceptable location
        for (int i = history.size() - 1; i > -1; i--) {
            Location orig = history.get(i);
            long locationTimeWallClock = Time.getLocationWallClockTimeInMicros(orig);
            // The walk stops only for a fix more than 120000000 before session start that also
            // lies before session end. Example: start 1000000000, a fix at 800000000 ends the
            // walk, one at 900000000 stays a candidate; fixes after the session end never stop it.
            if (sessionStartedWallclock - locationTimeWallClock > 120000000L &&
                    locationTimeWallClock < sessionStartedWallclock + sessionDuration) {
                Log.d(TAG, "No fresh enough location available");
                break;
            }
            if (satisfyingLocation == null) {
                satisfyingLocation = orig;
                continue;
            }
            if (orig.hasAccuracy() && satisfyingLocation.hasAccuracy()) {
                //if the age is tolerable and the accuracy is better - this is good
                if (orig.getAccuracy() <= satisfyingLocation.getAccuracy()) {
                    satisfyingLocation = orig;
                    break;
                }
            }
        }

        if (satisfyingLocation != null) {
            String satProvider = satisfyingLocation.getProvider();
            if (satisfyingLocation.getProvider() == null || !satProvider.equals(GPS_PROVIDER)) {
                satisfyingLocation.setTime(Time.getLocationWallClockTimeInMillis(satisfyingLocation));
            }
        }
        return satisfyingLocation;
    }

    @Override
    public Location getGoodRadioLocation(long timestamp) {
        Location satisfyingLocation = null;
        List<Location> history;
        synchronized (locationHistory) {
            history = new ArrayList<Location>(locationHistory);
        }
        for (int i = history.size() - 1; i > -1; i--) {
            Location orig = history.get(i);
            long locationTime = Time.getLocationWallClockTimeInMicros(orig);
            // Same rule as the session search with timestamp as both start and end: a fix more
            // than 120000000 before timestamp ends the walk, while later fixes stay candidates.
            if (timestamp - locationTime > 120000000L &&
                    locationTime < timestamp) {
                Log.d(TAG, "No fresh enough location available");
                break;
            }
            if (satisfyingLocation == null) {
                satisfyingLocation = orig;
                continue;
            }
            if (orig.hasAccuracy() && satisfyingLocation.hasAccuracy()) {
                //if the age is tolerable and the accuracy is better - this is good
                if (orig.getAccuracy() <= satisfyingLocation.getAccuracy()) {
                    satisfyingLocation = orig;
                    break;
                }
            }
        }

        if (satisfyingLocation != null) {
            String satProvider = satisfyingLocation.getProvider();
            if (satisfyingLocation.getProvider() == null || !satProvider.equals(GPS_PROVIDER)) {
                satisfyingLocation.setTime(Time.getLocationWallClockTimeInMillis(satisfyingLocation));
            }
        }
        return satisfyingLocation;
    }

    @Override
    public long getLocationRequestTime() {
        return lastLocationRequestWallClockTime;
    }

    /**
     * Package-private so other classes can return to passive listening; returns true without
     * re-registering when already passive.
     */
    boolean requestPassiveLocationMode() {
        if (mode == Mode.PASSIVE) {
            return true;
        }
        try {
            // Removing first keeps one registration for this listener, replacing an active one.
            locationManager.removeUpdates(this);
            locationManager.requestLocationUpdates(
                    PASSIVE_PROVIDER,
                    MIN_TIME,
                    MIN_DISTANCE, this);
            mode = Mode.PASSIVE;
            Log.d(TAG, "Updates location passively");
            return true;
        } catch (SecurityException ignore) {
            // A SecurityException, as when location permission is not granted, leaves mode
            // unchanged and makes start report failure.
            return false;
        }
    }

    private void requestSingleActiveLocation() {
        // While an active request is outstanding, another within 5000000 on the monotonic micro
        // clock is dropped.
        if (mode == Mode.ACTIVE && Time.getMonotonicTimeInMicros() - lastLocationRequestTime < 5000000) {
            //an active request was made recently
            return;
        }
        Log.d(TAG, "Requesting active location");
        // With both providers enabled the choice alternates: provider null or NETWORK gives GPS,
        // and once provider is GPS the first test fails and NETWORK wins, so requests go GPS,
        // NETWORK, GPS. With one enabled that one is used; with none, nothing is requested and
        // mode stays as it was.
        if (locationManager.isProviderEnabled(GPS_PROVIDER) && (provider == null || provider.equals(NETWORK_PROVIDER))) {
            provider = GPS_PROVIDER;
        } else if (locationManager.isProviderEnabled(NETWORK_PROVIDER)) {
            provider = NETWORK_PROVIDER;
        } else if (locationManager.isProviderEnabled(GPS_PROVIDER)) {
            provider = GPS_PROVIDER;
        } else {
            Log.d(TAG, "No active location providers enabled");
            return;
        }
        Log.d(TAG, provider);
        try {
            // Mode and request times are set before registering, so the throttle above also covers
            // a request that then throws SecurityException.
            lastLocationRequestTime = Time.getMonotonicTimeInMicros();
            lastLocationRequestWallClockTime = Time.getWallClockTimeInMicros();
            mode = Mode.ACTIVE;
            // Removing the passive registration leaves only the chosen provider delivering fixes
            // until the next one arrives.
            locationManager.removeUpdates(this);
            locationManager.requestLocationUpdates(
                    provider,
                    MIN_TIME,
                    MIN_DISTANCE, this);
            Log.d(TAG, "Requesting " + provider + " location...");
        } catch (SecurityException ignore) {
        }
    }

    public void onLocationChanged(Location location) {
        Log.d(TAG, "Location changed");
        lastLocationUpdateTime = Time.getWallClockTimeInMicros();
        synchronized (locationHistory) {
            try {
                locationHistory.add(location);
                // Dropping the oldest entry once the list passes 10 keeps at most 10 fixes.
                if (locationHistory.size() > 10) {
                    locationHistory.remove(0);
                }
            } catch (Exception ignore) {

            }
            // Any fix, including a passive one, switches an ACTIVE registration back to passive,
            // so an active request lasts until the first fix arrives.
            if (mode != Mode.PASSIVE) {
                //return to passive location mode
                requestPassiveLocationMode();
            }
            Log.d(TAG, "Location changed, locations: " + locationHistory.size());
        }
    }

    /**
     * Provider status callbacks are ignored; availability is checked with isProviderEnabled on
     * each active request instead.
     */
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    public void onProviderEnabled(String provider) {

    }

    public void onProviderDisabled(String provider) {

    }

}
