package com.fenrovia.engine;

import java.io.File;

/**
 * On success, loads map.zip from the files directory; on failure the load is skipped and the
 * caller gets the message.
 */
class SAILS$5 implements SAILS$OnFinishCallback {
    final SAILS this$0;
    final SAILS$OnFinishCallback val$callback;
    final String val$mapName;

    SAILS$5(SAILS sails, String mapName, SAILS$OnFinishCallback callback) {
        this.this$0 = sails;
        this.val$mapName = mapName;
        this.val$callback = callback;
    }

    @Override
    public void onSuccess(String message) {
        File mapZip = new File(SAILS.appContext.getFilesDir(), "/map.zip");
        this.this$0.loadMapFile(mapZip, this.val$mapName, new SAILS$5$1(this));
    }

    @Override
    public void onFailed(String message) {
        this.val$callback.onFailed(message);
    }
}
