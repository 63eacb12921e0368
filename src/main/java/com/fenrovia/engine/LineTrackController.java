package com.fenrovia.engine;

import static java.lang.Math.*;

import java.util.List;

class LineTrackController {

    /**
     * There is one weight per window slot, and weight 0 applies to the newest sample.
     */
    final double[] firFilterWeights = { 0.003    ,     0.278,     0.556,     0.828,     1.083,     1.308,      1.492,       1.621,
            1.682,     1.664,     1.560,     1.371,     1.102,     0.770,     0.394 ,       0.001,    -0.382,    -0.728,
            -1.018,    -1.236,    -1.378,    -1.445,    -1.445,    -1.392,    -1.300,    -1.183,    -1.053,    -0.918,
            -0.780,    -0.638,    -0.489,    -0.326};

    private int sampleIndex = 0;
    private double filteredValue = 0;
    private float stepCount = 0; //number of steps detected in this run
    private boolean hasNewStep = false;  //set when a new step was counted

    private final int windowSize = 32;
    private double[] sampleWindow = new double[windowSize];

    private boolean rising = true; //are we going up or down?

    private double accelScale = 20.500;
    private double accelOffset = -0.265487;
    private double biasTerm = -5.84071;
    double gainFactor = 1.0;
    double offsetAdjust = 0.0;
    private float strokeRate = 0.0f;
    private float speedEstimate = 0.0f;
    private float crossTrackSpeed = 0.0f;
    private int lastStepCount = 0;
    private long lastStepTime = System.nanoTime();
    private long currentTime;
    private float distanceAccum = 0.0f;
    float bearing = 0f;
    float bearingTolerance = 55;
    private final float minSpeedStep = 5.0f;
    boolean onLine;
    boolean hasLine;
    boolean segmentSeen;
    List<LocationEstimator> nearestSegment;
    SAILSLocationManager locationManager;
    float strokeSpeed = 0.0f;

    long lastStepMillis = System.currentTimeMillis();
    float stepThreshold = 10.0f;
    float scaleFactor = 1.8f;

    float sumX, sumY, sumZ;
    int sampleCount = 0;
    /**
     * Constructor method that sets owner as locationManager
     * @param owner dependent object, parent
     */
    LineTrackController(SAILSLocationManager owner){
        locationManager = owner;
    }

    /**
     * Triggers the event loop to begin operation
     * @param delayMillis delay in ms
     */
    void start(int delayMillis){
        handler.running = true;
        handler.scheduleNext(delayMillis);
    }

    void stop(){ handler.running = false; }

    /**
     * Adds an acceleration sample to the running sums
     * @param x the x-axis acceleration
     * @param y y-axis
     * @param z z-axis
     */
    void accumulate(float x, float y, float z) {
        //record the current numbers, average them at the end
        sumX += x; sumY += y; sumZ += z; sampleCount++;
    }

    boolean pending = false;
    /** updates the step count, the stroke rate and the speed estimate
     * <br>
     * Called from smoothSample()
     */
    void updateStroke() {

        // Hysteresis: while rising, a crossing is counted when the output exceeds +stepThreshold.
        // While falling, one is counted when it drops below -stepThreshold. Output between the two
        // never counts.
        boolean newCrossing = false;

        // While sensors are paused, crossings are ignored. Only a step set by markPending counts,
        // and it counts as a whole step.
        if (locationManager.sensorsPaused) {
            newCrossing = pending;
            pending = false;
        } else if (rising){
            if (filteredValue > stepThreshold){
                rising = false;
                newCrossing = true;
            }
        } else {
            if (filteredValue < -stepThreshold){
                rising = true;
                newCrossing = true;
            }
        }

        if (newCrossing) {

            if (locationManager.sensorsPaused){
                stepCount += 1;
            } else {
                //each threshold crossing counts as half a step
                stepCount += 0.5f;
            }

            // Rates are updated once per whole step. At 0.5 the count truncates to 0, equal to
            // lastStepCount, so nothing happens until 1.0.
            if (stepCount != 0 && (int) stepCount != lastStepCount) {
                // strokeRate is steps per second from the nanosecond gap: 500 ms gives 2.0.
                currentTime = System.nanoTime();
                //measure the time since the last step and determine stroke rate
                strokeRate = 1e9f / (currentTime - lastStepTime);

                //estimate the speed from the stroke rate
                speedEstimate = (float) (gainFactor * (scaleFactor*(accelScale * strokeRate + accelOffset) + biasTerm + offsetAdjust));

                // At rate 2 with gain 1 and no offset, the speed is 1.8 × (20.5 × 2 - 0.265487) -
                // 5.84071 ≈ 67.48. Callers divide it by 100, and strokeSpeed below becomes 67.48 /
                // 100 × 2 ≈ 1.35.
                distanceAccum += speedEstimate;  //increment the total

                lastStepCount = (int) stepCount;
                lastStepTime = currentTime;
                hasNewStep = true;

                lastStepMillis = System.currentTimeMillis();
                strokeSpeed = speedEstimate/100.0f * strokeRate;
            }
        }

    }

