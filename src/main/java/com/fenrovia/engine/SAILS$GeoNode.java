package com.fenrovia.engine;

public class SAILS$GeoNode {
    public final double latitude;
    public final double longitude;
    public int floornumber;
    public String floorname;
    public String floorDesc;
    public LocationRegion BelongsRegion;

    /**
     * Takes longitude before latitude. floornumber is -1 and the other fields are null until set.
     */
    public SAILS$GeoNode(double longitude, double latitude) {
        this.floornumber = -1;
        this.floorname = null;
        this.floorDesc = null;
        this.BelongsRegion = null;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
