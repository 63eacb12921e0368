/*
 * Sets up a SAILS engine and map view, finds one Parse project by id, loads its cloud building,
 * then resolves target ids to map regions and routes from the user's position to each. Both
 * constructors run initEngine and then loadProject, whose background query hands the building to
 * MapLoadStatusListener; that listener sets mapCached and loadProgress, which setTargetId checks
 * before it looks regions up. startRouting only routes to regions that setTargetId stored, so
 * setTargetId must succeed first. Synchronous results come back as UserToTargetData lists;
 * asynchronous failures go to the registered listener.
 */
package com.calvaza.location.epathmap;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.PathRoutingManager;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.core.model.GeoPoint;
import com.calvaza.location.R;
import com.calvaza.location.epathmap.model.bean.InitNavErrorException;
import com.calvaza.location.epathmap.model.bean.UserToTargetData;
import com.calvaza.location.epathmap.model.parse.App;
import com.calvaza.location.epathmap.model.parse.Project;
import com.calvaza.location.epathmap.utils.L;
import com.calvaza.location.epathmap.utils.T;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 两点导航
 */

public class EpathNavigation {
    private Context context;
    private Activity activity;

    /**
     * Latest network load progress from MapLoadStatusListener; starting at -100 makes setTargetId
     * treat the map as loading until it reaches 100 or mapCached is set.
     */
    int loadProgress = -100;
    /**
     * Set by MapLoadStatusListener once the building is loaded from cache or network; when true,
     * setTargetId looks regions up whatever loadProgress says.
     */
    boolean mapCached;
    private final int navigationMode;
    /**
     * Set to 1 here and forced to 1 again by MapLoadStatusListener before it chooses the engine
     * mode.
     */
    int locationMode;
    /**
     * Receives asynchronous errors from project loading, map loading and Bluetooth scan failure;
     * every onError call checks it for null, so with no listener errors are dropped.
     */
    UserToTargetLocationListener listener;
    private boolean enabled = true;

    private App app;
    /**
     * The project whose objectId equals projectId, set by the first successful query; it stays
     * null when none matches, and MapLoadStatusListener reads its map settings.
     */
    Project project;
    private String projectId;
    /**
     * True until the first successful query result is handled; afterwards later results are
     * ignored and query errors are no longer reported.
     */
    private boolean initPending = true;
    /**
     * Copied from the project's navigation zoom when the map finishes loading.
     */
    double navigationZoom;

    SAILS sails;
    SAILSMapView mapView;
    /**
     * Taken from the map view and configured by MapLoadStatusListener after loading.
     */
    PathRoutingManager routingManager;
    private String targetName;
    /**
     * Ids kept by the last setTargetId call with a list: ids that were found, plus ids given while
     * the map was still loading.
     */
    private ArrayList<String> targetIds = null;
    /**
     * Regions found by the last setTargetId call; while null, startRouting answers only with error
     * code 8.
     */
    private ArrayList<LocationRegion> targetRegions;

    /**
     * 设置地图projectId与target的ID
     *
     * @param projectId
     * @param targetIds
     */
    public EpathNavigation(Context context, String projectId, ArrayList<String> targetIds) {
        this.projectId = projectId;
        this.context = context;

        // The field is still null here because its initializer has just run, so the argument is
        // assigned; setTargetId then replaces it with its own list.
        if (this.targetIds == null) {
            this.targetIds = targetIds;
        } else {
            this.targetIds.clear();
            this.targetIds = targetIds;
        }

        locationMode = 1;
        navigationMode = 4;
        // The engine and map view must exist before loadProject, because its query callback calls
        // sails.loadCloudBuilding.
        initEngine();
        loadProject();
        // Loading runs in the background, so mapCached is normally still false and loadProgress
        // -100 at this point; each id is then kept with error code 4 and no region is stored.
        setTargetId(targetIds);
    }

    /**
     * 设置地图projectId
     *
     * @param projectId 地图ID
     */
    public EpathNavigation(Context context, String projectId) {
        this.projectId = projectId;
        this.context = context;

        locationMode = 1;
        navigationMode = 4;
        initEngine();
        // No targets are set here; setTargetId has to be called after the map loads before
        // startRouting can route.
        loadProject();
    }