    /**
     * Applies a 32-tap FIR filter to the sample and updates the stroke estimate
     * @param input current sample value
     * @return the filtered output
     *
     */
    double smoothSample(double input){

        double output = 0.0f;
        int j;

        // The index wraps before the write, so between calls it may equal windowSize.
        if (sampleIndex == windowSize) sampleIndex = 0;

        sampleWindow[sampleIndex] = input; //load the new input value

        j = sampleIndex;
        // The loop walks backwards from the newest sample and wraps at 0, so each weight meets the
        // sample of matching age.
        for (int i = 0; i < windowSize; i++){
            output += firFilterWeights[i] * sampleWindow[j];
            if (--j == -1) j = windowSize - 1; //j wraps around
        }
        sampleIndex++;

        filteredValue = output;

        updateStroke();  //update the stroke estimate

        return filteredValue;
    }

    /**
     * Clears the sample window
     */
    void reset(){
        // Only the window is cleared. The output, the step count and the rising state are kept.
        for (int i = 0; i < windowSize; i++){
            sampleWindow[i] = 0.0;
        }
        sampleIndex = 0;

    }

    /**
     * gets the most recent step count
     * @return stepCount total number of strokes so far
     */
    float consumeStepCount(){
        // Returns the running total, not the steps since the last call.
        hasNewStep = false;
        return stepCount;
    }

    void resetStroke(){
        stepCount = 0;
        hasNewStep = true;
        strokeRate = 0.0f;
        speedEstimate = 0.0f;
        lastStepCount = 0;
        distanceAccum = 0.0f;
    }

    /** gets the most recent filtered sample
     *
     * @return filteredValue
     */
    double getFilteredValue(){
        return filteredValue;
    }
    float getStrokeSpeed(){
        return strokeSpeed;
    }

    private CycleHandler handler = new CycleHandler(this);

