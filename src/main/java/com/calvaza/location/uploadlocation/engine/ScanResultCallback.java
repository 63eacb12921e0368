/*
 * Platform callback for the API 21 scan, created anew by each restartLeScan. Each single result
 * goes to a new thread running ScanResultTask; batch results go only to the superclass. Failures
 * are logged by name and otherwise ignored, so the scanner's scanning flag is left as it was.
 */
package com.calvaza.location.uploadlocation.engine;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import java.util.List;

@TargetApi(21)
final class ScanResultCallback extends ScanCallback {
    final BluetoothScanner scanner;

    ScanResultCallback(BluetoothScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        // One thread per advertisement, so in low-latency mode many short threads run
        // processScanRecord at once and rely on its list lock.
        super.onScanResult(callbackType, result);
        (new Thread(new ScanResultTask(this, result))).start();
    }

    /**
     * Codes other than these four are neither logged nor handled.
     */
    public final void onScanFailed(int errorCode) {
        if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
            Log.e("ScanFailed", "SCAN_FAILED_ALREADY_STARTED");
            return;
        }

        if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
            Log.e("ScanFailed", "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
            return;
        }

        if (errorCode == SCAN_FAILED_FEATURE_UNSUPPORTED) {
            Log.e("ScanFailed", "SCAN_FAILED_FEATURE_UNSUPPORTED");
            return;
        }

        if (errorCode == SCAN_FAILED_INTERNAL_ERROR) {
            Log.e("ScanFailed", "SCAN_FAILED_INTERNAL_ERROR");
        }

    }
}
