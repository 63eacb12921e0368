/*
 * Plays back a recording by chaining one main-looper callback per element: each run dispatches the
 * current element and posts the next one after the recorded gap. position marks the next element
 * to play and survives pause, so play resumes there, while setElements, rewind and seekToProgress
 * move it. The fields carry no locking, and the callbacks always run on the main looper.
 */
package com.fenrovia.engine;

import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Replays recorded SensorElements in timestamp order on the main looper, keeping their original
 * spacing in time, and hands each one to the SensorEventListener by its type.
 */
class LocationSignalPlayer {

    /**
     * Receives the replayed signals.
     */
    interface SensorEventListener {
        void onStep();

        void onHeading(double heading);

        void onBLEScan(List<SensorElement.Beacon> scanResults);

        void onGPS(Location location);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable playNext = new Runnable() {
        @Override
        public void run() {
            playElement();
        }
    };
    private List<SensorElement> elements = new ArrayList<>();
    private int position = 0;
    private boolean playing = false;
    private SensorEventListener sensorEventListener;
    private LocationSignalPlayerListener playerListener;

    /**
     * Loads a recording and goes back to its start.
     */
    void setElements(List<SensorElement> list) {
        // Cancels any pending callback first, so no element of the previous recording is played
        // after the swap.
        pause();
        // Copied so that sorting leaves the caller's list untouched; the sort is stable, keeping
        // input order for equal timestamps.
        elements = new ArrayList<>(list);
        Collections.sort(elements, new Comparator<SensorElement>() {
            @Override
            public int compare(SensorElement e1, SensorElement e2) {
                return Long.compare(e1.timestamp, e2.timestamp);
            }
        });
        position = 0;
    }

    void setSensorEventListener(SensorEventListener listener) {
        sensorEventListener = listener;
    }

    void setPlayerListener(LocationSignalPlayerListener listener) {
        playerListener = listener;
    }

    /**
     * Starts or resumes the replay. Returns false when nothing is left to play.
     */
    boolean play() {
        if (position >= elements.size()) {
            return false;
        }
        // Posting only when idle prevents two callback chains from running at once.
        if (!playing) {
            playing = true;
            handler.post(playNext);
        }
        return true;
    }

    void pause() {
        playing = false;
        // The position stays, but the remaining delay is lost: on play, the current element is
        // dispatched at once.
        handler.removeCallbacks(playNext);
    }

    /**
     * Stops and goes back to the start.
     */
    void rewind() {
        pause();
        position = 0;
    }

    /**
     * Moves to the first element at the given percentage (0..100) of the recording's time span.
     */
    void seekToProgress(float percent) {
        if (elements.isEmpty()) return;
        long start = elements.get(0).timestamp;
        long end = elements.get(elements.size() - 1).timestamp;
        // Example: start 1000, end 3000 and 50 percent give a target of 2000, and position becomes
        // the first element at or after 2000.
        long target = start + (long) ((end - start) * percent / 100);
        int index = 0;
        while (index < elements.size() && elements.get(index).timestamp < target) {
            index++;
        }
        position = index;
        // A running replay restarts at the new position immediately, and seeking past the last
        // element stops it; when paused, only the position moves.
        if (playing) {
            handler.removeCallbacks(playNext);
            if (position < elements.size()) {
                handler.post(playNext);
            } else {
                playing = false;
            }
        }
    }

    private void playElement() {
        if (!playing) return;
        SensorElement element = elements.get(position);
        dispatch(element);
        position++;
        if (position < elements.size()) {
            // The delay is the gap to the next recorded timestamp, so elements with equal
            // timestamps dispatch back to back with no wait.
            handler.postDelayed(playNext, elements.get(position).timestamp - element.timestamp);
        } else {
            playing = false;
        }
    }

    private void dispatch(SensorElement element) {
        // Without a listener, playElement still advances, so elements are consumed silently.
        if (sensorEventListener == null) return;
        switch (element.type) {
            case SensorElement.TYPE_STEP:
                sensorEventListener.onStep();
                break;
            case SensorElement.TYPE_HEADING:
                sensorEventListener.onHeading(element.heading);
                break;
            case SensorElement.TYPE_BEACON:
                sensorEventListener.onBLEScan(element.scanResult);
                break;
            case SensorElement.TYPE_GPS:
                // Replayed fixes are rebuilt as GPS-provider Locations stamped with the recorded
                // time; unknown types fall through and are skipped.
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLongitude(element.longitude);
                location.setLatitude(element.latitude);
                location.setAccuracy((float) element.accuracy);
                location.setSpeed((float) element.speed);
                location.setTime(element.timestamp);
                sensorEventListener.onGPS(location);
                break;
        }
    }
}
