/*
 * Robolectric tests of SAILS signal replay and background locating, both on the sample building.
 * The first test builds twenty seconds of beacon scans, headings and steps and plays them into the
 * running BLE engine until it reports a fix. It then checks pause, seek by percentage and stop
 * through the heading the engine reports. The second test hands beacon readings straight to
 * calculateBackgroundLocation, retrying while it returns null, and checks the floor, region and
 * position.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignalReplayTest {

    /**
     * Runs the main-looper tasks due within ms of virtual time; the playback assertions below
     * advance time this way, not by waiting on the wall clock.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A 20 s recording: each second a scan of beacons 1..3 (south store of 1F), then a heading of
     * 10 degrees per second, then a step.
     */
    private static List<SensorElement> recording() {
        List<SensorElement> list = new ArrayList<>();
        long t0 = System.currentTimeMillis();
        for (int s = 0; s < 20; s++) {
            List<BeaconSample> scan = new ArrayList<>();
            int[] rssi = {-90, -88, -69};
            for (int i = 0; i < 3; i++) {
                Beacon beacon = new Beacon();
                beacon.id = Beacon.addressToKey(RadioScans.mac(i + 1));
                BeaconSample sample = new BeaconSample(beacon);
                sample.setRawValue(rssi[i]);
                scan.add(sample);
            }
            SensorElement[] second = {new SensorElement().beacon(scan), new SensorElement().heading(s * 10), new SensorElement().step(1)};
            for (int k = 0; k < second.length; k++) {
                // Element k = 0, 1, 2 of second s is stamped t0 + s*1000 + k, so scan, heading and
                // step keep their order. For example, second 3 has heading 30 at t0 + 3001, and
                // the last element is at t0 + 19002.
                second[k].timestamp = t0 + s * 1000 + k;
                list.add(second[k]);
            }
        }
        return list;
    }

    @Test
    public void replayFeedsTheEngineUntilAFixAndObeysPauseSeekAndStop() throws Exception {
        SAILS sails = SampleBuilding.loadInto(new SAILS(RuntimeEnvironment.getApplication()));
        sails.setMode(SAILS.BLE_GFP_IMU);
        sails.startLocatingEngine();
        sails.LSPSetListener(new LocationSignalPlayerListener() {
        });
        sails.LSPLoad(recording());
        assertTrue(sails.LSPPlay());
        // The loop is capped at 10 s of wall time; each round advances 500 ms of looper time and
        // sleeps 50 ms for work off the main thread.
        long end = System.currentTimeMillis() + 10000;
        while (!sails.isLocationFix() && System.currentTimeMillis() < end) {
            idle(500);
            Thread.sleep(50);
        }
        assertTrue(sails.isLocationFix());
        assertEquals("1", sails.getFloor());
        assertTrue(sails.amIHere(sails.getLocationRegionByUUID("bookshop-1f")));
        // While paused, 5 s of looper time must leave the heading exactly as it was.
        sails.LSPPause();
        double heading = sails.getUserHeading();
        idle(5000);
        assertEquals(heading, sails.getUserHeading(), 0);

        // 90% of the 19 s span is 17.1 s: playing resumes at second 18.
        sails.LSPSetPercentage(90);
        assertTrue(sails.LSPPlay());
        idle(10);
        // Second 18 carries heading 180; 2 s later the last second (heading 190) has played, and
        // playing again is refused.
        assertEquals(180, sails.getUserHeading(), 0);
        idle(2000);
        assertEquals(190, sails.getUserHeading(), 0);
        assertFalse(sails.LSPPlay());

        // Stop drops the fix and rewinds: the next play starts at second 0, with heading 0.
        sails.LSPStop();
        assertFalse(sails.isLocationFix());
        assertFalse(sails.locationManager.sensorsPaused);
        assertTrue(sails.LSPPlay());
        idle(10);
        assertEquals(0, sails.getUserHeading(), 0);
        sails.LSPStop();
        sails.stopLocatingEngine();
    }

    @Test
    public void backgroundLocationFromBeaconReadings() throws Exception {
        SAILS sails = SampleBuilding.loadInto(new SAILS(RuntimeEnvironment.getApplication()));
        List<SensorElement.Beacon> readings = new ArrayList<>();
        int[] rssi = {-90, -88, -69};
        for (int i = 0; i < 3; i++) {
            SensorElement.Beacon b = new SensorElement.Beacon();
            // This test uses beacons 4 to 6, keyed through id_btle; beacon 6 gets the strongest
            // level, -69.
            b.id_btle = Beacon.addressToKey(RadioScans.mac(i + 4));
            b.rssi = rssi[i];
            readings.add(b);
        }
        // The first call picks floor 2 and starts loading its fingerprints; an app calls again
        // with its next batch.
        LocationData location = null;
        long end = System.currentTimeMillis() + 5000;
        while ((location = sails.calculateBackgroundLocation(readings)) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotNull(location);
        // Name and number are compared in one list so a failure shows both.
        assertEquals(Arrays.asList("2", 2), Arrays.asList((Object) location.floorName, location.floorNumber));
        assertTrue(sails.getLocationRegionByUUID("floor-2f").isInRegion(location.longitude, location.latitude));
        // Strongest reading: beacon 6 at 121.54045,25.03007.
        assertTrue(SAILSLocationManager.haversineDistance(location.longitude, location.latitude, 121.54045, 25.03007) < 10);
        // The timestamp must be within 10 s of the current time.
        assertTrue(Math.abs(System.currentTimeMillis() - location.timestamp) < 10000);
    }
}