    /**
     * 设置目标点ID
     *
     * @param targetIds
     */
    public ArrayList<UserToTargetData> setTargetId(ArrayList<String> targetIds) {
        // One result per id; for example ids a and b on a loaded map, with a found and b unknown,
        // give a success carrying a's name and floor plus an error with code 7 for b, and only a's
        // id and region are stored.
        ArrayList<UserToTargetData> errorCodeMsgs = new ArrayList<>();
        if (targetIds != null) {
            // Each call with a list replaces the kept ids and regions, so earlier targets are
            // dropped even when every new id fails.
            this.targetIds = new ArrayList<>();
            targetRegions = new ArrayList<>();

            for (int i = 0; i < targetIds.size(); i++) {
                String targetId = targetIds.get(i);
                L.e("dddd", "hasCached" + mapCached);
                // While loading, the id is kept but its lookup is skipped and no region is stored;
                // loading counts as done once mapCached is true or loadProgress is at least 100.
                if (!mapCached && loadProgress < 100) {
                    //提示正在加载地图
                    UserToTargetData errorMsg = new UserToTargetData();
                    errorMsg.setSuccess(false);
                    errorMsg.setTargetId(targetId);
                    errorMsg.setErrorCode(4);
                    errorMsg.setErrorMessage("正在加载地图!");
                    errorCodeMsgs.add(errorMsg);
                    this.targetIds.add(targetId);
                    continue;
                }
                //根据targetIds找到LocationRegion
                LocationRegion targetRegion = findRegionByUuid(targetId);
                if (targetRegion == null) {
                    // An unknown id gets its error entry and is left out of routing.
                    UserToTargetData errorMsg = new UserToTargetData();
                    errorMsg.setSuccess(false);
                    errorMsg.setTargetId(targetId);
                    errorMsg.setErrorCode(7);
                    errorMsg.setErrorMessage("没有找到目标点!");
                    errorCodeMsgs.add(errorMsg);
                    continue;
                }
                UserToTargetData successMsg = new UserToTargetData();
                successMsg.setSuccess(true);
                successMsg.setTargetId(targetId);
                successMsg.setTarget(targetRegion.getName());
                successMsg.setTargetFloor(targetRegion.getFloorNumber());
                this.targetIds.add(targetId);

                errorCodeMsgs.add(successMsg);
                targetRegions.add(targetRegion);
            }
        } else {
            //提示目标点为空
            UserToTargetData errorMsg = new UserToTargetData();
            // A null list leaves the earlier ids and regions untouched and returns one entry with
            // code 8 and no target id.
            errorMsg.setSuccess(false);
            errorMsg.setErrorCode(8);

            errorMsg.setErrorMessage("没有设置目标地列表!");
            errorCodeMsgs.add(errorMsg);
        }
        return errorCodeMsgs;
    }

    /**
     * Creates the engine and view, points them at the SDK's map server and an ecsgroup folder on
     * external storage, and registers listeners; the floor-change listener reloads the map for the
     * user's floor and the scan-failure listener reports errors, while the others here do nothing.
     */
    private void initEngine() {
        sails = new SAILS(context);
        sails.setServerURL(EpathLocationSDK.mapServerUrl);
        // FONT_LANGUAGE is a static field, so this setting applies to every LocationRegion, not
        // just this instance's.
        LocationRegion.FONT_LANGUAGE = 0;
        mapView = new SAILSMapView(context);
        mapView.setSAILSEngine(sails);
        File file = new File(Environment.getExternalStorageDirectory(), "ecsgroup");
        mapView.setOutsourcingPath(file.toString());

        sails.setMagneticCalibrationCallback(new MagneticCalibrationCallback(this));
        sails.setBLEScanFailCallback(new BleScanFailListener(this));
        sails.setOnFloorChangeListener(new FloorChangeReloadListener(this));
        sails.setOnLocationChangeEventListener(new LocationChangeListener(this));
        mapView.setOnModeChangedListener(new MapModeChangeListener(this));
        mapView.setOnFloorChangedListener(new MapFloorChangeListener(this));
    }

    /**
     * 注册用户与目标点位置关系监听
     *
     * @param listener 监听
     */
    public void registerUserToTargetLocationListener(final UserToTargetLocationListener listener) {
        // Replaces any earlier listener; stopNavigation sets it back to null.
        this.listener = listener;
    }

