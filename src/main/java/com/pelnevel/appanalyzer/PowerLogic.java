/*
 * Reports screen state and battery level using a context and PowerManager saved by initialize,
 * which must run before either is used. updateBatteryLevel refreshes a cached fraction at most
 * once every ten minutes, and getBatteryLevel returns that cached value as a percentage.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

class PowerLogic {
    private static PowerManager powerManager;
    private static double batteryLevel;

    private static long lastBatteryLevelUpdate = 0;
    // 10 min
    private static final long BATTERY_LEVEL_UPDATE_INTERVAL = 10 * 60 * 1000;

    private static Context context;

    public static void initialize(Context ctx) {
        context = ctx;
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * The first call always reads the battery, because the last update time starts at 0 on the
     * wall clock.
     */
    public static void updateBatteryLevel() {
        long timeNow = Time.getWallClockTimeInMillis();

        // prevents updating the battery level too often
        if (timeNow - lastBatteryLevelUpdate < BATTERY_LEVEL_UPDATE_INTERVAL) return;

        lastBatteryLevelUpdate = timeNow;

        double batteryLevelNow = -1;

        // With a null receiver this returns the last sticky battery broadcast without registering
        // anything.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (batteryStatus != null) {
            int newlevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            double scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);


            // A missing level or scale leaves -1. For example, 45 at scale 100 gives 0.45.
            if (newlevel >= 0 && scale > 0) {
                batteryLevelNow = newlevel / scale;
            }
        }

        batteryLevel = batteryLevelNow;
    }

    public static boolean isScreenOn() {
        // Uses isInteractive from KITKAT_WATCH on, and the older isScreenOn before it.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isScreenOn() : powerManager.isInteractive();
    }

    public static double getBatteryLevel() {
        // Converts the cached fraction to percent: 0.45 gives 45.0, a failed read of -1 gives
        // -100, and 0 before any update gives 0.
        return batteryLevel * 100d;
    }


}
