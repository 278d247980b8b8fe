/*
 * Thin wrappers over android.util.Log; debug and i use the fixed tag "sdk".
 */
package com.ralsavel.sdk.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "sdk";

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" instead of passing null to Log.
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
