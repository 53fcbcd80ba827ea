/*
 * Records crashes from any thread. When InternalSettings.saveExceptions is set, the stack trace is
 * written as a JSON report with device and version fields into a file under the app's files
 * directory; otherwise it is only logged. In either case the exception is then passed on to the
 * handler that was the default before this one. The constructor captures that earlier handler, so
 * an instance must be created before it is installed as the default.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

class PelnevelServiceExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Context context;
    // The default handler this one replaces, which ends the process after the report is saved.
    private final Thread.UncaughtExceptionHandler previousHandler;

    PelnevelServiceExceptionHandler(Context context) {
        this.context = context;
        // If the current default is already one of these handlers, its saved predecessor is taken
        // instead, so installing a second instance does not produce two reports for one crash.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        previousHandler = current instanceof PelnevelServiceExceptionHandler
                ? ((PelnevelServiceExceptionHandler) current).previousHandler : current;
    }

    @SuppressWarnings("FieldCanBeLocal")
    private final String TAG = "ExceptionHandler";

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (InternalSettings.saveExceptions) {
            saveExecptionToDisk(throwable);
        } else {
            Log.e(TAG,"Exception: " + throwable.toString());
        }
        // Runs only after the report has been written, so the file exists before the earlier
        // handler runs.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }

    private void saveExecptionToDisk(Throwable throwable) {
        Log.d(TAG, "Caught uncaught exception");
        if (InternalSettings.saveExceptions) {
            saveExceptionToDisk(throwable);
        } else {
            Log.w(TAG, "Exception: " + throwable.toString());
        }
    }

    private void saveExceptionToDisk(Throwable throwable) {
        // The name uses the monotonic clock in milliseconds, e.g. error_52000.json. The
        // error_reports folder is not created here, so if it is missing, createNewFile throws and
        // the report is dropped after a warning.
        File f = new File(context.getFilesDir() + "/pelnevel_qoe_monitor/error_reports/",
                ("error_" + Time.getMonotonicTimeInMillis() + ".json"));
        // An existing file with the same name is not rejected; the FileOutputStream below
        // truncates and overwrites it.
        if (!f.exists()) {
            try {
                if (!f.createNewFile()) {
                    return;
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to create error file: " + e.toString());
                return;
            }
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            String stacktrace = sw.toString();
            Log.e(TAG, stacktrace);

            String reportJSON = createErrorReportJSON(stacktrace);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            fos.write(reportJSON.getBytes());
            fos.close();
        } catch (Exception e) {
            Log.w(TAG, "Failed to write error file: " + e.toString());
        } finally {
            // Closes again in case the write threw before the close inside the try; closing an
            // already closed FileOutputStream has no effect.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * All six values are stored as strings, so time and androidVersion are text; for example, SDK
     * level 34 becomes "34".
     */
    private String createErrorReportJSON(String crashlog) {
        JSONObject reportJSON = new JSONObject();

        tryToPutStringToJsonObject(reportJSON, "manufacturer", Build.MANUFACTURER);
        tryToPutStringToJsonObject(reportJSON, "device", Build.MODEL);
        tryToPutStringToJsonObject(reportJSON, "time", Long.toString(Time.getWallClockTimeInMillis()));
        // StaticSettings.VERSION is a fixed string, so it must be updated by hand with each release.
        tryToPutStringToJsonObject(reportJSON, "sdkVersion", StaticSettings.VERSION);
        tryToPutStringToJsonObject(reportJSON, "androidVersion", Integer.toString(Build.VERSION.SDK_INT));
        tryToPutStringToJsonObject(reportJSON, "error", crashlog);
        return reportJSON.toString();
    }

    /**
     * Swallows a failed put so the remaining fields are still added to the report.
     */
    private void tryToPutStringToJsonObject(JSONObject obj, String key, String value) {
        try {
            obj.put(key, value);
        } catch (Exception ignore) {

        }
    }
}
