package com.calvaza.location.uploadlocation.engine;

import com.calvaza.location.uploadlocation.engine.beacon.BeaconSample;

import java.util.List;

/**
 * Receives the beacons BluetoothScanner collected since the last batch.
 */
interface BeaconBatchListener {
    void onBeaconsDetected(List<BeaconSample> list);
}
