package com.fenrovia.engine;

import java.util.List;

/**
 * Reports that calibration is needed, that it has finished, and its tilt progress.
 */
public interface SAILS$NeedMagneticCalibrationCallback {
    void onNeedCalibration(int code);

    void onFinishCalibration();

    void onCalibrationTiltAngleUpdated(float tiltX, float tiltY, List<Integer> calibratedAngle, int count);
}
