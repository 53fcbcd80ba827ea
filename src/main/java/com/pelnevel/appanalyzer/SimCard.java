/*
 * Carries one SIM card record to Reporter.report: the installation number, a 1-based id from
 * SimCardLogic, the operator name, the MCC and MNC split from the combined code, and a timestamp.
 * getType files it under the sim_card dataset name from Settings.
 */
package com.pelnevel.appanalyzer;

class SimCard implements Report {
    int installationNumber;
    int simCardId;
    String simCardName;
    String subscriberMCC;
    String subscriberMNC;
    /**
     * SimCardLogic fills this from Time.getWallClockTimeInMicros, or from a stored value taken the
     * same way.
     */
    long timestamp;

    public SimCard(int installationNumber, int simCardId, String simCardName, String subscriberMCC, String subscriberMNC, long timestamp) {
        this.installationNumber = installationNumber;
        this.simCardId = simCardId;
        this.simCardName = simCardName;
        this.subscriberMCC = subscriberMCC;
        this.subscriberMNC = subscriberMNC;
        this.timestamp = timestamp;
    }

    int getInstallationNumber() {
        return installationNumber;
    }

    int getSimCardId() {
        return simCardId;
    }

    String getSimCardName() {
        return simCardName;
    }

    String getSubscriberMCC() {
        return subscriberMCC;
    }

    String getSubscriberMNC() {
        return subscriberMNC;
    }

    long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "SimCard{" +
                "installationNumber=" + installationNumber +
                ", simCardId=" + simCardId +
                ", simCardName='" + simCardName + '\'' +
                ", subscriberMCC='" + subscriberMCC + '\'' +
                ", subscriberMNC='" + subscriberMNC + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }

    /**
     * Returns the Settings constant, so the record shares its type string with the dataset names
     * there.
     */
    @Override
    public String getType() {
        return Settings.DATASET_SIM_CARD;
    }
}
