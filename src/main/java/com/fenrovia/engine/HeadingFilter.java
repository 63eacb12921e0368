package com.fenrovia.engine;

import static java.lang.Math.*;

/**
 * Tracks the heading from the gravity, magnetic field and rotation sensor readings.
 */
class HeadingFilter {
    private float[] magneticField;
    private double smoothedMagnetic;
    private float[] gyroRates;
    private float[] gravity;
    private float headingRadians;
    double totalMagnetic;
    private double gravityMagnitude;
    float pitchAngle;
    float rawInclination;
    float rollRate;
    private float[] gravityDirection;
    private float[] magneticDirection;
    long prevSampleTime;
    long sampleTime;
    private double elapsedSeconds;
    private double rawVerticalRate;
    private double verticalRate;
    private double prevVerticalRate;  //previous sample
    double courseAngle; //combined estimate of the course angle
    private float headingEstimate;
    private double deltaHeading;
    double turnRate;
    double smoothedTurnRate;
    private double blendFactor; //weight of the new heading reading
    private double referenceHeading;
    private double filteredHeading;
    double trueHeading;
    private double lastTrueHeading;
    public double lastValue;
    float magneticHeading;  //heading reading for this timestep, in degrees
    private float prevMagneticHeading;
    double declinedHeading;

    long lastYawTime;
    long yawTime;
    private double yawInterval;
    private double yawRate;
    double smoothedYawRate;
    boolean stationary;
    double yawRateError;              //difference between the smoothed yaw rate and turn rate
    double errorThreshold;
    boolean deviationFlag;
    long lastEngageTime;
    long lastCheckTime;
    int updateCount; //number of rounds of calculations performed
    final AutopilotController owner;
    /**
     * Constructor method for heading filter, stores the reference to the owner and sets
     * initial values
     */
    HeadingFilter(AutopilotController instance) {
        super();

        owner = instance;

        updateCount = -1;

        // These start at the centre of the isOutOfBounds ranges: |35 - 35| < 30 and |-35 + 35| <
        // 40, so readings count as in bounds before any sample arrives.
        smoothedMagnetic = 35; pitchAngle = -35.0f;

        prevSampleTime = System.nanoTime();
        sampleTime = System.nanoTime();

        prevVerticalRate = 0.0;
        courseAngle = 0.0;
        headingEstimate = 90.0f; deltaHeading = 0.0;
        filteredHeading = 0.0;
        trueHeading = 0.0; lastTrueHeading = 0.0;
        lastValue = 0.0;
        magneticHeading = 0; prevMagneticHeading = 0;

        lastYawTime = System.nanoTime();
        yawTime = System.nanoTime();
        stationary = false;

        errorThreshold = 2000.0;
        deviationFlag = false;
        lastEngageTime = System.currentTimeMillis();
        lastCheckTime = System.currentTimeMillis();
    }

    /**
     * Stores a new set of sensor readings
     * @param headingRad heading, in radians
     */
    void updateSensors(float[] gravity1, float[] magnetic, float[] gyro, float headingRad) {


        // The arrays are copied, so later writes by the caller leave the stored readings
        // unchanged.
        gravity = gravity1.clone();
        magneticField = magnetic.clone();
        gyroRates = gyro.clone();
        headingRadians = headingRad;

        updateCount++;

        //calculate magnitude of gravity and the unit vector opposite to it
        gravityMagnitude = sqrt(pow(gravity[0],2) + pow(gravity[1],2) + pow(gravity[2],2));
        // A zero-length gravity vector makes these divisions 0/0, so every component is NaN. The
        // same holds for the magnetic field below.
        gravityDirection = new float[3];
        gravityDirection[0] = -(float) (gravity[0] / gravityMagnitude);
        gravityDirection[1] = -(float) (gravity[1] / gravityMagnitude);
        gravityDirection[2] = -(float) (gravity[2] / gravityMagnitude);

        totalMagnetic = (float) Math.sqrt(Math.pow(magneticField[0], 2) + Math.pow(magneticField[1], 2) + Math.pow(magneticField[2], 2));
        // Exponential average with a 10% weight on the new magnitude.
        smoothedMagnetic = smoothedMagnetic*0.9 + totalMagnetic*0.1;
        magneticDirection = new float[3];
        magneticDirection[0] = (float) (magneticField[0] / totalMagnetic);
        magneticDirection[1] = (float) (magneticField[1] / totalMagnetic);
        magneticDirection[2] = (float) (magneticField[2] / totalMagnetic);


        magneticHeading = (float) Math.toDegrees(headingRadians);  //convert to degrees
        // atan2 of sine and cosine wraps the sum into -180..180: 170 plus an offset of 30 gives
        // -160.
        declinedHeading = atan2(sin((magneticHeading + owner.headingOffset) * PI / 180), cos((magneticHeading + owner.headingOffset) * PI / 180)) / PI * 180;

        yawTime = System.nanoTime();
    }

