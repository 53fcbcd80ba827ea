/*
 * Carries one snapshot of cellular network state between Android components as a Parcelable.
 * Values arrive either in one call to setValues or from a Parcel through CREATOR and the Parcel
 * constructor, and are read back through the getters. writeToParcel and the Parcel constructor
 * must handle the fields in exactly the same order, or every later field is read into the wrong
 * place.
 */
package com.pelnevel.appanalyzer;

import android.os.Parcel;
import android.os.Parcelable;

public class NetworkStatus implements Parcelable {

    private int signalStrength;
    private int RSRQ;

    private int RSRP;

    private int arfcn;

    private String networkType;

    private String networkName;

    private String mcc;

    private String mnc;

    private int locationAreaCode;

    private int cellId;

    /**
     * Marks a snapshot whose values could not be obtained. It travels as a single byte in the
     * parcel.
     */
    private boolean failed;

    public NetworkStatus() {

    }

    /**
     * Reads the fields in the order writeToParcel wrote them; reordering either side alone
     * corrupts the result.
     */
    public NetworkStatus(Parcel in) {
        signalStrength = in.readInt();
        RSRQ = in.readInt();
        RSRP = in.readInt();
        arfcn = in.readInt();
        networkType = in.readString();
        networkName = in.readString();
        // The failed flag sits between networkName and mcc in the parcel, so it has to be read at
        // this point even though it is converted further down.
        byte tempByte = in.readByte();
        mcc = in.readString();
        mnc = in.readString();
        cellId = in.readInt();
        locationAreaCode = in.readInt();

        // Any byte other than 1 reads as not failed, which matches the 1/0 written by
        // writeToParcel.
        failed = tempByte == 1;
    }

    /**
     * The parameters take cellId before locationAreaCode, which is the reverse of the field
     * declarations. Positional callers must follow the parameter order, or the two values end up
     * swapped.
     */
    public void setValues(int signalStrength, int RSRQ, int RSRP, int arfcn, String networkType, String networkName, String mcc, String mnc, int cellId, int locationAreaCode, boolean failed) {
        this.signalStrength = signalStrength;
        this.RSRQ = RSRQ;
        this.RSRP = RSRP;
        this.arfcn = arfcn;
        this.networkType = networkType;
        this.networkName = networkName;
        this.failed = failed;
        this.mcc = mcc;
        this.mnc = mnc;
        this.cellId = cellId;
        this.locationAreaCode = locationAreaCode;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public int getRSRQ() {
        return RSRQ;
    }

    public int getRSRP() {
        return RSRP;
    }

    public int getArfcn() {
        return arfcn;
    }

    public String getNetworkType() {
        return networkType;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getMcc() {
        return mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public int getLocationAreaCode() {
        return locationAreaCode;
    }

    public int getCellId() {
        return cellId;
    }

    public boolean isFailed() {
        return failed;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the wire format: four ints, two strings, the failed byte, mcc,
        // mnc, cellId, then locationAreaCode.
        dest.writeInt(signalStrength);
        dest.writeInt(RSRQ);
        dest.writeInt(RSRP);
        dest.writeInt(arfcn);
        dest.writeString(networkType);
        dest.writeString(networkName);
        // Parcel has no boolean writer in this code, so the flag is stored as the byte 1 for true
        // and 0 for false.
        dest.writeByte((byte) (failed ? 1 : 0));
        dest.writeString(mcc);
        dest.writeString(mnc);
        dest.writeInt(cellId);
        dest.writeInt(locationAreaCode);
    }

    /**
     * Android calls this creator to rebuild instances and arrays from a Parcel. It must stay
     * public static final and be named CREATOR.
     */
    public static final Parcelable.Creator<NetworkStatus> CREATOR
            = new Parcelable.Creator<NetworkStatus>() {
        public NetworkStatus createFromParcel(Parcel in) {
            return new NetworkStatus(in);
        }

        public NetworkStatus[] newArray(int size) {
            return new NetworkStatus[size];
        }
    };

    @Override
    public String toString() {
        return "NetworkStatus{" +
                "signalStrength=" + signalStrength +
                ", RSRQ=" + RSRQ +
                ", RSRP=" + RSRP +
                ", arfcn=" + arfcn +
                ", networkType='" + networkType + '\'' +
                ", networkName='" + networkName + '\'' +
                ", mcc='" + mcc + '\'' +
                ", mnc='" + mnc + '\'' +
                ", locationAreaCode=" + locationAreaCode +
                ", cellId=" + cellId +
                ", failed=" + failed +
                '}';
    }
}
