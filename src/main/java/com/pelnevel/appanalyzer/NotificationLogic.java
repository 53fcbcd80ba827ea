/*
 * Holds the latest speeds, signal strengths, network type, operators and location accuracy in
 * static fields, and renders them into one ongoing notification. getNotification has to run first:
 * it creates the channel and builder, saves the builder in StaticSettings.Notification.builder and
 * marks the notification active. Each setter stores a changed value and calls updateNotification,
 * which rebuilds the title (network line as HTML) and content (speeds plus recent location
 * accuracy) and reposts under the same ID. setActive(false) and removeNotification cancel the
 * notification; after either call, updates are ignored until the notification is activated again.
 */
package com.pelnevel.appanalyzer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.Locale;

/*
    Use setters to set notification data

    NotificationLogic.getNotification(context, internalSettings, true);
 */
class NotificationLogic {
    private static final String TAG = "NotificationLogic";

    // individual values are stored and the notification is rebuilt from them when updated
    private static boolean notificationActive = false;
    /**
     * Set by getNotification, or by setActive when deactivating. updateNotification uses it
     * without a null check and relies on the builder check before it.
     */
    private static NotificationManager notificationManager;

    private static String notificationChannelId;

    private static PendingIntent notificationIntent;

    private static int notificationIcon;

    /**
     * Written from other threads, hence volatile. The Updated flags are set when a value changes.
     */
    private static volatile double dlSpeed;
    private static volatile boolean dlSpeedUpdated;
    private static volatile double ulSpeed;
    private static volatile boolean ulSpeedUpdated;
    private static volatile int signalStrength;
    private static volatile boolean signalStrengthUpdated;
    private static volatile String netType = "";
    private static volatile boolean netTypeUpdated;
    private static volatile String operator = "";

    private static volatile String voiceOperator = "";
    /**
     * Starts at 1, so the check below 1 in buildNetworkText hides the dBm text until a real
     * reading arrives.
     */
    private static volatile int voiceSignalStrength = 1;

    // wifi info
    private static volatile boolean wifiConnected = false;
    private static volatile String SSID = "";

    // if data is constrained
    private static volatile boolean ulConstrained = false;
    private static volatile boolean dlConstrained = false;

    /**
     * Read from preferences. 0 shows network and speed text; 1 shows fixed "Download: "/"Upload: "
     * labels.
     */
    private static int notificationType = 0;
    private static String titleText;
    private static String contentText;
    private static long updatedOn = 0;
    /**
     * Minimum gap in ms between automatic refreshes, which limits how often notify is called.
     */
    private static final long UPDATE_INTERVAL = 500;

    private static RemoteViews contentView;

    private static double locationAccuracy;
    private static long locationAccuracyUpdatedOn;

    private static double agcVariance = 0;
    private static boolean hasAgcVariance = false;

    /**
     * Shown only in the expanded text, and only when extendedNotification is on and this value is
     * non-empty.
     */
    private static String nrState = "";

