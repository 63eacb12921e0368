/*
 * Tracks an indoor position by dead reckoning from step distance and heading, then corrects it
 * with Wi-Fi and beacon fixes. Each step moves rawLat/rawLng along a great-circle bearing and
 * records a TimedSample. fuseMeasurement merges a fix into the raw estimate, weighted by
 * uncertainty; while tracing, it instead corrects the sample nearest in time and replays the later
 * steps from it. UpdateHandler periodically blends raw into smoothed coordinates and notifies the
 * manager's listener. Uncertainty stays NaN until the first fix, and that blocks step updates; the
 * manager supplies floor, heading, scale and tracing state and receives lastY/lastZ and
 * errorEstimate.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class PositionEstimator {
    private static final String TAG = "FinalLocationDetermine";

    /**
     * Added to uncertainty as follows: motionNoise on each growMotionUncertainty call, stepNoise
     * per step and per replayed sample, wifiNoise on each growWifiUncertainty call. All are
     * static, so the setters change them for every instance.
     */
    private static double motionNoise = 2.0;
    private static double stepNoise = 0.5;
    private static double wifiNoise = 10.0;
    /**
     * In selectStrongestFloor, a floor whose first beacon's smoothed value is above this is picked
     * at once.
     */
    private static int minRssi = -70;

    float sensorBiasX = 0;
    float sensorBiasY = 0;
    float sensorBiasZ = 0;

    static void setMotionNoise(double value) {
        motionNoise = value;
    }

    static void setStepNoise(double value) {
        stepNoise = value;
    }

    SAILSLocationManager manager;

    PositionEstimator(SAILSLocationManager manager) {
        this.manager = manager;
    }

    /**
     * Puts the estimator back in its unfixed state: step updates do nothing until the next fix
     * reseeds everything. The sample history is kept.
     */
    void reset() {
        uncertainty = Double.NaN;
        smoothedLng = Double.NaN;
        smoothedLat = Double.NaN;
        rawLat = Double.NaN;
        rawLng = Double.NaN;
    }

    /**
     * Holds only the last 20 steps; removing index 0 keeps the list in time order, which
     * fuseMeasurement relies on when it checks the last element.
     */
    private final int maxSamples = 20;
    private List<TimedSample> samples = new ArrayList<TimedSample>();

    /**
     * One step: its start position, its bearing and distance, and the uncertainty at that moment.
     * Position and accuracy are mutable so that fuseMeasurement can rewrite them during replay.
     */
    class TimedSample {
        TimedSample(long timestamp, double lng, double lat,
                    double bearing, double distance, double accuracy) {
            this.timestamp = timestamp;
            this.bearing = bearing;
            this.distance = distance;
            this.lng = lng;
            this.lat = lat;
            this.accuracy = accuracy;
        }

        final long timestamp;
        final double bearing;
        final double distance;
        double lng;
        double lat;
        double accuracy;
    }

    private long lastUpdateTime = 0;

    long getLastUpdateTime() {
        return lastUpdateTime;
    }

    double getUncertainty() {
        return uncertainty;
    }

    private FloorMapData lastFloor;

    /**
     * With no floor change, this remembers the active floor and allows the update. While on
     * stairs, it allows updates only until the manager switches activeFloor (compared by
     * identity), so steps taken after the switch are dropped until the status returns to
     * NO_FLOOR_CHANGE. Any other status allows the update.
     */
    private boolean canUpdateFloor() {
        if (manager.switchFloorStatus == SAILSLocationManager.SwitchFloorStatus.NO_FLOOR_CHANGE) {
            lastFloor = manager.activeFloor;
            return true;
        }

        if (manager.switchFloorStatus == SAILSLocationManager.SwitchFloorStatus.ON_STAIR_DOWN
                || manager.switchFloorStatus == SAILSLocationManager.SwitchFloorStatus.ON_STAIR_UP) {
            if (lastFloor == manager.activeFloor)
                return true;
            return false;
        }
        return true;
    }



    /**
     * Moves the raw position by one step along the manager's gyro angle. The sample stores the
     * position before the move, so projectSample on that sample gives the same end point again.
     */
    void updateFromGyro(float distance) {
        //是否正在切換樓層 ，是 : return
        if (canUpdateFloor() == false)
            return;

        // Resets uncertainty to 3 on every step while either flag is set, so earlier growth does
        // not carry over. It also passes the NaN check below before any fix; rawLat/rawLng are
        // then NaN and stay NaN.
        if (manager.compassReady || manager.positionValid) {
            uncertainty = 3d;
        }

        // 是否定位完成
        if (Double.isNaN(uncertainty))
            return;

        lastUpdateTime = System.currentTimeMillis();
        TimedSample sample = new TimedSample(lastUpdateTime, rawLng, rawLat, manager.getGyroAngle(), distance, uncertainty);
        samples.add(sample);

        if (samples.size() > maxSamples)
            samples.remove(0);

        // rawLat 、 rawLng 移動後的座標
        // distanceMeters 公尺 ，scale 是比例尺
        float distanceMeters = (float)(distance * manager.getScale());
        double at = Math.toRadians(manager.getGyroAngle());
        double rLat = Math.toRadians(rawLat);
        double rLng = Math.toRadians(rawLng);

        // 以球面公式 ， 計算出現在角度 、 距離 ， 差異 ， 算出現在位置
        // 計算：距離distanceMeters、角度(度)gyroAngle，原經緯度rawLat、rawLng，求新經緯度lat、lng
        double d = distanceMeters / 6.378137E06;
        // Destination point on a sphere from a start point, a bearing measured clockwise from
        // north, and an angular distance.
        double lat = Math.asin( Math.sin(rLat)*Math.cos(d) +
                Math.cos(rLat)*Math.cos(at)*Math.sin(d) );
        double lng = rLng + Math.atan2( Math.cos(rLat)*Math.sin(at)*Math.sin(d) ,
                Math.cos(d)-Math.sin(rLat)*Math.sin(lat) );

        rawLat = Math.toDegrees(lat);
        rawLng = Math.toDegrees(lng);

        // From the reset value of 3, one step with the default stepNoise leaves 3.5.
        uncertainty += stepNoise;
    }

    /**
     * Same as updateFromGyro but takes its heading from manager.getSmoothing(). Here the
     * uncertainty reset runs before the floor check, so it happens even when the step is skipped.
     */
    void updateFromCompass(float distance) {

        if (manager.compassReady||manager.positionValid) {
            uncertainty = 3d;
        }

        if (canUpdateFloor() == false)
            return;

        if (Double.isNaN(uncertainty))
            return;

        lastUpdateTime = System.currentTimeMillis();
        TimedSample sample = new TimedSample(lastUpdateTime, rawLng, rawLat, manager.getSmoothing(), distance, uncertainty);
        samples.add(sample);

        if (samples.size() > maxSamples)
            samples.remove(0);

        float distanceMeters = (float) (distance * manager.getScale());
        double at = Math.toRadians(manager.getSmoothing());
        double rLat = Math.toRadians(rawLat);
        double rLng = Math.toRadians(rawLng);

        double d = distanceMeters / 6.378137E06;
        double lat = Math.asin(Math.sin(rLat) * Math.cos(d) +
                Math.cos(rLat) * Math.cos(at) * Math.sin(d));
        double lng = rLng + Math.atan2(Math.cos(rLat) * Math.sin(at) * Math.sin(d),
                Math.cos(d) - Math.sin(rLat) * Math.sin(lat));

        rawLat = Math.toDegrees(lat);
        rawLng = Math.toDegrees(lng);

        uncertainty += stepNoise;
    }

    void growMotionUncertainty() {
        uncertainty += motionNoise;
    }

    void growWifiUncertainty() {
        uncertainty += wifiNoise;
    }

    /**
     * Recomputes where a sample's step ends from its stored start, bearing and distance, using the
     * current scale. The sample itself is not changed.
     */
    private SAILS.GeoNode projectSample(TimedSample sample) {
        // rawLat 、 rawLng 移動後的座標
        // distanceMeters 公尺 ，scale 是比例尺
        double distanceMeters = sample.distance * manager.getScale();
        double at = Math.toRadians(sample.bearing);
        double rLat = Math.toRadians(sample.lat);
        double rLng = Math.toRadians(sample.lng);

        // 以球面公式 ， 計算出現在角度 、 距離 ， 差異 ， 算出現在位置
        double d = distanceMeters / 6.378137E06;
        double lat = Math.asin(Math.sin(rLat) * Math.cos(d) +
                Math.cos(rLat) * Math.cos(at) * Math.sin(d));
        double lng = rLng + Math.atan2(Math.cos(rLat) * Math.sin(at) * Math.sin(d),
                Math.cos(d) - Math.sin(rLat) * Math.sin(lat));

        double newLat = Math.toDegrees(lat);
        double newLng = Math.toDegrees(lng);

        return new SAILS.GeoNode(newLng, newLat);
    }

    /**
     * Linear scan that returns null for an empty list. On a tie the earlier sample is kept,
     * because the comparison is strict.
     */
    private TimedSample findNearestSample(long target) {
        long minDiff = Long.MAX_VALUE;
        TimedSample result = null;
        for (TimedSample sample : samples) {
            long diff = Math.abs(target - sample.timestamp);
            if (diff < minDiff) {
                minDiff = diff;
                result = sample;
            }
        }
        return result;
    }

    /**
     * Merges several scan rounds into one fix. It removes duplicate APs by BSSID and SSID, keeps
     * only those in the active floor's AP list, and averages each one's level over the rounds. It
     * then passes the keys, strongest first, to the Wi-Fi estimator and fuses the result.
     */
    void onWifiScan(List<List<ScanResult>> scanResults) {

        List<ApKey> visibleApKeys = new ArrayList<ApKey>();
        List<Double> visibleApLevels = new ArrayList<Double>();

        List<ApKey> apKeys = new ArrayList<ApKey>();
        for (List<ScanResult> scans : scanResults) {
            for (ScanResult scan : scans) {
                long bssid = ApKey.bssidToLong(scan.BSSID);

                boolean existed = false;
                for (ApKey apKey : apKeys) {
                    if ((apKey.bssid == bssid) && apKey.ssid.equals(scan.SSID)) {
                        existed = true;
                        break;
                    }
                }
                if (!existed) {
                    apKeys.add(new ApKey(bssid, scan.SSID));
                }

            }
        }


        int size = apKeys.size();

        for (int i = 0; i < size; i++) {
            // binarySearch requires wifiAps to be sorted in ApKey order; a negative index means
            // the AP is not on this floor's map, and it is ignored.
            int index = Collections.binarySearch(manager.activeFloor.wifiAps,
                    new ApKey(apKeys.get(i).bssid, apKeys.get(i).ssid));
            // save RSSI from a visible AP
            if (index >= 0) {
                double level = 0;

                int count = 0;
                // The break takes at most one reading per round, so the mean is taken over rounds:
                // -60 in one round and -70 in another gives -65, and a round that missed the AP
                // adds nothing.
                for (List<ScanResult> scans : scanResults) {
                    for (ScanResult scan : scans) {
                        long bssid = ApKey.bssidToLong(scan.BSSID);
                        if ((apKeys.get(i).ssid.equals(scan.SSID)) && (apKeys.get(i).bssid == bssid)) {
                            level = level + scan.level;
                            count++;
                            break;
                        }
                    }
                }


                if (count != 0) {

                    level = level / count;

                    // insert into list in descending order
                    int levelIndex = Collections.binarySearch(visibleApLevels, level, new DescendingDoubleComparator());

                    if (levelIndex < 0) {
                        levelIndex = -levelIndex - 1;
                    }
                    visibleApLevels.add(levelIndex, level);
                    visibleApKeys.add(levelIndex, manager.activeFloor.wifiAps.get(index));

                }

            }


        }

        manager.updateNearestPoint();

        // estimate user position and moving information
        LocationResult result = manager.wifiEstimator.locateByAccessPoints(
                visibleApKeys, visibleApLevels);
        manager.errorEstimate = result;

        //定位有問題時，返回
        if (result.accuracy > 1000 || Double.isNaN(result.lat) || Double.isNaN(result.lon)
                || result.lat == 0 || result.lon == 0) {
            return;
        }

        manager.lastY = result.lat;
        manager.lastZ = result.lon;
        // Dated 700 ms before now, so while tracing the correction lands on the step nearest that
        // moment and the steps after it are replayed.
        fuseMeasurement(System.currentTimeMillis() - 700,
                manager.lastZ, manager.lastY, result.accuracy);
    }

    /**
     * Returns 1/(A + B·x^C), a decreasing curve for x ≥ 0: x = 0 gives about 502 and x = 2 about
     * 54. A negative x makes Math.pow return NaN for this non-integer exponent.
     */
    static double rssiToDistance(double rssi) {
        double A = 1.988558 * Math.pow(10, -3);
        double B = 3.026522 * Math.pow(10, -3);
        double C = 2.430997 * Math.pow(10, 0);

        return 1.0 / (A + B * Math.pow(rssi, C));

    }

    /**
     * Sorts beacons by smoothed value, strongest first, locates with them, and keeps the sorted
     * lists in beacons/beaconSignals. Once the compass is ready or the position is valid, the
     * result's accuracy is set to 100 before fusing. The copy means later changes to the caller's
     * list do not affect the sort.
     */
    void onBeaconScan(List<BeaconSample> scanResults) {

        List<BeaconSample> tmpScanResults = new ArrayList<BeaconSample>(scanResults);

        List<Beacon> sortedBeacons = new ArrayList<Beacon>();
        List<Double> sortedRssi = new ArrayList<Double>();

        for (BeaconSample ap : tmpScanResults) {
            // insert into list in descending order
            int levelIndex = Collections.binarySearch(sortedRssi, ap.getSmoothedValue(), new DescendingDoubleComparator());

            if (levelIndex < 0) {
                levelIndex = -levelIndex - 1;
            }
            sortedRssi.add(levelIndex, ap.getSmoothedValue());
            sortedBeacons.add(levelIndex, ap.beacon);
        }
        manager.updateNearestPoint();
        LocationResult result = manager.wifiEstimator.locateTracking(
                sortedBeacons, sortedRssi);
        beacons = sortedBeacons;
        beaconSignals = sortedRssi;

        if (manager.compassReady || manager.positionValid) {
            // In GPS building mode, a missing result is filled from the manager's current
            // position. Nothing is fused unless useFallbackFloor is set, in which case an
            // available GPS fix supplies the coordinates.
            if (manager.hasModeFlag(SAILS.WITH_GPS) && BeaconPositioner.isBuildingMode()) {
                if (result == null) {
                    result = new LocationResult();
                    result.lon = manager.getCurrentY();
                    result.lat = manager.getCurrentX();
                }
                if (manager.useFallbackFloor == false)
                    return;
                else if (manager.gpsLocation != null) {
                    manager.gpsLocation.getAccuracy();
                    result.lat = manager.gpsLocation.getLongitude();
                    result.lon = manager.gpsLocation.getLatitude();

                    result.accuracy = 100.0;
                }


            } else {
                // Outside GPS building mode, a missing or rejected result stops here.
                if (result == null) {
                    return;
                } else if (result.lat == 0 || result.lon == 0 || result.accuracy > 1000) {
                    return;
                }
                result.accuracy = 100.0;
            }

        }

        manager.errorEstimate = result;

        //定位有問題時，返回
        if (result.accuracy > 1000 || Double.isNaN(result.lat) || Double.isNaN(result.lon)
                || result.lat == 0 || result.lon == 0) {
            return;
        }

        manager.lastY = result.lat;
        manager.lastZ = result.lon;

        // Dated 1500 ms back; see the Wi-Fi case for what the offset does.
        fuseMeasurement(System.currentTimeMillis() - 1500,
                manager.lastZ, manager.lastY, result.accuracy);

    }

    /**
     * Parallel lists from the last beacon scan, strongest first; null before the first scan.
     */
    List<Beacon> beacons = null;
    List<Double> beaconSignals = null;

    double rawLat = Double.NaN;
    double rawLng = Double.NaN;
    /**
     * In the untraced blend, the old value keeps 30%: a raw value of 0 and a fix of 10 give 7.
     */
    private double historyWeight = 0.3;
    double smoothedLng = Double.NaN;
    double smoothedLat = Double.NaN;
    double uncertainty = Double.NaN;

    /**
     * The first fix after NaN uncertainty seeds the raw and smoothed positions and takes its
     * accuracy as the uncertainty. After that, an untraced fix is blended directly, and a traced
     * fix corrects the step history.
     */
    void fuseMeasurement(long timestamp, double lat, double lng, double accuracy) {

        if (Double.isNaN(uncertainty)) {
            rawLat = lat;
            rawLng = lng;
            smoothedLat = lat;
            smoothedLng = lng;
            uncertainty = accuracy;
            return;
        }

        if (!manager.isTracing()) {
            rawLat = rawLat * historyWeight + (lat * (1.0 - historyWeight));
            rawLng = rawLng * historyWeight + (lng * (1.0 - historyWeight));
            // Uncertainty becomes the gap between the shown position and the raw one, so a larger
            // gap shortens the refresh interval and the display catches up faster.
            uncertainty = manager.distanceMeters(smoothedLng, smoothedLat, rawLng, rawLat);

            // From a spread of about 5 m up the formula gives under 10 ms (0 from about 11 m);
            // 10 ms, the start interval, is the floor, so the handler never re-posts at once.
            updateHandler.setInterval(Math.max(10L, (long) rssiToDistance(uncertainty)));

            return;
        }


        TimedSample sample = findNearestSample(timestamp);

        // measurement newer than every sample, or no samples: blend directly
        boolean repositioned = false;
        // The list is in time order, so a fix later than the last sample has no recorded step
        // after it to replay.
        if (samples.size() > 0
                && timestamp > samples.get(samples.size() - 1).timestamp)
            repositioned = true;
        if (sample == null)
            repositioned = true;
        if (repositioned) {
            blendEstimate(lat, lng, accuracy);
            return;
        }

        // correct the matching sample, then replay the later samples from it
        boolean started = false;
        SAILS.GeoNode prev = null;
        TimedSample prevSample = null;
        // Samples before the match are left alone. The matched one is fused and projected, and
        // each later one starts at the previous projection with accuracy plus stepNoise. The last
        // projection becomes the raw position. Any NaN sample met first falls back to a direct
        // blend.
        for (TimedSample sample1 : samples) {
            if (Double.isNaN(sample1.lng) || Double.isNaN(sample1.lat)) {
                blendEstimate(lat, lng, accuracy);
                return;
            }

            if (started) {
                sample1.lng = prev.longitude;
                sample1.lat = prev.latitude;
                sample1.accuracy = prevSample.accuracy + stepNoise;
                prev = projectSample(sample1);
                prevSample = sample1;
            }
            if (sample1 == sample || (started && sample1 == sample)) {
                started = true;
                // Each side is weighted by the other's accuracy. With a sample accuracy of 3 and a
                // fix accuracy of 100, the new value is 100/103 of the sample plus 3/103 of the
                // fix, and the accuracy becomes 300/103 ≈ 2.91, below both.
                sample1.lat = accuracy
                        / (sample1.accuracy + accuracy)
                        * sample1.lat + sample1.accuracy
                        / (sample1.accuracy + accuracy) * lat;
                sample1.lng = accuracy
                        / (sample1.accuracy + accuracy)
                        * sample1.lng + sample1.accuracy
                        / (sample1.accuracy + accuracy) * lng;
                sample1.accuracy = sample1.accuracy * accuracy
                        / (sample1.accuracy + accuracy);
                prev = projectSample(sample1);
                prevSample = sample1;
            }
        }

        if (prev != null) {
            rawLat = prev.latitude;
            rawLng = prev.longitude;
            uncertainty = prevSample.accuracy;
        }
    }

    /**
     * Samples are oldest first, so traced fixes fall back to blendEstimate until these NaN samples
     * drop out of the 20-step window.
     */
    void clearSampleCoordinates() {
        for (TimedSample sample1 : samples) {
            sample1.lng = Double.NaN;
            sample1.lat = Double.NaN;
        }
    }

    /**
     * Same inverse weighting as for a matched sample, applied to the raw position; fuseMeasurement
     * calls it only when uncertainty is not NaN.
     */
    void blendEstimate(double lat, double lng, double accuracy) {
        rawLat = accuracy / (uncertainty + accuracy) * rawLat + uncertainty
                / (uncertainty + accuracy) * lat;
        rawLng = accuracy / (uncertainty + accuracy) * rawLng + uncertainty
                / (uncertainty + accuracy) * lng;
        uncertainty = uncertainty * accuracy / (uncertainty + accuracy);
    }

    /**
     * Sets raw and smoothed together so the shown position jumps without easing; uncertainty is
     * not changed.
     */
    void setPosition(double lat, double lng) {
        smoothedLat = lat;
        smoothedLng = lng;
        rawLat = lat;
        rawLng = lng;
    }

    /**
     * Starts at 0, which makes the smoothed position copy the raw one on every tick.
     */
    private double smoothFactor;

    void setSmoothFactor(double smoothFactor) {
        if (smoothFactor > 1.0)
            smoothFactor = 1.0;
        if (smoothFactor < 0)
            smoothFactor = 0.0;
        this.smoothFactor = smoothFactor;
    }

    /**
     * Runs once per handler tick. With factor 0.8, a smoothed value of 0 and a raw value of 10
     * give 2, then 3.6. A NaN smoothed value stays NaN until it is seeded.
     */
    void smoothAndNotify() {
        smoothedLat = smoothFactor * smoothedLat + (1 - smoothFactor) * rawLat;
        smoothedLng = smoothFactor * smoothedLng + (1 - smoothFactor) * rawLng;

        if (manager.locationListener != null)
            manager.locationListener.OnLocationChange();

    }

    /**
     * Each inner list is one floor's samples, and only element 0 is checked against minRssi, so
     * the lists are taken to be strongest first. The first floor over the threshold wins and
     * copies that beacon's coordinates into lastY/lastZ. Otherwise the highest average wins: -80
     * against -75 picks the second. Empty lists are skipped, and returns null when every list is
     * empty.
     */
    FloorMapData selectStrongestFloor(List<List<BeaconSample>> beaconSamples) {

        if (beaconSamples.size() == 0) {
            return null;
        }
        FloorMapData result = null;
        double maxSignal = -Double.MAX_VALUE;

        for (int i = 0; i < beaconSamples.size(); i++) {
            double sum = 0;
            if (beaconSamples.get(i).size() > 0) {

                if (beaconSamples.get(i).get(0).getSmoothedValue() > minRssi) {
                    result = beaconSamples.get(i).get(0).beacon.floor;
                    manager.lastY = beaconSamples.get(i).get(0).beacon.latitude;
                    manager.lastZ = beaconSamples.get(i).get(0).beacon.longitude;
                    return result;
                }

                for (BeaconSample beaconSample : beaconSamples.get(i)) {
                    sum += beaconSample.getSmoothedValue();
                }
                double average = sum / beaconSamples.get(i).size();
                if (average > maxSignal) {
                    maxSignal = average;
                    result = beaconSamples.get(i).get(0).beacon.floor;
                }
            }
        }
        return result;
    }

    /**
     * Reverses numeric order so binarySearch works on lists kept strongest first; NaN compares
     * equal to everything.
     */
    static class DescendingDoubleComparator implements
            Comparator<Double> {

        @Override
        public int compare(Double arg0, Double arg1) {
            return compareDescending(arg0, arg1);
        }

        public int compareDescending(Double arg0, Double arg1) {
            if (arg0 > arg1)
                return -1;
            if (arg0 < arg1)
                return 1;
            return 0;
        }
    }

    class ClipResult {
        boolean intersects;
        double lat;
        double lng;

        ClipResult() {
            this.intersects = false;
        }
    }

    private ClipResult clipToWalls(double originLng, double originLat,
                                   double endLng, double endLat) {
        ClipResult result = new ClipResult();
        double minY = originLat;
        double maxY = endLat;
        if (minY > maxY) {
            minY = endLat;
            maxY = originLat;
        }
        double minX = originLng;
        double maxX = endLng;
        if (minX > maxX) {
            minX = endLng;
            maxX = originLng;
        }

        double minDiff = Double.MAX_VALUE;
        result.intersects = false;
        result.lat = endLat;
        result.lng = endLng;
        if (manager.walls != null) {
            for (SAILS.Bounds bound : manager.walls) {
                if (bound.minY < minY && bound.maxY < minY) {
                    continue;

                } else if (bound.minY > maxY && bound.maxY > maxY) {
                    continue;
                }
                if (bound.minX < minX && bound.maxX < minX) {
                    continue;

                } else if (bound.minX > maxX && bound.maxX > maxX) {
                    continue;
                }

                // intersection of the movement line with the wall line
                double gnodeSlope = (endLat - originLat) / (endLng - originLng);
                double boundSlope = (bound.maxY - bound.minY)
                        / (bound.maxX - bound.minX);
                double x1 = ((bound.minY - originLat) - boundSlope * bound.minX + gnodeSlope
                        * originLng)
                        / (gnodeSlope - boundSlope);
                double y1 = gnodeSlope * (x1 - originLng) + originLat;

                if ((x1 > minX && x1 < maxX) && (y1 > minY && y1 < maxY)) {
                    result.intersects = true;
                    if (Math.abs(x1 - originLng) + Math.abs(y1 - originLat) < minDiff) {

                        minDiff = Math.abs(x1 - originLng) + Math.abs(y1 - originLat);
                        double dis = 0.0001;
                        dis = dis / (manager.getScale());

                        // step back from the wall along the movement direction
                        double xx = dis * (x1 - originLng)
                                / Math.sqrt(Math.pow(y1 - originLat, 2) + Math.pow(x1 - originLng, 2));
                        double yy = dis * (y1 - originLat)
                                / Math.sqrt(Math.pow(y1 - originLat, 2) + Math.pow(x1 - originLng, 2));

                        result.lng = x1 - xx;
                        result.lat = y1 - yy;
                    }

                }
            }
        }
        return result;

    }

    /**
     * Runs the smoothing loop on the Looper of the thread that created it. The weak reference
     * stops the loop once the estimator is collected. The interval is static, so every handler
     * shares it, and setInterval takes effect from the next tick.
     */
    static class UpdateHandler extends Handler {
        static long interval;

        public void setInterval(long newInterval) {
            interval = newInterval;
        }

        private boolean running = false;

        public void start(long interval) {
            this.running = true;
            this.interval = interval;
            scheduleNext(0);
        }

        /**
         * Only clears the flag; a tick already queued still arrives, does nothing and is not
         * rescheduled.
         */
        public void stop() {
            this.running = false;
        }

        WeakReference<PositionEstimator> owner;

        UpdateHandler(PositionEstimator self) {
            owner = new WeakReference<PositionEstimator>(self);
        }

        @Override
        public void handleMessage(Message message) {
            PositionEstimator self = owner.get();
            if (self == null)
                return;
            if (this.running) {
                self.smoothAndNotify();
                self.manager.updateNearestPoint();
                scheduleNext(interval);
            }
        }

        /**
         * Removing any queued tick first keeps at most one pending, so repeated start calls do not
         * speed up the loop.
         */
        public void scheduleNext(long interval) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), interval);
        }
    }

    /**
     * Created together with the estimator, which must therefore be built on a thread that has a
     * Looper.
     */
    UpdateHandler updateHandler = new UpdateHandler(this);

    boolean active = false;

    SAILS.SignalStatus signalStatus = SAILS.SignalStatus.STATUS_UNAVAILABLE;
}
