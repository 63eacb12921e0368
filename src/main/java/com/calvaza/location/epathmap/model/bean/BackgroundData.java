package com.calvaza.location.epathmap.model.bean;

import com.parse.ParseGeoPoint;

import java.util.ArrayList;
import java.util.Date;

/**
 * One stay of a device in a project, as handed to the SDK's listeners.
 */
public class BackgroundData {
    private String locationRegion;
    private ArrayList locationRegions;
    private String floorName;
    private Date enterAt;
    private Date leaveAt;
    private ParseGeoPoint lonLat;
    private long durationTime;
    private String userDescription;
    private String phoneNumber;
    private String deviceId;

    public String getLocationRegion() {
        return locationRegion;
    }

    public void setLocationRegion(String locationRegion) {
        this.locationRegion = locationRegion;
    }

    public ArrayList getLocationRegions() {
        return locationRegions;
    }

    public void setLocationRegions(ArrayList locationRegions) {
        this.locationRegions = locationRegions;
    }

    public String getFloorName() {
        return floorName;
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    public Date getEnterAt() {
        return enterAt;
    }

    public void setEnterAt(Date enterAt) {
        this.enterAt = enterAt;
    }

    public Date getLeaveAt() {
        return leaveAt;
    }

    public void setLeaveAt(Date leaveAt) {
        this.leaveAt = leaveAt;
    }

    public ParseGeoPoint getLonLat() {
        return lonLat;
    }

    public void setLonLat(ParseGeoPoint lonLat) {
        this.lonLat = lonLat;
    }

    /**
     * Length of the stay in milliseconds.
     */
    public long getDurationTime() {
        return durationTime;
    }

    public void setDurationTime(long durationTime) {
        this.durationTime = durationTime;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
