package com.fenrovia.engine;

import android.graphics.Point;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.MapPosition;
import com.fenrovia.engine.core.util.MercatorProjection;
import com.fenrovia.engine.overlay.ScreenDensity;

/**
 * Holds the center and the zoom level of a MapView.
 * <p/>
 * This class only handle the current position of the center of the map and the zoom Level;
 * <p/>
 */
public class MapViewPosition  {


	private final MapView mapView;


	//In degrees only. Holds the actual center.
	private double latitude;

	//In degrees only. Holds the actual center.
	private double longitude;

	//Zoom level of the current Map.
	private float zoomLevel;


	/**
	 * A new position starts at latitude 0, longitude 0 and zoom 0 until a center or zoom is set.
	 */
	MapViewPosition(MapView mapView) {
		this.mapView = mapView;
		this.latitude = 0;
		this.longitude = 0;
		this.zoomLevel = 0;
	}


	/**
	 * Calculates a BoundingBox based on the current map view dimensions. The BoundingBox is
	 * calculated according to the current center and zoom level of the map view.
	 *
	 * @return a BoundingBox with the calculated coordinates.
	 */
	public synchronized BoundingBox getBoundingBox() {
		// The center in Mercator pixel space at the current zoom; the box is built around it.
		double x = MercatorProjection.longitudeToPixelX(this.longitude, this.zoomLevel);
		double y = MercatorProjection.latitudeToPixelY(this.latitude, this.zoomLevel);

		// Integer halving drops the odd pixel, so a 1081-pixel-wide view gives 540 on each side.
		int halfWidth = this.mapView.getWidth() / 2;
		int halfHeight = this.mapView.getHeight() / 2;

		long mapSize = MercatorProjection.getMapSize(this.zoomLevel);
		// Edges are clamped to [0, mapSize], so near the map border the box is cut and no longer
		// centered on the map center.
		double minPixelX = Math.max(0, x - halfWidth);
		double minPixelY = Math.max(0, y - halfHeight);
		double maxPixelX = Math.min(mapSize, x + halfWidth);
		double maxPixelY = Math.min(mapSize, y + halfHeight);

		// Pixel Y grows southward, so the larger pixel Y gives the smaller latitude; swapping
		// these inverts the box.
		double minLatitude = MercatorProjection.pixelYToLatitude(maxPixelY, this.zoomLevel);
		double minLongitude = MercatorProjection.pixelXToLongitude(minPixelX, this.zoomLevel);
		double maxLatitude = MercatorProjection.pixelYToLatitude(minPixelY, this.zoomLevel);
		double maxLongitude = MercatorProjection.pixelXToLongitude(maxPixelX, this.zoomLevel);

		return new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
	}

