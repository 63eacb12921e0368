/*
 * Runs the engine in WITH_GPS with BLE_GFP_IMU mode over RadioScans' beacon adverts and GPS fixes,
 * and checks the hand-over between the two. Each polling step feeds one round of radio input and
 * reads the longitude, as a drawing map would. GPS takes over while at most one beacon is heard
 * above the RSSI threshold and gives way once three are.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsHandOverTest {

    @Test
    public void gpsTakesOverOutdoorsWithTooFewBeaconsAndBeaconsBringItBackIndoors() throws Exception {
        final SAILS sails = SampleBuilding.loadInto(new SAILS(RadioScans.bleDevice(true)));
        sails.setMode(SAILS.WITH_GPS | SAILS.BLE_GFP_IMU);
        // Floor "2" is the floor reported while GPS is in use.
        sails.setGPSFloorLayer("2");
        // Outdoors: at most one beacon above -90 dBm; indoors: at least three.
        sails.setGPSThresholdParameter(1, 3, -90);
        sails.startLocatingEngine();
        // No fix has been fed yet, so GPS is not available.
        assertFalse(sails.isGPSAvailable());

        // Outside the north wall: one beacon heard faintly, good GPS fixes. The app reads its
        // position as the map draws it.
        assertTrue(RadioScans.until(20000, () -> {
            // -86 dBm is above -90, so one beacon counts, which is within the outdoor limit of
            // one.
            RadioScans.advertise("B4:AB:2C:00:00:02", -86);
            RadioScans.gpsFix(121.54030, 25.03060, 5);
            sails.getLongitude();
            return sails.isUseGPS() && sails.isGPSAvailable();
        }));
        // While GPS is in use the position is the fix itself.
        assertEquals(121.54030, sails.getLongitude(), 1e-9);
        assertEquals(25.03060, sails.getLatitude(), 1e-9);
        assertEquals("2", sails.getFloor());

        // Back inside: strong beacons end the GPS hand-over.
        assertTrue(RadioScans.until(10000, () -> {
            // All three signals, -62 to -71 dBm, are above -90 and reach the indoor count of
            // three.
            RadioScans.advertise(-62, -66, -71);
            RadioScans.gpsFix(121.54030, 25.03060, 5);
            sails.getLongitude();
            return !sails.isUseGPS();
        }));
        // Floor "1" now comes from the beacons rather than from the GPS floor layer.
        assertEquals("1", sails.getFloor());
        sails.stopLocatingEngine();
        sails.setGPSThresholdParameter(2, 3, -98);
    }
}
