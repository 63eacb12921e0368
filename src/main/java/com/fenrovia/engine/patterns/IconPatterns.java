package com.fenrovia.engine.patterns;

/**
 * Anchor for the region icons on the class path: MapView loads "name.png" relative to this
 * class, from the package com/fenrovia/engine/patterns.
 */
public class IconPatterns {
}
