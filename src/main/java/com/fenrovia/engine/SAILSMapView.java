/*
 * Extends the base map view so that it draws a SAILS engine's floors, its located position, a goal
 * marker and a route line. setSAILSEngine has to come first: it links the engine back to this
 * view, creates the routing manager and sets the shared screen density. loadFloorMap then picks a
 * vector or JPG map for the chosen floor, and the click, long-click, move and zoom callbacks turn
 * screen input into region lists and mode changes. All behaviour hangs on the mode bit set and on
 * currentFloor. onPause and onResume stop and restart the engine and routing as a pair.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.MapPosition;
import com.fenrovia.engine.overlay.Circle;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.MapJPGOverlay;
import com.fenrovia.engine.overlay.Marker;
import com.fenrovia.engine.overlay.OrientationMarker;
import com.fenrovia.engine.overlay.PolygonalChain;
import com.fenrovia.engine.overlay.Polyline;
import com.fenrovia.engine.overlay.ScreenDensity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Three overlay lists are registered in the constructor: pathOverlay with the normal overlays, and
 * dynamicOverlay and markerOverlay with the dynamic overlays.
 */
public class SAILSMapView extends MapView implements Serializable {
    final Context context;
    /**
     * Both marker managers get this view at construction; loadFloorMap asks them to refresh for
     * each new floor.
     */
    private MarkerManager markerManager = new MarkerManager(this);
    /**
     * Stays null until setSAILSEngine runs, so getRoutingManager returns null before that.
     */
    private PathRoutingManager routingManager = null;
    private PinMarkerManager pinMarkerManager = new PinMarkerManager(this);
    SAILS sailsEngine = null;
    OrientationMarker orientationMarker = new OrientationMarker(new GeoPoint(0, 0), null);//定位点
    /**
     * Set by setLocationMarker, already scaled from the given size to pixels.
     */
    Bitmap markerBitmap = null;
    Bitmap headingBitmap = null;
    /**
     * Holds locatorCircle and orientationMarker; setLocatorMarkerVisible adds them and removes
     * them.
     */
    ListOverlay dynamicOverlay = new ListOverlay();
    /**
     * Holds the single goal marker made by updateGoalMarker.
     */
    private ListOverlay markerOverlay = new ListOverlay();
    /**
     * Holds pathPolyline, which setFeedPathListCallBack replaces.
     */
    private ListOverlay pathOverlay = new ListOverlay();
    private List<SAILS.GeoNode> geoNodes = new ArrayList<>();

    private Paint feedPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fill paint for the locator circle, translucent by default. A paint passed to
     * setLocationMarker only affects circles created after it, because setLocatorMarkerVisible
     * builds a new circle with the paint in effect at that moment.
     */
    private Paint locatorPaint;
    private Polyline pathPolyline;
    private Marker goalMarker;
    /**
     * Created again each time setLocatorMarkerVisible(true) re-adds the marker, so this reference
     * can point to a circle that has been removed.
     */
    Circle locatorCircle;
    /**
     * One overlay object serves every JPG floor; loadFloorMap clears its old bitmap before it
     * loads a new one.
     */
    MapJPGOverlay jpgMapOverlay = new MapJPGOverlay(null);

    /**
     * Bit set made from the flags below. For example, LOCATION_CENTER_LOCK | FOLLOW_PHONE_HEADING
     * = 3 means the map stays centred on the location and turns with the phone heading.
     */
    int mode;
    /**
     * The values are distinct powers of two, so they can be OR-ed into mode and tested with AND.
     */
    public static int GENERAL = 0;
    public static int LOCATION_CENTER_LOCK = 1;
    public static int FOLLOW_PHONE_HEADING = 2;
    public static int AUTO_FLOOR_SWITCH = 4;
    public static int ALWAYS_LOCK_MAP = 8;
    boolean traceAngleLocked = false;
    /**
     * loadFloorMap turns the base-map mask on for every floor whose name differs from this one.
     */
    private String baseMapFloorName = "1";
    /**
     * Fraction of the view height, in density-independent units, by which rotateGeoPoint moves the
     * map centre so that the located point sits below the middle of the screen.
     */
    private double navigationYOffsetRatio = 0.28;

    SAILSMapView.OnMoveListener moveListener = null;
    SAILSMapView.OnModeChangedListener modeChangedListener = null;
    SAILSMapView.OnZoomChangedListener zoomChangedListener = null;
    SAILSMapView.OnRegionClickListener regionClickListener = null;
    SAILSMapView.OnRegionLongClickListener regionLongClickListener = null;
    SAILSMapView.OnClickNothingListener clickNothingListener = null;
    SAILSMapView.OnFloorChangedListener floorChangedListener = null;
    SAILSMapView.OnMapClickListener mapClickListener = null;