    /**
     * Builds the notification from the current values and preferences and saves the builder for
     * updateNotification to reuse. When showNotification is true it also posts the notification.
     * It returns a freshly built Notification in either case.
     */
    protected static Notification getNotification(Context context, InternalSettings internalSettings, boolean showNotification) {
        notificationType = Util.getNotificationPreferences(context).getInt("notificationType", 0);
        titleText = Util.getNotificationPreferences(context).getString("notificationTitle", "Pelnevel Traffic Monitor");

        PackageManager pm = context.getPackageManager();

        // The package manager may return null when the app has no launcher activity, so the flags
        // are set only when there is an intent.
        Intent notificationIntentInner = pm.getLaunchIntentForPackage(context.getPackageName());

        if (notificationIntentInner != null) {
            notificationIntentInner.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        notificationIntent = PendingIntent.getActivity(context, 0, notificationIntentInner, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A negative icon setting means none was configured, and the app's own icon is used
        // instead.
        if (InternalSettings.getNotificationIcon() >= 0) {
            notificationIcon = InternalSettings.getNotificationIcon();
        } else {
            notificationIcon = context.getApplicationInfo().icon;
        }
        // The priority only affects devices before Android O; from O on, the channel's
        // IMPORTANCE_LOW decides how the notification is shown.
        int importance = NotificationCompat.PRIORITY_MAX;

        notificationChannelId = "qoe_monitor";
        CharSequence name = "QoE Monitor";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            importance = NotificationCompat.PRIORITY_MAX;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            importance = NotificationCompat.PRIORITY_MAX;
        }

        // Android creates the channel once. Creating a channel with the same ID again does not
        // change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance_notification = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(notificationChannelId, name, importance_notification);

            // add the channel to the notification manager
            notificationManager.createNotificationChannel(mChannel);
        }
        // build notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "11111")
                .setSmallIcon(notificationIcon)
                .setContentIntent(notificationIntent)
                .setOngoing(true)
                .setPriority(importance)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setChannelId(notificationChannelId);

        // Type 0 fills title and content from the current values. Any type other than 0 or 1
        // leaves both unset until the first updateNotification.
        if (notificationType == 0) {
            mBuilder.setContentTitle(buildNetworkText()).setContentText(buildSpeedsText());
        }

        if (notificationType == 1) {
            titleText = "Download: ";
            contentText = "Upload: ";
            mBuilder.setContentTitle(titleText).setContentText(contentText);
        }

        // The settings button appears only when a class name is stored and getActionIntent can
        // resolve it.
        if (Util.getNotificationPreferences(context).getString("settingsActivity", null) != null) {
            PendingIntent actionIntent = getActionIntent(context, Util.getNotificationPreferences(context).getString("settingsActivity", null));
            if (actionIntent != null) {
                mBuilder.addAction(notificationIcon, "SETTINGS", actionIntent);
            }
        }
        // Storing the builder and setting the active flag is what allows later setter calls to
        // refresh the notification.
        StaticSettings.Notification.builder = mBuilder;
        notificationActive = true;
        Notification notification = mBuilder.build();
        if ((showNotification)) {
            notificationManager.notify(StaticSettings.Notification.NOTIFICATION_ID, notification);
        }
        return mBuilder.build();
    }

    //get the Intent for the action button (i.e. settings)
    protected static PendingIntent getActionIntent(Context context, String intentName) {
        Class activity;
        Intent intent;
        PendingIntent pendingIntent = null;

        activity = Util.getClassByName(intentName);
        if (activity != null) {
            intent = new Intent(context, activity);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return pendingIntent;
    }

    /**
     * Repaints only when the value changes. A new speed also clears the "(!)" constrained marker.
     */
    protected static void setDlSpeed(double dl) {
        if (dlSpeed != dl) {
            dlSpeed = dl;
            dlSpeedUpdated = true;
            dlConstrained = false;
            updateNotification();
        }
    }

    protected static void setUlSpeed(double ul) {
        if (ulSpeed != ul) {
            ulSpeed = ul;
            ulSpeedUpdated = true;
            ulConstrained = false;
            updateNotification();
        }
    }

    /**
     * Applies both speeds and then asks for at most one refresh, instead of the two that the
     * separate setters would cause.
     */
    protected static void setSpeeds(double dl, double ul) {
        if (ulSpeed != ul) {
            ulSpeed = ul;
            ulSpeedUpdated = true;
            ulConstrained = false;
        }
        if (dlSpeed != dl) {
            dlSpeed = dl;
            dlSpeedUpdated = true;
            dlConstrained = false;
        }
        if (ulSpeedUpdated || dlSpeedUpdated) {
            updateNotification();
        }
    }

    /**
     * Stores the reading with a monotonic timestamp so getLocationAccuracy can hide it after 30 s.
     * It does not repaint; the value appears with the next refresh.
     */
    protected static void setLocationAccuracy(double accuracy) {
        locationAccuracyUpdatedOn = Time.getMonotonicTimeInMillis();
        locationAccuracy = accuracy;
    }

    /**
     * Adds "(!)" to the download speed until the next changed speed clears it. It does not repaint
     * by itself.
     */
    protected static void dlConstrained() {
        dlConstrained = true;
    }

    protected static void ulConstrained() {
        ulConstrained = true;
    }

    protected static void setAgcVariance(double variance) {
        hasAgcVariance = true;
        agcVariance = variance;

    }

    protected static void clearAgcVariance() {

    }

    /**
     * Repaints only when the value differs from the stored one.
     */
    protected static void setSignalStrength(int signalStrengthIn) {
        if (signalStrength != signalStrengthIn) {
            signalStrength = signalStrengthIn;
            signalStrengthUpdated = true;
            updateNotification();
        }
    }

    protected static void setNetType(String netTypeIn) {
        if (!netType.equals(netTypeIn)) {
            netType = netTypeIn;
            updateNotification();
        }
    }

    /**
     * Stores the value without a repaint. The operator appears in the title at the next refresh.
     */
    protected static void updateOperator(String operatorIn) {
        operator = operatorIn;
    }

    /**
     * The texts built here read Wi-Fi state from NetInfo, so these stored values only decide
     * whether a refresh is triggered.
     */
    protected static void updateWifiInfo(boolean wifiConnectionIn, String SSIDIn) {
        boolean update = false;
        if (wifiConnected != wifiConnectionIn) {
            wifiConnected = wifiConnectionIn;
            update = true;
        }
        if (SSID.equals(SSIDIn) == false) {
            SSID = SSIDIn;
            update = true;
        }
        if (update) {
            updateNotification();
        }
    }

    /**
     * Applies all three values first and then asks for at most one refresh, however many of them
     * changed.
     */
    protected static void updateNetworkInfo(String netType, int signalStrength, String nrState) {
        Log.d(TAG, "updateNetworkInfo: " + netType + " - " + signalStrength + " - " + nrState);
        boolean update = false;
        if (NotificationLogic.signalStrength != signalStrength) {
            NotificationLogic.signalStrength = signalStrength;
            signalStrengthUpdated = true;
            update = true;
        }
        if (!NotificationLogic.netType.equals(netType)) {
            NotificationLogic.netType = netType;
            update = true;
        }

        if (!NotificationLogic.nrState.equals(nrState)) {
            NotificationLogic.nrState = nrState;
            update = true;
        }

        if (update) {
            updateNotification();
        }
    }

    /**
     * The voice operator and dBm feed the part of the title after the phone symbol. A refresh
     * follows only if one of them changed.
     */
    protected static void updateVoiceSignal(String operator, int dbm) {
        Log.d(TAG, "updateVoiceSignal: " + operator + " - " + dbm);
        boolean update = false;

        if (!NotificationLogic.voiceOperator.equals(operator)) {
            NotificationLogic.voiceOperator = operator;
            update = true;
        }

        if (NotificationLogic.voiceSignalStrength != dbm) {
            NotificationLogic.voiceSignalStrength = dbm;
            update = true;
        }

        if (update) {
            updateNotification();
        }
    }

    /**
     * Passes an empty NR state, so any NR state stored earlier is cleared and drops out of the
     * expanded text.
     */
    protected static void updateNetworkInfo(String netType, int signalStrength) {
        Log.d(TAG, "updateNetworkInfo: " + netType + " - " + signalStrength);
        updateNetworkInfo(netType, signalStrength, "");
    }


    /**
     * Turning the notification off cancels every notification this app has posted, not only this
     * one. Turning it on only re-enables refreshes and does not rebuild or post anything.
     */
    protected static void setActive(Context context, boolean notificationActive) {
        NotificationLogic.notificationActive = notificationActive;

        if (!notificationActive) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        }
    }

