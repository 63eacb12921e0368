/*
 * Scores every node of the matching fingerprint groups on the active floor and keeps the estimates
 * sorted. It then screens the top few against the current position, heading and searchRadius, and
 * reports the candidate with the least squared distance to the others. The state, searchRadius,
 * miss counter and lock flags are fields shared by locateTracking and locateByAccessPoints, so
 * calls to either method drive one machine. The chosen estimate is also written into the manager's
 * estimateLat, estimateLon and geoNodeList. The accuracy left by the last locate call filters the
 * two cluster finders.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Turns matched fingerprint estimates into one position through a per-call state machine. States
 * up to stableLimit acquire a first fix, and higher states track within searchRadius of the
 * current position. Every locate call ends with state++, so setting state to -1 restarts
 * acquisition at 0 on the next call.
 */
class FingerprintLocator {

    final static int TYPE_A = 1;
    final static int TYPE_B = 2;
    final static int TYPE_C = 3;

    private final static String TAG = "RSSLocationDetermine";
    /**
     * Values 0 to stableLimit are acquisition and stableLimit+1 resets the orientation tracker.
     * From stableLimit+2 on, the value keeps rising by one per tracked call, and no higher value
     * has its own meaning.
     */
    private int state = 0;
    /**
     * This is static and not final, so a change affects every instance and shifts every state
     * number below it. requestReset still jumps to the literal state 5.
     */
    static int stableLimit = 3;
    private static int defaultStableCount = 5;
    /**
     * Read only once, to initialise largeRadius when the class loads.
     */
    private static int defaultLargeRadius = 10;
    /**
     * The tracking window in meters when triPositioner is not running, and the fallback radius
     * after misses.
     */
    static int smallRadius = 5;
    static int resetLimit = 5;
    private double angleReference;
    /**
     * Set when acquisition finds a lock, and cleared at stableLimit in the same call, where it
     * selects the tracking radius.
     */
    private boolean locked = false;
    private boolean active = false;
    /**
     * True after one or more tracking misses. The next accepted fix uses it to restore
     * searchRadius and clear counter.
     */
    private boolean pending = false;
    static int largeRadius = defaultLargeRadius;
    /**
     * Copied from largeRadius when the instance is built. Later changes to largeRadius take effect
     * only where searchRadius is reassigned.
     */
    private double searchRadius = largeRadius;
    /**
     * Consecutive tracking misses since the last accepted fix or restart.
     */
    private int counter = 0;
    private List<LocationEstimator> cachedPath = null;
    /**
     * Source of floor data, sensor flags and the current position. It also receives estimateLat,
     * estimateLon, geoNodeList and nearestCluster.
     */
    SAILSLocationManager beaconManager;
    PointClusterer clusterer;
    /**
     * Reported as result.accuracy while tracking when no finer value applies. lowFusion replaces
     * it until triPositioner has a line, and only locateTracking reads these two.
     */
    static double defaultFusion = 40.0;
    static double lowFusion = 3.0;
    /**
     * Spread of the last accepted candidates in meters: the RMS distance to the chosen one for two
     * or more, 0 for exactly one (tracking methods only) and 10000 when none were accepted.
     */
    private double accuracy;
    private boolean resetRequested = false;
    /**
     * The fingerprint group holding the last reported estimate. Calls that report nothing leave it
     * unchanged.
     */
    List<LocationEstimator> lastPath = null;

    /**
     * The next locate call starts acquisition again from state 0.
     */
    void resetState() {
        // Unlike requestReset, this leaves searchRadius, counter, pending and the lock flags as
        // they are.
        state = 0;
    }

    /**
     * Read at the start of the next locate call, which jumps straight to state 5. That skips the
     * orientation tracker reset done at state 4.
     */
    void requestReset() {
        resetRequested = true;
    }



    /**
     * Every locate and find method dereferences beaconManager, so it must not be null.
     */
    FingerprintLocator(final SAILSLocationManager beaconManager) {
        this.beaconManager = beaconManager;
    }

    double getSearchRadius() {
        return searchRadius;
    }

    double getAccuracy() {
        return accuracy;
    }

    int getState() {
        return state;
    }

