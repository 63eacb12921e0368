package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

/**
 * A circle around a geo point with its radius in metres, such as the accuracy circle of the
 * locator. It is filled and then outlined; either paint may be null.
 */
public class Circle implements OverlayItem {
    private GeoPoint geoPoint;
    private float radius;
    private final Paint paintFill;
    private final Paint paintStroke;

    public Circle(GeoPoint geoPoint, float radius, Paint paintFill, Paint paintStroke) {
        this.geoPoint = geoPoint;
        this.radius = radius;
        this.paintFill = paintFill;
        this.paintStroke = paintStroke;
    }

    public synchronized void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public synchronized void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    public synchronized boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, Point canvasPosition, int x, int y, float rotation) {
        if (geoPoint == null)
            return false;
        float[] center = new float[2];
        PolygonalChain.toScreen(geoPoint.latitude, geoPoint.longitude, zoomLevel, canvasPosition, x, y,
                Math.cos(Math.toRadians(rotation)), Math.sin(Math.toRadians(rotation)), center, 0);
        // metres to map pixels at this latitude and zoom, then to screen pixels
        float radiusPixels = (float) (radius / MercatorProjection.calculateGroundResolution(geoPoint.latitude, zoomLevel) * ScreenDensity.density);
        if (paintFill != null)
            canvas.drawCircle(center[0], center[1], radiusPixels, paintFill);
        if (paintStroke != null)
            canvas.drawCircle(center[0], center[1], radiusPixels, paintStroke);
        return true;
    }
}
