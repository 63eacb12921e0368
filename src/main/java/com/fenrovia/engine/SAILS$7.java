package com.fenrovia.engine;

import android.content.SharedPreferences;

import java.io.File;

/**
 * Decides between the cached map and a download once building info has been fetched.
 */
class SAILS$7 implements SAILS$OnFinishCallback {
    final SAILS this$0;
    final SAILS$OnFinishCallback val$callback;
    final boolean val$forceUpdate;
    final String val$mapName;
    final SharedPreferences val$prefs;

    SAILS$7(SAILS sails, String mapName, SAILS$OnFinishCallback callback, SharedPreferences prefs, boolean forceUpdate) {
        this.this$0 = sails;
        this.val$mapName = mapName;
        this.val$callback = callback;
        this.val$prefs = prefs;
        this.val$forceUpdate = forceUpdate;
    }

    @Override
    public void onSuccess(String message) {
        String cachedVersion = SAILS.readFileAsText(new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.val$mapName + ".ver"));
        // The cache counts as current only when the .ver text equals the cloud timestamp followed
        // by "\n".
        if (cachedVersion.equals(this.this$0.cloudLoader.buildingInfo.mapTimestamp + "\n")) {
            this.this$0.loadCachedMap(this.val$mapName, this.val$callback);
        } else {
            this.this$0.cloudLoader.downloadMap(new SAILS$7$1(this));
        }
    }

    @Override
    public void onFailed(String message) {
        // When building info fails and forceUpdate is set, it falls back to the cached map instead
        // of reporting the error.
        if (this.val$forceUpdate) {
            this.this$0.loadCachedMap(this.val$mapName, this.val$callback);
        } else {
            if (this.val$callback != null) {
                this.val$callback.onFailed(message);
            }
        }
    }
}
