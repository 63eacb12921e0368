package com.fenrovia.engine;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Runs after a map download finishes: it unzips, installs, then records the version. A null outer
 * callback is allowed.
 */
class SAILS$7$1 implements SAILS$OnFinishCallback {
    final SAILS$7 this$1;

    SAILS$7$1(SAILS$7 outer) {
        this.this$1 = outer;
    }

    @Override
    public void onSuccess(String message) {
        SAILS.unzipMapFile(this.this$1.this$0.cloudLoader.mapZipFile, this.this$1.val$mapName);

        try {
            this.this$1.this$0.installMapFiles(new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.this$1.val$mapName + "/"));
        } catch (IOException e) {
            e.printStackTrace();
            if (this.this$1.val$callback != null) {
                this.this$1.val$callback.onFailed(e.toString());
            }
            return;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            if (this.this$1.val$callback != null) {
                this.this$1.val$callback.onFailed(e.toString());
            }
            return;
        }

        // The .ver file and the prefs flag are written only after install succeeds, so a failed
        // install keeps the old version and SAILS$7 downloads again.
        SAILS.writeTextToFile(this.this$1.this$0.cloudLoader.buildingInfo.mapTimestamp, new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.this$1.val$mapName + ".ver"));
        // commit writes synchronously on this thread, before success is reported.
        this.this$1.val$prefs.edit().putBoolean(this.this$1.val$mapName, true).commit();
        if (this.this$1.val$callback != null) {
            this.this$1.val$callback.onSuccess("");
        }
    }

    @Override
    public void onFailed(String message) {
        if (this.this$1.val$callback != null) {
            this.this$1.val$callback.onFailed(message);
        }
    }
}
