/*
 * Runs a Callable on an executor and delivers its result, or its exception, to a callback on a
 * Looper's thread; constructors default to a new single-thread executor and the main looper.
 */
package com.pelnevel.appanalyzer;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class TaskRunner {
    private final Executor executor;
    private final Handler handler;

    TaskRunner(Executor executor, Looper looper) {
        this.executor = executor;
        this.handler = new Handler(looper);
    }

    TaskRunner(Executor executor) {
        this(executor, Looper.getMainLooper());
    }

    TaskRunner(Looper looper) {
        // Each instance built this way creates its own single-thread executor.
        this(Executors.newSingleThreadExecutor(), looper);
    }

    TaskRunner() {
        this(Executors.newSingleThreadExecutor(), Looper.getMainLooper());
    }


    public <T> void executeAsync(Callable<T> callable, Callback<T> callback) {
        executor.execute(() -> {
            T result = null;
            try {
                result = callable.call();
            } catch (Exception e) {
                e.printStackTrace();
                // A failure is printed and passed to onError instead of onComplete; returning here
                // keeps onComplete from also being posted.
                handler.post(() -> callback.onError(e));
                return;
            }
            // The lambda below needs an effectively final copy of 'result'
            final T finalResult = result;
            handler.post(() -> callback.onComplete(finalResult));
        });
    }

    public interface Callback<R> {
        void onComplete(R result);

        // Called on the looper's thread when the task throws; by default delivers a null result.
        default void onError(Exception e) {
            onComplete(null);
        }
    }
}
