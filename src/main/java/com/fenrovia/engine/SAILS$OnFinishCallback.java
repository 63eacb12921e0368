package com.fenrovia.engine;

/**
 * Completion callback for map loading; success messages here are often empty.
 */
public interface SAILS$OnFinishCallback {
    void onSuccess(String message);

    void onFailed(String message);
}
