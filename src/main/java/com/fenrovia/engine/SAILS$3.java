package com.fenrovia.engine;

import android.content.SharedPreferences;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * Installs a map from a zip stream, unzipping only when the stored "map_ver" differs from the
 * given version.
 */
class SAILS$3 implements Runnable {
    final SAILS this$0;
    final SAILS$OnFinishCallback val$callback;
    final String val$mapVersion;
    final InputStream val$zipStream;

    SAILS$3(SAILS sails, String mapVersion, InputStream zipStream, SAILS$OnFinishCallback callback) {
        this.this$0 = sails;
        this.val$mapVersion = mapVersion;
        this.val$zipStream = zipStream;
        this.val$callback = callback;
    }

    @Override
    public void run() {
        SharedPreferences prefs = SAILS.appContext.getSharedPreferences("sails", 0);
        boolean needsUnzip = !prefs.getString("map_ver", "").equals(this.val$mapVersion);
        // mapReady stays false on any failure and becomes true only after install and the version
        // save succeed.
        this.this$0.mapReady = false;

        try {
            ZipInputStream zipIn = new ZipInputStream(this.val$zipStream);
            File mapDir = new File(SAILS.appContext.getFilesDir(), "SAILSMap");
            if(needsUnzip) {
                (new SAILS$ZipExtractor()).unzipWithRoot(zipIn, mapDir, true);
            }

            this.this$0.installMapFiles(mapDir);
            // The version is stored only after a successful install, so a failed install unzips
            // again next time.
            prefs.edit().putString("map_ver", this.val$mapVersion).apply();
        } catch (Exception e) {
            e.printStackTrace();
            this.val$callback.onFailed(e.getMessage());
            return;
        }

        this.this$0.mapReady = true;
        this.val$callback.onSuccess("");
    }
}
