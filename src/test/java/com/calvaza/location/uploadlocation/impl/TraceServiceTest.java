/*
 * Runs TraceServiceImpl under Robolectric against a local MapCloudServer and the Parse backend.
 * The device's ANDROID_ID is set to a random per-instance value, so any Background row a test
 * finds was written by that test. Each test starts the SDK with ParseBackend.startSdk and builds
 * the service itself, either from the started intent or from a fresh controller. It then feeds
 * beacon advertisements through ClientFixture and reads the service's static flags, the background
 * listener and the Background table. A MAC resolves to a MappingProject only through a BeaconMap
 * row, so each test sets up that table before it expects an upload.
 */
package com.calvaza.location.uploadlocation.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.provider.Settings;

import com.calvaza.location.ParseBackend;
import com.calvaza.location.epathmap.ClientFixture;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import mapcloud.MapCloudServer;

/**
 * Job C5: the SDK starts the trace service, which finds the building from the beacons it hears
 * (BeaconMap on the Parse server), loads it from the map cloud stand-in and uploads Background rows.
 */
@RunWith(RobolectricTestRunner.class)
public class TraceServiceTest {
    /**
     * Random per test instance. setUp writes it as ANDROID_ID, so the service reports it as the
     * device id and queries by it see only this test's rows.
     */
    private final String device = "trace-" + UUID.randomUUID();
    private Application app;
    private MapCloudServer cloud;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ClientFixture.bleOn();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        // A fresh map server for each test, stopped in tearDown. Its URL goes into the SDK's
        // static mapServerUrl so that building downloads go to it.
        cloud = MapCloudServer.start(new File("stubs/mapcloud/buildings"), 0);
        EpathLocationSDK.mapServerUrl = cloud.baseUrl();
        // DaemonEnv's bind state lives as long as the process; each test starts as a fresh one.
        Field bound = DaemonEnv.class.getDeclaredField("BIND_STATE_MAP");
        // The map is read with get(null) because the field is static. setAccessible lets the test
        // reach it whatever its access modifier.
        bound.setAccessible(true);
        ((Map<?, ?>) bound.get(null)).clear();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void beaconsOfAMappedBuildingUploadAVisitOnTheirFloorAndRegion() throws Exception {
        // Seeded once per server: BeaconMap holds one row per MAC.
        JSONArray mapped = ParseBackend.query("BeaconMap", new JSONObject().put("mac", "B4:AB:2C:00:00:05").toString());
        // An existing row for this MAC supplies its project. Otherwise the sample project is
        // created and then the row, so the table never gets a second row for the MAC.
        String project = mapped.length() > 0 ? mapped.getJSONObject(0).getJSONObject("project").getString("objectId")
                : sampleProject();
        if (mapped.length() == 0) {
            ParseBackend.create("BeaconMap", new JSONObject().put("mac", "B4:AB:2C:00:00:05")
                    .put("project", ParseBackend.pointer("MappingProject", project)));
        }
        List<BackgroundData> told = new CopyOnWriteArrayList<>();
        // Registered before the SDK starts so the first upload is not missed. The list is
        // copy-on-write because until() reads it while the service adds to it.
        TraceServiceImpl.registerBackgroundListener(told::add);
        ParseBackend.startSdk(app, "trace-app");
        // Robolectric records the startService call without running the service, so the test takes
        // the captured intent and drives the lifecycle itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TraceServiceImpl.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1, as a first start request would.
        ServiceController<TraceServiceImpl> service = Robolectric.buildService(TraceServiceImpl.class, started)
                .create().startCommand(0, 1);
        try {
            // Floor 2, in the Cafe (inside Sample Mall too) by SM-2F-North: 05 is the strongest.
            assertTrue(ClientFixture.until(60000, 1000, () -> {
                // The zeros leave beacons 1 to 3 unheard, and beacons 4 to 6 are heard at -85, -69
                // and -88. The set is re-sent every second for up to 60 s until the listener gets
                // a BackgroundData.
                ClientFixture.advertise(0, 0, 0, -85, -69, -88);
                return !told.isEmpty();
            }));
        } finally {
            // Destroyed in finally, so the service is stopped even when the wait times out.
            service.destroy();
        }
        assertEquals("2", told.get(0).getFloorName());
        assertEquals("Cafe", told.get(0).getLocationRegion());
        assertEquals(device, told.get(0).getDeviceId());
        JSONArray rows = ParseBackend.query("Background", new JSONObject().put("deviceId", device).toString());
        assertTrue(rows.length() > 0);
        // Every row for this device, not just the first, must carry floor 2, the Cafe and the
        // mapped project.
        for (int i = 0; i < rows.length(); i++) {
            assertEquals("2", rows.getJSONObject(i).getString("floorName"));
            assertEquals("Cafe", rows.getJSONObject(i).getString("locationRegion"));
            assertEquals(project, rows.getJSONObject(i).getJSONObject("project").getString("objectId"));
        }
    }

