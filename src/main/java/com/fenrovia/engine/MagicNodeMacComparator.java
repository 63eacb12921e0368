/*
 * Orders ApBeacon entries by descending macSuffix, so the largest suffix sorts first. Equal
 * suffixes compare as 0 and log an error naming the MAC, so a sorted set using this comparator
 * keeps only the first entry with that suffix.
 */
package com.fenrovia.engine;

import android.util.Log;

import java.util.Comparator;

class MagicNodeMacComparator implements Comparator<Object> {
    final SAILSLocationManager owner;

    MagicNodeMacComparator(SAILSLocationManager manager) {
        this.owner = manager;
    }

    @Override
    public int compare(Object first, Object second) {
        if (((ApBeacon) first).macSuffix > ((ApBeacon) second).macSuffix) {
            return -1;
        } else {
            if (((ApBeacon) first).macSuffix == ((ApBeacon) second).macSuffix) {
                Log.e("MNDB", "Same MAC Address(" + ((ApBeacon) first).mac + ") is found in Magic Node Data Base, Please check!!");
                return 0;
            }

            return 1;
        }
    }
}
