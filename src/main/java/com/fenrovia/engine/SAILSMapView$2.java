package com.fenrovia.engine;

/**
 * Posted 100 ms after restoring state to show the locator marker.
 */
class SAILSMapView$2 implements Runnable {
    final SAILSMapView mapView;

    SAILSMapView$2(SAILSMapView view) {
        this.mapView = view;
    }

    @Override
    public void run() {
        this.mapView.setLocatorMarkerVisible(true);
    }
}
