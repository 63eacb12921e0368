/*
 * Exercises the SAILS locating engine on the sample building using simulated BLE advertisements.
 * It covers fingerprint locating, floor changes and the listeners they fire, trilateration,
 * heading from sensors, the client SDK modes and scan failures. It also tests lower-level pieces:
 * the orientation filter, the fingerprint estimator and floor clusters. Most tests load the
 * building, choose a mode, start the engine, advertise RSSI values through fixOn until a fix
 * appears on the expected floor, and stop the engine at the end. Some reach into
 * sails.locationManager to drive its parts directly.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleLocatingTest {

    /**
     * Keeps advertising rssi (beacon i + 1) until the engine has a fix on the floor; at most timeoutMs.
     */
    private static boolean fixOn(SAILS sails, String floor, long timeoutMs, int... rssi) throws Exception {
        // The set is re-sent on every poll, so the engine keeps hearing the beacons until the fix
        // reaches the floor or the time runs out.
        return RadioScans.until(timeoutMs, () -> {
            RadioScans.advertise(rssi);
            return sails.isLocationFix() && floor.equals(sails.getFloor());
        });
    }

    /** Metres from the fix to a point. */
    private static double offBy(SAILS sails, double lon, double lat) {
        // Arguments go in longitude-then-latitude order, matching how the tests write their
        // expected points.
        return SAILSLocationManager.haversineDistance(sails.getLongitude(), sails.getLatitude(), lon, lat);
    }

    private static List<String> labels(List<LocationRegion> regions) {
        List<String> out = new ArrayList<>();
        // Each region becomes label@floor, so one list comparison checks the regions, their floors
        // and their order.
        for (LocationRegion r : regions) out.add(r.label + "@" + r.getFloorName());
        return out;
    }

    @Test
    public void locatesFromBeaconsAndFollowsThemToTheOtherFloor() throws Exception {
        final SAILS sails = SampleBuilding.loadInto(new SAILS(RadioScans.bleDevice(true)));
        final List<String> events = new ArrayList<>();
        // A one-element array lets the anonymous listener count location changes.
        final int[] moves = {0};
        sails.setOnFloorChangeListener(new SAILS.OnFloorChangeListener() {
            @Override
            public void onFloorChanged(String floorName) {
                events.add("floor " + floorName);
            }
        });
        sails.setOnLocationChangeEventListener(new SAILS.OnLocationChangeEventListener() {
            @Override
            public void OnLocationChange() {
                moves[0]++;
            }
        });
        sails.setSignalStatusChangeCallback(new SAILS.SignalStatusChangeCallback() {
            @Override
            public void onStatusChange(SAILS.SignalStatus status) {
                events.add("signal " + status);
            }
        });
        sails.setOnBLEPositionInitialzeCallback(2000, new SAILS.OnBLEPositionInitializeCallback() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onFixed() {
                events.add("fixed");
            }

            @Override
            public void onTimeOut() {
                events.add("timeout");
            }
        });
        sails.setMode(SAILS.BLE_GFP_IMU);
        sails.startLocatingEngine();
        // The engine has started but has not heard any beacon yet, so there is no fix.
        assertFalse(sails.isLocationFix());

        // South store of 1F (the Bookshop): beacon 3 strong, as fingerprinted at 121.54045,25.03010.
        assertTrue(fixOn(sails, "1", 15000, -90, -88, -69));
        // The floor name "1" and the floor number 1 agree.
        assertEquals(1, sails.getFloorNumber());
        assertTrue(sails.isInThisBuilding());
        assertTrue(offBy(sails, 121.54045, 25.03010) < 5);
        assertEquals(Arrays.asList("Bookshop@1", "Sample Mall@1"), labels(sails.getCurrentInRegions()));
        assertTrue(sails.amIHere(sails.getLocationRegionByUUID("bookshop-1f")));
        // showAccuracy is switched on before getAccuracy is read, and the value must then be a
        // number.
        sails.showAccuracy = true;
        assertFalse(Double.isNaN(sails.getAccuracy()));
        assertTrue(moves[0] > 0);
        assertTrue(events.toString(), events.contains("floor 1") && events.contains("start"));

        // Only beacons 5 and 6 of 2F are heard now: the south store there (the Toy Shop).
        assertTrue(fixOn(sails, "2", 25000, 0, 0, 0, 0, -88, -69));
        // Two beacons only: the signal status the engine checks about once a second turns weak.
        assertTrue(RadioScans.until(5000, () -> {
            RadioScans.advertise(0, 0, 0, 0, -88, -69);
            return events.contains("signal WEAK_BEACON_SIGNAL");
        }));
        assertEquals("2", sails.getFloor());
        // The 2F fix lands within 5 m of the same point as the 1F Bookshop fix.
        assertTrue(offBy(sails, 121.54045, 25.03010) < 5);
        assertEquals(Arrays.asList("Toy Shop@2", "Sample Mall@2"), labels(sails.getCurrentInRegions()));
        assertTrue(events.toString(), events.contains("floor 2") && events.contains("fixed"));
        // A fix arrived, so the initialize callback never reported a timeout.
        assertFalse(events.contains("timeout"));

        sails.stopLocatingEngine();
        assertFalse(sails.isLocationEngineStarted());
        // Stopping removes the engine's LE scan callback from the shadow scanner.
        assertTrue(shadowOf(sails.locationManager.bleSource.leScanner).getScanCallbacks().isEmpty());
    }

    @Test
    public void theClientSdkModesStartAndLocate() throws Exception {
        final SAILS sails = SampleBuilding.loadInto(new SAILS(RadioScans.bleDevice(true)));
        // These two modes must reach a fix on 1F, and each stop drops that fix again.
        for (int mode : new int[]{2080, 2592}) {
            sails.setMode(mode);
            sails.startLocatingEngine();
            assertTrue("mode " + mode, fixOn(sails, "1", 15000, -69, -85, -90));
            sails.stopLocatingEngine();
            assertFalse(sails.isLocationFix());
        }
        // These two modes are only checked to start and stop; no fix is required.
        for (int mode : new int[]{2050, 10240}) {
            sails.setMode(mode);
            sails.startLocatingEngine();
            assertTrue("mode " + mode, sails.isLocationEngineStarted());
            sails.stopLocatingEngine();
            assertFalse(sails.isLocationEngineStarted());
        }
        // clear() stops the engine and drops the building, also on an application context.
        sails.startLocatingEngine();
        sails.clear();
        assertFalse(sails.isLocationEngineStarted());
        assertTrue(sails.getFloorNameList().isEmpty());
    }

    @Test
    public void trilaterationFollowsAStrongBeaconWithFewerThanFourBeaconsAndUpdatesAtAPace() throws Exception {
        final SAILS sails = SampleBuilding.loadInto(new SAILS(RadioScans.bleDevice(true)));
        final List<Long> updates = new ArrayList<>();
        sails.setOnLocationChangeEventListener(new SAILS.OnLocationChangeEventListener() {
            @Override
            public void OnLocationChange() {
                // Records the time of each location update, and the loop below checks these times
                // are strictly increasing.
                updates.add(SystemClock.uptimeMillis());
            }
        });
        sails.setMode(SAILS.BLE_ONLY);
        sails.startLocatingEngine();
        // Three beacons of 1F only (too few for the fit); beacon 3 is next to the phone.
        assertTrue(fixOn(sails, "1", 15000, -80, -80, -35));
        // With beacon 3 at -35, the first fix sits within 5 m of 121.54045, 25.03007.
        assertTrue(offBy(sails, 121.54045, 25.03007) < 5);
        // Walking 36 m to beacon 1: the position follows, a few updates at a time, not at once.
        assertTrue(RadioScans.until(15000, () -> {
            // The strengths are swapped, with beacon 1 at -35 and beacon 3 at -80, and re-sent on
            // each poll for up to 15 s.
            RadioScans.advertise(-35, -80, -80);
            return offBy(sails, 121.54012, 25.03020) < 5;
        }));
        // No two updates share a timestamp, so the position moved in separate steps over time.
        for (int i = 1; i < updates.size(); i++) {
            assertTrue("updates at " + updates.get(i), updates.get(i) > updates.get(i - 1));
        }
        sails.stopLocatingEngine();
    }

    @Test
    public void trilaterationFitsFourBeaconsOfWhichTwoAreEquallyStrong() throws Exception {
        SAILS sails = SampleBuilding.loadInto(new SAILS(RadioScans.bleDevice(true)));
        // Corners of a square on 1F, 36 m across; the south pair is heard equally, stronger
        // than the equal north pair.
        double[][] corners = {{121.5401, 25.0301}, {121.5405, 25.0301}, {121.5405, 25.0304}, {121.5401, 25.0304}};
        int[] rssi = {-60, -60, -65, -65};
        List<BeaconSample> group = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            Beacon beacon = new Beacon();
            beacon.longitude = corners[i][0];
            beacon.latitude = corners[i][1];
            beacon.floor = sails.locationManager.initialFloorMap.floors.get(0);
            BeaconSample sample = new BeaconSample(beacon);
            // setRawValue gives each sample its RSSI directly, so no scan is involved.
            sample.setRawValue(rssi[i]);
            group.add(sample);
        }
        // The four samples form a single group, passed as a one-element list of groups.
        sails.locationManager.updateTriLocation(Arrays.asList(group));
        // On the line between the two pairs' midpoints, nearer the stronger south pair.
        assertEquals(121.5403, sails.getLongitude(), 0.00001);
        // The midpoint latitude between the pairs is 25.03025. Staying below 25.03022 shows the
        // pull towards the stronger south pair at 25.0301.
        assertTrue("latitude " + sails.getLatitude(), sails.getLatitude() < 25.03022);
    }

    @Test
    public void theCourseBlendsAcrossTheSeamOfPlusMinus180() throws Exception {
        // No building is loaded, because only the orientation tracker is used.
        SAILS sails = new SAILS(RadioScans.context());
        AutopilotController autopilot = sails.locationManager.orientationTracker;
        autopilot.desiredAngle = 170;
        autopilot.filter.courseAngle = -170;
        // 170 and -170 are 20 degrees apart through 180, rather than 340 degrees apart the other
        // way round.
        assertEquals(20, autopilot.computeAngleError(), 1e-9);
        // 20 degrees apart across the seam: the course moves 20 * 20/180 towards 170.
        assertEquals(-172.22, autopilot.filter.courseAngle, 0.01);
    }

    @Test
    public void sensorsGiveTheHeadingAndAskForCalibration() throws Exception {
        Context app = RadioScans.bleDevice(true);
        // The three sensors are added to the shadow sensor manager before SAILS is built, so the
        // engine finds them when it starts.
        ShadowSensorManager shadow = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadow.addSensor(accel);
        shadow.addSensor(gyro);
        shadow.addSensor(mag);
        SAILS sails = SampleBuilding.loadInto(new SAILS(app));
        final List<String> calls = new ArrayList<>();
        sails.setMagneticCalibrationCallback(new SAILS.NeedMagneticCalibrationCallback() {
            @Override
            public void onNeedCalibration(int code) {
                calls.add("need " + code);
            }

            @Override
            public void onFinishCalibration() {
                calls.add("finished");
            }

            @Override
            public void onCalibrationTiltAngleUpdated(float tiltX, float tiltY, List<Integer> calibratedAngle, int count) {
            }
        });
        sails.setMode(SAILS.BLE_GFP_IMU);
        sails.startLocatingEngine();
        assertTrue(sails.isHeadingAvailable());
        // Phone flat, top towards east: the horizontal field points to the phone's left (-x).
        for (int i = 0; i < 20; i++) {
            // The first ten magnetometer readings are unreliable and the last ten are high
            // accuracy. That switch is expected to produce one need-calibration call followed by
            // one finished call.
            int accuracy = i < 10 ? SensorManager.SENSOR_STATUS_UNRELIABLE : SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
            // Gravity lies straight along +z, meaning the phone is flat.
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[]{0, 0, 9.81f}).build());
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro).setValues(new float[]{0, 0, 0}).build());
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mag).setAccuracy(accuracy).setValues(new float[]{-22, 0, -40}).build());
            // Each round advances the main looper by 100 ms, 2 s in all, so any sensor work posted
            // to it runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // East is 90 degrees, with 2 degrees of slack.
        assertEquals(90, sails.getUserHeading(), 2);
        assertEquals("[need 0, finished]", calls.toString());
        sails.stopLocatingEngine();
        // Stopping unregisters the location manager from every sensor.
        assertFalse(shadow.hasListener(sails.locationManager));
    }

    @Test
    public void withoutBleItSaysSoAndARefusedScanReachesTheScanFailCallback() throws Exception {
        // No BLE hardware (Robolectric's default): nothing starts.
        SAILS noBle = SampleBuilding.loadInto(new SAILS(RadioScans.context()));
        noBle.setMode(SAILS.BLE_GFP_IMU);
        noBle.startLocatingEngine();
        assertFalse(noBle.isLocationEngineStarted());
        // The missing BLE support is reported to the user as a toast with this text.
        assertEquals("No Bluetooth 4.0", ShadowToast.getTextOfLatestToast());

        // Bluetooth on: one scan runs; one the system refuses reaches the scan-fail callback.
        SAILS sails = SampleBuilding.loadInto(new SAILS(RadioScans.bleDevice(true)));
        final List<Integer> failures = new ArrayList<>();
        sails.setBLEScanFailCallback(failures::add);
        sails.setMode(SAILS.BLE_GFP_IMU);
        sails.startLocatingEngine();
        assertTrue(sails.isLocationEngineStarted());
        // Takes a copy of the shadow scanner's callbacks. Exactly one scan must be registered.
        List<ScanCallback> callbacks = new ArrayList<>(shadowOf(sails.locationManager.bleSource.leScanner).getScanCallbacks());
        assertEquals(1, callbacks.size());
        // Calling onScanFailed directly plays the system refusing the scan, and the error code
        // must reach the callback unchanged.
        callbacks.get(0).onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertEquals(Arrays.asList(ScanCallback.SCAN_FAILED_INTERNAL_ERROR), failures);
        sails.stopLocatingEngine();
    }

    @Test
    public void aDeviceAdvertisingWithoutAScanRecordStillReachesTheScanListener() throws Exception {
        SAILS sails = SampleBuilding.loadInto(new SAILS(RadioScans.bleDevice(true)));
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        sails.setOnBLEScanListener((device, rssi) -> heard.add(device.getAddress()));
        sails.setMode(SAILS.BLE_GFP_IMU);
        sails.startLocatingEngine();
        // A ScanResult for beacon 1's MAC at -70 with a null scan record.
        ScanResult result = new ScanResult(RadioScans.adapter().getRemoteDevice(RadioScans.mac(1)), null, -70,
                SystemClock.elapsedRealtimeNanos());
        // The result is delivered by hand to every registered callback. The list is copied first
        // so it cannot change during the loop.
        for (ScanCallback callback : new ArrayList<>(shadowOf(sails.locationManager.bleSource.leScanner).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // heard is a synchronized list because until() reads it while results are being delivered.
        assertTrue(RadioScans.until(2000, () -> heard.contains(RadioScans.mac(1))));
        sails.stopLocatingEngine();
    }

    @Test
    public void withoutFollowHeadingAScanWithNoEstimateGivesNoFixDuringAcquisition() throws Exception {
        final SAILS sails = SampleBuilding.loadInto(new SAILS(RadioScans.bleDevice(true)));
        // WITHOUT_FOLLOW_HEADING is OR'ed onto the mode, and a first fix is still expected.
        sails.setMode(SAILS.BLE_GFP_IMU | SAILS.WITHOUT_FOLLOW_HEADING);
        sails.startLocatingEngine();
        assertTrue(fixOn(sails, "1", 15000, -90, -88, -69));
        sails.stopLocatingEngine();
        // Acquisition from its start, with no beacon of the map heard in states 0 and 1.
        FingerprintLocator estimator = sails.locationManager.wifiEstimator;
        // Resets the estimator to the start of acquisition. Two calls with no beacons move it to
        // state 2.
        estimator.resetState();
        estimator.locateTracking(new ArrayList<Beacon>(), new ArrayList<Double>());
        LocationResult result = estimator.locateTracking(new ArrayList<Beacon>(), new ArrayList<Double>());
        // An empty scan yields a result with accuracy 3000 rather than a fix.
        assertEquals(3000, result.accuracy, 0);
        assertEquals(2, estimator.getState());
    }

    @Test
    public void theBeaconFingerprintsOfAFloorFormClusters() throws Exception {
        SAILS sails = SampleBuilding.loadInto(new SAILS(RadioScans.bleDevice(true)));
        FloorMapData floor = sails.locationManager.initialFloorMap.floors.get(0);
        // The wait on isLoaded shows that loading completes asynchronously. null is passed as the
        // argument.
        floor.loadFingerprints(null);
        assertTrue(RadioScans.until(5000, floor::isLoaded));
        floor.buildBeaconClusters();
        // one cluster per BTLE fingerprint of 1F, its best match the fingerprint itself
        assertEquals(33, floor.fingerprintClusters.size());
        GridPoint cluster = floor.fingerprintClusters.get(0);
        // The cluster's x is expected to equal the fingerprint's lat, and its y the fingerprint's
        // lon.
        assertEquals(cluster.x, cluster.fingerprintList.get(0).lat, 0);
        assertEquals(cluster.y, cluster.fingerprintList.get(0).lon, 0);
    }
}
