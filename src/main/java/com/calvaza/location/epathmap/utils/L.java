package com.calvaza.location.epathmap.utils;

import android.util.Log;

/**
 * The SDK's log. A null message is logged as "null".
 */
public class L {

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