    private static String getDlSpeed() {
        String dlSpeedString;
        dlSpeedString = (String.format(Locale.getDefault(), "%.2f", dlSpeed));
        if (dlConstrained) dlSpeedString += "(!)";
        return dlSpeedString;
    }

    private static String getUlSpeed() {
        String ulSpeedString;
        ulSpeedString = (String.format(Locale.getDefault(), "%.2f", ulSpeed));
        if (ulConstrained) ulSpeedString += "(!)";
        return ulSpeedString;
    }

    /**
     * Maps dBm to colored HTML, with 0 and above treated as no reading. For example, -85 is green,
     * -95 is orange, and -100 or lower is red.
     */
    private static String getSignalStrengthString(int signalStrength) {
        if (signalStrength >= 0) {
            return "";
        }
        // for signal strengths over -90 dbm show green
        if (signalStrength > -90) {
            return "<font color='#006400'>" +  signalStrength + " dBm</font>";
        }
        // for signal strengths over -100 dbm show orange
        if (signalStrength > -100) {
            return "<font color='#FF8C00'>" +  signalStrength + " dBm</font>";
        }
        // for signal strength -100 or less show red
        return "<font color='#FF0000'>" +  signalStrength + " dBm</font>";
    }

    /**
     * Builds the title as HTML. It shows Wi-Fi (band plus RSSI) when NetInfo reports Wi-Fi;
     * otherwise operator and network type when an operator is known; otherwise a red dash. The
     * voice section follows, and the whole string is parsed with Html.fromHtml.
     */
    private static CharSequence buildNetworkText() {
        String textStr = "\u21c5 ";

        // if using WiFi
        if (NetInfo.isWifiConnected()) {
            String wifiFrequencyString = NetInfo.getWifiFrequencyString();
            // An empty band string still leaves two spaces, so the layout stays the same.
            if (wifiFrequencyString.isEmpty())
                wifiFrequencyString = "  ";
            else
                wifiFrequencyString = "  " + wifiFrequencyString + " GHz  ";

            textStr += "Wi-Fi" + wifiFrequencyString + getSignalStrengthString(NetInfo.getWifiSignalStrength());
        }
        // cellular: include technology and signal strength
        else if (operator != null && !operator.isEmpty()) {

            textStr += operator + "  " + netType;

            // For signalStrength 0 this branch runs, but getSignalStrengthString returns "", so
            // only the spacing is added.
            if (signalStrength < 1) {
                textStr += "  " + getSignalStrengthString(signalStrength);
            }
        }
        // neither
        else {
            textStr += " <font color='red'>-</font> ";
        }

        // separator before the voice network info
        textStr += "  ✆  ";

        // voice operator and signal strength
        if (!voiceOperator.isEmpty()) {
            textStr += voiceOperator;

            if (voiceSignalStrength < 1) {
                textStr += "  " + getSignalStrengthString(voiceSignalStrength);
            }
        }
        else {
            textStr += " <font color='red'>-</font> ";
        }

        // make notification bold in aggressive mode
        if (InternalSettings.aggressiveMode) {
            textStr = "<b>" + textStr + "</b>";
        }
        return Html.fromHtml(textStr);
    }

