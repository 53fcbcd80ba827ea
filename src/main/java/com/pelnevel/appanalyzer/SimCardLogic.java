/*
 * Keeps a persistent list of the SIM cards seen on the device in SharedPreferences and reports
 * each new one through Reporter as a SimCard. reportSimChange reads the operator code and name
 * from a TelephonyManager and updates NetInfo. When the pair differs from the current one, it
 * searches the stored list, assigns a 1-based id, and appends and reports the card if it is new.
 * The preferences, reporter, current id and last session SIM are static, so the constructor must
 * run before the static helpers do anything useful, and each new instance replaces the shared
 * reporter and preferences.
 */
package com.pelnevel.appanalyzer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

class SimCardLogic {

    private static final String TAG = "SimCardLogic";

    private static SharedPreferences simCardSharedPreferences;

    /**
     * Stays -1 until a SIM lookup or a full report assigns an id.
     */
    private static int simCardId = -1;

    private static Reporter reporter;
    /**
     * Starts empty, so the first non-empty operator code read always reaches the stored-list
     * search.
     */
    private String currentSimMccMnc = "";
    private String currentSimOperatorName = "";

    //Keys
    private static String SIM_KEY = "sim";
    private static String NAME_KEY = "name";
    private static String TIME_KEY = "time";
    private static String SIM_COUNT_KEY = "multiSim";
    private static String LAST_SIM = "lastSim";
    private static String FULL_REPORT_TIME_KEY = "fullReportTime";


    SimCardLogic(Context context, NetInfo netInfo, Reporter reporter) {
        SimCardLogic.reporter = reporter;
        simCardSharedPreferences = context.getSharedPreferences("PelnevelTrafficMonitorSimCard", Context.MODE_PRIVATE);
        // Loads the last session SIM so isSimChanged can compare against it across restarts.
        lastReportedSessionSimMccMnc = simCardSharedPreferences.getString(LAST_REPORTED_SESSION_SIM, "");
        this.netInfo = netInfo;
        // Reports every stored card once when the internal flag asks for it, then clears the flag
        // so the next construction does not repeat the report.
        if(InternalSettings.shouldReportSimCard()) {
            report();
            InternalSettings.setReportSimCard(false, context);
        }
    }

