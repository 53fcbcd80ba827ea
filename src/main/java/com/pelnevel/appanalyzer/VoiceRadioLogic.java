package com.pelnevel.appanalyzer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.List;

/**
 * Tracks the default voice subscription and pushes its operator name and signal level to
 * NotificationLogic, through a 5 second poll plus service-state and signal-strength callbacks, and
 * cell-info callbacks below API 30.
 */
@RequiresApi(api = Build.VERSION_CODES.N)
public class VoiceRadioLogic extends PhoneStateListener {
    private static final String TAG = "VoiceRadioLogic";

    // Signal value passed to the notification when there is no registered voice connection
    private static final int NON_REG_STATE = 1;

    /**
     * Static and shared by all instances; the constructor ORs in LISTEN_CELL_INFO below API 30,
     * and adding the same flag again leaves it unchanged.
     */
    private static int EVENTS_TO_LISTEN = PhoneStateListener.LISTEN_SERVICE_STATE |
            PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
    private HandlerThread radioHandlerThread;
    private Handler radioHandler;
    /**
     * Lets the anonymous Runnables pass this listener to listen(), since inside them "this" is the
     * Runnable.
     */
    private VoiceRadioLogic voiceRadioLogic;
    private final TelephonyManager defaultTelephonyManager;
    private TelephonyManager activeTelephonyManager;
    /**
     * -1 means no voice subscription, so the first valid id returned counts as a change.
     */
    private int subscriptionId = -1;
    private boolean hasCellularRadio;
    private boolean active;
    private Runnable periodicalUpdater;
    /**
     * Written only from runnables on the radio handler thread.
     */
    private boolean listening;

    private String voiceOperator;
    private CellSignalStrengthWcdma cellSignalStrengthWcdma = null;
    private CellSignalStrengthGsm cellSignalStrengthGsm = null;

