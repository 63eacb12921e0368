/*
 * Pairs an access point with its average power at one fingerprint node; readWays sorts these, then
 * copies keys and powers into the estimator's parallel lists in that order.
 */
package com.fenrovia.engine;

/**
 * Access point wrapper. Order of comparison is by descending power.
 *
 */
class ApMatch implements Comparable {
    final FloorMapData owner;
    final double power;
    final ApKey accessPoint;

    ApMatch(FloorMapData owner, ApKey accessPoint, double power) {
        this.owner = owner;
        this.accessPoint = accessPoint;
        this.power = power;
    }

    /**
     * Ties return 0, and Collections.sort is stable, so tied entries keep their file order.
     */
    public int compareByPower(ApMatch b) {
        if (power > b.power) return -1;
        else if (power == b.power) return 0;
        else return 1;
    }

    @Override
    public int compareTo(Object another) {
        return this.compareByPower((ApMatch) another);
    }

}
