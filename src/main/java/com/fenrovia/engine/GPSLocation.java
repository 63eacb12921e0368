/*
 * Keeps the latest GPS fix and the device time it arrived, and treats it as fresh for
 * FIX_LIFETIME_MS after that. The provider listener and update() write the same pair of fields
 * under the object lock, so readers never see one fix paired with another fix's time. Provider
 * fixes arrive only between startHighFrequency and stopLocationUpdates.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Follows the fixes of the GPS provider. A fix counts as available for 5 s after it arrived.
 * While disabled is set (signal replay), fixes from the provider are ignored and only update()
 * feeds it.
 */
class GPSLocation {
    private static final long FIX_LIFETIME_MS = 5000;

    boolean disabled = false;
    private final LocationManager locationManager;
    private Location location;
    /**
     * Device clock at arrival, not the fix's own time, so a replayed fix with an old timestamp
     * still counts as fresh.
     */
    private long fixTime;
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location fix) {
            if (!disabled) {
                update(fix);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    GPSLocation(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Takes a fix, from the provider or from a replay.
     */
    synchronized void update(Location fix) {
        location = fix;
        fixTime = System.currentTimeMillis();
    }

    synchronized boolean isAvaliable() {
        // Example: a fix that arrived at 10000 ms is available up to and including 15000 ms.
        return location != null && System.currentTimeMillis() - fixTime <= FIX_LIFETIME_MS;
    }

    synchronized double getLatitude() {
        // Returns the last fix even after it has gone stale, because only isAvaliable applies the
        // lifetime; NaN means no fix ever came.
        return location == null ? Double.NaN : location.getLatitude();
    }

    synchronized double getLongitude() {
        return location == null ? Double.NaN : location.getLongitude();
    }

    /**
     * Accuracy of the last fix in meters.
     */
    synchronized double getAccuracy() {
        return location == null ? Double.NaN : location.getAccuracy();
    }

    /**
     * Asks the provider for every fix it has, delivered on the main looper.
     */
    void startHighFrequency() {
        // Without location permission this call throws SecurityException.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
    }

    void stopLocationUpdates() {
        locationManager.removeUpdates(listener);
    }
}
