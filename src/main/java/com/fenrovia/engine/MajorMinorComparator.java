/*
 * Orders Wi-Fi beacon samples by comparing the beacon's wifiId as a number and, only when the ids
 * are equal, its wifiSsid as text.
 */
package com.fenrovia.engine;

import java.util.Comparator;

/**
 * Orders samples of Wi-Fi beacons by their beacon's BSSID key (wifiId), then by SSID.
 */
class MajorMinorComparator implements Comparator<BeaconSample> {
    @Override
    public int compare(BeaconSample s1, BeaconSample s2) {
        int c = Long.compare(s1.beacon.wifiId, s2.beacon.wifiId);
        return c != 0 ? c : s1.beacon.wifiSsid.compareTo(s2.beacon.wifiSsid);
    }
}
