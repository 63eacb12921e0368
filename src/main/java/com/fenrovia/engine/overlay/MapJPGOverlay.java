/*
 * Holds one bitmap anchored between two geographic points and draws it on the map canvas. draw
 * projects geoOrigin and geoCorner to pixels through mMapView's projection, scales the bitmap so
 * its width spans the horizontal pixel distance between them, and then rotates it about the view
 * centre. loadJPGMap and clear recycle the bitmap they replace. toSaveBMP writes the current
 * bitmap to a file as JPEG. mMapView must be set before the first draw that has a bitmap.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.widget.ImageButton;

import com.fenrovia.engine.MapView;
import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;

import java.io.File;
import java.io.FileOutputStream;

public class MapJPGOverlay implements OverlayItem {

    public static int LOGLEVEL = 0;
    public static boolean WARN = false;
    public static boolean DEBUG = (LOGLEVEL > 0);
    public static final int DefaultRefreshPeriod = 100;
    public MapView mMapView = null;
    public ImageButton mLockButton = null;
    private Bitmap bitmap = null;
    private final Paint paint;
    private Point originPixel = new Point();
    private Point cornerPixel = new Point();

    GeoPoint geoOrigin = new GeoPoint(0, 0);
    GeoPoint geoCorner = new GeoPoint(0.01, 0.01);

    public boolean isLoadMap() {
        if (bitmap != null) {
            return true;
        }
        return false;
    }

    /**
     * Recycles the previous bitmap before keeping the new one, so callers must not draw or save
     * the old bitmap after this call.
     */
    public synchronized void loadJPGMap(final Bitmap bitmap) {
        if (this.bitmap != null) {
            this.bitmap.recycle();
        }
        this.bitmap = bitmap;
    }

    public MapJPGOverlay(Bitmap image) {
        bitmap = image;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
    }

    /**
     * Always encodes as JPEG at quality 100, whatever the file's extension. Returns false when
     * there is no bitmap or when opening or writing the file throws.
     */
    public boolean toSaveBMP(File file) {
        if (bitmap == null) {
            return false;
        }

        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public GeoPoint getBMPCenter() {
        if (bitmap == null) {
            return new GeoPoint(0, 0);
        } else {
            return new GeoPoint(-geoCorner.longitude / bitmap.getWidth()
                    * bitmap.getHeight() / 2, geoCorner.longitude / 2);
        }
    }

    /**
     * After this call, isLoadMap returns false and draw paints nothing until loadJPGMap supplies a
     * new bitmap.
     */
    public synchronized void clear() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;

    }


    /*
     * the bitmap is drawn to world-coordinates (relative to canvas position and
     * mapScale)
     */
    @Override
    public synchronized boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, com.fenrovia.engine.core.model.Point canvasPosition, int x, int y, float rotation) {
        if (bitmap == null) {
            return true;
        }

        // Dereferences mMapView, so it throws if the field was never set. The results go into the
        // reused originPixel and cornerPixel fields, which is one reason draw is synchronized.
        mMapView.getProjection().toPixels(geoOrigin, originPixel);
        mMapView.getProjection().toPixels(geoCorner, cornerPixel);

        // Offset of the origin from the view centre (x, y), multiplied by the screen density.
        double drawPositionX = (originPixel.x - x) * ScreenDensity.density;
        double drawPositionY = (originPixel.y - y) * ScreenDensity.density;
        Point cornerScaled = new Point();

        // Example: a span of 200 px between origin and corner at density 1.5, with a 600 px wide
        // bitmap, gives 300 / 600 = 0.5.
        float sizeScale = ((cornerPixel.x - originPixel.x) * ScreenDensity.density) / bitmap.getWidth();

        Matrix matrix = new Matrix();
        matrix.postScale(sizeScale, sizeScale);
        // Placed like every other item, from the view centre (x, y) on the view's own canvas, so
        // the bitmap centre shows at the view centre when the map is centred on it.
        matrix.postTranslate((int) drawPositionX + x, (int) drawPositionY + y);
        // Rotation is applied last and about the view centre, so scaling and translation happen in
        // unrotated screen space first.
        matrix.postRotate(rotation, x, y);
        canvas.drawBitmap(bitmap, matrix, paint);

        return true;
    }

}
