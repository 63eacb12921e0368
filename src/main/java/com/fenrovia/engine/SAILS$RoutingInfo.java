package com.fenrovia.engine;

import java.util.List;

public class SAILS$RoutingInfo {
    List<SAILS$GeoNode> pathNodes;
    List<SAILS$GeoNode> altPathNodes;
    int pathIndex;
    public final boolean success;
    final int distance;
    public int offset;

    public int getDistance() {
        return this.distance;
    }

    public List<SAILS$GeoNode> getPathNodes() {
        return this.pathNodes;
    }

    /**
     * pathIndex and offset start at 0; success and distance are fixed at construction.
     */
    SAILS$RoutingInfo(boolean success, int distance) {
        this.pathIndex = 0;
        this.offset = 0;
        this.success = success;
        this.distance = distance;
    }
}
