/*
 * Stores one location's reference signals (access point fingerprints and beacons, each as a list
 * of keys with a parallel list of signal strengths) and scores a new scan against them.
 * loadBeacons and mergeFrom fill the reference lists strongest first. mergeFrom also derives
 * tracked entries through extendTracks and collects fingerprints whose access point is not in the
 * shared locationManager's magicNodeList. Each match method anchors on one common key and compares
 * every later common key's drop from that anchor in the scan with its drop in the reference. It
 * returns an Estimate whose error is the root mean square of those differences, weighted in two of
 * the methods. An Estimate at latitude and longitude 0 with error Double.MAX_VALUE marks a scan
 * rejected before any comparison.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The <code>LocationEstimator</code> class holds the reference signals of one location and compares new scans against them
 */
class LocationEstimator {

    /**
     * static <code>SAILSLocationManager</code> providing the known access points and distance calculations
     */
    static SAILSLocationManager locationManager;
    /**
     * <code>List</code> of reference Wi-Fi fingerprints
     */
    List<ApKey> fingerprints = new ArrayList<ApKey>();
    /**
     * <code>List</code> of signal strengths of the reference Wi-Fi fingerprints
     */
    List<Double> fingerprintRssi = new ArrayList<Double>();
    /**
     * <code>List</code> of reference beacons
     */
    List<Beacon> beacons = new ArrayList<Beacon>();
    /**
     * <code>List</code> of signal strengths of the reference beacons
     */
    List<Double> beaconRssi = new ArrayList<Double>();
    /**
     * <code>List</code> of fingerprints derived from the strongest access point signals
     */
    List<ApKey> trackedFingerprints = new ArrayList<ApKey>();
    /**
     * <code>List</code> of signal strengths of the tracked fingerprints
     */
    List<Double> trackedRssi = new ArrayList<Double>();
    /**
     * <code>List</code> of fingerprints whose access point is not among the known access points
     */
    List<ApKey> missingFingerprints = new ArrayList<ApKey>();
    /**
     * <code>List</code> of signal strengths of the missing fingerprints
     */
    List<Double> missingRssi = new ArrayList<Double>();
    /**
     * base value minus the offset, as passed when loading
     */
    double rssiBase;
    /**
     * offset value passed when loading
     */
    double rssiOffset;
    /**
     * reliability flag passed when loading
     */
    boolean isReliable;
    static final int STATUS_OK = 0;
    static final int STATUS_FAILED = 1;
    /**
     * <code>double</code> value for the latitude of this location
     */
    double latitude;
    /**
     * <code>double</code> value for the longitude of this location
     */
    double longitude;
    int scanCount;
    int sampleCount;
    private static int MAX_FINGERPRINT_SEARCH = 5; // stored fingerprints checked per scanned one until the first match is found
    private static int MAX_BEACON_SEARCH = 12; // stored beacons checked per scanned one until the first match is found