	/**
	 * Calculates a BoundingBox based on the current map view dimensions. The BoundingBox is
	 * calculated according to the current center and zoom level of the map view.
	 *
	 * @param zoom the zoom level. (the latitude, longitude pair is still using the current center,
	 *             but the boundingBox's size is set using the given zoom level.)
	 * @return a BoundingBox with the calculated coordinates.
	 */
	public synchronized BoundingBox getBoundingBox(float zoom) {
		double x = MercatorProjection.longitudeToPixelX(this.longitude, zoom);
		double y = MercatorProjection.latitudeToPixelY(this.latitude, zoom);

		int halfWidth = this.mapView.getWidth() / 2;
		int halfHeight = this.mapView.getHeight() / 2;

		long mapSize = MercatorProjection.getMapSize(zoom);
		// Half extents are divided by the screen density, so width 1080 at density 2.0 reaches 270
		// map pixels each side of the center.
		double minPixelX = Math.max(0, x - (double) halfWidth / ScreenDensity.density);
		double minPixelY = Math.max(0, y - (double) halfHeight / ScreenDensity.density);
		double maxPixelX = Math.min(mapSize, x + (double) halfWidth / ScreenDensity.density);
		double maxPixelY = Math.min(mapSize, y + (double) halfHeight / ScreenDensity.density);

		double minLatitude = MercatorProjection.pixelYToLatitude(maxPixelY, zoom);
		double minLongitude = MercatorProjection.pixelXToLongitude(minPixelX, zoom);
		double maxLatitude = MercatorProjection.pixelYToLatitude(minPixelY, zoom);
		double maxLongitude = MercatorProjection.pixelXToLongitude(maxPixelX, zoom);

		return new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
	}
	/**
	 * Calculates a BoundingBox based on the given  dimensions. The BoundingBox is
	 * calculated according to the given center and zoom level of the map view.
	 *
	 * @param latitude     latitude for the center point of the calculation
	 * @param longtitude 	longtitude for the center point of the calculation
	 * @param winLenOfBound the side length of the bounding box; half of it is the distance between the center and each edge
	 * @param zoom zoom level for the calculation.
	 * @return a BoundingBox with the calculated coordinates.
	 */
	public synchronized BoundingBox getBoundingBox(double latitude,double longtitude, int winLenOfBound,float zoom) {
		double x = MercatorProjection.longitudeToPixelX(longtitude, zoom);
		double y = MercatorProjection.latitudeToPixelY(latitude, zoom);

		// The box is square: one half length serves both axes, e.g. winLenOfBound 200 at density
		// 2.0 gives 50 map pixels each way.
		int halfWidth = winLenOfBound/ 2;

		long mapSize = MercatorProjection.getMapSize(zoom);
		double minPixelX = Math.max(0, x - (double) halfWidth / ScreenDensity.density);
		double minPixelY = Math.max(0, y - (double) halfWidth / ScreenDensity.density);
		double maxPixelX = Math.min(mapSize, x + (double) halfWidth / ScreenDensity.density);
		double maxPixelY = Math.min(mapSize, y + (double) halfWidth / ScreenDensity.density);

		double minLatitude = MercatorProjection.pixelYToLatitude(maxPixelY, zoom);
		double minLongitude = MercatorProjection.pixelXToLongitude(minPixelX, zoom);
		double maxLatitude = MercatorProjection.pixelYToLatitude(minPixelY, zoom);
		double maxLongitude = MercatorProjection.pixelXToLongitude(maxPixelX, zoom);

		return new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
	}

	/**
	 * Calculates a BoundingBox based on the current map view dimensions. The BoundingBox is
	 * calculated according to the given center and zoom level of the map view.
	 *
	 * @param latitude  latitude for the center point of the calculation.
	 * @param longitude longitude for the center point of the calculation.
	 * @param zoom zoom level for the calculation.(current map view dimensions but with this zoom level)
	 * @return a BoundingBox with the calculated coordinates.
	 */
	public synchronized BoundingBox getBoundingBox(double latitude, double longitude,  float zoom) {
		double x = MercatorProjection.longitudeToPixelX(longitude, zoom);
		double y = MercatorProjection.latitudeToPixelY(latitude, zoom);

		int halfWidth = this.mapView.getWidth() / 2;
		int halfHeight = this.mapView.getHeight() / 2;

		long mapSize = MercatorProjection.getMapSize(zoom);
		double minPixelX = Math.max(0, x - (double) halfWidth / ScreenDensity.density);
		double minPixelY = Math.max(0, y - (double) halfHeight / ScreenDensity.density);
		double maxPixelX = Math.min(mapSize, x + (double) halfWidth / ScreenDensity.density);
		double maxPixelY = Math.min(mapSize, y + (double) halfHeight / ScreenDensity.density);

		double minLatitude = MercatorProjection.pixelYToLatitude(maxPixelY, zoom);
		double minLongitude = MercatorProjection.pixelXToLongitude(minPixelX, zoom);
		double maxLatitude = MercatorProjection.pixelYToLatitude(minPixelY, zoom);
		double maxLongitude = MercatorProjection.pixelXToLongitude(maxPixelX, zoom);

		return new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
	}

	/**
	 * @return the current center point of the map view.
	 */
	public synchronized GeoPoint getCenter() {
		return new GeoPoint(this.latitude, this.longitude);
	}

	/**
	 * @return an immutable MapPosition object with the current map position.
	 */
	public synchronized MapPosition getMapPosition() {
		return new MapPosition(getCenter(), this.zoomLevel);
	}

