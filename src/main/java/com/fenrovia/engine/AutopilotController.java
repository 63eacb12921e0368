package com.fenrovia.engine;

import static java.lang.Math.*;

/**
 * Keeps the heading estimate of the {@link HeadingFilter} aligned with the reference heading
 * of the location manager.
 */
class AutopilotController {

    /**
     * The filter is created with this controller as its owner and reads headingOffset,
     * targetCourse, smoothedDirection and locationManager back from here.
     */
    HeadingFilter filter;
    SAILSLocationManager locationManager;
    double headingOffset = 0.0;
    double targetCourse = 0.0;
    double targetHeading;
    double desiredAngle = 1000.0;
    boolean turning = false;
    boolean commandIssued = false;
    long idleSince = 0;
    long startTime = System.currentTimeMillis();
    float lastCommand = Float.MAX_VALUE; //last course passed to setRudder
    double smoothedDirection;
    double lastHeading;

    AutopilotController(SAILSLocationManager manager) {
        filter = new HeadingFilter(this);
        locationManager = manager;
    }

    /**
     * Sets the target compass heading
     *
     * @param newHeading the desired compass heading, in degrees
     */
    void setHeading(double newHeading) {
        searching = false;  //set the state of the system to operating

        targetHeading = newHeading;

        //set current heading to the given value
        filter.trueHeading = newHeading;
        // The same heading goes to the location manager as both gyro angle and compass offset, so
        // all three start out aligned.
        locationManager.setGyroAngle((float) newHeading);
        locationManager.setCompassOffset((float) newHeading);

    }

    /**
     * Tests whether the sensor readings are outside the load and roll thresholds
     *
     * @return true if outside of the thresholds
     */
    boolean isDeviating() {
        return filter.isOutOfBounds();
    }

    double angleWindow = 22.5; //degrees
    private void setRudder(float desiredCommand) {

        lastCommand = desiredCommand;  //record the new command for reference later

        filter.setCourse(desiredCommand);

        commandIssued = true;
        // step() widens the window back to 22.5 after 7 s of searching without a fix, or 25 s
        // after the last command.
        angleWindow = 22.5 / 2; //cut the allowable cone in half

        filter.lastEngageTime = System.currentTimeMillis();  //start the timer

    }

    boolean offCourse = false;

    /**
     * Compares the current heading to the reference heading, and resets the course if they
     * are within the allowed window of each other or of the opposite direction
     *
     * @return a value indicating whether the course was reset
     */
    private boolean updateCommand() {

        commandIssued = false;

        // While the deviation flag is set, no command is issued and the method returns false.
        if (filter.updateDeviation()){  //updates the yaw rate error and the deviation flag
            offCourse = false;
            turning = false;
            return commandIssued;
        }

        // Below 11 the reference is triPositioner.bearing. From 11 up to 80 it is desiredAngle,
        // and only while triLocator is initialized. Faster turns never issue a command.
        if (Math.abs(filter.smoothedTurnRate) < 11) {  //if not turning quickly

            // Comparing cosines checks the wrapped difference against the window without
            // normalising either angle, so 355 and 5 count as 10 apart. With an 11.25 window, a
            // difference of 170 gives cos -0.985, below -0.981, so it takes the opposite branch.
            if (Math.cos(Math.toRadians(filter.trueHeading - locationManager.triPositioner.bearing)) > Math.cos(Math.toRadians(angleWindow))) {

                setRudder(locationManager.triPositioner.bearing);

            } else if (Math.cos(Math.toRadians(filter.trueHeading - locationManager.triPositioner.bearing)) < -Math.cos(Math.toRadians(angleWindow))) {

                setRudder(locationManager.triPositioner.bearing - 180);

            } else {
                offCourse = false;
                turning = false;
            }
        } else if (locationManager.triLocator.initialized && Math.abs(filter.smoothedTurnRate) < 80){

            if (Math.cos(Math.toRadians(filter.trueHeading - desiredAngle)) > Math.cos(Math.toRadians(angleWindow))) {

                setRudder((float) desiredAngle);

            } else if (Math.cos(Math.toRadians(filter.trueHeading - desiredAngle)) < -Math.cos(Math.toRadians(angleWindow))) {

                setRudder((float) desiredAngle - 180);
            } else {
                offCourse = false;
                turning = false;
            }
        } else {
            offCourse = false;
            turning = false;
        }

        return commandIssued;
    }

