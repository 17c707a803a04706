/*
 * Wraps one private SharedPreferences file. Getters return the stored value or the given default,
 * and each put or remove opens its own editor and commits it synchronously before returning.
 */
package com.ralvelix.umarksdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's saved values, in one preference file of the app.
 */
public class PreferenceUtils {
    private static final String PREFERENCE_NAME = "umark_sdk";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return preferences(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).commit();
    }

    /**
     * Reading a key that was stored as another type throws ClassCastException, so each key must
     * keep a single type.
     */
    public static int getInt(Context context, String key, int defValue) {
        return preferences(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return preferences(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).commit();
    }

    public static void remove(Context context, String key) {
        preferences(context).edit().remove(key).commit();
    }
}
