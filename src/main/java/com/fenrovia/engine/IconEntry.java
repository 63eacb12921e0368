/*
 * Pairs a key with an icon pre-rendered to a fixed-size square bitmap, so entries can be kept
 * sorted and found by key alone.
 */
package com.fenrovia.engine;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * An entry of MapView's icon cache, ordered by key. The icon is scaled to a square of sizeDp dp,
 * 24 dp by default. A null drawable makes a search key.
 */
class IconEntry implements Comparable<IconEntry> {
    private static final int DEFAULT_SIZE_DP = 24;

    private final String key;
    private final Drawable drawable;

    IconEntry(String key, Drawable drawable) {
        this(key, drawable, DEFAULT_SIZE_DP);
    }

    IconEntry(String key, Drawable drawable, int sizeDp) {
        this.key = key;
        this.drawable = drawable == null ? null : scale(drawable, sizeDp);
    }

    private static Drawable scale(Drawable drawable, int sizeDp) {
        Resources resources = Resources.getSystem();
        // Converts dp to pixels with rounding, using the system display metrics: 24 dp at density
        // 1.33 gives 31.92 + 0.5, truncated to 32 px.
        int size = (int) (sizeDp * resources.getDisplayMetrics().density + 0.5F);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Sets the bounds on the caller's drawable, which keeps them afterwards.
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(bitmap));
        // No bitmap density, so the drawable's intrinsic size is exactly size pixels.
        bitmap.setDensity(Bitmap.DENSITY_NONE);
        return new BitmapDrawable(resources, bitmap);
    }

    Drawable getDrawable() {
        return drawable;
    }

    @Override
    public int compareTo(IconEntry other) {
        // Only the key is compared, so two entries with equal keys rank the same whatever their
        // icons; key must not be null.
        return key.compareTo(other.key);
    }
}
