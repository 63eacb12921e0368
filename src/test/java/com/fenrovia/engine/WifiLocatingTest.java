package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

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

    @Test
    public void twoAccessPointsHeardEquallyBothCountAndStoppingEndsTheScans() throws Exception {
        final SAILS sails = SampleBuilding.loadInto(new SAILS(RadioScans.context()));
        sails.setMode(SAILS.WIFI_GFP_IMU);
        sails.startLocatingEngine();
        // APs 01 and 02 heard at the same level, AP 03 stronger: the Toy Shop's fingerprints.
        assertTrue(RadioScans.until(10000, () -> {
            RadioScans.wifiScan(2, -77, -77, -70);
            return "2".equals(sails.getFloor()) && !Double.isNaN(sails.getLatitude());
        }));
        assertEquals("Toy Shop", sails.getCurrentInRegions().get(0).label);
        sails.stopLocatingEngine();

        // Stopped, the engine asks for no more scans: the results offered stay unanswered.
        RadioScans.wifiScan(2, -77, -77, -70);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        WifiManager wifi = (WifiManager) RadioScans.context().getSystemService(Context.WIFI_SERVICE);
        assertEquals(3, wifi.getScanResults().size());
    }
}
