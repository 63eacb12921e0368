/*
 * Carries one sensor reading tagged by type, filled through the chainable methods step, heading,
 * beacon or gps. Each of these sets type, stamps the current wall-clock time and returns this.
 * Only the fields of the chosen type are written, so the others keep earlier or default values.
 */
package com.fenrovia.engine;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class SensorElement
{
    public static final int TYPE_STEP = 1;
    public static final int TYPE_HEADING = 2;
    public static final int TYPE_BEACON = 3;
    public static final int TYPE_GPS = 4;
    public int type;
    public int step;
    public double heading;
    public double longitude;
    public double latitude;
    public double accuracy;
    public double speed;
    public long timestamp;
    public List<Beacon> scanResult;

    public int getType() {
        return this.type;
    }

    public SensorElement step(final int step) {
        this.type = TYPE_STEP;
        this.step = step;
        this.timestamp = System.currentTimeMillis();
        return this;
    }

    public SensorElement heading(final double heading) {
        this.type = TYPE_HEADING;
        this.heading = heading;
        this.timestamp = System.currentTimeMillis();
        return this;
    }

    public SensorElement beacon(final List<BeaconSample> list) {
        this.type = TYPE_BEACON;
        // Copies each sample's beacon id and smoothed RSSI into new Beacon objects, so scanResult
        // holds plain numbers rather than the samples themselves.
        final List<Beacon> scanResult = new ArrayList<Beacon>();
        for (final BeaconSample beaconSample : list) {
            final Beacon beacon = new Beacon();
            beacon.id_btle = beaconSample.beacon.id;
            beacon.rssi = beaconSample.getSmoothedValue();
            scanResult.add(beacon);
        }
        this.scanResult = scanResult;
        this.timestamp = System.currentTimeMillis();
        return this;
    }

    public SensorElement gps(final Location location) {
        this.type = TYPE_GPS;
        this.longitude = location.getLongitude();
        this.latitude = location.getLatitude();
        // Location reports accuracy and speed as floats, which are widened to double here.
        this.accuracy = location.getAccuracy();
        this.speed = location.getSpeed();
        this.timestamp = System.currentTimeMillis();
        return this;
    }

    public static class Beacon
    {
        public long id_btle;
        public double rssi;
    }
}
