/*
 * Pairs a listed beacon with its average power at one BTLE fingerprint node; readWays sorts these,
 * then copies beacons and powers into the estimator's parallel lists in that order.
 */
package com.fenrovia.engine;

/**
 * Bluetooth fingerprint wrapper. Order of comparison is by descending power.
 *
 */
class BeaconMatch implements Comparable {
    final FloorMapData owner;
    final double power;
    final Beacon beacon;

    BeaconMatch(FloorMapData owner, Beacon accessPoint, double power) {
        this.owner = owner;
        this.beacon = accessPoint;
        this.power = power;
    }

    /**
     * Ties return 0, and Collections.sort is stable, so tied entries keep their file order.
     */
    public int compareByPower(BeaconMatch b) {
        if (power > b.power) return -1;
        else if (power == b.power) return 0;
        else return 1;
    }

    @Override
    public int compareTo(Object another) {
        return this.compareByPower((BeaconMatch) another);
    }

}
