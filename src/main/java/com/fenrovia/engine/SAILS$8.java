package com.fenrovia.engine;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Unpacks the downloaded cloud zip for mapName, installs it, then records its version. The
 * callback must not be null here.
 */
class SAILS$8 implements Runnable {
    final SAILS this$0;
    final SAILS$OnFinishCallback val$callback;
    final String val$mapName;

    SAILS$8(SAILS sails, String mapName, SAILS$OnFinishCallback callback) {
        this.this$0 = sails;
        this.val$mapName = mapName;
        this.val$callback = callback;
    }

    @Override
    public void run() {
        SAILS.unzipMapFile(this.this$0.cloudLoader.mapZipFile, this.val$mapName);

        try {
            this.this$0.installMapFiles(new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.val$mapName + "/"));
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
            this.val$callback.onFailed(e.toString());
            return;
        }

        // The version file and the prefs flag are written only after install succeeds, so a failed
        // install is retried as not current.
        SAILS.writeTextToFile(this.this$0.cloudLoader.buildingInfo.mapTimestamp, new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.val$mapName + ".ver"));
        SAILS.appContext.getSharedPreferences(this.this$0.cloudPrefsName, 0).edit().putBoolean(this.val$mapName, true).apply();
        this.val$callback.onSuccess("");
    }
}
