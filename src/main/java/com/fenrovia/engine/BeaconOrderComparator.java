/*
 * Compares beacons only by wifiId, so beacons that differ only in their BLE id compare equal.
 */
package com.fenrovia.engine;

import java.util.Comparator;

/**
 * Orders Wi-Fi beacons by their BSSID key (wifiId), the order of wifiBeacons.
 */
class BeaconOrderComparator implements Comparator<Beacon> {
    @Override
    public int compare(Beacon b1, Beacon b2) {
        return Long.compare(b1.wifiId, b2.wifiId);
    }
}
