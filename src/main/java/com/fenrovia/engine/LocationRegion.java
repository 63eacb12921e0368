/*
 * Models a map region as a polygon outline plus its floor, names, route links and a sort length.
 * setVertexList stores the outline and derives the centre, and isInRegion tests points against
 * that same stored list, so the outline must be set before any test. getName reads the class-wide
 * FONT_LANGUAGE shared by every region, and assignFloor links the region to a loaded floor by
 * directory name.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A region of a floor (store, facility, transfer, ...) read from region.xml, or a pin made by
 * the map view. Its outline is a polygon in longitude/latitude.
 */
public class LocationRegion {
    /**
     * Which name getName() returns: 1 chinese_t, 2 chinese_s, 3 english, 4 japanese, any other
     * value the label. A name that is not set falls back to the label.
     */
    public static int FONT_LANGUAGE = 0;

    public String label;
    public String type;
    public String subtype;
    public String uuid;
    public String url;
    public String chinese_t;
    public String chinese_s;
    public String english;
    public String japanese;
    /** Stacking level; 10 and above marks a top-level region. */
    public byte level;
    /** Error distance given as the accuracy of a fix inside the region; 0 means unset. */
    double errorDistance;
    boolean trilateration;
    boolean lockGps;
    /** Transfer id, matched against the goToList of other transfer regions. */
    public int self;
    public List<Integer> goToList = new ArrayList<>();
    FloorMapData floor;
    /** Path vertices inside the region; null until linked. */
    List<RouteNode> pathNodes;
    TransitNode linkedNode;
    boolean pathLinked;
    public double centerLongitude;
    public double centerLatitude;
    /** Walking distance set by SAILS.sortLocationRegionsByPathLength; -1 when there is no path. */
    public double updatedLength;
    public int changeFloorCount;
    /** The beacon placed inside the region. */
    Beacon beacon;
    /**
     * Starts empty, so isInRegion returns false until an outline is set.
     */
    private List<SAILS.GeoNode> vertices = new ArrayList<>();

    /**
     * Sets the outline and its centre, the mean of its points. A closing point equal to the
     * first one is not counted twice; a single point is its own centre.
     */
    public void setVertexList(List<SAILS.GeoNode> vertexList) {
        // The list is kept as given, not copied, so later changes by the caller move the outline
        // but not the stored centre.
        vertices = vertexList;
        int n = vertexList.size();
        if (n > 1 && vertexList.get(0).longitude == vertexList.get(n - 1).longitude
                && vertexList.get(0).latitude == vertexList.get(n - 1).latitude) {
            n--;
        }
        double lon = 0;
        double lat = 0;
        for (int i = 0; i < n; i++) {
            lon += vertexList.get(i).longitude;
            lat += vertexList.get(i).latitude;
        }
        // An empty list leaves the previous centre in place. Example:
        // (0,0),(2,0),(2,2),(0,2),(0,0) drops the closing point, n is 4, and the centre is (1,1).
        if (n > 0) {
            centerLongitude = lon / n;
            centerLatitude = lat / n;
        }
    }

    /**
     * Even-odd test of the point against the outline.
     */
    public boolean isInRegion(double longitude, double latitude) {
        boolean inside = false;
        int n = vertices.size();
        // j trails i, starting at the last point, so the edge from the last point back to the
        // first is tested too.
        for (int i = 0, j = n - 1; i < n; j = i++) {
            SAILS.GeoNode a = vertices.get(i);
            SAILS.GeoNode b = vertices.get(j);
            // Counts crossings of a ray running east from the point; the latitude test excludes
            // horizontal edges, so the division never has a zero denominator and a repeated
            // closing point adds nothing.
            if ((a.latitude > latitude) != (b.latitude > latitude)
                    && longitude < (b.longitude - a.longitude) * (latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }
        return inside;
    }

    public double getCenterLongitude() {
        return centerLongitude;
    }

    public double getCenterLatitude() {
        return centerLatitude;
    }

    /**
     * The directory name of the region's floor, or null when it has none.
     */
    public String getFloorName() {
        return floor == null ? null : floor.directoryName;
    }

    /**
     * The floor number (sortIndex) of the region's floor.
     */
    public int getFloorNumber() {
        // Needs floor to be set; with none it throws NullPointerException, unlike getFloorName.
        return floor.sortIndex;
    }

    /**
     * The display name in the language chosen by FONT_LANGUAGE.
     */
    public String getName() {
        String name;
        switch (FONT_LANGUAGE) {
            case 1:
                name = chinese_t;
                break;
            case 2:
                name = chinese_s;
                break;
            case 3:
                name = english;
                break;
            case 4:
                name = japanese;
                break;
            default:
                name = null;
        }
        // Example: with FONT_LANGUAGE 3 and english null, the label is returned.
        return name == null ? label : name;
    }

    /**
     * Puts the region on the loaded floor whose directory name is floorName (null if none is).
     */
    public void assignFloor(SAILS sails, String floorName) {
        // Cleared first so that an unmatched or null name leaves the region with no floor; the
        // first matching floor wins.
        floor = null;
        for (FloorMapData f : sails.locationManager.initialFloorMap.floors) {
            if (f.directoryName.equals(floorName)) {
                floor = f;
                return;
            }
        }
    }

    /**
     * Sorts regions by level, highest (most specific) first.
     */
    public static class LevelComparator implements Comparator<LocationRegion> {
        @Override
        public int compare(LocationRegion r1, LocationRegion r2) {
            // The arguments are swapped to get descending order, so level 12 sorts before level 3.
            return Integer.compare(r2.level, r1.level);
        }
    }
}
