package com.calvaza.location.uploadlocation.engine.beacon;

import java.util.Comparator;

/**
 * Orders samples by device (btleId), so that a binary search finds the sample of a device.
 */
public class BeaconSampleComparator implements Comparator<BeaconSample> {

    @Override
    public int compare(BeaconSample a, BeaconSample b) {
        return Long.compare(a.info.btleId, b.info.btleId);
    }
}