    /**
     * Constructor
     *
     * @param context              Application Context
     * @param exceptionHandler Uncaught exception handler for the radio handler
     */
    public VoiceRadioLogic(Context context, Thread.UncaughtExceptionHandler exceptionHandler) {
        Log.d(TAG, "Created");
        active = true;
        defaultTelephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        hasCellularRadio = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        voiceRadioLogic = this;

        voiceOperator = "";
        // Built before the radio check so that stop() can always quit the thread and
        // stopListener() can always post.
        initializeHandler(exceptionHandler);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Util.hasPreciseLocationPermission(context))) {
            // Cell info events are only listened to below API 30; on API 29 they need the precise
            // location permission, as the cell location events of RadioLogicQ do
            EVENTS_TO_LISTEN |= PhoneStateListener.LISTEN_CELL_INFO;
        }

        // Without a radio or a TelephonyManager nothing is scheduled, so no listener is ever
        // registered.
        if (!hasCellularRadio || defaultTelephonyManager == null) {
            Log.d(TAG, "No cellular radio");
        } else {
            createPeriodicalUpdater();
            handlePeriodicalUpdates(0);
        }
    }

    /**
     * Stop the radiologic
     */
    void stop() {
        // Cleared first so a running updater does not reschedule. quitSafely still runs the
        // already-posted listener removal but drops the pending 5 second update.
        active = false;
        stopListener();
        radioHandlerThread.quitSafely();
    }

    /**
     * Create a runnable to run periodically every 5 seconds
     */
    private void createPeriodicalUpdater() {
        // Runs on the radio handler thread and reschedules itself while active, even when the
        // notification is off.
        periodicalUpdater = new Runnable() {
            @Override
            public void run() {
                if(NotificationLogic.isNotificationActive()) {
                    // Done on every tick so a change of default voice subscription is picked up
                    // within about 5 seconds.
                    refreshTelephonyManager();
                    if (activeTelephonyManager != null && subscriptionId != -1) {
                        updateVoiceInfo(null);
                    }
                } else if(listening) {
                    Log.d(TAG, "Notification not active, stopping listener");
                    stopListener();
                } else {
                    Log.d(TAG, "Notification not active");
                }
                handlePeriodicalUpdates(5);
            }
        };
    }

    /**
     * Schedule the periodical updater
     *
     * @param delayInSeconds Delay in seconds
     */
    private void handlePeriodicalUpdates(int delayInSeconds) {
        if (!active) {
            return;
        }
        // Seconds to milliseconds, e.g. 5 becomes 5000.
        radioHandler.postDelayed(periodicalUpdater, delayInSeconds*1000);
    }

    /**
     * Create the radio specific handler
     *
     * @param exceptionHandler Uncaught exception handler for the radio handler
     */
    private void initializeHandler(Thread.UncaughtExceptionHandler exceptionHandler) {
        radioHandlerThread = new HandlerThread("VoiceRadioHandlerThread");
        // Set before start() so exceptions thrown in posted runnables reach this handler.
        radioHandlerThread.setUncaughtExceptionHandler(exceptionHandler);
        radioHandlerThread.start();
        // getLooper() waits until the started thread has prepared its looper.
        Looper looper = radioHandlerThread.getLooper();
        radioHandler = new Handler(looper);
    }

    /**
     * Refresh the telephony manager type for voice. It kills the old listener start a new one.
     *
     * @return If telephony manager was refreshed
     */
    private boolean refreshTelephonyManager() {
        Log.d(TAG, "Refreshing telephony manager");
        int voiceSubId = SubscriptionManager.getDefaultVoiceSubscriptionId();
        int dataSubId = SubscriptionManager.getDefaultDataSubscriptionId();
        Log.d(TAG, "Voice sub id: " + voiceSubId + ", data sub id: " + dataSubId);
        // Compared before subscriptionId is overwritten.
        boolean changed = subscriptionId != voiceSubId;
        subscriptionId = voiceSubId;
        if (voiceSubId == -1) {
            Log.d(TAG, "NO VOICE");
            if (changed && activeTelephonyManager != null) {
                stopListener();
            }
            voiceOperator = "";
            NotificationLogic.updateVoiceSignal(voiceOperator, NON_REG_STATE);
            return false;
        }

        return refreshTelephonyManager(changed, voiceSubId);
    }

    /**
     * Actual logic of the refresh voice phone status.
     *
     * @param subscriptionIdChanged Flag whether the subscription ID changed
     * @param voiceSubId            Voice subscription ID used for creating the telephony manager
     * @return If telephony manager was refreshed
     */
    private boolean refreshTelephonyManager(boolean subscriptionIdChanged, int voiceSubId) {
        Log.d(TAG, "Refreshing telephony manager, subscription id changed: " + subscriptionIdChanged);
        // An empty operator name, which the out-of-service and no-voice paths set, forces a
        // rebuild and a new registration attempt on the next refresh.
        if (subscriptionIdChanged || activeTelephonyManager == null || voiceOperator == null || voiceOperator.isEmpty()) {
            if (activeTelephonyManager != null && subscriptionIdChanged) {
                // Stop the old one
                stopListener();
            }

            activeTelephonyManager = defaultTelephonyManager.createForSubscriptionId(voiceSubId);
            Log.d(TAG, "Creating telephony manager for subscription id: " + voiceSubId);
            // A listener already running for the same subscription is kept; only a new
            // subscription or a stopped listener causes registration.
            if (activeTelephonyManager != null && (subscriptionIdChanged || !listening)) {

                voiceOperator = activeTelephonyManager.getNetworkOperatorName();
                Log.d(TAG, "Voice operator: " + voiceOperator + " - " + activeTelephonyManager.getSimOperator());
                // Start the listener
                radioHandler.post(new Runnable() {
                    public void run() {
                        try {
                            activeTelephonyManager.listen(voiceRadioLogic, EVENTS_TO_LISTEN);
                            Log.d(TAG, "Starting listener: " + voiceSubId);
                            // Set only after listen() returned, so a failed registration is
                            // retried on the next tick.
                            listening = true;
                        }catch (Exception e) {
                            Log.d(TAG, "Failed to start listener:\n" + e.toString());
                            listening = false;
                        }
                    }
                });
                // Operator shown as non-registered until the first signal update arrives.
                NotificationLogic.updateVoiceSignal(voiceOperator, NON_REG_STATE);
                return true;
            }
            Log.d(TAG, "" + (activeTelephonyManager == null) + " " + subscriptionIdChanged);
        }
        return false;
    }

    /**
     * Stops the active telephony listener
     */
    private void stopListener() {
        radioHandler.post(new Runnable() {
            public void run() {
                listening = false;
                try {
                    // A null manager or a failing listen() is swallowed so stopping never throws
                    // on the handler thread.
                    activeTelephonyManager.listen(voiceRadioLogic, PhoneStateListener.LISTEN_NONE);
                } catch (Exception ignored) {}
                Log.d(TAG, "Stopping listener");
            }
        });
    }

    /**
     * Helper for mcc-mcn string comparison
     *
     * @param MccMnc1 Mcc-Mnc string
     * @param MccMnc2 Mcc-Mnc string
     * @return If the same
     */
    private boolean mccMncMatch(String MccMnc1, String MccMnc2) {
        Log.d(TAG, "1: " + MccMnc1 + ", 2: " + MccMnc2);
        // An empty first code never matches, so an empty operator cannot match a cell that also
        // reports an empty code.
        return (MccMnc1 != null && MccMnc2 != null && !MccMnc1.isEmpty() && MccMnc1.equals(MccMnc2));
    }
    /**
     * Helper for mcc-mcn string comparison of the specially matched operator codes
     *
     * @param MccMnc1 Mcc-Mnc string
     * @param MccMnc2 Mcc-Mnc string
     * @return If the same
     */
    private boolean mccMncMatchErve(String MccMnc1, String MccMnc2) {
        // One-way check: only the first argument may be one of the listed codes, and the second
        // must be the fixed code.
        return (MccMnc1 != null && MccMnc2 != null && (MccMnc1.equals("24445") || MccMnc1.equals("24446")) && MccMnc2.equals("24405"));
    }

    /**
     * Helper for mcc-mcn string comparison
     *
     * @param MccMnc String
     * @param Mcc mcc
     * @param Mnc mnc
     * @return If the same
     */
    private boolean mccMncMatch(String MccMnc, int Mcc, int Mnc) {
        // Prefix and suffix test against decimal ints, e.g. "24405" with 244 and 5 gives true. The
        // int MNC has no leading zero, and the 5 to 6 length limit covers a 3 digit MCC plus a 2
        // or 3 digit MNC.
        return (MccMnc != null && MccMnc.length() >= 5 && MccMnc.length() <= 6 &&
                MccMnc.startsWith(Integer.toString(Mcc)) && MccMnc.endsWith(Integer.toString(Mnc)));
    }

    /**
     * Check if the cell info is for the active voice connection
     *
     * @param cellInfo CellInfo object
     * @return If the info belongs to the active voice connection
     */
    private boolean isActiveVoiceConnection(CellInfoLte cellInfo) {
        String mccMnc = activeTelephonyManager.getNetworkOperator();
        // From API 28 the string code is compared, which keeps leading zeros. Older versions use
        // the int getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String MccMnc = cellInfo.getCellIdentity().getMobileNetworkOperator();
            // LTE and NR also accept the extra operator pairs; WCDMA and GSM need an exact match.
            return  mccMncMatch(mccMnc, MccMnc) || mccMncMatchErve(mccMnc, MccMnc);
        } else {
            int Mcc = cellInfo.getCellIdentity().getMcc();
            int Mnc = cellInfo.getCellIdentity().getMnc();
            return mccMncMatch(mccMnc, Mcc, Mnc);
        }
    }

    /**
     * Check if the cell info is for the active voice connection
     *
     * @param cellInfo CellInfo object
     * @return If the info belongs to the active voice connection
     */
    private boolean isActiveVoiceConnection(CellInfoWcdma cellInfo) {
        String mccMnc = activeTelephonyManager.getNetworkOperator();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String MccMnc = cellInfo.getCellIdentity().getMobileNetworkOperator();
            return mccMncMatch(mccMnc, MccMnc);
        } else {
            int Mcc = cellInfo.getCellIdentity().getMcc();
            int Mnc = cellInfo.getCellIdentity().getMnc();
            return mccMncMatch(mccMnc, Mcc, Mnc);
        }
    }

    /**
     * Check if the cell info is for the active voice connection
     *
     * @param cellInfo CellInfo object
     * @return If the info belongs to the active voice connection
     */
    private boolean isActiveVoiceConnection(CellInfoGsm cellInfo) {
        String mccMnc = activeTelephonyManager.getNetworkOperator();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String MccMnc = cellInfo.getCellIdentity().getMobileNetworkOperator();
            return mccMncMatch(mccMnc, MccMnc);
        } else {
            int Mcc = cellInfo.getCellIdentity().getMcc();
            int Mnc = cellInfo.getCellIdentity().getMnc();
            return mccMncMatch(mccMnc, Mcc, Mnc);
        }
    }

    /**
     * Check if the cell info is for the active voice connection
     *
     * @param cellInfo CellInfoNr object
     * @return If the info belongs to the active voice connection
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private boolean isActiveVoiceConnection(CellInfoNr cellInfo) {
        String mccMnc = activeTelephonyManager.getNetworkOperator();
        CellIdentityNr nr = (CellIdentityNr) cellInfo.getCellIdentity();
        // MCC and MNC strings joined, e.g. "123" + "45" gives "12345".
        String MccMnc = nr.getMccString() + nr.getMncString();
        return mccMncMatch(mccMnc, MccMnc) || mccMncMatchErve(mccMnc, MccMnc);
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
        int status = serviceState.getState();
        Log.d(TAG, "Service state changed: " + status);
        // Being in service can mean a new voice subscription or operator name, so the manager is
        // refreshed.
        if(status == ServiceState.STATE_EMERGENCY_ONLY || status == ServiceState.STATE_IN_SERVICE) {
            radioHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshTelephonyManager();
                }
            });
        }
        // Clearing the name makes the next refresh rebuild the manager and listener.
        if(status == ServiceState.STATE_OUT_OF_SERVICE || status == ServiceState.STATE_POWER_OFF) {
            radioHandler.post(new Runnable() {
                @Override
                public void run() {
                    voiceOperator = "";
                    NotificationLogic.updateVoiceSignal(voiceOperator, NON_REG_STATE);
                }
            });
        }
    }

    /**
     * Handle Cell Info change
     *
     * @param cellInfos Cell Info object to be updated
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onCellInfoChanged(@Nullable List<CellInfo> cellInfos) {
        super.onCellInfoChanged(cellInfos);

        // The listener stays registered; only the update work is skipped.
        if (!InternalSettings.shouldShowNotification()) {
            return;
        }

        // Posted so updates run on the same thread as the periodic updater.
        radioHandler.post(new Runnable() {
            @Override
            public void run() {
                updateVoiceInfo(cellInfos);
            }
        });
    }

    /**
     * Handle Signal Strengths change
     *
     * @param signalStrength SignalStrength object with the updated
     */
    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        Log.d(TAG, "Signal strength changed: " + signalStrength.getLevel());

        // From API 29 the per-technology strengths are cached, and reset to null when absent so
        // older values are not reused. Below 29 they stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean wcdmaFound = false;
            boolean gsmFound = false;
            for (CellSignalStrength cell : signalStrength.getCellSignalStrengths()) {
                if (cell instanceof CellSignalStrengthWcdma) {
                    wcdmaFound = true;
                    cellSignalStrengthWcdma = (CellSignalStrengthWcdma) cell;
                } else if (cell instanceof CellSignalStrengthGsm) {
                    gsmFound = true;
                    cellSignalStrengthGsm = (CellSignalStrengthGsm) cell;
                }
            }
            if (!wcdmaFound) {
                cellSignalStrengthWcdma = null;
            }
            if (!gsmFound) {
                cellSignalStrengthGsm = null;
            }
        }

        // Caches are refreshed before this check so they stay current while the notification is
        // off.
        if (!InternalSettings.shouldShowNotification()) {
            return;
        }

        radioHandler.post(new Runnable() {
            @Override
            public void run() {
                updateVoiceInfo(null);
            }
        });
    }

    /**
     * Update the signal strength value
     *
     * @param cellInfos List of CellInfo objects
     */
    @SuppressLint("MissingPermission")
    private void updateVoiceInfo(@Nullable List<CellInfo> cellInfos) {
        Log.d(TAG, (cellInfos!=null) ? "CellInfo count " + cellInfos.size() : "CellInfos null");
        // Null means no list was passed, so a fresh one is fetched. Any exception leaves it null.
        if (cellInfos == null) {
            try {
                cellInfos = activeTelephonyManager.getAllCellInfo();
            } catch (Exception e) {
                Log.d(TAG, "Failed to get cell infos:\n" + e.toString());
            }
        }
        Log.d(TAG, (cellInfos!=null) ? "CellInfo count " + cellInfos.size() : "CellInfos null");
        if (cellInfos == null) {
            NotificationLogic.updateVoiceSignal(voiceOperator, NON_REG_STATE);
            return;
        }

        boolean isActiveCallFound = false; // If voice connection exists at all
        int dbm = NON_REG_STATE;
        // The first registered cell that matches the voice operator wins. An empty list, or no
        // match, reports NON_REG_STATE.
        for (CellInfo cell : cellInfos) {
            if (!cell.isRegistered()) {
                continue;
            }
            Log.d(TAG, "Registered");

            if (cell instanceof CellInfoLte) {
                Log.d(TAG, "Registered: LTE");
                CellInfoLte ice = (CellInfoLte) cell;
                if (isActiveVoiceConnection(ice)) {
                    Log.d(TAG, "Active: LTE");
                    isActiveCallFound = true;
                    dbm = ice.getCellSignalStrength().getDbm();
                    break;
                }
            }

            if (cell instanceof CellInfoWcdma) {
                Log.d(TAG, "Registered: WCDMA");
                CellInfoWcdma ice = (CellInfoWcdma) cell;
                if (isActiveVoiceConnection(ice)) {
                    isActiveCallFound = true;
                    // Prefers the dBm cached from SignalStrength over the CellInfo value.
                    dbm = (cellSignalStrengthWcdma != null) ? cellSignalStrengthWcdma.getDbm() : ice.getCellSignalStrength().getDbm();
                    break;
                }
            }

            if (cell instanceof CellInfoGsm) {
                Log.d(TAG, "Registered: GSM");
                CellInfoGsm ice = (CellInfoGsm) cell;
                if (isActiveVoiceConnection(ice)) {
                    isActiveCallFound = true;
                    dbm = (cellSignalStrengthGsm != null) ? cellSignalStrengthGsm.getDbm() : ice.getCellSignalStrength().getDbm();
                    break;
                }
            }

            // The SDK check comes first so CellInfoNr is only touched on API 29 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof CellInfoNr) {
                Log.d(TAG, "Registered: NR");
                CellInfoNr ice = (CellInfoNr) cell;
                if (isActiveVoiceConnection(ice)) {
                    isActiveCallFound = true;
                    dbm = ice.getCellSignalStrength().getDbm();
                    break;
                }
            }
        }

        Log.d(TAG, "dbm: " + dbm);
        if (isActiveCallFound) {
            NotificationLogic.updateVoiceSignal(voiceOperator, dbm);
        } else {
            // Not connected
            NotificationLogic.updateVoiceSignal(voiceOperator, NON_REG_STATE);
        }
    }
}
