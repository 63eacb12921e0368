/*
 * Static wrappers over the app's default SharedPreferences file: each getter fetches that file
 * from the passed Context and returns the stored value or the caller's default, and each setter
 * opens a fresh Editor, writes one key and applies it. No state is kept here, so every call goes
 * back through getPreferences. Because writes use apply(), the value is visible to later reads in
 * this process at once while the disk write finishes in the background.
 */
package com.calvaza.location.epathmap.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

public class PreferenceUtils {

    /**
     * Private so the class is only used through its static methods.
     */
    private PreferenceUtils() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(String name, String defValue, Context context) {
        return getPreferences(context).getString(name, defValue);
    }

    /**
     * The returned set belongs to SharedPreferences and should not be modified by callers; copy it
     * before changing it.
     */
    public static Set<String> getStringSet(String name, Set<String> defValue, Context context) {
        return getPreferences(context).getStringSet(name, defValue);
    }

    public static int getInt(String name, int defValue, Context context) {
        return getPreferences(context).getInt(name, defValue);
    }

    public static long getLong(String name, long defValue, Context context) {
        return getPreferences(context).getLong(name, defValue);
    }

    public static float getFloat(String name, float defValue, Context context) {
        return getPreferences(context).getFloat(name, defValue);
    }

    public static boolean getBoolean(String name, boolean defValue, Context context) {
        return getPreferences(context).getBoolean(name, defValue);
    }

    /**
     * Each call yields a new Editor, so edits made on separate calls are applied separately, not
     * as one batch.
     */
    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    public static void putString(String name, String value, Context context) {
        getEditor(context).putString(name, value).apply();
    }

    public static void putStringSet(String name, Set<String> value, Context context) {
        getEditor(context).putStringSet(name, value).apply();
    }

    public static void putInt(String name, int value, Context context) {
        getEditor(context).putInt(name, value).apply();
    }

    public static void putLong(String name, long value, Context context) {
        getEditor(context).putLong(name, value).apply();
    }

    public static void putFloat(String name, float value, Context context) {
        getEditor(context).putFloat(name, value).apply();
    }

    public static void putBoolean(String name, boolean value, Context context) {
        getEditor(context).putBoolean(name, value).apply();
    }

    public static void remove(String name, Context context) {
        getEditor(context).remove(name).apply();
    }

    /**
     * Removes every key in the default file, including keys not listed in PreferenceContract.
     */
    public static void clear(Context context) {
        getEditor(context).clear().apply();
    }
}
