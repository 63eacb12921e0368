package com.calvaza.location.epathmap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import com.calvaza.location.ParseBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import mapcloud.MapCloudServer;

/**
 * Test helper for the client SDK's jobs: a new App row whose projects relation holds one visible,
 * non-debug map of the sample building (seeded on the local Parse server), the SDK started for that
 * app with the map cloud stand-in as its map cloud, BLE on, iBeacon advertisements of the sample
 * building's beacons, and a bounded wait that runs the main looper.
 */
public final class ClientFixture {
    final Application context = RuntimeEnvironment.getApplication();
    final String appId;
    final String projectId;
    private final MapCloudServer cloud;

    ClientFixture() throws Exception {
        projectId = ParseBackend.create("MappingProject", new JSONObject().put("name", "Sample Mall")
                .put("visible", true).put("isDebug", false).put("buildingId", "sample-mall")
                .put("token", "sample-token").put("gpsFloorlayer", "1").put("floorName", "2")
                .put("inToOut", 2).put("outToIn", 3).put("powerThreshold", -98));
        JSONObject projects = new JSONObject().put("__op", "AddRelation")
                .put("objects", new JSONArray().put(ParseBackend.pointer("MappingProject", projectId)));
        appId = ParseBackend.create("App", new JSONObject().put("name", "test app").put("projects", projects));
        cloud = MapCloudServer.start(new File("stubs/mapcloud/buildings"), 0);
        EpathLocationSDK.mapServerUrl = cloud.baseUrl();
        ParseBackend.startSdk(context, appId);
        bleOn();
    }

    /**
     * BLE hardware present and on, its permissions granted.
     */
    public static void bleOn() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter()).setEnabled(true);
    }

    void close() {
        cloud.stop();
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * One iBeacon advertisement per beacon of the sample building, rssi[i] for beacon i + 1 (0 = not
     * heard), to every running scan.
     */
    public static void advertise(int... rssi) {
        for (int i = 0; i < rssi.length; i++) {
            if (rssi[i] != 0) advertise(String.format("B4:AB:2C:00:00:%02X", i + 1), rssi[i]);
        }
    }

    /**
     * One iBeacon advertisement (minor = the MAC's last byte, tx power -59) from the MAC to every running scan.
     */
    public static void advertise(String mac, int rssi) {
        byte[] bytes = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, bytes, 0, head.length);
        bytes[28] = (byte) Integer.parseInt(mac.substring(15), 16);
        bytes[29] = (byte) -59;
        ScanResult result = new ScanResult(adapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(bytes), rssi,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Polls the condition for up to timeoutMs of real time; between polls the main looper's clock
     * moves on by stepMs and what fell due runs.
     */
    public static boolean until(long timeoutMs, long stepMs, Callable<Boolean> condition) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (int i = 0; i < 300 && !looper.isIdle(); i++) looper.runOneTask();
            if (condition.call()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
            ShadowSystemClock.advanceBy(Duration.ofMillis(stepMs));
        }
    }
}
