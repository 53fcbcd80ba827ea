/*
 * Builds status reports from network, radio and location state and hands them to ReportsSender on
 * two paths. A self-rescheduling Runnable refreshes netInfo, fills the shared status object and
 * sends it about every two minutes, with the first run queued with no delay, and each scheduling
 * first posts a location update request to the main handler. Separately, onSessionStart snapshots
 * conditions into sessionStatus, and onSessionEnd adds the session's four speeds and sends it when
 * reporting is requested and at least one speed is positive.
 */
package com.pelnevel.appanalyzer;

import android.location.Location;
import android.os.Handler;
import android.telephony.TelephonyManager;

class StatusLogic implements InternalListener {
    private static final String TAG = "StatusLogic";

    /**
     * 120,000 ms; used both as the period between reports and as the maximum age of radio data
     * accepted by updateStatus.
     */
    private static final int REPORT_INTERVAL = 1000*60*2; /* 2 minutes */

    private NetInfo netInfo;
    private ILocationLogic locationLogic;
    private IRadioLogic radioLogic;
    private Handler mainHandler;
    /**
     * Created with the no-argument Handler constructor, so it runs on the constructing thread's
     * Looper; that thread must have one or the constructor throws.
     */
    private Handler periodicalReportHandler;
    private Runnable periodicalReporter = null;
    private Status status;
    /**
     * Separate from status so a periodic report does not overwrite the snapshot taken at session
     * start.
     */
    private Status sessionStatus;

    StatusLogic(Handler mainHandler, NetInfo netInfo, ILocationLogic locationLogic, IRadioLogic radioLogic) {
        Log.d(TAG, "Status Logic created");
        this.netInfo = netInfo;
        this.mainHandler = mainHandler;
        this.locationLogic = locationLogic;
        this.radioLogic = radioLogic;
        status = new Status();
        sessionStatus = new Status();
        periodicalReportHandler = new Handler();
        createPeriodicalReporter();
        // Zero delay queues the first report right away; later ones are scheduled by the Runnable
        // itself.
        handlePeriodicalStatusReports(0);
    };

    private void handlePeriodicalStatusReports(long interval) {
        Log.d(TAG, "Scheduling new periodical report: " + interval);
        requestLocationUpdate();
        // The location request only runs later on the main handler, so a report uses whatever last
        // known location exists when it fires.
        periodicalReportHandler.postDelayed(periodicalReporter, interval);
    }

    private void createPeriodicalReporter() {
        // Built once; the same Runnable is reused for every scheduling.
        if (periodicalReporter == null) {
            periodicalReporter = new Runnable() {
                @Override
                public void run() {
                    updateStatus(status, true);
                    Log.d("StatusLogic", "Sending status");
                    ReportsSender.sendStatus(status);
                    // Each run schedules the next, so reports repeat every REPORT_INTERVAL after
                    // the previous one finished.
                    handlePeriodicalStatusReports(REPORT_INTERVAL);
                }
            };
        }

    }

