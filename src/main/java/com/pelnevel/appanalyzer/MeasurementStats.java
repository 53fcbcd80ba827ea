/*
 * Holds a measurement summary that can be passed through a Parcel: type, average upload and
 * download speeds with their counts, installation, session and radio counts, and cellular and
 * Wi-Fi byte and packet totals. The core values are fixed by the constructor and read through
 * getters, while the data-usage totals are public fields filled by setCellDataUsage and
 * setWifiDataUsage. writeToParcel and the Parcel constructor, reached through CREATOR, must handle
 * the sixteen fields in exactly the same order and types.
 */
package com.pelnevel.appanalyzer;

import android.os.Parcel;
import android.os.Parcelable;

public class MeasurementStats implements Parcelable {
    private int measurementType;
    private double averageUlSpeed;
    private double averageDlSpeed;
    private int ulMeasurementCount;
    private int dlMeasurementCount;
    private int installationNumber;
    private int radioCount;
    private int sessionCount;

    /**
     * Public and 0 unless a setter or the Parcel constructor assigns them.
     */
    public long cellDlBytes;
    public long cellDlPackets;
    public long cellUlBytes;
    public long cellUlPackets;
    public long wifiDlBytes;
    public long wifiDlPackets;
    public long wifiUlBytes;
    public long wifiUlPackets;

    /**
     * Argument order ends installationNumber, sessionCount, radioCount, which differs from the
     * field declaration order.
     */
    public MeasurementStats(int measurementType, double averageUlSpeed, double averageDlSpeed,
                            int ulMeasurementCount, int dlMeasurementCount, int installationNumber,
                            int sessionCount, int radioCount) {
        this.measurementType = measurementType;
        this.averageUlSpeed = averageUlSpeed;
        this.averageDlSpeed = averageDlSpeed;
        this.ulMeasurementCount = ulMeasurementCount;
        this.dlMeasurementCount = dlMeasurementCount;
        this.installationNumber = installationNumber;
        this.sessionCount = sessionCount;
        this.radioCount = radioCount;
    }

    public void setCellDataUsage(long cellDlBytes, long cellDlPackets, long cellUlBytes, long cellUlPackets) {
        this.cellDlBytes = cellDlBytes;
        this.cellDlPackets = cellDlPackets;
        this.cellUlBytes = cellUlBytes;
        this.cellUlPackets = cellUlPackets;
    }

    public void setWifiDataUsage(long wifiDlBytes, long wifiDlPackets, long wifiUlBytes, long wifiUlPackets) {
        this.wifiDlBytes = wifiDlBytes;
        this.wifiDlPackets = wifiDlPackets;
        this.wifiUlBytes = wifiUlBytes;
        this.wifiUlPackets = wifiUlPackets;
    }

    /**
     * Reads in exactly the order writeToParcel writes; a change in order or type on one side
     * shifts every later value.
     */
    protected MeasurementStats(Parcel in) {
        measurementType = in.readInt();
        averageUlSpeed = in.readDouble();
        averageDlSpeed = in.readDouble();
        ulMeasurementCount = in.readInt();
        dlMeasurementCount = in.readInt();
        installationNumber = in.readInt();
        sessionCount = in.readInt();
        radioCount = in.readInt();
        cellDlBytes = in.readLong();
        cellDlPackets = in.readLong();
        cellUlBytes = in.readLong();
        cellUlPackets = in.readLong();
        wifiDlBytes = in.readLong();
        wifiDlPackets = in.readLong();
        wifiUlBytes = in.readLong();
        wifiUlPackets = in.readLong();
    }

    public int getMeasurementType() {
        return measurementType;
    }

    public double getAverageUlSpeed() {
        return averageUlSpeed;
    }

    public double getAverageDlSpeed() {
        return averageDlSpeed;
    }

    public int getUlMeasurementCount() {
        return ulMeasurementCount;
    }

    public int getDlMeasurementCount() {
        return dlMeasurementCount;
    }

    public int getInstallationNumber() {
        return installationNumber;
    }

    public int getRadioCount() { return radioCount; }

    public int getSessionCount() { return sessionCount; }

    /**
     * Used by the framework to rebuild instances and arrays when reading them from a Parcel.
     */
    public static final Creator<MeasurementStats> CREATOR = new Creator<MeasurementStats>() {
        @Override
        public MeasurementStats createFromParcel(Parcel in) {
            return new MeasurementStats(in);
        }

        @Override
        public MeasurementStats[] newArray(int size) {
            return new MeasurementStats[size];
        }
    };

    @Override
    public String toString() {
        // Only 1 and 0 have labels; any other type prints as an empty string.
        String type = "";
        if (measurementType == 1) type = "CONSTRAINED";
        if (measurementType == 0) type = "UNCONSTRAINED";
        return "installationNumber: " + installationNumber + "\n" +
                "type: " + type + "\n" +
                "averageDlSpeed: " + averageDlSpeed + "\n" +
                "dlMeasurementCount: "  + dlMeasurementCount + "\n" +
                "averageUlSpeed: " + averageUlSpeed + "\n" +
                "ulMeasurementCount: " + ulMeasurementCount + "\n" +
                "sessionCount: " + sessionCount + "\n" +
                "radioCount: " + radioCount + "\n" +
                "cellDlBytes: " + cellDlBytes + "\n" +
                "cellDlPackets: " + cellDlPackets + "\n" +
                "cellUlBytes: " + cellUlBytes + "\n" +
                "cellUlPackets: " + cellUlPackets + "\n" +
                "wifiDlBytes: " + wifiDlBytes + "\n" +
                "wifiDlPackets: " + wifiDlPackets + "\n" +
                "wifiUlBytes: " + wifiUlBytes + "\n" +
                "wifiUlPackets: " + wifiUlPackets;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are carried.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire layout: eight core values, then cellular and then Wi-Fi totals,
        // each as download bytes, download packets, upload bytes, upload packets.
        dest.writeInt(measurementType);
        dest.writeDouble(averageUlSpeed);
        dest.writeDouble(averageDlSpeed);
        dest.writeInt(ulMeasurementCount);
        dest.writeInt(dlMeasurementCount);
        dest.writeInt(installationNumber);
        dest.writeInt(sessionCount);
        dest.writeInt(radioCount);
        dest.writeLong(cellDlBytes);
        dest.writeLong(cellDlPackets);
        dest.writeLong(cellUlBytes);
        dest.writeLong(cellUlPackets);
        dest.writeLong(wifiDlBytes);
        dest.writeLong(wifiDlPackets);
        dest.writeLong(wifiUlBytes);
        dest.writeLong(wifiUlPackets);
    }
}
