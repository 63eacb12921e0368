package com.fenrovia.engine;

/**
 * Receives the new floor name after a floor change.
 */
public interface SAILS$OnFloorChangeListener {
    void onFloorChanged(String floorName);
}
