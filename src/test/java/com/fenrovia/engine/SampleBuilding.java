/*
 * Loads the sample building into a SAILS for tests. loadInto starts the local map server on a free
 * port over the building folders, points SAILS at it and calls load. load blocks on a latch until
 * the asynchronous loadCloudBuilding callback answers. The server is stopped once load returns,
 * whether or not the load succeeded.
 */
package com.fenrovia.engine;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mapcloud.MapCloudServer;

/**
 * The sample building of the map cloud stand-in (stubs/mapcloud), loaded into SAILS the way an
 * app loads it.
 */
final class SampleBuilding {
    /**
     * ID must name a folder under BUILDINGS and TOKEN must equal that folder's trimmed token.txt,
     * or the server answers 404 or 403 and the load fails.
     */
    static final String ID = "sample-mall";
    static final String TOKEN = "sample-token";
    static final File BUILDINGS = new File("stubs/mapcloud/buildings");

    private SampleBuilding() {
    }

    /**
     * Calls loadCloudBuilding with an OnFinishCallback and waits for it; returns null on success,
     * else the failure message.
     */
    static String load(SAILS sails, String token, String id) throws InterruptedException {
        // Preset so that if no callback comes within the wait, load returns "no answer"; the
        // one-element array lets the callbacks write the result.
        final String[] failure = {"no answer"};
        final CountDownLatch done = new CountDownLatch(1);
        sails.loadCloudBuilding(token, id, new SAILS.OnFinishCallback() {
            @Override
            public void onSuccess(String message) {
                failure[0] = null;
                done.countDown();
            }

            @Override
            public void onFailed(String message) {
                failure[0] = message;
                done.countDown();
            }
        });
        // The await result is not checked, so a timeout shows only as the preset message.
        done.await(20, TimeUnit.SECONDS);
        return failure[0];
    }

    /**
     * Starts the stand-in on the sample building, loads it into sails and stops the stand-in.
     */
    static SAILS loadInto(SAILS sails) throws IOException, InterruptedException {
        MapCloudServer cloud = MapCloudServer.start(BUILDINGS, 0);
        try {
            sails.setServerURL(cloud.baseUrl());
            String failure = load(sails, TOKEN, ID);
            if (failure != null) throw new AssertionError("sample building did not load: " + failure);
            return sails;
        } finally {
            cloud.stop();
        }
    }
}
