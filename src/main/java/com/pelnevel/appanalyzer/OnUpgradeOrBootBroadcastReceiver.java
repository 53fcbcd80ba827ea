package com.pelnevel.appanalyzer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/*
This broadcast receiver starts the Pelnevel SDK
when the device is booted or after this app is updated
 */
public class OnUpgradeOrBootBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "OnUpgradeOrBootBroadcastReceiver";

    /**
     * All exceptions are caught and logged so that a failed start never crashes the receiver's
     * process.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            Uri data = intent.getData();

            if (action != null && (action.equals(Intent.ACTION_PACKAGE_REPLACED) || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED))) {

                // start the SDK again when this application was updated
                Log.i(TAG, "Updated");
                // PACKAGE_REPLACED fires for any app, so the SDK starts only when the replaced
                // package in the data URI is this one. MY_PACKAGE_REPLACED carries no data and is
                // only sent to this app.
                if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)
                        || data != null && context.getPackageName().equals(data.getSchemeSpecificPart())) {
                    PelnevelSDK.startFromBroadcastReceiver(context);
                }
            } else if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                // start the SDK after the device was rebooted
                Log.i(TAG, "Booted");
                PelnevelSDK.startFromBroadcastReceiver(context);
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }
}
