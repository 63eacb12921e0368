package com.fenrovia.engine;

import android.bluetooth.BluetoothDevice;

/**
 * Receives each BLE device seen in a scan together with its RSSI.
 */
public interface SAILS$OnBLEScanCallback {
    void onLeScan(BluetoothDevice device, int rssi);
}
