package com.calvaza.location.uploadlocation.engine;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calvaza.location.uploadlocation.engine.beacon.BeaconSample;

import java.util.ArrayList;
import java.util.List;

/**
 * Once a second while scanning: hands the beacons collected since the last tick to the scanner's
 * listener, and restarts the scan when no beacon was seen for STALE_MS.
 */
final class ScanTimerHandler extends Handler {
    static final long INTERVAL_MS = 1000L;
    static final long STALE_MS = 3000L;
    private boolean running = false;
    final BluetoothScanner scanner;

    ScanTimerHandler(BluetoothScanner scanner) {
        this.scanner = scanner;
    }

    final void start() {
        running = true;
        removeMessages(0);
        sendEmptyMessageDelayed(0, INTERVAL_MS);
    }

    final void stop() {
        running = false;
        removeMessages(0);
    }

    @Override
    public final void handleMessage(Message message) {
        if (!running) {
            return;
        }
        // The timer is reset here, so a restart happens at most once every STALE_MS while no
        // beacon is seen.
        if (System.currentTimeMillis() - scanner.lastBeaconTime > STALE_MS) {
            Log.d("sails_scan", "restart scan, no beacon seen");
            scanner.lastBeaconTime = System.currentTimeMillis();
            BluetoothScanner.restartScan(scanner);
        }
        List<BeaconSample> batch;
        synchronized (scanner.synchronizedScanResults) {
            batch = new ArrayList<>(scanner.synchronizedScanResults);
            scanner.synchronizedScanResults.clear();
        }
        if (!batch.isEmpty() && scanner.listener != null) {
            scanner.listener.onBeaconsDetected(batch);
        }
        sendEmptyMessageDelayed(0, INTERVAL_MS);
    }
}
