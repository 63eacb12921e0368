/*
 * Draws a Drawable at a geographic position. draw converts the point to Mercator pixels at the
 * zoom level and makes it relative to the canvas position and the view centre (x, y). It scales
 * that offset by screen density, rotates it by the map rotation and adds it back to the centre.
 * The drawable's own bounds act as the anchor around that point, so calling boundCenter or
 * boundCenterBottom beforehand decides which part of the image sits on the position. Each draw
 * also records a hit box in bounds, relative to the view centre, and isInMarker tests touch
 * offsets against it.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

public class Marker implements OverlayItem {

    private GeoPoint geoPoint;
    private Drawable drawable;
    private Rect bounds = new Rect();
    private int alpha = 255;

    /**
     * Binds the center of the {@link Drawable} to the origin.
     *
     * @param drawable the {@link Drawable} to bind.
     * @return the given Drawable, bound to his center point (the original Drawable is changed).
     */
    public static Drawable boundCenter(Drawable drawable) {
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        // Example: a 40x60 drawable gets bounds (-20, -30, 20, 30). With a width of 41, integer
        // division gives -20 and 20, so the bounds are one pixel narrower.
        drawable.setBounds(intrinsicWidth / -2, intrinsicHeight / -2, intrinsicWidth / 2,
                intrinsicHeight / 2);
        return drawable;
    }

    /**
     * Binds the point of the bottom-center edge of the {@link Drawable} to the origin.
     *
     * @param drawable the {@link Drawable} to bind.
     * @return the given Drawable, bound to the point of his bottom-center edge (the original Drawable is changed).
     */
    public static Drawable boundCenterBottom(Drawable drawable) {
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        // Example: a 40x60 drawable gets bounds (-20, -60, 20, 0), so the image sits above the
        // point with its bottom edge centred on it.
        drawable
                .setBounds(intrinsicWidth / -2, intrinsicHeight * -1, intrinsicWidth / 2, 0);
        return drawable;
    }

    private static boolean isInsideCanvas(Canvas canvas, float left, float top, float right,
                                          float bottom) {
        // Rejects only rectangles that lie wholly outside the canvas. A partly visible rectangle,
        // or one whose right edge is exactly 0, still counts as inside.
        if (right < 0 || left > canvas.getWidth() || bottom < 0 || top > canvas.getHeight()) {
            return false;
        }
        return true;
    }

    /**
     * Set transparency value to Marker instance
     *
     * @param value range from 0 (fully transparent) to 255 (opaque)
     */
    public void setTransparency(int value) {
        // The value is not clamped. It is stored here and applied to the drawable on the next
        // draw.
        alpha = value;
    }

    public Marker(GeoPoint geoPoint, Drawable drawable) {
        super();
        this.geoPoint = geoPoint;
        this.drawable = drawable;
    }

    @Override
    public synchronized boolean draw(BoundingBox boundingBox, float zoomLevel,
                                     Canvas canvas, Point canvasPosition, int x, int y, float rotation) {
        // Missing data is reported the same way as an off-screen marker, by returning false.
        if (geoPoint == null || drawable == null) {
            return false;
        }

        double latitude = geoPoint.latitude;
        int pixelX = (int) (MercatorProjection.longitudeToPixelX(geoPoint.longitude, zoomLevel) - canvasPosition.x);
        int pixelY = (int) (MercatorProjection.latitudeToPixelY(latitude, zoomLevel) - canvasPosition.y);

        double scaleX = (pixelX - x) * ScreenDensity.density;
        double scaleY = (pixelY - y) * ScreenDensity.density;
        // Rotates the offset by -rotation degrees. Example: rotation 90 with an offset of (10, 0)
        // gives distX = 10·cos(-90°) = 0 and distY = 0 - 10·sin(-90°) = 10.
        double distX = scaleX * Math.cos(-rotation / 180.0 * Math.PI) + scaleY * Math.sin(-rotation / 180.0 * Math.PI);
        double distY = scaleY * Math.cos(-rotation / 180.0 * Math.PI) - scaleX * Math.sin(-rotation / 180.0 * Math.PI);

        double positionX = x + distX;
        double positionY = y + distY;

        int dx = (int) positionX;
        int dy = (int) positionY;

        // The anchor bounds are saved because setBounds below temporarily overwrites them. They
        // are restored after drawing, so the next draw starts from the same anchor.
        Rect originalBounds = drawable.copyBounds();
        int left = originalBounds.left + dx;
        int top = originalBounds.top + dy;
        int right = originalBounds.right + dx;
        int bottom = originalBounds.bottom + dy;

        // The hit box leaves out x and y, so it is relative to the view centre. It is updated even
        // when the marker is then skipped as off-screen.
        bounds.left = (int) distX + originalBounds.left;
        bounds.top = (int) distY + originalBounds.top;
        bounds.right = (int) distX + originalBounds.right;
        bounds.bottom = (int) distY + originalBounds.bottom;

        if (!isInsideCanvas(canvas, left, top, right, bottom)) {
            return false;
        }

        // The alpha is set on the drawable on every draw, so any other user of the same Drawable
        // also sees it.
        drawable.setAlpha(alpha);

        drawable.setBounds(left, top, right, bottom);
        drawable.draw(canvas);
        drawable.setBounds(originalBounds);
        return true;
    }

    public boolean isInMarker(int offsetX, int offsetY) {
        // The inequalities are strict, so a touch exactly on an edge of the box is not a hit.
        if (offsetX > bounds.left && offsetX < bounds.right && offsetY > bounds.top && offsetY < bounds.bottom) {
            return true;
        }
        return false;
    }

    public synchronized Drawable getDrawable() {
        return drawable;
    }

    public synchronized GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public synchronized void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public synchronized void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }
}
