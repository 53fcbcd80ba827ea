package com.example.hostapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.pelnevel.appanalyzer.PelnevelServiceHandler;
import com.pelnevel.appanalyzer.WifiConnectionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.TimeUnit;

/** An app's own class asks for the Wi-Fi connection info, as PelnevelServiceHandler offers it. */
@RunWith(RobolectricTestRunner.class)
public class WifiConnectionInfoTest {
    @Test
    public void connectedWifiIsMeasuredAndNoWifiIsNot() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        WifiConnectionInfo[] result = new WifiConnectionInfo[1];
        // not connected (Robolectric's default Wi-Fi state): no measurement, the listener is not called
        PelnevelServiceHandler.getWifiConnectionInfo(app, info -> result[0] = info);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(result[0]);

        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("Home");
        shadowOf(wifiInfo).setLinkSpeed(433);
        shadowOf(wifiInfo).setRssi(-55);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1: the UDP bursts to the gateway's port 5000 stay on this machine
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
        shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);

        PelnevelServiceHandler.getWifiConnectionInfo(app, info -> result[0] = info);
        // the bursts are timed on the device clock: it moves 300 ms per 10 ms of real time, past the task's 250 ms limit
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals("Home", result[0].SSID);
        assertEquals(433, result[0].linkSpeed, 0);
        assertEquals(-55, result[0].signalStrength);
        assertEquals("127.0.0.1", result[0].gatewayIp);
        assertTrue(result[0].goodput > 0);
    }
}
