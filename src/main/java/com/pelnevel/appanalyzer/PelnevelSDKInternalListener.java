/*
 * Collects events from the rest of the SDK in one process-wide instance and passes each one on to
 * whoever needs it. NotificationLogic gets the status notification, an optional LiveStripe gets
 * connection and signal display, and registered InternalListener objects get session start and
 * end. Reported sessions go out as a system broadcast, and remote Messenger clients get
 * measurements, status and history. Every payload for Messenger clients is wrapped in a Bundle
 * under Messages.getKey(type) and sent with that same type as the Message what value; a client
 * whose send throws RemoteException is dropped. The listener and client lists are plain ArrayLists
 * with no locking, so registration and dispatch must happen on one thread or be guarded by the
 * caller.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.pelnevel.appanalyzer.constants.Messages;

import java.util.ArrayList;
import java.util.List;

class PelnevelSDKInternalListener {
    private Context context;
    /**
     * Created lazily by getInstance; volatile together with the synchronized getter makes every
     * thread see the same single instance.
     */
    private static volatile PelnevelSDKInternalListener INSTANCE = null;
    private NetworkStatus networkStatus;

    private List<Messenger> messengerClients;
    private LiveStripe liveStripe;

    private final static String NOTIFICATION_DL_PREFIX = "DL: ";
    private final static String NOTIFICATION_UL_PREFIX = "UL: ";

    private final static String TAG = "PelnevelSDKInternalListener";

    /**
     * Only the first call's context is kept; later calls return the existing instance and ignore
     * their argument.
     */
    static synchronized PelnevelSDKInternalListener getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new PelnevelSDKInternalListener(context);
        }
        return INSTANCE;
    }

    private InternalSettings internalSettings;

    private StatusLogic statusLogic;
    /**
     * Receivers of session start and end, kept free of duplicates by addListener, which compares
     * with equals.
     */
    private List<InternalListener> listeners = new ArrayList<InternalListener>();

    private PelnevelSDKInternalListener(Context context) {
        this.networkStatus = new NetworkStatus();
        this.messengerClients = new ArrayList<Messenger>();
        this.liveStripe = null;
        this.context = context;
    }

    void setLiveStripe(LiveStripe liveStripe) {
        this.liveStripe = liveStripe;
    }

    void addListener(InternalListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void removeListener(InternalListener listener) {
        listeners.remove(listener);
    }

    void onMonitorStatusChanged(MonitorStatus monitorStatus) {
        //do nothing
    }

    /**
     * Divides both rates by 1048576 (2^20) before display, so 3145728 becomes 3.0 and 524288
     * becomes 0.5.
     */
    void onUnconstrainedSpeeds(double downloadSpeedBps, double uploadSpeedBps) {
        updateNotification(downloadSpeedBps / 1048576, uploadSpeedBps / 1048576);
    }

    void onNetworkInfoUpdated(String networkType, int signalStrength) {
        NotificationLogic.updateNetworkInfo(networkType, signalStrength);

        if (liveStripe != null) {
            liveStripe.onSignalStrengthUpdate(signalStrength, networkType);
        }
    }

    /**
     * Same as the two-argument form, except nrState also reaches NotificationLogic; the LiveStripe
     * still gets only strength and type.
     */
    void onNetworkInfoUpdated(String networkType, int signalStrength, String nrState) {
        NotificationLogic.updateNetworkInfo(networkType, signalStrength, nrState);

        if (liveStripe != null) {
            liveStripe.onSignalStrengthUpdate(signalStrength, networkType);
        }
    }

    /**
     * WIFI tells the stripe Wi-Fi is up. UNKNOWN tells it Wi-Fi is down and also sends a signal
     * strength of 1 with an empty network type. Any other mode only reports Wi-Fi down. Each
     * stripe call is skipped while no LiveStripe is set.
     */
    void setConnectionType(@NonNull InterfaceStats.Mode connectionType) {
        if (connectionType.equals(InterfaceStats.Mode.WIFI)) {
            if (liveStripe != null) {
                liveStripe.onWifiConnected();
            }
        } else if (connectionType.equals(InterfaceStats.Mode.UNKNOWN)) {
            if (liveStripe != null) {
                liveStripe.onWifiDisconnected();
            }
            if (liveStripe != null) {
                liveStripe.onSignalStrengthUpdate(1, "");
            }
        } else {
            if (liveStripe != null) {
                liveStripe.onWifiDisconnected();
            }
        }
    }

    /**
     * The flag picks the text passed on: true gives "enabled", false gives "disabled".
     */
    void onMonitorStatusChanged(MonitorStatus monitorStatus, boolean updateImmediately) {
        NotificationLogic.updateNotification((updateImmediately ? "enabled" : "disabled"));
    }

    void onSessionEnd(Session s, boolean b, boolean uploaded) {
        // A listener must not add or remove listeners from inside these callbacks, because
        // changing the ArrayList during the for-each loop throws ConcurrentModificationException.
        for (InternalListener l : listeners) {
            l.onSessionEnd(s, uploaded);
        }
    }

    void onSessionStart(Session s) {
        Log.d(TAG, "onSessionStart");
        for (InternalListener l : listeners) {
            l.onSessionStart(s);
        }
    }

    void onSessionReported(int sessionId, long started, long duration) {
        Intent intent = new Intent();
        intent.setAction(InternalBroadcastReceiver.ACTION_SESSION_FINISHED);
        intent.putExtra(InternalBroadcastReceiver.EXTRA_SESSION_ID, sessionId);
        // Adds the duration to the start and divides by 1000 with integer division, so started
        // 4000 and duration 2500 give 6, with the fraction dropped.
        intent.putExtra(InternalBroadcastReceiver.EXTRA_SESSION_ENDED_AT, (started + duration) / 1000);

        context.sendBroadcast(intent);
    }

    void onCapacityMeasurement(CapacityMeasurement measurement, int type) {
        sendMessage(measurement, type);
    }

    /**
     * Returns before building the Bundle when nobody is connected; otherwise the whole list goes
     * out as one message under the key for type.
     */
    void onCapacityMeasurements(ArrayList<CapacityMeasurement> measurements, int type) {
        if (messengerClients.size() == 0) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(Messages.getKey(type), measurements);
        sendMessage(bundle, type);
    }

    void onNetworkStatusRequested() {
        sendMessage(networkStatus);
    }

    /**
     * Each history request uses one fixed message type for both the Bundle key and the Message
     * what. It builds the Bundle even with no clients connected, in which case the final send loop
     * simply runs zero times.
     */
    void onSignalStrengthHistoryRequested() {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(Messages.getKey(108), NetworkHistory.getSignalStrengthHistory());
        sendMessage(bundle, 108);
    }

    void onCellHistoryRequested() {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(Messages.getKey(107), NetworkHistory.getCellHistory());
        sendMessage(bundle, 107);
    }

    void onWifiHistoryRequested() {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(Messages.getKey(106), NetworkHistory.getWifiHistory());
        sendMessage(bundle, 106);
    }

    /**
     * Null is ignored but duplicates are not checked, so a Messenger added twice receives every
     * message twice until it is removed twice.
     */
    void addMessengerClient(Messenger client) {
        if (client != null) {
            messengerClients.add(client);
        }
    }

    void removeMessengerClient(Messenger client) {
        messengerClients.remove(client);
    }

    void removeAllMessengerClients() {
        this.messengerClients.clear();
    }

    /**
     * Uses the literal key "foo" and type 1000 rather than a Messages.getKey lookup, so receivers
     * must read that key for this type.
     */
    void sendMessage(String data) {
        if (messengerClients.size() == 0) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("foo", data);
        sendMessage(bundle, 1000);
    }

    /**
     * Each public overload returns early when no client is connected, wraps its payload under
     * Messages.getKey of its type and hands the Bundle to the private sendMessage.
     */
    void sendMessage(NetworkStatus status) {
        if (messengerClients.size() == 0) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable(Messages.getKey(100), status);

        sendMessage(bundle, 100);
    }

    void sendMessage(CapacityMeasurement measurement, int type) {
        if (messengerClients.size() == 0) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable(Messages.getKey(type), measurement);
        sendMessage(bundle, type);
    }

    void sendMessage(MonitorStatus monitorStatus) {
        if (messengerClients.size() == 0) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable(Messages.getKey(105), monitorStatus);

        sendMessage(bundle, 105);
    }

    void sendMessage(Parcelable parcelable, int messageType) {
        if (messengerClients.size() == 0) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable(Messages.getKey(messageType), parcelable);
        sendMessage(bundle, messageType);
    }

    void sendMessage(ArrayList<Parcelable> parcelables, int messageType) {
        if (messengerClients.size() == 0) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(Messages.getKey(messageType), parcelables);
        sendMessage(bundle, messageType);
    }

    /**
     * Receives speeds already divided by 2^20; while monitoring is off, the notification gets an
     * empty string instead of the speed values.
     */
    private void updateNotification(double downloadSpeed, double uploadSpeed) {
        // Speeds are shown only while monitoring is enabled

        if (InternalSettings.isMonitoringEnabled()) {
            NotificationLogic.setDlSpeed(downloadSpeed);
            NotificationLogic.setUlSpeed(uploadSpeed);
        } else {
            NotificationLogic.updateNotification("");
        }
    }

    /**
     * A fresh Message is obtained for each client, since a Message already queued by one send
     * cannot be enqueued again; the one Bundle is shared by all of them.
     */
    private void sendMessage(Bundle data, int messageType) {
        for (int i = messengerClients.size() - 1; i >= 0; i--) {
            try {
                Message msg = Message.obtain(null, messageType);
                msg.setData(data);
                messengerClients.get(i).send(msg);
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                messengerClients.remove(i);
            }
        }
    }
}