    /**
     * Intersects the two heading lines through the sources of A and B, then measures how far the
     * crossing moves when each heading is widened by its error.
     */
    Candidate computeIntersection(final ApSignal A, final double errorA, final ApSignal B,
                                  final double errorB) {
        double m1, m2, xi, yi, b1, m1n, m2n, b1n, xn, yn, m1l, m2l, b1l, xl, yl, m1r, m2r, b1r, xr, yr;
        double m1s, m2s, b1s, xs, ys;
        double maxdistance;

        // Heading counts clockwise from +Y, so 90 minus heading gives the math angle. For example,
        // heading 30 with offset 0 gives angle 60 and slope tan 60 ≈ 1.732.
        m1 = Math.tan((90 - A.theta - A.offset) / 180.0 * Math.PI);
        m2 = Math.tan((90 - B.theta - B.offset) / 180.0 * Math.PI);
        // Each heading becomes a line y = m·x + b, with longitude as x and latitude as y. b1 makes
        // A's line pass through A's source.
        b1 = A.info.lat - m1 * A.info.lon;
        // Equal slopes (parallel headings) divide by zero and give an infinite or NaN point.
        xi = (B.info.lat - m2 * B.info.lon - b1) / (m1 - m2);
        // For example, A at (0, 0) with heading 45 gives m1 = 1 and b1 = 0, and B at lon 2, lat 0
        // with heading 315 gives m2 = -1. Then xi = (2 − 0) / (1 + 1) = 1 and yi = 1.
        yi = xi * m1 + b1;

        // The four blocks below take the heading combinations (-a,+b), (+a,+b), (+a,-b) and
        // (-a,-b). The n/r and l/s pairs are therefore opposite corners.
        m1n = Math.tan((90 - A.theta - errorA - A.offset) / 180.0 * Math.PI);
        m2n = Math.tan((90 - B.theta + errorB - B.offset) / 180.0 * Math.PI);
        b1n = A.info.lat - m1n * A.info.lon;
        xn = (B.info.lat - m2n * B.info.lon - b1n) / (m1n - m2n);
        yn = xn * m1n + b1n;

        // Errors of 0 make all four widened crossings coincide with (xi, yi). The unwidened
        // crossing itself never enters the spread.
        m1l = Math.tan((90 - A.theta + errorA - A.offset) / 180.0 * Math.PI);
        m2l = Math.tan((90 - B.theta + errorB - B.offset) / 180.0 * Math.PI);
        b1l = A.info.lat - m1l * A.info.lon;
        xl = (B.info.lat - m2l * B.info.lon - b1l) / (m1l - m2l);
        yl = xl * m1l + b1l;

        m1r = Math.tan((90 - A.theta + errorA - A.offset) / 180.0 * Math.PI);
        m2r = Math.tan((90 - B.theta - errorB - B.offset) / 180.0 * Math.PI);
        b1r = A.info.lat - m1r * A.info.lon;
        xr = (B.info.lat - m2r * B.info.lon - b1r) / (m1r - m2r);
        yr = xr * m1r + b1r;

        m1s = Math.tan((90 - A.theta - errorA - A.offset) / 180.0 * Math.PI);
        m2s = Math.tan((90 - B.theta - errorB - B.offset) / 180.0 * Math.PI);
        b1s = A.info.lat - m1s * A.info.lon;
        xs = (B.info.lat - m2s * B.info.lon - b1s) / (m1s - m2s);
        ys = xs * m1s + b1s;

        // spread of the intersection: the larger diagonal of the error quadrilateral
        maxdistance = Math.max(beaconManager.distanceMeters(xn, yn, xr, yr),
                beaconManager.distanceMeters(xl, yl, xs, ys));
        // Weight is the product of both accuracies over 10000. For example, 80 and 50 give 0.4.
        return new Candidate(this, A, B, xi, yi, maxdistance, A.accuracy * B.accuracy / 10000.0);
    }

