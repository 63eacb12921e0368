/*
 * Shows an interactive map as an Android view group built from regions parsed from OSM-style XML
 * or GeoJSON-like JSON, styled by an XML render theme. A theme load fills the sorted renderList
 * with PaintStyles; a map load turns each way or feature into a Region in the sorted regionList,
 * or in baseRegionList for a base map, and grows mapBoundary to cover every coordinate read.
 * redrawMapItems then turns regions into Polygon and Polyline items in listOverlay and into labels
 * and markers in textListOverlay, and redraw hands them to the OverlayController. Touches are
 * mapped into rotated map coordinates: one finger pans within mapBoundary, two fingers pinch-zoom
 * and rotate, and taps reach overridable click hooks after a short delay. Themes should be loaded
 * before maps, since a region's render name that is missing from renderList gets a fallback style.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fenrovia.engine.Region.PaintStyle;
import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.MapPosition;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.Marker;
import com.fenrovia.engine.overlay.Overlay;
import com.fenrovia.engine.overlay.OverlayController;
import com.fenrovia.engine.overlay.OverlayItem;
import com.fenrovia.engine.overlay.Polygon;
import com.fenrovia.engine.overlay.PolygonalChain;
import com.fenrovia.engine.overlay.Polyline;
import com.fenrovia.engine.overlay.ScreenDensity;
import com.fenrovia.engine.overlay.TextListOverlay;
import com.fenrovia.engine.overlay.TextOverlay;
import com.fenrovia.engine.patterns.IconPatterns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MapView extends ViewGroup {
	/**
	 * Folder searched last when parseOsmWay looks for an icon PNG; null when unset or when the
	 * given path was not a directory.
	 */
	private File outsourcingPath = null;

	/**
	 * A path that is not an existing directory resets the field to null, so icon lookup skips the
	 * folder rather than failing on it.
	 */
	public void setOutsourcingPath(String path) {
		this.outsourcingPath = new File(path);
		if (!this.outsourcingPath.isDirectory())
			this.outsourcingPath = null;
	}

	public void setViewChangedCallback(ViewChangedCallback callback) {
		this.viewChangedCallback = callback;
	}

	private String lookupKey = "";
	private Paint textPaint;
	private int clipLeft;
	private int clipBottom;
	/**
	 * The constructor replaces this with half the 12 dp text size in pixels; for example, density
	 * 2.0 gives 24 px text and padding 12.
	 */
	private int padding = 10;
	private static final float OVERLAY_SCALE = 1.0F;
	private final MapViewPosition mapPosition;
	private final ZoomControls zoomControls;
	private OverlayController overlayController = null;
	private PaintStyle defaultRenderStyle;
	/**
	 * The three overlay lists are wrapped with Collections.synchronizedList, which makes single
	 * calls such as add, clear and get synchronized.
	 */
	private final List<Overlay> mapOverlays;
	/**
	 * Holds the region shapes; textListOverlay holds the labels and icon markers. addMapOverlay
	 * registers both in mapOverlays.
	 */
	ListOverlay listOverlay = new ListOverlay();
	private final List<Overlay> dynamicOverlays;
	private final List<Overlay> overlays;
	TextListOverlay textListOverlay = new TextListOverlay();
	/**
	 * Taken from listOverlay once at construction; redrawMapItems clears it and fills it with the
	 * base and overlay region shapes.
	 */
	List<OverlayItem> overlayItems = this.listOverlay.getOverlayItems();
	/**
	 * Null until setJPGOverlay receives a non-null item; then it holds that single item.
	 */
	private ListOverlay jpgOverlay = null;
	private final Projection projection;

	/**
	 * Gates pinch rotation: it is copied into rotating each time a two-finger baseline is
	 * captured.
	 */
	boolean rotateEnabled = true;

	/**
	 * When false, zoomIn and zoomOut return at once and a pinch keeps scale at 1, so the zoom
	 * stays at pinchStartZoom.
	 */
	boolean zoomEnabled = true;
	private boolean rotating;
	/**
	 * Counts taps that each come within 350 ms of the previous one; two close taps at the same
	 * spot trigger zoomIn.
	 */
	int tapCount;
	private long lastTapTime;
	/**
	 * While true, finger lifts are not counted as taps, and zoomIn/zoomOut step from the
	 * animator's target instead of the current zoom.
	 */
	boolean animatingZoom = false;

	boolean gestureLocked = false;

	private float touchScale = 0.0F;

	private long downTime;

	/**
	 * Rotated point of the previous touch event; each one-finger move pans only by the difference
	 * from it.
	 */
	private int lastTouchX;
	private int lastTouchY;

	/**
	 * Rotated point of ACTION_DOWN; taps and long presses need the lift point within 19 px of it
	 * on each axis.
	 */
	private int[] downPoint = new int[2];

	/**
	 * Rotated point of the previous tap; a second tap counts as a double tap only within 19 px of
	 * it on each axis.
	 */
	private int[] lastTapPoint = new int[2];

	/**
	 * Two-finger baseline: the zoom during a pinch is pinchStartZoom plus log2 of the current
	 * finger distance over this distance.
	 */
	private double pinchStartDistance;
	private float pinchStartZoom;

	/**
	 * Set when a secondary finger lifts, so the next two-finger move captures a new baseline
	 * instead of jumping from the old one.
	 */
	private boolean pointerUp = false;
	private boolean multiTouch;
	/**
	 * Finger-line angle at the baseline minus the current rotation in radians, so rotation
	 * continues from the current angle.
	 */
	private double startAngle;
	/**
	 * Degrees; a drag can push it outside -180..180, and getRotationAngle reports it normalized.
	 */
	float rotationAngle = 0.0F;
	/**
	 * regionList, baseRegionList and renderList are kept sorted by their elements' ordering,
	 * because lookups and inserts use Collections.binarySearch; entries added from outside must
	 * keep that order.
	 */
	public List<Region> regionList = new ArrayList();
	public List<Region> baseRegionList = new ArrayList();
	public List<PaintStyle> renderList = new ArrayList();
	/**
	 * Sorted by IconEntry ordering and keyed by the lower-cased icon name, so each icon file is
	 * read once and shared by later regions.
	 */
	private List<IconEntry> iconCache = new ArrayList();

	/**
	 * Set by loadBaseMap; while true, loadOsmMap keeps the existing mapBoundary and skips the
	 * automatic fit, and redrawMapItems also draws baseRegionList.
	 */
	protected boolean isBaseMapLoaded = false;

	ViewChangedCallback viewChangedCallback = null;

	boolean detached = false;

	ZoomAnimator zoomAnimator = new ZoomAnimator(this);
	ZoomFinishCallback zoomFinishCallback;
	private MoveAnimator moveAnimator = new MoveAnimator(this);
	RotationAnimator rotationAnimator = new RotationAnimator(this);

	/**
	 * Grown by every coordinate read during a load; null means panning is not clamped and isInMap
	 * accepts any point.
	 */
	private BoundingBox mapBoundary;
	/**
	 * When true, base-map shapes are darkened and made more transparent, and base-map markers get
	 * transparency 128.
	 */
	protected boolean baseMapMaskEnabled = true;
	/**
	 * Integer part of the zoom at the last rebuild; redrawMapItems returns early while the current
	 * integer zoom equals it.
	 */
	int lastRedrawZoom = 0;
	/**
	 * Nodes of the OSM file being parsed, sorted for findNode's binary search.
	 */
	protected List<Node> nodeList;

	public void onZoomLevelChange(float zoomLevel) {
	}

	public boolean isDetached() {
		return this.detached;
	}

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		// 12 dp rounded to whole pixels; for example, density 3.0 gives 36.5, which truncates to
		// 36 px and padding 18.
		int pxTextSize = (int) (12.0F * getContext().getResources().getDisplayMetrics().density + 0.5F);
		this.padding = (pxTextSize / 2);
		this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.textPaint.setStyle(Paint.Style.FILL);
		this.textPaint.setTextSize(pxTextSize);

		this.textPaint.setColor(Color.rgb(128, 128, 128));

		this.textPaint.setAlpha(255);
		this.textPaint.setStrokeWidth(1.0F);

		// the key is stored as two tables whose differences give its characters
		for (int i = 0; i < KeyData.encoded.length; i++) {
			this.lookupKey += Character.toString((char) (KeyData.encoded[i] - KeyData.offsets[i]));
		}

		// Children never take focus.
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

		// View groups skip onDraw by default; this makes onDraw run so the controller and dynamic
		// overlays are drawn.
		setWillNotDraw(false);

		this.mapPosition = new MapViewPosition(this);
		this.zoomControls = new ZoomControls(context, this);

		this.overlays = Collections.synchronizedList(new ArrayList());

		this.mapOverlays = Collections.synchronizedList(new ArrayList());

		this.dynamicOverlays = Collections.synchronizedList(new ArrayList());

		this.projection = new ViewProjection(this);

		this.overlayController = new OverlayController(this);

		// Seeds renderList with the "default" style so regions without a render tag find it by
		// lookup; after clearMap it is rebuilt by the parsers through createRenderStyle.
		initDefaultRenderStyle();

		addMapOverlay();
	}

	/**
	 * Interrupts the controller through destroy and marks the view detached, so a later attach
	 * builds a fresh OverlayController instead of starting the interrupted one.
	 */
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		destroy();
		this.detached = true;
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The new controller gets onSizeChanged before start so it begins with the view's current
		// size.
		if (this.detached) {
			this.overlayController = new OverlayController(this);
			this.overlayController.onSizeChanged();
		}
		this.overlayController.start();
		this.detached = false;
	}

	public MapViewPosition getMapViewPosition() {
		return this.mapPosition;
	}

	public ZoomControls getMapZoomControls() {
		return this.zoomControls;
	}

	public OverlayController getOverlayController() {
		return this.overlayController;
	}

	public List<Overlay> getOverlays() {
		return this.overlays;
	}

	public List<Overlay> getMapOverlays() {
		return this.mapOverlays;
	}

	public Overlay getJPGOverlay() {
		return this.jpgOverlay;
	}

	/**
	 * Reuses one ListOverlay that holds at most one item; a new item replaces the old one, and
	 * null drops the overlay.
	 */
	public void setJPGOverlay(OverlayItem item) {
		if (item != null) {
			if (this.jpgOverlay == null)
				this.jpgOverlay = new ListOverlay();
			this.jpgOverlay.getOverlayItems().clear();
			this.jpgOverlay.getOverlayItems().add(item);
		} else {
			this.jpgOverlay = null;
		}
	}

	public List<Overlay> getDynamicOverlays() {
		return this.dynamicOverlays;
	}

	public Projection getProjection() {
		return this.projection;
	}

	/**
	 * invalidate() may only be called on the UI thread; from other threads postInvalidate() queues
	 * the repaint instead.
	 */
	public void invalidateOnUiThread() {
		if (AndroidUtils.currentThreadIsUiThread())
			invalidate();
		else
			postInvalidate();
	}

	public void redraw() {
		// Before layout gives the view a size there is nothing to draw, so the controller is not
		// asked to render.
		if ((getWidth() <= 0) || (getHeight() <= 0))
			return;

		this.overlayController.redrawOverlays();
		invalidateOnUiThread();
	}

	public void setBuiltInZoomControls(boolean enabled) {
		this.zoomControls.setShowZoomControls(enabled);
	}

	public float getRotationAngle() {
		// atan2(sin, cos) maps any angle into -180..180; for example, 270 becomes -90 and 190
		// becomes -170.
		return (float) Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(this.rotationAngle)), Math.cos(Math.toRadians(this.rotationAngle))));
	}

	public void setRotationAngle(float angle) {
		this.rotationAngle = (float) Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(angle)), Math.cos(Math.toRadians(angle))));
		// Stops a running rotation animation so it cannot overwrite the angle set here on its next
		// step.
		this.rotationAnimator.animating = false;
		getOverlayController().postRotate(this.rotationAngle);
		redraw();
		if (this.viewChangedCallback != null)
			this.viewChangedCallback.OnRotationAngleChanged();
	}

	/**
	 * Shifts the current angle by 360 so the animation takes the short way round. For example,
	 * current 170 and target -170 differ by 340, so the current becomes -190 and the animation
	 * turns 20 degrees.
	 */
	protected void setAnimatingToRotationAngle(float angle) {
		if (this.rotationAngle - angle > 180.0F)
			this.rotationAngle -= 360.0F;
		else if (this.rotationAngle - angle < -180.0F) {
			this.rotationAngle += 360.0F;
		}

		this.rotationAnimator.animateTo(angle);
	}

	/**
	 * Clamps the target to the zoom controls' min and max before animating.
	 */
	protected void setAnimationToZoom(float zoomLevel) {
		if (zoomLevel > getZoomLevelMax())
			zoomLevel = getZoomLevelMax();
		else if (zoomLevel < getMapZoomControls().getZoomLevelMin()) {
			zoomLevel = getMapZoomControls().getZoomLevelMin();
		}

		this.zoomAnimator.animateTo(zoomLevel);
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Touch points are converted into the rotated map frame; screenPoint keeps the raw pixels
		// for pinch geometry and for onClickWithoutConvert.
		int[] rotatedPoint = getRotateXY(event.getX(), event.getY());
		int[] screenPoint = new int[2];
		screenPoint[0] = ((int) event.getX());
		screenPoint[1] = ((int) event.getY());
		int[] secondPoint = new int[2];
		// The down point is stored in rotated coordinates, so tap tolerances are measured in the
		// map's frame.
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			this.downTime = event.getEventTime();
			this.lastTouchX = rotatedPoint[0];
			this.lastTouchY = rotatedPoint[1];

			this.downPoint[0] = rotatedPoint[0];
			this.downPoint[1] = rotatedPoint[1];
		}
		if (((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) && (event.getPointerCount() > 1)) {
			secondPoint = getRotateXY(event.getX(1), event.getY(1));
		}
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			long pressDuration = event.getEventTime() - this.downTime;
			// A tap is a lift under 200 ms after the press, within 19 px of the down point on each
			// axis, while no zoom animation runs.
			if ((pressDuration < 200L) && (Math.abs(rotatedPoint[0] - this.downPoint[0]) < 20) && (Math.abs(rotatedPoint[1] - this.downPoint[1]) < 20) && (!this.animatingZoom)) {
				// More than 350 ms since the previous tap starts a new count; for example, taps at
				// 0 ms and 300 ms at the same spot give tapCount 2 and zoom in by 0.7.
				if (event.getEventTime() - this.lastTapTime > 350L)
					this.tapCount = 0;
				this.tapCount += 1;
				this.lastTapTime = event.getEventTime();
				if ((this.tapCount >= 2) && (Math.abs(rotatedPoint[0] - this.lastTapPoint[0]) < 20) && (Math.abs(rotatedPoint[1] - this.lastTapPoint[1]) < 20)) {
					zoomIn();
					this.tapCount = 0;
				}
				this.lastTapPoint[0] = rotatedPoint[0];
				this.lastTapPoint[1] = rotatedPoint[1];
				final int mapX = rotatedPoint[0];
				final int mapY = rotatedPoint[1];
				final int rawX = screenPoint[0];
				final int rawY = screenPoint[1];
				// The click is delivered 195 ms later on a Handler of the current thread, with
				// coordinates captured in finals. Raw pixels go to onClickWithoutConvert first;
				// only if it returns false does onClick get the rotated point. Both taps of a
				// double tap are delivered.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (!onClickWithoutConvert(rawX, rawY))
							onClick(mapX, mapY);
					}
				}, 195L);
			}
			// A press held over 500 ms within the same 19 px tolerance is reported as a long click
			// when the finger lifts, not while it is held.
			if ((pressDuration > 500L) && (Math.abs(rotatedPoint[0] - this.downPoint[0]) < 20) && (Math.abs(rotatedPoint[1] - this.downPoint[1]) < 20)) {
				onLongClick(rotatedPoint[0], rotatedPoint[1]);
			}
			// multiTouch and rotating are reset only when the last finger lifts, so a finger left
			// after a pinch does not pan.
			if (this.multiTouch) {
				this.multiTouch = false;
			}
			this.rotating = false;
		}

		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
			// Makes the next two-finger move capture a new pinch baseline.
			this.pointerUp = true;

		}

		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
			if (event.getPointerCount() == 1) {
				if (!this.multiTouch) {
					// This pans by the finger movement since the last event: the center shifts
					// opposite to the finger, so the map follows it. For example, a 30 px move to
					// the right puts the new center 30 units left of the view center. lastTouchX and
					// lastTouchY are updated right after, so each move adds only its own step.
					int centerX = getWidth() / 2 - (rotatedPoint[0] - this.lastTouchX);
					int centerY = getHeight() / 2 - (rotatedPoint[1] - this.lastTouchY);
					this.moveAnimator.stop();
					// The new center is clamped into mapBoundary before it is set, so panning
					// stops at the map edge.
					GeoPoint center = withInMapBoundary(getProjection().fromPixels(centerX, centerY));
					getMapViewPosition().setCenter(center);
					this.lastTouchX = rotatedPoint[0];
					this.lastTouchY = rotatedPoint[1];
					onMove(rotatedPoint[0], rotatedPoint[1]);
				}

			} else {
				this.multiTouch = true;

				// The second finger is read in raw pixels here, so the pinch distance and angle
				// are measured in screen space.
				secondPoint[0] = ((int) event.getX(1));
				secondPoint[1] = ((int) event.getY(1));

				// Euclidean distance between the two fingers; for example, (100,200) and (400,600)
				// differ by 300 and 400, giving 500.
				double distance = Math.pow((screenPoint[0] - secondPoint[0]) * (screenPoint[0] - secondPoint[0]) + (screenPoint[1] - secondPoint[1]) * (screenPoint[1] - secondPoint[1]), 0.5D);

				double angle = Math.atan2(screenPoint[1] - secondPoint[1], screenPoint[0] - secondPoint[0]);

				// A baseline is captured on the first two-finger move and after any secondary
				// finger lift.
				if (this.pointerUp || this.pinchStartDistance == 0.0D) {
					this.pinchStartDistance = distance;
					this.pinchStartZoom = getMapViewPosition().getZoomLevel();
					// Example: with rotation 30 degrees and a finger angle of 1.0 rad, startAngle
					// is 1.0 - 0.5236 = 0.4764, so an unchanged finger angle still gives 30
					// degrees.
					this.startAngle = (angle - this.rotationAngle / 180.0F * Math.PI);
					this.pointerUp = false;
					// rotateEnabled holds the enableRotate setting.
					this.rotating = this.rotateEnabled;
				}

				if (this.rotating) {
					this.rotationAnimator.animating = false;
					// Not normalized here; the value may drift past 180 until setRotationAngle or
					// getRotationAngle folds it.
					this.rotationAngle = ((float) Math.toDegrees(angle - this.startAngle));
					getOverlayController().postRotate(this.rotationAngle);
					if (this.viewChangedCallback != null)
						this.viewChangedCallback.OnRotationAngleChanged();
					onRotate();

				}

				double scale = 1.0D;
				// When the zoom is already outside the allowed range, scale stays 1, so the zoom
				// is set back to pinchStartZoom.
				if ((getMapViewPosition().getZoomLevel() > getZoomLevelMax()) || (getMapViewPosition().getZoomLevel() < getMapZoomControls().getZoomLevelMin())) {
					scale = 1.0D;
				} else {
					if (this.zoomEnabled) {
						scale = (float) (distance / this.pinchStartDistance);
					}
					this.animatingZoom = false;
				}

				// Base-2 log turns the distance ratio into zoom steps; for example, a baseline of
				// 250 px spread to 500 px gives scale 2 and adds exactly 1 level.
				float zoomDelta = (float) (Math.log(scale) / Math.log(2.0D));

				getMapViewPosition().setZoomLevel(this.pinchStartZoom + zoomDelta);

				redraw();
			}
		}

		// Every event is consumed so the view keeps receiving the rest of the gesture.
		return true;
	}

	/**
	 * onMove, onRotate, onClick and onLongClick are empty hooks for subclasses; onMove gets the
	 * rotated point after each one-finger pan step.
	 */
	protected void onMove(int x, int y) {
	}

	protected void onRotate() {
	}

	/**
	 * Receives raw screen pixels; returning true stops onClick from being called for the same tap.
	 */
	protected boolean onClickWithoutConvert(int x, int y) {
		return false;
	}

	protected void onClick(int x, int y) {
	}

	protected void onLongClick(int x, int y) {
	}

	/**
	 * With the boundary gone, panning is unclamped and isInMap accepts everything; the next load
	 * starts a new boundary from its first coordinate.
	 */
	public void getRidOfMapBoundary() {
		this.mapBoundary = null;
	}

	/**
	 * Each axis is clamped on its own; for example, a boundary with latitude 10..20 moves a point
	 * at latitude 25 to 20 and leaves its longitude unless that is out of range too.
	 */
	public GeoPoint withInMapBoundary(GeoPoint point) {
		if (this.mapBoundary == null) {
			return point;
		}
		double longitude = point.longitude;
		double latitude = point.latitude;
		if (latitude < this.mapBoundary.minLatitude)
			latitude = this.mapBoundary.minLatitude;
		if (latitude > this.mapBoundary.maxLatitude)
			latitude = this.mapBoundary.maxLatitude;
		if (longitude < this.mapBoundary.minLongitude)
			longitude = this.mapBoundary.minLongitude;
		if (longitude > this.mapBoundary.maxLongitude)
			longitude = this.mapBoundary.maxLongitude;
		return new GeoPoint(latitude, longitude);
	}

	/**
	 * The test is strict, so a point exactly on the boundary edge returns false.
	 */
	public boolean isInMap(GeoPoint point) {
		if (this.mapBoundary == null) {
			return true;
		}
		if ((point.latitude > this.mapBoundary.minLatitude) && (point.latitude < this.mapBoundary.maxLatitude) && (point.longitude > this.mapBoundary.minLongitude) && (point.longitude < this.mapBoundary.maxLongitude)) {
			return true;
		}
		return false;
	}

	protected void zoomIn() {
		if (!this.zoomEnabled) {
			return;
		}
		// During an animation the step is added to the target, so quick repeats accumulate; for
		// example, a target of 15.7 becomes 16.4.
		if (this.animatingZoom)
			this.zoomAnimator.animateTo(this.zoomAnimator.getTargetZoom() + 0.7F);
		else
			this.zoomAnimator.animateTo(getMapViewPosition().getZoomLevel() + 0.7F);
	}

	protected void zoomOut() {
		if (!this.zoomEnabled) {
			return;
		}
		if (this.animatingZoom)
			this.zoomAnimator.animateTo(this.zoomAnimator.getTargetZoom() - 0.7F);
		else
			this.zoomAnimator.animateTo(getMapViewPosition().getZoomLevel() - 0.7F);
	}

	protected void setAnimationMoveMapTo(GeoPoint point) {
		this.moveAnimator.animateTo(point);
	}

	protected boolean isInMoveAnimimation() {
		return this.moveAnimator.animating;
	}

	public void stopAnimation() {
		this.moveAnimator.stop();
	}

	protected void onDraw(Canvas canvas) {
		// The controller's output is drawn first, so dynamic overlays appear above it; each gets
		// the view center and rotation to place itself.
		canvas.save();
		MapPosition currentPosition = getMapViewPosition().getMapPosition();
		BoundingBox boundingBox = getMapViewPosition().getBoundingBox();

		this.overlayController.draw(canvas);

		float angle = this.rotationAngle;
		float zoomLevel = currentPosition.zoomLevel;

		if (this.dynamicOverlays != null) {
			int centerX = getWidth() / 2;
			int centerY = getHeight() / 2;
			for (Overlay overlay : this.dynamicOverlays) {
				overlay.draw(boundingBox, zoomLevel, canvas, 1.0F, centerX, centerY, angle);
			}
		}

		canvas.restore();
	}

	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Only the zoom controls are laid out; the map has no other child views to place.
		this.zoomControls.layoutControls(changed, left, top, right, bottom);
	}

	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view is at least as large as the zoom controls.
		this.zoomControls.measureControls(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(heightMeasureSpec), View.MeasureSpec.AT_MOST));

		setMeasuredDimension(Math.max(View.MeasureSpec.getSize(widthMeasureSpec), this.zoomControls.getControlsWidth()), Math.max(View.MeasureSpec.getSize(heightMeasureSpec), this.zoomControls.getControlsHeight()));
	}

	/**
	 * Updates the clip edges from padding, then resizes the controller before redraw so the redraw
	 * uses the new size; a zero size is ignored.
	 */
	protected synchronized void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		if ((width > 0) && (height > 0)) {
			this.clipLeft = this.padding;
			this.clipBottom = (height - this.padding);

			this.overlayController.onSizeChanged();

			redraw();
		}
	}

	public void destroy() {
		// Also called by onDetachedFromWindow; afterwards the controller is replaced on the next
		// attach.
		this.overlayController.interrupt();
	}

	float getZoomLevelMax() {
		return this.zoomControls.getZoomLevelMax();
	}

	/**
	 * Offsets from the view center are divided by ScreenDensity.density, rotated by rotationAngle,
	 * and added back to the center. Example with density 1, center (200,300), rotation 90: a touch
	 * at (300,300) gives dx 100 and dy 0, so rotatedX 0 and rotatedY -100, returning (200,200).
	 * Casts truncate toward zero.
	 */
	protected int[] getRotateXY(float x, float y) {
		int[] result = new int[2];

		int centerX = getWidth() / 2;
		int centerY = getHeight() / 2;

		double dx = (x - centerX) / ScreenDensity.density;
		double dy = (y - centerY) / ScreenDensity.density;

		double rotatedX = dx * Math.cos(this.rotationAngle / 180.0D * Math.PI) + dy * Math.sin(this.rotationAngle / 180.0D * Math.PI);

		double rotatedY = dy * Math.cos(this.rotationAngle / 180.0D * Math.PI) - dx * Math.sin(this.rotationAngle / 180.0D * Math.PI);

		double resultX = centerX + rotatedX;
		double resultY = centerY + rotatedY;

		result[0] = ((int) resultX);
		result[1] = ((int) resultY);

		return result;
	}

	public void addMapOverlay() {
		// Resets the list to exactly the shape overlay followed by the text overlay.
		getMapOverlays().clear();
		getMapOverlays().add(this.listOverlay);
		getMapOverlays().add(this.textListOverlay);
	}

	/**
	 * Scales to a 24 dp square regardless of aspect ratio; for example, density 2.0 gives 48 px. A
	 * drawable that is not a BitmapDrawable throws ClassCastException.
	 */
	private Drawable scaleToDefaultIcon(Drawable drawable) {
		int pixelSize = (int) (24.0F * getContext().getResources().getDisplayMetrics().density + 0.5F);
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

		Bitmap bScaled = Bitmap.createScaledBitmap(bitmap, pixelSize, pixelSize, true);

		return new BitmapDrawable(getResources(), bScaled);
	}

	/**
	 * Same as scaleToDefaultIcon with a caller-given size in dp; for example, 40 dp at density 1.5
	 * gives 60 px.
	 */
	private Drawable scaleDrawable(Drawable drawable, int size) {
		int pixelSize = (int) (size * getContext().getResources().getDisplayMetrics().density + 0.5F);

		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

		Bitmap bScaled = Bitmap.createScaledBitmap(bitmap, pixelSize, pixelSize, true);

		return new BitmapDrawable(getResources(), bScaled);
	}

	/**
	 * try-with-resources closes the stream on every path; on a parse error, styles added before
	 * the error stay in renderList.
	 */
	private void loadRenderTheme(InputStream stream) {
		InputStreamReader reader = new InputStreamReader(stream);
		XmlPullParser parser = Xml.newPullParser();
		try (stream) {
			parser.setInput(reader);
			parser.nextTag();
			parseRenderTheme(parser);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Log.d("XML", "XML file read error!");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the content with one read sized by available(), decodes it as UTF-8 and adds one
	 * Region per feature. Unlike loadOsmMap it does not reset mapBoundary, so the boundary keeps
	 * growing from earlier loads. An exception ends the loop but keeps the regions added so far.
	 */
	private void loadJsonMap(InputStream stream) {
		this.lastRedrawZoom = 0;
		String content;
		try {
			byte[] bytes = new byte[stream.available()];
			stream.read(bytes);
			stream.close();
			content = new String(bytes, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		try {
			JSONObject root = new JSONObject(content);
			JSONArray features = root.getJSONArray("features");
			if (features == null)
				return;
			for (int i = 0; i < features.length(); i++) {
				addRegion(parseFeature(features.getJSONObject(i)));
			}
		} catch (JSONException | NumberFormatException | IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Numeric properties are read as strings and parsed. A non-numeric "stack" or "level" throws
	 * NumberFormatException, which loadJsonMap catches like malformed JSON, ending the load there.
	 */
	private Region parseFeature(JSONObject feature) throws JSONException, IOException {
		Region region = new Region();
		String iconName = null;
		ArrayList points = new ArrayList();

		// Name defaults to empty so redrawMapItems skips the label when the feature has none.
		region.name = "";
		String renderName = "default";
		JSONObject properties = feature.getJSONObject("properties");
		if (properties != null) {
			// Each property is copied only when present and not JSON null; missing keys keep the
			// Region's own defaults.
			if (!properties.isNull("label")) {
				region.name = properties.getString("label");
			}
			if (!properties.isNull("chinese_t")) {
				region.chinese_t = properties.getString("chinese_t");
			}

			if (!properties.isNull("chinese_s")) {
				region.chinese_s = properties.getString("chinese_s");
			}
			if (!properties.isNull("english")) {
				region.english = properties.getString("english");
			}

			if (!properties.isNull("japanese")) {
				region.japanese = properties.getString("japanese");
			}
			if (!properties.isNull("type")) {
				region.type = properties.getString("type");
			}
			if (!properties.isNull("subtype")) {
				region.subtype = properties.getString("subtype");
			}
			if (!properties.isNull("icon_sails")) {
				iconName = properties.getString("icon_sails");
			}
			if (!properties.isNull("stack")) {
				region.priority = Integer.parseInt(properties.getString("stack"));
			}
			if (!properties.isNull("level")) {
				int level = Integer.parseInt(properties.getString("level"));
				// The int is cast to byte, so values above 127 wrap; for example, 200 becomes -56.
				region.level = ((byte) level);
			}
			if (!properties.isNull("show_label")) {
				// Boolean.parseBoolean is true only for "true" in any letter case; any other text
				// gives false.
				region.showLabel = Boolean.parseBoolean(properties.getString("show_label"));
			}
			if (!properties.isNull("show_region")) {
				region.showRegion = Boolean.parseBoolean(properties.getString("show_region"));
			}
			if (!properties.isNull("navi")) {
				region.clickable = Boolean.parseBoolean(properties.getString("navi"));
			}
			if (!properties.isNull("errordistance")) {
				region.errorDistance = Double.parseDouble(properties.getString("errordistance"));
			}
			if (!properties.isNull("trilateration")) {
				region.trilateration = Boolean.parseBoolean(properties.getString("trilateration"));
			}
			if (!properties.isNull("render")) {
				renderName = properties.getString("render");
			}
			if (!properties.isNull("goto")) {
				// Whitespace is stripped and the list split on commas. Empty parts, such as the
				// one an empty value gives, are skipped.
				String targets = properties.getString("goto");
				targets = targets.replaceAll("\\s", "");
				String[] parts = targets.split(",");
				int count = parts.length;
				for (int i = 0; i < count; i++) {
					String part = parts[i].replace(" ", "");
					if (part.length() != 0)
						region.indices.add(Integer.valueOf(Integer.parseInt(part)));
				}
			}
		}

		JSONObject geometry = feature.getJSONObject("geometry");
		if (geometry != null) {
			// Only LineString geometry adds points; other types give a region with no points.
			if ((geometry.get("type") != null) && (geometry.getString("type").equals("LineString"))) {
				JSONArray coordinates = geometry.getJSONArray("coordinates");
				if (coordinates != null) {
					for (int i = 0; i < coordinates.length(); i++) {
						JSONArray coordinate = coordinates.getJSONArray(i);
						// Entries that are not exactly two numbers, such as
						// longitude-latitude-altitude triples, are skipped.
						if ((coordinate == null) || (coordinate.length() != 2))
							continue;
						// GeoJSON order puts longitude first and latitude second.
						double longitude = coordinate.getDouble(0);
						double latitude = coordinate.getDouble(1);
						// grow the map boundary to include this point
						if (this.mapBoundary != null) {
							double minLatitude = this.mapBoundary.minLatitude;
							double maxLatitude = this.mapBoundary.maxLatitude;
							double minLongitude = this.mapBoundary.minLongitude;
							double maxLongitude = this.mapBoundary.maxLongitude;
							if (latitude < this.mapBoundary.minLatitude) {
								minLatitude = latitude;
							}
							if (latitude > this.mapBoundary.maxLatitude) {
								maxLatitude = latitude;
							}
							if (longitude < this.mapBoundary.minLongitude) {
								minLongitude = longitude;
							}
							if (longitude > this.mapBoundary.maxLongitude) {
								maxLongitude = longitude;
							}
							// Example: a boundary with latitude 10..20 and a point at latitude 25
							// becomes 10..25; the other edges stay.
							this.mapBoundary = new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
						} else {
							this.mapBoundary = new BoundingBox(latitude, longitude, latitude, longitude);
						}
						points.add(new GeoPoint(latitude, longitude));
					}
				}
			}
		}

		if (iconName != null) {
			// Names are lower-cased for both the cache key and the resource file name, so "Cafe"
			// and "cafe" share one entry.
			int index = Collections.binarySearch(this.iconCache, new IconEntry(iconName.toLowerCase(), null));
			if (index >= 0) {
				IconEntry cached = this.iconCache.get(index);
				region.icon = cached.getDrawable();
			} else {
				IconPatterns.class.getClassLoader();
				InputStream iconStream = IconPatterns.class.getResourceAsStream(iconName.toLowerCase() + ".png");
				if (iconStream != null) {
					// When no resource exists nothing is cached, so the lookup repeats for every
					// region naming that icon.
					Drawable drawable = Drawable.createFromStream(iconStream, null);
					iconStream.close();
					IconEntry entry = new IconEntry(iconName.toLowerCase(), drawable);
					// binarySearch returns -(insertion point) - 1 on a miss, so -index - 1 is the
					// slot that keeps the cache sorted; for example, -3 inserts at 2.
					this.iconCache.add(-index - 1, entry);
					region.icon = entry.getDrawable();
				}
			}
		}
		PaintStyle styleKey = new PaintStyle();
		styleKey.key = renderName;
		// A render name missing from renderList gets a fallback style inserted at its sorted
		// place, so later regions with the same name share it.
		int styleIndex = Collections.binarySearch(this.renderList, styleKey);
		PaintStyle style;
		if (styleIndex < 0) {
			style = createRenderStyle(renderName);
			this.renderList.add(-styleIndex - 1, style);
		} else {
			style = this.renderList.get(styleIndex);
		}
		region.setStyle(style);

		region.setPoints(points);
		return region;
	}

	private void loadOsmMap(InputStream stream) {
		this.lastRedrawZoom = 0;
		// With a base map loaded the boundary is kept, so the overlay map grows the base map's
		// extent instead of replacing it.
		if (!this.isBaseMapLoaded) {
			this.mapBoundary = null;
		}
		InputStreamReader reader = new InputStreamReader(stream);
		XmlPullParser parser = Xml.newPullParser();
		try (stream) {
			parser.setInput(reader);
			parser.nextTag();
			parseOsmXml(parser);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// Without a base map, the view is centered and zoomed to fit the new boundary.
		if (!this.isBaseMapLoaded)
			autoSetMapZoomAndView();
	}

	/**
	 * Tries whole zoom levels from 21 down and stops at the first whose view box strictly contains
	 * the boundary; the minimum zoom is set one level below. For example, a fit at 17 sets the
	 * minimum to 16; if nothing fits the loop ends at -1 and the minimum is clamped to 0.
	 */
	private void fitZoomToBoundary() {
		if ((this.mapBoundary == null) || (getWidth() == 0) || (getHeight() == 0)) {
			return;
		}
		float zoom;
		for (zoom = 21.0F; zoom >= 0.0F; zoom -= 1.0F) {
			BoundingBox boundingBox = getMapViewPosition().getBoundingBox(zoom);
			if ((this.mapBoundary.minLatitude > boundingBox.minLatitude) && (this.mapBoundary.maxLatitude < boundingBox.maxLatitude) && (this.mapBoundary.minLongitude > boundingBox.minLongitude) && (this.mapBoundary.maxLongitude < boundingBox.maxLongitude))
				break;
		}

		float minZoom = zoom - 1.0F;

		if (minZoom < 0.0F) {
			minZoom = 0.0F;
		}

		getMapZoomControls().setZoomLevelMin(minZoom);
	}

	/**
	 * Centers on the boundary, then steps down from 21 in 0.1 steps to the first zoom whose view
	 * box strictly contains it. The minimum is set 0.25 below that and the zoom back at the fit;
	 * for example, a fit at 16.3 gives minimum 16.05 and zoom 16.3.
	 */
	protected void autoSetMapZoomAndView() {
		if ((this.mapBoundary == null) || (getWidth() == 0) || (getHeight() == 0)) {
			return;
		}

		getMapViewPosition().setCenter(this.mapBoundary.getCenterPoint());

		// find the highest zoom level at which the whole map fits on screen
		float zoom;
		for (zoom = 21.0F; zoom >= 0.0F; zoom = (float) (zoom - 0.1D)) {
			BoundingBox boundingBox = getMapViewPosition().getBoundingBox(zoom);
			if ((this.mapBoundary.minLatitude > boundingBox.minLatitude) && (this.mapBoundary.maxLatitude < boundingBox.maxLatitude) && (this.mapBoundary.minLongitude > boundingBox.minLongitude) && (this.mapBoundary.maxLongitude < boundingBox.maxLongitude))
				break;
		}

		float minZoom = (float) (zoom - 0.25D);
		if (minZoom < 0.0F)
			minZoom = 0.0F;
		getMapZoomControls().setZoomLevelMin(minZoom);
		getMapViewPosition().setZoomLevel(minZoom + 0.25F);
	}

	/**
	 * Fits the bounding box of the points with a margin passed to the view-box calculation; the
	 * move and zoom animations start independently. An empty list or an unsized view does nothing.
	 */
	protected void autoSetMapZoomAndView(List<GeoPoint> points, int margin) {
		if ((getWidth() == 0) || (getHeight() == 0) || (points.size() == 0)) {
			return;
		}
		GeoPoint first = points.get(0);
		double minLatitude = first.latitude;
		double maxLatitude = first.latitude;
		double minLongitude = first.longitude;
		double maxLongitude = first.longitude;
		for (GeoPoint point : points) {
			if (point.latitude > maxLatitude) {
				maxLatitude = point.latitude;
			}
			if (point.latitude < minLatitude) {
				minLatitude = point.latitude;
			}
			if (point.longitude > maxLongitude) {
				maxLongitude = point.longitude;
			}
			if (point.longitude < minLongitude) {
				minLongitude = point.longitude;
			}
		}
		BoundingBox box = new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);

		setAnimationMoveMapTo(box.getCenterPoint());
		float zoom;
		// Steps down from 22 in 0.1 steps until the box fits; the result is clamped again by
		// setAnimationToZoom.
		for (zoom = 22.0F; zoom >= 0.0F; zoom = (float) (zoom - 0.1D)) {
			BoundingBox boundingBox = getMapViewPosition().getBoundingBox(box.getCenterPoint().latitude, box.getCenterPoint().longitude, margin, zoom);

			if ((box.minLatitude > boundingBox.minLatitude) && (box.maxLatitude < boundingBox.maxLatitude) && (box.minLongitude > boundingBox.minLongitude) && (box.maxLongitude < boundingBox.maxLongitude))
				break;
		}

		if (zoom < 0.0F)
			zoom = 0.0F;
		setAnimationToZoom(zoom);
	}

	/**
	 * Same as the margin variant but without a margin, so the points may reach the screen edges.
	 */
	protected void autoSetMapZoomAndView(List<GeoPoint> points) {
		if ((getWidth() == 0) || (getHeight() == 0) || (points.size() == 0)) {
			return;
		}
		GeoPoint first = points.get(0);
		double minLatitude = first.latitude;
		double maxLatitude = first.latitude;
		double minLongitude = first.longitude;
		double maxLongitude = first.longitude;
		for (GeoPoint point : points) {
			if (point.latitude > maxLatitude) {
				maxLatitude = point.latitude;
			}
			if (point.latitude < minLatitude) {
				minLatitude = point.latitude;
			}
			if (point.longitude > maxLongitude) {
				maxLongitude = point.longitude;
			}
			if (point.longitude < minLongitude) {
				minLongitude = point.longitude;
			}

		}
		BoundingBox box = new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);

		setAnimationMoveMapTo(box.getCenterPoint());
		float zoom;
		for (zoom = 22.0F; zoom >= 0.0F; zoom = (float) (zoom - 0.1D)) {
			BoundingBox boundingBox = getMapViewPosition().getBoundingBox(box.getCenterPoint().latitude, box.getCenterPoint().longitude, zoom);

			if ((box.minLatitude > boundingBox.minLatitude) && (box.maxLatitude < boundingBox.maxLatitude) && (box.minLongitude > boundingBox.minLongitude) && (box.maxLongitude < boundingBox.maxLongitude))
				break;
		}

		if (zoom < 0.0F)
			zoom = 0.0F;
		setAnimationToZoom(zoom);
	}

	/**
	 * renderList is cleared too, so every style, including "default", is rebuilt on the next load.
	 * The items are always rebuilt, so the cleared floor leaves the screen at any zoom.
	 */
	public void clearMap() {
		this.renderList.clear();
		this.regionList.clear();
		this.lastRedrawZoom = -1;
		redrawMapItems();
	}

	/**
	 * Does not redraw; base shapes stay on screen until redrawMapItems next rebuilds.
	 */
	public void clearBaseMap() {
		this.baseRegionList.clear();
		this.isBaseMapLoaded = false;
	}

	public void setMapAndRenderFile(int mapResId, int renderResId) {
		// Theme before map, so the regions' render names find the theme styles instead of creating
		// fallbacks.
		clearMap();
		loadRenderTheme(getContext().getResources().openRawResource(renderResId));
		loadOsmMap(getContext().getResources().openRawResource(mapResId));
		redrawMapItems();

		// A non-zero angle is reported again so listeners can reapply it to the new map.
		if ((this.rotationAngle != 0.0F) && (this.viewChangedCallback != null))
			this.viewChangedCallback.OnRotationAngleChanged();
	}

	/**
	 * Keeps renderList, so styles from an earlier theme still apply. The parser is chosen by
	 * ".json" anywhere in the file name, so "a.json.xml" is read as JSON.
	 */
	public void setMapFile(File f) {
		InputStream stream;

		try {
			this.regionList.clear();
			stream = new FileInputStream(f);

			if (f.getName().contains(".json"))
				loadJsonMap(stream);
			else {
				loadOsmMap(stream);
			}

			redrawMapItems();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses into regionList, then moves that list into baseRegionList and gives regionList a new
	 * empty list, so earlier overlay regions are dropped. It does not call redrawMapItems.
	 */
	void loadBaseMap(File mapFile, File renderFile) {

		InputStream stream;
		try {
			// Cleared even without a render file; then every region gets a fallback style from
			// createRenderStyle.
			this.renderList.clear();
			if (renderFile != null) {
				stream = new FileInputStream(renderFile);
				loadRenderTheme(stream);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		try {
			this.regionList.clear();
			stream = new FileInputStream(mapFile);
			if (mapFile.getName().contains(".json"))
				loadJsonMap(stream);
			else {
				loadOsmMap(stream);
			}
			this.baseRegionList = this.regionList;
			this.regionList = new ArrayList();

			// Set only after parsing, so this load itself still resets the boundary and auto-fits
			// when no base map was loaded before.
			this.isBaseMapLoaded = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void setMapAndRenderFile(File mapFile, File renderFile) {

		InputStream stream;

		try {
			// Cleared even when renderFile is null, so regions then use fallback styles built by
			// createRenderStyle.
			this.renderList.clear();
			if (renderFile != null) {
				stream = new FileInputStream(renderFile);
				loadRenderTheme(stream);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		try {
			this.regionList.clear();
			stream = new FileInputStream(mapFile);
			if (mapFile.getName().contains(".json"))
				loadJsonMap(stream);
			else {
				loadOsmMap(stream);
			}
			redrawMapItems();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if ((this.rotationAngle != 0.0F) && (this.viewChangedCallback != null))
			this.viewChangedCallback.OnRotationAngleChanged();
	}

	/**
	 * Scales each RGB channel by (1 - factor) and keeps alpha; for example, factor 0.2 turns red
	 * 200 into 160.
	 */
	static int darkenColor(int color, double factor) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);

		int redDark = darkenChannel(red, factor);
		int greenDark = darkenChannel(green, factor);
		int blueDark = darkenChannel(blue, factor);

		return Color.argb(Color.alpha(color), redDark, greenDark, blueDark);
	}

	private static int darkenChannel(int value, double factor) {
		// Clamped at 0, so a factor above 1 gives black rather than a negative channel.
		return (int) Math.max(value - value * factor, 0.0D);
	}

	/**
	 * Rebuilds everything: base shapes, overlay shapes, overlay labels and icons, then base labels
	 * and icons. Shapes and icons need zoom at least the style's minZoomLevel; labels need zoom at
	 * least its maxZoomLevel. For example, level 17 and text-level 19 at zoom 18 shows the shape
	 * but not the label.
	 */
	protected void redrawMapItems() {

		// Truncating means fractional zoom changes within one whole level, such as 17.2 to 17.9,
		// do not rebuild.
		int zoom = (int) getMapViewPosition().getZoomLevel();
		if (zoom - this.lastRedrawZoom == 0) {
			return;
		}
		this.lastRedrawZoom = zoom;
		this.overlayItems.clear();

		if (this.isBaseMapLoaded) {
			for (Region region : this.baseRegionList) {
				if (region.getStyle().minZoomLevel > getMapViewPosition().getZoomLevel())
					continue;
				if (!region.showRegion) {
					continue;
				}
				PolygonalChain chain = new PolygonalChain(region.getPoints());
				List chains = new ArrayList();
				chains.add(chain);

				if (region.isClosed()) {
					// Paints are copied so dimming does not change the shared style used by
					// overlay regions with the same render name.
					Paint fillPaint = new Paint(region.getStyle().fillPaint);
					Paint strokePaint = new Paint(region.getStyle().strokePaint);

					if (this.baseMapMaskEnabled) {
						fillPaint.setColor(darkenColor(fillPaint.getColor(), 0.2D));
						strokePaint.setColor(darkenColor(strokePaint.getColor(), 0.2D));
						// Dividing alpha by 3 turns an opaque 255 into 85.
						fillPaint.setAlpha(fillPaint.getAlpha() / 3);
						strokePaint.setAlpha(strokePaint.getAlpha() / 3);
					}

					this.overlayItems.add(new Polygon(chains, fillPaint, strokePaint));
				} else {
					Paint strokePaint = new Paint(region.getStyle().strokePaint);

					if (this.baseMapMaskEnabled) {
						strokePaint.setColor(darkenColor(strokePaint.getColor(), 0.2D));
						strokePaint.setAlpha(strokePaint.getAlpha() / 3);
					}
					this.overlayItems.add(new Polyline(chain, strokePaint));
				}
			}
		}

		for (Region region : this.regionList) {
			if (region.getStyle().minZoomLevel > getMapViewPosition().getZoomLevel())
				continue;
			if (!region.showRegion) {
				continue;
			}
			PolygonalChain chain = new PolygonalChain(region.getPoints());
			List chains = new ArrayList();
			chains.add(chain);

			// Overlay regions use the shared style paints directly, undimmed.
			if (region.isClosed())
				this.overlayItems.add(new Polygon(chains, region.getStyle().fillPaint, region.getStyle().strokePaint));
			else {
				this.overlayItems.add(new Polyline(chain, region.getStyle().strokePaint));
			}
		}

		this.textListOverlay.getOverlayItems().clear();

		for (Region region : this.regionList) {
			if (region.getStyle().maxZoomLevel > getMapViewPosition().getZoomLevel())
				continue;
			if (!region.showLabel) {
				continue;
			}
			if ((region.name != null) && (region.name.length() != 0)) {
				TextOverlay textOverlay = new TextOverlay(new GeoPoint(region.getCenterLatitude(), region.getCenterLongitude()), region.name, region.getStyle().labelPaint, region.getStyle().highlightPaint);

				this.textListOverlay.getOverlayItems().add(textOverlay);
			}
		}

		for (Region region : this.regionList) {
			if ((region.icon == null) || (region.getStyle().minZoomLevel > getMapViewPosition().getZoomLevel()))
				continue;
			Marker marker;
			// When iconCenter is false, the icon is anchored bottom-center on the region center;
			// otherwise it is centered.
			if (!region.iconCenter)
				marker = new Marker(new GeoPoint(region.getCenterLatitude(), region.getCenterLongitude()), Marker.boundCenterBottom(region.icon));
			else {
				marker = new Marker(new GeoPoint(region.getCenterLatitude(), region.getCenterLongitude()), Marker.boundCenter(region.icon));
			}
			this.textListOverlay.getOverlayItems().add(marker);
		}

		if (this.isBaseMapLoaded) {
			for (Region region : this.baseRegionList) {
				if (region.getStyle().maxZoomLevel > getMapViewPosition().getZoomLevel())
					continue;
				if (!region.showLabel) {
					continue;
				}
				if ((region.name != null) && (region.name.length() != 0)) {
					// Base labels get copied paints, with no dimming applied.
					Paint labelPaint = new Paint(region.getStyle().labelPaint);
					Paint highlightPaint = new Paint(region.getStyle().highlightPaint);
					TextOverlay textOverlay = new TextOverlay(new GeoPoint(region.getCenterLatitude(), region.getCenterLongitude()), region.name, labelPaint, highlightPaint);

					this.textListOverlay.getOverlayItems().add(textOverlay);
				}

			}

			for (Region region : this.baseRegionList) {
				if ((region.icon == null) || (region.getStyle().minZoomLevel > getMapViewPosition().getZoomLevel()))
					continue;
				Marker marker;
				if (!region.iconCenter) {
					marker = new Marker(new GeoPoint(region.getCenterLatitude(), region.getCenterLongitude()), Marker.boundCenterBottom(region.icon));

					if (this.baseMapMaskEnabled) {
						marker.setTransparency(128);
					}
				} else {
					marker = new Marker(new GeoPoint(region.getCenterLatitude(), region.getCenterLongitude()), Marker.boundCenter(region.icon));

					if (this.baseMapMaskEnabled) {
						marker.setTransparency(128);
					}
				}

				this.textListOverlay.getOverlayItems().add(marker);
			}

		}

		redraw();
	}

	/**
	 * This is the fallback style for render names that no theme defines. Text is 14 dp.
	 */
	private PaintStyle createRenderStyle(String key) {
		Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.BLUE);
		fillPaint.setAlpha(20);
		fillPaint.setStrokeWidth(5.0F);
		fillPaint.setStrokeJoin(Paint.Join.ROUND);

		Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.GREEN);
		strokePaint.setAlpha(20);
		strokePaint.setStrokeWidth(5.0F);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);

		int textSize = (int) (14.0F * getContext().getResources().getDisplayMetrics().density + 0.5F);

		Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setColor(Color.DKGRAY);
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setTextSize(textSize);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setAlpha(255);
		labelPaint.setStrokeWidth(1.0F);

		Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		highlightPaint.setColor(Color.WHITE);
		highlightPaint.setTextSize(textSize);
		highlightPaint.setTextAlign(Paint.Align.CENTER);
		highlightPaint.setStyle(Paint.Style.STROKE);
		highlightPaint.setAlpha(255);
		highlightPaint.setStrokeWidth(5.0F);

		labelPaint.setStrokeJoin(Paint.Join.ROUND);
		PaintStyle style = new PaintStyle();
		style.strokePaint = strokePaint;
		style.fillPaint = fillPaint;
		style.labelPaint = labelPaint;
		style.highlightPaint = highlightPaint;
		style.key = key;
		return style;
	}

	private void initDefaultRenderStyle() {
		this.defaultRenderStyle = createRenderStyle("default");
		// Added without a search because renderList is empty when the constructor calls this.
		this.renderList.add(this.defaultRenderStyle);
	}

	/**
	 * ways resolve their nd refs against the nodes read so far, so nodes must come before the ways
	 * that use them. A node with a repeated id is dropped and the first one is kept.
	 */
	private List<Node> parseOsmXml(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Reset per file, so nd refs cannot reach nodes from an earlier file.
		this.nodeList = new ArrayList();

		// A root other than osm throws XmlPullParserException, which loadOsmMap catches and logs.
		parser.require(XmlPullParser.START_TAG, "", "osm");

		// Each child element is consumed to its end tag by readNode, parseOsmWay or skip, so the
		// first end tag seen here is the root's.
		while (parser.next() != XmlPullParser.END_TAG) {
			int i = parser.getEventType();
			if (i != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			if (name.equals("node")) {
				Node node = readNode(parser);
				if (node != null) {
					i = Collections.binarySearch(this.nodeList, node);
					if (i < 0)
						this.nodeList.add(-i - 1, node);
				}
			} else if (name.equals("way")) {
				addRegion(parseOsmWay(parser));
			} else {
				skip(parser);
			}
		}
		return this.nodeList;
	}

	/**
	 * The root must be rendertheme; each render element becomes a style, and one that compares
	 * equal to a style already in the list is dropped, keeping the first.
	 */
	private void parseRenderTheme(XmlPullParser parser) throws XmlPullParserException, IOException {
		this.nodeList = new ArrayList();
		parser.require(XmlPullParser.START_TAG, "", "rendertheme");
		while (parser.next() != XmlPullParser.END_TAG) {
			int i = parser.getEventType();
			if (i != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			if (name.equals("render")) {
				PaintStyle style = parseRenderRule(parser);
				i = Collections.binarySearch(this.renderList, style);
				if (i < 0)
					this.renderList.add(-i - 1, style);
			} else {
				skip(parser);
			}
		}
	}

	/**
	 * A region that compares equal to one already in the list is dropped, keeping the first.
	 */
	private void addRegion(Region region) {
		int i = Collections.binarySearch(this.regionList, region);
		if (i < 0)
			this.regionList.add(-i - 1, region);
	}

	/**
	 * Consumes an element with all its children by depth counting; for example, <a><b/></a> goes
	 * 1, 2, 1, 0. It must start on a START_TAG and leaves the parser on the matching END_TAG.
	 */
	protected void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG)
			throw new IllegalStateException();
		int depth = 1;
		while (depth != 0)
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
				case XmlPullParser.TEXT:
					break;
			}
	}

	/**
	 * Tag elements are read by attribute position: the key must be the first attribute and the
	 * value the second, whatever their names.
	 */
	private Region parseOsmWay(XmlPullParser parser) throws XmlPullParserException, IOException {
		Region region = new Region();

		String iconName = null;

		ArrayList points = new ArrayList();
		// Icons default to 40 unless an icon_size tag gives another value.
		region.name = "";
		int iconSize = 40;
		String renderName = "default";
		while (parser.next() != XmlPullParser.END_TAG) {
			int eventType = parser.getEventType();
			if (eventType != XmlPullParser.START_TAG)
				continue;
			String tagName = parser.getName();
			if (tagName.equals("tag")) {
				if (parser.getAttributeValue(0).equalsIgnoreCase("label")) {
					region.name = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("url")) {
					region.url = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("uuid")) {
					region.uuid = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("chinese_t")) {
					region.chinese_t = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("chinese_s")) {
					region.chinese_s = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("english")) {
					region.english = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("japanese")) {
					region.japanese = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("type")) {
					region.type = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("subtype")) {
					region.subtype = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("stack")) {
					region.priority = Integer.parseInt(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("level")) {
					// Byte.parseByte throws NumberFormatException above 127 or on non-numeric
					// text, as does Integer.parseInt for stack, icon_size and self; loadOsmMap
					// does not catch it, so it reaches the caller of the load.
					region.level = Byte.parseByte(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("show_label")) {
					region.showLabel = Boolean.parseBoolean(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("show_region")) {
					region.showRegion = Boolean.parseBoolean(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("navi")) {
					region.clickable = Boolean.parseBoolean(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("errordistance")) {
					region.errorDistance = Double.parseDouble(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("trilateration")) {
					region.trilateration = Boolean.parseBoolean(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("render")) {
					renderName = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("icon_sails")) {
					iconName = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("icon_center")) {
					region.iconCenter = Boolean.parseBoolean(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("icon_size")) {
					iconSize = Integer.parseInt(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("self")) {
					region.self = Integer.parseInt(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("goto")) {
					// Whitespace is stripped and the list split on commas; each part that does not
					// parse is logged and skipped. For example, "3, 5,x" adds 3 and 5.
					String targets = parser.getAttributeValue(1);
					targets = targets.replaceAll("\\s", "");
					String[] parts = targets.split(",");
					int count = parts.length;
					for (int m = 0; m < count; m++) {
						String part = parts[m];
						try {
							region.indices.add(Integer.valueOf(Integer.parseInt(part)));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}

				// nextTag moves to the tag's end tag, so tag elements must be empty apart from
				// whitespace or XmlPullParser throws.
				parser.nextTag();
			} else if (tagName.equals("nd")) {
				Node node;
				for (int i1 = 0; i1 < parser.getAttributeCount(); i1++) {
					// Only ref attributes resolve; a ref whose node was not read earlier is
					// skipped, so the way gets fewer points.
					if ((!parser.getAttributeName(i1).equals("ref")) || ((node = findNode(Integer.parseInt(parser.getAttributeValue(i1)))) == null))
						continue;
					double latitude = node.latitude;
					double longitude = node.longitude;
					// grow the map boundary to include this node
					if (this.mapBoundary != null) {
						double minLatitude = this.mapBoundary.minLatitude;
						double maxLatitude = this.mapBoundary.maxLatitude;
						double minLongitude = this.mapBoundary.minLongitude;
						double maxLongitude = this.mapBoundary.maxLongitude;
						if (node.latitude < this.mapBoundary.minLatitude) {
							minLatitude = node.latitude;
						}
						if (node.latitude > this.mapBoundary.maxLatitude) {
							maxLatitude = node.latitude;
						}
						if (node.longitude < this.mapBoundary.minLongitude) {
							minLongitude = node.longitude;
						}
						if (node.longitude > this.mapBoundary.maxLongitude) {
							maxLongitude = node.longitude;
						}
						this.mapBoundary = new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
					} else {
						this.mapBoundary = new BoundingBox(node.latitude, node.longitude, node.latitude, node.longitude);
					}

					points.add(new GeoPoint(latitude, longitude));
				}
				parser.nextTag();
			} else {
				skip(parser);
			}

		}

		// Icon lookup order is the cache, a PNG resource beside IconPatterns (anchored
		// bottom-center), an app drawable resource of that name, then a PNG in outsourcingPath;
		// the last two are given iconSize.
		if (iconName != null) {
			int index = Collections.binarySearch(this.iconCache, new IconEntry(iconName.toLowerCase(), null));
			if (index >= 0) {
				IconEntry cached = this.iconCache.get(index);
				region.icon = cached.getDrawable();
				// a cached class resource icon keeps the bottom-center anchor it got when loaded
				if (IconPatterns.class.getResource(iconName.toLowerCase() + ".png") != null)
					region.iconCenter = false;
			} else {
				IconPatterns.class.getClassLoader();
				InputStream iconStream = IconPatterns.class.getResourceAsStream(iconName.toLowerCase() + ".png");

				if (iconStream != null) {
					Drawable drawable = Drawable.createFromStream(iconStream, null);
					iconStream.close();
					IconEntry entry = new IconEntry(iconName.toLowerCase(), drawable);
					this.iconCache.add(-index - 1, entry);
					region.icon = entry.getDrawable();
					region.iconCenter = false;
				} else {
					// getIdentifier returns 0 when no such resource exists, which moves on to the
					// folder lookup.
					int identifier = getContext().getResources().getIdentifier("drawable/" + iconName, "drawable", getContext().getPackageName());

					if (identifier > 0) {
						Drawable drawable = getContext().getResources().getDrawable(identifier);

						IconEntry entry = new IconEntry(iconName.toLowerCase(), drawable, iconSize);
						this.iconCache.add(-index - 1, entry);
						region.icon = entry.getDrawable();
					} else if (this.outsourcingPath != null) {
						File iconFile = new File(this.outsourcingPath, iconName.toLowerCase() + ".png");

						if (iconFile.exists()) {
							// decodeFile returns null for a file it cannot decode.
							Bitmap bitmap = BitmapFactory.decodeFile(iconFile.toString());
							BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);

							IconEntry entry = new IconEntry(iconName.toLowerCase(), drawable, iconSize);
							this.iconCache.add(-index - 1, entry);
							region.icon = entry.getDrawable();
						}

					}

				}

			}

		}
		PaintStyle styleKey = new PaintStyle();
		styleKey.key = renderName;

		// Same style lookup as parseFeature: missing render names get a shared fallback inserted
		// in order.
		int styleIndex = Collections.binarySearch(this.renderList, styleKey);
		PaintStyle style;
		if (styleIndex < 0) {
			style = createRenderStyle(renderName);
			this.renderList.add(-styleIndex - 1, style);
		} else {
			style = this.renderList.get(styleIndex);
		}
		region.setStyle(style);
		region.setPoints(points);
		return region;
	}

	/**
	 * Colors default to 0; setAlpha then makes them opaque, so an unset fill or stroke draws
	 * black. Alphas are fractions of 255, so 0.5 gives 127. stroke-width and text-stroke-width are
	 * scaled by ScreenDensity.density, and text-size is in dp; level sets minZoomLevel and
	 * text-level maxZoomLevel.
	 */
	private PaintStyle parseRenderRule(XmlPullParser parser) throws XmlPullParserException, IOException {
		PaintStyle style = new PaintStyle();

		int fillColor = 0;
		int strokeColor = 0;
		int textFillColor = 0;
		int textStrokeColor = 0;
		double strokeWidth = 0.0D;
		double textStrokeWidth = 0.0D;
		double textSize = 14.0D;
		double fillAlpha = 1.0D;
		double strokeAlpha = 1.0D;
		double textAlpha = 1.0D;
		for (int n = 0; n < parser.getAttributeCount(); n++)
			if (parser.getAttributeName(n).equals("name")) {
				style.key = parser.getAttributeValue(n);
			} else if (parser.getAttributeName(n).equals("level")) {
				style.minZoomLevel = Byte.parseByte(parser.getAttributeValue(n));
			} else if (parser.getAttributeName(n).equals("text-level")) {
				style.maxZoomLevel = Byte.parseByte(parser.getAttributeValue(n));
			} else if (parser.getAttributeName(n).equals("text-size")) {
				textSize = Integer.parseInt(parser.getAttributeValue(n));
			} else if (parser.getAttributeName(n).equals("text-stroke-width")) {
				textStrokeWidth = Integer.parseInt(parser.getAttributeValue(n)) * ScreenDensity.density;
			} else if (parser.getAttributeName(n).equals("fill")) {
				fillColor = Color.parseColor(parser.getAttributeValue(n));
			} else if (parser.getAttributeName(n).equals("fill-alpha")) {
				fillAlpha = Double.parseDouble(parser.getAttributeValue(n));
			} else if (parser.getAttributeName(n).equals("stroke")) {
				strokeColor = Color.parseColor(parser.getAttributeValue(n));
			} else if (parser.getAttributeName(n).equals("text-fill")) {
				textFillColor = Color.parseColor(parser.getAttributeValue(n));
			} else if (parser.getAttributeName(n).equals("text-stroke")) {
				textStrokeColor = Color.parseColor(parser.getAttributeValue(n));
			} else if (parser.getAttributeName(n).equals("stroke-alpha")) {
				strokeAlpha = Double.parseDouble(parser.getAttributeValue(n));
			} else if (parser.getAttributeName(n).equals("text-alpha")) {
				textAlpha = Double.parseDouble(parser.getAttributeValue(n));
			} else if (parser.getAttributeName(n).equals("stroke-width")) {
				strokeWidth = Double.parseDouble(parser.getAttributeValue(n)) * ScreenDensity.density;
			}

		// Child tag elements are stepped over with nextTag and any other child is skipped; they do
		// not affect the style.
		while (parser.next() != XmlPullParser.END_TAG) {
			int eventType = parser.getEventType();
			if (eventType != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			if (name.equals("tag")) {
				parser.nextTag();
			} else {
				skip(parser);
			}
		}

		Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(fillColor);
		fillPaint.setAlpha((int) (fillAlpha * 255.0D));
		fillPaint.setStrokeWidth(5.0F);
		fillPaint.setStrokeJoin(Paint.Join.MITER);

		Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(strokeColor);
		strokePaint.setAlpha((int) (strokeAlpha * 255.0D));
		strokePaint.setStrokeWidth((float) strokeWidth);
		strokePaint.setStrokeCap(Paint.Cap.SQUARE);
		strokePaint.setStrokeJoin(Paint.Join.MITER);

		int textSizeDp = (int) textSize;
		int textSizePx = (int) (textSizeDp * getContext().getResources().getDisplayMetrics().density + 0.5F);

		Paint textStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textStrokePaint.setStyle(Paint.Style.STROKE);
		textStrokePaint.setTextSize(textSizePx);
		textStrokePaint.setColor(textStrokeColor);
		textStrokePaint.setAlpha((int) (textAlpha * 255.0D));
		textStrokePaint.setStrokeWidth((float) textStrokeWidth);
		textStrokePaint.setTextAlign(Paint.Align.CENTER);

		Paint textFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textFillPaint.setStyle(Paint.Style.FILL);
		textFillPaint.setTextSize(textSizePx);
		textFillPaint.setColor(textFillColor);
		textFillPaint.setAlpha((int) (textAlpha * 255.0D));
		textFillPaint.setStrokeWidth(1.0F);
		textFillPaint.setTextAlign(Paint.Align.CENTER);

		// Polylines are drawn with strokePaint.
		style.fillPaint = fillPaint;
		style.strokePaint = strokePaint;
		style.highlightPaint = textStrokePaint;
		style.labelPaint = textFillPaint;

		return style;
	}

	/**
	 * Missing attributes default to 0, so a node without an id gets id 0. The Node constructor
	 * takes longitude before latitude.
	 */
	protected Node readNode(XmlPullParser parser) throws XmlPullParserException, IOException {
		int id = 0;
		double latitude = 0.0D;
		double longitude = 0.0D;
		for (int j = 0; j < parser.getAttributeCount(); j++)
			if (parser.getAttributeName(j).equals("id")) {
				id = Integer.parseInt(parser.getAttributeValue(j));
			} else if (parser.getAttributeName(j).equals("lon")) {
				longitude = Double.parseDouble(parser.getAttributeValue(j));
			} else if (parser.getAttributeName(j).equals("lat")) {
				latitude = Double.parseDouble(parser.getAttributeValue(j));
			}

		while (parser.next() != XmlPullParser.END_TAG) {
			int eventType = parser.getEventType();
			if (eventType != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			if (name.equals("tag")) {
				parser.nextTag();
			} else {
				skip(parser);
			}
		}
		return new Node(id, longitude, latitude);
	}

	/**
	 * Returns null when no OSM file has been parsed or the id is not in nodeList.
	 */
	private Node findNode(int id) {
		Node node = null;
		if (this.nodeList == null) {
			return node;
		}
		int i = Collections.binarySearch(this.nodeList, new Node(id, 0.0D, 0.0D));
		if (i >= 0)
			node = this.nodeList.get(i);
		return node;
	}

	/**
	 * Missing keys fall back to the current state. The rotation goes through setRotationAngle,
	 * which redraws and notifies, before the center and zoom are set; the keys must match
	 * onSaveInstanceState.
	 */
	public void loadSavedInstanceState(Bundle bundle) {
		double longitude = bundle.getDouble("sailsmap_lon", this.getMapViewPosition().getCenter().longitude);
		double latitude = bundle.getDouble("sailsmap_lat", this.getMapViewPosition().getCenter().latitude);
		float zoomLevel = bundle.getFloat("sailsmap_level", this.getMapViewPosition().getZoomLevel());
		this.setRotationAngle((float) bundle.getDouble("sailsmap_rot", this.getRotationAngle()));
		this.getMapViewPosition().setCenter(new GeoPoint(latitude, longitude));
		this.getMapViewPosition().setZoomLevel(zoomLevel);
	}

	/**
	 * The angle is saved normalized to -180..180 as a double, and the zoom as a float.
	 */
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putDouble("sailsmap_lon", this.getMapViewPosition().getCenter().longitude);
		bundle.putDouble("sailsmap_lat", this.getMapViewPosition().getCenter().latitude);
		bundle.putDouble("sailsmap_rot", this.getRotationAngle());
		bundle.putFloat("sailsmap_level", this.getMapViewPosition().getZoomLevel());
	}

}
