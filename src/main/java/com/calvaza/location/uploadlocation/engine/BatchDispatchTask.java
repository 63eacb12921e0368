/*
 * Runs on its own thread to feed a batch of platform scan results into
 * BluetoothScanner.processScanRecord, skipping any result more than half a second old.
 */
package com.calvaza.location.uploadlocation.engine;

import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.util.List;

final class BatchDispatchTask implements Runnable {
    final BatchScanHandler handler;
    final List<ScanResult> results;
    final BluetoothScanner scanner;

    BatchDispatchTask(BatchScanHandler handler, List<ScanResult> results, BluetoothScanner scanner) {
        this.handler = handler;
        this.results = results;
        this.scanner = scanner;
    }

    @Override
    public final void run() {
        // Both clocks count elapsed-realtime nanoseconds since boot, so a result stamped
        // 600,000,000 ns before now fails the 500,000,000 ns test and is skipped.
        for (ScanResult result : this.results) {
            // Only results from the last 0.5 seconds are processed.
            if (SystemClock.elapsedRealtimeNanos() - result.getTimestampNanos() <= 500000000L) {
                // A result without a scan record is still recorded with null bytes;
                // processScanRecord then skips the advertisement parsing but can still add an RSSI
                // reading.
                BluetoothScanner.processScanRecord(this.scanner, result.getDevice(), result.getRssi(),
                        result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
            }
        }
    }
}
