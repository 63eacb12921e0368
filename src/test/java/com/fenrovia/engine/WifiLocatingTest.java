package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiLocatingTest {

    @Test
    public void wifiScansGiveTheFloorAndAPositionFromTheFingerprints() throws Exception {
        final SAILS sails = SampleBuilding.loadInto(new SAILS(RadioScans.context()));
        sails.setMode(SAILS.WIFI_GFP_IMU);
        sails.startLocatingEngine();
        // At the 2F fingerprint in the Toy Shop, 121.54045, 25.03004.
        RadioScans.wifiScan(2, -81, -77, -70);
        assertTrue(RadioScans.until(10000, () -> {
            RadioScans.wifiScan(2, -81, -77, -70);
            return "2".equals(sails.getFloor()) && !Double.isNaN(sails.getLatitude());
        }));
        assertEquals(2, sails.getFloorNumber());
        assertEquals("Toy Shop", sails.getCurrentInRegions().get(0).label);
        sails.stopLocatingEngine();
    }
}
