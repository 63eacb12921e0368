/*
 * Drives EpathNavigation end to end against the fixture's backend and checks the UserToTargetData
 * entries that setTargetId and startRouting return, together with the init errors that reach the
 * user-to-target listener. A target can only be resolved once the map is cached, and a route only
 * once simulated beacon advertisements give a location fix. The tests therefore pass through those
 * stages in order, polling with ClientFixture.until between them.
 */
package com.calvaza.location.epathmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvaza.location.ParseBackend;
import com.calvaza.location.epathmap.model.bean.InitNavErrorException;
import com.calvaza.location.epathmap.model.bean.UserToTargetData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Built fresh in setUp and closed in tearDown, so no context or backend state carries over
     * from one test to the next.
     */
    ClientFixture fixture;
    /**
     * Filled by the listener that navigation() registers. A copy-on-write list lets until() poll
     * its size while entries are being appended.
     */
    final List<InitNavErrorException> errors = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        fixture = new ClientFixture();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    EpathNavigation navigation(String projectId) {
        EpathNavigation navigation = new EpathNavigation(fixture.context, projectId);
        // Every navigation made through this helper reports its init failures into errors, which
        // the tests read afterwards.
        navigation.registerUserToTargetLocationListener(errors::add);
        return navigation;
    }

    static ArrayList<String> ids(String... ids) {
        // Wraps the ids in a new mutable ArrayList, the list type these tests pass to setTargetId.
        return new ArrayList<>(Arrays.asList(ids));
    }

    /**
     * Waits until the map is loaded and set up (the locating engine started).
     */
    static void awaitMap(EpathNavigation navigation) throws Exception {
        // Polls mapCached every 50 ms for at most 20 s. The assertion fails the test if the map
        // never gets cached.
        assertTrue(ClientFixture.until(20000, 50, () -> navigation.mapCached));
    }

    @Test
    public void routesFromTheFixToTheTarget() throws Exception {
        EpathNavigation navigation = navigation(fixture.projectId);
        // Asked before the map is cached, the target comes back as a failed entry with code 4
        // rather than as a thrown error.
        UserToTargetData loading = navigation.setTargetId(ids("cafe-2f")).get(0);
        assertFalse(loading.isSuccess());
        assertEquals(4, loading.getErrorCode());

        awaitMap(navigation);
        UserToTargetData target = navigation.setTargetId(ids("cafe-2f")).get(0);
        assertEquals("Cafe", target.getTarget());
        assertEquals(2, target.getTargetFloor());
        // The target is known but nobody has been located yet, so startRouting answers with code
        // 6.
        assertEquals(6, navigation.startRouting().get(0).getErrorCode());
        // The map opens on the project's floor and follows the user's floor once located.
        assertEquals("2", navigation.mapView.getCurrentBrowseFloorName());

        // A one-element array lets the lambda hand the last routing answer out to the assertions
        // below.
        UserToTargetData[] route = new UserToTargetData[1];
        assertTrue(ClientFixture.until(30000, 50, () -> {
            // The beacons are re-advertised on every 50 ms poll for up to 30 s, and startRouting
            // is asked each time. The loop ends at the first successful answer, which route[0]
            // then holds.
            ClientFixture.advertise(-86, -69, -88);
            return (route[0] = navigation.startRouting().get(0)).isSuccess();
        }));
        assertEquals("1", navigation.mapView.getCurrentBrowseFloorName());
        navigation.stopNavigation();
        assertEquals(1, route[0].getLocationFloor());
        assertEquals(2, route[0].getTargetFloor());
        assertEquals("Cafe", route[0].getTarget());
        // The distance only has to fall within 5 either side of 70, so small shifts in the fix
        // don't fail the test.
        assertEquals(70, route[0].getToTargetDistance(), 5);
        assertEquals("Bakery", route[0].getNearLocationRegionName());
        assertEquals("bakery-1f", route[0].getNearLocationRegionUUid());
        assertEquals("Sample Mall", route[0].getBuildingName());
        // A normal load delivers no InitNavErrorException to the listener.
        assertTrue(errors.isEmpty());
    }

    @Test
    public void missingAndUnknownTargetsGiveTheirErrorEntries() throws Exception {
        EpathNavigation navigation = navigation(fixture.projectId);
        // With no target set, startRouting answers with code 8 even before the map is cached, and
        // a null id list gets the same code.
        assertEquals(8, navigation.startRouting().get(0).getErrorCode());
        assertEquals(8, navigation.setTargetId(null).get(0).getErrorCode());
        awaitMap(navigation);
        // Answers follow the input order. The unknown id gets a code 7 entry at index 0, while the
        // known id at index 1 succeeds.
        List<UserToTargetData> answers = navigation.setTargetId(ids("nowhere", "bakery-1f"));
        assertFalse(answers.get(0).isSuccess());
        assertEquals(7, answers.get(0).getErrorCode());
        assertTrue(answers.get(1).isSuccess());
        // Only the known target is routed.
        List<UserToTargetData> routes = navigation.startRouting();
        // The failed id is left out of routing, so exactly one route comes back.
        assertEquals(1, routes.size());
        assertEquals("bakery-1f", routes.get(0).getTargetId());
        navigation.stopNavigation();
    }

    @Test
    public void aMapTheAppLacksOrADebugMapReachOnErrorWithCode1() throws Exception {
        // A visible project flagged isDebug, created as a new row so its objectId belongs to this
        // run only.
        String debugMap = ParseBackend.create("MappingProject", new JSONObject().put("visible", true)
                .put("isDebug", true).put("buildingId", "sample-mall").put("token", "sample-token"));
        // Parse's AddRelation operation adds the debug project to the app's projects relation. It
        // then belongs to the app, and only its debug flag sets it apart from a usable map.
        ParseBackend.update("App", fixture.appId, new JSONObject().put("projects", new JSONObject()
                .put("__op", "AddRelation").put("objects", new JSONArray().put(ParseBackend.pointer("MappingProject", debugMap)))));
        // Neither navigation is kept. Both report asynchronously through the listener, so the test
        // waits up to 10 s for two errors.
        navigation("no-such-map");
        navigation(debugMap);
        assertTrue(ClientFixture.until(10000, 50, () -> errors.size() == 2));
        // Both errors carry code 1, so the order in which they arrive does not matter.
        assertEquals(1, errors.get(0).getCode());
        assertEquals(1, errors.get(1).getCode());
    }
}