    @Test
    public void aMacWithoutBeaconMapRowLeavesNoRowAndIsLookedUpAgain() throws Exception {
        // A random MAC under a prefix the seeded beacons here don't use, so it has no BeaconMap
        // row yet.
        String mac = String.format("B4:AB:7E:%02X:%02X:%02X", (int) (Math.random() * 256), (int) (Math.random() * 256),
                (int) (Math.random() * 256));
        ParseBackend.startSdk(app, "trace-app");
        ServiceController<TraceServiceImpl> service = Robolectric.buildService(TraceServiceImpl.class).create();
        try {
            // A lookup in flight, then its answer (Parse: no BeaconMap row for this MAC).
            assertTrue(ClientFixture.until(60000, 1000, () -> {
                ClientFixture.advertise(mac, -60);
                // isQuary and buildingLoaded are static fields of TraceServiceImpl, so they are
                // read without touching the service instance.
                return TraceServiceImpl.isQuary;
            }));
            // The lookup has finished. With no row, no building is loaded and nothing is uploaded
            // for this device.
            assertTrue(ClientFixture.until(60000, 1000, () -> !TraceServiceImpl.isQuary));
            assertFalse(TraceServiceImpl.buildingLoaded);
            assertEquals(0, ParseBackend.query("Background", new JSONObject().put("deviceId", device).toString()).length());
            // The row is added only now, to check that the earlier miss was not remembered. The
            // next advertisements must trigger a fresh lookup that loads the building.
            ParseBackend.create("BeaconMap", new JSONObject().put("mac", mac)
                    .put("project", ParseBackend.pointer("MappingProject", sampleProject())));
            assertTrue(ClientFixture.until(60000, 1000, () -> {
                ClientFixture.advertise(mac, -60);
                return TraceServiceImpl.buildingLoaded;
            }));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void aLostConnectionStartsAndBindsTheServiceAgain() {
        ServiceController<TraceServiceImpl> service = Robolectric.buildService(TraceServiceImpl.class).create();
        ComponentName name = new ComponentName(app, TraceServiceImpl.class);
        // Makes bindService on the application return this controller's binder for the service's
        // component, so the SDK's bind succeeds.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(null));
        ParseBackend.startSdk(app, "trace-app");
        // Idling the main looper delivers the pending connection callback.
        shadowOf(Looper.getMainLooper()).idle();
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        assertEquals(1, bound.size());
        // Cleared so that the next started service seen below can only come from the reconnect.
        shadowOf(app).clearStartedServices();
        // Simulates the system dropping the connection. The SDK must then start the service again
        // and rebind with the same connection object.
        bound.get(0).onServiceDisconnected(name);
        assertEquals(name, shadowOf(app).getNextStartedService().getComponent());
        // The connection is listed once per bind call, so a rebind makes it appear twice.
        assertEquals(2, Collections.frequency(shadowOf(app).getBoundServiceConnections(), bound.get(0)));
        service.destroy();
    }

    /**
     * Creates a visible, non-debug MappingProject for the sample-mall building and returns its
     * objectId, which BeaconMap rows use as their pointer target.
     */
    private static String sampleProject() throws Exception {
        return ParseBackend.create("MappingProject", new JSONObject().put("name", "Sample Mall")
                .put("buildingId", "sample-mall").put("token", "sample-token").put("visible", true).put("isDebug", false));
    }
}
