/*
 * Holds a grid position, a center position and a list of estimates, and measures distance from a
 * latitude and longitude to the center through the shared LocationEstimator.locationManager, which
 * must be set first. compareTo orders points by the squared horizontal distance that
 * updateDistance caches.
 */
package com.fenrovia.engine;

import java.util.List;

class GridPoint implements Comparable<Object> {

    public double x;
    public double y;
    public double centerX;
    public double centerY;
    public double z;
    public double centerZ;
    public double distanceSquared;
    public List<Estimate> fingerprintList;

    public GridPoint(double _x, double _y, double _centerX, double _centerY, double _z, double _centerZ, List<Estimate> fingerprints) {
        x = _x;
        y = _y;
        centerX = _centerX;
        centerY = _centerY;
        z = _z;
        centerZ = _centerZ;
        fingerprintList = fingerprints;
    }

    public double distanceTo(double latitude, double longitude, double z) {
        // Straight-line distance. Example: 3 m horizontally and a z difference of 4 give sqrt(9 +
        // 16) = 5.
        return Math.sqrt(Math.pow(LocationEstimator.locationManager.distanceMeters(latitude, longitude, centerX, centerY), 2) + Math.pow(z - centerZ, 2));
    }

    public void updateDistance(double latitude, double longitude) {
        distanceSquared = Math.pow(LocationEstimator.locationManager.distanceMeters(latitude, longitude, centerX, centerY), 2);
    }

    public int compareDistance(GridPoint point) {
        if (distanceSquared > point.distanceSquared) {
            return 1;
        } else {
            return -1;
        }
    }

    @Override
    public int compareTo(Object o) {
        return compareDistance((GridPoint) o);
    }
}