	/**
	 * @return the current zoom level of the map view.
	 */
	public synchronized float getZoomLevel() {
		return this.zoomLevel;
	}

	/**
	 * Moves the center of the map view by the given amount of pixels.
	 *
	 * @param moveHorizontal the value by which the center should be moved horizontally.
	 * @param moveVertical   the value by which the center should be moved vertically.
	 */
	public void moveCenter(float moveHorizontal, float moveVertical) {
		double pixelX;
		double pixelY;
		double clampedPixelX;
		double clampedPixelY;
		long mapSize;
		double latitude;
		double longitude;

		// The new center is computed and stored under one lock; the redraw below runs outside it.
		synchronized (this) {
			// The move is subtracted, so dragging the content right moves the center left.
			pixelX = MercatorProjection.longitudeToPixelX(this.longitude, this.zoomLevel) - moveHorizontal;
			pixelY = MercatorProjection.latitudeToPixelY(this.latitude, this.zoomLevel) - moveVertical;

			mapSize = MercatorProjection.getMapSize(this.zoomLevel);
			// Clamping keeps the center inside the world map however far the move goes.
			clampedPixelX = Math.min(Math.max(0, pixelX), mapSize);
			clampedPixelY = Math.min(Math.max(0, pixelY), mapSize);
			latitude = MercatorProjection.pixelYToLatitude(clampedPixelY, this.zoomLevel);
			longitude = MercatorProjection.pixelXToLongitude(clampedPixelX, this.zoomLevel);

			// updateCenter locks this object again, which works because Java monitors are
			// reentrant.
			updateCenter(new GeoPoint(latitude, longitude));
		}

		this.mapView.redraw();
	}

	/**
	 * Sets the new center of the map view and triggers a redraw operation.
	 *
	 * @param geoPoint the new center point of the map.
	 */
	public void setCenter(GeoPoint geoPoint) {

		updateCenter(geoPoint);

		this.mapView.redraw();
	}

	/**
	 * Sets the new MapPosition which contains a new GeoPoint (to center the map at) and a zoom
	 * level.
	 *
	 * @param mapPosition the new MapPosition of the map.
	 */
	public void setMapPosition(MapPosition mapPosition) {
		// Center and zoom change under one lock, so getMapPosition never pairs the new center with
		// the old zoom. The overlay is translated first, then scaled around the view center.
		synchronized (this) {


			updateCenter(mapPosition.geoPoint);
			// adjust the matrix, scale up/down.
			applyZoom(mapPosition.zoomLevel);
		}
		this.mapView.redrawMapItems();
	}

	/**
	 * Scales the content by the scale factor
	 *
	 * @param scaleFactor the factor applied around the center of the map view
	 */
	public void setMapScale(float scaleFactor) {

		synchronized (this) {
			int width = mapView.getWidth();
			int height = mapView.getHeight();

			// This scales only the overlay matrix; zoomLevel and the bounding boxes stay
			// unchanged.
			mapView.getOverlayController().postScale(scaleFactor, scaleFactor, width / 2, height / 2);
		}

		this.mapView.redraw();
	}

	/**
	 * Set the new zoom of the MapView directly.
	 * <p/>
	 * Comment: Changing zoom always apply to center.
	 *
	 * @param zoomLevel the new zoom level of the mapView.
	 */
	public void setZoomLevel(float zoomLevel) {


		applyZoom(zoomLevel);
		this.mapView.redrawMapItems();

	}

	/**
	 * Increases or decreases the zoom level by the given step.
	 *
	 * @param relZoomStep the amount of which the current step zoom value should be changed.
	 * @param scale not used
	 */
	public void zoom(float relZoomStep, float scale) {



		float scaleFactor = adjustZoom(relZoomStep);
		int width = this.mapView.getWidth();
		int height = this.mapView.getHeight();
		this.mapView.getOverlayController().postScale(scaleFactor, scaleFactor, width / 2, height / 2);
		this.mapView.redrawMapItems();

	}

	/**
	 * Increase the zoom level by 1 step.
	 */
	public void zoomIn() {
		zoom(1, 1);
	}

