package com.fenrovia.engine;

/**
 * Mutable scoring object used by {@link BeaconPositioner}.
 */
class FloorCandidate {
    /**
     * Position of the floor in fm.floors.
     */
    final int index;
    final FloorMapData floor;
    int matchCount;     // number of matching beacons
    /**
     * Set by pickBetterCandidate, so it depends on the opponent in the last comparison.
     */
    double score;

    FloorCandidate(int index, FloorMapData floor) {
        this.index = index;
        this.floor = floor;
        this.matchCount = 0;
        this.score = 0;
    }
}
