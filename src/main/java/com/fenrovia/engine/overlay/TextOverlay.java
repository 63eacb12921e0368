/*
 * Draws a multi-line text label anchored at a geographic point on the map canvas. draw projects
 * the point to pixels at the zoom level, scales its offset from the view centre by screen density
 * and rotates it. The lines, split on " - ", are laid out once per text change. The label is
 * skipped when its box falls outside the canvas or overlaps the collision box of any overlay in
 * textOverlayList, and drawed records whether it was painted. Stroke lines are painted before fill
 * lines.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.List;

public class TextOverlay implements OverlayItem {
    /**
     * Set by draw: true only when the label was actually painted on the most recent pass.
     */
    private boolean drawed = false;
    /**
     * True until the first draw after construction or setText; the split lines and textBounds are
     * cached until then.
     */
    private boolean needsLayout = true;
    /**
     * Screen-space box that other labels test against; it is updated on every draw that passes the
     * null checks, including off-screen ones.
     */
    private Rect collisionRect = new Rect();
    private GeoPoint geoPoint;
    private Paint paintFill, paintStroke;
    private float radius;
    private Rect textBounds = new Rect();
    private String text;
    private String[] lines;
    /**
     * Extra pixels between consecutive lines.
     */
    private double lineSpacing = 5;

    /**
     * Labels this one must not overlap; null means no collision test.
     */
    public List<TextOverlay> textOverlayList = null;

    private static void checkRadius(float radius) {
        if (radius < 0) {
            throw new IllegalArgumentException("radius must not be negative: " + radius);
        }
    }

    /**
     * Converts meters to pixels at the given latitude and zoom by dividing by the Mercator ground
     * resolution in meters per pixel.
     */
    private static double metersToPixels(double latitude, float radius, float zoomLevel) {
        double groundResolution = MercatorProjection.calculateGroundResolution(latitude, zoomLevel);
        return radius / groundResolution;
    }

    public TextOverlay(GeoPoint geoPoint, String text, Paint paintFill, Paint paintStroke) {
        this.geoPoint = geoPoint;
        this.text = text;
        this.paintFill = paintFill;
        this.paintStroke = paintStroke;
    }

    /**
     * True when the box touches the canvas at all; edges are inclusive, so a box whose right edge
     * is exactly 0 counts as inside.
     */
    private static boolean isInsideCanvas(Canvas canvas, float left, float top, float right, float bottom) {
        if (right >= 0 && left <= canvas.getWidth() && bottom >= 0 && top <= canvas.getHeight()) {
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean draw(BoundingBox viewportBox, float zoomLevel, Canvas canvas, Point topLeft, int centerX, int centerY, float rotation) {
        boolean isVisible = true;
        // Needs a point and at least one paint; otherwise nothing is drawn and false is returned.
        if (geoPoint == null || (paintStroke == null && paintFill == null)) {
            return false;
        }

        double latitude = geoPoint.latitude;

        float x = (float) (MercatorProjection.longitudeToPixelX(geoPoint.longitude, zoomLevel) - topLeft.x);
        float y = (float) (MercatorProjection.latitudeToPixelY(latitude, zoomLevel) - topLeft.y);
        // rotate the scaled offset from (centerX, centerY) by the rotation
        double dx = (x - centerX) * ScreenDensity.density;
        double dy = (y - centerY) * ScreenDensity.density;

        // Example: rotation 90 gives cos 0 and sin(-π/2) = -1, so screenX = centerX - dy and
        // screenY = centerY + dx.
        int screenX = (int) (centerX + (dx * Math.cos(-rotation / 180.0 * Math.PI) + dy * Math.sin(-rotation / 180.0 * Math.PI)));
        int screenY = (int) (centerY + (dy * Math.cos(-rotation / 180.0 * Math.PI) - dx * Math.sin(-rotation / 180.0 * Math.PI)));

        // Measures the line with the most characters using the stroke paint if present, else the
        // fill paint, then grows the box vertically for all lines and by 20 px on the right.
        // Example: height 20, 3 lines, spacing 5 grows each side by (20 + 2.5) * 3 / 2 = 33.75
        // before truncation to int.
        if (needsLayout) {
            lines = text.split(" - ");
            String tempLargestString = "";
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].length() > tempLargestString.length()) {
                    tempLargestString = lines[i];
                }
            }

            if (this.paintStroke != null) {
                this.paintStroke.getTextBounds(tempLargestString, 0, tempLargestString.length(), this.textBounds);
            } else if (this.paintFill != null) {
                this.paintFill.getTextBounds(tempLargestString, 0, tempLargestString.length(), this.textBounds);
            }
            int heightMax = this.textBounds.height();
            this.textBounds.bottom = (int) (this.textBounds.bottom + (heightMax+lineSpacing/2.0)*lines.length/2.0);
            this.textBounds.top = (int) (this.textBounds.top - (heightMax+lineSpacing/2.0)*lines.length/2.0);
            this.textBounds.right += 20;
            needsLayout = false;
        }

        this.collisionRect = new Rect(this.textBounds);
        // Centres the box horizontally on screenX and vertically on screenY.
        this.collisionRect.offset(screenX - this.textBounds.width() / 2, screenY - this.textBounds.centerY());
        isVisible = isInsideCanvas(canvas, collisionRect.left, collisionRect.top, collisionRect.right, collisionRect.bottom);
        if(!isVisible) return false;

        this.drawed = true;
        // Overlap with any listed label's collision box hides this one, but draw still returns
        // true.
        if(textOverlayList != null){
            for(TextOverlay textOverlay: textOverlayList){
                // Intersects a copy because Rect.intersect changes the rect it is called on.
                if(new Rect(this.collisionRect).intersect(textOverlay.collisionRect)) {
                    this.drawed = false;
                    break;
                }
            }
        }

        if (this.drawed) {
            if (this.paintStroke != null) {
                // Subtracting (descent + ascent) / 2 centers the text vertically on screenY. Stroke is
                // drawn before fill so the fill sits on top.
                double startY = screenY - (paintStroke.descent() + paintStroke.ascent()) / 2.0f;
                // Shifts the first baseline up by half the height of the extra lines so the block
                // is centred; each line advances by descent - ascent + lineSpacing.
                double offsetHeight = (lines.length - 1) * (paintStroke.descent() - paintStroke.ascent() + lineSpacing) / 2.0;
                startY = startY - offsetHeight;
                for (int i = 0; i < lines.length; i++) {
                    canvas.drawText(lines[i], screenX, (float) (startY + i * (paintStroke.descent() - paintStroke.ascent() + lineSpacing)), paintStroke);
                }
            }
            if (this.paintFill != null) {
                // Same centring as the stroke pass, measured with the fill paint's metrics.
                double startY = screenY - (paintFill.descent() + paintFill.ascent()) / 2.0f;
                double offsetHeight = (lines.length - 1) * (paintFill.descent() - paintFill.ascent() + lineSpacing) / 2.0;
                startY = startY - offsetHeight;
                for (int i = 0; i < lines.length; i++) {
                    canvas.drawText(lines[i], screenX, (float) (startY + i * (paintFill.descent() - paintFill.ascent() + lineSpacing)), paintFill);
                }
            }
        }

        return true;
    }

    public synchronized GeoPoint getGeoPoint() {
        return this.geoPoint;
    }

    public synchronized Paint getPaintFill() {
        return this.paintFill;
    }

    public synchronized Paint getPaintStroke() {
        return this.paintStroke;
    }

    public synchronized float getRadius() {
        return this.radius;
    }

    public synchronized void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public synchronized void setPaintFill(Paint paintFill) {
        this.paintFill = paintFill;
    }

    public synchronized void setPaintStroke(Paint paintStroke) {
        this.paintStroke = paintStroke;
    }

    /**
     * The next draw redoes line splitting and bounds for the new text.
     */
    public synchronized void setText(String text) {
        this.text = text;
        needsLayout = true;
    }

    public boolean isDrawed() {
        return drawed;
    }
}
