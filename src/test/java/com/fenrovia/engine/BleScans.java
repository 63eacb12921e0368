package com.fenrovia.engine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: BLE under Robolectric, and iBeacon advertisements of the sample building's beacons
 * (1..3 on floor 1, 4..6 on floor 2) handed to the scan callbacks the engine registered.
 */
final class BleScans {
    private BleScans() {
    }

    static String mac(int beacon) {
        return String.format("B4:AB:2C:00:00:%02X", beacon);
    }

    /**
     * Sets the BLE feature and the adapter state; call before new SAILS(ctx).
     */
    static Application setUp(boolean ble, boolean adapterOn) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(adapterOn);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        return app;
    }

    /**
     * An iBeacon advertisement (flags, Apple header, UUID, major 1, minor = beacon, tx -59).
     */
    static ScanResult ibeacon(int beacon, int rssi) {
        byte[] b = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, b, 0, head.length);
        for (int i = 0; i < 16; i++) b[9 + i] = (byte) (0xA0 + i);
        b[26] = 1;
        b[28] = (byte) beacon;
        b[29] = (byte) -59;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac(beacon));
        return new ScanResult(device, ScanRecord.parseFromBytes(b), rssi, SystemClock.elapsedRealtimeNanos());
    }

    /**
     * One advertisement per beacon, rssi[i] for beacon i+1 (0 = not heard), to every callback on
     * the shadow scanner; waits until the engine's worker threads have taken each one in.
     */
    static void deliver(SAILS sails, int... rssi) throws InterruptedException {
        final Semaphore seen = new Semaphore(0);
        sails.setOnBLEScanListener(new SAILS.OnBLEScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int level) {
                seen.release();
            }
        });
        int sent = 0;
        for (ScanCallback callback : shadowOf(sails.locationManager.bleSource.leScanner).getScanCallbacks()) {
            for (int i = 0; i < rssi.length; i++) {
                if (rssi[i] == 0) continue;
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ibeacon(i + 1, rssi[i]));
                sent++;
            }
        }
        if (!seen.tryAcquire(sent, 5, TimeUnit.SECONDS)) throw new AssertionError("scan results not processed");
    }

    /**
     * Keeps advertising rssi and running the main looper (100 ms of looper time per ~100 ms of
     * real time, for the engine's wall-clock gates) until done is true or maxMs have passed.
     */
    static boolean advertiseUntil(SAILS sails, long maxMs, Callable<Boolean> done, int... rssi) throws Exception {
        long end = System.currentTimeMillis() + maxMs;
        while (System.currentTimeMillis() < end) {
            if (rssi.length > 0) deliver(sails, rssi);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.call()) return true;
            Thread.sleep(100);
        }
        return done.call();
    }
}
