/*
 * Receives map load status from the SAILS engine and records it in TraceServiceImpl's static
 * buildingLoaded and isQuary flags. A cache load or a finished network download marks the building
 * as loaded, and a failure marks it as not loaded. All three cases clear isQuary.
 */
package com.calvaza.location.uploadlocation.impl;

import android.util.Log;

import com.fenrovia.engine.SAILS;

/**
 * 方案地图加载监听
 *
 */
final class SailsLoadStatusListener implements SAILS.OnLoadStatusCallback {

    final TraceServiceImpl service;

    SailsLoadStatusListener(TraceServiceImpl service) {
        this.service = service;
    }

    @Override
    public void onCacheLoaded() {
        TraceServiceImpl.buildingLoaded = true;
        TraceServiceImpl.isQuary = false;
        Log.d("sails", "cached loaded success");
    }

    @Override
    public void onNetworkLoadingProgress(boolean isFinishing, int progress) {
        // Intermediate progress is only logged, and the flags change only when isFinishing is
        // true.
        if (isFinishing) {
            TraceServiceImpl.buildingLoaded = true;
            TraceServiceImpl.isQuary = false;
        }
        Log.d("sails", "download %:" + Integer.toString(progress));
    }

    @Override
    public void onNetworkLoadingFailed(String message) {
        Log.d("sails", "error:" + message);
        TraceServiceImpl.isQuary = false;
        // Resetting to false allows ProjectFindCallback to call initSail again on its next result.
        TraceServiceImpl.buildingLoaded = false;
    }
}
