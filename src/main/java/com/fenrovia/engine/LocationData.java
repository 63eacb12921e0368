/*
 * Plain value holder with public mutable fields and no behaviour; producers fill it field by
 * field.
 */
package com.fenrovia.engine;

/**
 * A one-shot location computed from a list of beacon readings.
 */
public class LocationData {
    public String floorName;
    public int floorNumber;
    public double longitude;
    public double latitude;
    /** Time the location was computed, in ms. */
    public long timestamp;
}
