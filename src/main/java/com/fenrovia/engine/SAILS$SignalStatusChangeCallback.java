package com.fenrovia.engine;

/**
 * Receives the new SignalStatus when it changes.
 */
public interface SAILS$SignalStatusChangeCallback {
    void onStatusChange(SAILS$SignalStatus status);
}
