package com.lidroid.xutils.util;

import android.util.Log;

/**
 * Stand-in for xUtils' LogUtils (the package isn't served): only the call the app makes.
 */
public class LogUtils {

    public static void d(String msg) {
        Log.d("xUtils", msg);
    }
}
