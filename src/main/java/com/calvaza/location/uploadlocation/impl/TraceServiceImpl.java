package com.calvaza.location.uploadlocation.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.fenrovia.engine.LocationData;
import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SensorElement;
import com.calvaza.location.epathmap.EpathLocationSDK;
import com.calvaza.location.epathmap.model.bean.BackgroundData;
import com.calvaza.location.epathmap.model.parse.Background;
import com.calvaza.location.epathmap.model.parse.BeaconMap;
import com.calvaza.location.epathmap.model.parse.Project;
import com.calvaza.location.epathmap.utils.IpsUtils;
import com.calvaza.location.epathmap.utils.L;
import com.calvaza.location.epathmap.utils.SpUtils;
import com.calvaza.location.uploadlocation.EpathLocationBackgroundListener;
import com.calvaza.location.uploadlocation.engine.SensorAdapter;
import com.calvaza.location.uploadlocation.engine.beacon.BeaconSample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Background trace service. It scans for beacons; until a building is loaded, the strongest
 * beacon's MAC is looked up in BeaconMap to find the project, whose building is then loaded. After
 * that every batch of beacons is located in the building, and each stay (same floor and region)
 * is saved as one Background row, whose leaveAt and durationTime grow while the device stays.
 */
public class TraceServiceImpl extends Service {
    /**
     * A BeaconMap lookup or a building load is in flight.
     */
    static volatile boolean isQuary;
    static volatile boolean buildingLoaded;
    private static EpathLocationBackgroundListener backgroundListener;

    /**
     * Project of the last beacon found in BeaconMap, and its objectId.
     */
    Project project;
    String objectId;
    private final IBinder binder = new Binder();
    private SensorAdapter sensorAdapter;
    private SAILS sails;
    private Background stay;
    private String stayPlace;

    /**
     * The listener is told of each Background row once it is saved.
     */
    public static void registerBackgroundListener(EpathLocationBackgroundListener listener) {
        backgroundListener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A new instance has no engine yet, so the building is looked up again.
        isQuary = false;
        buildingLoaded = false;
        sensorAdapter = new SensorAdapter(this).setListener(this::onBeaconsDetected).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        sensorAdapter.stop();
        super.onDestroy();
    }

    private void onBeaconsDetected(List<BeaconSample> list) {
        if (buildingLoaded) {
            locate(list);
            return;
        }
        if (isQuary) {
            return;
        }
        BeaconSample strongest = list.get(0);
        for (BeaconSample sample : list) {
            if (sample.getRssi() > strongest.getRssi()) {
                strongest = sample;
            }
        }
        isQuary = true;
        ParseQuery<BeaconMap> query = ParseQuery.getQuery(BeaconMap.class);
        query.whereEqualTo("mac", strongest.info.mac);
        query.getFirstInBackground(new BeaconMapCallback(this));
    }

    /**
     * Loads the project's building from the map cloud; SailsLoadStatusListener sets buildingLoaded
     * and clears isQuary.
     */
    void initSail(String token, String buildingId) {
        isQuary = true;
        if (sails == null) {
            sails = new SAILS(this);
        }
        sails.setServerURL(EpathLocationSDK.mapServerUrl);
        sails.loadCloudBuilding(token, buildingId, new SailsLoadStatusListener(this));
    }

    private void locate(List<BeaconSample> list) {
        List<SensorElement.Beacon> beacons = new ArrayList<>();
        for (BeaconSample sample : list) {
            SensorElement.Beacon beacon = new SensorElement.Beacon();
            beacon.id_btle = sample.info.btleId;
            beacon.rssi = sample.getRssi();
            beacons.add(beacon);
        }
        LocationData location = sails.calculateBackgroundLocation(beacons);
        if (location == null) {
            return;
        }
        ArrayList<String> regions = new ArrayList<>();
        List<LocationRegion> regionList = sails.getLocationRegionList(location.floorName);
        if (regionList != null) {
            // The most specific region (the highest level) comes first.
            regionList = new ArrayList<>(regionList);
            Collections.sort(regionList, new LocationRegion.LevelComparator());
            for (LocationRegion region : regionList) {
                if (!TextUtils.isEmpty(region.label) && region.isInRegion(location.longitude, location.latitude)) {
                    regions.add(region.label);
                }
            }
        }
        String region = regions.isEmpty() ? "" : regions.get(0);
        Date at = new Date(location.timestamp);
        // A new floor or region closes the current stay and opens a new row.
        String place = location.floorName + "/" + region;
        if (stay == null || !place.equals(stayPlace)) {
            stay = new Background();
            stayPlace = place;
            stay.put("project", project);
            stay.put("deviceId", IpsUtils.getDeviceID());
            stay.put("floorName", location.floorName);
            stay.put("locationRegion", region);
            stay.put("locationRegions", regions);
            stay.put("enterAt", at);
            stay.put("phoneNumber", SpUtils.getUserMobile(this));
        }
        stay.put("lonlat", new ParseGeoPoint(location.latitude, location.longitude));
        stay.put("leaveAt", at);
        stay.put("durationTime", at.getTime() - stay.getEnterAt().getTime());
        final Background row = stay;
        row.saveInBackground(e -> {
            if (e != null) {
                L.e("sail", "background save failed: " + e.getMessage());
                return;
            }
            if (backgroundListener != null) {
                backgroundListener.onReceiveBackGroundLocation(toData(row));
            }
        });
    }

    private static BackgroundData toData(Background row) {
        BackgroundData data = new BackgroundData();
        data.setLocationRegion(row.getLocationRegion());
        data.setLocationRegions(new ArrayList<>(row.getLocationRegions()));
        data.setFloorName(row.getFloorName());
        data.setEnterAt(row.getEnterAt());
        data.setLeaveAt(row.getLeaveAt());
        data.setLonLat(row.getLonLat());
        data.setDurationTime(row.getDurationTime());
        data.setPhoneNumber(row.getPhoneNumber());
        data.setDeviceId(row.getDeviceId());
        return data;
    }
}
