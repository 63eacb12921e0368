package com.fenrovia.engine.overlay;

import android.graphics.Canvas;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.Point;

/**
 * One thing drawn by a ListOverlay. canvasPosition is the view's top-left corner in Mercator
 * pixels at zoomLevel. A point p is drawn at (x, y) + R(rotation)·density·(px(p) − canvasPosition
 * − (x, y)), where (x, y) is the view centre. Returns whether the item was drawn.
 */
public interface OverlayItem {
    boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, Point canvasPosition, int x, int y, float rotation);
}
