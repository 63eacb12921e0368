/*
 * An immutable pair whose constructor takes latitude first. It has no equals, so two points
 * compare by identity.
 */
package com.fenrovia.engine.core.model;

/**
 * A geographic position in degrees. Any value is accepted, NaN included.
 */
public class GeoPoint {
    public final double latitude;
    public final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
