package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Builds the current host application record, reuses the stored id while the record is unchanged
 * and assigns a new id when it changes. The id is static, so every instance shares the last value.
 */
public class HostApplicationLogic {
    private static final String TAG = "HostApplicationLogic";

    private HostApplication hostApplication;

    private Reporter reporter;

    private static int hostApplicationId = -1;
    private static final String TIMESTAMP_KEY = "timestamp";
    private static final String HOST_APPLICATION_ID_KEY = "hostApplicationId";
    private static final String VERSION_KEY = "version";
    private static final String PACKAGE_NAME_KEY = "packageName";
    private static final String NAME_KEY = "name";
    private static final String LICENSE_KEY_KEY = "licenseKey";
    private static final String CORE_SDK_VERSION_KEY = "coreSdkVersion";

    private SharedPreferences hostApplicationSharedPreferences;

    HostApplicationLogic(Context context, Reporter r) {
        Log.d(TAG, "HostApplicationLogic created");
        this.reporter = r;

        hostApplicationSharedPreferences = context
                .getSharedPreferences("PelnevelTrafficMonitorHostApplicationPrefs", 0);

        // The pending report request is cleared as soon as it is read, so it triggers only one
        // report.
        boolean shouldReport = InternalSettings.shouldReportHostApplication();
        if (shouldReport) {
            InternalSettings.setReportHostApplication(false, context);
        }

        HostApplication current = new HostApplication(context);
        HostApplication stored = hostApplicationFromSharedPreferences();

        if (stored != null && stored.equals(current)) {
            // The stored record is still valid; its id and timestamp are kept.
            hostApplicationId = stored.getHostApplicationId();
            hostApplication = stored;
        } else {
            // A changed record gets the next id; the first record gets 1.
            hostApplicationId = (stored != null) ? stored.getHostApplicationId() + 1 : 1;
            current.setHostApplicationId(hostApplicationId);
            hostApplication = current;
            saveToSharedPreferences(current);
            shouldReport = true;
        }
        if (shouldReport) {
            Log.d(TAG, "Reporting host application");
            r.report(hostApplication, true);
        }
    }

    private void saveToSharedPreferences(HostApplication h) {
        SharedPreferences.Editor spEdit = hostApplicationSharedPreferences.edit();
        spEdit.putLong(TIMESTAMP_KEY, h.getTimeStamp());
        spEdit.putInt(HOST_APPLICATION_ID_KEY, h.getHostApplicationId());
        spEdit.putString(VERSION_KEY, h.getVersion());
        spEdit.putString(PACKAGE_NAME_KEY, h.getPackageName());
        spEdit.putString(NAME_KEY, h.getName());
        spEdit.putString(LICENSE_KEY_KEY, h.getLicenseKey());
        spEdit.putString(CORE_SDK_VERSION_KEY, h.getCoreSdkVersion());
        spEdit.apply();
    }

    /**
     * A timestamp of -1 means nothing is stored. Strings default to null, as a null value is
     * stored as a missing key, so a null field restores as null and still compares equal.
     */
    private HostApplication hostApplicationFromSharedPreferences() {
        long timeStamp = hostApplicationSharedPreferences.getLong(TIMESTAMP_KEY, -1);
        if (timeStamp == -1) {
            return null;
        }
        return new HostApplication(timeStamp,
                hostApplicationSharedPreferences.getInt(HOST_APPLICATION_ID_KEY, -1),
                hostApplicationSharedPreferences.getString(VERSION_KEY, null),
                hostApplicationSharedPreferences.getString(PACKAGE_NAME_KEY, null),
                hostApplicationSharedPreferences.getString(NAME_KEY, null),
                hostApplicationSharedPreferences.getString(LICENSE_KEY_KEY, null),
                hostApplicationSharedPreferences.getString(CORE_SDK_VERSION_KEY, null));
    }

    /**
     * Returns true only when the current host application differs from the held one. It then
     * takes the next id, stores and reports the new record.
     */
    boolean updateHostApplication(Context context) {
        HostApplication current = new HostApplication(context);
        if (hostApplication == null || !hostApplication.equals(current)) {
            hostApplicationId += 1;
            current.setHostApplicationId(hostApplicationId);
            hostApplication = current;
            saveToSharedPreferences(current);
            reporter.report(current, true);
            return true;
        }
        return false;
    }

    void report() {
        reporter.report(hostApplication, true);
    }

    HostApplication getHostApplication() {
        return hostApplication;
    }

    static int getHostApplicationId() {
        return hostApplicationId;
    }
}
