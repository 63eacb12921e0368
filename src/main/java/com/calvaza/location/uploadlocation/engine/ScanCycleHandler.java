/*
 * Cycles the API 21 LE scanner: while running, each message alternates between startScan, held for
 * 5000 ms, and stopScan, held for 600 ms. The LE scanner, settings and callback are read on every
 * message, so a rebuild by restartLeScan is picked up at the next toggle.
 * BluetoothScanner.stopScanning clears running, which ends the cycle at the next message.
 */
package com.calvaza.location.uploadlocation.engine;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

@TargetApi(21)
final class ScanCycleHandler extends Handler {
    boolean scanActive = false;
    boolean running = false;
    int scanWindowMs = 5000;
    /**
     * Once the scanner is collected, messages are ignored and nothing more is scheduled.
     */
    WeakReference<BluetoothScanner> scannerRef;
    int pauseMs = 600;
    final BluetoothScanner scanner;

    ScanCycleHandler(BluetoothScanner scanner, BluetoothScanner referenced) {
        this.scanner = scanner;
        this.scannerRef = new WeakReference(referenced);
    }

    @Override
    public final void handleMessage(Message message) {
        if (this.running) {
            BluetoothScanner current;
            if ((current = this.scannerRef.get()) != null) {
                if (this.scanActive) {
                    if (current.bluetoothLeScanner != null && this.scanner.scanCallback != null && current.bluetoothAdapter.isEnabled()) {
                        current.bluetoothLeScanner.stopScan(this.scanner.scanCallback);
                    }

                    this.scanActive = false;
                    this.scheduleNext(this.pauseMs);
                } else {
                    if (current.bluetoothLeScanner != null && this.scanner.scanCallback != null && current.bluetoothAdapter.isEnabled()) {
                        // Null filters report every advertisement; each one reaches
                        // ScanResultCallback.
                        current.bluetoothLeScanner.startScan(null, this.scanner.scanSettings, this.scanner.scanCallback);
                    }

                    this.scanActive = true;
                    this.scheduleNext(this.scanWindowMs);
                }

            }
        }
    }

    /**
     * Clears queued messages first so only one toggle is ever pending.
     */
    private void scheduleNext(long delayMs) {
        this.removeMessages(0);
        this.sendMessageDelayed(this.obtainMessage(0), delayMs);
    }
}
