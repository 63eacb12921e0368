/*
 * Holds double coordinates, unlike android.graphics.Point, which holds ints.
 */
package com.fenrovia.engine.core.model;

/**
 * A point in Mercator pixel coordinates.
 */
public class Point {
    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
