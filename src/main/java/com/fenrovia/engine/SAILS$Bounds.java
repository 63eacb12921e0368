package com.fenrovia.engine;

/**
 * Holds a rectangle by its min and max corners; min is not checked against max.
 */
class SAILS$Bounds {
    final double minX;
    final double minY;
    final double maxX;
    final double maxY;

    SAILS$Bounds(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }
}
