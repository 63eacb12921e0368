/*
 * Draws a bitmap centred on a geographic point and turned by its own heading plus the map
 * rotation. draw places the point the same way Marker does: Mercator pixels at the zoom level,
 * relative to the canvas and the view centre, scaled by density and rotated by the map rotation.
 * It stores a bitmap-sized hit box, relative to the view centre, which isInMarker tests.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

public class OrientationMarker implements OverlayItem {
    public GeoPoint geoPoint;
    private float rotation;
    private Bitmap bitmap = null;
    private final Paint paint;
    private Rect bounds = new Rect();


    public OrientationMarker(GeoPoint geoPoint, Bitmap bitmap) {
        super();
        this.geoPoint = geoPoint;
        this.bitmap = bitmap;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
    }

    /**
     * Set transparency value to Marker instance
     *
     * @param value range from 0 (fully transparent) to 255 (opaque)
     */
    public void setTransparency(int value) {
        // The alpha is kept on the paint used for every draw of this marker.
        paint.setAlpha(value);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }


    @Override
    public boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, Point canvasPosition, int x, int y, float mapRotation) {
        // Unlike Marker, draw returns true both when there is nothing to draw and when the bitmap
        // is culled.
        if (bitmap == null) {
            return true;
        }
        int pixelX = (int) (MercatorProjection.longitudeToPixelX(geoPoint.longitude, zoomLevel) - canvasPosition.x);
        int pixelY = (int) (MercatorProjection.latitudeToPixelY(geoPoint.latitude, zoomLevel) - canvasPosition.y);

        double scaleX = (pixelX - x) * ScreenDensity.density;
        double scaleY = (pixelY - y) * ScreenDensity.density;
        double distX = scaleX * Math.cos(-mapRotation / 180.0 * Math.PI) + scaleY * Math.sin(-mapRotation / 180.0 * Math.PI);
        double distY = scaleY * Math.cos(-mapRotation / 180.0 * Math.PI) - scaleX * Math.sin(-mapRotation / 180.0 * Math.PI);

        double cxRotated = x + distX;
        double cyRotated = y + distY;

        int drawPositionX = (int) cxRotated;
        int drawPositionY = (int) cyRotated;

        //设置包围盒
        bounds.left = (int) distX - bitmap.getWidth() / 2;
        bounds.top = (int) distY - bitmap.getHeight() / 2;
        bounds.right = (int) distX + bitmap.getWidth() / 2;
        bounds.bottom = (int) distY + bitmap.getHeight() / 2;
        // Example: with a 40 px wide bitmap, drawing is skipped once drawPositionX <= -40 or once
        // drawPositionX - 20 >= the canvas width. The same test applies vertically with the
        // bitmap's height.
        if (drawPositionX + bitmap.getWidth() <= 0 || drawPositionX - bitmap.getWidth() / 2 >= canvas.getWidth() || drawPositionY + bitmap.getHeight() <= 0 || drawPositionY - bitmap.getHeight() / 2 >= canvas.getHeight()) {
            return true;
        }

        Matrix matrix = new Matrix();
        // Turns the bitmap about its own centre first and then moves that centre to the draw
        // position. In the other order the rotation would swing the image around a different
        // point.
        matrix.setRotate(rotation + mapRotation, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        matrix.postTranslate(drawPositionX - bitmap.getWidth() / 2, drawPositionY - bitmap.getHeight() / 2);
        canvas.drawBitmap(bitmap, matrix, paint);
        return true;
    }

    /*
     * @param dx,dy		        触摸位置像素坐标
     * @return 		             是否在外接矩形框内
     */
    public boolean isInMarker(int dx, int dy) {
        // The coordinates must be relative to the view centre, like bounds. Points on the edges do
        // not count as a hit.
        if (dx > bounds.left && dx < bounds.right && dy > bounds.top && dy < bounds.bottom) {
            return true;
        }
        return false;
    }

    /**
     * Heading in degrees. It is added to the map rotation on the next draw.
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getRotation() {
        return rotation;
    }

    public synchronized void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public synchronized GeoPoint getGeoPoint() {
        return geoPoint;
    }
}
