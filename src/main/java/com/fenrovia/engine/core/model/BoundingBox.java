/*
 * An immutable box of four bounds in degrees. The constructor does not check that each minimum is
 * below its maximum, and getCenterPoint takes the midpoint of each axis.
 */
package com.fenrovia.engine.core.model;

/**
 * A latitude/longitude rectangle. A box of a single point is allowed.
 */
public class BoundingBox {
    public final double minLatitude;
    public final double minLongitude;
    public final double maxLatitude;
    public final double maxLongitude;

    public BoundingBox(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
        this.minLatitude = minLatitude;
        this.minLongitude = minLongitude;
        this.maxLatitude = maxLatitude;
        this.maxLongitude = maxLongitude;
    }

    public GeoPoint getCenterPoint() {
        // For example, latitudes 10 and 20 with longitudes 100 and 102 give the centre (15, 101).
        return new GeoPoint((minLatitude + maxLatitude) / 2, (minLongitude + maxLongitude) / 2);
    }
}
