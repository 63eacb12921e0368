package com.fenrovia.engine.overlay;

import android.graphics.Canvas;

import com.fenrovia.engine.MapView;
import com.fenrovia.engine.core.model.BoundingBox;

import java.util.List;

/**
 * Draws the static layers of a MapView: the JPG floor, then the map overlays (geometry, labels
 * and icons), then the other overlays (paths and routes). It draws them afresh in every draw,
 * with the view's bounding box, centre and rotation, so it keeps no buffer: start, interrupt,
 * onSizeChanged and redrawOverlays have nothing to do, and a post* change only asks the view to
 * draw again.
 */
public class OverlayController {
    private final MapView mapView;

    public OverlayController(MapView mapView) {
        this.mapView = mapView;
    }

    public void start() {
    }

    public void interrupt() {
    }

    public void onSizeChanged() {
    }

    public void redrawOverlays() {
    }

    public void postRotate(float angle) {
        mapView.invalidateOnUiThread();
    }

    public void postTranslate(float dx, float dy) {
        if (dx != 0 || dy != 0)
            mapView.invalidateOnUiThread();
    }

    public void postScale(float sx, float sy, float px, float py) {
        if (sx != 1 || sy != 1)
            mapView.invalidateOnUiThread();
    }

    public void draw(Canvas canvas) {
        BoundingBox boundingBox = mapView.getMapViewPosition().getBoundingBox();
        float zoomLevel = mapView.getMapViewPosition().getZoomLevel();
        int centerX = mapView.getWidth() / 2;
        int centerY = mapView.getHeight() / 2;
        float angle = mapView.getRotationAngle();

        Overlay jpgOverlay = mapView.getJPGOverlay();
        if (jpgOverlay != null)
            jpgOverlay.draw(boundingBox, zoomLevel, canvas, 1.0F, centerX, centerY, angle);
        drawAll(mapView.getMapOverlays(), boundingBox, zoomLevel, canvas, centerX, centerY, angle);
        drawAll(mapView.getOverlays(), boundingBox, zoomLevel, canvas, centerX, centerY, angle);
    }

    private static void drawAll(List<Overlay> overlays, BoundingBox boundingBox, float zoomLevel, Canvas canvas, int centerX, int centerY, float angle) {
        synchronized (overlays) {
            for (Overlay overlay : overlays) {
                overlay.draw(boundingBox, zoomLevel, canvas, 1.0F, centerX, centerY, angle);
            }
        }
    }
}