    /**
     * Runs the processing loop in 20 ms steps, catching up on missed steps, and schedules
     * the next cycle
     */
    void runCycle(){

        if (!handler.running) return;

        // Runs once per cycle, outside the catch-up loop, so skipped slots do not repeat it.
        locationManager.positionFilter.smoothAndNotify();
        locationManager.updateCompassCalibration();

        handler.cycleCount++;

        double rms;

        if (sampleCount == 0){
            // With no samples since the last cycle, the previous magnitude is reused so the filter
            // still gets one input per slot.
            rms = handler.lastCycleValue; //repeat the last reading
        } else {
            // This is the magnitude of the averaged vector, not the average of magnitudes: sums
            // (0, 0, 19.6) over two samples give 9.8.
            rms = pow(pow(sumX / sampleCount, 2) + pow(sumY / sampleCount, 2) + pow(sumZ / sampleCount, 2), 0.5f);
            sumX = 0; sumY = 0; sumZ = 0; sampleCount = 0;

            handler.lastCycleValue = rms; //store this value

        }


        long timeAvailable;
        // Each pass handles one 20 ms slot with the same magnitude, catching up on slots missed by
        // late scheduling.
        do {
            // Unless the active floor exists and reports all finished, slots pass without
            // processing, but the timing still advances.
            if (locationManager.activeFloor != null && locationManager.activeFloor.allFinished()){
                // Subtracting 9.8 centres the input on gravity, so a device at rest stays inside
                // ±stepThreshold.
                smoothSample((rms - 9.8));  //updates stepCount variable

                updateCrossTrack();

                if (hasNewStep) {
                    consumeStepCount();

                    if (stepCount != 0) {
                        if (locationManager.triLocator.initialized) {
                            if (locationManager.hasModeFlag(SAILS.WITHOUT_FOLLOW_HEADING)) {
                                locationManager.positionFilter.growWifiUncertainty();
                            } else if (!locationManager.hasGyroscope ||
                                    !locationManager.hasMagnetometer){
                                locationManager.positionFilter.growMotionUncertainty();
                            } else {

                                locationManager.atNearestPoint = true;

                                locationManager.positionFilter.updateFromGyro(speedEstimate / 100);

                            }
                        } else {

                            locationManager.updateNearestPoint();

                            if (locationManager.hasModeFlag(SAILS.WITHOUT_FOLLOW_HEADING)){
                                locationManager.positionFilter.growWifiUncertainty();
                            } else if (locationManager.compassReady || locationManager.positionValid) {

                                if (onLine) {
                                    locationManager.positionFilter.updateFromCompass(-crossTrackSpeed / 100.0f);
                                } else {
                                    locationManager.positionFilter.updateFromGyro(speedEstimate / 100);
                                }

                            } else if (!locationManager.hasMagnetometer) {

                                locationManager.positionFilter.growMotionUncertainty();

                            } else {

                                if (onLine){
                                    locationManager.positionFilter.updateFromCompass(-crossTrackSpeed / 100);
                                } else {
                                    locationManager.positionFilter.updateFromGyro(speedEstimate / 100.0f);
                                }

                            }
                        }
                    }
                }
            }

            // Time left until the end of the current slot, counted from baseTime in 20 ms steps.
            timeAvailable = handler.baseTime + handler.cycleCount * 20000000 - System.nanoTime();

            if (timeAvailable > 3000000){ //more than 3 ms

                break;

            } else if (timeAvailable < -1000000000){

                // When more than 1 s behind, the schedule restarts from now instead of replaying
                // every missed slot.
                handler.baseTime = System.nanoTime();
                handler.cycleCount = 0;
                break;

            } else {

                handler.cycleCount++;  //skip ahead by 20ms

            }
        } while (true);  //keep skipping frames

        // The next cycle is scheduled 5 ms early: 18 ms left gives a 13 ms delay. Handler treats a
        // negative delay as zero.
        handler.scheduleNext(timeAvailable/1000000-5);  //schedule the next cycle
    }

    boolean isRunning(){
        return handler.running;
    }

