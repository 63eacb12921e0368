/*
 * Posted 1000 ms after startScanning finds Bluetooth off, it retries the start: it fetches the
 * adapter again and, on API 21 and up, the LE scanner, turns auto turn-on back on, clears scanning
 * and calls startScanning. If Bluetooth is still off, that posts both tasks again, so retries
 * repeat each second.
 */
package com.calvaza.location.uploadlocation.engine;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

final class EnableBluetoothTask implements Runnable {
    final BluetoothScanner scanner;

    EnableBluetoothTask(BluetoothScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void run() {
        // A stopScanning in between cancels this retry only; the flag is consumed here.
        if (this.scanner.stopped) {
            this.scanner.stopped = false;
        } else {
            BluetoothManager manager = (BluetoothManager) this.scanner.context.getSystemService(Context
                    .BLUETOOTH_SERVICE);
            this.scanner.bluetoothAdapter = manager.getAdapter();
            if (Build.VERSION.SDK_INT >= 21) {
                this.scanner.bluetoothLeScanner = this.scanner.bluetoothAdapter.getBluetoothLeScanner();
            }

            BluetoothScanner.autoTurnOnBluetooth = true;
            this.scanner.scanning = false;
            Log.d("sails_bt", "enablesource");
            this.scanner.startScanning();
        }
    }
}
