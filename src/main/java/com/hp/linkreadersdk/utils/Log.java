/*
 * Static pass-throughs to android.util.Log at debug, info, warning and error levels, each with the
 * same arguments.
 */
package com.hp.linkreadersdk.utils;

/**
 * The library's logging, over android.util.Log.
 */
public class Log {

    public static void d(String tag, String message, Throwable throwable) {
        android.util.Log.d(tag, message, throwable);
    }

    /**
     * Unlike the other levels, info takes no throwable.
     */
    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void w(String tag, String message, Throwable throwable) {
        android.util.Log.w(tag, message, throwable);
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }
}
