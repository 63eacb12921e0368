/*
 * Public entry point that pairs a BluetoothScanner with orientation tracking. start() builds a
 * scanner, registers itself as its BeaconBatchListener and starts scanning; stop() unregisters
 * from any sensor manager and stops and drops the scanner, so a later start() builds a fresh one.
 * Detected beacon lists go unchanged to the BeaconListener from setListener. onSensorChanged
 * low-pass filters accelerometer readings, keeps the latest magnetometer values and, at most every
 * 20 ms, derives a smoothed azimuth in degrees.
 */
package com.calvaza.location.uploadlocation.engine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import com.calvaza.location.uploadlocation.engine.beacon.BeaconSample;
import com.fenrovia.engine.SensorElement;

import java.util.ArrayList;
import java.util.List;

public final class SensorAdapter implements SensorEventListener, BeaconBatchListener {
    /**
     * When false, start() returns without creating a scanner.
     */
    boolean bluetoothScanEnabled = true;
    private final Context context;
    private BeaconListener listener = null;
    private SensorManager sensorManager = null;
    private BluetoothScanner scanner = null;
    /**
     * Filter state starts at zero, so early readings are pulled toward 0; after 10 events about
     * 89% (1 - 0.8^10) of a steady reading shows.
     */
    private float[] gravity = new float[3];
    private float[] geomagnetic = new float[3];
    private long lastUpdateTime = System.currentTimeMillis();
    /**
     * Smoothed heading in degrees; after unwrapping it can lie outside -180..180 for a while,
     * since it is never normalized back.
     */
    private double azimuth = 0.0;
    private List<SensorElement> sensorElements = new ArrayList();

    public SensorAdapter(Context context) {
        this.context = context;
    }

    /**
     * Each call builds a new scanner; if Bluetooth must be turned on, startScanning creates
     * Handlers, so the calling thread needs a Looper.
     */
    public final SensorAdapter start() {
        if (this.bluetoothScanEnabled) {
            this.scanner = new BluetoothScanner(this.context);
            this.scanner.setListener(this);
            this.scanner.startScanning();

            return this;
        } else {
            return this;
        }
    }

    int updateCount = 0;
    long lastEventTime = 0L;
    long lastSampleTime = 0L;
    int eventCount = 0;
    private int sampleCount = 0;
    private boolean paused = false;

    /**
     * Both references are nulled, so repeated calls do nothing further.
     */
    public final SensorAdapter stop() {
        if (this.sensorManager != null) {
            this.sensorManager.unregisterListener(this);
            this.sensorManager = null;
        }

        if (this.scanner != null) {
            this.scanner.stopScanning();
            this.scanner = null;
        }

        return this;
    }

    public final SensorAdapter setListener(BeaconListener listener) {
        this.listener = listener;
        return this;
    }

    boolean calibrated = false;

    public final void onSensorChanged(SensorEvent event) {
        // Low-pass filter on the accelerometer values.
        if (Sensor.TYPE_ACCELEROMETER == event.sensor.getType()) {
            // Weight 0.8 on the old value: with old 0 and a reading of 9.8 the new value is 1.96;
            // the second factor is the float nearest 0.2.
            gravity[0] = 0.8F * gravity[0] + 0.19999999F * event.values[0];
            gravity[1] = 0.8F * gravity[1] + 0.19999999F * event.values[1];
            gravity[2] = 0.8F * gravity[2] + 0.19999999F * event.values[2];
        }
        if (Sensor.TYPE_MAGNETIC_FIELD == event.sensor.getType()) {
            // Magnetometer values are stored raw, without smoothing.
            geomagnetic[0] = event.values[0];
            geomagnetic[1] = event.values[1];
            geomagnetic[2] = event.values[2];
        }

        // Recomputes orientation at most once per 20 ms of wall clock, whichever sensor fired.
        if (System.currentTimeMillis() - lastUpdateTime > 20) {
            float[] rotation = new float[16];
            // A 16-element (4x4) rotation matrix is built; no inclination matrix is requested.
            SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic);
            float[] result = new float[16];
            // getOrientation writes azimuth, pitch and roll in radians to the first three entries;
            // only the azimuth is used.
            SensorManager.getOrientation(rotation, result);
            // Radians to degrees (180/pi), giving a value in -180..180.
            double azimuthDegrees = result[0] * 57.29577951308232;
            // Unwrap the angle so the smoothing does not jump across +/-180 degrees.
            if (Math.abs((azimuthDegrees) - (azimuth)) > 180) {
                // With smoothed 170 and new -175 the gap is 345, so azimuth becomes -190 and the
                // blend gives -190*0.92 + -175*0.08 = -188.8 instead of swinging toward 0.
                if ((azimuth) - (azimuthDegrees) > 180) {
                    azimuth -= 360;
                } else if ((azimuth) - (azimuthDegrees) < -180) {
                    azimuth += 360;
                }
            }
            // With 8% weight on each new reading, a step change is about half absorbed after 8
            // updates (0.92^8 is about 0.51).
            azimuth = azimuth * 0.92 + azimuthDegrees * 0.08;
            lastUpdateTime = System.currentTimeMillis();

        }
    }

    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Forwards detected beacons to the listener.
     *
     * @param list list of beacons.
     */
    @Override
    public final void onBeaconsDetected(List<BeaconSample> list) {
        // With no listener set, the list is dropped.
        if (listener != null) {
            listener.onBeaconsDetected(list);
        }
    }

    /**
     * Location subclass whose getters return its own plain fields, not the superclass values, so
     * setters such as setLatitude do not change what the getters report.
     */
    static class VirtualLocation extends Location {
        double latitude;
        double longitude;
        float accuracy;
        float speed;

        VirtualLocation() {
            super("");
        }

        @Override
        public double getLongitude() {
            return this.longitude;
        }

        @Override
        public double getLatitude() {
            return this.latitude;
        }

        @Override
        public float getAccuracy() {
            return this.accuracy;
        }

        @Override
        public float getSpeed() {
            return this.speed;
        }
    }
}