    /**
     * Shows the accuracy only if it is positive and was set within the last 30 s. For example, 4.5
     * gives "    ⌖ 4.50 m".
     */
    private static String getLocationAccuracy() {
        if (locationAccuracy > 0 && Time.getMonotonicTimeInMillis() - locationAccuracyUpdatedOn < 30000) {
            return "    ⌖ " + (String.format(Locale.getDefault(), "%.2f", locationAccuracy)) + " m";
        }
        return "";
    }

    /**
     * The numbers follow the device locale. For example, 12.3456 down while constrained gives "↓
     * 12.35(!) Mbps"; some locales print "12,35".
     */
    private static String buildSpeedsText() {
        String dl, ul, dlConstraint, ulConstraint;
        dlConstraint = dlConstrained ? "(!)" : "";
        ulConstraint = ulConstrained ? "(!)" : "";
        dl = (String.format(Locale.getDefault(), "%.2f", dlSpeed)) + dlConstraint + " Mbps";
        ul = (String.format(Locale.getDefault(), "%.2f", ulSpeed)) + ulConstraint + " Mbps";

        return "\u2193 " + dl + "  \u2191 " + ul;
    }

    private static void updateNotification() {
        updateNotification(null);
    }

    /**
     * Text passed in skips the throttle and leaves the title empty. With null, calls within 500 ms
     * of the last refresh are dropped rather than deferred, so a change can stay hidden until the
     * next setter call.
     */
    protected static void updateNotification(String notificationContent) {
        if (!notificationActive)
            return;

        CharSequence notificationTitle = "";
        if (notificationContent == null) {
            if (Time.getMonotonicTimeInMillis() - updatedOn < UPDATE_INTERVAL) return;
            updatedOn = Time.getMonotonicTimeInMillis();
            notificationContent = buildSpeedsText();
            notificationContent += getLocationAccuracy();
            notificationTitle = buildNetworkText();
        }
        int importance = NotificationCompat.PRIORITY_MAX;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            importance = NotificationCompat.PRIORITY_MAX;
        }

        NotificationCompat.Builder mBuilder = StaticSettings.Notification.builder;

        // Returns without doing anything until getNotification has saved a builder.
        if (mBuilder == null) return;

        mBuilder.setContentTitle(notificationTitle).setContentText(notificationContent);

        // The expanded style carries the full text, and an extra NR state line when
        // extendedNotification is on.
        if (InternalSettings.extendedNotification && !nrState.isEmpty())
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationContent + "\nNR state: " + nrState));
        else
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationContent));

        // Posting under the same ID replaces the notification already shown instead of adding a
        // second one.
        notificationManager.notify(StaticSettings.Notification.NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Cancels only this app's monitor notification. If the manager was never obtained, the active
     * flag stays as it was.
     */
    protected static void removeNotification() {
        try {
            if (notificationManager != null) {
                notificationManager.cancel(StaticSettings.Notification.NOTIFICATION_ID);
                notificationActive = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to remove notification:\n" + e.toString());
        }
    }

    /**
     * Builds and posts the notification only when it is not already active, so repeated calls do
     * not recreate it.
     */
    protected static void showNotification(Context context, InternalSettings internalSettings) {
        if (!notificationActive) {
            getNotification(context, internalSettings, true);
        }
    }

    protected static boolean isNotificationActive() {
        return notificationActive;
    }
}
