package com.fenrovia.engine;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ScreenDensity;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipInputStream;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import java.lang.ref.WeakReference;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import org.xmlpull.v1.XmlPullParserException;
import android.location.Location;

public class SAILS implements Serializable{

    /**
     * Each mode is its own bit, so modes combine with |. checkMode needs every bit of its
     * argument, so checkMode(BLE_GFP_IMU | WITH_GPS) is true only when both are set.
     */
    static final int NO_MODE = (0);
    static final int WIFI_GFP = (1 << 0);
    public static final int WIFI_GFP_IMU = (1 << 1);
    static final int WIFI_IMU = (1 << 2);
    static final int WIFI_GFP_IMU_FALLBACK = (1 << 3);
    static final int BLE_IMU = (1 << 4);
    public static final int BLE_GFP_IMU = (1 << 5);
    static final int BLE_ONLY = (1 << 6);
    static final int BLE_GFP = (1 << 7);
    public static final int BLE_ADVERTISING = (1 << 8);
    public static final int WITHOUT_FOLLOW_HEADING= (1<<9);
    public static final int BACKGROUND=(1<<10);
    public static final int WITH_GPS=(1<<11);
    public static final int BEACON_PATROLLING=(1<<12);
    public static final int SIMULATION=(1<<13);

    String gpsFloorName="";

    //This is for simulation function.
    private double simulationLatitude;
    private double simulationLongitude;
    double snappedLatitude=0;
    double rawLongitude=0;
    double snappedLongitude=0;
    double rawLatitude=0;
    private double simulationHeading = 0;
    private double speedFactor = 1.0;
    private boolean mapRotationLatched = false;
    private long lastUpdateTime = 0;
    boolean mapLoading=false;
    private SignalStatus lastSignalStatus =SignalStatus.STRONG_BEACON_SIGNAL;

    GPSLocation gpsLocation = null;

    SAILSLocationManager locationManager;


    /**
     * Resolved once, when the class loads.
     */
    static final String MAP_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SAILSMap";
    static Context appContext;

    boolean mapReady = false;
    private boolean gpsActive = false;
    private boolean reverseFloorList = false;
    /**
     * Set show accuracy value returned by getAccuracy()
     */
    public boolean showAccuracy = false;


    final MapDownloader cloudLoader;
    static final String VERSION_TAG = Float.toString(5.3f);
    String cloudPrefsName = "sails_cloud";

    SAILSMapView mapView = null;
    private LocationRegion lastRoutingRegion = null;
    private int lastRouteMode = 0;
    boolean pathSnapped = false;

    int gpsStableCount=0;
    private OnBTDisableAlertCallback btDisableCallback = null;
    private LocationSignalPlayer.SensorEventListener lspSensorListener = new LSPSensorListener(this);
    boolean lspPlaying = false;
    LocationSignalPlayer signalPlayer = new LocationSignalPlayer();

    UpdateHandler locatingTimer = new UpdateHandler(this);

     public void setSignalStatusChangeCallback(SignalStatusChangeCallback callback) {
         this.locationManager.signalStatusListener = callback;
     }
     public void setMode(int flags) {
        // GPS mode pins the scale to 1.0 and raises errorThreshold from 200 to 2000. Leaving GPS
        // mode drops every GPS reference, so the getters fall back to indoor sources.
        if((flags&WITH_GPS)==WITH_GPS)
        {
            setSpeedFactor(1.0);//make sure distanceScale=1
            locationManager.orientationTracker.filter.errorThreshold=2000;

        }
        else {
            locationManager.orientationTracker.filter.errorThreshold=200;

            gpsLocation = null;
            locationManager.gpsLocation = null;
            gpsActive = false;
            locationManager.useFallbackFloor = false;
        }

         locationManager.setModeFlags(flags);
    }
    public void useNewFloorDetermineAlgorithm(boolean flag)
    {
        BeaconPositioner.useSimpleAlgorithm = flag;
    }
    /**
     * speedFactor becomes every floor's mapScale and also distanceScale, which getMapScale
     * returns. Floors loaded later receive it only through installMapFiles in GPS mode.
     */
    public void setSpeedFactor(double r) {
        speedFactor = r;
        if (locationManager.initialFloorMap!=null){
            for (FloorMapData floorMapData : locationManager.initialFloorMap.floors) {
                floorMapData.mapScale = speedFactor;
            }
        }
        locationManager.distanceScale = r;
    }

    public boolean isGPSAvailable() {

        if(gpsLocation==null) return false;

        return gpsLocation.isAvaliable();
    }

    public int getMode() {
        return locationManager.modeFlags;
    }

    public boolean checkMode(final int mode) {
        return (locationManager.modeFlags & mode) == mode;
    }

    public void setPathRoutingNodeList(List<GeoNode> geoNodes) {
        if(geoNodes!=null)
            locationManager.geoNodes = Collections.synchronizedList(geoNodes);
        else
            locationManager.geoNodes=null;
    }

    /**
     * appContext is static, so the context from the most recent constructor serves every instance.
     * beaconPositioner is linked to this object before locationManager exists.
     */
    public SAILS(Context context) {
        appContext = context;
        BeaconPositioner.setSails(this);
        locationManager = new SAILSLocationManager(context);
        cloudLoader = new MapDownloader(context);
        ScreenDensity.density = context.getResources().getDisplayMetrics().density;
        Log.e("SAILS","only complementary");
    }

    public Context getAppContext() {
        return appContext;
    }

    public void clear() {
        if(isLocationEngineStarted())
        {
            stopLocatingEngine();
        }
        locationManager = new SAILSLocationManager(appContext);
    }

    /*****SAILS data methods*****/

    public void lockFloor( String floorName){
        FloorMapData selectedFloor = null;
        for (FloorMapData floorMapData:
                locationManager.initialFloorMap.floors) {
            if(floorMapData.directoryName.equals(floorName))
            {
                selectedFloor = floorMapData;
                break;
            }
        }

        // An unknown floor name leaves the current selection unchanged.
        if(selectedFloor==null) return;

        locationManager.initialFloorMap.setSelectedFloor(selectedFloor);
    }

    public void unlockFloor() {
        locationManager.initialFloorMap.clearSelectedFloor();
    }

    RoutingInfo routeBetweenRegions(final LocationRegion start, final LocationRegion goal) {
        // Only same-floor pairs are routed here. Null input or different floors return an
        // unsuccessful RoutingInfo with distance 0.
        if (start == null || goal == null
                || !start.getFloorName().equals(goal.getFloorName())) {
            return new RoutingInfo(false, 0);
        }

        List<GeoNode> pathNodes = start.floor.computePath(start.getCenterLongitude(), start.getCenterLatitude(), goal);

        if (pathNodes == null)
            return new RoutingInfo(false, 0);

        double distance = start.floor.pathLength(pathNodes);

        // The distance is truncated, so 12.7 becomes 12. routeToRegion rounds instead and would
        // give 13.
        RoutingInfo routingInfo = new RoutingInfo(true, (int) distance);

        routingInfo.pathNodes = pathNodes;

        return routingInfo;
    }

    RoutingInfo routeToRegion(final LocationRegion goal) {
        // The goal must lie on the active floor; floors are compared by reference.
        if (goal.floor != locationManager.activeFloor)
            return new RoutingInfo(false, 0);

        List<GeoNode> pathNodes = locationManager.activeFloor.computePath(getLongitude(), getLatitude(), goal);

        if (pathNodes == null)
            return new RoutingInfo(false, 0);

        double distance = locationManager.activeFloor.pathLength(pathNodes);

        int roundDistance = Math.round((float) distance);
        RoutingInfo routingInfo = new RoutingInfo(true, roundDistance);

        routingInfo.pathNodes = pathNodes;

        return routingInfo;
    }

    /**
     * Compute and return path information from one region to another region.
     *
     * @param start source that you want to start.
     * @param goal  destination that you want to go.
     * @return RouteInfo including path information.
     */
    public RoutingInfo route3D(final LocationRegion start, final LocationRegion goal) {
        return route3DQuick(start, goal, false);
    }

    /**
     * Compute and return path information from your location to the target region.
     * If your location is in the same floor of the target region, only floor path information will be included in routing information.
     * If your location is in a different floor of the target region, both building and floor path information will be included.
     *
     * @param goal destination that you want to go.
     * @return RouteInfo including path information.
     */
    public RoutingInfo route3D(final LocationRegion goal) {
        return route3DQuick(goal, false);
    }

    /**
     * Compute and return path information from one region to another region.
     * If these two regions are in the same floor , only floor path information will be included in routing information.
     * If these two regions are in different floor , both building and floor path information will be included.
     *
     * @param start source that you want to start.
     * @param goal  destination that you want to go.
     * @param quick when true , return a selected path quickly, but ignore dynamic or speed information.
     * @return RouteInfo including path information.
     */
    public RoutingInfo route3DQuick(final LocationRegion start, final LocationRegion goal, boolean quick) {
        if (start == null || goal == null)
            return new RoutingInfo(false, 0);

        List<GeoNode> pathNodes = locationManager.initialFloorMap.buildPathTracked(
                start.getCenterLongitude(), start.getCenterLatitude(), start.floor, goal, quick);

        if (pathNodes == null)
            return new RoutingInfo(false, 0);

        double distance = locationManager.initialFloorMap.sameFloorDistance(pathNodes);

        RoutingInfo routingInfo = new RoutingInfo(true, (int) distance);

        routingInfo.pathNodes = pathNodes;

        return routingInfo;
    }

    /**
     * Compute and return path information from your location to the target region.
     * If your location is in the same floor of the target region, only floor path information will be included in routing information.
     * If your location is in a different floor of the target region, both building and floor path information will be included.
     *
     * @param goal destination that you want to go.
     * @param quick when true , return a selected path quickly, but ignore dynamic or speed information.
     * @return RouteInfo including path information.
     */
    public RoutingInfo route3DQuick(LocationRegion goal,boolean quick) {
        List<GeoNode> pathNodes;
        // Chooses the start floor: fallbackFloor in simulation, defaultFloor while GPS drives,
        // otherwise activeFloor. The same choice is made in route3DwithSavedRoutedPath and
        // sortLocationRegionsByPathLength.
        if(checkMode(SAILS.SIMULATION)){
           pathNodes = locationManager.initialFloorMap.buildPathTracked(getLongitude(), getLatitude(), BeaconPositioner.fallbackFloor, goal,quick);
        }
       else if(isUseGPS())//We previously compute current floor, if gps is use ,we should let path ignore current floor;
       {
           pathNodes = locationManager.initialFloorMap.buildPathTracked(getLongitude(), getLatitude(), locationManager.defaultFloor, goal,quick);
        } else {
            pathNodes = locationManager.initialFloorMap.buildPathTracked(getLongitude(), getLatitude(), locationManager.activeFloor, goal,quick);
        }

        if (pathNodes == null)
            return new RoutingInfo(false, 0);

        double distance = locationManager.initialFloorMap.sameFloorDistance(pathNodes);

        RoutingInfo routingInfo = new RoutingInfo(true, (int) (distance));

        routingInfo.pathNodes = pathNodes;
        // pathIndex is initialFloorDistance of the path, truncated to int.
        routingInfo.pathIndex =  (int)locationManager.initialFloorMap.initialFloorDistance(pathNodes);

        return routingInfo;
    }

    public RoutingInfo route3DwithSavedRoutedPath(List<GeoNode> lockedPathNode,List<GeoNode>pathNodes, LocationRegion goal){
        RoutingInfo routingInfo = route3DwithSavedRoutedPath(pathNodes,goal);
        // The match target is altPathNodes.get(1), so fewer than two alternative nodes, or an
        // empty locked list, returns the plain result unchanged.
        if(lockedPathNode == null || lockedPathNode.size() == 0 || routingInfo.altPathNodes == null || routingInfo.altPathNodes.size() <= 1)
            return routingInfo;
        List<GeoNode> outNodes = new ArrayList<>();

        // Copies lockedPathNode up to and including the first node that matches the second
        // altPathNodes entry on latitude, longitude and floor number. Exact double equality is
        // used. With no match, the whole list is copied.
        for (GeoNode geoNode : lockedPathNode){
            outNodes.add(geoNode);
            if (geoNode.latitude == routingInfo.altPathNodes.get(1).latitude &&
                    geoNode.longitude == routingInfo.altPathNodes.get(1).longitude &&
                    geoNode.floornumber == routingInfo.altPathNodes.get(1).floornumber){
                break;

            }
        }

        routingInfo.altPathNodes  = outNodes;

        return routingInfo;
    }