    /**
     * An empty string means no floor has been loaded yet; getCurrentBrowseFloorName reports that
     * as null.
     */
    String currentFloor = "";
    private int maxLevel = Integer.MAX_VALUE;
    /**
     * One-shot flag. loadFloorMap resets it as soon as it takes the JPG branch.
     */
    private boolean useJpgFormat = false;
    SAILSMapView.OnFeedPathListCallBack feedPathCallback = null;
    /**
     * Updates the locator; setLocatorMarkerVisible starts and stops it, and setMode and zoom
     * callbacks ask it to refresh.
     */
    MapRefresher refresher = new MapRefresher(this);
    /**
     * Set in onPause from the engine's running state; read by onResume and by onSaveInstanceState.
     */
    private boolean engineWasStarted = false;
    /**
     * Records whether routing was enabled when the view paused, so onResume can turn it back on.
     */
    private boolean resumeNavigation = false;

    /**
     * Must run before loadFloorMap, loadCurrentLocationFloorMap or setAutoRefreshLocation, because
     * loadCurrentLocationFloorMap and setAutoRefreshLocation use the engine without a null check.
     */
    public void setSAILSEngine(SAILS sailsEngine) {
        this.sailsEngine = sailsEngine;
        // An engine that is already tied to a view keeps that link.
        if (this.sailsEngine.mapView == null) {
            this.sailsEngine.mapView = this;
        }
        // Created only once, so a later engine keeps the first routing manager.
        if (routingManager == null) {
            routingManager = new PathRoutingManager(SAILSMapView.this);
        }
        // Static shared value that rotateGeoPoint divides by; it has to be set before
        // navigation-mode recentering.
        ScreenDensity.density = this.getResources().getDisplayMetrics().density;
    }

    /**
     * Takes effect on the next loadFloorMap, where the mask flag is computed again.
     */
    public void setBaseMapFloorName(@NonNull String baseMapFloorName) {
        this.baseMapFloorName = baseMapFloorName;
    }

    /**
     * Only used by rotateGeoPoint, which only shifts the centre when both center lock and heading
     * follow are set.
     */
    public void setNavigationModeYOffsetHeightRatio(double ratio) {
        navigationYOffsetRatio = ratio;
    }

    public SAILSMapView(Context context) {
        this(context, null);
    }

    /**
     * Registers the overlays and the JPG overlay, and sets up the default locator paint: light
     * blue with alpha 40 of 255. When a zoom finishes, ZoomRotationRefresher calls
     * refreshRotation.
     */
    public SAILSMapView(final Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        this.getOverlays().add(pathOverlay);
        this.getDynamicOverlays().add(dynamicOverlay);
        this.getDynamicOverlays().add(markerOverlay);

        this.setJPGOverlay(jpgMapOverlay);
        // Gives the JPG overlay a reference back to this view.
        jpgMapOverlay.mMapView = this;

        this.locatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.locatorPaint.setStyle(Paint.Style.FILL);
        this.locatorPaint.setColor(Color.rgb(53, 179, 229));
        this.locatorPaint.setAlpha(40);
        this.locatorPaint.setStrokeWidth(5);
        this.locatorPaint.setStrokeJoin(Paint.Join.ROUND);
        this.traceAngleLocked = true;
        this.zoomFinishCallback = new ZoomRotationRefresher(this);
    }

    public boolean isCenterLock() {
        if ((mode & LOCATION_CENTER_LOCK) != 0)
            return true;
        return false;
    }

    /**
     * Unlike setMode, this notifies the listener even when the bit did not change, and it does not
     * refresh the view.
     */
    public void setCenterLock(boolean enable) {
        if (enable) {
            this.mode |= LOCATION_CENTER_LOCK;
            if (modeChangedListener != null)
                modeChangedListener.onModeChanged(mode);
        } else {
            this.mode &= (~LOCATION_CENTER_LOCK);
            if (modeChangedListener != null)
                modeChangedListener.onModeChanged(mode);
        }
    }

    public int getMode() {
        return this.mode;
    }

    /**
     * Does nothing if the mode is unchanged. Center lock without heading follow turns the map back
     * to rotation 0: mode 1 resets the angle, mode 3 does not. After that the refresher runs, and
     * then the listener is called.
     */
    public void setMode(int mode) {
        if (this.mode != mode) {
            this.mode = mode;
            if ((this.mode & SAILSMapView.LOCATION_CENTER_LOCK) == SAILSMapView.LOCATION_CENTER_LOCK &&
                    (this.mode & SAILSMapView.FOLLOW_PHONE_HEADING) != SAILSMapView.FOLLOW_PHONE_HEADING) {
                this.setAnimatingToRotationAngle(0);
            }
            refresher.refresh();
            if (modeChangedListener != null)
                modeChangedListener.onModeChanged(this.mode);
        }
    }

    /**
     * Returns null until some floor has been loaded.
     */
    public String getCurrentBrowseFloorName() {
        if (!this.currentFloor.equals(""))
            return this.currentFloor;
        return null;
    }

