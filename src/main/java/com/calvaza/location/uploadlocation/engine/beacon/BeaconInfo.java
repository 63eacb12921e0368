package com.calvaza.location.uploadlocation.engine.beacon;

/**
 * One advertisement as BluetoothScanner read it.
 */
public class BeaconInfo {
    public long createdAt;
    /**
     * The MAC address read as a hex number, for example B4:AB:2C:00:00:01 gives 0xB4AB2C000001.
     */
    public long btleId;
    /**
     * RSSI of the advertisement, in dBm.
     */
    public int rssi;
    public String deviceName;
    public String mac;
    /**
     * A BeaconSourceRef for iBeacons and the known B4:AB:2C:F devices, else null.
     */
    public Object source;
}
