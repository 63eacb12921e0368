package com.calvaza.location.epathmap.model.bean;

/**
 * The answer for one target: where it is and how far the user is from it, or why that is not
 * known (errorCode 4 map loading, 5 routing failed, 6 no fix, 7 unknown target, 8 no targets).
 */
public class UserToTargetData {
    private boolean success;
    private String targetId;
    private int errorCode;
    private String errorMessage;
    private String target;
    private int targetFloor;
    private int toTargetDistance;
    private int locationFloor;
    private double longitude;
    private double latitude;
    private String nearLocationRegionUUid;
    private String nearLocationRegionName;
    private String buildingName;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Name of the target region.
     */
    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public int getTargetFloor() {
        return targetFloor;
    }

    public void setTargetFloor(int targetFloor) {
        this.targetFloor = targetFloor;
    }

    /**
     * Length of the route from the user to the target.
     */
    public int getToTargetDistance() {
        return toTargetDistance;
    }

    public void setToTargetDistance(int toTargetDistance) {
        this.toTargetDistance = toTargetDistance;
    }

    /**
     * Floor number of the user.
     */
    public int getLocationFloor() {
        return locationFloor;
    }

    public void setLocationFloor(int locationFloor) {
        this.locationFloor = locationFloor;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getNearLocationRegionUUid() {
        return nearLocationRegionUUid;
    }

    public void setNearLocationRegionUUid(String nearLocationRegionUUid) {
        this.nearLocationRegionUUid = nearLocationRegionUUid;
    }

    public String getNearLocationRegionName() {
        return nearLocationRegionName;
    }

    public void setNearLocationRegionName(String nearLocationRegionName) {
        this.nearLocationRegionName = nearLocationRegionName;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }
}
