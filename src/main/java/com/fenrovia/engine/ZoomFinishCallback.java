/*
 * Declares the callback that ZoomAnimator calls once when a zoom animation completes, and not when
 * the animation is stopped early.
 */
package com.fenrovia.engine;

/**
 * Told when a zoom animation of a MapView has reached its target.
 */
interface ZoomFinishCallback {
    void onZoomFinish();
}