    @Override
    public MapViewPosition getMapViewPosition() {
        return super.getMapViewPosition();
    }

    public PinMarkerManager getPinMarkerManager() {
        return pinMarkerManager;
    }

    public MarkerManager getMarkerManager() {
        return markerManager;
    }

    public PathRoutingManager getRoutingManager() {
        return routingManager;
    }

    /**
     * True only when there is an engine and its floor is the floor being shown.
     */
    public boolean isInLocationFloor() {
        if (this.sailsEngine == null)
            return false;
        if (this.sailsEngine.getFloor().equals(this.currentFloor))
            return true;
        return false;
    }

    /**
     * An id of 0 keeps the current bitmap. bitmapSize is in density-independent units and is
     * turned into pixels by scaleBitmap. Each call ends by showing the locator and starting the
     * refresher.
     */
    public void setLocationMarker(int bitmapId, int headingBitmapId, Paint circlePaint, int bitmapSize) {
        if (bitmapId != 0)
            markerBitmap = scaleBitmap(decodeRawResource(this.context, bitmapId), bitmapSize);
        if (headingBitmapId != 0)
            headingBitmap = scaleBitmap(decodeRawResource(this.context, headingBitmapId), bitmapSize);
        if (circlePaint != null) {
            this.locatorPaint = circlePaint;
        }
        this.setLocatorMarkerVisible(true);
    }

    /**
     * Creates the goal marker on the first call and updates that same marker afterwards, so
     * markerOverlay never holds more than one. The drawable is anchored bottom-centre at the
     * goal's latitude and longitude.
     */
    void updateGoalMarker(int bitmapId, SAILS.GeoNode goal) {
        Drawable drawable = this.context.getResources().getDrawable(bitmapId);
        if (goalMarker == null) {
            this.goalMarker = new Marker(new GeoPoint(goal.latitude, goal.longitude), Marker.boundCenterBottom(drawable));
            markerOverlay.getOverlayItems().add(this.goalMarker);
        } else {
            this.goalMarker.setDrawable(Marker.boundCenterBottom(drawable));
            this.goalMarker.setGeoPoint(new GeoPoint(goal.latitude, goal.longitude));
        }
    }

    /**
     * Hiding stops the refresher and removes the circle and the marker, but only if the marker is
     * present. Showing puts dynamicOverlay back if it has been taken off the dynamic list, adds a
     * new zero-radius circle and the marker only when the marker is missing, and starts the
     * refresher on every call.
     */
    public void setLocatorMarkerVisible(boolean visible) {
        if (!visible) {
            this.refresher.stop();
            if (dynamicOverlay.getOverlayItems().indexOf(orientationMarker) >= 0) {
                dynamicOverlay.getOverlayItems().remove(orientationMarker);
                dynamicOverlay.getOverlayItems().remove(locatorCircle);
            }
            return;
        } else {
            if (orientationMarker != null) {
                if (!this.getDynamicOverlays().contains(dynamicOverlay))
                    this.getDynamicOverlays().add(dynamicOverlay);
                if (dynamicOverlay.getOverlayItems().indexOf(orientationMarker) < 0) {
                    orientationMarker.setBitmap(null);
                    // The circle starts at (0, 0) with radius 0, so nothing visible is drawn until
                    // its position and radius are set.
                    this.locatorCircle = new Circle(new GeoPoint(0, 0), 0f, this.locatorPaint, null);
                    locatorCircle.setRadius(0f);
                    dynamicOverlay.getOverlayItems().add(locatorCircle);
                    dynamicOverlay.getOverlayItems().add(orientationMarker);
                }
            }
            this.refresher.start();
        }
    }

    /**
     * Showing does nothing until updateGoalMarker has created the marker; the index checks keep
     * the overlay from holding it twice.
     */
    void setGoalMarkerVisible(boolean visible) {
        if (!visible) {
            if (markerOverlay.getOverlayItems().indexOf(goalMarker) >= 0)
                markerOverlay.getOverlayItems().remove(goalMarker);
        } else {
            if (goalMarker != null)
                if (markerOverlay.getOverlayItems().indexOf(goalMarker) < 0)
                    markerOverlay.getOverlayItems().add(goalMarker);
        }
    }

    /**
     * Works on whichever polyline setFeedPathListCallBack made last.
     */
    void setPathVisible(boolean visible) {
        if (!visible) {
            if (pathOverlay.getOverlayItems().indexOf(pathPolyline) >= 0)
                pathOverlay.getOverlayItems().remove(pathPolyline);
        } else {
            if (pathOverlay.getOverlayItems().indexOf(pathPolyline) < 0)
                pathOverlay.getOverlayItems().add(pathPolyline);
        }
    }

    /**
     * Only false does anything: it removes the engine's location listener. true leaves everything
     * as it is.
     */
    void setAutoRefreshLocation(boolean autoRefresh) {
        if (!autoRefresh)
            this.sailsEngine.setOnLocationChangeEventListener(null);
    }

