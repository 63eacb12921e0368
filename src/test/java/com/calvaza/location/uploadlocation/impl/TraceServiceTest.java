package com.calvaza.location.uploadlocation.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.calvaza.location.ParseBackend;
import com.calvaza.location.epathmap.EpathLocationSDK;
import com.calvaza.location.epathmap.model.bean.BackgroundData;
import com.calvaza.location.uploadlocation.DaemonEnv;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import mapcloud.MapCloudServer;

/**
 * Job C5: the SDK starts the trace service, which finds the building from the beacons it hears
 * (BeaconMap on the Parse server), loads it from the map cloud stand-in and uploads Background rows.
 */
@RunWith(RobolectricTestRunner.class)
public class TraceServiceTest {
    private final String device = "trace-" + UUID.randomUUID();
    private Application app;
    private MapCloudServer cloud;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        cloud = MapCloudServer.start(new File("stubs/mapcloud/buildings"), 0);
        EpathLocationSDK.clientMapServerUrl = cloud.baseUrl();
        // DaemonEnv's bind state lives as long as the process; each test starts as a fresh one.
        Field bound = DaemonEnv.class.getDeclaredField("BIND_STATE_MAP");
        bound.setAccessible(true);
        ((Map<?, ?>) bound.get(null)).clear();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void beaconsOfAMappedBuildingUploadAVisitOnTheirFloor() throws Exception {
        // Seeded once per server: BeaconMap holds one row per MAC.
        JSONArray mapped = ParseBackend.query("BeaconMap", new JSONObject().put("mac", "B4:AB:2C:00:00:04").toString());
        String project = mapped.length() > 0 ? mapped.getJSONObject(0).getJSONObject("project").getString("objectId")
                : sampleProject();
        if (mapped.length() == 0) {
            ParseBackend.create("BeaconMap", new JSONObject().put("mac", "B4:AB:2C:00:00:04")
                    .put("project", ParseBackend.pointer("MappingProject", project)));
        }
        List<BackgroundData> told = new CopyOnWriteArrayList<>();
        TraceServiceImpl.registerBackgroundListener(told::add);
        ParseBackend.startSdk(app, "trace-app");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TraceServiceImpl.class.getName(), started.getComponent().getClassName());
        ServiceController<TraceServiceImpl> service = Robolectric.buildService(TraceServiceImpl.class, started)
                .create().startCommand(0, 1);
        try {
            // Floor 2, next to SM-2F-West: 04 is the strongest.
            scanUntil(() -> !told.isEmpty(), new String[]{"B4:AB:2C:00:00:04", "B4:AB:2C:00:00:05", "B4:AB:2C:00:00:06"},
                    -69, -85, -90);
        } finally {
            service.destroy();
        }
        assertEquals("2", told.get(0).getFloorName());
        assertEquals(device, told.get(0).getDeviceId());
        JSONArray rows = ParseBackend.query("Background", new JSONObject().put("deviceId", device).toString());
        assertTrue(rows.length() > 0);
        for (int i = 0; i < rows.length(); i++) {
            assertEquals("2", rows.getJSONObject(i).getString("floorName"));
            assertEquals(project, rows.getJSONObject(i).getJSONObject("project").getString("objectId"));
        }
    }

    @Test
    public void aMacWithoutBeaconMapRowLeavesNoRowAndIsLookedUpAgain() throws Exception {
        String mac = String.format("B4:AB:7E:%02X:%02X:%02X", (int) (Math.random() * 256), (int) (Math.random() * 256),
                (int) (Math.random() * 256));
        ParseBackend.startSdk(app, "trace-app");
        ServiceController<TraceServiceImpl> service = Robolectric.buildService(TraceServiceImpl.class).create();
        try {
            // A lookup in flight, then its answer (Parse: no BeaconMap row for this MAC).
            scanUntil(() -> TraceServiceImpl.isQuary, new String[]{mac}, -60);
            scanUntil(() -> !TraceServiceImpl.isQuary, new String[0]);
            assertFalse(TraceServiceImpl.buildingLoaded);
            assertEquals(0, ParseBackend.query("Background", new JSONObject().put("deviceId", device).toString()).length());
            ParseBackend.create("BeaconMap", new JSONObject().put("mac", mac)
                    .put("project", ParseBackend.pointer("MappingProject", sampleProject())));
            scanUntil(() -> TraceServiceImpl.buildingLoaded, new String[]{mac}, -60);
        } finally {
            service.destroy();
        }
    }

    @Test
    public void aLostConnectionStartsAndBindsTheServiceAgain() {
        ServiceController<TraceServiceImpl> service = Robolectric.buildService(TraceServiceImpl.class).create();
        ComponentName name = new ComponentName(app, TraceServiceImpl.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(null));
        ParseBackend.startSdk(app, "trace-app");
        shadowOf(Looper.getMainLooper()).idle();
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        assertEquals(1, bound.size());
        shadowOf(app).clearStartedServices();
        bound.get(0).onServiceDisconnected(name);
        assertEquals(name, shadowOf(app).getNextStartedService().getComponent());
        assertEquals(2, Collections.frequency(shadowOf(app).getBoundServiceConnections(), bound.get(0)));
        service.destroy();
    }

    private static String sampleProject() throws Exception {
        return ParseBackend.create("MappingProject", new JSONObject().put("name", "Sample Mall")
                .put("buildingId", "sample-mall").put("token", "sample-token").put("visible", true).put("isDebug", false));
    }

    /**
     * Hands one iBeacon advertisement per MAC to the scan callbacks, then runs a second of the main
     * looper (the scanner's batch tick, Parse answers), until done holds; at most 60 s.
     */
    private static void scanUntil(Callable<Boolean> done, String[] macs, int... rssi) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                for (int i = 0; i < macs.length; i++) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(macs[i]),
                            ScanRecord.parseFromBytes(IBEACON), rssi[i], SystemClock.elapsedRealtimeNanos()));
                }
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /**
     * Flags, Apple header, UUID, major, minor, tx power -59.
     */
    private static final byte[] IBEACON = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 0, 1, 0, 1, (byte) -59};
}
