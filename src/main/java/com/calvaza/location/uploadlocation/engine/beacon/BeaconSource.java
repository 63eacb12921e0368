package com.calvaza.location.uploadlocation.engine.beacon;

/**
 * The iBeacon identity of an advertisement, as hex text.
 */
public class BeaconSource {
    public final String prefix;
    public final String uuid;
    public final String major;
    public final String minor;
    public final int txPower;

    public BeaconSource(String prefix, String uuid, String major, String minor, int txPower) {
        this.prefix = prefix;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
    }
}
