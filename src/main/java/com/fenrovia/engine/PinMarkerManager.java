/*
 * Manages pin markers, each stored as a single-vertex LocationRegion on some floor and paired with
 * a Marker, and shows in its overlay only those on the floor currently browsed. Pins come from map
 * coordinates, from screen pixels converted through the projection, or from an existing region;
 * each path updates regionMarkers and then calls refreshMarker. Tap-to-create is a one-shot mode:
 * setOnPinMarkerGenerateCallback arms it and the next generateMarkerAt consumes it.
 */
package com.fenrovia.engine;

import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.Marker;

import java.util.ArrayList;
import java.util.List;

public class PinMarkerManager {
	/**
	 * Uses the entry type of MarkerManager; insertion order decides which entry findMarkerAt
	 * returns when pins overlap.
	 */
	private List<MarkerManager.LocationRegionMarker> regionMarkers = new ArrayList<>();
	Drawable pinDrawable;
	/**
	 * Set by setOnPinMarkerGenerateCallback and cleared by generateMarkerAt, so each arming
	 * creates at most one pin.
	 */
	boolean generateEnabled = false;
	PinMarkerManager.OnPinMarkerGenerateCallback generateCallback = null;
	PinMarkerManager.OnPinMarkerClickCallback clickCallback = null;
	final SAILSMapView mapView;
	ListOverlay overlay = new ListOverlay();

	public void setOnPinMarkerGenerateCallback(Drawable pinDrawable, PinMarkerManager.OnPinMarkerGenerateCallback callback){
		generateEnabled = true;
		generateCallback = callback;
		this.pinDrawable = pinDrawable;
	}

	public void setOnPinMarkerClickCallback(PinMarkerManager.OnPinMarkerClickCallback callback){
		clickCallback = callback;
	}

	PinMarkerManager(SAILSMapView mapView) {
		this.mapView = mapView;
		this.mapView.getDynamicOverlays().add(overlay);
	}

	public void clear() {
		regionMarkers.clear();
		overlay.getOverlayItems().clear();
		mapView.invalidate();
	}

	/**
	 * Returns the first entry in insertion order whose marker covers the touch, or null if none
	 * does; unlike getLocationRegionByMarkerXY, it does not filter by floor.
	 */
	MarkerManager.LocationRegionMarker findMarkerAt(int x, int y) {
		int offsetX = x - mapView.getWidth() / 2;
		int offsetY = y - mapView.getHeight() / 2;

		for (MarkerManager.LocationRegionMarker lrm : regionMarkers) {
			if (lrm.marker.isInMarker(offsetX, offsetY)) {
				return lrm;
			}
		}
		return null;
	}

	/**
	 * x is the longitude and y the latitude: with x 121.5 and y 25.0 the point is GeoPoint(25.0,
	 * 121.5) and the vertex is GeoNode(121.5, 25.0). The marker is placed at the region's computed
	 * center.
	 */
	void addRegionMarker(double x, double y, String floor, Drawable drawable, SAILS sails) {
		LocationRegion region = new LocationRegion();
		GeoPoint point = new GeoPoint(y,x);
		region.assignFloor(sails,floor);
		ArrayList<SAILS.GeoNode> nodes = new ArrayList<>();
		// SAILS.GeoNode takes longitude first, the reverse of GeoPoint.
		nodes.add(new SAILS.GeoNode(point.longitude, point.latitude));
		region.setVertexList(nodes);
		Marker marker = new Marker(new GeoPoint(region.getCenterLatitude(), region.getCenterLongitude()), drawable);
		regionMarkers.add(new MarkerManager.LocationRegionMarker(region, marker));
		refreshMarker();
	}

	void generateMarkerAt(int x, int y, SAILS sails) {
		if (!generateEnabled) return;
		LocationRegion region = new LocationRegion();
		// The touch pixel becomes a map coordinate, and the pin takes the floor being browsed at
		// this moment.
		GeoPoint point = mapView.getProjection().fromPixels(x, y);
		region.assignFloor(sails,mapView.getCurrentBrowseFloorName());
		ArrayList<SAILS.GeoNode> nodes = new ArrayList<>();
		nodes.add(new SAILS.GeoNode(point.longitude, point.latitude));
		region.setVertexList(nodes);
		Marker marker = new Marker(new GeoPoint(region.getCenterLatitude(), region.getCenterLongitude()), pinDrawable);
		MarkerManager.LocationRegionMarker lrm = new MarkerManager.LocationRegionMarker(region, marker);
		regionMarkers.add(lrm);
		// The overlay is refreshed before the callback, so the new pin is already drawn when the
		// caller receives its entry.
		refreshMarker();
		if (generateCallback != null){
			generateCallback.OnGenerate(lrm);
		}
		// Because the flag is cleared after the callback, a setOnPinMarkerGenerateCallback call
		// made inside the callback does not leave generation enabled.
		generateEnabled = false;
	}

