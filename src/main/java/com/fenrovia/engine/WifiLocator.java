/*
 * Guesses which floor of a building a Wi-Fi scan came from and keeps that guess steady across
 * calls. locate first asks isInBuilding whether enough scanned access points are known. It then
 * either reports the floor already selected on the FloorManager or has rankFloors count matches
 * per floor and score the floors pairwise with pickBetter. The static lastChoice and lastCallTime
 * carry the previous answer and its time-decaying confidence between calls.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class WifiLocator
{
    /**
     * Package-visible and not final; defaults come from the static block.
     */
    static int minHits;
    static int minCount;
    static int maxCandidates;
    static int rssiFloor;
    static int minScanRssi;
    private static int sampleCount;
    /**
     * Rebuilt on each locate call as a readable trace: first the not-in-building text, then
     * rankFloors' per-floor lines, then the previous choice.
     */
    static String debugLog;
    private static final int maxSamples = 4;
    private static FloorMapData currentFloor;
    private static int decayMs;
    /**
     * Previous answer of the ranking path. With two or more candidates, locate keeps it until its
     * confidence falls to 0.2 or below.
     */
    private static LocationResult lastChoice;
    private static LocationResult cachedResult;
    /**
     * Starts at 0, so the first elapsed value spans the whole epoch time.
     */
    private static long lastCallTime;
    private static final int maxFloors = 5;
    private static final double halfWeight = 0.5;

    /**
     * Labels a sortIndex, zero-padding single digits: -3 gives "B03", -12 "B12", 0 "Lobby", 7
     * "F07", 12 "F12".
     */
    private static String floorLabel(final int n) {
        String s = null;
        if (n <= -10) {
            s = "B" + Integer.toString(-n);
        }
        else if (n > -10 && n < 0) {
            s = "B0" + Integer.toString(-n);
        }
        else if (n == 0) {
            s = "Lobby";
        }
        else if (n < 10 && n > 0) {
            s = "F0" + Integer.toString(n);
        }
        else if (n >= 10) {
            s = "F" + Integer.toString(n);
        }
        return s;
    }

    // For each signal threshold, counts access points strong enough on only one of the two floors.
    private static Candidate pickBetter(final Candidate candidate, final Candidate candidate2, final List<ScanResult> list) {
        int secondPoints = 0;
        int firstPoints = 0;
        for (final ScanResult scanResult : list) {
            if (scanResult.level < WifiLocator.minScanRssi) {
                continue;
            }
            final ApKey apKey = new ApKey(ApKey.bssidToLong(scanResult.BSSID), scanResult.SSID);
            // Both floors' wifiAps must be sorted in ApKey order; a negative index means the
            // access point is absent.
            final int firstFound = Collections.binarySearch(candidate.floor.wifiAps, apKey);
            final int secondFound = Collections.binarySearch(candidate2.floor.wifiAps, apKey);
            // Six thresholds run from minScanRssi+50 down to minScanRssi. With -70, a scan level
            // of -45 passes -50, -60 and -70; if the first floor stores that AP at -55 and the
            // second lacks it, the first floor fails at -50 and earns one point at each of -60 and
            // -70.
            for (int i = 50; i >= 0; i -= 10) {
                if (scanResult.level >= WifiLocator.minScanRssi + i) {
                    int firstIndex = firstFound;
                    int secondIndex = secondFound;
                    if (firstFound >= 0 && candidate.floor.wifiAps.get(firstFound).rssi < WifiLocator.minScanRssi + i) {
                        firstIndex = -1;
                    }
                    if (secondFound >= 0 && candidate2.floor.wifiAps.get(secondFound).rssi < WifiLocator.minScanRssi + i) {
                        secondIndex = -1;
                    }
                    // Counts only when the access point passes on exactly one floor; firstPoints credits
                    // the first candidate and secondPoints credits the second.
                    if ((firstIndex < 0 || secondIndex < 0) && (firstIndex >= 0 || secondIndex >= 0)) {
                        if (firstIndex > secondIndex) {
                            ++firstPoints;
                        }
                        else {
                            ++secondPoints;
                        }
                    }
                }
            }
        }
        int firstHits = candidate.hitCount;
        int secondHits = candidate2.hitCount;
        // A floor with no hits has its points cleared, so it scores 0 and cannot outscore the
        // other floor; using 1 as the divisor avoids division by zero.
        if (firstHits == 0) {
            firstHits = 1;
            firstPoints = 0;
        }
        if (secondHits == 0) {
            secondHits = 1;
            secondPoints = 0;
        }
        candidate.score = firstPoints / (double)firstHits;
        candidate2.score = secondPoints / (double)secondHits;
        if (firstPoints < secondPoints) {
            return candidate2;
        }
        // Ties keep the first candidate.
        return candidate;
    }

    static LocationResult locate(final FloorManager floorManager, final List<ScanResult> list) {
        // lastCallTime is updated on every path, so time spent outside the building or with a
        // selected floor is not charged to a later decay.
        final long elapsed = System.currentTimeMillis() - WifiLocator.lastCallTime;
        WifiLocator.lastCallTime = System.currentTimeMillis();
        WifiLocator.debugLog = "NOT IN THIS BUILDING";
        final boolean inBuilding = isInBuilding(floorManager, list);
        LocationResult result;
        if (!inBuilding) {
            Log.i("WiFi Not in this building", Boolean.toString(inBuilding));
            result = new LocationResult(0, null, 0.0f, false);
        }
        else if (floorManager.getSelectedFloor() != null) {
            // With a selected floor the scan only decides presence; the index is the floor's
            // position in floors, matched by identity, and ends at floors.size() if absent.
            int floorIndex = 0;
            for (final FloorMapData floorMapData : floorManager.floors) {
                if (floorMapData == floorManager.getSelectedFloor()) {
                    break;
                }
                ++floorIndex;
            }
            result = new LocationResult(floorIndex, floorManager.getSelectedFloor(), 0.0f, true);
        }
        else {
            final List<Candidate> rankFloors = rankFloors(floorManager, list);
            Collections.sort(rankFloors, new ScoreComparator());
            // Reports the choice from the previous call after rankFloors has rewritten the trace.
            if (WifiLocator.lastChoice != null) {
                WifiLocator.debugLog = WifiLocator.debugLog + "Choose:" + floorLabel(WifiLocator.lastChoice.floor.sortIndex) + "\r\n";
                WifiLocator.debugLog = WifiLocator.debugLog + "possiblity:" + Float.toString(Math.round(WifiLocator.lastChoice.confidence * 100.0f) / 100.0f);
            }
            if (rankFloors.size() == 0) {
                result = new LocationResult(0, null, 0.0f, false);
            }
            else if (rankFloors.size() == 1) {
                // A lone floor is rejected when it matched at most minCount APs yet stores at
                // least minCount; with the default of 1, a single hit is not enough.
                if (rankFloors.get(0).hitCount <= WifiLocator.minCount && rankFloors.get(0).floor.wifiAps.size() >= WifiLocator.minCount) {
                    result = new LocationResult(0, null, 0.0f, false);
                }
                else {
                    // A load failure is only printed; the floor is still reported.
                    if (!rankFloors.get(0).floor.isLoaded()) {
                        try {
                            rankFloors.get(0).floor.loadFingerprints(null);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    WifiLocator.lastChoice = new LocationResult(rankFloors.get(0).index, rankFloors.get(0).floor, 1.0f, true);
                    WifiLocator.lastChoice.confidence = 1.0f;
                    result = WifiLocator.lastChoice;
                }
            }
            else {
                if (!rankFloors.get(1).floor.isLoaded()) {
                    try {
                        rankFloors.get(1).floor.loadFingerprints(null);
                    }
                    catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
                if (WifiLocator.lastChoice == null) {
                    // First ranking: the top floor is taken at confidence 1, or 0.3 when it leads
                    // the runner-up by less than 0.3 in score.
                    WifiLocator.lastChoice = new LocationResult(rankFloors.get(0).index, rankFloors.get(0).floor, rankFloors.get(0).hitCount, true);
                    WifiLocator.lastChoice.confidence = 1.0f;
                    if (rankFloors.get(0).score - rankFloors.get(1).score < 0.3) {
                        WifiLocator.lastChoice.confidence = 0.3f;
                    }
                    result = WifiLocator.lastChoice;
                }
                else {
                    // Confidence in the previous choice decays over time unless the scan supports it.
                    WifiLocator.lastChoice.confidence -= elapsed / (float)WifiLocator.decayMs;
                    // Stays 0 if the previous floor is not among the candidates.
                    double score = 0.0;
                    for (final Candidate candidate : rankFloors) {
                        if (candidate.floor == WifiLocator.lastChoice.floor) {
                            score = candidate.score;
                        }
                    }
                    // A clear lead needs the top two scores at least 0.06 apart and the runner-up
                    // at most 3 hits ahead. Support then restores twice the decay. For example,
                    // confidence 0.5 after 7000 ms drops to -0.5; with support it rises to 1.5 and
                    // is clamped to 1, otherwise the leader replaces it.
                    if (!(Math.abs(rankFloors.get(0).score - rankFloors.get(1).score) < 0.06) && rankFloors.get(1).hitCount - rankFloors.get(0).hitCount <= 3) {
                        if (rankFloors.get(0).floor == WifiLocator.lastChoice.floor || score >= rankFloors.get(0).score) {
                            WifiLocator.lastChoice.confidence += 2.0f * elapsed / WifiLocator.decayMs;
                        }
                        if (WifiLocator.lastChoice.confidence > 1.0f) {
                            WifiLocator.lastChoice.confidence = 1.0f;
                        }
                        if (WifiLocator.lastChoice.confidence > 0.2) {
                            result = WifiLocator.lastChoice;
                        }
                        else {
                            Collections.sort(rankFloors, new ScoreComparator());
                            WifiLocator.lastChoice = new LocationResult(rankFloors.get(0).index, rankFloors.get(0).floor, rankFloors.get(0).hitCount, true);
                            WifiLocator.lastChoice.confidence = 1.0f;
                            result = WifiLocator.lastChoice;
                        }
                    }
                    else {
                        // Without a clear lead the decay is added back, so confidence is unchanged
                        // and the previous floor is kept.
                        WifiLocator.lastChoice.confidence += elapsed / (float)WifiLocator.decayMs;
                        result = WifiLocator.lastChoice;
                    }
                }
            }
        }
        return result;
    }

    /**
     * floorManager.wifiAps must be sorted by ApKey order. A hit needs both the stored and the
     * scanned level above rssiFloor, and the loop stops once minHits is reached.
     */
    static boolean isInBuilding(final FloorManager floorManager, final List<ScanResult> list) {
        int hits = 0;
        for (final ScanResult scanResult : list) {
            final int index = Collections.binarySearch(floorManager.wifiAps, new ApKey(ApKey.bssidToLong(scanResult.BSSID), scanResult.SSID));
            if (index < 0) {
                continue;
            }
            if (floorManager.wifiAps.get(index).rssi > WifiLocator.rssiFloor && scanResult.level > WifiLocator.rssiFloor) {
                ++hits;
            }
            if (hits >= WifiLocator.minHits) {
                break;
            }
        }
        return hits >= WifiLocator.minHits;
    }

    static boolean hasEnoughBeacons(final FloorManager floorManager, final List<ScanResult> list) {
        // Counts hits the same way as isInBuilding, but searches wifiBeacons using a probe Beacon
        // built from the scan's BSSID, SSID and level.
        int hits = 0;
        for (final ScanResult scanResult : list) {
            final Beacon beacon = new Beacon();
            beacon.wifiId = ApKey.bssidToLong(scanResult.BSSID);
            beacon.name = scanResult.SSID;
            beacon.rssi = scanResult.level;
            // binarySearch needs wifiBeacons sorted by the same BeaconOrderComparator.
            final int index = Collections.binarySearch(floorManager.wifiBeacons, beacon, new BeaconOrderComparator());
            if (index < 0) {
                continue;
            }
            if (floorManager.wifiBeacons.get(index).rssi > WifiLocator.rssiFloor && scanResult.level > WifiLocator.rssiFloor) {
                ++hits;
            }
            if (hits >= WifiLocator.minHits) {
                break;
            }
        }
        return hits >= WifiLocator.minHits;
    }

    /**
     * Returns one Candidate per floor in floors order, with hitCount and score filled in. floors
     * must not be empty, since candidates.get(0) is read unconditionally.
     */
    static List<Candidate> rankFloors(final FloorManager floorManager, final List<ScanResult> list) {
        final ArrayList<Candidate> candidates = new ArrayList<Candidate>();
        final Iterator<FloorMapData> iterator = floorManager.floors.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            final FloorMapData floorMapData = iterator.next();
            int hits = 0;
            for (final ScanResult scanResult : list) {
                // Each scan entry counts at most once per floor and needs a level of at least
                // rssiFloor; the floor's stored level must be strictly above rssiFloor.
                if (scanResult.level >= WifiLocator.rssiFloor) {
                    final int binarySearch = Collections.binarySearch(floorMapData.wifiAps, new ApKey(ApKey.bssidToLong(scanResult.BSSID), scanResult.SSID));
                    if (binarySearch < 0 || floorMapData.wifiAps.get(binarySearch).rssi <= WifiLocator.rssiFloor) {
                        continue;
                    }
                    ++hits;
                }
            }
            final Candidate candidate = new Candidate(i, floorMapData);
            candidate.hitCount = hits;
            candidates.add(candidate);
            ++i;
        }
        // Each later candidate is scored once against the running leader, and the leader's score
        // is rewritten in every comparison. With floors A, B and C the pairings are A against B,
        // then the winner against C.
        int next = 0;
        Candidate leader = candidates.get(0);
        final Iterator<Candidate> iterator2 = candidates.iterator();
        while (iterator2.hasNext()) {
            final Candidate candidate3 = iterator2.next();
            if (next == candidates.size() - 1) {
                break;
            }
            ++next;
            leader = pickBetter(leader, candidates.get(next), list);
        }
        // Each line shows a floor label, its hit count and its score rounded to two decimals.
        WifiLocator.debugLog = "LEVEL2 MATCHED\r\n";
        for (int j = 0; j < candidates.size(); ++j) {
            WifiLocator.debugLog = WifiLocator.debugLog + floorLabel(candidates.get(j).floor.sortIndex) + " mc:" + Integer.toString(candidates.get(j).hitCount) + " score:" + Double.toString(Math.round(candidates.get(j).score * 100.0) / 100.0) + "\r\n";
        }
        return candidates;
    }

    static {
        // Levels are in dBm. rssiFloor gates hits and minScanRssi is pickBetter's base threshold;
        // decayMs 7000 lowers confidence by 1.0 per 7 seconds without support.
        WifiLocator.minHits = 1;
        WifiLocator.minCount = 1;
        WifiLocator.maxCandidates = 5;
        WifiLocator.rssiFloor = -95;
        WifiLocator.minScanRssi = -70;
        WifiLocator.sampleCount = 0;
        WifiLocator.currentFloor = null;
        WifiLocator.decayMs = 7000;
        WifiLocator.lastCallTime = 0L;
        WifiLocator.cachedResult = null;
    }

    /**
     * found is false with a null floor when no floor is chosen. confidence starts at 0 and is
     * managed by locate, while initialConfidence keeps the constructor value: 1, 0 or a hit count.
     */
    static class LocationResult
    {
        FloorMapData previousFloor;
        final FloorMapData floor;
        final int floorIndex;
        final boolean found;
        final float initialConfidence;
        float confidence;

        LocationResult(final int floorIndex, final FloorMapData floor, final float initialConfidence, final boolean found) {
            this.previousFloor = null;
            this.confidence = 0.0f;
            this.floorIndex = floorIndex;
            this.floor = floor;
            this.found = found;
            this.initialConfidence = initialConfidence;
        }
    }

    /**
     * index is the floor's position in floors and survives sorting.
     */
    static class Candidate
    {
        final FloorMapData floor;
        final int index;
        int hitCount;
        double score;

        Candidate(final int index, final FloorMapData floor) {
            this.hitCount = 0;
            this.score = 0.0;
            this.index = index;
            this.floor = floor;
        }
    }

    /**
     * Orders by hitCount descending, then by score descending in whole hundredths, so 0.456 and
     * 0.459 both become 45 and tie.
     */
    private static class CountComparator
            implements Comparator<Candidate>
    {
        public int compareByCount(final Candidate candidate, final Candidate candidate2) {
            if (candidate.hitCount > candidate2.hitCount) {
                return -1;
            }
            if (candidate.hitCount < candidate2.hitCount) {
                return 1;
            }
            return (int)(candidate2.score * 100.0) - (int)(candidate.score * 100.0);
        }

        @Override
        public int compare(final Candidate o, final Candidate o2) {
            return this.compareByCount(o, o2);
        }
    }

    static class ScoreComparator
            implements Comparator<Candidate>
    {
        public int compareByScore(final Candidate candidate, final Candidate candidate2) {
            if (candidate.score > candidate2.score) {
                return -1;
            }
            if (candidate.score == candidate2.score) {
                return candidate2.hitCount - candidate.hitCount;
            }
            return 1;
        }

        @Override
        public int compare(final Candidate o, final Candidate o2) {
            return this.compareByScore(o, o2);
        }
    }
}
