package com.fenrovia.engine;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Wi-Fi floor detection over static state, so all callers share a single last choice and timing.
 */
class WifiLocator
{
    static int minHits;
    static int minCount;
    static int maxCandidates;
    static int rssiFloor;
    static int minScanRssi;
    private static int sampleCount;
    static String debugLog;
    private static final int maxSamples = 4;
    private static FloorMapData currentFloor;
    private static int decayMs;
    private static LocationResult lastChoice;
    private static LocationResult cachedResult;
    private static long lastCallTime;
    private static final int maxFloors = 5;
    private static final double halfWeight = 0.5;

    /**
     * Two-digit labels: -3 gives "B03", -12 gives "B12", 0 gives "Lobby", 7 gives "F07", 12 gives
     * "F12".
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
        int n = 0;
        int n2 = 0;
        for (final ScanResult scanResult : list) {
            if (scanResult.level < WifiLocator.minScanRssi) {
                continue;
            }
            final ApKey apKey = new ApKey(ApKey.bssidToLong(scanResult.BSSID), scanResult.SSID);
            final int binarySearch = Collections.binarySearch(candidate.floor.wifiAps, apKey);
            final int binarySearch2 = Collections.binarySearch(candidate2.floor.wifiAps, apKey);
            for (int i = 50; i >= 0; i -= 10) {
                if (scanResult.level >= WifiLocator.minScanRssi + i) {
                    int n3 = binarySearch;
                    int n4 = binarySearch2;
                    if (binarySearch >= 0 && candidate.floor.wifiAps.get(binarySearch).rssi < WifiLocator.minScanRssi + i) {
                        n3 = -1;
                    }
                    if (binarySearch2 >= 0 && candidate2.floor.wifiAps.get(binarySearch2).rssi < WifiLocator.minScanRssi + i) {
                        n4 = -1;
                    }
                    // Counts only when the access point passes on exactly one floor; n2 credits
                    // the first candidate and n credits the second.
                    if ((n3 < 0 || n4 < 0) && (n3 >= 0 || n4 >= 0)) {
                        if (n3 > n4) {
                            ++n2;
                        }
                        else {
                            ++n;
                        }
                    }
                }
            }
        }
        int n5 = candidate.hitCount;
        int n6 = candidate2.hitCount;
        // A floor with no hits gets divisor 1 and a count of 0, so its score becomes 0.
        if (n5 == 0) {
            n5 = 1;
            n2 = 0;
        }
        if (n6 == 0) {
            n6 = 1;
            n = 0;
        }
        candidate.score = n2 / (double)n5;
        candidate2.score = n / (double)n6;
        // Ties keep the first candidate.
        if (n2 < n) {
            return candidate2;
        }
        return candidate;
    }

    static LocationResult locate(final FloorManager floorManager, final List<ScanResult> list) {
        // Elapsed time since the previous call drives the confidence decay below.
        final long n = System.currentTimeMillis() - WifiLocator.lastCallTime;
        WifiLocator.lastCallTime = System.currentTimeMillis();
        WifiLocator.debugLog = "NOT IN THIS BUILDING";
        final boolean inBuilding = isInBuilding(floorManager, list);
        LocationResult result;
        if (!inBuilding) {
            Log.i("WiFi Not in this building", Boolean.toString(inBuilding));
            result = new LocationResult(0, null, 0.0f, false);
        }
        else if (floorManager.getSelectedFloor() != null) {
            int n2 = 0;
            for (final FloorMapData floorMapData : floorManager.floors) {
                if (floorMapData == floorManager.getSelectedFloor()) {
                    break;
                }
                ++n2;
            }
            result = new LocationResult(n2, floorManager.getSelectedFloor(), 0.0f, true);
        }
        else {
            final List<Candidate> rankFloors = rankFloors(floorManager, list);
            Collections.sort(rankFloors, new ScoreComparator());
            if (WifiLocator.lastChoice != null) {
                WifiLocator.debugLog = WifiLocator.debugLog + "Choose:" + floorLabel(WifiLocator.lastChoice.floor.sortIndex) + "\r\n";
                WifiLocator.debugLog = WifiLocator.debugLog + "possiblity:" + Float.toString(Math.round(WifiLocator.lastChoice.confidence * 100.0f) / 100.0f);
            }
            if (rankFloors.size() == 0) {
                result = new LocationResult(0, null, 0.0f, false);
            }
            else if (rankFloors.size() == 1) {
                // A lone floor is rejected when it has at most minCount hits but stores at least
                // minCount access points.
                if (rankFloors.get(0).hitCount <= WifiLocator.minCount && rankFloors.get(0).floor.wifiAps.size() >= WifiLocator.minCount) {
                    result = new LocationResult(0, null, 0.0f, false);
                }
                else {
                    if (!rankFloors.get(0).floor.isLoaded()) {
                        try {
                            rankFloors.get(0).floor.loadFingerprints((Handler) null);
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
                // Fingerprints of the second-ranked floor are loaded ahead of time. Load errors
                // are printed and otherwise ignored.
                if (!rankFloors.get(1).floor.isLoaded()) {
                    try {
                        rankFloors.get(1).floor.loadFingerprints((Handler) null);
                    }
                    catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
                if (WifiLocator.lastChoice == null) {
                    // The hit count goes in as initialConfidence; the working confidence starts at
                    // 1, or 0.3 when the top two scores are less than 0.3 apart.
                    WifiLocator.lastChoice = new LocationResult(rankFloors.get(0).index, rankFloors.get(0).floor, (float)rankFloors.get(0).hitCount, true);
                    WifiLocator.lastChoice.confidence = 1.0f;
                    if (rankFloors.get(0).score - rankFloors.get(1).score < 0.3) {
                        WifiLocator.lastChoice.confidence = 0.3f;
                    }
                    result = WifiLocator.lastChoice;
                }
                else {
                    // Confidence in the previous choice decays over time unless the scan supports it.
                    WifiLocator.lastChoice.confidence -= n / (float)WifiLocator.decayMs;
                    double score = 0.0;
                    for (final Candidate candidate : rankFloors) {
                        if (candidate.floor == WifiLocator.lastChoice.floor) {
                            score = candidate.score;
                        }
                    }
                    // A clear result means the scores differ by at least 0.06 and the runner-up
                    // has at most 3 more hits than the top floor.
                    if (!(Math.abs(rankFloors.get(0).score - rankFloors.get(1).score) < 0.06) && rankFloors.get(1).hitCount - rankFloors.get(0).hitCount <= 3) {
                        if (rankFloors.get(0).floor == WifiLocator.lastChoice.floor || score >= rankFloors.get(0).score) {
                            // When the scan backs the previous floor, twice the decay is added
                            // back, for a net gain of elapsed/decayMs.
                            WifiLocator.lastChoice.confidence += 2.0f * n / WifiLocator.decayMs;
                        }
                        if (WifiLocator.lastChoice.confidence > 1.0f) {
                            WifiLocator.lastChoice.confidence = 1.0f;
                        }
                        // Below 0.2 the choice switches to the top-scored floor with full
                        // confidence.
                        if (WifiLocator.lastChoice.confidence > 0.2) {
                            result = WifiLocator.lastChoice;
                        }
                        else {
                            Collections.sort(rankFloors, new ScoreComparator());
                            WifiLocator.lastChoice = new LocationResult(rankFloors.get(0).index, rankFloors.get(0).floor, (float)rankFloors.get(0).hitCount, true);
                            WifiLocator.lastChoice.confidence = 1.0f;
                            result = WifiLocator.lastChoice;
                        }
                    }
                    else {
                        final LocationResult lastChoice = WifiLocator.lastChoice;
                        // An ambiguous scan adds back exactly the decay, so the previous choice
                        // holds unchanged.
                        lastChoice.confidence += n / (float)WifiLocator.decayMs;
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
            final int binarySearch = Collections.binarySearch(floorManager.wifiAps, new ApKey(ApKey.bssidToLong(scanResult.BSSID), scanResult.SSID));
            if (binarySearch < 0) {
                continue;
            }
            if (floorManager.wifiAps.get(binarySearch).rssi > WifiLocator.rssiFloor && scanResult.level > WifiLocator.rssiFloor) {
                ++hits;
            }
            if (hits >= WifiLocator.minHits) {
                break;
            }
        }
        return hits >= WifiLocator.minHits;
    }

    static boolean hasEnoughBeacons(final FloorManager floorManager, final List<ScanResult> list) {
        int hits = 0;
        for (final ScanResult scanResult : list) {
            final Beacon beacon = new Beacon();
            beacon.wifiId = ApKey.bssidToLong(scanResult.BSSID);
            beacon.name = scanResult.SSID;
            beacon.rssi = scanResult.level;
            // binarySearch needs wifiBeacons sorted by the same BeaconOrderComparator.
            final int binarySearch = Collections.binarySearch(floorManager.wifiBeacons, beacon, new BeaconOrderComparator());
            if (binarySearch < 0) {
                continue;
            }
            if (floorManager.wifiBeacons.get(binarySearch).rssi > WifiLocator.rssiFloor && scanResult.level > WifiLocator.rssiFloor) {
                ++hits;
            }
            if (hits >= WifiLocator.minHits) {
                break;
            }
        }
        return hits >= WifiLocator.minHits;
    }

    /**
     * floors must be non-empty, since get(0) throws otherwise. Candidates are compared pairwise,
     * each new one against the current winner, so each score reflects only that candidate's last
     * comparison.
     */
    static List<Candidate> rankFloors(final FloorManager floorManager, final List<ScanResult> list) {
        final ArrayList<Candidate> list2 = new ArrayList<Candidate>();
        final Iterator<FloorMapData> iterator = floorManager.floors.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            final FloorMapData floorMapData = iterator.next();
            int n = 0;
            for (final ScanResult scanResult : list) {
                // A scan exactly at rssiFloor counts here, but the stored level must be strictly
                // above it.
                if (scanResult.level >= WifiLocator.rssiFloor) {
                    final int binarySearch = Collections.binarySearch(floorMapData.wifiAps, new ApKey(ApKey.bssidToLong(scanResult.BSSID), scanResult.SSID));
                    if (binarySearch < 0 || floorMapData.wifiAps.get(binarySearch).rssi <= WifiLocator.rssiFloor) {
                        continue;
                    }
                    ++n;
                }
            }
            final Candidate candidate = new Candidate(i, floorMapData);
            candidate.hitCount = n;
            list2.add(candidate);
            ++i;
        }
        int i2 = 0;
        Candidate candidate2 = list2.get(0);
        final Iterator<Candidate> iterator2 = list2.iterator();
        while (iterator2.hasNext()) {
            final Candidate candidate3 = iterator2.next();
            if (i2 == list2.size() - 1) {
                break;
            }
            ++i2;
            candidate2 = pickBetter(candidate2, list2.get(i2), list);
        }
        WifiLocator.debugLog = "LEVEL2 MATCHED\r\n";
        for (int j = 0; j < list2.size(); ++j) {
            WifiLocator.debugLog = WifiLocator.debugLog + floorLabel(list2.get(j).floor.sortIndex) + " mc:" + Integer.toString(list2.get(j).hitCount) + " score:" + Double.toString(Math.round(list2.get(j).score * 100.0) / 100.0) + "\r\n";
        }
        return list2;
    }

    static {
        // Levels are in dBm; rssiFloor sets the weakest usable level, and minScanRssi is the base
        // for the thresholds in pickBetter.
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

    /**
     * Highest score first; equal scores put the candidate with more hits first.
     */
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
