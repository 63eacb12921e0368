/*
 * Registered with the engine by EpathNavigation, but its handler body is empty, so location
 * changes trigger nothing.
 */
package com.calvaza.location.epathmap;

import com.fenrovia.engine.SAILS;

final class LocationChangeListener implements SAILS.OnLocationChangeEventListener {
    final EpathNavigation navigation;

    LocationChangeListener(EpathNavigation navigation) {
        this.navigation = navigation;
    }

    @Override
    public void OnLocationChange() {

    }
}
