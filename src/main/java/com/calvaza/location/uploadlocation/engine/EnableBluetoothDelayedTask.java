/*
 * Posted 200 ms after a start finds Bluetooth off; calls enable() only while bluetoothEnabled is
 * false, then sets it so later posts skip it.
 */
package com.calvaza.location.uploadlocation.engine;

final class EnableBluetoothDelayedTask implements Runnable {
    final BluetoothScanner scanner;

    EnableBluetoothDelayedTask(BluetoothScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void run() {
        if (!this.scanner.bluetoothEnabled) {
            this.scanner.bluetoothAdapter.enable();
            this.scanner.bluetoothEnabled = true;
        }
    }
}
