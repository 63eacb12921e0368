package com.fenrovia.engine;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Issues Wi-Fi scans through message 0. After each request it schedules a fallback rescan in 3 s;
 * the receiver moves this up to 0 when results arrive. disableScan ends the cycle at the next
 * message; enableScan starts it again. The weak reference keeps the handler from holding the
 * manager alive.
 */
class WifiScanHandler extends Handler {
    boolean scanEnabled = true;
    int scanIntervalMs = 500;
    long lastScanStart = 0L;
    boolean scanning = false;
    WeakReference<SAILSLocationManager> lmRef;

    void enableScan(int delayMs) {
        this.scanEnabled = true;
        this.scheduleScan(delayMs);
    }

    void disableScan() {
        this.scanEnabled = false;
    }

    WifiScanHandler(SAILSLocationManager locationManager) {
        this.lmRef = new WeakReference<>(locationManager);
    }

    @Override
    public void handleMessage(Message message) {
        if (!this.scanEnabled) return;
        if (this.lmRef.get() != null) {
            if (this.lmRef.get().wifiManager != null) {
                this.lmRef.get().wifiManager.startScan();
            }

            this.lastScanStart = System.currentTimeMillis();
            this.scanning = true;
            this.scheduleScan(3000L);
        } else {
            // Once the manager is gone, it keeps polling every 100 ms.
            this.scheduleScan(100L);
        }
    }

    void scheduleScan(long delayMs) {
        // Keeps at most one pending scan message.
        this.removeMessages(0);
        this.sendMessageDelayed(this.obtainMessage(0), delayMs);
    }
}