    /**
     * Picks the most central of the best ten estimates. No heading, radius or state filtering is
     * applied. The state field is not changed.
     */
    LocationResult locateSimple(final List<Beacon> beacons,
                                final List<Double> oldRssis) {

        int i, n;
        double estimateLat = 0, estimateLon = 0;
        Iterator<LocationEstimator> iterator;
        List<Estimate> beaconList = new ArrayList<Estimate>();
        List<Estimate> candidateFinal = new ArrayList<Estimate>();

        // All nodes of a matched group are scored before any is dropped, so the cost grows with
        // the total node count of those groups.
        for (List<LocationEstimator> estNodesList : this.beaconManager.activeFloor.fingerprintWays) {
            // Only groups whose first node has sampleCount 1 are matched. An empty group would
            // throw here.
            if (estNodesList.get(0).sampleCount == 1) {
                iterator = estNodesList.iterator();
                while (iterator.hasNext()) {
                    LocationEstimator node = iterator.next();
                    Estimate estimate = node.matchBeacons(beacons, oldRssis);
                    // An error of Double.MAX_VALUE means the node did not match and is dropped.
                    if (estimate.error != Double.MAX_VALUE) {
                        // locateSimple never reads these back. The tracking methods copy them into
                        // result.node and lastPath.
                        estimate.neighbors = estNodesList;
                        estimate.parent = node;
                        // Keeps beaconList sorted by Estimate's own ordering. An estimate that
                        // compares equal to one already present is not added.
                        if ((n = Collections.binarySearch(beaconList, estimate)) < 0) {
                            // -n - 1 turns a negative binarySearch result back into the insertion
                            // point. For example, n = -3 inserts at index 2.
                            beaconList.add(-n - 1, estimate);
                        }
                    }
                }
            }
        }
        i = 0;
        Iterator<Estimate> beaconIter;
        // Copies at most the first ten estimates in sorted order.
        for (beaconIter = beaconList.iterator(); beaconIter.hasNext(); i++) {
                beaconIter.next();
                // The break comes after next(), so the loop also ends when fewer than ten remain.
                // For example, seven estimates are all copied.
                if (i == 10) {
                    break;
                }
                candidateFinal.add(beaconList.get(i));
        }
        LocationResult result = new LocationResult();
        result.accuracy = 3000;
        // This writes the shared field, so even a simple call changes the z filter used by the two
        // cluster finders.
        this.accuracy = 10000;

        if (!candidateFinal.isEmpty()) {
            double minDist = 10000;
            double stdDev = 0;
            int minIdx = 0;

            if (candidateFinal.size() >= 2) {
                // Chooses the candidate with the least sum of squared distances to all the others.
                // For example, sums of 8, 5 and 9 pick index 1.
                for (int k = 0; k < candidateFinal.size(); k++) {
                    double candLat = candidateFinal.get(k).lat;
                    double candLon = candidateFinal.get(k).lon;
                    // Iterate over all candidates
                    for (Estimate currCand : candidateFinal) {
                        // The inner loop includes candidate k itself along with every other
                        // candidate.
                        stdDev += Math.pow(this.beaconManager.distanceMeters(candLat, candLon,
                                currCand.lat, currCand.lon), 2);
                    }
                    // Find point with min standard deviation
                    if (stdDev < minDist) {
                        minDist = stdDev;
                        minIdx = k;
                    }
                    // Reset for each k, so every candidate gets its own sum.
                    stdDev = 0;
                }

                // Find standard deviations
                minDist = Math.sqrt(minDist/(candidateFinal.size()-1));
                // This is the RMS distance from the chosen point, with 5 over n-1=2 giving about
                // 1.58. If no sum falls below 10000, index 0 is kept and 10000 is used. A single
                // candidate leaves accuracy at 10000.
                this.accuracy = minDist;
                // A chosen estimate with count 0 leaves the result at (0, 0).
                if (candidateFinal.get(minIdx).count != 0) {
                    estimateLat = candidateFinal.get(minIdx).lat;
                    estimateLon = candidateFinal.get(minIdx).lon;
                }
            } else if (candidateFinal.size() == 1) {
                // A single candidate is taken without checking its count, unlike the winner of the
                // medoid branch.
                estimateLat = candidateFinal.get(0).lat;
                estimateLon = candidateFinal.get(0).lon;
            }

        }
        // The returned accuracy is 0.5 whatever was found. With no candidates, lat and lon stay 0.
        result.accuracy = 0.5;
        result.lat = estimateLat;
        result.lon = estimateLon;
        return result;
    }

