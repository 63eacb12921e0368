package com.fenrovia.engine;

import java.util.Comparator;

class WifiNodeComparator implements Comparator<Object> {
    final SAILSLocationManager owner;

    WifiNodeComparator(SAILSLocationManager manager) {
        this.owner = manager;
    }

    @Override
    public int compare(Object first, Object second) {
        // Sorts by descending power, then by MAC, so entries of equal power all stay in a sorted
        // set and only the same access point compares as 0.
        return ((ApSignal) first).power > ((ApSignal) second).power ? -1 : ((ApSignal) first).power < ((ApSignal) second).power ? 1
                : ((ApSignal) first).getMac().compareTo(((ApSignal) second).getMac());
    }
}
