package com.fenrovia.engine.overlay;

import android.graphics.Canvas;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An overlay that draws its items in list order. The list is synchronized, because Handler code
 * changes it while the view draws.
 */
public class ListOverlay implements Overlay {
    private final List<OverlayItem> overlayItems = Collections.synchronizedList(new ArrayList<OverlayItem>());

    public List<OverlayItem> getOverlayItems() {
        return overlayItems;
    }

    /**
     * The top-left corner of the box in Mercator pixels at the given zoom.
     */
    static Point canvasPosition(BoundingBox boundingBox, float zoomLevel) {
        return new Point(MercatorProjection.longitudeToPixelX(boundingBox.minLongitude, zoomLevel),
                MercatorProjection.latitudeToPixelY(boundingBox.maxLatitude, zoomLevel));
    }

    @Override
    public void draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, float scale, int centerX, int centerY, float angle) {
        Point canvasPosition = canvasPosition(boundingBox, zoomLevel);
        synchronized (overlayItems) {
            for (OverlayItem item : overlayItems) {
                item.draw(boundingBox, zoomLevel, canvas, canvasPosition, centerX, centerY, angle);
            }
        }
    }
}
