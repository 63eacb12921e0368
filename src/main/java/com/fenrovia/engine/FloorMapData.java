/*
 * Loads and serves one floor's positioning data. The constructor reads aplist.xml and btaplist.xml
 * into sorted lists and scan filters, then index.xml (or map.xml when there is no index) for file
 * references and map parameters, then the path, region and boundary OSM files, after which
 * linkRegionsToVertices ties regions to routing vertices. Fingerprints are read separately:
 * loadFingerprints starts one thread per matching file and counts them in startedTasks and
 * finishedTasks, and while any are counted matchWifi and matchBeacons return empty lists. Each
 * fingerprint way is typed by its first estimator's sampleCount, 0 for WiFi and 1 for BTLE, which
 * the matchers and cluster builders test. OSM node ids are resolved through the wayNodes scratch
 * list, so nodes must be read before the ways that refer to them.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.fenrovia.engine.SAILS.BeaconInfo;
import com.fenrovia.engine.SAILS.Bounds;
import com.fenrovia.engine.SAILS.GeoNode;
import com.fenrovia.engine.core.model.GeoPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Data store for a floor of map data: access point lists, fingerprints, regions and routing vertices.
 */
class FloorMapData implements Comparable {

    String floorId;
    String directoryName; // directory name of floor data within the store
    String description;
    /**
     * Sole key of compareTo, so floors sort by ascending sortIndex.
     */
    int sortIndex;
    /**
     * Divisor used by distance(). Set from index.xml's map_scale parameter, and overwritten when
     * readVectorWays meets a way tagged scale; the default of 1 leaves distances unscaled.
     */
    double mapScale = 1.0;
    float mapOrientation = 0f;

    /**
     * Set by the fingerprint thread that finishes last, or by markLoaded; unload clears it, which
     * lets loadFingerprints read the files again.
     */
    boolean loaded = false; // true when fingerprints have been loaded

    private FloorManager store;
    /**
     * Number of fingerprint files whose reader threads loadFingerprints has started. Nonzero means
     * a load is under way: the match methods then return empty lists and loadFingerprints starts
     * nothing. The last thread to finish sets both counters back to 0.
     */
    private int startedTasks = 0;
    private int finishedTasks = 0;
    /**
     * Floor directory, set at the start of loadMapData and loadFromDirectory; loadFingerprints and
     * hasBtRssFile list its files, so it must be set before they run.
     */
    private File dataDir = null;
    /**
     * Fingerprint file name as written in index.xml, or rss.xml for a floor with only map.xml;
     * null means the floor has no fingerprints. loadFingerprints strips its extension and picks
     * files by the rest.
     */
    private String fingerprintFile = null;
    private boolean mapLoaded = false; // true when map data has been loaded

    private String label = null;

    // data comes from aplist.xml
    WifiScanFilter wifiIndex = null;

    // data comes from btaplist.xml
    ScanFilter beaconIndex = null;

    /**
     * Sorted by readWifiApList in ApKey order; matchWifi and readWays binary-search it with keys
     * built from an id and an SSID, so it must stay sorted.
     */
    List<ApKey> wifiAps = new ArrayList<ApKey>(); // APs used on this floor

    /**
     * Sorted by readBeaconList with Beacon.BeaconComparator before any lookup; each entry refers
     * back to this floor.
     */
    List<Beacon> beacons = new ArrayList<Beacon>(); // beacons used on this floor

    // data comes from index.xml
    double centerLongitude; // center of map
    double centerLatitude;

    // data comes from the fingerprint files
    // the inner list is a way of fingerprints demarcating a path
    // all way lists are held together in one master list.
    List<List<LocationEstimator>> fingerprintWays = Collections.synchronizedList(new ArrayList<List<LocationEstimator>>());
    /**
     * Rebuilt from scratch by buildWifiClusters or buildBeaconClusters, so it holds the clusters
     * of whichever ran last.
     */
    List<GridPoint> fingerprintClusters = new ArrayList<GridPoint>();

    /**
     * Boundary segments from boundary.xml; null until parseOsm runs in boundary mode, which
     * replaces it with a new list each time.
     */
    List<Bounds> edges = null;

    // regions with types (e.g., building, store, etc.)
    List<String> regionTypes = new ArrayList<String>(); // sorted list of region types in this layout
    /**
     * Excludes #ZONE regions. clearCaches sets it to null; findRegionsAt allows that, but
     * findRegionsByLabel, findTopRegionVertex and linkRegionsToVertices need it non-null.
     */
    List<LocationRegion> regions = new ArrayList<LocationRegion>(); // array of all regions
    /**
     * These regions go only here; they are not added to regions, the typed lists or regionsByUuid.
     */
    List<LocationRegion> zoneRegions = new ArrayList<LocationRegion>(); // regions labelled #ZONE
    List<LocationRegion> buildingRegions = new ArrayList<LocationRegion>(); // list of building regions
    List<LocationRegion> facilityRegions = new ArrayList<LocationRegion>();
    List<LocationRegion> storeRegions = new ArrayList<LocationRegion>();
    List<LocationRegion> transferRegions = new ArrayList<LocationRegion>();
    List<LocationRegion> gatewayRegions = new ArrayList<LocationRegion>();
    /**
     * Only regions with a uuid tag; a later region with the same uuid replaces the earlier entry.
     */
    HashMap<String, LocationRegion> regionsByUuid = new HashMap<String, LocationRegion>();

    /**
     * readVectorWays adds to it; no two nodes share a mac suffix.
     */
    TreeSet<ApBeacon> magicNodes = new TreeSet<ApBeacon>(new MagicNodeComparator(this));
    /**
     * Both sets order ApSignal entries by descending power with ties broken by MAC, so entries
     * with the same power and MAC count as one.
     */
    TreeSet<ApSignal> activeWifiNodes = new TreeSet<ApSignal>(new LevelComparator(this));
    TreeSet<ApSignal> strongWifiNodes = new TreeSet<ApSignal>(new LevelComparator(this));

    List<ApBeacon> magicNodeList = new ArrayList<ApBeacon>();

    List<RouteNode> vertices = new ArrayList<RouteNode>(); // routing vertices read from path.xml
    /**
     * One list per path.xml way, holding the positions of its resolved vertices in nd order; a way
     * with none still adds an empty list.
     */
    List<List<GeoPoint>> vertexLists = new ArrayList<List<GeoPoint>>();

    /**
     * Nodes of the OSM document being parsed; findNodeById resolves nd refs against it, so refs
     * only reach nodes of the same document. parseOsm replaces it each time.
     */
    private List<BeaconInfo> wayNodes = null;

    private List<GeoNode> pathNodes; // list of nodes in current path
    /**
     * computePath reruns the route search only when the target region's first vertex differs from
     * this one.
     */
    private RouteNode lastStartVertex; // last-used start vertex for calculating pathNodes
    private boolean pathReady; // true once a path has been computed

    // layout-specific files for needed data
    File vectorMapFile = null;
    File jpgMapFile = null;

    double spare;
    int mapLevel;
    float mapRotation;

    /**
     * Modes of parseOsm: ways collects nodes and way entries for readVectorWays, regions builds
     * the LocationRegion lists, vertices builds the routing graph, boundary builds edges.
     */
    private final static int MODE_WAYS = 0;
    private final static int MODE_REGIONS = 1;
    private final static int MODE_VERTICES = 2;
    private final static int MODE_BOUNDARY = 3;

    /**
     * True once loadFromDirectory has read whichever of path.xml, region.xml and boundary.xml
     * exist and linked regions to vertices.
     */
    boolean isMapLoaded() {
        return mapLoaded;
    }

    public void markLoaded() {
        loaded = true;
    }

    /**
     * Called by the last fingerprint thread, so that a started count of 0 again means no load is
     * in progress.
     */
    synchronized void resetCounters() {
        startedTasks = 0;
        finishedTasks = 0;
    }

    synchronized void startTask() {
        startedTasks++;
    }

    synchronized void finishTask() {
        finishedTasks++;
    }

    synchronized int getStartedCount() {
        return startedTasks;
    }

