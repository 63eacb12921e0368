package com.calvaza.location.uploadlocation.engine.beacon;

/**
 * A beacon's identity together with a strength level read from its advertisement.
 */
public class BeaconSourceRef {
    public final BeaconSource source;
    public int strength;

    public BeaconSourceRef(BeaconSource source) {
        this.source = source;
    }

    public BeaconSourceRef(BeaconSource source, byte strength) {
        this.source = source;
        this.strength = strength;
    }
}
