/*
 * Keeps a WorkManager worker busy for up to 120 seconds, returning failure as soon as it is
 * stopped and success once the time runs out.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class PelnevelWorkManager extends Worker {

    /**
     * 120 * 1000 ms = 120000 ms, matching the 120 seconds of the loop.
     */
    private static final long MAX_EXECUTION_TIME = 120 * 1000;

    public PelnevelWorkManager(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        long startTime = System.currentTimeMillis();

        // Loop for 120 seconds, or until the worker is stopped
        while (System.currentTimeMillis() - startTime < MAX_EXECUTION_TIME) {
            if(isStopped()) {
                return Result.failure();
            }
        }

        // Completed successfully
        return Result.success();
    }
}
