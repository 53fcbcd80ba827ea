/*
 * Keeps a short shared history of fused location fixes and answers queries for the best recent fix
 * near now, near a measurement session, or near a radio timestamp. start registers for
 * balanced-power updates. requestLocationUpdate may switch the same request to one-second
 * high-accuracy updates, and the next delivered result switches it back to balanced.
 * onLocationResult appends fixes to a static list guarded by a static lock, so all instances share
 * the history and the high-priority request time. The three lookups walk the history newest first,
 * stop at fixes more than two minutes old, and prefer an older fix only when it is at least as
 * accurate.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class LocationLogicFused extends LocationCallback implements ILocationLogic {
    private static final String TAG = LocationLogicFused.class.getSimpleName();
    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationRequest mLocationRequest;
    private InternalSettings internalSettings;
    /**
     * Wall-clock microseconds of the last high-accuracy request. Because it is static, the
     * five-second throttle and getLocationRequestTime span all instances.
     */
    private static long lastHighPriorityUpdateRequest = 0;
    private int priority;
    private int balancedPriorityUpdateInterval;
    private int balancedPriorityFastestUpdateInterval;

    private String instanceId = UUID.randomUUID().toString();

    // Maintain a list of recent locations; lookups go no further back than 2 minutes
    private static final int MIN_DISTANCE_BETWEEN_UPDATES = 20;
    /**
     * Ordered oldest to newest by fix time and capped at ten entries by onLocationResult.
     */
    private static final List<Location> locationHistory = new ArrayList<>();
    private static final Object locationHistoryMutex = new Object();

    private static final int HIGH_PRIORITY_UPDATE_INTERVAL = 1000;


    private boolean started = false;

    LocationLogicFused(Context ctx, InternalSettings is) {
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(ctx);
        this.internalSettings = is;
        this.balancedPriorityUpdateInterval = InternalSettings.locationUpdateFrequency;
        this.balancedPriorityFastestUpdateInterval = 24000;
        Log.d(TAG, "Created. Location update frequency: " + this.balancedPriorityUpdateInterval);
    }

    /**
     * Returns false until start has created the request. While already at high priority, a new
     * request within 5,000,000 microseconds (five seconds) of the last one is refused. Otherwise
     * the shared request is switched to high accuracy at a one-second interval and registered
     * again with this callback. Example: at high priority, a request 3 s after the last one
     * returns false, while one at 6 s is sent.
     */
    private boolean requestHighPriorityUpdate() {
        Log.d(TAG, "Requesting high priority location update");
        if (mLocationRequest == null) {
            return false;
        }
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY && ((Time.getWallClockTimeInMicros() - lastHighPriorityUpdateRequest) < 5000000)) {
            Log.d(TAG, "High priority update already requested");
            return false;
        } else {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
         mLocationRequest.setInterval(HIGH_PRIORITY_UPDATE_INTERVAL);
            mLocationRequest.setPriority(priority);
            try {
                lastHighPriorityUpdateRequest = Time.getWallClockTimeInMicros();
                fusedLocationProviderClient.requestLocationUpdates(mLocationRequest, this, null);
                return true;
            } catch (SecurityException ex) {
                Log.e(TAG, ex.toString());
                return false;
            }
        }
    }

    /**
     * Uses the configured frequency as the normal interval but accepts fixes as often as every
     * second, so fixes obtained for other clients can still arrive quickly. A missing location
     * permission surfaces as a SecurityException and gives false.
     */
    private boolean requestBalancedPriorityUpdates() {
        Log.d(TAG, "Requesting balanced priority updates: " + InternalSettings.locationUpdateFrequency);
        priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        mLocationRequest.setInterval(InternalSettings.locationUpdateFrequency);
        mLocationRequest.setFastestInterval(HIGH_PRIORITY_UPDATE_INTERVAL);
        mLocationRequest.setPriority(priority);
        try {
            fusedLocationProviderClient.requestLocationUpdates(mLocationRequest, this, null);
            return true;
        } catch (SecurityException ex) {
            Log.e(TAG, ex.toString());
            return false;
        }
    }

    /**
     * Returns true at once if already started. If registration fails, started stays false, so a
     * later call tries again.
     */
    @Override
    public boolean start() {
        if (started) {
            return true;
        }
        if (mLocationRequest == null)
            mLocationRequest = new LocationRequest();
        started = requestBalancedPriorityUpdates();
        return started;
    }

    @Override
    public void stop() {
        Log.d(TAG, "Removing location updates");
        fusedLocationProviderClient.removeLocationUpdates(this);
        started = false;
    }

    @Override
    public void requestLocationUpdate() {
        requestLocationUpdate(false);
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    /**
     * Asks for a high-accuracy fix when forced, when no fix is stored, or when the newest fix is
     * older than the configured frequency. The fix time in monotonic microseconds is divided by
     * 1000 to compare with milliseconds. Example: with frequency 30000, a newest fix 45 s old
     * triggers a request and one 10 s old does not. Errors are logged and swallowed.
     */
    @Override
    public void requestLocationUpdate(boolean force) {
        Log.w(TAG, "Requesting location update, force update: " + force);
        Log.w(TAG, "InternalSettings.locationUpdateFrequency: " + InternalSettings.locationUpdateFrequency);

        Location lastLocation = null;
        synchronized (locationHistoryMutex) {
            if (locationHistory.size() > 0)
                lastLocation = locationHistory.get(locationHistory.size() - 1);
        }

        if(force || lastLocation == null || (Time.getMonotonicTimeInMillis() - Time.getLocationMonotonicTimeInMicros(lastLocation)/1000) > InternalSettings.locationUpdateFrequency) {

            try {
                requestHighPriorityUpdate();
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            }
        }
    }

    /**
     * Returns the newest fix if it lies within two minutes of now. The exception is when an older
     * fix inside that window has accuracy at least as good; the first such fix is returned at
     * once. Fixes lacking accuracy are passed over, and if the newest fix lacks accuracy it is the
     * result. Returns null when the history is empty or its newest fix is too old.
     */
    @Override
    public Location getGoodLocation() {
        Location bestLocation = null;
        long now = Time.getMonotonicTimeInMicros();
        try {
            synchronized (locationHistoryMutex) {
                // Iterate through location history in reverse
                for (int i = locationHistory.size() - 1; i > -1; i--) {
                    Location currentLocation = locationHistory.get(i);
                    if ((now - Time.getLocationMonotonicTimeInMicros(currentLocation)) > 120000000) { // Do not go further back than 2 minutes
                        break;
                    }
                    if (bestLocation == null) {
                        bestLocation = currentLocation;
                    } else {
                        if (!bestLocation.hasAccuracy() || !currentLocation.hasAccuracy()) {
                            continue; // Skip locations without accuracy
                        }
                        if (currentLocation.getAccuracy() <= bestLocation.getAccuracy()) {
                            bestLocation = currentLocation;
                            return bestLocation;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, ex.toString());
        }
        return bestLocation;
    }

    @Override
    public Location getLastKnownLocation() {
        synchronized (locationHistoryMutex) {
            if (locationHistory.size() > 0)
                return locationHistory.get(locationHistory.size() - 1);
            else
                return null;
        }
    }

    /**
     * Uses the same selection as getGoodLocation, but on wall-clock microseconds anchored to the
     * session. Fixes after start plus duration are skipped, and the walk stops at the first fix
     * more than 120 s before the start. Example: with start T and duration 10 s, a fix at T+12 s
     * is skipped, T+5 s qualifies, and T-130 s ends the search.
     */
    @Override
    public Location getGoodSessionLocation(long sessionStartedWallclock, long sessionDuration) {
        Location bestLocation = null;
        try {
            synchronized (locationHistoryMutex) {
                // Iterate through location history in reverse
                for (int i = locationHistory.size() - 1; i > -1; i--) {
                    Location currentLocation = locationHistory.get(i);
                    long locationTime = Time.getLocationWallClockTimeInMicros(currentLocation);
                    if (locationTime > (sessionStartedWallclock + sessionDuration)) { // Skip fixes taken after the session ended
                        continue;
                    }
                    if ((sessionStartedWallclock - locationTime) > 120000000) { // Do not go further back than 2 minutes
                        break;
                    }
                    if (bestLocation == null) {
                        bestLocation = currentLocation;
                    } else {
                        if (!bestLocation.hasAccuracy() || !currentLocation.hasAccuracy()) {
                            continue; // Skip locations without accuracy
                        }
                        if (currentLocation.getAccuracy() <= bestLocation.getAccuracy()) {
                            bestLocation = currentLocation;
                            return bestLocation;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, ex.toString());
        }
        return bestLocation;
    }

    /**
     * Uses the same selection around a radio timestamp in wall-clock microseconds. It accepts
     * fixes up to one second after that timestamp and back to two minutes before it.
     */
    @Override
    public Location getGoodRadioLocation(long radioTimestamp) {
        Log.d(TAG, "Good radio location requested");

        Location bestLocation = null;
        Log.d(TAG, "Location history size: " + locationHistory.size());
        try {
            synchronized (locationHistoryMutex) {
                for (int i = locationHistory.size() - 1; i > -1; i--) {
                    Location currentLocation = locationHistory.get(i);
                    long locationTime = Time.getLocationWallClockTimeInMicros(currentLocation);
                    if (locationTime > (radioTimestamp + 1000000)) { // Skip fixes more than one second in the future
                        continue;
                    }
                    if ((radioTimestamp - locationTime) > 120000000) { // Do not go further back than 2 minutes
                        Log.d(TAG, "Not a good location");

                        break;
                    }
                    if (bestLocation == null) {
                        bestLocation = currentLocation;
                        Log.d(TAG, "Good location");

                    } else {
                        if (!bestLocation.hasAccuracy() || !currentLocation.hasAccuracy()) {
                            continue; // Skip locations without accuracy
                        }
                        if (currentLocation.getAccuracy() <= bestLocation.getAccuracy()) {
                            bestLocation = currentLocation;
                            Log.d(TAG, "Good location");
                            return bestLocation;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, ex.toString());
        }
        return bestLocation;
    }

    @Override
    public long getLocationRequestTime() {
        return lastHighPriorityUpdateRequest;
    }

    /**
     * Within one batch, each fix is compared only with the newest fix stored before the batch, and
     * any fix not strictly newer by getTime is dropped. Each accepted fix is appended, and the
     * oldest entry is removed once the list exceeds ten. Example: with a stored newest time of 100
     * and a batch of 90, 110 and 120, the fixes 110 and 120 are kept.
     */
    @Override
    public void onLocationResult(LocationResult locationResult) {
        Log.d(TAG, "Location updated");
        if (locationResult != null) {
            Location newestLocation = null;
            synchronized (locationHistoryMutex) {
                Location lastLocation = null;
                if (locationHistory.size() > 0)
                    lastLocation = locationHistory.get(locationHistory.size()-1);

                List<Location> results = locationResult.getLocations();
                Log.d(TAG, "Location results: " + results.size());

                for (Location l: results) {
                    if (lastLocation != null && lastLocation.getTime() >= l.getTime()) { // Only add valid locations in the history
                        continue;
                    }
                    locationHistory.add(l);
                    Log.d(TAG, "Location history size: " + locationHistory.size());

                    if (locationHistory.size() > 10) {
                        locationHistory.remove(0);
                    }

                    Log.d(TAG, "Location history size: " + locationHistory.size());
                }
                if (locationHistory.size() > 0)
                    newestLocation = locationHistory.get(locationHistory.size()-1);
            }
            // An empty result with no history leaves nothing to report
            if (newestLocation != null)
                NotificationLogic.setLocationAccuracy(newestLocation.getAccuracy());
        }
        // Any result delivered while at high priority ends the high-accuracy burst by registering
        // again at balanced priority.
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            requestBalancedPriorityUpdates();
        }
    }
}
