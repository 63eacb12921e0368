/*
 * On each engine floor change, reloads the map view at the user's current location floor; the
 * floor name passed in is not used.
 */
package com.calvaza.location.epathmap;

import com.fenrovia.engine.SAILS;

final class FloorChangeReloadListener implements SAILS.OnFloorChangeListener {
    final EpathNavigation navigation;

    FloorChangeReloadListener(EpathNavigation navigation) {
        this.navigation = navigation;
    }

    @Override
    public void onFloorChanged(String floorName) {
        navigation.mapView.loadCurrentLocationFloorMap();
    }
}
