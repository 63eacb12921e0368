package com.fenrovia.engine;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class CycleHandler extends Handler {


    CycleHandler(LineTrackController owner) {
        // The owner is held weakly, so a queued message does not keep the controller reachable.
        ownerRef = new WeakReference<>(owner);
    }

    @Override
    public void handleMessage(Message msg) {
        // The message content is not used, the handler only serves as a timer.
        if (ownerRef.get() == null) {
            // With the owner gone, the handler keeps rescheduling itself every 10 ms.
            scheduleNext(10);
        }
        if (ownerRef.get() != null) {
            ownerRef.get().runCycle();
        }
    }

    void scheduleNext(long delay) {

        // Remove any pending message first so that only one cycle is scheduled.
        removeMessages(0);
        // The what value 0 matches removeMessages(0) above.
        sendMessageDelayed(obtainMessage(0), delay);
    }

    boolean running = false;
    int intervalMillis = 100;
    long cycleCount = 0;
    long baseTime = System.nanoTime();
    double lastCycleValue = 0.0d;

    private WeakReference<LineTrackController> ownerRef;
}