    synchronized int getFinishedCount() {
        return finishedTasks;
    }

    /**
     * Also true when nothing was started, since 0 equals 0.
     */
    synchronized boolean allFinished() {
        if (finishedTasks == startedTasks) return true;
        return false;
    }

    /**
     * Produce a sorted list of estimated locations based on the supplied scan results as compared to the WiFi
     * fingerprints of this floor.
     *
     * @param scanResult
     * @return
     */
    List<Estimate> matchWifi(List<ScanResult> scanResult) {
        //if file reading is in loading, do nothing
        if (startedTasks != 0) return new ArrayList<Estimate>();

        // The scan passes through the filter built from this floor's AP list, with a limit of 5.
        List<ScanResult> scanResultList = wifiIndex.filterTop(scanResult, 5);
        List<ApKey> currentAps = new ArrayList<ApKey>();
        List<Double> currentSignalStrengths = new ArrayList<Double>();

        for (ScanResult singleScan : scanResultList) {
            long k = ApKey.bssidToLong(singleScan.BSSID);
            // The probe key is built from a numeric id and the SSID, as readWays builds its keys,
            // so it finds the listed ApKey in the sorted wifiAps.
            int i = Collections.binarySearch(wifiAps, new ApKey(k, singleScan.SSID));
            // APs not on this floor's list are dropped; a found AP and its level are added
            // together, so index k of both lists refers to the same AP.
            if (i >= 0) {
                currentAps.add(wifiAps.get(i));
                currentSignalStrengths.add((double) singleScan.level);
            }
        }

        List<Estimate> estimates = new ArrayList<Estimate>();
        for (List<LocationEstimator> lel : fingerprintWays) {
            // detect type of fingerprint, add every valid match in sorted order
            LocationEstimator le1 = lel.get(0);
            // The first estimator's sampleCount types the whole way: 0 is WIFI as set by readWays,
            // and BTLE ways are left to matchBeacons. Each way needs at least one node for get(0).
            if(le1.sampleCount == 0){
                for (LocationEstimator le : lel) {
                    Estimate estimate = le.matchWeightedFingerprints(currentAps, currentSignalStrengths);
                    // An error of Double.MAX_VALUE marks a fingerprint that could not be matched;
                    // such estimates are left out.
                    if (estimate.error != Double.MAX_VALUE) {
                        estimate.detail = this; // attach originating floor for later use
                        // Sorted insertion: binarySearch gives -(insertion point) - 1 when absent,
                        // so j = -3 inserts at index 2. A nonnegative j means an estimate
                        // comparing equal is already there, and the new one is dropped.
                        int j = Collections.binarySearch(estimates, estimate);
                        if (j < 0) estimates.add(-j - 1, estimate);
                    }
                }
            }
        }
        return estimates;
    }

    List<Estimate> matchBeacons(List<BeaconSample> beaconSamples) {
        // if file reading is in loading, do nothing
        if (startedTasks != 0) return new ArrayList<Estimate>();

        // Same steps as matchWifi, over beacons: samples pass the beacon filter with a limit of 5,
        // and each power is the sample's smoothed value.
        List<BeaconSample> beaconReads = beaconIndex.filterTop(beaconSamples, 5);
        List<Beacon> currentBeacons = new ArrayList<Beacon>();
        List<Double> currentPowers = new ArrayList<Double>();

        for (BeaconSample s : beaconReads) {
            // Samples whose beacon is not found are dropped; the Beacon stored in the floor list,
            // not the sample's own, is used, with its power at the same index.
            int i = Collections.binarySearch(beacons, s.beacon, new Beacon.KeyComparator());
            if (i >= 0) {
                currentBeacons.add(beacons.get(i));
                currentPowers.add(s.getSmoothedValue());
            }
        }

        List<Estimate> estimates = new ArrayList<Estimate>();
        for (List<LocationEstimator> lel : fingerprintWays) {
            // detect type of fingerprint, add every valid match in sorted order
            LocationEstimator le1 = lel.get(0);
            // Only ways whose first estimator has sampleCount 1, the BTLE type, are matched here.
            if (le1.sampleCount == 1) {
                for (LocationEstimator le : lel) {
                    Estimate estimate = le.matchBeacons(currentBeacons, currentPowers);
                    if (estimate.error != Double.MAX_VALUE) {
                        estimate.detail = this; // attach originating floor for later use
                        // Same sorted insertion as in matchWifi; an estimate comparing equal to
                        // one already present is dropped.
                        int i = Collections.binarySearch(estimates, estimate);
                        if (i < 0) estimates.add(-i - 1, estimate);
                    }
                }
            }
        }
        return estimates;
    }

    /**
     * All map data except fingerprints is read here. Any exception is caught and logged, so a
     * floor whose files fail to read is still created, holding whatever was read before the
     * failure.
     */
    FloorMapData(FloorManager store, String floorId, String directoryName, String description, int sortIndex) {
        this.floorId = floorId;
        this.directoryName = directoryName;
        this.description = description;
        this.sortIndex = sortIndex;
        this.store = store;
        try {
            loadMapData();
        }
        catch (Exception e) {
            Log.e("xml", "map database:" + directoryName + " read error");
            e.printStackTrace();
        }
    }

    /**
     * Obtain the store associated with this floor
     */
    FloorManager getStore() {
        return this.store;
    }

    /**
     * Check whether the fingerprints of this floor are loaded.
     */
    synchronized boolean isLoaded() {
        return loaded;
    }

    /**
     * Forget fingerprints, regions and vertices to save memory
     */
    void clearCaches() {
        // Unlike unload, it leaves loaded as it is; zoneRegions, the typed region lists and
        // regionTypes keep their entries, and regionsByUuid is emptied rather than nulled.
        fingerprintWays = null;
        regions = null;
        regionsByUuid = new HashMap<String, LocationRegion>();
        vertices = null;
    }

    /**
     * Forget all fingerprints to save memory
     */
    void unload() {
        // With loaded false and no task counted, the next loadFingerprints reads the files again
        // into a fresh list.
        fingerprintWays = null;
        loaded = false;
    }

    /**
     * Load paths, regions and boundaries from the floor directory, then link regions to the routing vertices.
     *
     * @throws FileNotFoundException
     */
    void loadFromDirectory() throws FileNotFoundException {
        File dir = new File(getStore().directory, directoryName);
        dataDir = dir;
        // An unreadable directory returns quietly and leaves mapLoaded false.
        if (!dir.isDirectory() || !dir.canRead()) return; // safety check
        File f;
        FileInputStream fi;
        InputStreamReader in;

        // path.xml comes first so vertices exist when linkRegionsToVertices runs after region.xml
        // has filled regions. Each of the three files is optional; a missing one leaves its lists
        // empty.
        f = new File(dir, "path.xml");
        if (f.exists()) {
            fi = new FileInputStream(f);
            in = new InputStreamReader(fi);
            readPathXml(in);
        }

        f = new File(dir, "region.xml");
        if (f.exists()) {
            fi = new FileInputStream(f);
            in = new InputStreamReader(fi);
            readRegionXml(in);
        }

        f = new File(dir, "boundary.xml");
        if (f.exists()) {
            fi = new FileInputStream(f);
            in = new InputStreamReader(fi);
            readBoundaryXml(in);
        }

        // Runs even when some files are missing; with no regions or no vertices it links nothing.
        linkRegionsToVertices();
        mapLoaded = true;
    }

