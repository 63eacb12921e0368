/*
 * Holds one location result: the floor and its description, whether the point lies in the map, and
 * the nearest region label, which stays null when none was found. It is a plain value holder with
 * getters and setters, and toString prints all four fields.
 */
package com.calvaza.location.epathmap;

public class EpathLocation {
    /**
     * Defaults to false until set.
     */
    private boolean inThisMap;
    private String floor;
    private String floorDescription;
    private String nearLocationRegion;

    public String getNearLocationRegion() {
        return nearLocationRegion;
    }

    public void setNearLocationRegion(String nearLocationRegion) {
        this.nearLocationRegion = nearLocationRegion;
    }

    public boolean isInThisMap() {
        return inThisMap;
    }

    public void setInThisMap(boolean inThisMap) {
        this.inThisMap = inThisMap;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getFloorDescription() {
        return floorDescription;
    }

    public void setFloorDescription(String floorDescription) {
        this.floorDescription = floorDescription;
    }

    @Override
    public String toString() {
        return "EpathLocation{" +
                "inThisMap=" + inThisMap +
                ", floor='" + floor + '\'' +
                ", floorDescription='" + floorDescription + '\'' +
                ", nearLocationRegion='" + nearLocationRegion + '\'' +
                '}';
    }
}
