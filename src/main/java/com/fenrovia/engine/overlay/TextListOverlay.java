package com.fenrovia.engine.overlay;

import android.graphics.Canvas;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListOverlay that declutters its labels: a TextOverlay whose box overlaps a label already
 * drawn in this pass is skipped. Other items (icons) are drawn as they come.
 */
public class TextListOverlay extends ListOverlay {

    @Override
    public void draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, float scale, int centerX, int centerY, float angle) {
        Point canvasPosition = canvasPosition(boundingBox, zoomLevel);
        List<TextOverlay> drawnLabels = new ArrayList<TextOverlay>();
        List<OverlayItem> items = getOverlayItems();
        synchronized (items) {
            for (OverlayItem item : items) {
                if (item instanceof TextOverlay) {
                    TextOverlay label = (TextOverlay) item;
                    label.textOverlayList = drawnLabels;
                    if (label.draw(boundingBox, zoomLevel, canvas, canvasPosition, centerX, centerY, angle) && label.isDrawed())
                        drawnLabels.add(label);
                } else {
                    item.draw(boundingBox, zoomLevel, canvas, canvasPosition, centerX, centerY, angle);
                }
            }
        }
    }
}
