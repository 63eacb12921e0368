/*
 * Carries one pre-21 callback's device, RSSI and raw advertisement bytes to a worker thread and
 * passes them to processScanRecord for the scanner owned by that callback.
 */
package com.calvaza.location.uploadlocation.engine;

import android.bluetooth.BluetoothDevice;

final class LegacyScanTask implements Runnable {
    final LegacyScanCallback callback;
    final BluetoothDevice device;
    final int rssi;
    final byte[] scanRecord;

    LegacyScanTask(LegacyScanCallback callback, BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.callback = callback;
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    @Override
    public final void run() {
        BluetoothScanner.processScanRecord(this.callback.scanner, this.device, this.rssi, this.scanRecord);
    }
}
