/*
 * Converts between view pixels and geo points through absolute Mercator pixels at the view's
 * current zoom. fromPixels adds the offset to the centre's pixel and converts back; toPixels
 * subtracts the centre's pixel and adds half the view size. Each call reads the map position
 * again, so results follow pans and zooms, and no rotation is applied.
 */
package com.fenrovia.engine;

import android.graphics.Point;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.MapPosition;
import com.fenrovia.engine.core.util.MercatorProjection;

/**
 * The Projection of a MapView, at its current centre and zoom. The top-left corner of the map
 * frame is the centre's Mercator pixel less half the view's width and height.
 */
class ViewProjection implements Projection {
    private final MapView mapView;

    ViewProjection(MapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public GeoPoint fromPixels(int x, int y) {
        MapPosition position = mapView.getMapViewPosition().getMapPosition();
        GeoPoint center = position.geoPoint;
        float zoomLevel = position.zoomLevel;
        // getWidth() / 2 is integer division, so an odd width puts the centre half a pixel to the
        // left. For example, a width of 1081 gives 540.
        double pixelX = MercatorProjection.longitudeToPixelX(center.longitude, zoomLevel) - mapView.getWidth() / 2 + x;
        double pixelY = MercatorProjection.latitudeToPixelY(center.latitude, zoomLevel) - mapView.getHeight() / 2 + y;
        return new GeoPoint(MercatorProjection.pixelYToLatitude(pixelY, zoomLevel), MercatorProjection.pixelXToLongitude(pixelX, zoomLevel));
    }

    @Override
    public Point toPixels(GeoPoint in, Point out) {
        MapPosition position = mapView.getMapViewPosition().getMapPosition();
        GeoPoint center = position.geoPoint;
        float zoomLevel = position.zoomLevel;
        // For example, a point at the centre maps to (width/2, height/2), and a point 256 Mercator
        // pixels east of it maps 256 pixels to the right.
        double pixelX = MercatorProjection.longitudeToPixelX(in.longitude, zoomLevel)
                - MercatorProjection.longitudeToPixelX(center.longitude, zoomLevel) + mapView.getWidth() / 2;
        double pixelY = MercatorProjection.latitudeToPixelY(in.latitude, zoomLevel)
                - MercatorProjection.latitudeToPixelY(center.latitude, zoomLevel) + mapView.getHeight() / 2;
        if (out == null)
            out = new Point();
        // Rounded to the nearest pixel, so a round trip through fromPixels can be off by up to
        // half a pixel.
        out.set((int) Math.round(pixelX), (int) Math.round(pixelY));
        return out;
    }

    @Override
    public Point toPoint(GeoPoint in, Point out, float zoomLevel) {
        if (out == null)
            out = new Point();
        // Gives absolute pixels at the given zoom, not pixels relative to the view, so the result
        // depends on neither the centre nor the view size.
        out.set((int) Math.round(MercatorProjection.longitudeToPixelX(in.longitude, zoomLevel)),
                (int) Math.round(MercatorProjection.latitudeToPixelY(in.latitude, zoomLevel)));
        return out;
    }
}
