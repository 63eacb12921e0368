package com.calvaza.location.uploadlocation.engine.beacon;

import java.util.ArrayList;
import java.util.List;

/**
 * The RSSI readings of one device within a batch.
 */
public class BeaconSample {
    public final BeaconInfo info;
    private final List<Double> readings = new ArrayList<>();

    public BeaconSample(BeaconInfo info) {
        this.info = info;
    }

    public void addReading(double rssi) {
        readings.add(rssi);
    }

    /**
     * Mean of the readings, in dBm. BluetoothScanner lists a sample only after its first reading.
     */
    public double getRssi() {
        double sum = 0;
        for (double reading : readings) {
            sum += reading;
        }
        return sum / readings.size();
    }
}
