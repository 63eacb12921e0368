/*
 * Interpolates the centre from where it was when animateTo was called to the target, using the
 * ease-out f·(2−f). It is timed with uptimeMillis and draws one frame every ZoomAnimator.FRAME ms.
 * animateTo captures the start, the target and the time, then posts this Runnable. Each run sets
 * the centre for the elapsed fraction and posts again until the fraction reaches 1.
 */
package com.fenrovia.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.fenrovia.engine.core.model.GeoPoint;

/**
 * Moves the centre of a MapView to a point in 300 ms on the UI thread, easing out. A null point
 * does nothing, and a NaN coordinate keeps its current value. Clearing animating or calling stop
 * ends the move where it is.
 */
class MoveAnimator implements Runnable {
    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Also the running flag that run checks. It is package-visible so other code can clear it and
     * halt the move.
     */
    boolean animating = false;
    private double startLatitude;
    private double startLongitude;
    private double targetLatitude;
    private double targetLongitude;
    private long startTime;

    MoveAnimator(MapView mapView) {
        this.mapView = mapView;
    }

    void animateTo(GeoPoint point) {
        if (point == null)
            return;
        GeoPoint center = mapView.getMapViewPosition().getCenter();
        double latitude = Double.isNaN(point.latitude) ? center.latitude : point.latitude;
        double longitude = Double.isNaN(point.longitude) ? center.longitude : point.longitude;
        // the same target again keeps the running move, so a target given on every tick is reached
        if (animating && latitude == targetLatitude && longitude == targetLongitude)
            return;
        // A new target starts from the current centre, so a redirected move carries on without a
        // jump.
        startLatitude = center.latitude;
        startLongitude = center.longitude;
        targetLatitude = latitude;
        targetLongitude = longitude;
        startTime = SystemClock.uptimeMillis();
        animating = true;
        // Removes any pending frame so that only one chain of frames runs.
        handler.removeCallbacks(this);
        handler.post(this);
    }

    void stop() {
        animating = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (!animating)
            return;
        // Shares its duration and frame delay with ZoomAnimator, so zoom, move and rotation all
        // take 300 ms.
        float fraction = Math.min(1.0F, (SystemClock.uptimeMillis() - startTime) / (float) ZoomAnimator.DURATION);
        // For example, 150 ms into 300 gives fraction 0.5 and eased 0.75, so the move is three
        // quarters done after half the time.
        double eased = fraction * (2 - fraction);
        mapView.getMapViewPosition().setCenter(new GeoPoint(startLatitude + (targetLatitude - startLatitude) * eased,
                startLongitude + (targetLongitude - startLongitude) * eased));
        // At fraction 1 eased is exactly 1, so the centre ends on the target.
        if (fraction < 1.0F)
            handler.postDelayed(this, ZoomAnimator.FRAME);
        else
            animating = false;
    }
}
