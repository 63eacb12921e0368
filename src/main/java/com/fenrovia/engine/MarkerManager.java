/*
 * Keeps a list that pairs each location region with its marker, and shows in one overlay only the
 * markers whose region lies on the floor currently browsed. Every change to the list ends in
 * refreshMarkers, which rebuilds the overlay from scratch. Hit tests turn a touch into an offset
 * from the view center before asking each marker.
 */
package com.fenrovia.engine;

import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.Marker;

import java.util.ArrayList;
import java.util.List;

public class MarkerManager {

	final SAILSMapView mapView;
	MarkerManager(SAILSMapView mapView){
		this.mapView=mapView;
		// Field initializers run before this body, so overlay already exists when it is registered
		// here.
		this.mapView.getDynamicOverlays().add(overlay);
	}
	private List<MarkerManager.LocationRegionMarker> regionMarkers = new ArrayList<>();

	ListOverlay overlay = new ListOverlay();

	public void clear(){
		regionMarkers.clear();
		overlay.getOverlayItems().clear();
		mapView.invalidate();
	}

	public List<LocationRegion> getLocationRegionByMarkerXY(int x, int y){
		// Markers test hits as offsets from the view center: on a 1080-pixel-wide view, a touch at
		// x 600 becomes offsetX 60.
		int offsetX = x - mapView.getWidth()/2;
		int offsetY = y - mapView.getHeight()/2;
		List<LocationRegion> locationRegions = new ArrayList<>();

		for (MarkerManager.LocationRegionMarker lrm : regionMarkers){
			if (lrm.locationRegion.getFloorName() == null || !lrm.locationRegion.getFloorName().equals(mapView.getCurrentBrowseFloorName())){
				continue;
			}
			if(lrm.marker.isInMarker(offsetX, offsetY)){
				if (lrm.locationRegion != null) {
					locationRegions.add(lrm.locationRegion);
				}
			}
		}
		return locationRegions;
	}

	public void setLocationRegionMarker(LocationRegion region, Drawable drawable){
		if (region == null || drawable == null)
		{
			return;
		}
		Marker markerNew = new Marker(new GeoPoint(region.getCenterLatitude(), region.getCenterLongitude()), drawable);
		boolean toAdd = true;

		for (MarkerManager.LocationRegionMarker lrm : regionMarkers) {
			// Matching is by reference, so a distinct region object with equal content gets a
			// second entry instead of replacing the first.
			if (lrm.locationRegion == region) {
				lrm.marker = markerNew;
				toAdd = false;
				break;
			}
		}
		if (toAdd) {
			regionMarkers.add(new MarkerManager.LocationRegionMarker(region, markerNew));
		}
		refreshMarkers();
	}

	void refreshMarkers(){
		List overlayItemList = overlay.getOverlayItems();
		overlayItemList.clear();
		String currentBrowseFloorName = mapView.getCurrentBrowseFloorName();
		// With no floor browsed, the overlay is left empty and the method returns without
		// invalidating.
		if (currentBrowseFloorName == null) return;
		for (MarkerManager.LocationRegionMarker lrm : regionMarkers) {
			if (lrm.locationRegion.getFloorName() != null && lrm.locationRegion.getFloorName().equals(currentBrowseFloorName)) {
				overlayItemList.add(lrm.marker);
			}
		}
		mapView.invalidate();
	}

	public void makeAllMarkerInvisible(){
		// Only the overlay is detached and regionMarkers is kept, so makeAllMarkerVisible restores
		// the same markers; its index check avoids adding the overlay twice.
		if(mapView.getDynamicOverlays().indexOf(overlay)>=0) mapView.getDynamicOverlays().remove(overlay);
		mapView.invalidate();
	}
	public void makeAllMarkerVisible(){
		if(mapView.getDynamicOverlays().indexOf(overlay)<0) mapView.getDynamicOverlays().add(overlay);
		mapView.invalidate();
	}

    public static class LocationRegionMarker {

    	LocationRegionMarker(LocationRegion region, Marker marker){
    		this.locationRegion=region;
    		this.marker=marker;
    	}
    	public Marker marker;
    	public final LocationRegion  locationRegion;
    }
}
