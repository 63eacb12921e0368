/*
 * animateTo records the view's current rotationAngle as the start and posts this Runnable. Each
 * run sets rotationAngle for the elapsed fraction with the f·(2−f) ease, applies it to the overlay
 * controller, redraws and tells viewChangedCallback. It then posts again after ZoomAnimator.FRAME
 * until the fraction reaches 1.
 */
package com.fenrovia.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Turns a MapView to an angle in 300 ms on the UI thread, easing out. MapView picks the short
 * way before it starts this. Clearing animating (as setRotationAngle and a pinch do) stops it.
 */
class RotationAnimator implements Runnable {
    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    boolean animating = false;
    private float startAngle;
    private float targetAngle;
    private long startTime;

    RotationAnimator(MapView mapView) {
        this.mapView = mapView;
    }

    void animateTo(float angle) {
        // the same target again keeps the running turn, so an angle given on every tick is reached
        if (animating && angle == targetAngle)
            return;
        // Starts from the angle already reached, so a new target given mid-turn continues
        // smoothly.
        startAngle = mapView.rotationAngle;
        targetAngle = angle;
        startTime = SystemClock.uptimeMillis();
        animating = true;
        handler.removeCallbacks(this);
        handler.post(this);
    }

    @Override
    public void run() {
        if (!animating)
            return;
        float fraction = Math.min(1.0F, (SystemClock.uptimeMillis() - startTime) / (float) ZoomAnimator.DURATION);
        // For example, turning from 0 to -90, the angle is -67.5 at 150 ms and exactly -90 at 300
        // ms.
        mapView.rotationAngle = startAngle + (targetAngle - startAngle) * fraction * (2 - fraction);
        mapView.getOverlayController().postRotate(mapView.rotationAngle);
        mapView.redraw();
        // The callback is told on every frame, not only at the end.
        if (mapView.viewChangedCallback != null)
            mapView.viewChangedCallback.OnRotationAngleChanged();
        if (fraction < 1.0F)
            handler.postDelayed(this, ZoomAnimator.FRAME);
        else
            animating = false;
    }
}
