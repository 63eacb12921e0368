/*
 * Drives a self-rescheduling loop on the main looper. start posts this Runnable, each run calls
 * refresh and posts itself again, and stop clears running and removes the pending post so the loop
 * ends. refresh reads the fix from the view's SAILS engine, writes it into the view's marker,
 * accuracy circle, overlay list and camera, then redraws. A tick with no fix or a NaN position
 * changes nothing.
 */
package com.fenrovia.engine;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.fenrovia.engine.core.model.GeoPoint;

/**
 * Keeps a SAILSMapView up to date with the engine's fix, every 100 ms on the UI thread while
 * started. Each tick with a fix moves the locator and its accuracy circle to the user, turns the
 * heading bitmap with the user's heading, shows the locator only on the user's floor (loading
 * that floor first with AUTO_FLOOR_SWITCH), and in LOCATION_CENTER_LOCK moves the map to the user;
 * with FOLLOW_PHONE_HEADING too, it turns the map against the heading (the route-following map
 * rotation while traceAngleLocked) and puts the user below the centre.
 */
class MapRefresher implements Runnable {
    /**
     * Delay in milliseconds from the end of one tick to the next, so the real period is this plus
     * the time the tick takes.
     */
    static final long PERIOD = 100L;

    private final SAILSMapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running = false;

    MapRefresher(SAILSMapView mapView) {
        this.mapView = mapView;
    }

    void start() {
        running = true;
        // Removing first leaves only one pending post when start is called twice. Without it, each
        // call would add another loop.
        handler.removeCallbacks(this);
        handler.post(this);
    }

    void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // Ends a post that was already queued when stop ran.
        if (!running)
            return;
        refresh();
        handler.postDelayed(this, PERIOD);
    }

    /**
     * Runs one tick now.
     */
    void refresh() {
        SAILS sails = mapView.sailsEngine;
        if (sails == null || !sails.isLocationFix())
            return;
        double latitude = sails.getProcessLatitude();
        double longitude = sails.getProcessLongitude();
        if (Double.isNaN(latitude) || Double.isNaN(longitude))
            return;
        GeoPoint position = new GeoPoint(latitude, longitude);

        // Falls back to markerBitmap with rotation 0 when the engine has no heading or no heading
        // bitmap is set.
        boolean headingAvailable = sails.isHeadingAvailable() && mapView.headingBitmap != null;
        Bitmap bitmap = headingAvailable ? mapView.headingBitmap : mapView.markerBitmap;
        mapView.orientationMarker.setGeoPoint(position);
        mapView.orientationMarker.setBitmap(bitmap);
        mapView.orientationMarker.setRotation(headingAvailable ? (float) sails.getUserHeading() : 0.0F);
        if (mapView.locatorCircle != null) {
            mapView.locatorCircle.setGeoPoint(position);
            mapView.locatorCircle.setRadius((float) sails.getAccuracy());
        }

        // The locator shows only while the map shows the user's floor. When it does not,
        // AUTO_FLOOR_SWITCH may load that floor, and the result of loadCurrentLocationFloorMap
        // decides.
        boolean onUserFloor = sails.getFloor().equals(mapView.currentFloor);
        if (!onUserFloor && (mapView.mode & SAILSMapView.AUTO_FLOOR_SWITCH) != 0)
            onUserFloor = mapView.loadCurrentLocationFloorMap();
        if (onUserFloor) {
            // Checked before adding, so the overlay is in the list at most once across ticks.
            if (!mapView.getDynamicOverlays().contains(mapView.dynamicOverlay))
                mapView.getDynamicOverlays().add(mapView.dynamicOverlay);
        } else {
            mapView.getDynamicOverlays().remove(mapView.dynamicOverlay);
        }

        // isInMap keeps the camera from following a position outside the map.
        if (onUserFloor && (mapView.mode & SAILSMapView.LOCATION_CENTER_LOCK) != 0 && mapView.isInMap(position)) {
            if ((mapView.mode & SAILSMapView.FOLLOW_PHONE_HEADING) != 0) {
                // With traceAngleLocked set, the engine's map rotation is used instead of the raw
                // user heading.
                double mapRotation = mapView.traceAngleLocked ? sails.getMapViewRotation() : sails.getUserHeading();
                mapView.setAnimationMoveMapTo(mapView.rotateGeoPoint(position, mapRotation));
                mapView.setAnimatingToRotationAngle((float) -mapRotation);
            } else {
                mapView.setAnimationMoveMapTo(position);
            }
        }
        mapView.redraw();
    }
}
