/*
 * Declares a cell radio source that is started and stopped, yields its latest Radio sample and
 * that sample's update time, and is told when each numbered session starts and ends. The four
 * lists sort TelephonyManager network type codes into GSM, WCDMA, LTE and NR groups; a code found
 * in none of them belongs to no group.
 */
package com.pelnevel.appanalyzer;

import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Radio (cell) information source. The net type lists group TelephonyManager.NETWORK_TYPE_*
 * values by technology, the same way as StatusLogic.getNetType.
 */
public interface IRadioLogic {
    /**
     * Also holds the CDMA and 1xRTT codes, so those second-generation types fall in the GSM group
     * here.
     */
    List<Integer> GSM_NET_TYPES = Collections.unmodifiableList(Arrays.asList(
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_GSM,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN));

    /**
     * Also holds the EVDO, EHRPD and TD_SCDMA codes next to the UMTS and HSPA family.
     */
    List<Integer> WCDMA_NET_TYPES = Collections.unmodifiableList(Arrays.asList(
            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_TD_SCDMA));

    List<Integer> LTE_NET_TYPES = Collections.unmodifiableList(Arrays.asList(
            TelephonyManager.NETWORK_TYPE_LTE));

    List<Integer> NR_NET_TYPES = Collections.unmodifiableList(Arrays.asList(
            TelephonyManager.NETWORK_TYPE_NR));

    boolean start();

    void stop();

    Radio getLatestRadio();

    long getLastRadioUpdateTime();

    void onSessionStart(int sessionNumber);

    void onSessionEnd(boolean report);

    boolean voiceCallOn();

    SimCardLogic getSimCardLogic();
}
