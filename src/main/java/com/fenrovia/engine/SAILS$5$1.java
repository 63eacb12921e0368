package com.fenrovia.engine;

/**
 * Passes the map file load result straight through to the outer caller's callback.
 */
class SAILS$5$1 implements SAILS$OnFinishCallback {
    final SAILS$5 this$1;

    SAILS$5$1(SAILS$5 outer) {
        this.this$1 = outer;
    }

    @Override
    public void onSuccess(String message) {
        this.this$1.val$callback.onSuccess(message);
    }

    @Override
    public void onFailed(String message) {
        this.this$1.val$callback.onFailed(message);
    }
}
