package com.fenrovia.engine;

/**
 * Called when the computed location changes.
 */
public interface SAILS$OnLocationChangeEventListener {
    void OnLocationChange();
}
