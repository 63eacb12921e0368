package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.Point;

import java.util.List;

/**
 * A closed area made of one or more chains. It is filled first and then outlined.
 */
public class Polygon implements OverlayItem {
    private final List<PolygonalChain> polygonalChains;
    private final Paint paintFill;
    private final Paint paintStroke;

    public Polygon(List<PolygonalChain> polygonalChains, Paint paintFill, Paint paintStroke) {
        this.polygonalChains = polygonalChains;
        this.paintFill = paintFill;
        this.paintStroke = paintStroke;
    }

    @Override
    public synchronized boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, Point canvasPosition, int x, int y, float rotation) {
        Path path = new Path();
        for (PolygonalChain chain : polygonalChains) {
            PolygonalChain.addToPath(path, chain.getScreenPoints(zoomLevel, canvasPosition, x, y, rotation), true);
        }
        if (path.isEmpty())
            return false;
        if (paintFill != null)
            canvas.drawPath(path, paintFill);
        if (paintStroke != null)
            canvas.drawPath(path, paintStroke);
        return true;
    }
}
