/*
 * Writes debug and error messages to the Android log under the single tag keke.
 */
package com.evbedor.category.utils;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "keke";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
