/*
 * Copies a RouteNode's index, pixel position, region and converted latitude/longitude, and pins
 * them to a floor for TransitRouteSearch. Its neighbors list starts empty and must be filled by
 * the caller; cost, previous, settled and queued are reset by each findPath.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

class TransitNode {

	final int   index;
	final double pixelX;
	final double pixelY;
	final private double longitude;
	final private double latitude;
	final FloorMapData floor;

	int cost = -1;
	LocationRegion region = null;
	TransitNode previous = null;
	public List<TransitNode> neighbors = new ArrayList<>();
	boolean settled = false;
	boolean queued = false;
	static final double unitCost = 1.0;

	public TransitNode(RouteNode node, FloorMapData floor) {
		this.index = node.index;
		this.pixelY = node.pixelY;
		this.pixelX = node.pixelX;
		this.longitude = node.getLongitude();
		this.latitude = node.getLatitude();
		this.floor = floor;
		this.region = node.region;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}
}
