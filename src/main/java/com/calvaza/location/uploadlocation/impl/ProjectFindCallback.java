/*
 * Handles the Project query started by BeaconMapCallback. It takes the first result, picks a
 * building id and token, and calls initSail on the shared service when both are non-empty and no
 * building has been loaded yet. Each outcome, whether an error, an empty list, a null project or a
 * found project, clears TraceServiceImpl.isQuary.
 */
package com.calvaza.location.uploadlocation.impl;

import android.text.TextUtils;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.calvaza.location.epathmap.model.parse.Project;
import com.calvaza.location.epathmap.utils.L;

import java.util.List;

final class ProjectFindCallback implements FindCallback<Project> {

    final BeaconMapCallback beaconCallback;

    ProjectFindCallback(BeaconMapCallback beaconCallback) {
        this.beaconCallback = beaconCallback;
    }

    @Override
    public void done(List<Project> list, ParseException e) {
        if (e != null) {
            e.printStackTrace();
            TraceServiceImpl.isQuary = false;
            return;
        }
        // Only the first element is used, and any further matches are ignored.
        if (list.size() > 0) {
            L.e("eeee", "cishu");
            Project project = list.get(0);
            if (project != null) {
                TraceServiceImpl.isQuary = false;
                // SailsLoadStatusListener sets buildingLoaded once the map loads, so this guard
                // keeps initSail from being called again afterwards.
                if (!TraceServiceImpl.buildingLoaded && project != null) {
                    // Prefer the background building settings, fall back to the defaults
                    String buildingId = project.getBuildingIdBg();
                    String token = project.getTokenBg();
                    // Example: if getBuildingIdBg returns a value but getTokenBg returns null,
                    // both values are replaced by the defaults, so a background id is never paired
                    // with a default token.
                    if (buildingId == null || token == null) {
                        buildingId = project.getBuildingId();
                        token = project.getToken();
                    }
                    L.e("sail  ", project.getName());
                    L.e("sail  buildingId", buildingId);
                    // The token is logged only as "empty" or "set", never by value.
                    L.e("sail  token", TextUtils.isEmpty(token) ? "empty" : "set");
                    // If either value is null or empty even after the fallback, initSail is
                    // skipped, while isQuary has already been cleared above.
                    if (!TextUtils.isEmpty(buildingId) && !TextUtils.isEmpty(token)) {
                        beaconCallback.service.initSail(token, buildingId);
                    }
                }
            } else {
                TraceServiceImpl.isQuary = false;
            }
        } else {
            TraceServiceImpl.isQuary = false;
        }
    }
}
