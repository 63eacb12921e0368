/*
 * Orders ApBeacon nodes by descending macSuffix, as the magicNodes TreeSet needs. Equal suffixes
 * log an error and compare as 0, so TreeSet.add keeps only the first such node.
 */
package com.fenrovia.engine;

import android.util.Log;

import java.util.Comparator;

class MagicNodeComparator implements Comparator<Object> {

    final FloorMapData owner;

    MagicNodeComparator(FloorMapData f) {
        super();
        owner = f;
    }

    public int compare(Object a, Object b) {
        if (((ApBeacon) a).macSuffix > ((ApBeacon) b).macSuffix) {
            return -1;
        }
        else if (((ApBeacon) a).macSuffix == ((ApBeacon) b).macSuffix) {
            Log.e("MNDB", "Same MAC Address(" + ((ApBeacon) a).mac + ") is found in Magic Node Data Base, Please check!!");
            return 0;
        }

        return 1;
    }
}
