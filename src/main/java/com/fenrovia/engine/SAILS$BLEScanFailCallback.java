package com.fenrovia.engine;

/**
 * Receives the error code when a BLE scan fails.
 */
public interface SAILS$BLEScanFailCallback {
    void onScanFailCallback(int errCode);
}
