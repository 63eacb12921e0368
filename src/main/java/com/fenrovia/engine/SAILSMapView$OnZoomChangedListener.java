package com.fenrovia.engine;

/**
 * Called before any center-lock re-centering for the new level.
 */
public interface SAILSMapView$OnZoomChangedListener {
    void onZoomChanged(float level);
}
