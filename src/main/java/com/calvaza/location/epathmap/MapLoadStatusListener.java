/*
 * Reacts to the cloud building load that EpathNavigation started. A cache load, or a network load
 * that finishes before any cache load, applies the project's floor, zoom, rotation and routing
 * settings to the map, then toggles location: a running engine is stopped and the map set to
 * general mode, otherwise GPS thresholds and the engine mode are set and the engine started.
 * Progress reports keep loadProgress current for setTargetId. A network failure reports code 3 to
 * the listener.
 */
package com.calvaza.location.epathmap;

import com.fenrovia.engine.PathRoutingManager;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.calvaza.location.epathmap.model.bean.InitNavErrorException;
import com.calvaza.location.epathmap.utils.L;

import java.util.List;

final class MapLoadStatusListener implements SAILS.OnLoadStatusCallback {
    final EpathNavigation navigation;

    MapLoadStatusListener(EpathNavigation navigation) {
        this.navigation = navigation;
    }

    @Override
    public void onCacheLoaded() {
        // Set before any setup, so a network finish arriving afterwards skips its duplicate setup.
        navigation.mapCached = true;
        //设置GPS楼层
        navigation.sails.setGPSFloorLayer(navigation.project.getGpsFloorlayer() + "");
        List<String> floors = navigation.sails.getFloorNameList();
        // Map settings apply only when the building has at least one floor; the location toggle
        // below runs either way.
        if (!floors.isEmpty()) {
            if (navigation.project.getFloorName() != null) {
                navigation.mapView.loadFloorMap(navigation.project.getFloorName());
            }

            navigation.mapView.setNavigationModeYOffsetHeightRatio(0.22);

            L.e("zoomlevel1", String.valueOf(navigation.project.getZoom()));
            // The zoom is turned into text and parsed back, so setZoomLevel gets a float whatever
            // numeric type getZoom returns.
            navigation.mapView.getMapViewPosition().setZoomLevel(Float.parseFloat(navigation.project.getZoom() + ""));
            navigation.mapView.setAnimatingToRotationAngle((float) navigation.project.getAngle());
            navigation.navigationZoom = navigation.project.getNavigationZoom();

            L.e("zoomlevel2",
                    String.valueOf(navigation.mapView.getMapViewPosition().getZoomLevel()));
            navigation.routingManager = navigation.mapView.getRoutingManager();
            // Routes prefer elevators, may cross location regions and start from the user's own
            // position.
            navigation.routingManager.setRouteMode(PathRoutingManager.ELEVATOR_FIRST);
            navigation.routingManager.locationRegionCrossable(true);
            navigation.routingManager.setStartRegion(PathRoutingManager.MY_LOCATION);
        }
        if (navigation.sails != null) {
            // This acts as a toggle: a load event arriving while the engine runs stops location
            // and hides the marker instead of restarting.
            if (navigation.sails.isLocationEngineStarted()) {
                navigation.mapView.setLocatorMarkerVisible(false);
                navigation.mapView.invalidate();
                navigation.sails.stopLocatingEngine();
                navigation.mapView.setMode(SAILSMapView.GENERAL);
            } else {
                //设置GPS信号强度阈值
                navigation.sails.setGPSThresholdParameter(navigation.project.getInToOut(), navigation.project.getOutToIn(), navigation.project.getPowerThreshold());
                //设置当前环境中的信标密度较高
                navigation.sails.setEnvironmentIsHighBeaconDensity(true);
                //初始化定位模式
                setLocationEngineOption();

                // setLocationEngineOption runs first, so engine and map modes are set before
                // locating starts.
                navigation.sails.startLocatingEngine();
                L.e("dddd", "start location");
            }
        }
    }

