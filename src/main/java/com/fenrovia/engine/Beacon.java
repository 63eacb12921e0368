/*
 * Holds one beacon's data in public mutable fields: BLE data, Wi-Fi data, position, regions and
 * push links. Beacons are matched and ordered only by id. Two nested comparators order beacons,
 * one inheriting the other's compare unchanged. BeaconIdentity and its BeaconRecord subclass carry
 * the iBeacon fields as text, and the subclass adds a battery level.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A BLE (or Wi-Fi) beacon, either as seen by a scan or as listed in the map data. Scanned and
 * listed beacons meet on id, the beacon's MAC address packed as a hex long.
 */
public class Beacon implements Cloneable {
    /** Identity key: the BLE MAC packed as a hex long (see addressToKey). */
    public long id;
    public String mac;
    public String name;
    public String label;
    /** Scanned RSSI; on a listed beacon, the max-hold power of the map data. */
    public double rssi;
    /** Time of the last sighting, in ms. */
    public long timestamp;
    /** Time between the last two sightings, in ms. */
    public long interval;
    public FloorMapData floor;
    /** iBeacon identity; a BeaconRecord when the advertisement also carried a level. */
    public BeaconIdentity identity;
    public int beaconType;
    public double longitude;
    public double latitude;
    public List<LocationRegion> locationRegions = new ArrayList<>();
    public String store_link;
    public String push_link;
    public String push_name;
    public int btlePower;
    public long wifiId;
    public String wifiMac;
    public String wifiSsid;
    public int wifiPower;

    /**
     * Packs a colon-separated MAC address into the identity key, e.g. BD:0D:00:00:00:01 gives
     * 207863532224513.
     */
    public static long addressToKey(String address) {
        return ApKey.bssidToLong(address);
    }

    /**
     * A null identity or a plain BeaconIdentity gives false.
     */
    public boolean isIbeacon() {
        return identity instanceof BeaconRecord;
    }

    /**
     * The directory name of the beacon's floor, or null when it has none.
     */
    public String getFloorName() {
        return floor == null ? null : floor.directoryName;
    }

    /**
     * A shallow copy: the regions list and the identity are shared.
     */
    @Override
    public Beacon clone() {
        try {
            // Object.clone copies each field, so the floor reference is shared as well as the
            // regions list and identity.
            return (Beacon) super.clone();
        } catch (CloneNotSupportedException e) {
            // Never reached, because Beacon implements Cloneable.
            throw new AssertionError(e);
        }
    }

    /**
     * Orders beacons by identity key; 0 means the same beacon.
     */
    public static class BeaconComparator implements Comparator<Beacon> {
        @Override
        public int compare(Beacon b1, Beacon b2) {
            // Long.compare is used because subtracting two long ids can overflow and flip the
            // sign.
            return Long.compare(b1.id, b2.id);
        }
    }

    /**
     * Searches lists sorted by BeaconComparator, so it orders exactly as that one does.
     */
    public static class KeyComparator extends BeaconComparator {
    }

    /**
     * The iBeacon fields of an advertisement, as hex text.
     */
    public static class BeaconIdentity {
        public final String prefix;
        public final String uuid;
        public final String major;
        public final String minor;
        public final int txPower;

        public BeaconIdentity(String prefix, String uuid, String major, String minor, int txPower) {
            this.prefix = prefix;
            this.uuid = uuid;
            this.major = major;
            this.minor = minor;
            this.txPower = txPower;
        }
    }

    /**
     * An iBeacon identity together with the battery level the beacon reports.
     */
    public static class BeaconRecord extends BeaconIdentity {
        public int level;

        public BeaconRecord(BeaconIdentity identity) {
            // A record built this way reports level 0.
            this(identity, (byte) 0);
        }

        public BeaconRecord(BeaconIdentity identity, byte level) {
            // The fields are copied, so the record keeps no reference to the identity it was built
            // from. The byte level is sign-extended into the int, giving -128 to 127.
            super(identity.prefix, identity.uuid, identity.major, identity.minor, identity.txPower);
            this.level = level;
        }
    }
}
