package com.fenrovia.engine;

import java.util.Comparator;

class LevelComparator implements Comparator<Object> {

    final FloorMapData owner;

    LevelComparator(FloorMapData f) {
        super();
        owner = f;
    }

    /**
     * Descending power. Equal powers are ordered by MAC, so only the same access point compares as 0.
     */
    public int compare(Object a, Object b) {
        if (((ApSignal) a).power > ((ApSignal) b).power) return -1;
        else if (((ApSignal) a).power < ((ApSignal) b).power) return 1;
        else return ((ApSignal) a).getMac().compareTo(((ApSignal) b).getMac());
    }

}
