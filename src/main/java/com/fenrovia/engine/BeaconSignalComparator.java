/*
 * Ranks beacons by signal strength alone, ignoring their identity.
 */
package com.fenrovia.engine;

import java.util.Comparator;

/**
 * Sorts beacons by descending rssi, so the strongest comes first; equal rssi gives 0.
 */
class BeaconSignalComparator implements Comparator<Beacon> {
    @Override
    public int compare(Beacon b1, Beacon b2) {
        // The swapped arguments reverse the order. Double.compare treats NaN as the largest value,
        // so a NaN rssi sorts first.
        return Double.compare(b2.rssi, b1.rssi);
    }
}
