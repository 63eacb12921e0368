/*
 * Holds the DURATION and FRAME timings that MoveAnimator and RotationAnimator also use. animateTo
 * records the current zoom, the target and the start time, sets mapView.animatingZoom and posts
 * this Runnable. Each run sets the eased zoom and posts again every FRAME ms until 300 ms have
 * passed. It then clears the flag and calls zoomFinishCallback once.
 */
package com.fenrovia.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Animates the zoom of a MapView to a target in 300 ms on the UI thread, easing out. MapView's
 * animatingZoom tells that it runs, and clearing it (as a pinch does) stops it. At the end the
 * view's zoomFinishCallback is told.
 */
class ZoomAnimator implements Runnable {
    static final long DURATION = 300L;
    /**
     * About 60 frames a second, so a 300 ms animation has about 19 frames.
     */
    static final long FRAME = 16L;

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private float startZoom;
    private float targetZoom;
    private long startTime;

    ZoomAnimator(MapView mapView) {
        this.mapView = mapView;
    }

    void animateTo(float zoomLevel) {
        // A new target given mid-animation starts from the zoom already reached.
        startZoom = mapView.getMapViewPosition().getZoomLevel();
        targetZoom = zoomLevel;
        startTime = SystemClock.uptimeMillis();
        mapView.animatingZoom = true;
        handler.removeCallbacks(this);
        handler.post(this);
    }

    /**
     * Keeps the last target even after the animation has ended or been stopped.
     */
    float getTargetZoom() {
        return targetZoom;
    }

    @Override
    public void run() {
        if (!mapView.animatingZoom)
            return;
        float fraction = Math.min(1.0F, (SystemClock.uptimeMillis() - startTime) / (float) DURATION);
        // For example, zooming from 15 to 17, at 150 ms the zoom is 15 + 2 * 0.75 = 16.5.
        mapView.getMapViewPosition().setZoomLevel(startZoom + (targetZoom - startZoom) * fraction * (2 - fraction));
        if (fraction < 1.0F) {
            handler.postDelayed(this, FRAME);
            return;
        }
        // When animatingZoom is cleared early, run returns above and this callback is never
        // reached.
        mapView.animatingZoom = false;
        if (mapView.zoomFinishCallback != null)
            mapView.zoomFinishCallback.onZoomFinish();
    }
}
