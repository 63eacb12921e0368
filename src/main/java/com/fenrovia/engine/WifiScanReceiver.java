/*
 * Receives Wi-Fi scan-result broadcasts for the owning manager and keeps scans flowing: on each
 * broadcast, while the owner's scheduler is enabled, it updates the Wi-Fi floor from the newest
 * results, forwards the previous scan to processWifiScans and asks the scheduler for the next scan
 * at once. startWifiScan registers it and calls reset, which must come first because the scan
 * lists are null until then.
 */
package com.fenrovia.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;

class WifiScanReceiver extends BroadcastReceiver {
    static final int BATCH_SIZE = 1;
    List<List<ScanResult>> scanHistory;
    List<List<ScanResult>> currentScanList;
    int rssiThreshold = -70;
    private int scanCount = 0;
    final SAILSLocationManager owner;

    WifiScanReceiver(SAILSLocationManager manager) {
        this.owner = manager;
    }

    /**
     * Starts a new cycle: clears the count and lists, schedules an immediate scan and resets the
     * fingerprint estimator.
     */
    void reset() {
        this.scanCount = 0;
        this.scanHistory = new ArrayList<>();
        this.currentScanList = new ArrayList<>();
        this.owner.scanScheduler.enableScan(0);
        this.owner.wifiEstimator.resetState();
    }

    /**
     * Broadcasts are ignored while scanning is disabled. The floor comes from the newest results.
     * From the second broadcast on, the previous scan's results go to processWifiScans and are
     * dropped from both lists; the newest results are then kept for the next broadcast.
     */
    public void onReceive(Context context, Intent intent) {
        if (this.owner.scanScheduler.scanEnabled) {
            // Needs owner.wifiManager, which startLocating sets before registering.
            List<ScanResult> results = this.owner.wifiManager.getScanResults();
            this.owner.floorResult = this.owner.updateWifiFloor(results);
            if (this.scanCount > 0) {
                // Positions lag one scan behind the floor: the batch holds only the previous
                // results, which are removed right after.
                this.owner.processWifiScans(this.currentScanList);
                this.currentScanList.remove(0);
                this.scanHistory.remove(0);
            } else if (this.scanCount > 0 && this.scanCount <= 0) {
                List<ScanResult> lastScan = this.scanHistory.get(this.scanHistory.size() - 1);

                int i;
                for (i = this.scanCount; i <= 0; ++i) {
                    this.scanHistory.add(lastScan);
                }

                this.owner.processWifiScans(this.scanHistory);

                for (i = this.scanCount; i <= 0; ++i) {
                    this.scanHistory.remove(this.scanCount);
                }
            }

            this.currentScanList.add(results);
            this.scanHistory.add(results);
            ++this.scanCount;
            this.owner.scanScheduler.scanning = false;
            if (this.owner.scanScheduler.scanEnabled) {
                // Replaces the pending 3 s fallback with an immediate rescan.
                this.owner.scanScheduler.scheduleScan(0L);
            }
        }
    }
}
