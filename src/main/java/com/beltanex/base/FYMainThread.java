package com.beltanex.base;

import android.os.Handler;
import android.os.Looper;

import com.beltanex.sdk.engine.NetworkUtil;

/**
 * Runs work on the main thread.
 */
public class FYMainThread {

    public static void post(Runnable runnable) {
        // Always queues, even from the main thread, so the work runs after whatever is running
        // now.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Runs at once when already on the main thread, otherwise posts.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (NetworkUtil.isMainThread()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }
}
