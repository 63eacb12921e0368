/*
 * Fetches one page of Background records for a project and device from Parse, oldest enterAt
 * first, on a background thread. Each record is copied field by field into a BackgroundData. The
 * resulting list, or a wrapped error, is delivered through the static listener on EpathClient.
 * Callers set the page with setPage before calling queryBackgroundData.
 */
package com.calvaza.location.uploadlocation;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.calvaza.location.epathmap.EpathClient;
import com.calvaza.location.epathmap.model.bean.BackgroundData;
import com.calvaza.location.epathmap.model.parse.Background;
import com.calvaza.location.epathmap.utils.IpsException;
import com.calvaza.location.epathmap.utils.L;
import com.calvaza.location.epathmap.utils.ParseClass;

import java.util.ArrayList;
import java.util.List;

public final class BackgroundDataQuery {

    /**
     * One-based page number; setPage changes it and the next query reads it.
     */
    private int page = 1;
    private int pageSize = 30;
    private List<BackgroundData> results = new ArrayList<>();

    /**
     * 后台数据查询
     */
    public void queryBackgroundData(String projectId, String deviceId) {
        // Built fresh for each call and final so the callback can fill it; a query with no matches
        // delivers an empty list.
        final List<BackgroundData> mList = new ArrayList<>();
        ParseQuery<Background> query = ParseQuery.getQuery(Background.class);
        // Matches the project by a pointer built from its id, without fetching the Project object.
        query.whereEqualTo("project", ParseObject.createWithoutData(ParseClass.Project, projectId));
        query.whereEqualTo("deviceId", deviceId);
        query.orderByAscending("enterAt");
        query.setLimit(pageSize);
        // Converts the one-based page to a row offset: with pageSize 30, page 1 skips 0 rows and
        // page 3 skips 60.
        query.setSkip(pageSize * (page - 1));
        query.findInBackground(new FindCallback<Background>() {
            @Override
            public void done(List<Background> backgrounds, ParseException e) {
                // On failure the Parse error code is kept in the IpsException; if no listener is
                // set, the error is only printed.
                if (e != null) {
                    e.printStackTrace();
                    IpsException ipsException = new IpsException(e, e.getCode());
                    if (EpathClient.userAllBackgroundDataListener != null) {
                        EpathClient.userAllBackgroundDataListener.onError(ipsException);
                    }
                } else {

                    for (int i = 0; i < backgrounds.size(); i++) {
                        BackgroundData data = new BackgroundData();
                        Background background = backgrounds.get(i);
                        data.setLocationRegion(background.getLocationRegion());
                        data.setLocationRegions((ArrayList) background.getLocationRegions());
                        data.setFloorName(background.getFloorName());
                        data.setEnterAt(background.getEnterAt());
                        data.setLeaveAt(background.getLeaveAt());
                        data.setLonLat(background.getLonLat());
                        data.setDurationTime(background.getDurationTime());
                        data.setUserDescription(background.getUserDescription());
                        data.setPhoneNumber(background.getPhoneNumber());
                        data.setDeviceId(background.getDeviceId());
                        mList.add(data);
                    }
                    // With no listener, the converted list is dropped and only a log line is
                    // written.
                    if (EpathClient.userAllBackgroundDataListener != null) {
                        EpathClient.userAllBackgroundDataListener.onSuccess(mList);
                    } else {
                        L.e("ipsmap", "ipsmap client userAllBackgroundDataListener not init!");
                    }

                }
            }
        });
    }

    public void setPage(int page) {
        this.page = page;
    }
}
