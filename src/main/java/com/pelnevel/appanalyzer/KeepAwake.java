package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

class KeepAwake {

    private static final String TAG = "KeepAwake";
    private PowerManager.WakeLock wakeLock;
    private Handler wakeLockHandler;
    private HandlerThread handlerThread;

    /**
     * Without the WAKE_LOCK permission or a PowerManager, nothing is created and the renewal loop
     * never starts.
     */
    KeepAwake(Context context, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WAKE_LOCK)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null) { return; }

        wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "PelnevelService:TrafficMonitorWakelockTag");
        // Renewal runs on its own thread, and failures there go to the supplied handler.
        handlerThread = new HandlerThread("KeepAwakeHandlerThread");
        handlerThread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
        handlerThread.start();
        wakeLockHandler = new Handler(handlerThread.getLooper());
        wakeLockHandler.postDelayed(keepAwake, 0); // Start immediately
    }

    private Runnable keepAwake = new Runnable() {
        @Override
        public void run() {
            // Releasing first keeps acquisitions from stacking on the reference-counted lock.
            if (wakeLock.isHeld()) { wakeLock.release(); }
            // Each hold lasts ten minutes and is renewed every five (300000 ms), so the lock is
            // still held when the renewal comes due.
            wakeLock.acquire(2 * 5 * 60 * 1000L);
            wakeLockHandler.postDelayed(keepAwake, 5 * 60 * 1000L);
        }
    };

    /**
     * Ends the renewal loop on its own thread, so no renewal runs after the release, then ends
     * the thread; quit drops the pending renewal. Without the permission or a PowerManager there
     * is nothing to stop.
     */
    void stop() {
        if (handlerThread == null) { return; }
        wakeLockHandler.post(new Runnable() {
            @Override
            public void run() {
                if (wakeLock.isHeld()) { wakeLock.release(); }
                handlerThread.quit();
            }
        });
    }
}
