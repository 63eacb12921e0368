/*
 * Second half of BluetoothScanner.restartScan: after the 300 ms pause it restarts ScanHandler21,
 * but only if scanning is still on.
 */
package com.calvaza.location.uploadlocation.engine;

final class RestartScanTask implements Runnable {
    final BluetoothScanner scanner;

    RestartScanTask(BluetoothScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void run() {
        if (this.scanner.scanning) {
            this.scanner.scanHandler21.start();
        }

    }
}
