package com.fenrovia.engine.overlay;

import android.graphics.Path;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.Collection;
import java.util.Collections;

/**
 * A list of geo points that Polyline and Polygon draw. A null collection gives an empty chain.
 */
public class PolygonalChain {
    private final Collection<GeoPoint> geoPoints;

    public PolygonalChain(Collection<GeoPoint> geoPoints) {
        this.geoPoints = geoPoints == null ? Collections.<GeoPoint>emptyList() : geoPoints;
    }

    /**
     * Puts the screen position of (latitude, longitude) into out[offset] and out[offset + 1], in
     * the frame of OverlayItem. cos and sin are those of the rotation.
     */
    static void toScreen(double latitude, double longitude, float zoomLevel, Point canvasPosition, int x, int y,
                         double cos, double sin, float[] out, int offset) {
        double dx = (MercatorProjection.longitudeToPixelX(longitude, zoomLevel) - canvasPosition.x - x) * ScreenDensity.density;
        double dy = (MercatorProjection.latitudeToPixelY(latitude, zoomLevel) - canvasPosition.y - y) * ScreenDensity.density;
        out[offset] = (float) (x + dx * cos - dy * sin);
        out[offset + 1] = (float) (y + dx * sin + dy * cos);
    }

    /**
     * The screen positions of all points as x0, y0, x1, y1, ...
     */
    float[] getScreenPoints(float zoomLevel, Point canvasPosition, int x, int y, float rotation) {
        double cos = Math.cos(Math.toRadians(rotation));
        double sin = Math.sin(Math.toRadians(rotation));
        float[] points = new float[geoPoints.size() * 2];
        int i = 0;
        for (GeoPoint geoPoint : geoPoints) {
            toScreen(geoPoint.latitude, geoPoint.longitude, zoomLevel, canvasPosition, x, y, cos, sin, points, i);
            i += 2;
        }
        return points;
    }

    /**
     * Adds the screen points to the path as one figure, closed if asked.
     */
    static void addToPath(Path path, float[] points, boolean close) {
        if (points.length < 2)
            return;
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
        if (close)
            path.close();
    }
}
