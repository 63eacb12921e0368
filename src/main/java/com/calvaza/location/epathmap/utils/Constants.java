package com.calvaza.location.epathmap.utils;

import android.content.Context;

/**
 * Facts about the app the SDK runs in.
 */
public class Constants {

    /**
     * The application's label, as the launcher shows it.
     */
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
