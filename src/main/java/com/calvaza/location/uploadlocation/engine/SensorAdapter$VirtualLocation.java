package com.calvaza.location.uploadlocation.engine;

import android.location.Location;

/**
 * The getters return the plain fields below, not values stored through the Location setters, so
 * set these fields directly.
 */
class SensorAdapter$VirtualLocation extends Location {
    double latitude;
    double longitude;
    float accuracy;
    float speed;

    SensorAdapter$VirtualLocation() {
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
