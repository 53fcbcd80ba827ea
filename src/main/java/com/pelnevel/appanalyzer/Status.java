/*
 * Holds one status record and turns it into a single comma-separated line. reset puts every field
 * except installationNumber and active into an unset state, each private getter turns an unset
 * value into an empty string, and toCsv joins eighteen of those strings in a fixed column order.
 */
package com.pelnevel.appanalyzer;

class Status implements Report {
    /**
     * Starts true and is not touched by reset; it is always the last CSV column.
     */
    boolean active = true;
    /**
     * Read once when the object is built and kept across reset.
     */
    int installationNumber = Util.getInstallationNumber();
    long timeStamp;
    int sessionNumber;
    double latitude;
    double longitude;
    String tech;
    String cellTech;
    String networkMcc;
    String networkMnc;
    int basestationId;
    int cellId;
    int areaCode;
    int arfcn;
    int rsrp;
    double downloadConstrainedSpeed;
    double downloadUnconstrainedSpeed;
    double uploadConstrainedSpeed;
    double uploadUnconstrainedSpeed;

    /**
     * Call this before filling fields: a fresh object holds Java defaults, so ids print as 0 and
     * text fields as null. -1 marks unset ids, and Integer.MAX_VALUE marks unset arfcn and rsrp,
     * which lets negative readings still print.
     */
    void reset() {
        timeStamp = 0;
        sessionNumber = -1;
        latitude = 0;
        longitude = 0;
        tech = "";
        cellTech = "";
        networkMcc = "";
        networkMnc = "";
        basestationId = -1;
        cellId = -1;
        areaCode = -1;
        arfcn = Integer.MAX_VALUE;
        rsrp = Integer.MAX_VALUE;
        downloadConstrainedSpeed = 0;
        downloadUnconstrainedSpeed = 0;
        uploadConstrainedSpeed = 0;
        uploadUnconstrainedSpeed = 0;

    }

    private String getInstallationNumberString() {
        return Integer.toString(installationNumber);
    }

    private String getTimeStampString() {
        // A timestamp of 0 or less prints empty.
        return timeStamp > 0 ? Long.toString(timeStamp) : "";
    }

    private String getSessionNumberString() {
        return sessionNumber > -1 ? Integer.toString(sessionNumber) : "";
    }

    private String getLatitudeString() {
        // Coordinates print only when both are nonzero; for example latitude 0 with longitude 25.3
        // gives empty strings in both columns.
        return latitude != 0 && longitude != 0 ? Double.toString(latitude) : "";
    }

    private String getLongitudeString() {
        return latitude != 0 && longitude != 0 ? Double.toString(longitude) : "";
    }

    private String getTechString() {
        return tech;
    }

    private String getCellTechString() {
        return cellTech;
    }

    private String getNetworkMccString() {
        return networkMcc;
    }

    private String getNetworkMncString() {
        return networkMnc;
    }

    private String getBasestationIdString() {
        // Any value of -1 or below prints empty, not just the -1 set by reset.
        return basestationId > -1 ? Integer.toString(basestationId) : "";
    }

    private String getCellIdString() {
        return cellId > -1 ? Integer.toString(cellId) : "";
    }

    private String getAreaCodeString() {
        return areaCode > -1 ? Integer.toString(areaCode) : "";
    }

    private String getArfcnString() {
        // Only the exact Integer.MAX_VALUE marker counts as unset; all other values, negative ones
        // included, print.
        return arfcn < Integer.MAX_VALUE ? Integer.toString(arfcn) : "";
    }

    private String getRsrpString() {
        return rsrp < Integer.MAX_VALUE ? Integer.toString(rsrp) : "";
    }

    private String getDownloadConstrainedSpeedString() {
        // Speeds of 0 or less print empty, matching the 0 that reset assigns.
        return downloadConstrainedSpeed > 0 ? Double.toString(downloadConstrainedSpeed) : "";
    }

    private String getDownloadUnconstrainedSpeedString() {
        return downloadUnconstrainedSpeed > 0 ? Double.toString(downloadUnconstrainedSpeed) : "";
    }

    private String getUploadConstrainedSpeedString() {
        return uploadConstrainedSpeed > 0 ? Double.toString(uploadConstrainedSpeed) : "";
    }

    private String getUploadUnconstrainedSpeedString() {
        return uploadUnconstrainedSpeed > 0 ? Double.toString(uploadUnconstrainedSpeed) : "";
    }

    private String getActiveString() {
        return Boolean.toString(active);
    }

    /**
     * Column order is installation, timestamp, latitude, longitude, tech, cell tech, MCC, MNC,
     * base station id, cell id, area code, arfcn, rsrp, constrained download, unconstrained
     * download, constrained upload, unconstrained upload and active; string fields are inserted
     * without quoting.
     */
    String toCsv() {
        return getInstallationNumberString() + ","
                + getTimeStampString() + ","
                + getLatitudeString() + ","
                + getLongitudeString() + ","
                + getTechString() + ","
                + getCellTechString() + ","
                + getNetworkMccString() + ","
                + getNetworkMncString() + ","
                + getBasestationIdString() + ","
                + getCellIdString() + ","
                + getAreaCodeString() + ","
                + getArfcnString() + ","
                + getRsrpString() + ","
                + getDownloadConstrainedSpeedString() + ","
                + getDownloadUnconstrainedSpeedString() + ","
                + getUploadConstrainedSpeedString() + ","
                + getUploadUnconstrainedSpeedString() + ","
                + getActiveString();
    };

    /**
     * Type tag that identifies this report kind.
     */
    @Override
    public String getType() {
        return "status";
    }
}
