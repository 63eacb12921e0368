package com.fenrovia.engine.overlay;

import android.graphics.Canvas;

import com.fenrovia.engine.core.model.BoundingBox;

/**
 * A layer of the map view. It draws itself for the view's bounding box and zoom, turned by angle
 * degrees around the view centre (centerX, centerY).
 */
public interface Overlay {
    void draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, float scale, int centerX, int centerY, float angle);
}
