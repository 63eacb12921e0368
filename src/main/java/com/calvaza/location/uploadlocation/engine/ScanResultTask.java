/*
 * Worker-thread body for one API 21 scan result: passes its device, RSSI and raw advertisement
 * bytes, null when it has no scan record, to processScanRecord for the callback's scanner.
 */
package com.calvaza.location.uploadlocation.engine;

import android.bluetooth.le.ScanResult;

final class ScanResultTask implements Runnable {
    final ScanResultCallback callback;
    final ScanResult result;

    ScanResultTask(ScanResultCallback callback, ScanResult result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        BluetoothScanner.processScanRecord(this.callback.scanner, this.result.getDevice(), this.result.getRssi(),
                this.result.getScanRecord() == null ? null : this.result.getScanRecord().getBytes());
    }
}