    public void lockMapRotationOnTraceAngle(boolean enabled) {
        this.traceAngleLocked = enabled;
    }

    public void clear() {
        this.clearMap();
    }

    /**
     * Writes the superclass gesture flag directly.
     */
    public void enableRotate(boolean enabled) {
        super.rotateEnabled = enabled;
    }

    public void enableZoomInOut(boolean enabled) {
        super.zoomEnabled = enabled;
    }

    public void setOnRegionClickListener(SAILSMapView.OnRegionClickListener listener) {
        this.regionClickListener = listener;
    }

    public void setOnRegionLongClickListener(SAILSMapView.OnRegionLongClickListener listener) {
        this.regionLongClickListener = listener;
    }

    public void setOnMapClickListener(SAILSMapView.OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    public void setOnFloorChangedListener(SAILSMapView.OnFloorChangedListener listener) {
        this.floorChangedListener = listener;
    }

    public void setOnClickNothingListener(SAILSMapView.OnClickNothingListener listener) {
        this.clickNothingListener = listener;
    }

    public void setOnModeChangedListener(SAILSMapView.OnModeChangedListener listener) {
        this.modeChangedListener = listener;
    }

    public void setOnMoveListener(SAILSMapView.OnMoveListener listener) {
        this.moveListener = listener;
    }

    public void setOnZoomChangedListener(SAILSMapView.OnZoomChangedListener listener) {
        this.zoomChangedListener = listener;
    }

    /**
     * Returns true at once if the engine's floor is already shown, so nothing is reloaded.
     */
    public boolean loadCurrentLocationFloorMap() {
        if (this.currentFloor.equals(sailsEngine.getFloor())) return true;
        return this.loadFloorMap(sailsEngine.getFloor());
    }

    void forceJpgFormat() {
        this.useJpgFormat = true;
    }

    /**
     * Returns false and changes nothing if there is no engine or the format is VOID. Once past
     * that point, currentFloor, the markers and the cleared map all switch to the new floor before
     * the map files are checked. A missing vector, render or image file therefore returns false
     * with the floor already switched and no map drawn. onFloorChangedAfter is called only on
     * success.
     */
    public boolean loadFloorMap(String floorName) {
        if (this.sailsEngine == null) return false;
        // Loads the shared base map once; it checks a superclass flag.
        loadBaseMap();
        SAILSMapView.SAILSMapFormat mapFormat = SAILSMapView.SAILSMapFormat.VOID;
        // A forced JPG load ignores the format the engine reports for the floor.
        if (this.useJpgFormat)
            mapFormat = SAILSMapView.SAILSMapFormat.JPG;
        else
            mapFormat = this.sailsEngine.getMapFormat(floorName);
        if (mapFormat == SAILSMapView.SAILSMapFormat.VOID)
            return false;

        // Animation is stopped only on a real floor change, so reloading the same floor does not
        // interrupt it.
        if (!currentFloor.equals(floorName))
            this.stopAnimation();

        // The before-callback is skipped on the first load, when there is no previous floor to
        // report.
        if (floorChangedListener != null && !currentFloor.equals(""))
            floorChangedListener.onFloorChangedBefore(currentFloor);
        currentFloor = floorName;
        // Masks the base map on every floor except baseMapFloorName.
        baseMapMaskEnabled = !currentFloor.equals(this.baseMapFloorName);
        markerManager.refreshMarkers();
        pinMarkerManager.refreshMarker();
        // The locator overlay is only needed on the floor where the engine is. On any other floor,
        // center lock is turned off, and that notifies the mode listener.
        if (this.sailsEngine.getFloor().equals(currentFloor)) {
            if (!this.getDynamicOverlays().contains(dynamicOverlay))
                this.getDynamicOverlays().add(dynamicOverlay);
        } else {
            this.setCenterLock(false);
        }
        this.clearMap();
        // Removes any JPG overlay from an earlier floor so it cannot be drawn over a vector floor;
        // the JPG branch adds it again.
        this.setJPGOverlay(null);
        redraw();
        if (mapFormat == SAILSMapView.SAILSMapFormat.Vector) {
            File mapFile = null;
            if ((mapFile = this.sailsEngine.getFloorVectorFile(floorName)) == null) return false;
            // The render theme must be a file named render.xml in the same folder as the vector
            // map.
            File renderFile = new File(mapFile.getParentFile(), "render.xml");
            if (!renderFile.exists()) return false;
            this.setMapAndRenderFile(mapFile, renderFile);
            this.setJPGOverlay(null);
            if (floorChangedListener != null)
                floorChangedListener.onFloorChangedAfter(currentFloor);
            return true;
        } else if (mapFormat == SAILSMapView.SAILSMapFormat.JPG) {
            // Reset before the image lookup, so the forced format applies to one load attempt even
            // if that attempt fails.
            this.useJpgFormat = false;
            File mapFile = null;
            if ((mapFile = this.sailsEngine.getFloorImageFile(floorName)) == null) return false;
            // Clears the previous floor's bitmap before a new one is loaded into the same overlay.
            if (jpgMapOverlay.isLoadMap())
                jpgMapOverlay.clear();
            // Decodes at a power-of-two reduction that still keeps the bitmap at least about
            // 384×512.
            Bitmap mapBitmap = decodeSampledBitmap(mapFile, 384, 512);
            jpgMapOverlay.loadJPGMap(mapBitmap);
            this.setJPGOverlay(jpgMapOverlay);
            this.getRidOfMapBoundary();
            // JPG floors get fixed zoom limits of 14 to 22, open at zoom 15 centred on the image,
            // and start at rotation 0.
            this.getMapZoomControls().setZoomLevelMin(14);
            this.getMapZoomControls().setMaxZoomLevel(22);
            this.clearMap();
            this.redrawMapItems();
            this.getMapViewPosition().setMapPosition(new MapPosition(jpgMapOverlay.getBMPCenter(), 15));
            this.setRotationAngle(0);
            if (floorChangedListener != null)
                floorChangedListener.onFloorChangedAfter(currentFloor);
            return true;
        }
        return false;
    }

    /**
     * Does nothing if the base map is already loaded, or if the engine has no vector file for
     * floor "-20" or there is no render.xml next to that file.
     */
    private void loadBaseMap() {
        if (isBaseMapLoaded) return;
        File mapFile = null;
        if ((mapFile = this.sailsEngine.getFloorVectorFile("-20")) == null) return;
        File renderFile = new File(mapFile.getParentFile(), "render.xml");
        if (!renderFile.exists()) return;
        this.loadBaseMap(mapFile, renderFile);
    }

    /**
     * Two passes: the first only reads the image size, the second decodes using the sample size
     * worked out from it. BitmapFactory returns null if the file cannot be decoded.
     */
    static Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /**
     * Doubles the sample size while both halved dimensions stay above the requested ones. For a
     * 3000×4000 image and a request of 384×512, the halves are 1500 and 2000: at 1 both are
     * larger, so 2; at 2 (750 and 1000) still larger, so 4; at 4, 500 is not above 512, so the
     * result is 4 and the decoded image is 750×1000. Images within the limits get 1.
     */
    static int calculateInSampleSize(BitmapFactory.Options options,
                                     int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }


    /**
     * The engine flag is only written when an engine is set, and it holds the value captured at
     * the last onPause.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("sailsmap_floor", this.currentFloor);
        outState.putInt("sailsmap_mode", this.mode);
        if (this.sailsEngine != null) {
            outState.putBoolean("sailsmap_sailsengine_started", this.engineWasStarted);
        }
    }

    /**
     * Mode is restored last, so the saved value wins over any center-lock change made by
     * loadFloorMap. The floor is loaded before the view is restored, because loading fits the view
     * to the floor. After an engine restart, the locator is shown 100 ms later.
     */
    @Override
    public void loadSavedInstanceState(Bundle savedInstanceState) {
        loadFloorMap(savedInstanceState.getString("sailsmap_floor"));
        super.loadSavedInstanceState(savedInstanceState);
        if (savedInstanceState.getBoolean("sailsmap_sailsengine_started", false) &&
                this.sailsEngine != null) {
            this.sailsEngine.startLocatingEngine();
            Runnable displayRunnable = new LocatorShower(this);
            Handler displayHandler = new Handler();
            displayHandler.postDelayed(displayRunnable, 100L);
        }
        this.mode = savedInstanceState.getInt("sailsmap_mode", GENERAL);
    }

    /**
     * These overrides pass straight through to MapView without changing anything.
     */
    @Override
    public void autoSetMapZoomAndView() {
        super.autoSetMapZoomAndView();
    }

    @Override
    public void autoSetMapZoomAndView(List<GeoPoint> geoPointList) {
        super.autoSetMapZoomAndView(geoPointList);
    }

    @Override
    public void autoSetMapZoomAndView(List<GeoPoint> geoPointList, int margin) {
        super.autoSetMapZoomAndView(geoPointList, margin);
    }

    @Override
    public float getRotationAngle() {
        return super.getRotationAngle();
    }

    @Override
    public void redraw() {
        super.redraw();
    }

    @Override
    public void setAnimatingToRotationAngle(float angle) {
        super.setAnimatingToRotationAngle(angle);
    }

    @Override
    public void setAnimationToZoom(float targetZoomLevel) {
        super.setAnimationToZoom(targetZoomLevel);
    }

    @Override
    public void setRotationAngle(float angle) {
        super.setRotationAngle(angle);
    }

    @Override
    public void setAnimationMoveMapTo(GeoPoint geoPoint) {
        super.setAnimationMoveMapTo(geoPoint);
    }

    /**
     * Moves to the engine's current position. With no engine, or with both coordinates NaN, it
     * passes null to setAnimationMoveMapTo.
     */
    public void setAnimationMoveMapToMyLocation() {
        GeoPoint myPoint = null;
        // The point is skipped only when both coordinates are NaN; a single NaN still produces
        // one.
        if (this.sailsEngine != null && !(Double.isNaN(sailsEngine.getLatitude()) && Double.isNaN(sailsEngine.getLongitude())))
            myPoint = new GeoPoint(sailsEngine.getLatitude(), sailsEngine.getLongitude());
        setAnimationMoveMapTo(myPoint);
    }

    /**
     * 300 ms after zooming, the refresher runs on a Handler bound to the calling thread's looper.
     */
    @Override
    public void zoomIn() {
        super.zoomIn();
        Handler handler = new Handler();
        handler.postDelayed(new RefreshAfterZoomIn(this), 300);
    }

    @Override
    public void zoomOut() {
        super.zoomOut();
        Handler handler = new Handler();
        handler.postDelayed(new RefreshAfterZoomOut(this), 300);
    }

    /**
     * Undoes onPause: the engine and locator restart only if the engine was running at the last
     * pause, and routing is turned back on only if it was enabled then.
     */
    public void onResume() {
        if (this.sailsEngine != null) {
            if (this.engineWasStarted == true) {
                this.sailsEngine.startLocatingEngine();
                this.setLocatorMarkerVisible(true);
            }
        }
        if (this.resumeNavigation) {
            routingManager.routingEnabled = true;
            routingManager.sleep(2000);
        }
    }

    /**
     * Has to come before onResume, which relies on the two flags written here.
     */
    public void onPause() {
        if (this.sailsEngine != null) {
            this.engineWasStarted = sailsEngine.isLocationEngineStarted();
            this.sailsEngine.stopLocatingEngine();
        }
        // Cleared first so that a value left from an earlier pause cannot turn routing on again.
        this.resumeNavigation = false;
        if (routingManager != null && this.routingManager.routingEnabled == true) {
            this.resumeNavigation = true;
            routingManager.routingEnabled = false;
        }
    }

    public void setZoomLevelMin(byte zoomLevelMin) {
        this.getMapZoomControls().setZoomLevelMin(zoomLevelMin);
    }

    /**
     * A map click listener takes over completely: its result is returned and pin markers are not
     * checked. Without one, a pin marker under the point fires the pin click callback, and the
     * method returns false either way.
     */
    @Override
    protected boolean onClickWithoutConvert(int x, int y) {
        if (mapClickListener != null)
            return mapClickListener.onClick(x, y);

        if (pinMarkerManager.clickCallback == null) return false;
        MarkerManager.LocationRegionMarker marker = getPinMarkerManager().findMarkerAt(x, y);
        if (marker != null)
            getPinMarkerManager().clickCallback.OnClick(marker);

        return false;
    }

    /**
     * Passes on every region of the current floor that contains the pressed point, of any type,
     * sorted by LevelComparator. Nothing is passed on when no region matches.
     */
    @Override
    protected void onLongClick(int x, int y) {
        super.onLongClick(x, y);
        if (this.sailsEngine == null || regionLongClickListener == null) return;
        List<LocationRegion> regionList = this.sailsEngine.getLocationRegionList(currentFloor);
        List<LocationRegion> fixedRegions = new ArrayList<LocationRegion>();
        if (regionList == null) return;
        GeoPoint clickPoint = this.getProjection().fromPixels(x, y);
        for (LocationRegion region : regionList) {
            // isInRegion takes longitude first, then latitude.
            if (region.isInRegion(clickPoint.longitude, clickPoint.latitude))
                fixedRegions.add(region);
        }
        if (fixedRegions.size() > 0) {
            Collections.sort(fixedRegions, new LocationRegion.LevelComparator());
            this.regionLongClickListener.onLongClick(fixedRegions);
        }
    }

    /**
     * A pin marker is generated at the tap before the listeners are checked, so it is created even
     * when no listener is set. Regions of type boundary, freedom, plaza, lock or parking are
     * skipped; regions with no type are kept.
     */
    @Override
    protected void onClick(int x, int y) {
        if (this.sailsEngine == null) return;
        this.getPinMarkerManager().generateMarkerAt(x, y, this.sailsEngine);
        if (regionClickListener == null && clickNothingListener == null) return;
        List<LocationRegion> regionList = this.sailsEngine.getLocationRegionList(currentFloor);
        List<LocationRegion> fixedRegions = new ArrayList<LocationRegion>();
        if (regionList == null) return;
        GeoPoint clickPoint = this.getProjection().fromPixels(x, y);
        for (LocationRegion region : regionList) {
            if (region.isInRegion(clickPoint.longitude, clickPoint.latitude)) {
                if (region.type == null) {
                    fixedRegions.add(region);
                    continue;
                }
                if (region.type.equals("boundary") || region.type.equals("freedom") || region.type.equals("plaza") || region.type.equals("lock") || region.type.equals("parking"))
                    continue;
                fixedRegions.add(region);
            }
        }
        // If regions were found but there is no region listener, nothing is called; the
        // nothing-listener only fires when the filtered list is empty.
        if (fixedRegions.size() > 0) {
            if (regionClickListener != null) {
                Collections.sort(fixedRegions, new LocationRegion.LevelComparator());
                this.regionClickListener.onClick(fixedRegions);
            }
        } else if (clickNothingListener != null) {
            this.clickNothingListener.onClick();
        }
    }

    /**
     * Panning clears center lock and heading follow unless ALWAYS_LOCK_MAP is set. For example,
     * mode 3 becomes 0, while 11 (8|2|1) stays 11. The listener is notified even when those bits
     * were already clear.
     */
    @Override
    protected void onMove(int x, int y) {
        super.onMove(x, y);
        if ((mode & ALWAYS_LOCK_MAP) != ALWAYS_LOCK_MAP) {
            mode &= ~LOCATION_CENTER_LOCK;
            mode &= ~FOLLOW_PHONE_HEADING;
            if (modeChangedListener != null)
                modeChangedListener.onModeChanged(mode);
        }
        if (moveListener != null)
            moveListener.onMove(x, y);
    }

    /**
     * Rotating clears only heading follow; center lock stays set.
     */
    @Override
    protected void onRotate() {
        if ((mode & ALWAYS_LOCK_MAP) != ALWAYS_LOCK_MAP) {
            mode &= ~FOLLOW_PHONE_HEADING;
            if (modeChangedListener != null)
                modeChangedListener.onModeChanged(mode);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Each call makes a new polyline with an empty chain and a translucent red 5-pixel stroke, and
     * it replaces everything in pathOverlay. It must run before setPathVisible.
     */
    void setFeedPathListCallBack(SAILSMapView.OnFeedPathListCallBack callback) {
        this.feedPathCallback = callback;
        feedPathPaint.setStyle(Paint.Style.STROKE);
        feedPathPaint.setColor(Color.RED);
        feedPathPaint.setAlpha(100);
        feedPathPaint.setStrokeWidth(5);
        feedPathPaint.setStrokeJoin(Paint.Join.ROUND);
        this.pathPolyline = new Polyline(new PolygonalChain(null), this.feedPathPaint);
        this.pathOverlay.getOverlayItems().clear();
        this.pathOverlay.getOverlayItems().add(pathPolyline);
    }

    /**
     * The only IOException possible here comes from closing the stream, and then null is returned;
     * a stream that cannot be decoded also gives null.
     */
    private Bitmap decodeRawResource(Context context, int resourceId) {
        final InputStream inputStream = context.getResources().openRawResource(resourceId);
        try (inputStream) {
            return BitmapFactory.decodeStream(inputStream, null, decodeOptions(1));
        } catch (IOException e) {
            return null;
        }
    }

    private BitmapFactory.Options decodeOptions(int inSampleSize) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = inSampleSize;
        return opts;
    }

    /**
     * Turns density-independent units into pixels, rounding half up: 25 at density 1.5 becomes
     * 37.5 + 0.5, which gives 38. The result is always square, whatever the bitmap's aspect ratio.
     */
    private Bitmap scaleBitmap(final Bitmap bitmap, final int bitmapSize) {
        float scale = 1;
        if (this.getResources() != null)
            scale = this.getResources().getDisplayMetrics().density;
        int bitmapSizeInPixels = (int) (bitmapSize * scale + 0.5f);
        return Bitmap.createScaledBitmap(bitmap, bitmapSizeInPixels, bitmapSizeInPixels, true);
    }

    void startRefresh() {
        refresher.start();
    }

    void stopRefresh() {
        refresher.stop();
    }

    void refreshRotation() {
        refresher.refresh();
    }

    /**
     * Tells the zoom listener first. In navigation mode (center lock plus heading follow) it then
     * recentres on the engine's processed position and turns the map to match the heading. It
     * returns early without a fix, with a NaN coordinate, or when the position lies outside the
     * map.
     */
    @Override
    public void onZoomLevelChange(float level) {
        super.onZoomLevelChange(level);
        if (this.zoomChangedListener != null)
            this.zoomChangedListener.onZoomChanged(level);
        if ((mode & SAILSMapView.LOCATION_CENTER_LOCK) == SAILSMapView.LOCATION_CENTER_LOCK &&
                (mode & SAILSMapView.FOLLOW_PHONE_HEADING) == SAILSMapView.FOLLOW_PHONE_HEADING) {
            // lock curret location and rotate map
            double lon, lat, mapRotation;

            if (sailsEngine == null || !sailsEngine.isLocationFix())
                return;
            lon = sailsEngine.getProcessLongitude();
            lat = sailsEngine.getProcessLatitude();
            if (Double.isNaN(lat) || Double.isNaN(lon) || !this.isInMap(new GeoPoint(lat, lon)))
                return;
            mapRotation = sailsEngine.getMapViewRotation();
            GeoPoint newMapGeoPoint = new GeoPoint(lat, lon);
            // The offset is worked out with the projection as it is before the move animation
            // starts.
            this.setAnimationMoveMapTo(rotateGeoPoint(newMapGeoPoint, mapRotation));
            // The map is turned opposite to the heading so that the heading points up.
            this.setAnimatingToRotationAngle((float) -mapRotation);
        }
    }

    /**
     * Returns the point unchanged unless center lock and heading follow are both set. Otherwise it
     * shifts the point's pixel position by height / density × ratio, in the direction rotated by
     * -mapRotation. At rotation 0 with a 1920-pixel view, density 3 and ratio 0.28, y goes up by
     * 179.2 pixels, so the location is drawn below the centre. At rotation 90 the shift is on x
     * instead.
     */
    GeoPoint rotateGeoPoint(GeoPoint newMapGeoPoint, final double mapRotation) {
        if ((mode & SAILSMapView.LOCATION_CENTER_LOCK) != SAILSMapView.LOCATION_CENTER_LOCK
                || (mode & SAILSMapView.FOLLOW_PHONE_HEADING) != SAILSMapView.FOLLOW_PHONE_HEADING) {
            return newMapGeoPoint;
        }
        Point pixel = this.getProjection().toPixels(newMapGeoPoint, null);
        // The compound assignment cuts the double sum down to an int pixel.
        pixel.y += -this.getHeight() / ScreenDensity.density * this.navigationYOffsetRatio * Math.cos(Math.toRadians(-mapRotation));
        pixel.x += -this.getHeight() / ScreenDensity.density * this.navigationYOffsetRatio * Math.sin(Math.toRadians(-mapRotation));
        newMapGeoPoint = this.getProjection().fromPixels(pixel.x, pixel.y);
        return newMapGeoPoint;
    }

    /**
     * The format of a floor's map: none, a vector map or a JPG image.
     */
    public enum SAILSMapFormat {
        /**
         * loadFloorMap returns false for this value without changing the view.
         */
        VOID,
        Vector,
        JPG
    }

    /**
     * Called by onClick when a tap hits no region that passes the type filter.
     */
    public interface OnClickNothingListener {
        void onClick();
    }

    interface OnFeedPathListCallBack {
        void onFeed();
    }

    /**
     * onFloorChangedBefore receives the old floor and is skipped on the first load;
     * onFloorChangedAfter is called only when the new map has loaded.
     */
    public interface OnFloorChangedListener {
        void onFloorChangedBefore(String floor);

        void onFloorChangedAfter(String floor);
    }

    /**
     * The returned value becomes the result of onClickWithoutConvert.
     */
    public interface OnMapClickListener {
        boolean onClick(int x, int y);
    }

    /**
     * Receives the whole bit set, not just the flag that changed.
     */
    public interface OnModeChangedListener {
        void onModeChanged(int newMode);
    }

    /**
     * Called after the mode has been updated.
     */
    public interface OnMoveListener {
        void onMove(int x, int y);
    }

    /**
     * Receives the filtered regions sorted by LevelComparator, never an empty list.
     */
    public interface OnRegionClickListener {
        void onClick(List<LocationRegion> region);
    }

    public interface OnRegionLongClickListener {
        void onLongClick(List<LocationRegion> region);
    }

    public interface OnZoomChangedListener {
        void onZoomChanged(float level);
    }

    /**
     * Installed in the constructor as zoomFinishCallback so the rotation is refreshed when a zoom
     * ends.
     */
    static class ZoomRotationRefresher implements ZoomFinishCallback {
        final SAILSMapView mapView;

        ZoomRotationRefresher(SAILSMapView view) {
            this.mapView = view;
        }

        @Override
        public void onZoomFinish() {
            this.mapView.refreshRotation();
        }
    }

    /**
     * Posted 100 ms after an engine restart in loadSavedInstanceState.
     */
    static class LocatorShower implements Runnable {
        final SAILSMapView mapView;

        LocatorShower(SAILSMapView view) {
            this.mapView = view;
        }

        @Override
        public void run() {
            this.mapView.setLocatorMarkerVisible(true);
        }
    }

    /**
     * Posted 300 ms after zoomIn; RefreshAfterZoomOut does the same after zoomOut.
     */
    static class RefreshAfterZoomIn implements Runnable {
        final SAILSMapView mapView;

        RefreshAfterZoomIn(SAILSMapView view) {
            this.mapView = view;
        }

        @Override
        public void run() {
            this.mapView.refresher.refresh();
        }
    }

    static class RefreshAfterZoomOut implements Runnable {
        final SAILSMapView mapView;

        RefreshAfterZoomOut(SAILSMapView view) {
            this.mapView = view;
        }

        @Override
        public void run() {
            this.mapView.refresher.refresh();
        }
    }
}
