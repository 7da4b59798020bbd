package com.beltanex.sdk;

import android.util.Log;

import com.beltanex.sdk.engine.SdkEnv;

/**
 * The SDK's log: each line goes to the Android log and to the log file of SdkEnv.
 */
public class RtcLog {
    private static final String TAG = "FYRtc";

    /**
     * SdkEnv.get() logs through this class when it has no instance; the flag keeps that from
     * coming back here.
     */
    private static final ThreadLocal<Boolean> inFileLog = new ThreadLocal<Boolean>();

    public static void verbose(String msg) {
        log(Log.VERBOSE, msg, null);
    }

    public static void trace(String msg) {
        // trace has no level of its own and logs as verbose. notice likewise logs as info.
        log(Log.VERBOSE, msg, null);
    }

    public static void debug(String msg) {
        log(Log.DEBUG, msg, null);
    }

    public static void info(String msg) {
        log(Log.INFO, msg, null);
    }

    public static void info(String msg, Throwable th) {
        log(Log.INFO, msg, th);
    }

    public static void notice(String msg) {
        log(Log.INFO, msg, null);
    }

    public static void warn(String msg) {
        log(Log.WARN, msg, null);
    }

    public static void warn(String msg, Throwable th) {
        log(Log.WARN, msg, th);
    }

    public static void error(String msg) {
        log(Log.ERROR, msg, null);
    }

    public static void exception(String msg, Throwable th) {
        log(Log.ERROR, msg, th);
    }

    private static void log(int level, String msg, Throwable th) {
        // The Android log gets every line, including lines written while a file write on this
        // thread is in progress.
        Log.println(level, TAG, th == null ? msg : msg + "\n" + Log.getStackTraceString(th));
        // Per thread: a line logged from inside SdkEnv.get or env.log on the same thread stays out
        // of the file.
        if (Boolean.TRUE.equals(inFileLog.get())) {
            return;
        }
        inFileLog.set(Boolean.TRUE);
        try {
            SdkEnv env = SdkEnv.get();
            if (env != null) {
                env.log(level, msg, th);
            }
        } finally {
            // Reset in finally, so an exception from SdkEnv does not leave file logging off for
            // this thread.
            inFileLog.set(Boolean.FALSE);
        }
    }
}
