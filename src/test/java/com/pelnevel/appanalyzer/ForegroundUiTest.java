package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;
import java.util.List;

/**
 * What the user sees: the foreground notification and the HUD, from a foreground local start,
 * following the radio logic's network info and the session's speeds.
 */
@RunWith(RobolectricTestRunner.class)
public class ForegroundUiTest {

    @Test
    public void foregroundNotificationAndHudFollowRadioAndTraffic() {
        Application app = RuntimeEnvironment.getApplication();
        int icon = android.R.drawable.stat_notify_sync;
        PelnevelServiceHandler.setNotificationSettings(app, "Gathering data", icon, null, "android.app.Activity");
        ShadowSettings.setCanDrawOverlays(true);
        // a registered LTE cell of operator Testnet at -95 dBm
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowTelephonyManager tm = shadowOf(app.getSystemService(TelephonyManager.class));
        tm.setNetworkOperatorName("Testnet");
        tm.setNetworkOperator("24491");
        tm.setSimOperator("24491");
        CellSignalStrengthLte lte = CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build();
        tm.setCallbackCellInfos(Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setTimeStampNanos(SystemClock.elapsedRealtimeNanos()).setCellSignalStrength(lte)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("244").setMnc("91").build()).build()));

        // the HUD asked for before the start is put up by the start (no probe server: probing off)
        PelnevelSDK.showHud(app, 5);
        ServiceController<PelnevelService> service = SdkHost.startService(SdkHost.awaitStartedService(app));
        PelnevelSDK.start(app, "", 0, true, false);
        SdkHost.deliver(app, service);
        Notification fg = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("qoe_monitor", fg.getChannelId());
        assertEquals(icon, fg.getSmallIcon().getResId());
        // the settings activity given is reached through the notification's action
        assertEquals("SETTINGS", fg.actions[0].title);
        View hud = hud(service).get(0);
        assertEquals(Gravity.BOTTOM | Gravity.END, ((WindowManager.LayoutParams) hud.getLayoutParams()).gravity);

        // the radio hears of a data connection and a signal strength, and asks for the cells
        assertTrue(SdkHost.runUntil(5000, () -> tm.getLastTelephonyCallback() != null));
        ((TelephonyCallback.DataConnectionStateListener) tm.getLastTelephonyCallback())
                .onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        // a device is up for longer than the notification's 500 ms update throttle
        SdkHost.run(1000);
        tm.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(lte)).build());
        SdkHost.runUntil(5000, () -> title(app).toString().contains("dBm") && text(hud, R.id.signalText).equals("-95dBm"));
        assertTrue(title(app).toString(), title(app).toString().contains("Testnet 4G -95 dBm"));
        assertEquals("-95dBm", text(hud, R.id.signalText));
        assertEquals("4G", text(hud, R.id.techText));

        // traffic of 10 Mbit/s down and 2 Mbit/s up makes a session, whose speeds the HUD shows
        int[] step = {0};
        boolean shown = SdkHost.runUntil(20000, () -> {
            step[0]++;
            ShadowTrafficStats.setTotalRxBytes(step[0] * 125_000);
            ShadowTrafficStats.setMobileRxBytes(step[0] * 125_000);
            ShadowTrafficStats.setTotalRxPackets(step[0] * 100);
            ShadowTrafficStats.setMobileRxPackets(step[0] * 100);
            ShadowTrafficStats.setTotalTxBytes(step[0] * 25_000);
            ShadowTrafficStats.setMobileTxBytes(step[0] * 25_000);
            ShadowTrafficStats.setTotalTxPackets(step[0] * 20);
            ShadowTrafficStats.setMobileTxPackets(step[0] * 20);
            return near(text(hud, R.id.downText), "↓ ", 10) && near(text(hud, R.id.upText), "↑ ", 2);
        });
        assertTrue(text(hud, R.id.downText) + " " + text(hud, R.id.upText), shown);
        assertEquals(View.VISIBLE, hud.getVisibility());

        // aggressive mode makes the network text bold
        PelnevelSDK.setAggressiveMode(app, true);
        SdkHost.deliver(app, service);
        assertTrue(SdkHost.runUntil(5000, () -> title(app) instanceof Spanned
                && ((Spanned) title(app)).getSpans(0, title(app).length(), StyleSpan.class).length > 0
                && ((Spanned) title(app)).getSpans(0, title(app).length(), StyleSpan.class)[0].getStyle() == Typeface.BOLD));

        // a running HUD moves to another place, and false takes it down
        PelnevelSDK.showHud(app, 1);
        SdkHost.deliver(app, service);
        assertEquals(Gravity.TOP | Gravity.START, ((WindowManager.LayoutParams) hud(service).get(0).getLayoutParams()).gravity);
        assertEquals(1, hud(service).size());
        PelnevelSDK.showHud(app, false);
        SdkHost.deliver(app, service);
        assertEquals(0, hud(service).size());
    }

    private static List<View> hud(ServiceController<PelnevelService> service) {
        WindowManager wm = (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static CharSequence title(Application app) {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(11111);
        return n == null ? "" : n.extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    private static String text(View hud, int id) {
        return ((TextView) hud.findViewById(id)).getText().toString();
    }

    /** True for a speed text of the prefix and within 10 % of the given Mbit/s. */
    private static boolean near(String text, String prefix, double mbps) {
        if (!text.startsWith(prefix) || !text.endsWith(" Mbps")) return false;
        double value = Double.parseDouble(text.substring(prefix.length(), text.length() - 5));
        return Math.abs(value - mbps) < mbps / 10;
    }
}
