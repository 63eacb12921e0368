package com.fenrovia.engine;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Reinstalls the already unpacked "SAILSMap" folder without unzipping; IO and parse errors go to
 * onFailed.
 */
class SAILS$4 implements Runnable {
    final SAILS this$0;
    final SAILS$OnFinishCallback val$callback;

    SAILS$4(SAILS sails, SAILS$OnFinishCallback callback) {
        this.this$0 = sails;
        this.val$callback = callback;
    }

    @Override
    public void run() {
        try {
            File mapDir = new File(SAILS.appContext.getFilesDir(), "SAILSMap");
            this.this$0.installMapFiles(mapDir);
            this.val$callback.onSuccess("");
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
            this.val$callback.onFailed(e.getMessage());
        }
    }
}
