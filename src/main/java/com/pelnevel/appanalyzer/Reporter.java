/*
 * Filters each kind of collected measurement record and hands the ones it accepts to the report
 * manager. A record is accepted only when the Reporter has not been stopped and that record's
 * dataset is enabled. The dataset flags are read once, at construction. Radio, Wi-Fi, session and
 * missing-coverage records may first be written to the app database, the data database or both, as
 * InternalSettings decides. Device and host-application records are throttled by last-reported
 * timestamps kept in SharedPreferences unless the caller forces them. Every report method returns
 * true when it handed the record on and false when it dropped it.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.LongSparseArray;

import androidx.annotation.RequiresApi;

import java.util.List;

/* package */ class Reporter {
    private static final String TAG = "Reporter";

    /**
     * Receives every accepted record. The database writes in the same method always happen before
     * this hand-off.
     */
    private IReportManager reportManager;
    /**
     * Both database helpers are shared singletons taken from the context. Each one is written only
     * when its matching InternalSettings check allows it.
     */
    private DatabaseHelperAppDB dbHelper;
    private DatabaseHelperDataDB dataDbHelper;
    private InternalSettings internalSettings;
    /**
     * Holds one wall-clock millisecond timestamp per dataset name. shouldReport reads it and
     * markReported writes it, so the throttle survives process restarts.
     */
    private SharedPreferences reportsLogSharedPreferences;
    private Context context;

    /**
     * Set only by stop() and never cleared here. Once it is true, every report method returns
     * false.
     */
    private boolean stopped = false;
    private boolean reportDataUsage;
    private boolean reportDevice;
    private boolean reportHostApplication;
    private boolean reportRadioGsm;
    private boolean reportRadioLte;
    private boolean reportRadioNr;
    private boolean reportRadioUnknown;
    private boolean reportRadioWcdma;
    private boolean reportSession;
    private boolean reportStatus;  // not in use
    private boolean reportSimCard;
    private boolean reportApplications;
    private boolean reportRadioWifi;
    private boolean reportEvent;  // not in use
    private boolean reportHostActivity;
    private boolean reportActiveApp;
    private boolean reportActiveAppConnection;
    private boolean reportGnss;
    private boolean reportTrafficSample;
    private boolean reportAppUsage;
    private boolean reportAppUsageTotal;
    private boolean reportProbeSample;
    private boolean reportMissingCoverage;
    private boolean reportEchoSample;

    /**
     * setDatasetsToReport runs before the log call, so the logged toString already shows the
     * loaded flags. Mode 0 is Context.MODE_PRIVATE.
     */
    public Reporter(Context context, InternalSettings internalSettings, IReportManager reportManager) {
        this.internalSettings = internalSettings;
        this.reportManager = reportManager;
        this.dbHelper = DatabaseHelperAppDB.getInstance(context);
        this.dataDbHelper = DatabaseHelperDataDB.getInstance(context);
        this.context = context;
        this.reportsLogSharedPreferences = context.getSharedPreferences("PelnevelTrafficMonitorReportLog",
                0);
        setDatasetsToReport();

        Log.d("Reporter", this.toString());
    }

    /**
     * Reads the static InternalSettings lookup, not the instance passed to the constructor.
     * Nothing else calls this method, so later setting changes take effect only in a new Reporter.
     */
    private void setDatasetsToReport() {
        this.reportDataUsage = InternalSettings.shouldReportDataset("data_usage");
        this.reportDevice = InternalSettings.shouldReportDataset("device");
        this.reportHostApplication = InternalSettings.shouldReportDataset("host_application");
        this.reportRadioGsm = InternalSettings.shouldReportDataset("radio_gsm");
        this.reportRadioLte = InternalSettings.shouldReportDataset("radio_lte");
        this.reportRadioNr = InternalSettings.shouldReportDataset("radio_nr");
        this.reportRadioUnknown = InternalSettings.shouldReportDataset("radio_unknown");
        this.reportRadioWcdma = InternalSettings.shouldReportDataset("radio_wcdma");
        this.reportSession = InternalSettings.shouldReportDataset("session");
        this.reportStatus = InternalSettings.shouldReportDataset("status");  // not in use
        this.reportSimCard = InternalSettings.shouldReportDataset("sim_card");
        this.reportApplications = InternalSettings.shouldReportDataset("applications");
        this.reportRadioWifi = InternalSettings.shouldReportDataset("radio_wifi");
        this.reportEvent = InternalSettings.shouldReportDataset("event");  // not in use
        this.reportHostActivity = InternalSettings.shouldReportDataset("host_activity");
        this.reportActiveApp = InternalSettings.shouldReportDataset("active_app");
        this.reportActiveAppConnection = InternalSettings.shouldReportDataset("active_app_connection");
        this.reportGnss = InternalSettings.shouldReportDataset("gnss");
        this.reportTrafficSample = InternalSettings.shouldReportDataset("traffic_sample");
        this.reportAppUsage = InternalSettings.shouldReportDataset("app_usage");
        this.reportAppUsageTotal = InternalSettings.shouldReportDataset("app_usage_total");
        this.reportProbeSample = InternalSettings.shouldReportDataset("probe_sample");
        this.reportMissingCoverage = InternalSettings.shouldReportDataset("missing_coverage");
        this.reportEchoSample = InternalSettings.shouldReportDataset("echo_sample");
    }

    /**
     * A radio passes when the flag for its own subtype is set. A Radio that is none of the four
     * checked subtypes passes whenever the Reporter is not stopped. For example, a RadioGsm with
     * reportRadioGsm false returns false, while a RadioLte with reportRadioLte true is written and
     * queued. Unlike the array variants, this path does not look at the reported field.
     */
    public boolean report(Radio radioToReport) {
        if (!stopped && (reportRadioGsm || !(radioToReport instanceof RadioGsm)) &&
                (reportRadioWcdma || !(radioToReport instanceof RadioWcdma)) &&
                (reportRadioLte || !(radioToReport instanceof RadioLte)) &&
                (reportRadioNr || !(radioToReport instanceof RadioNr))) {
            if (internalSettings.shouldWriteToAppDB()) {
                dbHelper.writeToDb(radioToReport);
            }
            if (internalSettings.shouldWriteToDataDB()) {
                dataDbHelper.writeToDb(radioToReport);
            }
            reportManager.addReport(radioToReport);
            return true;
        }
        return false;
    }

    /**
     * Both log calls run before the gate, so they fire even when stopped or when LTE is disabled.
     */
    public boolean report(RadioLte[] radios) {
        Log.w(TAG, "Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);

        Log.d("wifireport", "Reporter.report() "+ radios.length);
        // Only element 0 can be persisted, and only while its reported field is false. The whole
        // array still goes to the report manager either way.
        if (!stopped && reportRadioLte) {
            if (!radios[0].reported) { // Write only summary for lte
                if (internalSettings.shouldWriteToAppDB()) {
                    dbHelper.writeToDb(radios[0]);
                }
                if (internalSettings.shouldWriteToDataDB()) {
                    dataDbHelper.writeToDb(radios[0]);
                }
            }
            reportManager.addReport(radios);

            return true;
        }
        return false;
    }

    public boolean report(RadioWcdma[] radios) {
        if (!stopped && reportRadioWcdma) {
            Log.d(TAG, "radio wcdma reported");

            // android version!
            Log.w(TAG, "Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);

            if (internalSettings.shouldWriteToAppDB()) {
                // Like LTE, only the first element is persisted. An empty array throws once the
                // flag check passes.
                if (!radios[0].reported) {
                    dbHelper.writeToDb(radios[0]);
                }
            }
            // Folds the reported check into one condition, which gives the same result as the
            // nested form used for the app database above.
            if (internalSettings.shouldWriteToDataDB() && !radios[0].reported) {
                dataDbHelper.writeToDb(radios[0]);
            }

            reportManager.addReport(radios);

            return true;
        }
        return false;
    }

    /**
     * Follows the same steps as the WCDMA method, gated by reportRadioGsm.
     */
    public boolean report(RadioGsm[] radios) {
        if (!stopped && reportRadioGsm) {
            Log.d(TAG, "radio gsm reported");

            // android version!
            Log.w(TAG, "Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);

            if (internalSettings.shouldWriteToAppDB()) {
                if (!radios[0].reported) {
                    dbHelper.writeToDb(radios[0]);
                }
            }
            if (internalSettings.shouldWriteToDataDB() && !radios[0].reported) {
                dataDbHelper.writeToDb(radios[0]);
            }

            reportManager.addReport(radios);

            return true;
        }
        return false;
    }

    public boolean report(RadioNr[] radios) {
        // NR follows the WCDMA and GSM pattern: only the first element is persisted, and an empty
        // array throws.
        if (!stopped && reportRadioNr) {
            // android version!
            Log.w(TAG, "Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);

            if (internalSettings.shouldWriteToAppDB()) {
                if (!radios[0].reported) {
                    dbHelper.writeToDb(radios[0]);
                }
            }
            if (internalSettings.shouldWriteToDataDB() && !radios[0].reported) {
                dataDbHelper.writeToDb(radios[0]);
            }

            // The whole array is queued even when element 0 was already reported and nothing was
            // persisted.
            reportManager.addReport(radios);

            return true;
        }
        return false;
    }

    /**
     * Only the flag gate applies. Nothing is persisted.
     */
    public boolean report(HostActivity hostActivity) {
        if (!stopped && reportHostActivity) {
            reportManager.addReport(hostActivity);
            return true;
        }
        return false;
    }

    /**
     * The log calls come before the gate. The single Wi-Fi record is written to each enabled
     * database with no reported check.
     */
    public boolean report(RadioWifi radioWifi) {
        Log.w(TAG, "Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
        Log.d("wifireport","Reporter.report() "+ radioWifi);

        if (!stopped && reportRadioWifi) {
            if (internalSettings.shouldWriteToAppDB()) {
                dbHelper.writeToDb(radioWifi);
            }
            if (internalSettings.shouldWriteToDataDB()) {
                dataDbHelper.writeToDb(radioWifi);
            }
            reportManager.addReport(radioWifi);
            return true;
        }
        return false;
    }

    public boolean report(HostApplication hostApplication, boolean forceReporting) {
        // Short-circuit order matters here: when forceReporting is true, shouldReport is never
        // consulted, so a forced report ignores the interval.
        if (!stopped && reportHostApplication && (forceReporting || shouldReport("host_application"))) {
            reportManager.addReport(hostApplication);
            // Stamped after the hand-off, including forced sends. This restarts the interval, so a
            // following unforced call inside that interval is rejected.
            markReported("host_application");
            return true;
        }
        return false;
    }

    public boolean report(Device device, boolean forceReporting) {
        // Same throttle as the host-application report, under the key "device".
        if (!stopped && reportDevice && (forceReporting || shouldReport("device"))) {
            reportManager.addReport(device);
            markReported("device");
            return true;
        }
        return false;
    }

    public boolean report(Session session) {
        if (!stopped && reportSession) {
            if (internalSettings.shouldWriteToAppDB()) {
                dbHelper.writeToDb(session);
            }
            if (internalSettings.shouldWriteToDataDB()) {
                dataDbHelper.writeToDb(session);
                // Each session written to the data database applies its age and size limits.
                CombinedResultHandler combinedResultHandler = new CombinedResultHandler();
                combinedResultHandler.deleteOldCombinedResultRows(context);
                combinedResultHandler.deleteBySize(context);
            }
            // The cleanup above finishes before the session is queued.
            reportManager.addReport(session);
            return true;
        }
        return false;
    }

    public boolean report(DataUsage dataUsage) {
        if (!stopped && reportDataUsage) {
            reportManager.addReport(dataUsage);
            return true;
        }
        return false;
    }

    /**
     * Passes the list through whole, with no empty check, unlike the app-usage methods.
     */
    public boolean report(List<Applications> applications) {
        if (!stopped && reportApplications) {
            reportManager.addApplicationsReport(applications);
            return true;
        }
        return false;
    }

    public boolean report(SimCard simCard) {
        if (!stopped && reportSimCard) {
            reportManager.addReport(simCard);
            return true;
        }
        return false;
    }

    /**
     * Only the flag gate applies. The record is not persisted.
     */
    public boolean report(Gnss gnss) {
        if (!stopped && reportGnss) {
            reportManager.addReport(gnss);
            return true;
        }
        return false;
    }

    public boolean reportActiveApps(List<ActiveApp> activeApps) {
        if (!stopped && reportActiveApp) {
            reportManager.addActiveAppsReport(activeApps);
            return true;
        }
        return false;
    }

    /**
     * The whole list goes out as one batch through its own report-manager method.
     */
    public boolean reportActiveAppConnections(List<ActiveAppConnection> activeAppConnections) {
        if (!stopped && reportActiveAppConnection) {
            reportManager.addActiveAppConnectionsReport(activeAppConnections);
            return true;
        }
        return false;
    }

    public boolean reportTrafficSamples(List<TrafficSample> trafficSamples) {
        if (!stopped && reportTrafficSample) {
            reportManager.addTrafficSampleReports(trafficSamples);
            return true;
        }
        return false;
    }

    /**
     * LongSparseArray from android.util needs API 16, which is why this method is annotated for
     * Jelly Bean.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public boolean reportProbeSamples(LongSparseArray<ProbeSample> probeSamples) {
        if (!stopped && reportProbeSample) {
            reportManager.addProbeSampleReports(probeSamples);
            return true;
        }
        return false;
    }

    /* package */ boolean reportAppUsages(List<AppUsage> appUsages) {
        // An empty list returns false even when the dataset is enabled, so the manager never
        // receives an empty app-usage batch. The size() call requires a non-null list.
        if (!stopped && appUsages.size() != 0 && reportAppUsage) {
            reportManager.addAppUsageReports(appUsages);
            return true;
        }
        return false;
    }

    /* package */ boolean reportAppUsageTotals(List<AppUsageTotal> appUsages) {
        // Uses the same empty-list rule as reportAppUsages, under its own flag.
        if (!stopped && appUsages.size() != 0 && reportAppUsageTotal) {
            reportManager.addAppUsageTotalReports(appUsages);
            return true;
        }
        return false;
    }

    /* package */ boolean report(MissingCoverage missingCoverage) {
        // Writes only to the app database. The data database is never consulted for missing
        // coverage.
        if (!stopped && reportMissingCoverage) {
            if (internalSettings.shouldWriteToAppDB()) {
                dbHelper.writeToDb(missingCoverage);
            }
            reportManager.addReport(missingCoverage);
            return true;
        }
        return false;
    }

    /* package */ boolean reportEchoSamples(List<EchoSample> echoSamples) {
        // Unlike the app-usage lists, an empty list is still passed on.
        if (!stopped && reportEchoSample) {
            reportManager.addEchoSampleReports(echoSamples);
            return true;
        }
        return false;
    }

    /**
     * The interval is chosen by key, and any other key leaves it at 0. A key never stamped reads
     * as 0, so its first check passes as long as the current time exceeds the interval. For
     * example, with an interval of 86,400,000 ms, last stamp 1,000,000 and now 50,000,000, the
     * elapsed 49,000,000 is not greater, so the result is false.
     */
    private boolean shouldReport(String report) {
        long reportInterval = 0L;
        switch (report) {
            case "device":
                reportInterval = StaticSettings.ResultsReporter.DEVICE_REPORT_INTERVAL;
                break;
            case "host_application":
                reportInterval = StaticSettings.ResultsReporter.HOST_APPLICATION_REPORT_INTERVAL;
                break;
            default:
                break;
        }
        long lastReported = reportsLogSharedPreferences.getLong(report, 0);
        // The comparison is strict: when exactly the interval has elapsed, the report is still
        // rejected.
        return Time.getWallClockTimeInMillis() - lastReported > reportInterval;
    }

    private void markReported(String report) {
        // Guards against a null key, which SharedPreferences would otherwise store under a null
        // name.
        if (report == null) return;
        SharedPreferences.Editor spEdit = reportsLogSharedPreferences.edit();
        spEdit.putLong(report, Time.getWallClockTimeInMillis());
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next shouldReport call in this process already sees the new stamp.
        spEdit.apply();
    }

    /**
     * A one-way switch: this class offers no way to resume reporting.
     */
    void stop() {
        stopped = true;
    }

    private void logReport(Report report) {
        Log.d(TAG, report.toString());
    }

    /**
     * Skips GSM, LTE, WCDMA and NR records whose reported field is set, and logs every other
     * report.
     */
    private void logReports(Report[] reports) {
        for (Report report : reports)
            if ((report instanceof RadioGsm || report instanceof RadioLte ||
                 report instanceof RadioWcdma || report instanceof RadioNr) && ((Radio)report).reported)
                continue;
            else
                Log.d(TAG, report.toString());
    }

    private void logReports(List<TrafficSample> reports) {
        for (TrafficSample report : reports)
            Log.d(TAG, report.toString());
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void logProbeSampleReports(LongSparseArray<ProbeSample> reports) {
        for (int i = 0; i < reports.size(); i++) {
            ProbeSample report = reports.valueAt(i);
            Log.d(TAG, report.toString());
        }
    }

    private void logAppUsageReports(List<AppUsage> reports) {
        for (AppUsage report : reports)
            Log.d(TAG, report.toString());
    }

    private void logAppUsageTotalReports(List<AppUsageTotal> reports) {
        for (AppUsageTotal report : reports)
            Log.d(TAG, report.toString());
    }

    private void logActiveAppReports(List<ActiveApp> reports) {
        for (ActiveApp report : reports)
            Log.d(TAG, report.toString());
    }

    private void logActiveAppConnectionReports(List<ActiveAppConnection> reports) {
        for (ActiveAppConnection report : reports)
            Log.d(TAG, report.toString());
    }

    private void logApplicationReports(List<Applications> reports) {
        for (Applications report : reports)
            Log.d(TAG, report.toString());
    }

    private void logEchoSampleReports(List<EchoSample> reports) {
        for (EchoSample report : reports)
            Log.d(TAG, report.toString());
    }

    /**
     * Lists the stopped state and every dataset flag. The constructor logs this once the flags are
     * loaded.
     */
    @Override
    public String toString() {
        return "Reporter{" +
                "stopped=" + stopped +
                ", reportDataUsage=" + reportDataUsage +
                ", reportDevice=" + reportDevice +
                ", reportHostApplication=" + reportHostApplication +
                ", reportRadioGsm=" + reportRadioGsm +
                ", reportRadioLte=" + reportRadioLte +
                ", reportRadioNr=" + reportRadioNr +
                ", reportRadioUnknown=" + reportRadioUnknown +
                ", reportRadioWcdma=" + reportRadioWcdma +
                ", reportSession=" + reportSession +
                ", reportStatus=" + reportStatus +
                ", reportSimCard=" + reportSimCard +
                ", reportApplications=" + reportApplications +
                ", reportRadioWifi=" + reportRadioWifi +
                ", reportEvent=" + reportEvent +
                ", reportHostActivity=" + reportHostActivity +
                ", reportActiveApp=" + reportActiveApp +
                ", reportActiveAppConnection=" + reportActiveAppConnection +
                ", reportGnss=" + reportGnss +
                ", reportTrafficSample=" + reportTrafficSample +
                ", reportAppUsage=" + reportAppUsage +
                ", reportAppUsageTotal=" + reportAppUsageTotal +
                ", reportProbeSample=" + reportProbeSample +
                ", reportMissingCoverage=" + reportMissingCoverage +
                ", reportEchoSample=" + reportEchoSample +
                '}';
    }
}