    /**
     * Finds the nearest segment within 5 m beside which the current position lies, and checks
     * whether the compass heading is aligned with it
     * @return true if the heading is within bearingTolerance of the segment's bearing
     */
    boolean updateCrossTrack(){

        // Every call starts with no selection, so a position away from all segments clears onLine
        // and hasLine.
        nearestSegment = null;  //forget last selection
        double minDiff = 1e6;
        onLine = false;
        hasLine = false;
        segmentSeen = false;

        if (locationManager.activeFloor != null && locationManager.activeFloor.fingerprintWays != null){
        for (List<LocationEstimator> segment:locationManager.activeFloor.fingerprintWays){
            // A segment needs at least one point. Which segments qualify depends on mode flags 32,
            // 128, 2 and 8 and on the first point's sampleCount.
            if (segment.size() > 0 &&
                (!locationManager.hasModeFlag(SAILS.BLE_GFP_IMU) && !locationManager.hasModeFlag(SAILS.BLE_GFP)
                        ? !locationManager.hasModeFlag(SAILS.WIFI_GFP_IMU) && !locationManager.hasModeFlag(SAILS.WIFI_GFP_IMU_FALLBACK) ||
                          segment.get(0).sampleCount == 0
                        : segment.get(0).sampleCount == 1)){

                    //endpoints of the segment
                    double a = segment.get(0).latitude;
                    // Latitude is used as x and longitude as y.
                    double b = segment.get(0).longitude;
                    double c = segment.get(segment.size() - 1).latitude;
                    double d = segment.get(segment.size() - 1).longitude;

                    double m1, m2;  //slopes
                    double x1, y1;

                    //prevent division by zero
                    if (a==c){ //vertical line
                        m1 = Double.MAX_VALUE; m2 = 0;
                    } else {
                        m1 = (d-b)/(c-a);  //slope of line
                        if (m1 == 0){
                            m2 = Double.MAX_VALUE; //vertical
                        } else {
                            m2 = -1/m1;  //slope of perpendicular
                        }
                    }

                    x1 = Double.MAX_VALUE; y1 = Double.MAX_VALUE;
                    boolean nearerSegment = false;

                    if (m1 == Double.MAX_VALUE || m1 == 0){ //looking for a vertical or horizontal line

                        if (m1 == Double.MAX_VALUE){ //segment is a vertical line

                            // A product of at most 0 means the current y lies between the
                            // endpoints, in either order: b = 1, d = 3, y = 2 gives -1.
                            if ((locationManager.getCurrentY() - b)*(locationManager.getCurrentY() - d) <= 0){
                                //current position lies between the endpoints
                                x1 = a; y1 = locationManager.getCurrentY();
                                nearerSegment = true;
                            }

                        } else { //segment is a horizontal line
                            if ((locationManager.getCurrentX() - a)*(locationManager.getCurrentX() - c) <= 0){
                                x1 = locationManager.getCurrentX();
                                y1 = b;
                                nearerSegment = true;
                            }
                        }

                    } else { //neither the segment nor its perpendicular is vertical or horizontal

                        double b0 = b - m1*a; //intercept of the segment's line
                        double b1 = locationManager.getCurrentY() - m2*locationManager.getCurrentX(); //intercept of the perpendicular through the current position
                        double startIntercept = b - m2*a; //perpendicular through the first endpoint
                        double endIntercept = d - m2*c; //perpendicular through the last endpoint
                        // startY and endY are where the perpendiculars through the endpoints cross
                        // the current x. Lying between them means the projection falls on the
                        // segment.
                        double startY = m2*locationManager.getCurrentX() + startIntercept;
                        double endY = m2*locationManager.getCurrentX() + endIntercept;

                        //check that the current position lies between the perpendiculars through the endpoints
                        if ((locationManager.getCurrentY() - startY)*(locationManager.getCurrentY() - endY) <= 0){

                            //intersection of the segment's line and the perpendicular
                            x1 = (b1 - b0)/(m1 - m2);
                            // Solved from m1·x + b0 = m2·x + b1. m1 - m2 is never 0, because m2
                            // = -1/m1 cannot equal m1.
                            y1 = (m1*b1 - m2*b0)/(m1 - m2);

                            nearerSegment = true;
                        }
                    }

                    if (nearerSegment){

                        segmentSeen = true;

                        //distance from the current position to its projection on the segment
                        double distance = locationManager.distanceMeters(locationManager.getCurrentX(), locationManager.getCurrentY(), x1, y1);

                        // Only projections within 5 m count. The closest one wins, and an equal
                        // distance keeps the earlier segment.
                        if (distance <= 5.0 && distance < minDiff){

                            minDiff = distance;
                            nearestSegment = segment;
                            hasLine = true;

                        }
                    }
            }
        }

            if (hasLine){

                // The endpoint names swap here: c, d is the first point and a, b the last.
                double c = nearestSegment.get(0).latitude;  //first endpoint
                double d = nearestSegment.get(0).longitude;
                double a = nearestSegment.get(nearestSegment.size() - 1).latitude; //last endpoint
                double b = nearestSegment.get(nearestSegment.size() - 1).longitude;
                double distance = sqrt(pow(c-a, 2) + pow(d-b, 2));
                // Projects speedEstimate onto the unit vector from the last endpoint to the first,
                // with the heading taken as 90 minus the compass offset from the x axis. distance
                // here is in coordinate units.
                crossTrackSpeed = (float) (speedEstimate*cos((90 - locationManager.getCompassOffset()) / 180 * PI) * ((c - a) / distance) +
                                        speedEstimate*sin((90 - locationManager.getCompassOffset()) / 180 * PI) * ((d - b) / distance));
                bearing = (float) SAILSLocationManager.bearing(c, d, a, b);
                locationManager.setSmoothing(bearing);

                if (abs(sin((locationManager.getCompassOffset() - bearing) * PI / 180)) <
                        sin(bearingTolerance*PI/180)) {

                    // |sin| below sin 55° accepts a heading within bearingTolerance of the bearing
                    // or of its reverse: a difference of 150 gives 0.5 < 0.82.
                    onLine = true;
                }
            }

        }
        return onLine;

    }

    void markPending(){
        // updateStroke reads and clears this only while sensors are paused.
        pending = true;
    }

}
