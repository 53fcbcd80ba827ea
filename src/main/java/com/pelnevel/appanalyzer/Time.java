package com.pelnevel.appanalyzer;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.SignalStrength;

import androidx.annotation.RequiresApi;

/**
 * Clock helpers. After setServerTime, wall-clock values follow server time plus elapsedRealtime,
 * so changes to the device clock no longer shift them.
 */
class Time {
    private static final String TAG = "Time";

    private static boolean serverTimeSet = false;
    private static long baseTime = 0;

    static boolean isServerTimeSet() {
        return serverTimeSet;
    }

    static void setServerTime(long timeFromServer) {
        // store the offset between the server time and the time since boot
        baseTime = timeFromServer - SystemClock.elapsedRealtime();
        serverTimeSet = true;
    }

    /** Get the wall clock time in milliseconds, based on the server time if it has been set */
    static long getWallClockTimeInMillis() {
        if (serverTimeSet) {
            // For example, a server time of 1,000,000 ms received at elapsedRealtime 40,000 gives
            // baseTime 960,000; at elapsedRealtime 45,000 this returns 1,005,000.
            return baseTime + SystemClock.elapsedRealtime();
        } else {
            return getDeviceWallClockTimeInMillis();
        }
    }

    /** Get the current time of the device (wall clock) in milliseconds */
    static long getDeviceWallClockTimeInMillis() {
        return System.currentTimeMillis();
    }

    /** Get the current time of the device (wall clock) in microseconds */
    static long getDeviceWallClockTimeInMicros() {
        return System.currentTimeMillis() * 1000;
    }

    /** Get the wall clock time in microseconds, based on the server time if it has been set */
    static long getWallClockTimeInMicros() {
        if (serverTimeSet) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // On API 17+ the nanosecond clock gives real microsecond precision. Otherwise
                // microseconds are milliseconds × 1000.
                return baseTime * 1000 + SystemClock.elapsedRealtimeNanos() / 1000;
            } else {
                return (baseTime + SystemClock.elapsedRealtime()) * 1000;
            }
        } else {
            return getDeviceWallClockTimeInMicros();
        }
    }

    /** Get the time that is not affected by wall clock adjustments for example by NTP */
    static long getMonotonicTimeInMillis() {
        return SystemClock.elapsedRealtime();
    }

    /** Get the time that is not affected by wall clock adjustments for example by NTP */
    static long getMonotonicTimeInMicros() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return SystemClock.elapsedRealtimeNanos() / 1000;
        } else {
            return SystemClock.elapsedRealtime() * 1000;
        }
    }

    /** Get the MONOTONIC time of the location if the API level is 17 or later */
    static long getLocationMonotonicTimeInMicros(Location location) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return location.getElapsedRealtimeNanos() / 1000;
        } else {
            // return the monotonic time as if it would come from SystemClock.elapsedRealtime()
            return convertWallClockTimeToMonotonicMicros(location.getTime());
        }
    }

    private static long convertWallClockTimeToMonotonicMicros(long wallClockTimeInMillis) {
        long monotonicTimeMillis = Time.getMonotonicTimeInMillis();
        // The delta is taken against the possibly server-based wall clock, not the device clock.
        long currentDelta = wallClockTimeInMillis - Time.getWallClockTimeInMillis();
        return  (monotonicTimeMillis+currentDelta)*1000;
    }

    /** Get the wall clock time of the location in milliseconds based on the location monotonic time and
     * current wall clock offset. */
    static long getLocationWallClockTimeInMillis(Location location) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Wall time now minus the location's age, where age is monotonic now minus the fix's
            // monotonic time. A fix 2,000,000 µs old yields wall time now minus 2 s.
            return (getWallClockTimeInMicros() - (getMonotonicTimeInMicros() - location.getElapsedRealtimeNanos() / 1000)) / 1000;
        } else {
            // Before API 17 the age is device wall clock minus the fix time, so device clock
            // changes since the fix show up as error.
            return getWallClockTimeInMillis()-(Time.getDeviceWallClockTimeInMillis()-location.getTime());
        }
    }
    /** Get the wall clock time of the location in microseconds based on the location monotonic time and
     * current wall clock offset. */
    static long getLocationWallClockTimeInMicros(Location location) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return getWallClockTimeInMicros() - (getMonotonicTimeInMicros() - location.getElapsedRealtimeNanos() / 1000);
        } else {
            return getWallClockTimeInMicros()-(getDeviceWallClockTimeInMicros()-location.getTime()*1000);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    @SuppressLint("NewApi")
    static long getSignalStrengthWallClockTimeInMillis(SignalStrength signalStrength) {
        return getWallClockTimeInMillis() - (getMonotonicTimeInMillis() - signalStrength.getTimestampMillis());
    }


    /** Get the signal strength wall clock time in microseconds. The native time stamp is
     * presented by using elapsed realtime as the base */
    @RequiresApi(api = Build.VERSION_CODES.R)
    @SuppressLint("NewApi")
    static long getSignalStrengthWallClockTimeInMicros(SignalStrength signalStrength) {
        // Only millisecond precision is kept, so the result always ends in 000.
        return getSignalStrengthWallClockTimeInMillis(signalStrength) * 1000;
    }


    /** Get the CellInfo wall clock time in milliseconds. */
    static long getCellInfoWallClockTimeInMillis(CellInfo cellInfo) {
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            // Returns -1 below API 17, and callers must treat -1 as unknown. API 30+ gives
            // milliseconds; older levels give nanoseconds, divided here by 1,000,000.
            return getWallClockTimeInMillis() - (getMonotonicTimeInMillis() - cellInfo.getTimestampMillis());
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // timeStamp is in nanoseconds
            return getWallClockTimeInMillis() - (getMonotonicTimeInMillis() - cellInfo.getTimeStamp()/1000000);
        } else {
            // unknown
            return -1;
        }
    }

    /** Get the CellInfo wall clock time in microseconds. */
    static long getCellInfoWallClockTimeInMicros(CellInfo cellInfo) {
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            return getWallClockTimeInMicros() - (getMonotonicTimeInMicros() - cellInfo.getTimestampMillis() * 1000);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // timeStamp is in nanoseconds
            long cellInfoTimeStamp = cellInfo.getTimeStamp();

            // the time stamp may be based on either elapsed realtime or uptime;
            // use the base which is closer to the time stamp
            long deviceTime;
            // Uptime stops during deep sleep, so the two bases drift apart once the device has
            // slept.
            if (Math.abs(SystemClock.elapsedRealtimeNanos() - cellInfoTimeStamp)
                    < Math.abs(SystemClock.uptimeMillis() * 1000 * 1000 - cellInfoTimeStamp)) {
                deviceTime = SystemClock.elapsedRealtimeNanos() / 1000;
            } else {
                deviceTime = SystemClock.uptimeMillis() * 1000;
            }

            return getWallClockTimeInMicros() - (deviceTime - cellInfoTimeStamp/1000);
        } else {
            // unknown
            return -1;
        }
    }

}
