/*
 * Receives pre-21 LE scan callbacks and moves each one onto a new thread running LegacyScanTask,
 * so parsing and list locking happen off the callback thread.
 */
package com.calvaza.location.uploadlocation.engine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {
    final BluetoothScanner scanner;

    LegacyScanCallback(BluetoothScanner scanner) {
        this.scanner = scanner;
    }

    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        (new Thread(new LegacyScanTask(this, device, rssi, scanRecord))).start();
    }
}
