/*
 * Captures a snapshot of the device's hardware and software identity from Build fields, the
 * default locale and a hidden system property, and exposes it as a Report of type device. The
 * no-argument constructor gathers live values, while the other builds an instance from values
 * passed in. equals(Device) compares only the hardware and software fields, so two snapshots with
 * different timestamps, IDs, brand or language can still match.
 */
package com.pelnevel.appanalyzer;

import android.os.Build;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Collects device information from build info and system properties.
 */
class Device implements Report {

    private int installationNumber;
    private int androidSdkVersion;
    private String vendor;
    private String model;
    private String osVersion;
    private String brand;
    private String firmwareVersion;
    private String bootloader;
    private String language;
    private String radioFirmwareVersion;
    private String socManufacturer;
    private String socModel;
    /**
     * Microseconds, not milliseconds, when set by the no-argument constructor.
     */
    private long timeStamp;
    String platform = "Android";
    /**
     * Stays at 199 unless given to the second constructor or changed through setDeviceId.
     */
    private int deviceId = 199;


    Device() {
        this.installationNumber = Util.getInstallationNumber();
        this.vendor = Build.MANUFACTURER;
        this.model = Build.MODEL;
        this.osVersion = Build.VERSION.RELEASE;
        this.brand = Build.BRAND;
        this.language = Locale.getDefault().toString();
        this.androidSdkVersion = Build.VERSION.SDK_INT;
        // Multiplying milliseconds by 1000 gives microseconds; for example 1234 ms becomes
        // 1234000.
        this.timeStamp = Time.getWallClockTimeInMillis() * 1000; // switch to microsecond precision
        this.firmwareVersion = getProperFirmwareVersion();
        this.bootloader = Build.BOOTLOADER;
        // Build.RADIO is read only below API 15; from there on getRadioVersion() supplies the
        // value.
        if (Build.VERSION.SDK_INT < 15)
            this.radioFirmwareVersion = Build.RADIO;
        else
            this.radioFirmwareVersion = Build.getRadioVersion();
        // The SoC fields exist only from API 31, so older releases get empty strings instead of
        // null, and equals() treats these as ordinary values.
        if (Build.VERSION.SDK_INT >= 31) {
            this.socManufacturer = Build.SOC_MANUFACTURER;
            this.socModel = Build.SOC_MODEL;
        } else {
            this.socManufacturer = "";
            this.socModel = "";
        }
    }

    Device(long timeStamp, int deviceId, String vendor, String model, int androidSdkVersion, String osVersion,
           String brand, String language, String firmwareVersion, String bootloader, String radioFirmwareVersion,
           String socManufacturer, String socModel) {
        // The installation number still comes from Util rather than from a parameter, and platform
        // keeps its default.
        this.installationNumber = Util.getInstallationNumber();
        this.timeStamp = timeStamp;
        this.deviceId = deviceId;
        this.vendor = vendor;
        this.model = model;
        this.androidSdkVersion = androidSdkVersion;
        this.osVersion = osVersion;
        this.brand = brand;
        this.language = language;
        this.firmwareVersion = firmwareVersion;
        this.bootloader = bootloader;
        this.radioFirmwareVersion = radioFirmwareVersion;
        this.socManufacturer = socManufacturer;
        this.socModel = socModel;
    }

    private String getSystemProperty(String propName) {

        String line = "";
        try {
            // android.os.SystemProperties is not public API, so it is reached by reflection; its
            // static get is invoked with the class as a receiver that is ignored.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            get.setAccessible(true);
            line = (String) get.invoke(c, propName);
        } catch (Exception ignored) {
        }
        // Any reflection failure leaves the empty string, and the cast result may also be null, so
        // callers must check for both.
        return line;
    }

    private String getProperFirmwareVersion() {
        String firmwareVersion = this.getSystemProperty("ro.rom.version");
        // An unset or unreadable property falls back to Build.DISPLAY.
        if (firmwareVersion == null || firmwareVersion.isEmpty()) {
            firmwareVersion = Build.DISPLAY;
        }

        return firmwareVersion;
    }

    int getInstallationNumber() {
        return installationNumber;
    }

    int getAndroidSdkVersion() {
        return androidSdkVersion;
    }

    String getVendor() {
        return vendor;
    }

    String getModel() {
        return model;
    }

    String getOsVersion() {
        return osVersion;
    }

    long getTimeStamp() {
        return timeStamp;
    }

    int getDeviceId() {
        return deviceId;
    }

    void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    String getPlatform() {
        return platform;
    }

    String getLanguage() {
        return language;
    }

    String getBrand() {
        return brand;
    }

    String getFirmwareVersion() {
        return firmwareVersion;
    }

    String getRadioFirmwareVersion() {
        return radioFirmwareVersion;
    }

    String getBootloader() {
        return bootloader;
    }

    String getSocManufacturer() {
        return socManufacturer;
    }

    String getSocModel() {
        return socModel;
    }

    @Override
    public String toString() {
        // Lists every field, including those that equals() ignores.
        return "Device{" +
                "installationNumber=" + installationNumber +
                ", androidSdkVersion=" + androidSdkVersion +
                ", vendor='" + vendor + '\'' +
                ", model='" + model + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", brand='" + brand + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", bootloader='" + bootloader + '\'' +
                ", language='" + language + '\'' +
                ", radioFirmwareVersion='" + radioFirmwareVersion + '\'' +
                ", socManufacturer='" + socManufacturer + '\'' +
                ", socModel='" + socModel + '\'' +
                ", timeStamp=" + timeStamp +
                ", platform='" + platform + '\'' +
                ", deviceId=" + deviceId +
                '}';
    }

    /**
     * Takes a Device, so it overloads rather than overrides Object.equals; collections and calls
     * through an Object reference still use identity. The argument must be non-null. Each string
     * field matches when both are null or both are equal strings, and installationNumber, brand,
     * language, timeStamp, platform and deviceId are not compared.
     */
    public boolean equals(Device device) {
        return this.androidSdkVersion == device.androidSdkVersion &&
                ((this.vendor == null && device.vendor == null) ||
                        (this.vendor != null && device.vendor != null && this.vendor.equals(device.vendor))) &&
                ((this.model == null && device.model == null) ||
                        (this.model != null && device.model != null && this.model.equals(device.model))) &&
                ((this.osVersion == null && device.osVersion == null) ||
                        (this.osVersion != null && device.osVersion != null && this.osVersion.equals(device.osVersion))) &&
                ((this.firmwareVersion == null && device.firmwareVersion == null) ||
                        (this.firmwareVersion != null && device.firmwareVersion != null && this.firmwareVersion.equals(device.firmwareVersion))) &&
                ((this.bootloader == null && device.bootloader == null) ||
                        (this.bootloader != null && device.bootloader != null && this.bootloader.equals(device.bootloader))) &&
                ((this.radioFirmwareVersion == null && device.radioFirmwareVersion == null) ||
                        (this.radioFirmwareVersion != null && device.radioFirmwareVersion != null && this.radioFirmwareVersion.equals(device.radioFirmwareVersion))) &&
                ((this.socManufacturer == null && device.socManufacturer == null) ||
                        (this.socManufacturer != null && device.socManufacturer != null && this.socManufacturer.equals(device.socManufacturer))) &&
                ((this.socModel == null && device.socModel == null) ||
                        (this.socModel != null && device.socModel != null && this.socModel.equals(device.socModel)));
    }

    @Override
    public String getType() {
        // Fixed tag returned by every Device.
        return "device";
    }
}