    public RoutingInfo route3DwithSavedRoutedPath( List<GeoNode> pathNodes, LocationRegion goal) {

        // A saved path is reused only for the same goal object, compared by reference, and the
        // same PathRoutingManager.routeMode. Any change discards it, and the call falls through to
        // a fresh route3D.
        if (this.lastRoutingRegion != goal || PathRoutingManager.routeMode != this.lastRouteMode) {
            this.lastRouteMode = PathRoutingManager.routeMode;
            this.lastRoutingRegion = goal;
            pathNodes = null;
        }

        if (pathNodes == null || pathNodes.size() == 0) {
            return route3D(goal);
        }

        FloorMapData current_floor;

        if(checkMode(SAILS.SIMULATION)){
            current_floor = BeaconPositioner.fallbackFloor;    //We previously compute current floor, if gps is use ,we should let path ignore current floor;
        } else if(isUseGPS()){
            current_floor = locationManager.defaultFloor;
        } else {
            current_floor = locationManager.activeFloor;
        }

        double raw_longitude = getLongitude();
        double raw_latitude = getLatitude();

        //we need to find nearest location and remake routing info;

        double closeLongitude = raw_longitude;
        double closeLatitude = raw_latitude;
        double minDistance = Double.MAX_VALUE;
        int index = 0;

        if (pathNodes != null && pathNodes.size() > 1) {
            // isLineToNext stays true only when no node of the path lies on the current floor.
            boolean isLineToNext = true;
            //判斷新的路徑點是不是再這一層
            for (GeoNode geoNode : pathNodes) {
                if (geoNode.floornumber == current_floor.sortIndex) {
                    isLineToNext = false;
                    break;
                }
            }

            for (int i = 0; i < pathNodes.size() - 1; i++) {
                GeoNode node1 = pathNodes.get(i);
                GeoNode node2 = pathNodes.get(i + 1);

                // Segments are searched only where node1 lies on the current floor. When no node
                // of the path is on this floor, the first two segments are searched as well, so
                // such a path still yields a snap point near its start.
                if (!(isLineToNext && i <= 1) && current_floor.sortIndex != node1.floornumber)
                    continue;

                double y1 = node1.latitude;
                double y2 = node2.latitude;
                double x1 = node1.longitude;
                double x2 = node2.longitude;

                // foot point of the perpendicular from the raw position onto the segment's line,
                // with longitude/latitude treated as a plane; t is its place along the segment (0 at
                // node1, 1 at node2), so segments along a meridian or a parallel work too. Example:
                // segment (0,0)-(2,2) and raw point (2,0) give t = 0.5, so the foot point is (1,1).
                double t = ((raw_longitude - x1) * (x2 - x1) + (raw_latitude - y1) * (y2 - y1))
                        / ((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
                double footPointX = x1 + t * (x2 - x1);
                double footPointY = y1 + t * (y2 - y1);

                //shouldn't change floor;
                if (node1.floornumber != node2.floornumber) {
                    x2 = x1;
                    y2 = y1;
                }


                double dist1 = SAILSLocationManager.vincentyDistance(raw_longitude, raw_latitude, x1, y1);
                double dist2 = SAILSLocationManager.vincentyDistance(raw_longitude, raw_latitude, x2, y2);

                double cdistance = dist1;
                double cx = x1;
                double cy = y1;

                if (dist1 > dist2) {
                    cdistance = dist2;
                    cx = x2;
                    cy = y2;
                }

                // Each empty branch keeps the nearer endpoint chosen above. Only the final branch
                // replaces it with the foot point and its distance.
                if (footPointX > x1 && footPointX > x2) {

                } else if (footPointX < x1 && footPointX < x2) {

                } else if (footPointY < y1 && footPointY < y2) {

                } else if (footPointY > y1 && footPointY > y2) {

                } else {

                    cdistance = SAILSLocationManager.vincentyDistance(raw_longitude, raw_latitude, footPointX, footPointY);
                    cx = footPointX;
                    cy = footPointY;
                }


                if (cdistance < minDistance) {
                    minDistance = cdistance;
                    closeLongitude = cx;
                    closeLatitude = cy;
                    // index points just past the winning segment's first node. Nodes before it
                    // count as walked and go to altPathNodes; nodes from it onward follow the new
                    // start node.
                    index = i + 1;
                }
            }
        } else {
            // A single-node path has no segment to snap to. The offset is zero and the new start
            // node sits at the raw position.
            minDistance = 0;
        }


        List<GeoNode> nodes = new ArrayList<>();
        List<GeoNode> altnodes = new ArrayList<>();

        GeoNode newStartNode = new GeoNode(closeLongitude, closeLatitude);
        newStartNode.floornumber = current_floor.sortIndex;
        newStartNode.floorname = current_floor.directoryName;
        newStartNode.floorDesc = current_floor.description;

        nodes.add(newStartNode);


        for (int k = index; k < pathNodes.size(); k++) {
            nodes.add(pathNodes.get(k));
        }

        for (int k = 0; k < index; k++) {
            altnodes.add(pathNodes.get(k));
        }
        altnodes.add(newStartNode);


        double distance = locationManager.initialFloorMap.sameFloorDistance(nodes);


        RoutingInfo routingInfo = new RoutingInfo(true, (int) distance);
        routingInfo.pathNodes = nodes;

        routingInfo.altPathNodes = altnodes;
        // offset is the distance from the raw position to the snap point, as returned by
        // vincentyDistance and truncated to int.
        routingInfo.offset = (int) minDistance;
        ArrayList<GeoNode> beforeSnapArrayList = new ArrayList<>(nodes);
        routingInfo.pathIndex = (int) locationManager.initialFloorMap.initialFloorDistance(beforeSnapArrayList);

        return routingInfo;
    }

    /**
     * Sort locaiton region in this building from short distance to long distance.
     *
     * @param regionList location regions that you want to sort.
     * @return regionsList with correct order dependen on their distance to current position.
     */
    public List<LocationRegion> sortLocationRegionsByPathLength(final List<LocationRegion> regionList) {
        // Returns null, not an empty list, when there is no position fix.
        if (!isLocationFix())
            return null;

        // prevStart and prevEnd are cleared, so each region's buildPath starts from scratch.
        clearRouteCache();

        //find path length for each region
        for (LocationRegion r : regionList) {
            List<GeoNode> pathNodes;
            if(checkMode(SAILS.SIMULATION)){
                pathNodes = locationManager.initialFloorMap.buildPath(getLongitude(), getLatitude(), BeaconPositioner.fallbackFloor, r);
            }
            else if(isUseGPS())//We previously compute current floor, if gps is use ,we should let path ignore current floor;
            {
                pathNodes = locationManager.initialFloorMap.buildPath(getLongitude(), getLatitude(), locationManager.defaultFloor, r);
            } else {
                pathNodes = locationManager.initialFloorMap.buildPath(getLongitude(), getLatitude(), locationManager.activeFloor, r);
            }

            if (pathNodes == null) {
                // A region with no path gets length -1 and no floor changes.
                r.updatedLength = -1;
                r.changeFloorCount = 0;
            } else {
                r.updatedLength = locationManager.initialFloorMap.sameFloorDistance(pathNodes);

                int changeFloorCount = 0;
                String path_floor = null;

                // Counts changes between successive non-null floor names; the first node only
                // seeds path_floor. Example: 1F, 1F, 2F, null, 3F gives 2.
                for (GeoNode geoNode : pathNodes) {
                    if (path_floor == null) {
                        path_floor = geoNode.floorname;
                        continue;
                    }
                    if (geoNode.floorname != null) {
                        if (!geoNode.floorname.equals(path_floor)) {
                            changeFloorCount++;
                            path_floor = geoNode.floorname;
                        }
                    }
                }
                r.changeFloorCount = changeFloorCount;
            }
        }

        // Sorts a copy, so the caller's list keeps its order. Its regions still gain updatedLength
        // and changeFloorCount.
        List<LocationRegion> itemList = new ArrayList<>(regionList);
        //sort
        Collections.sort(itemList, new PathLengthComparator(this));
        return itemList;
    }

    /**
     * Calculate distance between two point. Two points don't have to be in the same floor or in this building.
     * The calculation doesn't consider obstacle and routing path.
     *
     * @param p1Longitude source point 's longtude
     * @param p1Latitude  source point 's latitude
     * @param p2Longitude destination point 's longtude
     * @param p2Latitude  destination point 's latitude
     * @return distance between two input points.
     */
    public double getMapDistanceByLngLat(final double p1Longitude, final double p1Latitude,
                                         final double p2Longitude, final double p2Latitude) {
        return locationManager.distanceMeters(p1Longitude, p1Latitude, p2Longitude, p2Latitude);
    }

    /**
     * Compute straight line distance between location region and your current position.
     * If your position and input region isn't in the same floor , infinite distance will be returned.
     *
     * @param goal location region that you want to know.
     * @return distance between your position and region 's center point.
     */
    public int getLinearDistance(final LocationRegion goal) {
        // Integer.MAX_VALUE means no answer: outside the building, no position fix, or the goal is
        // on another floor.
        if (!isInThisBuilding() || !isLocationFix() || !goal.getFloorName().equals(getFloor())) {
            return Integer.MAX_VALUE;
        }

        return (int) getMapDistanceByLngLat(getLongitude(), getLatitude(),
                goal.centerLongitude, goal.centerLatitude);
    }

    /**
     * Compute straight line distance between source region and destination region.
     * If source and destination isn't in the same floor , infinite distance will be returned.
     *
     * @param src  location region that you want to know.
     * @param dest location region that you want to know.
     * @return distance between source and destination region 's center point.
     */
    public int getLinearDistance(final LocationRegion src, final LocationRegion dest) {

        // Regions on different floors return Integer.MAX_VALUE.
        if (!src.getFloorName().equals(dest.getFloorName())) {
            return Integer.MAX_VALUE;
        }

        return (int) getMapDistanceByLngLat(src.centerLongitude, src.centerLatitude,
                dest.centerLongitude, dest.centerLatitude);
    }

    /**
     * Compute distance between your location and goal location region along the routing path.
     * If your position and input region isn't in the same floor, the path across floors is included in the calculation.
     *
     * @param dest goal location region.
     * @return routing distance, or Integer.MAX_VALUE when no route is found.
     */
    public int getSingleRouteDistance(final LocationRegion dest) {
        RoutingInfo route;
        if (!isInThisBuilding() || !isLocationFix()) {
            return Integer.MAX_VALUE;
        }

        // Uses quick routing, which skips dynamic and speed information.
        route = route3DQuick(dest, true);

        if (!route.success) {
            return Integer.MAX_VALUE;
        }

        return route.getDistance();
    }

    /**
     * Compute distance between source and goal location region along the routing path.
     * If source and destination isn't in the same floor, the path across floors is included in the calculation.
     *
     * @param src  source location region.
     * @param dest goal location region.
     * @return routing distance, or Integer.MAX_VALUE when no route is found.
     */
    public int getSingleRouteDistance(final LocationRegion src, final LocationRegion dest) {
        RoutingInfo route = route3DQuick(src, dest, true);

        if (!route.success) {
            return Integer.MAX_VALUE;
        }

        return route.getDistance();
    }

    /**
     * Clear path routing cache that is created by previous routing action.
     */
    public void clearRouteCache() {
        locationManager.initialFloorMap.prevStart = null;
        locationManager.initialFloorMap.prevEnd = null;
    }

    /**
     * When set true, getProcessLongitude() and getProcessLatitude() return the unsnapped position
     * outside of lock-path mode.
     *
     * @param flag floor change flag.
     */
    public void setSmoothChangeFloor(boolean flag) {
        // When true, getProcessLongitude and getProcessLatitude return the unsnapped position
        // outside lock-path mode.
        locationManager.floorLocked = flag;
    }


    /**
     * Get if user heading is stable or not.
     * This function will return "false" while the orientation tracker is still searching for a stable heading.
     *
     * @return the compass is changing status or not?
     */
    public boolean isHeadingStable() {
        // GPS mode always reports a stable heading.
        if(checkMode(WITH_GPS))
        {
            return true;
        }
        else if (locationManager.orientationTracker.searching)
            return false;
        else
            return true;
    }

    /**
     * Get the building name of the loaded map.
     *
     * @return building name.
     */
    public String getBuildingName() {
        if (locationManager.initialFloorMap != null)
            return locationManager.initialFloorMap.venueName;
        else
            return null;
    }

    /**
     * Return collections of current location regions in this building.
     * If the user isn't in this building or no floor is active, an empty list is returned.
     *
     * @return list of current location regions.
     */
    public List<LocationRegion> getCurrentInRegions() {
        List<LocationRegion> out = new ArrayList<>();

        if (!isInThisBuilding() || locationManager.activeFloor == null)
            return out;

        return locationManager.activeFloor.findRegionsAt(getLongitude(), getLatitude());
    }

    /**
     * Get list of floor names that this building contains.
     * If you set reverse option true, the list of floor names will be reverse.
     * Returns null if no map is loaded.
     *
     * @return List of floor names.
     */
    public List<String> getFloorNameList() {
        List<String> output;
        if (locationManager == null || locationManager.initialFloorMap == null)
            return null;

        output = new ArrayList<>();
        for (FloorMapData floor : locationManager.initialFloorMap.floors) {
            // Floors whose directoryName is "-20" are left out of every floor list. Reversal
            // happens after this filter.
            if (floor.directoryName.equals("-20"))
                continue;

            output.add(floor.directoryName);
        }

        if (reverseFloorList)
            Collections.reverse(output);

        return output;
    }

    /**
     * Get list of floor index that this building contains.
     * If you set reverse option true, the list will be reverse.
     * Returns null if no map is loaded.
     *
     * @return List of floor index.
     */
    public List<Integer> getFloorNumberList() {
        List<Integer> output;
        if (locationManager == null || locationManager.initialFloorMap == null)
            return null;

        output = new ArrayList<>();
        for (FloorMapData floor : locationManager.initialFloorMap.floors) {
            if (floor.directoryName.equals("-20"))
                continue;

            output.add(floor.sortIndex);
        }

        if (reverseFloorList)
            Collections.reverse(output);

        return output;
    }

    /**
     * Get list of floor descriptions that this building contains.
     * If you set reverse option true, the list will be reverse.
     * Returns null if no map is loaded.
     *
     * @return List of floor descriptions.
     */
    public List<String> getFloorDescList() {
        List<String> output;
        if (locationManager == null || locationManager.initialFloorMap == null)
            return null;

        output = new ArrayList<>();
        for (FloorMapData floor : locationManager.initialFloorMap.floors) {
            if (floor.directoryName.equals("-20"))
                continue;

            output.add(floor.description);
        }

        if (reverseFloorList)
            Collections.reverse(output);

        return output;
    }

    /**
     * Get list of floor labels followed by their descriptions.
     * If you set reverse option true, the list will be reverse.
     * Returns null if no map is loaded.
     *
     * @return List of full floor names.
     */
    public List<String> getFloorEntireNameList() {
        List<String> output;
        if (locationManager == null || locationManager.initialFloorMap == null)
            return null;

        output = new ArrayList<>();
        for (FloorMapData floor : locationManager.initialFloorMap.floors) {
            if (floor.directoryName.equals("-20"))
                continue;

            // Each entry is formatFloorLabel(sortIndex), a space, then the description.
            output.add(FloorManager.formatFloorLabel(floor.sortIndex) + " " + floor.description);
        }

        if (reverseFloorList)
            Collections.reverse(output);

        return output;
    }

    private FloorMapData findFloorByName(String floorName) {
        if (locationManager == null || locationManager.initialFloorMap == null)
            return null;


        for (FloorMapData floor : locationManager.initialFloorMap.floors) {
            if (floor.directoryName.equals(floorName)) {
                return floor;
            }
        }
        return null;
    }

    private FloorMapData findFloorById(int sortIndex) {
        if (locationManager == null || locationManager.initialFloorMap == null)
            return null;


        for (FloorMapData floor : locationManager.initialFloorMap.floors) {
            if (floor.sortIndex == sortIndex) {
                return floor;
            }
        }
        return null;
    }

    /**
     * Set FloorName list 's order in reverse.
     *
     * @param reverse set true if want reverse.
     */
    public void setReverseFloorList(boolean reverse) {
        this.reverseFloorList = reverse;
    }


    public SAILSMapView.SAILSMapFormat getMapFormat(String floorName) {
        if (locationManager == null || locationManager.initialFloorMap == null)
            return SAILSMapView.SAILSMapFormat.VOID;


        FloorMapData desired = null;
        for (FloorMapData floor : locationManager.initialFloorMap.floors) {
            if (floor.directoryName.equals(floorName)) {
                desired = floor;
                break;
            }
        }
        if (desired == null) {
            return SAILSMapView.SAILSMapFormat.VOID;
        }
        // A vector map wins when a floor has both formats. VOID is returned for an unknown floor
        // or one with no map file.
        if (desired.vectorMapFile != null)
            return SAILSMapView.SAILSMapFormat.Vector;

        if (desired.jpgMapFile != null)
            return SAILSMapView.SAILSMapFormat.JPG;

        return SAILSMapView.SAILSMapFormat.VOID;
    }

    File getFloorVectorFile(String floorName) {
        if (locationManager == null || locationManager.initialFloorMap == null)
            return null;

        FloorMapData desired = null;
        for (FloorMapData floor : locationManager.initialFloorMap.floors) {
            if (floor.directoryName.equals(floorName)) {
                desired = floor;
                break;
            }
        }
        if (desired == null) {
            return null;
        }
        return desired.vectorMapFile;
    }

    File getFloorImageFile(String floorName) {
        if (locationManager == null || locationManager.initialFloorMap == null)
            return null;

        FloorMapData desired = null;
        for (FloorMapData floor : locationManager.initialFloorMap.floors) {
            if (floor.directoryName.equals(floorName)) {
                desired = floor;
                break;
            }
        }
        if (desired == null) {
            return null;
        }
        return desired.jpgMapFile;
    }

    public List<LocationRegion> findRegionByLabel(String label) {
        List<LocationRegion> regions = new ArrayList<>();
        for (FloorMapData floorMapData : locationManager.initialFloorMap.floors) {
            regions.addAll(floorMapData.findRegionsByLabel(label));
        }
        return regions;
    }

    public void setNoWalkAwayPushRepeatDuration(long duration) {
        SAILSLocationManager.pushIntervalMs = duration;
    }

    /**
     * Return user 's head direction.
     *
     * @return user 's head direction.
     */
    public double getUserHeading() {
        // The heading comes from the simulation value, the GPS-filtered heading, or the tracker's
        // targetHeading, in that order.
        if (checkMode(SAILS.SIMULATION))
            return simulationHeading;
        else if(gpsActive)
            return locationManager.orientationTracker.filter.trueHeading;
        else
            return locationManager.orientationTracker.targetHeading;

    }

    /**
     * Return map rotation status.
     * In navigation mode, the rotation follows the routing direction while the user heading stays close to it.
     * Therefore, this rotation value may differ from the real user heading value.
     *
     * @return map rotation degree
     */
    public double getMapViewRotation() {
        if (checkMode(SAILS.SIMULATION))
            return simulationHeading;

        // A lastCommand of Float.MAX_VALUE means no route direction is available yet. The user
        // heading is used in that case.
        if (mapView != null && mapView.getRoutingManager().isRoutingEnable() && locationManager.orientationTracker.lastCommand!=Float.MAX_VALUE) {
            // Map rotation uses hysteresis. It locks to the route direction once the heading is
            // within 25° of it (π/7.2 rad) and releases only beyond 50° (π/3.6 rad). Comparing
            // cosines handles wrap-around: heading 350° against command 10° is a 20° gap, and cos
            // 20° ≈ 0.94 > cos 25° ≈ 0.91, so it latches.
            if (!mapRotationLatched && Math.cos((locationManager.orientationTracker.filter.trueHeading - locationManager.orientationTracker.lastCommand) * Math.PI / 180.0)
                    > Math.cos(Math.PI / 7.2)) {
                mapRotationLatched = true;
                return locationManager.orientationTracker.lastCommand;//map should follow user in navigation mode.
            } else if (mapRotationLatched && Math.cos((locationManager.orientationTracker.filter.trueHeading - locationManager.orientationTracker.lastCommand) * Math.PI / 180.0)
                    > Math.cos(Math.PI / 3.6)) {
                return locationManager.orientationTracker.lastCommand;
            } else {
                // Releasing clears the latch, so the tighter 25° test must pass again before the
                // map follows the route.
                mapRotationLatched = false;
            }
        }

        return getUserHeading();
    }

    /**
     * Return map scale.
     *
     * @return map scale.
     */
    public double getMapScale() {
        return locationManager.distanceScale;
    }

    /**
     * Calculate direction from source position to destination position.
     *
     * @param src_x  source position 's longitude.
     * @param src_y  source position 's latitude.
     * @param dest_x destination position 's longitude.
     * @param dest_y destination position 's latitude.
     * @return the direction from src to dest.
     */
    public static double GetBearDegree(double src_x, double src_y, double dest_x, double dest_y) {
        // Bearing in degrees, clockwise from north. The longitude difference is scaled by
        // cos(latitude), so east-west steps shrink away from the equator. A point due north gives
        // 0, due east 90 and due west -90. Results lie in (-180, 180].
        return Math.toDegrees(Math.atan2((dest_x - src_x) * Math.cos(Math.toRadians(dest_y)), dest_y - src_y));
    }

    /**
     * Return wifi service is enbled or not.
     *
     * @return wifi service is enbled or not.
     */
    public boolean isWiFiTurnOn() {
        WifiManager wifiMgr = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        return wifiMgr.isWifiEnabled();
    }

    /**
     * Return Bluetooth service is enbled or not. For API 18 is requested.
     *
     * @return Bluetooth service is enbled or not.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean isBluetoothTurnOn() {
        BluetoothManager btMgr = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = btMgr.getAdapter();
        return adapter.isEnabled();
    }

    /**
     * Set whether Bluetooth should be forced on.
     *
     * @param flag force Bluetooth flag.
     */
    public void forceTurnOnBluetooth(boolean flag) {
        // Has no effect before bleSource exists.
        if (locationManager.bleSource != null) {
            locationManager.bleSource.retryEnable = flag;
        }
    }

    /**
     * Return Bluetooth available or not. For API 18 is requested.
     *
     * @return Bluetooth available or not.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean isBLEAvailable() {
        boolean result = false;
        if (locationManager.context.getPackageManager() != null) {
            result = locationManager.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }
        return result;
    }

    /**
     * Cancel the magnetic calibration and reset the orientation tracker.
     */
    public void forceCancelMagneticCalibration() {
        locationManager.recalibrateRequested = true;
        locationManager.calibrationStartTime = System.currentTimeMillis();
        locationManager.orientationTracker.reset();
    }

    public void setMagneticCalibrationCallback(NeedMagneticCalibrationCallback callback) {
        locationManager.calibrationCallback = callback;
    }

    /**
     * Runs on a new thread, so the callback is invoked on that thread rather than the caller's.
     */
    private void loadMapStream(InputStream inputStream, String mapCode, OnFinishCallback callback) {
        new Thread(new MapStreamInstaller(this, mapCode, inputStream, callback)).start();
    }

    private void loadMapFromRaw(int resId, String mapCode, OnFinishCallback callback) {
        InputStream inputStream = appContext.getResources().openRawResource(resId);
        loadMapStream(inputStream, mapCode, callback);

    }

    private void loadMapFile(File file, String mapCode, OnFinishCallback callback) {
        try {
            InputStream inputStream = new FileInputStream(file);
            loadMapStream(inputStream, mapCode, callback);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            callback.onFailed(e.getMessage());
        }
    }

    private void loadMapIfNewer(int resId, String mapCode, OnFinishCallback callback) {
        //check prefes
        SharedPreferences pref = appContext.getSharedPreferences("sails", Context.MODE_PRIVATE);
        String map_ver = pref.getString("map_ver", "");
        // No stored version means the bundled resource is loaded. Versions compare as floats, so
        // "1.10" reads as 1.1 and counts as older than "1.9".
        if (map_ver.length() == 0) {
            loadMapFromRaw(resId, mapCode, callback);
        } else {
            //need update
            Float current = Float.parseFloat(mapCode);
            Float previous = Float.parseFloat(map_ver);
            // A bundled version that is not newer keeps the copy already extracted under SAILSMap
            // in the files directory.
            if (current <= previous) {
                //load local map
                loadMapInBackground(callback);
            } else {
                //load new version
                loadMapFromRaw(resId, mapCode, callback);
            }
        }
    }

    private boolean isNewerMapVersion(String mapCode) {
        SharedPreferences pref = appContext.getSharedPreferences("sails", Context.MODE_PRIVATE);
        String map_ver = pref.getString("map_ver", "");
        //need update
        Float current = Float.parseFloat(mapCode);
        Float previous = Float.parseFloat(map_ver);
        return (current>previous);
    }

    private void loadMapInBackground(OnFinishCallback callback) {
        new Thread(new MapDirectoryInstaller(this, callback)).start();
    }

    private void unzipRawMap(int resId, boolean overwrite) {
        // mapReady stays false if extraction or install throws.
        mapReady = false;
        ZipInputStream inputStream = new ZipInputStream(appContext.getResources().openRawResource(resId));
        File targeDirectory = new File(appContext.getFilesDir(), "SAILSMap");
        ZipExtractor extractor = new ZipExtractor();
        try {
            extractor.unzipWithRoot(inputStream, targeDirectory, overwrite);
            installMapFiles(targeDirectory);
        } catch (Exception e) {
            e.printStackTrace();
            return;

        }
        mapReady = true;

    }

    static void unzipMapFile(File file, String mapCode) {
        // Each cloud map extracts into its own SAILSMap/<mapCode> path, overwriting existing
        // files. Failures are only printed.
        File targeDirectory = new File(appContext.getFilesDir(), "SAILSMap/" + mapCode);
        ZipInputStream zipInputStream;
        ZipExtractor extractor;

        try {
            zipInputStream = new ZipInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        extractor = new ZipExtractor();
        try {
            extractor.unzipWithRoot(zipInputStream, targeDirectory, true);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }


    }

    public void setGPSFloorLayer(String FloorName){
        if(FloorName==null) return;
        // Stores the name even when no floor matches. setGPSFloorLayerInternal only changes
        // defaultFloor.
        gpsFloorName = FloorName;
        for (FloorMapData floorMapData : locationManager.initialFloorMap.floors) {
            if(floorMapData.directoryName.equals(FloorName)) {
                locationManager.defaultFloor = floorMapData;
                return;
            }
        }
    }

    public void setGPSFloorLayerInternal(String FloorName){
        if(FloorName==null) return;
        for (FloorMapData floorMapData : locationManager.initialFloorMap.floors) {
            if(floorMapData.directoryName.equals(FloorName)) {
                locationManager.defaultFloor = floorMapData;
                return;
            }
        }
    }

    private void loadCachedMap(String mapCode, OnFinishCallback callback) {
        new Thread(new CachedMapInstaller(this, mapCode, callback)).start();
    }

    private static String readStreamAsText(InputStream inputStream) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        StringBuilder text = new StringBuilder();

        // readLine strips line endings, so every line, the last included, ends in "\n"; CRLF input
        // comes out as LF. The platform default charset is used.
        while ((line = br.readLine()) != null) {
            text.append(line).append("\n");
        }
        br.close();
        return text.toString();
    }

    private static String readFileAsText(File file) {
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            String text = readStreamAsText(fileInputStream);
            fileInputStream.close();
            return text;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any read failure returns "", the same result as an empty file.
        return "";
    }

    /**
     * Overwrites the file and returns false on any write failure.
     */
    static boolean writeTextToFile(String text, File file) {
        FileWriter fw = null;
        try {
            fw = new FileWriter(file);
            fw.write(text);
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    public void loadCloudBuilding(String token, String mapCode, OnFinishCallback callback) {
        clearFloorDetermineData();
        clearBaseMapView();

        // Offline, the cached copy is loaded and the token is not used.
        if (!isNetworkConnected()) {
            loadCachedMap(mapCode, callback);
            return;
        }

        SharedPreferences pref = appContext.getSharedPreferences(cloudPrefsName, Context.MODE_PRIVATE);
        cloudLoader.setToken(token);
        boolean cached = pref.getBoolean(mapCode, false);
        // A map already marked cached in the cloud prefs gets 5000/5000 timeouts for the info
        // request.
        if (cached) {
            cloudLoader.setTimeouts(5000, 5000);
        }
        cloudLoader.requestMapInfo(mapCode, new MapChecker(this, mapCode, callback, pref, cached));
    }

    public boolean hasCached(String mapCode) {
        try {
            return new File(appContext.getFilesDir(), "SAILSMap/" + mapCode).exists();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void refreshCloudBuilding(String mapCode, OnFinishCallback callback) {
        new Thread(new CheckUpdate(this, mapCode, callback)).start();
    }

    public void clearFloorDetermineData()
    {
        BeaconPositioner.resetCache(this);
    }
    public void cancelLoadingBuilding()
    {
        cloudLoader.cancelled=true;
    }

    public void loadCloudBuilding(String token, String mapCode,@NonNull OnLoadStatusCallback loadStatusCallback)
    {
        Thread loader = new Thread(new OnLoadStatusCallbackRunner(this, mapCode, loadStatusCallback, token));
        // The loader thread runs at maximum priority.
        loader.setPriority(Thread.MAX_PRIORITY);
        loader.start();
    }


    final void clearBaseMapView() {
        if (mapView != null) {
            mapView.clearBaseMap();
        }
    }

    /**
     * Set a callback for when a BLE scan fails.
     *
     * @param callback BLEScanFailCallback that handles some scenarios.
     */
    public void setBLEScanFailCallback(BLEScanFailCallback callback) {
        this.locationManager.scanFailCallback = callback;
    }

    /**
     * Returns false without bleSource. Otherwise a running engine is stopped before the reset.
     */
    public boolean resetBLEProcedure(@NonNull OnResetFinishCallback callback)
    {
        if(locationManager.bleSource==null) return false;

        if(isLocationEngineStarted())
        {
            stopLocatingEngine();
        }
        return locationManager.bleSource.resetBluetooth(callback);
    }

    @Deprecated
    public void setStepLengthFactor(double factor) {
        locationManager.triPositioner.gainFactor = factor;
    }

    void installMapFiles(File mapDirectory) throws IOException, XmlPullParserException {
        // mapReady is false for the whole install. It turns true only after the region lists are
        // rebuilt.
        mapReady = false;
        locationManager.loadFloorIndex(mapDirectory);

        locationManager.loadBeaconList(mapDirectory);

        if(checkMode(SAILS.WITH_GPS))
        {
            // Floors were just reloaded, so the stored speedFactor is applied to the new
            // FloorMapData objects.
            setSpeedFactor(speedFactor);
        }

        locationManager.initialFloorMap.wifiAps.clear();
        locationManager.initialFloorMap.beacons.clear();
        for (FloorMapData data : locationManager.initialFloorMap.floors) {
            for (ApKey apKey:
                 data.wifiAps) {
                //merge ap key
                int idx = Collections.binarySearch(locationManager.initialFloorMap.wifiAps, apKey);
                if (idx < 0) {
                    locationManager.initialFloorMap.wifiAps.add(-idx - 1, apKey);
                }
                if (idx >= 0) {
                    if (locationManager.initialFloorMap.wifiAps.get(idx).rssi < apKey.rssi) {
                        locationManager.initialFloorMap.wifiAps.remove(idx);
                        locationManager.initialFloorMap.wifiAps.add(idx, apKey);
                    }
                }
            }
        }

        for (FloorMapData data : locationManager.initialFloorMap.floors) {
            for (Beacon beacon:
                 data.beacons) {
                //merge beacon
                int idx = Collections.binarySearch(locationManager.initialFloorMap.beacons, beacon, new Beacon.BeaconComparator());
                if (idx < 0) {
                    locationManager.initialFloorMap.beacons.add(-idx - 1, beacon);
                }
                if (idx >= 0) {
                    if (locationManager.initialFloorMap.beacons.get(idx).rssi < beacon.rssi) {
                        locationManager.initialFloorMap.beacons.remove(idx);
                        locationManager.initialFloorMap.beacons.add(idx, beacon);
                    }
                }
            }
        }

        // The first floor becomes currentFloor. An empty floor list leaves currentFloor as it was.
        if (!locationManager.initialFloorMap.floors.isEmpty()) {
            locationManager.initialFloorMap.currentFloor = locationManager.initialFloorMap.floors.get(0);
        }

        locationManager.applyActiveFloorSet();

        rebuildRegionLists();

        mapReady = true;
    }

    public void setEnvironmentIsHighBeaconDensity(boolean flag) {
        // Passing false changes nothing; earlier values stay.
        if (flag) {
            FingerprintLocator.lowFusion = 3;
            FingerprintLocator.defaultFusion = 40;
            if(checkMode(WITHOUT_FOLLOW_HEADING))
            {
                PositionEstimator.setMotionNoise(2);
                FingerprintLocator.resetLimit = 5;
                FingerprintLocator.largeRadius = 25;
                FingerprintLocator.smallRadius = 30;
                FingerprintLocator.stableLimit = 5;
                FingerprintLocator.lowFusion = 3;
                FingerprintLocator.defaultFusion = 40;
            }
            else {
                PositionEstimator.setMotionNoise(10);
                PositionEstimator.setStepNoise(1.5);
            }
        }
    }

    public void startLocatingEngine() {
        locatingTimer.start(10);
        gpsStableCount=0;
        // Simulation skips every radio check and all GPS setup.
        if(checkMode(SAILS.SIMULATION)){
            locationManager.startLocating();
            locationManager.waitingForFix = true; //init starting point LATER.
            if (mapView != null) {
                mapView.startRefresh();
            }
            return;
        }
        // Any Wi-Fi mode switches Wi-Fi on if it is off.
        if (checkMode(WIFI_GFP_IMU) || checkMode(WIFI_GFP) || checkMode(WIFI_GFP_IMU_FALLBACK)
                || checkMode(WIFI_IMU)) {
            if (!isWiFiTurnOn()) {
                WifiManager wifiMgr = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
                wifiMgr.setWifiEnabled(true);
            }
        }

        if (checkMode(BLE_ADVERTISING)
                || checkMode(SAILS.BLE_GFP_IMU) || checkMode(SAILS.BLE_IMU) || checkMode(BLE_GFP)
                || checkMode(BLE_ONLY)) {
            // BLE modes need API 18 and BLE hardware. Missing either shows a toast and returns
            // without starting locating.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Toast.makeText(appContext, "Android Version < 4.3", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!isBLEAvailable()) {
                Toast.makeText(appContext, "No Bluetooth 4.0", Toast.LENGTH_SHORT).show();
                return;
            }

            // With Bluetooth off, the start is abandoned only when a disable callback is set.
            // Without one, starting continues.
            if (!isBluetoothTurnOn() && btDisableCallback!=null){
                locationManager.bleSource.retryEnable = false;
                btDisableCallback.onAlert();
                return;
            }
        }


        if(checkMode(SAILS.WITH_GPS) )
        {
            if(gpsLocation==null) {
                gpsLocation = new GPSLocation(appContext);
                locationManager.gpsLocation = gpsLocation;
            }
        }

        // Patrol results from an earlier run are discarded on every start.
        locationManager.bleSource.pushList.clear();

        locationManager.startLocating();
        // waitingForFix is raised after startLocating, which holds back sensor playback until a
        // position fix.
        locationManager.waitingForFix = true; //init starting point LATER.
        if (mapView != null) {
            mapView.startRefresh();
        }
    }

    private void rebuildRegionLists()
    {
        //clear
        locationManager.buildingRegions.clear();
        locationManager.floorRegions.clear();
        locationManager.zoneRegions.clear();
        locationManager.boundaryRegions.clear();
        locationManager.parkingRegions.clear();

        // Sorts regions by type: "lock" and "lock_gps" go to buildingRegions (lock_gps is also
        // marked lockGps), "plaza" to floorRegions, "boundary" to boundaryRegions, "freedom" to
        // zoneRegions and "parking" to parkingRegions. Other or null types are left out.
        for(FloorMapData floor : locationManager.initialFloorMap.floors){
            for (int j = 0; j < floor.regions.size(); j++) {
                LocationRegion region = floor.regions.get(j);
                if (region.type != null && region.type.equals("lock")) {
                    locationManager.buildingRegions.add(region);
                } else if(region.type != null && (region.type.equals("lock_gps")) ){
                    region.lockGps = true;
                    locationManager.buildingRegions.add(region);
                } else if (region.type != null && region.type.equals("plaza")) {
                    locationManager.floorRegions.add(region);
                } else if (region.type != null && region.type.equals("boundary")) {
                    locationManager.boundaryRegions.add(region);
                } else if(region.type != null && region.type.equals("freedom") ) {
                    locationManager.zoneRegions.add(region);
                } else if(region.type != null && region.type.equals("parking") ) {
                    locationManager.parkingRegions.add(region);
                }
            }


        }
    }

    /**
     * Return the first boundary region with a non-empty label that contains the given point.
     */
    public LocationRegion getInBuildingName(double currentX, double currentY) {

        for (int i=0; i<locationManager.boundaryRegions.size(); i++) {
            LocationRegion boundaryRegion = locationManager.boundaryRegions.get(i);

            // Boundary regions without a label, or with an empty one, never match.
            if ( boundaryRegion.isInRegion(currentX, currentY) && boundaryRegion.label!=null && (boundaryRegion.label.length()!=0) ) {
                return boundaryRegion;
            }
        }
        return null;
    }

    /**
     * Return the parking region on the given floor that contains the given point.
     */
    public LocationRegion isInParkingArea(double currentX, double currentY, String currentFloor) {

        if(locationManager.parkingRegions.size() == 0) return null;

        for(int i=0; i<locationManager.parkingRegions.size(); i++) {
            LocationRegion parkingRegion = locationManager.parkingRegions.get(i);
            if ( parkingRegion.isInRegion(currentX, currentY) && (parkingRegion.floor.directoryName).equals(currentFloor) ) {
                return parkingRegion;
            }
        }

        return null;
    }




    /**
     * Return which building region in the map your are now.
     * If your location is not in any building region,
     * null will be returned.
     *
     * @return location region that your are now in
     */
    public LocationRegion getCurrentInBuildingName() {
        if(!isLocationFix()) return null;


        return getInBuildingName(getLongitude(), getLatitude());
    }

    /**
     * Stop location engine.
     * Note: You must execute this method to release resource when you finish your process.
     */
    public void stopLocatingEngine() {
        locatingTimer.stop();

        if (mapView != null) {
            mapView.stopRefresh();
        }

        locationManager.stopLocating();
        if(checkMode(WITH_GPS) )
        {
            if(gpsLocation!=null)
            {
                gpsLocation.stopLocationUpdates();
                gpsLocation=null;
                locationManager.gpsLocation=null;
                gpsActive=false;
                locationManager.useFallbackFloor = false;
            }
        }

    }

    /**
     * Get the status of the location engine
     *
     * @return com.fenrovia.engine is started or not.
     */
    public boolean isLocationEngineStarted() {
        return locationManager.started;
    }

    public boolean isUseGPS(){
        return gpsActive;
    }

    /**
     * Set user location in the path finding demo
     *
     * @param longitude user 's longitude
     */
    public void setSimulationLongitude(double longitude) {
        simulationLongitude = longitude;
    }

    /**
     * Set user location in the path finding demo
     *
     * @param latitude user 's latitude
     */
    public void setSimulationLatitude(double latitude) {
        simulationLatitude = latitude;
    }

    /**
     * Set user heading in the path finding demo
     *
     * @param heading user 's head direction
     */
    public void setSimulationUserHeading(double heading) {
        this.simulationHeading = heading;
    }

    /**
     * Set simulation floor name , so that user will be on that particular floor
     *
     * @param floorName particular floor name
     */
    public void setSimulationFloor(String floorName) {
        FloorMapData prevFloor = BeaconPositioner.fallbackFloor;
        for (FloorMapData floor : locationManager.initialFloorMap.floors) {
            if (floor.directoryName.equals(floorName)) {
                BeaconPositioner.fallbackFloor = floor;
                locationManager.activeFloor = floor;
                break;
            }
        }
        if(!checkMode(SAILS.SIMULATION)) return;
        if (prevFloor != null && prevFloor != BeaconPositioner.fallbackFloor) {
            // The listener fires only in simulation, and only when the floor changes from a
            // non-null previous one. The floors themselves are set in every mode.
            if (locationManager.floorChangeListener != null) {
                locationManager.floorChangeListener.onFloorChanged(locationManager.activeFloor.directoryName);
            }
        }
    }

    /**
     * Get current latitude value of user
     *
     * @return latitude
     */
    public double getLatitude() {
        // GPS coordinates are returned only while GPS is active, the compass is not ready and the
        // indoor position is not valid. Otherwise the location manager's estimate is used.
        if (checkMode(SIMULATION)) {
            return simulationLatitude;
        }
        else if(gpsActive && locationManager.compassReady==false  && !locationManager.positionValid)
        {
              return gpsLocation.getLatitude();
        }
        return locationManager.getCurrentY();

    }

    /**
     * Get current longitude value of user
     *
     * @return longitude
     */
    public double getLongitude() {
        if (checkMode(SIMULATION))  return simulationLongitude;

        // Only this getter refreshes the GPS state. Callers that read longitude before latitude,
        // as the ones here do, get both values from the same source.
        updateGpsState();
        if(gpsActive  && locationManager.compassReady==false && !locationManager.positionValid)
        {
            return gpsLocation.getLongitude();
        }

        return locationManager.getCurrentX();
    }

    /**
     * Get the longitude value of user and bind to the path when enable path lock. This function should be used in realtime drawing position.
     * @return longitude
     */
    public double getProcessLongitude(){
        if (mapView == null) return getLongitude();

        // While routing from MY_LOCATION with lock path on, the snapped position is drawn, and
        // zero means none yet. Otherwise, unless floorLocked is set, the user is drawn on the
        // first path node once less than 3 remain on this floor.
        if (mapView.getRoutingManager().lockPathEnabled && mapView.getRoutingManager().isRoutingEnable() && mapView.getRoutingManager().startRegion == PathRoutingManager.MY_LOCATION){
            if(snappedLongitude == 0) return getLongitude();
            return snappedLongitude;
        }
        // pathSnapped is maintained only here, so it reflects the most recent longitude read.
        pathSnapped=false;

        if (locationManager.floorLocked) return getLongitude();

        // Snapping needs at least two path nodes.
        if (mapView.getRoutingManager().getCurrentFloorRemainingDistance() < 3 && mapView.getRoutingManager().getCurrentAllPathNodes() != null && mapView.getRoutingManager().getCurrentAllPathNodes().size() > 1) {
            pathSnapped = true;
            return mapView.getRoutingManager().getCurrentAllPathNodes().get(0).longitude;
        }

        return getLongitude();
    }
    /**
     * Get the latitude value of user and bind to the path when enable path lock. This function should be used in realtime drawing position.
     * @return latitude
     */
    public double getProcessLatitude(){
        if (mapView == null) return getLatitude();

        if (mapView.getRoutingManager().lockPathEnabled && mapView.getRoutingManager().isRoutingEnable() && mapView.getRoutingManager().startRegion == PathRoutingManager.MY_LOCATION){
            if(snappedLatitude == 0) return getLatitude();

            return snappedLatitude;
        }

        if (locationManager.floorLocked) return getLatitude();
        if (mapView.getRoutingManager().getCurrentFloorRemainingDistance() < 3 && mapView.getRoutingManager().getCurrentAllPathNodes() != null && mapView.getRoutingManager().getCurrentAllPathNodes().size() > 1) {
            return mapView.getRoutingManager().getCurrentAllPathNodes().get(0).latitude;
        }
        return getLatitude();
    }

    /**
     * To decide a location whether GPS or not.
     */
    private void updateGpsState() {
        if (!checkMode(WITH_GPS))
            return;
        if(gpsLocation==null) {
            gpsLocation = new GPSLocation(appContext);
            locationManager.gpsLocation = gpsLocation;
        }
        // This runs on every call, before the throttle. While GPS drives and the compass is ready,
        // the position filter is pinned to the latest GPS coordinates.
        if(locationManager.compassReady && gpsActive==true)
        {
            locationManager.positionFilter.setPosition(locationManager.gpsLocation.getLatitude(), locationManager.gpsLocation.getLongitude());
        }



        // The code below runs at most once per 500 ms, which also paces gpsStableCount. More than
        // 30 consecutive good checks therefore take at least about 15 s, and more than 3 take at
        // least about 1.5 s.
        if (System.currentTimeMillis() - lastUpdateTime < 500) return;
        lastUpdateTime = System.currentTimeMillis();


        if (checkMode(BLE_GFP_IMU) || checkMode(BLE_IMU)){
            if (checkMode(WITH_GPS)){
                if (BeaconPositioner.isBuildingMode() && !gpsActive){
                    gpsLocation.startHighFrequency();

                    if (locationManager.compassReady) {
                        // A GPS reading counts only when accuracy is within 5 with a ready
                        // compass, or within 20 without one. Any worse or unavailable reading
                        // resets the count to zero, so the streak must be unbroken.
                        if (gpsLocation.isAvaliable() && gpsLocation.getAccuracy() <= 5)
                            gpsStableCount++;
                        else
                            gpsStableCount = 0;
                    } else {
                        if (gpsLocation.isAvaliable() && gpsLocation.getAccuracy() <= 20) {
                            gpsStableCount++;
                        } else {
                            gpsStableCount = 0;
                        }
                    }

                    boolean switchToGps = false;

                    if (locationManager.compassReady) {
                        // getLatitude is used here because only getLongitude calls back into
                        // updateGpsState. A NaN indoor latitude switches to GPS at once, without
                        // waiting for the streak.
                        if (gpsStableCount > 30 || Double.isNaN(getLatitude())) {
                            switchToGps = true;
                        }
                    } else {
                        if (gpsStableCount > 3 || Double.isNaN(getLatitude())) {
                            switchToGps = true;
                        }
                    }

                    if (switchToGps) {
                        gpsActive = true;
                        locationManager.useFallbackFloor = true;
                        locationManager.positionFilter.clearSampleCoordinates();
                    }
                } else if (!BeaconPositioner.isBuildingMode()){
                    gpsStableCount =0 ;
                    gpsLocation.stopLocationUpdates();
                    if (gpsActive) {
                        recalculatePosition();
                        gpsActive = false;
                        locationManager.useFallbackFloor = false;
                        locationManager.positionFilter.clearSampleCoordinates();
                    }
                }
            }
        }
    }

    /**
     * Recalculate position after turn off beacon scanning mode
     */
    public void recalculatePosition() {
        // Only the orientation tracker is reset.
        locationManager.orientationTracker.reset();
    }

    /**
     * Return 0.01 when accuracy is not require.
     *
     * @return the accuracy(meters) of user's position
     */
    public double getAccuracy() {
        // 0.01 is returned whenever accuracy display is off or in simulation.
        if(!showAccuracy)
            return 0.01;
        if (checkMode(SIMULATION))
            return 0.01;

        if(gpsActive && gpsLocation!=null)
            return gpsLocation.getAccuracy();

        return locationManager.positionFilter.getUncertainty();
    }

    /**
     * Return compass is available or not.
     *
     * @return compass is abailable or not..
     */
    public boolean isHeadingAvailable() {
        if (checkMode(SIMULATION) ) return true;

        if (locationManager.hasMagnetometer)
            return true;
        else
            return false;
    }

    /**
     * Return current floor name. Don't show it directly.
     * The floor name is from your up-to-date environment map building process.
     * Therefore, you should change into a more user-friendly format.
     *
     * @return the floor name
     */
    public String getFloor() {
        // The floor source depends on the mode group. Wi-Fi flags are checked before BLE flags, so
        // with both set the Wi-Fi result wins. An empty string means the floor is unknown.
        if(checkMode(SIMULATION) && BeaconPositioner.fallbackFloor != null)
            return BeaconPositioner.fallbackFloor.directoryName;

        if (locationManager.hasModeFlag(WIFI_GFP_IMU_FALLBACK) || locationManager.hasModeFlag(WIFI_IMU)
                || locationManager.hasModeFlag(WIFI_GFP_IMU)|| locationManager.hasModeFlag(WIFI_GFP)) {
            if (locationManager.getFloorResult() == null) return "";

            if (locationManager.getFloorResult().found && locationManager.getFloorResult().floor != null)
                return locationManager.getFloorResult().floor.directoryName;
            else
                return "";
        } else if (locationManager.hasModeFlag(BLE_ADVERTISING) || locationManager.hasModeFlag(BLE_GFP_IMU)
                || locationManager.hasModeFlag(BLE_IMU)  || locationManager.hasModeFlag(BLE_GFP)
                ||locationManager.hasModeFlag(BLE_ONLY)) {


            // While GPS drives in BLE modes, the layer chosen by setGPSFloorLayer is reported.
            if(gpsActive && gpsLocation!=null && gpsLocation.isAvaliable() && locationManager.defaultFloor!=null)
                return locationManager.defaultFloor.directoryName;


            if(locationManager.getBeaconFloorResult()==null) return "";
            if( locationManager.getBeaconFloorResult().found && locationManager.getBeaconFloorResult().floor != null)
                return locationManager.getBeaconFloorResult().floor.directoryName;
            else
                return "";
        }

        return "";
    }

    /**
     * Return floor number. Comparing to getFloor() , it is more formatted 'int' type of data.
     *
     * @return floor number.
     */
    public int getFloorNumber() {
        // Integer.MAX_VALUE means the floor is unknown.
        if (checkMode(SIMULATION)) {
            if(BeaconPositioner.fallbackFloor != null) {
                return BeaconPositioner.fallbackFloor.sortIndex;
            } else {
                return Integer.MAX_VALUE;
            }
        }
        if (locationManager.hasModeFlag(WIFI_GFP_IMU_FALLBACK) || locationManager.hasModeFlag(WIFI_IMU)
                || locationManager.hasModeFlag(WIFI_GFP_IMU)|| locationManager.hasModeFlag(WIFI_GFP)) {
            if (locationManager.getFloorResult() == null) return Integer.MAX_VALUE;

            if(locationManager.getFloorResult().found && locationManager.getFloorResult().floor != null){
                return locationManager.getFloorResult().floor.sortIndex;
            } else {
                return Integer.MAX_VALUE;
            }
        } else if (locationManager.hasModeFlag(BLE_ADVERTISING) || locationManager.hasModeFlag(BLE_GFP_IMU)
                || locationManager.hasModeFlag(BLE_IMU)  || locationManager.hasModeFlag(BLE_GFP)
                ||locationManager.hasModeFlag(BLE_ONLY)) {


            if(gpsActive && gpsLocation!=null && gpsLocation.isAvaliable() && locationManager.defaultFloor!=null)
                return locationManager.defaultFloor.sortIndex;


            if(locationManager.getBeaconFloorResult()==null) return Integer.MAX_VALUE;
            if(locationManager.getBeaconFloorResult().found && locationManager.getBeaconFloorResult().floor != null){
                return locationManager.getBeaconFloorResult().floor.sortIndex;
            } else {
                return Integer.MAX_VALUE;
            }
        }

        return Integer.MAX_VALUE;
    }

    public String getFloorEntireName(String floorName) {
        // In simulation the argument is ignored whenever a fallback floor exists.
        if (checkMode(SIMULATION)) {
            if(BeaconPositioner.fallbackFloor != null)
                return FloorManager.formatFloorLabel(BeaconPositioner.fallbackFloor.sortIndex) + " " +
                        BeaconPositioner.fallbackFloor.description;
        }
        FloorMapData desired;
        desired = findFloorByName(floorName);
        if (desired != null) {
            return FloorManager.formatFloorLabel(desired.sortIndex) + " " + desired.description;
        }

        return null;
    }

    public String getFloorDescription(String floorName) {
        if (checkMode(SIMULATION)) {
            if(BeaconPositioner.fallbackFloor != null)
                return BeaconPositioner.fallbackFloor.description;
        }
        FloorMapData desired;
        desired = findFloorByName(floorName);
        if (desired != null) {
            return desired.description;
        }

        return null;
    }



    /**
     * Return this device has gyroscope sensor or not.
     *
     * @return this device has gyroscope sensor or not.
     */
    public boolean hasGyro() {
        SensorManager sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);

        boolean gyroAvailable = false;
        for (Sensor s : sensors) {
            if (s.getType() == Sensor.TYPE_GYROSCOPE) {
                gyroAvailable = true;
                break;
            }
        }
        return gyroAvailable;
    }

    final boolean isNetworkConnected() {
        if (appContext == null) return false;

        ConnectivityManager conMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // A network that is still connecting counts as connected.
        if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
            return false;
        }

        return true;
    }

    /**
     * Get list of location region types of the given floor.
     *
     * @return List of location area types.
     */
    public List<String> getLocationRegionTypeList(String floorName) {
        FloorMapData desired;
        desired = findFloorByName(floorName);
        if (desired != null) {
            return desired.regionTypes;
        }
        return null;
    }

    /**
     * Get location regions of the given floor
     *
     * @return List of location regions
     */
    public List<LocationRegion> getLocationRegionList(String floorName) {
        FloorMapData desired;
        desired = findFloorByName(floorName);
        if (desired != null) {
            return desired.regions;
        }
        return null;
    }

    /**
     * Provide location region string UUID and return the region that your desired.
     *
     * @param uuid the region UUID specified by you
     * @return LocationRegion the region that met UUID
     */
    public LocationRegion getLocationRegionByUUID(String uuid) {
        return locationManager.initialFloorMap.regionsByName.get(uuid);
    }

    public List<LocationRegion> getFilteredLocationRegionList(String floorName, String type, String subtype) {

        if (type == null)
            return null;

        FloorMapData desired;
        desired = findFloorByName(floorName);

        List<LocationRegion> out = new ArrayList<LocationRegion>();
        if (desired != null) {
            if (type.equals("facility")) {
                if (subtype == null) {
                    // With no subtype, the floor's own list is returned, so changes to it change
                    // the floor's data. An unknown type or floor returns null.
                    return desired.facilityRegions;
                }

                for (int i = 0; i < desired.facilityRegions.size(); i++) {
                    LocationRegion r = desired.facilityRegions.get(i);
                    if (r.subtype != null && r.subtype.equals(subtype)) {
                        out.add(r);
                    }
                }
                return out;
            } else if (type.equals("building")) {
                if (subtype == null) {
                    return desired.buildingRegions;
                }

                for (int i = 0; i < desired.buildingRegions.size(); i++) {
                    LocationRegion r = desired.buildingRegions.get(i);
                    if (r.subtype != null && r.subtype.equals(subtype)) {
                        out.add(r);
                    }
                }
                return out;
            } else if (type.equals("store")) {
                if (subtype == null) {
                    return desired.storeRegions;
                }

                for (int i = 0; i < desired.storeRegions.size(); i++) {
                    LocationRegion r = desired.storeRegions.get(i);
                    if (r.subtype != null && r.subtype.equals(subtype)) {
                        out.add(r);
                    }
                }
                return out;
            } else if (type.equals("gateway")) {
                if (subtype == null) {
                    return desired.gatewayRegions;
                }

                for (int i = 0; i < desired.gatewayRegions.size(); i++) {
                    LocationRegion r = desired.gatewayRegions.get(i);
                    if (r.subtype != null && r.subtype.equals(subtype)) {
                        out.add(r);
                    }
                }
                return out;
            } else if (type.equals("transfer")) {
                if (subtype == null) {
                    return desired.transferRegions;
                }

                for (int i = 0; i < desired.transferRegions.size(); i++) {
                    LocationRegion r = desired.transferRegions.get(i);
                    if (r.subtype != null && r.subtype.equals(subtype)) {
                        out.add(r);
                    }
                }
                return out;
            }
        } else {
            return null;
        }

        return null;
    }

    /**
     * To check point is in the specified LocationRegion or not
     *
     * @param region assigned location region
     * @return boolean
     */
    public boolean amIHere(LocationRegion region) {
        return region.isInRegion(getLongitude(), getLatitude());
    }

    /**
     * Set a OnBLEScanListener that is called back with BLE scan results.
     *
     * @param onBLEScanCallback scan callback
     */
    public void setOnBLEScanListener(OnBLEScanCallback onBLEScanCallback) {
        this.locationManager.bleSource.setBleScanCallback(onBLEScanCallback);
    }

    /**
     * Set a OnLocationChangeEventListener that the SDK can pass location event through callback.
     *
     * @param onLocationChangeEventListener a implementation of OnLocationChangeEventListener
     */
    public void setOnLocationChangeEventListener(OnLocationChangeEventListener onLocationChangeEventListener) {
        this.locationManager.locationListener = onLocationChangeEventListener;
    }

    /**
     * Set a OnBTLEPushListener that call back for BTLE push events.
     *
     * @param onBTLEPushEventListener push listener
     */
    public void setOnBTLEPushEventListener(OnBTLEPushEventListener onBTLEPushEventListener) {
        this.locationManager.pushListener = onBTLEPushEventListener;
    }

    /**
     * Set a OnFloorChangeListener that call back when user 's floor changes.
     *
     * @param onFloorChangeListener floor change listener
     */
    public void setOnFloorChangeListener(OnFloorChangeListener onFloorChangeListener) {
        this.locationManager.floorChangeListener = onFloorChangeListener;
    }

    /**
     * Check if user is in the building.
     *
     * @return boolean inThisBuilding
     */
    public boolean isInThisBuilding() {
        if (checkMode(SIMULATION)) return true;

        boolean nearByLock = false;

        // Uses the same mode grouping as getFloor. Being in the building means the floor result
        // was found.
        if (locationManager.hasModeFlag(WIFI_GFP_IMU_FALLBACK) || locationManager.hasModeFlag(WIFI_IMU)
                || locationManager.hasModeFlag(WIFI_GFP_IMU) || locationManager.hasModeFlag(WIFI_GFP)) {
            if (locationManager.getFloorResult() == null) return false;

            if (locationManager.getFloorResult().found)
                nearByLock = true;
        } else if (locationManager.hasModeFlag(BLE_ADVERTISING) || locationManager.hasModeFlag(BLE_GFP_IMU)
                || locationManager.hasModeFlag(BLE_IMU)  || locationManager.hasModeFlag(BLE_GFP)
                ||locationManager.hasModeFlag(BLE_ONLY)) {


            if (locationManager.getBeaconFloorResult() == null) {
                return false;
            }

            if (locationManager.getBeaconFloorResult().found)
                nearByLock = true;
        }
        return nearByLock;
    }

    /**
     * Check if location service works.
     *
     * @return location service works or not,
     */
    public boolean isLocationFix() {
        if (checkMode(SIMULATION)) return true;
        if(getFloor()==null) return false;
        if (Double.isNaN(getLongitude()) || Double.isNaN(getLatitude()))
            return false;
        // With GPS active, a position fix needs only non-NaN coordinates. Otherwise it also needs
        // a non-empty floor name.
        if(gpsActive)  return true;

        if (!getFloor().equals("")) {

            return true;
        }else {
            return false;
        }
    }

    /**
     * Set up initialization work for the BLE location engine.
     *
     * @param delayMs                     the millisecond you allow SDK to collect BLE signal.
     * @param onBLEPositionInitializeCallback initialization callback.
     */
    public void setOnBLEPositionInitialzeCallback(long delayMs, OnBLEPositionInitializeCallback onBLEPositionInitializeCallback) {
        // startDelayMs is how long the engine collects BLE signal before initialization.
        this.locationManager.waitingForFix = true;
        this.locationManager.startDelayMs = delayMs;
        this.locationManager.initializeCallback = onBLEPositionInitializeCallback;
    }

    public void setOnBTDisableAlertCallback(OnBTDisableAlertCallback onBTDisableAlertCallback) {
        this.btDisableCallback = onBTDisableAlertCallback;
    }

    /**
     * Set the default inclination angle of the device.
     *
     * @param defaultIMUPitch decide the range of inclination angle can be recognized as holding position.
     */
    public void setMagneticDefaultInclinationAngle(float defaultIMUPitch) {
        AutopilotController.rollOffset = defaultIMUPitch;
    }

    /**
     * Return whether the magnetometer is interfered. Always false while the engine is stopped.
     *
     * @return the magnetometer event is under deviating or not.
     */
    public boolean isMagneticInterfered() {
        // Always false while the engine is stopped.
        if (isLocationEngineStarted())
            return locationManager.orientationTracker.isDeviating();
        else
            return false;
    }

    /**
     * Return a list of beacon information.
     * Including lon, lat, floor and mac address.
     *
     * @return a list of beacon information.
     */
    public List<HashMap<String, Object>> getBLEBeaconList() {
        List<HashMap<String, Object>> out = new ArrayList<>();

        if (locationManager.initialFloorMap == null) return out;

        // Each entry has the keys "lon", "lat", "floor" and "mac".
        for (Beacon beacon : locationManager.initialFloorMap.bleBeacons) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("lon", beacon.longitude);
            item.put("lat", beacon.latitude);
            item.put("floor", beacon.getFloorName());
            item.put("mac", beacon.mac);
            out.add(item);
        }

        return out;
    }

    /**
     * Get the collection of patrolled beacons
     *
     * @return a list of beacons and its information
     */
    public List<HashMap<String, Object>> getBeaconPatrollingList() {
        List<HashMap<String, Object>> out = new ArrayList<>();
        if(locationManager.bleSource==null) return out;
        if(locationManager.bleSource.pushList==null) return out;
        // Iterates over a copy, so changes to pushList during the loop don't affect it.
        // Battery is added only for iBeacon records.
        List<Beacon> patrollingList = new ArrayList<>(locationManager.bleSource.pushList);

        for (Beacon beacon : patrollingList) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("mac", beacon.mac);
            if (beacon.isIbeacon()) {
                item.put("battery", ((Beacon.BeaconRecord) beacon.identity).level);
            }
            out.add(item);
        }

        return out;
    }

    public void clearBeaconPatrollingList(){
        locationManager.bleSource.pushList.clear();
    }

    /**
     * Return fingerprint line info of every floor
     *
     * @return a collection of fingerprint line info.
     */
    public List<HashMap<String, Object>> getFingerPrintLists() {
        List<HashMap<String, Object>> out = new ArrayList<>();
        List<LocationEstimator> way;

        if (locationManager.initialFloorMap == null) return out;

        for (FloorMapData floorMapData : locationManager.initialFloorMap.floors) {
            for (int i = 0; i < floorMapData.fingerprintWays.size(); i++) {
                way = floorMapData.fingerprintWays.get(i);
                HashMap<String, Object> item = new HashMap<>();
                // Each fingerprint way needs at least one point.
                // A fingerprint point keeps its longitude in latitude and its latitude in longitude
                // (readWays passes lon first).
                item.put("start_lon", way.get(0).latitude);
                item.put("start_lat", way.get(0).longitude);
                item.put("end_lon", way.get(way.size() - 1).latitude);
                item.put("end_lat", way.get(way.size() - 1).longitude);
                item.put("floor", floorMapData.directoryName);
                out.add(item);
            }
        }
        return out;
    }

    private void loadFloorFingerprint(final int floorIndex, final OnFinishCallback callback) {
        try {
            locationManager.initialFloorMap.floors.get(floorIndex).loadFingerprints(new FingerprintLoadHandler(this, floorIndex, callback));
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailed("load floor failed");
        }
    }

    /**
     * Load the RSS fingerprints of all floors, from the last floor to the first.
     *
     * @param callback return whether it is done or not
     */
    public void loadAllRssFingerPrint(OnFinishCallback callback) {
        // With no map the callback is never called. With no floors the index is -1, get throws,
        // and the callback receives onFailed.
        if (locationManager.initialFloorMap == null) return;

        loadFloorFingerprint(locationManager.initialFloorMap.floors.size() - 1, callback);
    }

    /**
     * Update the signal status and notify the listener when it changes.
     */
    final void updateSignalStatus() {
        List<?> heardBeacons = locationManager.positionFilter.beacons != null
                ? locationManager.positionFilter.beacons
                : new ArrayList<Double>();
        List<Double> rssiValues = locationManager.positionFilter.beaconSignals != null
                ? locationManager.positionFilter.beaconSignals
                : new ArrayList<Double>();

        double curr_x = getLongitude();
        double curr_y = getLatitude();
        // While the fallback floor is in use, beacon readings are ignored. The status only tells
        // whether the current position lies inside the map view's area.
        if (locationManager.useFallbackFloor){  //In outdoor and indoor joint situation,If there's GPS in map.
            if (mapView!=null && mapView.isInMap(new GeoPoint(curr_y,curr_x)))
                locationManager.signalStatus = SignalStatus.NO_BEACON_GPS_IN_MAP;
            else
                locationManager.signalStatus = SignalStatus.NO_BEACON_GPS_OUT_MAP;
        }else {

            if (heardBeacons.size() > 0) {
                // RSSI thresholds in dBm. The status is weak when the first reading is below -85,
                // fewer than 3 beacons are heard, or the second reading is below -90. It is strong
                // with at least 3 beacons and the first reading above -80. Example: -82, -88, -89
                // is neither, so the previous status is kept.
                if (rssiValues.get(0) < -85
                        || heardBeacons.size() < 3
                        || (heardBeacons.size() > 1 && rssiValues.get(1) < -90)) {
                    locationManager.signalStatus = SignalStatus.WEAK_BEACON_SIGNAL;
                } else if (heardBeacons.size() >= 3
                        && rssiValues.get(0) > -80) {
                    locationManager.signalStatus = SignalStatus.STRONG_BEACON_SIGNAL;
                }

                // A status carried over that is neither weak nor strong, such as
                // STATUS_UNAVAILABLE or a GPS status, becomes weak once more than one beacon is
                // heard.
                if (heardBeacons.size() > 1
                        && locationManager.signalStatus != SignalStatus.WEAK_BEACON_SIGNAL
                        && locationManager.signalStatus != SignalStatus.STRONG_BEACON_SIGNAL) {
                    locationManager.signalStatus = SignalStatus.WEAK_BEACON_SIGNAL;
                }
            } else {
                locationManager.signalStatus = SignalStatus.STATUS_UNAVAILABLE;
            }
        }

        // The listener fires only on a change. lastSignalStatus starts as STRONG_BEACON_SIGNAL, so
        // an initial strong status is never reported. It is only updated while a listener is set.
        if (locationManager.signalStatusListener!=null && (lastSignalStatus!=locationManager.signalStatus)){
            locationManager.signalStatusListener.onStatusChange(locationManager.signalStatus);
            lastSignalStatus=locationManager.signalStatus;
        }


    }


    public int getBtleScanScore()
    {
        return locationManager.getScanScore();
    }


    public void setGPSThresholdParameter(int interval,int numOfAp,int minimalIndoorProbabilty)
    {
        BeaconPositioner.setThresholds(interval,numOfAp,minimalIndoorProbabilty);
    }

    public void LSPLoad(List<SensorElement> data) {
        signalPlayer.setElements(data);
        signalPlayer.setSensorEventListener(lspSensorListener);
    }

    public void forceDeadnocking(boolean deadnocking)
    {
        // true marks the position valid, so getLatitude and getLongitude stop returning GPS
        // coordinates.
        locationManager.positionValid = deadnocking;
    }

    public boolean LSPPlay() {
        if (signalPlayer.play()) {
            lspPlaying = true;
            // Playback pauses the live sensors and GPS. LSPStop undoes both and resets the
            // position filter.
            locationManager.sensorsPaused = true;
            if (locationManager.gpsLocation != null)
                locationManager.gpsLocation.disabled = true;

            return true;
        }
        return false;
    }

    public void LSPStop() {
        signalPlayer.rewind();
        lspPlaying = false;
        locationManager.sensorsPaused = false;
        if (locationManager.gpsLocation != null)
            locationManager.gpsLocation.disabled = false;
        locationManager.positionFilter.reset();
    }

    public void LSPPause() {
        signalPlayer.pause();
    }

    public void LSPSetListener(LocationSignalPlayerListener listener) {
        signalPlayer.setPlayerListener(listener);
    }

    public void LSPSetPercentage(float per) {
        signalPlayer.seekToProgress(per);
    }


    public LocationData calculateBackgroundLocation(List<SensorElement.Beacon> beaconList) {
        return locationManager.locateByScan(toBeaconSamples(beaconList));
    }

    static List<BeaconSample> toBeaconSamples(List<SensorElement.Beacon> beaconList) {
        List<BeaconSample> rssiList = new ArrayList<>();
        for (SensorElement.Beacon b : beaconList) {
            Beacon beacon = new Beacon();
            // Only id is set on each synthetic Beacon. Each sample gets one raw rssi and one
            // smooth pass before locateByScan.
            beacon.id = (b.id_btle);
            BeaconSample sample = new BeaconSample(beacon);
            sample.setRawValue(b.rssi);
            sample.smooth();
            rssiList.add(sample);
        }
        return rssiList;
    }

    public String getServiceTermsCHT() {
        return  "「iMap」服務條款\n" +
                "上次修改日期：2014 年 1 月 25 日\n"
				+ "您若下載、安裝或使用 「iMap」系列軟體、存取或使用 「iMap」服務(以下統稱「產品」和「 服務」)，或是存取或使用「產品」所提供的任何內容，"
				+ "即表示您同意接受本服務條款(以下簡稱「 條款」)約束：請先詳閱本文件，再繼續下一步；此文件構成您與 ExampleCo 之間的約束協議。\n"
				+ "您若下載、存取或使用「產品」，即表示您亦同意本條款。\n"
				+ "1. 「產品」的使用。ExampleCo 授予您非專屬且不得轉讓的授權，讓您存取 「iMap」軟體與服務，並可依據「條款」規定存取「產品」的「內容」(定義如下)。\n"
				+ "2. 使用限制。"
				+ "除非您事先獲得 ExampleCo 的書面授權 (在適用情況下，可改由特定「內容」提供者授權)，否則不得從事下列行為："
				+ "(a) 複製、翻譯、修改「內容」或其任何部分，或製作相關衍生作品；"
				+ "(b) 重新散佈、轉授權、出租、發佈、銷售、轉讓、以合約出租、推銷、轉移，或以其他任何方式提供第三方使用「產品」或「內容」；"
				+ "(c) 對「服務」或其任何部分進行逆向工程、反譯或嘗試擷取原始程式碼 (除非經適用法律的明確許可或要求)；"
				+ "(d) 使用「產品」時，讓您或任何人得以大量下載或大量提供任何「內容」，包括但不限於數字經緯度座標、圖像及可顯示的地圖資料；"
				+ "(e) 刪除、隱藏或以任何方式修改任何出現在「產品」或「內容」中的警告或連結；或 "
				+ "(f) 將「服務」或「內容」配搭任何下列裝置專用或相關的產品、系統或應用程式使用："
				+ "(i) 即時導航或路線導引，包括但不限於與使用者感應裝置進行同步定位的路口導航提示；或 "
				+ "(g) 使用「產品」建立地方資訊或其他本地商家資訊的資料庫。\n"
				+ "3. 適當行為；"
				+ "遵守法律與 ExampleCo 政策。您同意對「產品」使用期間的個人行為和內容負責，並承擔所有相關後果。您同意只將「產品」用於合法及正當目的，並遵守「條款」及任何 ExampleCo 提供的適用政策或指南。舉例來說，您同意不會在「服務」使用期間從事下列行為 (下列範例並未涵蓋所有違反規定的使用方式)："
				+ "(a) 誹謗、濫用、騷擾、跟蹤、威脅或以其他方式違反他人法律權利 (例如隱私權和公開權)；"
				+ "(b) 上傳、張貼、以電子郵件寄送、散佈，或以任何其他方式提供任何不當、誹謗、猥褻或非法內容；"
				+ "(c) 上傳、張貼、散佈或以任何其他方式提供侵害任何一方之專利權、商標、版權、商業機密或其他專屬權利的內容 (除非貴用戶為此權利之擁有者、已向相關擁有者取得許可，或有其他法律依據可使用此類內容)；"
				+ "(d) 上傳、張貼、以電子郵件寄送、散佈或以任何其他方式宣傳層壓式行銷、提供連鎖信或破壞性的商業訊息或廣告；"
				+ "(e) 上傳、張貼、以電子郵件寄送、散佈或以任何其他方式提供任何適用法律、「條款」或任何適用之「產品」政策或指引禁止的其他內容、訊息或通訊。"
				+ "(f) 下載貴用戶知悉或理應知悉為他人非法散佈之檔案；"
				+ "(g) 假冒他人或實體，或是竄改或刪除「內容」、軟體或其他資料出處或來源的作者資訊、專屬設計或標籤；"
				+ "(h) 限制或阻止其他使用者使用及享有「產品」或 ExampleCo 服務；"
				+ "(i) 使用任何漫遊器、自動尋檢程式、網站搜尋/擷取應用程式或其他裝置，對 ExampleCo 服務或「內容」之任何部分進行擷取或建立索引，或蒐集使用者資訊並用於任何未經授權的用途；"
				+ "(j) 在提交內容中誤導或暗示 ExampleCo 贊助或認可該等內容；"
				+ "(k) 以自動方式或以偽裝或詐欺方法建立使用者帳戶；"
				+ "(l) 宣傳非法活動，或提供相關指引；"
				+ "(m) 鼓勵針對任何團體或個人的人身傷害；或 "
				+ "(n) 散佈病毒、網路蠕蟲、瑕疵、木馬程式或任何具破壞力的項目。\n"
				+ "4. 「產品」的內容。 "
				+ "「iMap」和可讓您存取及查看各種內容，包括但不限於攝影圖像、地圖、商家資訊、評論、交通，以及由 ExampleCo、其授權者和使用者所提供的其他相關資訊 (以下統稱「內容」)。此外，您可以選擇存取其他第三方透過 ExampleCo 服務 (例如 ExampleCo 小工具) 在「產品」中所提供的內容。您瞭解並同意以下規定："
				+ "(a) 地圖資料、路線和相關「內容」只供計劃之用。天候狀況、施工區域、道路封閉或其他事件，可能導致道路狀況或路線與地圖查詢結果不同，使用此「內容」時請自行作出判斷。\n"
				+ "6. 擔保免責聲明與責任限制。"
				+ "(a) ExampleCo 及其授權者對任何內容或「產品」之正確性或完整性並不提供聲明或擔保。我們會以商業上合理的技術與注意程度提供「服務」，希望您會盡情使用，但ExampleCo 或其供應商或經銷商均不對「服務」做出任何特定保證。\n"
				+ "例如，我們不會就「服務」中的內容、「服務」之特定功能及其可靠性、可用性和符合您的需求的能力，做出任何承諾。我們僅以「現狀」提供「服務」。部分司法管轄區會規定應提供特定擔保，例如對適銷性、特殊用途適用性及未侵權之默示擔保。凡法律准許時，我們均排除一切擔保責任。\n"
				+ " (b) ExampleCo聲明不提供任何與「內容」及「產品」相關的擔保，對使用「內容」或「產品」導致的任何損害或損失，概不承擔任何責任。\n";
    }
    
    /** Check the route path can lock current position or not.
    * @param isEnable lock route path .
    * @return false when no map view is attached.
    */
    public boolean setLockPathEnable(boolean isEnable){
    	if (mapView == null)
            return false;
    	
    	mapView.getRoutingManager().lockPathEnabled = isEnable;
    	return true;
    }
    
    /** Set threshold of current location offset distance from path route.
    * @param mapThreshold offset threshold.
    * @param outsideThreshold offset threshold outside the building.
    * @return false when no map view is attached.
    */
    public boolean setLockPathParameter(double mapThreshold,double outsideThreshold){
    	if (mapView == null)
            return false;
    	
    	mapView.getRoutingManager().offsetThreshold = mapThreshold;
    	mapView.getRoutingManager().outsideBuildingOffsetThreshold = outsideThreshold;
    	return true;
    }
    
    void setLockedPosition (double latitude,double longitude){
    	this.rawLatitude = latitude;
    	this.rawLongitude = longitude;
    	if(latitude == 0 || longitude == 0){
    		this.snappedLatitude = 0;
    		this.snappedLongitude = 0;
    	}
    }
    
    
    
    /**
     * Set the server address used for map downloads.
     *
     * @param serverURL server address.
     */
    public void setServerURL(String serverURL)
    {
        MapDownloader.baseUrl = serverURL;
    }

    /**
     * Receives the error code when a BLE scan fails.
     */
    public interface BLEScanFailCallback {
        void onScanFailCallback(int errCode);
    }

    static class BeaconInfo {
        final int beaconId;
        final int modelCode;
        final double x;
        final double y;
        final String label;
        final float offsetX;
        final float offsetY;

        /**
         * Model names "MN-S01" map to 1 and "MN-P01" to 2, ignoring case, and any other name maps to
         * 0. Offsets are narrowed to float.
         */
        BeaconInfo(int id, String modelName, double posX, double posY, String fnLabel, double dX, double dY) {
            this.beaconId = id;
            if (modelName.equalsIgnoreCase("MN-S01")) {
                this.modelCode = 1;
            } else if (modelName.equalsIgnoreCase("MN-P01")) {
                this.modelCode = 2;
            } else {
                this.modelCode = 0;
            }

            this.x = posX;
            this.y = posY;
            this.label = fnLabel;
            this.offsetX = (float) dX;
            this.offsetY = (float) dY;
        }
    }

    /**
     * Holds a rectangle by its min and max corners; min is not checked against max.
     */
    static class Bounds {
        final double minX;
        final double minY;
        final double maxX;
        final double maxY;

        Bounds(double minX, double minY, double maxX, double maxY) {
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
        }
    }

    public static class GeoNode {
        public final double latitude;
        public final double longitude;
        public int floornumber;
        public String floorname;
        public String floorDesc;
        public LocationRegion BelongsRegion;

        /**
         * Takes longitude before latitude. floornumber is -1 and the other fields are null until set.
         */
        public GeoNode(double longitude, double latitude) {
            this.floornumber = -1;
            this.floorname = null;
            this.floorDesc = null;
            this.BelongsRegion = null;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * Reports that calibration is needed, that it has finished, and its tilt progress.
     */
    public interface NeedMagneticCalibrationCallback {
        void onNeedCalibration(int code);

        void onFinishCalibration();

        void onCalibrationTiltAngleUpdated(float azimuth, float tilt, List<Integer> tiltHistogram, int magneticAccuracy);
    }

    /**
     * Reports the start, fix or timeout of BLE position initialization.
     */
    public interface OnBLEPositionInitializeCallback {
        void onStart();

        void onFixed();

        void onTimeOut();
    }

    /**
     * Receives each BLE device seen in a scan together with its RSSI.
     */
    public interface OnBLEScanCallback {
        void onLeScan(BluetoothDevice device, int rssi);
    }

    /**
     * Called to alert the user when Bluetooth is disabled.
     */
    public interface OnBTDisableAlertCallback {
        void onAlert();
    }

    /**
     * Receives a pushed beacon, or OnNothingPush when there is none.
     */
    public interface OnBTLEPushEventListener {
        void OnNothingPush();

        void OnPush(Beacon beacon);
    }

    /**
     * Completion callback for map loading; success messages here are often empty.
     */
    public interface OnFinishCallback {
        void onSuccess(String message);

        void onFailed(String message);
    }

    /**
     * Receives the new floor name after a floor change.
     */
    public interface OnFloorChangeListener {
        void onFloorChanged(String floorName);
    }

    /**
     * Reports the load stages; a finished download reports progress 100.
     */
    public interface OnLoadStatusCallback {
        void onCacheLoaded();

        void onNetworkLoadingProgress(boolean finished, int progress);

        void onNetworkLoadingFailed(String message);
    }

    /**
     * Called when the computed location changes.
     */
    public interface OnLocationChangeEventListener {
        void OnLocationChange();
    }

    /**
     * Called once a reset has finished.
     */
    public interface OnResetFinishCallback {
        void onFinishReset();
    }

    public static class RoutingInfo {
        List<SAILS.GeoNode> pathNodes;
        List<SAILS.GeoNode> altPathNodes;
        int pathIndex;
        public final boolean success;
        final int distance;
        public int offset;

        public int getDistance() {
            return this.distance;
        }

        public List<SAILS.GeoNode> getPathNodes() {
            return this.pathNodes;
        }

        /**
         * pathIndex and offset start at 0; success and distance are fixed at construction.
         */
        RoutingInfo(boolean success, int distance) {
            this.pathIndex = 0;
            this.offset = 0;
            this.success = success;
            this.distance = distance;
        }
    }

    /**
     * Beacon and GPS signal states passed to SignalStatusChangeCallback.
     */
    public enum SignalStatus {
        STRONG_BEACON_SIGNAL,
        WEAK_BEACON_SIGNAL,
        NO_BEACON_GPS_IN_MAP,
        NO_BEACON_GPS_OUT_MAP,
        STATUS_UNAVAILABLE;

        private SignalStatus() {
        }
    }

    /**
     * Receives the new SignalStatus when it changes.
     */
    public interface SignalStatusChangeCallback {
        void onStatusChange(SAILS.SignalStatus status);
    }

    /**
     * Drives a self-rescheduling tick loop on this handler's looper. It holds SAILS only weakly, so a
     * queued message does not keep it alive; once it is collected, ticks return early and stop
     * rescheduling.
     */
    static class UpdateHandler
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

        public void setDelay(final long delayMs) {
            UpdateHandler.delay = delayMs;
        }

        /**
         * Zeroing the positions makes the next smoothing step seed from the raw position instead of
         * blending from stale values.
         */
        public void start(final long delayMs) {
            this.running = true;
            UpdateHandler.delay = delayMs;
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

        UpdateHandler(final SAILS sails) {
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
            sails.snappedLatitude = 0.95 * sails.snappedLatitude + (1 - 0.95) * sails.rawLongitude;
            sails.snappedLongitude = 0.95 * sails.snappedLongitude + (1 - 0.95) * sails.rawLatitude;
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
                    if (sails.mapView.getRoutingManager().isRoutingEnable() && sails.mapView.getRoutingManager().lockPathEnabled) {
                        this.smooth(sails);
                    }
                }
                this.scheduleTick(UpdateHandler.delay);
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

    /**
     * Unpacks map zips. Every entry path must stay inside outputDir, and a nested map.zip or btle.zip
     * is unpacked beside itself.
     */
    static class ZipExtractor {
        private File outputDir;
        private ZipInputStream zipIn;
        private String entryName;
        private boolean overwrite;

        /**
         * Deletes depth first so each directory is empty before its own delete; the results of delete
         * are ignored.
         */
        private void deleteRecursive(File file) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                int count = children.length;

                for (int i = 0; i < count; ++i) {
                    File child = children[i];
                    this.deleteRecursive(child);
                }
            }

            file.delete();
        }

        /**
         * Wipes targetDir completely before extracting. Returns the last entry name, or null for an
         * empty zip on a new extractor.
         */
        public String unzipWithRoot(ZipInputStream zipStream, File targetDir, boolean overwriteFlag) {
            this.outputDir = targetDir;
            this.zipIn = zipStream;
            this.deleteRecursive(this.outputDir);
            this.ensureDirectory("");
            this.extractEntries(overwriteFlag);
            return this.entryName;
        }

        /**
         * Keeps targetDir and extracts into it. Returns the first directory entry's name.
         */
        public String unzipToDir(ZipInputStream zipStream, File targetDir, boolean overwriteFlag) {
            this.outputDir = targetDir;
            this.zipIn = zipStream;
            this.ensureDirectory("");
            this.extractFlat(overwriteFlag);
            return this.entryName;
        }

        // overwrite nested zip if extract a zip inside a zip.
        public void extractEntries(boolean overwriteFlag) {
            try {
                ZipEntry entry;
                while ((entry = this.zipIn.getNextEntry()) != null) {
                    this.entryName = entry.getName();
                    // The name is checked before any path is built, so an entry that escapes the
                    // target throws before anything is written.
                    this.checkEntryPath(this.entryName);
                    String[] parts = this.entryName.split("/");
                    String parentPath = "";
                    int partCount = parts.length;

                    // Rebuilds the parent path, for example "a/b/c.txt" gives "/a/b", and creates it
                    // because a zip need not list directory entries.
                    for (int i = 0; i < partCount - 1; ++i) {
                        parentPath = parentPath + "/" + parts[i];
                    }

                    if (partCount > 1) {
                        this.checkEntryPath(parentPath);
                        this.ensureDirectory(parentPath);
                    }

                    Log.v("Decompress", "Unzipping " + this.entryName);
                    if (entry.isDirectory()) {
                        // With overwrite set, an existing directory of the same name is removed before
                        // it is recreated.
                        if (overwriteFlag) {
                            this.deleteRecursive(new File(this.outputDir, this.entryName));
                        }

                        this.ensureDirectory(this.entryName);
                    } else {
                        // Wraps zipIn only to read this entry, and is never closed, because closing it
                        // would close zipIn too.
                        BufferedInputStream input = new BufferedInputStream(this.zipIn);
                        File outFile = new File(this.outputDir, this.entryName);
                        // Without overwrite, an existing file is kept and closeEntry skips the entry's
                        // bytes.
                        if (overwriteFlag || !outFile.exists()) {
                            FileOutputStream fileOut = new FileOutputStream(outFile);
                            BufferedOutputStream output = new BufferedOutputStream(fileOut);
                            try {
                                byte[] buffer = new byte[1024];

                                int read;
                                while ((read = input.read(buffer, 0, 1024)) >= 0) {
                                    output.write(buffer, 0, read);
                                }
                            } finally {
                                output.close();
                                fileOut.close();
                            }
                        }

                        this.zipIn.closeEntry();
                        // A nested map.zip or btle.zip is unpacked into its own folder; empty files
                        // are skipped and nested errors are only printed.
                        if (this.entryName.substring(this.entryName.lastIndexOf("/") + 1).equals("map.zip") || this.entryName.substring(this.entryName.lastIndexOf("/") + 1).equals("btle.zip")) {
                            if(outFile.length() != 0L) {
                                try (ZipInputStream nestedZip = new ZipInputStream(new FileInputStream(outFile))) {
                                    (new ZipExtractor()).unzipToDir(nestedZip, outFile.getParentFile(), overwriteFlag);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                this.zipIn.close();
            } catch (Throwable t) {
                // Checked exceptions such as IOException pass through unchanged even though no throws
                // clause declares them.
                throw sneakyThrow(t);
            }
        }

        public void extractFlat(boolean overwriteFlag) {
            // Only the first directory entry becomes entryName and, with overwrite set, is deleted
            // before extraction.
            boolean rootFound = false;

            try {
                ZipEntry entry;
                while ((entry = this.zipIn.getNextEntry()) != null) {
                    Log.v("Decompress", "Unzipping " + entry.getName());
                    this.checkEntryPath(entry.getName());
                    if (entry.isDirectory()) {
                        if (!rootFound) {
                            this.entryName = entry.getName();
                            rootFound = true;
                            if (overwriteFlag) {
                                this.deleteRecursive(new File(this.outputDir, this.entryName));
                            }
                        }

                        this.ensureDirectory(entry.getName());
                    } else {
                        BufferedInputStream input = new BufferedInputStream(this.zipIn);
                        File outFile = new File(this.outputDir, entry.getName());
                        // A zip need not list directory entries, so the parent folder is created here.
                        outFile.getParentFile().mkdirs();
                        if (overwriteFlag || !outFile.exists()) {
                            FileOutputStream fileOut = new FileOutputStream(outFile);
                            BufferedOutputStream output = new BufferedOutputStream(fileOut);
                            try {
                                byte[] buffer = new byte[1024];

                                int read;
                                while ((read = input.read(buffer, 0, 1024)) >= 0) {
                                    output.write(buffer, 0, read);
                                }
                            } finally {
                                output.close();
                                fileOut.close();
                            }
                        }

                        this.zipIn.closeEntry();
                    }
                }

                this.zipIn.close();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }

        }

        /**
         * Canonical paths resolve ".." and links. The added separator rejects siblings, such as base
         * "/x/map" against "/x/mapper/f".
         */
        private void checkEntryPath(String name) throws IOException {
            String basePath = this.outputDir.getCanonicalPath();
            String targetPath = new File(this.outputDir, name).getCanonicalPath();
            if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
                throw new IOException("Zip entry is outside of the target directory: " + name);
            }
        }

        private void ensureDirectory(String path) {
            File folder;
            // The result of mkdirs is ignored; a failure shows up later when a file under it is
            // opened.
            if (!(folder = new File(this.outputDir, path)).isDirectory()) {
                folder.mkdirs();
            }

        }

        // Rethrows checked exceptions without declaring them.
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Tracks the map download for a building. cacheLoaded is true when a cached map was already
     * installed.
     */
    static class MapDownloadCallback implements SAILS.OnLoadStatusCallback {
        final BuildingInfoCallback infoCallback;

        MapDownloadCallback(BuildingInfoCallback outer) {
            this.infoCallback = outer;
        }

        @Override
        public void onCacheLoaded() {
            this.infoCallback.runner.sails.mapLoading = false;
        }

        @Override
        public void onNetworkLoadingProgress(boolean finished, int progress) {
            if (finished) {
                // With no cache in use, the download is installed now. With a cache in use, only the
                // zip path and timestamp are saved, and OnLoadStatusCallbackRunner unpacks them on the next entry so the
                // map in use is not replaced.
                if (!this.infoCallback.cacheLoaded) {
                    SAILS.unzipMapFile(this.infoCallback.runner.sails.cloudLoader.mapZipFile, this.infoCallback.runner.mapCode);

                    try {
                        this.infoCallback.runner.sails.installMapFiles(new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.infoCallback.runner.mapCode + "/"));
                    } catch (XmlPullParserException | IOException e) {
                        e.printStackTrace();
                        // The gate is released here too, because the early return skips the release at
                        // the end.
                        this.infoCallback.runner.loadCallback.onNetworkLoadingFailed(e.toString());
                        this.infoCallback.runner.sails.mapLoading = false;
                        return;
                    }

                    SAILS.writeTextToFile(this.infoCallback.runner.sails.cloudLoader.buildingInfo.mapTimestamp, new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.infoCallback.runner.mapCode + ".ver"));
                    this.infoCallback.prefs.edit().putBoolean(this.infoCallback.runner.mapCode, true).apply();
                } else {
                    // save the map file info, restore when user enter this building next time.
                    this.infoCallback.prefs.edit().putBoolean(this.infoCallback.runner.mapCode + " downloaded", true).apply();
                    this.infoCallback.prefs.edit().putString(this.infoCallback.runner.mapCode + " mapzipfile", this.infoCallback.runner.sails.cloudLoader.mapZipFile.getPath()).apply();
                    this.infoCallback.prefs.edit().putString(this.infoCallback.runner.mapCode + " mapTimestamp", this.infoCallback.runner.sails.cloudLoader.buildingInfo.mapTimestamp).apply();
                }

                this.infoCallback.runner.loadCallback.onNetworkLoadingProgress(true, 100);
            } else {
                this.infoCallback.runner.loadCallback.onNetworkLoadingProgress(false, progress);
            }

            // mapLoading is cleared once the download has finished, so that a waiting OnLoadStatusCallbackRunner run can proceed.
            if (finished) this.infoCallback.runner.sails.mapLoading = false;
        }

        @Override
        public void onNetworkLoadingFailed(String message) {
            // With a cached map already loaded, a failed download is not reported to the caller.
            if (!this.infoCallback.cacheLoaded) {
                this.infoCallback.runner.loadCallback.onNetworkLoadingFailed(message);
            }

            this.infoCallback.runner.sails.mapLoading = false;
        }
    }

    /**
     * Handles the building info result for OnLoadStatusCallbackRunner. cacheLoaded is true when the cache was
     * installed.
     */
    static class BuildingInfoCallback implements SAILS.OnFinishCallback {
        final OnLoadStatusCallbackRunner runner;
        final boolean cacheLoaded;
        final SharedPreferences prefs;

        BuildingInfoCallback(OnLoadStatusCallbackRunner outer, boolean cacheLoaded, SharedPreferences prefs) {
            this.runner = outer;
            this.cacheLoaded = cacheLoaded;
            this.prefs = prefs;
        }

        @Override
        public void onSuccess(String message) {
            boolean upToDate = SAILS.readFileAsText(new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.runner.mapCode + ".ver"))
                    .equals(this.runner.sails.cloudLoader.buildingInfo.mapTimestamp + "\n");
            // Downloads unless a cached map is loaded and already matches the cloud timestamp.
            if (!upToDate || !this.cacheLoaded) {
                this.runner.sails.cloudLoader.downloadMapWithProgress(new MapDownloadCallback(this));
            }
        }

        @Override
        public void onFailed(String message) {
            // The gate is released first. With a cached map in use, the failure stays silent.
            this.runner.sails.mapLoading = false;
            if (!this.cacheLoaded) {
                this.runner.loadCallback.onNetworkLoadingFailed("failed to get building info on network");
            }

        }
    }

    /**
     * Loads a building map: installs any cache first, then checks the cloud for a newer version.
     */
    static class OnLoadStatusCallbackRunner implements Runnable {
        final SAILS sails;
        final String mapCode;
        final SAILS.OnLoadStatusCallback loadCallback;
        final String token;

        OnLoadStatusCallbackRunner(SAILS sails, String mapCode, SAILS.OnLoadStatusCallback loadCallback, String token) {
            this.sails = sails;
            this.mapCode = mapCode;
            this.loadCallback = loadCallback;
            this.token = token;
        }

        @Override
        public void run() {
            // mapLoading works as a busy flag. This waits in 20 ms sleeps until the previous load
            // clears it; interrupts are printed and ignored.
            while(this.sails.mapLoading) {
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Claimed here and released by whichever path finishes, including BuildingInfoCallback and
            // MapDownloadCallback.
            this.sails.mapLoading = true;
            this.sails.clearFloorDetermineData();
            this.sails.clearBaseMapView();
            boolean restoredDownload = false;
            this.sails.cloudLoader.cancelled = false;
            SharedPreferences prefs = SAILS.appContext.getSharedPreferences(this.sails.cloudPrefsName, Context.MODE_PRIVATE);
            // A map downloaded earlier while a cached map was in use is unpacked now.
            if(prefs.getBoolean(this.mapCode + " downloaded", false)) {
                String zipPath = prefs.getString(this.mapCode + " mapzipfile", "");
                SAILS.unzipMapFile(new File(zipPath), this.mapCode);
                restoredDownload = true;
                prefs.edit().putBoolean(this.mapCode + " downloaded", false).apply();
            }

            File mapDir = new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.mapCode);
            boolean cacheLoaded = false;
            if(mapDir.exists()) {
                try {
                    this.sails.installMapFiles(mapDir);
                    if(restoredDownload) {
                        // Prefers the timestamp saved at download time, falling back to the current
                        // building info timestamp.
                        String timestamp = prefs.getString(this.mapCode + " mapTimestamp", this.sails.cloudLoader.buildingInfo.mapTimestamp);
                        SAILS.writeTextToFile(timestamp, new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.mapCode + ".ver"));
                        prefs.edit().putBoolean(this.mapCode, true).apply();
                    }

                    cacheLoaded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(cacheLoaded) {
                    // The gate is released as soon as the cache is installed, before any network work.
                    this.sails.mapLoading = false;
                    this.loadCallback.onCacheLoaded();
                }
            }

            // With a cache loaded, building info is fetched even when isNetworkConnected is false.
            if(this.sails.isNetworkConnected() || cacheLoaded) {
                this.sails.cloudLoader.setToken(this.token);
                if(prefs.getBoolean(this.mapCode, false)) {
                    // Timeouts of 5000 are set only for a building that was installed before.
                    this.sails.cloudLoader.setTimeouts(5000, 5000);
                }

                this.sails.cloudLoader.requestMapInfo(this.mapCode, new BuildingInfoCallback(this, cacheLoaded, prefs));
            } else {
                // There is no network and no usable cache, so the gate is released and the failure
                // reported.
                this.loadCallback.onNetworkLoadingFailed("no network!");
                this.sails.mapLoading = false;
            }
        }
    }

    /**
     * Runs after a map download finishes: it unzips, installs, then records the version. A null outer
     * callback is allowed.
     */
    static class MapCheckerDownload implements SAILS.OnFinishCallback {
        final MapChecker checker;

        MapCheckerDownload(MapChecker outer) {
            this.checker = outer;
        }

        @Override
        public void onSuccess(String message) {
            SAILS.unzipMapFile(this.checker.sails.cloudLoader.mapZipFile, this.checker.mapName);

            try {
                this.checker.sails.installMapFiles(new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.checker.mapName + "/"));
            } catch (IOException e) {
                e.printStackTrace();
                if (this.checker.callback != null) {
                    this.checker.callback.onFailed(e.toString());
                }
                return;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                if (this.checker.callback != null) {
                    this.checker.callback.onFailed(e.toString());
                }
                return;
            }

            // The .ver file and the prefs flag are written only after install succeeds, so a failed
            // install keeps the old version and MapChecker downloads again.
            SAILS.writeTextToFile(this.checker.sails.cloudLoader.buildingInfo.mapTimestamp, new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.checker.mapName + ".ver"));
            // commit writes synchronously on this thread, before success is reported.
            this.checker.prefs.edit().putBoolean(this.checker.mapName, true).commit();
            if (this.checker.callback != null) {
                this.checker.callback.onSuccess("");
            }
        }

        @Override
        public void onFailed(String message) {
            if (this.checker.callback != null) {
                this.checker.callback.onFailed(message);
            }
        }
    }

    /**
     * Decides between the cached map and a download once building info has been fetched.
     */
    static class MapChecker implements SAILS.OnFinishCallback {
        final SAILS sails;
        final SAILS.OnFinishCallback callback;
        final boolean cached;
        final String mapName;
        final SharedPreferences prefs;

        MapChecker(SAILS sails, String mapName, SAILS.OnFinishCallback callback, SharedPreferences prefs, boolean cached) {
            this.sails = sails;
            this.mapName = mapName;
            this.callback = callback;
            this.prefs = prefs;
            this.cached = cached;
        }

        @Override
        public void onSuccess(String message) {
            String cachedVersion = SAILS.readFileAsText(new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.mapName + ".ver"));
            // The cache counts as current only when the .ver text equals the cloud timestamp followed
            // by "\n".
            if (cachedVersion.equals(this.sails.cloudLoader.buildingInfo.mapTimestamp + "\n")) {
                this.sails.loadCachedMap(this.mapName, this.callback);
            } else {
                this.sails.cloudLoader.downloadMap(new MapCheckerDownload(this));
            }
        }

        @Override
        public void onFailed(String message) {
            // When building info fails and cached is set, it falls back to the cached map instead
            // of reporting the error.
            if (this.cached) {
                this.sails.loadCachedMap(this.mapName, this.callback);
            } else {
                if (this.callback != null) {
                    this.callback.onFailed(message);
                }
            }
        }
    }

    /**
     * Passes the map file load result straight through to the outer caller's callback.
     */
    static class CallbackDownloadResult implements SAILS.OnFinishCallback {
        final CallbackDownload download;

        CallbackDownloadResult(CallbackDownload outer) {
            this.download = outer;
        }

        @Override
        public void onSuccess(String message) {
            this.download.callback.onSuccess(message);
        }

        @Override
        public void onFailed(String message) {
            this.download.callback.onFailed(message);
        }
    }

    /**
     * On success, loads map.zip from the files directory; on failure the load is skipped and the
     * caller gets the message.
     */
    static class CallbackDownload implements SAILS.OnFinishCallback {
        final SAILS sails;
        final SAILS.OnFinishCallback callback;
        final String mapName;

        CallbackDownload(SAILS sails, String mapName, SAILS.OnFinishCallback callback) {
            this.sails = sails;
            this.mapName = mapName;
            this.callback = callback;
        }

        @Override
        public void onSuccess(String message) {
            File mapZip = new File(SAILS.appContext.getFilesDir(), "/map.zip");
            this.sails.loadMapFile(mapZip, this.mapName, new CallbackDownloadResult(this));
        }

        @Override
        public void onFailed(String message) {
            this.callback.onFailed(message);
        }
    }

    /**
     * Counts down through floor fingerprint loads: at 0 it reports success, otherwise it loads index
     * floorIndex - 1 with the same callback.
     */
    static class FingerprintLoadHandler extends Handler {
        final SAILS sails;
        final int floorIndex;
        final SAILS.OnFinishCallback callback;

        FingerprintLoadHandler(SAILS sails, int floorIndex, SAILS.OnFinishCallback callback) {
            this.sails = sails;
            this.floorIndex = floorIndex;
            this.callback = callback;
        }

        @Override
        public void handleMessage(Message message) {
            if (this.floorIndex == 0) {
                this.callback.onSuccess("");
            } else {
                this.sails.loadFloorFingerprint(this.floorIndex - 1, this.callback);
            }

        }
    }

    // Orders regions by route length, counting each floor change as 15; regions without a length (-1) go last.
    static class PathLengthComparator implements Comparator<LocationRegion> {
        final SAILS sails;

        PathLengthComparator(SAILS sails) {
            this.sails = sails;
        }

        /**
         * Score is updatedLength plus 15 per floor change; for example, 100 with one change scores 115
         * and sorts after 110 with no change.
         */
        public int compareRegions(LocationRegion first, LocationRegion second) {
            if(first.updatedLength == -1.0D) {
                return second.updatedLength == -1.0D ? 0 : 1;
            } else if(second.updatedLength == -1.0D) {
                return -1;
            } else if((first.updatedLength + first.changeFloorCount * 15 != second.updatedLength + second.changeFloorCount * 15)) {
                return first.updatedLength + first.changeFloorCount * 15 > second.updatedLength + second.changeFloorCount * 15?1:-1;
            } else {
                return 0;
            }
        }

        @Override
        public int compare(LocationRegion first, LocationRegion second) {
            return this.compareRegions(first, second);
        }
    }

    /**
     * Forwards step, heading, BLE and GPS events from the signal player to the location manager.
     */
    static class LSPSensorListener implements LocationSignalPlayer.SensorEventListener {
        final SAILS sails;

        LSPSensorListener(SAILS sails) {
            this.sails = sails;
        }

        @Override
        public void onStep() {
            this.sails.locationManager.triPositioner.markPending();
        }

        @Override
        public void onHeading(double heading) {
            this.sails.locationManager.orientationTracker.setHeading(heading);
        }

        @Override
        public void onBLEScan(List scanResults) {
            this.sails.locationManager.forwardScan(toBeaconSamples(scanResults));
        }

        @Override
        public void onGPS(Location location) {
            // GPS fixes are dropped until locationManager has a gpsLocation.
            if(this.sails.locationManager.gpsLocation != null) {
                this.sails.gpsLocation.update(location);
            }

        }
    }

    /**
     * Installs a map from a zip stream, unzipping only when the stored "map_ver" differs from the
     * given version.
     */
    static class MapStreamInstaller implements Runnable {
        final SAILS sails;
        final SAILS.OnFinishCallback callback;
        final String mapVersion;
        final InputStream zipStream;

        MapStreamInstaller(SAILS sails, String mapVersion, InputStream zipStream, SAILS.OnFinishCallback callback) {
            this.sails = sails;
            this.mapVersion = mapVersion;
            this.zipStream = zipStream;
            this.callback = callback;
        }

        @Override
        public void run() {
            SharedPreferences prefs = SAILS.appContext.getSharedPreferences("sails", Context.MODE_PRIVATE);
            boolean needsUnzip = !prefs.getString("map_ver", "").equals(this.mapVersion);
            // mapReady stays false on any failure and becomes true only after install and the version
            // save succeed.
            this.sails.mapReady = false;

            try {
                ZipInputStream zipIn = new ZipInputStream(this.zipStream);
                File mapDir = new File(SAILS.appContext.getFilesDir(), "SAILSMap");
                if(needsUnzip) {
                    (new SAILS.ZipExtractor()).unzipWithRoot(zipIn, mapDir, true);
                }

                this.sails.installMapFiles(mapDir);
                // The version is stored only after a successful install, so a failed install unzips
                // again next time.
                prefs.edit().putString("map_ver", this.mapVersion).apply();
            } catch (Exception e) {
                e.printStackTrace();
                this.callback.onFailed(e.getMessage());
                return;
            }

            this.sails.mapReady = true;
            this.callback.onSuccess("");
        }
    }

    /**
     * Reinstalls the already unpacked "SAILSMap" folder without unzipping; IO and parse errors go to
     * onFailed.
     */
    static class MapDirectoryInstaller implements Runnable {
        final SAILS sails;
        final SAILS.OnFinishCallback callback;

        MapDirectoryInstaller(SAILS sails, SAILS.OnFinishCallback callback) {
            this.sails = sails;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                File mapDir = new File(SAILS.appContext.getFilesDir(), "SAILSMap");
                this.sails.installMapFiles(mapDir);
                this.callback.onSuccess("");
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                this.callback.onFailed(e.getMessage());
            }
        }
    }

