package com.calvaza.location.epathmap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.calvaza.location.epathmap.utils.ParseClass;

/**
 * A map: the map cloud building it loads and the view and GPS settings used with it.
 */
@ParseClassName(ParseClass.Project)
public class Project extends ParseObject {

    /**
     * "" when the column is not set, so callers can test it with isEmpty().
     */
    public String getBuildingId() {
        String buildingId = getString("buildingId");
        return buildingId == null ? "" : buildingId;
    }

    /**
     * "" when the column is not set, so callers can test it with isEmpty().
     */
    public String getToken() {
        String token = getString("token");
        return token == null ? "" : token;
    }

    /**
     * Building used by the background trace service; null when not set.
     */
    public String getBuildingIdBg() {
        return getString("buildingIdBg");
    }

    /**
     * Token used by the background trace service; null when not set.
     */
    public String getTokenBg() {
        return getString("tokenBg");
    }

    public String getName() {
        return getString("name");
    }

    /**
     * Floor shown first; null when not set.
     */
    public String getFloorName() {
        return getString("floorName");
    }

    /**
     * Name of the floor used while the position comes from GPS.
     */
    public String getGpsFloorlayer() {
        return getString("gpsFloorlayer");
    }

    public int getInToOut() {
        return getInt("inToOut");
    }

    public int getOutToIn() {
        return getInt("outToIn");
    }

    public int getPowerThreshold() {
        return getInt("powerThreshold");
    }

    public double getZoom() {
        return getDouble("zoom");
    }

    public double getAngle() {
        return getDouble("angle");
    }

    public double getNavigationZoom() {
        return getDouble("navigationZoom");
    }
}
