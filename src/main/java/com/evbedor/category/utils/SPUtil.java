/*
 * Reads and writes one private preferences file named settings through the application context, so
 * it needs no Context from callers.
 */
package com.evbedor.category.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.evbedor.category.KekeApplication;

/**
 * 应用设置，存于 SharedPreferences
 */
public class SPUtil {

    private static SharedPreferences sp() {
        // Looked up on each call; Android keeps one shared instance per file name, so the lookup
        // is cheap.
        return KekeApplication.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static String get(String key, String defValue) {
        return sp().getString(key, defValue);
    }

    public static boolean get(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }

    /**
     * Same as the boolean get, under a name that reads better at call sites.
     */
    public static boolean getBoolean(String key, boolean defValue) {
        return get(key, defValue);
    }

    public static void put(String key, String value) {
        // apply writes to disk in the background, but reads in this process see the new value at
        // once.
        sp().edit().putString(key, value).apply();
    }
}
