/*
 * Groups latitude/longitude estimates into density-based clusters. A point with at least minPoints
 * points within radius meters, itself included, founds or grows a cluster, and sparse points get
 * ID -1. Call loadPoints first to get fresh unvisited nodes; estimateRadius may then reset radius,
 * and getLastClusterPoints runs clusterAll and keeps the points with the highest ID assigned.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Simple class containing data and functions to perform a simple clustering
 * operation on latitude/longitude location data.
 */
class PointClusterer {

	private SAILSLocationManager locationManager;
	private float radius = 1.0f;
	private int minPoints = 3;

	List<PointNode> points = new ArrayList<PointNode>();

	PointClusterer(SAILSLocationManager locationManager) {
		this.locationManager = locationManager;
	}

	/**
	 * Indices follow list order and are unique, which the index-sorted lists in neighborsOf need.
	 */
	void loadPoints(List<Estimate> loc) {
		PointNode node = null;
		int i = 0;
		points.clear();

		for (Estimate l : loc) {
			// add points
			node = new PointNode(this, l.lat, l.lon, i++);
			node.path = l.neighbors;
			points.add(node);
		}
	}

	void estimateRadius(List<Estimate> loc) {
		// Any count beats this start value, so the first estimate sets longestList and ties keep
		// the earlier list; two lists match only when they are the same object.
		int maxMatch = -Integer.MAX_VALUE;
		List<LocationEstimator> longestList = null;
		for (Estimate l : loc) {
			int count = 0;
			for (Estimate l2 : loc) {
				if (l.neighbors == l2.neighbors) {
					// found match
					count++;
				}
			}
			if (count > maxMatch) {
				maxMatch = count;
				longestList = l.neighbors;
			}
		}
		if (longestList != null) {
			double distance, lat1, lon1, lat2, lon2;
			lat1 = longestList.get(0).latitude;
			lon1 = longestList.get(0).longitude;
			lat2 = longestList.get(longestList.size() - 1).latitude;
			lon2 = longestList.get(longestList.size() - 1).longitude;
			// keep minimum number of points in cluster
			distance = locationManager.distanceMeters(lat1, lon1, lat2, lon2) / longestList.size();
			// Example: ends 1000 m apart in a 10-entry list give 100 m per entry, and with
			// minPoints 3 the radius becomes round(4 × 100) = 400.
			radius = Math.round((minPoints + 1) * distance);
		}
	}

	float getRadius() {
		return radius;
	}

	List<PointNode> getLastClusterPoints() {
		List<PointNode> lastClusterPoints = new ArrayList<PointNode>();
		int clusterID = clusterAll();

		for (PointNode p : getPoints()) {
			if (p.clusterId == clusterID) {
				lastClusterPoints.add(p);
			}
		}

		return lastClusterPoints;
	}

	List<PointNode> getPoints() {
		return points;
	}

	int clusterAll() {
		if (points.isEmpty()) {
			// Empty input yields Integer.MAX_VALUE, so getLastClusterPoints returns an empty list.
			return Integer.MAX_VALUE;
		}
		int clusterID = 0;
		// repeats until a pass has visited at least one unvisited point
		for (boolean finished = false; !finished; ) {
			for (PointNode pivot : points) {
				if (!pivot.visited) {
					pivot.visited = true;

					List<PointNode> neighbors;
					if ((neighbors = neighborsOf(pivot)).size() >= minPoints) {
						// ID 0 (unassigned) or -1 (noise) opens a new cluster; a point already
						// claimed by an earlier expansion grows its existing cluster.
						if (pivot.clusterId <= 0) {
							clusterID++;
							expandCluster(pivot, neighbors, clusterID);
						} else {
							expandCluster(pivot, neighbors, pivot.clusterId);
						}
					} else {
						if (pivot.clusterId <= 0) {
							pivot.setClusterId(-1);
						}
					}
					finished = true;
				}
			}
		}

		return clusterID;
	}

	// points within the radius, kept sorted by index
	private List<PointNode> neighborsOf(PointNode node) {
		List result = new ArrayList();
		for (PointNode other : points) {
			if (locationManager.distanceMeters(node.latitude, node.longitude, other.latitude, other.longitude) <= radius) {
				int idx;
				// Indices are unique, so the search gives an insertion point; each in-range point
				// is added once, in index order.
				if ((idx = Collections.binarySearch(result, other)) < 0) {
					result.add(-idx - 1, other);
				}
			}
		}
		return result;
	}

	private void expandCluster(PointNode pivot, List<PointNode> neighbors, int ClusterID) {
		pivot.setClusterId(ClusterID);
		for (PointNode neighbor : neighbors) {
			if (!neighbor.visited) {
				neighbor.visited = true;
				List<PointNode> reachable = null;
				// Reachable points of a dense neighbor take the ID but are not expanded in this
				// call; clusterAll later expands them as pivots through their existing ID.
				if ((reachable = neighborsOf(neighbor)).size() >= minPoints) {
					for (PointNode r : reachable) {
						if (r.clusterId <= 0) {
							r.setClusterId(ClusterID);
						}
					}
				}
			}
			if (neighbor.clusterId <= 0) {
				neighbor.setClusterId(ClusterID);
			}

		}
	}
}
