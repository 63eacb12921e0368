/*
 * Keeps the per-beacon state a positioning pass works with: the beacon's fixed map position in
 * Mercator pixels, a package-visible distance and a smoothed RSSI. Callers feed readings with
 * setRawValue and call smooth() once per step. clearRaw freezes the smoothed value until the next
 * reading arrives.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.Comparator;

/**
 * Smooths the RSSI readings of one beacon. setRawValue stores the latest reading, and each
 * smooth() step moves the smoothed value halfway towards it. The first reading starts the
 * smoothed value, so one setRawValue and smooth() give that reading back.
 */
public class BeaconSample {
    /**
     * A factor of 0.5 halves the gap on each step. For example, smoothed 10 and raw 20 give 15,
     * then 17.5, then 18.75.
     */
    private static final double SMOOTHING = 0.5;

    public final Beacon beacon;
    /** Zoom-22 Mercator pixel position of the beacon. */
    double pixelX;
    double pixelY;
    double distance;
    private double rawValue;
    private boolean hasRaw;
    private double smoothedValue;
    private boolean started;
    private long timestamp;

    public BeaconSample(Beacon beacon) {
        this.beacon = beacon;
        // Computed once from the beacon's coordinates, so later changes to beacon.longitude or
        // latitude do not move the sample.
        this.pixelX = MercatorProjection.longitudeToPixelX(beacon.longitude, 22.0f);
        this.pixelY = MercatorProjection.latitudeToPixelY(beacon.latitude, 22.0f);
    }

    /**
     * Stores a new reading and stamps it with the current time.
     */
    public void setRawValue(double value) {
        rawValue = value;
        hasRaw = true;
        // This is wall-clock time, so it jumps if the device clock is changed.
        timestamp = System.currentTimeMillis();
        if (!started) {
            smoothedValue = value;
            started = true;
        }
    }

    /**
     * One smoothing step towards the latest reading. Without a reading it does nothing.
     */
    public void smooth() {
        if (hasRaw) {
            smoothedValue += SMOOTHING * (rawValue - smoothedValue);
        }
    }

    public double getSmoothedValue() {
        return smoothedValue;
    }

    /**
     * Time of the latest reading, in ms.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Forgets the latest reading; the smoothed value is kept.
     */
    public void clearRaw() {
        // Later smooth() calls leave the value unchanged until setRawValue is called again.
        hasRaw = false;
    }

    public BeaconSample copy() {
        // The constructor recomputes pixelX and pixelY from the beacon's current coordinates
        // instead of copying them. All other state, including distance, is copied.
        BeaconSample sample = new BeaconSample(beacon);
        sample.rawValue = rawValue;
        sample.hasRaw = hasRaw;
        sample.smoothedValue = smoothedValue;
        sample.started = started;
        sample.timestamp = timestamp;
        sample.distance = distance;
        return sample;
    }

    /**
     * Orders samples by the identity key of their beacon, as Beacon.BeaconComparator does.
     */
    public static class RankComparator implements Comparator<BeaconSample> {
        @Override
        public int compare(BeaconSample s1, BeaconSample s2) {
            // Long.compare is used so that large ids cannot overflow a subtraction.
            return Long.compare(s1.beacon.id, s2.beacon.id);
        }
    }
}