    /**
     * 开始规划路线
     */
    public ArrayList<UserToTargetData> startRouting() {
        // One entry per stored region: no located position inside the map gives code 6, a failed
        // sails.route3D gives code 5, and a success carries the distance, the user's floor and
        // coordinates, the nearest region and, when known, the building name.
        ArrayList<UserToTargetData> errorCodeMsgs = new ArrayList<>();
        if (targetRegions != null) {
            int totalDistance;
            for (int i = 0; i < targetRegions.size(); i++) {
                LocationRegion region = targetRegions.get(i);
                String regionId = targetIds.get(i);
                // Once stopNavigation has nulled sails, hasFix is false and every region gets code
                // 6.
                boolean hasFix = sails != null && sails.isLocationFix();
                // The map check only runs when located, so latitude and longitude are never read
                // otherwise.
                boolean inMap = hasFix && mapView.isInMap(new GeoPoint(sails.getLatitude(), sails.getLongitude()));
                if (!hasFix || !inMap) {
                    //提示定位失败或者不在地图范围内
                    UserToTargetData errorMsg = new UserToTargetData();
                    errorMsg.setSuccess(false);
                    errorMsg.setTargetId(regionId);
                    errorMsg.setTargetFloor(region.getFloorNumber());
                    errorMsg.setErrorCode(6);
                    errorMsg.setErrorMessage("定位失败!");
                    errorCodeMsgs.add(errorMsg);
                    continue;
                }
                SAILS.RoutingInfo routingInfo = sails.route3D(region);
                if (!routingInfo.success) {
                    //提示路径规划失败
                    UserToTargetData errorMsg = new UserToTargetData();
                    errorMsg.setSuccess(false);
                    errorMsg.setTargetId(regionId);
                    errorMsg.setTargetFloor(region.getFloorNumber());
                    errorMsg.setErrorCode(5);
                    errorMsg.setErrorMessage("路径规划失败!");
                    errorCodeMsgs.add(errorMsg);
                    continue;
                }
                totalDistance = routingInfo.getDistance();
                L.e("dddd distance", String.valueOf(totalDistance));
                // targetName is a field, so after the loop it holds the name of the last target
                // routed successfully.
                targetName = region.getName();

                //提示路径规划成功
                UserToTargetData successMsg = new UserToTargetData();
                successMsg.setSuccess(true);
                successMsg.setTargetId(regionId);
                successMsg.setTargetFloor(region.getFloorNumber());
                successMsg.setTarget(targetName);
                successMsg.setToTargetDistance(totalDistance);
                successMsg.setLocationFloor(sails.getFloorNumber());
                successMsg.setLongitude(sails.getLongitude());
                successMsg.setLatitude(sails.getLatitude());
                LocationRegion nearestRegion;
                List<LocationRegion> list = sails.getCurrentInRegions();
                // If the user is inside a freedom, boundary or lock region, or inside no region,
                // the label and uuid come from the nearest other region by path length.
                if (list != null && list.size() > 0) {
                    // Only the first region in the list decides; other regions the user is inside
                    // are not checked.
                    String type = list.get(0).type;
                    if (type != null && (type.equals("freedom") || type.equals("boundary") || type.equals("lock"))) {
                        nearestRegion = findNearestRegion();
                    } else {
                        nearestRegion = list.get(0);
                    }

                } else {
                    nearestRegion = findNearestRegion();
                }
                // A null nearest region yields an empty name but a null uuid.
                successMsg.setNearLocationRegionName(nearestRegion == null ? "" : nearestRegion.label);
                successMsg.setNearLocationRegionUUid(nearestRegion == null ? null : nearestRegion.uuid);
                String buildingName = sails.getBuildingName();
                if (buildingName != null)
                    successMsg.setBuildingName(buildingName);

                errorCodeMsgs.add(successMsg);
            }
        } else {
            //提示目标点为空
            UserToTargetData errorMsg = new UserToTargetData();
            errorMsg.setSuccess(false);
            errorMsg.setErrorCode(8);
            errorMsg.setErrorMessage("没有设置目标地列表!");
            errorCodeMsgs.add(errorMsg);
        }
        return errorCodeMsgs;
    }

    /**
     * Returns the closest region by path length across all floors, skipping freedom, boundary and
     * lock types. Returns null when outside the building or when no region qualifies.
     */
    private LocationRegion findNearestRegion() {
        // Candidates from every floor are gathered first and handed to the engine for ordering;
        // the first of the sorted list is taken.
        ArrayList<LocationRegion> regions = new ArrayList<LocationRegion>();
        List<String> floorNames = sails.getFloorNameList();
        if (floorNames != null) {
            for (String floorName : floorNames) {
                List<LocationRegion> regionList = sails.getLocationRegionList(floorName);
                if (regionList != null) {
                    for (LocationRegion region : regionList) {
                        String type = region.type;
                        if (type != null
                                && (type.equals("freedom") || type.equals("boundary") || type.equals("lock"))) {
                            continue;
                        }
                        regions.add(region);
                    }
                }

            }
        }
        // Outside this building the gathered candidates are discarded and null is returned.
        if (sails.isInThisBuilding()) {
            // 计算最近的兴趣点
            List<LocationRegion> nearbyRegions = sails.sortLocationRegionsByPathLength(regions);
            if (nearbyRegions != null && nearbyRegions.size() > 0) {
                return nearbyRegions.get(0);
            }
        }
        return null;
    }

