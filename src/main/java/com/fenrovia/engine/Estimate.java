package com.fenrovia.engine;

import java.util.List;

/**
 * The <code>Estimate</code> class represents the result of matching a scan against one <code>LocationEstimator</code>
 */
class Estimate implements Comparable<Object> {
    // constants
    static final double ZERO = 0.0;
    /**
     * <code>LocationEstimator</code> that created this estimate
     */
    final LocationEstimator owner; // parent estimator into which this estimate belongs
    /**
     * <code>double</code> to represent latitudinal location
     */
    public final double lat;
    /**
     * <code>double</code> to represent longitudinal location
     */
    public final double lon;
    /**
     * Number of matches with both signals above the threshold
     */
    final int count; // number of matching datapoints
    /**
     * Number of matches, or their total weight
     */
    int matchCount; // number of matches
    /**
     * Estimated error
     */
    public final double error;
    FloorMapData detail;
    List<LocationEstimator> neighbors; // nearest neighbors
    LocationEstimator parent;

    /**
     * Constructor for <code>Estimate</code>
     */
    Estimate(LocationEstimator owner, double latitude, double longitude, int count, double error) {
        // owner is kept so a ranked estimate leads back to the estimator that produced it.
        this.owner = owner;
        this.lat = latitude;
        this.lon = longitude;
        this.count = count;
        this.error = error;
    }

    /**
     * Compares the weights of two estimates
     *
     * @param estimate an <code>Estimate</code>
     * @return 1 if the given estimate has the greater weight, -1 otherwise
     */
    public int compareWeight(Estimate estimate) {
        // Any count raised to ZERO is 1.0, so this compares 1 / error: error 2 gives 0.5 and error
        // 4 gives 0.25, so the smaller error sorts first. Double.MAX_VALUE gives nearly 0 and
        // sorts last, while an error of 0 would give infinity.
        double weight = (Math.pow(this.count, ZERO) / this.error) - (Math.pow(estimate.count, ZERO) / estimate.error);
        if (weight < ZERO) return 1; // estimate has greater weight
        else return -1;
    }

    // sort from lowest error to highest

    /**
     * Compare current object with given parameter object <code>Estimate</code>
     */
    public int compareTo(Object object) {
        return compareWeight((Estimate) object);
    }
}