    void reportSimChange(Context context, int subscriptionId) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        // Per-subscription managers exist only from Android N; older versions read the default
        // subscription.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            telephonyManager = telephonyManager.createForSubscriptionId(subscriptionId);
        }
        reportSimChange(telephonyManager);
    }

    void reportSimChange(TelephonyManager telephonyManager) {
        String simOperatorString = telephonyManager.getSimOperator();
        String simOperatorNameString = telephonyManager.getSimOperatorName();
        // A null operator code clears the subscriber code in NetInfo and skips the search.
        if (simOperatorString != null) {
            // Runs the search only when the code or the name differs from the last matched card.
            if (!simOperatorString.equals(currentSimMccMnc) || !simOperatorNameString.equals(currentSimOperatorName)) {
                netInfo.setSubscriberMccMnc(simOperatorString);
                checkIfSimCardHasBeenSeenAndSaveAndReportIfNot(simOperatorString, simOperatorNameString);
            }
        } else {
            netInfo.setSubscriberMccMnc("");
        }
    }


    private static String lastReportedSessionSimMccMnc = "";
    private static final String LAST_REPORTED_SESSION_SIM = "lastReportedSessionSim";

    /**
     * Returns true only when a session SIM was recorded before and differs from this one; with
     * nothing recorded it returns false. Nulls count as empty strings. Stored "24491" checked
     * against "244" and "05" gives "24405", so the result is true.
     */
    static boolean isSimChanged(String subscriberMCC,String subscriberMNC) {
        if(subscriberMCC == null) {
            subscriberMCC = "";
        }
        if(subscriberMNC == null) {
            subscriberMNC = "";
        }
        String simMccMnc = subscriberMCC+subscriberMNC;
        return !lastReportedSessionSimMccMnc.isEmpty() && !lastReportedSessionSimMccMnc.equals(simMccMnc);
    }

    /**
     * Writes synchronously with commit, and only when the code changes and the preferences exist.
     * The in-memory copy is updated after the write.
     */
    @SuppressLint("ApplySharedPref")
    static void setLastReportedSessionSim(String subscriberMCC, String subscriberMNC) {
        if(subscriberMCC == null) {
            subscriberMCC = "";
        }
        if(subscriberMNC == null) {
            subscriberMNC = "";
        }
        String simMccMnc = subscriberMCC+subscriberMNC;
        if(!lastReportedSessionSimMccMnc.equals(simMccMnc) && simCardSharedPreferences != null) {
            simCardSharedPreferences.edit().putString(LAST_REPORTED_SESSION_SIM, simMccMnc).commit();
            lastReportedSessionSimMccMnc = simMccMnc;
        }
    }

    private NetInfo netInfo;

    private boolean simChanged = false;


    @SuppressLint("ApplySharedPref")
    private void checkIfSimCardHasBeenSeenAndSaveAndReportIfNot(String simMccMnc, String simOperatorName) {
        SharedPreferences.Editor spEdit = null;
        // lastSim tracks the previous code. A change from a non-empty value marks NetInfo, while
        // the first code ever seen does not.
        String lastSim = simCardSharedPreferences.getString(LAST_SIM,"");
        if(lastSim != null && !lastSim.equals(simMccMnc)) {
            if(!lastSim.equals("")) {
                netInfo.setSimChanged();
            }
            // The edit is held open so it can be committed together with a new list entry, or on
            // its own below.
            spEdit = simCardSharedPreferences.edit();
            spEdit.putString(LAST_SIM, simMccMnc);
        }
        boolean found = false;
        int simCount = simCardSharedPreferences.getInt(SIM_COUNT_KEY,0);
        int i;
        // Searches the stored entries one by one; a match needs both the code and the name to be
        // equal.
        for(i = 0; i < simCount; i++) {
            String simiMccMnc = simCardSharedPreferences.getString(SIM_KEY+i,"");
            String simiName = simCardSharedPreferences.getString(NAME_KEY+i,"");
            if(simiMccMnc != null) {
                if(simiName == null) {
                    simiName = "";
                }
                found = simiMccMnc.equals(simMccMnc) && simiName.equals(simOperatorName);
                if(found) {
                    currentSimMccMnc = simiMccMnc;
                    currentSimOperatorName = simiName;
                    break;

                }
            }
        }

        // If a match breaks at index i, the id is i + 1. If there is no match, the loop ends at
        // simCount and the id is simCount + 1, which is the slot saveAndReportSimCard fills. For
        // example, two stored cards give id 3 to a third card saved at index 2.
        simCardId = i + 1;
        if(!found) {
            currentSimMccMnc = simMccMnc;
            currentSimOperatorName = simOperatorName;
            saveAndReportSimCard(simMccMnc, simOperatorName, simCount, spEdit);
        } else {
            // A known card only needs the pending lastSim change committed.
            if(spEdit != null) {
                spEdit.commit();
            }
        }

    }

    /**
     * Appends at index simCount and raises the count in one commit, which also carries any pending
     * lastSim change. It then reports the card with the same timestamp that was stored.
     */
    @SuppressLint("ApplySharedPref")
    private void saveAndReportSimCard(String simMccMnc, String simOperatorName, int simCount, SharedPreferences.Editor spEdit) {
        long timestamp = Time.getWallClockTimeInMicros();
        if(spEdit == null) {
            spEdit = simCardSharedPreferences.edit();
        }
        spEdit.putInt(SIM_COUNT_KEY,simCount + 1);
        spEdit.putString(SIM_KEY+simCount,simMccMnc);
        spEdit.putString(NAME_KEY+simCount,simOperatorName);
        spEdit.putLong(TIME_KEY+simCount,timestamp);
        spEdit.commit();
        reportSimCard(simMccMnc,simOperatorName,timestamp);
    }

    /**
     * Sends every stored card, not just new ones.
     */
    void report() {
        List<SimCard> simCards = getSimCardsList();
        for (SimCard simCard : simCards) {
            reporter.report(simCard);
        }
    }

    private void reportSimCard(String simMccMnc, String operatorName, long timestamp) {
        String simMcc = "";
        String simMnc = "";
        // The first three characters are the MCC and the rest the MNC, so "24491" gives "244" and
        // "91". Codes of three characters or fewer leave both empty.
        if(simMccMnc != null && simMccMnc.length() > 3) {
            simMcc = simMccMnc.substring(0, 3);
            simMnc = simMccMnc.substring(3);
        }
        SimCard simCard = new SimCard(Util.getInstallationNumber(), simCardId, operatorName, simMcc, simMnc, timestamp);
        reporter.report(simCard);
    }

    /**
     * Reads the same keys the constants hold, written out as literals. Entries without a time get
     * the current time.
     */
    private List<SimCard> getSimCardsList() {
        List<SimCard> simCards = new ArrayList<>();
        int simCount = simCardSharedPreferences.getInt("multiSim",0);
        for(int i = 0; i < simCount; i++) {
            // As a side effect, the shared id ends at simCount, the last card listed, or stays
            // unchanged when the list is empty.
            simCardId = i + 1;
            String simCardName = simCardSharedPreferences.getString("name"+i,"");
            String mccMnc = simCardSharedPreferences.getString("sim"+i,"");
            long timestamp = simCardSharedPreferences.getLong("time"+i,-1L);
            String mcc = "";
            String mnc = "";
            if(mccMnc != null && mccMnc.length() > 3) {
                mcc = mccMnc.substring(0, 3);
                mnc = mccMnc.substring(3);
            }
            if(timestamp == -1L) {
                timestamp = Time.getWallClockTimeInMicros();
            }
            SimCard simCard = new SimCard(Util.getInstallationNumber(), simCardId, simCardName, mcc, mnc, timestamp);
            simCards.add(simCard);
        }
        return simCards;
    }

    /**
     * Returns the id of the card last matched, added or listed, or -1 if there is none yet.
     */
    static int getSimCardId() {
        return simCardId;
    }

}
