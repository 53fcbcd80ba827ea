/*
 * Report implementation; its getType method returns null on every call.
 */
package com.pelnevel.appanalyzer;

public class SidechannelST implements Report {
    @Override
    public String getType() {
        return null;
    }
}
