package com.fenrovia.engine;

import android.content.SharedPreferences;

import java.io.File;

/**
 * Loads a building map: installs any cache first, then checks the cloud for a newer version.
 */
class SAILS$9 implements Runnable {
    final SAILS this$0;
    final String val$buildingName;
    final SAILS$OnLoadStatusCallback val$loadCallback;
    final String val$mapKey;

    SAILS$9(SAILS sails, String buildingName, SAILS$OnLoadStatusCallback loadCallback, String mapKey) {
        this.this$0 = sails;
        this.val$buildingName = buildingName;
        this.val$loadCallback = loadCallback;
        this.val$mapKey = mapKey;
    }

    @Override
    public void run() {
        // sensorGated works as a busy flag. This waits in 20 ms sleeps until the previous load
        // clears it; interrupts are printed and ignored.
        while(this.this$0.sensorGated) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Claimed here and released by whichever path finishes, including SAILS$9$1 and
        // SAILS$9$1$1.
        this.this$0.sensorGated = true;
        this.this$0.clearFloorDetermineData();
        this.this$0.clearBaseMapView();
        boolean restoredDownload = false;
        this.this$0.cloudLoader.canceled = false;
        SharedPreferences prefs = SAILS.appContext.getSharedPreferences(this.this$0.cloudPrefsName, 0);
        // A map downloaded earlier while a cached map was in use is unpacked now.
        if(prefs.getBoolean(this.val$buildingName + " downloaded", false)) {
            String zipPath = prefs.getString(this.val$buildingName + " mapzipfile", "");
            SAILS.unzipMapFile(new File(zipPath), this.val$buildingName);
            restoredDownload = true;
            prefs.edit().putBoolean(this.val$buildingName + " downloaded", false).apply();
        }

        File mapDir = new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.val$buildingName);
        boolean cacheLoaded = false;
        if(mapDir.exists()) {
            try {
                this.this$0.installMapFiles(mapDir);
                if(restoredDownload) {
                    // Prefers the timestamp saved at download time, falling back to the current
                    // building info timestamp.
                    String timestamp = prefs.getString(this.val$buildingName + " mapTimestamp", this.this$0.cloudLoader.buildingInfo.mapTimestamp);
                    SAILS.writeTextToFile(timestamp, new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.val$buildingName + ".ver"));
                    prefs.edit().putBoolean(this.val$buildingName, true).apply();
                }

                cacheLoaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(cacheLoaded) {
                // The gate is released as soon as the cache is installed, before any network work.
                this.this$0.sensorGated = false;
                this.val$loadCallback.onCacheLoaded();
            }
        }

        // With a cache loaded, building info is fetched even when isNetworkConnected is false.
        if(this.this$0.isNetworkConnected() || cacheLoaded) {
            this.this$0.cloudLoader.setMapKey(this.val$mapKey);
            if(prefs.getBoolean(this.val$buildingName, false)) {
                // Timeouts of 5000 are set only for a building that was installed before.
                this.this$0.cloudLoader.setTimeouts(5000, 5000);
            }

            this.this$0.cloudLoader.loadBuildingInfo(this.val$buildingName, new SAILS$9$1(this, cacheLoaded, prefs));
        } else {
            // There is no network and no usable cache, so the gate is released and the failure
            // reported.
            this.val$loadCallback.onNetworkLoadingFailed("no network!");
            this.this$0.sensorGated = false;
        }
    }
}
