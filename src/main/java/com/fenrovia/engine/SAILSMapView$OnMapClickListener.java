package com.fenrovia.engine;

/**
 * The returned value becomes the click result, and pin marker handling is skipped.
 */
public interface SAILSMapView$OnMapClickListener {
    boolean onClick(int x, int y);
}
