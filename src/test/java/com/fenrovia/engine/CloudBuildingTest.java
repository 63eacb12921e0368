/*
 * Drives SAILS.loadCloudBuilding against a local MapCloudServer and checks what reaches the app's
 * callbacks. setUp gives each test a fresh SAILS and a server for SampleBuilding.BUILDINGS. Tests
 * that alter the served map copy the buildings into a temporary folder and call serve again, which
 * first stops the running server. The inner Loading class records every callback as a string, such
 * as "progress 0" or "success cache file loaded", and blocks until a terminal one, so each test
 * reads an ordered event list. Whatever a load writes to the app's files directory is what later
 * hasCached calls and offline loads read back within a test.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mapcloud.MapCloudServer;

/**
 * Jobs E1 and E2: loading the sample building from the map cloud stand-in through SAILS, the
 * load's cache and error paths, and the building, floor and region queries.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudBuildingTest {
    private static final String ID = SampleBuilding.ID;
    private static final String TOKEN = SampleBuilding.TOKEN;

    /**
     * Folders made with newFolder are removed after each test, so the copies that rename edits
     * never change SampleBuilding.BUILDINGS itself.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The server that sails currently points at; serve replaces it and tearDown stops whichever
     * one is current.
     */
    private MapCloudServer cloud;
    private SAILS sails;

    @Before
    public void setUp() throws IOException {
        // Built before serve runs, because serve points this instance at the server's URL.
        sails = new SAILS(RuntimeEnvironment.getApplication());
        serve(SampleBuilding.BUILDINGS);
    }

    @After
    public void tearDown() {
        // Stops the last server started, including one that serve started inside a test.
        cloud.stop();
    }

    /**
     * Only one server runs at a time because the previous one is stopped first. Port 0 lets the
     * system choose a free port, so the URL is read back from baseUrl rather than fixed.
     */
    private void serve(File buildings) throws IOException {
        if (cloud != null) cloud.stop();
        cloud = MapCloudServer.start(buildings, 0);
        sails.setServerURL(cloud.baseUrl());
    }

    @Test
    public void loadsTheBuildingWithProgressThenFromTheCache() throws Exception {
        // The cache must be empty here so the status events come from a real download: they run
        // from "progress 0" to "finished 100" with no "cache" event between.
        assertFalse(sails.hasCached(ID));
        List<String> first = new Loading().status(TOKEN, ID);
        assertEquals("progress 0", first.get(0));
        assertEquals("finished 100", first.get(first.size() - 1));
        assertFalse(first.contains("cache"));
        assertTrue(sails.hasCached(ID));
        assertEquals("Sample Mall", sails.getBuildingName());

        // A second load of the unchanged map answers from the cache with this message, and the
        // building name stays the same.
        assertEquals(Arrays.asList("success cache file loaded"), new Loading().finish(TOKEN, ID));
        assertEquals("Sample Mall", sails.getBuildingName());
    }

    @Test
    public void aChangedMapIsDownloadedAgain() throws Exception {
        // Works on a copy so that rename can edit index.xml without touching the shared sample
        // data.
        File buildings = temp.newFolder();
        copy(SampleBuilding.BUILDINGS.toPath(), buildings.toPath());
        serve(buildings);
        // "success " with an empty message marks a fresh download, unlike the cache message above.
        assertEquals(Arrays.asList("success "), new Loading().finish(TOKEN, ID));

        // rename changes the served map's timestamp, so this finish load downloads again and
        // installs the new name at once.
        rename(buildings, "Sample Mall East");
        assertEquals(Arrays.asList("success "), new Loading().finish(TOKEN, ID));
        assertEquals("Sample Mall East", sails.getBuildingName());

        // With a cache loaded, the status form keeps the new download for the next entry;
        // refreshCloudBuilding installs it now.
        rename(buildings, "Sample Mall West");
        List<String> events = new Loading().status(TOKEN, ID);
        assertEquals("cache", events.get(0));
        assertEquals("finished 100", events.get(events.size() - 1));
        // The name is still the cached one even though "finished 100" has arrived.
        assertEquals("Sample Mall East", sails.getBuildingName());
        Loading refresh = new Loading();
        // refresh is awaited through onSuccess, so its only event is the success entry.
        sails.refreshCloudBuilding(ID, refresh);
        assertEquals(Arrays.asList("success "), refresh.await());
        assertEquals("Sample Mall West", sails.getBuildingName());
    }

    @Test
    public void offlineTheCachedBuildingLoads() throws Exception {
        // The first load, made online, fills the cache that the offline engine below reads.
        assertNull(SampleBuilding.load(sails, TOKEN, ID));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the device looks offline to anything that asks
        // ConnectivityManager.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // A new engine, so the building it loads has to come from the cached files and not from
        // sails' memory.
        SAILS offline = new SAILS(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("success cache file loaded"), new Loading(offline).finish(TOKEN, ID));
        assertEquals("Sample Mall", offline.getBuildingName());
        // Offline, an uncached id fails in both forms, and each form reports it with its own
        // message.
        assertEquals(Arrays.asList("failed no internet and no cache file!"), new Loading(offline).finish(TOKEN, "other"));
        assertEquals(Arrays.asList("failed no network!"), new Loading(offline).status(TOKEN, "other"));
    }

    @Test
    public void aWrongTokenAnUnknownBuildingOrACancelFails() throws Exception {
        // Server errors reach the finish form as the IOException text with the HTTP status: 403
        // for a wrong token, 404 for an unknown building. The status form reports a wrong token
        // only as a failure to get building info.
        assertEquals(Arrays.asList("failed java.io.IOException: HTTP 403: wrong token for building " + ID),
                new Loading().finish("bad-token", ID));
        assertEquals(Arrays.asList("failed java.io.IOException: HTTP 404: unknown building nowhere"),
                new Loading().finish(TOKEN, "nowhere"));
        assertEquals(Arrays.asList("failed failed to get building info on network"),
                new Loading().status("bad-token", ID));

        // Cancels from inside the first progress callback ("progress 0"), so the download stops
        // mid-way and ends with the cancel failure.
        Loading cancelled = new Loading() {
            @Override
            public void onNetworkLoadingProgress(boolean finished, int progress) {
                sails.cancelLoadingBuilding();
                super.onNetworkLoadingProgress(finished, progress);
            }
        };
        List<String> events = cancelled.status(TOKEN, ID);
        assertEquals("failed java.io.IOException: download cancelled", events.get(events.size() - 1));
        // A cancelled download leaves no cache entry behind.
        assertFalse(sails.hasCached(ID));
    }

    @Test
    public void aLoadStaysBusyUntilItsDownloadIsInstalled() throws Exception {
        // A second load waits while the first is busy, so no partial progress may open the gate.
        final List<Boolean> busy = Collections.synchronizedList(new ArrayList<Boolean>());
        Loading loading = new Loading() {
            @Override
            public void onNetworkLoadingProgress(boolean finished, int progress) {
                // Samples mapLoading only on partial progress above 0; "progress 0" and the
                // finished call are left out, and every sample taken must be true.
                if (!finished && progress > 0) busy.add(sails.mapLoading);
                super.onNetworkLoadingProgress(finished, progress);
            }
        };
        List<String> events = loading.status(TOKEN, ID);
        assertEquals("finished 100", events.get(events.size() - 1));
        assertFalse(busy.isEmpty());
        // busy.toString is the failure message, so a false shows where it fell in the list.
        assertFalse(busy.toString(), busy.contains(false));
    }

    @Test
    public void aNestedMapZipUnpacksIntoFoldersItDoesNotList() throws Exception {
        File buildings = temp.newFolder();
        copy(SampleBuilding.BUILDINGS.toPath(), buildings.toPath());
        // The zip holds one file two folders deep and no directory entries for guide or guide/1,
        // so loading has to create them while unpacking.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(buildings, ID + "/map.zip")))) {
            zip.putNextEntry(new ZipEntry("guide/1/notes.txt"));
            zip.write("lift by the bakery".getBytes(StandardCharsets.UTF_8));
        }
        serve(buildings);
        assertNull(SampleBuilding.load(sails, TOKEN, ID));
        // Unpacked map files land under SAILSMap/<id> in the app's files directory.
        File notes = new File(RuntimeEnvironment.getApplication().getFilesDir(), "SAILSMap/" + ID + "/guide/1/notes.txt");
        assertEquals("lift by the bakery", new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void answersBuildingFloorAndRegionQueries() throws Exception {
        assertNull(SampleBuilding.load(sails, TOKEN, ID));
        assertEquals("Sample Mall", sails.getBuildingName());
        // The floor lists share one order: name "1" goes with number 1, description "Ground" and
        // entire name "F01 Ground".
        assertEquals(Arrays.asList("1", "2"), sails.getFloorNameList());
        assertEquals(Arrays.asList(1, 2), sails.getFloorNumberList());
        assertEquals(Arrays.asList("Ground", "Upper"), sails.getFloorDescList());
        assertEquals(Arrays.asList("F01 Ground", "F02 Upper"), sails.getFloorEntireNameList());
        assertEquals("Upper", sails.getFloorDescription("2"));
        assertEquals(SAILSMapView.SAILSMapFormat.Vector, sails.getMapFormat("1"));
        // A floor name the building lacks gives VOID rather than a vector format.
        assertEquals(SAILSMapView.SAILSMapFormat.VOID, sails.getMapFormat("9"));

        // Floor 2's region list starts with the building's own region, "Sample Mall", before its
        // rooms.
        assertEquals(Arrays.asList("Sample Mall", "Lift 2F", "Cafe", "Toy Shop"),
                labels(sails.getLocationRegionList("2")));
        LocationRegion cafe = sails.getLocationRegionByUUID("cafe-2f");
        assertEquals("Cafe", cafe.label);
        assertEquals("2", cafe.getFloorName());
        assertEquals(Arrays.asList(cafe), sails.findRegionByLabel("Cafe"));
        // Compared as sets because the order of region types is not part of the check.
        assertEquals(new HashSet<>(Arrays.asList("boundary", "store", "transfer")),
                new HashSet<>(sails.getLocationRegionTypeList("1")));
        // A null subtype matches every store on floor 1, while "retail" or "elevator" narrows the
        // type to one region.
        assertEquals(Arrays.asList("Bakery", "Bookshop"), labels(sails.getFilteredLocationRegionList("1", "store", null)));
        assertEquals(Arrays.asList("Toy Shop"), labels(sails.getFilteredLocationRegionList("2", "store", "retail")));
        assertEquals(Arrays.asList("Lift 1F"), labels(sails.getFilteredLocationRegionList("1", "transfer", "elevator")));

        // Copied into a list so beacons can be picked by position; index 1 is the second beacon,
        // index 5 the last of six.
        List<Map<String, Object>> beacons = new ArrayList<>(sails.getBLEBeaconList());
        assertEquals(6, beacons.size());
        assertEquals("B4:AB:2C:00:00:02", beacons.get(1).get("mac"));
        assertEquals("1", beacons.get(1).get("floor"));
        assertEquals(25.03033, (Double) beacons.get(1).get("lat"), 1e-9);
        assertEquals("2", beacons.get(5).get("floor"));

        Loading fingerprints = new Loading();
        // The fingerprint load reports through the main looper, so the wait has to idle it rather
        // than only block.
        sails.loadAllRssFingerPrint(fingerprints);
        assertEquals(Arrays.asList("success "), fingerprints.awaitIdlingMainLooper());
        // rss.xml and btrss.xml each hold 3 ways a floor: the corridor and one store spur each.
        List<HashMap<String, Object>> ways = sails.getFingerPrintLists();
        // 2 files × 2 floors × 3 ways = 12; the first way is on floor 1 and the last on floor 2.
        assertEquals(12, ways.size());
        assertEquals("1", ways.get(0).get("floor"));
        assertEquals(121.54005, (Double) ways.get(0).get("start_lon"), 1e-9);
        assertEquals(121.54055, (Double) ways.get(0).get("end_lon"), 1e-9);
        assertEquals(25.03020, (Double) ways.get(0).get("start_lat"), 1e-9);
        assertEquals("2", ways.get(11).get("floor"));
    }

    /**
     * Keeps the regions' order, so the asserts check both which regions came back and in what
     * order.
     */
    private static List<String> labels(List<LocationRegion> regions) {
        List<String> out = new ArrayList<>();
        for (LocationRegion region : regions) out.add(region.label);
        return out;
    }

    /**
     * Copies a folder tree into an existing folder. Files.walk yields each directory before its
     * contents, so createDirectories always runs before files inside it are copied. The root maps
     * to an empty relative path, that is to the target itself. Files.copy throws if a target file
     * already exists.
     */
    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target);
            }
        }
    }

    /** Changes the building name in the stand-in's copy, which changes its map timestamp. */
    private static void rename(File buildings, String name) throws IOException {
        // Every name="…" attribute in index.xml gets the new value; the test reads only the
        // building name back.
        Path index = new File(buildings, ID + "/index.xml").toPath();
        String xml = new String(Files.readAllBytes(index), StandardCharsets.UTF_8);
        Files.write(index, xml.replaceAll("name=\"[^\"]*\"", "name=\"" + name + "\"").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * One load as an app runs it: records the callbacks of both forms and waits for the last one
     * (success, failure or the finished download).
     */
    private class Loading implements SAILS.OnFinishCallback, SAILS.OnLoadStatusCallback {
        /**
         * The engine this load drives; the no-argument constructor uses the test's sails.
         */
        private final SAILS target;
        /**
         * Synchronized because callbacks may arrive on other threads; await hands back a copy.
         */
        private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Released by the first terminal callback; later ones count down a latch already at zero
         * and change nothing.
         */
        private final CountDownLatch done = new CountDownLatch(1);

        Loading() {
            this(sails);
        }

        Loading(SAILS target) {
            this.target = target;
        }

        List<String> finish(String token, String id) throws InterruptedException {
            // The cast chooses the overload, since Loading implements both callback interfaces and
            // the call would otherwise be ambiguous.
            target.loadCloudBuilding(token, id, (SAILS.OnFinishCallback) this);
            return await();
        }

        List<String> status(String token, String id) throws InterruptedException {
            target.loadCloudBuilding(token, id, (SAILS.OnLoadStatusCallback) this);
            return await();
        }

        List<String> await() throws InterruptedException {
            // The 20-second bound turns a hang into a failure that prints the events recorded so
            // far.
            assertTrue("no answer: " + events, done.await(20, TimeUnit.SECONDS));
            return new ArrayList<>(events);
        }

        /** Waits for a callback that is posted to the main looper. */
        List<String> awaitIdlingMainLooper() throws InterruptedException {
            // Up to 400 rounds of 50 ms, about 20 s: each round runs the work queued on the main
            // looper, which runs only when the test idles it.
            for (int i = 0; i < 400 && done.getCount() > 0; i++) {
                ShadowLooper.idleMainLooper();
                done.await(50, TimeUnit.MILLISECONDS);
            }
            // By now done is released or the 20-second await fails with the events.
            return await();
        }

        @Override
        public void onSuccess(String message) {
            events.add("success " + message);
            done.countDown();
        }

        @Override
        public void onFailed(String message) {
            events.add("failed " + message);
            done.countDown();
        }

        @Override
        public void onCacheLoaded() {
            // Does not release the wait: after this callback the status form goes on to a network
            // download.
            events.add("cache");
        }

        @Override
        public void onNetworkLoadingProgress(boolean finished, int progress) {
            events.add((finished ? "finished " : "progress ") + progress);
            // Only the finished call ends a status load; partial progress is just recorded.
            if (finished) done.countDown();
        }

        @Override
        public void onNetworkLoadingFailed(String message) {
            // Routed through onFailed, so a network failure is recorded as "failed …" and also
            // ends the wait.
            onFailed(message);
        }
    }
}