    /**
     * Same matching as locateSimple, but filtered and gated by the state machine. Besides the
     * result, this updates geoNodeList, estimateLat/estimateLon, lastPath, searchRadius and the reset of the
     * filter and tracker.
     */
    LocationResult locateTracking(final List<Beacon> beacons,
                                  final List<Double> oldRssis) {
        int i, n;

        boolean hasResult = false;

        double estimateLat = 0,estimateLon=0;
        Iterator<LocationEstimator> iterator;
        List<Estimate> beaconList = new ArrayList<Estimate>();
        List<Estimate> candidateFinal = new ArrayList<Estimate>();

        // Same matching pass as locateSimple, scored with matchBeacons on the same two lists for
        // every node.
        for (List<LocationEstimator> estNodesList : this.beaconManager.activeFloor.fingerprintWays) {
            if (estNodesList.get(0).sampleCount == 1) {
                iterator = estNodesList.iterator();
                while (iterator.hasNext()) {
                    LocationEstimator node = iterator.next();
                    Estimate estimate = node.matchBeacons(beacons, oldRssis);
                    if (estimate.error != Double.MAX_VALUE) {
                        estimate.neighbors = estNodesList;
                        estimate.parent = node;
                        if ((n = Collections.binarySearch(beaconList, estimate)) < 0) {
                            beaconList.add(-n - 1, estimate);
                        }
                    }
                }
            }
        }
        // Rebuilt each call with only the candidates accepted below.
        beaconManager.geoNodeList.clear();
        List<LocationEstimator> neighborGroup=null;
        i = 0;
        // A requested reset resumes tracking at state 5 with the wide radius.
        if (resetRequested) {
            state = 5;
            searchRadius = largeRadius;
            resetRequested = false;
        }
        // With a compass or a valid position and a known current X, acquisition is skipped on
        // every call. Each such call re-enters tracking at state 5 with the wide radius.
        if (beaconManager.compassReady || beaconManager.positionValid) {
            // A NaN current X leaves state untouched, so acquisition runs as usual.
            if(!Double.isNaN(beaconManager.getCurrentX())) {
                state = 5;
                searchRadius = largeRadius;
            }
        }
        Iterator<Estimate> beaconIter;
        // Estimates are taken in sorted order, so the early break keeps only the highest-ranked
        // ones.
        for (beaconIter = beaconList.iterator(); beaconIter.hasNext();) {
            final Estimate candidate = beaconIter.next();
            // An angle of 180 makes angleLimit cos(180°) = -1, so any finite dot passes the
            // heading test.
            angleReference = 180;
            // The cosine of the angle between the bearing to the candidate and the gyro heading: 1
            // straight ahead, -1 straight behind. For example, bearing 100 with heading 40 gives
            // cos 60 = 0.5. getCurrentX is passed where a latitude goes, as in every call here.
            final double dot = Math.cos((SAILSLocationManager.bearing(beaconManager.getCurrentX(),
                    beaconManager.getCurrentY(), candidate.lat, candidate.lon) - beaconManager.getGyroAngle()) / 180.0 * Math.PI);
            final double angleLimit = Math.cos(angleReference / 180.0 * Math.PI);
            final double distance = beaconManager.distanceMeters(beaconManager
                    .getCurrentX(), beaconManager.getCurrentY(),
                    candidate.lat, candidate.lon);
            // During acquisition every inspected estimate is accepted, with no distance test.
            if (state <= stableLimit) {
                // geoNodeList ends up holding exactly the accepted candidates, in sorted order.
                beaconManager.geoNodeList.add(new SAILS.GeoNode(candidate.lat, candidate.lon));
                candidateFinal.add(candidate);
            } else if (state > stableLimit) {
                // This reads as (heading ok and in range) or (flag 512 and in range). With flag
                // 512 only the distance (0.1 m, searchRadius] counts.
                if (((dot >= angleLimit) && ( distance > 0.1
                        && distance <= searchRadius) || (beaconManager
                        .hasModeFlag(SAILS.WITHOUT_FOLLOW_HEADING)
                        && distance > 0.1 && distance <= searchRadius))) {
                    // For example, with searchRadius 5, a candidate 4 m away is accepted, but ones
                    // 6 m or 0.05 m away are not.
                    beaconManager.geoNodeList.add(new SAILS.GeoNode(candidate.lat, candidate.lon));
                    candidateFinal.add(candidate);
                }
            }
            i++;
            // i counts estimates inspected, not accepted. Only the top 5 (10 with flag 512) are
            // ever considered, even if all are rejected.
            if (beaconManager.hasModeFlag(SAILS.WITHOUT_FOLLOW_HEADING) ? i == 10 : i == 5) {
                break;
            }
        }
        LocationResult result = new LocationResult();
        result.accuracy = 3000;
        // 10000 stays when nothing is accepted. It fails every threshold below.
        accuracy = 10000;

        LocationEstimator group = null;
        if (!candidateFinal.isEmpty()) {
            double minDist = 10000;
            double stdDev = 0;
            double meanX=0, meanY=0;
            int minIdx = 0;

            // Same medoid choice and RMS accuracy as in locateSimple.
            if (candidateFinal.size() >= 2) {
                for (int k = 0; k < candidateFinal.size(); k++) {
                    double candLat = candidateFinal.get(k).lat;
                    double candLon = candidateFinal.get(k).lon;
                    // Iterate over all candidates
                    for (Estimate currCand : candidateFinal) {
                        stdDev += Math.pow(this.beaconManager.distanceMeters(candLat, candLon,
                                currCand.lat, currCand.lon), 2);
                    }
                    // Find point with min standard deviation
                    if (stdDev < minDist) {
                        minDist = stdDev;
                        minIdx = k;
                    }
                    stdDev = 0;
                }

                for (Estimate currCand : candidateFinal) {
                    meanX += currCand.lat;
                    meanY += currCand.lon;
                }

                meanX = meanX/candidateFinal.size();
                meanY = meanY/candidateFinal.size();
                for (Estimate currCand : candidateFinal) {
                    stdDev += Math.pow(this.beaconManager.distanceMeters(meanX, meanY,
                            currCand.lat, currCand.lon), 2);
                }

                stdDev = Math.sqrt(stdDev / candidateFinal.size());

                // Find standard deviations
                minDist = Math.sqrt(minDist / (candidateFinal.size() - 1));
                // For example, two candidates 4 m apart each sum to 16, so accuracy is sqrt(16 /
                // 1) = 4. That is enough to lock in states 1 to 3.
                accuracy = minDist;
                // A winner with count 0 leaves hasResult false even though accuracy was set, so
                // the call is treated as having no fix.
                if (candidateFinal.get(minIdx).count != 0) {
                    estimateLat = candidateFinal.get(minIdx).lat;
                    estimateLon = candidateFinal.get(minIdx).lon;
                    // Written before any state test, so a fix that is rejected below still updates
                    // the manager's estimate.
                    beaconManager.estimateLat = estimateLat;
                    beaconManager.estimateLon = estimateLon;
                    group = candidateFinal.get(minIdx).parent;
                    neighborGroup = candidateFinal.get(minIdx).neighbors;
                    hasResult = true;
                }
            } else if (candidateFinal.size() == 1) {
                estimateLat = candidateFinal.get(0).lat;
                estimateLon = candidateFinal.get(0).lon;
                beaconManager.estimateLat = estimateLat;
                beaconManager.estimateLon = estimateLon;
                group = candidateFinal.get(0).parent;
                neighborGroup = candidateFinal.get(0).neighbors;
                // One candidate gives accuracy 0 here, unlike locateSimple, so it passes the <
                // 1000 and < 10 tests below.
                accuracy = 0;
                hasResult = true;
            }

        }
        System.currentTimeMillis();
        // Acquisition and tracking are separate ifs on the same state. A call that locks at
        // stableLimit runs only the first block, and tracking starts with the next call.
        if (state <= stableLimit) {
            // State 0 takes the first fix below 1000, resets both filters and moves on to state 1.
            if (state == 0) {
                // Whether or not a fix is found, state 0 goes on to 1 at the closing increment,
                // because nothing here reassigns it. Only this state takes a fix as loose as 500.
                if (hasResult && accuracy < 1000) {
                    result.accuracy = 0.5;
                    result.lat = estimateLat;
                    result.lon = estimateLon;
                    result.node = group;
                    lastPath = neighborGroup;
                    beaconManager.positionFilter.reset();
                    beaconManager.orientationTracker.reset();
                    active = true;
                }
            } else if (hasResult && (accuracy < 10 || beaconManager
                    .hasModeFlag(SAILS.WITHOUT_FOLLOW_HEADING))) {
                // In states 1 to 3, a fix below 10 (or any fix with flag 512) locks. Jumping to
                // stableLimit makes this call end acquisition.
                result.accuracy = 1;
                // The locking fix reports accuracy 1, against 0.5 for the state-0 fix and fusion
                // values while tracking.
                result.lat = estimateLat;
                result.lon = estimateLon;
                result.node = group;
                lastPath = neighborGroup;
                // With compass or position data present, the tracker keeps its state through the
                // lock.
                if (!beaconManager.compassReady
                        && !beaconManager.positionValid) {
                    beaconManager.orientationTracker.reset();
                }
                // Only a lock found at state 1 resets the position filter again. Locks at 2 or 3
                // keep it.
                if (state == 1) {
                    beaconManager.positionFilter.reset();
                }
                locked = true;
                state = stableLimit;
            } else if (!locked) {
                // Reached when no lock was found, so the orientation tracker is reset on each such
                // acquisition call.
                beaconManager.orientationTracker.reset();
            }
            // At stableLimit a lock sets the tracking radius, wide only while triPositioner runs.
            // Without a lock, acquisition restarts.
            if (state == stableLimit) {
                if (locked) {
                    // With the defaults, the radius becomes 10 when triPositioner is running and 5
                    // when it is not.
                    searchRadius = largeRadius;
                    if (!beaconManager.triPositioner.isRunning())
                        searchRadius = smallRadius;

                    // Cleared so the next acquisition pass starts unlocked.
                    locked = false;
                } else {
                    // After state++ this becomes 0, so acquisition starts over.
                    state = -1;
                    active = false;
                }
            }
        }
        // Tracking. State 4 resets the orientation tracker.
        if (state > stableLimit) {
            // With the defaults this is state 4, reached on the call after a lock.
            if (state == stableLimit + 1)
                beaconManager.orientationTracker.reset();
            // Held at state 5 until the tracker is ready. Dropping to 4 after the reset check
            // avoids resetting it again.
            if (state == stableLimit + 2
                    && !beaconManager.orientationTracker.isReady())
                state = stableLimit + 1;

            // With both sensors, accept under 2 × searchRadius. Without one of them, or while the
            // tracker searches, accept under 10. A result that fails both tests takes neither
            // branch: it returns accuracy 3000 at (0, 0) and leaves counter and radius unchanged.
            if (hasResult
                    && (((beaconManager.hasGyroscope && beaconManager.hasMagnetometer) && accuracy < 2 * searchRadius)
                    || ((!beaconManager.hasGyroscope || !beaconManager.hasMagnetometer)|| beaconManager.orientationTracker.searching)
                    && 10 > accuracy)) {
                // For example, with searchRadius 10, both sensors and no search, accuracy 15 is
                // accepted. Without a gyroscope it would need to be under 10.
                if (beaconManager.hasMagnetometer && beaconManager.hasGyroscope) {
                    if (!beaconManager.orientationTracker.searching) {
                        // Here result.accuracy carries a fusion value, not a spread. It is low
                        // until triPositioner has seen a segment and has a line.
                        if (!beaconManager.triPositioner.segmentSeen)
                            result.accuracy = lowFusion;
                        else if (!beaconManager.triPositioner.hasLine)
                            result.accuracy = lowFusion;
                        else
                            result.accuracy = defaultFusion;
                        // only the first region containing the current position counts
                        for (final LocationRegion region : beaconManager.currentFloor.zoneRegions) {
                            // The region test uses the current position, not the new estimate. An
                            // errorDistance of 0 keeps the value chosen above.
                            if (region.isInRegion(beaconManager.getCurrentX(),
                                    beaconManager.getCurrentY())) {
                                if (region.errorDistance != 0) {
                                    result.accuracy = region.errorDistance;
                                }
                                break;
                            }
                        }
                    } else {
                        // While the tracker is searching, region overrides are skipped.
                        result.accuracy = defaultFusion;
                    }
                } else {
                    result.accuracy = defaultFusion;
                }
                // The reported point is the chosen estimate as is, with no blending with the
                // current position here.
                result.lat = estimateLat;
                result.lon = estimateLon;
                result.node = group;
                lastPath = neighborGroup;
                // The first fix after one or more misses restores the radius and clears the miss
                // count.
                if (pending) {
                    // For example, after two misses grew searchRadius from 5 to 7, a fix with both
                    // sensors, no search, the heading flag off and triPositioner running restores
                    // 10. Any other case restores 5.
                    if (beaconManager.hasMagnetometer
                            && beaconManager.hasGyroscope
                            && !beaconManager.orientationTracker.searching
                            && !beaconManager
                            .hasModeFlag(SAILS.WITHOUT_FOLLOW_HEADING)
                            && beaconManager.triPositioner.isRunning()) {
                        searchRadius = largeRadius;
                    } else {
                        searchRadius = smallRadius;
                    }
                    counter = 0;
                    pending = false;
                }
            } else if (!hasResult) {
                // Each miss widens the window by 1 m. For example, 5 grows to 8 after three
                // misses.
                pending = true;
                counter++;
                searchRadius += 1;
                // The sixth consecutive miss (counter 6 > resetLimit 5) restarts acquisition.
                if (counter > resetLimit) {
                    counter = 0;
                    // Same rule as the recovery above, except that triPositioner need not be
                    // running.
                    if (beaconManager.hasMagnetometer
                            && beaconManager.hasGyroscope
                            && !beaconManager
                            .hasModeFlag(SAILS.WITHOUT_FOLLOW_HEADING)
                            && !beaconManager.orientationTracker.searching)
                        searchRadius = largeRadius;
                    else
                        searchRadius = smallRadius;
                    pending = false;
                    // The restart clears neither lastPath nor the manager's estimate.
                    state = -1;
                    active = false;
                }
                // A miss reports the current position with accuracy 3000.
                result.accuracy = 3000;
                result.lat = beaconManager.getCurrentX();
                result.lon = beaconManager.getCurrentY();
            }
        }
        // Must stay last: every -1 and stableLimit assignment above relies on this increment.
        state++;

        return result;
    }

