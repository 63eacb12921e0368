/*
 * Drives the pre-21 cycled scan: while running, each message toggles between startLeScan and
 * stopLeScan and schedules the next toggle, giving 638 ms of scanning then 100 ms of pause.
 * BluetoothScanner.startScanning sets running and calls scheduleNext(100); stopScanning clears
 * running, after which the next message does nothing and schedules nothing.
 */
package com.calvaza.location.uploadlocation.engine;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

@TargetApi(18)
final class LegacyScanHandler extends Handler {
    boolean running = false;
    /**
     * Which half of the cycle is under way; toggled even when the adapter is off, so the timing
     * keeps going.
     */
    boolean scanActive = false;
    int scanWindowMs = 638;
    int pauseMs = 100;
    /**
     * If the scanner has been collected, the message is ignored and the cycle stops rescheduling.
     */
    WeakReference<BluetoothScanner> scannerRef;
    final BluetoothScanner scanner;

    LegacyScanHandler(BluetoothScanner scanner, BluetoothScanner referenced) {
        this.scanner = scanner;
        this.scannerRef = new WeakReference(referenced);
    }

    @Override
    public final void handleMessage(Message message) {
        if (this.running) {
            BluetoothScanner current;
            if ((current = this.scannerRef.get()) != null) {
                if (this.scanActive) {
                    if (current.bluetoothAdapter != null && this.scanner.legacyCallback != null && this.scanner.bluetoothAdapter.isEnabled()) {
                        current.bluetoothAdapter.stopLeScan(this.scanner.legacyCallback);
                    }

                    this.scanActive = false;
                    this.scheduleNext(this.pauseMs);
                } else {
                    if (current.bluetoothAdapter != null && this.scanner.legacyCallback != null && this.scanner.bluetoothAdapter.isEnabled()) {
                        current.bluetoothAdapter.startLeScan(this.scanner.legacyCallback);
                    }

                    this.scanActive = true;
                    this.scheduleNext(this.scanWindowMs);
                }

            }
        }
    }

    public final void scheduleNext(long delayMs) {
        // Removing queued messages first keeps a single pending toggle, so a second call does not
        // double the rate.
        this.removeMessages(0);
        this.sendMessageDelayed(this.obtainMessage(0), delayMs);
    }
}
