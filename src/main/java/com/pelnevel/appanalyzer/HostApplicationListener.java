package com.pelnevel.appanalyzer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Tracks whether the host application has a started activity. The first start and the last stop
 * are broadcast to the service, which runs in its own process, where CommonBroadcastReceiver
 * passes them to HostActivityLogic. Lifecycle callbacks run on the main thread.
 */
class HostApplicationListener implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "HostApplicationListener";

    private final Context context;
    private int startedActivities = 0;

    HostApplicationListener(Context context) {
        this.context = context.getApplicationContext();
    }

    private void sendHostActivityBroadcast(String action) {
        Log.d(TAG, action);
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (startedActivities == 1) {
            sendHostActivityBroadcast(HostActivityLogic.ACTION_HOST_ACTIVE);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities == 0) {
            return;
        }
        startedActivities--;
        if (startedActivities == 0) {
            sendHostActivityBroadcast(HostActivityLogic.ACTION_HOST_INACTIVE);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