    // 读取地图。
    private void loadProject() {
        // Reset so the first successful result of this query is handled and later ones are
        // skipped.
        initPending = true;

        if (EpathLocationSDK.app != null) {
            this.app = EpathLocationSDK.app;
            // 读取地图。
            ParseQuery<Project> projectQuery = EpathLocationSDK.app.getProjects().getQuery();
            // 如果不是调试模式，则过滤掉所有用于调试的地图
            if (!EpathLocationSDK.debug) {
                projectQuery.whereEqualTo("isDebug", false);
            }
            // 加载本地缓存和服务器上的地图数据
            projectQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
            // With CACHE_THEN_NETWORK this callback can run twice, once for the cache and once for
            // the network, which is why initPending guards it.
            projectQuery.findInBackground((data, err) -> {
                if (err != null) {
                    err.printStackTrace();

                    // 缓存未命中时不报错
                    if (err.getCode() != ParseException.CACHE_MISS && initPending) {
                        // Any error other than a cache miss before the first success reports code
                        // 1; after a cached success a network error is only printed.
                        InitNavErrorException errorException = new InitNavErrorException(1, "没有读取地图的权限");
                        if (listener != null)
                            listener.onError(errorException);
                    }

                    return;
                }

                // 只处理第一次成功的回调
                if (!initPending) {
                    //非首次加载地图
                    return;
                }
                initPending = false;

                // 查询成功，开始加载地图
                for (int i = 0; i < data.size(); ++i) {
                    Project p = data.get(i);
                    // Stops at the first project whose objectId equals projectId.
                    if (p.getObjectId().equals(projectId)) {
                        project = p;
                        //找到地图了设置ProjectId
                        L.e("dddd map name :  ", project.getName());
                        break;
                    }
                }

                if (project == null) {
                    // 没有读取到地图的权限
                    InitNavErrorException errorException = new InitNavErrorException(1, "没有读取地图的权限");
                    if (listener != null)
                        listener.onError(errorException);
                    return;
                }

                // 检查 E-Path 地图信息的完整性
                if (project.getBuildingId().isEmpty() ||
                        project.getToken().isEmpty()) {
                    // 地图信息不完整
                    InitNavErrorException errorException = new InitNavErrorException(2, "地图信息不完整");
                    if (listener != null)
                        listener.onError(errorException);
                    return;
                }
                // Loading results arrive at MapLoadStatusListener, which applies map settings and
                // starts or stops location.
                sails.loadCloudBuilding(project.getToken(), project.getBuildingId(), new MapLoadStatusListener(this));
            });
        } else {
            // Without EpathLocationSDK.app no query runs and the listener gets no error; only
            // T.showShort is called with a string resource.
            T.showShort(R.string.ips_location_init_ipsmap_fail);
        }
    }

    //按照地图ID找到我们数据库中的LocationRegion
    private LocationRegion findRegionByUuid(String uuid) {
        // Returns the first region, in the engine's floor order, whose uuid matches; freedom,
        // boundary and lock regions and regions without a uuid are skipped, so their ids come back
        // as not found.
        ArrayList<LocationRegion> regions = new ArrayList<>();
        List<String> floorNames = sails.getFloorNameList();

        if (floorNames != null) {
            for (String floorName : floorNames) {
                List<LocationRegion> regionList = sails.getLocationRegionList(floorName);
                if (regionList != null) {
                    for (LocationRegion region : regionList) {
                        String type = region.type;
                        if (type != null
                                && (type.equals("freedom") || type.equals("boundary") || type.equals("lock"))) {
                            continue;
                        }
                        if (TextUtils.isEmpty(region.uuid)) {
                            continue;
                        }
                        if (region.uuid.equals(uuid)) {
                            return region;
                        }
                    }
                }

            }
        }
        return null;
    }

    /**
     * 停止导航
     */
    public void stopNavigation() {
        // References are cleared first; later errors reach no listener because every onError call
        // checks for null.
        activity = null;
        context = null;
        listener = null;
        // The engine is only stopped if it was started.
        if (sails != null && sails.isLocationEngineStarted()) {
            sails.stopLocatingEngine();
        }

        sails = null;
        mapView = null;
    }
}
