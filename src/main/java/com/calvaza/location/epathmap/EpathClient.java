/*
 * Locates a device inside one indoor map project and reports where it is. start() checks whether a
 * project is loaded and whether the engine has a fix. With a fix it queues MSG_SEND_LOCATION after
 * 500 ms; without one it queues MSG_LOCATION_WAIT after TIME_OUT; with no project or no listener
 * it queries the visible projects, picks the one whose object id equals mapId and loads its cloud
 * building. The location-change listener set during that load turns a pending wait into a send
 * once a fix arrives. sendLocation builds an EpathLocation from the engine's floor, position and
 * nearest region, hands it to the registered listener and, when the point lies in the map, saves a
 * Punch record.
 */
package com.calvaza.location.epathmap;

import android.content.Context;
import android.text.TextUtils;

import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.core.model.GeoPoint;
import com.calvaza.location.R;
import com.calvaza.location.epathmap.model.parse.App;
import com.calvaza.location.epathmap.model.parse.Project;
import com.calvaza.location.epathmap.model.parse.Punch;
import com.calvaza.location.epathmap.utils.Constants;
import com.calvaza.location.epathmap.utils.L;
import com.calvaza.location.epathmap.utils.T;
import com.calvaza.location.uploadlocation.BackgroundDataQuery;
import com.calvaza.location.uploadlocation.UserAllBackgroundDataListener;

import java.util.ArrayList;
import java.util.List;

public class EpathClient {
    /**
     * Delay in milliseconds before MSG_LOCATION_WAIT is delivered, used by both start() and
     * startLocation().
     */
    private static final int TIME_OUT = 10000;
    /**
     * Message codes queued on handler; start() treats a pending wait or send message as a sign
     * that locating is already under way.
     */
    static final int MSG_START_ENGINE = 0;
    static final int MSG_LOCATION_WAIT = 1;
    static final int MSG_SEND_LOCATION = 2;

    /**
     * Reset on every loadCloudBuilding call and cleared by the first successful query result, so a
     * second callback under CACHE_THEN_NETWORK (network after cache) is ignored.
     */
    private boolean isFirstQueryMap = true;
    /**
     * True until the first fix; that fix loads the GPS floor map and queues one send.
     */
    private boolean isFirstLocationFix = true;
    private Context context;
    private App app;
    private Project project;
    private String mapId;
    private String userId;
    private SAILSMapView sailsMapView;
    SAILS sails;
    EpathLocationListener epathLocationListener;
    ClientMessageHandler handler;
 
    /**
     * Static, so a listener registered through any client instance is shared by all of them.
     */
    public static UserAllBackgroundDataListener userAllBackgroundDataListener;

    /**
     * Builds the engine, points it at EpathLocationSDK.mapServerUrl and attaches a map view to it;
     * nothing is loaded or started until start().
     */
    public EpathClient(Context context, String mapId) {
        this.mapId = mapId;
        this.context = context;
        handler = new ClientMessageHandler(this);
        sails = new SAILS(context);
        sails.setServerURL(EpathLocationSDK.mapServerUrl);
        sailsMapView = new SAILSMapView(context);
        sailsMapView.setSAILSEngine(sails);
    }

    /**
     * Same set-up as the two-argument constructor, plus a userId that uploadPunch adds to each
     * punch when it is non-null.
     */
    public EpathClient(Context context, String mapId, String userId) {
        this.userId = userId;
        this.mapId = mapId;
        handler = new ClientMessageHandler(this);
        sails = new SAILS(context);
        sails.setServerURL(EpathLocationSDK.mapServerUrl);
        sailsMapView = new SAILSMapView(context);
        sailsMapView.setSAILSEngine(sails);
    }


    public void registerLocationListener(EpathLocationListener epathLocationListener) {
        this.epathLocationListener = epathLocationListener;
    }

    /**
     * Stores the listener in the static field, replacing any earlier one.
     */
    public void registerUserAllLocationDataListener(UserAllBackgroundDataListener listener) {
        userAllBackgroundDataListener = listener;
    }

    /**
     * Starts a background-data query for deviceId on the given page; a null or empty appKey is
     * replaced by the literal "YOUR_APP_ID" first.
     */
    public void getUserAllLocationData(String deviceId, int page, String appKey) {
        if (TextUtils.isEmpty(appKey)) {
            appKey = "YOUR_APP_ID";
        }
        BackgroundDataQuery backgroundDataQuery = new BackgroundDataQuery();
        backgroundDataQuery.setPage(page);
        backgroundDataQuery.queryBackgroundData(appKey, deviceId);
    }


