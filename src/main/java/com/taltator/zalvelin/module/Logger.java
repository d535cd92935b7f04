/*
 * Thin wrapper over android.util.Log that prefixes every message with the caller's simple class
 * name.
 */
package com.taltator.zalvelin.module;

import android.util.Log;

/**
 * AATKit's log, under one tag, so that 'adb shell setprop log.tag.AATKit VERBOSE' turns it on.
 */
public class Logger {
    private static final String TAG = "AATKit";

    /**
     * Callers check this first so the message string is only built when the level is enabled.
     */
    public static boolean isLoggable(int level) {
        return Log.isLoggable(TAG, level);
    }

    public static void v(Object caller, String message) {
        Log.v(TAG, prefix(caller) + message);
    }

    public static void w(Object caller, String message) {
        Log.w(TAG, prefix(caller) + message);
    }

    public static void e(Object caller, String message) {
        Log.e(TAG, prefix(caller) + message);
    }

    public static void e(Object caller, String message, Throwable throwable) {
        Log.e(TAG, prefix(caller) + message, throwable);
    }

    /**
     * Static methods pass their class as the caller.
     */
    private static String prefix(Object caller) {
        // A VASTAd instance gives '[VASTAd] '; passing AdvertisingIdHelper.class gives
        // '[AdvertisingIdHelper] ' rather than '[Class] '.
        Class<?> type = caller instanceof Class ? (Class<?>) caller : caller.getClass();
        return "[" + type.getSimpleName() + "] ";
    }
}
