/*
 * Mirrors Android log calls into an in-memory buffer that is appended to a file in the app's files
 * directory. Each level method logs through android.util.Log and then adds a timestamped row. The
 * buffer is flushed only when more than WRITING_INTERVAL ms have passed since the last successful
 * write, so rows wait in memory until a later call after that gap. Until initializeLogFile sets
 * the file, rows keep piling up and go out on the first flush afterwards.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

/**
 * Utility class to write log data to disk.
 * The methods are the same as Log.{something} but also append the message to the log file.
 */

public class DiskLog {
    /**
     * Minimum gap between file writes, in milliseconds (one minute).
     */
    private static final int WRITING_INTERVAL = 60000;

    /**
     * Pending rows not yet written, accessed only while holding logLock.
     */
    private static String logString = "";
    private static WriteLock logLock = new WriteLock();
    /**
     * Starting at 0 makes the first append after initialization write immediately, since any
     * current wall-clock time exceeds the interval.
     */
    private static long lastLogWrite = 0;

    private static File logFile;

    public static void initializeLogFile(Context context){
        Log.d("DiskLog", "Initializing log file");
        logFile = new File(context.getFilesDir() + "/nr_log.txt");
        Log.d("DiskLog", "Log file " + logFile.getAbsolutePath() + "initialized");
    }

    /**
     * Builds a row such as "<UTC time> D/Net: link up\n". It holds the lock across both the append
     * and the flush, so concurrent callers neither interleave rows nor lose ones added during a
     * write.
     */
    private static void appendToLogString(String p, String tag, String msg) {
        String time = Util.getUTCTimestampStringFromMillis(Time.getDeviceWallClockTimeInMillis());
        String row = time + " " + p + "/" + tag + ": " + msg + "\n";
        try {
            logLock.lockWrite();
            try {
            logString += row;
            if (Time.getDeviceWallClockTimeInMillis() - lastLogWrite > WRITING_INTERVAL) {
                if(logFile != null){
                    Log.d("DiskLog", "Writing log to " + logFile.getAbsolutePath());
                    // createNewFile does nothing if the file exists, and FileWriter opened with
                    // true appends rather than truncates.
                    logFile.createNewFile();
                    Writer out = new BufferedWriter(new FileWriter(logFile, true), 1024);
                    try {
                        out.write(logString);
                    } finally {
                        out.close();
                    }
                    // The timestamp and buffer are reset only after the write succeeds; if writing
                    // throws, the rows stay buffered and are retried on a later call.
                    lastLogWrite = Time.getDeviceWallClockTimeInMillis();
                    logString = "";
                } else if(logFile == null){
                    Log.d("DiskLog", "LogFile is null");
                }
                else {
                    Log.d("DiskLog", "Can't write to " + logFile.getAbsolutePath());
                }
            }
            } finally {
                logLock.unlockWrite();
            }
        } catch (Exception e) {
            Log.e("DiskLog", e.toString());
        }
    }

    /**
     * The uuid overloads prefix the message, e.g. d("Net", "abc", "up") logs "[abc]: up".
     */
    public static void d(String tag, String uuid, String msg) {
        d(tag, "[" + uuid + "]: " + msg);
    }

    public static void e(String tag, String uuid, String msg) {
        e(tag, "[" + uuid + "]: " + msg);
    }

    public static void i(String tag, String uuid, String msg) {
        i(tag, "[" + uuid + "]: " + msg);
    }

    public static void w(String tag, String uuid, String msg) {
        w(tag, "[" + uuid + "]: " + msg);
    }
    public static void wtf(String tag, String uuid, String msg) {
        wtf(tag, "[" + uuid + "]: " + msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
        appendToLogString("D", tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
        appendToLogString("E", tag, msg);
    }

    /**
     * Exceptions logged this way go only to the Android log and are not written to the file.
     */
    public static void e(String tag, Exception e) {
        android.util.Log.e(tag, e.toString());
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
        appendToLogString("I", tag, msg);
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
        appendToLogString("V", tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
        appendToLogString("W", tag, msg);
    }

    public static void wtf(String tag, String msg) {
        android.util.Log.wtf(tag, msg);
        appendToLogString("WTF", tag, msg);
    }
}
