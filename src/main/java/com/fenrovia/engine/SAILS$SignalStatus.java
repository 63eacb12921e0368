package com.fenrovia.engine;

/**
 * Beacon and GPS signal states passed to SignalStatusChangeCallback.
 */
public enum SAILS$SignalStatus {
    STRONG_BEACON_SIGNAL,
    WEAK_BEACON_SIGNAL,
    NO_BEACON_GPS_IN_MAP,
    NO_BEACON_GPS_OUT_MAP,
    STATUS_UNAVAILABLE;

    private SAILS$SignalStatus() {
    }
}
