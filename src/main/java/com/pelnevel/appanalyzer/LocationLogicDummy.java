/*
 * Implements the location interface without any location source. It reports itself started,
 * accepts every request without acting on it, and never yields a fix.
 */
package com.pelnevel.appanalyzer;

import android.location.Location;

public class LocationLogicDummy implements ILocationLogic {
    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public void stop() {

    }

    @Override
    public void requestLocationUpdate() {

    }

    @Override
    public void requestLocationUpdate(boolean force) {

    }

    @Override
    public Location getGoodLocation() {
        // Every lookup returns null and the request time is 0, so callers must handle having no
        // location.
        return null;
    }

    @Override
    public Location getLastKnownLocation() {
        return null;
    }

    @Override
    public Location getGoodSessionLocation(long sessionStartedWallclock, long sessionDuration) {
        return null;
    }

    @Override
    public Location getGoodRadioLocation(long radioTimestamp) {
        return null;
    }

    @Override
    public long getLocationRequestTime() {
        return 0;
    }
}