	/**
	 * Follows the same steps as generateMarkerAt but always runs, uses the caller's drawable,
	 * fires no callback and leaves generateEnabled unchanged.
	 */
	void addMarkerAt(int x, int y, SAILS sails, Drawable drawable){
		LocationRegion region = new LocationRegion();
		GeoPoint point = mapView.getProjection().fromPixels(x, y);
		region.assignFloor(sails,mapView.getCurrentBrowseFloorName());
		ArrayList<SAILS.GeoNode> nodes = new ArrayList<>();
		nodes.add(new SAILS.GeoNode(point.longitude, point.latitude));
		region.setVertexList(nodes);
		Marker marker = new Marker(new GeoPoint(region.getCenterLatitude(), region.getCenterLongitude()), drawable);
		regionMarkers.add(new MarkerManager.LocationRegionMarker(region, marker));
		refreshMarker();
	}

	void setRegionMarker(LocationRegion region, Drawable drawable) {
		if (region == null || drawable == null) {
			return;
		}
		Marker markerNew = new Marker(new GeoPoint(region.getCenterLatitude(), region.getCenterLongitude()), drawable);
		boolean toAdd = true;

		for (MarkerManager.LocationRegionMarker lrm : regionMarkers) {
			// By reference comparison, only the same region object has its marker replaced; any
			// other object is appended as a new entry.
			if (lrm.locationRegion == region) {
				lrm.marker = markerNew;
				toAdd = false;
				break;
			}
		}
		if (toAdd) {
			regionMarkers.add(new MarkerManager.LocationRegionMarker(region, markerNew));
		}
		refreshMarker();
	}

	public List<LocationRegion> getLocationRegionByMarkerXY(int x, int y) {
		int offsetX = x - mapView.getWidth() / 2;
		int offsetY = y - mapView.getHeight() / 2;
		List<LocationRegion> locationRegions = new ArrayList<>();

		for (MarkerManager.LocationRegionMarker lrm : regionMarkers) {
			if (lrm.locationRegion.getFloorName() == null || !lrm.locationRegion.getFloorName().equals(mapView.getCurrentBrowseFloorName())) {
				continue;
			}
			if (lrm.marker.isInMarker(offsetX, offsetY)) {
				if (lrm.locationRegion != null) {
					locationRegions.add(lrm.locationRegion);
				}
			}
		}
		return locationRegions;
	}



	public void refreshMarker() {
		List overlayItemList = overlay.getOverlayItems();
		overlayItemList.clear();
		String currentBrowseFloorName = mapView.getCurrentBrowseFloorName();
		// There is no early return for a null floor: equals(null) is false for every name, so the
		// overlay ends empty and the view is still invalidated.
		for (MarkerManager.LocationRegionMarker lrm : regionMarkers) {
			if (lrm.locationRegion.getFloorName() != null && lrm.locationRegion.getFloorName().equals(currentBrowseFloorName)) {
				overlayItemList.add(lrm.marker);
			}
		}
		mapView.invalidate();
	}

	/**
	 * Detaches the overlay but keeps regionMarkers, so makeAllMarkerVisible shows the same pins
	 * again; its index check keeps the overlay from being added twice.
	 */
	public void makeAllMarkerInvisible() {
		if (mapView.getDynamicOverlays().indexOf(overlay) >= 0)
			mapView.getDynamicOverlays().remove(overlay);
		mapView.invalidate();
	}

	public void makeAllMarkerVisible() {
		if (mapView.getDynamicOverlays().indexOf(overlay) < 0)
			mapView.getDynamicOverlays().add(overlay);
		mapView.invalidate();
	}

    public interface OnPinMarkerClickCallback {
    	void OnClick(MarkerManager.LocationRegionMarker regionMarker);
    }

    public interface OnPinMarkerGenerateCallback {
    	void OnGenerate(MarkerManager.LocationRegionMarker regionMarker);
    }
}
