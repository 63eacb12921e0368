/*
 * Robolectric tests of Wi-Fi locating. Two of them run the whole engine in WIFI_GFP_IMU mode on
 * the sample building, feeding scans through RadioScans until floor 2 and the Toy Shop are found.
 * The rest test single parts with hand-built input: ApSignal's per-channel estimate,
 * LocationEstimator.extendTracks, and how SAILSLocationManager picks active access points.
 * tracks() writes its access points into the static LocationEstimator.locationManager, and each
 * call to it follows the construction of a new SAILS.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiLocatingTest {

    @Test
    public void wifiScansGiveTheFloorAndAPositionFromTheFingerprints() throws Exception {
        // The context comes from RadioScans, whose WifiManager also holds the scans that wifiScan
        // offers (see the last test).
        final SAILS sails = SampleBuilding.loadInto(new SAILS(RadioScans.context()));
        sails.setMode(SAILS.WIFI_GFP_IMU);
        sails.startLocatingEngine();
        // At the 2F fingerprint in the Toy Shop, 121.54045, 25.03004.
        RadioScans.wifiScan(2, -81, -77, -70);
        // Each poll offers the scan again and succeeds once the floor is "2" and a latitude is
        // set; a NaN latitude means no position yet.
        assertTrue(RadioScans.until(10000, () -> {
            RadioScans.wifiScan(2, -81, -77, -70);
            return "2".equals(sails.getFloor()) && !Double.isNaN(sails.getLatitude());
        }));
        assertEquals(2, sails.getFloorNumber());
        assertEquals("Toy Shop", sails.getCurrentInRegions().get(0).label);
        sails.stopLocatingEngine();
    }

    /** A seven-channel access point with the given levels read on channels 1, 2, ... in turn. */
    private static ApSignal signal(String mac, int... levels) {
        // Every reading goes to one TYPE_TWO access point placed at the Toy Shop coordinates.
        ApSignal signal = new ApSignal(new ApBeacon(ApBeacon.TYPE_TWO, 121.54045, 25.03004, mac, 0, 0));
        // Reading i goes to channel i % 7 + 1, so an eighth reading (i = 7) lands on channel 1
        // again.
        for (int i = 0; i < levels.length; i++) signal.addReading(levels[i], Integer.toString(i % 7 + 1));
        return signal;
    }

    @Test
    public void theAngleOfAnAccessPointWaitsForAllItsChannelsAndTakesRepeatedReadings() {
        // There are readings on channels 1 to 3 only, so estimate must leave offset NaN and
        // complete false.
        ApSignal partial = signal("00:11:22:33:01:01", -70, -60, -75);
        partial.estimate();
        assertTrue(Double.isNaN(partial.offset));
        assertFalse(partial.complete);
        // Eight readings of seven channels: channel 1 is read twice.
        ApSignal repeated = signal("00:11:22:33:01:02", -80, -75, -70, -60, -70, -75, -80, -82);
        repeated.estimate();
        assertTrue(repeated.complete);
        assertFalse(Double.isNaN(repeated.offset));
    }

    /** Tracks that a merge adds for the fingerprints of these access points: each "bssid/channel". */
    private static List<String> tracks(int[]... levels) {
        List<ApKey> keys = new ArrayList<>();
        List<Double> rssi = new ArrayList<>();
        for (int ap = 0; ap < levels.length; ap++) {
            String mac = String.format("00:11:22:33:09:%02d", ap + 1);
            LocationEstimator.locationManager.magicNodeList.add(new ApBeacon(ApBeacon.TYPE_TWO, 121.54045, 25.03004, mac, 0, 0));
            for (int channel = 0; channel < 7; channel++) {
                // Seven keys per access point, one for each channel 1 to 7, each paired with that
                // channel's level.
                keys.add(new ApKey(ApKey.bssidToLong(mac), Integer.toString(channel + 1)));
                rssi.add((double) levels[ap][channel]);
            }
        }
        LocationEstimator estimator = new LocationEstimator(25.03004, 121.54045);
        assertTrue(estimator.extendTracks(keys, rssi));
        List<String> out = new ArrayList<>();
        // toHexString drops leading zeros and substring(6) keeps the last two MAC bytes, so
        // 00:11:22:33:09:02 prints as 0902; the key's ssid holds the channel.
        for (ApKey key : estimator.trackedFingerprints) out.add(Long.toHexString(key.bssid).substring(6) + "/" + key.ssid);
        return out;
    }

    @Test
    public void mergedTracksFollowTheTwoStrongestAccessPointsAroundTheirPeaks() {
        // Each expected track is three channels centred on the peak of one of the two strongest
        // access points, listed in access point order. AP 01 peaks at only -82 and gets no track.
        new SAILS(RadioScans.context());
        // Weakest first; the strongest (02) peaks on channel 4, the second (03) on channel 3.
        assertEquals(Arrays.asList("0902/3", "0902/4", "0902/5", "0903/2", "0903/3", "0903/4"), tracks(
                new int[]{-85, -84, -83, -82, -83, -84, -85},
                new int[]{-70, -65, -60, -50, -60, -65, -70},
                new int[]{-65, -60, -55, -60, -65, -70, -75}));
        // Peaks on the first and on the last channel: their tracks stay inside channels 1 to 7.
        new SAILS(RadioScans.context());
        // AP 01 peaks on channel 1, so its three channels are 1 to 3 rather than 0 to 2; AP 02
        // peaks on channel 7 and gets 5 to 7.
        assertEquals(Arrays.asList("0901/1", "0901/2", "0901/3", "0902/5", "0902/6", "0902/7"), tracks(
                new int[]{-50, -55, -60, -65, -70, -75, -80},
                new int[]{-80, -75, -70, -65, -60, -57, -55}));
    }

    @Test
    public void accessPointsOfEqualPowerAreBothFoundAmongTheActiveOnes() {
        SAILSLocationManager manager = new SAILS(RadioScans.context()).locationManager;
        List<ScanResult> scan = new ArrayList<>();
        for (int ap = 1; ap <= 2; ap++) {
            ScanResult result = new ScanResult();
            result.BSSID = String.format("00:11:22:33:09:%02d", ap);
            result.SSID = "1";
            result.level = -60;
            scan.add(result);
            // Both access points are registered as TYPE_ONE nodes before the scan that reports
            // them both at -60.
            manager.addMagicNode(new ApBeacon(ApBeacon.TYPE_ONE, 121.54045, 25.03004, result.BSSID, 0, 0));
        }
        manager.updateWifiNodes(scan);
        assertEquals(2, manager.getActiveWifiCount());
        // Every node must be active, not just the count right; the MAC in the message names the
        // node that is not.
        for (ApSignal node : manager.wifiNodes) assertTrue(node.getMac(), manager.activeWifiNodes.contains(node));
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
        // Seven seconds of looper time pass with the engine stopped, after which getScanResults
        // must still return the three offered results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        WifiManager wifi = (WifiManager) RadioScans.context().getSystemService(Context.WIFI_SERVICE);
        assertEquals(3, wifi.getScanResults().size());
    }
}
