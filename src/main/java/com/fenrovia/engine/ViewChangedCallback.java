/*
 * Declares the single callback that RotationAnimator calls on each rotation frame.
 */
package com.fenrovia.engine;

/**
 * Told when the rotation of a MapView changes.
 */
public interface ViewChangedCallback {
    void OnRotationAngleChanged();
}
