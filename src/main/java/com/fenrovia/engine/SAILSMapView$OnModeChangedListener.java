package com.fenrovia.engine;

/**
 * Receives the whole flag bit set, e.g. 3 for lock plus heading.
 */
public interface SAILSMapView$OnModeChangedListener {
    void onModeChanged(int newMode);
}