    /**
     * Load the access point lists and the floor index, then the map data of the floor directory. Returns false if
     * the directory can't be read or holds neither index.xml nor map.xml.
     *
     * @throws XmlPullParserException
     * @throws IOException
     */
    boolean loadMapData() throws XmlPullParserException, IOException {
        File dir = new File(getStore().directory, directoryName);
        dataDir = dir;
        // Returns false with nothing read when the directory is missing or unreadable.
        if (!dir.isDirectory() || !dir.canRead()) return false; // safety check
        File f;
        FileInputStream fi;
        InputStreamReader in;

        // read from aplist.xml
        f = new File(dir, "aplist.xml");
        // A missing aplist.xml leaves wifiAps as the empty list from the field initializer.
        if (f.exists()) {
            fi = new FileInputStream(new File(dir, "aplist.xml"));
            in = new InputStreamReader(fi);
            readWifiApList(in);
        }

        // load access points into Wifi scan filter
        wifiIndex = new WifiScanFilter();
        // The filter is rebuilt from the list just read, one rule per AP from its bssid and ssid,
        // and is created even when the list is empty.
        for (ApKey ak : wifiAps)
            wifiIndex.addRule(ak.bssid, ak.ssid, null, 1);

        // read from btaplist.xml
        f = new File(dir, "btaplist.xml");
        if (f.exists()) {
            fi = new FileInputStream(new File(dir, "btaplist.xml"));
            in = new InputStreamReader(fi);
            readBeaconList(in);
        }

        // load beacons into beacon scan filter
        beaconIndex = new ScanFilter();
        // Same for beacons: one rule per listed beacon id, with a filter created even for an empty
        // list.
        for (Beacon b : beacons)
            beaconIndex.addRule(b.id, null, 1);

        // read from index.xml and other files
        f = new File(dir, "index.xml");
        // Without index.xml, a map.xml makes a plain floor: map.xml becomes the vector map,
        // fingerprint files are picked by the name rss.xml, and the path, region and boundary
        // files are still read. With neither, false is returned and mapLoaded stays false.
        if (!f.exists()) {
            f = new File(dir, "map.xml");
            if (f.exists()) {
                vectorMapFile = new File(dir, "map.xml");
                fingerprintFile = "rss.xml";
                loadFromDirectory();
                return true;
            } else return false;
        }

        fi = new FileInputStream(f);
        in = new InputStreamReader(fi);
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in);
        parser.nextTag();
        // The root element must be sailsfloor; otherwise require throws, which the constructor
        // logs.
        parser.require(XmlPullParser.START_TAG, "", "sailsfloor");
        // Pull loop used by every parser here: read events until the END_TAG of the current
        // element, pass over non-start events, and skip unknown elements whole.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            else if (parser.getName().equals("floor")) {
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                    else if (parser.getName().equals("read")) {
                        // A read element needs both filepath and type, since new File and
                        // type.equals use them; unknown types are ignored.
                        String filepath = null;
                        String type = null;
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if (parser.getAttributeName(i).equals("filepath"))
                                filepath = parser.getAttributeValue(i);
                            else if (parser.getAttributeName(i).equals("type"))
                                type = parser.getAttributeValue(i);
                        }
                        File datafile = new File(dir, filepath);
                        // fingerprintFile keeps the path text rather than a File because
                        // loadFingerprints works on names; the map files are kept as File objects
                        // under this directory.
                        if (type.equals("vectormap")) vectorMapFile = datafile;
                        else if (type.equals("jpgmap")) jpgMapFile = datafile;
                        else if (type.equals("fingerprintlist")) fingerprintFile = filepath;
                        // nextTag moves to this element's END_TAG, so the element must hold
                        // nothing but whitespace; the loop's next() then reaches the following
                        // sibling.
                        parser.nextTag();
                    }
                    else if (parser.getName().equals("parameter")) {
                        // Only the first attribute counts: its name picks the field and its value
                        // is parsed, so map_scale with value 2.5 sets mapScale to 2.5. An empty
                        // parameter or an unknown first name sets nothing; a bad number throws.
                        if (parser.getAttributeCount() == 0);
                        else if (parser.getAttributeName(0).equals("map_orientation"))
                            mapOrientation = Float.parseFloat(parser.getAttributeValue(0));
                        else if (parser.getAttributeName(0).equals("map_scale"))
                            mapScale = Double.parseDouble(parser.getAttributeValue(0));
                        else if (parser.getAttributeName(0).equals("map_level"))
                            mapLevel = Integer.parseInt(parser.getAttributeValue(0));
                        else if (parser.getAttributeName(0).equals("map_center_lon"))
                            centerLongitude = Double.parseDouble(parser.getAttributeValue(0));
                        else if (parser.getAttributeName(0).equals("map_center_lat"))
                            centerLatitude = Double.parseDouble(parser.getAttributeValue(0));
                        else if (parser.getAttributeName(0).equals("map_rotation"))
                            mapRotation = Float.parseFloat(parser.getAttributeValue(0));
                        parser.nextTag();
                    }
                    else {
                        skipElement(parser);
                    }
                }
            }
            else {
                skipElement(parser);
            }
        }
        // Both branches end here with the index values already set; loadFromDirectory is what sets
        // mapLoaded.
        loadFromDirectory();
        return true;
    }

    /**
     * Strips the extension from a file path; directories and names without extension are returned unchanged.
     *
     * @param filepath
     * @return
     */
    static String stripExtension(String filepath) {
        // Example: rss.xml becomes rss and maps/rss.xml becomes maps/rss. A bare name has no
        // parent, and new File with a null parent yields just the stripped name.
        File f = new File(filepath);
        if (f.isDirectory()) return filepath;
        String filename = f.getName();
        int i = filename.lastIndexOf('.');
        // i is -1 when the name has no dot and 0 when its only dot leads, as in .xml; both keep
        // the path unchanged.
        if (i <= 0) return filepath;
        else return new File(f.getParent(), filename.substring(0, i)).getPath();
    }

    /**
     * Load fingerprints on background threads and return immediately. When all files are read, the floor is flagged
     * as loaded and the handler is notified.
     * Note: synchronized
     *
     * @throws FileNotFoundException
     */
    synchronized boolean loadFingerprints(final Handler mapLoadUpdater) throws FileNotFoundException {
        // Already loaded (the handler is told at once) or still loading, so there is nothing to
        // start.
        if (isLoaded() || getStartedCount() != 0) {
            // Loaded already: the handler hears at once. Loading under way: nothing is sent here,
            // since the thread that finishes last sends the message.
            if (isLoaded() && mapLoadUpdater != null)
                mapLoadUpdater.sendMessage(new Message());
            return true;
        }

        // A fresh list so ways from an earlier load are not kept; the reader threads add into it.
        fingerprintWays = Collections.synchronizedList(new ArrayList<List<LocationEstimator>>());
        // A floor with nothing to read (a base map, say) is done at once.
        if (fingerprintFile == null) {
            // The only case that returns false: there is no fingerprint file name, so the handler
            // is told at once and loaded stays false.
            if (mapLoadUpdater != null)
                mapLoadUpdater.sendMessage(new Message());
            return false;
        }

        // Files are picked by name: any file in the floor directory whose name contains the
        // stripped name and the text xml. Example: rss.xml gives rss, which matches rss.xml,
        // rss2.xml and also btrss.xml.
        String filename = stripExtension(fingerprintFile);
        // count number of files to load
        for (File f : dataDir.listFiles()) {
            if (!f.getName().contains(filename) || !f.getName().contains("xml"))
                continue; // no RSS data in file
            this.startTask();
        }
        // No matching files: the handler is told at once, loaded stays false, and true is still
        // returned.
        if (getStartedCount() == 0 && mapLoadUpdater != null)
            mapLoadUpdater.sendMessage(new Message());
        // The directory is listed a second time; it must give the same matches as the counting
        // pass for finished to reach started.
        for (File f : dataDir.listFiles()) {
            if (!f.getName().contains(filename) || !f.getName().contains("xml"))
                continue; // no RSS data in file
            // The stream is opened on the calling thread and handed to the reader thread.
            FileInputStream fi = new FileInputStream(f);
            final InputStreamReader rssIn = new InputStreamReader(fi);
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // A failed read is only printed; the task still counts as finished, so the
                        // floor can be marked loaded holding the ways read before the failure.
                        readFingerprintList(rssIn);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The thread that brings finished up to started sets loaded, zeroes both
                    // counters so the match methods work again, and notifies the handler from its
                    // own thread.
                    finishTask();
                    if (allFinished()) {
                        loaded = true;
                        resetCounters();
                        // callback
                        if (mapLoadUpdater != null)
                            mapLoadUpdater.sendMessage(new Message());
                    }
                }
            }).start();

        }
        return true;
    }

    // check if btrss file exists in the map data directory
    boolean hasBtRssFile() {
        // False until a floor directory has been set; otherwise true when any file name contains
        // both btrss and xml.
        if (dataDir == null) return false;
        boolean exist = false;
        for (File f : dataDir.listFiles()) {
            if (!f.getName().contains("btrss") || !f.getName().contains("xml")) continue;
            exist = true;
            break;
        }
        return exist;
    }

    /**
     * Calculates WiFi fingerprint clusters: each WiFi fingerprint is matched against all WiFi fingerprints and the
     * best matches (at most five) form a cluster with its mean position and spread.
     */
    void buildWifiClusters() {
        // Each WiFi fingerprint serves as a query: its own APs and powers are matched against
        // every WiFi fingerprint, itself included, so the work grows with the square of the count.
        fingerprintClusters.clear();
        for (List<LocationEstimator> ale : fingerprintWays) {
            LocationEstimator le1 = ale.get(0);
            if(le1.sampleCount == 0){
                for (LocationEstimator le : ale) {
                    // build list of result points

                    List<Estimate> estimates = new ArrayList<Estimate>();
                    List<Estimate> cluster = new ArrayList<Estimate>();

                    for (List<LocationEstimator> ale1 : fingerprintWays) {
                        LocationEstimator le1d = ale1.get(0);
                        if(le1d.sampleCount == 0){
                            for (LocationEstimator le2 : ale1) {
                                Estimate estimate = le2.matchWeightedFingerprints(le.fingerprints, le.fingerprintRssi);
                                if (estimate.error == Double.MAX_VALUE) continue;
                                int i = Collections.binarySearch(estimates, estimate);
                                // Sorted insertion; an estimate comparing equal to one already
                                // present is dropped.
                                if (i < 0) estimates.add(-i - 1, estimate);
                            }
                        }
                    }

                    // take at most five results per point, and create a cluster only from two on
                    int i = 0;
                    // The first five estimates in Estimate order form the cluster; a fingerprint
                    // with fewer than two matches gets no GridPoint.
                    for (Estimate e : estimates) {
                        cluster.add(e);
                        i++;
                        if (i == 5) break;
                    }
                    if (cluster.size() < 2) continue;

                    // spread around the best match and around the mean of the cluster
                    double sxx = 0, syy = 0;
                    double sx = 0, sy = 0;
                    // n1 and n2 are the best match's lat and lon. sxx gathers squared distances
                    // from that best match, and sx, sy gather sums for the mean.
                    double n1 = cluster.get(0).lat, n2 = cluster.get(0).lon;
                    for (Estimate c : cluster) {
                        sxx += Math.pow(distance(n1, n2, c.lat, c.lon), 2);
                        sx += c.lat;
                        sy += c.lon;
                    }
                    // Divided by size - 1. Example: distances 0, 3 and 4 from the best match, the
                    // 0 being the best match itself, give sqrt((0 + 9 + 16) / 2) = sqrt(12.5),
                    // about 3.54.
                    sxx = Math.sqrt(sxx / (cluster.size() - 1));

                    sx = sx / cluster.size();
                    sy = sy / cluster.size();
                    for (Estimate c : cluster)
                        syy += Math.pow(distance(sx, sy, c.lat, c.lon), 2);
                    // Spread about the mean, divided by size, not size - 1. Example: distances 1,
                    // 1 and 2 give sqrt(6 / 3), about 1.41.
                    syy = Math.sqrt(syy / cluster.size());

                    // The GridPoint holds the fingerprint's own position, the cluster mean, both
                    // spreads and the cluster list; clusters are added in fingerprint order.
                    GridPoint gp = new GridPoint(le.latitude, le.longitude, sx, sy, sxx, syy, cluster);
                    fingerprintClusters.add(gp);

                }
            }
        }
    }

    /**
     * Calculates BTLE fingerprint clusters in the same way as {@link #buildWifiClusters()}, over the BTLE
     * fingerprints.
     */
    void buildBeaconClusters() {
        // Same steps as buildWifiClusters, restricted to ways whose first fingerprint is BTLE and
        // matching their beacons. It also clears any WiFi clusters.
        fingerprintClusters.clear();
        for (List<LocationEstimator> ale : fingerprintWays) {
            LocationEstimator le1 = ale.get(0);
            if(le1.sampleCount == 1){
                for (LocationEstimator le : ale) {
                    // build list of result points
                    List<Estimate> estimates = new ArrayList<Estimate>();
                    List<Estimate> clusterX = new ArrayList<Estimate>();

                    for (List<LocationEstimator> ale2 : fingerprintWays) {
                        LocationEstimator le2 = ale2.get(0);
                        if(le2.sampleCount == 1){
                            for (LocationEstimator le2d : ale2) {
                                // The query is this fingerprint's own beacons and powers, matched
                                // against every BTLE fingerprint including itself.
                                Estimate estimate = le2d.matchBeacons(le.beacons, le.beaconRssi);
                                if (estimate.error == Double.MAX_VALUE) continue;
                                int i = Collections.binarySearch(estimates, estimate);
                                if (i < 0) estimates.add(-i - 1, estimate);
                            }
                        }
                    }
                    // take at most five results per point, and create a cluster only from two on
                    int i = 0;
                    for (Estimate e : estimates) {
                        clusterX.add(e);
                        i++;
                        if (i == 5) break;
                    }
                    // Same cut as the WiFi version: at most five estimates, and no GridPoint below
                    // two.
                    if (clusterX.size() < 2) continue;

                    // spread around the best match and around the mean of the cluster
                    double sxx = 0, syy = 0;
                    double sx = 0, sy = 0;
                    double n1 = clusterX.get(0).lat, n2 = clusterX.get(0).lon;
                    for (Estimate c : clusterX) {
                        sxx += Math.pow(distance(n1, n2, c.lat, c.lon), 2);
                        sx += c.lat;
                        sy += c.lon;
                    }
                    sxx = Math.sqrt(sxx / (clusterX.size() - 1));

                    sx = sx / clusterX.size();
                    sy = sy / clusterX.size();
                    for (Estimate c : clusterX)
                        syy += Math.pow(distance(sx, sy, c.lat, c.lon), 2);
                    syy = Math.sqrt(syy / clusterX.size());

                    GridPoint gp = new GridPoint(le.latitude, le.longitude, sx, sy, sxx, syy, clusterX);
                    fingerprintClusters.add(gp);
                }
            }
        }
    }

    /**
     * Reads the WiFi access point list and sorts it, replacing the existing list.
     *
     * @param in
     */
    void readWifiApList(InputStreamReader in) throws XmlPullParserException, IOException {
        // Replaces the list rather than appending; an ap without a nonzero id or an ssid is
        // dropped, and one without maxholdpwd gets rssi Integer.MIN_VALUE.
        wifiAps = new ArrayList<ApKey>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in);
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, "", "WiFiAPList");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            else if (parser.getName().equals("ap")) {
                long bssid = 0;
                String ssid = null;
                int rssi = Integer.MIN_VALUE;
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    // A non-numeric id or maxholdpwd throws NumberFormatException, which is not
                    // caught here and ends loadMapData.
                    if (parser.getAttributeName(i).equals("id"))
                        bssid = Long.parseLong(parser.getAttributeValue(i));
                    else if (parser.getAttributeName(i).equals("ssid"))
                        ssid = parser.getAttributeValue(i);
                    else if (parser.getAttributeName(i).equals("maxholdpwd"))
                        rssi = Integer.parseInt(parser.getAttributeValue(i));
                }
                if (bssid != 0 && ssid != null) {
                    ApKey a = new ApKey(bssid, ssid);
                    a.rssi = rssi;
                    wifiAps.add(a);
                }
                // Moves to the ap END_TAG; an ap element holding anything but whitespace makes
                // nextTag throw.
                parser.nextTag();
            }
            else {
                skipElement(parser);
            }
        }
        // Sorting in ApKey order is what lets matchWifi and readWays use binarySearch.
        Collections.sort(wifiAps);
    }

    /**
     * Reads the Bluetooth beacon list from the given input stream. When done, will sort the list in-place in order to
     * enable more efficient searching using binary search. Also replaces the existing beacon list.
     *
     * @param in
     */
    void readBeaconList(InputStreamReader in) throws XmlPullParserException, IOException {
        // Same shape as readWifiApList; each listed beacon carries its id, the ssid as both name
        // and label, the maxholdpwd value and this floor.
        beacons = new ArrayList<Beacon>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in);
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, "", "BTAPList");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            else if (parser.getName().equals("ap")) {
                long bssid = 0;
                String ssid = null;
                // Double.MIN_VALUE is the smallest positive double, so a beacon without maxholdpwd
                // gets an rssi just above 0.
                double rssi = Double.MIN_VALUE;
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if (parser.getAttributeName(i).equals("id"))
                        bssid = Long.parseLong(parser.getAttributeValue(i));
                    else if (parser.getAttributeName(i).equals("ssid"))
                        ssid = parser.getAttributeValue(i);
                    else if (parser.getAttributeName(i).equals("maxholdpwd"))
                        rssi = Double.parseDouble(parser.getAttributeValue(i));
                }
                if (bssid != 0 && ssid != null) {
                    Beacon b = new Beacon();
                    b.id = bssid;
                    b.name = ssid;
                    b.label = ssid;
                    b.rssi = rssi;
                    b.floor = this;
                    beacons.add(b);
                }
                parser.nextTag();
            }
            else {
                skipElement(parser);
            }
        }
        Collections.sort(beacons, new Beacon.BeaconComparator());
    }

    /**
     * Loads the RSS fingerprints. In keeping with the hierarchy, these are stored as lists of fingerprint lists.
     * NOTE read all and add in same lock block, otherwise the method
     * could break into smaller tasks later and cause crash
     *
     * @param in
     */
    void readFingerprintList(InputStreamReader in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in);
        parser.nextTag();
        // The root must be RSSFingerPrintList; each way child becomes one list in fingerprintWays,
        // appended in file order. Several files may be read at once on separate threads into the
        // same list.
        parser.require(XmlPullParser.START_TAG, "", "RSSFingerPrintList");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            else if (parser.getName().equals("way")) {
                List<LocationEstimator> way = readWays(parser);
                // NOTE read all and add in same lock block,
                // otherwise the method could break into smaller tasks later and cause crash
                synchronized (fingerprintWays) {
                    // The lock is the synchronized list's own monitor, the same one its add method
                    // takes.
                    fingerprintWays.add(way);
                }
            }
            else {
                skipElement(parser);
            }
        }
    }

    /**
     * Reads RSS fingerprints along walkable paths.
     *
     * @param parser
     * @return
     */
    List<LocationEstimator> readWays(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Called with the parser on a way START_TAG; returns on its END_TAG with one estimator per
        // node element, in file order. A way with no nodes gives an empty list.
        List<LocationEstimator> fingerprints = new ArrayList<LocationEstimator>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            else if (parser.getName().equals("node")) {
                // Missing attributes leave lon and lat at 0, type empty, and MAGC and MAGD at 0.
                // lon goes to ax, which is passed first to LocationEstimator.
                double ax = 0, ay = 0;
                String type = "";
                double rssiBase = 0, rssiOffset = 0;
                boolean isReliable = false;
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if (parser.getAttributeName(i).equals("type")) {
                        type = parser.getAttributeValue(i);
                    }
                    else if (parser.getAttributeName(i).equals("lon")) {
                        ax = Double.parseDouble(parser.getAttributeValue(i));
                    }
                    else if (parser.getAttributeName(i).equals("lat")) {
                        ay = Double.parseDouble(parser.getAttributeValue(i));
                    }
                    else if (parser.getAttributeName(i).equals("MAGC")) {
                        rssiBase = Double.parseDouble(parser.getAttributeValue(i));
                    }
                    else if (parser.getAttributeName(i).equals("MAGD")) {
                        rssiOffset = Double.parseDouble(parser.getAttributeValue(i));
                    }
                    else if (parser.getAttributeName(i).equals("MAGB")) {
                        // Only the exact text true marks the node reliable.
                        if (parser.getAttributeValue(i).equals("true")) {
                            isReliable = true;
                        }
                    }
                }

                LocationEstimator le = new LocationEstimator(ax, ay);
                le.rssiBase = rssiBase;
                le.rssiOffset = rssiOffset;
                le.isReliable = isReliable;

                // WIFI sets sampleCount 0 and BTLE sets 1; this value decides how the node's ap
                // children are looked up and, for the first node, types the whole way.
                if (type.equals("WIFI")) {
                    le.sampleCount = 0;
                }
                else if (type.equals("BTLE")) {
                    le.sampleCount = 1;
                }
                // The estimator is added before its ap children are read; its lists are filled
                // once they are all parsed.
                fingerprints.add(le);

                List<ApMatch> apList = new ArrayList<ApMatch>();
                List<BeaconMatch> beaconList = new ArrayList<BeaconMatch>();

                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                    if (parser.getName().equals("ap")) {
                        long apId = 0;
                        double power = 0;
                        String apName = null;
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if (parser.getAttributeName(i).equals("id")) {
                                apId = Long.parseLong(parser.getAttributeValue(i));
                            }
                            else if (parser.getAttributeName(i).equals("ssid")) {
                                apName = parser.getAttributeValue(i);
                            }
                            else if (parser.getAttributeName(i).equals("avgPow")) {
                                power = Double.parseDouble(parser.getAttributeValue(i));
                            }
                        }

                        // take the identified APs and look them up in the ApList using binary search
                        // short-circuit if there is no hit
                        if (apId != 0 && apName != null) {
                            // WiFi node: only APs present in wifiAps are kept, referring to the
                            // listed ApKey object.
                            if (le.sampleCount == 0) {
                                int i = Collections.binarySearch(wifiAps, new ApKey(apId, apName));
                                // add to list; sorted by power below
                                if (i >= 0) {
                                    ApKey k = wifiAps.get(i);

                                    apList.add(new ApMatch(this, k, power));
                                }
                            }
                            else if (le.sampleCount == 1) {
                                // BTLE node: a probe Beacon with the fields readBeaconList sets,
                                // except rssi, is searched with BeaconComparator, the order
                                // beacons was sorted in; unlisted beacons are dropped.
                                Beacon b = new Beacon();
                                b.id = apId;
                                b.floor = this;
                                b.name = apName;
                                b.label = apName;
                                int i = Collections.binarySearch(beacons, b, new Beacon.BeaconComparator());

                                if (i >= 0) {
                                    Beacon bm = beacons.get(i);

                                    beaconList.add(new BeaconMatch(this, bm, power));
                                }
                            }
                        }
                        parser.nextTag();
                    }
                    else {
                        skipElement(parser);
                    }
                }
                // sort apList, then add the contents to the fingerprint data
                if (le.sampleCount == 0) {
                    // Sort strongest first, then fill the two lists in parallel. Example: avgPow
                    // -70, -50, -60 is stored as -50, -60, -70, with the matching APs at the same
                    // indexes.
                    Collections.sort(apList);
                    for (ApMatch m : apList) {
                        le.fingerprints.add(m.accessPoint);
                        le.fingerprintRssi.add(m.power);
                    }
                }
                else if (le.sampleCount == 1) {
                    Collections.sort(beaconList);
                    for (BeaconMatch m : beaconList) {
                        le.beacons.add(m.beacon);
                        le.beaconRssi.add(m.power);
                    }
                }
            }
            else {
                skipElement(parser);
            }
        }
        return fingerprints;
    }

    /**
     * Parses an OSM document; the mode selects what is read from it.
     *
     * @param parser
     */
    private List<BeaconInfo> parseOsm(XmlPullParser parser, int mode) throws XmlPullParserException, IOException {
        // wayNodes is replaced for each document and edges only in boundary mode; regions, the
        // typed lists, vertices and vertexLists are appended to.
        wayNodes = new ArrayList<BeaconInfo>();
        if (mode == MODE_BOUNDARY) edges = new ArrayList<Bounds>();

        // Callers first move the parser onto the root with nextTag; the root must be osm.
        parser.require(XmlPullParser.START_TAG, "", "osm");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String tag = parser.getName();
            if (tag.equals("node")) {
                // Nodes are recorded as parsed, so a way can resolve only refs to nodes that
                // appear before it.
                if (mode == MODE_WAYS || mode == MODE_REGIONS || mode == MODE_BOUNDARY)
                    wayNodes.add(parseNode(parser));
                if (mode == MODE_VERTICES) {
                    // Vertex mode keeps nodes as routing vertices instead; the ways then link
                    // them.
                    RouteNode n = parseVertex(parser);
                    vertices.add(n);
                }
            }
            else if (tag.equals("way")) {
                if (mode == MODE_WAYS) {
                    BeaconInfo si = parseWay(parser);
                    // A null result is the scale way, which sets the map scale instead of adding
                    // an entry.
                    if (si != null) wayNodes.add(si);
                }
                else if (mode == MODE_REGIONS) {
                    LocationRegion lr = parseRegion(parser);
                    if (lr != null) {
                        // Regions labelled #ZONE stop here, outside regions, regionTypes, the
                        // typed lists and regionsByUuid.
                        if (lr.label.equals("#ZONE")) {
                            zoneRegions.add(lr);
                            continue;
                        }
                        if (lr.type != null) {
                            String s = lr.type;
                            // Sorted insertion keeps regionTypes ordered and free of duplicates.
                            int i = Collections.binarySearch(regionTypes, s);
                            if (i < 0) this.regionTypes.add(-i - 1, s);
                            // The five names are distinct, so a region joins at most one typed
                            // list; other types appear only in regionTypes and regions.
                            if (lr.type.equals("facility")) {
                                facilityRegions.add(lr);
                            }
                            if (lr.type.equals("building")) {
                                buildingRegions.add(lr);
                            }
                            if (lr.type.equals("store")) {
                                storeRegions.add(lr);
                            }
                            if (lr.type.equals("transfer")) {
                                transferRegions.add(lr);
                            }
                            if (lr.type.equals("gateway")) {
                                gatewayRegions.add(lr);
                            }
                        }
                        regions.add(lr);
                        // A region without a uuid is still in regions, just not in the map.
                        if (lr.uuid != null) regionsByUuid.put(lr.uuid, lr);
                    }
                }
                else if (mode == MODE_VERTICES) parseGeoWay(parser);
                else if (mode == MODE_BOUNDARY) parseWayNodes(parser);
            }
            else {
                skipElement(parser);
            }
        }
        return wayNodes;

    }

    /**
     * Parse errors are printed and swallowed; edges keeps the segments made before the error.
     */
    void readBoundaryXml(InputStreamReader in) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(in);
            parser.nextTag();
            parseOsm(parser, MODE_BOUNDARY);
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.d("XML", "XML file read error!");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds vertices and their neighbor links; an error leaves the graph as far as it got, since
     * nothing is rolled back.
     */
    void readPathXml(InputStreamReader in) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(in);
            parser.nextTag();
            parseOsm(parser, MODE_VERTICES);
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.d("XML", "XML file read error!");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Node positions matter only while region outlines are resolved, so wayNodes is dropped once
     * parsing ends, even after an error.
     */
    void readRegionXml(InputStreamReader in) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(in);
            parser.nextTag();
            parseOsm(parser, MODE_REGIONS);
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.d("XML", "XML file read error!");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        wayNodes = null; // can safely discard
    }

    /**
     * Collects nodes and way entries; a way tagged scale sets mapScale and mapOrientation instead
     * of adding an entry.
     */
    void readVectorWays(InputStreamReader in) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(in);
            parser.nextTag();
            parseOsm(parser, MODE_WAYS);
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.d("XML", "XML file read error!");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // keep the nodes that carry a model code as magic nodes
        for (BeaconInfo s : wayNodes) {
            // Only entries with a nonzero modelCode become magic nodes.
            if(s.modelCode!=0){
                // magicNodes orders by MagicNodeComparator, so a node whose macSuffix equals one
                // already in the set is logged and not added.
                magicNodes.add(new ApBeacon(s.modelCode, s.x, s.y, s.label,s.offsetX, s.offsetY));
            }
        }
        wayNodes = null; // can safely discard
    }

    /**
     * Attach every routing vertex to the regions containing it, and tag the vertex with its region.
     */
    void linkRegionsToVertices() {
        // Each region collects every vertex inside its outline, in vertices order, so
        // pathNodes.get(0) is the first such vertex from path.xml. A vertex inside several regions
        // keeps the last region in regions order whose type is not excluded below.
        for (LocationRegion lr : regions) {
            for (RouteNode v : vertices) {
                if (!lr.isInRegion(v.getLongitude(), v.getLatitude())) continue; // outside region
                // pathNodes stays null for a region holding no vertex; computePath and
                // findTopRegionVertex test for that.
                if (lr.pathNodes == null) lr.pathNodes = new ArrayList<RouteNode>();
                lr.pathNodes.add(v);
                // if current vertex inside region, and region is reachable, tag vertex with current region
                if (lr.type != null && (lr.type.equals("boundary") || lr.type.equals("freedom")
                        || lr.type.equals("lock") || lr.type.equals("plaza") || lr.type.equals("parking")))
                    continue; // note "building" type is allowed
                // Vertices inside boundary, freedom, lock, plaza or parking regions still join
                // those regions' pathNodes but are not tagged with them.
                v.region = lr;
            }
        }
    }

    /**
     * Replaces the list only; the typed lists, regionsByUuid and vertex links are not rebuilt.
     */
    public void setRegions(List<LocationRegion> regions) {
        this.regions = regions;
    }


    /**
     * This method finds regions that the given point falls into. Region membership can overlap.
     *
     * @param x
     * @param y
     * @return
     */
    List<LocationRegion> findRegionsAt(double x, double y) {
        List<LocationRegion> al = new ArrayList<LocationRegion>();
        // After clearCaches regions is null, which gives an empty list.
        if (regions == null) return al;
        for (LocationRegion s : regions)
            if (s.isInRegion(x, y)) al.add(s);
        Collections.sort(al, new LocationRegion.LevelComparator());
        return al;
    }

    /**
     * Returns the routing vertex closest to the given point, or null if there are no vertices.
     *
     * @param x
     * @param y
     * @return
     */
    RouteNode nearestVertex(double x, double y) {
        // Linear scan by Vincenty distance; only a strictly smaller distance replaces the best, so
        // the earlier of two equally near vertices wins. No vertices gives null; vertices must not
        // be null.
        RouteNode closestNode = null;
        double d = Double.MAX_VALUE;
        for (RouteNode v : vertices) {
            double dd = SAILSLocationManager.vincentyDistance(x, y, v.getLongitude(), v.getLatitude());
            if (dd < d) {
                d = dd;
                closestNode = v;
            }
        }
        return closestNode;
    }

    double pathLength(List<GeoNode> path) {
        double length = 0;
        // Fewer than two nodes give length 0.
        if (path.size() < 2) return length;
        int i = 0;
        for (GeoNode v : path) {
            // Adds the step from node i to node i + 1 and stops once i + 1 is the last index.
            // Example: 3 nodes add 0 to 1 and 1 to 2, then i = 2 hits the break.
            length += distance(v.longitude, v.latitude, path.get(i + 1).longitude, path.get(i + 1).latitude);
            i++;
            if (path.size() == i + 1) break;
        }
        return length;
    }

    /**
     * Distance between two points, divided by this floor's map scale.
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return
     */
    double distance(double x1, double y1, double x2, double y2) {
        // Example: a Vincenty distance of 30 with mapScale 2 gives 15.
        return SAILSLocationManager.vincentyDistance(x1, y1, x2, y2) / mapScale;
    }

    /**
     * This method will grab the nearest vertex and build a route from the given point to the first pathing vertex of
     * the region.
     *
     * @param x
     * @param y
     * @param toRegion
     */
    @Deprecated
    List<GeoNode> computePath(double x, double y, LocationRegion toRegion) {
        // if region not set or no nodes, return null
        if (toRegion.pathNodes == null || toRegion.pathNodes.size() == 0) {
            return null;
        }
        // The search starts from the region's first path vertex; the path is then walked back from
        // the vertex nearest the position.
        RouteNode start = toRegion.pathNodes.get(0);
        RouteNode closest = nearestVertex(x, y);
        // Null when there are no vertices.
        if (closest == null) return null;
        // if start is different, redo path calculations w/ references updated
        if (start != lastStartVertex) {
            // The walk below follows the previous links this search leaves on the vertices until
            // one is null; the search is skipped when the start vertex is unchanged, so earlier
            // links serve any new position.
            RouteSearch.findPath(vertices, start, closest, false);
            lastStartVertex = start;
        }
        List<GeoNode> path = new ArrayList<GeoNode>();
        // put in real current position
        path.add(new GeoNode(x, y));
        RouteNode pn = closest;
        // project the current position onto the segment leaving the closest node
        if (closest.previous != null) {
            // slope of segment
            double y1 = pn.getLatitude(), y2 = pn.previous.getLatitude();
            double x1 = pn.getLongitude(), x2 = pn.previous.getLongitude();
            // The line through the two nodes is y = m x + b, with b its intercept.
            double b = -(y2 - y1) / (x2 - x1) * x1 + y1;
            double m = (y2 - y1) / (x2 - x1);
            // The perpendicular through the position (x, y) is y = -x / m + v; wy is where it
            // meets the segment's line, (b + m*m*v) / (m*m + 1).
            double v = y + 1 / m * x;
            double wy = b / (m * m + 1) + (m * m * v) / (m * m + 1);
            // if line is horizontal or vertical, adjust appropriately
            if (y2 == y1) wy = y1;
            else if (x1 == x2) wy = y;
            // sx follows from the perpendicular: sx = (v - wy) m. Example: segment (0,0) to (2,2)
            // gives m 1 and b 0; position (2,0) gives v 2, wy 1 and sx 1, so the point (1,1).
            double sx = -(wy - v) * m;
            // Horizontal segments project to (x, y1) and vertical ones to (x1, y), replacing the
            // slope formulas, which divide by m or by x2 - x1 there.
            if (y2 == y1) sx = x;
            else if (x1 == x2) sx = x1;

            // The projected point follows the real position and stands in for the closest vertex,
            // since the walk resumes at its previous node.
            path.add(new GeoNode(sx, wy));
            pn = pn.previous;
        }
        // Adds pn first, so when closest has no previous link the path is the position plus
        // closest itself.
        do {
            path.add(new GeoNode(pn.getLongitude(), pn.getLatitude()));
        }
        while ((pn = pn.previous) != null);

        pathNodes = path;
        pathReady = true;

        return path;
    }

    /**
     * First vertex with the given index, or null; vertices being null also gives null.
     */
    private RouteNode findVertexById(int id) {
        if (vertices == null) return null;
        RouteNode ret = null;
        for (RouteNode v : vertices)
            if (v.index == id) {
                ret = v;
                break;
            }
        return ret;
    }

    /**
     * First node of the current OSM document with that beaconId, or null; also null once wayNodes
     * has been discarded.
     */
    private BeaconInfo findNodeById(int id) {
        if (wayNodes == null) return null;
        BeaconInfo ret = null;
        for (BeaconInfo s : wayNodes)
            if (s.beaconId == id) {
                ret = s;
                break;
            }
        return ret;
    }

    /**
     * Returns a list of regions tagged with the given label, probably unsorted.
     *
     * @param label
     * @return
     */
    List<LocationRegion> findRegionsByLabel(String label) {
        List<LocationRegion> al = new ArrayList<LocationRegion>();
        // Exact, case-sensitive label match over regions; #ZONE regions are never found, as they
        // are not in regions.
        for (LocationRegion r : regions)
            if (r.label.equals(label)) al.add(r);
        return al;
    }

    /**
     * Search for labelled region at top level. Return its pathing vertex if found, otherwise null.
     *
     * @param label
     * @return
     */
    RouteNode findTopRegionVertex(String label) {
        for (LocationRegion r : regions) {
            // Regions below level 10 are skipped. The first remaining region with the label
            // decides: without path vertices it yields null without looking further.
            if (r.level < 10) continue;
            if (!r.label.equals(label)) continue;
            if (r.pathNodes == null) return null;
            return r.pathNodes.get(0);
        }
        return null;
    }

    // --------------------------------------------
    // functions for parsing fields from xml files
    // --------------------------------------------

    private RouteNode parseVertex(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Reads id, lon and lat, skips any child elements and returns on the node END_TAG; lon
        // becomes ax, passed before lat.
        int id = 0;
        double ax = 0, ay = 0;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeName(i).equals("id"))
                id = Integer.parseInt(parser.getAttributeValue(i));
            else if (parser.getAttributeName(i).equals("lon"))
                ax = Double.parseDouble(parser.getAttributeValue(i));
            else if (parser.getAttributeName(i).equals("lat"))
                ay = Double.parseDouble(parser.getAttributeValue(i));
        }
        RouteNode ret;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            skipElement(parser);
        }
        ret = new RouteNode(id, ax, ay);
        return ret;
    }

    private BeaconInfo parseNode(XmlPullParser parser) throws XmlPullParserException, IOException {
        int id = 0;
        double ax = 0, ay = 0;
        String modelCode = "";
        String ap_mac_address = "";
        double height = 0;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeName(i).equals("id"))
                id = Integer.parseInt(parser.getAttributeValue(i));
            else if (parser.getAttributeName(i).equals("lon"))
                ax = Double.parseDouble(parser.getAttributeValue(i));
            else if (parser.getAttributeName(i).equals("lat"))
                ay = Double.parseDouble(parser.getAttributeValue(i));
        }
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            else if (parser.getName().equals("tag")) {
                // A tag's key is its first attribute and its value the second, matched
                // case-insensitively, so each tag needs at least two attributes.
                if (parser.getAttributeValue(0).equalsIgnoreCase("type"))
                    modelCode = parser.getAttributeValue(1);
                else if (parser.getAttributeValue(0).equalsIgnoreCase("mac_address"))
                    ap_mac_address = parser.getAttributeValue(1);
                else if (parser.getAttributeValue(0).equalsIgnoreCase("height"))
                    height = Double.parseDouble(parser.getAttributeValue(1));
                parser.nextTag();
            }
            else {
                skipElement(parser);
            }
        }
        // The node keeps its id, type text, position, mac_address and height, with bearing 0.
        return new BeaconInfo(id, modelCode, ax, ay, ap_mac_address, 0, height);
    }

    /**
     * Consecutive resolved refs become edges: refs a, b, c give a-b and b-c. An unresolved later
     * ref is skipped and the chain carries on from the last resolved node; an unresolved first ref
     * leaves ss1 null, so the next ref is tried as the start.
     */
    private void parseWayNodes(XmlPullParser parser) throws XmlPullParserException, IOException {
        BeaconInfo ss1 = null, ss2;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if (parser.getName().equals("nd")) {
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if (!parser.getAttributeName(i).equals("ref")) continue;
                    if (ss1 == null) ss1 = findNodeById(Integer.parseInt(parser.getAttributeValue(i)));
                    else {
                        if ((ss2 = findNodeById(Integer.parseInt(parser.getAttributeValue(i)))) == null)
                            continue;
                        // edges exists here because parseOsm creates it in boundary mode, the only
                        // mode that calls this method.
                        edges.add(new Bounds(ss1.x, ss1.y, ss2.x, ss2.y));
                        ss1 = ss2;
                    }
                }
                parser.nextTag();
            }
            else {
                skipElement(parser);
            }
        }
    }

    /**
     * Links consecutive resolved vertices as neighbors both ways. An unresolved ref sets rn1 to
     * null and breaks the chain, so the vertices on either side of it stay unlinked.
     */
    private void parseGeoWay(XmlPullParser parser) throws XmlPullParserException, IOException {
        RouteNode rn1 = null, rn2;
        List<GeoPoint> points = new ArrayList<GeoPoint>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if (parser.getName().equals("nd")) {
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if (parser.getAttributeName(i).equals("ref")) {
                        rn2 = findVertexById(Integer.parseInt(parser.getAttributeValue(i)));
                        if (rn2 != null) points.add(new GeoPoint(rn2.getLatitude(), rn2.getLongitude()));
                        if (rn1 != null && rn2 != null) {
                            rn1.neighbors.add(rn2);
                            rn2.neighbors.add(rn1);
                        }
                        rn1 = rn2;
                    }
                }
                parser.nextTag();
            }
            else {
                skipElement(parser);
            }
        }
        vertexLists.add(points);
    }

    private LocationRegion parseRegion(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The label starts as empty text so label checks in parseOsm and the finders can call
        // equals.
        LocationRegion lr = new LocationRegion();
        List<GeoNode> points = new ArrayList<GeoNode>();
        lr.floor = this;
        lr.label = "";
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String s = parser.getName();
            if (s.equals("tag")) {
                // Keys match case-insensitively on the first attribute. label and label1 replace
                // the label, label2 and label3 append: label1 A followed by label2 B gives AB.
                if (parser.getAttributeValue(0).equalsIgnoreCase("label"))
                    lr.label = parser.getAttributeValue(1);
                else if (parser.getAttributeValue(0).equalsIgnoreCase("level"))
                    lr.level = Byte.parseByte(parser.getAttributeValue(1));
                else if (parser.getAttributeValue(0).equalsIgnoreCase("errordistance"))
                    lr.errorDistance = Double.parseDouble(parser.getAttributeValue(1));
                else if (parser.getAttributeValue(0).equalsIgnoreCase("trilateration"))
                    lr.trilateration = Boolean.parseBoolean(parser.getAttributeValue(1));
                else if (parser.getAttributeValue(0).equalsIgnoreCase("url"))
                    lr.url = parser.getAttributeValue(1);
                else if (parser.getAttributeValue(0).equalsIgnoreCase("uuid"))
                    lr.uuid = parser.getAttributeValue(1);
                else if (parser.getAttributeValue(0).equalsIgnoreCase("chinese_t"))
                    lr.chinese_t = parser.getAttributeValue(1);
                else if (parser.getAttributeValue(0).equalsIgnoreCase("chinese_s"))
                    lr.chinese_s = parser.getAttributeValue(1);
                else if (parser.getAttributeValue(0).equalsIgnoreCase("english"))
                    lr.english = parser.getAttributeValue(1);
                else if (parser.getAttributeValue(0).equalsIgnoreCase("japanese"))
                    lr.japanese = parser.getAttributeValue(1);
                else if (parser.getAttributeValue(0).equalsIgnoreCase("type"))
                    lr.type = parser.getAttributeValue(1);
                else if (parser.getAttributeValue(0).equalsIgnoreCase("subtype"))
                    lr.subtype = parser.getAttributeValue(1);
                else if (parser.getAttributeValue(0).equalsIgnoreCase("label1"))
                    lr.label = parser.getAttributeValue(1);
                else if (parser.getAttributeValue(0).equalsIgnoreCase("label2"))
                    lr.label = lr.label + parser.getAttributeValue(1);
                else if (parser.getAttributeValue(0).equalsIgnoreCase("label3"))
                    lr.label = lr.label + parser.getAttributeValue(1);
                else if (parser.getAttributeValue(0).equalsIgnoreCase("self"))
                    lr.self = Integer.parseInt(parser.getAttributeValue(1));
                else if (parser.getAttributeValue(0).equalsIgnoreCase("goto")) {
                    try {
                        String goTo = parser.getAttributeValue(1);
                        // Example: 3, 7,12 becomes 3,7,12 and adds 3, 7 and 12. A bad id stops
                        // parsing at that id; ids before it stay in goToList.
                        goTo = goTo.replaceAll("\\s", ""); // strip whitespace before parsing the ids
                        for (String s2 : goTo.split(",")) {
                            lr.goToList.add(Integer.parseInt(s2));
                        }
                    }
                    catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                parser.nextTag();
            }
            else if (s.equals("nd")) {
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if (parser.getAttributeName(i).equals("ref")) {
                        // Outline points come from nodes of the same document; unresolved refs are
                        // skipped.
                        BeaconInfo ss = findNodeById(Integer.parseInt(parser.getAttributeValue(i)));
                        // add to list of points
                        if (ss != null) {
                            points.add(new GeoNode(ss.x, ss.y));
                        }
                    }
                }
                parser.nextTag();
            }
            else {
                skipElement(parser);
            }
        }

        lr.setVertexList(points);

        return lr;
    }

    private BeaconInfo parseWay(XmlPullParser parser) throws XmlPullParserException, IOException {
        boolean addBuilding = true; // false for the way that marks the map scale
        double ax = 0, ay = 0;
        String modelCode = "";
        String ap_mac_address = "";
        int nodeCount = 0;
        double bearing = 0;
        double height = 0;
        double distance = 0;
        BeaconInfo ss1 = null, ss2 = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String s = parser.getName();
            if (s.equals("tag")) {
                if (parser.getAttributeValue(0).equalsIgnoreCase("type"))
                    modelCode = parser.getAttributeValue(1);
                else if (parser.getAttributeValue(0).equalsIgnoreCase("mac_address"))
                    ap_mac_address = parser.getAttributeValue(1);
                else if (parser.getAttributeValue(0).equalsIgnoreCase("height"))
                    height = Double.parseDouble(parser.getAttributeValue(1));
                else if (parser.getAttributeValue(0).equalsIgnoreCase("length"))
                    distance = Double.parseDouble(parser.getAttributeValue(1));
                parser.nextTag();
            }
            else if (s.equals("nd")) {
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if (parser.getAttributeName(i).equals("ref")) {
                        // Only the first two nd elements count: the first gives the position, the
                        // pair gives the bearing.
                        if (nodeCount == 0)
                            ss1 = findNodeById(Integer.parseInt(parser.getAttributeValue(i)));
                        if (nodeCount == 1)
                            ss2 = findNodeById(Integer.parseInt(parser.getAttributeValue(i)));
                    }
                }
                nodeCount++;
                parser.nextTag();
            }
            else {
                skipElement(parser);
            }
        }

        if (ss1 != null) {
            ax = ss1.x;
            ay = ss1.y;
            if (ss2 != null) {
                bearing = SAILSLocationManager.bearing(ss1.x, ss1.y, ss2.x, ss2.y);
                if (modelCode.equalsIgnoreCase("scale")) {
                    addBuilding = false;
                    if (distance != 0) {
                        // Example: nodes 50 apart by Vincenty distance with length 25 give
                        // mapScale 2, and mapOrientation takes the bearing between them. A missing
                        // length leaves both unchanged, yet the scale way still returns null.
                        mapScale = SAILSLocationManager.vincentyDistance(ss1.x, ss1.y, ss2.x, ss2.y) / distance;
                        mapOrientation = (float) bearing;
                    }
                }
            }
        }
        // Every other way gives an entry with id 0 at its first node, or at 0,0 when that node is
        // unresolved.
        if (addBuilding) {
            return new BeaconInfo(0, modelCode, ax, ay, ap_mac_address, bearing, height);
        }
        else return null;
    }

    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must start on a START_TAG, else IllegalStateException.
        if (parser.getEventType() != XmlPullParser.START_TAG) throw new IllegalStateException();
        // Counts depth until the matching END_TAG and leaves the parser there. Example: a, then an
        // empty child b, then the end of a, go 1, 2, 1, 0.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    public int compareByIndex(FloorMapData compare) {
        // Never returns 0, even for the same floor; two floors with equal sortIndex each compare
        // as greater than the other.
        if (this.sortIndex < compare.sortIndex)
            return -1;
        else return 1;
    }

    @Override
    public int compareTo(Object another) {
        return this.compareByIndex((FloorMapData) another);
    }

}
