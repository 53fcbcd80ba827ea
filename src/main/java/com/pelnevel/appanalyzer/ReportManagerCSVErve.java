/*
 * Turns the app's measurement records (device, host application, sessions, radios, SIM cards,
 * GNSS, data usage, missing coverage and traffic samples) into rows of strings and appends them to
 * CSV files, one file per record type, under the app's private files directory. A report method
 * builds a row, or a list of rows, with a private line builder and passes it to writeLine or
 * writeLines together with a type string. That string selects both a static lock declared on
 * IReportManager and the file path. As a result, every write for one type, from any instance of
 * this class, takes the same lock. Columns are purely positional: each builder fills a fixed-size
 * array in order, and a value equal to its "absent" sentinel becomes an empty cell.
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

/**
 * An instance keeps no per-write state apart from the shared formatters, because the lock, file
 * and version are worked out from the type string on every call.
 */
class ReportManagerCSVErve implements IReportManager {

    private static final String TAG = "CSVReportManager";
    /**
     * This is the number of cells that createBaseRadioLine fills at the start of every radio row
     * (18: three identity cells, five cell cells, two network codes and eight location cells).
     * Each technology builder allocates this number plus its own count and starts writing at this
     * index, so the value must change together with that method.
     */
    private static final int BASE_RADIO_ELEMENTS = 18;

    InternalSettings internalSettings;
    /**
     * This field is read only in createNewCSVFile, where its getFilesDir() supplies the root of
     * every report path.
     */
    Context context;

    /**
     * getRoundedString picks one of these formatters by decimal count. Each allows one fraction
     * digit fewer as its minimum than its maximum, so the two-decimal format prints 2.0 as "2.0"
     * and 3.14159 as "3.14".
     */
    DecimalFormat twoDecimalFormat;
    DecimalFormat threeDecimalFormat;
    DecimalFormat fourDecimalFormat;
    DecimalFormat fiveDecimalFormat;
    DecimalFormat sixDecimalFormat;

    ReportManagerCSVErve(Context context, InternalSettings internalSettings) {
        this.internalSettings = internalSettings;
        this.context = context;

        // The formatters must exist before the first getRoundedString call, which is why they are
        // built here rather than when first used.
        createDecimalFormats();
    }

    private void createDecimalFormats() {
        // US symbols with an explicit '.' keep the decimal point fixed whatever the device locale
        // is. Under a German locale, for example, the output would otherwise be "3,14" inside a
        // comma-separated file. None of the patterns has a grouping separator, so 1234567.0 prints
        // as "1234567.0".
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
        String[] deviceLine = getDeviceLine(device);
        // The type string returned by getType selects the lock and the file. If it matches no case
        // in getLock, the row is silently dropped.
        writeLine(deviceLine, device.getType());
    }

    @Override
    public void addReport(HostApplication hostApplication) {
        String[] applicationLine = getHostApplicationLine(hostApplication);
        writeLine(applicationLine, hostApplication.getType());
    }

    @Override
    public void addReport(MissingCoverage missingCoverage) {
        String[] line = getMissingCoverageLine(missingCoverage);
        writeLine(line, missingCoverage.getType());
    }

    @Override
    public void addReport(Radio radio) {
        // GSM and WCDMA instances stop here, so only LTE, NR and other radios reach getRadioLine.
        // That method switches on getType and casts, so the type string must agree with the
        // object's class.
        if (radio instanceof RadioWcdma || radio instanceof RadioGsm) {
            // WCDMA and GSM radios are not written here
        } else {
            String[] radioLine = getRadioLine(radio);
            writeLine(radioLine, radio.getType());
        }
    }

    @Override
    public void addReport(RadioWcdma[] wcdmaRadios) {
    }

    @Override
    public void addReport(RadioGsm[] radios) {
    }

    @Override
    public void addReport(RadioWifi radioWifi) {
    }

    @Override
    public void addReport(RadioNr[] radiosNr) {
        // The array must hold at least one element, because element 0 alone supplies the type and
        // hence the file for every row. If all elements are already flagged as reported, writeAll
        // receives an empty list, and the file is still opened in append mode and closed.
        List<String[]> radioNrLines = getRadioLines(radiosNr);
        writeLines(radioNrLines, radiosNr[0].getType());
    }

    @Override
    public void addReport(RadioLte[] radiosLte) {
        // The same rules hold as for the NR batch: the array must be non-empty, element 0 picks
        // the file, and only elements whose reported flag is false become rows.
        List<String[]> radioLteLines = getRadioLines(radiosLte);
        writeLines(radioLteLines, radiosLte[0].getType());
    }

    @Override
    public void addReport(DataUsage dataUsage) {
        String[] dataUsageLine = getDataUsageLine(dataUsage);
        writeLine(dataUsageLine, dataUsage.getType());
    }

    @Override
    public void addReport(Session session) {
        String[] sessionLine = getSessionLine(session);
        writeLine(sessionLine, session.getType());
    }

    @Override
    public void addReport(SimCard simCard) {
        String[] simCardLine = getSimCardLine(simCard);
        writeLine(simCardLine, simCard.getType());
    }

    @Override
    public void addApplicationsReport(List<Applications> runningApps) {
    }

    @Override
    public void addReport(HostActivity hostActivity) {
    }

    @Override
    public void addReport(Gnss gnss) {
        String[] line = getGnssLine(gnss);
        writeLine(line, gnss.getType());
    }

    @Override
    public void addActiveAppsReport(List<ActiveApp> appActivities) {
    }

    @Override
    public void addActiveAppConnectionsReport(List<ActiveAppConnection> appConnections) {
    }

    @Override
    public void addTrafficSampleReports(List<TrafficSample> trafficSamples) {
        // Here the type is a literal rather than one read from the objects, so an empty list, or
        // one with no sample flagged for reporting, is safe and simply appends nothing.
        List<String[]> trafficSampleLines = getTrafficSampleLines(trafficSamples);
        writeLines(trafficSampleLines, "traffic_sample");
    }

    @Override
    public void addAppUsageReports(List<AppUsage> appUsages) {
    }

