/*
 * Checks the push side of SAILS with BLE advertising and beacon patrolling both on. A strongly
 * heard beacon fires OnPush with its link and name, fading readings fire OnNothingPush, and a
 * beacon that stays strong is pushed again only after the no-walk-away repeat duration. Listener
 * output goes into thread-safe lists and a counter that RadioScans.until polls.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BeaconPushTest {
    /**
     * MACs of the sample building's Bakery and Cafe beacons.
     */
    static final String BAKERY_BEACON = "B4:AB:2C:00:00:02";
    static final String CAFE_BEACON = "B4:AB:2C:00:00:05";

    final List<Beacon> pushes = new CopyOnWriteArrayList<>();
    /**
     * Wall-clock times kept in step with pushes, so the second test can measure the gap between
     * two pushes.
     */
    final List<Long> pushTimes = new CopyOnWriteArrayList<>();
    final AtomicInteger nothingPushes = new AtomicInteger();

    /**
     * Loads the sample building, enables both modes, then sets the repeat duration and the
     * listener before starting the engine, so the first push reaches the listener.
     */
    SAILS startAdvertising(long repeatMs) throws Exception {
        SAILS sails = SampleBuilding.loadInto(new SAILS(RadioScans.bleDevice(true)));
        sails.setMode(SAILS.BLE_ADVERTISING | SAILS.BEACON_PATROLLING);
        sails.setNoWalkAwayPushRepeatDuration(repeatMs);
        sails.setOnBTLEPushEventListener(new SAILS.OnBTLEPushEventListener() {
            @Override
            public void OnNothingPush() {
                nothingPushes.incrementAndGet();
            }

            @Override
            public void OnPush(Beacon beacon) {
                pushes.add(beacon);
                pushTimes.add(System.currentTimeMillis());
            }
        });
        sails.startLocatingEngine();
        return sails;
    }

    @Test
    public void strongBeaconPushesItsLinkAndWalkingAwayPushesNothing() throws Exception {
        final SAILS sails = startAdvertising(60000);
        RadioScans.advertise(BAKERY_BEACON, -60);
        // A single reading at -60 is enough for exactly one push.
        assertTrue(RadioScans.until(5000, () -> pushes.size() == 1));
        assertEquals("https://example.com/bakery", pushes.get(0).push_link);
        assertEquals("Fresh bread at the Bakery", pushes.get(0).push_name);

        // Still strong: no second push within the repeat duration. Weaker readings (the smoothed
        // RSSI falls below -75) then push nothing.
        RadioScans.advertise(BAKERY_BEACON, -62);
        RadioScans.advertise(CAFE_BEACON, -88);
        // Waits until both beacons are patrolled, which shows the Cafe beacon at -88 has been
        // heard.
        assertTrue(RadioScans.until(5000, () -> sails.getBeaconPatrollingList().size() == 2));
        assertTrue(RadioScans.until(5000, () -> {
            // Keeps sending -95 until the smoothed value falls far enough for OnNothingPush to
            // fire.
            RadioScans.advertise(BAKERY_BEACON, -95);
            return nothingPushes.get() > 0;
        }));
        // Neither the second strong Bakery reading nor the weak Cafe beacon produced another push.
        assertEquals(1, pushes.size());

        // Every beacon seen is patrolled with the battery level its advertisement carries.
        Set<String> macs = new HashSet<>();
        for (HashMap<String, Object> item : sails.getBeaconPatrollingList()) {
            macs.add((String) item.get("mac"));
            // Every patrolled beacon has the same expected value, -59 & 7, which is 5.
            assertEquals(-59 & 7, item.get("battery"));
        }
        assertEquals(new HashSet<>(Arrays.asList(BAKERY_BEACON, CAFE_BEACON)), macs);
        sails.clearBeaconPatrollingList();
        assertTrue(sails.getBeaconPatrollingList().isEmpty());
        sails.stopLocatingEngine();
    }

    @Test
    public void aBeaconThatStaysStrongIsPushedAgainOnlyAfterTheRepeatDuration() throws Exception {
        SAILS sails = startAdvertising(1500);
        // Re-advertising -60 on every poll keeps the beacon strong, with up to 6 s allowed for the
        // second push.
        assertTrue(RadioScans.until(6000, () -> {
            RadioScans.advertise(BAKERY_BEACON, -60);
            return pushes.size() >= 2;
        }));
        long gap = pushTimes.get(1) - pushTimes.get(0);
        // The gap must exceed the 1500 ms repeat duration passed to startAdvertising.
        assertTrue("repeat after " + gap + " ms", gap > 1500);
        sails.stopLocatingEngine();
        sails.setNoWalkAwayPushRepeatDuration(60000);
    }
}
