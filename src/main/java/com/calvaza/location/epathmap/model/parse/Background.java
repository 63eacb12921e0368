package com.calvaza.location.epathmap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.calvaza.location.epathmap.utils.ParseClass;

import java.util.Date;
import java.util.List;

/**
 * One stay of a device in a project, saved by the background trace service.
 */
@ParseClassName(ParseClass.Background)
public class Background extends ParseObject {

    public String getLocationRegion() {
        return getString("locationRegion");
    }

    public List<Object> getLocationRegions() {
        return getList("locationRegions");
    }

    public String getFloorName() {
        return getString("floorName");
    }

    public Date getEnterAt() {
        return getDate("enterAt");
    }

    public Date getLeaveAt() {
        return getDate("leaveAt");
    }

    public ParseGeoPoint getLonLat() {
        return getParseGeoPoint("lonlat");
    }

    /**
     * Length of the stay in milliseconds.
     */
    public long getDurationTime() {
        return getLong("durationTime");
    }

    public String getUserDescription() {
        return getString("userDescription");
    }

    public String getPhoneNumber() {
        return getString("phoneNumber");
    }

    public String getDeviceId() {
        return getString("deviceId");
    }
}
