/*
 * Runs indoor route guidance as an Android Handler that re-routes about every 100 ms while
 * enabled, asking the SAILS engine for a path from a start region (or the live position,
 * MY_LOCATION) to a target region. Each successful result updates the distances, the list of
 * floor-change points and the saved reference path, then notifies the OnRoutingUpdateListener.
 * Every 250 ms at most, it rebuilds the overlay lines for the floor being browsed from
 * corner-rounded node lists. Callers set the start, the target and any options first, then call
 * enableHandler; disableHandler stops the loop and clears the map.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.fenrovia.engine.SAILS.GeoNode;
import com.fenrovia.engine.SAILS.RoutingInfo;
import com.fenrovia.engine.SAILSLocationManager.SwitchFloorStatus;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.util.MercatorProjection;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.PolygonalChain;
import com.fenrovia.engine.overlay.Polyline;
import com.fenrovia.engine.overlay.PolylineWithSmallArrow;
import com.fenrovia.engine.overlay.ScreenDensity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PathRoutingManager extends Handler {
	
	/**
	 * When true, the dashed line from the live position to the first path node is never drawn.
	 */
	boolean lockPathEnabled = true;
	
	/**
	 * Values for the static routeMode, shared by every instance; setRouteMode clears the engine's
	 * route cache when the mode changes.
	 */
	public static final int NORMAL_ROUTING = 0;
	public static final int STAIR_ONLY = 1;
	public static final int ESCALATOR_ONLY = 2;
	public static final int ELEVATOR_ONLY = 3;
	public static final int ELEVATOR_AND_ESCALATOR = 4;
	public static final int WHEEL = 5;
	public static final int ELEVATOR_FIRST = 6;
	public static final int ESCALATOR_FIRST = 7;
	public static final int ESCALATOR_AND_STAIR_FIRST = 8;
	
	//if off the path by offsetThreshold meters, refresh the whole path
	double offsetThreshold = 5.0;
	
	/**
	 * Replaces offsetThreshold when the current position lies in no building.
	 */
	double outsideBuildingOffsetThreshold = 15;
	
	static int routeMode = NORMAL_ROUTING;
	boolean routingEnabled = false;
		
	/**
	 * handleMessage routes only while this still holds a Context; the strong context field is used
	 * for the Toasts in enableHandler.
	 */
	WeakReference<Context> contextRef;
		
	ListOverlay routeOverlay = new ListOverlay();
				
	Paint outlinePaint = new Paint();
	Paint pathPaint = new Paint();	
	Paint dashedPaint = new Paint();
	Paint extraPaint = new Paint();
	Paint pathStrokePaint = new Paint();
	
	Drawable startMarkerDrawable = null;
	Drawable targetMarkerDrawable = null;
	
	Context context = null;
	SAILS sails;
	SAILSMapView mapView;
	
	/**
	 * Both are compared by reference throughout, so setting an equal but distinct region counts as
	 * a change.
	 */
	LocationRegion targetRegion = null;
	LocationRegion startRegion = null;
	
	
	int pathDistance = 0;
	/**
	 * Stays -1 until a route is computed with a location fix.
	 */
	int nearestTransferDistance = -1;
	
	/**
	 * The route that is published to the engine and drawn; savedPathNodes is the reference path
	 * that route3DwithSavedRoutedPath matches against until it is invalidated.
	 */
	List<GeoNode> currentAllPathNodes = null;
	List<GeoNode> savedPathNodes = null;
	
	/**
	 * Corner-rounded copy of currentAllPathNodes from the last drawn refresh.
	 */
	List<GeoNode> pathRoundNodes = null;
	
	boolean routingSuccess = false;
	boolean arrivedTarget = false;
	
	/**
	 * Browse-floor segments from the last drawn refresh, cleared and refilled at each redraw.
	 */
	List<List<GeoPoint>> floorRoutingPaths = new ArrayList<List<GeoPoint>>();
	
	List<SwitchFloorInfo> switchFloorInfos = null;
	
	/**
	 * Sentinel start region meaning the live position; it is always compared by identity.
	 */
	public static LocationRegion MY_LOCATION = new LocationRegion();
	
	OnRoutingUpdateListener listener = null;
	
	/**
	 * With onlyOnce set, currentAllPathNodes is replaced only while routedOnce is false, so the
	 * first path stays drawn until routingOnceRefresh.
	 */
	private boolean onlyOnce = false;
	private boolean routedOnce = false;
	private boolean savedPathValid = false;

	private ArrayList<List<GeoPoint>> routeSegments = new ArrayList<List<GeoPoint>>();
	
	/**
	 * One floor change along the route, or the final destination entry, with the position of the
	 * node where it starts.
	 */
	public class SwitchFloorInfo{
		public static final int UP = 1;
		public static final int DOWN = 2;
		public static final int GO_TARGET = 3;
		private static final int TRANSFER = 4;

		public static final int STAIR = 5;
		public static final int ESCALATOR = 6;
		public static final int ELEVATOR = 7;
		public static final int DESTINATION = 8;
		
		public int nodeType;
		public double lon;
		public double lat;
		public int direction;
		public String fromFloorname;
		public String toFloorname;
		
		public LocationRegion fromBelongsRegion;
		
		/**
		 * fromFloorname falls back to an empty string when the node has no region, and
		 * fromBelongsRegion may then be null.
		 */
		SwitchFloorInfo(GeoNode node, int nodeType, int direction, String toFloorname){
			this.nodeType = nodeType;
			this.lon = node.longitude;
			this.lat = node.latitude;
			this.direction = direction;
			this.fromFloorname =  (node.BelongsRegion == null)? "" : node.BelongsRegion.getFloorName();
			this.toFloorname = toFloorname;
			this.fromBelongsRegion = node.BelongsRegion;
		}
		
	}
	
	/**
	 * Holds routeInfo.pathIndex from the last live-location route; it stays Integer.MAX_VALUE
	 * until then.
	 */
	private int currentFloorRemainingDistance = Integer.MAX_VALUE;
	
	public int getCurrentFloorRemainingDistance(){
		return currentFloorRemainingDistance;
	}
	
	private static final int ARROW_SIZE = 10;
	private static final int ARROW_STEP = 3;
	
	public void setOnRoutingUpdateListener(OnRoutingUpdateListener listener){
		this.listener = listener;
	}
	
	public interface OnRoutingUpdateListener{
		public void onArrived(LocationRegion region);
		public void onRouteSuccess();
		public void onRouteFail();
		public void onPathDrawFinish();
		public void onTotalDistanceRefresh(int distance);
		public void onReachNearestTransferDistanceRefresh(int distance, int nodetType);
		public void onSwitchFloorInfoRefresh(List<SwitchFloorInfo> infoList, int idx);
		public void onPathRearranged();
	}
	
	
	PathRoutingManager(SAILSMapView mapView){
		
		this.sails = mapView.sailsEngine;
		this.mapView = mapView;
		contextRef = new WeakReference<Context>(sails.getAppContext());
		context = sails.getAppContext();
		initPaints();
		initStrokePaint();
	}
	
	
	/**
	 * The loop: each tick routes and then schedules the next tick in 100 ms. Once routingEnabled
	 * is false, the early return stops rescheduling.
	 */
	@Override
	public void handleMessage(Message msg){
		
		if(!routingEnabled) return;
		
		if (contextRef.get() != null) {
			updateRoute();
		}
		sleep(100);
	}	
	
	public void setRouteMode(int mode) {
		if (routeMode != mode)
			sails.clearRouteCache();
		routeMode = mode;
	}
	
	public int getRouteMode() {
		return routeMode;
	}
	
	/**
	 * Removing pending what-0 messages first keeps at most one tick queued, so repeated calls
	 * never stack loops.
	 */
	public void sleep(long delayMillis) {
		this.removeMessages(0);
		sendMessageDelayed(obtainMessage(0), delayMillis);
	}
	
	
	private int arrowColor;
	private int highlightColor;
	
	/**
	 * The path is 8 dp wide with round joins and caps, and the dashed line is 3 dp with 20 px
	 * dashes and 20 px gaps.
	 */
	void initPaints(){
		
		
		pathPaint.setColor(0xff4990e2);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setAlpha(255);
	    pathPaint.setStrokeWidth(8.0f*ScreenDensity.density);
	    pathPaint.setStrokeJoin(Join.ROUND);
	    pathPaint.setStrokeCap(Cap.ROUND);
	    pathPaint.setFilterBitmap(true);
	    pathPaint.setAntiAlias(true);
	    
	    highlightColor = Color.rgb(255, 255, 255);
	    
	    // The copy replaces the Paint created with the field and inherits the width, joins and
	    // caps, so the alternative path matches the main one except for its gray color.
	    outlinePaint = new Paint(pathPaint);
	    outlinePaint.setColor(0xffC6C6C6);
	    
	    arrowColor = Color.rgb(229,229,229);
	    
	    dashedPaint.setColor(Color.GRAY);
	    dashedPaint.setStyle(Paint.Style.STROKE); 
	    dashedPaint.setPathEffect(new DashPathEffect(new float[]{20,20}, 0)); 
	    dashedPaint.setStrokeJoin(Join.ROUND);
	    dashedPaint.setStrokeCap(Cap.ROUND);
	    dashedPaint.setFilterBitmap(true);
	    dashedPaint.setAntiAlias(true);
	    dashedPaint.setStrokeWidth(3.0f*ScreenDensity.density);
	    
	}
	
	void initStrokePaint(){
		// setAlpha(200) replaces the zero alpha set here, so the stroke is white at alpha 200 and
		// 13 dp wide, leaving a 2.5 dp rim on each side of the 8 dp path drawn over it.
		pathStrokePaint.setColor(0x00FFFFFF);
		pathStrokePaint.setStyle(Paint.Style.STROKE);
		pathStrokePaint.setAlpha(200);
		pathStrokePaint.setStrokeWidth(13.0f*ScreenDensity.density);
		pathStrokePaint.setStrokeJoin(Join.ROUND);
		pathStrokePaint.setStrokeCap(Cap.ROUND);
		pathStrokePaint.setFilterBitmap(true);
		pathStrokePaint.setAntiAlias(true);
	}
	
	public void setStartMakerDrawable(Drawable back){
		startMarkerDrawable = back;
	}
	
	public void setTargetMakerDrawable(Drawable back){
		targetMarkerDrawable = back;
	}
	
	/**
	 * Any new start drops the saved path and the success, arrival and distance state; the current
	 * path nodes are kept only when the new start is MY_LOCATION.
	 */
	public void setStartRegion(LocationRegion startRegion) {
		if(this.startRegion == startRegion)
			return;
		this.startRegion = startRegion;
		this.savedPathValid = false;
		savedPathNodes = null;
		if(startRegion != MY_LOCATION)
			currentAllPathNodes = null;		
		routingSuccess = false;
		arrivedTarget = false;
		pathDistance = 0;	
		this.onSavedPath = false;
	}
	
	/**
	 * Unlike setStartRegion, a new target always drops the current path nodes.
	 */
	public void setTargetRegion(LocationRegion targetRegion) {
		if(this.targetRegion == targetRegion)
			return;
		this.targetRegion = targetRegion;
		this.savedPathValid = false;
		savedPathNodes = null;
		currentAllPathNodes = null;
		routingSuccess = false;
		arrivedTarget = false;
		pathDistance = 0;
		this.onSavedPath = false;
	}
	
	public Paint getPathPaint(){
		return pathPaint;
	}

	public Paint getPathStrokePaint(){
		return pathStrokePaint;
	}

	public LocationRegion getTargetRegion(){
		return targetRegion;
	}
	
	public LocationRegion getStartRegion(){
		return startRegion;
	}
	
	public int getPathDistance(){
		return pathDistance;
	}
	
	/**
	 * Builder-style setters return this, so they can be chained before enableHandler.
	 */
	public PathRoutingManager routingOnlyOnce(boolean enable){
		this.onlyOnce = enable;
		return this;
	}
	
	/**
	 * This and avoidUpDownFloor set static TransitRouteSearch fields, which affects all routing, not just
	 * this manager.
	 */
	public PathRoutingManager locationRegionCrossable(boolean enable){
		TransitRouteSearch.strictCrossing = enable;
		return this;
	}
	
	public PathRoutingManager avoidUpDownFloor(boolean enable){
		TransitRouteSearch.penalizeFloorChange = enable;
		return this;
	}
	
	/**
	 * set configs first
	 */
	public boolean enableHandler() {
		// BE AWARE OF THE ORDER OF THE STATEMENT
		lastRouteMode = Integer.MAX_VALUE;
		// Resetting these makes isSameRouteRequest report a new request on the first tick, so a
		// fixed start is routed again after re-enabling.
		lastStartRegion = null;
		lastTargetRegion = null;
		
		if (!mapView.getOverlays().contains(this.routeOverlay))
			mapView.getOverlays().add(this.routeOverlay);
		routedOnce = false;
		savedPathValid = false;

		// On a missing region the overlay has already been added, but no tick is scheduled and
		// routing stays disabled.
		if (targetRegion == null) {
			Toast.makeText(context, "Unset Target Point", Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		if (startRegion == null) {
			Toast.makeText(context, "Unset Start Point", Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		sleep(200);// 建立消息队列
		routingEnabled = true;
		routingSuccess = false;
		arrivedTarget = false;
		// A live start locks the map center to the position and follows the phone heading, ORing
		// the flags into the current mode. A fixed start loads its floor and zooms to 20 when
		// another floor is shown.
		if (startRegion == MY_LOCATION) {
			if (!mapView.isCenterLock()) {
				mapView.setMode(mapView.getMode()
						| SAILSMapView.LOCATION_CENTER_LOCK);
			}
			mapView.setMode(mapView.getMode()
					| SAILSMapView.FOLLOW_PHONE_HEADING);
			if (!mapView.isInLocationFloor())
				mapView.loadCurrentLocationFloorMap();
		} else {
			if (!startRegion.getFloorName().equals(
					mapView.getCurrentBrowseFloorName())) {
				mapView.loadFloorMap(startRegion.getFloorName());
				mapView.setAnimationToZoom(20.0f);
			}
		}

		return true;
	}

	/**
	 * The start and target become null, so enableHandler must get both again before routing
	 * resumes.
	 */
	public void disableHandler() {
		routingEnabled = false;
		routingSuccess = false;
		arrivedTarget = false;
		pathDistance = 0;
		
		startRegion = null;
		sails.setLockedPosition(0,0);
		targetRegion = null;
		currentAllPathNodes = null;
		routeOverlay.getOverlayItems().clear();
		mapView.getOverlays().remove(routeOverlay);
		mapView.getMarkerManager().clear();
		mapView.redraw();
		sails.setPathRoutingNodeList(null);
	}

	public boolean isRoutingEnable() {
		return routingEnabled;
	}
	
	public boolean isRoutingSuccess(){
		return routingSuccess;
	}
	
	public boolean isArriveTarget(){
		return arrivedTarget;
	}
	
	public List<GeoNode> getCurrentAllPathNodes() {
		return currentAllPathNodes;
	}

	public List<GeoNode> getCurrentAllPathRoundNodes() {
		return pathRoundNodes;
	}
	
	/**
	 * Returns a new flat list of every point in every segment, in drawing order.
	 */
	public List<GeoPoint> getCurrentFloorRoutingPathNodes() {
		List<GeoPoint> nodes = new ArrayList<GeoPoint>();
		for (List<GeoPoint> geopoints : floorRoutingPaths) {
			for (GeoPoint point : geopoints) {
				nodes.add(point);
			}
		}
		return nodes;
	}
	
	/**
	 * Lets the next successful route replace currentAllPathNodes once more when routingOnlyOnce is
	 * on.
	 */
	public void routingOnceRefresh(){
		this.routedOnce = false;
	}

	/**
	 * main algorithm of the whole class
	 */
	private void updateRoute() {
		// Each tick takes one of three paths: live-location routing against the saved path, a skip
		// when a fixed request is unchanged, or a fresh fixed start-to-target route.
		RoutingInfo routeInfo = null;

		if (startRegion == MY_LOCATION) {
			if (targetRegion.isInRegion(sails.getLongitude(),
					sails.getLatitude())
					&& targetRegion.getFloorNumber() == sails.getFloorNumber()) {
				// arrivedTarget is set after disableHandler because disableHandler resets it to
				// false; the flag blocks a second onArrived.
				if (!arrivedTarget) {
					if(listener!=null)listener.onArrived(targetRegion);
					disableHandler();
					arrivedTarget = true;
				}
				return;
			}
			
			mapView.getMarkerManager().clear();
			
			// These early returns keep the loop alive, since handleMessage still schedules the
			// next tick.
			if(!sails.isInThisBuilding() && !sails.isUseGPS()){
				return;
			}
			
			if(!sails.isLocationFix()){
				return;
			}
			
			// It runs before onSavedPath is recomputed below, so it sees the previous tick's
			// value.
			updateFloorStatus();
			// While a GPS position outside simulation reports an elevator ride, routing pauses
			// until the status changes.
			if(sails.isUseGPS() && !sails.checkMode(SAILS.SIMULATION)){
				SwitchFloorStatus status = sails.locationManager.switchFloorStatus;
				if(status == SwitchFloorStatus.ON_ELEVATOR_DOWN || status == SwitchFloorStatus.ON_ELEVATOR_UP){
					return;
				}
			}
			// Once on the saved path, the current path nodes are passed as well; otherwise only
			// the saved nodes and the target are given.
			if (onSavedPath){
				routeInfo = sails.route3DwithSavedRoutedPath(savedPathNodes, currentAllPathNodes, targetRegion);
			}else {
				routeInfo = sails.route3DwithSavedRoutedPath(savedPathNodes, targetRegion);
			}
			
			// A pathIndex below 6 counts as on the saved path; for example, 4 sets onSavedPath and
			// 6 clears it.
			onSavedPath = routeInfo.pathIndex < 6;
			
			// The threshold is 5 inside a building and 15 outside one, and 12 overrides both when
			// on the saved path. Example: an offset of 8 inside a building re-routes unless on the
			// saved path.
			double threshold = offsetThreshold;
			if (sails.getInBuildingName(sails.getLongitude(), sails.getLatitude()) == null) {
				threshold = outsideBuildingOffsetThreshold;
			}
			if(onSavedPath)
				threshold = 12;
			// A full re-route also invalidates the saved path, so the new result is stored as the
			// reference below.
			if (routeInfo.offset > threshold) {
				routeInfo = sails.route3D(targetRegion);

				savedPathValid = false;
				if (listener != null)
					listener.onPathRearranged();
			} else {
				// Off the saved path with an offset above 3, the route is also redone when the
				// next path node lies in a different building than the position.
				if (!onSavedPath
						&& routeInfo.offset > 3) 
				{
					GeoNode node = routeInfo.getPathNodes().get(1);
					if(node != null && sails.getInBuildingName(sails.getLongitude(), sails.getLatitude()) != sails.getInBuildingName(node.longitude,node.latitude)){
						routeInfo = sails.route3D(targetRegion);
						
						savedPathValid = false;
						if (listener != null)
							listener.onPathRearranged();
					}
				}
			}
			
			this.currentFloorRemainingDistance = routeInfo.pathIndex;
			
		} else if(isSameRouteRequest()) {
			return;
		} else {
			mapView.getMarkerManager().clear();
			routeInfo = sails.route3D(startRegion, targetRegion);

		}
		
		// Everything below applies to all three request kinds; a failed route only clears
		// routingSuccess and reports onRouteFail.
		if (routeInfo.success) {
			pathDistance = routeInfo.getDistance();
			List<GeoNode> nodes = routeInfo.getPathNodes();			
			if (nodes == null)
				return;
			
			// The engine's locked position follows the first path node; disableHandler resets it
			// to 0,0.
			if(nodes.size() > 0)
				sails.setLockedPosition(nodes.get(0).longitude, nodes.get(0).latitude);
			
			if (listener != null)
				listener.onTotalDistanceRefresh(pathDistance);

			// Must run before the nearest-entry search, which reads switchFloorInfos.
			this.updateSwitchFloorInfos(nodes, false);

			if(!onlyOnce || !routedOnce){
				currentAllPathNodes = nodes;
				routedOnce = true;
			}
			
			// The first successful path after invalidation becomes the reference for
			// route3DwithSavedRoutedPath.
			if(!savedPathValid){
				savedPathNodes = nodes;
				savedPathValid = true;
			}
			
			if(!routingSuccess){
				if (listener != null)
					listener.onRouteSuccess();
				routingSuccess = true;
			}
			
			if (currentAllPathNodes == null)
				return;
			
			sails.setPathRoutingNodeList(currentAllPathNodes);
			
			// Picks the entry on the current floor that is closest to the position; near stays 0
			// when no entry starts on this floor.
			if(sails.isLocationFix()){
				int idx = 0;
				int near = 0;
				double minDis = Double.MAX_VALUE;
				for(SwitchFloorInfo info : switchFloorInfos){
					if(sails.getFloor().equals(info.fromFloorname)){
						double dis = sails.getMapDistanceByLngLat(sails.getLongitude(), sails.getLatitude(), info.lon, info.lat);
						if(dis < minDis){
							minDis = dis;
							near = idx;
						}
					}
					idx ++;
				}
				if(listener != null)listener.onSwitchFloorInfoRefresh(switchFloorInfos, near);

				// Sums node-to-node map distance from the path start until a node lies in the
				// nearest entry's region, never adding the last segment. Example: four nodes with
				// no match sum segments 0–1 and 1–2.
				if(currentAllPathNodes.size() < 2){
					nearestTransferDistance = 0;
				}else{
					idx = 0;
					double disTran = 0;
					for(GeoNode node : currentAllPathNodes){
						if(node.BelongsRegion == switchFloorInfos.get(near).fromBelongsRegion)break;
						if(idx+1 >= currentAllPathNodes.size()-1)break;
						disTran += sails.getMapDistanceByLngLat(node.longitude, node.latitude, currentAllPathNodes.get(idx+1).longitude, currentAllPathNodes.get(idx+1).latitude);
						idx ++;
					}
					nearestTransferDistance = Math.round((float)disTran);
				}
				if(listener != null)listener.onReachNearestTransferDistanceRefresh(nearestTransferDistance, switchFloorInfos.get(near).nodeType);
			}else{
				if(listener != null)listener.onSwitchFloorInfoRefresh(switchFloorInfos, -1);
			}
			
			long currTime = System.currentTimeMillis();
			// Routing ticks every 100 ms, but markers and lines are rebuilt at most every 250 ms.
			// A skipped request is forgotten, so a fixed start is routed and drawn again later.
			if(currTime - lastRefreshTime  < 250) {
				lastRouteMode = Integer.MAX_VALUE;
				return;
			}
			lastRefreshTime = currTime;
			
			// A live start shows only the target marker, since the position has its own display.
			if (startRegion == MY_LOCATION) 
				mapView.getMarkerManager().setLocationRegionMarker(targetRegion, targetMarkerDrawable);
			else {
				mapView.getMarkerManager().setLocationRegionMarker(startRegion, startMarkerDrawable);
				mapView.getMarkerManager().setLocationRegionMarker(targetRegion, targetMarkerDrawable);
			}

			
			// The engine's alternative path, when it has at least two nodes, is rounded and drawn
			// underneath in the outline color.
			List<GeoNode> nodeList = new ArrayList<GeoNode>();
			
			if (routeInfo.altPathNodes != null && routeInfo.altPathNodes.size() > 1) {
				nodeList = smoothPath(routeInfo.altPathNodes,50 );
			}
			
			
			ArrayList<List<GeoPoint>> routePolylines= new ArrayList<List<GeoPoint>>(); 
			
			routePolylines.add(new ArrayList<GeoPoint>());
			// lineEmpty == 1 means no on-floor point since the last break, so runs of nodes on other
			// floors open only one new list, and leading off-floor nodes open none.
			int lineEmpty = 1;
			int lineIdx = 0;
			for (GeoNode node : nodeList) {
				if (Math.abs(node.latitude) > 90 || Math.abs(node.longitude) > 180)
					continue;
				if(mapView.getCurrentBrowseFloorName() == null || node.floorname == null)
					continue;
				if (node.floorname.equals(mapView.getCurrentBrowseFloorName())) {
					routePolylines.get(lineIdx).add(new GeoPoint(node.latitude, node.longitude));
					lineEmpty = 0;
				} else if(lineEmpty == 0){
					lineIdx ++;
					routePolylines.add(new ArrayList<GeoPoint>());
					lineEmpty = 1;
				}
			}

			List<PolylineWithSmallArrow> arrowsPoly = new ArrayList<PolylineWithSmallArrow>();
			
			// Each gray polyline gets arrows of ARROW_SIZE in arrowColor.
			for (List<GeoPoint> routePolyline : routePolylines){
			    PolygonalChain polygonalChain = new PolygonalChain(routePolyline);
			    PolylineWithSmallArrow polylineArrow = new PolylineWithSmallArrow(new PolygonalChain(null),outlinePaint,ARROW_SIZE,arrowColor);
			    polylineArrow.setPolygonalChain(polygonalChain);
			    arrowsPoly.add(polylineArrow);
			}
			
			List<GeoNode> localNodes = new ArrayList<GeoNode>();
			localNodes.addAll(currentAllPathNodes);
			
			// Live position as a node, used only for the dashed guide line below.
			GeoNode currentPoint = new GeoNode(sails.getLongitude(),sails.getLatitude());
			currentPoint.floornumber = sails.getFloorNumber();
			currentPoint.floorname = sails.getFloor();
			currentPoint.floorDesc = sails.getFloor();
			
			// Throws when currentAllPathNodes is empty, which is reached only after a success with
			// no nodes.
			GeoNode tempNextNode = localNodes.get(0);
			routeSegments = new ArrayList<List<GeoPoint>>();
			routeSegments.add(new ArrayList<GeoPoint>());
			
			floorRoutingPaths.clear();
			
			int segmentIdx = 0;
			boolean subStarted = true;
			// Splits the rounded main path into browse-floor runs, the same way as the alternative
			// path above, and skips nodes with out-of-range coordinates.
			pathRoundNodes = smoothPath(currentAllPathNodes, 50);
			for (GeoNode node : pathRoundNodes) {
				if (Math.abs(node.latitude) > 90 || Math.abs(node.longitude) > 180)
					continue;
				if(mapView.getCurrentBrowseFloorName() == null || node.floorname == null)
					continue;
				if (node.floorname.equals(mapView.getCurrentBrowseFloorName())) {
					routeSegments.get(segmentIdx).add(new GeoPoint(node.latitude,node.longitude));
					subStarted = false;
				} else if(!subStarted){
					segmentIdx ++;
					routeSegments.add(new ArrayList<GeoPoint>());
					subStarted = true;
				}
			}

			boolean routeChanged = true;
			
			if(routeSegments.size() == floorRoutingPaths.size()){
				int idx = 0;
				routeChanged = false;
				for(List<GeoPoint> pts : routeSegments){
					int idxPt = 0;
					if(pts.size() == floorRoutingPaths.get(idx).size()){
						for(GeoPoint point : pts){
							if(point.latitude != floorRoutingPaths.get(idx).get(idxPt).latitude ||
									point.longitude != floorRoutingPaths.get(idx).get(idxPt).longitude){
								routeChanged = true;
								break;
							}
							idxPt ++;
						}
					}
					if(routeChanged)
						break;
					idx ++;
				}
			}
			
			if(!routeChanged)
				return;
			
			// Order sets the z-order: the gray alternative first, then each segment's white stroke
			// under its blue line.
			routeOverlay.getOverlayItems().clear();
			routeOverlay.getOverlayItems().addAll(arrowsPoly);
			
			for(List<GeoPoint> routePolyline : routeSegments){

			    PolygonalChain polygonalChain = new PolygonalChain(routePolyline);
			    floorRoutingPaths.add(routePolyline);
			    PolylineWithSmallArrow polylineArrow = new PolylineWithSmallArrow(new PolygonalChain(null),pathPaint,ARROW_SIZE);
			    PolylineWithSmallArrow polylineStroke = new PolylineWithSmallArrow(new PolygonalChain(null),pathStrokePaint,ARROW_SIZE);
			    
			    polylineArrow.setPolygonalChain(polygonalChain);
			    polylineStroke.setPolygonalChain(polygonalChain);
			    routeOverlay.getOverlayItems().add(polylineStroke);
			    routeOverlay.getOverlayItems().add(polylineArrow);
			}
			
			
			// Dashed line from the position to the first path node, drawn only for a live start
			// that is not snapped, with lockPathEnabled off and the position's floor shown.
			if (startRegion == MY_LOCATION && !sails.pathSnapped && !lockPathEnabled &&  currentPoint.floorname.equals(mapView.getCurrentBrowseFloorName())) {
				List<GeoPoint> track = new ArrayList<GeoPoint>();
				track.add(new GeoPoint(currentPoint.latitude,currentPoint.longitude));
				track.add(new GeoPoint(tempNextNode.latitude,tempNextNode.longitude));
				PolygonalChain polygonalChain = new PolygonalChain(track);
				Polyline polyline = new Polyline(polygonalChain,dashedPaint);
				routeOverlay.getOverlayItems().add(polyline);
			}
			
			
			mapView.redraw();
			
			// The Handler is bound to the calling thread's looper, and the 200 ms delay runs
			// onPathDrawFinish after the redraw request.
			if(listener != null){
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						listener.onPathDrawFinish();
					}
				}, 200 );
			}

		} else {
			routingSuccess = false;
			if (listener != null)
				listener.onRouteFail();
		}
	}
		
	/**
	 * onSavedPath is recomputed each live tick from pathIndex; floorChangeTime is stamped on every
	 * tick spent on the saved path.
	 */
	private boolean onSavedPath = false;
	private long floorChangeTime = 0;
	
	/**
	 * On the saved path, sets the engine's floor-switch status from the first floor change along
	 * the path: the region last seen up to that node, including the node itself, picks stair,
	 * escalator or elevator by substring, and floor numbers pick up or down. Off the path, the
	 * status returns to NO_FLOOR_CHANGE once 2000 ms have passed since the last stamp.
	 */
	private void updateFloorStatus(){
		if (this.currentAllPathNodes == null || sails.locationManager.activeFloor == null) return;
		if (this.onSavedPath) {
			this.floorChangeTime = System.currentTimeMillis();
			int currentFloor = currentAllPathNodes.get(0).floornumber;
			LocationRegion previousLR = null;
			SwitchFloorStatus status = SwitchFloorStatus.NO_FLOOR_CHANGE;
			for(GeoNode node : currentAllPathNodes){
				if (node.BelongsRegion != null) 
					previousLR = node.BelongsRegion;
				if (currentFloor != node.floornumber) {
					// Floor changes with no region subtype are passed over, and the scan continues
					// to the next differing node.
					if (previousLR == null || previousLR.subtype == null) 
						continue;
					if (previousLR.subtype.contains("stair")){
						if (node.floornumber > currentFloor)
							status = SwitchFloorStatus.ON_STAIR_UP;
						else if (node.floornumber < currentFloor)
							status = SwitchFloorStatus.ON_STAIR_DOWN;
					}else if (previousLR.subtype.contains("escalator")){
						if (node.floornumber > currentFloor)
							status = SwitchFloorStatus.ON_ESCALATOR_UP;
						else if (node.floornumber < currentFloor)
							status = SwitchFloorStatus.ON_ESCALATOR_DOWN;
					}else if (previousLR.subtype.contains("elevator")){
						if (node.floornumber > currentFloor)
							status = SwitchFloorStatus.ON_ELEVATOR_UP;
						else if (node.floornumber < currentFloor)
							status = SwitchFloorStatus.ON_ELEVATOR_DOWN;
					}
					if(status != sails.locationManager.switchFloorStatus){
						Log.e("SAILS", String.format("status:%s", status.toString()));
						sails.locationManager.switchFloorStatus = status;
					}
					break;
				}
			}
			
			// During an elevator ride, the leading run of nodes on the first node's floor is
			// relabeled with the active floor's index, description and directory name.
			currentFloor = currentAllPathNodes.get(0).floornumber;
			if(currentFloor != sails.locationManager.activeFloor.sortIndex &&
					(status == SwitchFloorStatus.ON_ELEVATOR_UP || status == SwitchFloorStatus.ON_ELEVATOR_DOWN)){
				for(GeoNode node : currentAllPathNodes){
					if(currentFloor == node.floornumber){
						node.floornumber = sails.locationManager.activeFloor.sortIndex;
						node.floorDesc = sails.locationManager.activeFloor.description;
						node.floorname = sails.locationManager.activeFloor.directoryName;
					}else{
						break;
					}
				}
				Log.e("SAILS", "previous transfer node changed");
			}
			
				
		}else{
			if(sails.locationManager.switchFloorStatus != SwitchFloorStatus.NO_FLOOR_CHANGE){
				if(System.currentTimeMillis() - this.floorChangeTime > 2000){
					sails.locationManager.switchFloorStatus = SwitchFloorStatus.NO_FLOOR_CHANGE;
					Log.e("SAILS", String.format("status:%s", sails.locationManager.switchFloorStatus.toString()));
				}
				
			}
		}
	
	}
	
	LocationRegion lastStartRegion = null;
	LocationRegion lastTargetRegion = null;
	String lastFloorName = null;
	int lastRouteMode = Integer.MAX_VALUE;
	private long lastRefreshTime = 0;
	
	/**
	 * Records the request whenever it differs, so it returns true only from the second identical
	 * check. Regions are compared by identity, and the floor name with Objects.equals, so two null
	 * names match.
	 */
	private boolean isSameRouteRequest(){
		if(routeMode == lastRouteMode){
			if(startRegion == lastStartRegion && lastTargetRegion == targetRegion && Objects.equals(mapView.getCurrentBrowseFloorName(), lastFloorName)){
				return true;
			}
		}
		lastRouteMode = routeMode;
		lastStartRegion = startRegion;
		lastTargetRegion = targetRegion;
		lastFloorName = mapView.getCurrentBrowseFloorName();
		return false;
		
	}
    
    /**
     * Returns the input list for fewer than two nodes; otherwise it collapses near-collinear
     * nodes, then replaces each same-floor corner with arc points computed in zoom-22 Mercator
     * pixels, so round is in those pixels. First and last nodes are kept, and middle nodes next to
     * a floor change are kept unchanged.
     */
    private List<GeoNode> smoothPath(List<GeoNode> nodes, double round){
    	if(nodes.size() < 2)
    		return nodes;
        List<GeoNode> newNodes = new ArrayList<GeoNode>();
        nodes = collapseCollinearNodes(nodes);
        newNodes.add(nodes.get(0));
        for (int k = 0; k < nodes.size() - 2; k ++){
        	GeoNode n1 = nodes.get(k);
        	GeoNode n2 = nodes.get(k+1);
        	GeoNode n3 = nodes.get(k+2);
			if (!(n1.floornumber == n2.floornumber && n2.floornumber == n3.floornumber)) {
				newNodes.add(n2);
				continue;
			}
        	double[] n1Point = new double[]{MercatorProjection.longitudeToPixelX(n1.longitude, 22f),MercatorProjection.latitudeToPixelY(n1.latitude, 22f)};
        	double[] n2Point = new double[]{MercatorProjection.longitudeToPixelX(n2.longitude, 22f),MercatorProjection.latitudeToPixelY(n2.latitude, 22f)};
        	double[] n3Point = new double[]{MercatorProjection.longitudeToPixelX(n3.longitude, 22f),MercatorProjection.latitudeToPixelY(n3.latitude, 22f)};
			double l1 = distance(n1Point[0], n1Point[1], n2Point[0],
					n2Point[1]);
			double l2 = distance(n2Point[0], n2Point[1], n3Point[0],
					n3Point[1]);
			double l3 = distance(n1Point[0], n1Point[1], n3Point[0],
					n3Point[1]);

			// Law of cosines: this is the cosine of the angle at n2. Nearly straight runs (cosine
			// below -0.9) and very sharp turns (above 0.9) keep the node as is. Example: l1=3,
			// l2=4, l3=5 gives (9+16-25)/24 = 0, a right angle, which is rounded; l3=7 gives -1,
			// straight, which is kept. So is a corner with a side of length 0, which has no angle.
			if (l1 == 0 || l2 == 0 || Math.abs((l1 * l1 + l2 * l2 - l3 * l3)
					/ (2.0 * l1 * l2)) > 0.9) {
				newNodes.add(n2);
				continue;
			}
			// the corner radius is limited per corner, the requested one stays for the next corners
			double currentRound = round;
			// Each side gets at most 1/2.1 of its length, so the arcs of neighboring corners
			// cannot overlap. Example: l1=84, l2=200 with round 50 gives 40.
			if (round > l1 / 2.1)
				currentRound = l1 / 2.1;
			if (currentRound > l2 / 2.1)
				currentRound = l2 / 2.1;
			// Radii under 5 pixels draw a straight cut between the two tangent points instead of
			// an arc.
			boolean line = false;
			if (currentRound < 5)
				line = true;
			int intervals = 5;
			// The arc touches each side currentRound from the corner, and its center lies on the
			// bisector. Unit vectors along the sides keep axis-parallel sides exact.
			double[] u1 = {(n1Point[0] - n2Point[0]) / l1, (n1Point[1] - n2Point[1]) / l1};
			double[] u2 = {(n3Point[0] - n2Point[0]) / l2, (n3Point[1] - n2Point[1]) / l2};
			double[] offset1 = {n2Point[0] + u1[0] * currentRound, n2Point[1] + u1[1] * currentRound};
			double[] offset2 = {n2Point[0] + u2[0] * currentRound, n2Point[1] + u2[1] * currentRound};
			// Distance along the unit-vector sum from the corner to the arc center. For a right
			// angle the dot product is 0, so the center is currentRound along each side.
			double toCenter = currentRound / (1 + u1[0] * u2[0] + u1[1] * u2[1]);
			double[] centerPoint = {n2Point[0] + (u1[0] + u2[0]) * toCenter, n2Point[1] + (u1[1] + u2[1]) * toCenter};
			List<double[]> arcPoints = arcPoints(offset1, offset2,
					centerPoint, intervals, line);
			for (double[] doubles : arcPoints) {
				double lng = MercatorProjection.pixelXToLongitude(doubles[0],
						22f);
				double lat = MercatorProjection.pixelYToLatitude(doubles[1],
						22f);
				GeoNode node = new GeoNode(lng, lat);
				node.floorname = n1.floorname;
				node.floorDesc = n1.floorDesc;
				node.floornumber = n1.floornumber;
				newNodes.add(node);
			}
        }
        newNodes.add(nodes.get(nodes.size()-1));
        return newNodes;
    }
	
    
    /**
     * Returns offset1, intervals−1 points on the circle, and offset2, so intervals 5 gives 6
     * points; a line request gives only the two ends.
     */
    private List<double[]> arcPoints(double[] offset1,double[] offset2,
			double[] centerPoint, int intervals, boolean isLine) {

		List<double[]> points = new ArrayList<double[]>();
		if (isLine || intervals <= 2) {
			points.add(offset1);
			points.add(offset2);
			return points;
		}
		double radius = distance(centerPoint[0], centerPoint[1],
				offset1[0], offset1[1]);
		double theta = Math.atan2(offset1[1] - centerPoint[1], offset1[0]
				- centerPoint[0]);
		double theta0 = Math.atan2(offset2[1] - centerPoint[1], offset2[0]
				- centerPoint[0]);
		// Normalizing to −π…π and negating makes the sweep go the short way from offset1 to
		// offset2. Example: theta 0, theta0 π/2 gives +π/2, so the steps end at offset2.
		double deltaTheta = theta - theta0;

		if (deltaTheta < -Math.PI)
			deltaTheta += 2 * Math.PI;
		if (deltaTheta > Math.PI)
			deltaTheta -= 2 * Math.PI;
		deltaTheta = -deltaTheta;

		points.add(new double[]{offset1[0], offset1[1]});
		for (int i = 1; i < intervals; i++) {
			double x = centerPoint[0] + radius
					* Math.cos(theta + i * deltaTheta / intervals);
			double y = centerPoint[1] + radius
					* Math.sin(theta + i * deltaTheta / intervals);
			points.add(new double[]{x,y});
		}
		points.add(new double[]{offset2[0], offset2[1]});
		return points;
	}
    
    /**
     * Drops middle nodes whose heading, taken in raw longitude and latitude, stays within about
     * 6.8 degrees (cosine 0.993) of the heading leaving the last kept node. Nodes on either side
     * of a floor change and the final node are always kept.
     */
    private List<GeoNode> collapseCollinearNodes(List<GeoNode> nodes){
    		List<GeoNode> newNodes = new ArrayList<GeoNode>();
    		double lastAngle = Double.MAX_VALUE;
    		GeoNode n1 = nodes.get(0);
    		for(int k = 1;k < nodes.size(); k ++){
    			GeoNode n2 = nodes.get(k);
    			if(n1.floornumber != n2.floornumber){
    				// n2 is added once, as n1 of the next step or as the last node.
    				newNodes.add(n1);
    				lastAngle = Double.MAX_VALUE;
    				n1 = n2;
    				continue;
    			}
    			double t = Math.atan2(n2.latitude - n1.latitude, n2.longitude - n1.longitude);
    			// The last node and the node just before a floor change are always kept.
    			if(k+1 != nodes.size() && n2.floornumber == nodes.get(k+1 == nodes.size()?k:(k+1)).floornumber){
	    			if(lastAngle == Double.MAX_VALUE || Math.cos(lastAngle - t)  < 0.993){
	    				newNodes.add(n1);
	        			lastAngle = t;
	        			n1 = n2;
	    			}else{
	    				n1 = n2;
	    				continue;
	    			}
    			}else{
    				newNodes.add(n1);
        			lastAngle = t;
        			n1 = n2;
    			}
    		}
    		newNodes.add(nodes.get(nodes.size()-1));
    		return newNodes;
    }
	
    private double distance(double x1, double y1, double x2, double y2){
    return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
 
    }

	/**
	 * Builds one entry per consecutive node pair that changes floor between two transfer regions
	 * of subtype escalator, stair or elevator, then always appends a destination entry. Any other
	 * pair breaks an elevator chain.
	 */
	private void updateSwitchFloorInfos(List<GeoNode> nodes, boolean skipSame){
		
		List<SwitchFloorInfo> infos = new ArrayList<SwitchFloorInfo>();
		if(nodes == null) return;
		int idx = -1;
		LocationRegion preBelongsTo = null;
		SwitchFloorInfo lastInfo = null;
		for(GeoNode node : nodes){
			idx ++;
			if(idx == nodes.size()-1) break;
			if(node.floornumber == nodes.get(idx+1).floornumber)
			{
				preBelongsTo = null;
				lastInfo = null;
				continue;
			}
			if(node.BelongsRegion == null ||nodes.get(idx+1).BelongsRegion == null){
				preBelongsTo = null;
				lastInfo = null;
				continue;
			}
			if(node.BelongsRegion.type == null || nodes.get(idx+1).BelongsRegion.type == null){
				preBelongsTo = null;
				lastInfo = null;
				continue;
			}
			if(!node.BelongsRegion.type.equals("transfer") || !nodes.get(idx+1).BelongsRegion.type.equals("transfer")){
				preBelongsTo = null;
				lastInfo = null;
				continue;
			}
			if(node.BelongsRegion.subtype == null || nodes.get(idx+1).BelongsRegion.subtype == null){
				preBelongsTo = null;
				lastInfo = null;
				continue;
			}
			if(!node.BelongsRegion.subtype.equals("escalator") && !node.BelongsRegion.subtype.equals("stair") && !node.BelongsRegion.subtype.equals("elevator")){
				preBelongsTo = null;
				lastInfo = null;
				continue;
			}
			
			if(!nodes.get(idx+1).BelongsRegion.subtype.equals("escalator") && !nodes.get(idx+1).BelongsRegion.subtype.equals("stair") && !nodes.get(idx+1).BelongsRegion.subtype.equals("elevator")){
				preBelongsTo = null;
				lastInfo = null;
				continue;
			}
			int direction = 0;
			int nodeType = 0;
			String toFloor = nodes.get(idx+1).BelongsRegion.getFloorName();
			if(nodes.get(idx+1).floornumber > node.floornumber)
				direction = SwitchFloorInfo.UP;
			else if(nodes.get(idx+1).floornumber < node.floornumber)
				direction = SwitchFloorInfo.DOWN;
			
			if(node.BelongsRegion.subtype.equals("escalator"))
				nodeType = SwitchFloorInfo.ESCALATOR;
			else if(node.BelongsRegion.subtype.equals("stair"))
				nodeType = SwitchFloorInfo.STAIR;
			else if(node.BelongsRegion.subtype.equals("elevator"))
				nodeType = SwitchFloorInfo.ELEVATOR;
			
			SwitchFloorInfo info = new SwitchFloorInfo(node, nodeType, direction, toFloor);
			
			// In consecutive elevator pairs, when the previous elevator region lists this region's
			// self in goToList, the previous entry is extended instead. Example: a ride B1→1F,
			// then 1F→3F through linked regions, yields one entry ending on 3F.
			if(preBelongsTo != null && preBelongsTo.subtype.equals(node.BelongsRegion.subtype)){
				boolean isLink = false;
				for(Integer it : preBelongsTo.goToList){
					if(it ==node.BelongsRegion.self){
						isLink = true;
						break;
					}
				}
				if(isLink){
					// a linked elevator ride extends the previous entry and moves it to the end
					lastInfo.toFloorname = info.toFloorname;
					infos.remove(lastInfo);
					infos.add(lastInfo);
				}else{
					infos.add(info);
				}
			}else{
				infos.add(info);
			}
			if(node.BelongsRegion.subtype.equals("elevator")){
				if(lastInfo != null || preBelongsTo != null)
					{}
				else
					lastInfo = info;
				preBelongsTo = node.BelongsRegion;
			}else{
				preBelongsTo = null;
				lastInfo = null;
			}
		}
		// Unlike other entries, the destination's toFloorname carries the region name from
		// getName, or an empty string.
		GeoNode dest = nodes.get(nodes.size()-1);
		String destFloorName = dest.BelongsRegion == null ? "" : dest.BelongsRegion.getName();
		SwitchFloorInfo dinfo = new SwitchFloorInfo(dest, SwitchFloorInfo.DESTINATION, SwitchFloorInfo.GO_TARGET, destFloorName);
		infos.add(dinfo);
		if(switchFloorInfos == null){
			if(infos.isEmpty())
				return;
			switchFloorInfos = infos;
			return;
		}
		// Unless skipSame is set, the stored list is replaced only when its first or last entry's
		// region differs by reference, so an unchanged route keeps the same list object across
		// ticks.
		if(skipSame || 
				(infos.get(0).fromBelongsRegion != 	switchFloorInfos.get(0).fromBelongsRegion ||	infos.get(infos.size()-1).fromBelongsRegion != switchFloorInfos.get(switchFloorInfos.size()-1).fromBelongsRegion)){
			switchFloorInfos = infos;
		}
	}

}
