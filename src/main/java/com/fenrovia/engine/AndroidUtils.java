/*
 * Tells whether the calling thread is the one running Android's main looper.
 */
package com.fenrovia.engine;

import android.os.Looper;

/**
 * Android helpers for the map view.
 */
final class AndroidUtils {
    private AndroidUtils() {
    }

    static boolean currentThreadIsUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
