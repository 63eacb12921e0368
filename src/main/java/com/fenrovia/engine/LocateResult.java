package com.fenrovia.engine;

/**
 * Mutable result returned by all BeaconPositioner locate variants.
 * Holds the resolved floor, a confidence, and a probability
 * carried forward between scans.
 */
class LocateResult {
    final int floorIndex;
    /**
     * Not final because locate() may replace it with a region's floor or with fallbackFloor.
     */
    FloorMapData floor;
    FloorMapData pendingFloor = null;
    final float confidence;
    final boolean found;
    /**
     * locateAdvanced sets and decays this across scans; locateSimple leaves it at 0.
     */
    float probability = 0;

    LocateResult(int floorIndex, FloorMapData floor, float confidence, boolean found) {
        this.floorIndex = floorIndex;
        this.floor = floor;
        this.found = found;
        this.confidence = confidence;
    }
}
