/*
 * Runs the continuous API 21 scan. start() calls startScan with no filters and the scanner's
 * current settings and callback, then marks running; stop() calls stopScan and clears running.
 * While running, each message asks the LE scanner to flush pending results and reschedules itself
 * after batchIntervalMs (50 ms); once running is false the loop stops.
 */
package com.calvaza.location.uploadlocation.engine;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

@TargetApi(21)
final class ScanHandler21 extends Handler {
    boolean running = false;
    WeakReference<BluetoothScanner> scannerRef;
    final BluetoothScanner scanner;

    final void start() {
        // On a disabled adapter start() only sets running, so the flush loop may tick with no scan
        // active.
        if (this.scanner.bluetoothLeScanner != null && this.scanner.scanCallback != null && this.scanner.bluetoothAdapter.isEnabled()) {
            this.scanner.bluetoothLeScanner.startScan(null, this.scanner.scanSettings, this.scanner.scanCallback);
        }

        this.running = true;
    }

    final void stop() {
        if (this.scanner.bluetoothLeScanner != null && this.scanner.scanCallback != null && this.scanner.bluetoothAdapter.isEnabled()) {
            this.scanner.bluetoothLeScanner.stopScan(this.scanner.scanCallback);
        }

        this.running = false;
    }

    ScanHandler21(BluetoothScanner scanner, BluetoothScanner referenced) {
        this.scanner = scanner;
        this.scannerRef = new WeakReference(referenced);
    }

    @Override
    public final void handleMessage(Message message) {
        if (!this.running) {
            return;
        }

        BluetoothScanner current;
        // Skips the flush when the scanner is collected or not yet built, but still reschedules
        // while running.
        if ((current = this.scannerRef.get()) != null && current.bluetoothLeScanner != null && this.scanner.scanCallback != null) {
            current.bluetoothLeScanner.flushPendingScanResults(this.scanner.scanCallback);
        }

        this.removeMessages(0);
        this.sendMessageDelayed(this.obtainMessage(0), BluetoothScanner.batchIntervalMs);
    }
}
