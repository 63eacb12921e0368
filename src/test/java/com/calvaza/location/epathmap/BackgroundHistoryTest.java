package com.calvaza.location.epathmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.calvaza.location.ParseBackend;
import com.calvaza.location.epathmap.model.bean.BackgroundData;
import com.calvaza.location.epathmap.utils.IpsException;
import com.calvaza.location.uploadlocation.UserAllBackgroundDataListener;
import com.parse.ParseException;
import com.parse.ParseReset;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BackgroundHistoryTest {
    final Application context = RuntimeEnvironment.getApplication();
    final List<List<BackgroundData>> pages = new ArrayList<>();
    final List<IpsException> errors = new ArrayList<>();

    EpathClient client(String projectId) {
        EpathClient client = new EpathClient(context, projectId);
        client.registerUserAllLocationDataListener(new UserAllBackgroundDataListener() {
            @Override
            public void onSuccess(List<BackgroundData> list) {
                pages.add(list);
            }

            @Override
            public void onError(IpsException e) {
                errors.add(e);
            }
        });
        return client;
    }

    static JSONObject stay(String projectId, String deviceId, int minute) throws Exception {
        JSONObject enterAt = new JSONObject().put("__type", "Date")
                .put("iso", String.format("2024-05-01T10:%02d:00.000Z", minute));
        return new JSONObject().put("project", ParseBackend.pointer("MappingProject", projectId))
                .put("deviceId", deviceId).put("enterAt", enterAt).put("floorName", "1")
                .put("locationRegion", "Bakery").put("durationTime", 60000 + minute);
    }

    @Test
    public void pagesComeBackThirtyAtATimeInEnterAtOrder() throws Exception {
        ParseBackend.startSdk(context, "app-unused");
        String projectId = ParseBackend.create("MappingProject", new JSONObject().put("name", "history"));
        String device = UUID.randomUUID().toString();
        // Saved latest first, so the server's own order is not enterAt order.
        for (int minute = 30; minute >= 0; minute--) {
            ParseBackend.create("Background", stay(projectId, device, minute));
        }
        ParseBackend.create("Background", stay(projectId, "another-device", 40));
        EpathClient client = client(projectId);
        client.getUserAllLocationData(device, 1, projectId);
        assertTrue(ClientFixture.until(10000, 50, () -> pages.size() == 1));
        client.getUserAllLocationData(device, 2, projectId);
        assertTrue(ClientFixture.until(10000, 50, () -> pages.size() == 2));

        assertEquals(30, pages.get(0).size());
        assertEquals(1, pages.get(1).size());
        List<BackgroundData> all = new ArrayList<>(pages.get(0));
        all.addAll(pages.get(1));
        for (int minute = 0; minute <= 30; minute++) {
            BackgroundData data = all.get(minute);
            assertEquals(60000 + minute, data.getDurationTime());
            assertEquals(device, data.getDeviceId());
        }
        assertEquals("Bakery", all.get(0).getLocationRegion());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void aRequestTheServerRefusesReachesOnError() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ParseReset.reset();
        EpathLocationSDK.initialize(context, ParseBackend.APP_ID, "wrong-key", ParseBackend.URL, "app-unused");
        client("any-project").getUserAllLocationData("any-device", 1, "any-project");
        assertTrue(ClientFixture.until(10000, 50, () -> errors.size() == 1));
        ParseException cause = (ParseException) errors.get(0).getCause();
        assertEquals("unauthorized", cause.getMessage());
        assertEquals(cause.getCode(), errors.get(0).getCode());
        assertTrue(pages.isEmpty());
    }
}
