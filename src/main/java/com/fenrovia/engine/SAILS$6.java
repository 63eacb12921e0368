package com.fenrovia.engine;

import java.io.File;

/**
 * Offline path that installs the cached folder for mapName. A null callback is allowed, and
 * reports are then skipped.
 */
class SAILS$6 implements Runnable {
    final SAILS this$0;
    final SAILS$OnFinishCallback val$callback;
    final String val$mapName;

    SAILS$6(SAILS sails, String mapName, SAILS$OnFinishCallback callback) {
        this.this$0 = sails;
        this.val$mapName = mapName;
        this.val$callback = callback;
    }

    @Override
    public void run() {
        try {
            File mapDir = new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.val$mapName);
            // With no folder nothing is installed, and onFailed reports that there is neither
            // internet nor a cache.
            if (!mapDir.exists()) {
                if (this.val$callback != null) {
                    this.val$callback.onFailed("no internet and no cache file!");
                }
                return;
            }
            this.this$0.installMapFiles(mapDir);
        } catch (Exception e) {
            e.printStackTrace();
            if (this.val$callback != null) {
                this.val$callback.onFailed(e.toString());
            }
            return;
        }

        if (this.val$callback != null) {
            this.val$callback.onSuccess("cache file loaded");
        }
    }
}