    double angleError;
    /**
     * Blends the desired angle with the current course angle and resets the course to the result
     *
     * @return angleError angle between desired and current course, in degrees
     */
    double computeAngleError(){

        //find the smallest angle separating desired and current course
        if (Math.abs(desiredAngle - filter.courseAngle) > 180.0){      //case of wraparound
            // Example: desired 170 and course -170 differ by 340, which gives a separation of 20.
            angleError = Math.abs(360.0 - Math.abs(desiredAngle - filter.courseAngle));
        } else {
            angleError = Math.abs(desiredAngle - filter.courseAngle);
        }

        double blendedAngle = 0.0;
        if (angleError > 135 && angleError <= 180) {
            // Past 135, the desired angle is flipped by 180, wrapped into -180..180 and kept in
            // the field. The blend still uses the error measured before the flip.
            desiredAngle = Math.toDegrees(atan2(sin(Math.toRadians(desiredAngle + 180)), cos(Math.toRadians(desiredAngle + 180))));
            blendedAngle = filter.courseAngle + Math.IEEEremainder(desiredAngle - filter.courseAngle, 360.0) * (angleError / 180.0);
        } else if (angleError >= 0 && angleError <= 135) {
            // The desired angle gets weight angleError/180. An error of 90 splits evenly; an error
            // of 18 gives 0.1 desired and 0.9 current. The blend runs along the shorter arc, so
            // 170 and -170 blend near 180. If neither branch applies, the course is set to 0.
            blendedAngle = filter.courseAngle + Math.IEEEremainder(desiredAngle - filter.courseAngle, 360.0) * (angleError / 180.0);
        }

        filter.setCourse(blendedAngle);

        return angleError;
    }


    boolean searching = true;
    long lastChangeTime = System.currentTimeMillis();
    int tackCount = 0;

    /**
     * Carries out one step of the heading correction
     */
    void step() {

        if (locationManager.hasMagnetometer && locationManager.hasGyroscope && !locationManager.hasModeFlag(SAILS.WITH_GPS)) {

            boolean courseReset = false;
            if (locationManager.atNearestPoint) {
                courseReset = updateCommand();
            }

            if (searching) {
                targetHeading = filter.trueHeading;
                if (System.currentTimeMillis() - lastChangeTime > 7000 && !courseReset) {
                    angleWindow = 22.5;
                }
            } else {
                targetHeading = filter.courseAngle;
            }

            // A command this step ends the search, narrows the window and counts a tack. The
            // method returns before the 25 s widening check.
            if (courseReset){

                searching = false;
                angleWindow = 22.5/2;
                tackCount++;

                return;
            }

            if (System.currentTimeMillis() - filter.lastEngageTime > 25000){
                angleWindow = 22.5;
            }
        } else if (locationManager.hasMagnetometer) {

            updateCommand();
            targetHeading = filter.trueHeading;
        }

    }

    /**
     * Resets the controller and the filter timestamps to their initial state
     */
    void reset(){
        // At -1, the next updateSensors brings the count to 0. updateHeading treats that as the
        // first round, and integrateGyro skips integrating on it.
        filter.updateCount = -1;
        angleWindow = 22.5;
        targetCourse = 0.0;
        searching = true;
        lastChangeTime = System.currentTimeMillis();

        startTime = System.currentTimeMillis();

        //reset the heading filter timestamps
        filter.prevSampleTime = System.nanoTime();
        filter.sampleTime = System.nanoTime();

        filter.lastYawTime = System.nanoTime();
        filter.yawTime = System.nanoTime();
        filter.lastEngageTime = System.currentTimeMillis();
        tackCount = 0;

    }

    /**
     * Tests whether the controller is ready, leaving the searching state when no deviation is flagged
     *
     * @return a true/false value indicating if the controller is ready
     */
    boolean isReady() {
       // The search ends here only if the last updateCommand issued nothing and the deviation flag
       // is clear.
       if (searching && !commandIssued){
           if (filter.deviationFlag) return false;
           searching = false;
       }

        return true;

    }

    /**
     * These limits are used by HeadingFilter.isOutOfBounds and shared by all instances.
     */
    static float rollOffset = 35.0f;
    static float rollTolerance = 40.0f;
    static float nominalLoad = 35.0f;
    static float loadTolerance = 30.0f;
}
