package com.pelnevel.appanalyzer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Registered by the service. On a connectivity change it refreshes NetInfo (below API 24; from 24
 * on ConnectivityListener keeps it current) and rebuilds the probe client's socket, which may be
 * bound to the network that went away. It also receives the host activity broadcasts that
 * HostApplicationListener sends from the host application's process.
 */
class CommonBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "CommonBroadcastReceiver";

    private final ProbeLogic probeLogic;
    private final NetInfo netInfo;

    CommonBroadcastReceiver(ProbeLogic probeLogic, NetInfo netInfo) {
        this.probeLogic = probeLogic;
        this.netInfo = netInfo;
    }

    @SuppressWarnings("deprecation")
    static IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(HostActivityLogic.ACTION_HOST_ACTIVE);
        intentFilter.addAction(HostActivityLogic.ACTION_HOST_INACTIVE);
        return intentFilter;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        Log.d(TAG, "Received: " + action);

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            netInfo.refresh(false);
            probeLogic.reconstructProbeClientSocket();
            probeLogic.triggerProbeClientReceiver();
        } else if (action.equals(HostActivityLogic.ACTION_HOST_ACTIVE)) {
            HostActivityLogic.HostActivityStarted();
        } else if (action.equals(HostActivityLogic.ACTION_HOST_INACTIVE)) {
            HostActivityLogic.HostActivityEnded();
        }
    }
}
