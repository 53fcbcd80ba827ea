/*
 * Keeps one device record with an integer id in shared preferences and reports it through a
 * Reporter. The constructor loads the stored record and compares it with a freshly built Device.
 * If they match, it reuses the stored id. Otherwise it stores the fresh device under the next id,
 * or 200 when nothing was stored, and forces a report. The id sits in a static field shared by
 * every instance. updateDevice later repeats the comparison and advances that same counter when
 * the device differs.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class DeviceLogic {
    private static final String TAG = "DeviceLogic";

    /**
     * Record currently in use, set by the constructor and replaced by updateDevice when a fresh
     * Device no longer equals it.
     */
    private Device device;

    private Reporter reporter;
    private String fileName;

    /**
     * Static, so it is shared across instances; it stays 0 until a constructor or updateDevice
     * assigns it.
     */
    private static int deviceId;
    private static final String TIMESTAMP_KEY = "timestamp";
    private static final String VENDOR_KEY = "vendor";
    private static final String MODEL_KEY = "model";
    private static final String OS_VERSION_KEY = "osVersion";
    private static final String SDK_VERSION_INT_KEY = "sdkVersionInt";
    private static final String BRAND_KEY = "brand";
    private static final String LANGUAGE_KEY = "language";
    private static final String FIRMWARE_VERSION_KEY = "firmwareVersion";
    private static final String BOOTLOADER_KEY = "bootloader";
    private static final String RADIO_FIRMWARE_VERSION_KEY = "radioFirmwareVersion";
    private static final String SOC_MANUFACTURER_KEY = "socManufacturer";
    private static final String SOC_MODEL_KEY = "socModel";
    private static final String DEVICE_ID_KEY = "device_id";

    static final String SHOULD_REPORT_KEY = "shouldBeReported";

    SharedPreferences deviceSharedPreferences;

    DeviceLogic(Context context, Reporter r) {
        Log.d(TAG, "DeviceLogic created");
        this.reporter = r;

        // Mode 0 is Context.MODE_PRIVATE.
        deviceSharedPreferences = context
                .getSharedPreferences("PelnevelTrafficMonitorDevicePrefs",0);

        // The pending report request is read and cleared in one step, so this construction
        // consumes it whether or not the stored device changed.
        boolean shouldReport = InternalSettings.shouldReportDevice();
        if(shouldReport){
            InternalSettings.setReportDevice(false, context);
        }

        Device currDevice = new Device();
        Device deviceFromSharedPreferences = deviceFromSharedPreference();

        if(deviceFromSharedPreferences != null){
            Log.d(TAG, "Equals: " + currDevice.equals(deviceFromSharedPreferences));
            Log.d(TAG, currDevice.toString());
            Log.d(TAG, "From sp:\n" + deviceFromSharedPreferences.toString());
        }else{
            Log.d(TAG, "deviceFromSharedPreferences is null");
        }

        // equals is Device's own comparison; a match means the stored id stays valid and nothing
        // is written.
        if (deviceFromSharedPreferences != null && deviceFromSharedPreferences.equals
                (currDevice)) {
            //currently stored device is valid, use it
            deviceId = deviceFromSharedPreferences.getDeviceId();
            device = deviceFromSharedPreferences;
        } else {
            //generate new device
            if (deviceFromSharedPreferences != null) {
                // Example: the stored record has id 205 but no longer matches, so the new record
                // gets id 206.
                deviceId = deviceFromSharedPreferences.getDeviceId() + 1;// Update the device id
            } else {
                // No stored record, because the timestamp key is absent, so numbering starts at
                // 200.
                deviceId = 200;
            }
            currDevice.setDeviceId(deviceId);
            device = currDevice;

            // The new record is persisted before reporting, so the next start finds it and reuses
            // its id.
            saveDeviceToSharedPreferences(currDevice);
            shouldReport = true;
        }
        // True when a report was pending or a new id was just generated.
        if(shouldReport) {
            Log.d(TAG, "Reporting device");
            r.report(device, true);
        }
    }

    private void saveToNewFileIfOldExists(Context context){
        String oldFile = context.getFilesDir() + "/data/" + "Device.bin";
        File oldFileF = new File(oldFile);
        File newFile = new File(fileName);
        if (oldFileF.exists() && !newFile.exists()) {
            Device oldDevice = (Device) Util.loadObjectFromDisk(oldFile);
            if (oldDevice != null) {
                Util.saveObjectToDisk(oldDevice, fileName);
            }
            oldFileF.delete();
        } else if(oldFileF.exists()){
            oldFileF.delete();
        }
    }

    /**
     * Writes every field under its key. The timestamp is what deviceFromSharedPreference checks to
     * decide whether a record exists. apply() commits in memory at once and writes to disk in the
     * background.
     */
    private void saveDeviceToSharedPreferences(Device device){
        SharedPreferences.Editor spEdit = deviceSharedPreferences.edit();
        spEdit.putLong(TIMESTAMP_KEY,device.getTimeStamp());
        spEdit.putInt(DEVICE_ID_KEY,device.getDeviceId());
        spEdit.putString(VENDOR_KEY,device.getVendor());
        spEdit.putString(MODEL_KEY,device.getModel());
        spEdit.putInt(SDK_VERSION_INT_KEY,device.getAndroidSdkVersion());
        spEdit.putString(OS_VERSION_KEY,device.getOsVersion());
        spEdit.putString(BRAND_KEY,device.getBrand());
        spEdit.putString(LANGUAGE_KEY,device.getLanguage());
        spEdit.putString(FIRMWARE_VERSION_KEY,device.getFirmwareVersion());
        spEdit.putString(BOOTLOADER_KEY,device.getBootloader());
        spEdit.putString(RADIO_FIRMWARE_VERSION_KEY,device.getRadioFirmwareVersion());
        spEdit.putString(SOC_MANUFACTURER_KEY,device.getSocManufacturer());
        spEdit.putString(SOC_MODEL_KEY,device.getSocModel());
        spEdit.apply();
    }

    private Device deviceFromSharedPreference(){
        long timeStampFromSharedPreferences = deviceSharedPreferences.getLong(TIMESTAMP_KEY, -1);
        // -1 is the sentinel for "never saved"; any other missing key falls back to -1 or the
        // empty string below.
        if(timeStampFromSharedPreferences == -1){
            return null;
        }
        Device device = new Device(deviceSharedPreferences.getLong(TIMESTAMP_KEY, -1),
                deviceSharedPreferences.getInt(DEVICE_ID_KEY,-1),
                deviceSharedPreferences.getString(VENDOR_KEY,""),
                deviceSharedPreferences.getString(MODEL_KEY,""),
                deviceSharedPreferences.getInt(SDK_VERSION_INT_KEY,-1),
                deviceSharedPreferences.getString(OS_VERSION_KEY,""),
                deviceSharedPreferences.getString(BRAND_KEY,""),
                deviceSharedPreferences.getString(LANGUAGE_KEY,""),
                deviceSharedPreferences.getString(FIRMWARE_VERSION_KEY,""),
                deviceSharedPreferences.getString(BOOTLOADER_KEY,""),
                deviceSharedPreferences.getString(RADIO_FIRMWARE_VERSION_KEY,""),
                deviceSharedPreferences.getString(SOC_MANUFACTURER_KEY,""),
                deviceSharedPreferences.getString(SOC_MODEL_KEY,""));

        return device;
    }



    /**
     * Returns true when a new record was created, stored and reported. Example: the current id is
     * 201 and a fresh Device differs, so the id becomes 202, is saved and reported. Returns false
     * with no side effects when the fresh device equals the current one.
     */
    boolean updateDevice() {
        Device currentDevice = new Device();
        if (this.device == null || !this.device.equals(currentDevice) ) {
            deviceId += 1;
            currentDevice.setDeviceId(deviceId);
            this.device = currentDevice;
            saveDeviceToSharedPreferences(currentDevice);
            reporter.report(currentDevice, true);
            return true;
        }
        return false;
    }

    /**
     * Re-sends the current record unconditionally, without re-checking the device.
     */
    void report() {
        reporter.report(device, true);
    }

    Device getDevice() {
        return device;
    }

    /**
     * Static, so it returns whichever id was last assigned by any instance.
     */
    static int getDeviceId() {
        return deviceId;
    }
}
