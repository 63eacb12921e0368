/*
 * Turns a Bluetooth scan failure reported by the SAILS engine into an InitNavErrorException with
 * code 0 and passes it to the navigation's listener, if one is set; the engine's status value is
 * not used.
 */
package com.calvaza.location.epathmap;

import com.fenrovia.engine.SAILS;
import com.calvaza.location.epathmap.model.bean.InitNavErrorException;

final class BleScanFailListener implements SAILS.BLEScanFailCallback {
    final EpathNavigation navigation;

    BleScanFailListener(EpathNavigation navigation) {
        this.navigation = navigation;
    }

    @Override
    public void onScanFailCallback(int status) {

        InitNavErrorException errorException = new InitNavErrorException(0, "蓝牙需要重启");
        if (navigation.listener != null)
            navigation.listener.onError(errorException);
    }
}
