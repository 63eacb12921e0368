/*
 * Receives the engine's magnetic calibration events for EpathNavigation: calibration needed,
 * calibration finished, and tilt-angle updates with a histogram and accuracy. Every handler body
 * is empty, so these events change no state and reach no listener.
 */
package com.calvaza.location.epathmap;

import com.fenrovia.engine.SAILS;

import java.util.List;

final class MagneticCalibrationCallback implements SAILS.NeedMagneticCalibrationCallback {
    final EpathNavigation navigation;

    MagneticCalibrationCallback(EpathNavigation navigation) {
        this.navigation = navigation;
    }

    @Override
    public void onNeedCalibration(int status) {

    }

    @Override
    public void onFinishCalibration() {

    }

    @Override
    public void onCalibrationTiltAngleUpdated(float azimuth, float tilt, List<Integer> tiltHistogram, int magneticAccuracy) {

    }
}
