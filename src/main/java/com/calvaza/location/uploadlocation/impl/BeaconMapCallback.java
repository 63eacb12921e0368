/*
 * Handles the result of a BeaconMap lookup. On success it stores the map's Project and its
 * objectId in the shared TraceServiceImpl fields, then starts a background query for that project,
 * which ProjectFindCallback handles. Both failure paths, an error or a missing map or project,
 * clear the static TraceServiceImpl.isQuary flag.
 */
package com.calvaza.location.uploadlocation.impl;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.calvaza.location.epathmap.model.parse.BeaconMap;
import com.calvaza.location.epathmap.model.parse.Project;
import com.calvaza.location.epathmap.utils.L;

/**
 * beacon 查询监听
 *
 */
final class BeaconMapCallback implements GetCallback<BeaconMap> {

    /**
     * This callback writes project and objectId on this service; ProjectFindCallback reaches the
     * same service through this callback.
     */
    final TraceServiceImpl service;

    BeaconMapCallback(TraceServiceImpl service) {
        this.service = service;
    }

    private void handleBeaconMap(BeaconMap beaconMap, ParseException e) {
        if (e != null) {
            e.printStackTrace();
            TraceServiceImpl.isQuary = false;
            return;
        }
        if (beaconMap != null && beaconMap.getProject() != null) {
            service.project = beaconMap.getProject();
            service.objectId = service.project.getObjectId();
            ParseQuery<Project> query = ParseQuery.getQuery(Project.class);
            query.whereEqualTo("objectId",service.project.getObjectId());
            // Passing this callback on gives ProjectFindCallback access to the service through
            // beaconCallback.service.
            query.findInBackground(new ProjectFindCallback(this));
        } else {
            L.e("sail", "没有查询到mac 对应的project");
            // Cleared here because no follow-up query is started on this path.
            TraceServiceImpl.isQuary = false;
        }
    }

    @Override
    public void done(BeaconMap result, ParseException e) {
        handleBeaconMap(result, e);
    }
}
