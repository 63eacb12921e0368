package com.fenrovia.engine;

/**
 * The constructor installs this. It refreshes rotation once a zoom finishes.
 */
class SAILSMapView$1 implements MapView$ZoomFinishCallback {
    final SAILSMapView mapView;

    SAILSMapView$1(SAILSMapView view) {
        this.mapView = view;
    }

    @Override
    public void onZoomFinish() {
        this.mapView.refreshRotation();
    }
}
