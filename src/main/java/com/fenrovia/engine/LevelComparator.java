package com.fenrovia.engine;

import java.util.Comparator;

class LevelComparator implements Comparator<Object> {

    final FloorMapData __f;

    LevelComparator(FloorMapData f) {
        super();
        __f = f;
    }

    /**
     * Descending power. Equal powers compare as 1, never 0.
     */
    public int compare(Object a, Object b) {
        if (((ApSignal) a).power > ((ApSignal) b).power) return -1;
        else return 1;
    }

}
