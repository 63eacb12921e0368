package com.fenrovia.engine;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Tracks the map download for a building. val$forceFlag is true when a cached map was already
 * installed.
 */
class SAILS$9$1$1 implements SAILS$OnLoadStatusCallback {
    final SAILS$9$1 this$2;

    SAILS$9$1$1(SAILS$9$1 outer) {
        this.this$2 = outer;
    }

    @Override
    public void onCacheLoaded() {
        this.this$2.this$1.this$0.sensorGated = false;
    }

    @Override
    public void onNetworkLoadingProgress(boolean finished, int progress) {
        if (finished) {
            // With no cache in use, the download is installed now. With a cache in use, only the
            // zip path and timestamp are saved, and SAILS$9 unpacks them on the next entry so the
            // map in use is not replaced.
            if (!this.this$2.val$forceFlag) {
                SAILS.unzipMapFile(this.this$2.this$1.this$0.cloudLoader.mapZipFile, this.this$2.this$1.val$buildingName);

                try {
                    this.this$2.this$1.this$0.installMapFiles(new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.this$2.this$1.val$buildingName + "/"));
                } catch (XmlPullParserException | IOException e) {
                    e.printStackTrace();
                    // The gate is released here too, because the early return skips the release at
                    // the end.
                    this.this$2.this$1.val$loadCallback.onNetworkLoadingFailed(e.toString());
                    this.this$2.this$1.this$0.sensorGated = false;
                    return;
                }

                SAILS.writeTextToFile(this.this$2.this$1.this$0.cloudLoader.buildingInfo.mapTimestamp, new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.this$2.this$1.val$buildingName + ".ver"));
                this.this$2.val$prefs.edit().putBoolean(this.this$2.this$1.val$buildingName, true).apply();
            } else {
                // save the map file info, restore when user enter this building next time.
                this.this$2.val$prefs.edit().putBoolean(this.this$2.this$1.val$buildingName + " downloaded", true).apply();
                this.this$2.val$prefs.edit().putString(this.this$2.this$1.val$buildingName + " mapzipfile", this.this$2.this$1.this$0.cloudLoader.mapZipFile.getPath()).apply();
                this.this$2.val$prefs.edit().putString(this.this$2.this$1.val$buildingName + " mapTimestamp", this.this$2.this$1.this$0.cloudLoader.buildingInfo.mapTimestamp).apply();
            }

            this.this$2.this$1.val$loadCallback.onNetworkLoadingProgress(true, 100);
        } else {
            this.this$2.this$1.val$loadCallback.onNetworkLoadingProgress(false, progress);
        }

        // sensorGated is cleared on every path so that a waiting SAILS$9 run can proceed.
        this.this$2.this$1.this$0.sensorGated = false;
    }

    @Override
    public void onNetworkLoadingFailed(String message) {
        // With a cached map already loaded, a failed download is not reported to the caller.
        if (!this.this$2.val$forceFlag) {
            this.this$2.this$1.val$loadCallback.onNetworkLoadingFailed(message);
        }

        this.this$2.this$1.this$0.sensorGated = false;
    }
}