    /**
     * Mirrors locateTracking for access point fingerprints. Flag 512 only widens inspection to ten
     * estimates, and compass readiness does not skip acquisition.
     */
    LocationResult locateByAccessPoints(final List<ApKey> macs,
                                        final List<Double> rssis) {

        int i, n;
        boolean hasResult = false;

        double estimateLat = 0,estimateLon=0;
        Iterator<LocationEstimator> iterator;
        List<Estimate> beaconList = new ArrayList<Estimate>();
        List<Estimate> candidateFinal = new ArrayList<Estimate>();

        // Same pass as locateTracking, but nodes are scored with matchWeightedFingerprints on the
        // access point keys and RSSIs. Groups starting with sampleCount 1 go to the beacon methods
        // and those with 0 come here.
        for (List<LocationEstimator> estNodesList : beaconManager.activeFloor.fingerprintWays) {
            // Only groups whose first node has sampleCount 0 are matched here.
            if (estNodesList.get(0).sampleCount == 0) {
                iterator = estNodesList.iterator();
                while (iterator.hasNext()) {
                    LocationEstimator node = iterator.next();
                    Estimate estimate = node.matchWeightedFingerprints(macs,
                            rssis);
                    if (estimate.error != Double.MAX_VALUE
                            ) {
                        estimate.neighbors = estNodesList;
                        estimate.parent = node;
                        if ((n = Collections.binarySearch(beaconList, estimate)) < 0) {
                            beaconList.add(-n - 1, estimate);
                        }
                    }
                }
            }
        }
        // Cleared here too, so geoNodeList always reflects whichever locate method ran last.
        beaconManager.geoNodeList.clear();
        List<LocationEstimator> neighborGroup=null;

        i = 0;
        // Unlike locateTracking, a reset leaves searchRadius unchanged.
        if (resetRequested == true) {
            // For example, after three misses grew the window from 5 to 8, a reset resumes
            // tracking with 8.
            state = 5;
            resetRequested = false;
        }
        Iterator<Estimate> beaconIter;
        for (beaconIter = beaconList.iterator(); beaconIter.hasNext();) {
            final Estimate candidate = beaconIter.next();
            angleReference = 180;
            final double dot = Math.cos((SAILSLocationManager.bearing(beaconManager.getCurrentX(),
                    beaconManager.getCurrentY(), candidate.lat, candidate.lon) - beaconManager.getGyroAngle()) / 180.0 * Math.PI);
            final double angleLimit = Math.cos(angleReference / 180.0 * Math.PI);
            final double distance = beaconManager.distanceMeters(beaconManager
                    .getCurrentX(), beaconManager.getCurrentY(),
                    candidate.lat, candidate.lon);

            if (state <= stableLimit) {
                beaconManager.geoNodeList.add(new SAILS.GeoNode(candidate.lat, candidate.lon));
                candidateFinal.add(candidate);
            } else if (state > stableLimit) {
                // Flag 512 does not bypass the heading test here.
                if (dot >= angleLimit && ( distance > 0.1
                        && distance <= searchRadius) ) {
                    // For example, with searchRadius 5, candidates 4 m away pass and 6 m away
                    // fail, as in locateTracking.
                    beaconManager.geoNodeList.add(new SAILS.GeoNode(candidate.lat, candidate.lon));
                    candidateFinal.add(candidate);
                }
            }
            i++;
            if (beaconManager.hasModeFlag(SAILS.WITHOUT_FOLLOW_HEADING) ? i == 10 : i == 5) {
                break;
            }
        }
        LocationResult result = new LocationResult();
        result.accuracy = 3000;
        accuracy = 10000;

        LocationEstimator group = null;
        if (!candidateFinal.isEmpty()) {
            double minDist = 10000;
            double stdDev = 0;
            double meanX=0, meanY=0;
            int minIdx = 0;

            if (candidateFinal.size() >= 2) {
                for (int k = 0; k < candidateFinal.size(); k++) {
                    double candLat = candidateFinal.get(k).lat;
                    double candLon = candidateFinal.get(k).lon;
                    // Iterate over all candidates
                    for (Estimate currCand : candidateFinal) {
                        stdDev += Math.pow(this.beaconManager.distanceMeters(candLat, candLon,
                                currCand.lat, currCand.lon), 2);
                    }
                    // Find point with min standard deviation
                    if (stdDev < minDist) {
                        minDist = stdDev;
                        minIdx = k;
                    }
                    stdDev = 0;
                }

                for (Estimate currCand : candidateFinal) {
                    meanX += currCand.lat;
                    meanY += currCand.lon;
                }

                meanX = meanX/candidateFinal.size();
                meanY = meanY/candidateFinal.size();
                for (Estimate currCand : candidateFinal) {
                    stdDev += Math.pow(this.beaconManager.distanceMeters(meanX, meanY,
                            currCand.lat, currCand.lon), 2);
                }

                stdDev = Math.sqrt(stdDev / candidateFinal.size());

                // Find standard deviations
                minDist = Math.sqrt(minDist / (candidateFinal.size() - 1));
                accuracy = minDist;
                // Written to the manager before the state gates, as in locateTracking.
                if (candidateFinal.get(minIdx).count != 0) {
                    estimateLat = candidateFinal.get(minIdx).lat;
                    estimateLon = candidateFinal.get(minIdx).lon;
                    beaconManager.estimateLat = estimateLat;
                    beaconManager.estimateLon = estimateLon;
                    group = candidateFinal.get(minIdx).parent;
                    neighborGroup = candidateFinal.get(minIdx).neighbors;
                    hasResult = true;
                }
            } else if (candidateFinal.size() == 1) {
                estimateLat = candidateFinal.get(0).lat;
                estimateLon = candidateFinal.get(0).lon;
                beaconManager.estimateLat = estimateLat;
                beaconManager.estimateLon = estimateLon;
                group = candidateFinal.get(0).parent;
                neighborGroup = candidateFinal.get(0).neighbors;
                // One candidate gives accuracy 0, which meets the < 10 first-fix test below.
                accuracy = 0;
                hasResult = true;
            }

        }
        System.currentTimeMillis();
        if (state <= stableLimit) {
            if (state == 0) {
                // The first fix needs accuracy under 10 here, not 1000.
                if (hasResult && accuracy < 10) {
                    // For example, a first fix with accuracy 50 is reported by locateTracking but
                    // not here.
                    result.accuracy = 0.5;
                    result.lat = estimateLat;
                    result.lon = estimateLon;
                    result.node = group;
                    lastPath = neighborGroup;
                    beaconManager.positionFilter.reset();
                    beaconManager.orientationTracker.reset();
                    active = true;
                }
            } else if (hasResult && accuracy < 10 ) {
                // The WITHOUT_FOLLOW_HEADING flag gives no lock here. Only an accuracy under 10
                // does.
                result.accuracy = 1;
                result.lat = estimateLat;
                result.lon = estimateLon;
                result.node = group;
                lastPath = neighborGroup;
                // A lock always resets the orientation tracker, even when position data already
                // exists.
                beaconManager.orientationTracker.reset();
                if (state == 1) {
                    beaconManager.positionFilter.reset();
                }
                locked = true;
                state = stableLimit;
            } else if (!locked) {
                beaconManager.orientationTracker.reset();
            }
            if (state == stableLimit) {
                if (locked) {
                    searchRadius = largeRadius;
                    if (!beaconManager.triPositioner.isRunning())
                        searchRadius = smallRadius;

                    locked = false;
                } else {
                    state = -1;
                    active = false;
                }
            }
        }
        if (state > stableLimit) {
            if (state == stableLimit + 1)
                beaconManager.orientationTracker.reset();
            if (state == stableLimit + 2
                    && !beaconManager.orientationTracker.isReady())
                state = stableLimit + 1;

            // Same acceptance test as locateTracking: under 2 × searchRadius with both sensors,
            // otherwise under 10.
            if (hasResult
                    && (((beaconManager.hasGyroscope && beaconManager.hasMagnetometer) && accuracy < 2 * searchRadius)
                    || ((!beaconManager.hasGyroscope || !beaconManager.hasMagnetometer)|| beaconManager.orientationTracker.searching)
                    && 10 > accuracy)) {
                if (beaconManager.hasMagnetometer && beaconManager.hasGyroscope) {
                    if (!beaconManager.orientationTracker.searching) {
                        // These are literal values, so changing lowFusion or defaultFusion does
                        // not affect this path.
                        if (!beaconManager.triPositioner.segmentSeen)
                            result.accuracy = 3.0;
                        else if (!beaconManager.triPositioner.hasLine)
                            result.accuracy = 3.0;
                        else
                            result.accuracy = 40.0;
                        // only the first region containing the current position counts
                        for (final LocationRegion region : beaconManager.currentFloor.zoneRegions) {
                            if (region.isInRegion(beaconManager.getCurrentX(),
                                    beaconManager.getCurrentY())) {
                                if (region.errorDistance != 0) {
                                    result.accuracy = region.errorDistance;
                                }
                                break;
                            }
                        }
                    } else {
                        result.accuracy = 40.0;
                    }
                } else {
                    result.accuracy = 40.0;
                }
                result.lat = estimateLat;
                result.lon = estimateLon;
                result.node = group;
                lastPath = neighborGroup;
                if (pending) {
                    if (beaconManager.hasMagnetometer
                            && beaconManager.hasGyroscope
                            && !beaconManager.orientationTracker.searching
                            && !beaconManager
                            .hasModeFlag(SAILS.WITHOUT_FOLLOW_HEADING)
                            && beaconManager.triPositioner.isRunning()) {
                        searchRadius = largeRadius;
                    } else {
                        searchRadius = smallRadius;
                    }
                    counter = 0;
                    pending = false;
                }
            } else if (!hasResult) {
                // Each miss widens the window by 1 m. The sixth in a row restarts acquisition, as
                // in locateTracking.
                pending = true;

                counter++;
                searchRadius += 1;
                if (counter > resetLimit) {
                    counter = 0;
                    // The radius after a restart ignores flag 512 here.
                    if (beaconManager.hasMagnetometer
                            && beaconManager.hasGyroscope
                            && !beaconManager.orientationTracker.searching)
                        searchRadius = largeRadius;
                    else
                        searchRadius = smallRadius;
                    pending = false;
                    state = -1;
                    active = false;
                }
                result.accuracy = 3000;
                result.lat = beaconManager.getCurrentX();
                result.lon = beaconManager.getCurrentY();
            }
        }
        // The closing increment that the -1 and stableLimit assignments above rely on.
        state++;

        return result;
    }

