/*
 * Runs work on the Android main thread for callers on any thread, through one shared main-looper
 * Handler: runOnMainThreadBlocking runs a task there and waits for it, and dispatchCallback hands
 * an error to a listener there without waiting.
 */
package co.solvonix.cobrowse;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public abstract class MainThreads {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void runOnMainThreadBlocking(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            CountDownLatch latch = new CountDownLatch(1);
            mainHandler.post(() -> {
                try {
                    task.run();
                } finally {
                    latch.countDown();
                }
            });

            try {
                latch.await();
            } catch (InterruptedException e) {
                // The interrupt flag is set again before throwing; the posted task stays queued
                // and may still run later.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Interrupted while waiting for task to complete", e);
            }
        }
    }

    public static void dispatchCallback(ErrorListener callback, Error error, Object extraData) {
        if (callback == null) {
            return;
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onError(error, extraData);
        } else {
            // Off the main thread the callback is queued, so this method returns before it runs.
            mainHandler.post(() -> {
                callback.onError(error, extraData);
            });
        }
    }
}
