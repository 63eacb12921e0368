/*
 * Wraps a reference to the BluetoothScanner that creates it.
 */
package com.calvaza.location.uploadlocation.engine;

import android.annotation.TargetApi;

@TargetApi(18)
final class LegacyScanHolder {
    final BluetoothScanner scanner;

    LegacyScanHolder(BluetoothScanner scanner) {
        this.scanner = scanner;
    }
}
