package com.fenrovia.engine;

/**
 * Called once a reset has finished.
 */
public interface SAILS$OnResetFinishCallback {
    void onFinishReset();
}
