package com.pelnevel.appanalyzer;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

/**
 * Default network callback registered by NetInfo on API 24 and up. It keeps NetInfo's Wi-Fi and
 * cell flags current: -1 for Wi-Fi, 1 for cell, 0 for anything else or no network.
 */
@RequiresApi(api = Build.VERSION_CODES.N)
class ConnectivityListener extends ConnectivityManager.NetworkCallback {
    private static final String TAG = "ConnectivityListener";

    private final NetInfo netInfo;

    ConnectivityListener(NetInfo netInfo) {
        this.netInfo = netInfo;
    }

    @Override
    public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            netInfo.setConnectionType(-1);
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            netInfo.setConnectionType(1);
        } else {
            netInfo.setConnectionType(0);
        }
    }

    @Override
    public void onLost(@NonNull Network network) {
        Log.d(TAG, "Default network lost");
        netInfo.setConnectionType(0);
    }
}
