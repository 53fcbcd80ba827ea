/*
 * Declares how reports of every type are stored: one method per type, taking a single report, an
 * array of per-cell radio reports or a batch. The lock fields and the reports array are interface
 * constants, so each implementation and caller shares the same objects. A writer and the sender of
 * one type must hold that type's lock, so the lock must be taken before touching that type's
 * files.
 */
package com.pelnevel.appanalyzer;

import android.util.LongSparseArray;

import java.util.List;

/**
 * Stores reports of every type. The locks are shared by all implementations, one per report type,
 * so writers and the batch sender of the same type never touch its files at the same time.
 */
interface IReportManager {

    /**
     * Implicitly public static final: one instance per type for the whole process, created when
     * the interface is first initialized.
     */
    WriteLock deviceLock = new WriteLock();
    WriteLock hostApplicationLock = new WriteLock();
    WriteLock missingCoverageLock = new WriteLock();
    WriteLock gsmRadioLock = new WriteLock();
    WriteLock wcdmaRadioLock = new WriteLock();
    WriteLock lteRadioLock = new WriteLock();
    WriteLock nrRadioLock = new WriteLock();
    WriteLock unknownRadioLock = new WriteLock();
    WriteLock wifiRadioLock = new WriteLock();
    WriteLock dataUsageLock = new WriteLock();
    WriteLock sessionLock = new WriteLock();
    WriteLock simCardLock = new WriteLock();
    WriteLock applicationLock = new WriteLock();
    WriteLock hostActivityLock = new WriteLock();
    WriteLock activeAppLock = new WriteLock();
    WriteLock activeAppConnectionLock = new WriteLock();
    WriteLock gnssLock = new WriteLock();
    WriteLock trafficSampleLock = new WriteLock();
    WriteLock appUsageLock = new WriteLock();
    WriteLock appUsageTotalLock = new WriteLock();
    WriteLock probeSampleLock = new WriteLock();
    WriteLock echoSampleLock = new WriteLock();

    /**
     * Type names of the reports that have a lock, and so a directory under reports/.
     */
    String[] reports = {
            "device",
            "host_application",
            "missing_coverage",
            "radio_gsm",
            "radio_wcdma",
            "radio_lte",
            "radio_nr",
            "radio_unknown",
            "radio_wifi",
            "data_usage",
            "session",
            "sim_card",
            "applications",
            "host_activity",
            "active_app",
            "active_app_connection",
            "gnss",
            "traffic_sample",
            "app_usage",
            "app_usage_total",
            "probe_sample",
            "echo_sample"
    };

    void addReport(Device data);

    void addReport(HostApplication data);

    void addReport(MissingCoverage data);

    /**
     * Takes one Radio of any technology, while the array overloads below each take one
     * technology's cells.
     */
    void addReport(Radio data);

    void addReport(RadioWcdma[] data);

    void addReport(RadioGsm[] data);

    void addReport(RadioNr[] data);

    void addReport(RadioLte[] data);

    void addReport(DataUsage data);

    void addReport(Session data);

    void addReport(SimCard data);

    void addReport(RadioWifi data);

    void addReport(HostActivity data);

    void addReport(Gnss data);

    void addApplicationsReport(List<Applications> data);

    void addActiveAppsReport(List<ActiveApp> data);

    void addActiveAppConnectionsReport(List<ActiveAppConnection> data);

    void addTrafficSampleReports(List<TrafficSample> data);

    void addAppUsageReports(List<AppUsage> data);

    void addAppUsageTotalReports(List<AppUsageTotal> data);

    /**
     * Unlike the other batch methods this takes a LongSparseArray, so each probe sample is keyed
     * by a long rather than kept in list order.
     */
    void addProbeSampleReports(LongSparseArray<ProbeSample> data);

    void addEchoSampleReports(List<EchoSample> data);
}
