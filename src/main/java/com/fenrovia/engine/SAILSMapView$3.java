package com.fenrovia.engine;

/**
 * zoomIn posts this. It refreshes map rotation 300 ms later.
 */
class SAILSMapView$3 implements Runnable {
    final SAILSMapView mapView;

    SAILSMapView$3(SAILSMapView view) {
        this.mapView = view;
    }

    @Override
    public void run() {
        this.mapView.refresher.refresh();
    }
}
