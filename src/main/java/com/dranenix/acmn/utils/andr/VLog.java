/*
 * Static pass-through to android.util.Log at the same levels. Each message goes through
 * String.valueOf, so a null message is logged as the text "null" rather than passed on as null.
 */
package com.dranenix.acmn.utils.andr;

import android.util.Log;

/**
 * Log wrapper around android.util.Log.
 */
public class VLog {
    private VLog() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, Throwable t) {
        // The throwable's toString becomes the message, and Log appends its stack trace.
        Log.d(tag, String.valueOf(t), t);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, Throwable t) {
        Log.w(tag, String.valueOf(t), t);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }
}