    /**
     * Returns the closest fingerprint cluster by distanceTo, which also takes mag. The winner is
     * stored in beaconManager.nearestCluster.
     */
    SAILS.GeoNode findNearestNode(final double curX, final double curY, final double mag) {
        double chosen = Double.MAX_VALUE;
        double dist;

        // Scans the clusters of currentFloor, not activeFloor, whose groups the locate methods
        // match.
        for (GridPoint node : beaconManager.currentFloor.fingerprintClusters) {
            // Skips points whose z is more than 2 below the current accuracy.
            if (node.z < accuracy - 2) {
                // For example, after a call that accepted nothing, accuracy is 10000 and every
                // cluster with z under 9998 is skipped. After a single-candidate fix it is 0, so
                // only z below -2 is skipped.
                continue;
            }
            dist = node.distanceTo(curX, curY, mag);
            // Strict < keeps the first of equally distant clusters.
            if (dist < chosen) {
                chosen = dist;
                // Written as soon as a closer cluster appears, so the manager's field changes
                // during the scan, not only at the end.
                beaconManager.nearestCluster = node;
            }

        }

        // If no point qualifies, the previous nearestCluster is returned, so it must already be set.
        return new SAILS.GeoNode(beaconManager.nearestCluster.x, beaconManager.nearestCluster.y);
    }

