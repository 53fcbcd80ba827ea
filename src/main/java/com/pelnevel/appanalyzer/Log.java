/*
 * Wraps android.util.Log behind static per-level switches: debug, warn, verbose and wtf follow
 * InternalSettings.debugMode, while error and info start enabled. The three-argument overloads
 * prefix the session id and delegate to the two-argument forms, and enable turns every level on at
 * run time.
 */
package com.pelnevel.appanalyzer;

class Log {
    /**
     * Read once when the class loads; a later change to InternalSettings.debugMode has no effect
     * here unless enable is called.
     */
    private static boolean enabled = InternalSettings.debugMode;
    private static boolean debugEnabled = enabled;
    private static boolean errorEnabled = true;
    private static boolean infoEnabled = true;
    private static boolean warnEnabled = enabled;
    private static boolean verboseEnabled = enabled;
    private static boolean wtfEnabled = enabled;

    public static void d(String tag, String sessionId, String message) {
        // Example: d("Tag", "42", "hi") logs "[42]: hi" under Tag, subject to the debug switch.
        d(tag, "[" + sessionId + "]: " + message);
    }

    public static void e(String tag, String sessionId, String message) {
        e(tag, "[" + sessionId + "]: " + message);
    }

    public static void i(String tag, String sessionId, String message) {
        i(tag, "[" + sessionId + "]: " + message);
    }

    public static void w(String tag, String sessionId, String message) {
        w(tag, "[" + sessionId + "]: " + message);
    }

    public static void wtf(String tag, String sessionId, String message) {
        wtf(tag, "[" + sessionId + "]: " + message);
    }

    public static void d(String tag, String message) {
        if (debugEnabled) {
            android.util.Log.d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (errorEnabled) {
            android.util.Log.e(tag, message);
        }
    }

    public static void e(String tag, Exception exception) {

        if (errorEnabled) {
            // Only exception.toString is logged, the class name and message, without the stack
            // trace.
            android.util.Log.e(tag, exception.toString());
        }

    }

    public static void i(String tag, String message) {
        if (infoEnabled) {
            android.util.Log.i(tag, message);
        }
    }

    public static void v(String tag, String message) {
        if (verboseEnabled) {
            android.util.Log.v(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (warnEnabled) {
            android.util.Log.w(tag, message);
        }
    }

    public static void wtf(String tag, String message) {
        if (wtfEnabled) {
            android.util.Log.wtf(tag, message);
        }
    }

    static void enable() {
        // Every switch ends up true after this call.
        enabled = true;
        debugEnabled = enabled;
        errorEnabled = true;
        infoEnabled = true;
        warnEnabled = enabled;
        verboseEnabled = enabled;
        wtfEnabled = enabled;
    }
}