    /**
     * Constructor for <code>LocationEstimator</code>
     */
    LocationEstimator(double latitude, double longitude) {
        // Only the position is set here. Every reference list starts empty, so each match method
        // reports error Double.MAX_VALUE until its reference lists are filled.
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Compares scanned fingerprints with the reference fingerprints, relative to the first common one
     *
     * @param  newFingerprints a <code>List</code> of scanned fingerprints
     * @param  newFingerprintRssi <code>List</code> of the signal strength of scanned fingerprints
     * @return estimated location
     */
    Estimate matchFingerprints(List<ApKey> newFingerprints, List<Double> newFingerprintRssi) {
        // Index into the scanned lists, advanced in step with the for-each loop, so
        // newFingerprintRssi.get(newFingerprintIndex) is the strength of newFingerprint.
        // newFingerprintRssi must hold an entry for every scanned key at the same position.
        int newFingerprintIndex = 0;
        int totalCount = 0;
        // Counts compared pairs where both strengths are above -100. It becomes the Estimate's
        // count, while totalCount becomes matchCount and the divisor of the error.
        int safeCount = 0;
        double totalSquare = 0.0;
        boolean isFirstUnlocked = true;
        // -Double.MAX_VALUE marks that no anchor has been found yet. The first common key
        // overwrites it with the anchor's scanned strength.
        double resultRssi = -Double.MAX_VALUE;
        double newRssiBase = -Double.MAX_VALUE;
        // Reused twice. In the pre-check it counts scanned keys tried; in the main pass it counts
        // misses, so on a match it equals the index of the matching stored key.
        int safeCounter = 0;
        // With no references, return the rejection estimate. Its error of Double.MAX_VALUE makes
        // it sort after estimates with a smaller error under Estimate.compareTo.
        if (fingerprints.size() == 0) {
            Estimate result = new Estimate(this, 0.0 /* latitude   */,
                    0.0 /* longitude  */,
                    0 /* count      */,
                    Double.MAX_VALUE /* error      */ );
            result.matchCount = 0;
            return result;
        }
        // the first reference fingerprint must be among the first three scanned ones
        for (ApKey fingerprint : newFingerprints) {
            if (fingerprint.bssid == fingerprints.get(0).bssid && fingerprint.ssid.equals(fingerprints.get(0).ssid)) {
                break;
            } else if (++safeCounter == 3) {
                break;
            }
        }
        if (safeCounter == 3) {
            Estimate result = new Estimate(this, 0.0 /* latitude   */,
                    0.0 /* longitude  */,
                    0 /* count      */,
                    Double.MAX_VALUE /* error      */ );
            result.matchCount = 0;
            return result;
        }
        // Main pass: for each scanned key the stored list is searched from its start. Duplicate
        // stored keys therefore resolve to the first, and safeCounter selects the matching
        // strength in fingerprintRssi.
        for (ApKey newFingerprint : newFingerprints) {
            safeCounter = 0;
            for (ApKey fingerprint : fingerprints) {
                if (newFingerprint.bssid == fingerprint.bssid && newFingerprint.ssid.equals(fingerprint.ssid)) {
                    // The first common key becomes the anchor. Its scanned and stored strengths
                    // are kept as the two bases, and it adds nothing to the error itself.
                    if (resultRssi == -Double.MAX_VALUE) {
                        resultRssi = newFingerprintRssi.get(newFingerprintIndex);
                        newRssiBase = fingerprintRssi.get(safeCounter);
                        isFirstUnlocked = false;
                    } else {
                        // Each later common key adds the square of (anchor scan − this scan) −
                        // (anchor stored − this stored). Example: anchor -50 scanned and -45
                        // stored, key -60 scanned and -58 stored give 10 − 13 = −3, adding 9.
                        totalSquare = totalSquare + Math.pow(resultRssi - newFingerprintRssi.get(newFingerprintIndex) - (newRssiBase - fingerprintRssi.get(safeCounter)), 2);
                        ++totalCount;
                        if (newFingerprintRssi.get(newFingerprintIndex) > -100 && fingerprintRssi.get(safeCounter) > -100) {
                            ++safeCount;
                        }
                    }
                    break;
                } else if (++safeCounter > MAX_FINGERPRINT_SEARCH && isFirstUnlocked) {
                    break;
                }
            }
            newFingerprintIndex++;
            // Stops after the first scanned key if it did not anchor, so only scanned index 0 can
            // become the anchor. The result then has no comparisons and error Double.MAX_VALUE,
            // but carries this location's coordinates.
            if (resultRssi == -Double.MAX_VALUE) {
                break;
            }
        }
        double resultValue;
        // Root mean square of the anchored differences. Example: squares 9 and 16 over two keys
        // give sqrt(12.5) ≈ 3.54. With no compared key the error is Double.MAX_VALUE.
        if (totalCount == 0) {
            resultValue = Double.MAX_VALUE;
        } else {
            resultValue = Math.pow(totalSquare / totalCount, .5);
        }
        // Unlike the early returns, this result carries this location's latitude and longitude
        // even when the error is Double.MAX_VALUE.
        Estimate result = new Estimate(this, latitude, longitude, safeCount /* count      */, resultValue /* error      */);
        result.matchCount = totalCount;
        return result;
    }

    /**
     * Compares scanned beacons with the reference beacons, relative to the first common one, weighted by reference signal strength
     *
     * @param  newBeacons a <code>List</code> of scanned beacons
     * @param  newBeaconRssi <code>List</code> of the signal strength of scanned beacons
     * @return estimated location
     */
    public Estimate matchBeacons(List<Beacon> newBeacons, List<Double> newBeaconRssi) {
        int newBeaconIndex = 0;
        double totalSquare = 0.0;
        // Sum of the weights, kept as an int. It is both the divisor of the weighted mean and the
        // Estimate's matchCount.
        int totalWeight = 0;
        int totalCount = 0;
        boolean isFirstUnlocked = true;
        double resultRssi = -Double.MAX_VALUE;
        double newRssiBase = -Double.MAX_VALUE;
        int safeCounter = 0;
        double errorValue;
        // No reference beacons: same rejection estimate as in matchFingerprints.
        if (beacons.size() == 0) {
            Estimate result = new Estimate(this, 0.0 /* latitude   */, 0.0 /* longitude  */, 0 /* count      */, Double.MAX_VALUE /* error      */ );
            result.matchCount = 0;
            return result;
        }
        // the first reference beacon must be among the first twelve scanned ones
        Iterator newBeaconIterator = newBeacons.iterator();
        while (newBeaconIterator.hasNext()) {
            Beacon newBeacon = (Beacon) newBeaconIterator.next();
            if (newBeacon.id == beacons.get(0).id) {
                break;
            } else if (++safeCounter == 12) {
                break;
            }
        }
        if (safeCounter == 12) {
            Estimate result = new Estimate(this, 0.0 /* latitude   */, 0.0 /* longitude  */, 0 /* count      */, Double.MAX_VALUE /* error      */ );
            result.matchCount = 0;
            return result;
        }
        // A fresh iterator restarts at the first scanned beacon for the main pass, because the
        // pre-check consumed part of the old one.
        newBeaconIterator = newBeacons.iterator();
        while (newBeaconIterator.hasNext()) {
            Beacon newBeacon = (Beacon) newBeaconIterator.next();
            safeCounter = 0;
            Iterator beaconIterator = beacons.iterator();
            while (beaconIterator.hasNext()) {
                Beacon beacon = (Beacon) beaconIterator.next();
                if (newBeacon.id == beacon.id) {
                    // The first common beacon becomes the anchor, as in matchFingerprints.
                    // newBeaconRssi must be parallel to newBeacons, and beaconRssi to beacons.
                    if (resultRssi == -Double.MAX_VALUE) {
                        resultRssi = newBeaconRssi.get(newBeaconIndex);
                        newRssiBase = beaconRssi.get(safeCounter);
                        isFirstUnlocked = false;
                    } else {
                        // The weight comes from the stored strength raised by 15 dBm. Example:
                        // stored -70 becomes -55, which falls in (-55.625, -55] and gives 118.75.
                        double weight = weightForRssi(beaconRssi.get(safeCounter) + 15);
                        // Same anchored difference as in matchFingerprints, squared and multiplied
                        // by the weight, so beacons that were strong in the reference count more.
                        totalSquare = totalSquare + weight * Math.pow(resultRssi - newBeaconRssi.get(newBeaconIndex) - (newRssiBase - beaconRssi.get(safeCounter)), 2);
                        // The running total is cast to int after each addition. Example: adding
                        // 118.75 to 0 gives 118, while totalSquare used the full 118.75.
                        totalWeight = (int)(totalWeight + weight);
                        // Only pairs above -110 on both sides count toward the Estimate's count;
                        // weaker pairs still add to the error.
                        if (newBeaconRssi.get(newBeaconIndex) > -110 && beaconRssi.get(safeCounter) > -110) {
                            ++totalCount;
                        }
                    }
                    break;
                }
                // Here the miss counter is raised before the limit test. So before the anchor is
                // set, a scanned beacon is tried against stored indices 0 to 12 (thirteen
                // beacons).
                ++safeCounter;
                if (safeCounter > MAX_BEACON_SEARCH && isFirstUnlocked) {
                    break;
                }
            }
            ++newBeaconIndex;
            // As in matchFingerprints, only the first scanned beacon can become the anchor.
            if (resultRssi == -Double.MAX_VALUE) {
                break;
            }
        }
        if (totalWeight == 0) {
            errorValue = Double.MAX_VALUE;
        } else {
            // Weighted root mean square: sqrt(totalSquare / totalWeight).
            errorValue = Math.pow(totalSquare / totalWeight, .5);
            // A zero error occurs when every difference is zero. It is raised to 0.0001 so the
            // 1/error term in Estimate.compareWeight stays finite.
            if (errorValue == 0.0) {
                errorValue = .0001;
            }
        }
        // count is the number of pairs above -110, and matchCount is the integer weight total.
        Estimate result = new Estimate(this, latitude /* latitude   */, longitude /* longitude  */, totalCount /* count      */, errorValue /* error      */ );
        result.matchCount = totalWeight;
        return result;
    }

    /**
     * Maps a signal strength to a weight in steps of 1.25 per 0.625 dBm
     */
    double weightForRssi(double rssi) {
        // Inputs below -110, or NaN, match no branch and return Double.MAX_VALUE.
        double weight = Double.MAX_VALUE;
        // Buckets are 0.625 wide and closed at their upper end. They start at weight 10 for [-110,
        // -109.375] and add 1.25 per bucket. Example: -100 lies in (-100.625, -100], bucket 15,
        // giving 10 + 15 × 1.25 = 28.75.
        if (rssi >= -110 && rssi <= -109.375) {
            weight = 10.0;
        } else if (rssi > -109.375 && rssi <= -108.75) {
            weight = 11.25;
        } else if (rssi > -108.75 && rssi <= -108.125) {
            weight = 12.5;
        } else if (rssi > -108.125 && rssi <= -107.5) {
            weight = 13.75;
        } else if (rssi > -107.5 && rssi <= -106.875) {
            weight = 15.0;
        } else if (rssi > -106.875 && rssi <= -106.25) {
            weight = 16.25;
        } else if (rssi > -106.25 && rssi <= -105.625) {
            weight = 17.5;
        } else if (rssi > -105.625 && rssi <= -105.0) {
            weight = 18.75;
        } else if (rssi > -105.0 && rssi <= -104.375) {
            weight = 20.0;
        } else if (rssi > -104.375 && rssi <= -103.75) {
            weight = 21.25;
        } else if (rssi > -103.75 && rssi <= -103.125) {
            weight = 22.5;
        } else if (rssi > -103.125 && rssi <= -102.5) {
            weight = 23.75;
        } else if (rssi > -102.5 && rssi <= -101.875) {
            weight = 25.0;
        } else if (rssi > -101.875 && rssi <= -101.25) {
            weight = 26.25;
        } else if (rssi > -101.25 && rssi <= -100.625) {
            weight = 27.5;
        } else if (rssi > -100.625 && rssi <= -100.0) {
            weight = 28.75;
        } else if (rssi > -100.0 && rssi <= -99.375) {
            weight = 30.0;
        } else if (rssi > -99.375 && rssi <= -98.75) {
            weight = 31.25;
        } else if (rssi > -98.75 && rssi <= -98.125) {
            weight = 32.5;
        } else if (rssi > -98.125 && rssi <= -97.5) {
            weight = 33.75;
        } else if (rssi > -97.5 && rssi <= -96.875) {
            weight = 35.0;
        } else if (rssi > -96.875 && rssi <= -96.25) {
            weight = 36.25;
        } else if (rssi > -96.25 && rssi <= -95.625) {
            weight = 37.5;
        } else if (rssi > -95.625 && rssi <= -95.0) {
            weight = 38.75;
        } else if (rssi > -95.0 && rssi <= -94.375) {
            weight = 40.0;
        } else if (rssi > -94.375 && rssi <= -93.75) {
            weight = 41.25;
        } else if (rssi > -93.75 && rssi <= -93.125) {
            weight = 42.5;
        } else if (rssi > -93.125 && rssi <= -92.5) {
            weight = 43.75;
        } else if (rssi > -92.5 && rssi <= -91.875) {
            weight = 45.0;
        } else if (rssi > -91.875 && rssi <= -91.25) {
            weight = 46.25;
        } else if (rssi > -91.25 && rssi <= -90.625) {
            weight = 47.5;
        } else if (rssi > -90.625 && rssi <= -90.0) {
            weight = 48.75;
        } else if (rssi > -90.0 && rssi <= -89.375) {
            weight = 50.0;
        } else if (rssi > -89.375 && rssi <= -88.75) {
            weight = 51.25;
        } else if (rssi > -88.75 && rssi <= -88.125) {
            weight = 52.5;
        } else if (rssi > -88.125 && rssi <= -87.5) {
            weight = 53.75;
        } else if (rssi > -87.5 && rssi <= -86.875) {
            weight = 55.0;
        } else if (rssi > -86.875 && rssi <= -86.25) {
            weight = 56.25;
        } else if (rssi > -86.25 && rssi <= -85.625) {
            weight = 57.5;
        } else if (rssi > -85.625 && rssi <= -85.0) {
            weight = 58.75;
        } else if (rssi > -85.0 && rssi <= -84.375) {
            weight = 60.0;
        } else if (rssi > -84.375 && rssi <= -83.75) {
            weight = 61.25;
        } else if (rssi > -83.75 && rssi <= -83.125) {
            weight = 62.5;
        } else if (rssi > -83.125 && rssi <= -82.5) {
            weight = 63.75;
        } else if (rssi > -82.5 && rssi <= -81.875) {
            weight = 65.0;
        } else if (rssi > -81.875 && rssi <= -81.25) {
            weight = 66.25;
        } else if (rssi > -81.25 && rssi <= -80.625) {
            weight = 67.5;
        } else if (rssi > -80.625 && rssi <= -80.0) {
            weight = 68.75;
        } else if (rssi > -80.0 && rssi <= -79.375) {
            weight = 70.0;
        } else if (rssi > -79.375 && rssi <= -78.75) {
            weight = 71.25;
        } else if (rssi > -78.75 && rssi <= -78.125) {
            weight = 72.5;
        } else if (rssi > -78.125 && rssi <= -77.5) {
            weight = 73.75;
        } else if (rssi > -77.5 && rssi <= -76.875) {
            weight = 75.0;
        } else if (rssi > -76.875 && rssi <= -76.25) {
            weight = 76.25;
        } else if (rssi > -76.25 && rssi <= -75.625) {
            weight = 77.5;
        } else if (rssi > -75.625 && rssi <= -75.0) {
            weight = 78.75;
        } else if (rssi > -75.0 && rssi <= -74.375) {
            weight = 80.0;
        } else if (rssi > -74.375 && rssi <= -73.75) {
            weight = 81.25;
        } else if (rssi > -73.75 && rssi <= -73.125) {
            weight = 82.5;
        } else if (rssi > -73.125 && rssi <= -72.5) {
            weight = 83.75;
        } else if (rssi > -72.5 && rssi <= -71.875) {
            weight = 85.0;
        } else if (rssi > -71.875 && rssi <= -71.25) {
            weight = 86.25;
        } else if (rssi > -71.25 && rssi <= -70.625) {
            weight = 87.5;
        } else if (rssi > -70.625 && rssi <= -70.0) {
            weight = 88.75;
        } else if (rssi > -70.0 && rssi <= -69.375) {
            weight = 90.0;
        } else if (rssi > -69.375 && rssi <= -68.75) {
            weight = 91.25;
        } else if (rssi > -68.75 && rssi <= -68.125) {
            weight = 92.5;
        } else if (rssi > -68.125 && rssi <= -67.5) {
            weight = 93.75;
        } else if (rssi > -67.5 && rssi <= -66.875) {
            weight = 95.0;
        } else if (rssi > -66.875 && rssi <= -66.25) {
            weight = 96.25;
        } else if (rssi > -66.25 && rssi <= -65.625) {
            weight = 97.5;
        } else if (rssi > -65.625 && rssi <= -65.0) {
            weight = 98.75;
        } else if (rssi > -65.0 && rssi <= -64.375) {
            weight = 100.0;
        } else if (rssi > -64.375 && rssi <= -63.75) {
            weight = 101.25;
        } else if (rssi > -63.75 && rssi <= -63.125) {
            weight = 102.5;
        } else if (rssi > -63.125 && rssi <= -62.5) {
            weight = 103.75;
        } else if (rssi > -62.5 && rssi <= -61.875) {
            weight = 105.0;
        } else if (rssi > -61.875 && rssi <= -61.25) {
            weight = 106.25;
        } else if (rssi > -61.25 && rssi <= -60.625) {
            weight = 107.5;
        } else if (rssi > -60.625 && rssi <= -60.0) {
            weight = 108.75;
        } else if (rssi > -60.0 && rssi <= -59.375) {
            weight = 110.0;
        } else if (rssi > -59.375 && rssi <= -58.75) {
            weight = 111.25;
        } else if (rssi > -58.75 && rssi <= -58.125) {
            weight = 112.5;
        } else if (rssi > -58.125 && rssi <= -57.5) {
            weight = 113.75;
        } else if (rssi > -57.5 && rssi <= -56.875) {
            weight = 115.0;
        } else if (rssi > -56.875 && rssi <= -56.25) {
            weight = 116.25;
        } else if (rssi > -56.25 && rssi <= -55.625) {
            weight = 117.5;
        } else if (rssi > -55.625 && rssi <= -55.0) {
            weight = 118.75;
        } else if (rssi > -55.0 && rssi <= -54.375) {
            weight = 120.0;
        } else if (rssi > -54.375 && rssi <= -53.75) {
            weight = 121.25;
        } else if (rssi > -53.75 && rssi <= -53.125) {
            weight = 122.5;
        } else if (rssi > -53.125 && rssi <= -52.5) {
            weight = 123.75;
        } else if (rssi > -52.5 && rssi <= -51.875) {
            weight = 125.0;
        } else if (rssi > -51.875 && rssi <= -51.25) {
            weight = 126.25;
        } else if (rssi > -51.25 && rssi <= -50.625) {
            weight = 127.5;
        } else if (rssi > -50.625 && rssi <= -50.0) {
            weight = 128.75;
        } else if (rssi > -50.0 && rssi <= -49.375) {
            weight = 130.0;
        } else if (rssi > -49.375 && rssi <= -48.75) {
            weight = 131.25;
        } else if (rssi > -48.75 && rssi <= -48.125) {
            weight = 132.5;
        } else if (rssi > -48.125 && rssi <= -47.5) {
            weight = 133.75;
        } else if (rssi > -47.5 && rssi <= -46.875) {
            weight = 135.0;
        } else if (rssi > -46.875 && rssi <= -46.25) {
            weight = 136.25;
        } else if (rssi > -46.25 && rssi <= -45.625) {
            weight = 137.5;
        } else if (rssi > -45.625 && rssi <= -45.0) {
            weight = 138.75;
        } else if (rssi > -45.0 && rssi <= -44.375) {
            weight = 140.0;
        } else if (rssi > -44.375 && rssi <= -43.75) {
            weight = 141.25;
        } else if (rssi > -43.75 && rssi <= -43.125) {
            weight = 142.5;
        } else if (rssi > -43.125 && rssi <= -42.5) {
            weight = 143.75;
        } else if (rssi > -42.5 && rssi <= -41.875) {
            weight = 145.0;
        } else if (rssi > -41.875 && rssi <= -41.25) {
            weight = 146.25;
        } else if (rssi > -41.25 && rssi <= -40.625) {
            weight = 147.5;
        } else if (rssi > -40.625 && rssi <= -40.0) {
            weight = 148.75;
        } else if (rssi > -40.0 && rssi <= -39.375) {
            weight = 150.0;
        } else if (rssi > -39.375 && rssi <= -38.75) {
            weight = 151.25;
        } else if (rssi > -38.75 && rssi <= -38.125) {
            weight = 152.5;
        } else if (rssi > -38.125 && rssi <= -37.5) {
            weight = 153.75;
        } else if (rssi > -37.5 && rssi <= -36.875) {
            weight = 155.0;
        } else if (rssi > -36.875 && rssi <= -36.25) {
            weight = 156.25;
        } else if (rssi > -36.25 && rssi <= -35.625) {
            weight = 157.5;
        } else if (rssi > -35.625 && rssi <= -35.0) {
            weight = 158.75;
        } else if (rssi > -35.0 && rssi <= -34.375) {
            weight = 160.0;
        } else if (rssi > -34.375 && rssi <= -33.75) {
            weight = 161.25;
        } else if (rssi > -33.75 && rssi <= -33.125) {
            weight = 162.5;
        } else if (rssi > -33.125 && rssi <= -32.5) {
            weight = 163.75;
        } else if (rssi > -32.5 && rssi <= -31.875) {
            weight = 165.0;
        } else if (rssi > -31.875 && rssi <= -31.25) {
            weight = 166.25;
        } else if (rssi > -31.25 && rssi <= -30.625) {
            weight = 167.5;
        } else if (rssi > -30.625 && rssi <= -30.0) {
            weight = 168.75;
        } else if (rssi > -30.0 && rssi <= -29.375) {
            weight = 170.0;
        } else if (rssi > -29.375 && rssi <= -28.75) {
            weight = 171.25;
        } else if (rssi > -28.75 && rssi <= -28.125) {
            weight = 172.5;
        } else if (rssi > -28.125 && rssi <= -27.5) {
            weight = 173.75;
        } else if (rssi > -27.5 && rssi <= -26.875) {
            weight = 175.0;
        } else if (rssi > -26.875 && rssi <= -26.25) {
            weight = 176.25;
        } else if (rssi > -26.25 && rssi <= -25.625) {
            weight = 177.5;
        } else if (rssi > -25.625 && rssi <= -25.0) {
            weight = 178.75;
        } else if (rssi > -25.0 && rssi <= -24.375) {
            weight = 180.0;
        } else if (rssi > -24.375 && rssi <= -23.75) {
            weight = 181.25;
        } else if (rssi > -23.75 && rssi <= -23.125) {
            weight = 182.5;
        } else if (rssi > -23.125 && rssi <= -22.5) {
            weight = 183.75;
        } else if (rssi > -22.5 && rssi <= -21.875) {
            weight = 185.0;
        } else if (rssi > -21.875 && rssi <= -21.25) {
            weight = 186.25;
        } else if (rssi > -21.25 && rssi <= -20.625) {
            weight = 187.5;
        } else if (rssi > -20.625 && rssi <= -20.0) {
            weight = 188.75;
        } else if (rssi > -20.0 && rssi <= -19.375) {
            weight = 190.0;
        } else if (rssi > -19.375 && rssi <= -18.75) {
            weight = 191.25;
        } else if (rssi > -18.75 && rssi <= -18.125) {
            weight = 192.5;
        } else if (rssi > -18.125 && rssi <= -17.5) {
            weight = 193.75;
        } else if (rssi > -17.5 && rssi <= -16.875) {
            weight = 195.0;
        } else if (rssi > -16.875 && rssi <= -16.25) {
            weight = 196.25;
        } else if (rssi > -16.25 && rssi <= -15.625) {
            weight = 197.5;
        } else if (rssi > -15.625 && rssi <= -15.0) {
            weight = 198.75;
        } else if (rssi > -15.0 && rssi <= -14.375) {
            weight = 200.0;
        } else if (rssi > -14.375 && rssi <= -13.75) {
            weight = 201.25;
        } else if (rssi > -13.75 && rssi <= -13.125) {
            weight = 202.5;
        } else if (rssi > -13.125 && rssi <= -12.5) {
            weight = 203.75;
        } else if (rssi > -12.5 && rssi <= -11.875) {
            weight = 205.0;
        } else if (rssi > -11.875 && rssi <= -11.25) {
            weight = 206.25;
        } else if (rssi > -11.25 && rssi <= -10.625) {
            weight = 207.5;
        } else if (rssi > -10.625 && rssi <= -10.0) {
            weight = 208.75;
        } else if (rssi > -10.0) {
            weight = 210.0;
        }
        return weight;
    }

    /**
     * Compares scanned fingerprints with the reference fingerprints, relative to the first common one, then weights
     * the result based on the absolute level of the reference signal.
     *
     * @param  newFingerprints a <code>List</code> of scanned fingerprints
     * @param  newFingerprintRssi <code>List</code> of the signal strength of scanned fingerprints
     * @return estimated location
     */
    public Estimate matchWeightedFingerprints(List<ApKey> newFingerprints, List<Double> newFingerprintRssi) {
        int newFingerprintIndex = 0;
        double totalSquare = 0.0;
        int totalWeight = 0;
        int safeCount = 0;
        double resultValue;
        // Starts at 1. Compared keys whose rounded stored strength lies outside -90..0 use 1 until
        // a key inside that range sets another value.
        int weight = 1;
        boolean isFirstUnlocked = true;
        double resultRssi = -Double.MAX_VALUE;
        double newRssiBase = -Double.MAX_VALUE;
        int safeCounter = 0;
        // No references: same rejection estimate as in matchFingerprints.
        if (fingerprints.size() == 0) {
            Estimate result = new Estimate(this, 0.0 /* latitude   */,
                    0.0 /* longitude  */,
                    0 /* count      */,
                    Double.MAX_VALUE /* error      */ );
            result.matchCount = 0;
            return result;
        }
        // find first match
        for (ApKey fingerprint : newFingerprints) {
            if (fingerprint.bssid == fingerprints.get(0).bssid && fingerprint.ssid.equals(fingerprints.get(0).ssid)) {
                break;
            } else if (++safeCounter == 3) {
                break;
            }
        }
        if (safeCounter == 3) {
            Estimate result = new Estimate(this, 0.0 /* latitude   */,
                    0.0 /* longitude  */,
                    0 /* count      */,
                    Double.MAX_VALUE /* error      */ );
            result.matchCount = 0;
            return result;
        }
        // Main pass as in matchFingerprints: searches restart at the first stored key, and
        // safeCounter ends as the matching stored index.
        for (ApKey newFingerprint : newFingerprints) {
            safeCounter = 0;
            for (ApKey fingerprint : fingerprints) {
                if (newFingerprint.bssid == fingerprint.bssid && newFingerprint.ssid.equals(fingerprint.ssid)) {
                    // first identical fingerprint, use as anchor
                    if (resultRssi == -Double.MAX_VALUE) {
                        resultRssi = newFingerprintRssi.get(newFingerprintIndex);
                        newRssiBase = fingerprintRssi.get(safeCounter);
                        isFirstUnlocked = false;
                    } else {
                        // outside -90..0 the previous weight is kept
                        int roundedRssi = (int) Math.round(fingerprintRssi.get(safeCounter));
                        if (roundedRssi >= -90 && roundedRssi <= -80) {
                            weight = 10;
                        } else if (roundedRssi > -80 && roundedRssi <= -70) {
                            weight = 20;
                        } else if (roundedRssi > -70 && roundedRssi <= -60) {
                            weight = 30;
                        } else if (roundedRssi > -60 && roundedRssi <= -50) {
                            weight = 40;
                        } else if (roundedRssi > -50 && roundedRssi <= -40) {
                            weight = 50;
                        } else if (roundedRssi > -40 && roundedRssi <= -30) {
                            weight = 60;
                        } else if (roundedRssi > -30 && roundedRssi <= -20) {
                            weight = 70;
                        } else if (roundedRssi > -20 && roundedRssi <= -10) {
                            weight = 80;
                        } else if (roundedRssi > -10 && roundedRssi <= 0) {
                            weight = 90;
                        }
                        // Weighted squared anchored difference, as in matchBeacons. The int
                        // weights add exactly to totalWeight.
                        totalSquare = totalSquare + weight * Math.pow(resultRssi - newFingerprintRssi.get(newFingerprintIndex) - (newRssiBase - fingerprintRssi.get(safeCounter)), 2);
                        totalWeight += weight;
                        if (newFingerprintRssi.get(newFingerprintIndex) > -100 && fingerprintRssi.get(safeCounter) > -100) {
                            ++safeCount;
                        }
                    }
                    break;
                } else if (++safeCounter > MAX_FINGERPRINT_SEARCH && isFirstUnlocked) {
                    break;
                }
            }
            newFingerprintIndex++;
            // Only the first scanned key can become the anchor.
            if (resultRssi == -Double.MAX_VALUE) {
                break;
            }
        }
        if (totalWeight == 0) {
            resultValue = Double.MAX_VALUE;
        } else {
            // Weighted root mean square. Example: weight 20 with difference 3 adds 180, and weight
            // 10 with difference 0 adds 0, so sqrt(180 / 30) ≈ 2.45. A zero result becomes 0.0001,
            // as in matchBeacons.
            resultValue = Math.pow(totalSquare / totalWeight, .5);
            if (resultValue == 0.0) {
                resultValue = .0001;
            }
        }
        Estimate result = new Estimate(this, latitude /* latitude   */,
                longitude /* longitude  */,
                safeCount /* count      */,
                resultValue /* error      */ );
        // matchCount is the total weight, not the number of compared keys; count holds the pairs
        // above -100.
        result.matchCount = totalWeight;
        return result;
    }

    /**
     * Compares scanned fingerprints with the tracked fingerprints
     *
     * @param  newFingerprints a <code>List</code> of scanned fingerprints
     * @param  newFingerprintRssi <code>List</code> of the signal strength of scanned fingerprints
     * @return estimated location
     */
    Estimate matchTrackedFingerprints(List<ApKey> newFingerprints, List<Double> newFingerprintRssi) {
        int newFingerprintIndex = 0;
        double totalSquare = 0.0;
        int totalCount = 0;
        int safeCount = 0;
        double resultValue;
        // There is no three-key pre-check and no search limit here. The anchor is the first
        // scanned key found anywhere in trackedFingerprints, and scanned keys before it are
        // skipped.
        double resultRssi = -Double.MAX_VALUE;
        double newRssiBase = -Double.MAX_VALUE;
        for (ApKey newFingerprint : newFingerprints) {
            int safeCounter = 0;
            for (ApKey fingerprint : trackedFingerprints) {
                // A match needs the same bssid and the same ssid. For tracked entries, the ssid is
                // the level label written by extendTracks.
                if (newFingerprint.bssid == fingerprint.bssid && newFingerprint.ssid.equals(fingerprint.ssid)) {
                    // first identical fingerprint, use as anchor
                    if (resultRssi == -Double.MAX_VALUE) {
                        resultRssi = newFingerprintRssi.get(newFingerprintIndex);
                        newRssiBase = trackedRssi.get(safeCounter);
                    } else {
                        totalSquare = totalSquare + Math.pow(resultRssi - newFingerprintRssi.get(newFingerprintIndex) - (newRssiBase - trackedRssi.get(safeCounter)), 2);
                        ++totalCount;
                        // The count threshold here is -90 on both sides, not -100.
                        if (newFingerprintRssi.get(newFingerprintIndex) > -90 && trackedRssi.get(safeCounter) > -90) {
                            ++safeCount;
                        }
                    }
                    break;
                }
                ++safeCounter;
            }
            newFingerprintIndex++;
        }
        // Root mean square as in matchFingerprints. An empty tracked list yields error
        // Double.MAX_VALUE with this location's coordinates rather than 0 and 0.
        if (totalCount == 0) {
            resultValue = Double.MAX_VALUE;
        } else {
            resultValue = Math.pow(totalSquare / totalCount, .5);
        }
        Estimate result = new Estimate(this, latitude /* latitude   */,
                longitude /* longitude  */,
                safeCount /* count      */,
                resultValue /* error      */ );
        result.matchCount = totalCount;
        return result;
    }

    /**
     * Compares scanned fingerprints with the missing fingerprints
     *
     * @param  newFingerprints a <code>List</code> of scanned fingerprints
     * @param  newFingerprintRssi <code>List</code> of the signal strength of scanned fingerprints
     * @return estimated location
     */
    Estimate matchMissingFingerprints(List<ApKey> newFingerprints, List<Double> newFingerprintRssi) {
        int newFingerprintIndex = 0;
        double totalSquare = 0.0;
        int totalCount = 0;
        int safeCount = 0;
        double resultValue;
        double resultRssi = -Double.MAX_VALUE;
        double newRssiBase = -Double.MAX_VALUE;
        // Same procedure as matchTrackedFingerprints, run against missingFingerprints and
        // missingRssi.
        for (ApKey newFingerprint : newFingerprints) {
            int safeCounter = 0;
            for (ApKey fingerprint : missingFingerprints) {
                if (newFingerprint.bssid == fingerprint.bssid && newFingerprint.ssid.equals(fingerprint.ssid)) {
                    // first identical fingerprint, use as anchor
                    if (resultRssi == -Double.MAX_VALUE) {
                        resultRssi = newFingerprintRssi.get(newFingerprintIndex);
                        newRssiBase = missingRssi.get(safeCounter);
                    } else {
                        totalSquare = totalSquare + Math.pow(resultRssi - newFingerprintRssi.get(newFingerprintIndex) - (newRssiBase - missingRssi.get(safeCounter)), 2);
                        ++totalCount;
                        // Pairs count only when both strengths are above -90.
                        if (newFingerprintRssi.get(newFingerprintIndex) > -90 && missingRssi.get(safeCounter) > -90) {
                            ++safeCount;
                        }
                    }
                    break;
                }
                ++safeCounter;
            }
            newFingerprintIndex++;
        }
        // No compared key gives error Double.MAX_VALUE, still at this location's coordinates.
        if (totalCount == 0) {
            resultValue = Double.MAX_VALUE;
        } else {
            resultValue = Math.pow(totalSquare / totalCount, .5);
        }
        Estimate result = new Estimate(this, latitude /* latitude   */,
                longitude /* longitude  */,
                safeCount /* count      */,
                resultValue /* error      */ );
        result.matchCount = totalCount;
        return result;
    }

    /**
     * Loads beacon samples, strongest first, as reference beacons
     *
     * @param  newSamples a <code>List</code> of beacon samples
     * @param  newRssiBase <code>double</code> base value
     * @param  newRssiOffset <code>float</code> offset value
     * @param  newIsReliable <code>boolean</code> reliability flag
     * @return this estimator
     */
    LocationEstimator loadBeacons(List<BeaconSample> newSamples, double newRssiBase, float newRssiOffset, boolean newIsReliable) {
        // Pairs each sample's smoothed strength with its beacon. Sorting then uses
        // BeaconDistance.compareTo, which puts the strongest first.
        List<BeaconDistance> distances = new ArrayList<BeaconDistance>();
        for (BeaconSample sample : newSamples) {
            distances.add(new BeaconDistance(this, sample.beacon, sample.getSmoothedValue()));
        }
        Collections.sort(distances);
        // create new beacon list
        int distanceIndex = 0;
        // Placeholder only; the first entry always overwrites it.
        double maxRssi = -1023;
        for (BeaconDistance value : distances) {
            // add first one regardless...
            if (distanceIndex == 0) {
                // Entries are appended to the existing lists, so a second call adds to the
                // references rather than replacing them. The strongest loaded beacon becomes
                // beacons.get(0), the anchor candidate in matchBeacons.
                beacons.add(value.beacon);
                beaconRssi.add(value.rssi);
                maxRssi = value.rssi;
            } // add others only if fit into window
            else if (maxRssi - value.rssi < 20 || beaconRssi.size() < 50) {
                beacons.add(value.beacon);
                beaconRssi.add(value.rssi);
            }
            ++distanceIndex;
        }
        // The float offset is widened to double. Example: base -30 and offset 5 give rssiBase -35.
        rssiBase = newRssiBase - newRssiOffset;
        rssiOffset = newRssiOffset;
        isReliable = newIsReliable;
        return this;
    }

    /**
     * Fills the target with the fingerprints of the given estimators and their average signal strengths,
     * then collects this estimator's missing fingerprints
     *
     * @param  target a <code>LocationEstimator</code> target
     * @param  estimates <code>List</code> of estimators whose signal strengths are averaged
     * @param  newRssiBase <code>double</code> base value
     * @param  newRssiOffset <code>float</code> offset value
     * @param  newIsReliable <code>boolean</code> reliability flag
     * @return the target
     */
    LocationEstimator mergeFrom(LocationEstimator target, List<LocationEstimator> estimates, double newRssiBase, float newRssiOffset, boolean newIsReliable) {
        List<WeightedFingerprint> weightedFingerprints = new ArrayList<WeightedFingerprint>();
        // Union of all the estimators' keys; duplicates collapse under ApKey's equals and
        // hashCode. HashSet order is unspecified, and the sort below orders by average, leaving
        // ties in set order.
        Set<ApKey> uniqueFingerprints = new HashSet<ApKey>();
        for (LocationEstimator estimate : estimates) {
            uniqueFingerprints.addAll(estimate.fingerprints);
        }
        List<ApKey> orderedFingerprints = new ArrayList<ApKey>(uniqueFingerprints);

        int size = orderedFingerprints.size();
        // For each key, averages its strength over the estimators that hold it, using the first
        // entry in each that matches by ssid and bssid. Example: -60 in one, -70 in another and
        // absent in a third gives -65.
        for (int iteration = 0; iteration < size; ++iteration) {
            double totalRssi = 0.0;
            int weightCount = 0;
            for (LocationEstimator estimate : estimates) {
                int estimateIndex = 0;
                for (ApKey fingerprint : estimate.fingerprints) {
                    if (orderedFingerprints.get(iteration).ssid.equals(fingerprint.ssid) && orderedFingerprints.get(iteration).bssid == fingerprint.bssid) {
                        totalRssi = totalRssi + estimate.fingerprintRssi.get(estimateIndex);
                        ++weightCount;
                        break;
                    }
                    ++estimateIndex;
                }
            }
            // weightCount is 0 only when no estimator holds the key under this comparison. Such a
            // key is skipped instead of producing 0/0.
            if (weightCount != 0) {
                weightedFingerprints.add(new WeightedFingerprint(this, orderedFingerprints.get(iteration), totalRssi / weightCount));
            }
        }
        // WeightedFingerprint sorts by descending average, so the target's list starts with its
        // strongest key. That is the key matchFingerprints requires among the first three scanned
        // keys.
        Collections.sort(weightedFingerprints);
        for (WeightedFingerprint weightedFingerprint : weightedFingerprints) {
            // Appended to the target's existing lists, keeping fingerprints and fingerprintRssi
            // parallel.
            target.fingerprints.add(weightedFingerprint.fingerprint);
            target.fingerprintRssi.add(weightedFingerprint.averageRssi);
        }
        target.rssiBase = newRssiBase - newRssiOffset;
        target.rssiOffset = newRssiOffset;
        target.isReliable = newIsReliable;
        // extendTracks reads the target's merged lists but writes this estimator's tracked lists.
        // It returns true only when at least two known access points were found.
        boolean extendTracks = extendTracks(target.fingerprints, target.fingerprintRssi);
        int fingerprintIndex = 0;
        // Collects this estimator's own keys, not the target's, whose bssid matches no mac in
        // locationManager.magicNodeList, along with their strengths. fingerprintIndex keeps
        // fingerprintRssi in step, and the inner loop scans the whole list even after a hit.
        for (ApKey fingerprint : this.fingerprints) {
            boolean hasFingerprint = false;
            Iterator iterator = locationManager.magicNodeList.iterator();
            while (iterator.hasNext()) {
                ApBeacon apBeacon = (ApBeacon) iterator.next();
                if (fingerprint.bssid == ApKey.bssidToLong(apBeacon.mac)) {
                    hasFingerprint = true;
                }
            }
            if (!hasFingerprint) {
                missingFingerprints.add(fingerprint);
                missingRssi.add(this.fingerprintRssi.get(fingerprintIndex));
            }
            ++fingerprintIndex;
        }
        // When tracks were added, every tracked entry of this estimator, including any from
        // earlier calls, is also appended to the missing lists, so matchMissingFingerprints
        // compares them too.
        if (extendTracks) {
            for (int trackIndex = 0; trackIndex < trackedFingerprints.size(); ++trackIndex) {
                missingFingerprints.add(trackedFingerprints.get(trackIndex));
                missingRssi.add(trackedRssi.get(trackIndex));
            }
        }
        return target;
    }

    /**
     * Groups fingerprints by known access point and adds tracked fingerprints around the peak levels of the strongest ones
     *
     * @param  fingerprint a <code>List</code> of fingerprints
     * @param  fingerprintRssi <code>List</code> of the signal strengths of fingerprints
     * @return whether more than one known access point was found
     */
    boolean extendTracks(List<ApKey> fingerprint, List<Double> fingerprintRssi) {
        // One ApSignal per known access point, in the order its first key appears in the given
        // list.
        List<ApSignal> apSignalList = new ArrayList<ApSignal>();
        boolean isLocked = false;
        ApSignal apSignal = null;
        Iterator iterator = apSignalList.iterator();
        while(iterator.hasNext()) {
            ((ApSignal)iterator.next()).reset();
        }
        int index = 0;
        // A key whose bssid matches no known access point adds no reading. fingerprintRssi must be
        // parallel to the key list.
        for (ApKey apKey : fingerprint) {
            iterator = apSignalList.iterator();
            // Looks first for an ApSignal already created for this bssid. On a hit, the break
            // leaves apSignal pointing at it.
            while(iterator.hasNext() && (apSignal = (ApSignal)iterator.next()) != null) {
                if(apKey.bssid == ApKey.bssidToLong(apSignal.getMac())) {
                    isLocked = true;
                    break;
                }
            }
            // Otherwise creates an ApSignal from the matching entry of
            // locationManager.magicNodeList and keeps it for later keys of the same bssid.
            if(!isLocked) {
                iterator = locationManager.magicNodeList.iterator();
                while(iterator.hasNext()) {
                    ApBeacon magicBeacon = (ApBeacon)iterator.next();
                    if(apKey.bssid == ApKey.bssidToLong(magicBeacon.mac)) {
                        apSignal = new ApSignal(magicBeacon);
                        apSignalList.add(apSignal);
                        isLocked = true;
                        break;
                    }
                }
            }
            // Records this key's strength and ssid on its access point. isLocked is cleared so the
            // next key starts unmatched.
            if(isLocked) {
                apSignal.addReading(fingerprintRssi.get(index), apKey.ssid);
                apSignal.locked = true;
                isLocked = false;
            }
            ++index;
        }
        boolean hasLocked = false;

        // Tracks are built only with at least two known access points. Otherwise nothing is added
        // and false is returned.
        if(apSignalList.size() > 1) {
            int firstAp = 0;
            int secondAp = 1;
            // Picks the two highest power values, starting from indices 0 and 1. A new best pushes
            // the old best to second, and ties keep the earlier index. Example: powers 5, 9, 7
            // give first 1 and second 2.
            for(int apIndex = 1; apIndex < apSignalList.size(); ++apIndex) {
                if(apSignalList.get(apIndex).power > apSignalList.get(firstAp).power) {
                    secondAp = firstAp;
                    firstAp = apIndex;
                }
                else if(apSignalList.get(apIndex).power > apSignalList.get(secondAp).power) {
                    secondAp = apIndex;
                }
             }
            int firstPeak = 0;
            int secondPeak = 0;
            // A peak is the first of levels[0..6] holding the highest value; later equal values do
            // not move it. A peak on the first or last level is moved one inward, so the three
            // levels around it stay inside levels[0..6].
            for(int levelsIndex = 0; levelsIndex < 7; ++levelsIndex) {
                // Both chosen signals must have at least seven entries in levels.
                if(apSignalList.get(firstAp).levels[levelsIndex] > apSignalList.get(firstAp).levels[firstPeak]) {
                    firstPeak = levelsIndex;
                }
                if(apSignalList.get(secondAp).levels[levelsIndex] > apSignalList.get(secondAp).levels[secondPeak]) {
                    secondPeak = levelsIndex;
                }
            }
            // Example: a peak at 0 becomes 1, a peak at 6 becomes 5, and a peak at 3 stays 3.
            firstPeak = Math.min(Math.max(firstPeak, 1), 5);
            secondPeak = Math.min(Math.max(secondPeak, 1), 5);
            // Adds three entries for the strongest access point, then three for the second.
            for(int apSignalIndex = 0; apSignalIndex < 2; ++apSignalIndex) {
                if(apSignalIndex == 0) {
                    long bssid = ApKey.bssidToLong(apSignalList.get(firstAp).getMac());
                    // Each tracked key keeps the access point's bssid and uses a 1-based level
                    // number as its ssid. Example: peak 3 gives labels "3", "4" and "5" with
                    // levels[2], levels[3] and levels[4].
                    trackedFingerprints.add(new ApKey(bssid, Integer.toString(firstPeak)));
                    trackedRssi.add(apSignalList.get(firstAp).levels[firstPeak - 1]);
                    trackedFingerprints.add(new ApKey(bssid, Integer.toString(firstPeak + 1)));
                    trackedRssi.add(apSignalList.get(firstAp).levels[firstPeak]);
                    trackedFingerprints.add(new ApKey(bssid, Integer.toString(firstPeak + 2)));
                    trackedRssi.add(apSignalList.get(firstAp).levels[firstPeak + 1]);
                }
                if(apSignalIndex == 1) {
                    long bssid = ApKey.bssidToLong(apSignalList.get(secondAp).getMac());
                    trackedFingerprints.add(new ApKey(bssid, Integer.toString(secondPeak)));
                    trackedRssi.add(apSignalList.get(secondAp).levels[secondPeak - 1]);
                    trackedFingerprints.add(new ApKey(bssid, Integer.toString(secondPeak + 1)));
                    trackedRssi.add(apSignalList.get(secondAp).levels[secondPeak]);
                    trackedFingerprints.add(new ApKey(bssid, Integer.toString(secondPeak + 2)));
                    trackedRssi.add(apSignalList.get(secondAp).levels[secondPeak + 1]);
                }
            }
            // Six tracked entries were added, and the caller uses true to copy them into the
            // missing lists.
            hasLocked = true;
        }
        return hasLocked;
    }
}