    /**
     * Offline path that installs the cached folder for mapName. A null callback is allowed, and
     * reports are then skipped.
     */
    static class CachedMapInstaller implements Runnable {
        final SAILS sails;
        final SAILS.OnFinishCallback callback;
        final String mapName;

        CachedMapInstaller(SAILS sails, String mapName, SAILS.OnFinishCallback callback) {
            this.sails = sails;
            this.mapName = mapName;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                File mapDir = new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.mapName);
                // With no folder nothing is installed, and onFailed reports that there is neither
                // internet nor a cache.
                if (!mapDir.exists()) {
                    if (this.callback != null) {
                        this.callback.onFailed("no internet and no cache file!");
                    }
                    return;
                }
                this.sails.installMapFiles(mapDir);
            } catch (Exception e) {
                e.printStackTrace();
                if (this.callback != null) {
                    this.callback.onFailed(e.toString());
                }
                return;
            }

            if (this.callback != null) {
                this.callback.onSuccess("cache file loaded");
            }
        }
    }

    /**
     * Unpacks the downloaded cloud zip for mapName, installs it, then records its version. The
     * callback must not be null here.
     */
    static class CheckUpdate implements Runnable {
        final SAILS sails;
        final SAILS.OnFinishCallback callback;
        final String mapName;

        CheckUpdate(SAILS sails, String mapName, SAILS.OnFinishCallback callback) {
            this.sails = sails;
            this.mapName = mapName;
            this.callback = callback;
        }

        @Override
        public void run() {
            SAILS.unzipMapFile(this.sails.cloudLoader.mapZipFile, this.mapName);

            try {
                this.sails.installMapFiles(new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.mapName + "/"));
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                this.callback.onFailed(e.toString());
                return;
            }

            // The version file and the prefs flag are written only after install succeeds, so a failed
            // install is retried as not current.
            SAILS.writeTextToFile(this.sails.cloudLoader.buildingInfo.mapTimestamp, new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.mapName + ".ver"));
            SAILS.appContext.getSharedPreferences(this.sails.cloudPrefsName, Context.MODE_PRIVATE).edit().putBoolean(this.mapName, true).apply();
            this.callback.onSuccess("");
        }
    }
}
