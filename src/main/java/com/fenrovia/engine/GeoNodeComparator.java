/*
 * Orders objects, cast to ApKey, by descending bssid: larger values sort first, and equal bssid
 * values compare as 1.
 */
package com.fenrovia.engine;

import java.util.Comparator;

class GeoNodeComparator implements Comparator<Object> {
    final SAILSLocationManager owner;

    GeoNodeComparator(SAILSLocationManager manager) {
        this.owner = manager;
    }

    @Override
    public int compare(Object first, Object second) {
        return ((ApKey) first).bssid > ((ApKey) second).bssid ? -1 : 1;
    }
}
