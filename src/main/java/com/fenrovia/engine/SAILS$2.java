package com.fenrovia.engine;

import android.location.Location;

import java.util.List;

/**
 * Forwards step, heading, BLE and GPS events from the signal player to the location manager.
 */
class SAILS$2 implements LocationSignalPlayer$SensorEventListener {
    final SAILS this$0;

    SAILS$2(SAILS sails) {
        this.this$0 = sails;
    }

    @Override
    public void onStep() {
        this.this$0.locationManager.stepDetector.addStep();
    }

    @Override
    public void onHeading(double heading) {
        this.this$0.locationManager.headingTracker.updateHeading(heading);
    }

    @Override
    public void onBLEScan(List scanResults) {
        this.this$0.locationManager.processBLEScan(scanResults);
    }

    @Override
    public void onGPS(Location location) {
        // GPS fixes are dropped until locationManager has a gpsReference.
        if(this.this$0.locationManager.gpsReference != null) {
            this.this$0.gpsLocation.update(location);
        }

    }
}
