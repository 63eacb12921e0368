package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.Point;

/**
 * An open line through the points of a chain, drawn with one stroke paint.
 */
public class Polyline implements OverlayItem {
    private PolygonalChain polygonalChain;
    private final Paint paintStroke;

    public Polyline(PolygonalChain polygonalChain, Paint paintStroke) {
        this.polygonalChain = polygonalChain;
        this.paintStroke = paintStroke;
    }

    public synchronized void setPolygonalChain(PolygonalChain polygonalChain) {
        this.polygonalChain = polygonalChain;
    }

    /**
     * Strokes the line and returns its screen points, or null when there is no line to draw.
     */
    synchronized float[] drawLine(Canvas canvas, float zoomLevel, Point canvasPosition, int x, int y, float rotation) {
        float[] points = polygonalChain.getScreenPoints(zoomLevel, canvasPosition, x, y, rotation);
        if (points.length < 4)
            return null;
        Path path = new Path();
        PolygonalChain.addToPath(path, points, false);
        canvas.drawPath(path, paintStroke);
        return points;
    }

    @Override
    public boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, Point canvasPosition, int x, int y, float rotation) {
        return drawLine(canvas, zoomLevel, canvasPosition, x, y, rotation) != null;
    }
}
