/*
 * Implements the report manager by writing a few report kinds to the shared data database and
 * ignoring the rest. Generic radio, Wi-Fi and session reports are written whole, and each
 * per-technology radio array contributes only its first element. Every other addReport variant is
 * empty. Sessions whose four speeds are all zero are not stored; the SDK listener is told of them
 * instead. A set of US-symbol decimal formats backs a rounding helper.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.util.LongSparseArray;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

class DBReportManager implements IReportManager {
    private static final int BASE_RADIO_ELEMENTS = 18;

    InternalSettings internalSettings;

    private final static String TAG = "DBReportManager";

    private DatabaseHelperDataDB db;

    private PelnevelSDKInternalListener pelnevelSDKInternalListener;

    Context context;

    DecimalFormat twoDecimalFormat, threeDecimalFormat, fourDecimalFormat, fiveDecimalFormat, sixDecimalFormat;

    DBReportManager(Context ctx, InternalSettings internalSettings) {
        this.internalSettings = internalSettings;
        this.context = ctx;

        db = DatabaseHelperDataDB.getInstance(this.context);
        pelnevelSDKInternalListener = PelnevelSDKInternalListener.getInstance(context);
        createDecimalFormats();
    }

    private void createDecimalFormats() {

        // Locale.US symbols keep '.' as separator whatever the device locale. Each pattern's
        // minimum is one decimal fewer than its maximum, so the four-decimal format prints 2.5 as
        // 2.500 and 3.14159 as 3.1416.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
        dfs.setDecimalSeparator('.');
        twoDecimalFormat = new DecimalFormat("0.0#", dfs);
        threeDecimalFormat = new DecimalFormat("0.00#", dfs);
        fourDecimalFormat = new DecimalFormat("0.000#", dfs);
        fiveDecimalFormat = new DecimalFormat("0.0000#", dfs);
        sixDecimalFormat = new DecimalFormat("0.00000#", dfs);
    }

    @Override
    public void addReport(Device device) {
    }

    @Override
    public void addReport(HostApplication hostApplication) {
    }

    @Override
    public void addReport(Gnss gnss) {

    }

    @Override
    public void addReport(Radio radio) {
        db.writeToDb(radio);
    }

    @Override
    public void addReport(RadioWcdma[] radios) {
        // Only the first element is stored and the rest are dropped; an empty array throws
        // ArrayIndexOutOfBoundsException.
        RadioWcdma radio = radios[0];
        db.writeToDb(radio);
    }

    @Override
    public void addReport(RadioLte[] radios) {
        RadioLte radio = radios[0];
        db.writeToDb(radio);
    }

    @Override
    public void addReport(RadioGsm[] radios) {
        RadioGsm radio = radios[0];
        db.writeToDb(radio);
    }

    @Override
    public void addReport(RadioNr[] radios) {
        RadioNr radio = radios[0];
        db.writeToDb(radio);
    }

    @Override
    public void addReport(DataUsage dataUsage) {}

    @Override
    public void addReport(Session session) {
        // The test is exact equality to 0.0, so any nonzero speed, however small, gets the session
        // written; the written branch makes no listener call here.
        if (session.uploadConstrainedSpeed == 0.0 &&
                session.downloadConstrainedSpeed == 0.0 &&
                session.uploadUnconstrainedSpeed == 0.0 &&
                session.downloadUnconstrainedSpeed == 0.0) {
            Log.d(TAG, "Session has no speeds, will not be saved to DB");
            pelnevelSDKInternalListener.onSessionReported(session.sessionNumber, session.startedWallclock, session.duration, 0);
            return;
        } else {
            db.writeToDb(session);
        }
    }

    @Override
    public void addReport(Status status) {

    }

    @Override
    public void addReport(SimCard simCard) {

    }

    @Override
    public void addReport(RadioWifi radioWifi) {
        db.writeToDb(radioWifi);
    }

    @Override
    public void addReport(MissingCoverage missingCoverage) {

    }

    @Override
    public void addApplicationsReport(List<Applications> a) {

    }

    @Override
    public void addReport(Event event) {

    }

    @Override
    public void addReport(HostActivity hostActivity) {

    }

    @Override
    public void addActiveAppsReport(List<ActiveApp> activeApps) {

    }

    @Override
    public void addActiveAppConnectionsReport(List<ActiveAppConnection> acs) {

    }

    @Override
    public void addTrafficSampleReports(List<TrafficSample> r) {

    }

    @Override
    public void addAppUsageReports(List<AppUsage> r) {

    }

    @Override
    public void addAppUsageTotalReports(List<AppUsageTotal> r) {

    }

    @Override
    public void addProbeSampleReports(LongSparseArray<ProbeSample> r) {

    }

    @Override
    public void addEchoSampleReports(List<EchoSample> r) {

    }

    private boolean isValidCellId(long cellId) {
        // Accepts 0 and above except the two MAX_VALUE markers: -1 and 2147483647 are rejected,
        // 2147483648 is accepted.
        if (cellId > - 1 && cellId != Integer.MAX_VALUE && cellId != Long.MAX_VALUE) {
            return true;
        } else {
            return false;
        }
    }

    private String getRoundedString(double sessionValue, int decimalCount) {
        int number = 0;

        // decimalCount is clamped to 2..6, so 1 uses the two-decimal format and 9 the six-decimal
        // one; the switch then always matches a case and the empty initial string is never
        // returned.
        if (decimalCount < 2) {
            number = 2;
        } else if (decimalCount > 6) {
            number = 6;
        } else {
            number = decimalCount;
        }

        String retVal = "";

        switch (number) {
            case 2:
                retVal = twoDecimalFormat.format(sessionValue);
                break;
            case 3:
                retVal = threeDecimalFormat.format(sessionValue);
                break;
            case 4:
                retVal = fourDecimalFormat.format(sessionValue);
                break;
            case 5:
                retVal = fiveDecimalFormat.format(sessionValue);
                break;
            case 6:
                retVal = sixDecimalFormat.format(sessionValue);
                break;
        }

        return retVal;
    }
}
