package com.fenrovia.engine;

import android.graphics.Point;

import com.fenrovia.engine.core.model.GeoPoint;

/**
 * Turns geo points into pixels of a map view and back.
 */
public interface Projection {
    /**
     * The geo point at (x, y) in the unrotated map frame: Mercator pixels at the current zoom,
     * from the view's top-left corner.
     */
    GeoPoint fromPixels(int x, int y);

    /**
     * The inverse of fromPixels. A null out makes a new point.
     */
    Point toPixels(GeoPoint in, Point out);

    /**
     * The absolute Mercator pixels of the point at the given zoom. A null out makes a new point.
     */
    Point toPoint(GeoPoint in, Point out, float zoomLevel);
}
