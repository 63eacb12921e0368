/*
 * An immutable pair that ViewProjection reads for the centre and zoom of one conversion.
 */
package com.fenrovia.engine.core.model;

/**
 * A map center together with a (fractional) zoom level.
 */
public class MapPosition {
    public final GeoPoint geoPoint;
    public final float zoomLevel;

    public MapPosition(GeoPoint geoPoint, float zoomLevel) {
        this.geoPoint = geoPoint;
        this.zoomLevel = zoomLevel;
    }
}