    /**
     * Does nothing while a wait or send message is pending, so repeated calls don't stack timers.
     * Example: project loaded, listener set, fix present gives a send in 500 ms; the same without
     * a fix gives a wait message after 10000 ms; a null project or null listener leads to
     * loadCloudBuilding.
     */
    public void start() {
        if (!handler.hasMessages(MSG_LOCATION_WAIT) && !handler.hasMessages(MSG_SEND_LOCATION)) {
            if (sails != null && project != null && sails.isLocationFix() && epathLocationListener != null) {
                handler.sendEmptyMessageDelayed(MSG_SEND_LOCATION, 500);
            } else if (sails != null && project != null && (!sails.isLocationFix()) && epathLocationListener != null) {
                handler.sendEmptyMessageDelayed(MSG_LOCATION_WAIT, TIME_OUT);
            } else {
                loadCloudBuilding();
            }
        } else {
            return;
        }
    }

    /**
     * Stops the engine only if it was started, then drops pending start and wait messages.
     */
    public void stop() {
        stopLocation();
        handler.removeMessages(MSG_START_ENGINE);
        handler.removeMessages(MSG_LOCATION_WAIT);
    }

    /**
     * The cache-then-network policy lets the callback run twice; only the first successful result
     * selects a project.
     */
    private void loadCloudBuilding() {
        isFirstQueryMap = true;

        // EpathLocationSDK.app must be set before start(); otherwise a failure message is shown
        // and nothing is queried.
        if (EpathLocationSDK.app == null) {
            T.showShort(R.string.ips_location_init_ipsmap_fail);
            return;
        }
        this.app = EpathLocationSDK.app;
        ParseQuery<Project> query = EpathLocationSDK.app.getProjects().getQuery();
        query.whereEqualTo("visible", true);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.findInBackground((list, e) -> {
            if (e != null) {
                e.printStackTrace();
                // A cache miss is expected under CACHE_THEN_NETWORK when nothing is cached; the
                // network result follows, so no message is shown.
                if (e.getCode() == ParseException.CACHE_MISS) {
                    return;
                }
                if (isFirstQueryMap) {
                    T.showShort(R.string.ips_location_no_permission_read_this_map);
                }
                return;
            }
            if (!isFirstQueryMap) {
                return;
            }

            isFirstQueryMap = false;
            // Picks the first project whose object id equals mapId.
            for (int i = 0; i < list.size(); i++) {
                Project project = list.get(i);
                if (project.getObjectId().equals(mapId)) {
                    this.project = project;
                    break;
                }
            }
            if (this.project == null) {
                T.showShort(R.string.ips_location_no_permission_read_this_map);
                return;
            }

            // sails.loadCloudBuilding below needs both the building id and the token, so an empty
            // one stops here.
            if (this.project.getBuildingId().isEmpty() || this.project.getToken().isEmpty()) {
                T.showShort(R.string.ips_lcoation_info_lack);
                return;
            }

            //loadCloudBuilding project success,开始定位
            this.sails.setOnLocationChangeEventListener(() -> {
                // If startLocation's wait timer is still pending when a fix arrives, it is
                // replaced by a send in 500 ms; clearing isFirstLocationFix here keeps the block
                // below from queuing a second send.
                if (sails.isLocationFix() && handler.hasMessages(MSG_LOCATION_WAIT) && epathLocationListener != null) {
                    handler.sendEmptyMessageDelayed(MSG_SEND_LOCATION, 500);
                    handler.removeMessages(MSG_LOCATION_WAIT);
                    this.isFirstLocationFix = false;
                }
                // On a first fix not caught by the branch above, loads the GPS floor layer's map
                // and queues one send if a listener exists.
                if (sails.isLocationFix() && this.isFirstLocationFix) {
                    this.isFirstLocationFix = false;
                    sailsMapView.loadFloorMap(this.project.getGpsFloorlayer() + "");
                    if (epathLocationListener != null) {
                        handler.sendEmptyMessageDelayed(MSG_SEND_LOCATION, 500);
                    }
                }
            });
            // Loading is asynchronous; ClientFinishListener is handed this client for when it
            // completes.
            this.sails.loadCloudBuilding(this.project.getToken(), this.project.getBuildingId(), new ClientFinishListener(this));
        });
    }

    /**
     * Applies the project's GPS floor layer and indoor/outdoor thresholds before starting the
     * engine, then arms the wait timer that the location-change listener cancels on a fix.
     * Requires project to be non-null.
     */
    final void startLocation() {
        if (sails != null) {
            this.sails.setGPSFloorLayer(this.project.getGpsFloorlayer() + "");
            this.sails.setGPSThresholdParameter(this.project.getInToOut(), this.project.getOutToIn(), this.project.getPowerThreshold());

            this.sails.setEnvironmentIsHighBeaconDensity(true);
            this.sails.setMode(2080);
            this.sails.startLocatingEngine();

            handler.sendEmptyMessageDelayed(MSG_LOCATION_WAIT, TIME_OUT);
        }
    }

