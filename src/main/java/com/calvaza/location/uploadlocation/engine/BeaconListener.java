package com.calvaza.location.uploadlocation.engine;

import com.calvaza.location.uploadlocation.engine.beacon.BeaconSample;

import java.util.List;

/**
 * Receives the batches of beacons that SensorAdapter passes on, one sample per device.
 */
public interface BeaconListener {
    void onBeaconsDetected(List<BeaconSample> list);
}
