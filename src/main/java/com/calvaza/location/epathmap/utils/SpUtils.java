/*
 * Typed accessors for individual settings, each pairing a PreferenceContract key with a
 * PreferenceUtils read or write. Search history and background JSON pass through
 * IpsUtils.encodeString on write and IpsUtils.decodeString on read, so these two keys must be
 * written only through their setters here for the getters to read them back. The other values are
 * stored as given, with "" or 0 returned when nothing was saved.
 */
package com.calvaza.location.epathmap.utils;

import android.content.Context;

public class SpUtils {
    public static String getSearchHistoryJson(Context context) {
        String searchHistory = PreferenceUtils.getString(PreferenceContract.KEY_SEARCH_HISTORY, "", context);
        return IpsUtils.decodeString(searchHistory);
    }

    public static void setSearchHistory(Context context, String str) {
        PreferenceUtils.putString(PreferenceContract.KEY_SEARCH_HISTORY, IpsUtils.encodeString(str), context);
    }

    /**
     * Writes the empty string directly, without IpsUtils.encodeString, which is also the default
     * getSearchHistoryJson reads when the key is absent.
     */
    public static void clearSearchHistory(Context context) {
        PreferenceUtils.putString(PreferenceContract.KEY_SEARCH_HISTORY, "", context);
    }

    public static void setBackGroundJson(Context context, String json) {
        PreferenceUtils.putString(PreferenceContract.KEY_BACKGROUND, IpsUtils.encodeString(json), context);
    }

    public static String getBackGroundJson(Context context) {
        String backgroundStr = PreferenceUtils.getString(PreferenceContract.KEY_BACKGROUND, "", context);
        return IpsUtils.decodeString(backgroundStr);
    }

    public static String getUserMobile(Context context) {
        return PreferenceUtils.getString(PreferenceContract.USER_MOBILE, "", context);
    }

    public static void setUserMobile(Context context, String mobile) {
        PreferenceUtils.putString(PreferenceContract.USER_MOBILE, mobile, context);
    }

    /**
     * Returns 0 until setGuideWhiteList has stored a value.
     */
    public static int getGuideWhiteList(Context context) {
        return PreferenceUtils.getInt(PreferenceContract.HAS_GUIDE_WHITELIST, 0, context);
    }

    public static void setGuideWhiteList(Context context, int version) {
        PreferenceUtils.putInt(PreferenceContract.HAS_GUIDE_WHITELIST, version, context);
    }

    public static int getNotificationTime(Context context) {
        return PreferenceUtils.getInt(PreferenceContract.NOTIFICATIONTIME, 0, context);
    }

    public static void setNotificationTime(Context context, int time) {
        PreferenceUtils.putInt(PreferenceContract.NOTIFICATIONTIME, time, context);
    }


    public static String getSearch_data(Context context) {
        return PreferenceUtils.getString(PreferenceContract.SEARCH_DATA, "", context);
    }

    public static void setSearch_data(Context context, String data) {
        PreferenceUtils.putString(PreferenceContract.SEARCH_DATA, data, context);
    }


    /**
     * The caller's tag is used as the preference key itself, so a tag equal to another key in the
     * default file reads that entry, and the matching setter overwrites it.
     */
    public static String getCarCheckDatas(Context context, String tag) {
        return PreferenceUtils.getString(tag, "", context);
    }

    public static void setCarCheckDatas(Context context, String data, String tag) {
        PreferenceUtils.putString(tag, data, context);
    }

}
