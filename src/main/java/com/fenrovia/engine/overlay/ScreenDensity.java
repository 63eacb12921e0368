package com.fenrovia.engine.overlay;

/**
 * Display density shared by the map view and its overlays; SAILS sets it from the display
 * metrics. It stays 1 for a map view used without SAILS.
 */
public class ScreenDensity {
    public static float density = 1f;
}
