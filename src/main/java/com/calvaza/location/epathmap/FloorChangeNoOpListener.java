/*
 * Implements the SAILS floor-change callback with an empty body, so floor changes are ignored; the
 * stored navigation is never read.
 */
package com.calvaza.location.epathmap;

import com.fenrovia.engine.SAILS;

final class FloorChangeNoOpListener implements SAILS.OnFloorChangeListener {
    final EpathNavigation navigation;

    FloorChangeNoOpListener(EpathNavigation navigation) {
        this.navigation = navigation;
    }

    @Override
    public void onFloorChanged(String floorName) {

    }
}
