package com.fenrovia.engine;

import android.content.SharedPreferences;

import java.io.File;

/**
 * Handles the building info result for SAILS$9. val$forceFlag is true when the cache was
 * installed.
 */
class SAILS$9$1 implements SAILS$OnFinishCallback {
    final SAILS$9 this$1;
    final boolean val$forceFlag;
    final SharedPreferences val$prefs;

    SAILS$9$1(SAILS$9 outer, boolean forceFlag, SharedPreferences prefs) {
        this.this$1 = outer;
        this.val$forceFlag = forceFlag;
        this.val$prefs = prefs;
    }

    @Override
    public void onSuccess(String message) {
        boolean upToDate = SAILS.readFileAsText(new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.this$1.val$buildingName + ".ver"))
                .equals(this.this$1.this$0.cloudLoader.buildingInfo.mapTimestamp + "\n");
        // Downloads unless a cached map is loaded and already matches the cloud timestamp.
        if (!upToDate || !this.val$forceFlag) {
            this.this$1.this$0.cloudLoader.downloadMapWithProgress(new SAILS$9$1$1(this));
        }
    }

    @Override
    public void onFailed(String message) {
        // The gate is released first. With a cached map in use, the failure stays silent.
        this.this$1.this$0.sensorGated = false;
        if (!this.val$forceFlag) {
            this.this$1.val$loadCallback.onNetworkLoadingFailed("failed to get building info on network");
        }

    }
}
