/*
 * Holds one Wi-Fi connection snapshot (throughput, goodput, gateway address, link speed, SSID,
 * frequency and signal strength) in public fields and lets it be passed between Android components
 * as a Parcelable. writeToParcel and the Parcel constructor have to agree on field order and
 * types, because a Parcel stores bare values with no names. CREATOR is the hook through which the
 * framework rebuilds an instance with that constructor.
 */
package com.pelnevel.appanalyzer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contains WiFi connection attributes
 */
public class WifiConnectionInfo implements Parcelable {

    public double throughput;
    public double goodput;
    public String gatewayIp;
    public double linkSpeed;
    public String SSID;
    public int frequency;
    public int signalStrength;

    /**
     * Leaves every field at its Java default (0, 0.0 or null), so a caller can fill the fields one
     * at a time.
     */
    public WifiConnectionInfo() {
    }

    public WifiConnectionInfo(double throughput, double goodput, String gatewayIp, double linkSpeed, String SSID, int frequency, int signalStrength) {
        this.throughput = throughput;
        this.goodput = goodput;
        this.gatewayIp = gatewayIp;
        this.linkSpeed = linkSpeed;
        this.SSID = SSID;
        this.frequency = frequency;
        this.signalStrength = signalStrength;
    }

    /**
     * Reads the values in exactly the order writeToParcel writes them: double, double, string,
     * double, string, int, int. Changing the order on one side only would shift every later value
     * into the wrong field.
     */
    protected WifiConnectionInfo(Parcel in) {
        throughput = in.readDouble();
        goodput = in.readDouble();
        gatewayIp = in.readString();
        linkSpeed = in.readDouble();
        SSID = in.readString();
        frequency = in.readInt();
        signalStrength = in.readInt();
    }

    public static final Creator<WifiConnectionInfo> CREATOR = new Creator<WifiConnectionInfo>() {
        @Override
        public WifiConnectionInfo createFromParcel(Parcel in) {
            return new WifiConnectionInfo(in);
        }

        @Override
        public WifiConnectionInfo[] newArray(int size) {
            return new WifiConnectionInfo[size];
        }
    };

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(throughput);
        dest.writeDouble(goodput);
        dest.writeString(gatewayIp);
        dest.writeDouble(linkSpeed);
        dest.writeString(SSID);
        dest.writeInt(frequency);
        dest.writeInt(signalStrength);
    }

    @Override
    public String toString() {
        return "WifiConnectionInfo{" +
                "throughput=" + throughput +
                ", goodput=" + goodput +
                ", gatewayIp='" + gatewayIp + '\'' +
                ", linkSpeed=" + linkSpeed +
                ", SSID='" + SSID + '\'' +
                ", frequency=" + frequency +
                ", signalStrength=" + signalStrength +
                '}';
    }
}
