package com.fenrovia.engine;

/**
 * Reports the load stages; a finished download reports progress 100.
 */
public interface SAILS$OnLoadStatusCallback {
    void onCacheLoaded();

    void onNetworkLoadingProgress(boolean finished, int progress);

    void onNetworkLoadingFailed(String message);
}
