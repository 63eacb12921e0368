/*
 * Picks the floor a device is on from a list of visible beacon samples, then lets location regions
 * adjust that pick and the map display. locate runs locateSimple or locateAdvanced, chosen by
 * useSimpleAlgorithm, and both first ask isInBuilding, whose hysteresis counters are static.
 * locateSimple adds up per-floor signal scores from a beacon-to-floor power cache built on first
 * use, and smooths the winner through the FloorManager's floorScales and loadTime. locateAdvanced
 * ranks one FloorCandidate per floor by pairwise comparison and keeps currentResult across calls
 * with a probability that decays over time. All state here is static, so every caller shares it.
 */
package com.fenrovia.engine;

import android.app.Activity;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.widget.TextView;

import com.fenrovia.engine.Beacon.BeaconComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Floor selection from visible beacon samples. Two implementations:
 * - locateSimple(): per-floor score weighted by the sample's position in the list
 * - locateAdvanced(): ranked candidate selection with a decaying probability, inside/outside detection, debug overlay
 */
class BeaconPositioner {

    private static final int scanLimit = 4;

    // --- Tunable parameters ---
    static int minStrongBeacons = 1;
    /**
     * With buildingMode set, a check with at least modeHighBeaconLimit valid beacons counts toward
     * turning it off. Unset, a check with at most modeLowBeaconLimit counts toward turning it on.
     */
    static int modeLowBeaconLimit = 2;
    static int modeHighBeaconLimit = 3;
    /**
     * Used only by locateAdvanced to reject a single-floor result that rests on too few matching
     * beacons.
     */
    static int minFloorMatch = 1;
    static int levelCountLimit = 5;
    static int minUsableRssi = -100;      // ignore readings below this
    static int baseRssi = -100;           // RSSI baseline for candidate scoring
    static int highRssiLimit = -98;       // samples above this count as valid

    // --- Shared state ---
    private static FloorMapData spareFloor = null;
    /**
     * The floor that locateAdvanced reports, kept between calls; its probability is lowered and
     * raised in place on every later call.
     */
    private static LocateResult currentResult;
    private static LocateResult cachedResult = null;
    private static int pendingHits = 0;
    /**
     * Number of consecutive one-second checks in isInBuilding that agree before buildingMode
     * flips.
     */
    private static final int modeStreakLimit = 5;
    private static boolean buildingMode = false;
    private static final double fallbackRatio = 0.5;
    private static final int thresholdRssi = -75;  // a sample above this reports in building
    /**
     * Time of the previous locateAdvanced call; the gap since then drives the probability decay.
     */
    private static long lastComputeTime = 0;
    /**
     * Milliseconds over which probability falls by 1.0. For example, 700 ms between calls takes
     * away 700 / 3500 = 0.2.
     */
    private static int confidenceScale = 3500;
    /**
     * Minimum gap between two GPS floor layer switches in locate.
     */
    private static final long floorSwitchDelayMs = 2000;
    /**
     * Starts at class load, so no GPS floor layer switch can happen in the first two seconds after
     * it.
     */
    private static long lastFloorSwitchTime = System.currentTimeMillis();

    /**
     * Optional overlay for debugLog; it is written only when both this and activity are set.
     */
    static TextView debugView = null;
    static Activity activity = null;
    static String debugLog;
    /**
     * Floor that locate reports while sails is in SIMULATION mode, whatever the beacons say.
     */
    static FloorMapData fallbackFloor;
    private static long lastModeCheckTime = 0;
    private static int modeStreak = 0;
    /**
     * Added to a sample's smoothed RSSI before it is tested against the thresholds in
     * pickBetterCandidate. For example, a -110 reading counts as -95 and so clears baseRssi
     * (-100).
     */
    private static double signalMargin = 15;

    /**
     * The map labelValue from before a zone region replaced it, put back once the position leaves
     * all zones; 0.0 means nothing was saved.
     */
    private static double savedLevel = 0.0;
    private static SAILS sails = null;

    /**
     * Chooses between locateSimple (true) and locateAdvanced (false) in locate.
     */
    static boolean useSimpleAlgorithm = true;

