package com.fenrovia.engine;

/**
 * zoomOut posts this. It refreshes map rotation 300 ms later.
 */
class SAILSMapView$4 implements Runnable {
    final SAILSMapView mapView;

    SAILSMapView$4(SAILSMapView view) {
        this.mapView = view;
    }

    @Override
    public void run() {
        this.mapView.refresher.refresh();
    }
}
