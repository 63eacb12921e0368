/*
 * Static helpers that feed the locating tests through Robolectric shadows. bleDevice sets up the
 * BLE feature, permissions and adapter state before the engine is built. advertise hands iBeacon
 * scan results to every scan callback that is currently registered. wifiScan stages one Wi-Fi
 * scan, which a receiver clears again after the results broadcast. gpsFix pushes a location
 * through the GPS provider. until polls a condition while moving the main looper's clock forward
 * by the real time that has passed, so that delays and timeouts posted by the engine fall due at a
 * realistic pace.
 */
package com.fenrovia.engine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The radios around the device in the locating tests: the BLE feature and adapter state, iBeacon
 * advertisements of the sample building's beacons (1..3 on floor 1, 4..6 on floor 2), Wi-Fi scans,
 * GPS fixes, and a bounded wait that keeps the main looper's clock in step with the real one.
 */
final class RadioScans {
    /**
     * Only static helpers; no instances.
     */
    private RadioScans() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The beacon number becomes the last two hex digits of the address, for example 10 gives
     * ":0A", and advertise(String, int) reads them back.
     */
    static String mac(int beacon) {
        return String.format("B4:AB:2C:00:00:%02X", beacon);
    }

    /**
     * BLE hardware present, the adapter on or off; call before new SAILS(ctx).
     */
    static Context bleDevice(boolean adapterOn) {
        // The feature and permissions have to be in place before the SAILS constructor checks
        // them, which is why the javadoc asks for this call first.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter()).setEnabled(adapterOn);
        return context();
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) context().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * One advertisement per beacon, rssi[i] for beacon i + 1 (0 = not heard).
     */
    static void advertise(int... rssi) {
        // Index i stands for beacon i + 1 and 0 means silence, so advertise(-60, 0, -70) sends
        // only beacons 1 and 3.
        for (int i = 0; i < rssi.length; i++) {
            if (rssi[i] != 0) advertise(mac(i + 1), rssi[i]);
        }
    }

    /**
     * Hands one iBeacon advertisement (tx power -59) from the given MAC to every running scan.
     */
    static void advertise(String mac, int rssi) {
        // A 30-byte advertisement: a fixed header, then 16 pattern bytes the same for every
        // beacon, bytes 25 to 27 left at zero, then the beacon number and the tx power.
        byte[] bytes = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, bytes, 0, head.length);
        for (int i = 9; i < 25; i++) bytes[i] = (byte) (0xA0 + i);
        // The last two characters of the 17-character address are parsed as hex, so byte 28 and
        // the device address always name the same beacon.
        bytes[28] = (byte) Integer.parseInt(mac.substring(15), 16);
        bytes[29] = (byte) -59;
        // The timestamp comes from SystemClock, which until() moves forward, so results carry the
        // test's clock and not the host's.
        ScanResult result = new ScanResult(adapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(bytes),
                rssi, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        // When the adapter gives no scanner, the advertisement is dropped without error.
        if (scanner == null) return;
        // The loop runs over a copy, so a callback that stops or starts a scan during delivery
        // does not change the list being iterated.
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Gives the next Wi-Fi scan the SampleMall APs 01, 02, 03 of the given floor at the given
     * levels. Like a radio, a scan request is answered once: after the SCAN_RESULTS broadcast the
     * results are taken back, so the engine's next request waits for the next call. Call it after
     * startLocatingEngine, so the engine's receiver hears the broadcast first.
     */
    static void wifiScan(int floor, int... levels) {
        final WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        // A receiver is registered once for each application context. A new test gets a new
        // application and therefore its own receiver, while repeated calls in one test do not
        // stack receivers.
        if (answering != context()) {
            answering = context();
            context().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // Clearing the results on the broadcast means each staged scan is delivered
                    // once.
                    shadowOf(wifi).setScanResults(new ArrayList<android.net.wifi.ScanResult>());
                }
            }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        List<android.net.wifi.ScanResult> results = new ArrayList<>();
        for (int i = 0; i < levels.length; i++) {
            android.net.wifi.ScanResult r = new android.net.wifi.ScanResult();
            // The floor and the AP index each become two decimal digits, so floor 2, AP 1 gives
            // "00:11:22:33:02:01".
            r.BSSID = String.format("00:11:22:33:%02d:%02d", floor, i + 1);
            r.SSID = "SampleMall";
            r.level = levels[i];
            results.add(r);
        }
        shadowOf(wifi).setScanResults(results);
    }

    /**
     * The context whose receiver already clears scan results; compared by identity in wifiScan.
     */
    private static Context answering;

    /**
     * A GPS fix from the (enabled) GPS provider.
     */
    static void gpsFix(double longitude, double latitude, float accuracy) {
        LocationManager gps = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled for every fix, so a fix can be sent without separate setup.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(longitude);
        fix.setLatitude(latitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        // Both the wall time and the elapsed-realtime clock are stamped, so code that checks
        // either one sees a fresh fix.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(fix);
    }

    /**
     * Polls the condition for up to timeoutMs of real time. Between polls the main looper's clock
     * moves on as much as the real one and what fell due runs (at most 300 tasks a poll).
     */
    static boolean until(long timeoutMs, Callable<Boolean> condition) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long last = System.currentTimeMillis();
        long end = last + timeoutMs;
        while (true) {
            // At most 300 tasks per poll, so a task that keeps posting itself cannot hold up the
            // timeout.
            for (int i = 0; i < 300 && !looper.isIdle(); i++) looper.runOneTask();
            // The condition is checked after the due tasks have run and before the timeout is
            // checked, so a condition that becomes true on the last poll still returns true.
            if (condition.call()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            // The looper's clock moves by exactly the real time of the last round, including the
            // 50 ms sleep, so delayed messages fall due as they would on a device.
            ShadowSystemClock.advanceBy(Duration.ofMillis(now - last));
            last = now;
        }
    }
}
