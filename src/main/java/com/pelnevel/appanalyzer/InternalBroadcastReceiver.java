/*
 * Routes in-app broadcasts from the SDK's service to listeners and shared SDK state. One shared
 * receiver is registered once per action, each with a single-action filter, and is unregistered
 * from the context once its action list empties. onReceive passes a finished session's id and end
 * time to every PelnevelSDK session listener, and clears PelnevelSDK.serviceTerminating when the
 * service reports termination.
 */
package com.pelnevel.appanalyzer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class InternalBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "IBR";
    static String ACTION_SESSION_FINISHED = "com.pelnevel.appanalyzer.action.sessionFinished";
    static String ACTION_SERVICE_TERMINATED = "com.pelnevel.appanalyzer.action.serviceTerminated";
    static String EXTRA_SESSION_ID = "sessionId";
    static String EXTRA_SESSION_ENDED_AT = "sessionEndedAt";
    List<String> registeredActions;

    private static InternalBroadcastReceiver instance = null;

    /**
     * Lazily creates the shared receiver on the first call and returns that same object
     * afterwards.
     */
    static InternalBroadcastReceiver getInstance() {
        if (instance == null) {
            instance = new InternalBroadcastReceiver();
        }
        return instance;
    }

    /**
     * Only the first receiver constructed gets an action list and becomes the shared instance.
     */
    public InternalBroadcastReceiver() {
        if (instance == null) {
            registeredActions = new ArrayList<>();
            instance = this;
        }
    }

    List<String> getRegisteredActions() {
        return registeredActions;
    }

    /**
     * Unregistering from the context removes every filter at once, so it waits until the last
     * action is removed.
     */
    void unregisterAction(Context context, String action) {
        registeredActions.remove(action);
        if (registeredActions.isEmpty()) { context.unregisterReceiver(this); }
    }

    void registerAction(Context context, String action) {
        // A repeated action returns early, so the receiver is never registered twice for the same
        // action.
        if (registeredActions.contains(action)) { return; }
        Log.d(TAG, "Registering action: " + action);
        registeredActions.add(action);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 14 refuses app broadcast receivers without an export flag
            context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, intentFilter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(ACTION_SESSION_FINISHED)) {
            Log.d(TAG, "Session finished");
            if(PelnevelSDK.sessionListeners != null) {
                for(SessionListener listener : PelnevelSDK.sessionListeners){
                    // Missing extras arrive as -1 for both the id and the end time.
                    listener.onSessionCreated(intent.getIntExtra(EXTRA_SESSION_ID, -1), intent.getLongExtra(EXTRA_SESSION_ENDED_AT, -1));
                }
            }
        }

        if (intent.getAction().equals(ACTION_SERVICE_TERMINATED)) {
            Log.d(TAG, "Service terminated");
            PelnevelSDK.serviceTerminating = false;
        }
    }
}
