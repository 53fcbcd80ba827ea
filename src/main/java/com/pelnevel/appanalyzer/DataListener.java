package com.pelnevel.appanalyzer;

/**
 * Receives the results of PelnevelSDK.getData and PelnevelSDK.deleteData. The time range is
 * passed back as given, in milliseconds.
 */
public interface DataListener {
    /**
     * Receives the stored rows of the time range as a JSON array string.
     */
    void onData(String data, long fromDateMillis, long toDateMillis);

    /**
     * Receives the number of deleted rows, as the delete returned it.
     */
    void onDataDeleted(Integer deletedRows, long fromDateMillis, long toDateMillis);
}