    /**
     * Of the ten clusters nearest (curX, curY), returns the one whose centerZ is closest to val.
     * The winner is stored in beaconManager.nearestCluster.
     */
    SAILS.GeoNode findClosestNodeByHeading(final double curX, final double curY,
                                           final double val) {
        double chosen = Double.MAX_VALUE;
        double dist;
        int i,j;

        // Holds the clusters that pass the z filter, kept sorted by GridPoint's ordering as they
        // are inserted.
        List<GridPoint> neighbors = new ArrayList<GridPoint>();
        for (GridPoint node : beaconManager.currentFloor.fingerprintClusters) {
            if (node.z < accuracy - 2) {
                continue;
            }

            // This changes the node's stored distance, which the sorted insert below relies on.
            // Clusters that compare equal are kept once.
            node.updateDistance(curX, curY);
            if ((j = Collections.binarySearch(neighbors, node)) < 0) {
                neighbors.add(-j - 1, node);
            }
        }

        i = 0;
        // Only the first ten sorted clusters are compared. If none qualifies, the previous
        // nearestCluster is returned.
        for (GridPoint current : neighbors) {
            // For example, centerZ values 3, 7 and 12 with val 8 give gaps 5, 1 and 4, so the
            // cluster at 7 wins. Ties keep the one earlier in sorted order.
            if ((dist = Math.abs(current.centerZ - val)) < chosen) {

                chosen = dist;
                beaconManager.nearestCluster = current;
            }
            i++;
            if (i == 10) {
                break;
            }
        }
        return new SAILS.GeoNode(beaconManager.nearestCluster.x, beaconManager.nearestCluster.y);
    }
}
