/*
 * Stores reports in a local database through the DatabaseHelperDataDB instance fetched in the
 * constructor. Device, host application, GNSS, radio, data usage, session and Wi-Fi reports are
 * passed to writeToDb, while the remaining report kinds are accepted and discarded by empty
 * methods. For the per-technology radio arrays only the first element is written. Sessions are
 * dropped when none of their four speeds were recorded. The decimal formats built at construction
 * back getRoundedString.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.util.LongSparseArray;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

class ReportManagerDB implements IReportManager {
    private static final String TAG = "ReportManagerDB";
    private final Context context;
    private final InternalSettings internalSettings;
    private final DatabaseHelperDataDB db;

    /**
     * Built by createDecimalFormats in the constructor, so they are non-null in any instance.
     */
    private DecimalFormat twoDecimalFormat;
    private DecimalFormat threeDecimalFormat;
    private DecimalFormat fourDecimalFormat;
    private DecimalFormat fiveDecimalFormat;
    private DecimalFormat sixDecimalFormat;
    /**
     * Defaults to false, which makes addReport(Session) drop sessions whose four speeds are all
     * zero.
     */
    private boolean shouldSaveSessionsWithoutSpeeds;

    ReportManagerDB(Context context, InternalSettings settings) {
        this.internalSettings = settings;
        this.context = context;
        db = DatabaseHelperDataDB.getInstance(context);
        createDecimalFormats();
    }

    private void createDecimalFormats() {
        // US symbols fix the decimal separator to '.' whatever the device locale, so "3.14" never
        // comes out as "3,14".
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
        dfs.setDecimalSeparator('.');
        // The pattern "0.0#" keeps one to two fraction digits: 3.14159 becomes "3.14", while 2.0
        // stays "2.0"; the longer patterns follow the same rule.
        twoDecimalFormat = new DecimalFormat("0.0#", dfs);
        threeDecimalFormat = new DecimalFormat("0.00#", dfs);
        fourDecimalFormat = new DecimalFormat("0.000#", dfs);
        fiveDecimalFormat = new DecimalFormat("0.0000#", dfs);
        sixDecimalFormat = new DecimalFormat("0.00000#", dfs);
    }

    @Override
    public void addReport(Device device) {
        db.writeToDb(device);
    }

    @Override
    public void addReport(HostApplication hostApplication) {
        db.writeToDb(hostApplication);
    }

    @Override
    public void addReport(Gnss gnss) {
        db.writeToDb(gnss);
    }

    @Override
    public void addReport(Radio radio) {
        db.writeToDb(radio);
    }

    @Override
    public void addReport(RadioWcdma[] radio) {
        // Only radio[0] is written and any later elements are ignored; an empty array throws
        // ArrayIndexOutOfBoundsException.
        db.writeToDb(radio[0]);
    }

    @Override
    public void addReport(RadioLte[] radio) {
        db.writeToDb(radio[0]);
    }

    @Override
    public void addReport(RadioGsm[] radio) {
        db.writeToDb(radio[0]);
    }

    @Override
    public void addReport(RadioNr[] radio) {
        db.writeToDb(radio[0]);
    }

    @Override
    public void addReport(DataUsage dataUsage) {
        db.writeToDb(dataUsage);
    }

    @Override
    public void addReport(Session session) {
        if (!shouldSaveSessionsWithoutSpeeds) {
            // All four speeds must be exactly 0 for the session to be skipped; a single nonzero
            // speed is enough to save it.
            if (session.uploadConstrainedSpeed == 0 &&
                    session.downloadConstrainedSpeed == 0 &&
                    session.uploadUnconstrainedSpeed == 0 &&
                    session.downloadUnconstrainedSpeed == 0) {
                Log.d(TAG, "Session has no speeds, will not be saved to DB");
                return;
            }
        }
        db.writeToDb(session);
    }

    @Override
    public void addReport(SimCard simCard) {

    }

    @Override
    public void addReport(RadioWifi radio) {
        db.writeToDb(radio);
    }

    @Override
    public void addReport(MissingCoverage missingCoverage) {

    }

    @Override
    public void addApplicationsReport(List<Applications> applications) {

    }

    @Override
    public void addReport(HostActivity hostActivity) {

    }

    @Override
    public void addActiveAppsReport(List<ActiveApp> activeApps) {

    }

    @Override
    public void addActiveAppConnectionsReport(List<ActiveAppConnection> activeAppConnections) {

    }

    @Override
    public void addTrafficSampleReports(List<TrafficSample> trafficSamples) {

    }

    @Override
    public void addAppUsageReports(List<AppUsage> appUsages) {

    }

    @Override
    public void addAppUsageTotalReports(List<AppUsageTotal> appUsageTotals) {

    }

    @Override
    public void addProbeSampleReports(LongSparseArray<ProbeSample> probeSamples) {

    }

    @Override
    public void addEchoSampleReports(List<EchoSample> echoSamples) {

    }

    private boolean isValidCellId(long id) {
        // Rejects negatives and both MAX_VALUE sentinels: 0 passes, while 2147483647 fails.
        return id > -1 && id != Integer.MAX_VALUE && id != Long.MAX_VALUE;
    }

    private String getRoundedString(double value, int decimalPrecision) {
        // Precision is clamped to the range 2..6 so that every value matches a case below; for
        // example, 8 becomes 6 and 1 becomes 2.
        if (decimalPrecision < 2) {
            decimalPrecision = 2;
        }
        if (decimalPrecision > 6) {
            decimalPrecision = 6;
        }

        switch (decimalPrecision) {
            case 2: return twoDecimalFormat.format(value);
            case 3: return threeDecimalFormat.format(value);
            case 4: return fourDecimalFormat.format(value);
            case 5: return fiveDecimalFormat.format(value);
            case 6: return sixDecimalFormat.format(value);
        }
        return "";
    }
}
