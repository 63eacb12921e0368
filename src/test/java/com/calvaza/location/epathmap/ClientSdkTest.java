package com.calvaza.location.epathmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.calvaza.location.ParseBackend;
import com.calvaza.location.epathmap.model.parse.Project;
import com.calvaza.location.uploadlocation.impl.TraceServiceImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ClientSdkTest {
    ClientFixture fixture;
    final List<EpathLocation> locations = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        fixture = new ClientFixture();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void startingTheSdkConnectsToTheServerLoadsTheAppAndStartsTheTraceService() throws Exception {
        assertEquals(fixture.context, EpathLocationSDK.context);
        assertEquals(TraceServiceImpl.class.getName(),
                shadowOf(fixture.context).getNextStartedService().getComponent().getClassName());
        List<Project> projects = EpathLocationSDK.app.getProjects().getQuery().find();
        assertEquals(1, projects.size());
        assertEquals("sample-mall", projects.get(0).getBuildingId());
    }

    EpathClient start(String mapId) {
        EpathClient client = new EpathClient(fixture.context, mapId, "user-7");
        client.registerLocationListener(locations::add);
        client.start();
        return client;
    }

    @Test
    public void aFixIsReportedAndPunched() throws Exception {
        EpathClient client = start(fixture.projectId);
        assertTrue(ClientFixture.until(30000, 50, () -> {
            ClientFixture.advertise(-86, -69, -88);
            return !locations.isEmpty();
        }));
        client.stop();
        EpathLocation location = locations.get(0);
        assertEquals("1", location.getFloor());
        assertEquals("Ground", location.getFloorDescription());
        assertTrue(location.isInThisMap());
        assertEquals("Bakery", location.getNearLocationRegion());

        String where = new JSONObject().put("project", ParseBackend.pointer("MappingProject", fixture.projectId)).toString();
        JSONArray[] punches = new JSONArray[1];
        assertTrue(ClientFixture.until(10000, 50, () -> (punches[0] = ParseBackend.query("Punch", where)).length() > 0));
        JSONObject punch = punches[0].getJSONObject(0);
        assertEquals("1", punch.getString("floor"));
        assertEquals("Bakery", punch.getString("locationRegion"));
        assertEquals("user-7", punch.getString("userId"));
        assertEquals(fixture.appId, punch.getJSONObject("app").getString("objectId"));
    }

    @Test
    public void withoutAFixTheListenerGetsNullAfterTenSeconds() throws Exception {
        EpathClient client = start(fixture.projectId);
        assertTrue(ClientFixture.until(30000, 500, () -> !locations.isEmpty()));
        client.stop();
        assertEquals(1, locations.size());
        assertNull(locations.get(0));
    }

    @Test
    public void aMapTheAppLacksShowsItsToast() throws Exception {
        start("no-such-map");
        assertTrue(ClientFixture.until(10000, 50, () -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("No permission to read this map", ShadowToast.getTextOfLatestToast());
        assertTrue(locations.isEmpty());
    }
}
