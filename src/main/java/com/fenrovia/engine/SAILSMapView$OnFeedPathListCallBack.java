package com.fenrovia.engine;

/**
 * Registered through setFeedPathListCallBack, which also resets the path overlay.
 */
interface SAILSMapView$OnFeedPathListCallBack {
    void onFeed();
}