    @Override
    public void addAppUsageTotalReports(List<AppUsageTotal> appUsageTotals) {
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void addProbeSampleReports(LongSparseArray<ProbeSample> probeSamples) {
    }

    @Override
    public void addEchoSampleReports(List<EchoSample> echoSamples) {
    }

    /**
     * Builds one row per usage in input order. Unlike the echo and traffic builders, it applies no
     * reporting filter.
     */
    private List<String[]> getAppUsageLines(List<AppUsage> appUsages) {
        List<String[]> appUsageLines = new ArrayList<>();
        for (AppUsage appUsage : appUsages) {
            appUsageLines.add(getAppUsageLine(appUsage));
        }
        return appUsageLines;
    }

    private List<String[]> getAppUsageTotalLines(List<AppUsageTotal> appUsages) {
        List<String[]> appUsageLines = new ArrayList<>();
        for (AppUsageTotal appUsage : appUsages) {
            appUsageLines.add(getAppUsageTotalLine(appUsage));
        }
        return appUsageLines;
    }

    private String[] getAppUsageLine(AppUsage appUsage) {
        // The row has 14 cells. Counters below zero become empty, and the two max flags write
        // "true" or an empty cell, never "false". For example, rxBytes -1 with rxMax false yields
        // two empty cells.
        String[] line = new String[14];
        int i = 0;
        line[i++] = Integer.toString(appUsage.installationNumber);
        line[i++] = Integer.toString(appUsage.sessionNumber);
        line[i++] = appUsage.appName; //TODO null check
        line[i++] = appUsage.packageName; //TODO null check
        line[i++] = Util.getUTCTimestampStringFromMicros(appUsage.timeStamp);
        line[i++] = appUsage.rxBytes >=0 ? Long.toString(appUsage.rxBytes) : "";
        line[i++] = appUsage.rxPackets >=0 ? Long.toString(appUsage.rxPackets) : "";
        line[i++] = appUsage.rxPercent >= 0 ? Integer.toString(appUsage.rxPercent) : "";
        line[i++] = appUsage.rxMax ? "true" : "";
        line[i++] = appUsage.txBytes >=0 ? Long.toString(appUsage.txBytes) : "";
        line[i++] = appUsage.txPackets >=0 ? Long.toString(appUsage.txPackets) : "";
        line[i++] = appUsage.txPercent >= 0 ? Integer.toString(appUsage.txPercent) : "";
        line[i++] = appUsage.txMax ? "true" : "";
        // The uid is written only when hasUid is set, which keeps a real uid of 0 apart from a
        // missing one.
        line[i++] = appUsage.hasUid ? Integer.toString(appUsage.uid) : "";

        return line;
    }

    private String[] getAppUsageTotalLine(AppUsageTotal appUsage) {
        // The row has 11 cells. Unlike the per-session usage row, the counters here are written
        // with no sentinel check, so -1 would appear as "-1".
        String[] line = new String[11];
        int i = 0;
        line[i++] = Integer.toString(appUsage.installationNumber);
        line[i++] = appUsage.appName; //TODO null check
        line[i++] = appUsage.packageName; //TODO null check
        line[i++] = Util.getUTCTimestampStringFromMicros(appUsage.timestamp);
        line[i++] = Long.toString(appUsage.timestampMonotonic);
        line[i++] = Long.toString(appUsage.rxBytes);
        line[i++] = Long.toString(appUsage.rxPackets);
        line[i++] = Long.toString(appUsage.txBytes);
        line[i++] = Long.toString(appUsage.txPackets);
        line[i++] = appUsage.networkType;
        line[i++] = Integer.toString(appUsage.uid);

        return line;
    }

    /**
     * Only samples with report set are turned into rows. Order follows the input list.
     */
    private List<String[]> getEchoSampleLines(List<EchoSample> echoSamples) {
        List<String[]> lines = new ArrayList<>();
        for (EchoSample echoSample : echoSamples) {
            if (echoSample.report) {
                lines.add(getEchoSampleLine(echoSample));
            }
        }
        return lines;
    }

    private String[] getEchoSampleLine(EchoSample echoSample) {
        // The row has 13 cells. Only the session start is converted by the timestamp helper.
        // sentAt, receivedAt and the server receive time go out as raw long numbers, and ipAddress
        // is copied as is.
        String[] line = new String[13];
        int i = 0;
        line[i++] = Integer.toString(echoSample.installationNumber);
        line[i++] = Integer.toString(echoSample.sessionNumber);
        line[i++] = Util.getUTCTimestampStringFromMicros(echoSample.sessionStartedWallClock);
        line[i++] = Long.toString(echoSample.seq);
        line[i++] = Long.toString(echoSample.rtt);
        line[i++] = Long.toString(echoSample.sentAt);
        line[i++] = Long.toString(echoSample.receivedAt);
        line[i++] = Long.toString(echoSample.srvReceiveTimestamp);
        line[i++] = Integer.toString(echoSample.serverProcessingOffset);
        line[i++] = Integer.toString(echoSample.sentNetworkType);
        line[i++] = Integer.toString(echoSample.receivedNetworkType);
        line[i++] = Integer.toString(echoSample.sentState);
        line[i++] = echoSample.ipAddress;

        return line;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private List<String[]> getProbeSampleLines(LongSparseArray<ProbeSample> probeSamples) {
        List<String[]> lines = new ArrayList<>();
        for (int i = 0; i < probeSamples.size(); i++) {
            ProbeSample probeSample = probeSamples.valueAt(i);
            String[] line = new String[7];
            int x = 0;
            line[x++] = Integer.toString(probeSample.installationNumber);
            line[x++] = Integer.toString(probeSample.sessionNumber);
            line[x++] = Long.toString(probeSample.seq);
            line[x++] = Long.toString(probeSample.sendAt);
            line[x++] = Long.toString(probeSample.receivedAt);
            // Long.MIN_VALUE marks a missing relative one-way delay. Any other value is written,
            // including negatives, so -350 becomes "-350".
            line[x++] = probeSample.relativeOWD > Long.MIN_VALUE ? Long.toString(probeSample.relativeOWD) : "";
            line[x++] = Util.getUTCTimestampStringFromMicros(probeSample.sessionStartedWallclock);
            lines.add(line);
        }
        return lines;
    }

    private List<String[]> getTrafficSampleLines(List<TrafficSample> trafficSamples) {
        List<String[]> trafficSampleLines = new ArrayList<>();
        for (TrafficSample trafficSample : trafficSamples) {
            if (trafficSample.report) {
                trafficSampleLines.add(getTrafficSampleLine(trafficSample));
            }
        }
        return trafficSampleLines;
    }

    private String[] getTrafficSampleLine(TrafficSample trafficSample) {
        // The row has 17 cells. The eight blank cells hold their places so that the wall-clock
        // start always lands in the last cell, index 16.
        String[] line = new String[17];
        int i = 0;
        line[i++] = Integer.toString(trafficSample.installationNumber);
        line[i++] = Integer.toString(trafficSample.sessionNumber);
        line[i++] = Integer.toString(trafficSample.sample);
        line[i++] = trafficSample.directionString;
        line[i++] = Long.toString(trafficSample.startedMonotonic);
        line[i++] = Long.toString(trafficSample.duration);
        line[i++] = Long.toString(trafficSample.bytes);
        line[i++] = Long.toString(trafficSample.packets);
        // columns 8-15 are left empty
        line[i++] = "";
        line[i++] = "";
        line[i++] = "";
        line[i++] = "";
        line[i++] = "";
        line[i++] = "";
        line[i++] = "";
        line[i++] = "";
        line[i++] = Util.getUTCTimestampStringFromMicros(trafficSample.startedWallclock);

        return line;
    }

    private String[] getDeviceLine(Device device) {
        // The row has 12 cells. String getters are copied as is, and the timestamp goes through
        // the same UTC helper as the other builders.
        String[] deviceLine = new String[12];
        int i = 0;
        deviceLine[i++] = Integer.toString(device.getInstallationNumber());
        deviceLine[i++] = Integer.toString(device.getDeviceId());
        deviceLine[i++] = Integer.toString(device.getAndroidSdkVersion());
        deviceLine[i++] = device.getVendor();
        deviceLine[i++] = device.getModel();
        deviceLine[i++] = device.getOsVersion();
        deviceLine[i++] = device.getPlatform();
        deviceLine[i++] = device.getLanguage();
        deviceLine[i++] = Util.getUTCTimestampStringFromMicros(device.getTimeStamp());
        deviceLine[i++] = device.getFirmwareVersion();
        deviceLine[i++] = device.getBootloader();
        deviceLine[i++] = device.getRadioFirmwareVersion();
        return deviceLine;
    }

    private String[] getHostApplicationLine(HostApplication hostApplication) {
        // The row has 8 cells, with the timestamp last. The version, names, license key and core
        // SDK version are copied unchanged.
        String[] applicationLine = new String[8];
        int i = 0;
        applicationLine[i++] = Integer.toString(hostApplication.getInstallationNumber());
        applicationLine[i++] = Integer.toString(hostApplication.getHostApplicationId());
        applicationLine[i++] = hostApplication.getVersion();
        applicationLine[i++] = hostApplication.getPackageName();
        applicationLine[i++] = hostApplication.getName();
        applicationLine[i++] = hostApplication.getLicenseKey();
        applicationLine[i++] = hostApplication.getCoreSdkVersion();
        applicationLine[i++] = Util.getUTCTimestampStringFromMicros(hostApplication.getTimeStamp());

        return applicationLine;
    }

    private String[] getMissingCoverageLine(MissingCoverage report) {
        // The row has 28 cells. The index ends at 27, and the final cell is written without an
        // increment.
        String[] line = new String[28];
        int i = 0;

        line[i++] = Integer.toString(report.installationNumber);
        line[i++] = Util.getUTCTimestampStringFromMicros(report.timestamp);
        line[i++] = Integer.toString(report.cellTech);

        line[i++] = report.networkMCC; //TODO null check
        line[i++] = report.networkMNC; //TODO null check
        line[i++] = report.subscriberMCC; //TODO null check
        line[i++] = report.subscriberMNC; //TODO null check

        // Booleans in this row are always spelled out as "true" or "false", whereas the usage and
        // active-app max flags leave false as an empty cell.
        line[i++] = report.voiceAvailable ? "true" : "false";

        line[i++] = Integer.toString(report.cells2G);
        line[i++] = Integer.toString(report.registeredCells2G);
        line[i++] = Integer.toString(report.cells3G);
        line[i++] = Integer.toString(report.registeredCells3G);
        line[i++] = Integer.toString(report.cells4G);
        line[i++] = Integer.toString(report.registeredCells4G);
        line[i++] = Integer.toString(report.cells5G);
        line[i++] = Integer.toString(report.registeredCells5G);

        // Location
        line[i++] = report.hasLocation ? Double.toString(report.latitude) : "";
        // Latitude, longitude and tileId depend only on hasLocation. Latitude and longitude use
        // Double.toString without rounding, so 59.3293 stays "59.3293".
        line[i++] = report.hasLocation ? Double.toString(report.longitude) : "";
        line[i++] = report.hasLocation ? Long.toString(report.tileId) : "";
        // The location time has its own -1 sentinel and is checked independently of hasLocation,
        // so it can be present even when the coordinates are empty.
        line[i++] = report.locationTime > -1 ? Util.getUTCTimestampStringFromMicros(report.locationTime) : "";

        // Speed is rounded to six decimals, so 1.5 becomes "1.50000". Accuracy uses Float.toString
        // at full precision, and altitude treats negative infinity as absent.
        line[i++] = report.locationSpeed > -1.0 ? getRoundedString(report.locationSpeed, 6) : "";
        line[i++] = report.locationAccuracy > -1f ? Float.toString(report.locationAccuracy) : "";
        line[i++] = report.altitude > Double.NEGATIVE_INFINITY ? getRoundedString(report.altitude, 2) : "";
        line[i++] = report.altitudeAccuracy > -1f ? getRoundedString(report.altitudeAccuracy, 2) : "";

        line[i++] = report.type; //TODO null check

        line[i++] = report.dataAvailable ? "true" : "false";
        line[i++] = report.outOfService ? "true" : "false";

        // sdkVersion takes the last cell (index 27) without advancing the index, so the array
        // length and the number of writes must match exactly.
        line[i] = report.sdkVersion;

        return line;
    }

    private String[] getRadioLine(Radio radio) {

        // Dispatch depends on the type string, not on instanceof. A type of "radio_lte" on an
        // object that is not a RadioLte would throw ClassCastException, which is not caught here.
        switch (radio.getType()) {
            case "radio_gsm":
                return createRadioLine((RadioGsm) radio);

            case "radio_wcdma":
                return createRadioLine((RadioWcdma) radio);

            case "radio_lte":
                return createRadioLine((RadioLte) radio);

            case "radio_nr":
                return createRadioLine((RadioNr) radio);

            default:
                return createRadioLine((RadioUnknown) radio);
        }
    }

    private List<String[]> getRadioLines(Radio[] radios) {
        List<String[]> radioLines = new ArrayList<>();
        // Keeps the radios whose reported flag is false, in array order. The flag is only read
        // here, never set.
        for(int i = 0; i < radios.length; i++) {
            if(!radios[i].reported) {
                radioLines.add(getRadioLine(radios[i]));
            }
        }

        return radioLines;
    }

    // we could refactor this into one single function with type switch
    private String[] createRadioLine(RadioGsm radio) {

        // A GSM row has 18 base cells plus 15 GSM cells, 33 in all.
        int numberOfElements = BASE_RADIO_ELEMENTS + 15;
        String[] values = createBaseRadioLine(numberOfElements, radio);

        int i = BASE_RADIO_ELEMENTS;
        // Integer.MAX_VALUE marks an unavailable reading in these cells. For example, rssi -75
        // prints as "-75", while MAX_VALUE leaves the cell empty.
        values[i++] = radio.rssi < Integer.MAX_VALUE ? Integer.toString(radio.rssi) : "";
        values[i++] = radio.ber < Integer.MAX_VALUE ? Integer.toString(radio.ber) : "";
        values[i++] = radio.receivePower < Integer.MAX_VALUE ? Integer.toString(radio.receivePower) : "";
        values[i++] = radio.arfcn < Integer.MAX_VALUE ? Integer.toString(radio.arfcn) : "";
        values[i++] = radio.asu < Integer.MAX_VALUE ? Integer.toString(radio.asu) : "";
        // The location request time needs both hasLocation and a positive value. A request time of
        // 0 is treated as absent even when a location exists.
        values[i++] = radio.hasLocation && radio.locationRequestTime > 0 ? Util.getUTCTimestampStringFromMicros(radio.locationRequestTime) : "";
        // The first-seen technology strings and the MCC/MNC codes are copied as is, with no
        // sentinel handling.
        values[i++] = radio.firstNRSA;
        values[i++] = radio.firstNR;
        values[i++] = radio.first4G;
        values[i++] = radio.subscriberMCC;
        values[i++] = radio.subscriberMNC;
        values[i++] = radio.cellMCC;
        values[i++] = radio.cellMNC;
        values[i++] = radio.cellInfoTimestamp > 0 ? Util.getUTCTimestampStringFromMicros(radio.cellInfoTimestamp) : "";
        // connectionNumber is written even when it is 0. The WCDMA row, by contrast, blanks values
        // that are zero or below.
        values[i++] = Integer.toString(radio.connectionNumber);

        return values;
    }

    private String[] createRadioLine(RadioLte radio) {

        // An LTE row has 18 base cells plus 38 LTE cells, 56 in all.
        int numberOfElements = BASE_RADIO_ELEMENTS + 38;
        String[] values = createBaseRadioLine(numberOfElements, radio);

        int i = BASE_RADIO_ELEMENTS;
        values[i++] = radio.asu < Integer.MAX_VALUE ? Integer.toString(radio.asu) : "";
        values[i++] = radio.rsrq < Integer.MAX_VALUE ? Integer.toString(radio.rsrq) : "";
        values[i++] = radio.rsrp < Integer.MAX_VALUE ? Integer.toString(radio.rsrp) : "";
        values[i++] = radio.cqi < Integer.MAX_VALUE ? Integer.toString(radio.cqi) : "";
        values[i++] = radio.rssnr < Integer.MAX_VALUE ? Integer.toString(radio.rssnr) : "";
        values[i++] = radio.dbm < Integer.MAX_VALUE ? Integer.toString(radio.dbm) : "";
        values[i++] = radio.earfcn < Integer.MAX_VALUE ? Integer.toString(radio.earfcn) : "";
        // Carrier aggregation is a tri-state int: 0 gives "false", 1 gives "true", and any other
        // value (for example -1) leaves the cell empty. endcAvailable, nrAvailable and primaryCell
        // follow the same mapping.
        switch(radio.carrierAggregation) {
            case 0:
                values[i++] = "false";
                break;

            case 1:
                values[i++] = "true";
                break;

            default:
                values[i++] = "";
                break;
        }
        values[i++] = radio.hasLocation && radio.locationRequestTime > 0 ? Util.getUTCTimestampStringFromMicros(radio.locationRequestTime) : "";
        values[i++] = radio.timingAdvance < Integer.MAX_VALUE ? Integer.toString(radio.timingAdvance) : "";
        switch (radio.endcAvailable) {
            case 0:
                values[i++] = "false";
                break;

            case 1:
                values[i++] = "true";
                break;

            default:
                values[i++] = "";
                break;
        }
        switch (radio.nrAvailable) {
            case 0:
                values[i++] = "false";
                break;

            case 1:
                values[i++] = "true";
                break;

            default:
                values[i++] = "";
                break;
        }
        values[i++] = radio.nrState;
        // sectorId uses the MAX_VALUE sentinel like the signal fields. nrState beside it is copied
        // as a string.
        values[i++] = radio.sectorId < Integer.MAX_VALUE ? Integer.toString(radio.sectorId) : "";
        values[i++] = radio.firstNRSA;
        values[i++] = radio.firstNR;
        values[i++] = radio.first4G;
        values[i++] = radio.subscriberMCC;
        values[i++] = radio.subscriberMNC;
        values[i++] = radio.cellMCC;
        values[i++] = radio.cellMNC;
        values[i++] = radio.cellInfoTimestamp > 0 ? Util.getUTCTimestampStringFromMicros(radio.cellInfoTimestamp) : "";
        // The bandwidth and band cells use -1 as absent with a strict "> -1" test, so 0 is written
        // as "0".
        values[i++] = radio.bandwidth1 > -1 ? Integer.toString(radio.bandwidth1) : "";
        values[i++] = radio.bandwidth2 > -1 ? Integer.toString(radio.bandwidth2) : "";
        values[i++] = radio.bandwidth3 > -1 ? Integer.toString(radio.bandwidth3) : "";
        values[i++] = radio.bandwidth4 > -1 ? Integer.toString(radio.bandwidth4) : "";
        values[i++] = radio.bandwidth5 > -1 ? Integer.toString(radio.bandwidth5) : "";
        values[i++] = radio.bandwidthSum > -1 ? Integer.toString(radio.bandwidthSum) : "";
        values[i++] = radio.bandwidthCount > -1 ? Integer.toString(radio.bandwidthCount) : "";
        values[i++] = radio.pci < Integer.MAX_VALUE ? Integer.toString(radio.pci) : "";
        switch(radio.primaryCell) {
            case 0:
                values[i++] = "false";
                break;

            case 1:
                values[i++] = "true";
                break;

            default:
                values[i++] = "";
                break;
        }
        // connectionNumber is always written, with no sentinel.
        values[i++] = Integer.toString(radio.connectionNumber);
        values[i++] = radio.cellBand1 > -1 ? Integer.toString(radio.cellBand1) : "";
        values[i++] = radio.cellBand2 > -1 ? Integer.toString(radio.cellBand2) : "";
        values[i++] = radio.cellBand3 > -1 ? Integer.toString(radio.cellBand3) : "";
        values[i++] = radio.cellBand4 > -1 ? Integer.toString(radio.cellBand4) : "";
        values[i++] = radio.cellBand5 > -1 ? Integer.toString(radio.cellBand5) : "";
        // This single bandwidth cell uses the MAX_VALUE sentinel, unlike the numbered bandwidth1
        // to bandwidth5 cells, which use -1.
        values[i++] = radio.bandwidth < Integer.MAX_VALUE ? Integer.toString(radio.bandwidth) : "";

        return values;
    }

    private String[] createRadioLine(RadioWcdma radio) {

        // A WCDMA row has 18 base cells plus 13 WCDMA cells, 31 in all.
        int numberOfElements = BASE_RADIO_ELEMENTS + 13;
        String[] values = createBaseRadioLine(numberOfElements, radio);

        int i = BASE_RADIO_ELEMENTS;
        values[i++] = radio.asu < Integer.MAX_VALUE ? Integer.toString(radio.asu) : "";
        values[i++] = radio.receivePower < Integer.MAX_VALUE ? Integer.toString(radio.receivePower) : "";
        values[i++] = radio.uarfcn < Integer.MAX_VALUE ? Integer.toString(radio.uarfcn) : "";
        values[i++] = radio.hasLocation && radio.locationRequestTime > 0 ? Util.getUTCTimestampStringFromMicros(radio.locationRequestTime) : "";
        values[i++] = radio.firstNRSA;
        values[i++] = radio.firstNR;
        values[i++] = radio.first4G;
        values[i++] = radio.subscriberMCC;
        values[i++] = radio.subscriberMNC;
        values[i++] = radio.cellMCC;
        values[i++] = radio.cellMNC;
        values[i++] = radio.cellInfoTimestamp > 0 ? Util.getUTCTimestampStringFromMicros(radio.cellInfoTimestamp) : "";
        // Only a positive connection number is written, so 0 leaves the cell empty here. The GSM,
        // LTE and NR rows would print "0".
        values[i++] = radio.connectionNumber > 0 ? Integer.toString(radio.connectionNumber) : "";

        return values;
    }

    private String[] createRadioLine(RadioNr radio) {

        // An NR row has 18 base cells plus 33 NR cells, 51 in all.
        int numberOfElements = BASE_RADIO_ELEMENTS + 33;
        String[] values = createBaseRadioLine(numberOfElements, radio);

        int i = BASE_RADIO_ELEMENTS;
        // nci is a long and is compared with Long.MAX_VALUE. The other NR signal cells use
        // Integer.MAX_VALUE.
        values[i++] = radio.nci < Long.MAX_VALUE ? Long.toString(radio.nci) : "";
        values[i++] = radio.asu < Integer.MAX_VALUE ? Integer.toString(radio.asu) : "";
        values[i++] = radio.csiRsrp < Integer.MAX_VALUE ? Integer.toString(radio.csiRsrp) : "";
        values[i++] = radio.csiRsrq < Integer.MAX_VALUE ? Integer.toString(radio.csiRsrq) : "";
        values[i++] = radio.csiSinr < Integer.MAX_VALUE ? Integer.toString(radio.csiSinr) : "";
        values[i++] = radio.ssRsrp < Integer.MAX_VALUE ? Integer.toString(radio.ssRsrp) : "";
        values[i++] = radio.ssRsrq < Integer.MAX_VALUE ? Integer.toString(radio.ssRsrq) : "";
        values[i++] = radio.ssSinr < Integer.MAX_VALUE ? Integer.toString(radio.ssSinr) : "";
        values[i++] = radio.dbm < Integer.MAX_VALUE ? Integer.toString(radio.dbm) : "";
        values[i++] = radio.nrarfcn < Integer.MAX_VALUE ? Integer.toString(radio.nrarfcn) : "";
        values[i++] = radio.hasLocation && radio.locationRequestTime > 0 ? Util.getUTCTimestampStringFromMicros(radio.locationRequestTime) : "";
        values[i++] = radio.firstNRSA;
        values[i++] = radio.firstNR;
        values[i++] = radio.first4G;
        values[i++] = radio.subscriberMCC;
        values[i++] = radio.subscriberMNC;
        values[i++] = radio.cellMCC;
        values[i++] = radio.cellMNC;
        values[i++] = radio.cellInfoTimestamp > 0 ? Util.getUTCTimestampStringFromMicros(radio.cellInfoTimestamp) : "";
        // primaryCell uses the same tri-state mapping as in LTE rows: 0 gives "false", 1 gives
        // "true", and other values give an empty cell.
        switch(radio.primaryCell) {
            case 0:
                values[i++] = "false";
                break;

            case 1:
                values[i++] = "true";
                break;

            default:
                values[i++] = "";
                break;
        }
        values[i++] = Integer.toString(radio.connectionNumber);
        // The bandwidth, sum, count and band cells treat -1 as absent, so any value of 0 or above
        // is written.
        values[i++] = radio.bandwidth1 > -1 ? Integer.toString(radio.bandwidth1) : "";
        values[i++] = radio.bandwidth2 > -1 ? Integer.toString(radio.bandwidth2) : "";
        values[i++] = radio.bandwidth3 > -1 ? Integer.toString(radio.bandwidth3) : "";
        values[i++] = radio.bandwidth4 > -1 ? Integer.toString(radio.bandwidth4) : "";
        values[i++] = radio.bandwidth5 > -1 ? Integer.toString(radio.bandwidth5) : "";
        values[i++] = radio.bandwidthSum > -1 ? Integer.toString(radio.bandwidthSum) : "";
        values[i++] = radio.bandwidthCount > -1 ? Integer.toString(radio.bandwidthCount) : "";
        values[i++] = radio.cellBand1 > -1 ? Integer.toString(radio.cellBand1) : "";
        values[i++] = radio.cellBand2 > -1 ? Integer.toString(radio.cellBand2) : "";
        values[i++] = radio.cellBand3 > -1 ? Integer.toString(radio.cellBand3) : "";
        values[i++] = radio.cellBand4 > -1 ? Integer.toString(radio.cellBand4) : "";
        values[i++] = radio.cellBand5 > -1 ? Integer.toString(radio.cellBand5) : "";

        return values;
    }

    private String[] createRadioLine(RadioUnknown radio) {
        // unknown radio types produce an empty line
        String[] values = new String[0];
        // A zero-length array carries no cells, so a row of this kind shares none of the base
        // columns.
        return values;
    }

    private String[] createBaseRadioLine(int numberOfBaseElements, Radio radio) {

        // The parameter is the full row length chosen by the caller, not the base count. This
        // method fills only indexes 0 to 17 and leaves the rest null for the caller to fill.
        String[] baseValues = new String[numberOfBaseElements];
        int m = 0; // index
        baseValues[m++] = Integer.toString(radio.installationNumber);
        // A session number of -1 means no session, and the cell is left empty.
        baseValues[m++] = radio.sessionNumber > -1 ? Integer.toString(radio.sessionNumber) : "";
        baseValues[m++] = Util.getUTCTimestampStringFromMicros(radio.timeStamp);

        // The cell identifiers need both a lower and an upper bound. For example, cellId 12345
        // prints as "12345", while -1 and 2147483647 both give an empty cell.
        baseValues[m++] = radio.baseStationId > -1 && radio.baseStationId < Integer.MAX_VALUE ? Integer.toString(radio.baseStationId) : "";
        baseValues[m++] = radio.cellId > -1 && radio.cellId < Integer.MAX_VALUE ? Integer.toString(radio.cellId) : "";
        baseValues[m++] = radio.areaCode > -1 && radio.areaCode < Integer.MAX_VALUE ? Integer.toString(radio.areaCode) : "";
        // netType has only a lower bound, so any non-negative value is written.
        baseValues[m++] = radio.netType > -1 ? Integer.toString(radio.netType) : "";
        baseValues[m++] = radio.signalStrength > -1 && radio.signalStrength < Integer.MAX_VALUE ? Integer.toString(radio.signalStrength) : "";

        baseValues[m++] = radio.networkMCC; //TODO null check
        baseValues[m++] = radio.networkMNC; //TODO null check

        // Coordinates are rounded to six decimals with at least five, so 59.3293 becomes
        // "59.32930". Session and Wi-Fi rows print coordinates unrounded.
        baseValues[m++] = radio.hasLocation ? getRoundedString(radio.latitude, 6) : "";
        baseValues[m++] = radio.hasLocation ? getRoundedString(radio.longitude, 6) : "";
        baseValues[m++] = radio.hasLocation && radio.locationAccuracy > -1f ? getRoundedString(radio.locationAccuracy, 2) : "";
        // The location time and tileId are written whenever hasLocation is set, with no sentinel
        // check. Accuracy, speed and altitude each also need their own sentinel test to pass.
        baseValues[m++] = radio.hasLocation ? Util.getUTCTimestampStringFromMicros(radio.locationTime) : "";
        baseValues[m++] = radio.hasLocation && radio.locationSpeed > -1f ? getRoundedString(radio.locationSpeed, 2) : "";
        baseValues[m++] = radio.hasLocation && radio.altitude > Double.NEGATIVE_INFINITY ? getRoundedString(radio.altitude, 2) : "";
        baseValues[m++] = radio.hasLocation && radio.altitudeAccuracy > -1f ? getRoundedString(radio.altitudeAccuracy, 2) : "";
        baseValues[m++] = radio.hasLocation ? Long.toString(radio.tileId) : "";

        return baseValues;
    }

    private String[] getDataUsageLine(DataUsage dataUsage) {
        // The row has 7 cells. The byte and packet counters are written as is, with no sentinel.
        String[] line = new String[7];
        int i = 0;
        line[i++] = Integer.toString(dataUsage.getInstallationNumber());
        line[i++] = Util.getUTCTimestampStringFromMicros(dataUsage.getTimestamp());
        line[i++] = dataUsage.getTechString();
        line[i++] = Long.toString(dataUsage.getDlBytes());
        line[i++] = Long.toString(dataUsage.getDlPackets());
        line[i++] = Long.toString(dataUsage.getUlBytes());
        line[i++] = Long.toString(dataUsage.getUlPackets());

        return line;
    }

    private String[] getSessionLine(Session session) {
        // The row has exactly 99 cells, filled positionally; the last write lands on index 98.
        // Adding a column means growing this array, or the extra write throws
        // ArrayIndexOutOfBoundsException.
        String[] line = new String[99];
        int i = 0;
        line[i++] = Integer.toString(session.getInstallationNumber());
        line[i++] = Integer.toString(session.getSessionNumber());
        line[i++] = Integer.toString(session.getUserSession());
        // Session coordinates use Double.toString without rounding, unlike radio rows. The other
        // location cells also require hasLocation.
        line[i++] = session.hasLocation ? Double.toString(session.getLatitude()) : "";
        line[i++] = session.hasLocation ? Double.toString(session.getLongitude()) : "";
        line[i++] = session.hasLocation ? session.getLocationSource() : ""; //TODO null check
        line[i++] = session.hasLocation ? Util.getUTCTimestampStringFromMicros(session.getLocationTime()) : ""; // NOTE THIS IS LONG, in microseconds
        line[i++] = session.hasLocation && session.getLocationSpeed()>-1 ? Float.toString(session.getLocationSpeed()) : "";
        line[i++] = session.hasLocation && session.getLocationAccuracy()>-1 ? Float.toString(session.getLocationAccuracy()) : "";
        line[i++] = session.hasLocation && session.getAltitude() > Double.NEGATIVE_INFINITY ? Double.toString(session.getAltitude()) : "";
        line[i++] = session.hasLocation && session.getAltitudeAccuracy() > -1 ? Float.toString(session.getAltitudeAccuracy()) : "";
        line[i++] = session.hasLocation ? Long.toString(session.getTileId()) : "";

        // Duration and monotonic start are raw longs. Only the wall-clock start is converted by
        // the timestamp helper.
        line[i++] = Long.toString(session.getDuration());
        line[i++] = Long.toString(session.getStartedMonotonic());
        line[i++] = Util.getUTCTimestampStringFromMicros(session.getStartedWallclock());

        // The transfer speeds, durations and byte totals are written only when positive. A value
        // of 0 leaves the cell empty, rather than relying on a -1 sentinel.
        line[i++] = session.getDownloadConstrainedSpeed() > 0 ? getRoundedString(session.getDownloadConstrainedSpeed(), 2) : "";
        line[i++] = session.getDownloadConstrainedDuration() > 0 ? Long.toString(session.getDownloadConstrainedDuration()) : "";
        line[i++] = session.getDownloadUnconstrainedSpeed() > 0 ? getRoundedString(session.getDownloadUnconstrainedSpeed(), 2) : "";
        line[i++] = session.getDownloadUnconstrainedDuration() > 0 ? Long.toString(session.getDownloadUnconstrainedDuration()) : "";
        line[i++] = session.getDownloadTotalBytes() > 0 ? Long.toString(session.getDownloadTotalBytes()) : "";

        line[i++] = session.getUploadConstrainedSpeed() > 0 ? getRoundedString(session.getUploadConstrainedSpeed(), 2) : "";
        line[i++] = session.getUploadConstrainedDuration() > 0 ? Long.toString(session.getUploadConstrainedDuration()) : "";
        line[i++] = session.getUploadUnconstrainedSpeed() > 0 ? getRoundedString(session.getUploadUnconstrainedSpeed(), 2) : "";
        line[i++] = session.getUploadUnconstrainedDuration() > 0 ? Long.toString(session.getUploadUnconstrainedDuration()) : "";
        line[i++] = session.getUploadTotalBytes() > 0 ? Long.toString(session.getUploadTotalBytes()) : "";

        // Latency figures use -1 as absent, so a latency of 0 is written as "0.0".
        line[i++] = session.getLatency() > -1 ? getRoundedString(session.getLatency(), 2) : "";
        line[i++] = session.getLatencyAverageDeviation()>-1 ? getRoundedString(session.getLatencyAverageDeviation(), 2) : "";
        line[i++] = session.getLatencyMax() > -1 ? Long.toString(session.getLatencyMax()) : "";
        // This blank cell, and the one after the job-service flag, hold their column positions so
        // that later cells keep their indexes.
        line[i++] = "";

        line[i++] = session.getProbeServerIpAddress();//TODO null check

        // Battery level is written with Double.toString and no sentinel, for example "0.85".
        line[i++] =  Double.toString(session.getBatteryLevel());
        line[i++] = session.getTechType(); //TODO null check
        line[i++] =  Integer.toString(session.getCellTech());

        line[i++] = session.getSsid(); //TODO null check
        line[i++] = session.getBssid(); //TODO null check

        line[i++] = session.isHostApplicationActive() ? "true" : "false";
        line[i++] = session.isScreenOn() ? "true" : "false";

        line[i++] = Integer.toString(session.getDeviceId());
        line[i++] = Integer.toString(session.getHostApplicationId());

        line[i++] = session.simCardId > -1 ? Integer.toString(session.simCardId) : "";
        line[i++] = session.isSimChanged() ? "true" : "false";
        line[i++] = session.isJobService() ? "true" : "false";
        line[i++] = "";
        // Roaming and multi-SIM use a different tri-state from the radio rows: 1 gives "false", 2
        // gives "true", and anything else, including 0, leaves the cell empty.
        switch (session.isRoaming) {
            case 1:
                line[i++] = "false";
                break;

            case 2:
                line[i++] = "true";
                break;

            default:
                line[i++] = "";
                break;
        }
        switch (session.multiSim) {
            case 1:
                line[i++] = "false";
                break;

            case 2:
                line[i++] = "true";
                break;

            default:
                line[i++] = "";
                break;
        }
        line[i++] = session.networkMCC; //TODO null check
        line[i++] = session.networkMNC; //TODO null check
        line[i++] = session.optional1; //TODO null check
        line[i++] = session.optional2; //TODO null check
        line[i++] = session.optional3; //TODO null check
        // The cell id goes through isValidCellId. The area code and ARFCN need both bounds.
        line[i++] = isValidCellId(session.cellId) ? Long.toString(session.cellId) : "";
        line[i++] = session.areaCode > -1 && session.areaCode < Integer.MAX_VALUE ? Integer.toString(session.areaCode) : "";
        line[i++] = session.arfcn > -1 && session.arfcn < Integer.MAX_VALUE ? Integer.toString(session.arfcn) : "";
        // The signal strength has only the upper sentinel, so negative readings such as -95 are
        // written.
        line[i++] = session.signalStrength < Integer.MAX_VALUE ? Integer.toString(session.signalStrength) : "";
        line[i++] = session.deviceModel; //TODO null check
        line[i++] = session.deviceOsVersion; //TODO null check
        line[i++] = session.deviceVendor; //TODO null check
        line[i++] = session.hostApplicationName; //TODO null check
        line[i++] = session.hostApplicationPackageName; //TODO null check
        line[i++] = session.hostApplicationVersion; //TODO null check
        line[i++] = session.sdkVersion; //TODO null check
        line[i++] = session.licenceKey; //TODO null check
        // Packet totals, like byte totals, are written only when positive.
        line[i++] = session.downloadTotalPackets > 0 ? Long.toString(session.downloadTotalPackets) : "";
        line[i++] = session.uploadTotalPackets > 0 ? Long.toString(session.uploadTotalPackets) : "";
        line[i++] = Integer.toString(session.probesReceived);
        line[i++] = Integer.toString(session.probesLost);
        line[i++] = Integer.toString(session.echosSent);
        line[i++] = Integer.toString(session.echosReceived);
        // The average speeds are always rounded and written, with no sentinel, so 0 appears as
        // "0.0".
        line[i++] = getRoundedString(session.downloadAverageSpeed, 2);
        line[i++] = getRoundedString(session.uploadAverageSpeed, 2);
        line[i++] = session.nrState; //TODO null check
        line[i++] = session.hasLocation && session.locationRequestTime > 0 ? Util.getUTCTimestampStringFromMicros(session.locationRequestTime) : "";
        line[i++] = session.subscriberMCC; //TODO null check
        line[i++] = session.subscriberMNC; //TODO null check
        line[i++] = session.simCardName; //TODO null check
        line[i++] = Long.toString(session.serviceUptime);
        line[i++] = Long.toString(session.serviceStartedOn);
        line[i++] = session.endReason;
        // latencyMin is compared with Integer.MAX_VALUE but printed as a long.
        line[i++] = session.latencyMin < Integer.MAX_VALUE ? Long.toString(session.latencyMin) : "";
        line[i++] = session.dlSpeedAverageDeviation > -1 ? getRoundedString(session.dlSpeedAverageDeviation, 2) : "";
        line[i++] = session.ulSpeedAverageDeviation > -1 ? getRoundedString(session.ulSpeedAverageDeviation, 2) : "";
        line[i++] = session.dlBytesAverageDeviation > -1 ? getRoundedString(session.dlBytesAverageDeviation, 2) : "";
        line[i++] = session.ulBytesAverageDeviation > -1 ? getRoundedString(session.ulBytesAverageDeviation, 2) : "";
        line[i++] = session.dlPacketsAverageDeviation > -1 ? getRoundedString(session.dlPacketsAverageDeviation, 2) : "";
        line[i++] = session.ulPacketsAverageDeviation > -1 ? getRoundedString(session.ulPacketsAverageDeviation, 2) : "";
        line[i++] = session.voiceCall > 0 ? Long.toString(session.voiceCall) : "";
        // The one-way-delay average and deviation use Double.MAX_VALUE as absent. The min uses
        // Long.MAX_VALUE and the max uses Long.MIN_VALUE, so a min/max pair that was never updated
        // gives two empty cells.
        line[i++] = session.probeRelativeOWDAvg < Double.MAX_VALUE ? getRoundedString(session.probeRelativeOWDAvg, 2) : "";
        line[i++] = session.probeRelativeOWDAverageDeviation < Double.MAX_VALUE ? getRoundedString(session.probeRelativeOWDAverageDeviation, 2) : "";
        line[i++] = session.probeRelativeOWDMin < Long.MAX_VALUE ? Long.toString(session.probeRelativeOWDMin) : "";
        line[i++] = session.probeRelativeOWDMax > Long.MIN_VALUE ? Long.toString(session.probeRelativeOWDMax) : "";
        // Out-of-order and duplicate echo counts use ">= 0", so a count of 0 is written, while
        // jitter uses "> -1".
        line[i++] = session.echosOutOfOrder >= 0 ? Integer.toString(session.echosOutOfOrder) : "";
        line[i++] = session.echosJitter > -1 ? getRoundedString(session.echosJitter, 2) : "";
        line[i++] = session.echoDuplicates >= 0 ? Integer.toString(session.echoDuplicates) : "";
        // The server processing offset min and max start from the opposite integer extremes. The
        // average uses -1 as absent.
        line[i++] = session.echoServerProcessingOffsetMin < Integer.MAX_VALUE ? Integer.toString(session.echoServerProcessingOffsetMin) : "";
        line[i++] = session.echoServerProcessingOffsetMax > Integer.MIN_VALUE ? Integer.toString(session.echoServerProcessingOffsetMax) : "";
        line[i++] = session.echoServerProcessingOffsetAvg > -1 ? getRoundedString(session.echoServerProcessingOffsetAvg, 2) : "";
        line[i++] = session.cellMCC;
        line[i++] = session.cellMNC;
        // The secondary cell id follows the same validity rule as the primary one.
        line[i++] = isValidCellId(session.cellIdSecondary) ? Long.toString(session.cellIdSecondary) : "";

        return line;
    }

    /**
     * Accepts any non-negative long except the two integer maxima. For example, 0 gives true,
     * 2147483647 gives false, 2147483648 gives true, and -1 gives false.
     */
    private boolean isValidCellId(long cellId) {
        if (cellId > -1 && cellId != Integer.MAX_VALUE && cellId != Long.MAX_VALUE) {
            return true;
        } else {
            return false;
        }
    }

    private String[] getGnssLine(Gnss gnss) {
        // The row has 13 cells. The session number uses -1 as absent, and the timestamp must be
        // positive to be converted.
        String[] line = new String[13];
        int i = 0;
        line[i++] = Integer.toString(gnss.installationNumber);
        line[i++] = gnss.sessionNumber > -1 ? Integer.toString(gnss.sessionNumber) : "";
        line[i++] = gnss.timestamp > 0 ? Util.getUTCTimestampStringFromMicros(gnss.timestamp) : "";

        line[i++] = Integer.toString(gnss.satelliteCount);
        line[i++] = Integer.toString(gnss.satelliteCountAll);
        // The signal and gain statistics use infinities as absent: negative infinity for the
        // maxima, averages and variance, and positive infinity for the minimum gain. A pair that
        // was never updated therefore gives empty cells.
        line[i++] = gnss.maxCn0DbHz > Double.NEGATIVE_INFINITY ? getRoundedString(gnss.maxCn0DbHz , 2) : "";
        line[i++] = gnss.avgCn0DbHz > Double.NEGATIVE_INFINITY ? getRoundedString(gnss.avgCn0DbHz , 2)  : "";
        line[i++] = gnss.avgCn0DbHzAll > Double.NEGATIVE_INFINITY ? getRoundedString(gnss.avgCn0DbHzAll, 2) : "";
        line[i++] = gnss.minAgcLevelDb < Double.POSITIVE_INFINITY ? getRoundedString(gnss.minAgcLevelDb, 2) : "";
        line[i++] = gnss.maxAgcLevelDb > Double.NEGATIVE_INFINITY ? getRoundedString(gnss.maxAgcLevelDb, 2) : "" ;
        line[i++] = gnss.avgAgcLevelDb > Double.NEGATIVE_INFINITY ?  getRoundedString(gnss.avgAgcLevelDb, 2) : "";
        line[i++] = gnss.agcLevelDbVariance > Double.NEGATIVE_INFINITY ? getRoundedString(gnss.agcLevelDbVariance, 2) : "" ;
        // The type takes the last cell (index 12) without advancing the index.
        line[i] = gnss.type;
        return line;
    }


    private String[] getSimCardLine(SimCard simCard) {
        // The row has 6 cells. The SIM name and codes are copied as is, with the timestamp last.
        String[] line = new String[6];
        int i = 0;
        line[i++] = Integer.toString(simCard.installationNumber);
        line[i++] = Integer.toString(simCard.simCardId);
        line[i++] = simCard.simCardName; //TODO null check
        line[i++] = simCard.subscriberMCC; //TODO null check
        line[i++] = simCard.subscriberMNC; //TODO null check
        line[i++] = Util.getUTCTimestampStringFromMicros(simCard.timestamp);

        return line;
    }

    private String[] getRadioWifiLine(RadioWifi radioWifi) {
        // The row has 17 cells. Coordinates and accuracies use plain toString without rounding,
        // and each location cell requires hasLocation.
        String[] line = new String[17];
        int i = 0;
        line[i++] = Integer.toString(radioWifi.installationNumber);
        line[i++] = radioWifi.sessionNumber > -1 ? Integer.toString(radioWifi.sessionNumber) : "";
        line[i++] = Util.getUTCTimestampStringFromMicros(radioWifi.timeStamp);
        line[i++] = radioWifi.hasLocation ? Double.toString(radioWifi.latitude) : "";
        line[i++] = radioWifi.hasLocation ? Double.toString(radioWifi.longitude) : "";
        line[i++] = radioWifi.hasLocation && radioWifi.locationAccuracy > -1 ? Double.toString(radioWifi.locationAccuracy) : "";
        line[i++] = radioWifi.hasLocation ? Util.getUTCTimestampStringFromMicros(radioWifi.locationTime) : "";
        line[i++] = radioWifi.hasLocation && radioWifi.locationSpeed > -1 ? Float.toString(radioWifi.locationSpeed) : "";
        line[i++] = radioWifi.hasLocation && radioWifi.altitude > Double.NEGATIVE_INFINITY ? Double.toString(radioWifi.altitude) : "";
        line[i++] = radioWifi.hasLocation && radioWifi.altitudeAccuracy > -1f ? Double.toString(radioWifi.altitudeAccuracy) : "";
        line[i++] = radioWifi.hasLocation ? Long.toString(radioWifi.tileId) : "";
        // Signal strength, link speed and frequency use Integer.MAX_VALUE as absent.
        line[i++] = radioWifi.signalStrength < Integer.MAX_VALUE ? Integer.toString(radioWifi.signalStrength) : "";
        line[i++] = radioWifi.SSID; //TODO null check
        line[i++] = radioWifi.BSSID; //TODO null check
        line[i++] = radioWifi.linkSpeed < Integer.MAX_VALUE ? Integer.toString(radioWifi.linkSpeed) : "";
        line[i++] = radioWifi.frequency < Integer.MAX_VALUE ? Integer.toString(radioWifi.frequency) : "";
        line[i++] =  radioWifi.hasLocation && radioWifi.locationRequestTime > 0 ? Util.getUTCTimestampStringFromMicros(radioWifi.locationRequestTime) : "";
        return line;
    }

    private List<String[]> getApplicationLines(List<Applications> installedApps) {
        List<String[]> installedAppsLines = new ArrayList<>();
        String[] line;
        for (Applications application : installedApps) {
            // A fresh array is allocated on every pass, because each row is kept in the list.
            // Reusing one array would make every list entry point to the last application.
            line = new String[5];
            int i = 0;
            line[i++] = Integer.toString(application.getInstallationNumber());
            line[i++] = Util.getUTCTimestampStringFromMicros(application.getTimestamp());
            line[i++] = application.getName(); //TODO null check
            line[i++] = application.getPackage_name(); //TODO null check
            line[i++] = application.isSystemApp() ? "true" : "false";
            installedAppsLines.add(line);
        }
        return installedAppsLines;
    }

    private String[] getEventLine(Event event) {

        String[] line = new String[18];
        int i = 0;

        line[i++] = Integer.toString(event.installationNumber);
        line[i++] = event.name; // TODO null check
        line[i++] = Integer.toString(event.id);
        line[i++] = event.networkMcc; // TODO null check
        line[i++] = Integer.toString(event.techType);
        // Only exactly -1 counts as absent for the coordinates, so 0.0 is written as "0.0". tileId
        // and firstSession use "> -1" instead.
        line[i++] = event.latitude != -1 ? Double.toString(event.latitude) : "";
        line[i++] = event.longitude != -1 ? Double.toString(event.longitude) : "";
        line[i++] = event.tileId > -1 ? Long.toString(event.tileId) : "";
        line[i++] = event.firstSession > -1 ? Integer.toString(event.firstSession) : "";
        line[i++] = Long.toString(event.duration);
        line[i++] = Util.getUTCTimestampStringFromMicros(event.startTime);
        line[i++] = Long.toString(event.dlBytes);
        line[i++] = Long.toString(event.ulBytes);
        line[i++] = Long.toString(event.timeoutTime);
        line[i++] = event.timeout ? "true" : "false";
        line[i++] = Integer.toString(event.hostApplicationId);
        line[i++] = Integer.toString(event.deviceId);

        line[i] = event.orphaned ? "true" : "false";

        return line;
    }

    private String[] getHostActivityLine(HostActivity hostActivity) {
        // The row has 9 cells. The timestamp test is "> -1", so a timestamp of 0 is still
        // converted.
        String[] line = new String[9];
        int i = 0;

        line[i++] = Integer.toString(hostActivity.installationNumber);
        line[i++] = Integer.toString(hostActivity.hostActivityId);
        line[i++] = Integer.toString(hostActivity.hostApplicationId);
        line[i++] = Integer.toString(hostActivity.deviceId);
        line[i++] = hostActivity.timeStamp > -1 ? Util.getUTCTimestampStringFromMicros(hostActivity.timeStamp) : ""; // This is long
        line[i++] = Long.toString(hostActivity.duration);
        line[i++] = hostActivity.latitude != -1 ? Double.toString(hostActivity.latitude) : "";
        line[i++] = hostActivity.longitude != -1 ? Double.toString(hostActivity.longitude) : "";
        line[i++] = hostActivity.tileId > -1 ? Long.toString(hostActivity.tileId) : "";

        return line;
    }

    /**
     * Builds one row per active app in input order, with no filtering.
     */
    private List<String[]> getActiveAppLines(List<ActiveApp> activeApps) {
        List<String[]> activeAppLines = new ArrayList<>();
        for (ActiveApp activeApp : activeApps) {
            activeAppLines.add(getActiveAppLine(activeApp));
        }
        return activeAppLines;
    }

    /**
     * Builds one row per connection in input order, with no filtering.
     */
    private List<String[]> getActiveAppConnectionLines(List<ActiveAppConnection> activeAppConnections) {
        List<String[]> activeAppConnectionLines = new ArrayList<>();
        for (ActiveAppConnection activeAppConnection : activeAppConnections) {
            activeAppConnectionLines.add(getActiveAppConnectionLine(activeAppConnection));
        }
        return activeAppConnectionLines;
    }

    private String[] getActiveAppLine(ActiveApp activeApp) {
        // The row has 12 cells. A uid of 0 or below leaves the cell empty, and null names become
        // empty strings.
        String[] line = new String[12];
        int i = 0;
        line[i++] = Integer.toString(activeApp.installationNumber);
        line[i++] = Integer.toString(activeApp.sessionNumber);
        line[i++] = activeApp.uid > 0 ? Integer.toString(activeApp.uid) : "";
        line[i++] = activeApp.name != null ? activeApp.name : "";
        line[i++] = activeApp.packageName != null ? activeApp.packageName : "";

        line[i++] = Integer.toString(activeApp.txQueueSum);
        // The max flags write "true" or an empty cell. The queue sums and percentages are written
        // with no sentinel.
        line[i++] = activeApp.txMax ? "true" : "";
        line[i++] = Integer.toString(activeApp.txPercent);
        line[i++] = Integer.toString(activeApp.rxQueueSum);
        line[i++] = activeApp.rxMax ? "true" : "";
        line[i++] = Integer.toString(activeApp.rxPercent);

        line[i++] = Util.getUTCTimestampStringFromMicros(activeApp.startedWallclock);

        return line;
    }

    private String[] getActiveAppConnectionLine(ActiveAppConnection activeAppConnection) {
        // The row has 16 cells. The retransmit timeout, congestion window and slow-start threshold
        // use -1 as absent.
        String[] line = new String[16];
        int i = 0;
        line[i++] = Integer.toString(activeAppConnection.installationNumber);
        line[i++] = Integer.toString(activeAppConnection.sessionNumber);
        line[i++] = Integer.toString(activeAppConnection.uid);

        line[i++] = activeAppConnection.type;
        line[i++] = activeAppConnection.address;
        line[i++] = Integer.toString(activeAppConnection.port);
        line[i++] = activeAppConnection.state;
        line[i++] = Integer.toString(activeAppConnection.txQueueMax);
        line[i++] = Integer.toString(activeAppConnection.txQueueSum);
        line[i++] = Integer.toString(activeAppConnection.rxQueueMax);
        line[i++] = Integer.toString(activeAppConnection.rxQueueSum);
        line[i++] = activeAppConnection.retransmitTimeout > -1 ? Integer.toString(activeAppConnection.retransmitTimeout) : "";
        line[i++] = activeAppConnection.congestionWindow > -1 ? Integer.toString(activeAppConnection.congestionWindow) : "";
        line[i++] = activeAppConnection.slowStartThreshold > -1 ? Integer.toString(activeAppConnection.slowStartThreshold) : "";


        line[i++] = Util.getUTCTimestampStringFromMicros(activeAppConnection.startedWallclock);
        // The connection number takes the last cell (index 15) without advancing the index.
        line[i] = Integer.toString(activeAppConnection.connectionNumber);

        return line;
    }

    /**
     * Clamps the decimal count to the range 2 to 6 before choosing a formatter. A request for 1
     * therefore uses two decimals and a request for 9 uses six. For example, 3.14159 with 4
     * decimals gives "3.1416", and 2.5 gives "2.500".
     */
    private String getRoundedString(double value, int decimals) {

        if (decimals < 2) {
            decimals = 2;
        }

        if (decimals > 6) {
            decimals = 6;
        }

        switch (decimals) {
            case 2:
                return twoDecimalFormat.format(value);

            case 3:
                return threeDecimalFormat.format(value);

            case 4:
                return fourDecimalFormat.format(value);

            case 5:
                return fiveDecimalFormat.format(value);

            case 6:
                return sixDecimalFormat.format(value);

            default:
                return "";
        }
    }

    /**
     * Uses the same clamping and formatter choice as the double version. The float is widened to
     * double when formatted, so 0.1f with six decimals prints as "0.100000".
     */
    private String getRoundedString(float value, int decimals) {

        if (decimals < 2) {
            decimals = 2;
        }

        if (decimals > 6) {
            decimals = 6;
        }

        switch (decimals) {
            case 2:
                return twoDecimalFormat.format(value);

            case 3:
                return threeDecimalFormat.format(value);

            case 4:
                return fourDecimalFormat.format(value);

            case 5:
                return fiveDecimalFormat.format(value);

            case 6:
                return sixDecimalFormat.format(value);

            default:
                return "";
        }
    }

    private void writeLine(String[] line, String reportType) {

        WriteLock writeLock = getLock(reportType);
        CSVWriter csvWriter;

        if (writeLock==null) {
            // Don't try to write if the lock is null
            return;
        }

        // Any exception from opening, writing or closing is logged as a warning and swallowed, so
        // the caller cannot tell whether the row was stored.
        try {
            writeLock.lockWrite();
            csvWriter = getCSVWriter(reportType);
            csvWriter.writeNext(line, false);
            csvWriter.close();
        } catch (Exception ex) {
            Log.w(TAG, ex.toString());
        } finally {
            // Releasing the lock in finally means a failed write still frees it for the next
            // writer of this type.
            writeLock.unlockWrite();
        }
    }

    private void writeLines(List<String[]> reportLines, String reportType) {
        // Writes the whole batch in one open, write and close under a single hold of the lock.
        // Rows from one batch are therefore never interleaved with rows from other writers that
        // use the same lock.
        WriteLock writeLock = getLock(reportType);
        CSVWriter csvWriter;

        if (writeLock==null) {
            // Don't try to write if the lock is null
            return;
        }

        try {
            writeLock.lockWrite();
            csvWriter = getCSVWriter(reportType);
            // The quoting rule is the same as in writeLine. An empty list writes nothing but still
            // opens and closes the file.
            csvWriter.writeAll(reportLines, false);
            csvWriter.close();
        } catch (Exception ex) {
            Log.w(TAG, ex.toString());
        } finally {
            writeLock.unlockWrite();
        }
    }

    /**
     * Matches the type string exactly and case-sensitively, so "Session" returns null. An
     * unmatched string falls through the empty default and also returns null, which both writers
     * treat as "skip".
     */
    static WriteLock getLock(String reportType) {
        WriteLock writeLock = null;

        switch (reportType) {
            case "device":
                writeLock = IReportManager.deviceLock;
                break;
            case "host_application":
                writeLock = IReportManager.hostApplicationLock;
                break;
            case "data_usage":
                writeLock = IReportManager.dataUsageLock;
                break;
            case "session":
                writeLock = IReportManager.sessionLock;
                break;
            case "radio_wcdma":
                writeLock = IReportManager.wcdmaRadioLock;
                break;
            case "radio_gsm":
                writeLock = IReportManager.gsmRadioLock;
                break;
            case "radio_lte":
                writeLock = IReportManager.lteRadioLock;
                break;
            case "radio_nr":
                writeLock = IReportManager.nrRadioLock;
                break;
            case "radio_unknown":
                writeLock = IReportManager.unknownRadioLock;
                break;
            case "applications":
                writeLock = IReportManager.applicationLock;
                break;
            case "sim_card":
                writeLock = IReportManager.simCardLock;
                break;
            case "radio_wifi":
                writeLock = IReportManager.wifiRadioLock;
                break;
            case "host_activity":
                writeLock = IReportManager.hostActivityLock;
                break;
            case "active_app":
                writeLock = IReportManager.activeAppLock;
                break;
            case "active_app_connection":
                writeLock = IReportManager.activeAppConnectionLock;
                break;
            case "gnss":
                writeLock = IReportManager.gnssLock;
                break;
            case "traffic_sample":
                writeLock = IReportManager.trafficSampleLock;
                break;
            case "app_usage":
                writeLock = IReportManager.appUsageLock;
                break;
            case "app_usage_total":
                writeLock = IReportManager.appUsageTotalLock;
                break;
            case "probe_sample":
                writeLock = IReportManager.probeSampleLock;
                break;
            case "missing_coverage":
                writeLock = IReportManager.missingCoverageLock;
                break;
            case "echo_sample":
                writeLock = IReportManager.echoSampleLock;
                break;
            default:
        }
        return writeLock;
    }

    private CSVWriter getCSVWriter(String reportType) throws IOException {
        // Resolves the path for the type. Parent directories are not created here, so a missing
        // directory makes FileWriter throw, and the caller's catch logs it.
        File csvFile = createNewCSVFile(reportType);
        // Opening in append mode keeps the rows already in the file. The CSVWriter then uses
        // opencsv's defaults of a comma separator and double-quote characters.
        FileWriter fileWriter = new FileWriter(csvFile, true);
        return new CSVWriter(fileWriter);
    }

    /**
     * Only builds the path and creates nothing on disk. For example, "session" resolves to
     * <filesDir>/pelnevel_qoe_monitor/reports/session/v8-session.csv.
     */
    private File createNewCSVFile(String reportType) {
        String version = getVersion(reportType);
        // Joins the files directory, a fixed subfolder, the type as a folder, and then the version
        // and type as the file name. For example, "traffic_sample" maps to
        // .../reports/traffic_sample/v1-traffic_sample.csv.
        String fileName = context.getFilesDir() + "/pelnevel_qoe_monitor" + "/reports/" + reportType + "/" + version + "-" + reportType + ".csv";
        Log.d(TAG, "Writing CSV file " + fileName);
        return new File(fileName);
    }

    private String getVersion(String reportType) {

        // Empty cases fall through to the next return, so "active_app" shares v3 with "radio_gsm",
        // "radio_lte" shares v4 with "active_app_connection", and "radio_wifi" shares v2 with
        // "radio_wcdma". Any unlisted type, such as "gnss", gets v1.
        switch (reportType) {
            case "session":
                return "v8";

            case "active_app":

            case "radio_gsm":
                return "v3";

            case "radio_lte":

            case "active_app_connection":
                return "v4";

            case "radio_wifi":

            case "radio_wcdma":
                return "v2";

            default:
                return "v1";
        }
    }
}
