package com.fenrovia.engine;

/**
 * Called to alert the user when Bluetooth is disabled.
 */
public interface SAILS$OnBTDisableAlertCallback {
    void onAlert();
}
