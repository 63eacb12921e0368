package com.fenrovia.engine;

import java.util.List;

class PointNode
		implements Comparable {
	final PointClusterer owner;
	double latitude;
	double longitude;
	int index;
	boolean visited;
	/**
	 * PointClusterer uses 0 for unassigned, -1 for noise, and a positive value for a cluster ID.
	 */
	int clusterId;
	List<LocationEstimator> path;

	void setClusterId(int ClusterID) {
		clusterId = ClusterID;
	}

	PointNode(PointClusterer pointClusterer, double latitude, double longitude, int index) {
		this.owner = pointClusterer;
		this.visited = false;
		this.clusterId = 0;
		this.latitude = latitude;
		this.longitude = longitude;
		this.index = index;
	}

	/**
	 * Returns 1, -1, or 0 for equal indices, so a node compares as equal to itself.
	 */
	public int compareByIndex(PointNode Node) {
		if (this.index > Node.index) {
			return 1;
		} else if (this.index < Node.index) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * Orders nodes by index; only nodes of the same index are equal.
	 */
	@Override
	public int compareTo(Object o) {
		return compareByIndex((PointNode) o);
	}
}
