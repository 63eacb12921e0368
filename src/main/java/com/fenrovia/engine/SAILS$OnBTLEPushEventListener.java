package com.fenrovia.engine;

/**
 * Receives a pushed beacon, or OnNothingPush when there is none.
 */
public interface SAILS$OnBTLEPushEventListener {
    void OnNothingPush();

    void OnPush(Beacon beacon);
}
