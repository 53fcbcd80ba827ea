/*
 * Bare Radio record, tagged radio_unknown, that sets only the inherited wifi flag.
 */
package com.pelnevel.appanalyzer;

class RadioUnknown extends Radio implements Report {

    public RadioUnknown(boolean isWifi) {
        wifi = isWifi;
    }

    @Override
    public String getType() {
        return "radio_unknown";
    }

}