    @Override
    public void onNetworkLoadingProgress(boolean finished, int progress) {
        // Stored on every report, finished or not; a value of 100 or more lets setTargetId resolve
        // ids even before mapCached is set.
        navigation.loadProgress = progress;
        // Skipped when onCacheLoaded has already set mapCached, so setup runs once per
        // cache-or-network pair.
        if (finished && !navigation.mapCached) { // 完成加载
            navigation.sails.setGPSFloorLayer(navigation.project.getGpsFloorlayer() + "");//设置GPS楼层
            L.e("dddd", "load NetworkLoading ");
            List<String> floors = navigation.sails.getFloorNameList();
            if (!floors.isEmpty()) {

                if (navigation.project.getFloorName() != null) {
                    navigation.mapView.loadFloorMap(navigation.project.getFloorName());
                }

                navigation.mapView.setNavigationModeYOffsetHeightRatio(0.22);

                L.e("zoomlevel1", String.valueOf(navigation.project.getZoom()));
                navigation.mapView.getMapViewPosition().setZoomLevel(Float.parseFloat(navigation.project.getZoom() + ""));
                navigation.mapView.setAnimatingToRotationAngle((float) navigation.project.getAngle());
                navigation.navigationZoom = navigation.project.getNavigationZoom();

                L.e("zoomlevel2",
                        String.valueOf(navigation.mapView.getMapViewPosition().getZoomLevel()));
                navigation.routingManager = navigation.mapView.getRoutingManager();
                navigation.routingManager.setRouteMode(PathRoutingManager.ELEVATOR_FIRST);
                navigation.routingManager.locationRegionCrossable(true);
                navigation.routingManager.setStartRegion(PathRoutingManager.MY_LOCATION);
            }
            if (navigation.sails != null) {
                if (navigation.sails.isLocationEngineStarted()) {
                    navigation.mapView.setLocatorMarkerVisible(false);
                    navigation.mapView.invalidate();
                    navigation.sails.stopLocatingEngine();
                    navigation.mapView.setMode(SAILSMapView.GENERAL);
                } else {
                    //设置GPS信号强度阈值
                    navigation.sails.setGPSThresholdParameter(navigation.project.getInToOut(), navigation.project.getOutToIn(), navigation.project.getPowerThreshold());
                    //设置当前环境中的信标密度较高
                    navigation.sails.setEnvironmentIsHighBeaconDensity(true);
                    //初始化定位模式
                    setLocationEngineOption();

                    navigation.sails.startLocatingEngine();
                    L.e("dddd", "start location");
                }
            }

            // Set only after setup here, unlike onCacheLoaded, so during setup setTargetId still
            // relies on loadProgress.
            navigation.mapCached = true;

        }
    }

    private void setLocationEngineOption() {
        // locationMode is forced to 1 on every call, so the switch always calls setMode with 2592
        // and then 2080.
        navigation.locationMode = 1;
        // Returns before any mode change when stopNavigation has nulled the engine or view.
        if (navigation.sails == null || navigation.mapView == null) {
            return;
        }
        switch (navigation.locationMode) {
            case 0:
                navigation.sails.setMode(10240);
                break;
            case 1:
                navigation.sails.setMode(2592);
                navigation.sails.setMode(2080);
                break;

            case 2:
                navigation.sails.setMode(2050);
                break;

            default:
                break;
        }
        // Inside this building the map locks on the location and follows the phone heading;
        // outside it stays in general mode.
        if (navigation.sails.isInThisBuilding()) {
            navigation.mapView.setMode(SAILSMapView.LOCATION_CENTER_LOCK | SAILSMapView.FOLLOW_PHONE_HEADING);
        } else {
            navigation.mapView.setMode(SAILSMapView.GENERAL);
        }
    }

    @Override
    public void onNetworkLoadingFailed(String msg) {
        L.e("dddd", "load map fail");
        // The engine's message is not passed on; the listener, if set, gets code 3 with fixed
        // text.
        InitNavErrorException errorException = new InitNavErrorException(3, "网络异常 加载地图失败");
        if (navigation.listener != null)
            navigation.listener.onError(errorException);
    }

}
