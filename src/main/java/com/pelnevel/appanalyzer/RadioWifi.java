/*
 * Holds one Wi-Fi radio measurement, optionally tagged with a location fix, as a Report of type
 * RADIO_WIFI. Numeric fields start at sentinel values that mean "not measured": -1,
 * Integer.MAX_VALUE, or 0 for timeStamp. The boxed getters turn those sentinels into null, so
 * callers can tell missing data from real data. setLocationInfo fills all location fields together
 * and raises hasLocation, and resetLocation clears them together. Every location getter returns
 * null while hasLocation is false, whatever values are stored.
 */
package com.pelnevel.appanalyzer;

@SuppressWarnings("unused")
class RadioWifi implements Report {

    /**
     * The constructor overwrites this from Util, so the -1 initializer is only visible before the
     * constructor body runs.
     */
    public int installationNumber = -1;
    public int sessionNumber = -1;
    /**
     * There is no initializer, so this starts at 0, which getTimeStamp treats as unset.
     */
    public long timeStamp;
    public double maxSpeed = -1;
    public int linkSpeed = -1;
    public double latitude = -1;
    public double longitude = -1;
    public float locationAccuracy = -1;
    public long locationTime = -1;
    public float locationSpeed = -1;
    public double altitude = -1;
    public float altitudeAccuracy = -1;
    public long locationRequestTime = -1;
    public long tileId = -1;
    /**
     * Integer.MAX_VALUE marks an unset reading here and in frequency; their getters also reject
     * negative values.
     */
    public int signalStrength = Integer.MAX_VALUE;
    public int frequency = Integer.MAX_VALUE;
    public String SSID;
    public String BSSID;
    /**
     * Gates every location getter; only setLocationInfo sets it and only resetLocation clears it.
     */
    boolean hasLocation = false;
    RadioWifi() {
        this.installationNumber = Util.getInstallationNumber();
    }

    @Override
    public String getType() {
        return Type.RADIO_WIFI;
    }

    public void setLocationInfo(double latitude, double longitude, float locationAccuracy,
                         long locationTime, float locationSpeed, double altitude,
                         float altitudeAccuracy, long locationRequestTime, long tileId) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.locationAccuracy = locationAccuracy;
        this.locationTime = locationTime;
        this.locationSpeed = locationSpeed;
        this.altitude = altitude;
        this.altitudeAccuracy = altitudeAccuracy;
        this.tileId = tileId;
        this.locationRequestTime = locationRequestTime;
        // The flag is raised even when the caller passes -1 values; the per-field getters still
        // filter those out.
        hasLocation = true;
    }

    /**
     * Restores the same sentinels the field initializers use, so after a reset the location part
     * reads like a fresh object.
     */
    public void resetLocation() {
        hasLocation = false;
        locationRequestTime = -1;
        latitude = -1;
        longitude = -1;
        locationAccuracy = -1;
        locationTime = -1;
        locationSpeed = -1;
        altitude = -1;
        altitudeAccuracy = -1;
        tileId = -1;
    }

    public int getInstallationNumber() {
        return installationNumber;
    }

    /**
     * 0 is a valid session number; only negative values, such as the -1 default, map to null.
     */
    public Integer getSessionNumber() {
        if(sessionNumber > -1) {
            return sessionNumber;
        } else {
            return null;
        }
    }

    /**
     * Zero or negative means no timestamp, so the default 0 yields null.
     */
    public Long getTimeStamp() {
        if(timeStamp > 0) {
            return timeStamp;
        } else {
            return null;
        }
    }

    /**
     * Unlike the other numeric getters, this returns the raw value, so -1 reaches the caller when
     * no speed was set.
     */
    public double getMaxSpeed() {
        return maxSpeed;
    }

    public Integer getLinkSpeed() {
        // Both sentinels are excluded: -1 and Integer.MAX_VALUE give null, while 0 is returned.
        if (linkSpeed > -1 && linkSpeed < Integer.MAX_VALUE) {
            return linkSpeed;
        }
        return null;
    }

    public Double getLatitude() {
        if(hasLocation) {
            // There is no sentinel check here: with hasLocation true, a stored -1 is returned as
            // -1.
            return latitude;
        } else {
            return null;
        }
    }

    public Double getLongitude() {
        if(hasLocation) {
            return longitude;
        } else {
            return null;
        }
    }

    public Float getLocationAccuracy() {
        // This is an exact float comparison with -1: an accuracy of 0 is returned, while -1 gives
        // null.
        if(hasLocation && locationAccuracy != -1) {
            return locationAccuracy;
        } else {
            return null;
        }
    }

    public Long getLocationTime() {
        // Uses > 0 rather than != -1, so a time of 0 is also treated as missing.
        if(hasLocation && locationTime > 0) {
            return locationTime;
        } else {
            return null;
        }
    }

    public Float getLocationSpeed() {
        if(hasLocation && locationSpeed != -1) {
            return locationSpeed;
        } else {
            return null;
        }
    }

    public Double getAltitude() {
        if(hasLocation && altitude != -1) {
            return altitude;
        } else {
            return null;
        }
    }

    public Float getAltitudeAccuracy() {
        if(hasLocation && altitudeAccuracy != -1) {
            return altitudeAccuracy;
        } else {
            return null;
        }
    }

    public Long getTileId() {
        // Only the flag is checked, so a fix stored with tileId -1 returns -1, not null.
        if(hasLocation) {
            return tileId;
        } else {
            return null;
        }
    }

    public Long getLocationRequestTime() {
        if(hasLocation && locationRequestTime > 0) {
            return locationRequestTime;
        } else {
            return null;
        }
    }

    public Integer getSignalStrength() {
        // Only values from 0 up to Integer.MAX_VALUE - 1 pass; any negative reading gives null, as
        // does the MAX_VALUE default.
        if (signalStrength > -1 && signalStrength < Integer.MAX_VALUE) {
            return signalStrength;
        }
        return null;
    }

    public Integer getFrequency() {
        if (frequency > -1 && frequency < Integer.MAX_VALUE) {
            return frequency;
        }
        return null;
    }

    public String getSSID() {
        return SSID;
    }

    public String getBSSID() {
        return BSSID;
    }

    public boolean isHasLocation() {
        return hasLocation;
    }

    @Override
    public String toString() {
        // Includes only some location fields: altitude, location speed, the times and hasLocation
        // are left out, and sentinels print as stored.
        return "RadioWifi{" +
                "installationNumber=" + installationNumber +
                ", sessionNumber=" + sessionNumber +
                ", timeStamp=" + timeStamp +
                ", maxSpeed=" + maxSpeed +
                ", linkSpeed=" + linkSpeed +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", locationAccuracy=" + locationAccuracy +
                ", tileId=" + tileId +
                ", signalStrength=" + signalStrength +
                ", frequency=" + frequency +
                ", SSID='" + SSID + '\'' +
                ", BSSID='" + BSSID + '\'' +
                '}';
    }
}
