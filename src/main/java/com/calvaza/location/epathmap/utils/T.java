/*
 * Shows toasts through the single context held in EpathLocationSDK.context, which must be set
 * before any call here. One static Toast is kept and cancelled before each new one is shown, so
 * rapid calls replace the message on screen instead of queueing behind it. The int overloads pass
 * the value to Toast.makeText as a string resource id, and all four must run on a thread with a
 * Looper, usually the main thread.
 */
package com.calvaza.location.epathmap.utils;

import android.widget.Toast;

import com.calvaza.location.epathmap.EpathLocationSDK;

public class T {
    /**
     * Most recently shown toast, or null before the first call.
     */
    private static Toast toast;

    public static void showShort(int message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(EpathLocationSDK.context, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showShort(String message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(EpathLocationSDK.context, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showLong(int message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(EpathLocationSDK.context, message, Toast.LENGTH_LONG);
        toast.show();
    }

    public static void showLong(String message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(EpathLocationSDK.context, message, Toast.LENGTH_LONG);
        toast.show();
    }
}
