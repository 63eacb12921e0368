/*
 * Holds one routing graph vertex. It stores its position as Mercator pixel coordinates at the
 * fixed scale 22.0f, converts back to degrees on demand, and carries mutable search state that
 * RouteSearch.findPath resets on each call.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.List;

class RouteNode {

	public final int index;
	public final double pixelX;
	public final double pixelY;
	int cost = -1;
	LocationRegion region = null;
	RouteNode previous = null;
	public List<RouteNode> neighbors = new ArrayList<RouteNode>();
	boolean settled = false;
	boolean queued = false;
	static final double unitCost = 1.0;

	/**
	 * Takes longitude before latitude.
	 */
	public RouteNode(int id, double longitude, double latitude) {
		index = id;
		pixelY = MercatorProjection.latitudeToPixelY(latitude, 22.0f);
		pixelX = MercatorProjection.longitudeToPixelX(longitude, 22.0f);
	}

	public double getLongitude() {
		return MercatorProjection.pixelXToLongitude(pixelX, 22.0f);
	}

	public double getLatitude() {
		return MercatorProjection.pixelYToLatitude(pixelY, 22.0f);
	}
}
