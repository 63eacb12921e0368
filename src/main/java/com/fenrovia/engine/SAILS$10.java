package com.fenrovia.engine;

import android.os.Handler;
import android.os.Message;

/**
 * Counts down through floor fingerprint loads: at 0 it reports success, otherwise it loads index
 * val$finalI - 1 with the same callback.
 */
class SAILS$10 extends Handler {
    final SAILS this$0;
    final int val$finalI;
    final SAILS$OnFinishCallback val$callback;

    SAILS$10(SAILS sails, int remaining, SAILS$OnFinishCallback callback) {
        this.this$0 = sails;
        this.val$finalI = remaining;
        this.val$callback = callback;
    }

    @Override
    public void handleMessage(Message message) {
        if (this.val$finalI == 0) {
            this.val$callback.onSuccess("");
        } else {
            this.this$0.loadFloorFingerprint(this.val$finalI - 1, this.val$callback);
        }

    }
}
