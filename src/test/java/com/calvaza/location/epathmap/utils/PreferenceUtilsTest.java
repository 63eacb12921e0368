package com.calvaza.location.epathmap.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilsTest {

    @Test
    public void storedValuesReadBackAndRemovedKeysGiveTheDefault() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceUtils.putString(PreferenceContract.USER_MOBILE, "0912", context);
        PreferenceUtils.putInt(PreferenceContract.NOTIFICATIONTIME, 7, context);
        assertEquals("0912", PreferenceUtils.getString(PreferenceContract.USER_MOBILE, "", context));
        assertEquals(7, PreferenceUtils.getInt(PreferenceContract.NOTIFICATIONTIME, 0, context));
        PreferenceUtils.remove(PreferenceContract.USER_MOBILE, context);
        assertEquals("none", PreferenceUtils.getString(PreferenceContract.USER_MOBILE, "none", context));
    }
}
