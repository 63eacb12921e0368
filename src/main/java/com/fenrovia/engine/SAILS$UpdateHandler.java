package com.fenrovia.engine;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Drives a self-rescheduling tick loop on this handler's looper. It holds SAILS only weakly, so a
 * queued message does not keep it alive; once it is collected, ticks return early and stop
 * rescheduling.
 */
class SAILS$UpdateHandler
        extends Handler
{
    WeakReference<SAILS> sailsRef;
    private boolean running = false;
    /**
     * Static, so every instance shares the last interval set by any of them.
     */
    static long delay;
    private int tickCount = 0;
    long lastUpdate = 0;

    public void setDelay(final long uploadInterval) {
        SAILS$UpdateHandler.delay = uploadInterval;
    }

    /**
     * Zeroing the positions makes the next smoothing step seed from the raw position instead of
     * blending from stale values.
     */
    public void start(final long uploadInterval) {
        this.running = true;
        SAILS$UpdateHandler.delay = uploadInterval;
        final SAILS sails = this.sailsRef.get();
        if (sails != null) {
            sails.snappedLatitude = 0.0;
            sails.snappedLongitude = 0.0;
            sails.rawLongitude = 0.0;
            sails.rawLatitude = 0.0;
        }
        // The first tick runs immediately; later ticks wait for the delay.
        this.scheduleTick(0L);
    }

    /**
     * A tick already queued still runs once, but it will not schedule another.
     */
    public void stop() {
        this.running = false;
    }

    SAILS$UpdateHandler(final SAILS sails) {
        this.sailsRef = new WeakReference<SAILS>(sails);
    }

    private void throttle(final SAILS sails) {
        if (System.currentTimeMillis() - this.lastUpdate < 100L) {
            return;
        }
        this.lastUpdate = System.currentTimeMillis();
    }

    // Exponential smoothing towards the latest raw position.
    private void smooth(final SAILS sails) {
        if (sails.snappedLatitude == 0.0 || sails.snappedLongitude == 0.0) {
            sails.snappedLatitude = sails.rawLongitude;
            sails.snappedLongitude = sails.rawLatitude;
        }
        sails.snappedLatitude = 0.95 * sails.snappedLatitude + 0.050000000000000044 * sails.rawLongitude;
        sails.snappedLongitude = 0.95 * sails.snappedLongitude + 0.050000000000000044 * sails.rawLatitude;
    }

    @Override
    public void handleMessage(final Message message) {
        final SAILS sails = this.sailsRef.get();
        if (sails == null) {
            return;
        }
        // The signal status is refreshed about once every 101 ticks. This runs even when stopped,
        // if a tick arrives.
        if (this.tickCount > 100) {
            this.tickCount = 0;
            sails.updateSignalStatus();
        }
        ++this.tickCount;
        if (this.running) {
            if (sails.mapView != null) {
                if (sails.mapView.getRoutingManager().isRoutingEnable() && sails.mapView.getRoutingManager().routeActive) {
                    this.smooth(sails);
                }
            }
            this.scheduleTick(SAILS$UpdateHandler.delay);
        }
    }

    /**
     * Dropping any pending message of what 0 keeps at most one tick queued, so calling start twice
     * does not double the loop rate.
     */
    public void scheduleTick(final long delayMillis) {
        this.removeMessages(0);
        this.sendMessageDelayed(this.obtainMessage(0), delayMillis);
    }
}
