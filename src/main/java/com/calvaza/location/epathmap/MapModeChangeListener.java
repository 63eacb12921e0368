/*
 * Registered on the map view by EpathNavigation; its mode-change handler is empty, so mode
 * switches trigger nothing here.
 */
package com.calvaza.location.epathmap;

import com.fenrovia.engine.SAILSMapView;

final class MapModeChangeListener implements SAILSMapView.OnModeChangedListener {
    final EpathNavigation navigation;

    MapModeChangeListener(EpathNavigation navigation) {
        this.navigation = navigation;
    }

    @Override
    public void onModeChanged(int mode) {

    }
}