    private void stopLocation() {
        if (sails != null && this.sails.isLocationEngineStarted()) {
            this.sails.stopLocatingEngine();
        }
    }

    /**
     * Uses the label of the first region the device is in, unless that region is typed freedom,
     * boundary or lock or there is none; then it falls back to the nearest labelled region by path
     * length. Returns an empty string when nothing is found.
     */
    private String getNearestLocationRegion() {
        String nearestLocationRegion = "";
        List<LocationRegion> locationRegionList = sails.getCurrentInRegions();
        if (locationRegionList != null && locationRegionList.size() > 0) {
            String type = locationRegionList.get(0).type;
            if (type != null && (type.equals("freedom") || type.equals("boundary") || type.equals("lock"))) {
                nearestLocationRegion = getNearestLocationRegionFromAll();
            } else {
                nearestLocationRegion = locationRegionList.get(0).label;
            }
        } else {
            nearestLocationRegion = getNearestLocationRegionFromAll();
        }
        return nearestLocationRegion;
    }

    /**
     * Sorts every qualifying region by path length from the current position and takes the first;
     * only done while the engine reports the device inside this building, otherwise returns an
     * empty string.
     */
    private String getNearestLocationRegionFromAll() {
        String nearestLocationRegion = "";
        ArrayList<LocationRegion> allRegions = getAllRegionList();
        List<LocationRegion> locationRegionList;
        if (sails.isInThisBuilding() && allRegions != null && (locationRegionList = sails.sortLocationRegionsByPathLength(allRegions)) != null && locationRegionList.size() > 0) {
            nearestLocationRegion = locationRegionList.get(0).label;
        }
        return nearestLocationRegion;
    }

    /**
     * Collects the regions of every floor, skipping those typed freedom, boundary or lock; a null
     * floor list or null per-floor list just adds nothing, so the result is never null.
     */
    private ArrayList<LocationRegion> getAllRegionList() {
        ArrayList<LocationRegion> regions = new ArrayList<LocationRegion>();
        List<String> floorStringList = sails.getFloorNameList();
        if (floorStringList != null) {
            for (String floorName : floorStringList) {
                List<LocationRegion> locationRegionList = sails.getLocationRegionList(floorName);
                if (locationRegionList != null) {
                    for (LocationRegion locationRegion : locationRegionList) {
                        String type = locationRegion.type;
                        if (type == null || !(type.equals("freedom") || type.equals("boundary") || type.equals("lock"))) {
                            regions.add(locationRegion);
                        }
                    }
                }
            }
        }
        return regions;
    }

    /**
     * Saves a Punch only when the point is in the map and both project and app are set; app is
     * assigned only in loadCloudBuilding. Region and userId are added only when present, and the
     * background save's result is only logged.
     */
    private void uploadPunch(final String locationRegion, final boolean inMap) {
        if (inMap && project != null && app != null) {
            Punch punch = new Punch();
            punch.put("floor", sails.getFloor());
            if (!TextUtils.isEmpty(locationRegion)) {
                punch.put("locationRegion", locationRegion);
            }
            // ParseGeoPoint takes latitude first, then longitude.
            punch.put("lonlat", new ParseGeoPoint(sails.getLatitude(), sails.getLongitude()));
            if (this.userId != null) {
                punch.put("userId", this.userId);
            }
            punch.put("project", this.project);
            punch.put("app", this.app);
            punch.put("appName", Constants.getAppName(EpathLocationSDK.context));

            punch.saveInBackground(e -> {
                if (e != null) {
                    L.e("上传打卡数据失败", e.getCause() + "  " + e.getMessage());
                    return;
                }
                L.e("上传打卡数据成功", "上传打卡数据成功");
            });
        }
    }

    /**
     * Requires epathLocationListener to be non-null; this file queues the send only when it is
     * set. nearLocationRegion stays null when no region is found, while uploadPunch receives the
     * empty string and leaves the field out.
     */
    final void sendLocation() {
        EpathLocation epathLocation = new EpathLocation();
        epathLocation.setFloor(sails.getFloor());
        epathLocation.setFloorDescription(sails.getFloorDescription(sails.getFloor()));

        // inThisMap comes from the map view's bounds test, not from the engine's in-building check
        // used for the region lookup.
        boolean inMap = this.sailsMapView.isInMap(new GeoPoint(sails.getLatitude(), sails.getLongitude()));
        epathLocation.setInThisMap(inMap);

        String nearestLocationRegion = getNearestLocationRegion();
        if (!TextUtils.isEmpty(nearestLocationRegion)) {
            epathLocation.setNearLocationRegion(nearestLocationRegion);
        }

        this.epathLocationListener.onReceiveLocation(epathLocation);

        uploadPunch(nearestLocationRegion, inMap);
    }
}
