/*
 * Chooses how much background measurement work is allowed, from a power level that is either set
 * directly or, in AUTO mode, derived from the battery charge, which is read at most every ten
 * minutes. setPowerState stores the requested mode in POWER_STATE and the effective level in
 * _POWER_STATE. The permission, interval and threshold getters read that effective level, and
 * powerConnected pushes most of them to their most permissive answer. initialize must run before
 * isScreenOn, AUTO updates or toJson, since they use the stored Context and PowerManager.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PowerSave {
    static final int ESTIMATE_MINIMAL_DURATION = 20*1000;

    /**
     * The levels are compared numerically, so the order NOOP < LOW < MEDIUM < HIGH matters; AUTO
     * is a mode, not a level.
     */
    static int POWER_STATE_AUTO  = 0;
    static int POWER_STATE_NOOP = 1;
    static int POWER_STATE_LOW = 2;
    static int POWER_STATE_MEDIUM = 3;
    static int POWER_STATE_HIGH = 4;

    static int POWER_STATE = POWER_STATE_AUTO;

    static volatile boolean powerConnected = false;

    /**
     * Effective level read by every getter; setPowerState leaves it at 1 to 4 when AUTO was
     * requested, and at exactly the passed value otherwise.
     */
    private static int _POWER_STATE = POWER_STATE_HIGH;

    private static Context ctx = null;
    /**
     * A fraction from 0.0 to 1.0, or -1 when the battery intent lacks a usable level or scale.
     */
    private static double batteryLevel = 1.0;

    private static PowerManager powerManager;

    static void initialize(Context context, int s) {
        ctx = context;
        powerManager = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);

        setPowerState(s);
    }

    static int getProbeLimitPerSession() {
        return 200;
    }

    @SuppressWarnings("deprecation")
    static boolean isScreenOn() {
        return powerManager.isScreenOn();
    }

    /* functions to control sampling behavior */

    static boolean isGpsAllowed() {
            return _POWER_STATE == POWER_STATE_HIGH || powerConnected;
    }

    static boolean isNetworkLocationAllowed() {
            // Passes at MEDIUM or HIGH; result reporting uses the same test.
            return _POWER_STATE > POWER_STATE_LOW || powerConnected;
    }

    static boolean isMainDataVolumeCollectionAllowed() {
        return _POWER_STATE >= POWER_STATE_LOW || powerConnected;
    }

    static boolean isAppDataVolumeCollectionAllowed() {
        // Only HIGH passes, because the strict comparison excludes MEDIUM.
        return _POWER_STATE > POWER_STATE_MEDIUM || powerConnected;
    }

    static long getMainDataVolumeCollectionInterval() {
        if(powerConnected) {
            return 15*60*1000;
        } else { // not connected
            // Every level takes the default, so on battery the interval is one hour whatever the
            // level.
            switch(_POWER_STATE) {
                default: return 60*60*1000;
            }
        }
    }

    static long getAppDataVolumeCollectionInterval() {
        if(powerConnected) {
            return 3*60*60*1000;
        } else { // not connected
            switch (_POWER_STATE) {
                case 4: return 6*60*60*1000;
                default: return 6*60*60*1000;
            }
        }
    }

    static boolean isResultReportingAllowed() {
        return _POWER_STATE > POWER_STATE_LOW || powerConnected;
    }

    /* functions to control change in power save level
       if new power level is AUTO, power state is checked from battery state */

    static void setPowerState(int s) {
        POWER_STATE = s;
        if(POWER_STATE == POWER_STATE_AUTO)
            updateAutoState();
        else
            _POWER_STATE = s;
    }

    static void updateAutoState() {
        if(POWER_STATE != POWER_STATE_AUTO) return;

        updateBatteryLevel();

        // An unknown charge falls back to MEDIUM instead of keeping the previous level.
        if(batteryLevel == -1) {
            _POWER_STATE = POWER_STATE_MEDIUM;
            return;
        }

        // For example, 0.05 gives NOOP, 0.20 LOW, 0.50 MEDIUM and 0.80 HIGH.
        if(batteryLevel < 0.10) {
            _POWER_STATE = POWER_STATE_NOOP;
        } else if (batteryLevel < 0.35) {
            _POWER_STATE = POWER_STATE_LOW;
        } else if (batteryLevel < 0.70) {
            _POWER_STATE = POWER_STATE_MEDIUM;
        } else {
            _POWER_STATE = POWER_STATE_HIGH;
        }
    }

    private static long lastBatteryUpdate = 0;
    private static long batteryUpdateInterval = 10 * 60 * 1000; // 10 min

    private static void updateBatteryLevel() {
        // Throttled: lastBatteryUpdate starts at 0, so the first call reads the battery, and later
        // calls within ten minutes keep the cached level.
        if(lastBatteryUpdate + batteryUpdateInterval > Time.getWallClockTimeInMillis())
            return;

        lastBatteryUpdate = Time.getWallClockTimeInMillis();

        // Registering a null receiver returns the sticky battery broadcast without subscribing;
        // for example, level 45 over scale 100 gives 0.45.
        Intent batteryIntent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int rawlevel = batteryIntent.getIntExtra("level", -1);
        double scale = batteryIntent.getIntExtra("scale", -1);
        double level = -1;
        if (rawlevel >= 0 && scale > 0) {
            level = rawlevel / scale;
        }

        batteryLevel = level;
    }

    /* helper functions */

    static boolean isNoOp() { return _POWER_STATE == POWER_STATE_NOOP && !powerConnected; }

    public static long getGoodEstimationDurationThreshold() {
        // Returns 20,000 at HIGH or on power, 40,000 at MEDIUM, and 80,000 at LOW or NOOP.
        if (_POWER_STATE == POWER_STATE_HIGH || powerConnected)
            return ESTIMATE_MINIMAL_DURATION;
        else if (_POWER_STATE == POWER_STATE_MEDIUM)
            return 2*ESTIMATE_MINIMAL_DURATION;
        return 4*ESTIMATE_MINIMAL_DURATION;
    }

    static long getGoodLocationTimeInterval() {
        if (_POWER_STATE == POWER_STATE_HIGH || powerConnected)
            return 2*60*1000*1000; //2min
        return 60*1000*1000; //1min
    }

    /* to json */

    public static JSONObject toJson() throws JSONException {
        JSONObject j = new JSONObject();

        updateBatteryLevel();

        j.put("powerSaveMode", POWER_STATE);

        if(POWER_STATE == POWER_STATE_AUTO) {
            j.put("powerState", _POWER_STATE);
        }
        // Reported as a percentage, so an unknown level appears as -100.
        j.put("batteryLevel", batteryLevel * 100.0);

        return j;
    }
}
