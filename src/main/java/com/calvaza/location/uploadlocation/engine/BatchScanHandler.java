/*
 * Runs a self-rescheduling loop on a Handler that, while running, fires every batchIntervalMs.
 * Each tick copies and clears resultsByAddress under the map's lock, asks the LE scanner to flush
 * its pending results, and hands the copy to a BatchDispatchTask on a new thread.
 * BluetoothScanner.stopScanning clears running and paused.
 */
package com.calvaza.location.uploadlocation.engine;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(21)
final class BatchScanHandler extends Handler {
    /**
     * While false, handleMessage returns at once and schedules nothing further, which ends the
     * loop.
     */
    boolean running = false;
    boolean paused = false;
    /**
     * Drained under its own lock in handleMessage; any writer must lock the same map for the
     * copy-and-clear to stay atomic.
     */
    final Map<String, ScanResult> resultsByAddress = new HashMap();
    final BluetoothScanner scanner;
    /**
     * Weak, so a queued message does not keep the scanner alive; once it is collected, ticks only
     * reschedule.
     */
    private final WeakReference<BluetoothScanner> scannerRef;

    BatchScanHandler(BluetoothScanner scanner, BluetoothScanner referenced) {
        this.scanner = scanner;
        this.scannerRef = new WeakReference(referenced);
    }

    @Override
    public final void handleMessage(Message message) {
        if (!this.running) {
            return;
        }

        BluetoothScanner current;
        if ((current = this.scannerRef.get()) != null) {
            List<ScanResult> pending;
            synchronized (this.resultsByAddress) {
                pending = new ArrayList<>(this.resultsByAddress.values());
                this.resultsByAddress.clear();
                // The flush is issued inside the lock, after the map is cleared, so results it
                // delivers land in the next batch.
                current.bluetoothLeScanner.flushPendingScanResults(this.scanner.scanCallback);
            }

            (new Thread(new BatchDispatchTask(this, pending, current))).start();
        }

        // Removing queued messages first keeps at most one pending tick.
        this.removeMessages(0);
        this.sendMessageDelayed(this.obtainMessage(0), BluetoothScanner.batchIntervalMs);
    }
}
