/*
 * Holds one host application record (package name, label, version name, license key and SDK
 * version) together with an id and a microsecond timestamp, reported as host_application. One
 * constructor reads the current values from a Context; the other rebuilds a stored record with its
 * saved id and timestamp. HostApplicationLogic compares the two with equals(HostApplication),
 * which looks only at the descriptive strings, to decide whether to keep the stored id or assign
 * the next one and save a new record.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Objects;

/**
 * The application that hosts the SDK, reported under the host_application dataset name.
 * timeStamp is in microseconds. hostApplicationId is given by HostApplicationLogic.
 */
class HostApplication implements Report {

    private int installationNumber;
    /**
     * Stays 0 after the Context constructor until setHostApplicationId assigns it.
     */
    private int hostApplicationId;
    private String version;
    private String packageName;
    private String name;
    private String licenseKey;
    /**
     * Starts as the running SDK's version; the restoring constructor overwrites it with the stored
     * value, so an SDK change makes equals return false.
     */
    private String coreSdkVersion = StaticSettings.VERSION;
    private long timeStamp;

    /**
     * Reads the host application's package name, label and version name from the context. A
     * version that cannot be read is an empty string.
     */
    HostApplication(Context context) {
        this.installationNumber = Util.getInstallationNumber();
        this.packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        this.name = context.getApplicationInfo().loadLabel(packageManager).toString();
        try {
            this.version = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            // Any exception, not only a missing package, leaves the version as an empty string,
            // which still compares equal to another empty version.
            this.version = "";
        }
        this.licenseKey = Util.getLicenseKey();
        // Milliseconds to microseconds: 1000 ms becomes 1000000.
        this.timeStamp = Time.getWallClockTimeInMillis() * 1000;
    }

    /**
     * Restores a stored host application. installationNumber is still taken from Util.
     */
    HostApplication(long timeStamp, int hostApplicationId, String version, String packageName, String name,
                    String licenseKey, String coreSdkVersion) {
        // installationNumber is never stored with the record, so a restored record takes the
        // current value from Util.
        this.installationNumber = Util.getInstallationNumber();
        this.timeStamp = timeStamp;
        this.hostApplicationId = hostApplicationId;
        this.version = version;
        this.packageName = packageName;
        this.name = name;
        this.licenseKey = licenseKey;
        this.coreSdkVersion = coreSdkVersion;
    }

    int getInstallationNumber() {
        return installationNumber;
    }

    int getHostApplicationId() {
        return hostApplicationId;
    }

    void setHostApplicationId(int hostApplicationId) {
        this.hostApplicationId = hostApplicationId;
    }

    String getVersion() {
        return version;
    }

    String getPackageName() {
        return packageName;
    }

    String getName() {
        return name;
    }

    String getLicenseKey() {
        return licenseKey;
    }

    String getCoreSdkVersion() {
        return coreSdkVersion;
    }

    long getTimeStamp() {
        return timeStamp;
    }

    @Override
    public String toString() {
        return "HostApplication{" +
                "installationNumber=" + installationNumber +
                ", hostApplicationId=" + hostApplicationId +
                ", version='" + version + '\'' +
                ", packageName='" + packageName + '\'' +
                ", name='" + name + '\'' +
                ", licenseKey='" + licenseKey + '\'' +
                ", coreSdkVersion='" + coreSdkVersion + '\'' +
                ", timeStamp=" + timeStamp +
                '}';
    }

    /**
     * Like Device.equals(Device), this overloads Object.equals. It ignores installationNumber,
     * hostApplicationId and timeStamp.
     */
    public boolean equals(HostApplication hostApplication) {
        // Objects.equals treats two nulls as equal, so fields restored as null from missing
        // preference keys still match a null current value.
        return Objects.equals(this.version, hostApplication.version) &&
                Objects.equals(this.packageName, hostApplication.packageName) &&
                Objects.equals(this.name, hostApplication.name) &&
                Objects.equals(this.licenseKey, hostApplication.licenseKey) &&
                Objects.equals(this.coreSdkVersion, hostApplication.coreSdkVersion);
    }

    @Override
    public String getType() {
        return "host_application";
    }
}