	/**
	 * Decrease the zoom level by 1 step.
	 */
	public void zoomOut() {
		zoom(-1, 1);
	}

	/**
	 * Method restrict zoom level for the present map.
	 * @param zoomLevel the zoom level to restrict.
	 * @return the new zoom level.
	 */
	private float clampZoomLevel(float zoomLevel) {

		//Get the lower bound.
		float zoomMin = this.mapView.getMapZoomControls().getZoomLevelMin();

		//Get the upper bound.
		float zoomMax = this.mapView.getZoomLevelMax();

		// If zoomMin exceeds zoomMax, zoomMin wins, because max is applied last.
		return Math.max(Math.min(zoomLevel, zoomMax), zoomMin);
	}



	/**
	 * Update the center, not zoom and calculate the matrix vector (for overlay use)
	 *
	 * @param locationVal the new center point
	 */
	private void updateCenter(GeoPoint locationVal) {
		Point oldPoint, newPoint;
		// The old center is projected at the zoom in effect before the change. Zoom does not
		// change here, so the translation is the pure pixel shift of the move.
		MapPosition mapPositionOld = this.getMapPosition();
		oldPoint = mapView.getProjection().toPoint(mapPositionOld.geoPoint, null, mapPositionOld.zoomLevel);

		synchronized (MapViewPosition.this) {
			latitude = locationVal.latitude;
			longitude = locationVal.longitude;
		}

		MapPosition mapPositionNew = this.getMapPosition();
		newPoint = mapView.getProjection().toPoint(getCenter(), null, mapPositionNew.zoomLevel);

		// Overlays move by old minus new. A center that moves 10 pixels east gives a translation
		// of -10 in x, so drawn items follow the map.
		this.mapView.getOverlayController().postTranslate(oldPoint.x - newPoint.x, oldPoint.y - newPoint.y);
	}

	/**
	 * Adjusts the current zoom level up or down by the given amount of steps.
	 *
	 * @param zoomLevelAdjustment the value by which the current zoom level should be adjusted.
	 * @return the scale factor resulting from the adjustment.
	 */
	private synchronized float adjustZoom(float zoomLevelAdjustment) {

		// The relative step is clamped inside setZoomInternal, so zoomIn at the maximum zoom is a
		// no-op that returns 1.
		return setZoomInternal(this.zoomLevel + zoomLevelAdjustment);
	}

	/**
	 * Apply zoom value and scale the overlay matrix by the resulting factor around the center.
	 * @param zoomLevelVal the new zoom level
	 */
	private void applyZoom(float zoomLevelVal){
		float scaleFactor;
		// The factor is 1 when the clamped zoom is unchanged, so postScale then leaves the matrix
		// as it is.
		scaleFactor = setZoomInternal(zoomLevelVal);
		int width = mapView.getWidth();
		int height = mapView.getHeight();

		mapView.getOverlayController().postScale(scaleFactor,scaleFactor,width/2,height/2);
	}

	/**
	 * Sets the new zoom level of the map view.
	 *
	 * @param zoomLevel the new zoom level.
	 * @return the scale factor between the new and the old zoom level, 1 if unchanged.
	 */
	private synchronized float setZoomInternal(float zoomLevel) 	{

		//get the current (old) zoom value
		float oldZoom = this.zoomLevel;

		// restrict the new zoom value to the allowed range.
		zoomLevel = clampZoomLevel(zoomLevel);
		// This is an exact float comparison. An unchanged zoom also skips both listener
		// notifications.
		if (zoomLevel == oldZoom) {
			// there is nothing to do
			return 1;
		}


		// The field is set before the listeners run, so they read the new value through
		// getZoomLevel.
		this.zoomLevel = zoomLevel;

		//inform the current mapView object
		this.mapView.onZoomLevelChange(zoomLevel);

		//inform the map view zoom panel.
		this.mapView.getMapZoomControls().onZoomLevelChange(zoomLevel);

		//The scale have to be applied by the return value
		return (float) Math.pow(2, zoomLevel - oldZoom);
	}
}
