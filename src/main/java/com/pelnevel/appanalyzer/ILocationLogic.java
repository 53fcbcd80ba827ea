package com.pelnevel.appanalyzer;

import android.location.Location;

/**
 * Location source used by the radio, session and status logics. Implementations may return null
 * locations.
 */
public interface ILocationLogic {
    boolean isStarted();

    boolean start();

    void stop();

    void requestLocationUpdate();

    void requestLocationUpdate(boolean force);

    Location getGoodLocation();

    Location getLastKnownLocation();

    Location getGoodSessionLocation(long sessionStartedWallclock, long sessionDuration);

    Location getGoodRadioLocation(long radioTimestamp);

    long getLocationRequestTime();
}
