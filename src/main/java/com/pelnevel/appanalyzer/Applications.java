/*
 * Describes one installed application at a given time, with its label, package name and whether it
 * is a system app, and reports it under the type "applications". The installation number is read
 * from Util each time the values are set.
 */
package com.pelnevel.appanalyzer;

class Applications implements Report {
    private int installationNumber;
    private long timestamp;
    private String name;
    private String package_name;

    private boolean systemApp;   // indicate system app

    public Applications(long timestamp, String name, String package_name, boolean system_app) {
        this.installationNumber = Util.getInstallationNumber();
        this.timestamp = timestamp;
        this.name = name;
        this.package_name = package_name;
        this.systemApp = system_app;

    }

    /**
     * Replaces the timestamp, name and package and refreshes the installation number; systemApp
     * keeps its constructor value.
     */
    void setValues(long timestamp, String name, String package_name, String category){
        this.installationNumber = Util.getInstallationNumber();
        this.timestamp = timestamp;
        this.name = name;
        this.package_name = package_name;
    }

    public int getInstallationNumber() {
        return installationNumber;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getName() {
        return name;
    }

    public String getPackage_name() {
        return package_name;
    }

    public boolean isSystemApp() {
        return systemApp;
    }

    @Override
    public String toString() {
        return "Applications{" +
                "installationNumber=" + installationNumber +
                ", timestamp=" + timestamp +
                ", name='" + name + '\'' +
                ", package_name='" + package_name + '\'' +
                '}';
    }

    @Override
    public String getType() {
        return "applications";
    }
}
