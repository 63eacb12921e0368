package com.fenrovia.engine;

/**
 * Reports the start, fix or timeout of BLE position initialization.
 */
public interface SAILS$OnBLEPositionInitializeCallback {
    void onStart();

    void onFixed();

    void onTimeOut();
}
