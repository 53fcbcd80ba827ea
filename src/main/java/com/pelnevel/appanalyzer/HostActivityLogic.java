/*
 * Tracks one host activity at a time through static state. The constructor fills in the fixed ids
 * and stores the reporter and the location source. HostActivityStarted gives the activity an id, a
 * start time and a location. HostActivityEnded measures the duration, reports the record and
 * resets it. hostActivityId at -1 means no activity is open. hostActive is a separate check that
 * asks ActivityManager whether this app's process is in the foreground.
 */
package com.pelnevel.appanalyzer;

import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;

import java.util.List;

class HostActivityLogic {

    /**
     * Copied from the record only after the record is filled in, so isHostActive turns true only
     * once a start has finished.
     */
    static int hostActivityId = -1;
    private static final HostActivity hostActivity = new HostActivity();
    private static ILocationLogic locationLogic;
    private static Reporter reporter;
    private static final String TAG = "HostActivity";
    static final String ACTION_HOST_ACTIVE = "pelnevelServiceHostActive";
    static final String ACTION_HOST_INACTIVE = "pelnevelServiceHostInactive";

    public HostActivityLogic(Reporter mReporter, ILocationLogic mLocationLogic) {
        hostActivity.installationNumber = Util.getInstallationNumber();
        hostActivity.deviceId = DeviceLogic.getDeviceId();
        hostActivity.hostApplicationId = HostApplicationLogic.getHostApplicationId();
        reporter = mReporter;
        locationLogic = mLocationLogic;
    }

    static void HostActivityStarted() {
        // Checked outside the lock, so repeated start calls are ignored while an activity is open.
        if (-1 != hostActivityId) return;
        synchronized (hostActivity) {
            hostActivity.hostActivityId = Util.getHostActivityId();
            hostActivity.startedMonotonic = Time.getMonotonicTimeInMicros();
            // Without server time, timeStamp keeps its -1 from reset.
            if(Time.isServerTimeSet()) hostActivity.timeStamp = Time.getWallClockTimeInMicros();
            Location currentLocation = null;
            // With no location source or no location, latitude, longitude and tileId stay -1.
            if (null != locationLogic) currentLocation = locationLogic.getGoodLocation();
            if (null != currentLocation) {
                hostActivity.latitude = currentLocation.getLatitude();
                hostActivity.longitude = currentLocation.getLongitude();
                hostActivity.tileId = Tile.calculateTileId(currentLocation.getLatitude(), currentLocation.getLongitude());
            }
            hostActivityId = hostActivity.hostActivityId;
        }
    }

    static void HostActivityEnded() {
        if (-1 == hostActivityId) return;
        synchronized (hostActivity) {
            // Duration in microseconds, based on the monotonic clock so that changes to the wall
            // clock cannot distort it.
            hostActivity.duration = Time.getMonotonicTimeInMicros() - hostActivity.startedMonotonic;
            // Needs the reporter set by the constructor. The report is made before the reset below
            // puts the sentinels back.
            reporter.report(hostActivity);
            hostActivityId = -1;
            // reset does not clear startedMonotonic; the next start overwrites it.
            hostActivity.reset();
        }
    }

    static boolean isHostActive() {
        return hostActivityId > -1;
    }

    static boolean hostActive(@NonNull Context context ) {

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        // getRunningAppProcesses can return null; that is treated as not in the foreground.
        if(appProcesses == null) {
            return false;
        }
        for(ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // True only when a process named after this package has foreground importance.
            if((appProcess.processName.equals(context.getPackageName())) && (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) ) {
                return true;
            }
        }
        return false;
    }

}