    /**
     * Integrates the rotation rate around the vertical axis into the course angle estimate
     */
    void integrateGyro() {

        //project the rotation rate onto the vertical axis
        double xDir = sqrt(pow(gravity[0], 2) + pow(gravity[1],2)) / gravityMagnitude;
        // xDir is the horizontal share of gravity and yDir its vertical complement. They weight
        // the two rotation axes to give the rate about the vertical.
        double yDir = sqrt(1 - pow(xDir,2));
        rawVerticalRate = gyroRates[1]*xDir + gyroRates[2]*yDir;

        //ignore small values
        if (abs(rawVerticalRate) < 0.17) {
            // Readings below 0.17 in magnitude are zeroed so small values do not build up in the
            // integrated heading.
            verticalRate = 0;
        } else {verticalRate = rawVerticalRate;}

        sampleTime = System.nanoTime();


        //calculate how many seconds elapsed since we last checked
        elapsedSeconds = (sampleTime - prevSampleTime) / 1e9;

        // The first round only records the sample, because prevVerticalRate and prevSampleTime do not yet
        // hold a real reading. turnRate is still computed, using the previous deltaHeading.
        if (updateCount > 0) {
            //trapezoidal integration of the new and old readings
            deltaHeading = -Math.toDegrees((verticalRate + prevVerticalRate) * elapsedSeconds * .5);
            // Example: readings 0.5 and 0.3 over 0.02 s give 0.008 rad, which moves the estimate
            // by about -0.46 degrees.
            headingEstimate += deltaHeading;
            // The estimate is relative to the last setCourse, so adding targetCourse gives the
            // absolute course.
            courseAngle = Math.toDegrees(atan2(sin(Math.toRadians(headingEstimate + owner.targetCourse)), cos(Math.toRadians(headingEstimate + owner.targetCourse))));
        }
        turnRate = deltaHeading / elapsedSeconds;

        prevVerticalRate = verticalRate;

        prevSampleTime = sampleTime;
    }

    /**
     * Rebases the integration: targetCourse keeps the raw angle, and the integrated change
     * restarts at zero.
     */
    void setCourse(double desiredAngle){
        owner.targetCourse = desiredAngle;
        headingEstimate = 0.0f;
        courseAngle = Math.toDegrees(atan2(sin(Math.toRadians(desiredAngle)), cos(Math.toRadians(desiredAngle))));
    }