    // -------------------------------------------------------------------------
    // Cache reset
    // -------------------------------------------------------------------------

    static void resetCache(SAILS sails) {
        // Clearing floorPowers makes the next computeFloorScores rebuild the cache, the empty
        // floorScales restarts the smoothing, and the new loadTime starts the decay from now. Only
        // the initial floor map of sails.locationManager is touched.
        sails.locationManager.initialFloorMap.floorPowers = null;
        sails.locationManager.initialFloorMap.floorScales = new SparseArray<>();
        sails.locationManager.initialFloorMap.loadTime = System.currentTimeMillis();
    }

    // -------------------------------------------------------------------------
    // Signal cache (built lazily from all floors)
    // -------------------------------------------------------------------------

    private static void buildSignalCache(FloorManager fm) {
        // Builds once per FloorManager; only resetCache sets floorPowers back to null to force a
        // rebuild.
        if (fm.floorPowers != null) return;
        // Maps beacon id to a map from floor sortIndex to the RSSI recorded for that beacon on
        // that floor.
        fm.floorPowers = new LongSparseArray<>();
        for (FloorMapData floor : fm.floors) {
            for (Beacon b : floor.beacons) {
                SparseArray<Double> floors = fm.floorPowers.get(b.id);
                if (floors == null) {
                    floors = new SparseArray<>();
                    fm.floorPowers.put(b.id, floors);
                }
                // If a beacon is listed twice on one floor, the later entry overwrites the earlier
                // one.
                floors.put(floor.sortIndex, b.rssi);
            }
        }
    }

    /**
     * Turns a floor sortIndex into a label: -3 gives "B03", -12 gives "B12", 0 gives "Lobby", 7
     * gives "F07" and 12 gives "F12".
     */
    private static String floorLabel(int idx) {
        String srcFloor = null;
        if (idx <= -10)
            srcFloor = "B" + Integer.toString(-idx);
        if (idx > -10 && idx < 0)
            srcFloor = "B0" + Integer.toString(-idx);
        if (idx == 0)
            srcFloor = "Lobby";
        if (idx < 10 && idx > 0)
            srcFloor = "F0" + Integer.toString(idx);
        if (idx >= 10)
            srcFloor = "F" + Integer.toString(idx);
        return srcFloor;
    }

    /**
     * While sails is null, locate skips every region and mode step and returns the algorithm's
     * result unchanged.
     */
    static void setSails(SAILS s) {
        sails = s;
    }

    /**
     * Sets the isInBuilding thresholds; modeHigh also sets the count at which its sample loop
     * stops early.
     */
    static void setThresholds(int modeLow, int modeHigh, int highRssi) {
        modeLowBeaconLimit = modeLow;
        modeHighBeaconLimit = modeHigh;
        highRssiLimit = highRssi;
    }

    // -------------------------------------------------------------------------
    // Pairwise candidate scoring
    // -------------------------------------------------------------------------

