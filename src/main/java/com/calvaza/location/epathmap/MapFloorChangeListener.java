/*
 * Registered on the map view by EpathNavigation to hear before and after each floor switch; both
 * handlers are empty, so switches cause no extra work.
 */
package com.calvaza.location.epathmap;

import com.fenrovia.engine.SAILSMapView;

final class MapFloorChangeListener implements SAILSMapView.OnFloorChangedListener {
    final EpathNavigation navigation;

    MapFloorChangeListener(EpathNavigation navigation) {
        this.navigation = navigation;
    }

    @Override
    public void onFloorChangedBefore(String floor) {

    }

    @Override
    public void onFloorChangedAfter(String floor) {

    }
}