    /**
     * Fills the given status in place after reset. refreshNetInfo is true for periodic reports and
     * false for the session-start snapshot; when refreshing, netInfo.refresh gets true only when
     * neither cell nor Wi-Fi is flagged connected.
     */
    private void updateStatus(Status status, boolean refreshNetInfo) {
        Log.d(TAG, "Updating status");
        RadioLte radioLte;
        RadioGsm radioGsm;
        RadioWcdma radioWcdma;

        if (refreshNetInfo) {
            netInfo.refresh(!NetInfo.cellConnected && !NetInfo.wifiConnected);
        }
        status.reset();
        status.timeStamp = Time.getWallClockTimeInMillis();
        status.networkMcc = netInfo.getNetworkMcc();
        status.networkMnc = netInfo.getNetworkMnc();

        Radio radio = radioLogic.getLatestRadio();
        Location location = locationLogic.getLastKnownLocation();

        // Wi-Fi takes priority here, but a fresh GSM, WCDMA or LTE radio below sets tech to cell
        // even when Wi-Fi is connected.
        if (NetInfo.wifiConnected) {
            status.tech = "wifi";
        } else if (NetInfo.cellConnected) {
            status.tech = "cell";
        } else {
            status.tech = "";
        }

        /* Set radio info to status if fresh. */
        if ((Time.getMonotonicTimeInMillis() - radioLogic.getLastRadioUpdateTime() < REPORT_INTERVAL) && radio != null && !(radio instanceof RadioUnknown) && !(radio instanceof RadioNr)) {
            if (radio instanceof RadioGsm) {
                radioGsm = (RadioGsm) radio;
                status.rsrp = radioGsm.receivePower;
                status.arfcn = radioGsm.arfcn;
                status.tech = "cell";
            }

            if (radio instanceof RadioWcdma) {
                radioWcdma = (RadioWcdma) radio;
                status.rsrp = radioWcdma.receivePower;
                status.arfcn = radioWcdma.uarfcn;
                status.tech = "cell";
            }

            if (radio instanceof RadioLte) {
                radioLte = (RadioLte) radio;
                status.rsrp = radioLte.rsrp;
                status.arfcn = radioLte.earfcn;
                status.tech = "cell";
                // Only LTE supplies a base station id; other radio kinds leave it at -1.
                status.basestationId = radio.baseStationId;
            }

            // Runs for every accepted radio, including kinds not matched above, which then get
            // cell id, area code and cell tech but keep rsrp and arfcn unset.
            status.cellId = radio.cellId;
            status.areaCode = radio.areaCode;
            status.cellTech = getNetType(radio.netType);
        } else {
            Log.d(TAG, "No fresh radio info");
            status.cellTech = "";
        }

        // Without a location the coordinates stay 0 and print empty.
        if (location != null) {
            status.longitude = location.getLongitude();
            status.latitude = location.getLatitude();
        }
    }

    private void requestLocationUpdate() {
        // Posted so locationLogic is called on the main handler's thread instead of the report
        // handler's.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                locationLogic.requestLocationUpdate();
            }
        });
    }

    @Override
    public void onSessionStart(Session session) {
        sessionStatus.reset();
        // netInfo is not refreshed here, so the snapshot uses the current NetInfo values; its
        // timestamp, network, radio and location are those at session start.
        updateStatus(sessionStatus, false);
    }

    @Override
    public void onSessionEnd(Session session, boolean report) {
        Log.d(TAG, "Session ended");

        // Nothing is sent, and sessionStatus keeps its start values until the next session start
        // resets it.
        if (!report) {
            // session status not reported
            return;
        }
        // One positive speed is enough to send; the others go out as 0, which prints empty.
        if (session.downloadConstrainedSpeed <= 0 && session.downloadUnconstrainedSpeed <= 0 && session.uploadUnconstrainedSpeed <= 0 && session.uploadConstrainedSpeed <= 0) {
            // session status not updated, no speed values set
            return;
        }

        sessionStatus.uploadConstrainedSpeed = session.uploadConstrainedSpeed;
        sessionStatus.downloadConstrainedSpeed = session.downloadConstrainedSpeed;
        sessionStatus.uploadUnconstrainedSpeed = session.uploadUnconstrainedSpeed;
        sessionStatus.downloadUnconstrainedSpeed = session.downloadUnconstrainedSpeed;
        Log.d(TAG, "Sending status");
        ReportsSender.sendStatus(sessionStatus);

    }

    /**
     * Groups Android network types into three labels: CDMA, 1xRTT and iDEN fall under gsm, and
     * EVDO, eHRPD and TD-SCDMA under wcdma, so NETWORK_TYPE_HSPA gives wcdma, and any other value,
     * including NR, gives an empty string.
     */
    private String getNetType(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "lte";
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GSM:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "gsm";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "wcdma";
            default:
                return "";
        }
    }
}
