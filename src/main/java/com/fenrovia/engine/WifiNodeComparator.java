package com.fenrovia.engine;

import java.util.Comparator;

class WifiNodeComparator implements Comparator<Object> {
    final SAILSLocationManager owner;

    WifiNodeComparator(SAILSLocationManager manager) {
        this.owner = manager;
    }

    @Override
    public int compare(Object first, Object second) {
        // Sorts by descending power. It never returns 0, so entries of equal power all stay in a
        // sorted set.
        return ((ApSignal) first).power > ((ApSignal) second).power ? -1 : 1;
    }
}
