/*
 * Android indoor positioning manager: it loads a building's floor index and beacon list from XML
 * files in a map directory, then combines phone sensors, Wi-Fi scan broadcasts and BLE scan
 * callbacks into a position and an active floor. Sensor events arrive in onSensorChanged and drive
 * the orientation tracker; Wi-Fi results come through WifiScanReceiver into updateWifiFloor and
 * processWifiScans; BLE batches come through sourceUpdateCallback into processFingerprintScan,
 * processPushBeacons and updateTriLocation. Each scan path first settles the floor, then hands
 * trimmed scans to the position filter or the trace positioner. Many fields alias the collections
 * of currentFloor and must be re-pointed with applyActiveFloorSet after loadFloorIndex replaces
 * the floor manager. Mode flags must be set before startLocating, which reads them to choose the
 * pipeline and the scans, and stopLocating undoes what it started.
 */
package com.fenrovia.engine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;
import android.widget.TextView;

import com.fenrovia.engine.Beacon.BeaconComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class SAILSLocationManager implements SensorEventListener {
    private static final String logTag = SAILSLocationManager.class.getSimpleName();
    /**
     * Bit set chosen by the caller and tested with hasModeFlag. It selects the positioning
     * pipeline (trace or filter), which scans run, and special cases such as WITH_GPS (unscaled
     * distances, no heading offset).
     */
    int modeFlags;
    /**
     * Minimum gap in milliseconds between two pushes for the same beacon, compared against beacon
     * timestamps in processPushBeacons; being static, it is shared by every manager instance.
     */
    static long pushIntervalMs = 60000L;
    /**
     * When floor detection fails, true makes the active floor defaultFloor instead of null, in
     * both updateWifiFloor and updateBleFloor.
     */
    boolean useFallbackFloor = false;
    /**
     * Ordered route nodes; when the BLE floor changes, updateBleFloor seeds the position filter
     * from the node after the first one on the new floor.
     */
    List<SAILS.GeoNode> geoNodes = null;
    /**
     * Asks updateCompassCalibration to restart calibration; it is served only once 180000 ms have
     * passed since calibrationStartTime, which starts at 0 so the first request is served at once.
     */
    boolean recalibrateRequested = false;
    long calibrationStartTime = 0L;
    /**
     * One slot per degree of smoothed azimuth, 360 in all: 0 untouched, 1 reached with tilt above
     * 20 degrees, 2 above 45. It is null until a calibration starts, when it is filled with zeros.
     */
    private Integer[] tiltHistogram;
    SAILS.BLEScanFailCallback scanFailCallback = null;
    public GPSLocation gpsLocation = null;
    public boolean positionValid = false;
    /**
     * Set only when the BLE floor switches away from an already known floor;
     * processFingerprintScan ignores scans for the next 2000 ms so the new floor can settle.
     */
    private long lastFloorChangeTime = 0L;
    /**
     * Time of the last non-empty BLE batch scored by updateScanScore; a gap of more than 5000 ms
     * resets the score.
     */
    private long lastScanTime = 0L;
    /**
     * Filled by loadBeaconList from the comma-separated uuids attribute, which stores only true
     * values, so the map serves as a set of UUID strings.
     */
    boolean hasUuidFilter = false;
    HashMap<String, Boolean> uuidSet = new HashMap<>();
    SAILSLocationManager.SwitchFloorStatus switchFloorStatus = SAILSLocationManager.SwitchFloorStatus.NO_FLOOR_CHANGE;
    double lastX;
    double lastY;
    double lastZ;
    double estimateLat;
    final Context context;
    double estimateLon;
    double deltaC;
    /**
     * Latest floor decisions from Wi-Fi and BLE; both are cleared by the XML loaders and by
     * stopLocating.
     */
    WifiLocator.LocationResult floorResult;
    private LocateResult beaconFloorResult;
    List<SAILS.GeoNode> geoNodeList = new ArrayList<>();
    GridPoint nearestCluster = null;
    /**
     * Wi-Fi band that was active before startLocating changed it, restored by stopLocating while
     * bandChanged is true.
     */
    private int savedBand = 0;
    private boolean bandChanged;
    FloorMapData defaultFloor = null;
    /**
     * When true, a floor switch keeps the estimators' state instead of resetting them.
     */
    boolean floorLocked = false;
    boolean scanComplete = false;
    ScanFilter scanFilter;
    /**
     * Placeholder floor manager. The fields below start as aliases of its current floor's
     * collections, so writes through them (addWifiAp, addBeacon, addMagicNode) change that floor's
     * own lists; after initialFloorMap is replaced, applyActiveFloorSet must re-point them.
     */
    FloorManager initialFloorMap = new FloorManager("0", "Initialize");
    FloorMapData currentFloor = initialFloorMap.currentFloor;
    TreeSet<ApBeacon> magicNodes = currentFloor.magicNodes;
    List<ApBeacon> magicNodeList = currentFloor.magicNodeList;
    List<ApKey> wifiAps = currentFloor.wifiAps;
    List<Beacon> beacons = currentFloor.beacons;
    List<LocationRegion> regions = currentFloor.regions;
    /**
     * Every Wi-Fi access point seen so far that matched a magic node; updateWifiNodes only appends
     * to it.
     */
    List<ApSignal> wifiNodes = new ArrayList<>();
    TreeSet<ApSignal> activeWifiNodes = currentFloor.activeWifiNodes;
    TreeSet<ApSignal> strongWifiNodes = currentFloor.strongWifiNodes;
    List<RouteNode> floorPoints = currentFloor.vertices;
    /**
     * Floor picked by the latest Wi-Fi or BLE scan, distinct from currentFloor, which the caller
     * chooses; scans feed positioning only when autoScale is on or both are the same floor.
     */
    FloorMapData activeFloor = null;
    double distanceScale = currentFloor.mapScale;
    SAILS.SignalStatus signalStatus = SAILS.SignalStatus.STRONG_BEACON_SIGNAL;
    SAILS.SignalStatusChangeCallback signalStatusListener = null;
    public float mapOrientation = currentFloor.mapOrientation;
    int maxScanCount = 19;
    double biasX = 0.0;
    double biasY = 0.0;
    float offsetAngle = 0.0F;
    /**
     * loadFloorIndex sets this true only after parsing index.xml to its end without failing.
     */
    boolean initialized = false;
    /**
     * These helpers are built by field initializers, which run before the constructor body, so
     * when their constructors receive this, context and bleSource are still null.
     */
    LineTrackController triPositioner = new LineTrackController(this);
    FingerprintLocator wifiEstimator = new FingerprintLocator(this);
    PositionEstimator positionFilter = new PositionEstimator(this);
    AutopilotController orientationTracker = new AutopilotController(this);
    WifiPositioner triLocator = new WifiPositioner(this);
    BLESourceController bleSource;
    /**
     * Returned by getPositionStatus while scanning is enabled; updateNearestPoint raises its
     * accuracy to 3000 near the ends of a long trace segment.
     */
    LocationResult errorEstimate = null;
    private RouteNode nearestFloorPoint = null;
    private List<SAILS.GeoNode> candidateNodes = null;
    private boolean firstRun = true;
    private SensorManager sensorManager;
    WifiManager wifiManager;
    /**
     * Reused for every fused sensor event instead of allocating new arrays per event.
     */
    private float[] rotationMatrix = new float[9];
    private float[] inclinationMatrix = new float[9];
    private float[] gravityValues;
    private boolean hasAccelerometer;
    private float[] gyroValues;
    private boolean hasGyroValues;
    private float[] magneticValues;
    private boolean hasMagneticValues;
    boolean compassReady = false;
    /**
     * Integer.MAX_VALUE is a sentinel, so the first real magnetic accuracy counts as a change in
     * updateCompassCalibration.
     */
    private int magneticAccuracy = Integer.MAX_VALUE;
    private int lastAccuracy = Integer.MAX_VALUE;
    private float[] orientationAngles = new float[3];
    boolean hasGyroscope = false;
    boolean hasMagnetometer = false;
    /**
     * When true, a floor switch adopts that floor's mapScale, and scans are processed even when
     * the detected floor differs from currentFloor.
     */
    boolean autoScale = true;
    File vectorMapFile = null;
    File jpgMapFile = null;
    /**
     * Tracks receiver registration so register and unregister each happen once; processWifiScans
     * also requires it.
     */
    private boolean wifiReceiverRegistered = false;
    public int positionMode;
    boolean started = false;
    /**
     * buildingRegions is passed to BeaconPositioner.locate for BLE floor detection.
     */
    ArrayList<LocationRegion> buildingRegions = new ArrayList<>();
    ArrayList<LocationRegion> floorRegions = new ArrayList<>();
    ArrayList<LocationRegion> zoneRegions = new ArrayList<>();
    ArrayList<LocationRegion> boundaryRegions = new ArrayList<>();
    ArrayList<LocationRegion> parkingRegions = new ArrayList<>();
    /**
     * Display values that BeaconPositioner sets from the plaza and freedom regions the user is in.
     */
    MapStyle mapStyle = new MapStyle();
    boolean labelApplied = false;
    boolean manualOverride = false;
    SAILS.OnBTLEPushEventListener pushListener = null;
    SAILS.OnFloorChangeListener floorChangeListener = null;
    int expectedScans = 0;
    int completedScans = 0;
    boolean atNearestPoint;
    boolean sensorsRunning = false;
    SAILS.OnBLEPositionInitializeCallback initializeCallback = null;
    /**
     * When true, startBleScan arms the startup timeout and the scan handlers report onFixed once;
     * hasFix records that onFixed was reported, and startDelayMs lengthens the timeout.
     */
    boolean waitingForFix = false;
    boolean hasFix = false;
    long startDelayMs = 0L;
    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * builds the manager; that thread must have one.
     */
    Handler timeoutHandler = new Handler();
    /**
     * Fires once the fix timeout expires. If no fix arrived, it reports onTimeOut and stops
     * locating, except in modes BLE_ADVERTISING or WITH_GPS where scanning keeps running.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!SAILSLocationManager.this.hasFix) {
                if (SAILSLocationManager.this.initializeCallback != null) {
                    SAILSLocationManager.this.initializeCallback.onTimeOut();
                }

                // Removing pending posts of this task also cancels a timeout that onTimeOut may
                // have armed again through startBleScan.
                SAILSLocationManager.this.timeoutHandler.removeCallbacks(SAILSLocationManager.this.timeoutTask);
                if (!SAILSLocationManager.this.hasModeFlag(SAILS.BLE_ADVERTISING) && !SAILSLocationManager.this.hasModeFlag(SAILS.WITH_GPS)) {
                    SAILSLocationManager.this.stopLocating();
                }
            }
        }
    };
    /**
     * Installed by startBleScan and removed by stopBleScan; it routes fingerprint batches, push
     * batches and grouped tri-location batches to the matching handler, and ignores OnUpdateBegin.
     */
    BLESourceController.OnSourceUpdateCallback sourceUpdateCallback = new BLESourceController.OnSourceUpdateCallback() {
        @Override
        public void OnUpdateBegin() {
        }

        @Override
        public void OnFPScanUpdated(List<BeaconSample> fingerprintSamples) {
            SAILSLocationManager.this.processFingerprintScan(fingerprintSamples);
        }

        @Override
        public void OnPUSHScanUpdated(List<Beacon> beacons) {
            SAILSLocationManager.this.processPushBeacons(beacons);
        }

        @Override
        public void OnTRIScanUpdated(List<List<BeaconSample>> sampleGroups) {
            SAILSLocationManager.this.updateTriLocation(sampleGroups);
        }
    };
    /**
     * Last beacon sample reported through OnPush; its mac and timestamp limit repeat pushes, and
     * it is cleared when that beacon goes stale or the first candidate drops below -75.
     */
    Beacon pushedBeacon = null;
    /**
     * Latest copy of each sample keyed by beacon id, replayed by filterScanResults; entries older
     * than 10000 ms are pruned during a replay.
     */
    HashMap<Long, BeaconSample> signalCache = new HashMap<>();
    boolean delayActive = false;
    long delayStartTime = 0L;
    /**
     * Integer-truncated smoothed RSSI per beacon id from the previous batch, or null when there
     * was none.
     */
    HashMap<Long, Integer> previousRssi = null;
    /**
     * Scan change score; -1 means no baseline yet.
     */
    int scanScore = -1;
    SAILS.NeedMagneticCalibrationCallback calibrationCallback = null;
    boolean calibrating = false;
    /**
     * Low-pass filtered unit gravity vector, x negated, updated only while compass calibration
     * runs.
     */
    double smoothX = 0.0;
    double smoothY = 0.0;
    double smoothZ = 0.0;
    WifiScanHandler scanScheduler = new WifiScanHandler(this);
    private WifiScanReceiver wifiReceiver = new WifiScanReceiver(this);
    List<SAILS.Bounds> walls = null;
    TextView debugView = null;
    private int debugCounter = 0;
    /**
     * The event completing a sensor set is only counted until the count exceeds sensorWarmupLimit.
     * With limit 0 the first complete set is counted, and because its flags stay set, the next
     * event of any type is fused.
     */
    int sensorWarmupCount = 0;
    int sensorWarmupLimit = 0;
    /**
     * When true, onSensorChanged drops every event.
     */
    boolean sensorsPaused = false;
    SAILS.OnLocationChangeEventListener locationListener = null;

    public SAILSLocationManager.SwitchFloorStatus getSwitchFloorStatus() {
        return this.switchFloorStatus;
    }

    /**
     * True only when every bit of mode is set: with modeFlags 0b0110, mode 0b0010 gives true and
     * 0b0011 gives false; mode 0 always gives true.
     */
    public boolean hasModeFlag(int mode) {
        if ((modeFlags & mode) == mode) {
            return true;
        }
        return false;
    }

    SAILSLocationManager(Context context) {
        this.context = context;
        // Static hooks: the most recently constructed manager overwrites
        // LocationEstimator.locationManager and, for an Activity context,
        // BeaconPositioner.activity.
        LocationEstimator.locationManager = this;
        // Built here rather than in a field initializer, so it is created after context is set.
        this.bleSource = new BLESourceController(this);
        if (this.context instanceof Activity) {
            BeaconPositioner.activity = (Activity) context;
        }
    }

    void setModeFlags(int modeFlags) {
        this.modeFlags = modeFlags;
    }

    void applyActiveFloorSet() {
        // Re-points every alias at the current floor of initialFloorMap; without this after
        // loadFloorIndex, the fields keep pointing at the placeholder floor's lists. activeFloor
        // and wifiNodes are left unchanged.
        this.currentFloor = this.initialFloorMap.currentFloor;
        this.magicNodes = this.currentFloor.magicNodes;
        this.magicNodeList = this.currentFloor.magicNodeList;
        this.wifiAps = this.currentFloor.wifiAps;
        this.beacons = this.currentFloor.beacons;
        this.regions = this.currentFloor.regions;
        this.activeWifiNodes = this.currentFloor.activeWifiNodes;
        this.strongWifiNodes = this.currentFloor.strongWifiNodes;
        this.floorPoints = this.currentFloor.vertices;
        this.distanceScale = this.currentFloor.mapScale;
        this.mapOrientation = this.currentFloor.mapOrientation;
        this.jpgMapFile = this.currentFloor.jpgMapFile;
        this.vectorMapFile = this.currentFloor.vectorMapFile;
        orientationTracker.reset();
    }

    /**
     * True when the orientation tracker is not searching, the state the debug output labels Gyro.
     */
    public boolean isGyroOnly() {
        if (!orientationTracker.searching) {
            return true;
        }
        return false;
    }

    boolean loadFloorIndex(File mapDirectory) {
        FileInputStream buildingInput = null;
        try {
            // Replacing initialFloorMap drops every previously loaded floor and beacon list, so
            // loadBeaconList must run after this.
            this.initialized = false;
            this.initialFloorMap = new FloorManager("0", "Initialize");
            this.initialFloorMap.directory = mapDirectory;
            this.floorResult = null;
            this.beaconFloorResult = null;
            // Returns false without throwing when the path is not a readable directory, index.xml
            // is missing, or the building element lacks a usable id and name.
            if (mapDirectory.isDirectory() && mapDirectory.canRead()) {
                File buildingIndex = new File(mapDirectory, "index.xml");
                if (!buildingIndex.exists()) {
                    return false;
                } else {
                    buildingInput = new FileInputStream(buildingIndex);
                    InputStreamReader buildingReader = new InputStreamReader(buildingInput);
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(buildingReader);
                    parser.nextTag();
                    // The root element must be sailsbuilding.
                    parser.require(XmlPullParser.START_TAG, "", "sailsbuilding");

                    // Loops until the END_TAG at the current depth. Every child has to be
                    // consumed fully, by nextTag or skipElement, or the depth gets out of step.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            String tag = parser.getName();
                            if (tag.equals("building")) {
                                // "0" is the default, so a building whose id is absent or
                                // literally "0", or whose name is absent, fails the whole load.
                                String id = "0";
                                String name = null;

                                for (int i = 0; i < parser.getAttributeCount(); ++i) {
                                    if (parser.getAttributeName(i).equals("id")) {
                                        id = parser.getAttributeValue(i);
                                    } else if (parser.getAttributeName(i).equals("name")) {
                                        name = parser.getAttributeValue(i);
                                    }
                                }

                                if (!id.equals("0") && name != null) {
                                    this.initialFloorMap.venueId = id;
                                    this.initialFloorMap.venueName = name;
                                    // nextTag consumes the building element's END_TAG, so building
                                    // may hold no child elements; the loop then resumes at its
                                    // next sibling.
                                    parser.nextTag();
                                } else {
                                    return false;
                                }
                            } else if (tag.equals("read")) {
                                if (this.initialFloorMap == null) {
                                    throw new IOException();
                                }

                                String type = null;

                                for (int i = 0; i < parser.getAttributeCount(); ++i) {
                                    if (parser.getAttributeName(i).equals("filepath")) {
                                        parser.getAttributeValue(i);
                                    } else if (parser.getAttributeName(i).equals("type")) {
                                        type = parser.getAttributeValue(i);
                                    }
                                }

                                // Only the floorlist type loads anything, reading the floors from
                                // the same directory; read must also be an empty element because
                                // of the nextTag below.
                                if ("floorlist".equals(type)) {
                                    this.initialFloorMap.loadFloors(mapDirectory);
                                }

                                parser.nextTag();
                            } else {
                                // Unknown elements are consumed whole, children included, so the
                                // depth stays in step.
                                this.skipElement(parser);
                            }
                        }
                    }

                    this.initialized = true;
                    return true;
                }
            } else {
                return false;
            }
        } catch (Throwable thrown) {
            // Parser and I/O failures escape as their original checked exceptions even though none
            // is declared, so the compiler will not make callers catch them.
            throw rethrow(thrown);
        } finally {
            // Runs on every return, including the early false returns; a failure while closing is
            // ignored.
            try {
                if (buildingInput != null) buildingInput.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Loads beaconlist.xml (root element osm) into the current FloorManager. Beacon type 1 goes to
     * wifiBeacons, type 2 to bleBeacons, and type 3 to both. The UUID filter is cleared
     * before parsing, so a file without a uuids element leaves no filter active.
     */
    boolean loadBeaconList(File mapDirectory) {
        FileInputStream beaconInput = null;
        try {
            // Reuses the initialFloorMap built by loadFloorIndex and appends to its beacon lists
            // without clearing them here.
            this.initialFloorMap.directory = mapDirectory;
            this.floorResult = null;
            this.beaconFloorResult = null;
            this.hasUuidFilter = false;
            this.uuidSet.clear();
            if (mapDirectory.isDirectory() && mapDirectory.canRead()) {
                File beaconFile = new File(mapDirectory, "beaconlist.xml");
                if (!beaconFile.exists()) {
                    return false;
                } else {
                    beaconInput = new FileInputStream(beaconFile);
                    InputStreamReader beaconReader = new InputStreamReader(beaconInput);
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(beaconReader);
                    parser.nextTag();
                    parser.require(XmlPullParser.START_TAG, "", "osm");

                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            String name = parser.getName();
                            if (name.equals("node")) {
                                // A null result is skipped, and a beaconType other than 1, 2 or 3
                                // is parsed but stored in neither list.
                                Beacon beacon = this.initialFloorMap.parseBeacon(parser);
                                if (beacon != null) {
                                    if (beacon.beaconType == 1 || beacon.beaconType == 3) {
                                        this.initialFloorMap.wifiBeacons.add(beacon);
                                    }

                                    if (beacon.beaconType == 2 || beacon.beaconType == 3) {
                                        this.initialFloorMap.bleBeacons.add(beacon);
                                    }
                                }
                            } else if (name.equals("uuids")) {
                                String[] parts;
                                for (int i = 0; i < parser.getAttributeCount(); ++i) {
                                    if (parser.getAttributeName(i).equals("uuids")) {
                                        // Values are split on commas without trimming: "a,b"
                                        // stores "a" and "b", while "a, b" stores "a" and " b".
                                        parts = parser.getAttributeValue(i).split(",");
                                        this.hasUuidFilter = true;
                                        if (parts.length > 0) {
                                            int count = parts.length;

                                            for (int j = 0; j < count; ++j) {
                                                String uuid = parts[j];
                                                this.uuidSet.put(uuid, true);
                                            }
                                        }
                                    }
                                }

                                // nextTag expects the uuids element to be empty, as with building
                                // above.
                                parser.nextTag();
                            } else {
                                this.skipElement(parser);
                            }
                        }
                    }

                    // bleBeacons is sorted so that the binary searches with BeaconComparator in
                    // processPushBeacons work; it must stay in that order afterwards.
                    Collections.sort(this.initialFloorMap.wifiBeacons, new BeaconOrderComparator());
                    Collections.sort(this.initialFloorMap.bleBeacons, new BeaconComparator());
                    // Links run after sorting, so a region's beacon ends up as the last matching
                    // beacon in BeaconComparator order.
                    this.linkBeaconsToRegions();
                    return true;
                }
            } else {
                return false;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        } finally {
            try {
                if (beaconInput != null) beaconInput.close();
            } catch (IOException e) {
            }
        }
    }

    WifiLocator.LocationResult getFloorResult() {
        return this.floorResult;
    }

    LocateResult getBeaconFloorResult() {
        return this.beaconFloorResult;
    }

    void linkBeaconsToRegions() {
        // For each BLE beacon, every region of its own floor that contains the beacon's longitude
        // and latitude gets the beacon; a beacon inside several regions joins all of them, and a
        // region holding several beacons keeps the last one visited.
        Iterator<Beacon> beaconIterator = this.initialFloorMap.bleBeacons.iterator();

        while (beaconIterator.hasNext()) {
            Beacon beacon = beaconIterator.next();
            for (LocationRegion region : beacon.floor.regions) {
                if (region.isInRegion(beacon.longitude, beacon.latitude)) {
                    region.beacon = beacon;
                    beacon.locationRegions.add(region);
                }
            }
        }
    }

    final WifiLocator.LocationResult updateWifiFloor(List<ScanResult> scanResults) {
        // Picks the floor from one Wi-Fi scan; only a change of found floor triggers notification,
        // on-demand fingerprint loading, the autoScale scale and estimator resets unless
        // floorLocked.
        this.floorResult = WifiLocator.locate(this.initialFloorMap, scanResults);
        if (this.floorResult.found) {
            if (this.activeFloor != this.floorResult.floor) {
                this.activeFloor = this.floorResult.floor;
                if (this.floorChangeListener != null) {
                    // The listener hears the new floor before its fingerprints are loaded, and it
                    // is not called when the floor falls back to defaultFloor or null.
                    this.floorChangeListener.onFloorChanged(this.activeFloor.directoryName);
                }
                if (!this.activeFloor.isLoaded()) {
                    // A failure to load fingerprints is printed and ignored; processWifiScans then
                    // skips this floor while isLoaded is false.
                    try {
                        this.activeFloor.loadFingerprints(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (this.autoScale) {
                    this.distanceScale = this.activeFloor.mapScale;
                }
                // Unlike updateBleFloor, this path also resets the orientation tracker.
                if (!this.floorLocked) {
                    this.wifiEstimator.resetState();
                    this.positionFilter.reset();
                    this.orientationTracker.reset();
                }
            }
        } else if (this.useFallbackFloor) {
            this.activeFloor = this.defaultFloor;
        } else {
            this.activeFloor = null;
        }
        return this.floorResult;
    }

    private LocateResult updateBleFloor(List<BeaconSample> samples) {
        // BLE counterpart of updateWifiFloor, which also passes buildingRegions, records the
        // switch time and may reseed the position from geoNodes.
        this.beaconFloorResult = BeaconPositioner.locate(this.initialFloorMap, samples, this.buildingRegions);
        if (this.beaconFloorResult.found) {
            if (this.activeFloor != this.beaconFloorResult.floor) {
                // A first detection, when activeFloor was still null, does not start the 2000 ms
                // settle period.
                if (this.activeFloor != null) {
                    this.lastFloorChangeTime = System.currentTimeMillis();
                }

                this.activeFloor = this.beaconFloorResult.floor;
                if (this.floorChangeListener != null) {
                    this.floorChangeListener.onFloorChanged(this.activeFloor.directoryName);
                }

                if (!this.activeFloor.isLoaded()) {
                    try {
                        this.activeFloor.loadFingerprints(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (this.autoScale) {
                    this.distanceScale = this.activeFloor.mapScale;
                }

                if (!this.floorLocked) {
                    boolean repositioned = false;
                    if (this.geoNodes != null) {
                        // Seeds from the node after the first node on the new floor: with geoNode
                        // floors [1, 2, 2, 3] and sortIndex 2, index 1 matches and index 2 is
                        // used; a match on the last node uses that node itself.
                        for (int i = 0; i < this.geoNodes.size(); ++i) {
                            if (this.geoNodes.get(i).floornumber == this.activeFloor.sortIndex) {
                                SAILS.GeoNode nextNode = this.geoNodes.get(i);
                                if (i < this.geoNodes.size() - 1) {
                                    nextNode = this.geoNodes.get(i + 1);
                                }

                                this.positionFilter.setPosition(nextNode.latitude, nextNode.longitude);
                                // With a seeded position the fingerprint estimator only gets
                                // requestReset; without a matching node both estimators are fully
                                // reset below.
                                this.wifiEstimator.requestReset();
                                repositioned = true;
                                break;
                            }
                        }
                    }

                    if (!repositioned) {
                        this.wifiEstimator.resetState();
                        this.positionFilter.reset();
                    }
                }
            }
        } else if (this.useFallbackFloor) {
            this.activeFloor = this.defaultFloor;
        } else {
            this.activeFloor = null;
        }
        return this.beaconFloorResult;
    }

    void setDirectory(File directory) {
        this.initialFloorMap.directory = directory;
    }

    boolean allScansCompleted() {
        if (this.completedScans == this.expectedScans) {
            return true;
        }
        return false;
    }

    boolean selectFloor(int floorNumber) {
        // Unlike applyActiveFloorSet, it re-points only these five collections and currentFloor;
        // magicNodeList, the Wi-Fi node sets, scale and orientation keep their earlier values.
        // Returns false when no floorId equals the boxed floorNumber.
        for (FloorMapData floor : this.initialFloorMap.floors) {
            if (floor.floorId.equals(floorNumber)) {
                this.wifiAps = floor.wifiAps;
                this.beacons = floor.beacons;
                this.magicNodes = floor.magicNodes;
                this.floorPoints = floor.vertices;
                this.regions = floor.regions;
                this.currentFloor = floor;
                return true;
            }
        }

        return false;
    }

    double getWifiObserveRadius() {
        return this.wifiEstimator.getSearchRadius();
    }

    ApKey addWifiAp(ApKey ap) {
        // wifiAps must stay sorted in ApKey's natural order. A negative result r encodes the
        // insertion point -r-1 (for example, -3 means insert at 2). A duplicate returns the stored
        // instance and leaves the list unchanged.
        int index = Collections.binarySearch(this.wifiAps, ap);
        if (index >= 0) {
            return this.wifiAps.get(index);
        } else {
            if (index < 0) {
                this.wifiAps.add(-index - 1, ap);
            }

            return ap;
        }
    }

    void addWifiApList(List<ApKey> aps) {
        // Duplicates are skipped and each insert keeps wifiAps sorted, so the order of the input
        // list does not matter.
        for (ApKey ap : aps) {
            int index = Collections.binarySearch(this.wifiAps, ap);
            if (index < 0) {
                this.wifiAps.add(-index - 1, ap);
            }
        }
    }

    Beacon addBeacon(Beacon btleNode) {
        // Same contract as addWifiAp, but ordered by BeaconComparator; the list must already be
        // sorted that way.
        int index = Collections.binarySearch(this.beacons, btleNode, new BeaconComparator());
        if (index >= 0) {
            return this.beacons.get(index);
        } else {
            if (index < 0) {
                this.beacons.add(-index - 1, btleNode);
            }

            return btleNode;
        }
    }

    void addBeaconList(List<Beacon> btleNodes) {
        // Same as addWifiApList, but for beacons in BeaconComparator order.
        for (Beacon node : btleNodes) {
            int index = Collections.binarySearch(this.beacons, node, new BeaconComparator());
            if (index < 0) {
                this.beacons.add(-index - 1, node);
            }
        }
    }

    final void processWifiScans(List<List<ScanResult>> scanResultList) {
        // Batches are dropped silently until a floor is detected, the receiver is registered, and
        // the floor's data is loaded and finished.
        if (this.activeFloor != null && this.wifiReceiverRegistered && this.activeFloor.isLoaded() && this.activeFloor.allFinished()) {
            if (this.autoScale || this.currentFloor == this.activeFloor) {
                List<List<ScanResult>> filteredResultList = new ArrayList<>();
                Iterator<List<ScanResult>> scanIterator = scanResultList.iterator();

                while (scanIterator.hasNext()) {
                    List<ScanResult> scanResults = scanIterator.next();
                    // Each scan is cut to its top 20 entries by the floor's Wi-Fi index before the
                    // whole batch goes to the position filter at once.
                    filteredResultList.add(this.activeFloor.wifiIndex.filterTop(scanResults, 20));
                }
                this.positionFilter.onWifiScan(filteredResultList);
                return;
            }
        }
    }

    LocationResult getPositionStatus() {
        // Null while Wi-Fi scanning is disabled, even when an estimate exists.
        if (!this.scanScheduler.scanEnabled) {
            return null;
        } else {
            return this.errorEstimate;
        }
    }

    void addMagicNode(ApBeacon node) {
        this.magicNodes.add(node);
    }

    void setScale(double scale) {
        // Writing mapScale as well keeps this scale when applyActiveFloorSet later reloads
        // distanceScale from the floor.
        this.distanceScale = scale;
        this.currentFloor.mapScale = scale;
    }

    void setMaxScanCount(int counts) {
        this.maxScanCount = counts;
    }

    void setBiasX(double bias) {
        this.biasX = bias;
    }

    void setBiasY(double bias) {
        this.biasY = bias;
    }

    void setOffsetAngle(float angle) {
        this.offsetAngle = angle;
    }

    double getScale() {
        return this.distanceScale;
    }

    int getMaxScanCount() {
        return this.maxScanCount;
    }

    double getBiasX() {
        return this.biasX;
    }

    double getBiasY() {
        return this.biasY;
    }

    float getOffsetAngle() {
        return this.offsetAngle;
    }

    /**
     * Sets the heading offset from the nearest route node. WITH_GPS forces offset 0. In trace
     * mode only nodes with isReliable false are candidates, and nearestSegment must be non-empty.
     */
    void updateNearestPoint() {
        if (this.hasModeFlag(SAILS.WITH_GPS)) {
            orientationTracker.headingOffset = 0.0;
            atNearestPoint = true;
            return;
        }
        // Starting distance; nodes 100000 or more away, in distanceMeters units, are never picked.
        double minDist = 100000.0D;
        LocationEstimator nearest = null;
        this.atNearestPoint = false;
        if (this.triPositioner.isRunning()) {
            if (this.triPositioner.nearestSegment != null) {
                for (LocationEstimator node : this.triPositioner.nearestSegment) {
                    double dist = this.distanceMeters(this.getCurrentX(), this.getCurrentY(), node.latitude, node.longitude);
                    // In trace mode only nodes with isReliable false qualify; the Wi-Fi branch
                    // below has no such filter.
                    if (dist < minDist && !node.isReliable) {
                        minDist = dist;
                        nearest = node;
                    }
                }

                if (nearest != null) {
                    this.orientationTracker.headingOffset = nearest.rssiBase;
                    this.atNearestPoint = true;
                }

                // Near either end of a long segment the trace is marked off the line: round(length
                // / 2) > 10 needs a length of at least 21 units, so a 30-unit segment with the
                // position 1.5 units from its first node sets onLine false and accuracy 3000.
                List<LocationEstimator> segment = this.triPositioner.nearestSegment;
                double latA = segment.get(0).latitude;
                double lonA = segment.get(0).longitude;
                double latB = segment.get(segment.size() - 1).latitude;
                double lonB = segment.get(segment.size() - 1).longitude;
                if (Math.round(this.distanceMeters(latA, lonA, latB, lonB) / 2.0D) > 10L) {
                    if (this.distanceMeters(this.getCurrentX(), this.getCurrentY(), latA, lonA) < 2.0D) {
                        this.triPositioner.onLine = false;
                        if (this.errorEstimate != null) {
                            this.errorEstimate.accuracy = 3000.0;
                            return;
                        }
                    } else if (this.distanceMeters(this.getCurrentX(), this.getCurrentY(), latB, lonB) < 2.0D) {
                        this.triPositioner.onLine = false;
                        if (this.errorEstimate != null) {
                            this.errorEstimate.accuracy = 3000.0;
                        }
                    }
                }
                return;
            }
        } else if (this.wifiEstimator.lastPath != null) {
            for (LocationEstimator estimator : this.wifiEstimator.lastPath) {
                double dist = this.distanceMeters(this.getCurrentX(), this.getCurrentY(), estimator.latitude, estimator.longitude);
                if (dist < minDist) {
                    minDist = dist;
                    nearest = estimator;
                }
            }

            if (nearest != null) {
                this.orientationTracker.headingOffset = nearest.rssiBase;
                this.atNearestPoint = true;
            }
        }
    }

    boolean isSensorsRunning() {
        return this.sensorsRunning;
    }

    /**
     * Registers at SENSOR_DELAY_FASTEST. This path uses the uncalibrated gyroscope, while
     * startLocating uses the calibrated one; onSensorChanged accepts both.
     */
    void startSensors() {
        this.sensorsRunning = true;
        this.sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
        this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
        this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED), SensorManager.SENSOR_DELAY_FASTEST);

        // The presence flags are set after registration and never cleared here; onSensorChanged
        // waits for gyroscope data only when hasGyroscope is true.
        for (Sensor sensor : this.sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            if (sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                this.hasGyroscope = true;
            }

            if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                this.hasMagnetometer = true;
            }
        }

        this.orientationTracker.reset();
    }

    void stopSensors() {
        // Unregisters every sensor this listener holds, including those from startLocating;
        // sensorManager must already have been set by startSensors or startLocating.
        this.sensorManager.unregisterListener(this);
        this.sensorsRunning = false;
    }

    /**
     * Idempotent through started. Flags BLE_GFP_IMU/BLE_GFP/WIFI_GFP_IMU/WIFI_GFP_IMU_FALLBACK run
     * the trace positioner at 100; otherwise the position filter updates every 10. Wi-Fi scanning
     * starts for the four WIFI_ flags, BLE scanning for BLE_ADVERTISING and the four other BLE_ flags.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    void startLocating() {
        if (!this.started) {
            this.started = true;
            this.sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);

            for (Sensor sensor : this.sensorManager.getSensorList(Sensor.TYPE_ALL)) {
                if (sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                    this.hasGyroscope = true;
                }

                if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    this.hasMagnetometer = true;
                }
            }
            this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
            this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
            this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);

            this.orientationTracker.tackCount = 0;
            this.orientationTracker.desiredAngle = 1000.0D;
            // The heading offset starts from the map orientation before the tracker and filter are
            // reset.
            this.orientationTracker.headingOffset = this.mapOrientation;
            this.orientationTracker.reset();
            this.positionFilter.reset();
            this.positionFilter.setSmoothFactor(0.94D);
            if (!hasModeFlag(SAILS.BLE_GFP_IMU) && !hasModeFlag(SAILS.BLE_GFP) && !hasModeFlag(SAILS.WIFI_GFP_IMU) && !hasModeFlag(SAILS.WIFI_GFP_IMU_FALLBACK)) {
                this.positionFilter.updateHandler.start(10L);
            } else {
                this.triPositioner.start(100);
            }
            if (hasModeFlag(SAILS.WIFI_GFP_IMU) || hasModeFlag(SAILS.WIFI_GFP) || hasModeFlag(SAILS.WIFI_GFP_IMU_FALLBACK) || hasModeFlag(SAILS.WIFI_IMU)) {
                this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);

                try {
                    // getFrequencyBand and setFrequencyBand are called by reflection; when they
                    // are missing the error is printed and scanning starts anyway with the band
                    // untouched. Any band other than 2 is switched to 2 and remembered for
                    // stopLocating.
                    int band = (Integer) this.wifiManager.getClass().getMethod("getFrequencyBand").invoke(this.wifiManager);
                    if (band != 2) {
                        this.bandChanged = true;
                        this.savedBand = band;
                        this.wifiManager.getClass().getMethod("setFrequencyBand", Integer.TYPE, Boolean.TYPE).invoke(this.wifiManager, 2, false);
                    }
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                // wifiManager is set just above, before scanning starts, because the scan handler
                // and the receiver read it.
                this.startWifiScan();
            }

            if (hasModeFlag(SAILS.BLE_ADVERTISING) || hasModeFlag(SAILS.BLE_GFP_IMU) || hasModeFlag(SAILS.BLE_IMU) || hasModeFlag(SAILS.BLE_GFP) || hasModeFlag(SAILS.BLE_ONLY)) {
                this.startBleScan();
            }
        }
    }

    void stopLocating() {
        // Only a started manager stops, so a second call does nothing.
        if (this.started) {
            this.started = false;
            this.triPositioner.stop();
            if (this.sensorManager != null) {
                this.sensorManager.unregisterListener(this);
            }

            this.stopWifiScan();
            // stopBleScan cancels the startup timeout only while waitingForFix is true.
            this.stopBleScan();
            this.floorResult = null;
            this.beaconFloorResult = null;
            this.positionFilter.reset();
            this.positionFilter.updateHandler.stop();

            try {
                if (this.bandChanged) {
                    // Restores the band saved by startLocating; if the call fails, the error is
                    // printed and bandChanged stays true, so the next stop tries again.
                    this.wifiManager.getClass().getMethod("setFrequencyBand", Integer.TYPE, Boolean.TYPE).invoke(this.wifiManager, this.savedBand, false);
                    this.bandChanged = false;
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    float getMapOrientation() {
        return this.mapOrientation;
    }

    /**
     * X is the filter's smoothed longitude and Y its smoothed latitude; the filtered and current
     * getters return the same values.
     */
    double getFilteredX() {
        return this.positionFilter.smoothedLng;
    }

    double getFilteredY() {
        return this.positionFilter.smoothedLat;
    }

    double getCurrentX() {
        return this.positionFilter.smoothedLng;
    }

    double getCurrentY() {
        return this.positionFilter.smoothedLat;
    }

    /**
     * These three pairs map onto positionFilter.sensorBiasX, sensorBiasZ and sensorBiasY;
     * onSensorChanged writes targetHeading into both X and Z on every fused event, overwriting
     * values set here.
     */
    float getGyroAngle() {
        return this.positionFilter.sensorBiasX;
    }

    void setGyroAngle(float angle) {
        this.positionFilter.sensorBiasX = angle;
    }

    float getCompassOffset() {
        return this.positionFilter.sensorBiasZ;
    }

    void setCompassOffset(float angle) {
        this.positionFilter.sensorBiasZ = angle;
    }

    float getSmoothing() {
        return this.positionFilter.sensorBiasY;
    }

    void setSmoothing(float factor) {
        this.positionFilter.sensorBiasY = factor;
    }

    void feedAccelerometer(float x, float y, float z) {
        // Every raw accelerometer event reaches the trace positioner, including events during
        // warmup.
        this.triPositioner.accumulate(x, y, z);
    }

    void stopWifiScan() {
        // Disabling first makes a pending scan message return without scanning; unregistering only
        // when registered avoids the IllegalArgumentException that unregisterReceiver throws for
        // an unknown receiver.
        this.scanScheduler.disableScan();
        if (this.wifiReceiverRegistered) {
            this.context.unregisterReceiver(this.wifiReceiver);
            this.wifiReceiverRegistered = false;
        }
    }

    void startWifiScan() {
        if (!this.wifiReceiverRegistered) {
            this.wifiReceiverRegistered = true;
            // The receiver's reset then enables the scheduler with zero delay and resets the
            // fingerprint estimator, so scanning starts right after registration.
            this.context.registerReceiver(this.wifiReceiver, new IntentFilter("android.net.wifi.SCAN_RESULTS"));
            this.wifiReceiver.reset();
        }
    }

    void stopBleScan() {
        // Clearing the callback stops further batches reaching the handlers; the startup timeout
        // is cancelled only when one could have been armed.
        this.bleSource.stopScanning();
        this.bleSource.setUpdateCallback(null);
        if (this.waitingForFix) {
            this.timeoutHandler.removeCallbacks(this.timeoutTask);
        }
    }

    /**
     * In modes BLE_GFP_IMU/BLE_IMU/BLE_GFP/BLE_ONLY, and only when a fix is awaited, this starts
     * the fix timeout. It fires after startDelayMs + 5000 ms; for example, startDelayMs 2000 gives
     * 7 s.
     */
    void startBleScan() {
        this.bleSource.startScanning();
        this.bleSource.setUpdateCallback(this.sourceUpdateCallback);
        this.wifiEstimator.resetState();
        if ((this.hasModeFlag(SAILS.BLE_GFP_IMU) || this.hasModeFlag(SAILS.BLE_IMU) || this.hasModeFlag(SAILS.BLE_GFP) || this.hasModeFlag(SAILS.BLE_ONLY)) && this.waitingForFix) {
            this.hasFix = false;
            if (this.initializeCallback != null) {
                this.initializeCallback.onStart();
            }

            // Removing first keeps at most one timeout pending when startBleScan runs again.
            this.timeoutHandler.removeCallbacks(this.timeoutTask);
            this.timeoutHandler.postDelayed(this.timeoutTask, this.startDelayMs + 5000L);
        }
    }

    /**
     * Drives push notifications. Beacons unseen for over 7 s are dropped, and the pushed beacon is
     * forgotten if it is among them. Only beacons present in the sorted bleBeacons are kept,
     * ordered by BeaconSignalComparator; entries that compare equal there are kept once.
     */
    void processPushBeacons(List<Beacon> pushBTLENodes) {
        List<Beacon> validBTLENodes = new ArrayList<>();
        for (Beacon btle : pushBTLENodes) {
            // Staleness uses each beacon's own timestamp: a beacon last seen 8000 ms ago is
            // dropped.
            if (System.currentTimeMillis() - btle.timestamp > 7000L) {
                if (this.pushedBeacon != null && btle.mac.equals(this.pushedBeacon.mac)) {
                    this.pushedBeacon = null;
                }
                continue;
            }
            int insertIndex;
            // The second search runs only when the first succeeds, so insertIndex is assigned only
            // for beacons known in bleBeacons.
            if (Collections.binarySearch(this.initialFloorMap.bleBeacons, btle, new BeaconComparator()) >= 0
                    && (insertIndex = Collections.binarySearch(validBTLENodes, btle, new BeaconSignalComparator())) < 0) {
                validBTLENodes.add(-insertIndex - 1, btle);
            }
        }

        if (validBTLENodes.isEmpty()) {
            return;
        }

        // The first beacon in BeaconSignalComparator order is the only candidate for a push.
        Beacon strongest = validBTLENodes.get(0);
        // Two thresholds: at -68 or above a push may fire, below -75 the push state clears, and in
        // between, such as -70, nothing changes.
        if (strongest.rssi >= -68.0D) {
            int index = Collections.binarySearch(this.initialFloorMap.bleBeacons, strongest, new BeaconComparator());
            if (index >= 0) {
                Beacon node = this.initialFloorMap.bleBeacons.get(index);
                // Only beacons with a region, store link, push link or push name are pushed, and
                // the listener receives the stored node from bleBeacons, not the scanned sample.
                if (node.locationRegions.size() > 0 || node.store_link != null || node.push_link != null || node.push_name != null) {
                    if (this.pushedBeacon != null && strongest.mac.equals(this.pushedBeacon.mac)) {
                        // A repeat needs the same mac and a timestamp more than pushIntervalMs
                        // after the last pushed sample: pushed at 0 s, seen at 30 s gives nothing,
                        // seen at 61 s pushes again and restarts the interval.
                        if (strongest.mac.equals(this.pushedBeacon.mac) && strongest.timestamp - this.pushedBeacon.timestamp > SAILSLocationManager.pushIntervalMs) {
                            this.pushedBeacon = strongest;
                            if (this.pushListener != null) {
                                this.pushListener.OnPush(node);
                            }
                        }
                    } else {
                        // A beacon other than the last pushed one is pushed at once, with no
                        // interval.
                        this.pushedBeacon = strongest;
                        if (this.pushListener != null) {
                            this.pushListener.OnPush(node);
                        }
                    }
                }
            } else {
                this.pushedBeacon = null;
            }
        }

        if (strongest.rssi < -75.0D) {
            this.pushedBeacon = null;
            if (this.pushListener != null) {
                this.pushListener.OnNothingPush();
            }
        }
    }

    public void updateTriLocation(List<List<BeaconSample>> groups) {
        int selectedIndex = 0;
        // The floor index is found by identity in floors: with floors [A, B, C], bestFloor B gives
        // index 1 and a found result; a null or unknown floor walks the whole list, giving index 3
        // and a not-found result.
        FloorMapData bestFloor = this.triLocator.selectBestGroup(groups);
        Iterator<FloorMapData> floorIterator = this.initialFloorMap.floors.iterator();

        while (floorIterator.hasNext() && floorIterator.next() != bestFloor) {
            ++selectedIndex;
        }

        if (selectedIndex == this.initialFloorMap.floors.size()) {
            this.beaconFloorResult = new LocateResult(0, null, 0.0F, false);
        } else {
            this.beaconFloorResult = new LocateResult(selectedIndex, bestFloor, 10.0F, true);
        }

        // This checks the position from earlier updates, before estimatePosition handles the
        // current groups; unlike the fingerprint path, activeFloor is not changed here.
        if (!Double.isNaN(this.getCurrentX()) && !Double.isNaN(this.getCurrentY()) && !this.hasFix && this.waitingForFix) {
            if (this.initializeCallback != null) {
                this.initializeCallback.onFixed();
            }

            this.timeoutHandler.removeCallbacks(this.timeoutTask);
            this.hasFix = true;
        }

        this.triLocator.estimatePosition(groups);
    }

    public int getScanScore() {
        return this.scanScore;
    }

    private List<BeaconSample> filterScanResults(List<BeaconSample> results) {
        // Every incoming sample is cached as a copy before the decision, so replays include it.
        for (BeaconSample sample : results) {
            this.signalCache.put(sample.beacon.id, sample.copy());
        }

        // Scores from 0 to 999 delay results: for the first 3000 ms after the score turns low the
        // caller gets an empty list, then the cached samples under 10000 ms old, sorted by
        // RssiComparator. A score of -1, or 1000 and above, resets the delay and passes results
        // through.
        if (this.scanScore < 1000 && this.scanScore != -1) {
            if (this.scanScore < 1000 && !this.delayActive) {
                this.delayActive = true;
                this.delayStartTime = System.currentTimeMillis();
            }

            if (System.currentTimeMillis() - this.delayStartTime < 3000L) {
                Log.e("ScanScore", "delay send scanresult");
                return new ArrayList<>();
            } else {
                List<BeaconSample> combined = new ArrayList<>();
                Iterator<Map.Entry<Long, BeaconSample>> iterator = this.signalCache.entrySet().iterator();

                while (iterator.hasNext()) {
                    BeaconSample cached = iterator.next().getValue();
                    if (System.currentTimeMillis() - cached.getTimestamp() > 10000L) {
                        iterator.remove();
                    } else {
                        combined.add(cached);
                    }
                }

                Collections.sort(combined, new RssiComparator());
                return combined;
            }
        } else {
            this.delayActive = false;
            this.delayStartTime = 0L;
            return results;
        }
    }

    private void saveRssiSnapshot(List<BeaconSample> results) {
        // An empty or null batch clears the snapshot, so the next scored batch restarts the score
        // at -1.
        if (results != null && results.size() != 0) {
            this.previousRssi = new HashMap<>();
            for (BeaconSample sample : results) {
                // The cast truncates toward zero: a smoothed -71.6 is stored as -71.
                this.previousRssi.put(sample.beacon.id, (int) sample.getSmoothedValue());
            }
        } else {
            this.previousRssi = null;
        }
    }

    void updateScanScore(List<BeaconSample> results) {
        // Scores how much per-beacon RSSI changed since the previous batch; an empty batch changes
        // nothing, not even lastScanTime.
        if (results.size() == 0) {
            return;
        } else {
            long previousScanTime = this.lastScanTime;
            this.lastScanTime = System.currentTimeMillis();
            if (this.previousRssi != null && System.currentTimeMillis() - previousScanTime <= 5000L) {
                // overlap starts at 1, so the division below never divides by zero; it counts
                // matched beacons plus one.
                int overlap = 1;
                int totalDiff = 0;

                for (BeaconSample sample : results) {
                    // After more than 10 matches, scoring stops at the first sample weaker than
                    // -90, so the order of results decides which beacons count.
                    if (overlap > 10 && sample.getSmoothedValue() < -90.0D) {
                        break;
                    }

                    Integer prevRssi = this.previousRssi.get(sample.beacon.id);
                    if (prevRssi != null) {
                        // Any change in the truncated RSSI adds 10, whatever its size.
                        if (prevRssi != (int) sample.getSmoothedValue()) {
                            totalDiff += 10;
                        }

                        ++overlap;
                    }
                }

                // Example: 4 matched beacons with 3 changed give overlap 5, totalDiff 30 and 6 per
                // beacon, so a first score of 180; a next batch at 9 per beacon gives (1620 + 270)
                // / 10 = 189. Since totalDiff is at most 10 times the matches, the per-beacon
                // value stays at or below 9 and this method keeps the score at or below 270.
                int diffPerBeacon = totalDiff / overlap;
                if (this.scanScore == -1) {
                    this.scanScore = diffPerBeacon * 30;
                } else {
                    this.scanScore = (this.scanScore * 9 + diffPerBeacon * 30) / 10;
                }

                this.saveRssiSnapshot(results);
            } else {
                // A gap of more than 5000 ms, or no snapshot, drops the score back to -1 and
                // starts a fresh baseline.
                this.scanScore = -1;
                this.saveRssiSnapshot(results);
            }
        }
    }

    public void processFingerprintScan(List<BeaconSample> scanResults) {
        // Scoring and floor detection run for every batch, even when the batch is not used for
        // positioning below.
        this.updateScanScore(scanResults);
        this.beaconFloorResult = this.updateBleFloor(scanResults);
        // Batches within 2000 ms of a BLE floor switch are ignored so the new floor settles.
        if (System.currentTimeMillis() - this.lastFloorChangeTime >= 2000L) {
            if (this.activeFloor != null && this.activeFloor.isLoaded() && this.activeFloor.allFinished()) {
                if (this.autoScale || this.currentFloor == this.activeFloor) {
                    // The first non-NaN position while waiting reports onFixed and cancels the
                    // timeout; hasFix keeps this to once per startBleScan.
                    if (!Double.isNaN(this.getCurrentX()) && !Double.isNaN(this.getCurrentY()) && !this.hasFix && this.waitingForFix) {
                        if (this.initializeCallback != null) {
                            this.initializeCallback.onFixed();
                        }

                        this.timeoutHandler.removeCallbacks(this.timeoutTask);
                        this.hasFix = true;
                    }

                    // Only the floor index's top 40 samples reach the position filter.
                    List<BeaconSample> topResults = this.activeFloor.beaconIndex.filterTop(scanResults, 40);
                    this.positionFilter.onBeaconScan(topResults);
                    return;
                }
            }
        }
    }

    LocationData locateByScan(List<BeaconSample> scanResults) {
        // Like processFingerprintScan this can change activeFloor, but it applies neither the 2000
        // ms settle period nor the autoScale check.
        this.beaconFloorResult = this.updateBleFloor(scanResults);
        if (this.activeFloor != null && this.activeFloor.isLoaded() && this.activeFloor.allFinished()) {
            List<BeaconSample> topResults = this.activeFloor.beaconIndex.filterTop(scanResults, 40);
            List<Beacon> beaconList = new ArrayList<>();
            List<Double> rssiList = new ArrayList<>();

            for (BeaconSample sample : topResults) {
                // Samples are kept in PositionEstimator.DescendingDoubleComparator order of
                // smoothed RSSI; a value that compares equal to one already kept is dropped
                // together with its beacon.
                int insertPos = Collections.binarySearch(rssiList, sample.getSmoothedValue(), new PositionEstimator.DescendingDoubleComparator());
                if (insertPos < 0) {
                    rssiList.add(-insertPos - 1, sample.getSmoothedValue());
                    beaconList.add(-insertPos - 1, sample.beacon);
                }
            }

            LocationResult result = this.wifiEstimator.locateSimple(beaconList, rssiList);
            // A NaN or exactly zero coordinate counts as no result, as does a floor whose data is
            // not loaded and finished.
            if (!Double.isNaN(result.lon) && !Double.isNaN(result.lat) && result.lon != 0.0 && result.lat != 0.0) {
                LocationData location = new LocationData();
                location.floorName = this.activeFloor.directoryName;
                location.floorNumber = this.activeFloor.sortIndex;
                location.longitude = result.lat;
                location.latitude = result.lon;
                location.timestamp = System.currentTimeMillis();

                return location;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    void stopTrace() {
        this.triPositioner.stop();
    }

    void startTrace() {
        this.triPositioner.start(100);
    }

    boolean isTracing() {
        return this.triPositioner.isRunning();
    }

    void updateCompassCalibration() {
        // Runs only while a calibration callback is set.
        if (this.calibrationCallback != null) {
            if (this.recalibrateRequested) {
                // While a recalibration request is pending and less than 180000 ms have passed
                // since calibrationStartTime, the whole method returns early.
                if (System.currentTimeMillis() - this.calibrationStartTime < 180000L) {
                    return;
                }
                this.calibrationStartTime = System.currentTimeMillis();
                this.recalibrateRequested = false;
                this.calibrating = false;
                // Resetting lastAccuracy to the sentinel makes the current accuracy count as a
                // change below, so a fresh calibration can begin at once.
                this.lastAccuracy = Integer.MAX_VALUE;
            }
            if (this.calibrating && this.gravityValues != null) {
                // Gravity is normalised to unit length and low-passed with 8 percent new weight
                // per call; azimuth runs from -180 to 180 degrees, and tilt, 0 to 90, is the angle
                // of the smoothed vector from the device's z axis.
                double accelMagnitude = Math.pow(this.gravityValues[0] * this.gravityValues[0] + this.gravityValues[1] * this.gravityValues[1] + this.gravityValues[2] * this.gravityValues[2], 0.5D);
                this.smoothX = this.smoothX * 0.92D + -this.gravityValues[0] / accelMagnitude * 0.08D;
                this.smoothY = this.smoothY * 0.92D + this.gravityValues[1] / accelMagnitude * 0.08D;
                this.smoothZ = this.smoothZ * 0.92D + this.gravityValues[2] / accelMagnitude * 0.08D;
                double azimuth = Math.atan2(this.smoothY, this.smoothX) / Math.PI * 180.0D;
                double tilt = Math.atan2(Math.pow(this.smoothX * this.smoothX + this.smoothY * this.smoothY, 0.5D), Math.abs(this.smoothZ)) / Math.PI * 180.0D;
                // Buckets are clamped to 1..358 so that bucket - 1 and bucket + 1 stay within
                // 0..359: azimuth -180 gives 0, clamped to 1, and 179.5 gives 359, clamped to 358.
                int angleBucket = (int) Math.floor(azimuth) + 180;
                if (angleBucket > 358) {
                    angleBucket = 358;
                }

                if (angleBucket <= 0) {
                    angleBucket = 1;
                }

                // The 20 degree mark is set only when the centre bucket is still 0, so a centre
                // marked 2 is not lowered, though its neighbours may be; above 45 degrees all
                // three become 2.
                if (tilt > 20.0D && this.tiltHistogram[angleBucket] == 0) {
                    this.tiltHistogram[angleBucket] = 1;
                    this.tiltHistogram[angleBucket + 1] = 1;
                    this.tiltHistogram[angleBucket - 1] = 1;
                }

                if (tilt > 45.0D) {
                    this.tiltHistogram[angleBucket] = 2;
                    this.tiltHistogram[angleBucket + 1] = 2;
                    this.tiltHistogram[angleBucket - 1] = 2;
                }

                // Arrays.asList wraps the array without copying, so the listener's list reflects
                // later updates to the histogram.
                this.calibrationCallback.onCalibrationTiltAngleUpdated((float) azimuth, (float) tilt, Arrays.asList(this.tiltHistogram), this.magneticAccuracy);
            }

            // Reaching SENSOR_STATUS_ACCURACY_MEDIUM ends calibration,
            // and dropping below it starts a new one with a fresh histogram. Both act only on a
            // change of accuracy.
            if (this.magneticAccuracy != this.lastAccuracy) {
                this.lastAccuracy = this.magneticAccuracy;
                if (this.calibrating && this.magneticAccuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
                    this.calibrating = false;
                    this.orientationTracker.reset();
                    this.calibrationCallback.onFinishCalibration();
                }

                if (this.magneticAccuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM && !this.calibrating) {
                    this.calibrating = true;
                    // An Integer array starts as nulls, which would fail the unboxing == 0 test
                    // above, hence the explicit zero fill.
                    this.tiltHistogram = new Integer[360];

                    for (int i = 0; i < 360; ++i) {
                        this.tiltHistogram[i] = 0;
                    }

                    this.calibrationCallback.onNeedCalibration(this.magneticAccuracy);
                }
            }
        }
    }

    void forwardScan(List<BeaconSample> sampleResults) {
        this.processFingerprintScan(sampleResults);
    }

    RouteNode findNearestFloorPoint() {
        // Linear search over floorPoints by Vincenty distance; returns null when the floor has no
        // points.
        RouteNode closestPoint = null;
        double currentLng = this.getCurrentX();
        double currentLat = this.getCurrentY();
        double minDist = Double.MAX_VALUE;

        for (RouteNode point : this.floorPoints) {
            double dist = vincentyDistance(currentLng, currentLat, point.getLongitude(), point.getLatitude());
            if (dist < minDist) {
                minDist = dist;
                closestPoint = point;
            }
        }

        return closestPoint;
    }

    LocationRegion findRegionByLabel(String label) {
        // The first region with level 10 or more and a matching label decides: if its pathNodes is
        // null, the search ends with null even when a later region also matches.
        for (LocationRegion region : this.regions) {
            if (region.level >= 10 && region.label.equals(label)) {
                if (region.pathNodes == null) {
                    return null;
                }
                return region;
            }
        }
        return null;
    }

    static double bearing(double lon1, double lat1, double lon2, double lat2) {
        double deltaLon = lon2 - lon1;
        // Flat approximation: the east component is deltaLon times cos(lat2) and the north
        // component the latitude difference, so atan2 gives degrees clockwise from north in
        // -180..180; a point due east gives 90.
        return Math.toDegrees(Math.atan2(deltaLon * Math.cos(Math.toRadians(lat2)), lat2 - lat1));
    }

    static double haversineDistance(double lon1, double lat1, double lon2, double lat2) {
        double latRad1 = lat1 * Math.PI / 180.0D;
        double latRad2 = lat2 * Math.PI / 180.0D;
        double lonRad1 = lon1 * Math.PI / 180.0D;
        double lonRad2 = lon2 * Math.PI / 180.0D;
        // Haversine central angle in radians, scaled by 6378137.
        return 2.0D * Math.asin(Math.sqrt(Math.pow(Math.sin((latRad1 - latRad2) / 2.0D), 2.0D) + Math.cos(latRad1) * Math.cos(latRad2) * Math.pow(Math.sin((lonRad1 - lonRad2) / 2.0D), 2.0D))) * 6378137.0D;
    }

    // Vincenty inverse formula on the WGS84 ellipsoid, at most 20 iterations.
    static float vincentyDistance(double lon1, double lat1, double lon2, double lat2) {
        double lat1Rad = lat1 * 0.017453292519943295D;
        double lat2Rad = lat2 * 0.017453292519943295D;
        double lonDelta = lon2 * 0.017453292519943295D - lon1 * 0.017453292519943295D;
        double coefA = 0.0D;
        double u1 = Math.atan(0.996647189328169D * Math.tan(lat1Rad));
        double u2 = Math.atan(0.996647189328169D * Math.tan(lat2Rad));
        double cosU1 = Math.cos(u1);
        double cosU2 = Math.cos(u2);
        double sinU1 = Math.sin(u1);
        double sinU2 = Math.sin(u2);
        double cosU1cosU2 = cosU1 * cosU2;
        double sinU1sinU2 = sinU1 * sinU2;
        double sigma = 0.0D;
        double deltaSigma = 0.0D;
        double lambda = lonDelta;

        // The loop stops once lambda changes by less than a relative 1e-12; otherwise the value
        // after 20 iterations is used. For coincident points lambda stays 0, the ratio is NaN, the
        // test never passes, all 20 iterations run and the distance comes out 0.
        for (int i = 0; i < 20; ++i) {
            double lambdaOld = lambda;
            double cosLambda = Math.cos(lambda);
            double sinLambda = Math.sin(lambda);
            double termA = cosU2 * sinLambda;
            double termB = cosU1 * sinU2 - sinU1 * cosU2 * cosLambda;
            double sinSigma = Math.sqrt(termA * termA + termB * termB);
            double cosSigma = sinU1sinU2 + cosU1cosU2 * cosLambda;
            sigma = Math.atan2(sinSigma, cosSigma);
            // These guards avoid division by zero: sinSigma is 0 for coincident points and
            // cosSqAlpha is 0 for lines along the equator.
            double sinAlpha = sinSigma == 0.0D ? 0.0D : cosU1cosU2 * sinLambda / sinSigma;
            double cosSqAlpha = 1.0D - sinAlpha * sinAlpha;
            double cos2SigmaM = cosSqAlpha == 0.0D ? 0.0D : cosSigma - 2.0D * sinU1sinU2 / cosSqAlpha;
            double uSquared = cosSqAlpha * 0.006739496756586903D;
            coefA = 1.0D + uSquared / 16384.0D * (4096.0D + uSquared * (-768.0D + uSquared * (320.0D - 175.0D * uSquared)));
            double coefB = uSquared / 1024.0D * (256.0D + uSquared * (-128.0D + uSquared * (74.0D - 47.0D * uSquared)));
            double coefC = 0.00020955066698943685D * cosSqAlpha * (4.0D + 0.0033528106718309896D * (4.0D - 3.0D * cosSqAlpha));
            double cos2SigmaMSq = cos2SigmaM * cos2SigmaM;
            deltaSigma = coefB * sinSigma * (cos2SigmaM + coefB / 4.0D
                    * (cosSigma * (-1.0D + 2.0D * cos2SigmaMSq) - coefB / 6.0D * cos2SigmaM * (-3.0D + 4.0D * sinSigma * sinSigma) * (-3.0D + 4.0D * cos2SigmaMSq)));
            lambda = lonDelta + (1.0D - coefC) * 0.0033528106718309896D * sinAlpha
                    * (sigma + coefC * sinSigma * (cos2SigmaM + coefC * cosSigma * (-1.0D + 2.0D * cos2SigmaM * cos2SigmaM)));
            if (Math.abs((lambda - lambdaOld) / lambda) < 1.0E-12D) {
                break;
            }
        }

        // The cast to float keeps roughly seven significant digits.
        return (float) (6.3567523142E06 * coefA * (sigma - deltaSigma));
    }

    /**
     * Divides by distanceScale except in WITH_GPS mode. For example, a scale of 2 turns 10 m into 5.
     * The scale must not be 0.
     */
    double distanceMeters(double lon1, double lat1, double lon2, double lat2) {
        double rawDist = vincentyDistance(lon1, lat1, lon2, lat2);
        if (hasModeFlag(SAILS.WITH_GPS)) {
            return rawDist;
        }
        return rawDist / this.distanceScale;
    }

    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must be called on a START_TAG; it counts nesting and stops on the matching END_TAG, so
        // <a><b/></a> goes through depths 1, 2, 1, 0, and the caller's next() then moves past it.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        } else {
            int depth = 1;

            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        ++depth;
                        break;
                    case XmlPullParser.END_TAG:
                        --depth;
                }
            }
        }
    }

    int getActiveWifiCount() {
        return this.activeWifiNodes.size();
    }

    int getStrongWifiCount() {
        return this.strongWifiNodes.size();
    }

    void updateWifiNodes(List<ScanResult> scanResults) {
        // Both sets are rebuilt from scratch for each scan, and every known node is reset first.
        this.activeWifiNodes.clear();
        this.strongWifiNodes.clear();
        boolean matched = false;
        ApSignal matchedNode = null;

        for (ApSignal node : this.wifiNodes) {
            node.reset();
        }

        for (ScanResult res : scanResults) {
            Iterator<ApSignal> nodeIterator = this.wifiNodes.iterator();
            ApSignal existing;

            // Matching is by exact, case-sensitive BSSID; the search also stops at a null entry.
            while (nodeIterator.hasNext() && (existing = nodeIterator.next()) != null) {
                if (res.BSSID.equals(existing.getMac())) {
                    matchedNode = existing;
                    matched = true;
                    break;
                }
            }

            // An unknown BSSID becomes a tracked node only if a magic node has that mac; others
            // are ignored.
            if (!matched) {
                for (ApBeacon magic : this.magicNodes) {
                    if (res.BSSID.equals(magic.mac)) {
                        matchedNode = new ApSignal(magic);
                        this.wifiNodes.add(matchedNode);
                        matched = true;
                        break;
                    }
                }
            }

            if (matched) {
                matchedNode.addReading(res.level, res.SSID);
                matchedNode.locked = true;
            }
            // Reset so each scan result is matched on its own.
            matched = false;
        }

        // scanComplete starts true only when nodes exist, and any node that is fresh or unlocked
        // while not active turns it false.
        if (this.wifiNodes.size() > 0) {
            this.scanComplete = true;
        }

        for (ApSignal node : this.wifiNodes) {
            node.averagePower();
            if ((node.fresh || !node.locked) && !node.active) {
                this.scanComplete = false;
            }

            if (node.locked || node.fresh) {
                this.activeWifiNodes.add(node);
            }

            if (node.complete) {
                this.strongWifiNodes.add(node);
            }
        }
    }

    /**
     * Left empty because the accuracy is taken from each magnetic event in onSensorChanged.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private String buildDebugString() {
        // Builds newline-separated name:value lines for debugView; Math.round returns a long that
        // Double.toString widens, so 12.4 prints as 12.0.
        String debugOutput = "compassDegree:" + Double.toString(Math.round(this.orientationTracker.filter.magneticHeading)) + "\r\n";
        debugOutput = debugOutput + "CalCompassDegree:" + Double.toString(Math.round(this.orientationTracker.filter.declinedHeading)) + "\r\n";
        debugOutput = debugOutput + "complementaryDegree:" + Double.toString(Math.round(this.orientationTracker.filter.trueHeading)) + "\r\n";
        debugOutput = debugOutput + "gyroDegree:" + Double.toString(Math.round(this.orientationTracker.filter.courseAngle)) + "\r\n";
        debugOutput = debugOutput + "MagCalAngle:" + Double.toString(Math.round(this.orientationTracker.headingOffset)) + "\r\n";
        debugOutput = debugOutput + "TraceAngle:" + Double.toString(Math.round(this.triPositioner.bearing)) + "\r\n";
        debugOutput = debugOutput + "TriLaterationWiFiDegree:" + Double.toString(Math.round(this.orientationTracker.desiredAngle)) + "\r\n";
        debugOutput = debugOutput + "gyroOmaga:" + Double.toString(Math.round(this.orientationTracker.filter.smoothedTurnRate)) + "\r\n";
        debugOutput = debugOutput + "MagOmaga:" + Double.toString(Math.round(this.orientationTracker.filter.smoothedYawRate)) + "\r\n";
        debugOutput = debugOutput + "OmagaDifference:" + Double.toString(Math.round(this.orientationTracker.filter.yawRateError)) + "\r\n";
        debugOutput = debugOutput + "TotalMag(15~85):" + Double.toString(this.orientationTracker.filter.totalMagnetic) + "\r\n";
        debugOutput = debugOutput + "InclinationAngle(5~65):" + Double.toString(this.orientationTracker.filter.pitchAngle) + "\r\n";
        if (this.orientationTracker.filter.deviationFlag) {
            debugOutput = debugOutput + "InterferenceBoolean:True\r\n";
        } else {
            debugOutput = debugOutput + "InterferenceBoolean:False\r\n";
        }

        if (this.orientationTracker.turning) {
            debugOutput = debugOutput + "out of phase cheek:True\r\n";
        } else {
            debugOutput = debugOutput + "out of phase cheek:False\r\n";
        }

        if (this.triLocator.initialized) {
            debugOutput = debugOutput + "enableTriLocation:True\r\n";
        } else {
            debugOutput = debugOutput + "enableTriLocation:False\r\n";
        }

        debugOutput = debugOutput + "DifferentAngle:" + Double.toString(Math.round(this.orientationTracker.angleError)) + "\r\n";
        if (this.orientationTracker.searching) {
            debugOutput = debugOutput + "NowUse:Complementary\r\n";
        } else {
            debugOutput = debugOutput + "NowUse:Gyro\r\n";
        }

        debugOutput = debugOutput + "CheckBoundary:" + Double.toString(Math.round(this.orientationTracker.angleWindow)) + "\r\n";
        debugOutput = debugOutput + "TimeDifference:" + Double.toString(Math.round(this.orientationTracker.idleSince - this.orientationTracker.startTime)) + "\r\n";
        debugOutput = debugOutput + "GyroCalCount:" + Integer.toString(this.orientationTracker.tackCount) + "\r\n";
        debugOutput = debugOutput + "WiFicount:" + Integer.toString(this.wifiEstimator.getState()) + "\r\n";
        debugOutput = debugOutput + "ObserveRadius:" + Double.toString(this.wifiEstimator.getSearchRadius()) + "\r\n";
        debugOutput = debugOutput + "DispersionCoff:" + Double.toString(this.wifiEstimator.getAccuracy()) + "\r\n";
        debugOutput = debugOutput + "Covariance:" + Double.toString(this.positionFilter.getUncertainty()) + "\r\n";
        if (this.errorEstimate != null) {
            debugOutput = debugOutput + "ErrorDistance:" + Double.toString(this.errorEstimate.accuracy) + "\r\n";
        }

        debugOutput = debugOutput + "mSSP_Output:" + Double.toString(this.triPositioner.consumeStepCount()) + "\r\n";
        if (this.wifiEstimator.clusterer != null) {
            debugOutput = debugOutput + "Cluster_Eps:" + Float.toString(this.wifiEstimator.clusterer.getRadius()) + "\r\n";
        }
        return debugOutput;
    }

    boolean isFlatPosture() {
        // Counts as flat when no accelerometer reading exists yet; only the x axis is checked, so
        // x = 2.5 returns false and x = -1.9 true.
        if (gravityValues == null) {
            return true;
        }
        if (Math.abs(gravityValues[0]) > 2.0D) {
            return false;
        }
        return true;
    }

    public void onSensorChanged(SensorEvent event) {
        if (!this.sensorsPaused) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Values are cloned because the framework may reuse event arrays.
                this.gravityValues = event.values.clone();
                this.hasAccelerometer = true;
                this.feedAccelerometer(event.values[0], event.values[1], event.values[2]);
            }

            if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE || event.sensor.getType() == Sensor.TYPE_GYROSCOPE_UNCALIBRATED) {
                this.gyroValues = event.values.clone();
                this.hasGyroValues = true;
            }

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                this.magneticValues = event.values.clone();
                this.magneticAccuracy = event.accuracy;
                this.hasMagneticValues = true;
            }

            // Fusion waits until both the accelerometer and the magnetometer have reported since
            // the last fusion, and the gyroscope too when the device has one.
            if (this.hasAccelerometer && this.hasMagneticValues && (!this.hasGyroscope || this.hasGyroValues)) {
                if (this.sensorWarmupCount > this.sensorWarmupLimit) {
                    if (!this.hasGyroscope) {
                        // Without a gyroscope, a zero vector is passed to the filter.
                        this.gyroValues = new float[3];
                    }

                    boolean result = SensorManager.getRotationMatrix(this.rotationMatrix, this.inclinationMatrix, this.gravityValues, this.magneticValues);
                    // When getRotationMatrix fails, the flags stay set, so the next event of any
                    // type retries.
                    if (result) {
                        SensorManager.getOrientation(this.rotationMatrix, this.orientationAngles);
                        this.orientationTracker.filter.updateSensors(this.gravityValues, this.magneticValues, this.gyroValues, this.orientationAngles[0]);
                        this.orientationTracker.filter.integrateGyro();
                        this.orientationTracker.filter.updateHeading();
                        this.orientationTracker.filter.rawInclination = (float) Math.toDegrees(SensorManager.getInclination(this.inclinationMatrix));
                        // Low-pass of inclination: 98 percent old value, 2 percent new on each
                        // fusion.
                        this.orientationTracker.filter.pitchAngle = (float) (0.98D * this.orientationTracker.filter.pitchAngle + 0.02D * this.orientationTracker.filter.rawInclination);
                        this.orientationTracker.step();
                        this.setGyroAngle((float) this.orientationTracker.targetHeading);
                        this.setCompassOffset((float) this.orientationTracker.targetHeading);
                        ++this.debugCounter;
                        // Refreshes the debug view on every sixth fused event.
                        if (this.debugView != null && this.debugCounter > 5) {
                            this.debugCounter = 0;
                            this.debugView.setText(this.buildDebugString());
                        }

                        // Clearing the flags makes each fusion need fresh readings from every
                        // sensor.
                        this.hasAccelerometer = false;
                        this.hasMagneticValues = false;
                        this.hasGyroValues = false;
                    }
                } else {
                    ++this.sensorWarmupCount;
                }
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so no declaration is needed; the
        // cast is erased and the original throwable is thrown unchanged, while the
        // RuntimeException return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }

    public enum SwitchFloorStatus
    {
        ON_ESCALATOR_UP, ON_ESCALATOR_DOWN, ON_STAIR_UP, ON_STAIR_DOWN, ON_ELEVATOR_UP, ON_ELEVATOR_DOWN, NO_FLOOR_CHANGE
    }

    static class MapStyle {
        double alpha;
        double labelValue;
    }
}
