package com.fenrovia.engine;

/**
 * Before gets the old floor, only if one was loaded. After gets the new floor, and only on
 * success.
 */
public interface SAILSMapView$OnFloorChangedListener {
    void onFloorChangedBefore(String floor);

    void onFloorChangedAfter(String floor);
}
