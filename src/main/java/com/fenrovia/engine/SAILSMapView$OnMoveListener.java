package com.fenrovia.engine;

/**
 * Called after the base move handling and after the mode flags are cleared.
 */
public interface SAILSMapView$OnMoveListener {
    void onMove(int x, int y);
}
