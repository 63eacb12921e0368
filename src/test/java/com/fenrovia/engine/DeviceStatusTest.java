/*
 * Checks what SAILS reports about the device and how startLocatingEngine reacts when Bluetooth is
 * off. The context comes from RadioScans.bleDevice with Wi-Fi disabled and a gyroscope added
 * before the engine is built and the sample building loaded. Three starts then run in order: with
 * an alert callback, with none, and with forced switching on. The alert count must stay at one
 * throughout.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatusTest {

    @Test
    public void answersTheDeviceStateAndAlertsWhenBluetoothIsOffAtStart() throws Exception {
        // A BLE-capable device with Bluetooth off, as the first asserts read it.
        Context ctx = RadioScans.bleDevice(false);
        ((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        SAILS sails = SampleBuilding.loadInto(new SAILS(ctx));

        assertTrue(sails.isBLEAvailable());
        assertFalse(sails.isBluetoothTurnOn());
        assertFalse(sails.isWiFiTurnOn());
        assertTrue(sails.hasGyro());

        // Bluetooth off at start: the alert is called and the engine does not start.
        final AtomicInteger alerts = new AtomicInteger();
        sails.setOnBTDisableAlertCallback(new SAILS.OnBTDisableAlertCallback() {
            @Override
            public void onAlert() {
                alerts.incrementAndGet();
            }
        });
        // A BLE mode, so starting the engine depends on Bluetooth.
        sails.setMode(SAILS.BLE_GFP_IMU);
        sails.startLocatingEngine();
        assertEquals(1, alerts.get());
        assertFalse(sails.isLocationEngineStarted());

        // Without an alert callback and without forcing, starting leaves Bluetooth off.
        sails.setOnBTDisableAlertCallback(null);
        sails.startLocatingEngine();
        // Polls for up to 1.5 s; false means Bluetooth never came on.
        assertFalse(RadioScans.until(1500, sails::isBluetoothTurnOn));
        sails.stopLocatingEngine();

        // Forced on, starting switches Bluetooth on and then scans.
        sails.forceTurnOnBluetooth(true);
        sails.startLocatingEngine();
        // Waits for both Bluetooth on and a scan callback registered with the LE scanner, that is,
        // scanning has begun.
        assertTrue(RadioScans.until(10000, () -> sails.isBluetoothTurnOn()
                && !shadowOf(RadioScans.adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty()));
        sails.stopLocatingEngine();
        // Still 1: neither the start without a callback nor the forced start raised another alert.
        assertEquals(1, alerts.get());
    }
}
