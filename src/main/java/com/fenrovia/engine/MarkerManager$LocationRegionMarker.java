package com.fenrovia.engine;

import com.fenrovia.engine.overlay.Marker;

/**
 * Pairs a region with its marker; the marker can be replaced, the region cannot.
 */
public class MarkerManager$LocationRegionMarker {

	MarkerManager$LocationRegionMarker(LocationRegion region, Marker marker){
		this.locationRegion=region;
		this.marker=marker;
	}
	public Marker marker;
	public final LocationRegion  locationRegion;
}