    private static FloorCandidate pickBetterCandidate(FloorCandidate c1, FloorCandidate c2, List<BeaconSample> samples) {
        boolean ipsmap = "ipsmap".equals("sailstech");
        // Scores two floors against the same samples and returns the one with more points, writing
        // points divided by sample count into both candidates' score. Each usable sample is tested
        // at 11 levels, baseRssi+50 down to baseRssi in steps of 5. At each level the sample
        // clears, a floor earns 1 point if its recorded RSSI reaches that level. A floor earns 1
        // more point if the other floor lacks the beacon or records it below that level. Example:
        // a sample at -70 becomes -55 after the margin and clears c = 45 down to 0. Floor 1
        // records -60 and floor 2 lacks the beacon. At c = 45 neither counts; at c = 40..0 floor 1
        // earns 2 each, 18 in all.
        int c1Points = 0;
        int c2Points = 0;
        for (BeaconSample bs : samples) {
            // This shortcut only skips samples that would fail every level anyway, since the
            // lowest level is baseRssi itself.
            if (bs.getSmoothedValue() + signalMargin < baseRssi)
                continue;
            if (ipsmap) {
                if (bs.beacon.mac == null || bs.beacon.mac.length() != 17)
                    continue;
                if (bs.beacon.mac.toUpperCase().contains("B4:AB:2C:F") && !(bs.beacon.mac.substring(16, 17).equals("0") || bs.beacon.mac.substring(16, 17).equals("1") || bs.beacon.mac.substring(16, 17).equals("2")))
                    continue;
            }
            // Binary search needs floor.beacons sorted by BeaconComparator; a negative index means
            // the floor does not list this beacon.
            int i1 = Collections.binarySearch(c1.floor.beacons, bs.beacon, new BeaconComparator());
            int i2 = Collections.binarySearch(c2.floor.beacons, bs.beacon, new BeaconComparator());
            for (int c = 50; c >= 0; c = c - 5) {
                if (bs.getSmoothedValue() + signalMargin < baseRssi + c)
                    continue;
                int idx1 = i1;
                int idx2 = i2;
                if (i1 >= 0) {
                    if (c1.floor.beacons.get(i1).rssi < baseRssi + c)
                        idx1 = -1;
                    else
                        c1Points += 1;
                }
                if (i2 >= 0) {
                    if (c2.floor.beacons.get(i2).rssi < baseRssi + c)
                        idx2 = -1;
                    else
                        c2Points += 1;
                }
                if (idx1 < 0 || idx2 < 0) {
                    if (idx1 < 0 && idx2 < 0)
                        continue;
                    if (idx1 > idx2)
                        c1Points += 1;
                    else
                        c2Points += 1;
                    continue;
                }
            }
        }
        // A floor with no matching beacons scores zero, however the pairwise points fell.
        if (c1.matchCount == 0)
            c1Points = 0;
        if (c2.matchCount == 0)
            c2Points = 0;
        // With an empty sample list both scores become NaN (0 / 0.0).
        c1.score = c1Points / (double) samples.size();
        c2.score = c2Points / (double) samples.size();
        // Ties keep c1, which in rankCandidates is the current leader.
        if (c1Points < c2Points) {
            return c2;
        } else {
            return c1;
        }
    }

    // -------------------------------------------------------------------------
    // Public locate entry point
    // -------------------------------------------------------------------------

