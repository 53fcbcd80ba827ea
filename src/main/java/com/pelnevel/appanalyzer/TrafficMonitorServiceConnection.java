/*
 * Binds to the traffic monitor service on demand and hands callers its binder interface, blocking
 * them until the connection callback arrives. onServiceConnected stores the interface, sets the
 * connected flag and wakes threads waiting on the shared lock; getInterface binds when not
 * connected, then waits.
 */
package com.pelnevel.appanalyzer;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

class TrafficMonitorServiceConnection
        implements ServiceConnection {

    private static final String TAG = "ServiceConnection";

    private TrafficMonitorServiceInterface trafficMonitorServiceInterface;

    private final Object lock = new Object();
    volatile boolean connected = false;

    public void onServiceConnected(ComponentName className, IBinder service) {
        this.trafficMonitorServiceInterface = TrafficMonitorServiceInterface.Stub.asInterface(service);
        connected = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void onServiceDisconnected(ComponentName className) {
        // The old interface stays stored, but the next getInterface call rebinds because the flag
        // is now false.
        connected = false;
    }

    TrafficMonitorServiceInterface getInterface(Context ctx) {
        if (!connected) {
            if (!PelnevelServiceHandler.isMyServiceRunning(ctx)) {
                return null;
            }
            // Flags 0 omit BIND_AUTO_CREATE, so binding only reaches a service already running,
            // which the check above confirms.
            ctx.bindService(PelnevelServiceHandler.getServiceIntent(ctx), this, 0);
        }
        try {
            // Block until the service is connected so callers get a valid interface
            waitUntilConnected();
        } catch (InterruptedException e) {
            Log.w(TAG, e.toString());
        }
        return trafficMonitorServiceInterface;
    }

    private void waitUntilConnected() throws InterruptedException {
        synchronized(lock) {
            if (!connected) lock.wait();
        }
    }
}
