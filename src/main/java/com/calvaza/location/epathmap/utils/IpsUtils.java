package com.calvaza.location.epathmap.utils;

import android.provider.Settings;
import android.util.Base64;

import com.calvaza.location.epathmap.EpathLocationSDK;

import java.nio.charset.StandardCharsets;

/**
 * The device id that background rows are stored under, and the encoding of stored preference
 * strings.
 */
public class IpsUtils {

    /**
     * The device's ANDROID_ID. Needs EpathLocationSDK.context.
     */
    public static String getDeviceID() {
        return Settings.Secure.getString(EpathLocationSDK.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Base64 of the UTF-8 bytes.
     */
    public static String encodeString(String str) {
        return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Reverses encodeString; "" gives "".
     */
    public static String decodeString(String str) {
        return new String(Base64.decode(str, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