    /*
     * Refine the heading estimate using both the heading readings and the integrated rotation
     */
    void updateHeading() {

        //on the first round start from the current heading reading
        if (updateCount == 0) {
            // On the first round the estimate starts from the current reading, so the blend does
            // not creep up from 0.
            headingEstimate = (float) (magneticHeading  + owner.headingOffset);
            filteredHeading = magneticHeading;
            deltaHeading = 0.0;
        }
        blendFactor = 0.02; //smaller values are slower

        //keep the difference within -180..180 before blending
        if (filteredHeading - magneticHeading > 180)
            filteredHeading -= 360;
        else if (filteredHeading - magneticHeading < -180)
            filteredHeading += 360;
        // Complementary blend: 98% of the previous value plus the integrated change, and 2% of the
        // new reading. The unwrap above turns 179 into -181 against -179, so the step is 2 rather
        // than 358.
        filteredHeading = (filteredHeading + deltaHeading)*(1.0 - blendFactor)
                + blendFactor * magneticHeading;

        // Without a gyroscope, trueHeading is an 8% exponential average of declinedHeading,
        // unwrapped the same way.
        if (!owner.locationManager.hasGyroscope){

            if (owner.smoothedDirection - declinedHeading > 180)
                owner.smoothedDirection -= 360;
            else if (owner.smoothedDirection - declinedHeading < -180)
                owner.smoothedDirection += 360;
            owner.smoothedDirection = owner.smoothedDirection * 0.92 + 0.08 * declinedHeading;
            trueHeading = atan2(sin(owner.smoothedDirection * PI / 180), cos(owner.smoothedDirection * PI / 180)) / PI * 180;

        } else {
            // The offset is added here because filteredHeading is blended from magneticHeading
            // without it.
            trueHeading = atan2(sin((filteredHeading  + owner.headingOffset) * PI / 180), cos((filteredHeading + owner.headingOffset) * PI / 180)) / PI * 180;
        }

    }

    /**
     * Compares the yaw rate of the heading readings to the integrated turn rate
     * @return the deviation flag
     */
    boolean updateDeviation(){


        if (owner.locationManager.hasMagnetometer && owner.locationManager.hasGyroscope){

            //calculate the yaw rate from the heading readings
            yawInterval = (yawTime - lastYawTime) / 1.0e9;

            // The yaw rate is updated only when both readings have the same sign, so a jump across
            // 0 or ±180 is not taken as a turn. Otherwise, or when either reading is 0, the
            // previous rate is reused.
            if (magneticHeading*prevMagneticHeading > 0)
                yawRate = (magneticHeading - prevMagneticHeading) / yawInterval;

            //update the weighted average yaw rate
            smoothedYawRate = 0.9*smoothedYawRate + 0.1*yawRate/13;

            //update the weighted average turn rate
            smoothedTurnRate = 0.95*smoothedTurnRate + 0.05*turnRate;

            //threshold the difference
            yawRateError = smoothedYawRate - smoothedTurnRate;
            // lastCheckTime moves only when the flag is raised. A raised flag is therefore held
            // for at least 3 s, while a clear flag is rechecked on every call once 3 s have passed
            // since the last raise.
            if (System.currentTimeMillis() - lastCheckTime > 3000) {
                if (abs(yawRateError) > errorThreshold || isOutOfBounds()) {
                    deviationFlag = true;
                    lastCheckTime = System.currentTimeMillis();
                } else {
                    deviationFlag = false;
                }
            }

            prevMagneticHeading = magneticHeading;
            lastYawTime = yawTime;

        } else if (owner.locationManager.hasMagnetometer && !owner.locationManager.hasGyroscope) {
            //only check the load and roll thresholds
            if (System.currentTimeMillis() - lastCheckTime > 3000) {
                if (isOutOfBounds()) {
                    deviationFlag = true;
                    lastCheckTime = System.currentTimeMillis();
                } else {
                    deviationFlag = false;
                }
            }
        } else if (!owner.locationManager.hasMagnetometer && !owner.locationManager.hasGyroscope){

            // With neither sensor present, the flag is left unchanged.
            stationary = true;

        }

        return deviationFlag;
    }

    /**
     * Tests whether the smoothed magnetic magnitude or the pitch angle is outside its threshold
     * @return true/false indicating whether the readings are out of bounds
     */
    boolean isOutOfBounds(){
        // Both limits are strict, so a value exactly at the tolerance counts as out of bounds.
        if (Math.abs(smoothedMagnetic - AutopilotController.nominalLoad) < AutopilotController.loadTolerance
                && Math.abs(pitchAngle + AutopilotController.rollOffset) < AutopilotController.rollTolerance){

            return false;
        }

        return true;

    }

   }
