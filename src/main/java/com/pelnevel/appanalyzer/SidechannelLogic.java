/*
 * Static entry point that accepts a timestamp and changes no state.
 */
package com.pelnevel.appanalyzer;

public class SidechannelLogic {
    public static void setST(long timestamp) {
    }
}
