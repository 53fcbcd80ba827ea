/*
 * Turns collected measurement records into text rows and appends them to CSV files in the app's
 * private files directory, one file per record type. The records include device, host application,
 * session, cellular radio, Wi-Fi, GNSS, traffic, usage, echo and probe data. Each public add
 * method builds a row or a list of rows with a matching private builder, then hands them to
 * writeLine or writeLines with a type key. That key selects a static write lock from
 * IReportManager, the version prefix of the file name and the reports/<type> directory. Builders
 * fill fixed-width string arrays column by column and write empty cells for sentinel or absent
 * values. Decimals are formatted with US-symbol DecimalFormat instances that the constructor
 * creates before any row is built.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.os.Build;
import android.util.LongSparseArray;

import androidx.annotation.RequiresApi;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class ReportManagerCSV implements IReportManager {
	private static final String TAG = "CSVReportManager";
    private Context context;
    private InternalSettings internalSettings;
    /**
     * Formatters used by getRoundedString, one for each precision from two to six decimal places.
     * Each shows at least one fewer decimal than its maximum, so whole numbers still carry a
     * fractional part.
     */
    private DecimalFormat twoDecimalFormat, threeDecimalFormat, fourDecimalFormat, fiveDecimalFormat, sixDecimalFormat;

	/**
	 * Number of leading columns that createBaseRadioLine fills (indices 0 to 17). Each
	 * technology-specific createRadioLine writes its own columns at BASE_RADIO_ELEMENTS + el, so
	 * this value and the base method must change together.
	 */
	private static final int BASE_RADIO_ELEMENTS = 18;

    /**
     * The formatters must exist before any builder calls getRoundedString, so createDecimalFormats
     * runs here rather than on first use.
     */
    ReportManagerCSV(Context context, InternalSettings internalSettings){
		this.internalSettings = internalSettings;
        this.context = context;
		createDecimalFormats();
    }

	/**
	 * Fixing the decimal separator to '.' keeps numbers such as 3.14 from being written as 3,14
	 * under comma-decimal device locales, which would collide with the CSV field separator.
	 */
	private void createDecimalFormats() {
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
		dfs.setDecimalSeparator('.');

		// Example for the two-place pattern: 3.14159 gives "3.14", 2.0 gives "2.0" and 12345.678
		// gives "12345.68". None of these patterns groups digits, so no thousands separators
		// appear.
		twoDecimalFormat = new DecimalFormat("0.0#", dfs);
		threeDecimalFormat = new DecimalFormat("0.00#", dfs);
		fourDecimalFormat = new DecimalFormat("0.000#", dfs);
		fiveDecimalFormat = new DecimalFormat("0.0000#", dfs);
		sixDecimalFormat = new DecimalFormat("0.00000#", dfs);
	}

	/**
	 * Single-record reports follow one pattern: build one row, take the file type from the
	 * record's own getType, and append that row. The type string must be a key known to getLock,
	 * or the row is dropped without a write.
	 */
	@Override
	public void addReport(Device data) {
		String[] line = getDeviceLine(data);
		String type = data.getType();
		writeLine(line, type);
	}

	@Override
	public void addReport(HostApplication data) {
		String[] line = getHostApplicationLine(data);
		String type = data.getType();
		writeLine(line, type);
	}

	@Override
	public void addReport(MissingCoverage data) {
		String[] line = getMissingCoverageLine(data);
		String type = data.getType();
		writeLine(line, type);
	}

	/**
	 * Works on any Radio subtype, because getRadioLine chooses the column layout from the type
	 * string at run time.
	 */
	@Override
	public void addReport(Radio data) {
		String[] line = getRadioLine(data);
		String type = data.getType();
		writeLine(line, type);
	}

	/**
	 * The file type is read from the first element, so the array must hold at least one element or
	 * an ArrayIndexOutOfBoundsException is thrown before anything is written. Elements whose
	 * reported flag is already true are skipped by getRadioLines.
	 */
	@Override
	public void addReport(RadioWcdma[] data) {
		List<String[]> lines = getRadioLines(data);
		String type = data[0].getType();
		writeLines(lines, type);
	}

	@Override
	public void addReport(RadioGsm[] data) {
		List<String[]> lines = getRadioLines(data);
		String type = data[0].getType();
		writeLines(lines, type);
	}

	@Override
	public void addReport(RadioNr[] data) {
		List<String[]> lines = getRadioLines(data);
		String type = data[0].getType();
		writeLines(lines, type);
	}

	@Override
	public void addReport(RadioLte[] data) {
		List<String[]> lines = getRadioLines(data);
		String type = data[0].getType();
		writeLines(lines, type);
	}

	@Override
	public void addReport(DataUsage data) {
		String[] line = getDataUsageLine(data);
		String type = data.getType();
		writeLine(line, type);
	}

	@Override
	public void addReport(Session data) {
		String[] line = getSessionLine(data);
		String type = data.getType();
		writeLine(line, type);
	}

	@Override
	public void addReport(SimCard data) {
		String[] line = getSimCardLine(data);
		String type = data.getType();
		writeLine(line, type);
	}

	@Override
	public void addReport(RadioWifi data) {
		String[] line = getRadioWifiLine(data);
		String type = data.getType();
		writeLine(line, type);
	}

	/**
	 * List reports have no record to ask for a type, so a fixed key names the lock, directory and
	 * file. It must match a case in getLock and, where a version other than v1 is needed, a case
	 * in getVersion.
	 */
	@Override
	public void addApplicationsReport(List<Applications> data) {
		List<String[]> lines = getApplicationLines(data);
		String type = "applications";
		writeLines(lines, type);
	}

	@Override
	public void addReport(HostActivity data) {
		String[] line = getHostActivityLine(data);
		String type = data.getType();
		writeLine(line, type);
	}

	@Override
	public void addReport(Gnss data) {
		String[] line = getGnssLine(data);
		String type = data.getType();
		writeLine(line, type);
	}

	@Override
	public void addActiveAppsReport(List<ActiveApp> data) {
		List<String[]> lines = getActiveAppLines(data);
		String type = "active_app";
		writeLines(lines, type);
	}

	@Override
	public void addActiveAppConnectionsReport(List<ActiveAppConnection> data) {
		List<String[]> lines = getActiveAppConnectionLines(data);
		String type = "active_app_connection";
		writeLines(lines, type);
	}

	@Override
	public void addTrafficSampleReports(List<TrafficSample> data) {
		List<String[]> lines = getTrafficSampleLines(data);
		String type = "traffic_sample";
		writeLines(lines, type);
	}

	@Override
	public void addAppUsageReports(List<AppUsage> data) {
		List<String[]> lines = getAppUsageLines(data);
		String type = "app_usage";
		writeLines(lines, type);
	}

	@Override
	public void addAppUsageTotalReports(List<AppUsageTotal> data) {
		List<String[]> lines = getAppUsageTotalLines(data);
		String type = "app_usage_total";
		writeLines(lines, type);
	}

	/**
	 * android.util.LongSparseArray was added in API level 16, so this method and
	 * getProbeSampleLines need JELLY_BEAN or later.
	 */
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void addProbeSampleReports(LongSparseArray<ProbeSample> data) {
		List<String[]> lines = getProbeSampleLines(data);
		String type = "probe_sample";
		writeLines(lines, type);
	}

	@Override
	public void addEchoSampleReports(List<EchoSample> data) {
		List<String[]> lines = getEchoSampleLines(data);
		String type = "echo_sample";
		writeLines(lines, type);
	}

	/**
	 * Maps every element to one row and keeps input order. An empty list gives an empty row list,
	 * which still goes to writeLines.
	 */
	private List<String[]> getAppUsageLines(List<AppUsage> data) {
		List<String[]> appUsageLines = new ArrayList<>();
		for (AppUsage appUsage: data) {
			appUsageLines.add(getAppUsageLine(appUsage));
		}
		return appUsageLines;
	}

	private List<String[]> getAppUsageTotalLines(List<AppUsageTotal> data) {
		List<String[]> appUsageLines = new ArrayList<>();
		for (AppUsageTotal appUsage: data) {
			appUsageLines.add(getAppUsageTotalLine(appUsage));
		}
		return appUsageLines;
	}

	/**
	 * Negative counters and percentages become empty cells, so -1 can mark a missing value while 0
	 * is still written as "0". The uid column is filled only when hasUid is set.
	 */
	private String[] getAppUsageLine(AppUsage appUsage) {
		int elements = 14;
		String[] line = new String[elements];
		line[0] = Integer.toString(appUsage.installationNumber);
		line[1] = Integer.toString(appUsage.sessionNumber);
		line[2] = appUsage.appName;
		line[3] = appUsage.packageName;
		line[4] = Util.getUTCTimestampStringFromMicros(appUsage.timeStamp);
		line[5] = appUsage.rxBytes >= 0 ? Long.toString(appUsage.rxBytes) : "";
		line[6] = appUsage.rxPackets >= 0 ? Long.toString(appUsage.rxPackets) : "";
		line[7] = appUsage.rxPercent >= 0 ? Integer.toString(appUsage.rxPercent) : "";
		// The max flags write "true" or an empty cell, never "false", unlike the boolean columns
		// in most other builders.
		line[8] = appUsage.rxMax ? "true" : "";
		line[9] = appUsage.txBytes >= 0 ? Long.toString(appUsage.txBytes) : "";
		line[10] = appUsage.txPackets >= 0 ? Long.toString(appUsage.txPackets) : "";
		line[11] = appUsage.txPercent >= 0 ? Integer.toString(appUsage.txPercent) : "";
		line[12] = appUsage.txMax ? "true" : "";
		line[13] = appUsage.hasUid ? Integer.toString(appUsage.uid) : "";
		return line;
	}

	/**
	 * Every field is written as is, with no sentinel handling. A negative or default value appears
	 * in the file as a number.
	 */
	private String[] getAppUsageTotalLine(AppUsageTotal appUsage) {
		int elements = 11;
		String[] line = new String[elements];
		line[0] = Integer.toString(appUsage.installationNumber);
		line[1] = appUsage.appName;
		line[2] = appUsage.packageName;
		line[3] = Util.getUTCTimestampStringFromMicros(appUsage.timestamp);
		line[4] = Long.toString(appUsage.timestampMonotonic);
		line[5] = Long.toString(appUsage.rxBytes);
		line[6] = Long.toString(appUsage.rxPackets);
		line[7] = Long.toString(appUsage.txBytes);
		line[8] = Long.toString(appUsage.txPackets);
		line[9] = appUsage.networkType;
		line[10] = Integer.toString(appUsage.uid);
		return line;
	}

	/**
	 * Only samples with report set become rows. The others are left out of the batch entirely, so
	 * the file can get fewer rows than the list has entries.
	 */
	private List<String[]> getEchoSampleLines(List<EchoSample> data) {
		List<String[]> lines = new ArrayList<>();
		for (EchoSample echoSample: data) {
			if (echoSample.report) {
				String[] line = getEchoSampleLine(echoSample);
				lines.add(line);
			}
		}
		return lines;
	}

	/**
	 * Writes 14 columns, all unconditionally. Timestamps other than sessionStartedWallClock stay
	 * raw longs, and only that one is converted to a UTC string.
	 */
	@SuppressWarnings("ConstantConditions")
	private String[] getEchoSampleLine(EchoSample echoSample) {
		int elements = 14;
		String[] line = new String[elements];
		int el = 0;
		line[el++] = Integer.toString(echoSample.installationNumber);
		line[el++] = Integer.toString(echoSample.sessionNumber);
		line[el++] = Util.getUTCTimestampStringFromMicros(echoSample.sessionStartedWallClock);
		line[el++] = Long.toString(echoSample.seq);
		line[el++] = Long.toString(echoSample.rtt);
		line[el++] = Long.toString(echoSample.sentAt);
		line[el++] = Long.toString(echoSample.receivedAt);
		line[el++] = Long.toString(echoSample.srvReceiveTimestamp);
		line[el++] = Integer.toString(echoSample.serverProcessingOffset);
		line[el++] = Integer.toString(echoSample.sentNetworkType);
		line[el++] = Integer.toString(echoSample.receivedNetworkType);
		line[el++] = Integer.toString(echoSample.sentState);
		line[el++] = echoSample.ipAddress;
		line[el++] = echoSample.type;
		return line;
	}


	/**
	 * Iterates by index with valueAt, so rows follow LongSparseArray's ascending key order, not
	 * the order of insertion. Each sample always produces exactly eight columns.
	 */
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	private List<String[]> getProbeSampleLines(LongSparseArray<ProbeSample> data) {
		List<String[]> lines = new ArrayList<>();
		for (int i = 0; i < data.size(); i++) {
			ProbeSample probeSample = data.valueAt(i);
			int elements = 8;
			String[] line = new String[elements];
			int el = 0;
			line[el++] = Integer.toString(probeSample.installationNumber);
			line[el++] = Integer.toString(probeSample.sessionNumber);
			line[el++] = Long.toString(probeSample.seq);
			line[el++] = Long.toString(probeSample.sendAt);
			line[el++] = Long.toString(probeSample.receivedAt);
			// Long.MIN_VALUE marks a missing one-way delay and becomes an empty cell. Any other
			// value, negative ones included, is written.
			line[el++] = (probeSample.relativeOWD > Long.MIN_VALUE) ? Long.toString(probeSample.relativeOWD) : "";
			line[el++] = Util.getUTCTimestampStringFromMicros(probeSample.sessionStartedWallclock);
			line[el++] = Long.toString(probeSample.relativeToMinimumOWD);
			lines.add(line);
		}
		return lines;
	}

	/**
	 * As with echo samples, only entries with report set are kept.
	 */
	private List<String[]> getTrafficSampleLines(List<TrafficSample> data) {
		List<String[]> trafficSampleLines = new ArrayList<>();
		for (TrafficSample trafficSample: data) {
			if (trafficSample.report) {
				trafficSampleLines.add(getTrafficSampleLine(trafficSample));
			}
		}
		return trafficSampleLines;
	}

	private String[] getTrafficSampleLine(TrafficSample trafficSample) {
		int elements = 17;
		String[] line = new String[elements];
		line[0] = Integer.toString(trafficSample.installationNumber);
		line[1] = Integer.toString(trafficSample.sessionNumber);
		line[2] = Integer.toString(trafficSample.sample);
		line[3] = trafficSample.directionString;
		line[4] = Long.toString(trafficSample.startedMonotonic);
		line[5] = Long.toString(trafficSample.duration);
		line[6] = Long.toString(trafficSample.bytes);
		line[7] = Long.toString(trafficSample.packets);
		// Columns 8 to 15 are always written empty, so the wall-clock start still lands in column
		// 16 of the 17-column row.
		line[8] = "";
		line[9] = "";
		line[10] = "";
		line[11] = "";
		line[12] = "";
		line[13] = "";
		line[14] = "";
		line[15] = "";
		line[16] = Util.getUTCTimestampStringFromMicros(trafficSample.startedWallclock);
		return line;
	}

	/**
	 * Writes 14 columns straight from the getters. Only the timestamp is converted, from
	 * microseconds to a UTC string.
	 */
	@SuppressWarnings("ConstantConditions")
    private String[] getDeviceLine(Device data){
        int elements = 14;
        String[] line = new String[elements];
		int el = 0;
        line[el++] = Integer.toString(data.getInstallationNumber());
        line[el++] = Integer.toString(data.getDeviceId());
		line[el++] = Integer.toString(data.getAndroidSdkVersion());
        line[el++] = data.getVendor();
        line[el++] = data.getModel();
        line[el++] = data.getOsVersion();
        line[el++] = data.getPlatform();
        line[el++] = data.getLanguage();
        line[el++] = Util.getUTCTimestampStringFromMicros(data.getTimeStamp());
		line[el++] = data.getFirmwareVersion();
		line[el++] = data.getBootloader();
		line[el++] = data.getRadioFirmwareVersion();
		line[el++] = data.getSocManufacturer();
		line[el++] = data.getSocModel();
        return line;
    }

    /**
     * Writes eight columns from the getters. The creation timestamp is last, after the license key
     * and core SDK version.
     */
    @SuppressWarnings("ConstantConditions")
	private String[] getHostApplicationLine(HostApplication data){
		int elements = 8;
		String[] line = new String[elements];
		int el = 0;
		line[el++] = Integer.toString(data.getInstallationNumber());
		line[el++] = Integer.toString(data.getHostApplicationId());
		line[el++] = data.getVersion();
		line[el++] = data.getPackageName();
		line[el++] = data.getName();
		line[el++] = data.getLicenseKey();
		line[el++] = data.getCoreSdkVersion();
		line[el++] = Util.getUTCTimestampStringFromMicros(data.getTimeStamp());
		return line;
	}


	/**
	 * Fills exactly 28 columns, one per el++ step. Adding a column means raising elements too, or
	 * the last assignment throws ArrayIndexOutOfBoundsException.
	 */
	@SuppressWarnings("ConstantConditions")
	private String[] getMissingCoverageLine(MissingCoverage missingCoverage) {
		int elements = 28;
		String[] line = new String[elements];
		int el = 0;
		line[el++] = Integer.toString(missingCoverage.installationNumber);
		line[el++] = Util.getUTCTimestampStringFromMicros(missingCoverage.timestamp);
		line[el++] = Integer.toString(missingCoverage.cellTech);
		line[el++] = missingCoverage.networkMCC;
		line[el++] = missingCoverage.networkMNC;
		line[el++] = missingCoverage.subscriberMCC;
		line[el++] = missingCoverage.subscriberMNC;
		line[el++] = missingCoverage.voiceAvailable ? "true" : "false";
		line[el++] = Integer.toString(missingCoverage.cells2G);
		line[el++] = Integer.toString(missingCoverage.registeredCells2G);
		line[el++] = Integer.toString(missingCoverage.cells3G);
		line[el++] = Integer.toString(missingCoverage.registeredCells3G);
		line[el++] = Integer.toString(missingCoverage.cells4G);
		line[el++] = Integer.toString(missingCoverage.registeredCells4G);
		line[el++] = Integer.toString(missingCoverage.cells5G);
		line[el++] = Integer.toString(missingCoverage.registeredCells5G);
		// Coordinates here are written with Double.toString and are not rounded, whereas radio
		// rows round them to six places. The three columns are empty together when hasLocation is
		// false.
		line[el++] = missingCoverage.hasLocation ? Double.toString(missingCoverage.latitude) : "";
		line[el++] = missingCoverage.hasLocation ? Double.toString(missingCoverage.longitude) : "";
		line[el++] = missingCoverage.hasLocation ? Long.toString(missingCoverage.tileId) : "";
		// locationTime, speed, accuracy and the altitude fields are gated by their own sentinels
		// rather than by hasLocation. Any of them can be filled while the coordinate columns are
		// empty.
		line[el++] = missingCoverage.locationTime > -1 ? Util.getUTCTimestampStringFromMicros(missingCoverage.locationTime) : "";
		line[el++] = (missingCoverage.locationSpeed > -1) ? getRoundedString(missingCoverage.locationSpeed, 6) : "";
		line[el++] = (missingCoverage.locationAccuracy > -1) ? Float.toString(missingCoverage.locationAccuracy) : "";
		line[el++] = (missingCoverage.altitude > Double.NEGATIVE_INFINITY) ? getRoundedString(missingCoverage.altitude, 2) : "";
		line[el++] = (missingCoverage.altitudeAccuracy > -1) ? getRoundedString(missingCoverage.altitudeAccuracy, 2) : "";
		line[el++] = missingCoverage.type;
		line[el++] = missingCoverage.dataAvailable ? "true" : "false";
		line[el++] = missingCoverage.outOfService ? "true" : "false";
		line[el++] = missingCoverage.sdkVersion;
		return line;
	}

    /**
     * Each branch casts to the class that matches the type string, so a record whose getType does
     * not match its runtime class fails with ClassCastException. Java string switches compare with
     * equals, so the match is exact and case-sensitive.
     */
    private String[] getRadioLine(Radio radio){
        String[] line;
        switch (radio.getType()) {
			case "radio_gsm":
				line = createRadioLine((RadioGsm)radio);
				break;
			case "radio_wcdma":
				line = createRadioLine((RadioWcdma)radio);
				break;
			case "radio_lte":
				line = createRadioLine((RadioLte)radio);
				break;
			case "radio_nr":
				line = createRadioLine((RadioNr)radio);
				break;
			// Any type string not listed above, including "radio_unknown", is cast to
			// RadioUnknown.
			default:
				line = createRadioLine((RadioUnknown) radio);
		}
        return line;
    }

    /**
     * Keeps only elements whose reported flag is false, in array order. The flag is not changed
     * here.
     */
    private List<String[]> getRadioLines(Radio[] radio){
        List<String[]> radioLines = new ArrayList<>();
        for (int i=0;i<radio.length;i++){
			if (!radio[i].reported) {
				String[] radioLine = getRadioLine(radio[i]);
				radioLines.add(radioLine);
			}
        }
        return radioLines;
    }

	/**
	 * The 36-column width is the 18 base columns plus the 18 GSM columns written below.
	 */
	private String[] createRadioLine(RadioGsm radio){
		int el = 0;
		int inc = 36;
		String[] line = createBaseRadioLine(inc, radio);
		// Integer.MAX_VALUE marks an unavailable measurement here. Such a value becomes an empty
		// cell, and every other value, negative ones included, is written as a number.
		line[BASE_RADIO_ELEMENTS+el++] = (radio.rssi < Integer.MAX_VALUE) ? Integer.toString(radio.rssi) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.ber < Integer.MAX_VALUE) ? Integer.toString(radio.ber) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.receivePower < Integer.MAX_VALUE) ? Integer.toString(radio.receivePower) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.arfcn < Integer.MAX_VALUE) ? Integer.toString(radio.arfcn) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.asu < Integer.MAX_VALUE) ? Integer.toString(radio.asu) : "";
		// The location request time appears only when a location exists and the time is positive.
		// A time of 0 gives an empty cell.
		line[BASE_RADIO_ELEMENTS+el++] = (radio.hasLocation && radio.locationRequestTime > 0) ? Util.getUTCTimestampStringFromMicros(radio.locationRequestTime) : "";
		line[BASE_RADIO_ELEMENTS+el++] = radio.firstNRSA;
		line[BASE_RADIO_ELEMENTS+el++] = radio.firstNR;
		line[BASE_RADIO_ELEMENTS+el++] = radio.first4G;
		line[BASE_RADIO_ELEMENTS+el++] = radio.subscriberMCC;
		line[BASE_RADIO_ELEMENTS+el++] = radio.subscriberMNC;
		line[BASE_RADIO_ELEMENTS+el++] = radio.cellMCC;
		line[BASE_RADIO_ELEMENTS+el++] = radio.cellMNC;
		line[BASE_RADIO_ELEMENTS+el++] = (radio.cellInfoTimestamp > 0) ? Util.getUTCTimestampStringFromMicros(radio.cellInfoTimestamp) : "";
		// In GSM rows connectionNumber is always written, while WCDMA writes it only when above 0
		// and LTE and NR when above -1.
		line[BASE_RADIO_ELEMENTS+el++] = Integer.toString(radio.connectionNumber);
		line[BASE_RADIO_ELEMENTS+el++] = (radio.deviceId > -1) ? Integer.toString(radio.deviceId) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.hostApplicationId > -1) ? Integer.toString(radio.hostApplicationId) : "";
		line[BASE_RADIO_ELEMENTS+el++] = radio.registered ? "true" : "false";
		return line;
	}

	/**
	 * The 61-column width is the 18 base columns plus the 43 LTE columns written below.
	 */
	private String[] createRadioLine(RadioLte radio){
		int el = 0;
		int inc = 61;
		String[] line = createBaseRadioLine(inc, radio);
		line[BASE_RADIO_ELEMENTS+el++] = (radio.asu < Integer.MAX_VALUE) ? Integer.toString(radio.asu) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.rsrq < Integer.MAX_VALUE) ? Integer.toString(radio.rsrq) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.rsrp < Integer.MAX_VALUE) ? Integer.toString(radio.rsrp) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.cqi < Integer.MAX_VALUE) ? Integer.toString(radio.cqi) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.rssnr < Integer.MAX_VALUE) ? Integer.toString(radio.rssnr) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.dbm < Integer.MAX_VALUE) ? Integer.toString(radio.dbm) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.earfcn < Integer.MAX_VALUE) ? Integer.toString(radio.earfcn) : "";
		// Tri-state integer flags: 0 writes "false", 1 writes "true", and any other value, for
		// example -1, writes an empty cell. endcAvailable, nrAvailable and primaryCell follow the
		// same rule.
		switch (radio.carrierAggregation) {
			case 0:
				line[BASE_RADIO_ELEMENTS + el++] = "false";
				break;
			case 1:
				line[BASE_RADIO_ELEMENTS + el++] = "true";
				break;
			default:
				line[BASE_RADIO_ELEMENTS + el++] = "";
				break;
		}
		line[BASE_RADIO_ELEMENTS+el++] = (radio.hasLocation && radio.locationRequestTime > 0) ? Util.getUTCTimestampStringFromMicros(radio.locationRequestTime) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.timingAdvance < Integer.MAX_VALUE) ? Integer.toString(radio.timingAdvance) : "";
		switch (radio.endcAvailable) {
			case 0:
				line[BASE_RADIO_ELEMENTS + el++] = "false";
				break;
			case 1:
				line[BASE_RADIO_ELEMENTS + el++] = "true";
				break;
			default:
				line[BASE_RADIO_ELEMENTS + el++] = "";
				break;
		}
		switch (radio.nrAvailable) {
			case 0:
				line[BASE_RADIO_ELEMENTS + el++] = "false";
				break;
			case 1:
				line[BASE_RADIO_ELEMENTS + el++] = "true";
				break;
			default:
				line[BASE_RADIO_ELEMENTS+el++] = "";
				break;
		}
		line[BASE_RADIO_ELEMENTS+el++] = radio.nrState;
		line[BASE_RADIO_ELEMENTS+el++] = (radio.sectorId < Integer.MAX_VALUE) ? Integer.toString(radio.sectorId) : "";
		line[BASE_RADIO_ELEMENTS+el++] = radio.firstNRSA;
		line[BASE_RADIO_ELEMENTS+el++] = radio.firstNR;
		line[BASE_RADIO_ELEMENTS+el++] = radio.first4G;
		line[BASE_RADIO_ELEMENTS+el++] = radio.subscriberMCC;
		line[BASE_RADIO_ELEMENTS+el++] = radio.subscriberMNC;
		line[BASE_RADIO_ELEMENTS+el++] = radio.cellMCC;
		line[BASE_RADIO_ELEMENTS+el++] = radio.cellMNC;
		line[BASE_RADIO_ELEMENTS+el++] = (radio.cellInfoTimestamp > 0) ? Util.getUTCTimestampStringFromMicros(radio.cellInfoTimestamp) : "";
		// Bandwidth and band values use -1 as their sentinel, so only values of 0 or more are
		// written. The single bandwidth column further down uses Integer.MAX_VALUE instead.
		line[BASE_RADIO_ELEMENTS+el++] = (radio.bandwidth1 > -1) ? Integer.toString(radio.bandwidth1) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.bandwidth2 > -1) ? Integer.toString(radio.bandwidth2) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.bandwidth3 > -1) ? Integer.toString(radio.bandwidth3) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.bandwidth4 > -1) ? Integer.toString(radio.bandwidth4) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.bandwidth5 > -1) ? Integer.toString(radio.bandwidth5) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.bandwidthSum > -1) ? Integer.toString(radio.bandwidthSum) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.bandwidthCount > -1) ? Integer.toString(radio.bandwidthCount) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.pci < Integer.MAX_VALUE) ? Integer.toString(radio.pci) : "";
		switch (radio.primaryCell) {
			case 0:
				line[BASE_RADIO_ELEMENTS + el++] = "false";
				break;
			case 1:
				line[BASE_RADIO_ELEMENTS + el++] = "true";
				break;
			default:
				line[BASE_RADIO_ELEMENTS + el++] = "";
				break;
		}
		line[BASE_RADIO_ELEMENTS+el++] = (radio.connectionNumber > -1) ? Integer.toString(radio.connectionNumber) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.cellBand1 > -1) ? Integer.toString(radio.cellBand1) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.cellBand2 > -1) ? Integer.toString(radio.cellBand2) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.cellBand3 > -1) ? Integer.toString(radio.cellBand3) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.cellBand4 > -1) ? Integer.toString(radio.cellBand4) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.cellBand5 > -1) ? Integer.toString(radio.cellBand5) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.bandwidth < Integer.MAX_VALUE) ? Integer.toString(radio.bandwidth) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.displayInfo > -1) ? Integer.toString(radio.displayInfo) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.overrideDisplayInfo > -1) ? Integer.toString(radio.overrideDisplayInfo) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.deviceId > -1) ? Integer.toString(radio.deviceId) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.hostApplicationId > -1) ? Integer.toString(radio.hostApplicationId) : "";
		line[BASE_RADIO_ELEMENTS+el++] = radio.registered ? "true" : "false";
		return line;
	}

	/**
	 * The 34-column width is the 18 base columns plus the 16 WCDMA columns written below.
	 */
	private String[] createRadioLine(RadioWcdma radio){
		int el = 0;
		int inc = 34;
		String[] line = createBaseRadioLine(inc, radio);
		line[BASE_RADIO_ELEMENTS+el++] = (radio.asu < Integer.MAX_VALUE) ? Integer.toString(radio.asu) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.receivePower < Integer.MAX_VALUE) ? Integer.toString(radio.receivePower) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.uarfcn < Integer.MAX_VALUE) ? Integer.toString(radio.uarfcn) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.hasLocation && radio.locationRequestTime > 0) ? Util.getUTCTimestampStringFromMicros(radio.locationRequestTime) : "";
		line[BASE_RADIO_ELEMENTS+el++] = radio.firstNRSA;
		line[BASE_RADIO_ELEMENTS+el++] = radio.firstNR;
		line[BASE_RADIO_ELEMENTS+el++] = radio.first4G;
		line[BASE_RADIO_ELEMENTS+el++] = radio.subscriberMCC;
		line[BASE_RADIO_ELEMENTS+el++] = radio.subscriberMNC;
		line[BASE_RADIO_ELEMENTS+el++] = radio.cellMCC;
		line[BASE_RADIO_ELEMENTS+el++] = radio.cellMNC;
		line[BASE_RADIO_ELEMENTS+el++] = (radio.cellInfoTimestamp > 0) ? Util.getUTCTimestampStringFromMicros(radio.cellInfoTimestamp) : "";
		// A connectionNumber of 0 gives an empty cell here, unlike the GSM, LTE and NR builders.
		line[BASE_RADIO_ELEMENTS+el++] = (radio.connectionNumber > 0) ? Integer.toString(radio.connectionNumber) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.deviceId > -1) ? Integer.toString(radio.deviceId) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.hostApplicationId > -1) ? Integer.toString(radio.hostApplicationId) : "";
		line[BASE_RADIO_ELEMENTS+el++] = radio.registered ? "true" : "false";
		return line;
	}

	/**
	 * The 56-column width is the 18 base columns plus the 38 NR columns written below. deviceId
	 * and hostApplicationId are logged at warning level on every call.
	 */
	private String[] createRadioLine(RadioNr radio){
		Log.w(TAG, "DEVICE ID: "+radio.deviceId);
		Log.w(TAG, "HOST_APP_ID: "+radio.hostApplicationId);
		int el = 0;
		int inc = 56;
		String[] line = createBaseRadioLine(inc, radio);
		// The NR cell identity is a long, so its unavailable marker is Long.MAX_VALUE, not
		// Integer.MAX_VALUE.
		line[BASE_RADIO_ELEMENTS+el++] = (radio.nci < Long.MAX_VALUE) ? Long.toString(radio.nci) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.asu < Integer.MAX_VALUE) ? Integer.toString(radio.asu) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.csiRsrp < Integer.MAX_VALUE) ? Integer.toString(radio.csiRsrp) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.csiRsrq < Integer.MAX_VALUE) ? Integer.toString(radio.csiRsrq) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.csiSinr < Integer.MAX_VALUE) ? Integer.toString(radio.csiSinr) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.ssRsrp < Integer.MAX_VALUE) ? Integer.toString(radio.ssRsrp) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.ssRsrq < Integer.MAX_VALUE) ? Integer.toString(radio.ssRsrq) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.ssSinr < Integer.MAX_VALUE) ? Integer.toString(radio.ssSinr) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.dbm < Integer.MAX_VALUE) ? Integer.toString(radio.dbm) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.nrarfcn < Integer.MAX_VALUE) ? Integer.toString(radio.nrarfcn) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.hasLocation && radio.locationRequestTime > 0) ? Util.getUTCTimestampStringFromMicros(radio.locationRequestTime) : "";
		line[BASE_RADIO_ELEMENTS+el++] = radio.firstNRSA;
		line[BASE_RADIO_ELEMENTS+el++] = radio.firstNR;
		line[BASE_RADIO_ELEMENTS+el++] = radio.first4G;
		line[BASE_RADIO_ELEMENTS+el++] = radio.subscriberMCC;
		line[BASE_RADIO_ELEMENTS+el++] = radio.subscriberMNC;
		line[BASE_RADIO_ELEMENTS+el++] = radio.cellMCC;
		line[BASE_RADIO_ELEMENTS+el++] = radio.cellMNC;
		line[BASE_RADIO_ELEMENTS+el++] = (radio.cellInfoTimestamp > 0) ? Util.getUTCTimestampStringFromMicros(radio.cellInfoTimestamp) : "";
		switch (radio.primaryCell) {
			case 0:
				line[BASE_RADIO_ELEMENTS + el++] = "false";
				break;
			case 1:
				line[BASE_RADIO_ELEMENTS + el++] = "true";
				break;
			default:
				line[BASE_RADIO_ELEMENTS + el++] = "";
				break;
		}
		line[BASE_RADIO_ELEMENTS+el++] = (radio.connectionNumber > -1) ? Integer.toString(radio.connectionNumber) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.bandwidth1 > -1) ? Integer.toString(radio.bandwidth1) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.bandwidth2 > -1) ? Integer.toString(radio.bandwidth2) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.bandwidth3 > -1) ? Integer.toString(radio.bandwidth3) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.bandwidth4 > -1) ? Integer.toString(radio.bandwidth4) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.bandwidth5 > -1) ? Integer.toString(radio.bandwidth5) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.bandwidthSum > -1) ? Integer.toString(radio.bandwidthSum) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.bandwidthCount > -1) ? Integer.toString(radio.bandwidthCount) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.cellBand1 > -1) ? Integer.toString(radio.cellBand1) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.cellBand2 > -1) ? Integer.toString(radio.cellBand2) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.cellBand3 > -1) ? Integer.toString(radio.cellBand3) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.cellBand4 > -1) ? Integer.toString(radio.cellBand4) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.cellBand5 > -1) ? Integer.toString(radio.cellBand5) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.displayInfo > -1) ? Integer.toString(radio.displayInfo) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.overrideDisplayInfo > -1) ? Integer.toString(radio.overrideDisplayInfo) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.deviceId > -1) ? Integer.toString(radio.deviceId) : "";
		line[BASE_RADIO_ELEMENTS+el++] = (radio.hostApplicationId > -1) ? Integer.toString(radio.hostApplicationId) : "";
		line[BASE_RADIO_ELEMENTS+el++] = radio.registered ? "true" : "false";
		return line;
	}

	/**
	 * Returns a zero-length row, so no base or technology columns are produced for an unknown
	 * radio.
	 */
	private String[] createRadioLine(RadioUnknown radio){
		return new String[0];
	}

    /**
     * Creates the full-width array for the caller and fills columns 0 to 17. The caller's elements
     * must be at least BASE_RADIO_ELEMENTS, and the technology columns after those are left to the
     * caller.
     */
    private String[] createBaseRadioLine(int elements, Radio radio){
		String[] line = new String[elements];
		line[0] = Integer.toString(radio.installationNumber);
		line[1] = (radio.sessionNumber > -1) ? Integer.toString(radio.sessionNumber) : "";
		line[2] = Util.getUTCTimestampStringFromMicros(radio.timeStamp);
		// Identity columns are written only when they lie between 0 and Integer.MAX_VALUE - 1. For
		// example -1 and 2147483647 both give empty cells, while 0 is written.
		line[3] = (radio.baseStationId > -1 && radio.baseStationId < Integer.MAX_VALUE) ? Integer.toString(radio.baseStationId) : "";
		line[4] = (radio.cellId > -1 && radio.cellId < Integer.MAX_VALUE) ? Integer.toString(radio.cellId) : "";
		line[5] = (radio.areaCode > -1 && radio.areaCode < Integer.MAX_VALUE) ? Integer.toString(radio.areaCode) : "";
		line[6] = (radio.netType > -1) ? Integer.toString(radio.netType) : "";
		line[7] = (radio.signalStrength > -1 && radio.signalStrength < Integer.MAX_VALUE) ? Integer.toString(radio.signalStrength) : "";
		line[8] = radio.networkMCC;
		line[9] = radio.networkMNC;
		// Every location column requires hasLocation. Coordinates are rounded to six places, so
		// 59.1234567 becomes "59.123457" and 10.5 becomes "10.50000", while accuracy, speed and
		// altitude use two places.
		line[10] = radio.hasLocation ? getRoundedString(radio.latitude, 6) : "";
		line[11] = radio.hasLocation ? getRoundedString(radio.longitude, 6) : "";
		line[12] = (radio.hasLocation && radio.locationAccuracy > -1) ? getRoundedString(radio.locationAccuracy, 2) : "";
		line[13] = radio.hasLocation ? Util.getUTCTimestampStringFromMicros(radio.locationTime) : "";
		line[14] = (radio.hasLocation && radio.locationSpeed > -1) ? getRoundedString(radio.locationSpeed, 2) : "";
		line[15] = (radio.hasLocation && radio.altitude > Double.NEGATIVE_INFINITY) ? getRoundedString(radio.altitude, 2) : "";
		line[16] = (radio.hasLocation && radio.altitudeAccuracy > -1) ? getRoundedString(radio.altitudeAccuracy, 2) : "";
		line[17] = radio.hasLocation ? Long.toString(radio.tileId) : "";
		return line;
	}

    /**
     * Writes seven columns. The byte and packet counters are written without sentinel checks, so
     * zero or negative values appear as numbers.
     */
    @SuppressWarnings("ConstantConditions")
	private String[] getDataUsageLine(DataUsage data){
        int elements = 7;
        String[] line = new String[elements];
        line[0] = Integer.toString(data.getInstallationNumber());
        line[1] = Util.getUTCTimestampStringFromMicros(data.getTimestamp());
		line[2] = data.getTechString();
		line[3] = Long.toString(data.getDlBytes());
		line[4] = Long.toString(data.getDlPackets());
		line[5] = Long.toString(data.getUlBytes());
		line[6] = Long.toString(data.getUlPackets());
        return line;
    }

	/**
	 * The widest row, at 99 columns. Adding or moving a column shifts every later one, and
	 * elements must match the number of el++ steps.
	 */
	@SuppressWarnings("ConstantConditions")
	private String[] getSessionLine(Session session){
		int elements = 99;
		String[] line = new String[elements];
		int el = 0;
		line[el++] = Integer.toString(session.getInstallationNumber());
		line[el++] = Integer.toString(session.getSessionNumber());
		line[el++] = Integer.toString(session.getUserSession());
		// Location values here use Double.toString and Float.toString without rounding, and every
		// one needs hasLocation.
		line[el++] = session.hasLocation ? Double.toString(session.latitude) : "";
		line[el++] = session.hasLocation ? Double.toString(session.longitude) : "";
		line[el++] = session.hasLocation ? session.locationSource : "";
		line[el++] = session.hasLocation ? Util.getUTCTimestampStringFromMicros(session.locationTime) : "";
		line[el++] = (session.hasLocation && session.locationSpeed > -1) ? Float.toString(session.locationSpeed) : "";
		line[el++] = (session.hasLocation && session.locationAccuracy > -1) ? Float.toString(session.locationAccuracy) : "";
		line[el++] = (session.hasLocation && session.altitude > Double.NEGATIVE_INFINITY) ? Double.toString(session.altitude) : "";
		line[el++] = (session.hasLocation && session.altitudeAccuracy > -1) ? Float.toString(session.altitudeAccuracy) : "";
		line[el++] = session.hasLocation ? Long.toString(session.tileId) : "";
		line[el++] = Long.toString(session.getDuration());
		line[el++] = Long.toString(session.getStartedMonotonic());
		line[el++] = Util.getUTCTimestampStringFromMicros(session.getStartedWallclock());
		// The speed, duration, byte and latency getters return boxed values, and null becomes an
		// empty cell. Speeds and latency statistics are rounded to two places and durations are
		// written as whole numbers.
		line[el++] = (session.getDownloadConstrainedSpeed() != null) ? getRoundedString (session.getDownloadConstrainedSpeed(), 2) : "";
		line[el++] = (session.getDownloadConstrainedDuration() != null) ? Long.toString(session.getDownloadConstrainedDuration()) : "";
		line[el++] = (session.getDownloadUnconstrainedSpeed() != null) ? getRoundedString(session.getDownloadUnconstrainedSpeed(), 2) : "";
		line[el++] = (session.getDownloadUnconstrainedDuration() != null) ? Long.toString(session.getDownloadUnconstrainedDuration()) : "";
		line[el++] = (session.getDownloadTotalBytes() != null) ? Long.toString(session.getDownloadTotalBytes()) : "";
		line[el++] = (session.getUploadConstrainedSpeed() != null) ? getRoundedString(session.getUploadConstrainedSpeed(), 2) : "";
		line[el++] = (session.getUploadConstrainedDuration() != null) ? Long.toString(session.getUploadConstrainedDuration()) : "";
		line[el++] = (session.getUploadUnconstrainedSpeed() != null) ? getRoundedString(session.getUploadUnconstrainedSpeed(), 2) : "";
		line[el++] = (session.getUploadUnconstrainedDuration() != null) ? Long.toString(session.getUploadUnconstrainedDuration()) : "";
		line[el++] = (session.getUploadTotalBytes() != null) ? Long.toString(session.getUploadTotalBytes()) : "";
		line[el++] = (session.getLatency() != null) ? getRoundedString(session.getLatency(), 2) : "";
		line[el++] = (session.getLatencyAverageDeviation() != null) ? getRoundedString(session.getLatencyAverageDeviation(), 2) : "";
		line[el++] = (session.getLatencyMax() != null) ? Long.toString(session.getLatencyMax()) : "";
		line[el++] = session.getIpAddress();
		line[el++] = session.getProbeServerIpAddress();
		// Battery level is written with Double.toString, so it is not rounded like the speed
		// columns.
		line[el++] = Double.toString(session.getBatteryLevel());
		line[el++] = session.getTechType();
		line[el++] = Integer.toString(session.getCellTech());
		line[el++] = session.getSsid();
		line[el++] = session.getBssid();
		line[el++] = (session.isHostApplicationActive()) ? "true" : "false";
		line[el++] = (session.isScreenOn()) ? "true" : "false";
		line[el++] = Integer.toString(session.getDeviceId());
		line[el++] = Integer.toString(session.getHostApplicationId());
		line[el++] = (session.simCardId > -1) ? Integer.toString(session.simCardId) : "";
		line[el++] = (session.isSimChanged()) ? "true" : "false";
		line[el++] = (session.isJobService()) ? "true" : "false";
		// This column is always empty and only keeps the columns after it in place.
		line[el++] = "";
		// Roaming and multi-SIM use 1 for "false" and 2 for "true", unlike the 0/1 coding in the
		// radio rows. Any other value, such as 0, gives an empty cell.
		switch (session.isRoaming) {
			case 1:
				line[el++] = "false";
				break;
			case 2:
				line[el++] = "true";
				break;
			default:
				line[el++] = "";
				break;
		}
		switch (session.multiSim) {
			case 1:
				line[el++] = "false";
				break;
			case 2:
				line[el++] = "true";
				break;
			default:
				line[el++] = "";
				break;
		}
		line[el++] = session.networkMCC;
		line[el++] = session.networkMNC;
		line[el++] = session.optional1;
		line[el++] = session.optional2;
		line[el++] = session.optional3;
		// The primary and secondary cell ids go through isValidCellId, which rejects both the int
		// and the long unavailable markers.
		line[el++] = isValidCellId(session.cellId) ? Long.toString(session.cellId) : "";
		line[el++] = (session.areaCode > -1 && session.areaCode < Integer.MAX_VALUE) ? Integer.toString(session.areaCode) : "";
		line[el++] = (session.arfcn > -1 && session.arfcn < Integer.MAX_VALUE) ? Integer.toString(session.arfcn) : "";
		line[el++] = (session.signalStrength < Integer.MAX_VALUE) ? Integer.toString(session.signalStrength) : "";
		line[el++] = session.deviceModel;
		line[el++] = session.deviceOsVersion;
		line[el++] = session.deviceVendor;
		line[el++] = session.hostApplicationName;
		line[el++] = session.hostApplicationPackageName;
		line[el++] = session.hostApplicationVersion;
		line[el++] = session.sdkVersion;
		line[el++] = session.licenceKey;
		// Packet totals of 0 or less give empty cells, so a session with no counted packets shows
		// blanks, not "0".
		line[el++] = (session.downloadTotalPackets > 0) ? Long.toString(session.downloadTotalPackets) : "";
		line[el++] = (session.uploadTotalPackets > 0) ? Long.toString(session.uploadTotalPackets) : "";
		line[el++] = Integer.toString(session.probesReceived);
		line[el++] = Integer.toString(session.probesLost);
		line[el++] = Integer.toString(session.echosSent);
		line[el++] = Integer.toString(session.echosReceived);
		line[el++] = getRoundedString(session.downloadAverageSpeed, 2);
		line[el++] = getRoundedString(session.uploadAverageSpeed, 2);
		line[el++] = session.nrState;
		line[el++] = session.hasLocation && session.locationRequestTime > 0 ? Util.getUTCTimestampStringFromMicros(session.locationRequestTime) : "";
		line[el++] = session.subscriberMCC;
		line[el++] = session.subscriberMNC;
		line[el++] = session.simCardName;
		line[el++] = Long.toString(session.serviceUptime);
		line[el++] = Long.toString(session.serviceStartedOn);
		line[el++] = session.endReason;
		// latencyMin is compared with Integer.MAX_VALUE, so any value at or above that bound is
		// written as empty.
		line[el++] = (session.latencyMin < Integer.MAX_VALUE ? Long.toString(session.latencyMin) : "");
		line[el++] = session.dlSpeedAverageDeviation > -1 ? getRoundedString(session.dlSpeedAverageDeviation, 2) : "";
		line[el++] = session.ulSpeedAverageDeviation > -1 ? getRoundedString(session.ulSpeedAverageDeviation, 2) : "";
		line[el++] = session.dlBytesAverageDeviation > -1 ? getRoundedString(session.dlBytesAverageDeviation, 2) : "";
		line[el++] = session.ulBytesAverageDeviation > -1 ? getRoundedString(session.ulBytesAverageDeviation, 2) : "";
		line[el++] = session.dlPacketsAverageDeviation > -1 ? getRoundedString(session.dlPacketsAverageDeviation, 2) : "";
		line[el++] = session.ulPacketsAverageDeviation > -1 ? getRoundedString(session.ulPacketsAverageDeviation, 2) : "";
		line[el++] = session.voiceCall > 0 ? Long.toString(session.voiceCall) : "";
		// The probe one-way-delay fields use extreme values as "not computed" markers.
		// Double.MAX_VALUE applies to the average and deviation, Long.MAX_VALUE to the minimum and
		// Long.MIN_VALUE to the maximum.
		line[el++] = (session.probeRelativeOWDAvg < Double.MAX_VALUE ? getRoundedString(session.probeRelativeOWDAvg, 2) : "");
		line[el++] = (session.probeRelativeOWDAverageDeviation < Double.MAX_VALUE ? getRoundedString(session.probeRelativeOWDAverageDeviation, 2) : "");
		line[el++] = (session.probeRelativeOWDMin < Long.MAX_VALUE ? Long.toString(session.probeRelativeOWDMin) : "");
		line[el++] = (session.probeRelativeOWDMax > Long.MIN_VALUE ? Long.toString(session.probeRelativeOWDMax) : "");
		line[el++] = session.echosOutOfOrder >= 0 ? Integer.toString(session.echosOutOfOrder) : "";
		line[el++] = session.echosJitter > -1 ? getRoundedString(session.echosJitter, 2) : "";
		line[el++] = session.echoDuplicates >= 0 ? Integer.toString(session.echoDuplicates) : "";
		// The minimum offset starts from Integer.MAX_VALUE and the maximum from Integer.MIN_VALUE,
		// so either value left untouched becomes an empty cell.
		line[el++] = session.echoServerProcessingOffsetMin < Integer.MAX_VALUE ? Integer.toString(session.echoServerProcessingOffsetMin) : "";
		line[el++] = session.echoServerProcessingOffsetMax > Integer.MIN_VALUE ? Integer.toString(session.echoServerProcessingOffsetMax) : "";
		line[el++] = session.echoServerProcessingOffsetAvg > -1 ? getRoundedString(session.echoServerProcessingOffsetAvg, 2) : "";
		line[el++] = session.cellMCC;
		line[el++] = session.cellMNC;
		line[el++] = isValidCellId(session.cellIdSecondary) ? Long.toString(session.cellIdSecondary) : "";
		return line;
	}

	/**
	 * Accepts non-negative ids other than the int and long maximums. For example 12345 is valid,
	 * while -1, 2147483647 and 9223372036854775807 are not.
	 */
	private boolean isValidCellId(long value) {
    	return value > -1 && value != Integer.MAX_VALUE && value != Long.MAX_VALUE;
	}

	/**
	 * Writes 13 columns. The signal and AGC statistics use infinities as "no data" markers and are
	 * rounded to two places.
	 */
	private String[] getGnssLine(Gnss gnss) {
		int elements = 13;
		String[] line = new String[elements];
		int el = 0;
		line[el++] = Integer.toString(gnss.installationNumber);
		line[el++] = gnss.sessionNumber > -1 ? Integer.toString(gnss.sessionNumber) : "";
		// A timestamp of 0 or less gives an empty cell instead of a converted time.
		line[el++] = gnss.timestamp > 0 ? Util.getUTCTimestampStringFromMicros(gnss.timestamp) : "";
		line[el++] = Integer.toString(gnss.satelliteCount);
		line[el++] = Integer.toString(gnss.satelliteCountAll);
		line[el++] = gnss.maxCn0DbHz > Double.NEGATIVE_INFINITY ? getRoundedString(gnss.maxCn0DbHz, 2) : "";
		line[el++] = gnss.avgCn0DbHz > Double.NEGATIVE_INFINITY ? getRoundedString(gnss.avgCn0DbHz, 2) : "";
		line[el++] = gnss.avgCn0DbHzAll > Double.NEGATIVE_INFINITY ? getRoundedString(gnss.avgCn0DbHzAll, 2) : "";
		// The minimum uses positive infinity as its marker, because it would start above any real
		// reading. The maxima, averages and variance use negative infinity.
		line[el++] = gnss.minAgcLevelDb < Double.POSITIVE_INFINITY ? getRoundedString(gnss.minAgcLevelDb, 2) : "";
		line[el++] = gnss.maxAgcLevelDb > Double.NEGATIVE_INFINITY ? getRoundedString(gnss.maxAgcLevelDb, 2) : "";
		line[el++] = gnss.avgAgcLevelDb > Double.NEGATIVE_INFINITY ? getRoundedString(gnss.avgAgcLevelDb, 2) : "";
		line[el++] = gnss.agcLevelDbVariance > Double.NEGATIVE_INFINITY ? getRoundedString(gnss.agcLevelDbVariance, 2) : "";
		line[el++] = gnss.type;
		return line;
	}

	/**
	 * Writes six columns unconditionally, with the timestamp converted to a UTC string.
	 */
	private String[] getSimCardLine(SimCard simCard){
        int elements = 6;
        String[] line = new String[elements];
		int el = 0;
        line[el++] = Integer.toString(simCard.installationNumber);
		line[el++] = Integer.toString(simCard.simCardId);
		line[el++] = simCard.simCardName;
		line[el++] = simCard.subscriberMCC;
		line[el++] = simCard.subscriberMNC;
        line[el++] = Util.getUTCTimestampStringFromMicros(simCard.timestamp);
        return line;
    }

	/**
	 * Writes 17 columns. Location fields need hasLocation and are written with Double.toString or
	 * Float.toString, unrounded, and link speed, frequency and signal strength use
	 * Integer.MAX_VALUE as the unavailable marker.
	 */
	@SuppressWarnings("ConstantConditions")
	private String[] getRadioWifiLine(RadioWifi wifi){
		int elements = 17;
		String[] line = new String[elements];
		int el = 0;
		line[el++] = Integer.toString(wifi.installationNumber);
		line[el++] = wifi.sessionNumber > -1 ? Integer.toString(wifi.sessionNumber) : "";
		line[el++] = Util.getUTCTimestampStringFromMicros(wifi.timeStamp);
		line[el++] = wifi.hasLocation ? Double.toString(wifi.latitude) : "";
		line[el++] = wifi.hasLocation ? Double.toString(wifi.longitude) : "";
		line[el++] = (wifi.hasLocation && wifi.locationAccuracy > -1) ? Double.toString(wifi.locationAccuracy) : "";
		line[el++] = wifi.hasLocation ? Util.getUTCTimestampStringFromMicros(wifi.locationTime) : "";
		line[el++] = (wifi.hasLocation && wifi.locationSpeed > -1) ? (Float.toString(wifi.locationSpeed)) : "";
		line[el++] = (wifi.hasLocation && wifi.altitude > Double.NEGATIVE_INFINITY) ? Double.toString(wifi.altitude) : "";
		line[el++] = (wifi.hasLocation && wifi.altitudeAccuracy > -1) ? Double.toString(wifi.altitudeAccuracy) : "";
		line[el++] = wifi.hasLocation ? Long.toString(wifi.tileId) : "";

		line[el++] = wifi.signalStrength < Integer.MAX_VALUE ? Integer.toString(wifi.signalStrength) : "";
		line[el++] = wifi.SSID;
		line[el++] = wifi.BSSID;

		line[el++] = wifi.linkSpeed < Integer.MAX_VALUE ? Integer.toString(wifi.linkSpeed) : "";
		line[el++] = wifi.frequency < Integer.MAX_VALUE? Integer.toString(wifi.frequency) : "";
		line[el++] = wifi.hasLocation && wifi.locationRequestTime > 0 ? Util.getUTCTimestampStringFromMicros(wifi.locationRequestTime) : "";
		return line;
	}

	/**
	 * Builds the five-column rows inline and keeps list order. The system-app flag is always
	 * written as "true" or "false".
	 */
	@SuppressWarnings("ConstantConditions")
	private List<String[]> getApplicationLines(List<Applications> list){
		List<String[]> lines = new ArrayList<>();
		for (Applications data: list){
			int elements = 5;
			String[] line = new String[elements];
			int el = 0;
			line[el++] = Integer.toString(data.getInstallationNumber());
			line[el++] = Util.getUTCTimestampStringFromMicros(data.getTimestamp());
			line[el++] = data.getName();
			line[el++] = data.getPackage_name();
			line[el++] = data.isSystemApp() ? "true" : "false";
			lines.add(line);
		}
		return lines;
	}

	/**
	 * Writes 18 columns for an event record. Booleans are written as "true" or "false", and most
	 * counters have no sentinel check.
	 */
	private String[] getEventLine(Event event) {
		int elements = 18;
		String[] line = new String[elements];
		int el = 0;
		line[el++] = Integer.toString(event.installationNumber);
		line[el++] = event.name;
		line[el++] = Integer.toString(event.id);
		line[el++] = event.networkMcc;
		line[el++] = Integer.toString(event.techType);
		// A coordinate of exactly -1 marks it as missing. Other values, including 0, are written.
		line[el++] = event.latitude != -1 ? Double.toString(event.latitude) : "";
		line[el++] = event.longitude != -1 ? Double.toString(event.longitude) : "";
		line[el++] = event.tileId > -1 ? Long.toString(event.tileId) : "";
		line[el++] = event.firstSession > -1 ? Integer.toString(event.firstSession) : "";
		line[el++] = Long.toString(event.duration);
		line[el++] = Util.getUTCTimestampStringFromMicros(event.startTime);
		line[el++] = Long.toString(event.dlBytes);
		line[el++] = Long.toString(event.ulBytes);
		line[el++] = Long.toString(event.timeoutTime);
		line[el++] = event.timeout ? "true" : "false";
		line[el++] = Integer.toString(event.hostApplicationId);
		line[el++] = Integer.toString(event.deviceId);
		line[el++] = event.orphaned ? "true" : "false";
		return line;
	}

	/**
	 * Writes nine columns. Coordinates use -1 as the missing marker, and the timestamp and tile id
	 * are written only when above -1.
	 */
	private String[] getHostActivityLine(HostActivity hostActivity) {
		int elements = 9;
		String[] line = new String[elements];
		int el = 0;
		line[el++] = Integer.toString(hostActivity.installationNumber);
		line[el++] = Integer.toString(hostActivity.hostActivityId);
		line[el++] = Integer.toString(hostActivity.hostApplicationId);
		line[el++] = Integer.toString(hostActivity.deviceId);
		line[el++] = hostActivity.timeStamp > -1 ? Util.getUTCTimestampStringFromMicros(hostActivity.timeStamp) : "";
		line[el++] = Long.toString(hostActivity.duration);
		line[el++] = hostActivity.latitude != -1 ? Double.toString(hostActivity.latitude) : "";
		line[el++] = hostActivity.longitude != -1 ? Double.toString(hostActivity.longitude) : "";
		line[el++] = hostActivity.tileId > -1 ? Long.toString(hostActivity.tileId) : "";
		return line;
	}


	/**
	 * Maps every element to one row in list order, with no filtering.
	 */
	private List<String[]> getActiveAppLines(List<ActiveApp> data) {
		List<String[]> lines = new ArrayList<>();
		for (ActiveApp activeApp: data) {
			String[] line = getActiveAppLine(activeApp);
			lines.add(line);
		}
		return lines;
	}

	private List<String[]> getActiveAppConnectionLines(List<ActiveAppConnection> data) {
		List<String[]> lines = new ArrayList<>();
		for (ActiveAppConnection activeAppConnection: data) {
			String[] line = getActiveAppConnectionLine(activeAppConnection);
			lines.add(line);
		}
		return lines;
	}
	/**
	 * A uid of 0 or less and null name or package strings become empty cells. The max flags write
	 * "true" or nothing.
	 */
	@SuppressWarnings("ConstantConditions")
	private String[] getActiveAppLine(ActiveApp activeApp) {
		int elements = 12;
		String[] line = new String[elements];
		int el = 0;
		line[el++] = Integer.toString(activeApp.installationNumber);
		line[el++] = Integer.toString(activeApp.sessionNumber);
		line[el++] = activeApp.uid > 0 ? Integer.toString(activeApp.uid) : "";
		line[el++] = activeApp.name != null ? activeApp.name : "";
		line[el++] = activeApp.packageName != null ? activeApp.packageName : "";
		line[el++] = Integer.toString(activeApp.txQueueSum);
		line[el++] = activeApp.txMax ? "true" : "";
		line[el++] = Integer.toString(activeApp.txPercent);
		line[el++] = Integer.toString(activeApp.rxQueueSum);
		line[el++] = activeApp.rxMax ? "true" : "";
		line[el++] = Integer.toString(activeApp.rxPercent);
		line[el++] = Util.getUTCTimestampStringFromMicros(activeApp.startedWallclock);
		return line;
	}

	/**
	 * Writes 16 columns. Only the retransmit timeout, congestion window and slow-start threshold
	 * use -1 as an absent marker.
	 */
	private String[] getActiveAppConnectionLine(ActiveAppConnection activeAppConnection) {
		int elements = 16;
		String[] line = new String[elements];
		int el = 0;
		line[el++] = Integer.toString(activeAppConnection.installationNumber);
		line[el++] = Integer.toString(activeAppConnection.sessionNumber);
		line[el++] = Integer.toString(activeAppConnection.uid);
		line[el++] = activeAppConnection.type;
		line[el++] = activeAppConnection.address;
		line[el++] = Integer.toString(activeAppConnection.port);
		line[el++] = activeAppConnection.state;
		line[el++] = Integer.toString(activeAppConnection.txQueueMax);
		line[el++] = Integer.toString(activeAppConnection.txQueueSum);
		line[el++] = Integer.toString(activeAppConnection.rxQueueMax);
		line[el++] = Integer.toString(activeAppConnection.rxQueueSum);
		// Values of 0 or more are written. A value of -1 or below gives an empty cell.
		line[el++] = activeAppConnection.retransmitTimeout > -1 ? Integer.toString(activeAppConnection.retransmitTimeout) : "";
		line[el++] = activeAppConnection.congestionWindow > -1 ? Integer.toString(activeAppConnection.congestionWindow) : "";
		line[el++] = activeAppConnection.slowStartThreshold > -1 ? Integer.toString(activeAppConnection.slowStartThreshold) : "";
		line[el++] = Util.getUTCTimestampStringFromMicros(activeAppConnection.startedWallclock);
		line[el++] = Integer.toString(activeAppConnection.connectionNumber);
		return line;
	}


	/**
	 * Clamps the requested precision to 2..6 and formats with the matching formatter. For example
	 * 7 becomes 6 and 0 becomes 2, so the switch never falls through and the empty default is
	 * never returned.
	 */
	private String getRoundedString(double number, int decimalPlaces) {
		if (decimalPlaces < 2) {
			decimalPlaces = 2;
		}
		if (decimalPlaces > 6) {
			decimalPlaces = 6;
		}

		String numberString = "";

		// Rounding follows DecimalFormat's default HALF_EVEN mode. With six places, 1.23456789
		// gives "1.234568".
		switch (decimalPlaces) {
			case 2:
				numberString = twoDecimalFormat.format(number);
				break;
			case 3:
				numberString = threeDecimalFormat.format(number);
				break;
			case 4:
				numberString = fourDecimalFormat.format(number);
				break;
			case 5:
				numberString = fiveDecimalFormat.format(number);
				break;
			case 6:
				numberString = sixDecimalFormat.format(number);
				break;
		}
		return numberString;
	}

	/**
	 * The float is widened to double when passed to DecimalFormat.format, and the rounding hides
	 * binary widening noise. For example 0.1f gives "0.1" at two places.
	 */
	private String getRoundedString(float number, int decimalPlaces) {
		if (decimalPlaces < 2) {
			decimalPlaces = 2;
		}
		if (decimalPlaces > 6) {
			decimalPlaces = 6;
		}

		String numberString = "";

		switch (decimalPlaces) {
			case 2:
				numberString = twoDecimalFormat.format(number);
				break;
			case 3:
				numberString = threeDecimalFormat.format(number);
				break;
			case 4:
				numberString = fourDecimalFormat.format(number);
				break;
			case 5:
				numberString = fiveDecimalFormat.format(number);
				break;
			case 6:
				numberString = sixDecimalFormat.format(number);
				break;
		}
		return numberString;
	}

    /**
     * Appends a single row under the type's lock. The lock is released in finally whether or not
     * the write succeeds, and any exception is only logged, so a failed write drops the row
     * without telling the caller.
     */
    private void writeLine(String[] line, String type){
		WriteLock lock = getLock(type);
		// A type with no lock in getLock ends the call here, so neither a file nor a log entry is
		// produced.
		if (lock == null) {
			return;
		}
		try {
    		lock.lockWrite();
	        CSVWriter writer = getCSVWriter(type);
	        // Passing false means opencsv quotes only fields that need it, such as ones holding a
	        // comma, quote or line break. Closing after each row flushes it to the file before the
	        // lock is released.
	        writer.writeNext(line, false);
	        writer.close();
		} catch (Exception e) {
    		Log.w(TAG, e.toString());
		} finally {
			lock.unlockWrite();
		}
    }

    /**
     * Same as writeLine but appends the whole batch with one open and close. An empty list still
     * opens and closes the file under the lock.
     */
    private void writeLines(List<String[]> lines, String type){
		WriteLock lock = getLock(type);
		if (lock == null) {
			return;
		}
    	try {
    		lock.lockWrite();
			CSVWriter writer = getCSVWriter(type);
			writer.writeAll(lines, false);
			writer.close();
		} catch (Exception e) {
    		Log.w(TAG, e.toString());
		} finally {
			lock.unlockWrite();
		}
	}

    /**
     * Maps a type key to its write lock. Interface fields are static, so every instance of this
     * class shares the same lock for a given type. Unknown keys give null, and callers treat that
     * as "do not write".
     */
    static WriteLock getLock(String type) {
    	switch(type) {
			case "device":
				return IReportManager.deviceLock;
			case "host_application":
				return IReportManager.hostApplicationLock;
			case "missing_coverage":
				return IReportManager.missingCoverageLock;
			case "radio_gsm":
				return IReportManager.gsmRadioLock;
			case "radio_wcdma":
				return IReportManager.wcdmaRadioLock;
			case "radio_lte":
				return IReportManager.lteRadioLock;
			case "radio_nr":
				return IReportManager.nrRadioLock;
			case "radio_unknown":
				return IReportManager.unknownRadioLock;
			case "data_usage":
				return IReportManager.dataUsageLock;
			case "session":
				return IReportManager.sessionLock;
			case "sim_card":
				return IReportManager.simCardLock;
			case "radio_wifi":
				return IReportManager.wifiRadioLock;
			case "applications":
				return IReportManager.applicationLock;
			case "host_activity":
				return IReportManager.hostActivityLock;
			case "active_app":
				return IReportManager.activeAppLock;
			case "active_app_connection":
				return IReportManager.activeAppConnectionLock;
			case "gnss":
				return IReportManager.gnssLock;
			case "traffic_sample":
				return IReportManager.trafficSampleLock;
			case "app_usage":
				return IReportManager.appUsageLock;
			case "app_usage_total":
				return IReportManager.appUsageTotalLock;
			case "probe_sample":
				return IReportManager.probeSampleLock;
			case "echo_sample":
				return IReportManager.echoSampleLock;
			default:
				return null;
		}
	}

    /**
     * Opens the file in append mode, so earlier rows are kept and each call adds to the end.
     * FileWriter uses the platform default charset.
     */
    private CSVWriter getCSVWriter(String type) throws IOException {
		File file = createNewCSVFile(type);
        return new CSVWriter(new FileWriter(file, true));
    }

    private File createNewCSVFile(String type){
		// For example, "session" resolves to
		// <filesDir>/pelnevel_qoe_monitor/reports/session/v8-session.csv. This only builds the
		// path and creates nothing. The reports/<type> directory must already exist, or FileWriter
		// throws an IOException, which writeLine or writeLines logs, and the row is dropped.
		String path = context.getFilesDir()+"/pelnevel_qoe_monitor/reports/"+type+"/"+getVersion(type)+"-"+type+".csv" ;
		Log.d(TAG, "Writing CSV file "+path);
		return new File(path);
    }

    /**
     * The version prefix marks a row layout in the file name. For example "radio_lte" gives
     * v4-radio_lte.csv, and any type not listed, such as "gnss", gives v1.
     */
    private String getVersion(String report) {
    	switch (report) {
			case "active_app":
				return "v3";
			case "active_app_connection":
				return "v4";
			case "session":
				return "v8";
			case "radio_gsm":
				return "v3";
			case "radio_wcdma":
			case "radio_wifi":
				return "v2";
			case "radio_lte":
				return "v4";
			default:
				return "v1";
		}
	}
}