    static LocateResult locate(FloorManager fm, List<BeaconSample> sampleList, List<LocationRegion> locationRegion) {
        // The floor comes from the selected algorithm first. Region lists held by
        // sails.locationManager then adjust the map style, may replace the result inside a zone,
        // or switch or snap the GPS floor layer. All of this needs a set sails and a non-NaN
        // longitude and latitude.
        LocateResult result;
        if (useSimpleAlgorithm) {
            result = locateSimple(fm, sampleList);
        } else {
            result = locateAdvanced(fm, sampleList);
        }
        // Simulation returns early with fallbackFloor and skips every region step below.
        if (sails != null && sails.checkMode(SAILS.SIMULATION)) {
            result.floor = fallbackFloor;
            return result;
        }
        // Alpha becomes 0.50 at the first floor region on the current floor number that contains
        // the position. Each region passed before a match sets 0.55, so with no match the alpha
        // ends at 0.55.
        if (sails != null && sails.locationManager.floorRegions.size() != 0 && !Double.isNaN(sails.getLongitude()) && !Double.isNaN(sails.getLatitude())) {
            for (LocationRegion r : sails.locationManager.floorRegions) {
                if (sails.getFloorNumber() == r.floor.sortIndex && r.isInRegion(sails.getLongitude(), sails.getLatitude())) {
                    sails.locationManager.mapStyle.alpha = 0.50f;
                    break;
                } else
                    sails.locationManager.mapStyle.alpha = 0.55f;
            }
        }
        // Only the first zone on the current floor that contains the position is used. Its label
        // is a comma list of numbers with whitespace removed, and only the first number is parsed:
        // " 18.5, 20" gives labelValue 18.5. The value is saved into savedLevel before the first
        // override. A parse failure is printed and leaves labelValue as it was, but labelApplied
        // is still set.
        if (sails != null && sails.locationManager.zoneRegions.size() != 0 && !Double.isNaN(sails.getLongitude()) && !Double.isNaN(sails.getLatitude())) {
            for (LocationRegion r : sails.locationManager.zoneRegions) {
                if (sails.getFloorNumber() == r.floor.sortIndex && r.isInRegion(sails.getLongitude(), sails.getLatitude())) {
                    if (r.label.length() != 0) {
                        try {
                            String label = r.label.replaceAll("\\s", "");
                            String[] labels = label.split(",");
                            int count = 0;
                            for (String s : labels) {
                                if (count == 0) {
                                    if (sails.locationManager.labelApplied == false && sails.locationManager.manualOverride == false)
                                        savedLevel = sails.locationManager.mapStyle.labelValue;
                                    sails.locationManager.mapStyle.labelValue = Float.parseFloat(s);
                                }
                                count++;
                            }
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                    }
                    sails.locationManager.labelApplied = true;
                    // Inside a zone, a result that was not found becomes a found result on the
                    // zone's floor with index 0 and confidence 1. The return skips the lockGps
                    // handling below.
                    if (result == null || !result.found) {
                        result = new LocateResult(0, r.floor, 1.0f, true);
                    }
                    return result;
                }
            }
            // No zone matched, so the saved labelValue is put back if an override was active and a
            // value was saved.
            if (sails.locationManager.labelApplied == true || sails.locationManager.manualOverride == true) {
                if (savedLevel != 0.0)
                    sails.locationManager.mapStyle.labelValue = savedLevel;
            }
            sails.locationManager.labelApplied = false;
        }
        if (sails != null && locationRegion != null && locationRegion.size() != 0) {
            boolean outside = true;
            // The directoryName of the floor sails currently shows, used below to snap the result
            // onto a matching region.
            String snapFloor = sails.getFloor();
            // Without coordinates or a defaultFloor, outside stays true and only the gpsFloorName
            // switch below can act.
            if (!Double.isNaN(sails.getLongitude()) && !Double.isNaN(sails.getLatitude()) && sails.locationManager.defaultFloor != null) {
                for (LocationRegion r : locationRegion) {
                    if (!r.lockGps)
                        continue;
                    // In mode 2048, being inside a lockGps region of another floor switches the GPS
                    // floor layer, at most once per floorSwitchDelayMs. Within the delay the
                    // search continues.
                    if (sails.checkMode(SAILS.WITH_GPS) && r.isInRegion(sails.getLongitude(), sails.getLatitude())) {
                        if (sails.locationManager.defaultFloor.directoryName.equals(r.floor.directoryName))
                            continue;
                        if (System.currentTimeMillis() - lastFloorSwitchTime > floorSwitchDelayMs) {
                            sails.setGPSFloorLayerInternal(r.floor.directoryName);
                            lastFloorSwitchTime = System.currentTimeMillis();
                            outside = false;
                            break;
                        }
                    }
                }
                // No layer switch happened, so a region of the shown floor that contains the
                // position snaps result.floor to that region's floor. A result with a null floor
                // keeps its null floor.
                if (outside) {
                    for (LocationRegion r : locationRegion) {
                        if (r.floor.directoryName.equals(snapFloor) && r.isInRegion(sails.getLongitude(), sails.getLatitude())) {
                            if (result.floor != null) {
                                result.floor = r.floor;
                            }
                            outside = false;
                            break;
                        }
                    }
                }
            }
            // Outside every region, the GPS layer moves to gpsFloorName, unless defaultFloor
            // already shows it, at most once per floorSwitchDelayMs.
            if (outside) {
                if (sails.gpsFloorName.length() != 0 && sails.locationManager.defaultFloor != null && sails.checkMode(SAILS.WITH_GPS)) {
                    if (sails.locationManager.defaultFloor.directoryName.equals(sails.gpsFloorName))
                        ;
                    else if (System.currentTimeMillis() - lastFloorSwitchTime > floorSwitchDelayMs) {
                        sails.setGPSFloorLayerInternal(sails.gpsFloorName);
                        lastFloorSwitchTime = System.currentTimeMillis();
                    }
                }
            }
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // Level Algorithm — Signal-Weighted Positioning
    //
    // For every visible beacon, we look up how strong it is on each floor and
    // multiply that by a weight derived from the sample's position in the list.
    // The floor with the highest total score wins; a per-floor counter that is
    // boosted on wins and decays over time smooths the choice.
    // -------------------------------------------------------------------------

    /**
     * Weighted score per floor for the current scan.
     * Samples earlier in {@code samples} count more; at most nine samples are used.
     * Returns a SparseArray keyed by floor sortIndex.
     */
    static SparseArray<Double> computeFloorScores(FloorManager fm, List<BeaconSample> samples) {
        // Builds the beacon-to-floor power cache on first use, so scores reflect floor data as of
        // that build until resetCache.
        if (fm.floorPowers == null) buildSignalCache(fm);

        SparseArray<Double> scores = new SparseArray<>();
        int index = 0;
        for (BeaconSample sample : samples) {
            SparseArray<Double> floors = fm.floorPowers.get(sample.beacon.id);
            if (floors != null) {
                for (int i = 0; i < floors.size(); i++) {
                    int floorIdx = floors.keyAt(i);
                    // Earlier samples get a higher weight
                    double score = (100.0 + floors.valueAt(i)) * (8 - index);
                    Double existing = scores.get(floorIdx);
                    // A recorded RSSI below -100 would give a negative score, so it adds nothing.
                    if (score < 0) score = 0;
                    if (existing == null)
                        scores.put(floorIdx, score);
                    else
                        scores.put(floorIdx, existing + score);
                }
            }
            index++;
            // Stops after indices 0 through 8 have been processed.
            if (index > 8) break;
        }
        return scores;
    }

    /**
     * Picks the floor with the highest weighted scan score, then feeds that winner into the
     * per-floor floorScales. It reports the floor with the highest scale, not the scan winner
     * directly. Found results always carry confidence 1.0.
     */
    static LocateResult locateSimple(FloorManager fm, List<BeaconSample> samples) {
        boolean b = isInBuilding(fm, samples);
        if (!b) {
            Log.i("Not in this building", Boolean.toString(b));
            return new LocateResult(0, null, 0.0f, false);
        }

        SparseArray<Double> scores = computeFloorScores(fm, samples);
        if (scores.size() == 0) {
            return new LocateResult(0, null, 0.0f, false);
        }

        // Floor with the highest total weighted score
        int best = scores.keyAt(0);
        // Double.MIN_VALUE is the smallest positive double, so a total of 0 never replaces the
        // first pick. If all totals are 0, best stays scores.keyAt(0).
        double bestScore = Double.MIN_VALUE;
        for (int i = 0; i < scores.size(); i++) {
            double s = scores.valueAt(i);
            if (s > bestScore) {
                best = scores.keyAt(i);
                bestScore = s;
            }
        }

        // Boost the winning floor, decay all others by the seconds since the last run
        boolean isin = false;
        // The winner gains 1.5, capped at 9. Every other floor loses the seconds since
        // fm.loadTime, the end of the previous call, and stops at 0. For example, a loser at 4.0
        // with 1.2 s elapsed drops to 2.8.
        for (int i = 0; i < fm.floorScales.size(); i++) {
            double v = fm.floorScales.valueAt(i);
            if (fm.floorScales.keyAt(i) == best) {
                isin = true;
                v = v + 1.5f;
                if (v > 9.0) v = 9.0;
            } else {
                double nowSeconds = System.currentTimeMillis() / 1000.0;
                v = v - (nowSeconds - fm.loadTime / 1000.0);
                if (v < 0) v = 0f;
            }
            fm.floorScales.setValueAt(i, v);
        }
        // A winner not yet tracked enters at 2 without the boost, and its fingerprints are loaded
        // if needed; a load failure is only printed.
        if (isin == false) {
            fm.floorScales.put(best, Double.valueOf(2));

            // Load the winning floor if not already loaded
            for (FloorMapData f : fm.floors) {
                if (f.sortIndex == best) {
                    if (!f.isLoaded()) {
                        try {
                            f.loadFingerprints(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Strict less-than keeps the earlier key on ties. A floor at 9 that loses scans 1 s apart
        // falls to 8, 7, 6, 5 while the new winner goes 2, 3.5, 5, 6.5. The report therefore
        // switches on the fourth scan.
        int chosenSortIndex = fm.floorScales.keyAt(0);
        double chosenScale = fm.floorScales.valueAt(0);
        for (int i = 0; i < fm.floorScales.size(); i++) {
            if (chosenScale < fm.floorScales.valueAt(i)) {
                chosenSortIndex = fm.floorScales.keyAt(i);
                chosenScale = fm.floorScales.valueAt(i);
            }
        }

        // If no floor has that sortIndex, chosenFloor stays null and the index equals
        // fm.floors.size().
        FloorMapData chosenFloor = null;
        // Position of the chosen floor in fm.floors, which may differ from its sortIndex.
        int chosenIndex = 0;
        for (FloorMapData floor : fm.floors) {
            if (floor.sortIndex == chosenSortIndex) {
                chosenFloor = floor;
                break;
            }
            chosenIndex++;
        }

        // Resets the decay clock, so the next call decays losers by the time since this call.
        fm.loadTime = System.currentTimeMillis();

        return new LocateResult(chosenIndex, chosenFloor, 1.0f, true);
    }

    // -------------------------------------------------------------------------
    // Advanced positioning
    // -------------------------------------------------------------------------

    /**
     * @param fm      the active {@link FloorManager}
     * @param samples the visible beacon samples
     * @return the chosen floor, kept while its probability stays above 0.2
     */
    static LocateResult locateAdvanced(FloorManager fm, List<BeaconSample> samples) {
        // Measured before lastComputeTime is overwritten; this gap scales every probability change
        // below.
        long elapsedtime = System.currentTimeMillis() - lastComputeTime;
        lastComputeTime = System.currentTimeMillis();

        // Left as this message when the device is judged outside; rankCandidates replaces it
        // otherwise.
        BeaconPositioner.debugLog = "NOT IN THIS BUILDING";
        boolean b = BeaconPositioner.isInBuilding(fm, samples);
        if (!b) {
            Log.i("Not in this building", Boolean.toString(b));
            return new LocateResult(0, null, 0f, false);
        }

        // A manually selected floor takes priority over the beacons and is returned with its
        // position in fm.floors and confidence 0.
        if (fm.getSelectedFloor() != null) {
            int floorIndex = 0;
            for (FloorMapData floor : fm.floors) {
                if (floor == fm.getSelectedFloor())
                    break;
                floorIndex++;
            }
            return new LocateResult(floorIndex, fm.getSelectedFloor(), 0.0f, true);
        }

        // rankCandidates fills each score and rebuilds debugLog; sorting puts the highest score
        // first and breaks exact ties by matchCount.
        List<FloorCandidate> cand = BeaconPositioner.rankCandidates(fm, samples);
        Collections.sort(cand, new ScoreThenCountComparator());

        // The overlay shows the floor from the previous call and is posted through runOnUiThread,
        // because Android views must be changed on the UI thread.
        if (currentResult != null) {
            BeaconPositioner.debugLog = BeaconPositioner.debugLog + "Choose:" + floorLabel(currentResult.floor.sortIndex) + "\r\n";
            BeaconPositioner.debugLog = BeaconPositioner.debugLog + "possiblity:" + Float.toString(Math.round(currentResult.probability * 100) / 100.0f);
            if (BeaconPositioner.activity != null && BeaconPositioner.debugView != null)
                BeaconPositioner.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BeaconPositioner.debugView.setText(BeaconPositioner.debugLog);
                    }
                });
        }
        if (cand.size() == 0) {
            return new LocateResult(0, null, 0.0f, false);
        }
        if (cand.size() == 1) {
            // With minFloorMatch 1, a floor with a single matching beacon and at least one wifi AP
            // is rejected as not found.
            if (cand.get(0).matchCount <= BeaconPositioner.minFloorMatch && cand.get(0).floor.wifiAps.size() >= BeaconPositioner.minFloorMatch) {
                return new LocateResult(0, null, 0.0f, false);
            }
            if (!cand.get(0).floor.isLoaded()) {
                try {
                    cand.get(0).floor.loadFingerprints(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            currentResult = new LocateResult(cand.get(0).index, cand.get(0).floor, 1.0f, true);
            currentResult.probability = 1.0f;
            return currentResult;
        }
        // Loads the runner-up's fingerprints ahead of time, so they are ready if it takes over.
        if (!cand.get(1).floor.isLoaded()) {
            try {
                cand.get(1).floor.loadFingerprints(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (currentResult == null) {
            // On the first decision, the confidence field holds the top candidate's matchCount.
            currentResult = new LocateResult(cand.get(0).index, cand.get(0).floor, cand.get(0).matchCount, true);
            currentResult.probability = 1.0f;
            return currentResult;
        } else {
            // With u = elapsed / confidenceScale, each call subtracts u. It adds back 0.6u when
            // the top two candidates' matchCounts do not favour the leader, and 2u when the top
            // candidate is already the reported floor. With 700 ms calls u is 0.2, so a floor that
            // is neither top nor tied loses 0.2 per call and is replaced after roughly four calls.
            currentResult.probability = currentResult.probability - ((float) elapsedtime / confidenceScale);
            for (FloorCandidate c : cand) {
            }
            if (cand.get(0).matchCount - cand.get(1).matchCount <= 0)
                currentResult.probability = (float) (currentResult.probability + 0.6 * ((float) elapsedtime / confidenceScale));
            if (cand.get(0).floor == currentResult.floor)
                currentResult.probability = currentResult.probability + 2f * ((float) elapsedtime / confidenceScale);
            // Staying on top adds more than the decay takes, so the cap keeps probability at or
            // below 1.
            if (currentResult.probability > 1f)
                currentResult.probability = 1f;
            if (currentResult.probability > 0.2) {
                return currentResult;
            } else {
                // Probability dropped too low: re-pick the best candidate
                Collections.sort(cand,new ScoreThenCountComparator());
                // A re-pick restarts with probability 1, and the confidence field holds that
                // candidate's matchCount.
                currentResult = new LocateResult(cand.get(0).index, cand.get(0).floor, cand.get(0).matchCount, true);
                currentResult.probability = 1.0f;
                return currentResult;
            }
        }
    }

    // -------------------------------------------------------------------------
    // isInBuilding — mode hysteresis with strong-beacon logic
    //
    // buildingMode flips after modeStreakLimit consecutive once-a-second checks.
    // A sample above thresholdRssi resets the mode and reports in building.
    // -------------------------------------------------------------------------

    static boolean isBuildingMode() {
        // Exposes the hysteresis flag; isInBuilding's return value does not depend on it.
        return buildingMode;
    }

    /**
     * Only samples whose beacon appears in fm.beacons count, and fm.beacons must be sorted by
     * BeaconComparator for the binary search. strongBeacons needs both the recorded and the
     * smoothed RSSI above minUsableRssi. validBeacons needs a smoothed RSSI above highRssiLimit,
     * and nearBeacon needs one above thresholdRssi.
     */
    static boolean isInBuilding(FloorManager fm, List<BeaconSample> visible) {
        int strongBeacons = 0;
        int validBeacons = 0;
        boolean nearBeacon = false;
        for (BeaconSample s : visible) {
            int index = Collections.binarySearch(fm.beacons, s.beacon, new BeaconComparator());
            if (index < 0)
                continue;
            if (fm.beacons.get(index).rssi > minUsableRssi && s.getSmoothedValue() > minUsableRssi)
                strongBeacons++;
            if (s.getSmoothedValue() > thresholdRssi)
                nearBeacon = true;
            if (s.getSmoothedValue() > highRssiLimit)
                validBeacons++;
            // The loop stops early once strongBeacons exceeds minStrongBeacons and validBeacons
            // reaches modeHighBeaconLimit; samples after that point are not examined.
            if (strongBeacons > minStrongBeacons && validBeacons >= modeHighBeaconLimit)
                break;
        }

        // The hysteresis advances at most once per second, whatever the call rate, so a flip needs
        // at least five seconds of agreeing checks.
        if (System.currentTimeMillis() - lastModeCheckTime > 1000) {
            lastModeCheckTime = System.currentTimeMillis();
            if (buildingMode) {
                if (validBeacons >= modeHighBeaconLimit)
                    modeStreak++;
                else
                    modeStreak = 0;
            } else {
                if (validBeacons <= modeLowBeaconLimit)
                    modeStreak++;
                else
                    modeStreak = 0;
            }
            if (modeStreak >= modeStreakLimit) {
                buildingMode = !buildingMode;
                modeStreak = 0;
            }
        }

        // A near sample reports in building and clears the mode and its streak, whatever the
        // counts were.
        if (nearBeacon) {
            modeStreak = 0;
            buildingMode = false;
            return true;
        }

        // With the default minStrongBeacons of 1, a single beacon in fm.beacons with both readings
        // above minUsableRssi is enough.
        if (strongBeacons >= minStrongBeacons)
            return true;
        else
            return false;
    }

    // -------------------------------------------------------------------------
    // rankCandidates — scores every floor
    //
    //  1. Count matching beacons per floor
    //  2. Compare floors pairwise to fill in their scores
    //  3. Build the debug log
    // -------------------------------------------------------------------------

    static List<FloorCandidate> rankCandidates(FloorManager fm, List<BeaconSample> visible) {
        // Builds one candidate per floor with its matching-beacon count. It then runs the pairwise
        // comparison to fill in scores and writes a per-floor summary into debugLog. The returned
        // list is in fm.floors order; callers sort it.
        List<FloorCandidate> cand = new ArrayList<>();
        int index = 0;

        for (FloorMapData floor : fm.floors) {
            int floorMatchCount = 0;
            for (BeaconSample b : visible) {
                // Weak samples are skipped, and a match also needs the floor's recorded RSSI
                // strictly above minUsableRssi.
                if (b.getSmoothedValue() < minUsableRssi) continue;
                int j = Collections.binarySearch(floor.beacons, b.beacon, new BeaconComparator());
                if (j >= 0 && floor.beacons.get(j).rssi > minUsableRssi) floorMatchCount++;
            }
            FloorCandidate c = new FloorCandidate(index, floor);
            c.matchCount = floorMatchCount;

            cand.add(c);
            index++;
        }

        FloorCandidate leader = cand.get(0);
        int curIndex = 0;
        for (FloorCandidate c : cand) {
            if (curIndex == cand.size() - 1)
                break;
            // Knockout pass: the current leader meets each following floor in list order, so
            // leader ends as the winner. cand.get(0) requires at least one floor.
            leader = pickBetterCandidate(leader, cand.get(curIndex + 1), visible);
            curIndex++;
        }
        // pickBetterCandidate writes scores to both sides each round, so a stored score comes from
        // that candidate's last pairing; the leader's comes from the final round.
        double maxFloorScore = leader.score;

        // Best score among floors other than the leader's, used for the Difference line.
        double underMaxFloorScore = 0;
        BeaconPositioner.debugLog = "LEVEL2 MATCHED" + "\r\n";
        for (int i = 0; i < cand.size(); i++) {
            if (cand.get(i).score > underMaxFloorScore && leader.floor != cand.get(i).floor)
                underMaxFloorScore = cand.get(i).score;
            BeaconPositioner.debugLog = BeaconPositioner.debugLog + floorLabel(cand.get(i).floor.sortIndex) + " mc:" + Integer.toString(cand.get(i).matchCount) + " score:" + Double.toString(Math.round(cand.get(i).score * 100) / 100.0) + "\r\n";
        }

        BeaconPositioner.debugLog = BeaconPositioner.debugLog + "Difference:" + Double.toString(Math.round((maxFloorScore - underMaxFloorScore) * 100) / 100.0) + "\r\n";

        return cand;
    }
}
